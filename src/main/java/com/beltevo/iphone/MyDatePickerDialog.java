package com.beltevo.iphone;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The birth date picker that UserinfoActivity opens at the shown year and month.
 */
public class MyDatePickerDialog extends DatePickerDialog {

	public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}
}
