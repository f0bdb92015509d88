/*
 * Collects a user's name, phone, email and birth year and month, keeps them in the UserInfo
 * singleton, then hands over to LoadingQuestionActivity. initView makes this activity the text
 * watcher of the three edit fields, prefills every field from UserInfo and wires the start button,
 * whose handler validates and stores the input. afterTextChanged keeps the start button enabled
 * only while name, phone and email are all non-empty. onClick opens a date picker that writes the
 * year and month back into their labels. The back key is swallowed, so the start button is the
 * only way to leave this screen.
 */
package com.beltevo.iphone;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserinfoActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {
	
	private EditText mEditTextName;
	private EditText mEditTextPhone;
	private EditText mEditTextEmail;
	private TextView mTextViewMsg;
	private TextView mTextViewBirthYear;
	private ImageView mImageViewBirthYear;
	private TextView mTextViewBirthMonth;
	private ImageView mImageViewBirthMonth;
	private Button mStartButton;
	
	private RequestQueue mVolleyQueue;
	private JsonObjectRequest jsonObjRequest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		initView();
	}
	
	// 友盟统计
	@Override  
	public void onResume() {
	    // Paired with MobclickAgent.onPause in onPause, so Umeng sees each resume and pause of
	    // this activity.
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	@Override  
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
		
	private void initView() {
		mEditTextName = (EditText) findViewById(R.id.editTextName);
		// Each edit field feeds afterTextChanged, including the prefill setText calls further
		// down.
		mEditTextName.addTextChangedListener(this);
		mEditTextPhone = (EditText) findViewById(R.id.editTextPhone);
		mEditTextPhone.addTextChangedListener(this);
		mEditTextEmail = (EditText) findViewById(R.id.editTextEmail);
		mEditTextEmail.addTextChangedListener(this);
		mTextViewMsg = (TextView) findViewById(R.id.textViewMsg);
		
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		for(int i = 2000; i <= year; i++) {
		}
		mTextViewBirthYear = (TextView) findViewById(R.id.textViewBirthYear);
		mTextViewBirthYear.setOnClickListener(this);
		mImageViewBirthYear = (ImageView) findViewById(R.id.imageViewBirthYear);
		mImageViewBirthYear.setOnClickListener(this);
		mTextViewBirthMonth = (TextView) findViewById(R.id.textViewBirthMonth);
		mTextViewBirthMonth.setOnClickListener(this);
		mImageViewBirthMonth = (ImageView) findViewById(R.id.imageViewBirthMonth);
		mImageViewBirthMonth.setOnClickListener(this);
		
		mStartButton = (Button) findViewById(R.id.buttonStart);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is stored before validation, so it stays in UserInfo even when a later
				// phone or email check fails and the handler returns early.
				UserInfo.getInstance().setUserName(mEditTextName.getText().toString());
				String phone = mEditTextPhone.getText().toString();
				// A phone passes when it has exactly 11 characters and starts with "1". Digits are
				// not checked, so "1abcdefghij" passes while "13800" fails.
				if( phone != null && phone.length() == 11 && phone.startsWith("1") ) {
					UserInfo.getInstance().setUserPhone(phone);
				} else {
					mTextViewMsg.setText(getString(R.string.msg_invalid_phone));
					return;
				}
				String email = mEditTextEmail.getText().toString();
				// An email only needs to be non-empty and contain "@", so "a@" passes.
				if( email != null && email.length() > 0 && email.contains("@") ) {
					UserInfo.getInstance().setUserEmail(email);
				} else {
					mTextViewMsg.setText(getString(R.string.msg_invalid_email));
					return;
				}
				// Clears any earlier error, then stores the birth labels as shown, whether or not
				// a date was picked.
				mTextViewMsg.setText("");
				UserInfo.getInstance().setUserBirthYear(mTextViewBirthYear.getText().toString());
				UserInfo.getInstance().setUserBirthMonth(mTextViewBirthMonth.getText().toString());
				
				Intent intent = new Intent(UserinfoActivity.this, LoadingQuestionActivity.class);
				startActivity(intent);
				// finish removes this screen, so going back from the question flow does not land
				// here.
				finish();
			}
		});
		
		// Prefill: each setText triggers afterTextChanged, which may disable the button while
		// later fields are still empty. The final check below re-enables the button once every
		// stored value is present.
		String oldUserName = UserInfo.getInstance().getUserName();
		if( oldUserName != null && oldUserName.length() > 0 ) {
			mEditTextName.setText(oldUserName);
		}
		String oldBirthYear = UserInfo.getInstance().getUserBirthYear();
		if( oldBirthYear != null && oldBirthYear.length() > 0 ) {
			mTextViewBirthYear.setText(oldBirthYear);
		}
		String oldBirthMonth = UserInfo.getInstance().getUserBirthMonth();
		if( oldBirthMonth != null && oldBirthMonth.length() > 0 ) {
			mTextViewBirthMonth.setText(oldBirthMonth);
		}
		String oldPhone = UserInfo.getInstance().getUserPhone();
		if( oldPhone != null && oldPhone.length() > 0 ) {
			mEditTextPhone.setText(oldPhone);
		}
		String oldEmail = UserInfo.getInstance().getUserEmail();
		if( oldEmail != null && oldEmail.length() > 0 ) {
			mEditTextEmail.setText(oldEmail);
		}
		// Unlike afterTextChanged, which looks only at name, phone and email, this startup check
		// also requires both birth labels.
		if( oldUserName != null && oldUserName.length() > 0 &&
			oldBirthYear != null && oldBirthYear.length() > 0 &&
			oldBirthMonth != null && oldBirthMonth.length() > 0 &&
			oldPhone != null && oldPhone.length() > 0 &&
			oldEmail != null && oldEmail.length() > 0 ) {
			mStartButton.setEnabled(true);
			mStartButton.setBackgroundResource(R.drawable.btn_start);
		}
	}
	
	@Override
	public void onBackPressed() {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if( mEditTextName.getText().length() > 0 &&
			mEditTextPhone.getText().length() > 0 &&
			mEditTextEmail.getText().length() > 0 ) {
			mStartButton.setEnabled(true);
			mStartButton.setBackgroundResource(R.drawable.btn_start);
		} else {
			mStartButton.setEnabled(false);
			mStartButton.setBackgroundResource(R.drawable.btn_start_disabled);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewBirthYear:
		case R.id.imageViewBirthYear:
		case R.id.textViewBirthMonth:
		case R.id.imageViewBirthMonth:
			// Both labels must hold decimal integers, or Integer.valueOf throws
			// NumberFormatException. The month is kept 1-based in the label and converted to the
			// picker's 0-based month when the dialog is built.
			int year = Integer.valueOf(mTextViewBirthYear.getText().toString());
			int month = Integer.valueOf(mTextViewBirthMonth.getText().toString());
			MyDatePickerDialog myDatePickerDialog = new MyDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The year is written plainly and the month 1-based with two digits, so
					// monthOfYear 2 becomes "03". This matches the parse above on the next open.
					mTextViewBirthYear.setText(String.format("%d", year));
					mTextViewBirthMonth.setText(String.format("%02d", monthOfYear+1));
				}
				
			}, year, month-1, 1);
			// The lower bound is midnight on 2000-01-01 in the device's default time zone. If
			// parsing failed, lDate would stay 0, the epoch.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			long lDate = 0;
            try {
                lDate = sdf.parse("2000-01-01").getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Log.e(ABIEConstant.TAG,"ldate="+lDate);
            // The picker allows only dates from 2000-01-01 up to the current moment.
            myDatePickerDialog.getDatePicker().setMinDate(lDate);
            myDatePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
			myDatePickerDialog.show();
			break;
		}
	}

}
