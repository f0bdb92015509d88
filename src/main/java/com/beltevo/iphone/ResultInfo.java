/*
 * Process-wide holder for a result level and a list of image URLs. getInstance creates it lazily,
 * and clearInstance discards it before a new test or user.
 */
package com.beltevo.iphone;

import java.util.ArrayList;

public class ResultInfo {

	private static ResultInfo msResultInfo = null;
	private String mLevel;
	private ArrayList<String> mImages;

	public static ResultInfo getInstance() {
		if (null == msResultInfo) {
			msResultInfo = new ResultInfo();
		}
		return msResultInfo;
	}

	public static void clearInstance() {
		msResultInfo = null;
	}

	public String getLevel() {
		return mLevel;
	}

	public void setLevel(String level) {
		this.mLevel = level;
	}

	/**
	 * Returns null until the first addImage, so callers must check for null as well as for an
	 * empty list.
	 */
	public ArrayList<String> getImages() {
		return mImages;
	}

	public void addImage(String image) {
		if (mImages == null) {
			mImages = new ArrayList<String>();
		}

		mImages.add(image);
	}
}
