package com.dalvorio.components;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dalvorio.books.A;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxServerException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The Dropbox client that A.getDropbox() holds, beside GdriveSync. The session is linked by the
 * access token kept in the "dropbox" preferences; there is no sign-in window, so the token comes
 * from showLogin, where the user enters it.
 */
public class DropboxSync {
	/**
	 * Start time of the running transfer, 0 when idle; worker threads write it too.
	 */
	public long lastWorkdTime;
	public boolean isLoggined;
	public DropboxAPI<AndroidAuthSession> mApi;
	private Context mContext;
	public static final String ACCOUNT_PREFS_NAME = "dropbox";
	private static final String ACCESS_TOKEN = "access_token";
	SharedPreferences sharedPref;

	public DropboxSync(Context context) {
		this.mContext = context;
		lastWorkdTime = 0;
		mApi = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession() {
			// Unlinking (PrefMisc's unlink button) also forgets the stored token, so no later
			// check links the session again.
			@Override
			public void unlink() {
				super.unlink();
				getSharedPref().edit().remove(ACCESS_TOKEN).commit();
				isLoggined = false;
			}
		});
		isLoggined = this.checkDropboxAuth();
	}

	/**
	 * A session linked since the last check keeps its token for later starts; otherwise the stored
	 * token, if any, links it.
	 */
	public boolean checkDropboxAuth() {
		AndroidAuthSession session = mApi.getSession();
		if (session.isLinked())
			getSharedPref().edit().putString(ACCESS_TOKEN, session.getOAuth2AccessToken()).commit();
		else {
			String token = getSharedPref().getString(ACCESS_TOKEN, null);
			// Setting the token is what links the session; isLinked is read after.
			if (token != null) session.setOAuth2AccessToken(token);
		}
		isLoggined = session.isLinked();
		return isLoggined;
	}

	/** Asks for a Dropbox access token and links the session with it. */
	public void showLogin(final Context context) {
		final EditText et = new EditText(context);
		et.setSingleLine();
		et.setHint("Access token");
		new MyDialog.Builder(context).setTitle("Dropbox").setView(et)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String token = et.getText().toString().trim();
				// An empty entry changes nothing.
				if (token.length() == 0) return;
				mApi.getSession().setOAuth2AccessToken(token);
				// Saves the token for later starts and updates isLoggined.
				checkDropboxAuth();
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * A value of 0 means idle; any positive timestamp means a transfer is in progress.
	 */
	public boolean inWorking() {
		return lastWorkdTime > 0;
	}

	public static interface OnDropboxUploaded {
		public void afterUpload(String fileRev, String errorMsg);
	}

	public static interface OnDropBoxDownloaded {
		public void afterDownload(ByteArrayOutputStream os, String fileRev, String errorMsg);
	}

	/**
	 * Writes is to dropboxFilename (replacing a file there) on a worker thread and closes it;
	 * onUploaded gets the new rev, or null and the error. Returns false, starting nothing, when
	 * not linked or, unless ignoreWorking, while another transfer runs.
	 */
	public boolean uploadFile(final String dropboxFilename, final InputStream is, final OnDropboxUploaded onUploaded,
			final ProgressListener listener, boolean ignoreWorking) {
		if (!isLoggined || (!ignoreWorking && inWorking())) return false;
		final long start = System.currentTimeMillis();
		// Each transfer stamps its own start, and its worker clears the stamp only if it is still
		// its own, so an older transfer ending never marks a newer one idle.
		lastWorkdTime = start;
		new Thread() {
			public void run() {
				String rev = null, errorMsg = null;
				try {
					// The size sent is is.available(), the bytes the stream reports as readable
					// without blocking.
					rev = mApi.putFileOverwrite(dropboxFilename, is, is.available(), listener).rev;
				} catch (Exception e) {
					A.error(e);
					errorMsg = A.errorMsg(e);
				} finally {
					try {
						if (is != null) is.close();
					} catch (Exception e) {}
				}
				if (lastWorkdTime == start) lastWorkdTime = 0;
				// The callback runs on the worker thread, not the UI thread.
				if (onUploaded != null) onUploaded.afterUpload(rev, errorMsg);
			}
		}.start();
		return true;
	}

	/**
	 * Reads dropboxFilename into memory on a worker thread; onDownloaded gets the bytes and rev, or
	 * null and the error. Returns false, starting nothing, when not linked.
	 */
	public boolean downloadFile(final String dropboxFilename, final OnDropBoxDownloaded onDownloaded, final ProgressListener listener) {
		// Unlike uploadFile, a download starts even while another transfer runs.
		if (!isLoggined) return false;
		final long start = System.currentTimeMillis();
		lastWorkdTime = start;
		new Thread() {
			public void run() {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				String rev = null, errorMsg = null;
				try {
					rev = mApi.getFile(dropboxFilename, null, os, listener).getMetadata().rev;
				} catch (Exception e) {
					// a file not uploaded yet is no fault
					if (!isFolderNotExistError(e)) A.error(e);
					errorMsg = A.errorMsg(e);
					// A failed download hands on null, never partial bytes.
					os = null;
				}
				if (lastWorkdTime == start) lastWorkdTime = 0;
				if (onDownloaded != null) onDownloaded.afterDownload(os, rev, errorMsg);
			}
		}.start();
		return true;
	}

	/** The path (file or folder) does not exist in Dropbox. */
	public static boolean isFolderNotExistError(Exception e) {
		return e instanceof DropboxServerException && ((DropboxServerException) e).error == DropboxServerException._404_NOT_FOUND;
	}

	public SharedPreferences getSharedPref() {
		if (sharedPref == null) sharedPref = mContext.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPref;
	}
}
