/*
 * Shows a full-screen list of the font names that A.getLocalFontfaces collects from
 * A.outerFontsFolder, drawing each row in its own typeface with the reader's current size, color
 * and style. A tapped row, or a file name returned by the download dialog, is passed to OnGetFont
 * and the dialog closes. PrefFolderSelector can change the folder: findFonts then writes
 * A.outerFontsFolder, rescans, and installs a new adapter. A.localFontfaces is shared by the
 * adapter and the click handler, and the fontFaces cache must be resized every time that list is
 * refreshed so that positions stay aligned.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

/**
 * Full-screen dialog that lists fonts found in A.outerFontsFolder and reports the one
 * tapped through OnGetFont, then closes.
 */
public class PrefFontPick extends Dialog implements View.OnClickListener{
	public interface OnGetFont {
		void getFont(String fontName); 
	}

	View root;
	Context res;
	OnGetFont onGetFont;
	
	/**
	 * Set once a typeface load throws OutOfMemoryError; from then on this dialog loads no more
	 * typefaces and skips per-row styling.
	 */
	private boolean outOfMemory = false;
	PrefFontPick selfPref = this;
	Button downloadB;

    public PrefFontPick(Context context, OnGetFont font) 
    {
        // The content view is set here, so root already exists when onCreate calls initView.
        super(context, R.style.dialog_fullscreen);
        
    	onGetFont = font;
        res=getContext();
        root=LayoutInflater.from(res).inflate(R.layout.font_list, null);
        setContentView(root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        A.setAlertDialogWidth(getWindow(), 0.5f, true);
        initView();
    }
    
    TextView  phTitle;
	View  phExit;
	ImageButton fontFind;
	TextView pathEdit;
	CheckBox cssFontCheck;
    private void initView()
    {
    	phTitle=(TextView)root.findViewById(R.id.titleB);
    	phExit=root.findViewById(R.id.exitB);
    	phTitle.setText(A.getContext().getString(R.string.select_font));
    	phExit.setOnClickListener(this);
    	fontFind = (ImageButton)root.findViewById(R.id.fontFind);
    	fontFind.setOnClickListener(this);
    	pathEdit = (TextView)root.findViewById(R.id.fontFolderEdit);
    	pathEdit.setText(A.outerFontsFolder);
    	cssFontCheck = (CheckBox)root.findViewById(R.id.cssFont);
    	cssFontCheck.setChecked(A.useCssFont);
    	// The embedded-font checkbox appears only while A.useCssFont is on. Unchecking it writes
    	// false to A.useCssFont, so the next time the dialog opens the checkbox is hidden.
    	if (A.useCssFont) {
    		cssFontCheck.setText(res.getString(R.string.epub_embedded_fonts) + " (" + res.getString(R.string.miscellaneous) + ")");
    		cssFontCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				A.useCssFont = isChecked;  
    			}
    		});
    	} else cssFontCheck.setVisibility(View.GONE);
    	pathEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doFindFonts();
			}
		});
    	
    	// Refreshes A.localFontfaces before the cache array is sized from it and before the
    	// adapter reads it; fontFaces[i] caches the typeface for localFontfaces.get(i).
    	A.getLocalFontfaces(A.outerFontsFolder);
    	fontList = (ListView)root.findViewById(R.id.fontListView);
    	fontFaces = new Typeface[A.localFontfaces.size()];
    	A.setBackgroundImage(fontList);
    	fontList.setAdapter(new FontAdapter());
		// Scrolls to the font now in use. indexOf returns -1 when A.fontName is not in the list,
		// and the list then stays at the top.
		int i = A.localFontfaces.indexOf(A.fontName);
		if (i!=-1) fontList.setSelection(i);
		
    	fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// The adapter's count is A.localFontfaces.size(), so position indexes that list
				// directly.
				onGetFont.getFont(A.localFontfaces.get(position));
				dismiss();
			}
		});
    	
    	downloadB = (Button)root.findViewById(R.id.downloadB);
    	// Hides the path row and shows the download button in its place.
    	root.findViewById(R.id.pathEdit).setVisibility(View.GONE);
    	downloadB.setVisibility(View.VISIBLE);
    	downloadB.setOnClickListener(this);
    
    }
    
    private void doFindFonts() {
    	// The selector opens at the folder shown now. On a choice the text is replaced and
    	// findFonts reads it back from pathEdit.
    	new PrefFolderSelector(res, res.getString(R.string.font_folder), pathEdit.getText().toString(), new PrefFolderSelector.OnGetFolder() {
			public void onGetFolder(String pathEditString) {   //get a folder name
				pathEdit.setText(pathEditString);
		    	findFonts();
			}
		}).show(); 	
    }
	
    /**
     * Before the normal cancel, calls eraseGPUShadow(100) on ActivityTxt.selfPref when that is
     * set. The exit button also goes through here.
     */
    public void cancel() {
    	if (!T.isNull(ActivityTxt.selfPref))
    		ActivityTxt.selfPref.eraseGPUShadow(100);
		super.cancel();
	}

	@Override
	public void onClick(View v) {
    	// These are independent checks, but a view can match only one of the fields.
    	if (v==fontFind) 
    		doFindFonts();	
    	
		if (v==phExit) 
			cancel(); 
		
		if (v==downloadB) {
			// Picks the search phrase by locale. Chinese comes first, then Korean or Japanese by
			// country or language, then the listed language codes; any other locale keeps the
			// English default.
			String srText = "free ttf font download";
			if (A.isChinese) srText = "字体下载";
			else if (A.localeCountry.equals("KR") || A.localeLanguage.equals("ko"))
				srText = "korean ttf download";
			else if (A.localeCountry.equals("JP") || A.localeLanguage.equals("ja"))
				srText = "japanese ttf download";
			else if (A.localeLanguage.equals("ru"))
				srText = "russian ttf download";
			else if (A.localeLanguage.equals("de"))
				srText = "german ttf download";
			else if (A.localeLanguage.equals("pt"))
				srText = "portuguese ttf download";
			else if (A.localeLanguage.equals("fr"))
				srText = "french ttf download";
			else if (A.localeLanguage.equals("it"))
				srText = "italian ttf download";
			else if (A.localeLanguage.equals("es"))
				srText = "spanish ttf download";
			// No target file name is given and the mode is 2. Only a non-null fn is reported as
			// the font, and the dialog then closes; a null result leaves the dialog open.
			new PrefDownloadCover(getContext(), new PrefDownloadCover.OnSaveImage(){
				@Override
				public void onGetImageFile(String fn, Drawable bd) {
					if (fn!=null) {
						onGetFont.getFont(fn);
						dismiss();
					}
				}
			}, null, srText, 2).show();
		}
	}

	private Typeface[] fontFaces;
	ListView fontList;
	/**
	 * Example: "/sdcard/fonts/" is trimmed to "/sdcard/fonts". If that is not a folder, a toast is
	 * shown, the text reverts to A.outerFontsFolder, and the list is left unchanged.
	 */
	private void findFonts() {
    	String fontPath = pathEdit.getText().toString();
    	if (fontPath.endsWith("/")) fontPath = fontPath.substring(0, fontPath.length()-1);
    	if (!T.isFolder(fontPath)) {
    		T.showToastText(res, A.getContext().getString(R.string.folder_not_exists));
    		pathEdit.setText(A.outerFontsFolder);
    	} else {
    		A.outerFontsFolder = fontPath;
    		A.getLocalFontfaces(A.outerFontsFolder);
        	// A fresh array drops the cached typefaces of the old folder and matches the new
        	// list's length.
        	fontFaces = new Typeface[A.localFontfaces.size()];
    		fontList.setAdapter(new FontAdapter());
    	}
    }
	
	public class FontAdapter extends BaseAdapter
	{
    	@Override
    	public int getCount() {
        	return A.localFontfaces.size();
    	}
    	
    	/**
    	 * Returns the position, not the font name.
    	 */
    	public Object getItem(int position) {
    		return position;
    	}
    	
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		TextView text;
    		
    		if (convertView == null) {
    			text = (TextView) LayoutInflater.from(res).inflate(R.layout.font_list_item, null);
    		} else {
    			text = (TextView) convertView;
    		}
    		
    		// Caps the row height at 80 dp so that large fonts do not produce very tall rows.
    		text.setMaxHeight(A.d(80));
    		String fontName = A.localFontfaces.get(position);
    		//using cache to improve performance!
    		if (!outOfMemory && fontFaces[position]==null) {
    			try {
		    		fontFaces[position] = A.getTypeFace(fontName, 0);
    			} catch (Exception e) {
    				A.error(e);
    			} catch ( OutOfMemoryError e) {
    				outOfMemory = true;
    			}
    		}
    		if (!outOfMemory) {
	    		text.setBackgroundColor(0);
	    		text.setTextSize(A.fontSize);
	    		text.setTextColor(A.fontColor);
	    		if (A.fontBold) text.getPaint().setFakeBoldText(A.fontBold);
	    		if (A.fontUnderline) text.getPaint().setUnderlineText(A.fontUnderline);
	    		// An italic look comes from a -0.25 horizontal skew.
	    		if (A.fontItalic) text.getPaint().setTextSkewX(A.fontItalic? -0.25f : 0);
	    		// Copies the reader view's horizontal text scale only when A.fontSpace is nonzero
	    		// and A.txtView exists.
	    		if (A.fontSpace!=0 && A.txtView != null)
	    			text.setTextScaleX(A.txtView.getTextScaleX());
	    		text.setTypeface(fontFaces[position]);
    		}
    		// Every row shows its font name followed by the app name in parentheses.
    		text.setText(fontName+" ("+A.getContext().getString(R.string.app_name) +")");
    		return text;
    	}
	
	}
}
