package com.dalvorio.sdk.widget.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.account.UserInfo;
import com.google.gson.Gson;

/**
 * The account of the store service: the signed-in user, kept in the preferences "account" so it
 * outlives the process. Nobody is signed in until a sign-in stores a user (setUserInfo).
 */
public class AccountData {
	private static AccountData instance;
	private final SharedPreferences prefs;
	private UserInfo mUserInfo;

	private AccountData(Context context) {
		Context app = context.getApplicationContext();
		prefs = (app != null ? app : context).getSharedPreferences("account", Context.MODE_PRIVATE);
		String json = prefs.getString("user", null);
		if (json != null) mUserInfo = new Gson().fromJson(json, UserInfo.class);
	}

	public static synchronized AccountData getInstance(Context context) {
		if (instance == null) instance = new AccountData(context);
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
		if (user == null) prefs.edit().remove("user").apply();
		else prefs.edit().putString("user", new Gson().toJson(user)).apply();
	}
}
