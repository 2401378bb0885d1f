package com.dalvorio.moonreaderpj;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.DragListView;
import com.dalvorio.components.MyDialog;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	
	public ArrayList<BookDb.BookInfo> listShelfBooks;
	public HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
	FrameLayout baseFrame;
	
	int dragPosition=-1, targetPosition=-1, dragStart=-1, dragAnimate1=-1, dragAnimate2;
	View dragView;
	
	/**
	 * Applies a drag on the shelf. Without doForce it only reorders listShelfBooks in memory for
	 * the live preview and records the shifted range in dragAnimate1/dragAnimate2. With doForce it
	 * saves the new position as a sort key on the title. It returns true only when something
	 * changed.
	 */
	protected boolean updateBookOrder(DragListView lv, boolean doForce) {
		//set the dragItem to the target Position
		if (dragPosition<0 || dragPosition>listShelfBooks.size()-1) return false;
		if (targetPosition<0 || targetPosition>listShelfBooks.size()-1) return false;
		
		// sP is the index the dragged view showed when the drag began, read from its tag.
		int sP = (Integer) dragView.getTag();
		
		BookDb.BookInfo dragItem = listShelfBooks.get(dragPosition);
		if (doForce) {
			// Dropping back on the start slot stores nothing.
			if (sP==targetPosition) return false;
			
			// Dropping on the first slot has no predecessor, so the key is built from the second
			// book and trimmed by one character to sort just before it. This assumes at least two
			// books are listed.
			boolean useFirstItem = targetPosition==0;
			BookDb.BookInfo item = listShelfBooks.get(useFirstItem ? 1 : targetPosition-1);
			
			BookDb.BookInfo nextItem = null;
			if (targetPosition<listShelfBooks.size()-1) {
				nextItem = listShelfBooks.get(targetPosition + 1);
			}
			
			String ft1;
			if (item.book_arb.length()>item.book.length())
				ft1=item.book_arb;
			else
				ft1=item.book;
			
			if (useFirstItem) {
				// An empty neighbour key becomes a single space, so the combined key is never just
				// "#@#" plus the title.
				if (ft1.length()==0) ft1=" ";
				else ft1 = ft1.substring(0, ft1.length() - 1);
				// The sort key is the neighbour's key plus "#@#" plus the title, so the book sorts
				// right after the neighbour. A neighbour key of "abc" gives "ab#@#Title" when
				// dropped first, and "abc#@#Title" otherwise.
				dragItem.book = dragItem.book_arb = ft1+"#@#"+dragItem.book;
			} else {
				dragItem.book = dragItem.book_arb = ft1+"#@#"+dragItem.book;
				// If the following book already carries an arbitrary-order key, it is re-keyed
				// after the dragged book so it stays behind it. Books without a key are left
				// alone.
				if (nextItem!=null && nextItem.book_arb.indexOf("#@#")>0) {
					nextItem.book = nextItem.book_arb = dragItem.book_arb+"#@#"+nextItem.book;
					BookDb.insertBook(nextItem);
					// The tagged key is only for storage. In memory the title is restored so the
					// shelf shows plain names.
					nextItem.book = BookDb.removeSortTag(nextItem.book);
				}
			}
			BookDb.insertBook(dragItem);
			dragItem.book = BookDb.removeSortTag(dragItem.book);
			
			forceHideSelectState();
			
			//show a message
			if (A.shelf_sort_by!=0) {
				com.dalvorio.books.T.showToastText(ActivityMain.this, getString(R.string.tip), getString(R.string.arbitrary_order_support_hint), Toast.LENGTH_LONG);
			}
			return true;
		}
			
		if (dragPosition==targetPosition) {
			// When the item hovers over its own original slot, the view is hidden so the moving
			// copy is the only one visible.
			if (targetPosition==sP) dragView.setVisibility(View.INVISIBLE);
			return false;
		}
		
		// Moving up shifts the items in [target, drag) down by one. For drag 5 and target 2, items
		// 2..4 move to 3..5, and slots 3..5 are animated.
		if (dragPosition>targetPosition) {
			for(int pos=dragPosition; pos>targetPosition; pos--){
				listShelfBooks.set(pos, listShelfBooks.get(pos-1));
			}
			listShelfBooks.set(targetPosition, dragItem);
			dragAnimate1 = targetPosition+1;
			dragAnimate2 = dragPosition;
		} else {
			// Moving down shifts the items in (drag, target] up by one. For drag 2 and target 5,
			// items 3..5 move to 2..4, and slots 2..4 are animated.
			for(int pos=dragPosition; pos<targetPosition; pos++){
				listShelfBooks.set(pos, listShelfBooks.get(pos+1));
			}
			listShelfBooks.set(targetPosition, dragItem);
			dragAnimate1 = dragPosition;
			dragAnimate2 = targetPosition-1;
		}
		
		// Later moves in the same drag start from the slot just taken.
		dragPosition = targetPosition;
		
		getShellBooksAdapter().notifyDataSetChanged();
		return true;//=true only when the order updated
	}
	
	/**
	 * Resets the drag state to the tapped view. Its tag must be an Integer list index.
	 */
	private void initDragView(View view) {
		dragView = view;
		dragStart = (Integer) view.getTag();
		targetPosition = dragStart;
		dragPosition = dragStart;
		dragAnimate1 = -1;
		dragAnimate2 = -1;
	}
	
	/**
	 * Finds the cover view under the touch point in screen coordinates. Each cover is hit-tested
	 * using the dragged view's size, on the assumption that all covers are the same size. Returns
	 * null over the dragged item's own slot, over a negative tag, or on any error.
	 */
	protected View getDragTarget(DragListView lv, MotionEvent event) {
		try {
			int lvArea[]=new int[2], arrIv[] = new int[2];
			lv.getLocationOnScreen(lvArea);
			
			float screenX = lvArea[0]+event.getX();
			float screenY = lvArea[1]+event.getY();
			int dvW = dragView.getWidth();
			int dvH = dragView.getHeight();
			
			ArrayList<ViewGroup> baseList = new ArrayList<ViewGroup>();
			getCoverBaseList(lv, baseList, R.id.infoLay);
			
			for (int i = 0; i < baseList.size(); i++) {
				ViewGroup coverView = baseList.get(i);
				coverView.getLocationOnScreen(arrIv);
				if (screenX>arrIv[0] && screenY>arrIv[1] && screenX<arrIv[0]+dvW && screenY<arrIv[1]+dvH) {
					if ((Integer)coverView.getTag()==dragPosition || (Integer)coverView.getTag()<0) return null;
					return coverView;
				}
			}
		} catch (Exception e) {
			A.error(e);
		}
		return null;
	}

	/**
	 * Recursively collects every ViewGroup with the given id. The search does not descend into a
	 * match, so nested matches are skipped.
	 */
	private void getCoverBaseList(ViewGroup lv, ArrayList<ViewGroup> baseList, int containerId) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getChildAt(i) instanceof ViewGroup) {
				ViewGroup v = (ViewGroup) lv.getChildAt(i);
				if (v.getId()==containerId) baseList.add(v);
				else getCoverBaseList(v, baseList, containerId);
			}
		}
	}
	
	/**
	 * Before layout the frame width is 0, so the screen width is used instead.
	 */
	int getWidth() {
		return baseFrame.getWidth()>0 ? baseFrame.getWidth() : A.getScreenWidth();
	}
	
	private void doOverflowClick(final View v) {
		// The Pro version adds a fifth action, "add to desktop", at index 3. The last two actions
		// are always placed at length-2 and length-1, so their indices move with the item count.
		String[] items = new String[A.isProVersion?6:5];
		
		items[0] = A.getStringArrayItem(R.array.shelf_popup, 1);
		items[1] = getString(R.string.add_to_favorites);
		items[2] = getString(R.string.share)+" ("+getString(R.string.send_file)+")";
		
		if (A.isProVersion) {
			items[3] = getString(R.string.add_to_desktop);
		}
		
		items[items.length-2] = PrefDownloadCover.getDownloadCoverTitle();
		items[items.length-1] = A.getStringArrayItem(R.array.shelf_popup, 2);
		
		//show popup window
		new MyDialog(this, v, items, new MyDialog.MenuItemClick() {

			@Override
			public void onClick(int m) {
				// n must match the item array size above, or the last two actions map to the wrong
				// handlers.
				int n=A.isProVersion?6:5;
				final BookDb.BookInfo bi = (BookDb.BookInfo)v.getTag();
				ArrayList<BookDb.BookInfo> selectedBooks = new ArrayList<BookDb.BookInfo>();
				selectedBooks.add(bi);
				
				if (m==0) {
					new PrefEditBook(ActivityMain.this, 
						new PrefEditBook.OnBookEdited() {
							@Override
							public void onSaveBookInfo() {
								// Drops the cached cover so the edited thumbnail is reloaded.
								if (imageCache.containsKey(bi.thumbFile)) imageCache.remove(bi.thumbFile);
								myNotifyDataSetChanged(getShellBooksAdapter());
							}
						}, true, bi).show();
					ActivityMain.this.show_select_state(false);	
				}
				
				if (m==1) {
					ActivityMain.this.updateBookFavorites(selectedBooks);
				}
				
				if (m==2) {
					A.sendFile(ActivityMain.this, bi.filename);
				}
				
				if (A.isProVersion && m==3) {
					do_add_desktop(ActivityMain.this, bi.filename, com.dalvorio.books.T.getFilename(bi.filename));
				}
				
				if (m==n-2) {
					download_cover(bi.filename, bi);
				}
				
				if (m==n-1) {
					removeBooksFromShelf(selectedBooks);
				}
			}
		}).showOverflow(v);
	}
	
	private int listStyleBookHeight(int nHi) {
		int standard = 195;
		if (A.isTablet)
			standard = A.isLargeTablet ? 195 : 195;
		else
			standard = 155;

		// nHi is a percentage of the base height, which A.d scales. For example, 150 on a phone
		// gives 155*d(150)/100.
		return (standard * A.d(nHi)) / 100;
	}
	
	
	/**
	 * Returns the first read date, or "first - last" when they differ. Returns null if there are
	 * no statistics or parsing fails.
	 */
	public String getReadDate(String fn, BookDb.ReadStatistics stat) {
		BookDb.ReadStatistics st=stat;
		if (st==null) st = BookDb.getSavedStatistics(fn);	
		if (st==null || st.dates.length()<=0) return null;
		
		try {
	   		// dates holds newline-separated day numbers. The final character is cut off before
	   		// splitting, and a single entry is parsed whole.
	   		String dates = st.dates.substring(0, st.dates.length()-1);
	   		long fd = dates.indexOf("\n");
        	long ld = dates.lastIndexOf("\n");
        	
        	fd = Long.valueOf(fd==-1 ? dates : dates.substring(0, (int)fd));
        	if (fd==-1) ld=-1;
        	else ld = Long.valueOf(dates.substring((int)ld+1));
        	
			// stored values are day numbers, convert them to milliseconds
			fd=fd*24*60*60*1000;
		   	if (ld!=-1) {
			   	ld=ld*24*60*60*1000;
			   	if (ld!=fd) {
			   		return com.dalvorio.books.T.dateToStr(fd, A.getLocale()) + " - " +com.dalvorio.books.T.dateToStr(ld, A.getLocale());
		   		}
		   	}
			return com.dalvorio.books.T.dateToStr(fd, A.getLocale());
			
		} catch (Exception e) {
			A.error(e);
		}
		return null;
	}
	
	
	/**
	 * Converts the stored manual filter code into a shelf value. 1 becomes -1, 2 becomes 50, 3
	 * becomes 100. A missing or unknown code gives 0, meaning automatic.
	 */
	private int getManualReadFilter(String bookPath, SharedPreferences stateFilter){
		if (stateFilter==null) stateFilter = getSharedPreferences("state_filter", 0);
		int rs=0;
		if (stateFilter.contains(bookPath)) {
			int rsi = stateFilter.getInt(bookPath, 0);
			switch (rsi) {
				case 1:
					rs=-1;
					break;
				case 2:
					rs=50;
					break;
				case 3:
					rs=100;
					break;
			}
		}
		return rs;
	}
	
	/**
	 * Returns the progress stored after the first ':' for the lowercase path, or -1 when there is
	 * none. Any text after it is parsed as-is by string2Int.
	 */
	private int getReadProgress(String bookPath, SharedPreferences preferences10){
		if (preferences10==null)
			preferences10 = getSharedPreferences("positions10", 0);
		
		int rp=-1;
		//the read progress is stored after the ':'
		if (preferences10.contains(bookPath.toLowerCase())) {
			String nums = preferences10.getString(bookPath.toLowerCase(), "");
			if (nums.indexOf(":")!=-1) {
				nums = nums.substring(nums.indexOf(":")+1);
				rp = com.dalvorio.books.T.string2Int(nums);
			}
		}
		return rp;
	}
	
	private void  addFilesToFavorite(final ArrayList<String> files) {
		// Iterates backwards so removing entries does not skip any. Paths that are not files are
		// removed from the caller's list.
		for (int i = files.size()-1; i >= 0; i--) {
			if (!com.dalvorio.books.T.isFile(files.get(i))) files.remove(i);
		}
		
		if (files.size()==0) return;
		
		View base = LayoutInflater.from(this).inflate(R.layout.add_to_favorite, null);
		final EditText edit = (EditText) base.findViewById(R.id.favEt);
		final CheckBox cb = (CheckBox) base.findViewById(R.id.favCb);
		cb.setChecked(A.fileImportWithFav);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) edit.setText("");
			}
		});
		
		edit.setText("");
		View favIb = base.findViewById(R.id.favIb);
		favIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefEditBook.selectFavoriteName(ActivityMain.this, edit, cb);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(R.string.import_ebooks)
		.setView(base)
		.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String fav = edit.getText().toString();
					A.fileImportWithFav = cb.isChecked();
					
					try {
						// A checked box with no name files the books under "default_fav".
						if (fav.equals("") && A.fileImportWithFav) {
							fav = "default_fav";
						}
						addBatchBooksToShelf(files, fav);
					} catch (Exception e) {
						A.error(e);
					}
					
					ActivityMain.this.show_select_state(false);
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	private void updateBookFavorites(final ArrayList<BookDb.BookInfo> books) {
		if (books.size()==0) return;
		
		View base = LayoutInflater.from(this).inflate(R.layout.add_to_favorite, null);
		final EditText edit = (EditText) base.findViewById(R.id.favEt);
		final CheckBox cb = (CheckBox) base.findViewById(R.id.favCb);
		cb.setChecked(true);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) edit.setText("");
			}
		});
		
		String fav = "";
		for (int i = 0; i < books.size(); i++) {
			BookDb.BookInfo bi = books.get(i);
			// Pre-fills the field with a named favorite from the selection. If several books
			// differ, the last one wins. The placeholder "default_fav" is never shown.
			if (!bi.favorite.equals("") && !bi.favorite.equals("default_fav")) fav = bi.favorite;
		}
		edit.setText(fav);
		View favIb = base.findViewById(R.id.favIb);
		favIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefEditBook.selectFavoriteName(ActivityMain.this, edit, cb);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(A.getStringArrayItem(R.array.shelf_popup, 0))
		.setView(base)
		.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String fav = edit.getText().toString();
					if (fav.equals("") && cb.isChecked()) 
						fav = "default_fav";
					
					BookDb.beginTransition();
					for (int i = 0; i < books.size(); i++) {
						BookDb.BookInfo bi = books.get(i);
						bi.favorite = fav;
						BookDb.insertBook(bi);							
					}
					BookDb.endTransition();
					
					ActivityMain.this.show_select_state(false);
					A.updateWidget(ActivityMain.this, false);
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	private void updateBookFilters(final ArrayList<BookDb.BookInfo> books) {
		if (books.size()==0) return;
		SharedPreferences stateFilter = getSharedPreferences("state_filter", 0);
		// -2 means either unset or mixed. When all selected books share one state, that state is
		// marked with "○". Otherwise no option is marked.
		int maxTag=-2;
		for (final BookDb.BookInfo bi : books) {
			int m = getManualReadFilter(bi.filename, stateFilter);
			if (maxTag==-2) { 
				maxTag=m;
			} else {
				if (maxTag!=m) { maxTag=-2; break;}
			}
		}
		
		int n=4;
		String[] items = new String[n];
		items[0] = (maxTag==0?"○ ":"") + getString(R.string.auto);
		items[1] = (maxTag==-1?"○ ":"") + A.getStringArrayItem(R.array.shelf_filter_options, 2);
		items[2] = (maxTag==50?"○ ":"") + A.getStringArrayItem(R.array.shelf_filter_options, 3);
		items[3] = (maxTag==100?"○ ":"") + A.getStringArrayItem(R.array.shelf_filter_options, 4);
		
		new MyDialog.Builder(this)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences stateFilter = getSharedPreferences("state_filter", 0);
				for (final BookDb.BookInfo bi : books) {
					if (which==0) {
						// Option 0 clears the manual state. Options 1..3 are stored as-is, and
						// getManualReadFilter maps them.
						if (stateFilter.contains(bi.filename)) stateFilter.edit().remove(bi.filename).commit();
					} else stateFilter.edit().putInt(bi.filename, which).commit();
				}
				// The shelf only needs a refresh when a read-state filter is active.
				if (A.readStateFilter!=0) updateShelf();
			}
		})
		.show();
	}
	
	private void updateBookTags(final ArrayList<BookDb.BookInfo> books) {
		if (books.size()==0) return;
		
		View base = LayoutInflater.from(this).inflate(R.layout.add_shelf_tags, null);
		final EditText edit = (EditText) base.findViewById(R.id.tagEt);
		
		// Pre-fills a tag only when every non-empty category is the same. Otherwise the field
		// starts blank.
		String maxTag="";
		for (int i = 0; i < books.size(); i++) {
			BookDb.BookInfo bi = books.get(i);
			if (!bi.category.equals("")) {
				if (maxTag.equals("") || maxTag.equals(bi.category)) 
					maxTag=bi.category;
				else {
					maxTag = "";
					break;
				}
			}
		}
		
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < books.size(); i++) 
			if (!books.get(i).category.equals(""))
				sb.append(books.get(i).category);
		edit.setText(maxTag);
		
		View favIb = base.findViewById(R.id.tagIb);
		favIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefEditBook.selectTagName(ActivityMain.this, sb.toString(),
					new PrefEditBook.OnTagsPick() {
						@Override
						public void save(String tags) {
							edit.setText(tags);
							ArrayList<String> deleted = new ArrayList<String>();
							ArrayList<String> pre = com.dalvorio.books.T.text2StringList(sb.toString());
							for (String tag : pre) 
								if (!tags.startsWith(tag) && tags.indexOf("\n"+tag+"\n") == -1 && deleted.indexOf(tag)==-1) 
									deleted.add(tag);
							
							if (deleted.size()>0) { //要在这里直接 删除
								String tmp = getString(R.string.book_tags).trim();
								if (tmp.endsWith(":"))
									tmp = tmp.substring(0, tmp.length()-1);
								
								new MyDialog.Builder(ActivityMain.this)
				            	.setTitle(com.dalvorio.books.T.combineString(getString(R.string.delete), tmp+"?"))
				            	.setMessage(com.dalvorio.books.T.stringList2Text(deleted))
				            	.setPositiveButton(getString(android.R.string.ok), 
				            		new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											BookDb.beginTransition();
											for (int i = 0; i < books.size(); i++) {
												BookDb.BookInfo bi = books.get(i);
												
												boolean modified = false;
												ArrayList<String> old = com.dalvorio.books.T.text2StringList(bi.category);
												for (String tag:deleted) {
													if (old.indexOf(tag)!=-1) {
														modified=true;
														old.remove(tag);
													}
												}
												
												if (modified) {
													bi.category = com.dalvorio.books.T.stringList2Text(old);
													BookDb.insertBook(bi);
												}
											}
											BookDb.endTransition();
											for (String tag : deleted) 
												if (pre.indexOf(tag)!=-1) 
													pre.remove(tag);
											// Rebuilds the shared tag list so later picks no
											// longer offer the deleted tags.
											sb.delete(0, sb.length());
											sb.append(com.dalvorio.books.T.stringList2Text(pre));
										}
								})
				                .setNegativeButton(android.R.string.cancel, null)
				                .show();
							}
							
						}
					}
				);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(R.string.book_tags)
		.setView(base)
		.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String s = edit.getText().toString().trim();
					if (s.equals("")) return;
					
					// text2StringList expects the text to end with a newline.
					if (!s.endsWith("\n")) s=s+"\n";
					ArrayList<String> tags = com.dalvorio.books.T.text2StringList(s);
					BookDb.beginTransition();
					for (int i = 0; i < books.size(); i++) {
						BookDb.BookInfo bi = books.get(i);
						
						boolean modified = false;
						ArrayList<String> old = com.dalvorio.books.T.text2StringList(bi.category);
						for (String tag:tags) {
							// New tags are prepended. Tags already present are not duplicated, and
							// a book is only saved if it gained a tag.
							if (old.indexOf(tag)==-1) {
								modified=true;
								bi.category=tag+"\n"+bi.category;
							}
						}
						
						if (modified) 
							BookDb.insertBook(bi);														
					}
					BookDb.endTransition();
					ActivityMain.this.show_select_state(false);
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
}
