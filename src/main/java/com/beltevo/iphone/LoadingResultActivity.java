/*
 * Shows a looping bear animation while it posts the user's id and reached level to the result
 * endpoint. onCreate starts the animation and a timer, and the timer's first tick hands control to
 * a main-thread handler. The handler cancels the timer and builds a one-off Volley queue for a
 * single POST. On success the result screen is opened. On a network error a dialog appears, and
 * its OK button closes this screen.
 */
package com.beltevo.iphone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingResultActivity extends AppCompatActivity {

	/**
	 * Code the timer posts to the handler to start the result request.
	 */
	private static final int MSG_FINISH = 1000;

	private AnimationDrawable mAnimationDrawable;
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);

		mImageView = (ImageView) findViewById(R.id.imageViewLoadBear);
		mImageView.setBackgroundResource(R.drawable.animation_loading_bear);
		// The drawable is read back from the view after setBackgroundResource, so the animation
		// started is the one the view draws.
		mAnimationDrawable = (AnimationDrawable) mImageView.getBackground();
		mAnimationDrawable.start();

		timerTask();
	}

	public void onResume() {
		super.onResume();
		// Pairs with onPause to report this screen's visible time to the analytics agent.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/* 屏蔽back键 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	public void timerTask() {
		// Delay 0 and period 1000 ms mean the first tick comes at once on the timer's background
		// thread; the task only posts a message, so the network and UI work run on the handler's
		// main thread.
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
		// The handler is created in a field initializer while the activity is built on the main
		// thread, so it is bound to the main looper.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_FINISH:
				// Cancelling on the first message stops later ticks.
				mTimer.cancel();

				// A fresh queue is made for this request, and each listener stops it once the
				// outcome is in, which ends its dispatcher threads.
				RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
				StringRequest stringRequest = new StringRequest(Request.Method.POST, ABIEConstant.URL_BASE + ABIEConstant.URL_REQUEST_RESULT,
						new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						requestQueue.stop();
						Log.e(ABIEConstant.TAG, "response -> " + response);
						int ret = Utils.parseResult(LoadingResultActivity.this, response);
						if (ABIEConstant.RET_SUCCESS == ret) {
							Intent intent = new Intent(LoadingResultActivity.this, ResultActivity.class);
							startActivity(intent);   
						}

						// The screen finishes whatever parseResult returned. On a network error
						// the listener below shows a message whose OK closes the screen.
						LoadingResultActivity.this.finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						requestQueue.stop();
						Log.e(ABIEConstant.TAG, error.getMessage(), error);   
						showMsgDialog(LoadingResultActivity.this, getString(R.string.msg_network_err));
					}
				}) {
					// Volley calls this when it builds the POST body, and the level is read from
					// QuestionList at that moment, so QuestionList must still hold the finished
					// test.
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

	@Override
	protected void onStop(){
		// Stops any further tick once the screen is no longer visible.
		mTimer.cancel();
		super.onStop();
	}

	private void showMsgDialog(Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.app_name));
		// A null or empty text leaves the dialog with only its title and OK button.
		if (null != msg && 0 < msg.length()) {
			builder.setMessage(msg);
		}
		builder.setPositiveButton(getString(R.string.str_ensure),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				// Confirming is the only way out of this dialog, and it closes the screen.
				LoadingResultActivity.this.finish();
			}
		});
		builder.show();
	}
}
