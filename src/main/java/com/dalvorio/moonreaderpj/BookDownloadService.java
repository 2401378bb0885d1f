/*
 * Downloads files named by URLs in start requests, writing each to a temporary ".mr" file next to
 * its target name and showing progress in a notification. Each URL gets a DownloadTask that
 * fetches it on a background thread and reports through two Handlers. The handlers are created in
 * onStart, so their progress and finish work runs on the main thread. The finish handler clears
 * the shared URL, task and notification sets. A count of open requests decides when the service
 * stops itself. A download is cancelled when a cache file named after its notification id appears;
 * a polling thread and the read loop both check for it.
 */
package com.dalvorio.moonreaderpj;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class BookDownloadService extends Service {
	/**
	 * Set to this on every start; inner task code uses it as the Context for toasts, preferences
	 * and PendingIntents.
	 */
	public BookDownloadService selfPref;

	// all urls are being downloaded, usually we don't support downloading same
	// url in multithread, so when we start a new task, we need to check if this
	// url has been being downloaded
	final Set<String> downloadingUrls = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Notification ids of active downloads; the cancel-polling thread for an id runs only while
	 * that id is in this set.
	 */
	final Set<Integer> downloadingNotifications = new HashSet<Integer>();
	/**
	 * Raised once per onStart and lowered once per rejected request or finished download; the
	 * service stops when it returns to zero.
	 */
	volatile int serviceCounter = 0;
    /**
     * Tasks keyed by URL; the finish handler removes the entry, so a later request for the same
     * URL builds a fresh task whose finished flag is false.
     */
    private HashMap<String, DownloadTask> goInstances = new HashMap<String, DownloadTask>();
    
    /**
     * Result codes carried in Message.what to downloadFinishHandler; DOWNLOAD_ERROR messages also
     * carry the error text in obj.
     */
    static final int DOWNLOAD_ERROR = 0;
    static final int DOWNLOAD_SUCCESS = 1;
    static final int DOWNLOAD_NEED_PASSWORD = 2;
    static final int DOWNLOAD_CANCELLED = 3;

	/**
	 * The counter is raised before any check so that a rejected request (null url, or url already
	 * downloading) can balance it with doStop at once, while an accepted one balances it when its
	 * finish handler runs.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			selfPref = this;
			doStart();
			
			String url = intent.getStringExtra("url");
			if (url == null || downloadingUrls.contains(url)) doStop(); else {
				DownloadTask go = getGoInstance(url);
				
				go.notificationId = intent.getIntExtra("id", 0);
				go.saveName = intent.getStringExtra("saveName");
				// Without a saveName extra, the target path is the URL with special characters
				// removed; the data is first written to that name plus ".mr".
				if (go.saveName == null) go.saveName = T.deleteSpecialChar(url);
				go.library_xml = intent.getStringExtra("library_xml");
				
				go.user_agent = intent.getStringExtra("user_agent");
				if (go.user_agent == null) go.user_agent = "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)";
				go.username = intent.getStringExtra("username");
				go.password = intent.getStringExtra("password");

				go.startFileDownload();
			}
		} catch (Exception e) {
			A.error(e);
		}
	}

	private void doStart() {
		serviceCounter++;
	}

	private void doStop() {
		// Stopping only at zero keeps one finished download from ending the service while others
		// are still counted.
		serviceCounter--;
		if (serviceCounter == 0)
			stopSelf();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	DownloadTask getGoInstance(String url) {
		DownloadTask info;
        if (goInstances.containsKey(url)) {
                info = goInstances.get(url);
        } else {
                info = new DownloadTask();
                info.url_str = url;
                goInstances.put(url, info );
        }
		
		return info;
	}
	
	/**
	 * A download counts as cancelled once a file whose name is the notification id exists in the
	 * cache folder under the app's data directory. This class only checks for that file; it never
	 * creates it.
	 */
	private boolean isCancelled(int id) {
		return T.isFile(getApplicationInfo().dataDir + "/cache/" + id);
	}
	        
	/**
	 * Holds the state of one URL's download: request settings, HTTP client, notification and
	 * completion flags, shared between the download thread and the main-thread handlers.
	 */
	class DownloadTask {
		String url_str, saveName, library_xml, user_agent, username, password;
		Notification notification;
		/**
		 * Byte count of a completed read, set just before the success message so the finish
		 * notification can show it.
		 */
		private int downloadedSize;
		/**
		 * Set once credentials have been sent, so a second 401 asks the user for a password
		 * instead of retrying again.
		 */
		private boolean loginStart;
		/**
		 * Several paths can send a finish message (cancel thread, read loop, errors); this flag
		 * lets only the first one take effect.
		 */
		private boolean finished;
		NotificationManager notificationManager;
		int notificationId;
		DefaultHttpClient httpClient;
		BasicHttpParams httpParams;

		Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int progress = 0;
				// arg1 is the number of bytes loaded and arg2 the Content-Length, or -1 when it is
				// unknown. For example, 3000 of 12000 gives 3000*100/12000 = 25%. With an unknown
				// total the percentage stays 0, the text is blank and the bar shows 0.
				if (msg.arg2 >= msg.arg1) progress = msg.arg1 * 100 / msg.arg2;
				RemoteViews rview = notification.contentView;
				rview.setTextViewText(R.id.download_progress, Formatter.formatFileSize(getApplicationContext(), msg.arg1));
				rview.setTextViewText(R.id.download_total, Formatter.formatFileSize(getApplicationContext(), msg.arg2));
				rview.setTextViewText(R.id.download_notification_progress_text, progress > 0 ? progress + "%" : "");
				rview.setProgressBar(R.id.download_notification_progress_bar, 100, progress, false);
				// Posting again under the same id updates the existing progress notification in
				// place.
				notificationManager.notify(notificationId, notification);
			}
		};

		// finish handler
		Handler downloadFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (finished) return;
				finished = true;
				// we delete the url no matter success or fail
				downloadingUrls.remove(url_str);
				goInstances.remove(url_str);
				downloadingNotifications.remove(notificationId);
				// The progress notification is removed first; on success the result notification
				// reuses the same id.
				notificationManager.cancel(notificationId);

				if (msg.what == DOWNLOAD_NEED_PASSWORD) {
					// Tells listeners that saveName needs credentials; no result notification is
					// shown in this case.
					sendBroadcast(new Intent("com.dalvorio.moonreaderpj.open_broadcast").putExtra("need_password", saveName));
				} else if (msg.what == DOWNLOAD_SUCCESS) {
					notificationManager
							.notify(notificationId, createDownloadFinishNotification(msg));
				} else if (msg.what == DOWNLOAD_CANCELLED){
					T.showToastText(selfPref, selfPref.getString(android.R.string.cancel)+ " \"" + T.getOnlyFilename(saveName)  + "\"");
				} else if (msg.what == DOWNLOAD_ERROR) {
					T.showToastText(selfPref, selfPref.getString(R.string.error) + ": " + (String)msg.obj , Toast.LENGTH_LONG);						
				}
				// Balances the count raised in onStart for this download.
				doStop();
			}
		};
		
		/**
		 * Registers the URL and id before doing any work, so a duplicate request arriving now is
		 * rejected in onStart. It then starts the download thread, plus a cancel-polling thread on
		 * API 15 and above, where the cancel button is shown.
		 */
		void startFileDownload() {
			downloadingUrls.add(url_str);
			downloadingNotifications.add(notificationId);
			loginStart = false;

			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notification = createDownloadProgressNotification();
			notificationManager.notify(notificationId, notification);
			
			if (Build.VERSION.SDK_INT >= 15) {
				Thread cancelThread = new Thread() {
					public void run() {
						long t = SystemClock.elapsedRealtime();
						// Checks the cancel file at most once per second. The loop ends when the
						// finish handler removes the id, or after this thread reports the
						// cancellation.
						while (downloadingNotifications.contains(notificationId)) {
							if (SystemClock.elapsedRealtime() - t < 1000 ) continue; 
							t = SystemClock.elapsedRealtime();
							if (isCancelled(notificationId)) {
								// Removing the id first ends this loop.
								downloadingNotifications.remove(notificationId);
								A.log("*****send cancel message from DownloadHandler(1)"); 
								downloadFinishHandler.sendEmptyMessage(DOWNLOAD_CANCELLED);
								break;
							}
						}
					}
				};
				cancelThread.setPriority(Thread.MIN_PRIORITY);
				cancelThread.start();
			}

			Thread downloadTherad = new Thread(new Runnable() {
				@Override
				public void run() {
					String err=null;
					try {
						httpParams = new BasicHttpParams();
						// 10-second connection timeout. httpParams is kept so the login retry
						// reuses the timeout and user agent.
						HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
						HttpProtocolParams.setUserAgent(httpParams, user_agent);
						httpClient = new DefaultHttpClient(httpParams);
						if (username != null && password != null) {
							// Credentials from the intent apply to any host, port and realm.
							// Marking login as started makes a 401 lead to DOWNLOAD_NEED_PASSWORD
							// instead of a retry with stored credentials.
							loginStart = true;
							httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1, null),new UsernamePasswordCredentials(username, password));
						}
						HttpGet httpGet = new HttpGet(url_str);
						HttpResponse httpResponse = httpClient.execute(httpGet);
						downloadHandleMessage(httpResponse);
					} catch (Exception e) {
						err = A.errorMsg(e);
					}
					// Only failures in building or sending the request are reported here;
					// downloadHandleMessage reports its own errors.
					if (err != null) 
						downloadFinishHandler.sendMessage(downloadFinishHandler
								.obtainMessage(DOWNLOAD_ERROR,err));
				}
			});
			downloadTherad.setPriority(Thread.MIN_PRIORITY);
			downloadTherad.start();
		}

		/**
		 * Runs on the download thread, and runs again inside the login retry.
		 */
		public void downloadHandleMessage(HttpResponse response) {
			// If the cancel file already exists, returns without sending any message.
			if (isCancelled(notificationId))  return;
			
			InputStream is = null;
			OutputStream out = null;
			try {
				int code = response.getStatusLine().getStatusCode();
				if (code == 401) {
					doUnauthorizedDownload();
				} else if (code != 200) {				
					downloadFinishHandler.sendMessage(downloadFinishHandler
							.obtainMessage(DOWNLOAD_ERROR,response.getStatusLine().toString()));				
				} else {
					is = response.getEntity().getContent();
					// Stays -1 when the header is missing or not an integer; the progress handler
					// then shows no percentage.
					int length = -1;
					try {
						length = Integer.valueOf(response.getFirstHeader("Content-Length").getValue());
					} catch (Exception e) {
					}
					int loaded = 0;

					// Starting at 0 makes the first chunk post a progress update at once.
					long curTime = 0;
					byte b[] = new byte[8 * 1024];
					int len;
					
					out = T.getFileOutputStream(saveName + ".mr");
					if (out == null) out = new FileOutputStream(saveName + ".mr");
					while ((len = is.read(b)) != -1) {
						if (isCancelled(notificationId)) {
							A.log("*****send cancel message from DownloadHandler(2)"); 
							// The finally block still closes the stream; the partial ".mr" file is
							// left on disk.
							downloadFinishHandler.sendEmptyMessage(DOWNLOAD_CANCELLED);
							return;
						}
						out.write(b, 0, len);
						loaded += len;
						if (SystemClock.elapsedRealtime() - curTime > 1000) {
							curTime = SystemClock.elapsedRealtime();
							progressHandler.sendMessage(progressHandler.obtainMessage(0, loaded, length));
						}
					}
					// Set before the success message, because the finish handler reads it on
					// another thread.
					downloadedSize = loaded;
					downloadFinishHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
				}
			} catch (Exception e) {
				downloadFinishHandler.sendMessage(downloadFinishHandler
						.obtainMessage(DOWNLOAD_ERROR, A.errorMsg(e)));
			} finally {
				if (out != null) try {out.close();} catch (Exception e) {A.error(e);}
			}

		}

		/**
		 * library_xml names a SharedPreferences file holding the saved login, with the password
		 * decrypted before use. An empty name, a missing saved value, or an earlier login attempt
		 * ends in DOWNLOAD_NEED_PASSWORD. Otherwise the request is retried once.
		 */
		void doUnauthorizedDownload() {
			if (!library_xml.equals("")) {
				SharedPreferences sp = selfPref.getSharedPreferences(library_xml, MODE_PRIVATE);
				String username = sp.getString("username", "");
				String password = A.getDecryptText(sp.getString("password", ""));
				if (username.equals("") || password.equals("") || loginStart) {
					downloadFinishHandler.sendEmptyMessage(DOWNLOAD_NEED_PASSWORD);
				} else {
					loginStart = true;
					// The retry calls downloadHandleMessage, so a second 401 comes back here with
					// loginStart already true.
					doDownloadHandlerWithLogin(username, password); 
				}
			} else {
				downloadFinishHandler.sendEmptyMessage(DOWNLOAD_NEED_PASSWORD);
			}
		}

		protected void doDownloadHandlerWithLogin(String username, String password) {
			try { 
				// A new client is built so the stored credentials apply to this request only.
				httpClient = new DefaultHttpClient(httpParams);
				httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1, null),new UsernamePasswordCredentials(username, password));
				HttpGet get = new HttpGet(url_str);
				HttpResponse httpResponse = httpClient.execute(get);
				downloadHandleMessage(httpResponse);
			} catch (Exception e) {
				downloadFinishHandler.sendMessage(downloadFinishHandler
						.obtainMessage(DOWNLOAD_ERROR, A.errorMsg(e)));
			}
		}

		// renames the finished download and builds the result notification
		protected Notification createDownloadFinishNotification(Message msg) {
			// Called from the finish handler on the main thread. Renames the ".mr" file, then
			// builds a tappable result notification.
			try {
				File f = new File(saveName + ".mr");
				// A missing or empty ".mr" file is left as it is and not registered.
				if (f.isFile() && f.length() > 0) {
					boolean dealed = false;
					// For names without a known book extension, the start of the file is checked
					// for a detected type; only .rar and .zip get that extension added. All other
					// files take saveName itself and are registered in BookDb if readable.
					if (!saveName.endsWith(".pdf") && !saveName.endsWith(".epub") && !saveName.endsWith(".mobi") && !saveName.endsWith(".cbz") && !saveName.endsWith(".cbr")) {
						String binary = T.inputStream2String(T.file2InputStream(saveName + ".mr"), "UTF-8", 2);
						String fileType = T.getFileTypeFromBinary(binary);
						if (fileType.equals(".rar")) {
							T.renameFile(f.getAbsolutePath(), saveName + ".rar", true);
							dealed = true;
						} else
							if (fileType.equals(".zip")) {
								T.renameFile(f.getAbsolutePath(), saveName + ".zip", true);
								dealed = true;
							}
					}
					if (!dealed) {
						boolean renamed = T.renameFile(f.getAbsolutePath(), saveName, true);
						if (renamed && A.isReadableFile(saveName))
							BookDb.createBookInfoFromFile("", saveName, true);
					}
				}
			} catch (Exception e) {
				A.error(e);
			}

			// Every code except DOWNLOAD_ERROR counts as success here.
			boolean success = msg.what != DOWNLOAD_ERROR;
			String title = T.getOnlyFilename(saveName);
			String text = success ? getResources().getString(R.string.downloaded) + " " + Formatter.formatFileSize(getApplicationContext(), downloadedSize)
					: getResources().getString(R.string.error) + ": "
							+ (String) msg.obj;
			Intent intent;
			if (success)
				intent = getReaderIntent();
			else
				intent = new Intent();
			PendingIntent p = PendingIntent.getActivity(selfPref, 0, intent, 0);
			title = success ? title : getResources().getString(R.string.error);

			Notification build;
			// Below API 19 the legacy constructor is used, with setLatestEventInfo called by
			// reflection; from API 19 Notification.Builder is used.
			if (Build.VERSION.SDK_INT < 19) {
				build = new Notification(android.R.drawable.stat_sys_download_done, text, System.currentTimeMillis());
				build.flags |= Notification.FLAG_AUTO_CANCEL;
				try {
					Method m = build.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
					m.invoke(build, getApplicationContext(), title, text, p);				
				} catch (Throwable e) {
					A.error(e);
				}
			} else {
				Notification.Builder builder = new Notification.Builder(getApplicationContext())
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setAutoCancel(true)
					.setContentIntent(p)
					.setContentTitle(title)
					.setContentText(text);
				build = builder.build();
			}
			return build;
		}

		/**
		 * Also broadcasts that a download finished. .cbz and .cbr files open in the picture
		 * gallery; all others open in ActivityTxt.
		 */
		private Intent getReaderIntent() {
			sendBroadcast(new Intent("com.dalvorio.moonreaderpj.open_broadcast").putExtra("downloaded", true));
			Intent intent;
			if (saveName.endsWith(".cbz") || saveName.endsWith(".cbr")) {
				intent = new Intent(getApplicationContext(), PicGalleryShow.class);
				// A unique action keeps PendingIntent from matching an earlier intent with request
				// code 0 and reusing its extras.
				intent.setAction(String.valueOf(System.currentTimeMillis()));
				intent.putExtra("imageFile", saveName);
			} else {
				intent = new Intent(getApplicationContext(), ActivityTxt.class);
				intent.setAction(String.valueOf(System.currentTimeMillis()));
				intent.putExtra("bookFile", saveName);
			}
			return intent;
		}

		private Notification createDownloadProgressNotification() {
			String title = T.getOnlyFilename(saveName);
			RemoteViews rview = new RemoteViews(getPackageName(), R.layout.download_notification);
			rview.setTextViewText(R.id.download_notification_title, title);
			rview.setTextViewText(R.id.download_notification_progress_text, "0%");
			rview.setTextViewText(R.id.download_progress, "");
			rview.setTextViewText(R.id.download_total, "");
			// Starts as an indeterminate bar until the first progress message arrives.
			rview.setProgressBar(R.id.download_notification_progress_bar, 100, 0, true);
			if (Build.VERSION.SDK_INT >= 15) {
				Intent ci = new Intent(selfPref, BookDownloadCancelAct.class);
				ci.putExtra("id", notificationId);
				// Unique action, so each download's cancel intent keeps its own id extra.
				ci.setAction(String.valueOf(System.currentTimeMillis()));
				PendingIntent p = PendingIntent.getActivity(selfPref, 0, ci, 0);
				rview.setOnClickPendingIntent(R.id.serviceCancel, p);
			} else {
				rview.setViewVisibility(R.id.serviceCancel, View.GONE);
			}
			PendingIntent intent = PendingIntent.getActivity(selfPref, 0, new Intent(), 0);

			Notification notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			// Ongoing, so the user cannot swipe it away while the download runs.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = rview;
			notification.contentIntent = intent;

			return notification;
		}
	}
}
