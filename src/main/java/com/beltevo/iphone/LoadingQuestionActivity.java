/*
 * Loading screen that fetches the question set. One second after creation, a timer tick on the
 * main thread sends a Volley form POST built from the UserInfo profile. Utils.parseQuestion fills
 * QuestionList from the response. Each question whose voice file is missing locally is queued with
 * DownloadManager, and its id is kept in mDownloadQueue; the completion receiver removes ids and
 * shows the first question when the map is empty. When no download is needed, the first question
 * is shown at once, and any failure shows a dialog that leads back to UserinfoActivity.
 */
package com.beltevo.iphone;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingQuestionActivity extends AppCompatActivity {

    private AnimationDrawable mAnimationDrawable;
    private ImageView mImageView;
    /**
     * Keys are pending download ids and the values are always 0; an empty map means no download is
     * still awaited.
     */
    private Map<Long, Integer> mDownloadQueue;
    private static final int MSG_FINISH = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        mImageView = (ImageView) findViewById(R.id.imageViewLoadBear);
        mImageView.setBackgroundResource(R.drawable.animation_loading_bear);
        mAnimationDrawable = (AnimationDrawable) mImageView.getBackground();
        mAnimationDrawable.start();

        // Registered before any download can be queued, so no completion broadcast arrives
        // unheard; it is unregistered in onDestroy.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mDownloadQueue = new HashMap<Long, Integer>();
        timerTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Scheduled with a one-second delay and period, but the handler cancels it on the first tick,
     * which ends the repetition.
     */
    public Timer mTimer = new Timer();

    public void timerTask() {
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(MSG_FINISH);
                    }
                },1000,1000
        );
    }

    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_FINISH: {
                    mTimer.cancel();

                    // A new queue is created for this request, and both listeners stop it once an
                    // answer arrives.
                    RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
                    String url = ABIEConstant.URL_BASE + ABIEConstant.URL_REQUEST_QUESTION;

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                requestQueue.stop();
                                Log.e(ABIEConstant.TAG, "response -> " + response);
                                int ret = Utils.parseQuestion(LoadingQuestionActivity.this, response);
                                if(ret==ABIEConstant.RET_SUCCESS){
                                    boolean isNeedWaitForDownload = false;

                                    ArrayList<Question> questions = QuestionList.getInstance().getAllQuestions();
                                    for(Question q:questions) {
                                        // Only questions that have both a local path and a URL are
                                        // checked, and files already on disk are reused.
                                        if((q!=null) && (q.mContentVoice!=null) && (q.mContentVoiceUrl!=null)) {
                                            File f = new File(q.mContentVoice);
                                            if(!f.exists()) {
                                                // Each call adds one id to mDownloadQueue, so
                                                // several downloads can be pending at once.
                                                downloadFiles(q.mContentVoiceUrl, q.mContentVoice);
                                                isNeedWaitForDownload = true;
                                            }
                                        }
                                    }

                                    // When every voice file already exists, the code moves on now;
                                    // otherwise the download receiver moves on later.
                                    if(!isNeedWaitForDownload){
                                        if(!Utils.showNextQuestion(LoadingQuestionActivity.this)) {
                                            // A false result means no question could be shown, so
                                            // the user is sent back to the profile screen.
                                            showMsgDialog(LoadingQuestionActivity.this, getString(R.string.msg_question_null));
                                        } else {
                                            finish();
                                        }
                                    }
                                } else {
                                    showMsgDialog(LoadingQuestionActivity.this, getString(R.string.msg_question_null));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                requestQueue.stop();
                                Log.e(ABIEConstant.TAG, error.getMessage(), error);
                                // Network failures lead back to the user info screen through the
                                // dialog's handlers.
                                showMsgDialog(LoadingQuestionActivity.this, getString(R.string.msg_network_err));
                            }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("padFlag", "0");
                            map.put("children.child_name", UserInfo.getInstance().getUserName());
                            map.put("children.parent_phone", UserInfo.getInstance().getUserPhone());
                            map.put("children.parent_mail", UserInfo.getInstance().getUserEmail());

                            SimpleDateFormat d1 = new SimpleDateFormat("yyyy-MM-dd");
                            // Builds the first day of the birth month: year 2015 and month 3 give
                            // "2015-3-01", which the pattern parses. It is sent as Unix seconds in
                            // the device time zone, and a parse failure leaves the birthday out.
                            String strFormatDate = UserInfo.getInstance().getUserBirthYear() + "-" + UserInfo.getInstance().getUserBirthMonth() + "-01";

                            try {
                                Date dBirthday = d1.parse(strFormatDate);
                                long milliseconds = dBirthday.getTime();
                                map.put("birthday", String.valueOf(milliseconds/1000)); //millisecond-->second
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            String strId = UserInfo.getInstance().getUserID();
                            // The id is sent only when one is stored; a first-time user has none.
                            if(strId!=null && strId.length()>0)
                                map.put("id", UserInfo.getInstance().getUserID());
                            return map;
                        }
                    };

                    // Add the request to the RequestQueue.
                    requestQueue.add(stringRequest);
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        mTimer.cancel();
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Returns true when the directory exists or mkdirs created it, and false when it could not be
     * created.
     */
    private boolean isFolderExist(String strFolder) {
        File fileF = new File(strFolder);
        if (!fileF.exists() || !fileF.isDirectory())
            return fileF.mkdirs();

        return true;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to 0 if the extra is missing; removing an id that is not in the map
            // changes nothing.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            // The long is boxed to Long, matching the map's key type, so the removal finds the
            // queued entry.
            mDownloadQueue.remove(downloadId);
            if(mDownloadQueue.isEmpty()){
                if(!Utils.showNextQuestion(LoadingQuestionActivity.this)) {
                    showMsgDialog(LoadingQuestionActivity.this, getString(R.string.msg_question_null));
                } else {
                    finish();
                }
            }
        }
    };

    private void downloadFiles(String url, String filename) {
        if(url==null || filename==null)
            return;

        DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        Uri uriUrl = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uriUrl);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        String strSdCardPath = Environment.getExternalStoragePublicDirectory(ABIEConstant.STORAGE_DIR).getAbsolutePath();
        if(isFolderExist(strSdCardPath)==false) {
            showMsgDialog(this, getString(R.string.msg_no_sdcard));
        }else {
            // Saves under the last path segment of the local path, so "/a/b/x.mp3" gives "x.mp3";
            // a name with no slash is used whole, because -1 + 1 = 0.
            request.setDestinationInExternalPublicDir(ABIEConstant.STORAGE_DIR, filename.substring(filename.lastIndexOf("/")+1));
            long downloadId = dm.enqueue(request);
            // Recording the id lets the receiver know when every queued download has finished.
            mDownloadQueue.put(downloadId, 0);
        }
    }

    /**
     * Both OK and dismiss open the user info screen and finish this one, so any error ends
     * loading.
     */
    private void showMsgDialog(Context context, String msg) {
        AlertDialog myDialog = new AlertDialog.Builder(context).create();
        myDialog.show();
        myDialog.getWindow().setContentView(R.layout.dialog_timeover);
        myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if(msg!=null && msg.length() > 0){
            TextView tv = (TextView)myDialog.getWindow().findViewById(R.id.textViewMsg);
            tv.setTextSize(16);
            tv.setText(msg);
        }
        myDialog.getWindow().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoadingQuestionActivity.this, UserinfoActivity.class);
                startActivity(intent);
                finish();
            }
        });
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(LoadingQuestionActivity.this, UserinfoActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
