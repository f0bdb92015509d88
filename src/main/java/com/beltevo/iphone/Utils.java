/*
 * Static helpers for the question flow. They parse server JSON into the QuestionList, UserInfo and
 * ResultInfo singletons, launch the activity that matches the next question's type, and configure
 * Universal Image Loader. initImageLoader must run once before any
 * ImageLoader.getInstance().displayImage call, such as the one in TypeYNActivity that uses
 * getRoundedCornerOption. The parse methods return ABIEConstant.RET_SUCCESS or -1, and they print
 * JSON errors rather than throw them.
 */
package com.beltevo.iphone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	/**
	 * Returns RET_SUCCESS only when "result" is "0". In that case it sets the user ID from
	 * "childId" and appends each element of "question" to QuestionList in order, and an empty
	 * array still succeeds. If an element fails mid-loop, the elements already added stay, and a
	 * missing key also yields -1.
	 */
	public static int parseQuestion(Context context, String strJsonResult) {
		int result = -1;
		if( strJsonResult != null && strJsonResult.length() > 0 ) {
			try {
				JSONObject objRoot = new JSONObject(strJsonResult);
				String resStatus = objRoot.getString("result");
				if( resStatus != null && resStatus.compareTo("0") == 0 ) {
					// set user id.
					UserInfo.getInstance().setUserID(objRoot.getString("childId"));
					JSONArray arrayQuestion = objRoot.getJSONArray("question");
					if( arrayQuestion != null && arrayQuestion.length() > 0 ) {
						for(int i = 0; i<arrayQuestion.length(); i++) {
							JSONObject question = arrayQuestion.getJSONObject(i);
							QuestionList.getInstance().addQuestion(question);
						}
					}
					result = ABIEConstant.RET_SUCCESS;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Asks QuestionList for the next question's type and starts the matching screen; it returns
	 * false only when the type is null. A type equal to neither constant still returns true but
	 * starts nothing.
	 */
	public static boolean showNextQuestion(Context context) {
		String type = QuestionList.getInstance().hasNextQuestion();
		if( type != null ) {
			if( type.compareTo(QuestionList.TYPE_CHOOSE) == 0 ) {
				// show choose question.
				Intent intent = new Intent(context, TypeChooseActivity.class);
				context.startActivity(intent);
			} else if( type.compareTo(QuestionList.TYPE_JUDGE) == 0 ) {
				// show yes-no question.
				Intent intent = new Intent(context, TypeYNActivity.class);
				context.startActivity(intent);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns -1 for empty input, a status other than "0" or any JSONException, including
	 * unparsable text or a missing field; level and images may then be partly set.
	 */
	public static int parseResult(Context context, String strJsonResult) {
		int result = -1;
		if( strJsonResult != null && strJsonResult.length() > 0 ) {
			try {
				JSONObject objRoot = new JSONObject(strJsonResult);
				String resStatus = objRoot.getString("result");
				if( resStatus == null || resStatus.compareTo("0") != 0 ) {
					return result;
				}
				// set course level.
				ResultInfo.getInstance().setLevel(objRoot.getString("COURSE_ID"));
				String coursePath = objRoot.getString("ATTACHMENT_PATH");
				// For example, ATTACHMENT_PATH "c1" with IMG_NAME "a.png,b.png" adds
				// URL_BASE+URL_FILE_DIR+"c1/a.png" and the same prefix with "c1/b.png". An empty
				// IMG_NAME splits into one empty name and adds the bare folder URL ending in "/".
				String courseImgServerPath = ABIEConstant.URL_BASE + ABIEConstant.URL_FILE_DIR + coursePath + "/";
				String []imgNameArr = objRoot.getString("IMG_NAME").split(",");
				for(int i = 0; i < imgNameArr.length; i++) {
					ResultInfo.getInstance().addImage(courseImgServerPath+imgNameArr[i]);
					Log.e(ABIEConstant.TAG,"courseimgpath="+courseImgServerPath+imgNameArr[i]);
				}
				result = ABIEConstant.RET_SUCCESS;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static void initImageLoader(Context context) {  
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);  
        // NORM_PRIORITY - 2 equals 3, so loader threads run below normal priority. LIFO loads the
        // most recently requested images first. The disk cache is capped at 50 MiB and uses
        // MD5-hashed file names.
        config.threadPriority(Thread.NORM_PRIORITY - 2);  
        config.denyCacheImageMultipleSizesInMemory();  
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());  
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB  
        config.tasksProcessingOrder(QueueProcessingType.LIFO);  
        config.writeDebugLogs();  
  
        // Initialize ImageLoader with configuration.  
        ImageLoader.getInstance().init(config.build());  
    }
	
	/**
	 * Builds a new options object on each call: corners rounded with a 16 px radius, caching in
	 * memory and on disk, and RGB_565 decoding. RGB_565 uses 2 bytes per pixel, half of ARGB_8888,
	 * and has no alpha channel.
	 */
	public static DisplayImageOptions getRoundedCornerOption() {
		return new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(16))
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
