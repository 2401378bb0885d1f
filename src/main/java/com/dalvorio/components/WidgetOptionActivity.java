/*
 * Configuration dialog for the widget, choosing the recent list or a favorite group plus a night
 * theme. The choice is saved to the "widget" preferences under the id and the id plus "_", and
 * then A.updateWidget is called. When the system launches it with EXTRA_APPWIDGET_ID it returns
 * RESULT_OK with that id, or RESULT_CANCELED on cancel. When launched from the widget's options
 * button, it reads the "id" extra instead and returns no result.
 */
package com.dalvorio.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;

import java.util.ArrayList;

public class WidgetOptionActivity extends Activity {
	int id = -1, selected = 0;
	String type, items[];
	boolean fromStartConfig = false, nightTheme;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT < 11) {
			T.showToastText(this, "Failed to add widget, the shelf widget supports Android 3.0+ ROMs only.", Toast.LENGTH_LONG);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		if (A.appContext==null) A.widgetContext = this;
		
		id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		// fromStartConfig is true only for a launch carrying the system extra, and it decides
		// whether a result is returned.
		fromStartConfig = id!=-1;
		if (id==-1) id = getIntent().getIntExtra("id", -1);
		
		selected = 0;
		type = getSharedPreferences("widget", 0).getString(""+id, "#0");
		nightTheme = getSharedPreferences("widget", 0).getBoolean(id+"_", false);
		// selected starts at 0, becomes 1 for "#1", and is later moved to any group whose name
		// equals the saved type.
		if (type.equals("#1")) selected = 1;
		String FAV = getString(R.string.shelf_favorites);
		// There is one entry for recent plus one per favorite group, with a minimum of 2. Three
		// groups give 2 + 2 = 4 entries. With no groups, items[1] is the plain favorites label.
		int fav_count = 2;
		
		ArrayList<BookDb.BookCollection> favs = null;
		if (getDb()!=null) {
			favs = BookDb.getDistinctValues(getDb(), "favorite", false);
			if (favs.size()>0) fav_count += favs.size()-1;
		}
		boolean hasFavorite = favs!=null && favs.size()>0;
		
		items = new String[fav_count];
		items[0] = getString(R.string.recent_list);
		if (hasFavorite) {
			for (int i=1; i<fav_count; i++) {
				String FN = favs.get(i-1).fieldValue;
				if (FN.equals(type)) selected = i;
				// Group names not starting with "(" are wrapped in parentheses. The saved type is
				// later cut back out from between the first "(" and the last character.
				if (!FN.startsWith("("))
					items[i] = FAV+" ("+FN+")";
				else
					items[i] = FAV+" "+FN;
			}
		} else
			items[1] = FAV;

		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.appwidget_options, null);
		final CheckBox cb = (CheckBox)view.findViewById(R.id.checkBox1);
		cb.setChecked(nightTheme);
		final RadioGroup rg = (RadioGroup)view.findViewById(R.id.radioGroup);
		rg.setPadding(4, 24, 6, 6);
		// One radio button is added per entry, tagged with its index and labelled as in items. The
		// button at index selected is then checked.
		for (int i=0; i<fav_count; i++) {
			RadioButton btn = new RadioButton(this);
			btn.setTag(i);
			String text = FAV;
			if (hasFavorite && i>0) {
				String FN = favs.get(i-1).fieldValue;
				if (FN.equals(type)) selected = i;
				if (!FN.startsWith("("))
					text = FAV+" ("+FN+")";
				else 
					text = FAV+" "+FN;
			}
			btn.setTextColor(0xFF333333);
			btn.setTextSize(18);
			if (i==0) text = getString(R.string.recent_list);
			btn.setText(text);		
			btn.setPadding(0, 30, 0, 30);
			rg.addView(btn);
		}
		RadioButton btn2 = (RadioButton)rg.getChildAt(selected);
		btn2.setChecked(true);
		
		new AlertDialog.Builder(this)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					RadioButton btn = (RadioButton)rg.findViewById(rg.getCheckedRadioButtonId());
					selected = (Integer) btn.getTag();
					nightTheme = cb.isChecked();
					
					// The label is mapped back to a type. Index 0 gives "#0". Index 1 gives "#1"
					// when the label has no "(" or contains the default favorite name. Any other
					// index takes the text between the first "(" and the last character, so a
					// label ending in "(Sci-Fi)" gives "Sci-Fi".
					String text = items[selected];
					String newType;
				    if (selected==0) newType = "#0";
				    else if (selected==1) {
				    	if (text.indexOf("(")==-1 || text.indexOf(getString(R.string.default_favorite_name))!=-1)
				    		newType = "#1";
				    	else 
				    		newType = text.substring(text.indexOf("(")+1, text.length()-1);
				    } else newType = text.substring(text.indexOf("(")+1, text.length()-1);
				    
				    // commit writes synchronously, so the new values are stored before
				    // A.updateWidget runs.
				    getSharedPreferences("widget", 0).edit()
				    	.putString(""+id, newType)
				    	.putBoolean(id+"_", nightTheme)
				    	.commit();
				    
				    // refresh widget
				    if (fromStartConfig) {
					    A.updateWidget(WidgetOptionActivity.this, false);
						Intent it = new Intent();
						it.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
						setResult(RESULT_OK, it);
				    } else A.updateWidget(WidgetOptionActivity.this, false);
				    
					finish();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					// A cancelled configuration returns RESULT_CANCELED, so the host does not add
					// the widget.
					if (fromStartConfig) setResult(RESULT_CANCELED);
					finish();
				}
			})
			.setCancelable(false)
			.show();
	}
	
	private SQLiteDatabase mDb;
	private BookDb.BookDBHelper mDbHelper;
	
	/**
	 * Uses the app's shared database when an app context exists. Otherwise it opens "mrbooks.db"
	 * once, keeps it in mDb, and returns null if opening fails.
	 */
	public SQLiteDatabase getDb() {
		SQLiteDatabase db;
		if (A.appContext!=null && BookDb.getDb()!=null)  
			db = BookDb.getDb();
		else {
			if (mDb == null) try {
				mDbHelper = new BookDb.BookDBHelper(this, "mrbooks.db");
				mDb = mDbHelper.getReadableDatabase();
			} catch (Exception e) {
				A.error(e);
			}				
			if (mDb == null) return null;
			db = mDb;
		}
		return db;
	}


}
