/*
 * A full-screen dialog for editing a note's text. The text comes either from a BookDb.NoteInfo or,
 * when the reader is in PDF no-flow mode, from the selected PDF annotation. Each exit reports to
 * OnAfterEditNote with SAVE, CANCEL or DELETE and the current text. The done flag stops dismiss
 * from reporting a second time after a button has already reported. The colour button opens
 * PrefSelectHighlight and applies the chosen style to the annotation or the note, reaching the
 * reader through the static ActivityTxt.selfPref.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.radaee.pdf.Page;

public class PrefEditNote extends Dialog implements View.OnClickListener {
	/**
	 * Set in initView and cleared in dismiss, so it is non-null only while an editor is open.
	 */
	public static PrefEditNote selfPref;
	
	/**
	 * Result codes passed as the first argument of AfterEditNote.
	 */
	public static final int CANCEL = 0, SAVE = 1, DELETE = 2;
	
	BookDb.NoteInfo note;
	EditText et;
	TextView saveB, colorB, cancelB;
	
	OnAfterEditNote onAfterEditNote;
	/**
	 * done is set by the save and cancel/delete buttons, so the report in dismiss is skipped after
	 * a button click.
	 */
	boolean showDeleteButton, done;
	Context res;
	View root, header;
	boolean isPdfNoFlow;
	Page.Annotation pdfAnnot;
	
	public PrefEditNote(Context context, BookDb.NoteInfo note, boolean showDelete, OnAfterEditNote listener){
		super(context, R.style.dialog_fullscreen);
		onAfterEditNote=listener;
		showDeleteButton = showDelete;
		this.note = note;
		res = getContext();
		root = (LayoutInflater.from(res)).inflate(R.layout.pref_edit_note, null);
		setContentView(root);
	}
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
    	// Delete mode means an existing note is being shown, so the keyboard stays hidden until
    	// the user asks for it.
    	if (showDeleteButton)
    	  lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;        	
    	
		lp.dimAmount=0.5f;
		// Width is 96% of the shorter screen side, e.g. 1080x1920 gives 1080*96/100 = 1036 pixels.
		lp.width = (A.getScreenWidth() > A.getScreenHeight() 
		  ? A.getScreenHeight() : A.getScreenWidth()) * 96 / 100;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		initView();		
		
		A.setDialogNightState(root);
        if (A.isNightState())
          root.setBackgroundDrawable(null);
	}
	
	private void initView() {
        selfPref = this;
        // This flag decides where the text comes from and is saved to: the PDF annotation API or
        // note.note.
        isPdfNoFlow = ActivityTxt.selfPref.isPdfNoflow();
		et = (EditText)root.findViewById(R.id.noteEt);
		et.setTextSize(A.isTablet ? 18 : 16);
  	    saveB = (TextView)root.findViewById(R.id.saveB);
  	    colorB = (TextView)root.findViewById(R.id.colorB);
  	    cancelB = (TextView)root.findViewById(R.id.cancelB);
  	    // In delete mode the cancel button becomes delete, and onClick then reports DELETE instead
  	    // of CANCEL.
  	    if (showDeleteButton) cancelB.setText(R.string.delete);
  	    
  	    saveB.setOnClickListener(this);
  	    colorB.setOnClickListener(this);
  	    cancelB.setOnClickListener(this);
  	    
  	  if (isPdfNoFlow) {
		  pdfAnnot = ActivityTxt.selfPref.pdf.pdfView.getSelectedAnnot();
		  et.setText(ActivityTxt.selfPref.pdf.annotGetText());
	  } else
        et.setText(note.note);
	  
	  if (showDeleteButton) {
	      // The cursor stays hidden until the first tap on the field, which matches the hidden
	      // keyboard.
	      et.setCursorVisible(false);
  	      et.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
				  et.setCursorVisible(true);
				}});
	  }
	}
  
	public void onClick(View v){
		if (v==saveB){
			// The note is updated in place before the listener receives SAVE.
			if (note != null) note.note = et.getText().toString();
			onAfterEditNote.AfterEditNote(SAVE, et.getText().toString());
			done = true;
			// Dialog.cancel ends in dismiss, which sees done and sends no further result.
			cancel();			
		}
		
		if (v==colorB){
            // Style codes: -1 means unknown (replaced later by A.highlightMode), 0 highlight, 1
            // underline, 2 strikethrough, 3 squiggly.
            int mode = -1;
            if (showDeleteButton && note!=null){
                if (note.underline) mode = 1;
                else if (note.strikethrough) mode = 2;
		        else if (note.squiggly) mode = 3;
		        else mode = 0;
            }
            
	        // annotation types: 9 highlight, 10 underline, 11 squiggly, 12 strikeout
	        if (showDeleteButton && isPdfNoFlow && ActivityTxt.selfPref.pdfAnnotStart && pdfAnnot != null) {
	          // An existing PDF annotation's type replaces the note-based mode. Any type other
	          // than 9, 10 or 12 returns before the chooser opens.
	          if (pdfAnnot.GetType() == 9) mode = 0;
	          else if (pdfAnnot.GetType() == 10) mode = 1;
	          else if (pdfAnnot.GetType() == 12) mode = 2;
	          else return;
	        }

		    // The mode parameter of selectColor shadows the outer mode, so the style the user
		    // picked is used below.
		    new PrefSelectHighlight(getContext(), new PrefSelectHighlight.OnSelectColor(){

				@Override
				public void selectColor(int mode, boolean noteColorChanged) {
			      if (isPdfNoFlow){
			    	  // Only an annotation that already exists is recoloured, from the matching
			    	  // global colour, and then the page is redrawn.
			    	  if (ActivityTxt.selfPref.pdfAnnotStart && pdfAnnot != null) { //change exist annot
					      if (pdfAnnot.GetType() == 9)
					    	  pdfAnnot.SetFillColor(A.pdf_highlight_color);
					      else if (pdfAnnot.GetType() == 10)
					    	  pdfAnnot.SetStrokeColor(A.underline_color);
					      else if (pdfAnnot.GetType() == 12)
					    	  pdfAnnot.SetStrokeColor(A.strikethrough_color);
					      else if (pdfAnnot.GetType() == 11)
					    	  pdfAnnot.SetStrokeColor(A.squiggly_color);
					      
					      ActivityTxt.selfPref.pdf.pdfView.refreshCurPage();
			    	  }
			      } else
				   if (note != null) {
		            // All three flags are cleared first, so at most one style is set. Mode 0 keeps
		            // highlight_color1.
		            if (mode == -1) mode = A.highlightMode;
		            note.underline = false;
		            note.strikethrough = false;
		            note.squiggly = false;
		            note.highlightColor = A.highlight_color1;
		            if (mode == 1) {
			          note.underline = true;
			          note.highlightColor = A.underline_color;
		            } else if (mode == 2) { 
			          note.strikethrough = true;
		              note.highlightColor = A.strikethrough_color;
		            } else if (mode == 3) { 
			          note.squiggly = true;
		              note.highlightColor = A.squiggly_color;
		            }
		            
			        // The note is stored first and then the content view is redrawn from the UI
			        // thread queue.
			        A.updateNote(note);
		            ActivityTxt.selfPref.contentLay.postInvalidate();
				   }
				}}, isPdfNoFlow, mode, null).show();
		}
		
		if (v==cancelB){
			if (showDeleteButton) onAfterEditNote.AfterEditNote(DELETE, et.getText().toString());
			else onAfterEditNote.AfterEditNote(CANCEL, et.getText().toString());
			done = true;
			cancel();			
		}
	}
	
	public void dismiss() {
		if (!done) {
		  // A close without a button (back or touch outside) always saves in PDF mode. Otherwise
		  // it saves only if the text changed: note "abc" with text "abcd" gives SAVE, while
		  // unchanged text or a null note gives CANCEL.
		  if (isPdfNoFlow || (note != null && !note.note.equals(et.getText().toString()))) {
			if (note != null) note.note = et.getText().toString();
			onAfterEditNote.AfterEditNote(SAVE, et.getText().toString());
		  } else
		    onAfterEditNote.AfterEditNote(CANCEL, et.getText().toString());
		}
		
		// Runs on every close, including after a button click, restoring system UI and clearing
		// the static reference.
		A.setSystemUiVisibility(true);
		selfPref = null;
		super.dismiss();	
	}
	
	public interface OnAfterEditNote{
		public abstract void AfterEditNote(int result, String content);
	}

}
