/*
 * Builds the reader's bottom-anchored visual options dialog. Changes go straight into the settings
 * on A and the text views held there, so the open page updates while the dialog is still showing.
 * onCreate sizes the window, then initView wires the widgets, loads the current values and, one
 * second later, attaches the spinner listeners. Edits go through small adjust and refresh helpers,
 * which invalidate the text views, post debounced messages to ActivityTxt.selfPref.handler, or ask
 * ActivityTxt.selfPref for a full re-render. The static selfPref points at the open instance from
 * initView until dismiss, and dismiss copies the flip speed and calls A.SaveOptions.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ZoomControls;

import android.widget.NumberPicker;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.ColorDialog;
import com.dalvorio.staticlayout.MRTextView;
import com.dalvorio.staticlayout.MyFloatSpan;
import com.dalvorio.staticlayout.MyHtml;
import com.dalvorio.staticlayout.MyMarginSpan;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

/**
 * Acts as its own click listener: onClick switches on view id for most controls, then matches the
 * theme, exit and options buttons by field identity.
 */
public class PrefVisual extends Dialog implements android.view.View.OnClickListener {
	/**
	 * Set to the open dialog in initView and cleared in dismiss; the delayed flip listener reads
	 * its context through this field.
	 */
	public static PrefVisual selfPref;	
	TextView phTitle;
	TextView tvSaveTheme, tvLoadTheme;
	View phExit;
	Button controlOptionsButton, miscOptionsButton;
	/**
	 * Limits the CSS margin tip in adjustMargin to two showings per dialog instance.
	 */
	int marginTipCount = 0;
		
	/**
	 * Field initializers run after the Dialog constructor returns, so getContext is already valid
	 * here and root exists before the constructor body calls setContentView.
	 */
	Context res = getContext();
	View root = LayoutInflater.from(res).inflate(R.layout.pref_visual, null);
	
	public PrefVisual(Context context) {
		super(context, R.style.dialog_fullscreen);
		setContentView(root);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		A.forceDialogImmersiveMode(this);		
		initWindow();
		initView();			
		A.addAdBanner(root);
		A.setDialogNightState(root);
	} 
	
	private void initWindow(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		int h = A.getScreenHeight2();
		lp.width = A.myAlertDialogWidth(true);
		// Height is fixed to five sixths of A.getScreenHeight2 except on a tablet in landscape,
		// where the default height is kept; for h = 1920 this gives 1600.
		if (!A.isTablet || !A.isLandscape())
		lp.height = h * 5 / 6;		 
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
		// dimAmount 0 leaves the page behind undimmed even though FLAG_DIM_BEHIND is added below.
		lp.dimAmount = 0f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Last font colors remembered by checkFontColor for the night and day cases; 0 means none
	 * stored yet, so a stored color of exactly 0 counts as unset.
	 */
	private int old_night_fontColor = 0, old_day_fontColor = 0;
 	LinearLayout flip_speed_lay, hyphLay;
	SeekBar flip_speed_sb;
	Spinner flip_type_sp, encodeSp, hyphSp;
	String fileEncoding;
	long resumeTime; 			
	private void initView(){	
		resumeTime = SystemClock.elapsedRealtime();
		// The per-file encoding wins over the global A.textEncode, and an empty value becomes
		// AUTO, the string setEncodeValue and the encoding listener compare against.
		if (A.fileEncoding != null) fileEncoding = A.fileEncoding;
		else fileEncoding = A.textEncode;
		if (fileEncoding.equals("")) fileEncoding = "AUTO";
		
		// Must be set before any listener runs, since the flip listener reads
		// PrefVisual.selfPref.getContext().
		selfPref = this;
		phTitle = (TextView) root.findViewById(R.id.titleB);
		phExit = root.findViewById(R.id.exitB);
		tvSaveTheme = (TextView) root.findViewById(R.id.pvSaveToTheme);
		tvLoadTheme = (TextView) root.findViewById(R.id.pvLoadFromTheme);
		controlOptionsButton = (Button) root.findViewById(R.id.settingButton1);
		miscOptionsButton = (Button) root.findViewById(R.id.settingButton2);
		controlOptionsButton.setOnClickListener(this);
		miscOptionsButton.setOnClickListener(this);
		
		// setNumberPicker reads A.fontSize, so the pickers start at the size in effect when the
		// dialog opens.
		setNumberPicker();
		phExit.setOnClickListener(this);
		tvSaveTheme.setOnClickListener(this); 
		tvLoadTheme.setOnClickListener(this);
		findViewById(R.id.pvResetSpace).setOnClickListener(this);
		findViewById(R.id.pvResetMargin).setOnClickListener(this);
		findViewById(R.id.pvResetFlip).setOnClickListener(this);
		 
		phTitle.setText(res.getString(R.string.visual_options));
		// loadSettings both attaches click listeners and copies current values into the check
		// boxes and swatches; the theme loader calls it again to refresh them.
		loadSettings();
		showBackgroundTypeIndicator();
		
		// For Asian languages the hyphenation rows are hidden and the CJK and vertical options
		// shown instead; the simplified/traditional row depends on A.isChinese alone.
		root.findViewById(R.id.pvHyphenation).setVisibility(A.isAsiaLanguage ? View.GONE : View.VISIBLE);
		root.findViewById(R.id.hyphLay).setVisibility(A.isAsiaLanguage ? View.GONE : View.VISIBLE);
		root.findViewById(R.id.pvCJK).setVisibility(A.isAsiaLanguage ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.pvVertical).setVisibility(A.isAsiaLanguage ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.jianfanLay).setVisibility(A.isChinese ? View.VISIBLE : View.GONE);
		// File types 2 and 12 hide the encoding row; the encoding listener separately ignores
		// types 2 and 7.
		if (A.getFileType() == 2 || A.getFileType() == 12) {
			root.findViewById(R.id.encodeLay).setVisibility(View.GONE);
			root.findViewById(R.id.encodeLayLine).setVisibility(View.GONE);
		}
		
		setHyphenationValue();
		setEncodeValue();		
		setFlipValue();
		// Must follow setEncodeValue and setFlipValue, which assign the spinners that the delayed
		// handler dereferences.
		setSpinnerEvent();
    	
		A.setSpinnerListStyle((ViewGroup) root);	
		showZoomValue();
	}
	
	/**
	 * Rewrites the seven captions with their current values in small grey text. Paragraph space is
	 * stored in tenths and shown as a percent, so paragraphSpace 5 reads 50%; margins pass through
	 * A.vd before display. Called after each spacing or margin change so the labels follow the
	 * settings.
	 */
	private void showZoomValue(){
		((TextView) root.findViewById(R.id.paraSpaceTv)).setText(Html.fromHtml(res.getText(R.string.paragraph_space) + " <small> <font color=\"#9e9e9e\">" + (A.paragraphSpace * 10) + "%</font><small>"));
		((TextView) root.findViewById(R.id.lineSpaceTv)).setText(Html.fromHtml(res.getText(R.string.line_space) + " <small> <font color=\"#9e9e9e\">" + A.lineSpace + "</font><small>"));
		((TextView) root.findViewById(R.id.scaleTv)).setText(Html.fromHtml(res.getText(R.string.font_scale) + " <small> <font color=\"#9e9e9e\">" + A.fontSpace + "</font><small>"));
		
  		((TextView) root.findViewById(R.id.mLeftTv)).setText(Html.fromHtml(res.getText(R.string.left_margin) + " <small> <font color=\"#9e9e9e\">" + A.vd(A.leftMargin) + "</font><small>"));
  		((TextView) root.findViewById(R.id.mRightTv)).setText(Html.fromHtml(res.getText(R.string.right_margin) + " <small> <font color=\"#9e9e9e\">" + A.vd(A.rightMargin) + "</font><small>"));
  		((TextView) root.findViewById(R.id.mTopTv)).setText(Html.fromHtml(res.getText(R.string.top_margin) + " <small> <font color=\"#9e9e9e\">" + A.vd(A.topMargin) + "</font><small>"));
  		((TextView) root.findViewById(R.id.mBottomTv)).setText(Html.fromHtml(res.getText(R.string.bottom_margin) + " <small> <font color=\"#9e9e9e\">" + A.vd(A.bottomMargin) + "</font><small>"));
	}

	/**
	 * Exactly one of the two background selectors is visible, chosen by A.useBackgroundImage; call
	 * this after that flag changes.
	 */
	private void showBackgroundTypeIndicator() {
		root.findViewById(R.id.backgroundColorSelect).setVisibility(A.useBackgroundImage ? View.GONE : View.VISIBLE);
		root.findViewById(R.id.backgroundImageSelect).setVisibility(A.useBackgroundImage ? View.VISIBLE : View.GONE);
	}

	NumberPicker number1, number2;
	/**
	 * number1 holds the whole part of the font size and number2 the tenths, so 18.5 opens as 18
	 * and 5. Wrapping is off, so scrolling stops at A.minFontSize, A.maxFontSize, 0 or 9 instead
	 * of jumping to the other end.
	 */
	private void setNumberPicker(){
		number1 = (NumberPicker) root.findViewById(R.id.numberPicker1);
		number2 = (NumberPicker) root.findViewById(R.id.numberPicker2);
		number1.setMinValue(A.minFontSize); 
		number1.setMaxValue(A.maxFontSize); 
		number2.setMinValue(0); 
		number2.setMaxValue(9);

		number1.setValue((int)A.fontSize);
		number2.setValue((int) ((A.fontSize-(int)A.fontSize) * 10));
		number1.setFocusable(true);
		number1.setFocusableInTouchMode(true);
		number1.setWrapSelectorWheel(false);
		number2.setFocusable(true);
		number2.setFocusableInTouchMode(true);
		number2.setWrapSelectorWheel(false);
		
		number1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {  
	        @Override  
	        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	        	// Font changes go through the reading activity; with no ActivityTxt.selfPref the
	        	// picker moves but no setting changes.
	        	if (T.isNull(ActivityTxt.selfPref)) return;
	        	// When a web view is shown it zooms one step in the scroll direction and
	        	// A.fontSize is left as it is.
	        	if (ActivityTxt.selfPref.web != null) {
	        		ActivityTxt.selfPref.webViewZoom(newVal>oldVal);
	        	} else {
	        		// Keeps the current tenths and replaces the whole part: from 18.5, moving to
	        		// 19 gives 19 + 5/10f = 19.5.
	        		A.fontSize = newVal + (int) ((A.fontSize-(int)A.fontSize) * 10)/10f;
	        		ActivityTxt.selfPref.setFontSize();
	        		showHint(A.fontSize);
	        	}
	        }  
	    });
		
		number2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {  
	        @Override  
	        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {  	
	        	if (T.isNull(ActivityTxt.selfPref)) return;
	        	if (ActivityTxt.selfPref.web != null) {
	        		if (newVal>oldVal) ActivityTxt.selfPref.web.zoomIn();
	        		else ActivityTxt.selfPref.web.zoomOut();
	        	} else {
		        	// Keeps the whole part and replaces the tenths: from 18.5, choosing 2 gives 18
		        	// + 2/10f = 18.2.
		        	A.fontSize = (int)A.fontSize + newVal/10f;
		        	ActivityTxt.selfPref.setFontSize();
		        	showHint(A.fontSize);
	        	}
	        }  
	    });
	}
	
	private void setHyphenationValue(){		
	}
	
	private void setEncodeValue(){		
		encodeSp = (Spinner) root.findViewById(R.id.pvEncode);		
		int id = 0;
 		// Finds fileEncoding in A.getTextEncodes by string compare; with no match the loop leaves
 		// id at the array length and the selection falls back to 0.
 		for (id=0; id<A.getTextEncodes().length; id++) 
			if (A.getTextEncodes()[id].toString().equals(fileEncoding)) 
				break;		
 		if (id >= A.getTextEncodes().length-1) id = 0;
		encodeSp.setSelection(id); 
	}
	
	/**
	 * Also reused by the reset-flip button to push restored defaults into the widgets; each call
	 * builds a new adapter and re-attaches the seek bar listener.
	 */
	private void setFlipValue(){		
		flip_speed_lay = (LinearLayout) root.findViewById(R.id.flip_speed_lay);
		flip_type_sp = (Spinner) root.findViewById(R.id.pvFlipList);
		flip_speed_sb = (SeekBar) root.findViewById(R.id.pvFlipSpeed);
		
		setFlipLayVisiblity();
		
		// Speed ranges 0 to 50; the bar only shows a toast while dragged, and its value is copied
		// into A.flipSpeed in dismiss.
		flip_speed_sb.setMax(50);
		flip_speed_sb.setProgress(A.flipSpeed);
		
		String[] items = getNewFlipAnimations();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		flip_type_sp.setAdapter(adapter);
		// A.flip_animation indexes the eight-entry list from getNewFlipAnimations, not the raw
		// resource array.
		flip_type_sp.setSelection(A.flip_animation);		
		
		flip_speed_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {				
				if (fromUser) {
					T.showToastText(res, T.forceWhite("" + progress));
				}
			}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}
	
	/**
	 * Uses the first five resource entries and expands them to eight: the second entry is split
	 * into two prefixed variants, so raw entries 2 to 4 land at positions 3 to 5, and the two
	 * slide modes are appended at 6 and 7.
	 */
	public static String[] getNewFlipAnimations(){
		String[] old_items = A.getContext().getResources().getStringArray(R.array.flip_animation_list);
		String[] items = {old_items[0], "(Apple) " + old_items[1], "(Google) " + old_items[1], old_items[2], old_items[3], old_items[4], 
				A.getContext().getString(R.string.slide_horizontal), A.getContext().getString(R.string.slide_vertical)}; 
		return items;
	}
	
	/**
	 * The no-argument Handler binds to the calling thread's looper, so when called from onCreate
	 * the listeners are attached on the UI thread one second after initView.
	 */
	private void setSpinnerEvent(){	
		// listeners are attached after a delay so the initial selections do not trigger them
		new Handler() {
			@Override public void handleMessage(Message msg) { 
				flip_type_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						// Stores the selected position directly, then shows or hides the speed row
						// to match.
						A.flip_animation = flip_type_sp.getSelectedItemPosition();
						setFlipLayVisiblity(); 							
						
						// Fires only while A.toggleTapMode is false, A.tapMode is below 4 and
						// A.toggleTapModeForFlip() returns true; setting the flag stops it from
						// showing again.
						if (!A.toggleTapMode && A.tapMode<4 && A.toggleTapModeForFlip()) {
							A.toggleTapMode = true;								
							T.showAlertText(PrefVisual.selfPref.getContext(), PrefVisual.selfPref.getContext().getString(R.string.flip_animation), 
									PrefVisual.selfPref.getContext().getString(R.string.switch_Left_right_mode));
						}
					}
					@Override public void onNothingSelected(AdapterView<?> arg0) {}
				});
				 
				 encodeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				 	public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {	
				 		// Encoding changes are ignored for file types 2 and 7.
				 		if (A.getFileType() == 2 || A.getFileType() == 7) return;
				 		String encode = A.getTextEncodes()[encodeSp.getSelectedItemPosition()].toString();
				 		// Applies only an encoding that differs from fileEncoding and passes
				 		// encodingError. It is saved twice, per file under A.lastFile in
				 		// file_encoding and as the global textEncode in options1002, and then the
				 		// text is re-rendered.
				 		if (!encode.equals(fileEncoding) && !encodingError(encode)) {
				 			A.textEncode = encode;
				 			A.getContext().getSharedPreferences("file_encoding", 0).edit().putString(A.lastFile, encode).commit();
				 			A.getContext().getSharedPreferences("options1002", 0).edit().putString("textEncode", encode).commit();					
				 			refreshTxtRender();
				 		}
				 	}
				 	public void onNothingSelected(AdapterView<?> arg0) {}
				 });
			}
		}.sendEmptyMessageDelayed(0, 1000);
	}
	
	/**
	 * Returns true only when the charset name is rejected with UnsupportedEncodingException, after
	 * showing an alert. AUTO is never tested. Any other failure, such as a missing file, is logged
	 * and returns false, so the encoding is still applied.
	 */
	private boolean encodingError(String encode){
		if (!encode.equals("AUTO"))
            try {
                new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(A.lastFile)), encode));
            } catch (UnsupportedEncodingException e) {
                A.error(e);
                T.showAlertText(getContext(), getContext().getString(R.string.error), "Unsupported Encoding Exception: " + encode);
                return true;
            } catch (Exception e) {
            	A.error(e);
            }
        return false;
    }

	/**
	 * Hides the speed row whenever A.isFlipNone() is true.
	 */
	private void setFlipLayVisiblity() {			 
		flip_speed_lay.setVisibility(A.isFlipNone() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Re-entered after a theme load. setOnClickListener and the zoom listener setters replace
	 * earlier listeners, so repeated calls do not stack them, and the swatches and checks are
	 * re-read from A.
	 */
	private void loadSettings() {
		root.findViewById(R.id.pvFontBold).setOnClickListener(this);
		root.findViewById(R.id.pvFontUnderline).setOnClickListener(this);
		root.findViewById(R.id.pvFontItalic).setOnClickListener(this);
		root.findViewById(R.id.pvFontShadow).setOnClickListener(this);
		root.findViewById(R.id.pvTextJustified).setOnClickListener(this);
		root.findViewById(R.id.pvHyphenation).setOnClickListener(this);
		root.findViewById(R.id.pvCJK).setOnClickListener(this);
		root.findViewById(R.id.jian2fan).setOnClickListener(this);
		root.findViewById(R.id.fan2jian).setOnClickListener(this);
		root.findViewById(R.id.pvVertical).setOnClickListener(this);
		
		root.findViewById(R.id.pvFontColor).setOnClickListener(this);
		root.findViewById(R.id.pvBackgroundColor).setOnClickListener(this);
		root.findViewById(R.id.pvBackgroundImage).setOnClickListener(this);
		root.findViewById(R.id.pvFontLay).setOnClickListener(this);
		
		root.findViewById(R.id.pvFontColor).setBackgroundColor(A.fontColor);
		root.findViewById(R.id.pvBackgroundColor).setBackgroundColor(A.backgroundColor);
		// The background thumbnail is only replaced when A.getImagesDrawable returns an image;
		// otherwise the view keeps its existing background.
		Drawable img = A.getImagesDrawable(A.getBackgroundImages(false), A.backgroundImage, 1, 1);
		if (img != null) root.findViewById(R.id.pvBackgroundImage).setBackgroundDrawable(img);
		
		((TextView) root.findViewById(R.id.pvFontTextView)).setText(T.getOnlyFilename(A.fontName));
		((CheckedTextView) root.findViewById(R.id.pvFontBold)).setChecked(A.fontBold);
		((CheckedTextView) root.findViewById(R.id.pvFontUnderline)).setChecked(A.fontUnderline);
		((CheckedTextView) root.findViewById(R.id.pvFontItalic)).setChecked(A.fontItalic);
		((CheckedTextView) root.findViewById(R.id.pvFontShadow)).setChecked(A.fontShadow);
		((CheckedTextView) root.findViewById(R.id.pvTextJustified)).setChecked(A.textJustified);
		((CheckedTextView) root.findViewById(R.id.pvHyphenation)).setChecked(A.textHyphenation);
		((CheckedTextView) root.findViewById(R.id.pvCJK)).setChecked(A.textCJK);
		((CheckedTextView) root.findViewById(R.id.jian2fan)).setChecked(A.textJian2Fan);
		((CheckedTextView) root.findViewById(R.id.fan2jian)).setChecked(A.textFan2Jian);
		((CheckedTextView) root.findViewById(R.id.pvVertical)).setChecked(A.verticalAlignment);
		
		ZoomControls zc = (ZoomControls) root.findViewById(R.id.pvLineSpace);
		zc.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Line spacing steps by one; adjustLineSpacing applies the new value to both text
				// views and updates the caption.
				A.lineSpace++;
				adjustLineSpacing();
			}
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.lineSpace--;
				adjustLineSpacing();
			}
		});
		
		ZoomControls zc1 = (ZoomControls) root.findViewById(R.id.pvParagraphSpace);
		zc1.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Paragraph space moves in tenths; adjustParagraphSpacing clamps it to 0..20, and
				// the flag tells it whether the step was an increase.
				A.paragraphSpace++;				
				adjustParagraphSpacing(true);
			}
		});
		
		zc1.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.paragraphSpace--;				
				adjustParagraphSpacing(false);
			}
		});

		ZoomControls zc2 = (ZoomControls) root.findViewById(R.id.pvFontSpace);
		zc2.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.fontSpace++;
				adjustFontSpacing();
			}
		});
		
		zc2.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.fontSpace--;
				adjustFontSpacing();
			}
		});
		
		ZoomControls zc3 = (ZoomControls) root.findViewById(R.id.pvTopMargin);
		zc3.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Margins step by A.d(1). Top, left and right share adjustMargin, while bottom
				// goes through adjustBottomMargin with its own message.
				A.topMargin += A.d(1);
				adjustMargin();
				showHint(A.vd(A.topMargin));
			}
		});
		zc3.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.topMargin -= A.d(1);
				adjustMargin();
				showHint(A.vd(A.topMargin));
			}
		});
		
		ZoomControls zc4 = (ZoomControls) root.findViewById(R.id.pvBottomMargin);
		zc4.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.bottomMargin += A.d(1);
				adjustBottomMargin();
				showHint(A.vd(A.bottomMargin));
			}
		});
		zc4.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.bottomMargin -= A.d(1);
				adjustBottomMargin();
				showHint(A.vd(A.bottomMargin));
			}
		});
		
		ZoomControls zc5 = (ZoomControls) root.findViewById(R.id.pvLeftMargin);
		zc5.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.leftMargin += A.d(1);
				adjustMargin();
				showHint(A.vd(A.leftMargin));
			}
		});
		zc5.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.leftMargin -= A.d(1);
				adjustMargin();
				showHint(A.vd(A.leftMargin));
			}
		});
		
		ZoomControls zc6 = (ZoomControls) root.findViewById(R.id.pvRightMargin);
		zc6.setOnZoomInClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.rightMargin += A.d(1);
				adjustMargin();
				showHint(A.vd(A.rightMargin));
			}
		});
		zc6.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				A.rightMargin -= A.d(1);
				adjustMargin();
				showHint(A.vd(A.rightMargin));
			}
		});
	}

	/**
	 * Clamps margins through A.setMarginLimitation, then drops any pending 953 message and sends a
	 * new one 250 ms later, so several quick taps lead to a single 953 being handled. Errors are
	 * logged, not thrown.
	 */
	protected void adjustMargin() {
		try {
			A.setMarginLimitation();
			Handler h = ActivityTxt.selfPref.handler;
			h.removeMessages(953);
			h.sendEmptyMessageDelayed(953, 250);
			showZoomValue();
			
			// When a side margin has reached 0 and A.ebook is set, the CSS margin tip appears at
			// most twice per dialog. It shows only if a CSS margin is found on the top visible
			// line or on the line half a page lower.
			if ((A.leftMargin == 0 || A.rightMargin == 0) && A.ebook != null && marginTipCount<2) {	
				boolean hasMargin = false;
				int line = A.txtView.getLayout().getLineForVertical(A.txtScroll.getScrollY());				
				if (A.txtView.getCssMargins(line).left>0 || A.txtView.getCssMargins(line).right>0) hasMargin = true;
				else {
					// Second probe half a page down; it is skipped when it lands on the same line
					// as the first.
					int line2 =  A.txtView.getLayout().getLineForVertical(A.txtScroll.getScrollY() +  A.getPageHeight()/2);
					if (line2!=line && 
							(A.txtView.getCssMargins(line2).left>0 || A.txtView.getCssMargins(line2).right>0))
						hasMargin = true;
				}
					
				if (hasMargin) {
					marginTipCount++;
					T.showAlertText(getContext(), getContext().getString(R.string.statubar_margin), Html.fromHtml(getContext().getString(R.string.css_margin_tip)  + "<br><br>\"<b>" + getContext().getString(R.string.miscellaneous) + "</b>\" -> \"<b>" + getContext().getString(R.string.disable_css) + "</b>\" -> \"<b>" +
							A.getStringArrayItem(R.array.disable_css_styles, 6) + "</b>\""));				
				}
			}
		} catch (Exception e) {A.error(e);}
	}
	
	/**
	 * Same 250 ms debounce as adjustMargin, but with message 954 and no CSS margin check.
	 */
	protected void adjustBottomMargin() {
		try {
			A.setMarginLimitation();
			Handler h = ActivityTxt.selfPref.handler;
			h.removeMessages(954);
			h.sendEmptyMessageDelayed(954, 250);
			showZoomValue();
		} catch (Exception e) {A.error(e);}
	}

	/**
	 * Does nothing when the reading activity is gone.
	 */
	private void refreshTxtRender() {
		if (ActivityTxt.selfPref != null) ActivityTxt.selfPref.refreshTxtRender();
	}

	/**
	 * Dialog.cancel ends in dismiss, so the exit and options buttons, which call cancel, also copy
	 * the flip speed and save options here. selfPref is cleared before the window closes.
	 */
	@Override public void dismiss() {
		A.flipSpeed = flip_speed_sb.getProgress();
		if (A.textHyphenation && hyphSp != null) A.hyphenationLang = A.getStringArrayItem(R.array.hyphenation_code, hyphSp.getSelectedItemPosition());
		A.SaveOptions(res);
		selfPref = null;
		super.dismiss();
	}

	@Override public void onClick(final View v) { 
		switch(v.getId()) {
		case R.id.pvFontColor:		
			new ColorDialog(res, A.getContext().getString(R.string.font_color), true, A.fontColor, new ColorDialog.OnSaveColor() {
				@Override public void getColor(int color) { 
					if (setFontColor(color)) showSaveThemeHint();
				}
			}).show();
			break;
		case R.id.pvBackgroundColor:	
			new ColorDialog(res, A.getContext().getString(R.string.background_color), true, A.backgroundColor, new ColorDialog.OnSaveColor() {
				@Override public void getColor(int color) {  
					// Applies when the color differs or an image is active, so picking the current
					// color still switches from image back to plain color; the indicator refresh
					// runs either way.
					int c1 = A.deleteAlphaOfColor(color);
					if (c1 != A.backgroundColor || A.useBackgroundImage) {
						A.backgroundColor = c1;
						A.useBackgroundImage = false;
						
						root.findViewById(R.id.pvBackgroundColor).setBackgroundColor(c1);
						if (A.baseFrame != null) A.baseFrame.setBackgroundColor(c1);
						showSaveThemeHint();
						// lastFlipScrollY is reset to -1 after a page color change, as also done
						// in setFontColor and the image picker.
						if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.lastFlipScrollY = -1;
					}
					showBackgroundTypeIndicator();
				}
			}).show();
			break;
		case R.id.pvBackgroundImage:
			new PrefImageBrowser1(res, new PrefImageBrowser1.OnSaveImage() {
         		@Override public void onGetImageFile(String filename, String outerFolder) {
                    // The folder is stored even when no file is chosen.
                    A.outerImagesFolder = outerFolder;
                    if (filename != null) {                        	
                        A.backgroundImage = filename;
                        // The swatch uses arguments 1, 0 and the page background 0, 0; if the
                        // drawable cannot be loaded, image mode is turned off.
                        Drawable img = A.getImagesDrawable(A.getBackgroundImages(false), filename, 1, 0);
                        if (img != null) {
                            root.findViewById(R.id.pvBackgroundImage).setBackgroundDrawable(img);
                            A.setBackgroundDrawable(A.baseFrame, A.getImagesDrawable(A.getBackgroundImages(false), filename, 0, 0));
                            A.useBackgroundImage = true;
                        } else A.useBackgroundImage = false;
                        // checkFontColor may then swap the font color against the new image; it
                        // returns at once when img is null.
                        checkFontColor(img);
                        showSaveThemeHint();     
                        showBackgroundTypeIndicator();
                        if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.lastFlipScrollY = -1;
                    }
               }
            },A.getBackgroundImages(true), true, A.outerImagesFolder,
               		1, A.d(90), A.d(70), A.getContext().getString(R.string.background_image)).show();
			break;
		case R.id.pvFontLay:		
			new PrefFontPick(res, new PrefFontPick.OnGetFont() {
				@Override public void getFont(String name) {  
					if (!name.equals(A.fontName)) {
						// The three family names are joined before and after
						// MyHtml.initFamilyFontParams. A full re-render happens only when the
						// joined string changes; otherwise the typeface refresh and shadow erase
						// are enough.
						String oldFamily = MyHtml.familyBold + MyHtml.familyItalic + MyHtml.familyBoldItalic;
						A.fontName = name;
						MyHtml.initFamilyFontParams();
						String newFamily = MyHtml.familyBold + MyHtml.familyItalic + MyHtml.familyBoldItalic;
						refreshFontStyle(); 
						((TextView) root.findViewById(R.id.pvFontTextView)).setText(A.fontName);
						if (!oldFamily.equals(newFamily)) {
							refreshTxtRender();
							eraseGPUShadow();
						} else {
							eraseGPUShadow();
						}
					}	
				}
			}).show();
			break;
		case R.id.pvFontBold:
			CheckedTextView ctv1 = (CheckedTextView) v;
			ctv1.toggle();
			A.fontBold = ctv1.isChecked();
			refreshFontStyle(); 
			break;
		case R.id.pvFontItalic:
			CheckedTextView ctv2 = (CheckedTextView) v;
			ctv2.toggle();
			A.fontItalic = ctv2.isChecked();
			refreshFontStyle(); 
			break;
		case R.id.pvFontUnderline:
			CheckedTextView ctv121 = (CheckedTextView) v;
			ctv121.toggle();
			A.fontUnderline = ctv121.isChecked();
			refreshFontStyle(); 
			break;
		case R.id.pvFontShadow:
			CheckedTextView ctv3 = (CheckedTextView) v;
			ctv3.toggle();
			A.fontShadow = ctv3.isChecked();
			// Turning the shadow off clears it on both views with radius 0 instead of rebuilding
			// the typeface.
			if (A.fontShadow) refreshFontStyle(); 
			else {
				A.txtView.setShadowLayer(0, 0, 0, Color.BLACK);
				A.txtView2.setShadowLayer(0, 0, 0, Color.BLACK);
			}
			break;
		case R.id.pvTextJustified:
			justitifedOptionClick(v);
			break;
		case R.id.pvHyphenation:
			CheckedTextView ctv6 = (CheckedTextView) v;
			ctv6.toggle();
			// Hyphenation and justification exclude each other: toggling hyphenation either way
			// clears justification. Margins are then reapplied without trim checking and the text
			// is re-rendered.
			A.textHyphenation = ctv6.isChecked();
			A.setTxtScrollMargin(A.txtScroll, false);
			setTxtScroll2Margin(false);
			A.setHyphenation();
			setHyphenationValue();
			((CheckedTextView) root.findViewById(R.id.pvTextJustified)).setChecked(false);					
			A.textJustified = false;
			refreshTxtRender();
			break;
		case R.id.pvCJK:
			CheckedTextView ctv7 = (CheckedTextView) v;
			ctv7.toggle();
			// CJK layout makes justification follow it, both in the check box and in
			// A.textJustified.
			A.textCJK = ctv7.isChecked();
			((CheckedTextView) root.findViewById(R.id.pvTextJustified)).setChecked(A.textCJK);					
			A.textJustified = A.textCJK;
			refreshTxtRender();
			break;
		case R.id.pvVertical:
			CheckedTextView ctv9 = (CheckedTextView) v;
			ctv9.toggle();
			A.verticalAlignment = ctv9.isChecked();
			refreshTxtRender();
			break;
		case R.id.jian2fan:
			((CheckedTextView) root.findViewById(R.id.fan2jian)).setChecked(false);
			CheckedTextView ctv21 = (CheckedTextView) v;
			ctv21.toggle();
			A.textFan2Jian = false;
			A.textJian2Fan = ctv21.isChecked();
			if (A.textJian2Fan) T.showAlertText(res, res.getString(R.string.chinese_jian2fan), res.getString(R.string.chinese_jian2fan_tip));
			refreshTxtRender();
			break;
		case R.id.fan2jian:
			((CheckedTextView) root.findViewById(R.id.jian2fan)).setChecked(false);
			CheckedTextView ctv22 = (CheckedTextView) v;
			ctv22.toggle();
			A.textJian2Fan = false;
			A.textFan2Jian = ctv22.isChecked();
			refreshTxtRender();
			break;
		case R.id.pvResetSpace:
			// Recorded so paragraph spacing is re-applied only when the defaults changed it.
			int old_paragraphSpace = A.paragraphSpace;
			
			// Defaults go to the main view, and to the second page view only when two-page
			// landscape mode is on and its scroller is visible.
			A.set_default_Line_Font_Space();
			A.setFontSpace(A.txtView);
			A.setLineSpace(A.txtView);
			refreshFontStyle(); 
			
			if (A.landscape2PageMode && A.txtScroll2.getVisibility()==View.VISIBLE) {
				A.setFontSpace(A.txtView2);
				A.setLineSpace(A.txtView2);
				A.txtView2.setShadowLayer(0, 0, 0, Color.BLACK);
			}
			A.txtView.setShadowLayer(0, 0, 0, Color.BLACK); 
			
			((CheckedTextView) root.findViewById(R.id.pvFontBold)).setChecked(false);
			((CheckedTextView) root.findViewById(R.id.pvFontUnderline)).setChecked(false);
			((CheckedTextView) root.findViewById(R.id.pvFontItalic)).setChecked(false);
			((CheckedTextView) root.findViewById(R.id.pvFontShadow)).setChecked(false);
			((CheckedTextView) root.findViewById(R.id.pvTextJustified)).setChecked(false);
			((CheckedTextView) root.findViewById(R.id.pvHyphenation)).setChecked(false);
			
			// Passing false skips the trim-blank alert, which adjustParagraphSpacing shows only
			// for increases.
			if (old_paragraphSpace != A.paragraphSpace) adjustParagraphSpacing(false);
			showZoomValue();
			break;
		case R.id.pvResetMargin:
			// Unlike the step buttons, this reapplies margins with trim checking on, then
			// ActivityTxt.selfPref.checkBottomHalfLine runs before the scroller is redrawn.
			A.set_default_Margin();
			A.setTxtScrollMargin(A.txtScroll, true);
			setTxtScroll2Margin(true);
			ActivityTxt.selfPref.checkBottomHalfLine();
			A.txtScroll.invalidate();
			showZoomValue();
			break;
		case R.id.pvResetFlip:
			// setFlipValue reads the restored defaults back into the spinner and seek bar.
			A.set_default_flip();
			setFlipValue();
			break;
		}
		
		if (v==tvSaveTheme) { 
			new PrefTheme(res,  new PrefTheme.OnGetTheme() {							
				@Override public void getTheme(String themeValue) {
					A.saveTheme(themeValue, true); 
				}}, true).show();
		}
		if (v==tvLoadTheme) {
			// Italic is captured before loading because a change in it is handled by posting
			// ActivityTxt.selfPref, a Runnable, to its handler. Other loaded values reach the
			// widgets through loadSettings.
			final boolean italic = A.fontItalic;
			new PrefTheme(res,  new PrefTheme.OnGetTheme() {							
				@Override public void getTheme(String themeValue) {
					A.loadTheme(themeValue); 
					// After loading, the settings are also saved under circle_only.
					A.saveTheme("circle_only", true);
					loadSettings();
					showBackgroundTypeIndicator();
					if (italic != A.fontItalic) ActivityTxt.selfPref.handler.post(ActivityTxt.selfPref); 
				}}, false).show();
		}
		
		if (v == phExit) cancel();
		
		// cancel runs dismiss, which saves, before the reading activity opens the next options
		// dialog.
		if (v == controlOptionsButton) {
			cancel();
			ActivityTxt.selfPref.showControlOptions();
		}
		if (v == miscOptionsButton) {
			cancel();
			ActivityTxt.selfPref.showMiscOptions();
		}		
	}
	
	/**
	 * Rebuilds the typeface through A.setTxtViewTypeface and invalidates both views;
	 * postInvalidate only queues the redraw.
	 */
	private void refreshFontStyle() {
		A.setTxtViewTypeface();
		A.txtView.postInvalidate();
		A.txtView2.postInvalidate();
	}
	
	/**
	 * Compares T.getColorValue of the image and of the font color against 126. When both are
	 * below, the font switches to the stored day color or 0xFFF4F4F4; when both are above, to the
	 * stored night color or 0xFF333333, and the replaced color is remembered. Example: image 40
	 * and font 60 are both below, so with nothing stored the font becomes 0xFFF4F4F4. A value of
	 * exactly 126 matches neither case.
	 */
	protected void checkFontColor(Drawable img) {
		if (img == null) return;
		
		int c1 = T.getColorValue(T.getDrawableAboutColor(img));		
		int c2 = T.getColorValue(A.fontColor);
		boolean n1 = (c1 < 126 && c2 < 126); //night
		boolean d1 = (c1 > 126 && c2 > 126); //day
		int c = A.fontColor;
		if (n1) {
			old_night_fontColor = A.fontColor;
			c = (old_day_fontColor!=0) ? old_day_fontColor : 0xFFF4F4F4;
		} else if (d1) {
			old_day_fontColor = A.fontColor;
			c = (old_night_fontColor!=0) ? old_night_fontColor : 0xFF333333;				
		} 
		if (n1 || d1) setFontColor(c);			
	}
	
	private int justifiedClickCount = 0;
	/**
	 * Turning justification on or off clears hyphenation if it was on, which needs a full
	 * re-render; otherwise a redraw is enough, except for Chinese text. From the second click on,
	 * switching it off in a book checks MRTextView.global_alignment and the lines at the top and
	 * half a page down for alignment 2, and if one matches, explains how to disable the CSS rule.
	 */
	private void justitifedOptionClick(View v) {
		CheckedTextView ctv5 = (CheckedTextView) v;
		ctv5.toggle();
		A.textJustified = ctv5.isChecked();
		// clearLrCache runs on both views before any redraw or re-render.
		A.txtView.clearLrCache();
		A.txtView2.clearLrCache();
		if (A.textHyphenation) {
			((CheckedTextView) root.findViewById(R.id.pvHyphenation)).setChecked(false);
			A.textHyphenation = false;
			A.setTxtScrollMargin(A.txtScroll, false);
			setTxtScroll2Margin(false);
			refreshTxtRender();
		} else {
			if (A.txtView != null) {
				A.txtView.postInvalidate();
				if (A.landscape2PageMode && A.txtScroll2.getVisibility()==View.VISIBLE) A.txtView2.postInvalidate();
			}
			if (A.isChinese) 
				refreshTxtRender();
		}
		
		justifiedClickCount++;
		if (justifiedClickCount>1 && A.ebook != null && !A.textJustified) {
			boolean justified = (MRTextView.global_alignment == 2);
			if (!justified) {
				int line = A.txtView.getLayout().getLineForVertical(A.txtScroll.getScrollY());
				if (A.txtView.getLineAlign(line) == 2)
					justified = true;
				else {
					int line2 =  A.txtView.getLayout().getLineForVertical(A.txtScroll.getScrollY() +  A.getPageHeight()/2);
					if (line2!=line && A.txtView.getLineAlign(line2) == 2)
						justified = true;
				}
			}
			if (justified)
				T.showAlertText(getContext(), getContext().getString(R.string.align_justified), Html.fromHtml(getContext().getString(R.string.css_justified_tip)  + "<br><br>\"<b>" + getContext().getString(R.string.miscellaneous) + "</b>\" -> \"<b>" + getContext().getString(R.string.disable_css) + "</b>\" -> \"<b>" + A.getStringArrayItem(R.array.disable_css_styles, 4)  + "</b>\""));
		}
	}
	
	/**
	 * The second scroller gets margins only in two-page landscape mode.
	 */
	private void setTxtScroll2Margin(boolean checkTrimBlank) {
		if (A.landscape2PageMode)			
			A.setTxtScrollMargin(A.txtScroll2, checkTrimBlank);
	}

	/**
	 * Float hints show one decimal, so 18.5 shows as 18.5 and 19 as 19.0.
	 */
	private void showHint(float value) {
		T.showToastText(getContext(), T.forceWhite(new DecimalFormat("0.0").format(value)));
	}
	
	private void showHint(int value) {
		T.showToastText(getContext(), T.forceWhite(""+value));
	}
	
	/**
	 * Returns true only when the color differs; the font color dialog uses this to decide whether
	 * to show the save-theme hint.
	 */
	private boolean setFontColor(int color) {
		boolean changed = false;
		if (color != A.fontColor) {		
			A.fontColor = color;
			root.findViewById(R.id.pvFontColor).setBackgroundColor(color);	
			A.txtView.setTextColor(color);			
			A.txtView2.setTextColor(color);			
			if (A.fontShadow) refreshFontStyle();
			if (!T.isNull(ActivityTxt.selfPref)) ActivityTxt.selfPref.lastFlipScrollY = -1;
			changed = true;
		}
		return changed;
	}
 
	/**
	 * One-shot: the flag is cleared before the alert, so the hint shows once until A.saveThemeHint
	 * is set again.
	 */
	private void showSaveThemeHint() {
		if (A.saveThemeHint) {
			A.saveThemeHint = false;
			T.showAlertText(getContext(), getContext().getString(R.string.tip), Html.fromHtml(getContext().getString(R.string.save_theme_hint)));
		}
	}

	/**
	 * Clamps paragraph space to 0..20, shown as 0% to 200%, and applies it through A.setLineSpace
	 * on both views. The trim-blank alert appears on increases above 3 while A.trimBlankSpace is
	 * on. Text holding any MyMarginSpan is fully re-rendered.
	 */
	private void adjustParagraphSpacing(boolean increaseOrDecrease) {
		if (A.paragraphSpace > 20) A.paragraphSpace = 20;
		if (A.paragraphSpace < 0) A.paragraphSpace = 0;	
		A.setLineSpace(A.txtView);
		A.setLineSpace(A.txtView2); 
		T.showToastText(getContext(), T.forceWhite((A.paragraphSpace * 10) + "%"));
		if (increaseOrDecrease && A.trimBlankSpace && A.paragraphSpace > 3) 
			T.showAlertText(getContext(), getContext().getString(R.string.disabled_by), " \"" + getContext().getString(R.string.miscellaneous) + " -> " + getContext().getString(R.string.trimBlacnkSpace) + "\" ");
		if (A.txtView.getSpanned() != null && A.txtView.getSpanned().getSpans(0, A.txtView.getText().length(), MyMarginSpan.class).length>0)
			refreshTxtRender();
		showZoomValue();
	}

	/**
	 * Only text containing a MyFloatSpan is re-rendered after a line spacing change; otherwise
	 * setting the spacing on both views is all that happens.
	 */
	private void adjustLineSpacing() {
		A.setLineSpace(A.txtView);
		A.setLineSpace(A.txtView2);
		showHint(A.lineSpace);
		if (A.txtView.getSpanned() != null && A.txtView.getSpanned().getSpans(0, A.txtView.getText().length(), MyFloatSpan.class).length>0)
			refreshTxtRender();
		showZoomValue();
	}

	private void adjustFontSpacing() {
		A.setFontSpace(A.txtView);
		A.setFontSpace(A.txtView2);
		showHint(A.fontSpace);
		showZoomValue();
	}
	
	private void eraseGPUShadow() {
		ActivityTxt.selfPref.eraseGPUShadow(100);
	}
}
