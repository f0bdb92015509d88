/*
 * Base for the timed question screens. onCreate takes the next question from the QuestionList
 * singleton. While the screen is resumed, a java.util.Timer sends a tick to mHandler every second,
 * and each tick counts down from 60 seconds. At 10 seconds left the clock turns red, animates and
 * loops an alarm. At 0 a time-over sound plays and a dialog offers submit-and-results; at -5 the
 * code submits and shows results itself. Subclasses set the title sound id and content uri, then
 * call playTitleVoice, which can chain into playContentVoice; both share mMediaPlayer, which
 * stopMediaPlayer releases together with the alarm player. Subclasses implement submit and must
 * assign mCustomProgressBarFg before onResume runs.
 */
package com.beltevo.iphone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseTypeActivity extends AppCompatActivity {
    /**
     * Message code of the one-second tick that the timer thread sends and mHandler handles on the
     * main thread.
     */
    private static final int MSG_TIME_COUNTER = 1000;
    protected TextView mTextViewCurCount;
    protected TextView mTextViewTotalCount;
    protected TextView mTextViewCostTime;
    protected ImageView mImageViewTitleSound;
    protected ImageView mImageViewContentVoice;
    protected ImageView mImageViewClock;
    protected MediaPlayer mMediaPlayer = null;
    protected MediaPlayer mMediaPlayerAlarm = null;
    protected View mCustomProgressBarBg;
    protected View mCustomProgressBarFg;
    /**
     * Question shown on this screen; null when the shared list had no further question.
     */
    protected  Question mQuestion;
    /**
     * A new Timer is built on each resume and cancelled on pause and destroy, because a cancelled
     * Timer cannot be scheduled again.
     */
    protected  Timer mTimer;
    /**
     * Raw resource id of the title sound; 0 means there is none, and playTitleVoice then plays
     * nothing.
     */
    private int mIdTitle;
    private Uri mUriContent;
    /**
     * Seconds left. It goes below zero after timeout, which gives a five-tick grace period before
     * the automatic submit.
     */
    private int mCostTime;
    protected AnimationDrawable mAnimationDrawableTitleSound;
    protected AnimationDrawable mAnimationDrawableContentVoice;
    protected AnimationDrawable mAnimationDrawableClock;

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIdTitle = 0;
        // Advances the shared cursor, so each screen instance uses up one question.
        mQuestion = QuestionList.getInstance().getNextQuestion();
        if(mQuestion==null){
            // Neither submit nor finish is requested here, so the activity stays open behind the
            // dialog.
            showMsgDialog(this, getString(R.string.msg_no_more), false, false);
        }else{
            Log.e(ABIEConstant.TAG, "current level is " + mQuestion.mLevel);
            Log.e(ABIEConstant.TAG, "right answer is " + mQuestion.mAnswer);
            Log.e(ABIEConstant.TAG, "mContentImage is " + mQuestion.mContentImage);
            if(mQuestion.mContentImageItems!=null){
                for(int i=0;i<mQuestion.mContentImageItems.size();i++) {
                    Log.e(ABIEConstant.TAG, "mContentImageItems" + i + " is " + mQuestion.mContentImageItems.get(i));
                }
            }else{
                Log.e(ABIEConstant.TAG, "mContentImageItems is null");
            }
        }

        // The countdown is set only here, so a pause and a resume keep the remaining time instead
        // of restarting at 60.
        mCostTime = 60;
        Utils.initImageLoader((MyApplication)getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Restarts a player only if it was paused part way through: position strictly between 0
        // and duration, and not playing. A finished or unstarted player stays silent.
        if(mMediaPlayer != null){
            if( (mMediaPlayer.getCurrentPosition() > 0) && (mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration())
                    && (mMediaPlayer.isPlaying()==false)){
                mMediaPlayer.start();
            }
        }

        if(mMediaPlayerAlarm != null){
            if( (mMediaPlayerAlarm.getCurrentPosition() > 0) && (mMediaPlayerAlarm.getCurrentPosition() < mMediaPlayerAlarm.getDuration())
                    && (mMediaPlayerAlarm.isPlaying()==false)){
                mMediaPlayerAlarm.start();
            }
        }

        // The previous timer was cancelled in onPause, so a fresh one is scheduled here.
        timerTask();

        // Posted rather than run inline, so that it runs after layout and the measured widths are
        // available.
        mCustomProgressBarFg.postDelayed(new Runnable() {
        @Override
        public void run() {
            if (mCustomProgressBarBg != null && mCustomProgressBarFg != null && mTextViewCurCount != null && mTextViewTotalCount != null) {
                int bgWidth = mCustomProgressBarBg.getMeasuredWidth();
                int fgWidth = mCustomProgressBarFg.getMeasuredWidth();
                int curCount = QuestionList.getInstance().getCurIndex();
                int totalCount = QuestionList.getInstance().getTotalCount();

                String strCurCount;
                // The index is zero-based and shown one-based: index 2 shows "03", and a negative
                // index shows "00".
                if (curCount >= 0)
                    strCurCount = String.format("%02d", curCount + 1);
                else
                    strCurCount = String.format("%02d", 0);
                mTextViewCurCount.setText(strCurCount);

                String strTotalCount;
                if (totalCount > 0)
                    strTotalCount = String.format("/%02d", totalCount);
                else
                    strTotalCount = String.format("/%02d", 0);
                mTextViewTotalCount.setText(strTotalCount);

                ViewGroup.LayoutParams lpFg = mCustomProgressBarFg.getLayoutParams();
                // Bar width follows progress in float arithmetic: with a 300 px background, index
                // 2 and 10 questions, the width is 300 * 3 / 10 = 90 px.
                lpFg.width = (int) (bgWidth * (curCount + 1.0f) / totalCount);
                mCustomProgressBarFg.setLayoutParams(lpFg);
            }
            }
        },0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if(mMediaPlayer != null){
            if(mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
        }
        if(mMediaPlayerAlarm != null){
            if(mMediaPlayerAlarm.isPlaying())
                mMediaPlayerAlarm.pause();
        }
        // Stops the ticks so the countdown freezes while the screen is in the background.
        mTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        // Releases both players and stops the animations; the players hold native resources until
        // released.
        stopMediaPlayer();
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Built on the main thread, so it handles ticks from the timer thread there and may update
     * views.
     */
    public Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
            case MSG_TIME_COUNTER: {
                // Until a subclass sets the time label, ticks change nothing and the remaining
                // time is not reduced.
                if (mTextViewCostTime != null) {
                    --mCostTime;
                    // Only values from zero up are shown, for example 7 shows "00:07"; the grace
                    // seconds below zero are not displayed.
                    if (mCostTime >= 0) {
                        String strLeftTime = String.format("00:%02d", mCostTime);
                        mTextViewCostTime.setText(strLeftTime);
                    }

                    // Runs once, on the tick that reaches exactly 10 seconds left.
                    if (mCostTime == 10) {
                        mTextViewCostTime.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                        startClockAnimation();

                        mMediaPlayerAlarm = MediaPlayer.create(BaseTypeActivity.this, R.raw.alarm);
                        // Looping keeps the alarm going until stopMediaPlayer releases it at
                        // timeout.
                        mMediaPlayerAlarm.setLooping(true);

                        try {
                            if (mMediaPlayerAlarm != null) {
                                mMediaPlayerAlarm.stop();
                            }
                            mMediaPlayerAlarm.prepare();
                            mMediaPlayerAlarm.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if(mCostTime == 0) {
                        // Releases the title, content and alarm players before the time-over sound
                        // is created in the same alarm field.
                        stopMediaPlayer();

                        mMediaPlayerAlarm = MediaPlayer.create(BaseTypeActivity.this, R.raw.timeover);

                        try {
                            if (mMediaPlayerAlarm != null) {
                                mMediaPlayerAlarm.stop();
                            }
                            mMediaPlayerAlarm.prepare();
                            mMediaPlayerAlarm.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Requests both submit and finish, so confirming or dismissing the dialog
                        // submits and opens the results.
                        showMsgDialog(BaseTypeActivity.this, getString(R.string.hint_timeover), true, true);
                    } else if(mCostTime == -5 && !isFinishing()){
                        submit();
                        showResult();
                    }
                }

            }
            }

            super.handleMessage(msg);
        }
    };

    private void timerTask() {
        mTimer = new Timer();
        // The first tick runs with no delay, so 60 becomes 59 right away on resume.
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(MSG_TIME_COUNTER);
                    }
                },0,1000
        );
    }

    protected void startTitleSoundAnimation() {
        if(mImageViewTitleSound != null) {
            // The view's background becomes the animation list, which is then read back as an
            // AnimationDrawable to start it.
            mImageViewTitleSound.setBackgroundResource(R.drawable.animation_title_sound);
            mAnimationDrawableTitleSound = (AnimationDrawable) mImageViewTitleSound.getBackground();
            mAnimationDrawableTitleSound.start();
        }
    }

    protected void stopTitleSoundAnimation() {
        if((mAnimationDrawableTitleSound != null) && mAnimationDrawableTitleSound.isRunning()) {
            mAnimationDrawableTitleSound.stop();
            // The reference is cleared so the next start reads the background again.
            mAnimationDrawableTitleSound = null;
        }
        // The static icon is restored even when no animation was running.
        mImageViewTitleSound.setBackgroundResource(R.drawable.ic_title_sound);
    }

    protected void startContentVoiceAnimation() {
        if(mImageViewContentVoice != null) {
            mImageViewContentVoice.setBackgroundResource(R.drawable.animation_voice);
            mAnimationDrawableContentVoice = (AnimationDrawable) mImageViewContentVoice.getBackground();
            mAnimationDrawableContentVoice.start();
        }
    }

    protected void stopContentVoiceAnimation() {
        if((mAnimationDrawableContentVoice != null)&&mAnimationDrawableContentVoice.isRunning()) {
            mAnimationDrawableContentVoice.stop();
        }
        mImageViewContentVoice.setBackgroundResource(R.drawable.ic_voice);
    }

    protected void startClockAnimation() {
        if(mImageViewClock != null) {
            // The clock drawable is read from the view's background once and cached, so that
            // background must already be an AnimationDrawable.
            if(mAnimationDrawableClock==null)
                mAnimationDrawableClock = (AnimationDrawable) mImageViewClock.getBackground();
            if(mAnimationDrawableClock.isRunning() == false)
                mAnimationDrawableClock.start();
        }
    }

    protected void stopClockAnimation() {
        if((mAnimationDrawableClock != null)&&mAnimationDrawableClock.isRunning()) {
            mAnimationDrawableClock.stop();
        }
    }

    protected void setTitleId(int id) {
        mIdTitle = id;
    }

    protected void setContentUri(Uri uri) {
        mUriContent = uri;
    }

    /**
     * Plays the title sound. On completion it releases the player and, when asked, starts the
     * content voice in the same field. With no title id nothing plays, not even the content voice.
     */
    protected  void playTitleVoice(boolean isAutoPlayContentVoice){
        if(mIdTitle!=0){
            startTitleSoundAnimation();

            mMediaPlayer = MediaPlayer.create(this, mIdTitle);
            mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing and clearing the field here keeps stopMediaPlayer from working on
                    // an already released player.
                    mp.release();
                    mMediaPlayer = null;
                    stopTitleSoundAnimation();

                    if(isAutoPlayContentVoice)
                        playContentVoice();
                }
            });

            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected  void playContentVoice(){
        if(mUriContent!=null){
            startContentVoiceAnimation();
            mMediaPlayer = MediaPlayer.create(this, mUriContent);
            // MediaPlayer.create returns null when the uri cannot be opened; the animation is then
            // reverted and nothing plays.
            if (mMediaPlayer == null) {
                stopContentVoiceAnimation();
                return;
            }
            mMediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    mMediaPlayer = null;
                    stopContentVoiceAnimation();
                }
            });

            try {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Title and content animations are reset only when a main player exists; the clock animation
     * is always stopped.
     */
    protected void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;

            stopTitleSoundAnimation();
            stopContentVoiceAnimation();
        }

        if(mMediaPlayerAlarm != null){
            if(mMediaPlayerAlarm.isPlaying())
                mMediaPlayerAlarm.stop();
            mMediaPlayerAlarm.reset();
            mMediaPlayerAlarm.release();
            mMediaPlayerAlarm = null;
        }

        stopClockAnimation();
    }

    /**
     * OK and dismiss run the same actions, and OK also dismisses the dialog. Both handlers check
     * isFinishing after submitting, so whichever runs first performs the single submit and finish,
     * and the other returns early.
     */
    protected void showMsgDialog(Context context, String msg, boolean isSubmit, boolean isFinish) {
        final AlertDialog myDialog = new AlertDialog.Builder(context).create();
        myDialog.show();
        myDialog.getWindow().setContentView(R.layout.dialog_timeover);
        myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if(msg!=null && msg.length() > 0){
            TextView tv = (TextView)myDialog.getWindow().findViewById(R.id.textViewMsg);
            tv.setText(msg);
        }
        myDialog.getWindow().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                if(isFinishing())
                    return;
                if(isSubmit) {
                    submit();
                    showResult();
                }

                if(isFinish)
                    finish();
            }
        });

        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(isFinishing())
                    return;
                if(isSubmit) {
                    submit();
                    showResult();
                }

                if(isFinish)
                    finish() ;
            }
        });
    }

    /**
     * Sends the current answer; the timeout and dialog paths call it just before showResult.
     */
    abstract void  submit();

    /**
     * Finishes this screen in both cases; when Utils.showNextQuestion returns false, the result
     * screen is opened instead.
     */
    protected void getNext() {
        if(!Utils.showNextQuestion(this)) {
            Intent intent = new Intent(this, ResultActivity.class);
            startActivity(intent);
        }

        finish();
    }

    protected void showResult(){
        Intent intent = new Intent(this, ResultActivity.class);
        startActivity(intent);
        finish();
    }
}
