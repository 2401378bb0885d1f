/*
 * Shows a panel of PDF viewing options over the reader and writes each change straight into static
 * fields of A, Global and the reader held by ActivityTxt.selfPref. The constructor inflates the
 * layout so root exists before onCreate, which sizes the window in initWindow and then wires every
 * control in initView. Toggles, seek bars and the flip spinner commit on each interaction. The
 * view-mode and render-quality spinners are only read in dismiss, which refreshes the reader when
 * either changed and then saves all options. Every exit path goes through cancel and therefore
 * through dismiss.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.ColorDialog;
import com.radaee.pdf.Global;
import com.radaee.pdfex.PDFView;
import com.radaee.reader.PDFReader;

public class PrefPdf extends Dialog implements View.OnClickListener{
	Context res;
	CheckedTextView textReflowCb,annotCb;
	Button controlOptionsButton,miscOptionsButton;
	Spinner flip_type_sp,view_sp,render_sp;
	PrefPdf selfPref;
	SeekBar zoom_sb,zoom_level;
	TextView theme_b;
	CheckedTextView fontB,dualPageB,thumbB;
	PDFReader pdf;
	LinearLayout flip_speed_lay;
	SeekBar flip_speed_sb;
	TextView phTitle;
	View phExit, root, header;

	public PrefPdf(Context context) {
		super(context, R.style.dialog_fullscreen);			

		res = getContext();
		// Inflated with no parent; initView later finds every control under this root.
		root = LayoutInflater.from(res).inflate(R.layout.pref_pdf, null);
		setContentView(root);
	}

	@Override  
	protected void onCreate(Bundle savedInstanceState) {	      
		super.onCreate(savedInstanceState);
	    A.forceDialogImmersiveMode(this);
		
		initWindow();
		initView();
		
        A.setDialogNightState(root);
	}


	private void initView() {
		selfPref = this;
		A.setSpinnerListStyle((ViewGroup) root);
		
		// Requires ActivityTxt.selfPref to be set and to hold an open reader, or the ratio read
		// below throws.
		pdf = ActivityTxt.selfPref.pdf;
		
		phTitle = (TextView) root.findViewById(R.id.titleB); 
		phExit = root.findViewById(R.id.exitB);
		phTitle.setText(R.string.miscellaneous); 
		zoom_sb=(SeekBar) root.findViewById(R.id.zoom_sb);
		zoom_level=(SeekBar) root.findViewById(R.id.zoom_level);
		theme_b=(TextView) root.findViewById(R.id.pvLoadFromTheme);
		view_sp=(Spinner) root.findViewById(R.id.view_sp);
		render_sp=(Spinner) root.findViewById(R.id.render_sp);
		controlOptionsButton=(Button) root.findViewById(R.id.settingButton1);
		miscOptionsButton=(Button) root.findViewById(R.id.settingButton2);
		
		String s=theme_b.getText().toString();
		// Drops a trailing colon from the layout text, so "Theme:" would show as "Theme".
		if (s.endsWith(":")) theme_b.setText(s.substring(0,s.length()-1));
		
		controlOptionsButton.setOnClickListener(this);
		miscOptionsButton.setOnClickListener(this);
		phExit.setOnClickListener(this);
		theme_b.setOnClickListener(this);
		findViewById(R.id.bg_color).setOnClickListener(this);
		findViewById(R.id.pvResetFlip).setOnClickListener(this);

		// Replaces the title set a few lines above.
		phTitle.setText("PDF "+res.getString(R.string.button_options));
									
		// Seek steps are tenths of a ratio: with Global.zoomLevel 3 the bar spans 0 to 30, and a
		// current ratio above 3.0 is clamped to the end.
		int max=(int)(Global.zoomLevel*10);
		zoom_sb.setMax(max);
		int z=(int)(pdf.pdfView.viewGetRatio()*10);
		if (z>max) z=max;
		zoom_sb.setProgress(z);
		zoom_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
				// Progress 9 gives ratio 1.0 and progress 0 gives 0.1, so the ratio never reaches
				// zero; the current page point is kept as the anchor.
				float r=(seekBar.getProgress()+1)/10f;
				PDFView.PDFPosition p=pdf.pdfView.viewGetPos();
				pdf.pdfView.viewSetRatio(r, p.page_x, p.page_y, false);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}	
			
		});
		
		// Hides the row holding zoom_sb, so that bar is wired but not shown.
		root.findViewById(R.id.zoom_lay).setVisibility(View.GONE);
		// Progress is one less than the level, so level 1 sits at progress 0.
		zoom_level.setProgress(A.pdf_zoom_level-1);
		zoom_level.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
				// Commits only on release, keeping A.pdf_zoom_level and Global.zoomLevel equal.
				A.pdf_zoom_level=seekBar.getProgress()+1;
				Global.zoomLevel=A.pdf_zoom_level;		
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					String t=getContext().getString(R.string.pdf_max_zoom)+": "+(progress+1);
					// Progress 3 or more, that is level 4 and up, adds the hint line.
					if (progress>=3) t+="\n*"+getContext().getString(R.string.pdf_max_zoom_hint)+"*";
					T.showToastText(getContext(), t, 1);
				}
			}	
			
		});
		
		// The spinner must be filled before its listener is attached, so programmatic selection
		// does not fire the handler.
		showFlipOptions();
		setFlipSpinnerEvent();
		
		root.findViewById(R.id.bg_color).setBackgroundColor(A.pdf_back_color);		
		// Spinner positions map one to one onto these stored values, which dismiss compares
		// against.
		view_sp.setSelection(A.pdf_view_mode);
		render_sp.setSelection(A.pdf_render_quality);
	    
	textReflowCb=(CheckedTextView)findViewById(R.id.textReflowB);
	annotCb=(CheckedTextView)findViewById(R.id.annotB);
	textReflowCb.setChecked(A.pdf_text_button);
	annotCb.setChecked(A.pdf_annot_button);
	textReflowCb.setOnClickListener(this);
	annotCb.setOnClickListener(this);	
	dualPageB=(CheckedTextView)findViewById(R.id.dualPageB);
	dualPageB.setChecked(A.pdf_dual_page);
	dualPageB.setOnClickListener(this);	
	thumbB=(CheckedTextView)findViewById(R.id.thumbB);
	thumbB.setChecked(A.pdf_show_thumb);
	thumbB.setOnClickListener(this);	
	fontB=(CheckedTextView)findViewById(R.id.missedFontB);
	fontB.setChecked(A.pdf_font_hint);
	fontB.setOnClickListener(this);
	}
	
	private void showFlipOptions() {
		flip_speed_lay = (LinearLayout)root.findViewById(R.id.flip_speed_lay);
		flip_type_sp=(Spinner)root.findViewById(R.id.pvFlipList);
		flip_speed_sb=(SeekBar) root.findViewById(R.id.pvFlipSpeed);
		
		setFlipLayVisiblity();
		// Speed runs 0 to 50 and is stored as the raw progress.
		flip_speed_sb.setMax(50);
		flip_speed_sb.setProgress(A.flipSpeed);

		String[] items=PrefVisual.getNewFlipAnimations();
  	  	ArrayAdapter<String> adapter= new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,items);       
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		flip_type_sp.setAdapter(adapter);
  	  	flip_type_sp.setSelection(A.flip_animation);
  	  	
  	  	flip_speed_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
  			@Override
  			public void onStopTrackingTouch(SeekBar seekBar) {				
  			}
  			
  			@Override
  			public void onStartTrackingTouch(SeekBar seekBar) {  				
  			}
  			
  			@Override
  			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
  				if (fromUser) {
  					T.showToastText(res, ""+progress); 					
  					A.flipSpeed=progress; 					
  				}				
  			}	
  			
  		});
	}
	
	private void setFlipLayVisiblity() {
		// Speed row is hidden whenever no flip animation is chosen.
		flip_speed_lay.setVisibility(A.isFlipNone()?View.GONE:View.VISIBLE);
	}
	
	// the selection listener is attached after a short delay, past the spinner's initial selection
	private void setFlipSpinnerEvent() {
	// Created on the UI thread in onCreate, so the listener is attached there 500 ms later.
	new Handler() {
		@Override
		public void handleMessage(Message msg) {
			flip_type_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				A.flip_animation=flip_type_sp.getSelectedItemPosition();	
				setFlipLayVisiblity();
				// Short-circuit order means A.toggleTapModeForFlip() runs only when the mode is
				// not yet toggled and A.tapMode is below 4; setting the flag stops the alert from
				// showing again.
				if (!A.toggleTapMode && A.tapMode<4 && A.toggleTapModeForFlip()) {
					A.toggleTapMode = true;
					T.showAlertText(selfPref.getContext(), 
							selfPref.getContext().getString(R.string.flip_animation), 
							selfPref.getContext().getString(R.string.switch_Left_right_mode));
				}
			} 			
			public void onNothingSelected(AdapterView<?> parent) {				
			}
		});
		}
	}.sendEmptyMessageDelayed(0, 500);
	}


	public void dismiss() {	
		// Current spinner positions, compared with the stored values to decide whether the reader
		// needs rebuilding.
		int old_mode=view_sp.getSelectedItemPosition();
		int old_quality=render_sp.getSelectedItemPosition();
		if (old_mode!=A.pdf_view_mode || old_quality!=A.pdf_render_quality) {			 	
			A.pdf_view_mode=view_sp.getSelectedItemPosition();
			A.pdf_render_quality=render_sp.getSelectedItemPosition();
			// The thumbnail removal and view refresh are skipped only when dual page is on and the
			// screen is landscape.
			if (!A.pdf_dual_page || !A.isLandscape()) {
			ActivityTxt.selfPref.pdfRemoveThumb();			
			ActivityTxt.selfPref.pdfUpdateView(false);
			}
		}	
		// Saves every option, changed or not.
		A.SaveOptions(res);	
		
		selfPref=null;
		super.dismiss();
	}

	

	/**
	 * Each branch is a separate if; a view matches at most one, and bg_color and pvResetFlip are
	 * matched by id because they have no fields.
	 */
	public void onClick(View v) {

		if (v==textReflowCb) {
			textReflowCb.toggle();
			A.pdf_text_button=textReflowCb.isChecked();
		}
		if (v==annotCb) {
			annotCb.toggle();
			A.pdf_annot_button=annotCb.isChecked();
		}
		if (v==thumbB) {
			thumbB.toggle();
			A.pdf_show_thumb=thumbB.isChecked();
		}
		if (v==fontB) {
			fontB.toggle();
			A.pdf_font_hint=fontB.isChecked();
		}		
		if (v==dualPageB) {
			dualPageB.toggle();
			A.pdf_dual_page=dualPageB.isChecked();
		}
		if (v==phExit) {
			// Dialog.cancel ends in dismiss, so spinner changes are still committed.
			cancel();
		}		 
		if (v.getId()==R.id.bg_color) {
			new ColorDialog(res, A.getContext().getString(R.string.pdf_margin_color), true, A.pdf_back_color, 
				new ColorDialog.OnSaveColor() {
					@SuppressWarnings("deprecation")
					public void getColor(int color) {						
						// Picking a colour equal to A.backgroundColor leaves the PDF margin colour
						// unchanged.
						if (color!=A.backgroundColor) {		
							A.pdf_back_color=color;
							root.findViewById(R.id.bg_color).setBackgroundColor(A.pdf_back_color);
							ActivityTxt.selfPref.pdfUpdateView(true);
							ActivityTxt.selfPref.setStatusBarProperties(true);
						}
					}
				}).show();		
		}
		if (v.getId()==R.id.pvResetFlip) {
			A.set_default_flip();
			// Rebuilds the flip controls from the reset values; the delayed spinner listener stays
			// attached.
			showFlipOptions();
		}
		if (v==theme_b) {	
    		new PrefTheme(res, new PrefTheme.OnGetTheme(){ 
    		@Override
			public void getTheme(String s) {
    			// The theme id comes back as text; a non-numeric value makes Integer.valueOf
    			// throw.
    			A.pdf_theme=Integer.valueOf(s);    		
				ActivityTxt.selfPref.pdfUpdateView(true);
			}  		
    	}, false).show();	
		}
		if (v==controlOptionsButton) {
			// Closing first runs dismiss, saving this panel before the next options screen opens.
			cancel();
			ActivityTxt.selfPref.showControlOptions();
		}
		if (v==miscOptionsButton) {
			cancel();
			ActivityTxt.selfPref.showMiscOptions();
		}
		
	}
	

	private void initWindow() {
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
		// FLAG_DIM_BEHIND is set below, but a zero dim amount leaves the content behind
		// undarkened.
		lp.dimAmount = 0;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.width = A.myAlertDialogWidth(true);
		lp.gravity =Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		getWindow().setAttributes(lp);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
