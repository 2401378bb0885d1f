package com.dalvorio.sdk.http;

import android.content.Context;

/**
 * The one client of the store service (HttpBaseConfig.HOST), made when the application starts
 * and shared by the store pages and the online books (CN, CNpub).
 */
public class MRManager {
	private static MRManager instance;
	/** The application context, so the client never holds on to an activity. */
	private final Context context;

	private MRManager(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public static synchronized MRManager getInstance(Context context) {
		if (instance == null) instance = new MRManager(context);
		return instance;
	}
}
