package com.dalvorio.sdk.tools;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * Screen and device facts read once when the application starts (MoonReaderApplication), for the
 * store pages and their requests.
 */
public class DeviceConfig {
	public static int screenWidth, screenHeight;
	public static String deviceId = "", deviceModel = "", osVersion = "";

	/** Screen size in pixels of the natural orientation (width the shorter side). */
	public static void initScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Min and max make the result the same in portrait and landscape: 1080x1920 either way.
		screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
	}

	/** The device's id, model and Android version. */
	public static void initDeviceData(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Settings.Secure can return null; "" is kept instead, so deviceId is never null.
		deviceId = id == null ? "" : id;
		deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		osVersion = Build.VERSION.RELEASE;
	}
}
