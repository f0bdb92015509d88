/*
 * Shows one true-or-false question from the inherited mQuestion, records the learner's choice and
 * scores it into QuestionList. onCreate inflates the layout, resets the answer, wires the views
 * through initView and then calls playTitleVoice(true). initView must run before any handler
 * fires, because the handlers read the views it assigns. A radio choice sets mMyAnswer and unlocks
 * the next button, which scores with submit and moves on with getNext. The submit label instead
 * asks for confirmation in a dialog before scoring and calling showResult. Several views are
 * stored into inherited fields rather than fields of this class.
 */
package com.beltevo.iphone;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

// 判断题
public class TypeYNActivity extends BaseTypeActivity implements View.OnClickListener {
	
	private TextView mTextViewContent;
	private FrameLayout mFrameLayoutImageViewContent;
	private ImageView mImageViewContent;
	private RadioGroup mRadioGroup;
	private TextView mTextViewSubmit;
	private Button mButtonNext;
	
	/**
	 * The learner's pick: true for the right button, false for the wrong one. It starts false, so
	 * scoring through the dialog without any pick counts as choosing wrong.
	 */
	private boolean mMyAnswer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_yn);
		mMyAnswer = false;
		initView();
		playTitleVoice(true);
	}
	
	private void initView() {
		setTitleId(R.raw.rightorwrong);
		setContentUri(Uri.parse(mQuestion.mContentVoice));
		mImageViewTitleSound = (ImageView) findViewById(R.id.imageViewTitleSound);
		stopTitleSoundAnimation();
		mImageViewTitleSound.setClickable(true);
		mImageViewTitleSound.setOnClickListener(this);
		
		mTextViewContent = (TextView) findViewById(R.id.textViewContent);
		
		mFrameLayoutImageViewContent = (FrameLayout) findViewById(R.id.layoutImageViewContent);
		mImageViewContent = (ImageView) findViewById(R.id.imageViewContent);
		mImageViewContentVoice = (ImageView) findViewById(R.id.imageViewContentVoice);
		stopContentVoiceAnimation();
		mImageViewContentVoice.setClickable(true);
		mImageViewContentVoice.setOnClickListener(this);
		
		mImageViewClock = (ImageView) findViewById(R.id.imageViewClock);
		// The animation is set as the background first so that getBackground returns it; the cast
		// below holds only while animation_clock is an animation drawable.
		mImageViewClock.setBackgroundResource(R.drawable.animation_clock);
		mAnimationDrawableClock = (AnimationDrawable) mImageViewClock.getBackground();
		
		mTextViewSubmit = (TextView) findViewById(R.id.textViewSubmit);
		mTextViewSubmit.setOnClickListener(this);
		
		mTextViewCostTime = (TextView) findViewById(R.id.textViewCostTime);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// The listener reads mButtonNext, which is assigned further down in this method. This
		// works because the listener only runs on a later user check.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The first check unlocks the next button and swaps in its active background;
				// later changes skip this branch.
				if( !mButtonNext.isEnabled() ) {
					mButtonNext.setEnabled(true);
					mButtonNext.setBackgroundResource(R.drawable.btn_next);
				}
				switch(checkedId) {
				case R.id.radioButtonRight:
					mMyAnswer = true;
					break;
				case R.id.radioButtonWrong:
					mMyAnswer = false;
					break;
				}
			}
		});
		
		mButtonNext = (Button) findViewById(R.id.buttonNext);
		mButtonNext.setOnClickListener(this);
		
		mCustomProgressBarBg = findViewById(R.id.viewCustomProgressBarBg);
		mCustomProgressBarFg = findViewById(R.id.viewCustomProgressBarFg);
		
		mTextViewCurCount = (TextView) findViewById(R.id.textViewCurCount);
		mTextViewTotalCount = (TextView) findViewById(R.id.textViewTotalCount);
		
		// Text and image are filled only when a question is present.
		if( mQuestion != null ) {
			mTextViewContent.setText(mQuestion.mContentText);
			
			if( mQuestion.mContentImage != null ) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(mQuestion.mContentImage, mImageViewContent, Utils.getRoundedCornerOption(), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// The frame gets its background only after the bitmap has arrived.
						mFrameLayoutImageViewContent.setBackgroundResource(R.drawable.imageview_bg);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// INVISIBLE rather than GONE, so the empty frame still keeps its space in
						// the layout.
						mFrameLayoutImageViewContent.setVisibility(View.INVISIBLE);
					}
				});
			} else {
				mFrameLayoutImageViewContent.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.imageViewTitleSound:
			stopMediaPlayer();
			playTitleVoice(false);
			break;
		case R.id.textViewSubmit:
			// The dialog is shown before its window content is replaced, because AlertDialog
			// builds its own content when first shown and would otherwise overwrite dialog_submit.
			// No just dismisses; Yes scores the answer and calls showResult.
			final AlertDialog myDialog = new AlertDialog.Builder(this).create();
			myDialog.show();
			myDialog.getWindow().setContentView(R.layout.dialog_submit);
			myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			myDialog.getWindow().findViewById(R.id.btn_submit_no).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
			myDialog.getWindow().findViewById(R.id.btn_submit_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submit();
					showResult();
				}
			});
			break;
		case R.id.imageViewContentVoice:
			stopMediaPlayer();
			playContentVoice();
			break;
		case R.id.buttonNext:
			// Disabled before scoring so that a second tap cannot score the same question again
			// before getNext runs.
			mButtonNext.setEnabled(false);
			submit();
			getNext();
			break;
		}
	}
	
	@Override
	protected void submit() {
		String strAnswer;
		if( mMyAnswer ) {
			//选择对号
			strAnswer = "0";
		} else {
			//选择错误
			strAnswer = "1";
		}
		if(mQuestion != null && mQuestion.mAnswer.compareTo(strAnswer) == 0) {
			QuestionList.getInstance().setQuestionResult(true);
		} else {
			QuestionList.getInstance().setQuestionResult(false);
		}
	}
}
