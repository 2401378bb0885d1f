package com.dalvorio.moonreaderpj;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.text.method.DigitsKeyListener;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.DragListView;
import com.dalvorio.components.MrAd;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.opds.OpdsEntries;
import com.dalvorio.opds.OpdsSite;
import com.dalvorio.sdk.widget.category.CategoryActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	public static ActivityMain preShelfPref, selfPref;
    public static boolean isPaused;
	public ListView fileLv;
	public PrefShelf prefShelf;
	public PrefAbout prefAbout;
	public ArrayList<Map<String, Object>> fileList;
	public ArrayList<BookDb.BookInfo> shelfBooks;
	public OpdsSite lastLibrary;		
	
	TextView newfolderB2, pastB, pastCancelB;
	LinearLayout pasteLay,netBar;
	MyViewPager statisticsPager;
	ListView statisticsLv,annotsLv,annotBookLv;
	ListView netLv,recentLv,shelfCollectionLv;
	View filterLay, folderSV;
	TextView filterTitle;
	DragListView shelfLv;
	ImageView fab;
	ImageButton nextB,priorB;
	EditText pageEt;
	TextView pageTv;
	String hc_UserAgent,lastPathFolder;
	ActionBarDrawerToggle drawerToggle;
	WebView libWeb;
	
	private final ArrayList<OpdsEntries> bookListHistory = new ArrayList<OpdsEntries>();
	private final ArrayList<OpdsEntries> savedPriorBookList = new ArrayList<OpdsEntries>();
	private final ArrayList<OpdsEntries> savedNextBookList = new ArrayList<OpdsEntries>();
	private OpdsEntries lastBookList;
	private static int DOWNLOAD_OK_KEEP = 1;
	private int pageStartAt = 0;
	private boolean inDownloading, allowRecordRecentLastItem;
	
	long adBannerChangedTime;
	public boolean allowRecordShelfLastIteme;
	
	MenuItem mmSearch;
	SearchView searchView;	
	ArrayList<String> searchKeys;
	
	Handler fileSearchHandler;
	
	private int totalAnnotCount;
	int annotFilter=0;
	
	protected void showSearchSuggestions(String text) {
		searchKeys = (ArrayList<String>)getSavedKeys().clone();
		
		// Shown only when the box is empty. The "#0#" prefix marks this row as the clear-history
		// action, not a real key.
		if (text.length()==0 && searchKeys.size()>0) searchKeys.add("#0#" + getString(R.string.clear_dict_history));
		if (text.length()>0) {
			//try search data in the search menu list
			for (int i=searchKeys.size()-1; i >=0; i--) {	//remove not match key first
				if (searchKeys.get(i).indexOf(text)==-1) //not match, not add
					searchKeys.remove(i);
			}
		
			if (A.lastTab==2 && shelfBooks!=null) //search from shelf book list
			for (BookDb.BookInfo bi:shelfBooks) {
				if (bookHasKey(bi,text,true)) {
					String temp=bi.author; //when the key is only in the description, show the part of the description around it
					if (!bookHasKey(bi,text,false)) {
						String temp2=bi.description.toLowerCase();
						int pos=temp2.indexOf(text.toLowerCase());
						// Context window is about 16 characters each side of the match, widened
						// out to the nearest space. Example: key at 40 in a 100-character
						// description gives b = last space before 24 and e = first space after
						// 40+len+16. Before a match at 16 or less the window starts at 0.
						int b=pos>16?temp2.lastIndexOf(" ",pos-16):-1;
						b=b<0?0:b;
						int e=temp2.indexOf(" ", pos+text.length()+16);
						e=e==-1?temp2.length():e;
						// If no space is found after the match, e runs to the end of the text.
						// This line also keeps e from falling below b, so substring never gets a
						// reversed range.
						e=b>e?b:e;
						temp=b>0?"...":"";
						temp+=bi.description.substring(b, e);
						temp+=e<temp2.length()-1?"...":"";
					}
					// Suggestion rows use the "#1#id#2#title#3#detail" layout. The id is a
					// filename for shelf, history and annotations, and a list index for the file
					// tab.
					searchKeys.add("#1#" + bi.filename + "#2#" + bi.book + "#3#" + temp);
				}
			}
			
			if (A.lastTab==3) { //search file list
				for (int i = 0; i < fileList.size(); i++) {
					String fileName=(String) fileList.get(i).get("name");
					Long fileSize=(Long) fileList.get(i).get("size");
					
					// Names starting with "#*#" are special entries in fileList, not real files,
					// so they are never offered as matches.
					if (fileName.startsWith("#*#")) continue;
					boolean match = com.dalvorio.books.T.filenameMatch(text.toLowerCase(), fileName.toLowerCase());
					if (match) {
						String sizeStr=fileSize==0?"": Formatter.formatFileSize(this, fileSize);
						searchKeys.add("#1#" + i + "#2#" + fileName + "#3#" + sizeStr);
					}
				}
			}
			
			if (A.lastTab==4 && annotBookLv!=null) { //search annotation
				if (annotBookLv.getVisibility()==View.VISIBLE) { //on book filter tab
					// Past 5000 annotations the per-book search is skipped, so typing does not
					// stall on a large annotation set.
					if (totalAnnotCount<5000) { //not too big, show search result
						ArrayList<String> list = getAnnotBooksList(annotFilter,text);
						for (String filename:list) {
							// The "*" joins the filename and the key in the id, so the selected
							// row carries the search key with it.
							searchKeys.add("#1#" + filename + "*"+text+"#2#" + getBookNameFromCache(filename) + "#3#" + filename);
						}
					}
				} else { //search item
					ArrayList<BookMarkAct.AnnotItem> list = createAnnotList(null,text);
					for (BookMarkAct.AnnotItem item:list) {
						String itemText = "";
						if (item.name.toLowerCase().indexOf(text.toLowerCase())!=-1) itemText="";
						else if (item.note!=null) itemText=item.note.note;
						searchKeys.add("#1#" + item.name + "#2#" + item.name + "#3#" + itemText);
					}
				}
			}
			
			// History is searched only while it holds fewer than 200 entries. Each entry costs a
			// book lookup plus three lowercase scans.
			if (A.lastTab==0 && A.getHistory().size() < 200) { //do not search if too many books in history
				String lowerKey = text.toLowerCase();
				for (String filename:A.getHistory()) {
					BookDb.BookInfo bi = BookDb.getBookFromAll(filename);
					
					boolean found=filename.toLowerCase().indexOf(lowerKey)!=-1;
					if (!found && bi!=null) found=bi.book.toLowerCase().indexOf(lowerKey)!=-1 
						|| bi.author.toLowerCase().indexOf(lowerKey)!=-1 
						|| bi.description.toLowerCase().indexOf(lowerKey)!=-1;
					if (found)
						searchKeys.add("#1#" + filename + "#2#" + getBookName(filename, bi) + "#3#" + filename);
				}
			}
		}//if text>0
		
		String[] SUGGESTION_COLUMNS = new String[] { "_id", "text"};
        Object[] temp = new Object[] { 0, "default"};
        // A MatrixCursor needs an "_id" column for suggestion adapters. The same temp array is
        // refilled for each row because addRow copies the values into the cursor.
        MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);      	
		for (int i=0;i<searchKeys.size();i++) {
			temp[0] = i;
			temp[1] = searchKeys.get(i);
			cursor.addRow(temp);
		}
		
		// Passing null when there are no keys removes any suggestion list left from the last
		// query.
		if (searchKeys.size()>0)
        	searchView.setSuggestionsAdapter(new ActionBarSearchAdapter(this,cursor,text));
		else searchView.setSuggestionsAdapter(null);
	}
	private String boldKey(String text,String key) { 
        if (!com.dalvorio.books.T.isNull(key))
        {	                
        	try {
        		// The key goes into the regex unescaped, so regex characters in it can throw. The
        		// catch then returns the text unbolded.
        		text=text.replaceAll("(?i)("+ key +")","<b>$1</b>");
        	} catch (Exception e) {
        		A.error(e);
        	}
        }
        return text;
    }	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		A.log("-main:onPostCreate");
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		A.log("-main:onConfigurationChanged");
		super.onConfigurationChanged(newConfig);		
		drawerToggle.onConfigurationChanged(newConfig);
		
		resetBooklistByScreenChange();
		A.getScreenRealHeight(this);
		
		showFavButton();
		if (!ActivityMain.isPaused && MrAd.instance!=null && A.canShowAds())
			try {
				long dif=System.currentTimeMillis()-adBannerChangedTime;
	    		// The banner is reloaded at most once every 10 seconds, so repeated rotations do
	    		// not request ads back to back.
	    		if (dif>10000) {
	    			adBannerChangedTime=System.currentTimeMillis();
	    			MrAd.instance.loadBannerAd();
	    		}
			} catch (Exception e) {A.error(e);}
		
		handler.sendEmptyMessageDelayed(1000, 100);
	}
	
	private void resetBooklistByScreenChange() {
		// Stops the scroll position being recorded while the lists are cleared and rebuilt for the
		// new screen size.
		allowRecordRecentLastItem=false; allowRecordShelfLastIteme=false;
		clearDataSet(recentLv);
		clearDataSet(shelfLv);
		clearDataSet(shelfCollectionLv);
		clearDataSet(fileLv);
		clearDataSet(netLv);
		clearDataSet(statisticsLv);
		clearDataSet(annotsLv);
		clearDataSet(annotBookLv);
		
		lastPathFolder=null;
		statisticsPager=null;
		if (folderSV!=null) folderSV.setVisibility(View.GONE);
		
		//refresh the current tab a bit later
		new Handler() { public void handleMessage(Message msg) {			
			updateTab(A.lastTab,true);
		}; }.sendEmptyMessageDelayed(0, 200);
	}
	
	public void showOptionsWindow(boolean isSort) {
		// Settings are captured before the dialog opens, so onDismiss can compare them and react
		// only to what changed.
		final int languageID = A.languageID;
		final boolean woody = A.woody;
		final boolean showFav = A.fabButtonType!=1;
		prefShelf = new PrefShelf(this,isSort);
		prefShelf.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				ActivityMain.this.prefShelf = null;
				// A language change needs a full restart. Options are saved first so the new
				// language survives it.
				if (languageID != A.languageID) { 
					A.SaveOptions(ActivityMain.this);
					restartApp();
				} else {
					if (woody != A.woody) { //shelf style changed with A.woody
						if (A.woody) A.shelfStyle=1;
						updateShelf();
					}
					boolean favChanged = ( showFav!=(A.fabButtonType!=1) ) ;
					if (favChanged && A.lastTab==1) show_main_cn(false);
				}
			}
		});
		prefShelf.show();
	}
	
	public void updateDataSet() {
		myNotifyDataSetChanged(fileLv);
		myNotifyDataSetChanged(netLv);
		myNotifyDataSetChanged(shelfCollectionLv);
		myNotifyDataSetChanged(shelfLv);
	}
	private void exitProgram() {
		// The image cache is cleared before anything else. afterExitProgram may run later, after
		// the exit ad, or not at all from here.
		clearImageCache(); //important		
		A.trackerDispatch(true);
		if (!showAdsOnExit()) afterExitProgram();
    }
	public void afterExitProgram() {
		A.passwordOK=false;
		if (MrAd.instance!=null) MrAd.instance.doFinish();
		finish();
		
		// Static references to activities, context and cloud clients are dropped so the finished
		// activity can be collected.
		preShelfPref=null;
		A.uploadingBookFile=null;
		A.remoteRecentItem=null;
		A.dropbox=null;
		A.gdrive=null;
		A.favFolders=null;
		selfPref=null;
		ActivityTxt.selfPref=null;
		BookMarkAct.selfPref=null;
		A.appContext=null;
		System.gc(); 
    }
	
	private void do_local_search2(final String str) {
		// Searching from the root path is refused, since it would scan the whole filesystem.
		if (A.lastPath.equals("/")) return;
		
		showCancelableProgressDialog(getString(R.string.search)+" "+str, A.lastPath+"...", true);
		if (fileSearchHandler==null)
			fileSearchHandler=new Handler() {
				public void handleMessage(Message msg) {
					dismissProgressDialog();
					if (fileLv==null) return;
					
					// what==0 means nothing was found. what==1 means fileList has already been
					// replaced with the matches on the worker thread.
					String s="\"" + (String) msg.obj +"\" " + getString(R.string.book_found) + (msg.what==0?0:ActivityMain.this.fileList.size() );
					if (msg.what==0) com.dalvorio.books.T.showAlertText(ActivityMain.this, getString(R.string.search) , s);
					else {
						BaseAdapter adapter = new ActivityMain.MyFileSimpleAdapter();
	    				fileLv.setAdapter(adapter);
	    				A.files_type=1;
	    				setPathText(s);
	    				com.dalvorio.books.T.showToastText(ActivityMain.this, s,1);
	    				
					}	
				}
			};
		
		// The folder scan runs off the UI thread. Results come back only through
		// fileSearchHandler.
		new Thread() { public void run() {
			do_book_search_handler(A.lastPath,str);
		}}.start();
	}
	protected void do_book_search_handler(String path, String str) {		
		try {
			
			boolean subFolder=true, justSupportedFiles=false, visible=true;
			ArrayList<String> list = com.dalvorio.books.T.getFolderFileList(path, subFolder, !justSupportedFiles, visible, false, fileHandler, 0);
    		 
     	   // A cancelled scan resets the flag and returns without messaging the handler. The
     	   // progress dialog is then left for the cancel path to close.
     	   if (com.dalvorio.books.T.scanCanceled) {com.dalvorio.books.T.scanCanceled=false; return;}
     	   
     	   ArrayList<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
     	   str = str.toLowerCase();
     	   for (String filename:list) {
     		   String lFilename = filename.toLowerCase();
     		   
     		   if (justSupportedFiles && !A.isSupportedFile(lFilename)) continue;     		   
     		   
     		   boolean found = com.dalvorio.books.T.filenameMatch(str, com.dalvorio.books.T.getFilename(lFilename));    			
    			if (found) {
    				File f = new File (filename);
    				Map<String, Object> map=new HashMap<String, Object>();
        			map.put("name",com.dalvorio.books.T.getFilename(filename));
        			map.put("image", A.getFileIcon(filename));
    				map.put("date",f.lastModified());
    				map.put("size", f.length());
    				map.put("fullname", filename);
    				tempList.add(map);
    			}
     	   }//for
     	   
     	   if (tempList.size()>0) {
     		   // fileList is replaced only when there is at least one match, so a failed search
     		   // keeps the current listing.
     		   fileList=tempList; //set to fileList object
     		   sortFileLv(fileList, true, A.files_sort_by);
     		   
     		  fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(1,str));
     	   } else
     		   fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(0,str));
		} catch (Exception e) {A.error(e);}
	}
	
	//new version run
	private void doNewVersionRun() {
		try {
			if (!com.dalvorio.books.T.isFolder(A.default_book_folder)) {				
				if (com.dalvorio.books.T.createFolder(A.default_book_folder))
					A.lastPath = A.default_book_folder;
			}
			if (!A.isProVersion || !A.firstTimeInstall) prefAbout = A.showAboutDialog(this,true);
		} catch (Exception e) {
			A.error(e);
		} finally {
			dismissProgressDialog();
		}
	}
	
	@Override
	public void onClick(View v) {		
		doNetLibraryButtons(v);
		
		if (v==fab) doFavButton();
		if (v==newfolderB2) createNewFolder();
		if (v==pastB) doPaste();
		if (v==pastCancelB) pasteLay.setVisibility(View.GONE);
		
		if (v==filterTitle || v==filterLay) {
			if (A.lastTab==2) showShelfCategory(filterTitle);
			if (A.lastTab==3) showFavoriteFolders(v);
		}			
	}
	
	private void doNetLibraryButtons(View v) {
		// While a catalog download is running on the network tab, every button is ignored.
		if (A.lastTab==1 && inDownloading) {com.dalvorio.books.T.showToastText(this, getString(R.string.connect_wait)); return; }
		if (v==priorB) { 
			if (savedPriorBookList.size()>0) {
				// Prior and next use two stacks of pages already loaded. Moving one way pushes the
				// current page onto the other stack, so no download is needed.
				savedNextBookList.add(lastBookList);
				lastBookList = savedPriorBookList.remove(savedPriorBookList.size()-1);	
				netLv.setAdapter(new NetBookListAdapter());
			} else if (lastBookList.nextUrl !=null && lastBookList.itemsPerPage>0 && lastBookList.totalResults>0) {
				// The page after this one is getNextPage(), so the current page is that minus 1
				// and the previous page is minus 2. Nothing is loaded before pageStartAt.
				int prior = getNextPage()-2;			
				if (prior>=pageStartAt) openBookListFromUrl(getPageUrl(prior),DOWNLOAD_OK_KEEP);
			}
		}		
		if (v==nextB)
			if (savedNextBookList.size()>0) {
				savedPriorBookList.add(lastBookList);		
				lastBookList = savedNextBookList.remove(savedNextBookList.size()-1);		
				netLv.setAdapter(new NetBookListAdapter());
			} else {
				openBookListFromUrl(lastBookList.nextUrl,DOWNLOAD_OK_KEEP);
			}
		
		if (v==pageEt || v==pageTv) {
			if (lastBookList.nextUrl !=null && lastBookList.itemsPerPage>0 && lastBookList.totalResults>0) {
				final EditText edit = new EditText(this);
				edit.setText("" + getNextPage());
				edit.setSingleLine(true);
				DigitsKeyListener numericOnlyListener = new DigitsKeyListener(false,true);
				edit.setKeyListener(numericOnlyListener);				
				new MyDialog.Builder(this).setTitle(getString(R.string.inputpagenumber)+"(1-"+getTotalPages()+")").setView(edit).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) { 
						String str = edit.getText().toString(); 
						try {
							// Changes the 1-based page the user typed into the feed's numbering.
							// Example: pageStartAt 0 and input 3 give page 2. Bad input is dropped
							// by the empty catch.
							int page = Integer.valueOf(str)+(pageStartAt-1);
							if (page >= pageStartAt && page < pageStartAt+getTotalPages()) 
								openBookListFromUrl(getPageUrl(page),DOWNLOAD_OK_KEEP);
						} catch (Exception e) {}
						      
				}}).setNegativeButton(android.R.string.cancel, null).show();				
						
			}
		}
	}
	private void do_netLibrary_search2(String str) {
		if (!str.equals("")) {
			Intent it = new Intent(this, CategoryActivity.class);
			it.putExtra("from", 3);
			it.putExtra("key",str);
			it.putExtra("name", str);
			startActivity(it);
		}
	}
	
	private int getTotalPages() {
		int n = 1;
		try {
			// Integer division plus one gives a page too many when totalResults divides evenly,
			// for example 40/20+1 = 3. A zero itemsPerPage throws and leaves n at 1.
			n = lastBookList.totalResults/lastBookList.itemsPerPage+1;
		} catch (Exception e) {
		}
		return n;
	}
	private void openBookListFromUrl(String url,int saveState) {
		if (url!=null)
			doDownloadHandler(url,hc_UserAgent!=null?hc_UserAgent:lastLibrary.useragent,saveState,false);
	}
	private String getPageUrl(int n) {
		if (lastBookList==null) return null;
		String url = null;
		try {
			url = lastBookList.nextUrl;
			// Rewrites the number after "page=" in nextUrl and keeps any query text from the next
			// "&" on. Without "page=" there is no page URL, so null is returned.
			int p1 = url.indexOf("page=");
			if (p1!=-1) {
				int p2 = url.indexOf("&",p1);
				if (p2==-1) url = url.substring(0,p1+5)+n;
				else url = url.substring(0,p1+5)+n+url.substring(p2);
			} else url = null;
		} catch (Exception e) {
			url = null;
		}
		return url;
	}
	private boolean doNetBack() {		
		if (netLv==null) return false;
		
		if (libWeb!=null) {
			// An open web view is handled first. Back steps through its history, and once that is
			// empty the view is closed.
			if (libWeb.canGoBack()) libWeb.goBack();
			else {clearLibWeb(); showConnectIndicator(false);}
			return true;
		}
		
		// The last history entry is the page on screen. It is removed and the one below is shown
		// again at its saved scroll position.
		if (bookListHistory.size()>1) {
			bookListHistory.remove(bookListHistory.size() - 1); 
			lastBookList = bookListHistory.get(bookListHistory.size() - 1);			
			netLv.setAdapter(new NetBookListAdapter()); netLv.setTag(1);
			netLv.setSelection(lastBookList.lastScrollY);
		} else {
			// A tag of 0 marks the root library list. Going back from there returns false so the
			// caller can handle the key.
			if ((Integer)netLv.getTag()==0) {setDownloadSearchVisible(); return false;} //root library			
			
			bookListHistory.clear();		
			setLibraryList();
		}		
		// Any history step makes the prior and next stacks stale, so both are cleared.
		savedPriorBookList.clear(); savedNextBookList.clear();
		setNetBarState();
		return true;
	}

	private void setNetBarState() {
		setDownloadSearchVisible();
		if ((Integer)netLv.getTag()==0) {
			netBar.setVisibility(View.GONE);
			return;
		}

		setDefaultPageNumber();
		netBar.setVisibility(View.VISIBLE);
		netBar.findViewById(R.id.empty).setVisibility(fab.getVisibility());
		pageEt.setVisibility(View.VISIBLE);
		pageTv.setVisibility(View.VISIBLE);
		if (lastBookList!=null && lastBookList.itemsPerPage>0 && lastBookList.totalResults>0) {
			int n2 = getNextPage()-pageStartAt;
			int n3 =  lastBookList.totalResults/lastBookList.itemsPerPage+1;
				
			// The shown page is kept between 1 and the computed total pages.
			if (n2<1) n2=1;
			if (n2>n3) n2=n3;
			pageEt.setText(""+n2);
			
			if (lastBookList.itemsPerPage>0) {
				pageTv.setText("/"+n3+" ("+lastBookList.totalResults+")");
			}
		} else if (lastBookList!=null && lastBookList.nextUrl!=null) {
			pageEt.setVisibility(View.GONE); pageTv.setVisibility(View.GONE);
		}
		
		if (lastBookList!=null && lastBookList.nextUrl !=null) {
			priorB.setVisibility(View.VISIBLE); nextB.setVisibility(View.VISIBLE);
		} else {			
			priorB.setVisibility(View.GONE); nextB.setVisibility(View.GONE);
		}
	}
	private void setDownloadSearchVisible() {
		if (mmSearch!=null) {
			Integer i=(Integer) netLv.getTag();
			// Search is offered only inside a library (tag greater than 0) that has a search URL
			// set.
			mmSearch.setVisible(i>0 && (lastLibrary!=null) && !lastLibrary.searchUrl.equals(""));
		}
	}
	private void setDefaultPageNumber() {
		pageEt.setText("1");
		pageTv.setText("/1");
	}
}
