package com.dalvorio.components;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvorio.books.A;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GdriveSync {
	public long lastWorkdTime;
	public boolean isLoggined;
	public String service, account;
	public static GdriveSync selfPref;
	private Context mContext;
	public static final String ACCOUNT_PREFS_NAME = "gdrive";
	SharedPreferences sharedPref;
	public static final int GDRIVE_PICK_ACCOUNT = 21;
	public static final int GDRIVE_AUTHORIZATION = 22;
	public void showAccountPickDialog() {
	}
	
	public GdriveSync(Context context) {
		this.mContext = context;
		selfPref = this;
		lastWorkdTime = 0;
		// Without the GET_ACCOUNTS permission the stored account is never read, and the user is
		// treated as logged out.
		if (!A.permissionAllow(A.getAct(), "android.permission.GET_ACCOUNTS")) {
			isLoggined = false;
		} else {
			isLoggined = this.checkGdriveAuth();
		}
	}

	public boolean checkGdriveAuth() {
		account = this.getSharedPref().getString("account", null);
		// Logged in simply means that an account name has been saved; no check is made against the
		// service here.
		if (account == null) return false;
		this.initService();
		return true;
	}

	public void initService() {
	}
	
	public void showLogin(final Context context) {
	}
	
	public void saveAccount(String accountStr) {
		account = accountStr;
		this.getSharedPref().edit().putString("account", account).commit();
	}
	
	public void checkAccountAuthThread() {
	}
	
	/**
	 * A value of 0 means idle; any positive timestamp means a transfer is in progress.
	 */
	public boolean inWorking() {
		return lastWorkdTime > 0;
	}
	
	public static interface OnGdriveUploaded {
		public void afterUpload(String gdriveFilename, String fileId) ;
	}
	
	public static interface OnGdriveDownloaded {
		public void afterDownload(ByteArrayOutputStream ba, String gdriveFilename, String gdriveFilenameExt, String fileId) ;
	}
	
	public boolean uploadFile(final String gdriveFilename, InputStream is, final String backup_text, final OnGdriveUploaded onUploaded, boolean ignoreWorking) {
		return false;
	}
	
	public boolean downloadFile(final String gdriveFilename, boolean outputTextFormat, final OnGdriveDownloaded onDownloaded) {
		return false;
	}
	
	
	public SharedPreferences getSharedPref() {
		if (sharedPref == null) sharedPref = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPref;
	}
	
	protected void saveEntryRev(String key, long value) {
		// The "*" prefix keeps revision keys apart from the "account" key in the same preferences
		// file.
		getSharedPref().edit().putLong("*"+key, value).commit();
	}
	
	protected long getEntryRev(String key) {
		// Returns 0 when no revision has been saved for this key.
		return getSharedPref().getLong("*"+key, 0);
	}
	
	public boolean hasCacheId(String filename) {
		return false;
	}
}
