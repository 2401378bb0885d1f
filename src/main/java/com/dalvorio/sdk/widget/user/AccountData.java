package com.dalvorio.sdk.widget.user;

import android.content.Context;

import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.account.UserInfo;

/**
 * The account of the store service: the signed-in user. The app has no sign-in service, so nobody
 * is signed in.
 */
public class AccountData {
	private static AccountData instance;
	private UserInfo mUserInfo;

	public static synchronized AccountData getInstance(Context context) {
		// Made once, under the class lock; the context is not used.
		if (instance == null) instance = new AccountData();
		return instance;
	}

	/** The signed-in user, or null. */
	public UserInfo getmUserInfo() {
		return mUserInfo;
	}

	/** Calls back with the signed-in user, or fails when nobody is signed in. */
	public void getUserInfo(Context context, RequestCallBack<UserInfo> callBack) {
		// Answers at once on the caller's thread, before this method returns.
		if (mUserInfo != null) callBack.onSuccess(mUserInfo);
		else callBack.onFailure("not signed in");
	}
}
