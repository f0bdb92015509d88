/*
 * Shows the user's computed level, fetches the matching result image, and offers retry, exit, call
 * and web-link actions. onCreate sets up the image loader and fills the views from QuestionList.
 * It then starts a timer whose first tick makes the main-thread handler cancel the timer and post
 * the same id and level fields as the loading screen. A successful response puts the first
 * ResultInfo image into the level image view; failures are only logged, which leaves the text
 * level alone. Retry and exit clear the shared singletons before starting their next screen.
 */
package com.beltevo.iphone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ResultActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Code the timer posts to the handler to start the result request.
	 */
	private static final int MSG_FINISH = 1000;

	private TextView mTextViewLevel;
	private ImageView mImageViewLevel;
	private Button mButtonRetry;
	private Button mButtonExit;
	private ImageView mImageViewPhone;
	private TextView mTextViewLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		// Runs before initView and the request, since the success path displays through
		// ImageLoader.getInstance(), which needs initialising first.
		Utils.initImageLoader((MyApplication) getApplication());
		initView();
		timerTask();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy(){
		// Cancelled here, in onDestroy, so no tick fires after the activity is gone; Timer.cancel
		// has no further effect if the handler already cancelled it.
		mTimer.cancel();
		super.onDestroy();
	}

	public void timerTask() {
		// An immediate first tick, then every 1000 ms; the background thread only posts a message
		// to the handler.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				/*发送消息*/
				mHandler.sendEmptyMessage(MSG_FINISH);   
			}
		}, 0, 1000);
	}

	/**
	 * 消息的处理
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_FINISH:
				// Stops further ticks after the first message is handled.
				mTimer.cancel();

				// A private queue for this one request; both listeners stop it once the outcome is
				// known.
				RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
				StringRequest stringRequest = new StringRequest(Request.Method.POST, ABIEConstant.URL_BASE + ABIEConstant.URL_REQUEST_RESULT,
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						requestQueue.stop();
						Log.e(ABIEConstant.TAG, "response -> " + response);
						// parseResult's return code decides whether ResultInfo's image list is
						// read at all.
						int ret = Utils.parseResult(ResultActivity.this, response);
						if (ABIEConstant.RET_SUCCESS == ret) {
							ArrayList<String> imgPath = ResultInfo.getInstance().getImages();
							if (null != imgPath && imgPath.size() > 0) {
								ImageLoader imageLoader = ImageLoader.getInstance();
								// Only the first image is shown; a null or empty list leaves the
								// view as laid out.
								imageLoader.displayImage(imgPath.get(0), mImageViewLevel);
							}
						}else{
							Log.e(ABIEConstant.TAG, "return null");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						requestQueue.stop();
						Log.e(ABIEConstant.TAG, error.getMessage(), error);   
					}
				}) {
					// Form fields for the POST body, built when Volley sends it; the level comes
					// from QuestionList, which must not have been cleared before then.
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> map = new HashMap<String, String>();
						map.put("padFlag", "0");
						map.put("id", UserInfo.getInstance().getUserID());
						map.put("level", QuestionList.getInstance().getResultLevel());
						Log.e(ABIEConstant.TAG, "id=" + UserInfo.getInstance().getUserID() + ", level=" + QuestionList.getInstance().getResultLevel());
						return map;
					}   
				};
				requestQueue.add(stringRequest);

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/** 定义一个Timer对象 **/
	public Timer mTimer = new Timer();

	/** 屏蔽back键 **/
	@Override
	public void onBackPressed() {
		// do nothing
	}

	private void initView() {
		mTextViewLevel = (TextView) findViewById(R.id.textViewLevel);
		// Computed from QuestionList when the screen is created; a null level leaves the layout's
		// text as it is.
		String myLevel = QuestionList.getInstance().getResultLevel();
		if (null != myLevel) {
			mTextViewLevel.setText(myLevel);
			// Level names longer than five characters are set to 14sp; shorter names keep the
			// layout's size.
			if (myLevel.length() > 5) {
				mTextViewLevel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
		}

		mImageViewLevel = (ImageView) findViewById(R.id.imageViewLevel);

		mButtonRetry = (Button) findViewById(R.id.buttonRetry);
		mButtonRetry.setOnClickListener(this);

		mButtonExit = (Button) findViewById(R.id.buttonExit);
		mButtonExit.setOnClickListener(this);

		mImageViewPhone = (ImageView) findViewById(R.id.imageViewPhone);
		mImageViewPhone.setOnClickListener(this);

		mTextViewLink = (TextView) findViewById(R.id.textViewLink);
		mTextViewLink.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry keeps UserInfo, so the same user starts a fresh test with new question and result
		// state.
		case R.id.buttonRetry:
			ResultInfo.clearInstance();
			QuestionList.clearInstance();
			Intent intent = new Intent(this, LoadingQuestionActivity.class);
			startActivity(intent);   
			finish();
			break;

		case R.id.buttonExit:
			// Exit also clears UserInfo before going back to the user-entry screen.
			ResultInfo.clearInstance();
			QuestionList.clearInstance();
			UserInfo.clearInstance();
			Intent intentUser = new Intent(this, UserinfoActivity.class);
			startActivity(intentUser);
			finish();
			break;

		case R.id.imageViewPhone:
			// The call starts only if CALL_PHONE is already granted; otherwise the tap does
			// nothing, since no permission is requested here.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
				String number = getString(R.string.result_phone);
				Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)); 
				startActivity(intentCall);  
			} 
			break;

		case R.id.textViewLink:
			Intent intentUrl = new Intent(Intent.ACTION_VIEW);
			intentUrl.setData(Uri.parse("http://" + getString(R.string.result_link)));
			// Checking for a handling activity first avoids ActivityNotFoundException on a device
			// with no app to open the link.
			if (null != intentUrl.resolveActivity(getPackageManager())) {
				startActivity(intentUrl);
			}else{
				Log.e(ABIEConstant.TAG, "not Intent.ACTION_VIEW");
			}
			break;

		default:
			break;
		}
	}
}
