package com.dalvorio.moonreaderpj;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.components.MyDialog;
import com.dalvorio.opds.N;
import com.dalvorio.opds.OpdsEntries;
import com.dalvorio.opds.OpdsEntry;
import com.dalvorio.opds.OpdsSite;
import java.io.File;

public class ActivityMain extends MyActionBarActivity	implements  AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	ListView annotBookLv;
	ImageView fab;
	ListView netLv;
	private OpdsEntries lastBookList;
	public OpdsSite lastLibrary;
	private boolean loginStart;
	private String urlForOpdsCheck;

	private static int DOWNLOAD_OK_REFRESH = 0;
	
	class LibWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
	    	A.log("#url : " + url);
	    	
	    	// Re-run the OPDS check only when the URL differs from the last one checked, so
	    	// repeated callbacks for the same page do not trigger it again.
	    	if (!url.equals(urlForOpdsCheck)){
	    		urlForOpdsCheck = url;
	    		checkIfUrlOpds();
	    	}    	
	    	
	    	boolean ret = false;
	    	String lowUrl = url.toLowerCase();
	    	// Cut the query string so the book-extension test sees only the path; indexOf is taken
	    	// on the lowercased copy, which has the same length and positions as url.
	    	if (lowUrl.indexOf("?") != -1)
	    		lowUrl = url.substring(0, lowUrl.indexOf("?"));
	    	
	    	if (isBookUrl(url) || isBookUrl(lowUrl)){
	    		final String book = url.substring(lowUrl.lastIndexOf("/")+1, lowUrl.length());
	    		new MyDialog.Builder(ActivityMain.this)
	    		.setTitle(R.string.download)
	    		.setMessage(book)
	    		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						A.downloadFileFromBrowser(ActivityMain.this, url);
					}
	    		})
	    		.setNegativeButton(android.R.string.cancel, null).show();
	    		// Returning true stops the WebView from loading a book link itself; the download
	    		// starts only if the user confirms the dialog.
	    		ret = true;
	    	}
	        return ret;
	    }		
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {	
	    	super.onPageFinished(view, url);
	    	// Hide the floating button on every finished page; checkIfUrlOpds may show it again
	    	// for the new URL.
	    	fab.setVisibility(View.GONE);
	    	showConnectIndicator(false);
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {	
	    	super.onPageStarted(view, url, favicon);
	    	showConnectIndicator(true);
	    }
	}			
	
	class LibWebChromeClient extends WebChromeClient{
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			A.log("#onJsAlert : " + url);
			return super.onJsAlert(view, url, message, result);
		}
	    
	    @Override
	    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	    	A.log("#onJsConfirm : " + url);
			return super.onJsConfirm(view, url, message, result);
	    }	    
	        
	    @Override
	    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
	    	A.log("#onJsPrompt : " + url);
	        return super.onJsPrompt(view,url,message,defaultValue,result);
	    }
	}
		
	public class LibraryAdapter  extends BaseAdapter {

		View.OnClickListener onOverflowClick = new View.OnClickListener(){
			@Override
			public void onClick(View view2) {
				// A one-element array so the menu callbacks below can read the chosen site from
				// inside the anonymous classes.
				final OpdsSite[] library = new OpdsSite[1];

				// the overflow button carries its list position as tag
				Integer id = (Integer) view2.getTag();
				final int position = id.intValue();
				// The position stored as tag in getView indexes N.getLibraries(), so the list must
				// not be reordered between drawing and the click.
				library[0] = (OpdsSite) N.getLibraries().get(position);
				
				// Sites whose main URL contains moondownload.com get no edit or delete menu.
				if (library[0].mainUrl.indexOf("moondownload.com") != -1) return;
				
				String[] items = getResources().getStringArray(
						R.array.catalog_popup_menu);

				MyDialog dialog = new MyDialog(ActivityMain.this, view2, items, new MyDialog.MenuItemClick(){
					@Override
					public void onClick(int which2) {
						if (which2 == 0){ 
							//view catalog
							if (library[0] == null || library[0].mainUrl.equals("")) return;
							lastLibrary = library[0];
							loginStart = false;
							doDownloadHandler(library[0].mainUrl, library[0].useragent, DOWNLOAD_OK_REFRESH, true);
						}

						if (which2 == 1) {
							// edit catalog
							openLibraryEditDialog(library[0]);
						}

						if (which2 == 2) {
							// delete catalog
							new MyDialog.Builder(ActivityMain.this)
							.setTitle(R.string.delete)
							.setMessage(getString(R.string.delete_catalog) + "\n" + library[0].title)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						    		// Record the deletion time under the site's xml file name in
						    		// the "delete_catalogs" preferences, then remove its xml file
						    		// and the in-memory entry before refreshing the list.
						    		SharedPreferences myPrefs = getSharedPreferences("delete_catalogs", 0);
						    		myPrefs.edit().putLong(library[0].xmlFile, System.currentTimeMillis()).commit();
						    		
						        	new File(A.xml_files_folder + "/" + library[0].xmlFile + ".xml").delete();
						        	
						        	N.getLibraries().remove(library[0]);

									myNotifyDataSetChanged(netLv);
						        }
						     })
						     .setNegativeButton(android.R.string.cancel, null).show();
						}
					}});
				
				dialog.showOverflow(view2);

			}};
		
		@Override
		public int getCount() {
			return  N.getLibraries().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				LinearLayout lay = null;
				if (view != null)
					lay = (LinearLayout)view;
				if (lay == null){
					// Inflate with a null parent only when no recycled row is given; a non-null
					// view is reused as a LinearLayout.
					lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.library_big_item, null);							        			
				}
	        	
	    		OpdsSite library = (OpdsSite) N.getLibraries().get(position);

				lay.findViewById(R.id.siteImageLay).setBackgroundColor(getResources().getColor(A.mainNightTheme ? R.color.material_grey_800 : R.color.material_grey_50));
				TextView siteName = (TextView) lay.findViewById(R.id.siteName);
				siteName.setTextColor(getFileTitleColor());
				TextView summary = (TextView) lay.findViewById(R.id.siteSummary);
				ImageView siteImage = (ImageView) lay.findViewById(R.id.sitebookImage);

				siteName.getPaint().setFakeBoldText(A.shelfBoldFont);
				siteName.setTextSize(A.shelfFontSize + 1);
				// Summary text is 4 smaller than the shelf font above 16, else fixed at 12; at 20
				// the summary is 16 and the title 21.
				summary.setTextSize(A.shelfFontSize > 16 ? A.shelfFontSize-4 : 12);
				// Reset to the default icon first so a recycled row never keeps the previous
				// site's image.
				siteImage.setImageResource(R.drawable.img_list_defaulticon);

				siteName.setText(library.title);
				summary.setText(library.summary);

				Drawable d = null;
				// Site images are loaded from the "network/" folder of the assets; a failed or
				// absent image falls back to the default icon.
				if (!com.dalvorio.books.T.isNull(library.image)) 
					d = A.getDrawableFromAsset(getAssets(), "network/" + library.image, 0);

				if (d != null)
					siteImage.setImageDrawable(d);
				else
					siteImage.setImageResource(R.drawable.img_list_defaulticon);
							
				View menuB = lay.findViewById(R.id.overflow1);
		    	menuB.setTag(Integer.valueOf(position));
		    	menuB.setOnClickListener(onOverflowClick);
					
				return lay;
					
			} catch (Exception e) {
				A.error(e);
			}
			// On any error the unchanged recycled view, possibly null, is returned.
			return view;
		}
		
	}		
	
	public class NetBookListAdapter  extends BaseAdapter {

		OpdsEntries bookList;
		
		public NetBookListAdapter() {
			super();
			// The adapter keeps the book list current at construction; a later change to
			// lastBookList needs a new adapter.
			bookList = lastBookList;
		}

		@Override
		public int getCount() {
			return bookList == null ? 0 : bookList.entries.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LinearLayout lay = null;
			if (view == null){
				lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.library_list_item, null);							        			
			} else
				lay = (LinearLayout) view;
        	
	    	final OpdsEntry entry = bookList.entries.get(position);
	    	final ImageView iv = (ImageView)lay.findViewById(R.id.sitebookImage);
	    	// Clear the tag before loading the cover so a recycled image view is not matched to
	    	// the previous entry.
	    	iv.setTag(null);
			getNetBookDrawable(iv, entry);
			
	    	resetImageViewHeight(iv, A.netCoverSize);
	    	   	
		    TextView bookName = (TextView) lay.findViewById(R.id.siteName);
		    bookName.setTextColor(getFileTitleColor());
		    bookName.getPaint().setFakeBoldText(A.shelfBoldFont);
		    bookName.setTextSize(A.shelfFontSize);
		    ((TextView) lay.findViewById(R.id.siteSummary)).setTextSize(A.shelfFontSize > 16 ? A.shelfFontSize-5 : 11);

		    bookName.setText(entry.title);
		    String content = "";
		    try{
		    		// Item type 0 shows the author; other types show the HTML content as one line,
		    		// cut to 300 characters plus "...".
		    		if (entry.itemType() == 0)
				    	content = entry.author;
				    else {
				    	content = A.myFromHtml(entry.content).toString().replace("\n", " ");
				    	if (content.length() > 300) content = content.substring(0, 300) + "...";
				    }
		    } catch (Exception e){
		    	A.error(e);
		    }
		   
		    ((TextView) lay.findViewById(R.id.siteSummary)).setText(content);
			
		    return lay;
		}
		
	}
	
	/**
	 * Holds a view with the drawable and file name to put on it, and whether to animate.
	 */
	class ImageViewCombine{
		View v;
		Drawable d;
		String filename;
		boolean animation;
		public ImageViewCombine(View view, Drawable drawable, String filename, boolean animation){
			this.v = view;
			this.d = drawable;
			this.filename = filename;
			this.animation = animation;
		}
	}	
	
	public class ActionBarSearchAdapter extends CursorAdapter {
 
		Cursor cursor;
		String key;
		
        public ActionBarSearchAdapter(Context context, Cursor c, String key) {
            super(context, c, true);
            
            cursor = c;
            this.key = key;
        }
 
        // no bold highlighting while the annotation book list of tab 4 is shown
        private String boldMatchText(String titles){
        	// Tab 4 with the annotation book list visible shows results without bold highlighting.
        	if (A.lastTab == 4 && annotBookLv != null && annotBookLv.getVisibility() == View.VISIBLE)
        		return titles;
        	else
        		return boldKey(titles, key);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 1 carries a prefix-coded title: "#0#" is an italic header row, "#1#" holds
            // title after "#2#" and author after "#3#", and anything else is a plain title with an
            // icon.
            final String titles = cursor.getString(1); //titles
            final TextView titleView = (TextView) view.findViewById(R.id.textView1);
            final TextView authorView = (TextView) view.findViewById(R.id.textView2);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
            
            try{
            	if (titles.startsWith("#0#")){
            		authorView.setVisibility(View.GONE);
            		imageView.setVisibility(View.INVISIBLE);
            		titleView.setText(Html.fromHtml("<i>" + titles.substring(3) + "</i>"));
            	} else if (titles.startsWith("#1#")){
	            	authorView.setVisibility(View.VISIBLE);
            		imageView.setVisibility(View.INVISIBLE);
	            	int pos1 = titles.indexOf("#2#", 3);
	            	// Searching for "#3#" from pos1 keeps the author marker after the title
	            	// marker; if either is missing, substring throws and the row is logged and
	            	// left unchanged.
	            	int pos2 = titles.indexOf("#3#", pos1);
	            	titleView.setText(Html.fromHtml(boldMatchText( titles.substring(pos1+3, pos2))));
	            	authorView.setText(Html.fromHtml(boldMatchText( titles.substring(pos2+3))));
            	} else {
            		authorView.setVisibility(View.GONE);
            		imageView.setVisibility(View.VISIBLE);
            		titleView.setText(Html.fromHtml(boldMatchText( titles)));
            	}
            } catch (Exception e){
            	A.error(e);
            }
        }
 
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.action_search_item, parent, false);
 
            return view;
        }
    }

	
}
