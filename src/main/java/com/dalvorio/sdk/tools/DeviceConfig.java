package com.dalvorio.sdk.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Screen and device facts read once when the application starts (MoonReaderApplication), for the
 * store pages and their requests.
 */
public class DeviceConfig {
	public static int screenWidth, screenHeight;
	public static float density = 1;
	public static String deviceId = "", deviceModel = "", osVersion = "", versionName = "";
	public static int versionCode;

	/** Screen size in pixels of the natural orientation (width the shorter side) and density. */
	public static void initScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
		density = dm.density;
	}

	/** The device's id, model, Android version and this app's version. */
	public static void initDeviceData(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId = id == null ? "" : id;
		deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName == null ? "" : pi.versionName;
			versionCode = pi.versionCode;
		} catch (Exception e) {
			LogTools.showLogH("DeviceConfig: " + e);
		}
	}
}
