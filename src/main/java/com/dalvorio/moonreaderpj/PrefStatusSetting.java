/*
 * Dialog that configures the reading screen's status bar: font size, margin, background and font
 * colours, the font, the custom-font and 12-hour toggles, and six spinners choosing click actions
 * for left, middle and right areas in two sets. All values live in static fields of A. Most edits
 * take effect at once through ActivityTxt.selfPref.setStatusBarProperties(false). Spinner choices,
 * by contrast, are copied back only in dismiss. Reset restores defaults through
 * A.set_default_statusbar and reruns initView to refresh every control.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.ColorDialog;

public class PrefStatusSetting extends Dialog implements View.OnClickListener{
	Context res;
	View root;
	TextView phTitle;
	View phExit;
	Spinner leftSp, middleSp, rightSp,	leftSp2, middleSp2, rightSp2;
	ImageView backgroundIv, fontColorIv;
	TextView fontTv;
	CheckedTextView cb1, cb2;
	View backgroundB, fontColorB, fontB, resetB;
	ZoomControls fontZc, marginZc;
	
	public PrefStatusSetting(Context context) {
		super(context, R.style.dialog_fullscreen);
		res = context;
		root = LayoutInflater.from(context).inflate(R.layout.statusbar_setting, null);
		setContentView(root);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window is sized through A.setAlertDialogWidth before any views are wired.
		A.setAlertDialogWidth(getWindow(), 0.5f, true);
		initView();
        A.setDialogNightState(root);
	}
	
	private void initView() {
		A.setSpinnerListStyle((ViewGroup) root);
		phTitle = (TextView) root.findViewById(R.id.titleB); 
		phExit = root.findViewById(R.id.exitB); 
		backgroundIv = (ImageView) root.findViewById(R.id.BackgroundColor);
		fontColorIv = (ImageView) root.findViewById(R.id.FontColor);
		fontTv = (TextView) root.findViewById(R.id.FontTextView);
		backgroundB = root.findViewById(R.id.BackgroundColorButton);
		fontColorB = root.findViewById(R.id.FontColorButton);
		fontB = root.findViewById(R.id.PickFont);
		resetB = root.findViewById(R.id.pvReset);
		cb1 = (CheckedTextView) root.findViewById(R.id.UseThemeFont);
		cb2 = (CheckedTextView) root.findViewById(R.id.Use12Hour);
		leftSp = (Spinner) root.findViewById(R.id.ClickLeft);
		middleSp = (Spinner) root.findViewById(R.id.ClickMiddle);
		rightSp = (Spinner) root.findViewById(R.id.ClickRight);
		leftSp2 = (Spinner) root.findViewById(R.id.ClickLeft2);
		middleSp2 = (Spinner) root.findViewById(R.id.ClickMiddle2);
		rightSp2 = (Spinner) root.findViewById(R.id.ClickRight2);
		fontZc = (ZoomControls) root.findViewById(R.id.FontSize);
		marginZc = (ZoomControls) root.findViewById(R.id.setmargin);
		
		phTitle.setText(A.getContext().getString(R.string.statubar));
		fontColorIv.setBackgroundColor(A.statusFontColor);
		backgroundIv.setBackgroundColor(A.statusBackColor);
		fontTv.setText(A.statusFontName);
		// Shows or hides the font and font-colour rows according to A.statusCustomizeFont.
		setFontLayEnable();
		
		backgroundB.setOnClickListener(this);
		fontColorB.setOnClickListener(this);
		fontB.setOnClickListener(this);
		resetB.setOnClickListener(this);
		backgroundIv.setOnClickListener(this);
		fontColorIv.setOnClickListener(this);
		fontTv.setOnClickListener(this);
		cb1.setOnClickListener(this);
		cb2.setOnClickListener(this);
		phExit.setOnClickListener(this);
		cb1.setChecked( A.statusCustomizeFont );
		cb2.setChecked(A.use12Hour);
		
		fontZc.setOnZoomInClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Font size has no upper bound here; the zoom-out handler clamps it at 3, so 3 → 2
				// is reset to 3.
				A.statusFontSize++;
				ActivityTxt.selfPref.setStatusBarProperties(false);
				// The toast echoes the new value, since the zoom controls show no number of their
				// own.
				T.showToastText(getContext(), ""+A.statusFontSize);
			}
		});
		
		fontZc.setOnZoomOutClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				A.statusFontSize--;
				if (A.statusFontSize < 3) A.statusFontSize = 3;
				ActivityTxt.selfPref.setStatusBarProperties(false);
				T.showToastText(getContext(), ""+A.statusFontSize);
			}
		});
		
		marginZc.setOnZoomInClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				A.statusMargin++;
				ActivityTxt.selfPref.setStatusBarProperties(false);
				T.showToastText(getContext(), ""+A.statusMargin);
			}
		});
		
		marginZc.setOnZoomOutClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				A.statusMargin--;
				// Margin is floored at 0, so a zoom-out at 0 leaves it at 0.
				if (A.statusMargin < 0) A.statusMargin = 0;
				ActivityTxt.selfPref.setStatusBarProperties(false);
				T.showToastText(getContext(), ""+A.statusMargin);
			}
		});
		
		// Every spinner must have its action list before setSelection, otherwise getCount would be
		// 0 and the selections would not apply; the style is then applied again to the filled
		// spinners.
		initActionList((ViewGroup) root);	
		A.setSpinnerListStyle((ViewGroup) root);
		setSelection(R.id.ClickLeft, A.statusClickLeft);
		setSelection(R.id.ClickMiddle, A.statusClickMiddle);
		setSelection(R.id.ClickRight, A.statusClickRight);
		setSelection(R.id.ClickLeft2, A.statusClickLeft2);
		setSelection(R.id.ClickMiddle2, A.statusClickMiddle2);
		setSelection(R.id.ClickRight2, A.statusClickRight2);	
	}
	
	@Override
	public void dismiss() {
		// The six click actions are saved only here. Dialog.cancel() ends in dismiss(), so closing
		// through the exit view saves them too.
		A.statusClickLeft = leftSp.getSelectedItemPosition();
		A.statusClickMiddle = middleSp.getSelectedItemPosition();
		A.statusClickRight = rightSp.getSelectedItemPosition();
		A.statusClickLeft2 = leftSp2.getSelectedItemPosition();
		A.statusClickMiddle2 = middleSp2.getSelectedItemPosition();
		A.statusClickRight2 = rightSp2.getSelectedItemPosition();
		
		// The status bar is re-applied only when the T.isNull check passes and dual-page mode is
		// off.
		if (!T.isNull(ActivityTxt.selfPref) && !ActivityTxt.selfPref.dualPageEnabled()) { 
			ActivityTxt.selfPref.setStatusBarProperties(false);
		}
		
		super.dismiss();
	}

	private void setFontLayEnable() {
		int enabled = (A.statusCustomizeFont)? View.VISIBLE: View.GONE;
		((LinearLayout) root.findViewById(R.id.fontLay)).setVisibility(enabled);
		((LinearLayout) root.findViewById(R.id.fontColorLay)).setVisibility(enabled);
	}
	
	@Override
	public void onClick(View v) {
		if (v == cb1) {
			// A CheckedTextView does not toggle itself on click, so the state is flipped by hand
			// before it is read.
			cb1.toggle();
			A.statusCustomizeFont = cb1.isChecked();
			setFontLayEnable();
			ActivityTxt.selfPref.setStatusBarProperties(false);			
		}
		
		if (v == cb2) {
			cb2.toggle();
			A.use12Hour = cb2.isChecked();
			// The 12-hour switch refreshes the read-progress display rather than the status bar
			// properties.
			ActivityTxt.selfPref.showReadProgress(0);		
		}				
		
		if ((v == backgroundIv) || (v == backgroundB)) {
			new ColorDialog(res, A.getContext().getString(R.string.background_color), true, A.statusBackColor, new ColorDialog.OnSaveColor() {				
				@Override
				public void getColor(int newColor) {
					// The colour is stored and applied only if it differs from the current one,
					// avoiding a needless redraw.
					if (newColor != A.statusBackColor) {
						A.statusBackColor = newColor;
						backgroundIv.setBackgroundColor(A.statusBackColor);		
						ActivityTxt.selfPref.setStatusBarProperties(false);
					}
				}
			}).show();						
		}
		if ((v == fontColorIv) || (v == fontColorB)) {
			new ColorDialog(res, A.getContext().getString(R.string.font_color), true, A.statusFontColor, new ColorDialog.OnSaveColor() {				
				@Override
				public void getColor(int newColor) {
					if (newColor != A.statusFontColor) {
						A.statusFontColor = newColor;
						fontColorIv.setBackgroundColor(A.statusFontColor);
						ActivityTxt.selfPref.setStatusBarProperties(false);
					}
				}
			}).show();						
		}
		if ((v == fontTv) || (v == fontB)) {
			new PrefFontPick(res, new PrefFontPick.OnGetFont(){
				@Override
				public void getFont(String newName) {
					if (!newName.equals(A.statusFontName) ) {
						A.statusFontName = newName;
						fontTv.setText(A.statusFontName);
						ActivityTxt.selfPref.setStatusBarProperties(false);
					}
				}
			}).show();
		}
		if (v == resetB) {
			A.set_default_statusbar();
			// Rerunning initView re-reads every value from A, re-attaches the listeners and
			// reselects the spinners from the restored defaults.
			initView();						
			ActivityTxt.selfPref.setStatusBarProperties(false);		
			ActivityTxt.selfPref.showReadProgress(0);
		}
		if (v == phExit) {
			this.cancel();
		}
	}
	
	/**
	 * Depth-first walk of the view tree, so spinners nested at any depth get their list. Spinner
	 * is itself a ViewGroup, so it is both descended into and filled.
	 */
	private void initActionList(ViewGroup vg) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				initActionList((ViewGroup)v);
			}				
			if (v instanceof Spinner) {
				setSpinnerList((Spinner) v);
			}					
		}		
	}
	
	private void setSpinnerList(Spinner v) {
		// Item lists come from PrefControl.setSpinnerList, which this dialog shares with the other
		// preference screen.
		PrefControl.setSpinnerList(getContext(), v);
	}
	
	private void setSelection(int id, int selection) {
		Spinner v = (Spinner) root.findViewById(id);
		// A saved index at or beyond the item count is replaced by 15; for example selection 20
		// with 18 items selects position 15.
		v.setSelection(selection>=v.getCount()?15:selection);			
	}
	
}
