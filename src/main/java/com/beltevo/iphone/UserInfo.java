/*
 * Holds the current user's ID, name, phone, birth year, birth month and email as strings in one
 * process-wide instance. getInstance creates the instance lazily on its first call. clearInstance
 * drops it, so the next getInstance returns a fresh object with every field null. Other screens
 * read and write it through the getters and setters, which do not check the values.
 */
package com.beltevo.iphone;

public class UserInfo {
	
	private String mUserID;
	private String mUserName;
	private String mUserPhone;
	private String mUserBirthYear;
	private String mUserBirthMonth;
	private String mUserEmail;
	
	private static UserInfo msUserInfo;
	
	public static UserInfo getInstance() {
		if( msUserInfo == null ) {
			msUserInfo = new UserInfo();
		}
		return msUserInfo;
	}
	
	public static void clearInstance() {
		msUserInfo = null;
	}

	public String getUserID() {
		return mUserID;
	}

	public void setUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getUserPhone() {
		return mUserPhone;
	}

	public void setUserPhone(String mUserPhone) {
		this.mUserPhone = mUserPhone;
	}

	public String getUserBirthYear() {
		return mUserBirthYear;
	}

	public void setUserBirthYear(String mUserBirthYear) {
		this.mUserBirthYear = mUserBirthYear;
	}

	public String getUserBirthMonth() {
		return mUserBirthMonth;
	}

	public void setUserBirthMonth(String mUserBirthMonth) {
		this.mUserBirthMonth = mUserBirthMonth;
	}

	public String getUserEmail() {
		return mUserEmail;
	}

	public void setUserEmail(String mUserEmail) {
		this.mUserEmail = mUserEmail;
	}
	
}
