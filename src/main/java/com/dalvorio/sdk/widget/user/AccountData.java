package com.dalvorio.sdk.widget.user;

import android.content.Context;

import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.account.UserInfo;

/**
 * The account of the store service: the signed-in user. Nobody is signed in until a sign-in stores
 * a user (setUserInfo); the app has no sign-in service, so only a test's own call does.
 */
public class AccountData {
	private static AccountData instance;
	private UserInfo mUserInfo;

	public static synchronized AccountData getInstance(Context context) {
		if (instance == null) instance = new AccountData();
		return instance;
	}

	/** The signed-in user, or null. */
	public UserInfo getmUserInfo() {
		return mUserInfo;
	}

	/** Calls back with the signed-in user, or fails when nobody is signed in. */
	public void getUserInfo(Context context, RequestCallBack<UserInfo> callBack) {
		if (mUserInfo != null) callBack.onSuccess(mUserInfo);
		else callBack.onFailure("not signed in");
	}

	/** Stores the user a sign-in gave (null signs out). */
	public void setUserInfo(UserInfo user) {
		mUserInfo = user;
	}
}
