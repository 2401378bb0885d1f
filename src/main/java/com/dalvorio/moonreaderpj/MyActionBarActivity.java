package com.dalvorio.moonreaderpj;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.dalvorio.components.CrashHandler;

/**
 * Base activity that initialises CrashHandler with itself on create and again on every resume, so
 * the handler holds the most recently resumed activity.
 */
public class MyActionBarActivity extends ActionBarActivity {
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
