package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.os.Bundle;

import com.dalvorio.components.CrashHandler;

/**
 * Base activity, used by ClickTip, that initialises CrashHandler with itself on create and again
 * on each resume.
 */
public class MyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        CrashHandler.getInstance().init(this);
    }
}
