/*
 * Holds the process-wide test: the parsed questions, a cursor over them, and right and wrong
 * counts for the level being answered. Screens add questions from JSON, then step through them
 * with hasNextQuestion and getNextQuestion and report each answer through setQuestionResult. The
 * counters restart whenever the cursor crosses into a new level, and the level being left is
 * remembered. getResultLevel turns these counts into the level sent to the server, and
 * clearInstance discards everything for a new test.
 */
package com.beltevo.iphone;

import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionList {

	public static final String TYPE_JUDGE = "judge"; // 人声判断题
	public static final String TYPE_CHOOSE = "choose"; // 人声选择题

	/**
	 * Created lazily by getInstance and dropped by clearInstance; after that, getInstance starts
	 * an empty list.
	 */
	private static QuestionList msQuestionList = null;
	private ArrayList<Question> m_questions;
	private int mTotalRightNum; /*当前等级答对的数量*/
	private int mTotalWrongNum; /*当前等级答错的数量*/
	/**
	 * Stays -1 until the first getNextQuestion, so "no question shown yet" is told apart from
	 * index 0.
	 */
	private int mCurQuestionIndex;
	/**
	 * The level of the last question before the cursor crossed into a new level; it is null until
	 * the first crossing.
	 */
	private String mPrevLevel;

	public QuestionList() {
		mCurQuestionIndex = -1;
		mPrevLevel = null;
		m_questions = new ArrayList<Question>();
	}

	public static QuestionList getInstance() {
		if (null == msQuestionList) {
			msQuestionList = new QuestionList();
		}
		return msQuestionList;
	}
	
	public static void clearInstance() {
		msQuestionList = null;
	}

	public int getCurIndex(){
		return mCurQuestionIndex;
	}

	public int getTotalCount(){
		return (null != m_questions) ? m_questions.size() : 0;
	}

	/**
	 * Counts only when the cursor points at a shown question; a call before the first
	 * getNextQuestion just logs.
	 */
	public void setQuestionResult (boolean result) {
		if (null != m_questions && m_questions.size() > mCurQuestionIndex
				&& mCurQuestionIndex >= 0)
		{
			Question preQuestion = null;
			if (mCurQuestionIndex >= 1) {
				preQuestion = m_questions.get(mCurQuestionIndex - 1);
			}
			Question curQuestion = m_questions.get(mCurQuestionIndex);
			// Crossing a level boundary restarts the counts at this answer: with levels A, A, B, a
			// right answer at index 2 gives right=1 and wrong=0.
			if (null != preQuestion 
					&& (preQuestion.mLevel.compareTo(curQuestion.mLevel) != 0))
			{
				if (result) {
					mTotalRightNum = 1;
					mTotalWrongNum = 0;
				}else{
					mTotalRightNum = 0;
					mTotalWrongNum = 1;
				}
			}else if (result){
				mTotalRightNum++;
			}else{
				mTotalWrongNum++;
			}
		}
		Log.e(ABIEConstant.TAG, "current level right=" + mTotalRightNum + ", wrong=" + mTotalWrongNum);
	}

	/**
	 * Takes the text after the last slash, so "dir/a.mp3" gives "a.mp3"; a string with no slash
	 * comes back whole, because lastIndexOf returns -1 and substring(0) is the full string.
	 */
	private String parseFileName(String url) {
		String fileName = "";
		int index = url.lastIndexOf("/");
		if (index < url.length()) {
			fileName = url.substring(index + 1);
		}else{
			fileName = url;
		}
		return fileName;
	}

	/**
	 * A null object adds nothing. Otherwise a question is appended even if parsing stops partway,
	 * keeping the fields read before the JSONException.
	 */
	public void addQuestion(JSONObject jsonObject) {
		if (null == jsonObject) {
			return;
		}

		Question q = new Question();
		try {
			if (jsonObject.has("ATTACHMENT_PATH")) {
				q.mDir = jsonObject.getString("ATTACHMENT_PATH");
			}
			if (jsonObject.has("COURSE_LEVEL")) {
				q.mLevel = jsonObject.getString("COURSE_LEVEL");
			}
			if (jsonObject.has("TEST_ANSWER")) {
				q.mAnswer = jsonObject.getString("TEST_ANSWER");
			}
			if (jsonObject.has("TYPE")) {
				q.mType = jsonObject.getString("TYPE");
			}
			if (jsonObject.has("TEST_CONTENT")) {
				// Remote media paths are built from the base URL, the file directory and the
				// question's attachment folder, so each voice, image and option name is resolved
				// inside that folder.
				String resourceDir = ABIEConstant.URL_BASE + ABIEConstant.URL_FILE_DIR + q.mDir + "/";
				String strContent = jsonObject.getString("TEST_CONTENT");
				// TEST_CONTENT holds a JSON string rather than an object, so it is parsed a second
				// time.
				JSONObject jsonContent = new JSONObject(strContent);
				if (null != jsonContent && jsonContent.length() > 0) {
					if (jsonContent.has("content")) {
						q.mContentText = jsonContent.getString("content");
					}
					if (jsonContent.has("voice")) {
						q.mContentVoiceUrl = resourceDir + jsonContent.getString("voice");
						String file = parseFileName(q.mContentVoiceUrl);
						// The voice also gets a local path: the same file name under the app's
						// storage folder on external storage.
						q.mContentVoice = Environment.getExternalStorageDirectory().getPath() + ABIEConstant.STORAGE_DIR + file;
					}
					if (jsonContent.has("img")) {
						q.mContentImage = resourceDir + jsonContent.getString("img");
					}
					if (jsonContent.has("itemsImg")) {
						JSONArray jsonArray = jsonContent.getJSONArray("itemsImg");
						q.mContentImageItems = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							q.mContentImageItems.add(resourceDir + jsonArray.getString(i));
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		m_questions.add(q);
	}

	/**
	 * The first call returns question 0. Later calls move one step; when the next question's level
	 * differs, the current level is saved in mPrevLevel and both counts are zeroed. At the end of
	 * the list it returns null and leaves the cursor where it is.
	 */
	public Question getNextQuestion() {
		Question nextQuestion = null;
		if (null != m_questions && m_questions.size() > mCurQuestionIndex + 1)
		{
			if (mCurQuestionIndex >= 0) {
				Question curQuestion = m_questions.get(mCurQuestionIndex);
				nextQuestion = m_questions.get(mCurQuestionIndex + 1);
				if (nextQuestion.mLevel.compareTo(curQuestion.mLevel) != 0) {
					mPrevLevel = curQuestion.mLevel;
					mTotalRightNum = 0;
					mTotalWrongNum = 0;
				}
				mCurQuestionIndex++;
			}else{
				mCurQuestionIndex++;
				nextQuestion = m_questions.get(mCurQuestionIndex);
			}
		}
		return nextQuestion;
	}

	/**
	 * Peeks at the next question's type without moving the cursor. It returns null when the list
	 * is used up or when five answers in the current level were wrong.
	 */
	public String hasNextQuestion() {
		String nextQuestionType = null;
		if (null != m_questions && m_questions.size() > mCurQuestionIndex + 1
				&& mTotalWrongNum < 5)
		{
			Question nextQuestion = m_questions.get(mCurQuestionIndex + 1);
			nextQuestionType = nextQuestion.mType;
		}
		return nextQuestionType;
	}

	public String getResultLevel() {
		String level = null;
		if (null == m_questions || m_questions.size() <= mCurQuestionIndex) {
			return level;
		}
		// Example with levels A then B: after crossing into B, mPrevLevel is A. Ending with 3
		// right and 2 wrong gives A, while 6 right or 5 wrong gives B. Before any crossing, the
		// current level is returned either way.
		if (mTotalWrongNum < 5 && mTotalRightNum < 6) { /*如果不是全对取得较高级别，并且没有答错最后5题，需要获取通过当前级别*/
			if (null != mPrevLevel && mPrevLevel.length() > 0) {
				level = mPrevLevel;
			}else{
				level = m_questions.get(mCurQuestionIndex).mLevel;
			}
		}else{
			level = m_questions.get(mCurQuestionIndex).mLevel;
		}
		return level;
	}

	/**
	 * Returns the live list itself, so changes made through it affect this instance.
	 */
	public ArrayList<Question> getAllQuestions() {
		return m_questions;
	}
}
