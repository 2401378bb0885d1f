/*
 * Stand-in for com.tencent.bugly.Bugly (a crash-report and upgrade service, not served and not
 * rebuilt here): init starts nothing, so no report leaves the device.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
	/**
	 * Does nothing here, unlike Bugly, which starts crash reporting.
	 */
	public static void init(Context context, String appId, boolean isDebug) {
	}
}
