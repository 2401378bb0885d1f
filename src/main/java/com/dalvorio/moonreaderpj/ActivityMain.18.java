package com.dalvorio.moonreaderpj;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.ProgressLineView;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {	
	
	ActionBar actionbar;	
	public ListView recentLv;
	
	private int shelfColumn = 1, recentColumn = 1;
		
	boolean isSelectedState;
	public ArrayList<BookDb.BookInfo> listShelfBooks;
	View dragView;
	
	private String recent_searcy_key;
	
	public abstract class MultiSelectAdapter extends BaseAdapter {	
		public boolean[] checked;

		public abstract int getSelectedCount();		
		public abstract void selectAll();		
		public abstract void clearChecked();		
		public abstract void inverseChecked(int position);		
		public abstract void setChecked(int position);		
	}
	
	public abstract class ShelfBookAdapter extends MultiSelectAdapter {
		public abstract ArrayList<BookDb.BookInfo> getSelectedBooks();
		public abstract int getFirstSelected();
	}
		 	
 	public class RecentListAdapter extends MultiSelectAdapter {
 		public ArrayList<String> list, listWithAd;
 		
 		public RecentListAdapter() {
 			super();
 			
			recentColumn = getListColumn();
 			createList();
 		}
 		
 		public boolean createList() {
 			ArrayList<String> old = list;
 			// With a search key, a history entry is kept if the key appears in its path, or, when
 			// book info exists, in its title, author or description; matching ignores case.
 			if (recent_searcy_key != null) {
	 			list = new ArrayList<String>();
	 			ArrayList<String> tmp = A.getHistory();
	 			String q = recent_searcy_key.toLowerCase();
	 			
	            for (String s: tmp) {
	            	BookDb.BookInfo bi = BookDb.getBookFromAll(s);
	            	boolean add = s.toLowerCase().indexOf(q) != -1;
	            	if (!add && bi != null) {
	            		add = bi.book.toLowerCase().indexOf(q) != -1 || 
	            						bi.author.toLowerCase().indexOf(q) != -1 || 
	            						bi.description.toLowerCase().indexOf(q) != -1;            			
	            	}
					if (add) list.add(s);	            				
				}
 			} else {
				// A copy is taken so filtering or inserting the remote slot never alters the
				// shared history list.
				list = (ArrayList<String>) A.getHistory().clone();
 			}
			
			if (A.remoteRecentItem != null) {
				listWithAd = (ArrayList<String>) list.clone();
				// An empty string at index 0 stands in for the remote recent cloud item; click,
				// long click and fillItemData all treat position 0 specially while
				// remoteRecentItem is set.
				listWithAd.add(0, "");
			} else listWithAd = null;
			
			// The list is compared element by element so the selection is reset only when the
			// visible history actually changes; an unchanged list keeps the user's checks across a
			// rebuild.
			boolean changed = old == null || (old.size() != list.size());
			if (!changed) {
				for (int i=0; i<list.size(); i++)
		        	if (!old.get(i).equals(list.get(i))) {
		        		changed = true;
		        		break;
		        	}					
			}			
			// The array is sized from getList(), so it includes the leading empty slot when a
			// remote item is present and indexes line up with row positions.
			if (changed) checked = new boolean[getList().size()];
	        return changed;
 		}
 	 	
		public ArrayList<String> getSelectedFiles() {
			// The history can change after the last createList, so the array is resized (dropping
			// checks) before indexing to avoid going past its end.
			if (checked.length != getList().size()) checked = new boolean[getList().size()];
			
			ArrayList<String> items = new ArrayList<String>();
			for (int i=0; i<getList().size(); i++) {
				if (checked[i]) items.add(getList().get(i));
			}
			
			return items;
		}		
		
		@Override
		public int getSelectedCount() {
			int count = 0;
			for (int i=0; i<checked.length; i++)
				if (checked[i]) count ++;
			return count;
		}
		
		@Override
		public void selectAll() {
			for (int i=0; i<checked.length; i++)
				checked[i] = true;
			actionbar.setTitle("" + checked.length);
			myNotifyDataSetChanged(recentLv);
		}

		@Override
		public void clearChecked() {
			checked = new boolean[getList().size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(recentLv);
		}

		@Override
		public void inverseChecked(int i) {
			if (i < checked.length) {
				checked[i] = !checked[i];				
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				// Clearing the last check leaves selection mode.
				if (getSelectedCount() == 0) forceHideSelectState();
				myNotifyDataSetChanged(recentLv);
			}
		}

		@Override
		public void setChecked(int i) {
			// Indices outside the array are ignored, so a stale position from a recycled view does
			// nothing.
			if (i <= checked.length-1) {
				checked[i] = true;
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				myNotifyDataSetChanged(recentLv);
			}
		}
		
		View.OnClickListener onOverflowClick = new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				String[] items = new String[5];
				// The pro version adds one item at index 3; the last two slots are always cover
				// download and history removal.
				if (A.isProVersion) items = new String[6];

				items[0] = A.getStringArrayItem(R.array.shelf_popup, 1);
				items[1] = getString(R.string.import_ebooks) + " (" + getString(R.string.add_to_favorites) + ")";
				items[2] = getString(R.string.share) + " (" + getString(R.string.send_file) + ")";
				if (A.isProVersion) items[3] = getString(R.string.add_to_desktop);
				items[items.length-2] = PrefDownloadCover.getDownloadCoverTitle();
				items[items.length-1] = A.getStringArrayItem(R.array.shelf_read_history, 0);

				MyDialog dialog = new MyDialog(ActivityMain.this, v, items, new MyDialog.MenuItemClick() {									
					@Override
					public void onClick(int which) {
						// Menu indices shift by one in the pro version because of the extra
						// desktop item, so the last two actions are located from the item count.
						int i1 = A.isProVersion ? 6 : 5;
						String filename = (String)v.getTag();						
						ArrayList<String> selectedList = new ArrayList<String>();
						selectedList.add(filename);
						
						if (which == 0) importSingleBook(filename, false);
						if (which == 1) addFilesToFavorite(selectedList);  
						if (which == 2) A.sendFile(ActivityMain.this, BaseCompressor.getZRCacheFile(filename));
						if (A.isProVersion && which == 3) do_add_desktop(ActivityMain.this, filename, com.dalvorio.books.T.getFilename(filename));							
						if (which == (i1-2)) download_cover(filename, null);
						if (which == (i1-1)) removeBooksFromHistory(selectedList);
						
					}
				});
				dialog.showOverflow(v);
				
			}
		};
 		
		View.OnClickListener onBookClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();	
				if (isSelectedState) {
					inverseChecked(position);
				} else {
					if (A.remoteRecentItem != null && position == 0) {
						openRemoteRecentCloudItem();
						return;
					}
					
					openFile(getList().get(position));
				}				
			}			
		};
		
		View.OnLongClickListener onBookLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = (Integer) v.getTag();	
				// A long click is ignored while several items are selected, so it never collapses
				// a multi-selection.
				if (isMultiItemsSelected()) {
					return false;
				} else {
					show_select_state(true);
					((RecentListAdapter) getAdapter(recentLv)).setChecked(position);
					return true;
				}
			}
		};
		
 		public ArrayList<String> getList() {
 			return listWithAd != null ? listWithAd : list;
 		}
 		
		@Override
		public int getCount() {			
			int c = getList().size();
			// Rows are items divided by columns, rounded up when more than one column is used; for
			// example 7 items in 3 columns gives 3 rows.
			int rows = c / recentColumn;
			if (recentColumn > 1 && c % recentColumn > 0) rows++;
			return rows;
		}

		@Override
		public Object getItem(int position) {			
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}
		
		SharedPreferences sp1;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lay;
			// One ListView row holds recentColumn book views side by side; item index is row *
			// recentColumn + column.
			View[] items = new View[recentColumn];
			
            if (convertView == null) {
            	int xml = R.layout.recent_list_big;
            	if (recentColumn > 1) {
            		lay = new LinearLayout(ActivityMain.this);
            		for (int i=0; i<items.length; i++) {
            			items[i] = LayoutInflater.from(ActivityMain.this).inflate(xml, null);
            			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            			lp.weight = 5;
            			lay.addView(items[i], lp);
            		}
            	} else {
	            	lay = (LinearLayout)LayoutInflater.from(ActivityMain.this).inflate(xml, null);
	            	items[0] = lay;
            	}
            } else {	            	
            	lay = (LinearLayout) convertView;
            	items[0] = lay;
            	if (recentColumn > 1) {
            		// A recycled row may have more children than the current column count, so only
            		// the first recentColumn children are reused.
            		for (int i=0; i<lay.getChildCount(); i++)
            			if (i < items.length) items[i] = lay.getChildAt(i);
            	}
            }
            
            // fill data
            for (int i=0; i<items.length; i++) {
            	int index = position * recentColumn + i;
            	fillItemData(index, items[i]);
            }
            
			return lay;
		}
		
		private void fillItemData(int position, View lay) {
			if (lay == null) return;
			
			lay.setFocusable(true);            	
			// Cells past the end of the list in the last row are made invisible rather than gone,
			// so the remaining cells keep their width.
			boolean vis = position < getList().size();
			lay.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);			
			if (!vis) return;
			
        	final String filename = getList().get(position);        
        	TextView bookName = (TextView) lay.findViewById(R.id.myBookName);
        	bookName.getPaint().setFakeBoldText(A.shelfBoldFont);
			TextView bookAuthor = (TextView) lay.findViewById(R.id.myBookAuthor);
			TextView description = (TextView) lay.findViewById(R.id.description);
			TextView progressTv = (TextView) lay.findViewById(R.id.progresTv);
			ProgressLineView progressLine = (ProgressLineView) lay.findViewById(R.id.progressLine);
			ImageView cover = (ImageView) lay.findViewById(R.id.myBookImage);	
			ImageView tagImage = (ImageView) lay.findViewById(R.id.tagImage);
			if (Build.VERSION.SDK_INT < 11) bookName.setEllipsize(null);
			
        	if (A.mainNightTheme) {
        		View cv = lay.findViewById(R.id.cardView);
        		((CardView) cv).setCardBackgroundColor(getBookCardColor());
        		bookName.setTextColor(getBookTitleColor());
        		int subColor = A.getAlphaColor(getBookTitleColor(), -100);
        		bookAuthor.setTextColor(subColor);
        		progressTv.setTextColor(subColor);
        		description.setTextColor(subColor);
        	}	
        	
        	int fontSize = A.shelfFontSize, offset = 0;
        	if (A.isLargeTablet) offset = 0;
        	else if (A.isSmalltablet) offset = -1;
        	else if (A.isLandscape()) offset = 2;
        	bookName.setTextSize(fontSize - offset);
        	int size2 = fontSize > 15 ? A.shelfFontSize - 4 : 12;
        	bookAuthor.setTextSize(size2 - offset);
			description.setTextSize(size2 - offset);
			if (!A.isTablet && !A.isLargePhone)
				description.setMaxLines(A.isSmallPhone ? 2 : 3);

			
			int scWidth = 0;
        	if (A.isTablet) 
        		scWidth = listStyleBookHeight(A.recentCoverSize) * 96 / 100;
        	else {
            	// On phones the cover height starts at 45% of the list width, scales with the
            	// chosen cover size against the default, and shrinks to 55% when several columns
            	// share a row.
            	scWidth = recentLv.getWidth() * 45 / 100;
            	scWidth = scWidth * A.recentCoverSize / A.defShelfCoverSize();
            	if (recentColumn > 1) scWidth = scWidth * 55 / 100;            	
        	}
        	
			int defWidth = cover.getWidth();
			// A zero width means the cover has not been laid out yet; the cover size is set once
			// here and message 903 is posted for further layout handling.
			if (defWidth == 0) {
				lay.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				// Covers use a 7:10 width to height ratio; a 200 px height gives a 140 px wide
				// cover.
				LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(scWidth * 70 / 100, scWidth);
            	clp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            	if (A.isSmalltablet) clp.rightMargin = A.d(2);
            	cover.setLayoutParams(clp);
            	if (recentColumn > 1) {
            		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            		lp.weight = 5;
                	lay.setLayoutParams(lp);
            	} else {
            		lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            	}
            	handler.sendMessage(handler.obtainMessage(903, lay));
			} 

			// The position is checked against the array length because the list can grow before
			// checked is rebuilt.
			lay.setBackgroundResource(position < checked.length && checked[position] ? R.drawable.list_selector_background_transition_holo_dark : R.drawable.my_list_selector);			

			String bookFullName = "";
        	int readingProgress = 0;
        	tagImage.setVisibility(View.GONE);
			if (A.remoteRecentItem != null && position == 0) {
				tagImage.setVisibility(View.VISIBLE);
				tagImage.setImageResource(A.syncType == 2 ? R.drawable.dropbox : R.drawable.gdrive);
				cover.setImageResource(R.drawable.cloud_cover);
				bookName.setText(A.remoteRecentItem.bookName);
				bookAuthor.setText(getAuthor(null, A.remoteRecentItem.filenameInUploadedDevice));
				readingProgress = (int) A.remoteRecentItem.readingProgress;
				description.setText((A.syncType == 2 ? A.DROPBOX_TAG : A.GDRIVE_TAG) + A.remoteRecentItem.cloudFile);
				
			} else {

	        	bookFullName = filename;
	        	
				BookDb.BookInfo bi = BookDb.getBookFromAll(bookFullName);
					bookName.setText(getBookName2(bookFullName, bi));
					drawBookView(cover, filename, bi, true, getList().size() < 6, null);
	
				if (sp1 == null)
					sp1 = getSharedPreferences("positions10", MODE_PRIVATE);
				// read the saved reading progress
				if (sp1.contains(bookFullName.toLowerCase())) {
					String s = sp1.getString(bookFullName.toLowerCase(), "");
					if (s.indexOf(":") != -1) {
						s = s.substring(s.indexOf(":") + 1);
						readingProgress = com.dalvorio.books.T.string2Int(s);
					}
				}
	
				String time = "0", speed = "0";
				BookDb.ReadStatistics r = BookDb.getSavedStatistics(bookFullName);
				if (r.usedTime > 0 && r.readWords > 0) {
					try {
						time = "" + new DecimalFormat("0.0").format(r.usedTime / 60f / 60 / 1000);
						// Integer division drops partial minutes, and the minimum of one minute
						// keeps the words per minute from dividing by zero.
						float min = r.usedTime / 60 / 1000;
						if (min < 1) min = 1;
						speed = "" + new DecimalFormat("0").format(r.readWords / min);
					} catch (Exception e) {
						A.error(e);
					}
				}

				String author = getAuthor(bi, bookFullName);
				bookAuthor.setText(author);
				String s = time + " " + getString(R.string.hours) + ", " + speed + getSpeedTagShort();

				String date = getReadDate(bookFullName, r);
				if (date != null) s = s + "\n" + date;
				
				if (bi != null && !com.dalvorio.books.T.isNull(bi.description))
						s += "\n#" + trimDescription(bi.description);
				description.setText(s);
			}
			// A negative progress is shown as 0% and clamped before drawing the progress line.
			progressTv.setText(readingProgress < 0 ? "0%" : readingProgress + "%");
			if (readingProgress < 0) readingProgress = 0;
			progressLine.progress = readingProgress;
			progressLine.postInvalidate();
			
			final View overflow = lay.findViewById(R.id.overflow1);
			overflow.setTag(filename);											
			
			overflow.setOnClickListener (onOverflowClick); 
			lay.setTag(position);	        	
			lay.setOnClickListener(onBookClick);
			lay.setOnLongClickListener(onBookLongClick);
		}

		private String getAuthor(BookDb.BookInfo bi, String name) {
			return  (bi != null && !com.dalvorio.books.T.isNull(bi.author)) ? bi.author : 
				"(" + com.dalvorio.books.T.getFileExt(name).replace(".", "").toUpperCase() + ")";
		}        
  	 		
  	}
 	
 	public class ShelfBookListAdapter extends ShelfBookAdapter {
 		public boolean columnInited = false;
 		boolean isGrid = A.shelfStyle == 1;	
 		int gridPreWidth, gridWidth;
 		SharedPreferences progressSp;

		public ShelfBookListAdapter() {
 			initColumnCount();
 			checked = new boolean[listShelfBooks.size()];
		}
		
		public void initColumnCount() {
			if (isGrid) {
				// The grid column count is the view width over a preferred cell width, rounded,
				// with at least two columns; for example 720 px over a 165 px cell gives 4
				// columns.
				int size = A.d(A.shelfCoverSize);
				int width = 110;
				if (A.isTablet) width = 136;
				if (A.isLargeTablet) width = 138;
				gridPreWidth = width * size / 100;
				float col = (float)getWidth() / gridPreWidth;			
				shelfColumn = Math.round(col);
				if (shelfColumn < 2) shelfColumn = 2;
				// The woody style reserves 20 dp of horizontal space before splitting the width
				// among columns.
				gridWidth = (getWidth() - (A.woody ? A.d(20):0))/ shelfColumn;
			} else {
				shelfColumn = getListColumn();
			}
			columnInited = true;
		}
	
		@Override
		public ArrayList<BookDb.BookInfo> getSelectedBooks() {		
			ArrayList<BookDb.BookInfo> list = new ArrayList<BookDb.BookInfo>();
			for (int i=0; i<listShelfBooks.size(); i++) {
				if (checked[i]) list.add(listShelfBooks.get(i));
			}
			return list;
		}		
		
		@Override
		public int getSelectedCount() {
			int count = 0;
			for (int i=0; i<checked.length; i++)
				if (checked[i]) count ++;
			return count;
		}
		
		@Override
		public int getFirstSelected() {
			for (int i=0; i<checked.length; i++)
				if (checked[i]) return i;
			return -1;
		}
		
		@Override
		public void selectAll() {
			for (int i=0; i<checked.length; i++)
				checked[i] = true;
			actionbar.setTitle("" + checked.length);
			myNotifyDataSetChanged(getShellBooksAdapter());
		}

		@Override
		public void clearChecked() {
			checked = new boolean[listShelfBooks.size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(getShellBooksAdapter());
		}

		@Override
		public void inverseChecked(int i) {
			if (i < checked.length) {
				checked[i] = !checked[i];				
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				if (getSelectedCount() == 0) forceHideSelectState();
				myNotifyDataSetChanged(getShellBooksAdapter());
			}
		}

		@Override
		public void setChecked(int i) {
			if (i <= checked.length-1) {
				checked[i] = true;
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				myNotifyDataSetChanged(getShellBooksAdapter());
			}
		}
		
		View.OnClickListener onBookClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();	
				// Grid cells past the last book are ignored, so clicks on empty trailing cells do
				// nothing.
				if (position < listShelfBooks.size()) {
					dragView = null;
					if (isSelectedState) {					
						inverseChecked(position);
					} else {
						openFile(listShelfBooks.get(position).filename);
					}
				}
			}			
		};
		
		View.OnLongClickListener onBookLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = (Integer) v.getTag();	
				if (position < listShelfBooks.size()) {
					if (isSelectedState) {	
						// Dragging starts only when the long-pressed book is the single selected
						// one; otherwise the long click is not consumed.
						if (getSelectedCount() == 1 && getFirstSelected() == position)
							initDragView(v);
						return false;
					}
					else {
						show_select_state(true);
						getShellBooksAdapter().setChecked(position);
						// Entering selection by long click selects that book and starts a drag in
						// one gesture.
						initDragView(v);
					}
					return true;
				}
				return true;
			}
		};
 	
 	}
}
