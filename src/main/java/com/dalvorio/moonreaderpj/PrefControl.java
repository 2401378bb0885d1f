/*
 * Presents a full-screen dialog of spinners that map gestures, hardware keys and status-bar clicks
 * to actions, and stores the chosen positions in static fields of A. The constructor inflates and
 * attaches the layout, and onCreate sizes the window and calls initView. initView wires the
 * buttons, gives every action spinner the shared adapter and then calls loadOptions to copy A's
 * fields into the selections. The adapters must be in place before loadOptions, since setSelection
 * checks the value against the adapter's item count. dismiss reads each spinner back through
 * getAction, calls A.SaveOptions and clears the static selfPref that initView set.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.MyDialog;

import java.text.DecimalFormat;

public class PrefControl extends Dialog implements View.OnClickListener{
	/**
	 * Field initializers run after the super constructor, so getContext() already works here and
	 * root is inflated before the constructor body passes it to setContentView.
	 */
	Context res=getContext();
	public View root=View.inflate(res, R.layout.pref_control, null);
	/**
	 * selfPref points at the open dialog from initView until dismiss sets it back to null.
	 */
	public CheckedTextView toggle; public static PrefControl selfPref;
	/**
	 * The adapter is static and built only once, so every later dialog reuses the strings resolved
	 * from the first context passed to setSpinnerList.
	 */
	public static ArrayAdapter<String> actionAdapter;
	public View phExit,header;
	TextView phTitle;
	
	public PrefControl(Context context) {
		super(context, R.style.dialog_fullscreen);
    	setContentView(root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		A.forceDialogImmersiveMode(this);
    	A.setAlertDialogWidth(getWindow(), 0.4f, true);
    	// Height is forced to MATCH_PARENT after the width call, directly on the window
    	// attributes.
    	getWindow().getAttributes().height=ViewGroup.LayoutParams.MATCH_PARENT;
    	
    	initView();
    	A.addAdBanner(root);
   	    A.setDialogNightState(root);
    }
	
	Button visualOptionsButton, miscOptionsButton;
    Spinner leftSp, middleSp, rightSp, leftSp2, middleSp2, rightSp2;
    private void initView() {
		selfPref=this;
		phTitle=(TextView)root.findViewById(R.id.titleB);
		phExit=root.findViewById(R.id.exitB);
    	phExit.setOnClickListener(this);
    	
    	visualOptionsButton=(Button)root.findViewById(R.id.settingButton1);
    	miscOptionsButton=(Button)root.findViewById(R.id.settingButton2);
    	visualOptionsButton.setOnClickListener(this);
    	miscOptionsButton.setOnClickListener(this);
    	
    	leftSp=(Spinner)root.findViewById(R.id.ClickLeft);
		middleSp=(Spinner)root.findViewById(R.id.ClickMiddle);
		rightSp=(Spinner)root.findViewById(R.id.ClickRight);
		leftSp2=(Spinner)root.findViewById(R.id.ClickLeft2);
		middleSp2=(Spinner)root.findViewById(R.id.ClickMiddle2);
		rightSp2=(Spinner)root.findViewById(R.id.ClickRight2);
		
		phTitle.setText(A.getContext().getString(R.string.control_options));
		root.findViewById(R.id.pcReset).setOnClickListener(this);
		root.findViewById(R.id.setTapMode).setOnClickListener(this);
		root.findViewById(R.id.setLongTap).setOnClickListener(this);
		// The headset-key row is hidden unless A.isProVersion is set.
		if (!A.isProVersion) 
			((LinearLayout)root.findViewById(R.id.pcHeadsetLay)).setVisibility(View.GONE);
			
		// Adapters are attached before A.setSpinnerListStyle and loadOptions run, so both act on
		// spinners that already hold the action list.
		initActionList((ViewGroup)root);
		A.setSpinnerListStyle((ViewGroup)root);
		loadOptions();
    }

	/**
	 * Walks the view tree depth-first and gives every nested Spinner the action list, except
	 * pcScreen, which gets orientation choices in setScreenOrientation.
	 */
	private void initActionList(ViewGroup vg) {
	    View v;
	    for(int i=0; i<vg.getChildCount(); i++) {
	    	v=vg.getChildAt(i);
	    	if (v instanceof ViewGroup) initActionList((ViewGroup)v);
	    	if (v instanceof Spinner && v.getId()!=R.id.pcScreen) {
	    		setSpinnerList(getContext(), (Spinner)v);
	    	}
	    }
    }
	
    private void loadOptions() {
    	toggle=(CheckedTextView)root.findViewById(R.id.pcToggleTap);
    	toggle.setChecked(A.toggleTapMode);
		toggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When A.tapMode is 4 or more, the click is ignored and the tap-zone spinners keep
				// their enabled state.
				if(A.tapMode<4){
					toggle.toggle();
					A.toggleTapMode=toggle.isChecked();
					setTapZoneEnable();
				}
			}
		});
    	
    	setScreenOrientation();
    	setSelection(R.id.pcShake, A.doShakePhone);
    	setSelection(R.id.pcTapTop, A.doTapScreenTop);
    	setSelection(R.id.pcTapBottom, A.doTapScreenBottom);    	
    	setSelection(R.id.pcTapLeft, A.doTapScreenLeft);
    	setSelection(R.id.pcTapRight, A.doTapScreenRight);
    	setTapZoneEnable();
    	setSelection(R.id.pcTapLong, A.doLongTap);
    	
    	setSelection(R.id.pcSwipeLelftToRight, A.doSwipeLeftToRight);
    	setSelection(R.id.pcSwipeRightToLeft, A.doSwipeRightToLeft);
    	setSelection(R.id.pcSwipeTopToBottom, A.doSwipeTopToBottom);
    	setSelection(R.id.pcSwipeBottomToTop, A.doSwipeBottomToTop);
    	
    	setSelection(R.id.pcVolumeUp, A.doVolumeKeyUp);
    	setSelection(R.id.pcVolumeDown, A.doVolumeKeyDown);
    	setSelection(R.id.pcDPadCenter, A.doDPadCenter);
    	setSelection(R.id.pcDPadUp, A.doDPadUp);
    	setSelection(R.id.pcDPadDown, A.doDPadDown);
    	setSelection(R.id.pcDPadLeft, A.doDPadLeft);
    	setSelection(R.id.pcDPadRight, A.doDPadRight);
    	setSelection(R.id.pcHomeKey, A.doHomeKey);
    	setSelection(R.id.pcSearchKey, A.doSearchKey);
    	setSelection(R.id.pcMenuKey, A.doMenuKey);
    	setSelection(R.id.pcBackKey, A.doBackKey);
    	setSelection(R.id.pcCameraKey, A.doCameraKey);
    	setSelection(R.id.pcHeadsetKey, A.doHeadsetKey);
    	setSelection(R.id.pcMediaPause, A.doMediaPlayPause);
    	setSelection(R.id.pcMediaNext, A.doMediaPlayNext);
    	setSelection(R.id.pcMediaPrevious, A.doMediaPlayPrevious);
    	
    	setSelection(R.id.ClickLeft, A.statusClickLeft);
		setSelection(R.id.ClickMiddle, A.statusClickMiddle);
		setSelection(R.id.ClickRight, A.statusClickRight);
		setSelection(R.id.ClickLeft2, A.statusClickLeft2);
		setSelection(R.id.ClickMiddle2, A.statusClickMiddle2);
		setSelection(R.id.ClickRight2, A.statusClickRight2);
    }
        
    private void setScreenOrientation() {
    	Spinner v=(Spinner)root.findViewById(R.id.pcScreen);
    	// On API 9 and later the spinner gets the ScreenOrientation2 array. Otherwise it keeps the
    	// layout's own entries, and A.screenState is clamped, so a stored 4 becomes 2.
    	if (Build.VERSION.SDK_INT>=9) {
	    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 
	    			android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.ScreenOrientation2));
		    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    v.setAdapter(adapter);
    	} else {
    		if (A.screenState>2) A.screenState=2;
    	}
    	setSelection(R.id.pcScreen, A.screenState);
    }
    
    private void setSelection(int id, int selection) {
    	Spinner v=(Spinner)root.findViewById(id);
    	// out-of-range values fall back to item 15
    	v.setSelection(selection>=v.getCount()? 15 : selection);
    }
    
    /**
     * Builds a list of the controls array followed by five extra entries. If controls has 20
     * items, the list has 25: index 20 is speak, and 21 to 24 are brightness, visual options,
     * control options and miscellaneous.
     */
    public static void setSpinnerList(Context res, Spinner v) {
    	if (actionAdapter==null) {
		    String[] original = res.getResources().getStringArray(R.array.controls);
		    String[] items = new String[original.length+5];
			items[items.length-5]=res.getString(R.string.speak);
		    items[items.length-4]=res.getString(R.string.button_brightness);
		    items[items.length-3]=res.getString(R.string.visual_options);
		    items[items.length-2]=res.getString(R.string.control_options);
		    items[items.length-1]=res.getString(R.string.miscellaneous);
		    // The originals fill the front slots, so their indices match the positions stored in
		    // A's fields.
		    for(int i=0; i<original.length; i++) items[i]=original[i];
		    
		    actionAdapter = new ArrayAdapter<String>(res, 
		    		android.R.layout.simple_spinner_item, items);
		    actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	}
    	v.setAdapter(actionAdapter);
	}
    
	/**
	 * Dialog.cancel() also ends up here, so the exit, visual-options and misc-options buttons save
	 * the selections too. The A fields are written first, then the status bar is refreshed, then
	 * A.SaveOptions runs, and only then is the window closed.
	 */
	@Override
	public void dismiss() {		
		A.screenState=getAction(R.id.pcScreen, A.screenState);
		A.doShakePhone=getAction(R.id.pcShake, A.doShakePhone);
    	A.doTapScreenTop=getAction(R.id.pcTapTop, A.doTapScreenTop);
    	A.doTapScreenBottom=getAction(R.id.pcTapBottom, A.doTapScreenBottom);    	
    	A.doTapScreenLeft=getAction(R.id.pcTapLeft, A.doTapScreenLeft);
    	A.doTapScreenRight=getAction(R.id.pcTapRight, A.doTapScreenRight);    	
    	
    	A.doSwipeLeftToRight=getAction(R.id.pcSwipeLelftToRight, A.doSwipeLeftToRight);
    	A.doSwipeRightToLeft=getAction(R.id.pcSwipeRightToLeft, A.doSwipeRightToLeft);
    	A.doSwipeTopToBottom=getAction(R.id.pcSwipeTopToBottom, A.doSwipeTopToBottom);
    	A.doSwipeBottomToTop=getAction(R.id.pcSwipeBottomToTop, A.doSwipeBottomToTop);
    	
    	A.doVolumeKeyUp=getAction(R.id.pcVolumeUp, A.doVolumeKeyUp);
    	A.doVolumeKeyDown=getAction(R.id.pcVolumeDown, A.doVolumeKeyDown);
    	A.doDPadUp=getAction(R.id.pcDPadUp, A.doDPadUp);
    	A.doDPadDown=getAction(R.id.pcDPadDown, A.doDPadDown);
    	A.doDPadLeft=getAction(R.id.pcDPadLeft, A.doDPadLeft);
    	A.doDPadRight=getAction(R.id.pcDPadRight, A.doDPadRight);
    	A.doDPadCenter=getAction(R.id.pcDPadCenter, A.doDPadCenter);
    	A.doHomeKey=getAction(R.id.pcHomeKey, A.doHomeKey);
    	A.doBackKey=getAction(R.id.pcBackKey, A.doBackKey);
    	A.doSearchKey=getAction(R.id.pcSearchKey, A.doSearchKey);
    	A.doMenuKey=getAction(R.id.pcMenuKey, A.doMenuKey);
    	A.doCameraKey=getAction(R.id.pcCameraKey, A.doCameraKey);
    	A.doHeadsetKey=getAction(R.id.pcHeadsetKey, A.doHeadsetKey);
    	A.doMediaPlayPause=getAction(R.id.pcMediaPause, A.doMediaPlayPause);
    	A.doMediaPlayNext=getAction(R.id.pcMediaNext, A.doMediaPlayNext);
    	A.doMediaPlayPrevious=getAction(R.id.pcMediaPrevious, A.doMediaPlayPrevious);
    	A.doLongTap=getAction(R.id.pcTapLong, A.doLongTap);
    	
    	A.statusClickLeft=getAction(leftSp, A.statusClickLeft);
		A.statusClickMiddle=getAction(middleSp, A.statusClickMiddle);
		A.statusClickRight=getAction(rightSp, A.statusClickRight);
		A.statusClickLeft2=getAction(leftSp2, A.statusClickLeft2);
		A.statusClickMiddle2=getAction(middleSp2, A.statusClickMiddle2);
		A.statusClickRight2=getAction(rightSp2, A.statusClickRight2);
		// The status bar is refreshed only when an ActivityTxt instance exists and dual-page mode
		// is off, so it picks up the new click actions.
		if (!T.isNull(ActivityTxt.selfPref) && !ActivityTxt.selfPref.dualPageEnabled()) ActivityTxt.selfPref.setStatusBarProperties(false);
		
    	A.SaveOptions(res);
    	// Cleared before super.dismiss so other code cannot reach a closing dialog through the
    	// static handle.
    	selfPref=null;
		super.dismiss();
	}

    private int getAction(int id, int def) {
    	return getAction((Spinner)root.findViewById(id), def);
    }
    
	/**
	 * Returns the selected position, with one exception. In the free version, a selection of 19
	 * keeps the previous value instead. For example, selection 19 with def 7 returns 7, selection
	 * 19 with def 19 returns 15, and selection 3 returns 3 in either version.
	 */
	private int getAction(Spinner sp, int def) {
		int action=sp.getSelectedItemPosition();
		// the free version cannot pick action 19; a stored 19 becomes 15
		if (!A.isProVersion && action==19) {
			if (def==19) def=15;
		} else {
			def=action;
		}
		return def;
	}

	@Override
	public void onClick(View v) {
		// A.set_default_Do_Events and A.set_default_statusbar are called first, and loadOptions
		// then copies A's fields back into the spinners and re-attaches the toggle listener. The
		// view then scrolls back to the top.
		if (v.getId() == R.id.pcReset) {
			A.set_default_Do_Events();
			A.set_default_statusbar();
			loadOptions();
			((ScrollView)root.findViewById(R.id.sv)).smoothScrollTo(0, 0);
		}
		
		// Does nothing if no ActivityTxt instance is registered.
		if (v.getId() == R.id.setTapMode && !T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.initClickTip(true);
		
		if (v.getId()==R.id.setLongTap) {
			final EditText et=new EditText(getContext());
			et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// The current interval is shown with two decimals, so 0.5 is displayed as 0.50.
			et.setText(new DecimalFormat("0.00").format(A.longTapInterval));
			new MyDialog.Builder(getContext())
    		.setTitle(R.string.long_tap_interval)
    		.setView(et)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If parsing fails, A.error is called and A.longTapInterval keeps its old
					// value. The lower bound below still applies either way.
					try {
						A.longTapInterval=Float.valueOf(et.getText().toString());
					} catch (Exception e) {
						A.error(e);
					}
					// The lower bound applies to parsed and unchanged values alike, so entering
					// 0.01 stores 0.05.
					if (A.longTapInterval<0.05f) A.longTapInterval=0.05f;
				}
			})
    		.setNegativeButton(android.R.string.cancel, null)
    		.show();
		}	
		
		if (v==phExit) {
			cancel();
		}
		
		if (v==visualOptionsButton) {
			// The dialog closes and saves before ActivityTxt opens the other options screen, and
			// it only hands over when an ActivityTxt instance exists.
			cancel();
			if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.showVisualOptions();
		}
		
		if (v==miscOptionsButton) {
			cancel();
			if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.showMiscOptions();
		}
	}
	
	/**
	 * The top and bottom zones are usable only while the toggle is off, and the left and right
	 * zones only while it is on. This is called at load time and whenever the toggle flips.
	 */
	public void setTapZoneEnable() {
		((Spinner)root.findViewById(R.id.pcTapTop)).setEnabled(!A.toggleTapMode);
		((Spinner)root.findViewById(R.id.pcTapBottom)).setEnabled(!A.toggleTapMode);
		((Spinner)root.findViewById(R.id.pcTapLeft)).setEnabled(A.toggleTapMode);
		((Spinner)root.findViewById(R.id.pcTapRight)).setEnabled(A.toggleTapMode);
	}
}
