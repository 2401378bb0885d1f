package com.dalvorio.moonreaderpj;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.MyDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	
	
	ListView statisticsLv;
	
	ArrayList<String> annotBooks;

	private Map<String, String> bookNameCache = new HashMap<String, String>();
	int annotFilter=0;
	String annotKey=null;
	// show quick-notes list.
	public class StatisticsAllAnnotsAdapter extends BaseAdapter {
		int column=2;

		// buttons in the statistics all annots layout
		View.OnClickListener onBookClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
				// The tag is the index into annotBooks set in getView; the size check skips a
				// click on a view whose index is past the end of a list that has since shrunk.
				int i = (Integer)view.getTag();
				if (i < annotBooks.size())
					showOneBookAnnots(annotBooks.get(i));
			}
		};
		View.OnClickListener onOverflowClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
				final int position = (Integer)view.getTag();

				String[] items = new String[] {
					A.getStringArrayItem(R.array.one_file_bookmark, 0), //open 
					A.getStringArrayItem(R.array.one_file_bookmark, 1), //delete   
				};			
				final MyDialog md = new MyDialog(ActivityMain.this, view, items, new MyDialog.MenuItemClick() {
					@Override
					public void onClick(int i) {
						// The position is read when the menu item is picked, so it must still
						// match annotBooks; the list is only changed after the delete is
						// confirmed.
						final String filename = annotBooks.get(position);
						if (i == 0) {//open
							openFile(filename);
						} else { //delete
							new MyDialog.Builder(ActivityMain.this)						
							.setTitle(R.string.confirmation)
							.setMessage(A.getStringArrayItem(R.array.one_file_bookmark, 2) + "?(\n" + getString(R.string.filename) + ": " + filename + ")")
							.setPositiveButton(android.R.string.yes, 
									new DialogInterface.OnClickListener() {
									@Override
						         	public void onClick(DialogInterface dialog, int whichButton) {
						         		BookDb.clearBookmarks(filename);
						         		BookDb.deleteNotes(filename, false, false);
						        		// Deleting notes of the book open last flags them so the
						        		// change is uploaded.
						        		if (filename.equals(A.lastFile))
						            		A.hasNewNoteForUpload = true;
						        		
						         		// Removing by index shifts the later books down, and
						         		// refreshAnnotList then redraws so every tag holds a fresh
						         		// index again.
						         		annotBooks.remove(position);
						         		refreshAnnotList();
						         	}
						     }).setNegativeButton(android.R.string.no, null).show();										
						}
					}
				});
				md.showOverflow(view);
			}
		};

        @Override
        public void notifyDataSetChanged() {
            // Reloads the book list from the current filter and search key before the base class
            // redraws, so getCount and getView see the new data.
            annotBooks = getAnnotBooksList(annotFilter, annotKey);
            showTotalAnnotsCount(annotKey);
            super.notifyDataSetChanged();
        }

        public StatisticsAllAnnotsAdapter () {
			column = getListColumn();
		}
		
		@Override
		public int getCount() {
			int c = annotBooks.size();
			// Rounds up so a partly filled last row still gets a list row: 7 books with 2 columns
			// give 3 rows. With one column the remainder is always 0, so the count equals the
			// number of books.
			return (c / column) + (column > 1 && c % column > 0 ? 1 : 0);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
            View[] items = new View[column];
            LinearLayout lay;
			if (convertView == null) {
				lay = new LinearLayout(ActivityMain.this);
		        for (int i=0; i<items.length; i++) {
		        	items[i] = LayoutInflater.from(ActivityMain.this).inflate(R.layout.statistics_annot_item, null);
		        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		        	lp.weight=5;
					lay.addView(items[i], lp);
		        }
			} else {
				lay = (LinearLayout) convertView;
				// A recycled row keeps its children, and only the first column of them are reused;
				// the list is rebuilt only when a new adapter is made with a new column count.
				for (int i=0; i<lay.getChildCount(); i++) {
					if (i < items.length)
						items[i] = lay.getChildAt(i);
				}	
			}
			
			for (int k=0; k<items.length; k++) {
	            // Each list row holds column books, so row 2 with 3 columns shows books 6, 7 and
	            // 8; slots past the end of annotBooks are hidden but keep their space in the row.
	            int index = column * position + k;
	            if (index >= annotBooks.size()) {
	            	// INVISIBLE rather than GONE keeps the weighted width of the empty slot, so
	            	// the last row's cells line up with the rows above.
	            	items[k].setVisibility(View.INVISIBLE);
	            } else {
	    			items[k].setVisibility(View.VISIBLE);
	                TextView bookName = (TextView)items[k].findViewById(R.id.myBookName);
	                TextView countTv = (TextView)items[k].findViewById(R.id.countTv);
	                TextView filenameTv = (TextView)items[k].findViewById(R.id.fileTv);
	                ImageView cover = (ImageView) items[k].findViewById(R.id.myBookImage);
	                
	                // background color
	                if (A.mainNightTheme) {
	                    CardView cardView = (CardView) items[k].findViewById(R.id.cardView);
	                    cardView.setCardBackgroundColor(ActivityMain.this.getResources().getColor(R.color.material_grey_700));
	                    int color = ActivityMain.this.getResources().getColor(R.color.material_grey_200);
						bookName.setTextColor(color);
	                    color = ActivityMain.this.getResources().getColor(R.color.material_grey_300);
						countTv.setTextColor(color);
	                    color = ActivityMain.this.getResources().getColor(R.color.material_grey_400);
	                    filenameTv.setTextColor(color);
	                }
	                
	                String filename = annotBooks.get(index);
					int length = getAnnotCount(filename);
	                countTv.setText("" + length);
	                
					BookDb.BookInfo bi = BookDb.getBook(filename);
					String name = getBookName(filename, bi);
	                bookNameCache.put(filename, name);
		            bookName.setText(name);
		            filenameTv.setText(filename);

		            drawBookView(cover, filename, bi, true, false, null);
		            
		            items[k].setBackgroundResource(R.drawable.my_list_selector);
		            items[k].setTag(index);
					items[k].setOnClickListener(onBookClick);
					View menuB = items[k].findViewById(R.id.overflow1);
					menuB.setTag(index);
					menuB.setOnClickListener(onOverflowClick);
	            }
			}
			return lay;
		}
		
		private int getAnnotCount(String filename) {
			Cursor c;
			if (annotKey == null) {
				String con = null;
				if (annotFilter == 0) {
									
				} else if (annotFilter == 1) {
					con = "bookmark!=''";
				} else if (annotFilter == 2) {
					con = "note!=''";
				} else {
					con = "note=='' and bookmark==''";
				}
				// With no search key, filter 0 counts every note row of the file, 1 only
				// bookmarks, 2 only rows with a note, and any other value rows with neither.
				c = BookDb.getDb().query("notes", new String[] { "_id" }, "filename=?" + (con == null? "" : " and " + con), new String[] { filename }, null, null, null);								
			} else {
				String con;
				if (annotFilter == 0) {
					con = "(bookmark like ? or note like ? or original like ?)";
				} else if (annotFilter == 1) {
					con = "(bookmark like ?)";
				} else if (annotFilter == 2) {
					con = "(note!='' and (note like ? or original like ?))";
				} else {
					// The filter for neither a bookmark nor a note only searches the original
					// text.
					con = "note=='' and original like ?"; 
				}
				// The argument count must match the placeholders in con: filter 0 has three like
				// terms, 2 has two, and 1 and the others have one, each after the filename.
				String[] ss = annotFilter == 0? new String[] {filename, "%" + annotKey + "%", "%" + annotKey + "%", "%" + annotKey + "%"} : annotFilter == 1? new String[] {filename, "%" + annotKey + "%"} : annotFilter == 2? new String[] {filename, "%" + annotKey + "%", "%" + annotKey + "%"} : new String[] {filename, "%" + annotKey + "%"};
				c = BookDb.getDb().query("notes", new String[] { "_id" }, "filename=? and "+con, ss, null, null, null);								
			}
			int count = c.getCount();
			c.close();
			return count;
		}
	}
	
	
	// show multi-page statistics
		public class StaisticsPagerAdapter extends PagerAdapter {
			SparseArray<View> views = new SparseArray<View>();
			
			@Override
			public int getCount() {
				// Always three pages: annotations, statistics and search.
				return 3;
			}
	
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
			}

	        @Override
	        public void notifyDataSetChanged() {
	            // The statistics list is refreshed as well only when a statistics action is
	            // pending and the list exists.
	            if (A.hasStatisticsAction && statisticsLv != null)
	                myNotifyDataSetChanged(statisticsLv);
	            super.notifyDataSetChanged();
	        }

	        @Override
	        public Object instantiateItem(ViewGroup container, int position) {
				// Each page is inflated once and cached, and later calls only refresh its content.
				View v = views.get(position);
				if (v == null) {
		            LayoutInflater inflater = (LayoutInflater) container
		                    .getContext()
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            
		            if (position == 0) 
		            	v = inflater.inflate(R.layout.statistics_annot, container, false);
		            else if (position == 1) 
			            v = inflater.inflate(R.layout.statistics, container, false);
		            else
		            	v = inflater.inflate(R.layout.statistics_search, container, false);

		            ((ViewPager)container).addView(v, 0);
		            views.put(position, v);
				} else {
					// cached page: ask for a new layout pass
					v.requestLayout();
				}
				updateStatisticsInfo(position, v);
				return v;
			}
	
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// A page's key object is its own view, as returned by instantiateItem.
				return arg0.equals(arg1);
			}
		}
}
