/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * text report from the exception message and stack trace. If that text matches a known pattern,
 * the process ends quietly. Otherwise the report is saved to a file and a blocking dialog offers
 * to mail it. Answering the dialog deletes the file, so a report survives only if the process ends
 * before an answer. The next `init` call, made on a run's first screen, reads, deletes and
 * forwards any leftover report to `CrashTipActivity`. `init` must run with an Activity before
 * crashes are caught, and later calls only replace the stored Activity.
 */
package com.dalvorio.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.CrashTipActivity;

import java.io.File;

/*
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录发送错误报告.
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	// CrashHandler实例
	private static CrashHandler INSTANCE = new CrashHandler();
	/**
	 * Replaced on every `init` call, so dialogs use the latest screen; `getActivity` fills it from
	 * `selfPref` fields only while it is null.
	 */
	private Activity mActivity;
	/**
	 * Guards the registration so it happens once; a second run would read this handler back as the
	 * previous default.
	 */
	private boolean inited = false;
	/** Extra of CrashTipActivity: the crash report left by the last run. */
	public static final String EXTRA_CRASH_LOG = "crashLog";

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * 初始化
	 */
	public void init(Activity activity) {
		mActivity = activity;
		if (inited)
			return;

		try {
			// Set before registering, so a failed registration is not retried on later `init`
			// calls.
			inited = true;
			// 获取系统默认的UncaughtException处理器
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// 设置该CrashHandler为程序的默认处理器
			Thread.setDefaultUncaughtExceptionHandler(this);
		} catch (Exception e) {
			A.error(e);
		}
		// The first screen of a run shows the report of a crash the last run could not hand over.
		showLastCrash(activity);
	}
	
	private Activity getActivity() {
		// Fallback order is `ActivityMain` first, then `ActivityTxt`; the first non-null one is
		// kept in `mActivity` for later calls.
		if (mActivity == null && ActivityMain.selfPref!=null) mActivity = ActivityMain.selfPref;
		if (mActivity == null && ActivityTxt.selfPref!=null) mActivity = ActivityTxt.selfPref;
		return mActivity;
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// When set, the crash skips saving and the dialog, and the process just exits.
		boolean ignore = false;
		StringBuilder sb = new StringBuilder();
		try {
			
			sb.append("-----------");
			String err = ex.getMessage();
			if (err==null) err = ex.toString();
			else err += " | "+ex.toString();
			if (err.length()>0) sb.append("\n" + err + "\n-----------");
			
			// This first group is tested before any stack frames are appended, so it matches only
			// the message text, e.g. a message containing "Permission denied".
			if (sb.indexOf("Binary XML")!=-1) ignore=true;
			else if (sb.indexOf("XML binary file")!=-1) ignore=true;
			else if (sb.indexOf("bitmap size exceeds")!=-1) ignore=true;
			else if (sb.indexOf("files/librdpdf")!=-1) ignore=true;
			else if (sb.indexOf("Permission denied")!=-1) ignore=true;
			else if (sb.indexOf("EGL_NOT_INITIALIZED")!=-1) ignore=true;
			else if (sb.indexOf("EGL_BAD_ALLOC")!=-1) ignore=true;
			else if (sb.indexOf("Unable to start activity")!=-1) ignore=true;
			else if (sb.indexOf("Calling startActivity")!=-1) ignore=true;
			else if (sb.indexOf("The content of the adapter has changed")!=-1) ignore=true;
			else if (sb.indexOf("GoogleAnalyticsTracker")!=-1) ignore=true;
			else if (sb.indexOf("Bitmap Size=")!=-1) ignore=true;

			StackTraceElement[] arr = ex.getStackTrace();
			for (StackTraceElement sta: arr) {
				sb.append("\n"+sta.toString());
			}
			// This second group is tested against the message plus every frame, so a crash whose
			// trace passes through `android.os.AsyncTask` is ignored.
			if (sb.indexOf("WebViewDatabase")!=-1) ignore=true;
			else if (sb.indexOf("addStyleRun")!=-1) ignore=true;
			else if (sb.indexOf("getTextRunAdvances")!=-1) ignore=true;
			else if (sb.indexOf("XmlUtils.writeMapXml")!=-1) ignore=true;
			else if (sb.indexOf("ListView.setupChild")!=-1) ignore=true;
			else if (sb.indexOf("ActivityThread.deliverResults")!=-1) ignore=true;
			else if (sb.indexOf("nativeGetAxisValue")!=-1) ignore=true;
			else if (sb.indexOf("WindowManagerGlobal.addView")!=-1) ignore=true;
			else if (sb.indexOf("dispatchKeyEvent")!=-1) ignore=true;
			else if (sb.indexOf("createBitmap")!=-1) ignore=true;
			else if (sb.indexOf("android.os.AsyncTask")!=-1) ignore=true;
			else if (sb.indexOf("loadXmlResourceParser")!=-1) ignore=true;
			else if (sb.indexOf("View not attached to window")!=-1) ignore=true;
			
			// Logged for every crash, ignored or not, before the early exit below.
			A.log("###CRASH ERROR###:\n" + sb.toString(), true);

		} catch (Throwable e) {
			A.error(e);
		}

		if (ignore) {
			restartApp();
			return;
		}
		
		// Each insert goes to position 0, so the final order is prompt, book name and size, app
		// info, then message and frames.
		sb.insert(0, A.createAppInfo());

		// Searches the whole report, including frames, e.g. a frame in `ActivityTxt.onCreate`; the
		// open book's name and size are then added.
		if (sb.toString().indexOf("ActivityTxt")!=-1 && T.isFile(A.lastFile)) sb.insert(0, T.getFilename(A.lastFile)+" ("+A.formateSize(new File(A.lastFile).length())+")\n-----------\n");
		sb.insert(0, "请描述如何操作可以重现这个问题:\n\n-----------\n");
		// Kept until the dialog below is answered; if the process ends first, the next start shows it.
		saveCrashLog(sb.toString());

		TextView tv = new TextView(getActivity());
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setPadding(A.d(10), A.d(20), A.d(10), A.d(20));
		tv.setText(Html.fromHtml("应用发生未知错误, 请点击提交按键, 选择邮件方式发送错误日志给我们检查, 谢谢您的支持!"));
		
		// The dialog is shown from a new thread with its own Looper; `Looper.loop` blocks that
		// thread until a button ends the process.
		new Thread() {
			public void run() {
				try {
					Looper.prepare();
					AlertDialog.Builder alt = new AlertDialog.Builder(getActivity()).setTitle("未知错误")
							.setCancelable(false)
							.setView(tv)
							.setPositiveButton("提交",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Removed before sending, so the next start does not
											// show this report again.
											deleteCrashLog();
											
											String verName;
											try {
												verName = A.getContext()
												.getPackageManager()
												.getPackageInfo(
														A.getContext().getPackageName(), 0).versionName;
											} catch (Exception e) {
												A.error(e);
												// Version name used in the mail subject when the
												// package lookup fails.
												verName = "v10";
											}
											
											try {
												Intent mailIntent = new Intent(
														android.content.Intent.ACTION_SEND);
												String[] tos = { "crash-reports@mail.example" };
												mailIntent.setType("plain/text");
												mailIntent.putExtra(
														android.content.Intent.EXTRA_EMAIL,
														tos);
												mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
												"#Crash Report# *" + verName + "(中文版)");
												
												mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
														sb.toString());
												// Throws when no app handles the send intent; the
												// catch then shows the report in an editable field
												// so it can be copied by hand.
												getActivity().startActivity(mailIntent);
												
												// The process exits right after the mail app is
												// started; `restartApp` only calls `System.exit`.
												restartApp();
											} catch (Exception e) {
												A.error(e);
												EditText et = new EditText(getActivity());
												et.setText(sb.toString());
												new AlertDialog.Builder(getActivity())
														.setTitle("错误, 没有找到邮件客户端:")
														.setCancelable(false)
														.setView(et)
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		restartApp();
																	}
																}).show();
											}
										}
									})
							.setNeutralButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											deleteCrashLog();
											// Cancelling discards the saved report and ends the
											// process.
											System.exit(0);
										}
									});
					alt.show();
					Looper.loop();
				} catch (Exception e) {
					A.error(e);
					// If the dialog cannot be shown, the saved report stays on disk for the next
					// start.
					restartApp();
				}
			}
		}.start();
		
	}

	private void restartApp() {
		System.exit(0);
	}

	/** The crash report of a run, in the app's files folder until the next start shows it. */
	public static File getCrashLogFile(Context context) {
		// Save, delete and read all go through this path, so they always refer to the same file.
		return new File(context.getFilesDir(), "crash_log.txt");
	}

	private Context getLogContext() {
		// Uses the current Activity if there is one, otherwise the application context from `A`.
		return getActivity() != null ? getActivity() : A.getContext();
	}

	private void saveCrashLog(String report) {
		try {
			Context c = getLogContext();
			// With no context at all, no file is written and the report is lost on exit.
			if (c != null) T.saveFileText(getCrashLogFile(c).getPath(), report);
		} catch (Throwable e) {
			A.error(e);
		}
	}

	private void deleteCrashLog() {
		Context c = getLogContext();
		if (c != null) getCrashLogFile(c).delete();
	}

	/** Hands a crash report left by the last run to CrashTipActivity, once. */
	private void showLastCrash(Activity activity) {
		try {
			File f = getCrashLogFile(activity);
			if (!f.isFile()) return;
			String report = T.getFileText(f.getPath(), "UTF-8");
			// Deleted before the Activity starts, so a report is shown at most once even if
			// starting fails.
			f.delete();
			// An empty file yields no tip screen.
			if (!T.isNull(report))
				activity.startActivity(new Intent(activity, CrashTipActivity.class).putExtra(EXTRA_CRASH_LOG, report));
		} catch (Exception e) {
			A.error(e);
		}
	}

}
