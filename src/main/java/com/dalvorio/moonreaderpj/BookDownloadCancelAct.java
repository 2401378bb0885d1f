package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.os.Bundle;

import com.dalvorio.books.T;

/**
 * Opened by the cancel button of a download's notification (BookDownloadService), with the
 * download's notification id as extra "id". Leaves the mark the service polls for, a file named
 * by the id in the app's cache folder, and closes at once without showing anything.
 */
public class BookDownloadCancelAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = getIntent().getIntExtra("id", 0);
		// The service finds the cancel by this file name, the notification id, under
		// dataDir/cache; a missing extra gives id 0.
		T.saveFileText(getApplicationInfo().dataDir + "/cache/" + id, "" + System.currentTimeMillis());
		finish();
	}
}
