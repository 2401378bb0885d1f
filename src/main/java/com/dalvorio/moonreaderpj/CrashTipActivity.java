package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.components.CrashHandler;

/**
 * Shown instead of the main screen when it failed to start because a part of the app could not
 * be loaded (ActivityMain.exitOnCrash, which has logged the error), or at the start after a crash,
 * with the crash log that CrashHandler left (extra CrashHandler.EXTRA_CRASH_LOG). A plain Activity
 * with a view built in code, so it does not depend on what failed to load.
 */
public class CrashTipActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		// 16 dp in pixels. At density 2.0 this is 32 px, used both for the padding and for the
		// button's top margin.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(pad, pad, pad, pad);

		TextView tv = new TextView(this);
		tv.setTextSize(16);
		String crashLog = getIntent().getStringExtra(CrashHandler.EXTRA_CRASH_LOG);
		if (crashLog != null) {
			// Selectable so the crash log can be marked and copied.
			tv.setTextIsSelectable(true);
			tv.setText(getString(R.string.app_name) + "\n\nThe app stopped the last time it ran:\n\n" + crashLog);
		} else
			tv.setText(getString(R.string.app_name) + "\n\n"
				+ "The app could not start because a part of it failed to load. Restarting the device, "
				+ "or installing the app again, usually mends this.");
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the text takes the full width and only the
		// height it needs.
		lay.addView(tv, new LinearLayout.LayoutParams(-1, -2));

		Button exit = new Button(this);
		exit.setText(R.string.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.gravity = Gravity.RIGHT;
		lp.topMargin = pad;
		lay.addView(exit, lp);

		setContentView(lay);
	}
}
