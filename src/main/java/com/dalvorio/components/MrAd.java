/*
 * Holds ad-related hooks, and in its constructor reports a usage event at most once per day per
 * stored day number, then fetches a text file on a background thread and logs its contents.
 */
package com.dalvorio.components;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

public class MrAd {
	public static final String APP_KEY="YOUR_APP_KEY";
	public static final String APP_SECRET="YOUR_APP_SECRET";
	public boolean finished;
	public static MrAd instance;
	
	public static boolean showFullAdMobOnExit(boolean doTrack) {	
		return false;
	}	
	
	public MrAd(Activity activity, boolean showBanner, FrameLayout adContainer) {
		SharedPreferences pref = A.getContext().getSharedPreferences("ratio", 0);
		long last = pref.getLong("last", -1);
		// Whole days since the epoch in UTC, e.g. 172,800,000 ms gives day 2.
		long day = System.currentTimeMillis()/24/60/60/1000;
		if (last!=day && A.isNetworkConnecting()){
			A.log("-------------check pro.txt dairly-----------");
			if (A.isBetaVersion) A.trackEvent("beta"+"_"+A.getAppTag(), A.localeCountry, "", 1);								
			else {
				// Label comes from the Amazon flag, else from the sign of license_state.
				String type = (A.isAmazonVersion? "amazon" : 
					(A.license_state>0?"daily" : (A.license_state==0?"crack":"uncheck") ) ) ;
									
				A.trackEvent("pro"+"_"+type, A.localeCountry, A.getAppTag(), 1);								
			} 
			
			// The day is saved before the fetch, so a failed fetch is not retried the same day.
			pref.edit().putLong("last", day).commit();
			new Thread(){
				public void run() {
					try {
						String url = A.localeCountry.equals("CN")?"http://updates.example/procn.txt" :"http://updates.example/pro.txt";
						String s = T.getUrlText(url);
						if (!T.isNull(s)) A.log(s);
					} catch (Exception e) {
						A.error(e);
					}
				}
			}.start();
		}

	}

	public void doFinish() {
		
	}

	public void loadBannerAd() {
		
	}	
	
}
