/*
 * Shows a full-screen grid of images from a caller-supplied list of A.MyDrawable and reports the
 * chosen one through OnSaveImage, together with the current folder path. Entries with from==0 come
 * from the outer folder and are reported by filename; other entries are reported by imageName.
 * Changing the folder removes the from==0 entries from the caller's own list and appends those of
 * the new folder. The done flag lets dismiss report a null name when the dialog closes without a
 * choice.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.util.ArrayList;
import java.util.HashMap;

public class PrefImageBrowser1 extends Dialog implements View.OnClickListener{
	public interface OnSaveImage {
		void onGetImageFile(String fileName, String path); 
	}

	/**
	 * Holds the drawables keyed by list item. getView fills it lazily, and it lives as long as the
	 * dialog; a folder change does not clear it.
	 */
	HashMap<A.MyDrawable, Drawable> imageCache = new HashMap<A.MyDrawable, Drawable>();
	Context res;
	ArrayList<A.MyDrawable> images;
	OnSaveImage onSaveImage;
	boolean tile_display;
	View root;
	int gridWidth;
	int gridHeight;
	String outerPath;
	String title;
	int imageSize;
	PrefImageBrowser1 selfPref ;
	boolean done = false;

    public PrefImageBrowser1(Context context, OnSaveImage saveImage, ArrayList<A.MyDrawable> imageList, boolean isTileDisplay,
    		String outerPath1, int imageSize1, int gridWidth1, int gridHeight1, String title1) 
    {
        super(context, R.style.dialog_fullscreen);
        
        // Scales the cell size: width times 2.0 on tablets and 1.5 otherwise, height times 2.0.
        // Multiplying before dividing keeps integer precision; for example, a width of 100 on a
        // phone gives 15*100/10 = 150.
        gridWidth1 = (A.isTablet? 20:15)*gridWidth1/10;
        gridHeight1 = 20*gridHeight1/10;
        
        selfPref = this;
        onSaveImage = saveImage;
        images = imageList;
        outerPath = outerPath1;
        imageSize = imageSize1;
        gridWidth = gridWidth1;
        gridHeight = gridHeight1;
        title = title1;
        tile_display = isTileDisplay;
        res=getContext();
        root=LayoutInflater.from(res).inflate(R.layout.image_brower1, null);
        setContentView(root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        A.setAlertDialogWidth(getWindow(), 0.75f, true);
        initView();
    	// Applied after initView, once the grid and buttons exist.
    	A.setDialogNightState(root);
    }
    
    TextView pathEdit;
    ImageButton imageFind;
    TextView  phTitle;
	View  phExit;
	Button downloadB;
    private void initView() {
    	phTitle=(TextView)root.findViewById(R.id.titleB);
    	phExit=root.findViewById(R.id.exitB);
    	phTitle.setText(title);
    	phExit.setOnClickListener(this);
    	imageFind = (ImageButton)root.findViewById(R.id.ibFind);
    	imageFind.setOnClickListener(this);
    	pathEdit = (TextView)root.findViewById(R.id.ibFolderEdit);
    	pathEdit.setText(outerPath);
    	pathEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doFindImages();
			}
		});
    	
    	imageGrid = (GridView)root.findViewById(R.id.ibGrid);
    	imageGrid.setColumnWidth(gridWidth);
    	imageGrid.setAdapter(new ImageAdapter(res));
    	imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				A.MyDrawable image = images.get(position);
				// done is set before dismiss so that the override does not also report a null
				// name.
				onSaveImage.onGetImageFile(image.from==0 ? image.filename : image.imageName, outerPath);
				done = true;
				dismiss();
			}
		});
    	
    	downloadB = (Button)root.findViewById(R.id.downloadB);
    	// Compared once at setup: download is offered only when the dialog opens on
    	// A.outerImagesFolder, and a later folder change does not toggle it.
    	if (outerPath.equals(A.outerImagesFolder)) {
    		root.findViewById(R.id.pathTv).setVisibility(View.GONE);
    		downloadB.setVisibility(View.VISIBLE);
    		downloadB.setOnClickListener(this);
    	}
    	else {
    		root.findViewById(R.id.pathTv).setVisibility(View.VISIBLE);
    		downloadB.setVisibility(View.GONE);
    	}
    }
	
	/**
	 * Closing without a choice still calls back, with a null name. Dialog.cancel also ends in
	 * dismiss, so the exit button reports null too.
	 */
	public void dismiss() {
		if (!done) onSaveImage.onGetImageFile(null, outerPath);
		super.dismiss();
	}
	
	private void doFindImages() {
    	new PrefFolderSelector(res, res.getString(R.string.images_folder), pathEdit.getText().toString(), new PrefFolderSelector.OnGetFolder() {
			public void onGetFolder(String pathEditString) {   //get a folder name
				pathEdit.setText(pathEditString);
		    	findImages();
			}
		}).show(); 	
    }
	
	@Override
	public void onClick(View v) {
    	if (v==imageFind) 
    		doFindImages();	
    	
		if (v==phExit) 
			cancel(); 
		
		if (v==downloadB) {
			String srText = "Background images";
			// Names the download by timestamp inside A.outerImagesFolder; a clock value of 12345
			// gives ".../12345.png".
			final String fileName = A.outerImagesFolder+"/"+System.currentTimeMillis()+".png";
			new PrefDownloadCover(getContext(), new PrefDownloadCover.OnSaveImage(){
				@Override
				public void onGetImageFile(String fn, Drawable bd) {
					// Reports only when a drawable came back and T.drawableToFile saved it;
					// otherwise the grid stays open.
					if (bd!=null && T.drawableToFile(bd, fn)) {
						onSaveImage.onGetImageFile(fn, outerPath);
						done = true;
						dismiss();
					}
				}
			}, fileName, srText, 1).show();
		}
	}

	GridView imageGrid;
	private void findImages() {
    	String imagePath = pathEdit.getText().toString();
    	// Strips a trailing slash. An invalid folder shows a toast and restores
    	// A.outerImagesFolder without touching the list.
    	if (imagePath.endsWith("/")) imagePath = imagePath.substring(0, imagePath.length()-1);
    	if (!T.isFolder(imagePath)) {
    		T.showToastText(res, A.getContext().getString(R.string.folder_not_exists));
    		pathEdit.setText(A.outerImagesFolder);
    	} else {
    		A.log("##reset images");
    		// Walks backwards so that each removal does not shift indices that have not been
    		// visited yet.
    		for (int i=images.size()-1; i>=0; i--) {  //remove all old folder images
    			if (images.get(i).from==0) images.remove(i);
    		}
    		
    		// Later selections report the new folder.
    		outerPath = imagePath;
    		A.addImagesFromOuterFolder(images, outerPath);
        	imageGrid.setAdapter(new ImageAdapter(res));
    	}
    }

	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;
	
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }
	
	    public int getCount() {
	        return images.size();
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }
	
	    // create a layout with a labelled TextView for each item referenced by the Adapter
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LinearLayout lay;
	        final TextView button;
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	        	lay = new LinearLayout(res);
	        	lay.setBackgroundResource(R.drawable.my_list_selector);
	        	// -1 is MATCH_PARENT, so each cell fills the column width at the scaled
	        	// gridHeight.
	        	lay.setLayoutParams(new AbsListView.LayoutParams(-1, gridHeight));
                lay.setPadding(A.d(2), A.d(2), A.d(2), A.d(2));
	        	
	        	button = new TextView(mContext);
	        	button.setTextSize(12);
	            button.setTextColor(0xFFdddddd);
	            button.setShadowLayer(A.df(1), A.df(0.5f), A.df(1), 0xFF111111);
	        	// The tag lets a recycled layout find its TextView again.
	        	button.setTag(1);
	        	button.setGravity(Gravity.CENTER);
	        	lay.addView(button, new ViewGroup.LayoutParams(-1, -1));
	        } else {
	            lay = (LinearLayout) convertView;
	            button = (TextView)lay.findViewWithTag(1);
	        }
	        
	        try{
	        	try {
		    		A.MyDrawable di = images.get(position);
		    		// Only folder images get a file-name label; other entries show no text.
		    		if (di.from==0) button.setText(T.getOnlyFilename(di.filename));
		    		else button.setText("");
		            if (imageCache.containsKey(di)) {
		            	if (tile_display)
		            		A.setBackgroundDrawable(button, imageCache.get(di));
		            	else
		            		button.setBackgroundDrawable(imageCache.get(di));
		            } else {
		            	// Passes imageSize as the width for folder files or in tile mode, and 0
		            	// otherwise.
		            	int width = (di.from==0 || tile_display)? imageSize : 0;
		            	Drawable d = A.getDrawableFromDI(di, width , 0);
		            	imageCache.put(di, d);
			            if (tile_display)
		            		A.setBackgroundDrawable(button, d);
		            	else
		            		button.setBackgroundDrawable(d);
		            }
	        	} catch (OutOfMemoryError e) { }
	        } catch (Exception e) {
	        	A.error(e);
	        }
	        
	        return lay;
	    }
	}
}
