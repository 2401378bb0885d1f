/*
 * Full-screen About dialog that shows the given HTML text under a title holding the app name and
 * version, with an exit button and a button that asks the update library to check for a newer
 * version. Closing it in any way goes through the overridden dismiss, which clears the
 * forced-English flag, saves options and restores the system UI.
 */
package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.tencent.bugly.beta.Beta;

public class PrefAbout extends Dialog implements View.OnClickListener{
	Context res;
	View root;
	String text;
	TextView aboutTv;
	TextView phTitle;
	View phExit;
	ImageView promotion;
	TextView promotionTv;
	View checkNew;
	
	TextView buyB,rateIt, inviteB;
	LinearLayout buyLay;
	View rateSplit, buySplit;
	Activity superActivity;
	boolean fromStart=false;
	
	public PrefAbout(Activity activity, String text, boolean fromStart) {
		super(activity, R.style.dialog_fullscreen);
		this.text = text;	
		this.superActivity=activity;
		this.fromStart=fromStart;
		res=getContext();
		// The layout is inflated in the constructor, so root exists before onCreate looks up its
		// views.
		root = LayoutInflater.from(res).inflate(R.layout.about, null );
		setContentView(root);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure during setup, including running out of memory, is logged and the dialog is
		// closed instead of being shown.
		try {
			A.setAlertDialogWidth(getWindow(), 0.75f, false);
			initView();			

			A.setDialogNightState(root);
		}catch (OutOfMemoryError e) {
			System.gc();
			A.error(e);
			dismiss();
		}catch (Exception e) {
			A.error(e);
			dismiss();
		}		
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		phTitle = (TextView) root.findViewById(R.id.titleB);
		phExit = root.findViewById(R.id.exitB);
		checkNew = root.findViewById(R.id.checkNew);
		
		
		phTitle.setText(getContext().getString(R.string.app_name) + " " + A.getVerionName());
		aboutTv = (TextView) root.findViewById(R.id.aboutText);
		// Only tablets that are not "super" tablets get larger text: 0.1 more on high-resolution
		// ones, 2 more on others.
		if (A.isTablet && !A.isSuperTablet()) aboutTv.setTextSize(aboutTv.getTextSize()+((A.isHighResulotionTablet())? 0.1f:2));
		aboutTv.setText(A.myFromHtml(text));
		
		
		phExit.setOnClickListener(this);
		checkNew.setOnClickListener(this);
		
		A.trackPageView("/"+A.getAppTag()+"/mr_about/");
	}

	public void onClick(View v) {
		if (v==phExit) {
			// cancel ends in dismiss, so the cleanup in the override below runs.
			cancel();			
		}
		if (v==checkNew) {
            Beta.checkUpgrade();
		}
	}
	
	/**
	 * Also reached from onCreate's error path, so options are saved even when setup failed.
	 */
	public void dismiss() {
	  	A.forceEnglishAboutText=false;
		
	  	A.SaveOptions(A.getContext());
	  	A.setSystemUiVisibility(true);
		super.dismiss();
	}
}
