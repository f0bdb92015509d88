/*
 * Plain holder for one test question; QuestionList.addQuestion fills the fields, leaving absent
 * keys null.
 */
package com.beltevo.iphone;

import java.util.ArrayList;

public class Question {
	public String mDir;
	public String mLevel;
	public String mAnswer;
	public String mType;
	public String mContentText;
	public String mContentVoiceUrl;
	public String mContentVoice;
	public String mContentImage;
	public ArrayList<String> mContentImageItems;
}
