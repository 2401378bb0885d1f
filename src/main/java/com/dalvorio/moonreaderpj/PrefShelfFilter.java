/*
 * Full-screen dialog that edits the bookshelf display settings kept as static fields on A: the
 * read-state filter, the sort order, the per-file-type filter with its "all" switch, and the shelf
 * style out of three layouts. The constructor inflates the layout into root, and onCreate wires it
 * through initView. Each widget is first set from A's current value, and only then are listeners
 * attached. After that, every user change writes straight back to A and calls
 * ActivityMain.selfPref.updateShelf() so the shelf redraws while the dialog stays open.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalvorio.books.A;

public class PrefShelfFilter extends Dialog implements View.OnClickListener{
	Context res;
	RadioGroup filterRG, sortRG;
	ImageView listIv, gridIv, casIv, closeIv, optionIv;
	CheckBox allType;
	View moreLay;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
        A.setDialogNightState(root);
	}
	
	private void initView() {
		listIv = (ImageView) root.findViewById(R.id.imageView1);
		gridIv = (ImageView) root.findViewById(R.id.imageView2);
		listIv.setFocusable(true);
		gridIv.setFocusable(true);
		casIv = (ImageView) root.findViewById(R.id.imageView3);
		closeIv = (ImageView) root.findViewById(R.id.closeIv);
		optionIv = (ImageView) root.findViewById(R.id.optionIv);
		filterRG = (RadioGroup) root.findViewById(R.id.radioGroup1);
		sortRG= (RadioGroup) root.findViewById(R.id.radioGroup2);
		((RadioButton) root.findViewById(R.id.radio10)).setText(A.getStringArrayItem(R.array.shelf_filter_options, 0));
		((RadioButton) root.findViewById(R.id.radio11)).setText(A.getStringArrayItem(R.array.shelf_filter_options, 2));
		((RadioButton) root.findViewById(R.id.radio12)).setText(A.getStringArrayItem(R.array.shelf_filter_options, 3));
		((RadioButton) root.findViewById(R.id.radio13)).setText(A.getStringArrayItem(R.array.shelf_filter_options, 4));

		((RadioButton) root.findViewById(R.id.radio20)).setText(A.getStringArrayItem(R.array.shelf_sort_by, 0));
		((RadioButton) root.findViewById(R.id.radio21)).setText(A.getStringArrayItem(R.array.shelf_sort_by, 1));
		((RadioButton) root.findViewById(R.id.radio22)).setText(A.getStringArrayItem(R.array.shelf_sort_by, 2));
		((RadioButton) root.findViewById(R.id.radio23)).setText(A.getStringArrayItem(R.array.shelf_sort_by, 3));
		((RadioButton) root.findViewById(R.id.radio24)).setText(res.getString(R.string.recent_list));
		
		((CheckBox) root.findViewById(R.id.epub)).setChecked(A.filterEpub);
		((CheckBox) root.findViewById(R.id.pdf)).setChecked(A.filterPdf);
		((CheckBox) root.findViewById(R.id.mobi)).setChecked(A.filterMobi);
		((CheckBox) root.findViewById(R.id.fb2)).setChecked(A.filterFb2);
		((CheckBox) root.findViewById(R.id.chm)).setChecked(A.filterChm);
		((CheckBox) root.findViewById(R.id.umd)).setChecked(A.filterUmd);
		((CheckBox) root.findViewById(R.id.txt)).setChecked(A.filterTxt);
		((CheckBox) root.findViewById(R.id.html)).setChecked(A.filterHtml);
		((CheckBox) root.findViewById(R.id.cbz)).setChecked(A.filterCbz);
		
		// One shared listener serves all nine type boxes, so ticking any of them recomputes the
		// whole filter rather than a single flag.
		CompoundButton.OnCheckedChangeListener bookTypeOnCheck = new  CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateBookType(false);				
			}
		};
		
		((CheckBox) root.findViewById(R.id.epub)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.pdf)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.mobi)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.fb2)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.chm)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.umd)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.txt)).setOnCheckedChangeListener(bookTypeOnCheck);
		((CheckBox) root.findViewById(R.id.html)).setOnCheckedChangeListener(bookTypeOnCheck);	
		((CheckBox) root.findViewById(R.id.cbz)).setOnCheckedChangeListener(bookTypeOnCheck);				
		
		// Listeners are attached only after these initial check() calls, so filling the groups
		// from A does not trigger updateShelf. Mapping: 0→radio10, 1→radio11, 2→radio12, any other
		// value→radio13; for example state 7 selects radio13.
		int state = A.readStateFilter;
		filterRG.check(state==0? R.id.radio10: (state==1? R.id.radio11: (state==2? R.id.radio12: R.id.radio13)));
		
		state = A.shelf_sort_by;
		// States 0 to 3 pick radio20 to radio23, and any other value falls through to radio24, the
		// recent-list option.
		sortRG.check(state==0? R.id.radio20: (state==1? R.id.radio21: (state==2? R.id.radio22: (state==3? R.id.radio23: R.id.radio24))));
		
		filterRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The stored value is the checked button's tag parsed as an integer, not its
				// position in the group, so every button needs a numeric string tag; a non-numeric
				// tag makes Integer.valueOf throw NumberFormatException.
				A.readStateFilter = Integer.valueOf((String)root.findViewById(filterRG.getCheckedRadioButtonId()).getTag());
				ActivityMain.selfPref.updateShelf();				
			}
		});
		sortRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				A.shelf_sort_by =  Integer.valueOf((String)root.findViewById(sortRG.getCheckedRadioButtonId()).getTag());
				ActivityMain.selfPref.updateShelf();				
			}
		});
		
		listIv.setOnClickListener(this);
		gridIv.setOnClickListener(this);
		casIv.setOnClickListener(this);
		closeIv.setOnClickListener(this);
		optionIv.setOnClickListener(this);
		setShelfTypeColors();
		
		allType = (CheckBox) root.findViewById(R.id.all);
		moreLay = root.findViewById(R.id.moreLay);
		allType.setChecked(A.filterAll);
		// With "all" on, the per-type checkbox area starts hidden.
		if (A.filterAll) {
			moreLay.setVisibility(View.GONE);
		}
		allType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				A.filterAll = isChecked;
				// Unchecking reveals the type list with a 500 ms fade from 10% to full opacity.
				if (!isChecked) {
					moreLay.setVisibility(View.VISIBLE);
					AlphaAnimation alpha = new AlphaAnimation(0.1f, 1f);
			        alpha.setDuration(500);
			        moreLay.startAnimation(alpha);									
				}else{
					moreLay.setVisibility(View.GONE);
				}
				// Checking "all" forces filterAll true even if some type boxes are still ticked.
				// Unchecking recomputes it from the boxes, so with none ticked
				// updateBookType(false) gives filterAll = !(false) = true while the checkbox
				// itself shows unchecked.
				updateBookType(A.filterAll);
			}
		});
	}
		
	
	/**
	 * Copies all nine type checkboxes into A, derives filterAll, then redraws the shelf once.
	 */
	private void updateBookType(boolean forceFilterAll) {
		A.filterEpub = ((CheckBox) root.findViewById(R.id.epub)).isChecked();
		A.filterPdf = ((CheckBox) root.findViewById(R.id.pdf)).isChecked();
		A.filterMobi = ((CheckBox) root.findViewById(R.id.mobi)).isChecked();
		A.filterFb2 = ((CheckBox) root.findViewById(R.id.fb2)).isChecked();
		A.filterChm = ((CheckBox) root.findViewById(R.id.chm)).isChecked();
		A.filterUmd = ((CheckBox) root.findViewById(R.id.umd)).isChecked();
		A.filterTxt = ((CheckBox) root.findViewById(R.id.txt)).isChecked();
		A.filterHtml = ((CheckBox) root.findViewById(R.id.html)).isChecked();
		A.filterCbz = ((CheckBox) root.findViewById(R.id.cbz)).isChecked();
		if (forceFilterAll) {
			A.filterAll = true;
		}else{
			// filterAll is true exactly when no type is ticked; with only pdf ticked it becomes
			// false.
			A.filterAll = !(A.filterEpub || A.filterPdf || A.filterMobi || 
				A.filterFb2 || A.filterChm || A.filterUmd
				|| A.filterTxt || A.filterHtml || A.filterCbz);
		}
		
		ActivityMain.selfPref.updateShelf();				
	}
	
	/**
	 * Highlights the frame of the active shelf style and clears the other two to colour 0, which
	 * is fully transparent. The highlight is 0xff666666 in night theme and 0xffeeeeee otherwise;
	 * for example shelfStyle 1 paints only fl2.
	 */
	private void setShelfTypeColors() {
		int color = 0;
		if (A.mainNightTheme) color = 0xff666666;
		else color = 0xffeeeeee;
		root.findViewById(R.id.fl1).setBackgroundColor(A.shelfStyle==0?color:0);
		root.findViewById(R.id.fl2).setBackgroundColor(A.shelfStyle==1?color:0);
		root.findViewById(R.id.fl3).setBackgroundColor(A.shelfStyle==2?color:0);		
	}

	/**
	 * Created in the constructor, so it exists before onCreate runs initView, which reads every
	 * view from it.
	 */
	View root;
	public PrefShelfFilter(Context context) {
		super(context, R.style.dialog_fullscreen);
		res = context;
        root = LayoutInflater.from(res).inflate(R.layout.shelf_filter, null);
        setContentView(root);
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Each style icon acts only when the style actually changes, skipping a redundant recolour
		// and shelf redraw.
		if (v == listIv) {
			if (A.shelfStyle != 0) {
				A.shelfStyle = 0;
				setShelfTypeColors();
				ActivityMain.selfPref.updateShelf();				
			}
		}
		if (v == gridIv) {
			if (A.shelfStyle != 1) {
				A.shelfStyle = 1;
				setShelfTypeColors();
				ActivityMain.selfPref.updateShelf();				
			}
		}			
		if (v == casIv) {
			if (A.shelfStyle != 2) {
				A.shelfStyle = 2;
				setShelfTypeColors();
				ActivityMain.selfPref.updateShelf();				
			}
		}	
		if (v == closeIv) {
			this.cancel();
		}
		// Passes false to the main activity's showOptionsWindow; the dialog itself stays open.
		if (v == optionIv) {
			ActivityMain.selfPref.showOptionsWindow(false);
		}
	}


}
