/*
 * Runs once per process before any activity starts. It records screen size and device data,
 * obtains the MRManager instance with this context, starts Bugly crash reporting and the Fresco
 * image pipeline, and initialises ThemeHandler, which the base activities subscribe to.
 */
package com.dalvorio.sdk.application;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.tools.DeviceConfig;
import com.dalvorio.sdk.widget.ThemeHandler;
import com.tencent.bugly.Bugly;

public class MoonReaderApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DeviceConfig.initScreenSize(this);
        DeviceConfig.initDeviceData(this);
        MRManager.getInstance(this);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        Fresco.initialize(this);
        ThemeHandler.init(this);
    }
}
