/*
 * Settings dialog for the reader's miscellaneous options. On open it copies values from the static
 * settings in A into checkboxes, spinners and text fields, and on every dismiss it copies them
 * back and saves them. Most rows open small sub-dialogs from onClick; some write into A only on
 * OK, others write as soon as a value is picked. The static half of the class backs the app data
 * folder up to a zip and restores it, either from a local folder or through Dropbox or Google
 * Drive, with the network work on background threads and results passed to the UI thread through
 * Handlers. After a restore it rewrites keys in the unpacked options1002.xml to suit the current
 * device and ends the process.
 */
package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.format.Formatter;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.DropboxSync;
import com.dalvorio.components.GdriveSync;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyZip_Base;
import com.dalvorio.components.MyZip_Java;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import localdrive.LocalDrive;

public class PrefMisc extends Dialog implements View.OnClickListener{
	/**
	 * Set to this dialog in initView and cleared in dismiss; the sub-dialogs anchor to it and take
	 * their Context from it, so it is only valid while the dialog is showing.
	 */
	PrefMisc selfPref;
	View root;
	Context res;
	/**
	 * Static so the shared onSyncCheck listener can reach both boxes; they are reassigned each
	 * time loadSettings runs, so they point at the most recently built dialog.
	 */
	public static CheckBox syncDropboxCheck, syncGdriveCheck;
	/**
	 * Makes the CSS indent tip in setIndentCssTip show at most once for each instance of this
	 * dialog.
	 */
	boolean indentTipped=false;
	
	TextView phTitle;
	View phExit, speakMoreButton, speakMoreLay;
	Button visualSettingsButton, controlSettingsButton, backupB, restoreB, tts_filter;
	TextView bottomBarTv, dictTv, fb2Tv, debugTv;
	
	/**
	 * Keeps the two cloud sync boxes mutually exclusive and stores the choice in A.syncType, where
	 * 2 goes with the Dropbox box and 4 with the Google Drive box.
	 */
	private CompoundButton.OnCheckedChangeListener onSyncCheck=new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Checking one box first unchecks the other, and that box's own callback sets syncType
			// to 0; syncType is assigned after that nested call, so the value chosen here is the
			// one that survives.
			if (buttonView==syncDropboxCheck){
				if (isChecked) syncGdriveCheck.setChecked(false);
				if (isChecked){
					A.syncType=2;
					// The cloud position file is fetched only when the account check passes;
					// syncType is kept even when it fails.
					if (A.validateDropboxAccount(getContext()))
						A.downloadCloudPositionFile();
				}else
					A.syncType=0;
			}
			if (buttonView==syncGdriveCheck){
				if (isChecked) syncDropboxCheck.setChecked(false);
				if (isChecked){
					A.syncType=4;
					// Google Drive validation needs the reader activity rather than this dialog's
					// Context, so it is given ActivityTxt.selfPref.
					if (A.validateGdriveAccount(ActivityTxt.selfPref))
						A.downloadCloudPositionFile();
				}else
					A.syncType=0;
			}
		}
	};
	
	/**
	 * Window setup runs before initView so the forced immersive mode and the size are set on the
	 * window before the views are wired and the ad banner and night colours are applied to root.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		A.forceDialogImmersiveMode(this);
		// The 0.4f and true arguments go to A.setAlertDialogWidth; the height is then forced to
		// fill the screen through the window attributes.
		A.setAlertDialogWidth(getWindow(), 0.4f, true);		
		getWindow().getAttributes().height=ViewGroup.LayoutParams.MATCH_PARENT;
		initView();
		// The banner and night state are applied after initView, so they act on the fully loaded
		// view tree.
		A.addAdBanner(root);
		A.setDialogNightState(root);
	}
	
	/**
	 * The layout is inflated and set as content here, so findViewById works by the time onCreate
	 * calls initView.
	 */
	public PrefMisc(Context context) {
		super(context, R.style.dialog_fullscreen);
		res=getContext();
		root=LayoutInflater.from(res).inflate(R.layout.pref_misc, null);
		setContentView(root);
	}
	
	/**
	 * Looks up the widgets, sets each one's visibility from the current book and device, attaches
	 * this as the click listener and loads the current values through loadSettings.
	 */
	private void initView(){
		selfPref=this;
		
		phTitle = (TextView)root.findViewById(R.id.titleB);	
		phExit = root.findViewById(R.id.exitB);
		phTitle.setText(R.string.miscellaneous);
		phExit.setOnClickListener(this);
		
		visualSettingsButton = (Button) findViewById(R.id.settingButton1);
		controlSettingsButton = (Button) findViewById(R.id.settingButton2);
		backupB = (Button) findViewById(R.id.backupB);
		restoreB = (Button) findViewById(R.id.restoreB);
		tts_filter = (Button) findViewById(R.id.tts_filter);
		bottomBarTv=(TextView) findViewById(R.id.bottomBarTv);
		dictTv=(TextView) findViewById(R.id.dictTv);
		fb2Tv = (TextView) findViewById(R.id.fb2Tv);
		debugTv=(TextView) findViewById(R.id.debugTv);
		speakMoreButton=findViewById(R.id.pmSpeakMore);
		speakMoreLay=findViewById(R.id.speakMoreLay);
		
		// The debug row, which replaces the options file in onClick, is shown only when
		// A.myDebugTag is above 1.
		debugTv.setVisibility(A.myDebugTag>1 ? View.VISIBLE : View.GONE);
		speakMoreLay.setVisibility(View.GONE);
		
		fb2Tv.setVisibility(View.GONE);
		// The fb2Tv row, which edits _fb2.css, is shown only when A.getFileType() returns 5.
		if (A.getFileType()==5)
			fb2Tv.setVisibility(View.VISIBLE);
		
		bottomBarTv.setOnClickListener(this);
		dictTv.setOnClickListener(this);
		fb2Tv.setOnClickListener(this);
		debugTv.setOnClickListener(this);
		visualSettingsButton.setOnClickListener(this);
		controlSettingsButton.setOnClickListener(this);
		backupB.setOnClickListener(this);
		restoreB.setOnClickListener(this);
		tts_filter.setOnClickListener(this);
		speakMoreButton.setOnClickListener(this);
		
		// For book type 7 the scroll mode spinner is pinned to 0 and disabled, and saveOptions
		// skips reading it for the same type, so the stored autoScrollMode is left unchanged.
		if (A.getBookType()==7){
			((Spinner)root.findViewById(R.id.pmScrollMode)).setSelection(0);
			((Spinner)root.findViewById(R.id.pmScrollMode)).setEnabled(false);
		}else
			((Spinner)root.findViewById(R.id.pmScrollMode)).setSelection(A.autoScrollMode);
		
		((Spinner)root.findViewById(R.id.pmTtsDivides)).setSelection(A.tts_divide);
		
		// The values are loaded before the click listeners below are attached.
		loadSettings();
		
		root.findViewById(R.id.pmSetBar).setOnClickListener(this);
		root.findViewById(R.id.pmSetRemaining).setOnClickListener(this);
		root.findViewById(R.id.pmSetIndent).setOnClickListener(this);
		root.findViewById(R.id.pmSet2Page).setOnClickListener(this);
		root.findViewById(R.id.pmImmersive).setOnClickListener(this);
		root.findViewById(R.id.pmSetDropbox).setOnClickListener(this);
		root.findViewById(R.id.pmSetGdrive).setOnClickListener(this);
		root.findViewById(R.id.pmSetSound).setOnClickListener(this);
		root.findViewById(R.id.pmSetFling).setOnClickListener(this);
		root.findViewById(R.id.pmSetTilt).setOnClickListener(this);
		root.findViewById(R.id.pmSetLed).setOnClickListener(this);
		
		root.findViewById(R.id.pmSetScreenAwake).setOnClickListener(this);
		root.findViewById(R.id.pmSetCSS).setOnClickListener(this);
		root.findViewById(R.id.pmSetFont).setOnClickListener(this);
		root.findViewById(R.id.pmSetFontSize).setOnClickListener(this);
		root.findViewById(R.id.pmSetTTS).setOnClickListener(this);
		root.findViewById(R.id.pmSetRemind1).setOnClickListener(this);
		root.findViewById(R.id.pmSetRemind2).setOnClickListener(this);
		// The immersive option is hidden below API 19 and whenever the device has a menu key or no
		// navigation bar.
		if (Build.VERSION.SDK_INT<19 || !A.noMenuKey || !A.sysHasNavBar())
			root.findViewById(R.id.pmImmersive).setVisibility(View.GONE);
		((LinearLayout)root.findViewById(R.id.speakLay)).setVisibility((A.isProVersion || A.inviteProVersion) ? View.VISIBLE : View.GONE);
		((LinearLayout)root.findViewById(R.id.proLay)).setVisibility((A.isProVersion || A.inviteProVersion) ? View.VISIBLE : View.GONE);
		// Applies the app's spinner list style to every spinner under root.
		A.setSpinnerListStyle((ViewGroup)root);
		
		// Both cloud rows are hidden even though listeners were attached above, so
		// showCloudOptions cannot be reached from this dialog.
		root.findViewById(R.id.pmSetDropbox).setVisibility(View.GONE); 
		root.findViewById(R.id.pmSetGdrive).setVisibility(View.GONE);
	}
	
	/**
	 * Mirrors saveOptions: each widget set here is read back there on dismiss. Change listeners
	 * are attached after setChecked so that loading does not fire them.
	 */
	private void loadSettings(){
		((CheckBox)root.findViewById(R.id.pmEpubEndPrompt)).setChecked(A.chapterEndPrompt);
		((CheckBox)root.findViewById(R.id.pmKeepOneLine)).setChecked(A.keepOneLineWhenPaging);
		// When the chapter end prompt is off, its box is hidden, so it cannot be turned back on
		// from this dialog; saveOptions then reads it as false and keeps it off.
		if (A.chapterEndPrompt==false)
			((CheckBox)root.findViewById(R.id.pmEpubEndPrompt)).setVisibility(View.GONE);
		((CheckBox)root.findViewById(R.id.pmOriginalView)).setChecked(A.showChromeButton);
		((CheckBox)root.findViewById(R.id.cssFont)).setChecked(A.useCssFont);
		((CheckBox)root.findViewById(R.id.disableCSS)).setChecked(A.disableCSS);
		((CheckBox)root.findViewById(R.id.disableCSS)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			// Checking "disable CSS" opens the per-style chooser; unchecking only changes the box,
			// and saveOptions stores it on dismiss.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					do_SetCSS();
			}
		});
		((CheckBox)root.findViewById(R.id.pm2Page)).setChecked(A.landscape2PageMode);
		((CheckBox)root.findViewById(R.id.pmPageSound)).setChecked(A.pageSound);
		// The password box is always hidden here; onPasswordCheck is a static listener for use
		// elsewhere.
		root.findViewById(R.id.pmPasswordCheck).setVisibility(View.GONE);

		syncDropboxCheck = (CheckBox) root.findViewById(R.id.pmSyncDropbox);
		syncGdriveCheck = (CheckBox) root.findViewById(R.id.pmSyncGdrive);
		// The Google Drive box's label is built from the Dropbox box through A.getGdriveTitle and
		// A.fullGdriveTitle.
		syncGdriveCheck.setText(A.fullGdriveTitle(A.getGdriveTitle(syncDropboxCheck)));
		// A sync type that points at an account that is not logged in is reset to 0 before the box
		// is set, so the box never shows sync on for a dead session.
		if (A.syncType==2 && A.getDropbox().isLoggined==false) A.syncType=0;
		syncDropboxCheck.setChecked(A.syncType==2);
		// The listener is attached only after setChecked, so loading does not run validation or
		// download the position file.
		syncDropboxCheck.setOnCheckedChangeListener(onSyncCheck);
		if (A.syncType==4 && A.getGdrive().isLoggined==false) A.syncType=0;
		syncGdriveCheck.setChecked(A.syncType==4);
		syncGdriveCheck.setOnCheckedChangeListener(onSyncCheck);

		((CheckBox)root.findViewById(R.id.pmSpeakConfirm)).setChecked(A.askForTts);
		((CheckBox)root.findViewById(R.id.pmSpeakBackground)).setText(R.string.disable_audio_focus);
		((CheckBox)root.findViewById(R.id.pmSpeakBackground)).setChecked(A.disableAudioFocus);
		((CheckBox)root.findViewById(R.id.pmDisablemove)).setChecked(A.disableMove);
		((CheckBox)root.findViewById(R.id.pmMulti_touch)).setChecked(A.mult_touch);
		((CheckBox)root.findViewById(R.id.pmAllowHorizontal)).setChecked(A.allow_scroll_horizontally);
		((CheckBox)root.findViewById(R.id.pmTilt)).setChecked(A.tilt_turn_page);
		((CheckBox)root.findViewById(R.id.pmTrimBlankSpaces)).setChecked(A.trimBlankSpace);
		((CheckBox)root.findViewById(R.id.pmIndentParagraph)).setChecked(A.indentParagraph);
		
		((CheckBox)root.findViewById(R.id.pmFullscreen)).setChecked(A.fullscreen);
		((CheckBox)root.findViewById(R.id.pmKeepScreenAwake)).setChecked(A.keepScreenAwake);
		((CheckBox)root.findViewById(R.id.pmAdjustBrightness)).setChecked(A.adjustBrightness);
		((CheckBox)root.findViewById(R.id.pmAdjustBFontSize)).setChecked(A.adjustFontSizeAtSlide);
		((CheckBox)root.findViewById(R.id.pmOpenLastFile)).setChecked(A.openLastFile);
		((CheckBox)root.findViewById(R.id.pmStatusBar)).setChecked(A.showStatusbar);
		((CheckBox)root.findViewById(R.id.pmRemaningTime)).setChecked(A.showRemainingTime);
		((CheckBox)root.findViewById(R.id.pmRemind1)).setChecked(A.remind1);
		((CheckBox)root.findViewById(R.id.pmRemind2)).setChecked(A.remind2);
		((CheckBox)root.findViewById(R.id.bluelight)).setChecked(A.bluelightEnable);
		// The opacity row is shown only while the blue light filter is on, and the listener below
		// keeps it in step.
		root.findViewById(R.id.bluelightLay).setVisibility(A.bluelightEnable?View.VISIBLE:View.GONE);
		((SeekBar)root.findViewById(R.id.bluelightOpacity)).setProgress(A.bluelightOpacity);
		((CheckBox)root.findViewById(R.id.bluelight)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike most boxes, this one writes to A at once rather than waiting for dismiss.
				A.bluelightEnable=isChecked;
				root.findViewById(R.id.bluelightLay).setVisibility(A.bluelightEnable?View.VISIBLE:View.GONE);
			}			
		});
		
		((CheckBox)root.findViewById(R.id.tts_stop_check)).setChecked(A.tts_stop_enable);
		((EditText)root.findViewById(R.id.tts_stop_time)).setText(""+A.tts_stop_time);
		((CheckBox)root.findViewById(R.id.tts_interval_check)).setChecked(A.tts_interval_enable);
		((EditText)root.findViewById(R.id.tts_interval_time)).setText(""+A.tts_interval_time);
		
		// Attached last, after pmIndentParagraph has been set from A.indentParagraph, so the
		// initial value does not trigger the tip.
		setIndentCssTip();
	}
	
	/**
	 * When the indent box is turned on with a book open, checks whether the book's own CSS already
	 * indents paragraphs, and if so explains how to disable CSS indents instead.
	 */
	private void setIndentCssTip() {
		((CheckBox)root.findViewById(R.id.pmIndentParagraph)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The check runs only with an open ebook, on the first check of this dialog
				// instance, and only when turning the option on.
				if (A.ebook!=null && indentTipped==false && isChecked==true) {
					boolean tip=false;
					// Finds the text line at the current scroll position and reads its CSS indent.
					int line=A.txtView.getLayout().getLineForVertical(A.txtScroll.getScrollY());
					if (A.txtView.getCssMargins(line).indent!=0)
						tip=true;
					else {
						// If the top line has no indent, a second line half a page lower is tried,
						// since the top line may not start a paragraph.
						int line2=A.txtView.getLayout().getLineForVertical(A.txtScroll.getScrollY()+A.getPageHeight()/2);
						if (line2!=line && A.txtView.getCssMargins(line2).indent!=0)
							tip=true;
					}
					if (tip) {
						indentTipped=true;
						// The tip ends with a menu path built from localized strings:
						// miscellaneous, disable CSS, and item 5 of the disable_css_styles array.
						T.showAlertText(getContext(), getContext().getString(R.string.indent_paragraph), 
								Html.fromHtml(getContext().getString(R.string.css_indent_tip)+"<br><br>"+
										"\""+"<b>"+getContext().getString(R.string.miscellaneous)+"</b>"+"\""+" -> "+
										"\""+"<b>"+getContext().getString(R.string.disable_css)+"</b>"+"\""+" -> "+
										"\""+"<b>"+A.getStringArrayItem(R.array.disable_css_styles,5)+"</b>"+"\""));
					}
				}
			}
		});
	}
	
	/**
	 * Settings are copied from the widgets into A and saved on every dismiss, including
	 * Cancel and the exit button.
	 */
	public void dismiss() {
		// Settings are saved before super.dismiss, so cancel() and the exit button also save, as
		// cancel ends in dismiss.
		saveOptions();
		selfPref=null;
		super.dismiss();
	}
	
	/**
	 * Copies every widget back into the static fields of A and then writes them to storage with
	 * A.SaveOptions; onClick also calls it before a backup so that the zip holds the current
	 * state.
	 */
	private void saveOptions(){
		A.chapterEndPrompt = ((CheckBox)root.findViewById(R.id.pmEpubEndPrompt)).isChecked();
		A.showChromeButton = ((CheckBox)root.findViewById(R.id.pmOriginalView)).isChecked();
		A.useCssFont = ((CheckBox)root.findViewById(R.id.cssFont)).isChecked();
		A.disableCSS = ((CheckBox)root.findViewById(R.id.disableCSS)).isChecked();
		A.landscape2PageMode = ((CheckBox)root.findViewById(R.id.pm2Page)).isChecked();
		A.pageSound = ((CheckBox)root.findViewById(R.id.pmPageSound)).isChecked();
		A.askForTts = ((CheckBox)root.findViewById(R.id.pmSpeakConfirm)).isChecked();
		A.disableAudioFocus = ((CheckBox)root.findViewById(R.id.pmSpeakBackground)).isChecked();
		A.disableMove = ((CheckBox)root.findViewById(R.id.pmDisablemove)).isChecked();
		A.mult_touch = ((CheckBox)root.findViewById(R.id.pmMulti_touch)).isChecked();
		A.allow_scroll_horizontally = ((CheckBox)root.findViewById(R.id.pmAllowHorizontal)).isChecked();
		A.tilt_turn_page = ((CheckBox)root.findViewById(R.id.pmTilt)).isChecked();
		A.trimBlankSpace = ((CheckBox)root.findViewById(R.id.pmTrimBlankSpaces)).isChecked();
		A.indentParagraph = ((CheckBox)root.findViewById(R.id.pmIndentParagraph)).isChecked();
		
		A.fullscreen = ((CheckBox)root.findViewById(R.id.pmFullscreen)).isChecked();
		A.keepScreenAwake = ((CheckBox)root.findViewById(R.id.pmKeepScreenAwake)).isChecked();
		A.adjustBrightness = ((CheckBox)root.findViewById(R.id.pmAdjustBrightness)).isChecked();
		A.adjustFontSizeAtSlide = ((CheckBox)root.findViewById(R.id.pmAdjustBFontSize)).isChecked();		
		A.keepOneLineWhenPaging = ((CheckBox)root.findViewById(R.id.pmKeepOneLine)).isChecked();
		A.openLastFile = ((CheckBox)root.findViewById(R.id.pmOpenLastFile)).isChecked();
		A.showStatusbar = ((CheckBox)root.findViewById(R.id.pmStatusBar)).isChecked();
		A.showRemainingTime = ((CheckBox)root.findViewById(R.id.pmRemaningTime)).isChecked();
		A.remind1 = ((CheckBox)root.findViewById(R.id.pmRemind1)).isChecked();
		A.remind2 = ((CheckBox)root.findViewById(R.id.pmRemind2)).isChecked();
		A.bluelightEnable = ((CheckBox)root.findViewById(R.id.bluelight)).isChecked();
		A.bluelightOpacity = ((SeekBar)root.findViewById(R.id.bluelightOpacity)).getProgress();
		
		// The spinner position is stored as the value itself, so the order of entries in the
		// layout's arrays must match the numbers the reader expects.
		A.tts_divide = ((Spinner)root.findViewById(R.id.pmTtsDivides)).getSelectedItemPosition();
		if (A.getBookType()!=7)
			A.autoScrollMode = ((Spinner)root.findViewById(R.id.pmScrollMode)).getSelectedItemPosition();
		
		A.tts_stop_enable = ((CheckBox)root.findViewById(R.id.tts_stop_check)).isChecked();
		A.tts_interval_enable = ((CheckBox)root.findViewById(R.id.tts_interval_check)).isChecked();
		// Both times are parsed inside one try; if the stop time is not a number, the interval
		// time is not read either and both keep their old values, for example "abc" leaves
		// A.tts_stop_time unchanged.
		try {
			A.tts_stop_time = Integer.valueOf(((EditText)root.findViewById(R.id.tts_stop_time)).getText().toString());
			A.tts_interval_time = Integer.valueOf(((EditText)root.findViewById(R.id.tts_interval_time)).getText().toString());
		}catch(Exception e) {
			A.error(e);
		}
		
		// The remind timer restarts from now, and the one-shot remind2 flag is cleared, each time
		// the dialog is saved.
		A.invokeRemind1Time = SystemClock.elapsedRealtime();
		A.invokeRemind2 = false;
		
		// Writes every option to storage, not only the ones changed here.
		A.SaveOptions(res);
	}
	
	/**
	 * Static listener for a password checkbox elsewhere: when it is checked, asks for the password
	 * twice and turns on start-up protection only if both entries match and are not empty.
	 */
	public static CompoundButton.OnCheckedChangeListener onPasswordCheck=new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
			// The dialog is built on the reader activity if it exists, otherwise on the main
			// activity.
			Activity selfPref = ActivityTxt.selfPref!=null?ActivityTxt.selfPref:ActivityMain.selfPref;
			final CheckBox c=(CheckBox)buttonView;
			// Unchecking does nothing here, so A.needPasswordProtect keeps its value until the box
			// is checked and cancelled.
			if (isChecked){
				// The add_catalog layout is reused: its name and URL fields become the two
				// password fields and the login row is hidden.
				final LinearLayout ll = (LinearLayout) LayoutInflater.from(selfPref).inflate(R.layout.add_catalog, null);
				final EditText pass1Et = (EditText)ll.findViewById(R.id.cat_name);
				final EditText pass2Et = (EditText)ll.findViewById(R.id.cat_url);
				pass1Et.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pass2Et.setTransformationMethod(PasswordTransformationMethod.getInstance());
				pass1Et.setText(A.startPassword);
				pass2Et.setText(A.startPassword);
				ll.findViewById(R.id.cat_login_line).setVisibility(View.GONE);
				((TextView)ll.findViewById(R.id.TextView01)).setText(selfPref.getString(R.string.password_input1));
				((TextView)ll.findViewById(R.id.TextView02)).setText(selfPref.getString(R.string.password_input2));
				final Activity act = selfPref;
				// The dialog cannot be cancelled, so one of the two buttons always decides the
				// state of the box.
				new MyDialog.Builder(selfPref).setTitle(selfPref.getString(R.string.password_protect)).setView(ll).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						String pass1 = pass1Et.getText().toString();
						String pass2 = pass2Et.getText().toString();
						// Matching non-empty entries are saved at once; matching empty entries
						// just uncheck the box; a mismatch shows an alert and unchecks it.
						if (pass1.equals(pass2)){
							if (pass1.equals("")==false){
								A.startPassword = pass1;
								A.needPasswordProtect = true;
								A.SaveOptions(act);
								T.showAlertText(act, act.getString(R.string.password_ok));
							}else
								c.setChecked(false);
						}else{
							T.showAlertText(act, act.getString(R.string.password_notpair));
							c.setChecked(false);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// Cancel turns protection off in A but does not save; the next SaveOptions
					// call stores it.
					public void onClick(DialogInterface arg0, int arg1) {
						A.needPasswordProtect = false;
						c.setChecked(false);
					}}).show();
			}
		}
	};

	/**
	 * Each row is matched with its own if, not else-if, so the order of checks does not matter; a
	 * view matches at most one branch.
	 */
	public void onClick(View v) {
		if (v.getId()==R.id.pmSetBar)
			new PrefStatusSetting(selfPref.getContext()).show();
		
		if (v.getId()==R.id.pmSetIndent){
			// Offers indent lengths 0 to 4, with the current one marked by a prefix; for
			// indentLength 2 only the third item carries the marker.
			String[] items = new String[5];
			for(int i = 0; i<items.length; i++){
				items[i] = (i==A.indentLength ? "\u25cb " : "")+i;
			}			
			
			new MyDialog.Builder(getContext())
			.setTitle(res.getString(R.string.indent_length))
			.setAnchor(selfPref.getWindow().getDecorView())
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The chosen length is written to A at once; saveOptions has no field for it,
					// but its A.SaveOptions call stores it with the rest.
					A.indentLength = which;
				}
			}).show();		
		}			
		
		if (v.getId()==R.id.pmSetRemaining) {
			LinearLayout lay = new LinearLayout(getContext());
			lay.setPadding(A.d(8), A.d(16), A.d(16), A.d(16));
			final CheckBox cb=new CheckBox(getContext());
			lay.addView(cb);
			cb.setText(R.string.remaining_time_in_statusbar);
			// remaingTimeInStatusBar is spelled as the field in A is; it changes only on OK.
			cb.setChecked(A.remaingTimeInStatusBar);
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.show_remaining_time)
			.setView(lay)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.remaingTimeInStatusBar=cb.isChecked();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}
		
		if (v.getId()==R.id.pmSetSound){
			String s = selfPref.getContext().getString(R.string.page_sound);
			// Item 3 is the custom sound file: it shows the file name if A.pageSoundFile exists,
			// otherwise a label that invites picking one.
			String s3 = T.isFile(A.pageSoundFile) ? T.getFilename(A.pageSoundFile) : getContext().getString(R.string.sound_file)+"...";
			final String[] items={s+" 1",s+" 2",s+" 3",s3};
			// The index in force on open is kept so that Cancel and the back key can put it back
			// after the user has tried other sounds.
			final int pre_sound = A.pageSoundIndex;
			new AlertDialog.Builder(selfPref.getContext())
			.setTitle(R.string.page_sound)
			.setSingleChoiceItems(items, pre_sound,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){	
					// Picking item 3 with no file goes to the file picker, which sets the index to
					// 3 itself; any other pick is applied and played at once as a preview.
					if (which==3 && T.isFile(A.pageSoundFile)==false)
						selectSoundFile();
					else {
						A.pageSoundIndex=which;
						A.playPageSound(selfPref.getContext());
					}
				}
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.playSound(null,null);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				// Cancel and back both restore the index kept in pre_sound.
				public void onClick(DialogInterface dialog, int which) {
					A.pageSoundIndex=pre_sound;
					A.playSound(null,null);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					A.pageSoundIndex=pre_sound;
					A.playSound(null,null);
				}							
			}).setNeutralButton(R.string.sound_file, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.playSound(null,null);
					selectSoundFile();
				}
			}).show();
		}
		
		if (v.getId()==R.id.pmSetDropbox){
			// Type 2 selects the Dropbox path of showCloudOptions and 4 the Google Drive path;
			// false means the dialog is not opened from the main screen.
			showCloudOptions(getContext(), 2, false);
		}
		
		if (v.getId()==R.id.pmSetGdrive){
			showCloudOptions(getContext(), 4, false);
		}
		
		if (v.getId()==R.id.pmSet2Page){
			LinearLayout lay = new LinearLayout(getContext());
			lay.setPadding(A.d(8), A.d(16), A.d(16), A.d(16));
			final CheckBox cb=new CheckBox(getContext());
			lay.addView(cb);
			cb.setText(R.string.dual_page_with_book_style);
			cb.setChecked(A.pageStyle2PageMode);
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.landscape_2_page)
			.setView(lay)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.pageStyle2PageMode=cb.isChecked();
					// Setting bookBackgroundStyle to -1 before setBookStyleBackground makes the
					// reader apply the background again for the new two-page setting.
					ActivityTxt.selfPref.bookBackgroundStyle=-1;
					ActivityTxt.selfPref.setBookStyleBackground();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();			
		}
		
		if (v.getId()==R.id.pmImmersive){
			LinearLayout lay = new LinearLayout(getContext());
			lay.setPadding(A.d(8), A.d(16), A.d(16), A.d(16));
			final CheckBox cb=new CheckBox(getContext());
			lay.addView(cb);
			cb.setText(R.string.immersive_full_screen);
			cb.setChecked(A.immersive_fullscreen);
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.full_screen_mode)
			.setView(lay)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.immersive_fullscreen=cb.isChecked();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();			
		}
		
		if (v.getId()==R.id.pmSetTilt){
			// false means the options are only edited here, without starting the tilt sensor.
			setTiltOptions(false);
		}
		
		if (v.getId()==R.id.pmSetFling){
			final LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.edge_options, null);
			final Spinner sp = ((Spinner)ll.findViewById(R.id.Spinner01));
			// The flip animation names come from PrefVisual, and the stored value is their
			// position in that list.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, PrefVisual.getNewFlipAnimations());
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp.setAdapter(adapter);		
			sp.setSelection(A.hori_fling_animation);
			A.setSpinnerListStyle(ll);
			((TextView)ll.findViewById(R.id.TextView01)).setText(R.string.flip_animation);
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.allow_scroll_horizontally)
			.setView(ll)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.hori_fling_animation=sp.getSelectedItemPosition();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}
		
		if (v.getId() == R.id.pmSetTTS){
			// TTS options need the reader activity, so they are opened on ActivityTxt.selfPref.
			T.openTtsOptions(ActivityTxt.selfPref);
		}
		
		if (v.getId() == R.id.pmSetRemind1){
			final View view = (LinearLayout) LayoutInflater.from(selfPref.getContext()).inflate(R.layout.remind1, null);
			((EditText)view.findViewById(R.id.pmRemind1Time)).setText(""+A.remind1Time);
			((EditText)view.findViewById(R.id.pmRemind1Text)).setText(A.remind1Text);
			new MyDialog.Builder(getContext()).setTitle(getContext().getString(R.string.remindlabel)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.remind1Text=((EditText)view.findViewById(R.id.pmRemind1Text)).getText().toString();
					// A reminder time that is not a number is ignored, so A.remind1Time keeps its
					// old value while the new text is still saved.
					try {A.remind1Time = Integer.valueOf(((EditText)view.findViewById(R.id.pmRemind1Time)).getText().toString());}catch(Exception e){}
				}
			}).show();				
		}
		
		if (v.getId() == R.id.pmSetRemind2){
			// The time field shows hour and minute with the minute formatted by T.getMinuteTag.
			final View view = (LinearLayout) LayoutInflater.from(selfPref.getContext()).inflate(R.layout.remind2, null);
			((EditText)view.findViewById(R.id.pmRemind2Time)).setText((A.remind2TimeHour)+":"+(T.getMinuteTag(A.remind2TimeMinute)));
			((EditText)view.findViewById(R.id.pmRemind2Text)).setText(A.remind2Text);
			
			// Tapping the time field opens a 24-hour picker whose result goes into A straight
			// away, so a picked time stays even if the outer dialog is then closed without OK.
			view.findViewById(R.id.pmRemind2Time).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener(){
						public void onTimeSet(TimePicker arg0, int h, int m) {
							A.remind2TimeHour=h;
							A.remind2TimeMinute=m;
							((EditText)view.findViewById(R.id.pmRemind2Time)).setText((A.remind2TimeHour)+":"+(T.getMinuteTag(A.remind2TimeMinute)));
						}
					}, A.remind2TimeHour, A.remind2TimeMinute, true).show();
				}
			});

			new MyDialog.Builder(getContext()).setTitle(getContext().getString(R.string.remind_me_at_time)).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the reminder text depends on OK.
					A.remind2Text=((EditText)view.findViewById(R.id.pmRemind2Text)).getText().toString();
				}
			}).show();				
		}		
		
		if (v.getId() == R.id.pmSpeakMore){
			// Shows or hides the extra speech settings.
			if (speakMoreLay.getVisibility()==View.VISIBLE)
				speakMoreLay.setVisibility(View.GONE);
			else
				speakMoreLay.setVisibility(View.VISIBLE);
		}
		
		if (v.getId() == R.id.pmSetFontSize){
			final LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.edge_options, null);
			final Spinner sp = ((Spinner)ll.findViewById(R.id.Spinner01));
			// The spinner keeps the entries defined in the edge_options layout, and only its
			// position is stored.
			sp.setSelection(A.fontsize_edge);
			A.setSpinnerListStyle(ll);
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.font_size)
			.setView(ll)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.fontsize_edge=sp.getSelectedItemPosition();
				}
			}).show();
		}		
		
		if (v.getId() == R.id.pmSetCSS){
			// Same chooser that checking "disable CSS" opens.
			do_SetCSS();
		}
		
		if (v.getId() == R.id.pmSetFont){
			final TextView tv = new TextView(res);
			tv.setPadding(A.d(6), A.d(10), A.d(6), A.d(6));
			tv.setTextSize(18);
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundResource(R.drawable.textfield_activated_holo_dark);
			tv.setText(A.outerFontsFolder);
			// Picking a folder writes A.outerFontsFolder at once; the outer dialog's OK only
			// closes it.
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					PrefFolderSelector d = new PrefFolderSelector(res, res.getString(R.string.font_folder), A.outerFontsFolder, new PrefFolderSelector.OnGetFolder(){
						public void onGetFolder(String folder){
							tv.setText(folder);
							A.outerFontsFolder=folder;
						}
					});
					d.show();					
				}
			});
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.font_folder)
			.setView(tv)
			.setPositiveButton(android.R.string.ok, null).show();
		}
		
		if (v.getId() == R.id.pmSetScreenAwake){
			// Six choices; index 5, the unlimited one, is stored as 100 when confirmed.
			final String[] items={
					"+1 "+getContext().getString(R.string.tts_stop_time2),
					"+2 "+getContext().getString(R.string.tts_stop_time2),
					"+5 "+getContext().getString(R.string.tts_stop_time2),
					"+10 "+getContext().getString(R.string.tts_stop_time2),
					"+30 "+getContext().getString(R.string.tts_stop_time2),
					"+\u221e "+getContext().getString(R.string.tts_stop_time2)
			};
			// Maps the stored value back to a list index; any value other than 1, 2, 5, 10 or 30
			// shows index 5, so 7 or 100 both select the last item.
			int i=5;
			if (A.screenAwakeExtend==1) i=0;
			else if (A.screenAwakeExtend==2) i=1;
			else if (A.screenAwakeExtend==5) i=2;
			else if (A.screenAwakeExtend==10) i=3;
			else if (A.screenAwakeExtend==30) i=4;
						
			new AlertDialog.Builder(selfPref.getContext())
			.setTitle(R.string.keep_screen_awake)
			.setSingleChoiceItems(items, i,  null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ListView lv = ((AlertDialog)dialog).getListView();
					// The choice is read from the list on OK, since the single-choice listener is
					// null; -1 means nothing was selected and nothing changes.
					int i=lv.getCheckedItemPosition();
					A.log("selected:"+i);
					if (i>=0){
						A.screenAwakeExtend=100;
						if (i==0) A.screenAwakeExtend=1;
						else if (i==1) A.screenAwakeExtend=2;
						else if (i==2) A.screenAwakeExtend=5;
						else if (i==3) A.screenAwakeExtend=10;
						else if (i==4) A.screenAwakeExtend=30;
						// Also turns on keep-screen-awake and checks its box, so the saveOptions
						// run on dismiss does not switch it off again.
						A.keepScreenAwake=true;
						((CheckBox)root.findViewById(R.id.pmKeepScreenAwake)).setChecked(true);
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}		
		
		if (v.getId()==R.id.pmSetLed){
			final LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.led_options, null);
			final Spinner sp = ((Spinner)ll.findViewById(R.id.Spinner01));
			sp.setSelection(A.brightness_edge);
			final CheckBox cb1 = ((CheckBox)ll.findViewById(R.id.CheckBox01));
			final CheckBox cb2 = ((CheckBox)ll.findViewById(R.id.CheckBox02));
			final CheckBox brightAutoCheck = ((CheckBox)ll.findViewById(R.id.autoCheck));
			final EditText et1 = ((EditText)ll.findViewById(R.id.EditText01));
			final SeekBar sb1 = ((SeekBar)ll.findViewById(R.id.screenBrightness));
			// A brightness value of -100 is what this dialog stores while the auto box is checked.
			brightAutoCheck.setChecked(A.brightnessValue==-100);
			brightAutoCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						A.brightnessValue=-100;
						ActivityTxt.selfPref.setScreenBrightness(-100, false);
					}else 
						ActivityTxt.selfPref.setScreenBrightness(sb1.getProgress()+1, true);
				}
			});
			cb1.setChecked(A.adjustLed);
			cb2.setChecked(A.adjustNightLed);
			et1.setText(A.disableLedValue+"%");
			// The slider is 0-based and brightness 1-based: brightness 30 gives progress 29; when
			// no positive brightness is stored the slider starts at 50.
			sb1.setProgress(A.brightnessValue>0?A.brightnessValue-1 : 50);
			sb1.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				// When a drag ends, the LED threshold field is parsed without its % sign and
				// clamped to 0..100, so "120%" becomes 100 and is written back as "100%"; text
				// that is not a number is skipped and the LEDs are refreshed anyway.
				public void onStopTrackingTouch(SeekBar seekBar) {
					try {
						String s = et1.getText().toString().replace("%", "");
						int p = Integer.valueOf(s);
						if (p<0) p=0;
						if (p>100) p=100;
						if (A.disableLedValue!=p) {
							A.disableLedValue=p;
							et1.setText(A.disableLedValue+"%");
						}
					}catch(Exception e) {}
					ActivityTxt.selfPref.setLeds();
				}
				public void onStartTrackingTouch(SeekBar seekBar) {					
				}
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags change brightness, and a drag also unchecks auto, since a
					// manual value replaces it.
					if (fromUser) {
						A.adjustLed = cb1.isChecked();
						A.adjustNightLed = cb2.isChecked();
						ActivityTxt.selfPref.setScreenBrightness(progress+1, true);
						brightAutoCheck.setChecked(false);
					}
				}
			});
			A.setSpinnerListStyle(ll);
			
			new MyDialog.Builder(getContext())
			.setTitle(R.string.brightness)
			.setView(ll)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// On OK the threshold is parsed and clamped the same way; if it changed, the
				// slider's brightness is applied again before the LEDs are refreshed.
				public void onClick(DialogInterface dialog, int which) {
					try {
						A.brightness_edge=sp.getSelectedItemPosition();
						A.adjustLed = cb1.isChecked();
						A.adjustNightLed = cb2.isChecked();
						String s = et1.getText().toString().replace("%", "");
						int p = Integer.valueOf(s);
						if (p<0) p=0;
						if (p>100) p=100;
						if (A.disableLedValue!=p) {
							A.disableLedValue=p;
							ActivityTxt.selfPref.setScreenBrightness(sb1.getProgress()+1, true);
						}
						ActivityTxt.selfPref.setLeds();						
					}catch(Exception e) {}
				}
			}).show();				
		}
		
		if (v == bottomBarTv) {
			A.customizeBottomIcons(ActivityTxt.selfPref, false);
		}
		
		// Dictionary setup runs only when the reader activity exists.
		if (v == dictTv && !T.isNull(ActivityTxt.selfPref)) {
			ActivityTxt.selfPref.customizeDict(res, false);
		}

		// cancel ends in dismiss, so the options are saved on exit too.
		if (v == this.phExit)
			this.cancel();

		// This dialog is closed and saved before the visual or control settings of the reader
		// open.
		if (v == visualSettingsButton){
			this.cancel();
			ActivityTxt.selfPref.showVisualOptions();
		}
		if (v == controlSettingsButton){
			this.cancel();
			ActivityTxt.selfPref.showControlOptions();
		}
		
		if (v == backupB) {
			// Saving first writes the current widget values to storage so that the zip holds them.
			saveOptions();
			doBackup(selfPref);
		}
		
		if (v == restoreB){
			doRestore(selfPref);
		}
		
		if (v == tts_filter){
			// OK saves the edited list to A and to the filter file; Cancel drops the edits by
			// clearing A.ttsFilters and loading it again; the back key saves like OK.
			filterDlg = new AlertDialog.Builder(getContext());
			filterDlg.setTitle(getContext().getString(R.string.tts_filter))
			.setView(createTtsFiltersView())
			.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveFilterList();
					A.saveTTSFilterToFile(null);
				}
			}).setNegativeButton(android.R.string.cancel,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.ttsFilters=null;
					A.initTTSFilters();
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					A.log("tts filter cancelled");
					saveFilterList();
					A.saveTTSFilterToFile(null);
				}				
			}).show();
		}
		
		if (v == debugTv){
			// Picks the settings file from one of two fixed paths: whichever exists, or the newer
			// one when both do.
			File file=null, file1 = new File("/sdcard/books/moonreader/attachments/settings.txt"), file2=new File("/sdcard/settings.txt");
			if (file1.isFile() && !file2.isFile()) file = file1;
			else if (!file1.isFile() && file2.isFile()) file = file2;
			else if (file1.isFile() && file2.isFile()) {
				if (file1.lastModified()>file2.lastModified()) file = file1;
				else file = file2;
			}
			if (file!=null) {
				T.showToastText(getContext(), "Load settings file: "+file.getAbsolutePath());
				// The chosen file overwrites options1002.xml and the process ends at once.
				T.copyFile(file.getAbsolutePath(), A.xml_files_folder+"/options1002.xml",true);				
				System.exit(0);
			}
		}
		
		if (v == fb2Tv) {
			View lay = LayoutInflater.from(getContext()).inflate(R.layout.pref_edit_fb2_css, null);
			final EditText et = (EditText) lay.findViewById(R.id.cssEt);
			String css_text=T.getFileText(A.xml_files_folder+"/_fb2.css");
			et.setText(css_text);
			// The hash of the text as loaded is kept in the tag, so OK writes the file and
			// restarts the reader only when the text has changed.
			et.setTag(css_text.hashCode());
			
			lay.findViewById(R.id.selectB).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					et.selectAll();
				}
			});
			
			lay.findViewById(R.id.copyB).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Negative selection ends are clamped to 0, and nothing is copied unless the
					// selection is not empty.
					int start = Math.max(et.getSelectionStart(), 0);
			        int end = Math.max(et.getSelectionEnd(), 0);
			        if (start<end) {
				        try {
				        	String s = et.getText().subSequence(start, end).toString();
				        	ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			        		clipboard.setText(s);
			        		T.showToastText(getContext(), getContext().getString(R.string.copy_to_clipboard), Toast.LENGTH_SHORT);
				        }catch(Exception e) { 
				        	A.error(e);
				        }
			        }
				}
			});
			
			lay.findViewById(R.id.pasteB).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					CharSequence s = clipboard.getText();
					if (!T.isNull(s)) {
			            int start = Math.max(et.getSelectionStart(),0);
			            int end = Math.max(et.getSelectionEnd(),0);
			            // Pasted text replaces the selection; min and max order the ends, so a
			            // selection made backwards works, and with no selection the text is
			            // inserted at the cursor.
			            et.getText().replace(Math.min(start, end), Math.max(start, end),
			                    s, 0, s.length());
					}
				}
			});
			
			new MyDialog.Builder(getContext()).setTitle("FB2 CSS").setView(lay)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String css_text=et.getText().toString();
					if (css_text.hashCode()!=(Integer)et.getTag()) {
						T.saveFileText(A.xml_files_folder+"/_fb2.css", css_text);
						saveOptions();
						// Saves the options first, then restarts the reader so the new stylesheet
						// is used.
						ActivityTxt.selfPref.restartReaderToTxt();
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).show();			
		}		
	}

	/**
	 * Opens the picker at the current sound file's folder, falling back to /sdcard and then to the
	 * root when that folder is missing.
	 */
	protected void selectSoundFile() {
		String folder = T.getFilePath(A.pageSoundFile);
		if (!T.isFolder(folder)) folder="/sdcard";
		if (!T.isFolder(folder)) folder="/";
		new PrefFolderSelector(getContext(), getContext().getString(R.string.sound_file), folder, new PrefFolderSelector.OnGetFolder(){
			public void onGetFolder(String soundFile) {
				// A picked file becomes sound 3 and is played once.
				A.pageSoundIndex=3;
				A.pageSoundFile=soundFile;
				A.playSound(null, null);
			}
		}, true).show();
	}
	
	/**
	 * Edits the tilt page-turn options on the reader activity and does nothing when it does not
	 * exist. With action true, OK also starts the sensor and No turns tilt paging off.
	 */
	public static void setTiltOptions(final boolean action) {
		final ActivityTxt act = ActivityTxt.selfPref;
		if (act!=null) {
			View lay = LayoutInflater.from(act).inflate(R.layout.tilt_options, null);
			A.setSpinnerListStyle((ViewGroup)lay);
			final CheckBox cb=(CheckBox)lay.findViewById(R.id.ofNeverAskAgain);
			cb.setChecked(A.askForTiltAction);
			final SeekBar sb1 = (SeekBar)lay.findViewById(R.id.forwardSb);
			final SeekBar sb2 = (SeekBar)lay.findViewById(R.id.backwordSb);
			final Spinner sp1 = (Spinner)lay.findViewById(R.id.forwardSp);
			final Spinner sp2 = (Spinner)lay.findViewById(R.id.backwordSp);
			
			// Three spinner entries taken from the controls array at indexes 1, 0 and 15;
			// tilt_forward and tilt_backward store positions in this three-item list.
			String[] items = new String[]{
					A.getStringArrayItem(R.array.controls,1),
					A.getStringArrayItem(R.array.controls,0),
					A.getStringArrayItem(R.array.controls,15)
			};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp1.setAdapter(adapter);		
			sp2.setAdapter(adapter);
			sp1.setSelection(A.tilt_forward);
			sp2.setSelection(A.tilt_backward);
			sb1.setMax(40);
			sb2.setMax(40);
			// The slider runs the inverse of sensitivity on 0..40: sensitivity 2.0 gives 43 - 20 =
			// 23, and OK turns 23 back into 4.3 - 2.3 = 2.0, so the range is 0.3 to 4.3.
			sb1.setProgress((int) (4.3f*10-(A.tilt_forward_sensitive*10)));
			sb2.setProgress((int) (4.3f*10-(A.tilt_backward_sensitive*10)));
			
			new MyDialog.Builder(act).setTitle(R.string.tilt_turn_page).setView(lay).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					A.askForTiltAction=cb.isChecked();
					A.tilt_forward_sensitive = 4.3f-(sb1.getProgress()/10f);
					A.tilt_backward_sensitive = 4.3f-(sb2.getProgress()/10f);
					A.tilt_forward =sp1.getSelectedItemPosition();
					A.tilt_backward = sp2.getSelectedItemPosition();
					if (action) {
						act.registerShakeSensor();
						// The listener can be null after registration, hence the check before
						// setting its flag.
						if (act.shakeSensorLisener!=null)
							act.shakeSensorLisener.tilt_turn_page=true;
					}
				}
			}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (action) {
						// Here askForTiltAction is set to the opposite of the box, whereas OK
						// copies the box as it is.
						A.askForTiltAction=!cb.isChecked();
						A.tilt_turn_page=false;				
					}
				}
			}).show();
		}
	}

	/**
	 * Builder for the TTS filter dialog, kept from onClick.
	 */
	AlertDialog.Builder filterDlg;
	/**
	 * Builds the filter editor: one row for each entry of A.ttsFilters, whose tag holds its index,
	 * plus a trailing add row whose tag equals the list size, followed by the regex option and the
	 * import and export links.
	 */
	private View createTtsFiltersView(){
		// Makes sure A.ttsFilters is loaded before the rows are built from it.
		A.initTTSFilters();
		LinearLayout base = new LinearLayout(getContext());
		base.setPadding(A.d(10), A.d(10), A.d(6), A.d(6));
		base.setOrientation(LinearLayout.VERTICAL);
		
		filterLay = new LinearLayout(getContext());
		filterLay.setOrientation(LinearLayout.VERTICAL);
		
		CheckBox cb = new CheckBox(getContext());
		cb.setText(R.string.use_regular_expression);
		cb.setChecked(A.tts_filter_with_regular_expression);
		cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				A.tts_filter_with_regular_expression=isChecked;
			}
		});
		
		LinearLayout importLay = new LinearLayout(getContext());
		TextView tv1 = new TextView(getContext());
		TextView tv2 = new TextView(getContext());
		tv1.setPadding(A.d(6), A.d(4), A.d(6), A.d(0));
		tv2.setPadding(A.d(6), A.d(4), A.d(6), A.d(0));
		tv1.setBackgroundResource(R.drawable.my_list_selector);
		tv2.setBackgroundResource(R.drawable.my_list_selector);
		tv1.setTextSize(14);
		tv2.setTextSize(14);
		tv1.setTextColor(0xff6060e4);
		tv2.setTextColor(0xff6060e4);
		tv1.getPaint().setUnderlineText(true);
		tv2.getPaint().setUnderlineText(true);
		tv1.setText(getContext().getString(R.string.import_ebooks));
		tv2.setText(getContext().getString(R.string.export));
		importLay.setOrientation(LinearLayout.HORIZONTAL);
		importLay.addView(tv1);
		importLay.addView(tv2);
		tv1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final EditText et2 = new EditText(getContext());
				// The import path defaults to a .ttsfilter file beside the last opened book, or
				// under /sdcard when that file does not exist.
				String filename = T.getFilePath(A.lastFile)+"/"+T.getOnlyFilename(A.lastFile)+".ttsfilter";
				if (!T.isFile(filename))
					filename="/sdcard/"+T.getOnlyFilename(A.lastFile)+".ttsfilter";
				et2.setText(filename);
				new MyDialog.Builder(getContext()).setTitle(R.string.import_ebooks).setView(et2)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String filterFile=et2.getText().toString();
						if (T.isFile(filterFile)) {
							String allText=T.getFileText(filterFile);
							if (allText!=null) {
								// Reads line by line; each line holds the original and the
								// replacement split by "#->#", so "abc#->#xyz" adds abc to xyz,
								// while a line with no separator or with it at the start is
								// skipped.
								while (true) {
									int n=allText.indexOf("\n");
									if (n==-1) break;
									String s = allText.substring(0,n);
									allText=allText.substring(n+1);
									int i = s.indexOf("#->#");
									if (i>0) {
										A.ttsFilters.add(new A.TTS_Filter_Item(s.substring(0, i), s.substring(i+4)));
										
							    		// Each imported entry turns the current add row into an
							    		// item row with index size-1, then appends a new add row
							    		// tagged with the new size.
							    		View item = filterLay.getChildAt(filterLay.getChildCount()-1);
							    		item.setTag(A.ttsFilters.size()-1);
							    		setFilterItemProperties(item);
							    		View last = LayoutInflater.from(getContext()).inflate(R.layout.tts_filter, null);
							    		last.setTag(A.ttsFilters.size());
										setFilterItemProperties(last);
										filterLay.addView(last, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									}
								}
							}
						}else
							T.showAlertText(getContext(), getContext().getString(R.string.error), "\""+filterFile+"\" "+getContext().getString(R.string.not_exists));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
		tv2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				final EditText et = new EditText(getContext());
				et.setText("/sdcard/"+T.getOnlyFilename(A.lastFile)+".ttsfilter");
				new MyDialog.Builder(getContext()).setTitle(R.string.export).setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String filename = et.getText().toString();
						// The on-screen rows are copied into A first so the export writes what is
						// shown.
						saveFilterList();
						if (A.saveTTSFilterToFile(filename))
							T.showToastText(getContext(), getContext().getString(R.string.export_success)+"\n"+filename, Toast.LENGTH_LONG);
						else
							T.showToastText(getContext(), getContext().getString(R.string.export_failed), Toast.LENGTH_LONG);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
		
		// Runs up to and including size, so the last row, with index equal to the size, is the add
		// row.
		for(int i=0; i<=A.ttsFilters.size(); i++) {
			final View item = LayoutInflater.from(getContext()).inflate(R.layout.tts_filter, null);
			item.setTag(i);
			setFilterItemProperties(item);
			filterLay.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
		
		ScrollView sv = new ScrollView(getContext());
		// The rows scroll inside a weighted area above a one-pixel divider, the regex box and the
		// links.
		sv.addView(filterLay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp1.weight=5;
		base.addView(sv, lp1);
		LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.topMargin=lp2.bottomMargin=A.d(10);
		lp2.height=1;
		View lineV = new View(getContext());
		lineV.setBackgroundColor(0x55555555);
		base.addView(lineV, lp2);
		base.addView(cb);
		base.addView(importLay);
		// Below API 11 the night text colours are forced onto the view.
		if (Build.VERSION.SDK_INT<11)
			A.forceNightTextColors(base);
		return base;
	}
	
	/**
	 * Holds the filter rows; saveFilterList reads it and is a no-op while it is null.
	 */
	LinearLayout filterLay;
	/**
	 * Handles the plus or minus button of a row; the button's tag is the row view and the row's
	 * tag is its index.
	 */
	View.OnClickListener onFilterItemClick=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			View item = (View) v.getTag();
			int position = (Integer) item.getTag();
			// An index at or past the list size means the add row: an empty entry is appended,
			// this row becomes an item row, and a new add row goes at the end.
			if (position>=A.ttsFilters.size()) {
	    		A.ttsFilters.add(new A.TTS_Filter_Item("",""));
	    		item.setTag(A.ttsFilters.size()-1);
				setFilterItemProperties(item);
	    		View newItem = LayoutInflater.from(getContext()).inflate(R.layout.tts_filter, null);
	    		newItem.setTag(A.ttsFilters.size());
				setFilterItemProperties(newItem);
				filterLay.addView(newItem, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);				
			}else {
				// Removing a row and then rebuilding A.ttsFilters from the rows left also
				// renumbers the row tags so later clicks use the right index.
				filterLay.removeView(item);
				saveFilterList();
			}
		}
	};	
	
	/**
	 * Sets a row from its tag index: item rows show the entry's texts and a remove icon; the add
	 * row hides its fields with INVISIBLE, keeping their space, and shows an add icon.
	 */
	private void setFilterItemProperties(View item) {
		int i = (Integer) item.getTag();
		EditText et1 = (EditText) item.findViewById(R.id.editText1);
		EditText et2 = (EditText) item.findViewById(R.id.editText2);
		View splitter = item.findViewById(R.id.arrow);
		ImageButton ib = (ImageButton) item.findViewById(R.id.imageButton1);
		ib.setTag(item);
		ib.setOnClickListener(onFilterItemClick);
		et1.setText(i<A.ttsFilters.size()? A.ttsFilters.get(i).original : "");
		et2.setText(i<A.ttsFilters.size()? A.ttsFilters.get(i).replaceWith : "");
		int visibility=i==A.ttsFilters.size()?View.INVISIBLE:View.VISIBLE;
		et1.setVisibility(visibility);
		et2.setVisibility(visibility);
		splitter.setVisibility(visibility);
		ib.setImageResource(i==A.ttsFilters.size() ? R.drawable.add2:R.drawable.remove2);
	}
	
	/**
	 * Rebuilds A.ttsFilters from the text fields of every row except the last, which is the add
	 * row, and tags each row with its new index; edits reach the list only when this runs.
	 */
	private void saveFilterList(){
		if (filterLay!=null) {
			A.ttsFilters = new ArrayList<A.TTS_Filter_Item>();
			for (int i=0; i<filterLay.getChildCount()-1; i++) {
				View item = filterLay.getChildAt(i);
				item.setTag(i);
				String original = ((EditText)item.findViewById(R.id.editText1)).getText().toString();
				String replaceWith = ((EditText)item.findViewById(R.id.editText2)).getText().toString();
				A.ttsFilters.add(new A.TTS_Filter_Item(original, replaceWith));
			}
		}
	}	
	
	/**
	 * Shows a multi-choice list of the CSS parts to ignore; the eight booleans in A follow the
	 * list order, from font style at 0 to others at 7.
	 */
	private void do_SetCSS() {
		String[] styles=res.getResources().getStringArray(R.array.disable_css_styles);
		String[] _items = new String[styles.length+1];
		for(int i=0;i<styles.length;i++)
			_items[i]=styles[i];
		_items[7]=res.getString(R.string.disable_css_others);
		
		final String[] items = _items;			
		boolean[] checked = new boolean[items.length];
		checked[0]=A.cssFontStyle;
		checked[1]=A.cssFontSize;
		checked[2]=A.cssFontColor;
		checked[3]=A.cssAlignment;
		checked[4]=A.cssJustify;
		checked[5]=A.cssIndent;
		checked[6]=A.cssLineSpace;
		checked[7]=A.cssOthers;
		
		// Clicks only change this array; A is written on OK, so Cancel leaves every flag as it
		// was.
		final boolean[] sel = checked;
		new AlertDialog.Builder(selfPref.getContext())
		.setTitle(res.getString(R.string.disable_css))
		.setMultiChoiceItems(items, checked, new OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				sel[which]=isChecked;
			}
		})
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				A.cssFontStyle=sel[0];
				A.cssFontSize=sel[1];
				A.cssFontColor=sel[2];
				A.cssAlignment=sel[3];
				A.cssJustify=sel[4];
				A.cssIndent=sel[5];
				A.cssLineSpace=sel[6];
				A.cssOthers=sel[7];
				
				// The master disableCSS flag is on when any part is on, and the checkbox follows
				// it.
				A.disableCSS=A.cssFontStyle || A.cssFontColor || A.cssFontSize
						|| A.cssAlignment || A.cssJustify|| A.cssIndent|| A.cssLineSpace|| A.cssOthers;
				((CheckBox)root.findViewById(R.id.disableCSS)).setChecked(A.disableCSS);
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}
	
	public static void doRestore(Dialog selfPref){
		// Restore is always started from the local backup folder here.
		restoreProc(selfPref, 0);
	}

	/**
	 * Labels in the order of fromWhich: 0 local card, 1 Dropbox, 2 Google Drive.
	 */
	private static CharSequence[] getBackupMethods(){
		String[] items=new String[]{"SdCard","Dropbox","Gdrive"};
		return items;
	}

	/**
	 * First restore step: lists the backups in the chosen place and passes them to
	 * restoreProc_second. The local listing runs on the calling thread; cloud listings run on a
	 * new thread and come back through the Handler.
	 */
	private static void restoreProc(final Dialog selfPref, final int fromWhich){
		// fromWhich 0 maps to cloud type 0 for local, 1 to 2 for Dropbox, and any other value to 4
		// for Google Drive.
		int cloudType = 0;
		if (fromWhich==0) cloudType = 0;
		else if (fromWhich==1) cloudType = 2;
		else cloudType = 4;
		final ArrayList<String> backupList=new ArrayList<String>();
		final int fcloudType = cloudType;
		// Created on the calling thread so that its messages run there: what 0 shows msg.obj as an
		// alert, and what 1 opens the selection step with the filled backupList.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==0)
					T.showAlertText(selfPref.getContext(), (String)msg.obj);
				if (msg.what==1)
					restoreProc_second(selfPref, fromWhich, backupList);
			}
		};
		if (fcloudType==0){
			ArrayList<String> files = T.getFolderFileList(A.backup_folder, false, true, false, false);
			for(String filename:files){
				// Only .mrpro and .mrstd files are listed, shown as the bare name plus " (pro)" or
				// " (std)"; restoreProc_second turns the suffix back into the extension.
				if (filename.endsWith(".mrpro")) backupList.add(T.getOnlyFilename(filename)+" (pro)");
				if (filename.endsWith(".mrstd")) backupList.add(T.getOnlyFilename(filename)+" (std)");
			}
			restoreProc_second(selfPref, fromWhich, backupList);
		}else if (validCloud(selfPref, fcloudType)){
			new Thread() {
                public void run() {                       	
					try {
						if (fcloudType==2){
							DropboxAPI<AndroidAuthSession> mApi = A.getDropbox().mApi;
							// Lists the Backup folder under the Dropbox prefix, with at most 500
							// entries asked for.
							DropboxAPI.Entry dir = mApi.metadata(A.getDropboxPrefix()+"/Backup/", 500, null, true, null);
							if (dir.isDir && dir.contents!=null) {
							    for (DropboxAPI.Entry ent: dir.contents) {                                
							        String path=ent.path; 
							        if (path.endsWith(".mrpro")) backupList.add(T.getOnlyFilename(path)+" (pro)");
							        if (path.endsWith(".mrstd")) backupList.add(T.getOnlyFilename(path)+" (std)");
							    }
							}
							handler.sendEmptyMessage(1);
						}else if (fcloudType==4){
							// The Google Drive listing goes through LocalDrive on the signed-in
							// service.
							for (LocalDrive.Item ent: new LocalDrive(A.getGdrive().service).list(A.getGdrivePrefix()+"/Backup/")) {
								if (ent.path.endsWith(".mrpro")) backupList.add(T.getOnlyFilename(ent.path)+" (pro)");
								if (ent.path.endsWith(".mrstd")) backupList.add(T.getOnlyFilename(ent.path)+" (std)");
							}
							handler.sendEmptyMessage(1);
						}
					}catch(Exception e) {
						// Errors are logged in every case.
						A.error(e);
						// a Dropbox "404" (no backup folder yet) is not reported
						if (fcloudType!=2 || e.toString().indexOf("404")==-1)
							handler.sendMessage(handler.obtainMessage(0, selfPref.getContext().getString(R.string.error)+":\n"+A.errorMsg(e)));
					}
                }
			}.start();
		}
	}
	
	/**
	 * Name, then path, of the backup being restored; static because the list click, the OK handler
	 * and the download callbacks all share it. After a cloud download it holds the temp file's
	 * path.
	 */
	public static String selectedBackup;
	/**
	 * Second restore step: shows the backups newest first, and on OK restores a local file
	 * directly or downloads a cloud one to the temp file first.
	 */
	private static void restoreProc_second(final Dialog selfPref, final int fromWhich, ArrayList<String> backupList){
		int cloudType = 0;
		if (fromWhich==0) cloudType = 0;
		else if (fromWhich==1) cloudType = 2;
		else cloudType = 4;
		// Every message this handler gets is shown as an alert, whatever its what value.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				T.showAlertText(selfPref.getContext(), (String)msg.obj);
			}
		};
		// An empty list ends here with an error alert.
		if (backupList.size()==0) {
			handler.sendMessage(handler.obtainMessage(0, selfPref.getContext().getString(R.string.error)+":\n"+selfPref.getContext().getString(R.string.no_backups)));
		}else {			
			sortBackupList(backupList);
			final String[] backups = backupList.toArray(new String[backupList.size()]);
			// Cleared before the list is shown, so OK with no row picked is caught.
			selectedBackup=null;
			String title = selfPref.getContext().getString(R.string.restore);
			if (cloudType==0) title += "("+A.backup_folder+")";
			final int fcloudType = cloudType;
			new AlertDialog.Builder(selfPref.getContext()).setTitle(title).setSingleChoiceItems(backups, -1,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which){
					// Turns the shown label back into a file name: "x (std)" becomes "x.mrstd".
					selectedBackup=backups[which].replace(" (std)", ".mrstd").replace(" (pro)", ".mrpro");
				}				
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Built when the OK listener is created, so it exists before the first click; only
				// the cloud path shows it.
				ProgressDialog progressDlg = new ProgressDialog(selfPref.getContext());
				public void onClick(DialogInterface dialog, int which) {
					if (selectedBackup==null) {
						T.showAlertText(selfPref.getContext(),selfPref.getContext().getString(R.string.nothing_selected));
					}else {
						if (fcloudType==0){
							// A local backup is restored from its full path in the backup folder.
							selectedBackup=A.backup_folder+"/"+selectedBackup;
							restoreProc_final(selfPref, progressDlg, handler);
						}else{
							progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDlg.setMax(100);
							progressDlg.setCancelable(true);
							progressDlg.show();
							// Set to 0 after show; download progress then moves it from 20 to 100.
							progressDlg.setProgress(0);
							new Thread(){
								public void run(){
				                	try{
										if (fcloudType==2){
											A.getDropbox().downloadFile(A.getDropboxPrefix()+"/Backup/"+selectedBackup, new DropboxSync.OnDropBoxDownloaded(){
												public void afterDownload(ByteArrayOutputStream os, String fileRev, String errorMsg) {
													if (progressDlg!=null) progressDlg.dismiss();
													// After the first write selectedBackup equals the
													// temp path, so a further callback does not unpack
													// the file again.
													if (selectedBackup!=null && !selectedBackup.equals(cloudTmpBackupFilename())) {
														if (os!=null){
															selectedBackup=cloudTmpBackupFilename();
															// The downloaded bytes go to cloud.tmp in the backup
															// folder, and the restore then unpacks that file.
															T.inputStream2File(T.Byte2InputStream(os.toByteArray()), selectedBackup);
															restoreProc_final(selfPref, progressDlg, handler);
														}
														// A download error is shown even when some data also
														// came back.
														if (errorMsg!=null)
															handler.sendMessage(handler.obtainMessage(0, errorMsg));
													}
												}
											},new ProgressListener(){
												public void onProgress(long arg0, long arg1) {
													try{
														if (progressDlg!=null)
															progressDlg.setProgress((int) (20+80*arg0/arg1));
													}catch(Exception e) {A.error(e);};
												}
											});
										}else if (fcloudType==4){
											// The Google Drive download has no progress callback,
											// so the bar stays at 0 until it completes.
											A.getGdrive().downloadFile(A.getGdrivePrefix()+"/Backup/"+selectedBackup, false, new GdriveSync.OnGdriveDownloaded(){
												public void afterDownload(ByteArrayOutputStream ba, String gdriveFilename, String gdriveFilenameExt, String fileId) {
													if (progressDlg!=null) progressDlg.dismiss();
													if (selectedBackup!=null && !selectedBackup.equals(cloudTmpBackupFilename())) {
														if (ba!=null){
															selectedBackup=cloudTmpBackupFilename();
															T.inputStream2File(T.Byte2InputStream(ba.toByteArray()), selectedBackup);
															restoreProc_final(selfPref, progressDlg, handler);
														} else handler.sendMessage(handler.obtainMessage(0, selfPref.getContext().getString(R.string.error)+": "+gdriveFilename));
													}
												}
											});
										}
			                		}catch(Exception e) {
			                			A.error(e);
			                			handler.sendMessage(handler.obtainMessage(0, selfPref.getContext().getString(R.string.error)+":\n"+A.errorMsg(e)));
			                		}
								}
							}.start();
						}
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		}		
	}
	
	/**
	 * Last restore step: unpacks selectedBackup into the parent folder of A.appDataPath, then
	 * adjusts the restored options file for this device and ends the process. On failure it posts
	 * restore_failed to the handler.
	 */
	public static void restoreProc_final(final Dialog selfPref, final ProgressDialog progressDlg, final Handler handler){
		// The progress dialog is closed first, since the unzip below does not report progress.
		if (progressDlg!=null) progressDlg.dismiss();
		try {
			A.log("#restorePro_final start");
			MyZip_Java.unZipFile(selectedBackup, T.getFilePath(A.appDataPath),false,new MyZip_Base.ZipDone(){
				public void OnZipDone(boolean success) {
					A.log("#restorePro_final done, success: "+success);
					// A restore started from the shelf dialog sets forceRebootToMain, and one
					// started anywhere else sets forceRebootToTxt.
					boolean fromMain = selfPref instanceof PrefShelf;
					if (success) {
						try {
							// The restored options file is edited as text; the keys that must not
							// come from the other device are overwritten below.
							String s=T.getFileText(A.xml_files_folder+"/options1002.xml");
							s = updateValue(s,"v10", "false", false);
							s = updateValue(s,"forceRebootToTxt", fromMain?"false":"true", false);
							s = updateValue(s,"forceRebootToMain", (!fromMain)?"false":"true", false);
							s = updateValue(s,"inviteProVersion", "false", false);
							s = updateValue(s,"auto_import_time", ""+System.currentTimeMillis(), false);
							s = updateValue(s,"immersive_fullscreen", "true", false);
							s = updateValue(s,"deviceRandomID2", ""+System.currentTimeMillis(), true);
							
							// When the stored screen size differs from this device's width times
							// height, the status and shelf sizes in use now are kept instead of
							// the restored ones.
							if (!sameScreenSize(s)) {
								s = updateValue(s,"statusFontSize", ""+A.statusFontSize, false);
								s = updateValue(s,"statusMargin", ""+A.statusMargin, false);
								s = updateValue(s,"shelfFontSize5", ""+A.shelfFontSize, false);
								s = updateValue(s,"shelfCoverSize6", ""+A.shelfCoverSize, false);
								s = updateValue(s,"netCoverSize5", ""+A.netCoverSize, false);
								s = updateValue(s,"fileCoverSize5", ""+A.fileCoverSize, false);
							}
							
							// Restoring a std backup on a pro install keeps this install's current
							// values for these keys.
							if (A.isProVersion && selectedBackup.indexOf("mrstd")!=-1){
								s = updateValue(s,"mult_touch", A.mult_touch ? "true" : "false", false);
								s = updateValue(s,"needPasswordProtect", A.needPasswordProtect ? "true" : "false", false);
								s = updateValue(s,"doShakePhone", ""+A.doShakePhone, false);
								s = updateValue(s,"doHeadsetKey", ""+A.doHeadsetKey, false);
								s = updateValue(s,"doMediaPlayPause", ""+A.doMediaPlayPause, false);
								s = updateValue(s,"doMediaPlayNext", ""+A.doMediaPlayNext, false);
								s = updateValue(s,"doMediaPlayPrevious", ""+A.doMediaPlayPrevious, false);
							}
							// Restoring a pro backup on a non-pro install forces these keys off or
							// to 15.
							if (!A.isProVersion && selectedBackup.indexOf("mrpro")!=-1){
								s = updateValue(s,"mult_touch", "false", false);
								s = updateValue(s,"needPasswordProtect", "false", false);
								s = updateValue(s,"doShakePhone", "15", false);
								s = updateValue(s,"doHeadsetKey", "15", false);
								s = updateValue(s,"doMediaPlayPause", "15", false);
								s = updateValue(s,"doMediaPlayNext", "15", false);
								s = updateValue(s,"doMediaPlayPrevious", "15", false);
							}

							// If the restored book folder does not exist here, /sdcard/Books is
							// used and the path settings are set up again.
							if (!T.isFolder(getValue(s, "default_book_folder", true))) {
								A.default_book_folder = "/sdcard/Books";
								A.initPathParameters(true);
								s = updateValue(s,"default_book_folder", A.default_book_folder, true);
							}
							
							T.saveFileText(A.xml_files_folder+"/options1002.xml", s);
						}catch(Exception e) {
							// If editing the file failed, the same keys are written through
							// SharedPreferences instead and the options are loaded again from it.
							A.error(e);
							SharedPreferences sp=A.getContext().getSharedPreferences("options1002", Context.MODE_MULTI_PROCESS);
							sp.edit()
							.putBoolean("v10", false)
							.putBoolean("forceRebootToTxt", !fromMain)
							.putBoolean("forceRebootToMain", fromMain)
							.putBoolean("inviteProVersion", false)
							.putLong("auto_import_time", System.currentTimeMillis())
							.putBoolean("immersive_fullscreen", true)
							.putString("deviceRandomID2", ""+System.currentTimeMillis())
							.commit();
							
							// The stored screen size is compared as the product of height and
							// width, as in sameScreenSize, with 0 when it is missing.
							long currentScreensize = A.getScreenHeight2()*A.getScreenWidth2();
							long savedScreensize = sp.getLong("screensize", 0);
							if (currentScreensize!=savedScreensize) {
								sp.edit()
								.putInt("statusFontSize", A.statusFontSize)
								.putInt("statusMargin", A.statusMargin)
								.putInt("shelfFontSize5", A.shelfFontSize)
								.putInt("shelfCoverSize6", A.shelfCoverSize)
								.putInt("netCoverSize5", A.netCoverSize)
								.putInt("fileCoverSize5", A.fileCoverSize)
								.commit();
							}
							
							if (A.isProVersion && selectedBackup.indexOf("mrstd")!=-1){
								sp.edit()
								.putBoolean("mult_touch", A.mult_touch)
								.putBoolean("needPasswordProtect", A.needPasswordProtect)
								.putInt("doShakePhone", A.doShakePhone)
								.putInt("doHeadsetKey", A.doHeadsetKey)
								.putInt("doMediaPlayPause", A.doMediaPlayPause)
								.putInt("doMediaPlayNext", A.doMediaPlayNext)
								.putInt("doMediaPlayPrevious", A.doMediaPlayPrevious)
								.commit();
							}
							if (!A.isProVersion && selectedBackup.indexOf("mrpro")!=-1){
								sp.edit()
								.putBoolean("mult_touch", false)
								.putBoolean("needPasswordProtect", false)
								.putInt("doShakePhone", A.doShakePhone)
								.putInt("doHeadsetKey", 15)
								.putInt("doMediaPlayPause", 15)
								.putInt("doMediaPlayNext", 15)
								.putInt("doMediaPlayPrevious", 15)
								.commit();
							}
							if (!T.isFolder(A.default_book_folder)) {
								A.default_book_folder = "/sdcard/Books";
								A.initPathParameters(true);
								sp.edit().putString("default_book_folder", A.default_book_folder).commit();
							}
							
							A.LoadOptions(A.getContext());
						}
						// Deletes dropbox.xml and prefs.xml from the restored data before the
						// process is ended with System.exit.
						T.deleteFile(A.xml_files_folder+"/dropbox.xml");
						T.deleteFile(A.xml_files_folder+"/prefs.xml");
					    System.exit(0);
					}else{
						if (handler!=null) 
							handler.sendMessage(handler.obtainMessage(0, selfPref.getContext().getString(R.string.restore_failed)));
					}
				}
				// Reads a key's value from the options text; the key is searched with quotes only,
				// without name=. isString takes the text between > and <, otherwise the quoted
				// value after value=; a missing key gives an empty string.
				private String getValue(String s, String key, boolean isString) {
					int i,j;
					i=s.indexOf("\""+key+"\"");
					String value="";
					try {
						if (i>0) {
							if (isString) {
								i=s.indexOf(">", i);
								j=s.indexOf("<", i);
								value=s.substring(i+1, j);
							}else {
								// The 7 skips value=" itself: in value="123" the value starts at
								// the 1.
								i=s.indexOf("value=", i)+7;
								j=s.indexOf("\"", i);
								value=s.substring(i, j);
							}
						}
					} catch (Exception e) {
						A.error(e);
					}
					return value;
				}
				// Compares this device's height times width with the stored screensize; a missing
				// or unreadable value counts as 0, so the sizes are taken as different.
				private boolean sameScreenSize(String s) {
					long currentScreensize = A.getScreenHeight2()*A.getScreenWidth2();
					long savedScreensize=0;
					try {
						savedScreensize = Long.valueOf(getValue(s, "screensize", false));
					} catch (Exception e) {
						A.error(e);
					}
					return currentScreensize==savedScreensize;
				}
				// Replaces a key's value in the options text. For <boolean name="v10" value="true"
				// /> it starts 7 chars past value= and stops at the quote followed by a space,
				// giving value="false". A missing key is left out, except v10, which is inserted
				// before the first <boolean element.
				private String updateValue(String s, String key, String value, boolean isString) {
					int i,j;
					i=s.indexOf("name=\""+key+"\"");
					if (i>0) {
						if (isString) {
							i=s.indexOf(">", i);
							j=s.indexOf("<", i);
							s=s.substring(0,i+1)+value+s.substring(j);
						}else {
							i=s.indexOf("value=", i)+7;
							j=s.indexOf("\" ", i);
							s=s.substring(0,i)+value+s.substring(j);
						}
					}else if (key.equals("v10")){
						i=s.indexOf("<boolean");
						if (i>0) s=s.substring(0,i)+"<boolean name=\"v10\" value=\"false\" />\n    "+s.substring(i);
					}
					return s;
				}
			}, true, true, true);
		} catch (Exception e) {
        	A.error(e);
        	if (handler!=null) handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
		}
	}
	
	/**
	 * Sorts the labels newest first, each one prefixed with the lastModified time of the matching
	 * file in the local backup folder plus "#".
	 */
	private static void sortBackupList(ArrayList<String> list){
		ArrayList<String> times=new ArrayList<String>();
		for (String s:list){
			String file = A.backup_folder+"/"+s.replace(" (std)", ".mrstd").replace(" (pro)", ".mrpro");
			// A label with no local file, such as one from a cloud listing, gets time 0 from
			// File.lastModified.
			times.add(""+new File(file).lastModified()+"#"+s);
		}
		Collections.sort(times, new Comparator<String>(){
			public int compare(String s1, String s2) {
				// Negated string compare gives descending order: for prefixes of equal length,
				// "900#b" comes before "500#a". The prefix is cut off again after sorting.
				return -s1.compareTo(s2);
			}
		});
		list.clear();
		for (String s : times)
			list.add(s.substring(s.indexOf("#")+1));
	}	
	
	public static void doBackup(Dialog selfPref){
		// Backups started here always go to the local folder.
		backupProc(selfPref,0);
	}

	/**
	 * Asks for a backup name, today's date by default, then zips the app data folder. The local
	 * path writes the zip straight into the backup folder; the cloud paths zip to cloud.tmp and
	 * upload it from a new thread.
	 */
	private static void backupProc(final Dialog selfPref, final int fromWhich){
		final Context con = selfPref.getContext();
		int cloudType = 0;
		if (fromWhich==0) cloudType = 0;
		else if (fromWhich==1) cloudType = 2;
		else cloudType = 4;
		LinearLayout ll = (LinearLayout) LayoutInflater.from(con).inflate(R.layout.backup_saveto, null);
		final EditText edit = (EditText)ll.findViewById(R.id.folderET);
		// A US locale keeps the digits of the default name ASCII on every device.
		SimpleDateFormat sdf = new SimpleDateFormat("", Locale.US);	
		sdf.applyPattern("yyyy-MM-dd");
		edit.setText(sdf.format(System.currentTimeMillis()));
		if (cloudType==0){
			final TextView folderTv = (TextView)ll.findViewById(R.id.folderTV);
			folderTv.setText(con.getString(R.string.backup_folder)+" \""+A.backup_folder+"\"");
			// The folder row lets the user change A.backup_folder; a pick of "/" keeps the current
			// folder.
			ll.findViewById(R.id.folderIV).setOnClickListener(new View.OnClickListener() {						
				@Override
				public void onClick(View v) {
					final EditText et = new EditText(con);
					et.setText(A.backup_folder);
					et.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {							
							new PrefFolderSelector(con, con.getString(R.string.backup_folder), A.backup_folder, new PrefFolderSelector.OnGetFolder(){
								public void onGetFolder(String folder){
									String s = folder;
									if (s.equals("/")) s=A.backup_folder;
									et.setText(s);
								}
							}).show();									
						}
					});
					new MyDialog.Builder(con)
					.setTitle(R.string.backup_folder)
					.setView(et)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							A.backup_folder =et.getText().toString();
							folderTv.setText(con.getString(R.string.backup_folder)+" \""+A.backup_folder+"\"");
						}
					}).setNegativeButton(android.R.string.cancel, null).show();								
				}
			});
		}else{
			ll.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		}
		final int fcloudType = cloudType;
		new MyDialog.Builder(con)
		.setTitle(R.string.backup)
		.setView(ll)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The extension follows the install: .mrpro on pro, .mrstd otherwise, and the
				// restore code reads it back from the name.
				String TAG = A.isProVersion ? ".mrpro" : ".mrstd";
				String filename = edit.getText().toString()+TAG;
				// Cloud copies get the device model in brackets: name "x" on a pro install becomes
				// "x (M).mrpro" with M from Build.MODEL.
				final String uploadFilename = edit.getText().toString()+" ("+Build.MODEL+")"+TAG;
				final String backupTo = fcloudType==0?
						                (A.backup_folder+"/"+filename):
						                cloudTmpBackupFilename();
				// The folder is created on every path, since the cloud temp file lives there too.
				T.createFolder(A.backup_folder); 
				if (fcloudType==0){
					try{
						// The local backup is zipped on the UI thread; only the cloud paths use a
						// thread.
						MyZip_Java.ZipFolder(A.appDataPath, backupTo, true);
						T.showAlertText(con, con.getString(R.string.backup_succes), backupTo);
					}catch(Exception e) {
						A.error(e);
						T.showAlertText(con, con.getString(R.string.backup_failed), A.errorMsg(e));
					}
				}else if (validCloud(selfPref, fcloudType)){
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							T.showAlertText(con, (String)msg.obj);
						}
					};
					ProgressDialog progressDlg = new ProgressDialog(selfPref.getContext());
					progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDlg.setMax(100);
					progressDlg.setCancelable(true);
					progressDlg.show();
					final ProgressDialog fprogressDlg = progressDlg;
					new Thread() {
                        public void run() {
                        	try {
                				MyZip_Java.ZipFolder(A.appDataPath, backupTo, true);
                				// Zipping counts as the first 20 percent; the upload fills the
                				// rest.
                				fprogressDlg.setProgress(20);
                				if (fcloudType==2){
            						A.getDropbox().uploadFile(A.getDropboxPrefix()+"/Backup/"+uploadFilename, 
            								T.file2InputStream(backupTo), new DropboxSync.OnDropboxUploaded() {										
										public void afterUpload(String fileRev, String errorMsg) {
											if (fileRev!=null && fprogressDlg!=null){
												handler.sendMessage(handler.obtainMessage(0, con.getString(R.string.backup_succes)));
											}
											if (errorMsg!=null){
												handler.sendMessage(handler.obtainMessage(0, errorMsg));
											}
											if (fprogressDlg!=null) fprogressDlg.dismiss();
										}
									},new ProgressListener(){
										public void onProgress(long arg0, long arg1) {
											if (fprogressDlg!=null)
												fprogressDlg.setProgress((int) (20+80*arg0/arg1));
										}
									},true);
                				}else if (fcloudType==4){
                					// The Google Drive upload gets the temp file both as a stream
                					// and as text from T.getFileText.
                					A.getGdrive().uploadFile(A.getGdrivePrefix()+"/Backup/"+uploadFilename,
                							T.file2InputStream(backupTo),
                							T.getFileText(backupTo),
                							new GdriveSync.OnGdriveUploaded(){
										public void afterUpload(String fileId, String errorMsg) {
											if (fileId!=null && fprogressDlg!=null)
												handler.sendMessage(handler.obtainMessage(0, con.getString(R.string.backup_succes)));
											if (errorMsg!=null)
												handler.sendMessage(handler.obtainMessage(0, errorMsg));
											if (fprogressDlg!=null) fprogressDlg.dismiss();
										}
									}, true);
                				}
                			}catch(Exception e) {
                				A.error(e);
                				handler.sendMessage(handler.obtainMessage(0, con.getString(R.string.error)+":\n"+A.errorMsg(e)));
                			}
						}
					}.start();
				}
			}
		}).setNegativeButton(android.R.string.cancel, null).show();	
	}	
	
	/**
	 * Returns true when the account for the given type is linked, or the type is neither 2 nor 4.
	 * Otherwise it shows a prompt, starts linking and returns false.
	 */
	protected static boolean validCloud(final Dialog selfPref, int type) {
		if (type==2){
			if (A.getDropbox().isLoggined==false){
				// OK on this prompt closes the dialog and both activities unless A.isAmazonVersion
				// is set; the prompt itself always shows.
				new MyDialog.Builder(selfPref.getContext()).setTitle(R.string.error)
				.setMessage("Please link to Dropbox firstly, then restart the reader to continue.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!A.isAmazonVersion) {
							selfPref.dismiss();
							if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.finish();
							if (!T.isNull(ActivityMain.selfPref)) ActivityMain.selfPref.finish();
						}
					}
				}).show();
				A.validateDropboxAccount(selfPref.getContext());
				return false;
			}
		}else if (type==4){
			if (A.getGdrive().isLoggined==false){
				// For Google Drive the prompt shows only when A.isAmazonVersion is not set, but
				// linking starts in both cases.
				if (!A.isAmazonVersion) {
					new MyDialog.Builder(selfPref.getContext()).setTitle(R.string.error)
					.setMessage("Please link to Google Drive firstly, then restart the reader to continue.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selfPref.dismiss();
							if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.finish();
							if (!T.isNull(ActivityMain.selfPref)) ActivityMain.selfPref.finish();
						}
					}).show();
				}
				// Linking runs on the reader activity if it exists, otherwise on the main
				// activity.
				A.validateGdriveAccount(ActivityTxt.selfPref!=null?ActivityTxt.selfPref:ActivityMain.selfPref);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Shared temp path in the backup folder for cloud uploads and downloads; each use overwrites
	 * the last.
	 */
	private static String cloudTmpBackupFilename(){
		return A.backup_folder+"/cloud.tmp";
	}
	
	/**
	 * Edits the sync options for one cloud account, 2 for Dropbox and 4 for Google Drive; an
	 * account that is not linked only shows a hint. Changes go into A on OK, except unlinking,
	 * which acts at once and restarts.
	 */
	public static void showCloudOptions(final Context context, final int cloudType, final boolean fromMain) {
		if (cloudType==2 && !A.getDropbox().isLoggined) {
			T.showAlertText(context, context.getString(R.string.unlink_hint));
		}else if (cloudType==4  && !A.getGdrive().isLoggined) {
			T.showAlertText(context, A.fullGdriveTitle(A.getGdriveTitle(R.string.unlink_hint)));
		}else {
			final ViewGroup lay = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dropbox_options, null);
			Button b1 = (Button)lay.findViewById(R.id.button1);
			final CheckBox syncB = (CheckBox)lay.findViewById(R.id.pmSync);
			final CheckBox syncBookB = (CheckBox)lay.findViewById(R.id.pmSyncBook);
			final CheckBox syncWiFiB = (CheckBox)lay.findViewById(R.id.pmSyncWiFiOnly);
			final CheckBox recentB = (CheckBox)lay.findViewById(R.id.pmRecentList);
			ProgressBar pb = (ProgressBar)lay.findViewById(R.id.progressBar);
			TextView infoTv = (TextView)lay.findViewById(R.id.info);
			final EditText pathEt = (EditText)lay.findViewById(R.id.path);
			if (cloudType==4) {
				// For Google Drive every text in the layout is retitled, and the account name is
				// added to the unlink button.
				setGdriveTitle(lay);
				b1.setText(b1.getText().toString()+": "+A.getGdrive().account);
			}
			
			// The book sync label shows the configured folder instead of the default one in its
			// text.
			syncBookB.setText(syncBookB.getText().toString().replace("(/Apps/Books)", "").replace("/Apps/Books", cloudType==2?A.dropboxBookPath:A.gdriveBookPath));
			if (cloudType==2) 
				pathEt.setText(A.DROPBOX_TAG+A.dropboxBookPath);
			else
				pathEt.setText(A.GDRIVE_TAG+A.gdriveBookPath);
			syncB.setChecked((cloudType==2 && A.syncType==2) ||
					         (cloudType==4 && A.syncType==4) );
			syncBookB.setChecked(A.syncReadingBookFile);
			syncWiFiB.setChecked(A.syncBookInWiFiOnly);
			recentB.setChecked(A.syncRecentList);
			infoTv.setVisibility(View.GONE);
			// From the main screen only the sync box shows and the more section is hidden; from
			// elsewhere it is the other way round.
			if (!fromMain){
				syncB.setVisibility(View.GONE);
			}else {
				lay.findViewById(R.id.moreLay).setVisibility(View.GONE);				
			}
			if (!A.syncReadingBookFile) {
				syncWiFiB.setVisibility(View.GONE);
				recentB.setVisibility(View.GONE);
			}
			syncBookB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					syncWiFiB.setVisibility(syncBookB.isChecked()?View.VISIBLE:View.GONE);
					recentB.setVisibility(syncBookB.isChecked()?View.VISIBLE:View.GONE);
					// The first time book sync is turned on here, with the reader open, the
					// current book is sent to the cloud once. The flag is set around the call and
					// put back, so A keeps the old value until OK, and the "1" tag stops a repeat.
					if (A.syncReadingBookFile==false && syncBookB.getTag()==null && !T.isNull(ActivityTxt.selfPref)) {
						syncBookB.setTag("1");
						final ActivityTxt act = ActivityTxt.selfPref;
						A.syncReadingBookFile = true;
						A.backupReadingBookToCloud(act, act.handler);
						A.syncReadingBookFile = false;
						T.showToastText(act, act.getString(R.string.backup)+": "+T.getFilename(A.lastFile)+"...", Toast.LENGTH_LONG);
					}
				}
			});
			
			b1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					if (cloudType==2){
						// Unlinking clears the stored session or account and deletes the matching
						// xml file, then turns sync off and saves before the restart.
						A.getDropbox().mApi.getSession().unlink();
						String xmlFile=A.xml_files_folder+"/dropbox.xml";
						new File(xmlFile).delete();
					} else if (cloudType==4){
						A.getGdrive().getSharedPref().edit().remove("account").commit();
						String xmlFile=A.xml_files_folder+"/gdrive.xml";
						new File(xmlFile).delete();						
					}
					A.syncType=0;
					A.syncReadingBookFile=false;
					A.SaveOptions(A.getContext());
					// Restarts through the main activity when opened from it, and otherwise ends
					// the process.
					if (fromMain)
						ActivityMain.selfPref.restartApp();
					else
						System.exit(0);
				}
			});
			
			new MyDialog.Builder(context).setTitle(cloudType==2 ? "Dropbox":"Google Drive").setView(lay).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Sync stays on only for the type shown; an unchecked box sets A.syncType to
					// 0.
					A.syncType = syncB.isChecked() ? cloudType : 0;
					A.syncReadingBookFile = syncBookB.isChecked();
					A.syncBookInWiFiOnly = syncWiFiB.isChecked();
					A.syncRecentList = recentB.isChecked();
					String newPath = pathEt.getText().toString();
					// The path field shows a service prefix; it is stripped here so that only the
					// bare folder is stored.
					if (newPath.startsWith(A.DROPBOX_TAG)) newPath = newPath.substring(A.DROPBOX_TAG.length());
					if (newPath.startsWith(A.GDRIVE_TAG)) newPath = newPath.substring(A.GDRIVE_TAG.length());
					if (cloudType==2){
						if (!newPath.equals(A.dropboxBookPath)) {
							A.dropboxBookPath = newPath;
							// A changed folder fetches the position file again only when the
							// reader is open and sync is on.
							if (!T.isNull(ActivityTxt.selfPref))
								if (A.syncType!=0) A.downloadCloudPositionFile();
						}
					}else {
						if (!newPath.equals(A.gdriveBookPath)) {
							A.gdriveBookPath = newPath;
							if (!T.isNull(ActivityTxt.selfPref))
								if (A.syncType!=0) A.downloadCloudPositionFile();
						}
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).setHideKeyboard(true).show();
			// Only Dropbox shows storage figures; for Google Drive the spinner is hidden straight
			// away.
			if (cloudType==2) {
				new GetDropboxInfoAsync(context, infoTv, pb).execute();
			}else
				pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Recursively retitles every TextView under the group through A.getGdriveTitle.
	 */
	private static void setGdriveTitle(ViewGroup vg) {
		for (int i=0; i<vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof ViewGroup)
				setGdriveTitle((ViewGroup)v);
			if (v instanceof TextView)
				((TextView)v).setText(A.getGdriveTitle((TextView)v));
		}
	}

	/**
	 * Reads Dropbox quota figures off the UI thread and shows them in the info view when done,
	 * hiding the progress bar either way.
	 */
	public static class GetDropboxInfoAsync extends AsyncTask<Void, Long, Boolean> {
		String info;
		Context mContext;
		TextView infoTv;
		ProgressBar pb;

	    public GetDropboxInfoAsync(Context context, TextView tv, ProgressBar pb) {
	        mContext = context;
	        infoTv = tv;
	        this.pb=pb;
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        try {
				// A failed account call leaves info null, so onPostExecute keeps the view hidden.
				DropboxAPI.Account account = A.getDropbox().mApi.accountInfo();
				// Free space is quota less normal and shared use: 2 GB quota, 500 MB used and 100
				// MB shared leaves 1.4 GB.
				info="Storage quota: "+Formatter.formatFileSize(mContext, account.quota)
						+"\nStorage used: "+Formatter.formatFileSize(mContext, account.quotaNormal)
						+"\nStorage shared: "+Formatter.formatFileSize(mContext, account.quotaShared)
						+"\nStorage available: "+Formatter.formatFileSize(mContext, account.quota-account.quotaNormal-account.quotaShared);
			} catch (Exception e) {
				A.error(e);
			}
	        // Always returns true; success is judged by whether info was set.
	        return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	    	A.log("infoTv:"+infoTv+" info:"+info);
	    	// Both the text and the view are checked, since either can be missing.
	    	if (info!=null && infoTv!=null) {
	    		infoTv.setText(info);
	    		infoTv.setVisibility(View.VISIBLE);
	    	}
	    	if (pb!=null)
	    		pb.setVisibility(View.GONE);
	    }
	}
	
}
