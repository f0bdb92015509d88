/*
 * Runs one listen-and-choose question: it shows the question text and two or three option images,
 * plays the title and content voices, and records which option was tapped. Inherited
 * BaseTypeActivity state supplies the current question, the sound and clock views, and the
 * playback helpers that initView wires up. Tapping an option marks it and enables Next. Next
 * scores the answer through QuestionList and moves on, while Submit asks for confirmation, then
 * scores the answer and shows the result.
 */
package com.beltevo.iphone;

import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class TypeChooseActivity extends BaseTypeActivity implements View.OnClickListener {

	private ImageView mImageViewContent01;
	private ImageView mImageViewContent02;
	private ImageView mImageViewContent03;
	private TextView mTextViewContent;
	private ImageView mImageViewContent01Checked;
	private ImageView mImageViewContent02Checked;
	private ImageView mImageViewContent03Checked;
	private TextView mTextViewSubmit;

	private Button mButtonNext;
	
	/**
	 * The chosen option, 1 to 3; 0 means nothing has been tapped yet.
	 */
	private int mMyAnswer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_choose);
        mMyAnswer = 0;
		
		initView();
		// Called after initView, which has already set the title sound and the content voice.
		playTitleVoice(true);
	}

	private void initView() {
		setTitleId(R.raw.listenandchoose);
		// mContentVoice is the local file path built by QuestionList.addQuestion, so playback
		// reads the stored file, not the remote URL.
		setContentUri(Uri.parse(mQuestion.mContentVoice));
		
		mImageViewTitleSound = (ImageView) findViewById(R.id.imageViewTitleSound);
		stopTitleSoundAnimation();
		mImageViewTitleSound.setClickable(true);
		mImageViewTitleSound.setOnClickListener(this);

		mImageViewContentVoice = (ImageView) findViewById(R.id.imageViewContentVoice);
		stopContentVoiceAnimation();
		mImageViewContentVoice.setClickable(true);
		mImageViewContentVoice.setOnClickListener(this);

		mImageViewClock = (ImageView) findViewById(R.id.imageViewClock);
		mImageViewClock.setBackgroundResource(R.drawable.animation_clock);
		// The clock animation is only fetched here, not started.
		mAnimationDrawableClock = (AnimationDrawable) mImageViewClock.getBackground();

		mTextViewContent = (TextView) findViewById(R.id.textViewContent);

		mImageViewContent01 = (ImageView) findViewById(R.id.imageViewContent01);
		mImageViewContent01.setOnClickListener(this);

		mImageViewContent02 = (ImageView) findViewById(R.id.imageViewContent02);
		mImageViewContent02.setOnClickListener(this);

		mImageViewContent03 = (ImageView) findViewById(R.id.imageViewContent03);
		mImageViewContent03.setOnClickListener(this);

		mImageViewContent01Checked = (ImageView) findViewById(R.id.imageViewContent01Checked);

		mImageViewContent02Checked = (ImageView) findViewById(R.id.imageViewContent02Checked);

		mImageViewContent03Checked = (ImageView) findViewById(R.id.imageViewContent03Checked);

		mButtonNext = (Button) findViewById(R.id.buttonNext);
		mButtonNext.setOnClickListener(this);
		
		mTextViewCostTime = (TextView) findViewById(R.id.textViewCostTime);
		mCustomProgressBarBg = findViewById(R.id.viewCustomProgressBarBg);
		mCustomProgressBarFg = findViewById(R.id.viewCustomProgressBarFg);
		mTextViewCurCount = (TextView) findViewById(R.id.textViewCurCount);
		mTextViewTotalCount = (TextView) findViewById(R.id.textViewTotalCount);

		mTextViewSubmit = (TextView) findViewById(R.id.textViewSubmit);
		mTextViewSubmit.setOnClickListener(this);
		
		/*填充并显示Question的内容*/
		if (null != mQuestion) {
			mTextViewContent.setText(mQuestion.mContentText);
			if (null != mQuestion.mContentImageItems) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				// Options 1 and 2 are loaded unconditionally, so the list must hold at least two
				// URLs; the third view is filled only when a third URL exists.
				imageLoader.displayImage(mQuestion.mContentImageItems.get(0), mImageViewContent01, Utils.getRoundedCornerOption());
				imageLoader.displayImage(mQuestion.mContentImageItems.get(1), mImageViewContent02, Utils.getRoundedCornerOption());
				if (mQuestion.mContentImageItems.size() > 2) {
					imageLoader.displayImage(mQuestion.mContentImageItems.get(2), mImageViewContent03, Utils.getRoundedCornerOption());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageViewTitleSound:
			// Any playing sound is stopped first, so the title and content voices do not play at
			// once.
			stopMediaPlayer();
			playTitleVoice(false);
			break;

		case R.id.textViewSubmit:
			final AlertDialog myDialog =  new AlertDialog.Builder(this).create();  
	        myDialog.show();  
	        // The custom layout is set after show(), once the dialog's window exists; the
	        // transparent background lets the layout's own shape show.
	        myDialog.getWindow().setContentView(R.layout.dialog_submit);  
	        myDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);  
	        myDialog.getWindow().findViewById(R.id.btn_submit_no).setOnClickListener(new View.OnClickListener() {    
	            public void onClick(View v) {    
	            	myDialog.dismiss(); 
	            }  
	        });  
	        myDialog.getWindow().findViewById(R.id.btn_submit_yes).setOnClickListener(new View.OnClickListener() {    
	            public void onClick(View v) {    
	            	// Confirming scores the current choice before showing the result, so the last
	            	// answer counts even if Next was never pressed.
	            	submit();
	            	showResult();
	            }  
	        });
			break;

		case R.id.imageViewContentVoice:
			stopMediaPlayer();
			playContentVoice();
			break;

		case R.id.imageViewContent01:
			// Each option tap stores its number, enables Next on the first pick and shows only
			// that option's check mark.
			mMyAnswer = 1;
			if (!mButtonNext.isEnabled()) {
				mButtonNext.setEnabled(true);
				mButtonNext.setBackgroundResource(R.drawable.btn_next);
			}
			mImageViewContent01Checked.setVisibility(View.VISIBLE);
			mImageViewContent02Checked.setVisibility(View.GONE);
			mImageViewContent03Checked.setVisibility(View.GONE);
			break;

		case R.id.imageViewContent02:
			mMyAnswer = 2;
			if (!mButtonNext.isEnabled()) {
				mButtonNext.setEnabled(true);
				mButtonNext.setBackgroundResource(R.drawable.btn_next);
			}
			mImageViewContent01Checked.setVisibility(View.GONE);
			mImageViewContent02Checked.setVisibility(View.VISIBLE);
			mImageViewContent03Checked.setVisibility(View.GONE);
			break;

		case R.id.imageViewContent03:
			mMyAnswer = 3;
			if (!mButtonNext.isEnabled()) {
				mButtonNext.setEnabled(true);
				mButtonNext.setBackgroundResource(R.drawable.btn_next);
			}
			mImageViewContent01Checked.setVisibility(View.GONE);
			mImageViewContent02Checked.setVisibility(View.GONE);
			mImageViewContent03Checked.setVisibility(View.VISIBLE);
			break;

		case R.id.buttonNext:
			// Disabled before scoring so that a second tap cannot record the same answer twice;
			// only an option tap enables it again.
			mButtonNext.setEnabled(false);
			submit();
			getNext();
			break;

		default:
			break;
		}
	}

	@Override
	protected void submit() {
		// Compares the decimal text of the choice with the stored answer: with answer "2" and the
		// second option tapped, "2" matches and counts as right; with nothing tapped, "0" is
		// compared.
		if (null != mQuestion && mQuestion.mAnswer.compareTo(String.format("%d", mMyAnswer)) == 0) {
			QuestionList.getInstance().setQuestionResult(true);
		}else{
			QuestionList.getInstance().setQuestionResult(false);
		}
	}
}
