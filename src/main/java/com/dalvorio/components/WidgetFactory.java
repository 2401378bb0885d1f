/*
 * Supplies the rows of a home-screen widget list. onDataSetChanged reads this widget's settings
 * from the "widget" preferences and loads either up to 15 recent file names from history.txt or
 * the book records of one favorite group. getCount and getViewAt then build one row per entry,
 * with cover, title, saved position and last read date. Each row carries a fill-in intent naming
 * the book file. getDb reuses the app's database when it is available and otherwise opens and
 * caches its own.
 */
package com.dalvorio.components;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context = null;
	private int appWidgetId;
	ArrayList<BookDb.BookInfo> books;
	/**
	 * onDataSetChanged clears books and list and then fills at most one of them: books for
	 * favorites, list for recent file names.
	 */
	ArrayList<String> list;
	String widget_type;
	boolean nightTheme;
	SharedPreferences sp1;
	
	private SQLiteDatabase mDb;
	private BookDb.BookDBHelper mDbHelper;
	
	public WidgetFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	public void onCreate() {
		A.log("RemoteViewsService:onCreate");
	}
	
	public void onDestroy() {
	}
	
	/**
	 * Below API 11 the count is 0, and books takes precedence over list, the same order getViewAt
	 * uses.
	 */
	public int getCount() {
		int n = 0;
		if (Build.VERSION.SDK_INT>=11) {
			if (books != null) 
				n = books.size();
			else if (list != null) 
				n = list.size();
		}
		return n;
	}

	public SQLiteDatabase getDb() {
    	if (A.appContext==null) A.widgetContext = context;
    	// Options are loaded only while default_book_folder is unset. With no app context, only
    	// that key is read from "options1002", with "/sdcard/Books" as the fallback.
    	if (A.default_book_folder==null) {
    		if (A.appContext!=null) A.LoadOptions(A.appContext);
    		else {
    			SharedPreferences sp1 = context.getSharedPreferences("options1002", 0);
    			A.default_book_folder = sp1.getString("default_book_folder", "/sdcard/Books");
    			A.initPathParameters(false);
    		}
    	}
		
    	SQLiteDatabase db;
		// If opening "mrbooks.db" fails, null is returned and the next call tries again.
		if (A.appContext!=null && BookDb.getDb()!=null)  
			db = BookDb.getDb();
		else {
			if (mDb == null) try {
				mDbHelper = new BookDb.BookDBHelper(context, "mrbooks.db");
				mDb = mDbHelper.getReadableDatabase();
			} catch (Exception e) {
				A.error(e);
			}				
			if (mDb == null) return null;
			db = mDb;
		}
		return db;
	}
	
	/**
	 * position indexes whichever of books or list is set. Any exception is logged, and the row is
	 * returned with whatever fields were already set.
	 */
	public RemoteViews getViewAt(int position) {	
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				nightTheme?R.layout.appwidget_history_item_night:R.layout.appwidget_history_item);
		try {
			String filename, book;
			BookDb.BookInfo bi = null;
			if (books != null) {
				bi = books.get(position);
				filename = bi.filename;
			} else {
				filename = list.get(position);
				bi = BookDb.getBook(getDb(), filename, -1);
			}
			
			String cover = A.getShelfCoverFile(getDb(), filename, false);
			
			// For a recent entry whose record lookup gives null, the title comes from
			// T.getFilename.
			if (bi==null) book = T.getFilename(filename);
			else book = bi.book;
			
			String position_s = "0%";
		    if (sp1==null) sp1 = context.getSharedPreferences("positions10", 0);
		    // The key is the lowercased file name. Only the text after the first ':' is shown, so
		    // "12:34%" displays "34%", and "0%" is used otherwise.
		    if (sp1.contains(filename.toLowerCase())) {
		    	String s = sp1.getString(filename.toLowerCase(), "");
		    	if (s.indexOf(":")!=-1) position_s = s.substring(s.indexOf(":")+1);
		    }
		    String last_date = null;
		    BookDb.ReadStatistics r = BookDb.getSavedStatistics(getDb(), filename, false);
		    if (r!=null && r.dates.length()>0) try {
		    	// dates holds newline-separated day numbers; its last character is dropped first.
		    	// For "19000\n19005\n", d1 is 19000 and d2 is 19005. Each is multiplied by
		    	// 86,400,000 to get milliseconds. The last date is shown unless it equals the
		    	// first or is -1, in which case the first is shown. A first value of -1 forces s2
		    	// to -1.
		    	String dates = r.dates.substring(0, r.dates.length()-1);
		    	long idx = dates.indexOf("\n"), idx1 = dates.lastIndexOf("\n");
		    	String s1 = idx==-1?dates:dates.substring(0, (int) idx);
		    	String s2 = idx1==-1?dates:dates.substring((int) idx1+1);
		    	long d1 = Long.valueOf(s1);
		    	if (d1 == -1) s2 = "-1";
		    	long d2= Long.valueOf(s2);
		    	
		    	Locale currentLocale = context.getResources().getConfiguration().locale;
		    	d1 = d1*24*60*60*1000;
		    	if (d2!=-1) {
		    		d2 = d2*24*60*60*1000;
		    		if (d2!=d1) last_date = T.dateToStr(d2, currentLocale);
		    	}
		    	if (last_date==null) last_date = T.dateToStr(d1,currentLocale);
		    } catch (Exception e) {
		    	A.error(e);
		    }
		    
		    // This gives, for example, "<b>34%</b>" followed by a space and the date, or only the
		    // bold part when no date was found.
		    String details = "<b>"+position_s+"</b>" +(last_date==null?"":" "+last_date +"");
		    
			// cover is either an absolute file path, decoded as a bitmap, or a resource id written
			// as digits.
			if (cover.startsWith("/")) {
				Bitmap bm = A.getFileBitmap(context, new File(cover), 2, 1);                    
				rv.setImageViewBitmap(R.id.widgetCover, bm);
			} else {
				rv.setImageViewResource(R.id.widgetCover, Integer.valueOf(cover));
			}
			rv.setTextViewText(R.id.name, book);
			rv.setTextViewText(R.id.detail, Html.fromHtml(details));
			Intent fillInIntent = new Intent();		
			// The data URI and the extras are merged into the pending intent template that
			// WidgetProvider sets on the list.
			Uri data = Uri.parse("content://" + filename);
			fillInIntent.setData(data);
			Bundle extras = new Bundle();
			extras.putString("bookFile", filename);
			extras.putBoolean("fromWidget", true);
			fillInIntent.putExtras(extras);
			rv.setOnClickFillInIntent(R.id.row, fillInIntent);
		} catch (Exception e) {
			A.error(e);
		}
		return rv;
	}

	public RemoteViews getLoadingView() {
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ids are the positions themselves, which stay stable only until the next onDataSetChanged
	 * reorders the entries.
	 */
	public boolean hasStableIds() {
		return true;
	}

	
	public void onDataSetChanged() {
		if (Build.VERSION.SDK_INT>=11) {
			SharedPreferences sp = context.getSharedPreferences("widget", 0);
			String defaultText = "#0";
			// The type is stored under the widget id and the night flag under the id plus "_".
			// "#0" means recent, "#1" means the default favorites, and any other value is a group
			// name.
			widget_type = sp.getString(""+appWidgetId, defaultText);
			nightTheme = sp.getBoolean(appWidgetId+"_", false);
			list = null;
			books = null;

			if (widget_type.equals("#0")) {
				String xml_files_folder = context.getApplicationInfo().dataDir+"/shared_prefs";
				String book_list = T.getFileText(xml_files_folder+"/history.txt");
				if (book_list==null) book_list = "";
				list = T.text2StringList(book_list);
				while (list.size()>15) list.remove(list.size()-1);
			} else {
				// "#1" is mapped to the stored group value "default_fav"; any other type is
				// queried as the favorite value itself.
				String favorite = widget_type.equals("#1") ? "default_fav" : widget_type;
				books = BookDb.getBooks(getDb(), "favorite", favorite, null, false);
			}
			A.log("RemoteViewsService: onDataSetChanged:"+appWidgetId+" - "+widget_type);
		}
	}

}
