package com.dalvorio.components;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import localdrive.DriveSignIn;
import localdrive.LocalDrive;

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
	/** Android's choice of the device's Google accounts; the answer comes to the activity in front as GDRIVE_PICK_ACCOUNT. */
	public void showAccountPickDialog() {
		Activity act = A.getAct();
		if (act == null) return;
		Account selected = account == null ? null : new Account(account, DriveSignIn.ACCOUNT_TYPE);
		act.startActivityForResult(AccountManager.newChooseAccountIntent(selected, null,
				new String[] { DriveSignIn.ACCOUNT_TYPE }, false, null, null, null, null), GDRIVE_PICK_ACCOUNT);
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

	/** service: the access token that Google's sign-in gives for the account, null when it refuses. */
	public void initService() {
		try {
			service = DriveSignIn.authorize(mContext, account);
		} catch (Exception e) {
			A.error(e);
			service = null;
		}
	}
	
	public void showLogin(final Context context) {
		showAccountPickDialog();
	}
	
	public void saveAccount(String accountStr) {
		account = accountStr;
		this.getSharedPref().edit().putString("account", account).commit();
	}
	
	/**
	 * Asks the Drive, off the UI thread, whether it takes the account's token: then the account is
	 * linked and, as after GDRIVE_AUTHORIZATION, the main screen shows the Drive; else the error shows.
	 */
	public void checkAccountAuthThread() {
		new Thread() {
			public void run() {
				String errorMsg = null;
				try {
					new LocalDrive(service).get("/");
					isLoggined = true;
				} catch (Exception e) {
					A.error(e);
					errorMsg = A.errorMsg(e);
				}
				final String error = errorMsg;
				final Activity act = A.getAct();
				if (act != null) act.runOnUiThread(new Runnable() {
					public void run() {
						if (error != null) T.showAlertText(act, error);
						else if (act instanceof ActivityMain) ((ActivityMain) act).updateFilesCloudIndicator(true, 4);
					}
				});
			}
		}.start();
	}
	
	/**
	 * A value of 0 means idle; any positive timestamp means a transfer is in progress.
	 */
	public boolean inWorking() {
		return lastWorkdTime > 0;
	}
	
	public static interface OnGdriveUploaded {
		public void afterUpload(String fileId, String errorMsg) ;
	}
	
	public static interface OnGdriveDownloaded {
		public void afterDownload(ByteArrayOutputStream ba, String gdriveFilename, String gdriveFilenameExt, String fileId) ;
	}
	
	/**
	 * Writes is to gdriveFilename (replacing a file there) on a worker thread and closes it;
	 * onUploaded gets the file's id, or null and the error. Returns false, starting nothing, when
	 * not linked or, unless ignoreWorking, while another transfer runs.
	 */
	public boolean uploadFile(final String gdriveFilename, final InputStream is, final String backup_text, final OnGdriveUploaded onUploaded, boolean ignoreWorking) {
		if (!isLoggined || (!ignoreWorking && inWorking())) return false;
		final long start = System.currentTimeMillis();
		lastWorkdTime = start;
		new Thread() {
			public void run() {
				String fileId = null, errorMsg = null;
				try {
					fileId = new LocalDrive(service).upload(gdriveFilename, is, is.available(), null).path;
					getSharedPref().edit().putString(gdriveFilename, fileId).commit();
				} catch (Exception e) {
					A.error(e);
					errorMsg = A.errorMsg(e);
				} finally {
					try {
						if (is != null) is.close();
					} catch (Exception e) {}
				}
				if (lastWorkdTime == start) lastWorkdTime = 0;
				if (onUploaded != null) onUploaded.afterUpload(fileId, errorMsg);
			}
		}.start();
		return true;
	}
	
	/**
	 * Reads gdriveFilename into memory on a worker thread; onDownloaded gets the bytes, the name,
	 * its extension and the file's id, or null bytes when it failed. Returns false, starting
	 * nothing, when not linked.
	 */
	public boolean downloadFile(final String gdriveFilename, boolean outputTextFormat, final OnGdriveDownloaded onDownloaded) {
		if (!isLoggined) return false;
		final long start = System.currentTimeMillis();
		lastWorkdTime = start;
		new Thread() {
			public void run() {
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				String fileId = null;
				try {
					fileId = new LocalDrive(service).download(gdriveFilename, ba, null).path;
					getSharedPref().edit().putString(gdriveFilename, fileId).commit();
				} catch (java.io.FileNotFoundException e) {
					ba = null; // a file not uploaded yet is no fault
				} catch (Exception e) {
					A.error(e);
					ba = null;
				}
				if (lastWorkdTime == start) lastWorkdTime = 0;
				if (onDownloaded != null) onDownloaded.afterDownload(ba, gdriveFilename, T.getFileExt(gdriveFilename), fileId);
			}
		}.start();
		return true;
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
	
	/** The id of gdriveFilename is kept here since it was last uploaded or downloaded. */
	public boolean hasCacheId(String filename) {
		return getSharedPref().getString(filename, null) != null;
	}
}
