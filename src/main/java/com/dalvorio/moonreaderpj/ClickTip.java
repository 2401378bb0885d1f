/*
 * Shows a full-screen guide to the reader's tap zones, with labelled zones over a background image
 * and a gallery of tip pictures. Picking a picture in the gallery writes the tap mode into
 * A.tapMode and A.toggleTapMode, and initParams then relabels and shows or hides the zones to
 * match. Tapping the tap layer closes the screen. On destroy, the toggle state is pushed back to
 * PrefControl.selfPref if that screen exists, and the shared background drawable is released.
 */
package com.dalvorio.moonreaderpj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

public class ClickTip extends MyActivity {
	/**
	 * Static background for baseLay, read in initView and set to null in onDestroy. If it is null,
	 * baseLay simply gets no background.
	 */
	public static Drawable drawable;
	boolean hideModeZone;
	/**
	 * Eleven tip images indexed by getTipId and by gallery position. Slots 0-7 pair modes 0-3 as
	 * plain (even) and toggled (odd), and slots 8-10 belong to modes 4-6.
	 */
	int[] tips = {R.drawable.tip11, R.drawable.tip12, R.drawable.tip21, R.drawable.tip22, R.drawable.tip31, R.drawable.tip32,
    				R.drawable.tip41, R.drawable.tip42, R.drawable.tip51, R.drawable.tip52, R.drawable.tip53};
	
	TextView pageUp1;
	TextView pageUp2;
	TextView pageUpTL;
	TextView pageUpTR;
	TextView middle;
	TextView pageDown1;
	TextView pageDown2;
	View baseLay;
	View tipLay;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  

    	setRequestedOrientation (A.getScreenOrientation(A.screenState));

        setContentView(R.layout.click_tip);
        
        initView();
    }

    View closeB;
	private void initView() {		
		Bundle bundle = getIntent().getExtras();
		// Any extra with this key hides the gallery and bookmark views in initGallery, so the mode
		// cannot be changed from here.
		if (bundle!=null && bundle.containsKey("fromPicGallery")) hideModeZone = true;
		// Finishing here returns before any view is looked up, so initGallery and initParams never
		// run.
		if (T.isNull(ActivityMain.selfPref) && T.isNull(ActivityTxt.selfPref)) {
			finish();
			return;
		}
		
    	pageUp1 =(TextView)findViewById(R.id.pageUp1); 
    	pageUp2 =(TextView)findViewById(R.id.pageUp2);
    	pageUpTL =(TextView)findViewById(R.id.pageUpTL);
    	pageUpTR =(TextView)findViewById(R.id.pageUpTR);
    	middle =(TextView)findViewById(R.id.middle); 
    	pageDown1 =(TextView)findViewById(R.id.pageDown1);
    	pageDown2 =(TextView)findViewById(R.id.pageDown2);
    	baseLay =findViewById(R.id.baseLay);
    	tipLay =findViewById(R.id.tipLay);
    	
    	initGallery();
    	
    	baseLay.setBackgroundDrawable(drawable);

    	findViewById(R.id.tapLay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    	
    	initParams();
	}
	
	protected void onDestroy() {
		drawable = null;
		// Copies any mode toggle chosen in the gallery back to the open preferences screen so its
		// checkbox and tap-zone controls agree.
		if (PrefControl.selfPref!=null) {
			PrefControl.selfPref.toggle.setChecked(A.toggleTapMode);
			PrefControl.selfPref.setTapZoneEnable();
		}
		
		super.onDestroy();
	}

	private void initParams() {
		if (A.isTablet) {
			int size=24, d=14;
			pageUp1.setTextSize(size);
			pageUp2.setTextSize(size);
			pageDown1.setTextSize(size);
			pageDown2.setTextSize(size);
			middle.setTextSize(size);
			pageUp1.setPadding(d,d,d,d);
			pageUp2.setPadding(d,d,d,d);
			pageDown1.setPadding(d,d,d,d);
			pageDown2.setPadding(d,d,d,d);
			middle.setPadding(d,d,d,d);
		}
		
		// Labels come from the spinners on the open preferences screen. Otherwise index 0 of the
		// controls array labels every page-up zone and index 1 every page-down zone.
		if (PrefControl.selfPref!=null) {
			pageUp1.setText(getSpinnerText(R.id.pcTapTop));
			pageUpTL.setText(getSpinnerText(R.id.pcTapTop));
			pageUpTR.setText(getSpinnerText(R.id.pcTapTop));
			pageUp2.setText(getSpinnerText(R.id.pcTapLeft));
			pageDown1.setText(getSpinnerText(R.id.pcTapBottom));
			pageDown2.setText(getSpinnerText(R.id.pcTapRight));
		} else {
			String[] controls = getResources().getStringArray(R.array.controls);
			pageUp1.setText(controls[0]);
			pageUp2.setText(controls[0]);
			pageUpTL.setText(controls[0]);
			pageUpTR.setText(controls[0]);
			pageDown1.setText(controls[1]);
			pageDown2.setText(controls[1]);
		}
		
		// For modes 0-3 the toggle swaps which pair is shown, so mode 2 toggled shows pageUp2 and
		// pageDown2. Modes 4-6 each show one top zone (left, centre or right) plus pageDown1.
		if (A.tapMode<4) {
			pageUp1.setVisibility(A.toggleTapMode?View.GONE:View.VISIBLE);
			pageUp2.setVisibility(A.toggleTapMode?View.VISIBLE:View.GONE);
			pageDown1.setVisibility(A.toggleTapMode?View.GONE:View.VISIBLE);
			pageDown2.setVisibility(A.toggleTapMode?View.VISIBLE:View.GONE);
			pageUpTL.setVisibility(View.GONE);
			pageUpTR.setVisibility(View.GONE);
		} else {
			pageUpTL.setVisibility(A.tapMode==4? View.VISIBLE:View.GONE);
			pageUp1.setVisibility(A.tapMode==5? View.VISIBLE:View.GONE);
			pageUpTR.setVisibility(A.tapMode==6? View.VISIBLE:View.GONE);
			pageUp2.setVisibility(View.GONE);
			pageDown1.setVisibility(View.VISIBLE);
			pageDown2.setVisibility(View.GONE);
		}
		
		tipLay.setBackgroundResource(tips[getTipId()]);
	}
	
	/**
	 * Maps the mode and toggle to a slot in tips, for example mode 2 toggled gives 5. Any mode
	 * outside 0-6 falls through to 1.
	 */
	private int getTipId() {
		switch (A.tapMode) {
		case 0:
			return A.toggleTapMode? 1:0;
		case 1:
			return A.toggleTapMode? 3:2;
		case 2:
			return A.toggleTapMode? 5:4;
		case 3:
			return A.toggleTapMode? 7:6;
		case 4:
			return 8;
		case 5:
			return 9;
		case 6:
			return 10;
		}
		
		return 1;
	}

	/**
	 * Only called when PrefControl.selfPref is non-null, and it expects the spinner with this id
	 * to have a selected item.
	 */
	private CharSequence getSpinnerText(int id) {
		Spinner sp = (Spinner)PrefControl.selfPref.root.findViewById(id);
		return sp.getSelectedItem().toString();
	}

	Gallery gallery;
    private void initGallery() {
        gallery = (Gallery) findViewById(R.id.gallery1);
        if (hideModeZone) {
        	gallery.setVisibility(View.GONE);
        	findViewById(R.id.bookmarkIv).setVisibility(View.GONE);
        	findViewById(R.id.bookmarkTv).setVisibility(View.GONE);
        }
        else {
	        gallery.setAdapter(new GalleryAdapter(this));
	        // Opens the gallery on the slot for the current mode, so the active tip is centred.
	        gallery.setSelection(getTipId());
	        
	        gallery.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// the first 8 items pair each of tap modes 0-3 with its toggled variant
					if (position<8) {
						A.toggleTapMode = (position%2 == 1);
						A.tapMode = position/2;
					} else {
						A.toggleTapMode = false;
						A.tapMode = position - 4;
					}
					
					// Re-runs the labelling, visibility and tip background for the newly chosen
					// mode.
					initParams();
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
        }
    }
    
    /**
     * Supplies one image per entry in tips. Items and ids are simply the position.
     */
    public class GalleryAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;

        public GalleryAdapter(Context c) {
            mContext = c;
            // Reads the first attribute of the Gallery styleable as the item background,
            // defaulting to 0. The TypedArray is recycled once read.
            TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
        }

        public int getCount() {
            return tips.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	ImageView i;
            // Reuses a recycled view when the gallery offers one, resetting every property below,
            // because it may hold another position's image.
            if (convertView == null) {
                i = new ImageView(mContext);            
            } else {
            	i = (ImageView) convertView;
            }
            
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setLayoutParams(new Gallery.LayoutParams(A.d(100), ViewGroup.LayoutParams.MATCH_PARENT));
            i.setBackgroundResource(mGalleryItemBackground);
            i.setImageResource(tips[position]);
            
            return i;
        }
    }
}
