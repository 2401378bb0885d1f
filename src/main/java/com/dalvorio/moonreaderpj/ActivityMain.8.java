package com.dalvorio.moonreaderpj;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.BookDb.BookCollection;
import com.dalvorio.books.BookDb.BookInfo;
import com.dalvorio.components.CoverFlow;
import com.dalvorio.components.DragListView;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyViewPager;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	TextView filterTitle;
	TextView subTitle;
	CoverFlow coverflow;
	View coverflow_base;
	MyViewPager mainPager;
	public View main_shelf;
	MyDialog.Builder sd_grant_dlg;
	public ArrayList<String> selectedFiles;
	private boolean stopFileOperation;

	public ArrayList<BookInfo> shelfBooks;
	ArrayList<BookCollection> shelfCollections;

	ListView shelfCollectionLv;
	public ArrayList<BookInfo> listShelfBooks;
	DragListView shelfLv;

	public abstract class MultiSelectAdapter extends BaseAdapter {
		public abstract void inverseChecked(int position);
		public abstract void selectAll();
		public abstract void clearChecked();
		public abstract void setChecked(int position);
		public abstract int getSelectedCount();
		public boolean[] checked;
	}

	private void deleteSelectedFiles(boolean fromPopupMenu) {
		// Paths containing "?" are dropped before confirmation; the loop runs backwards so that
		// removing an entry does not skip the one after it.
		for (int i=selectedFiles.size()-1; i>=0; i--) {
			if (selectedFiles.get(i).indexOf("?")!=-1) selectedFiles.remove(i);
		}
		// Nothing is left to delete, so no dialog is shown.
		if (selectedFiles.size() == 0) return;
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selectedFiles.size(); i++) {
			// Entries are numbered only when more than one file is listed, e.g. "1. a.epub" and
			// "2. b.pdf"; a single file shows its bare name.
			sb.append((selectedFiles.size()>1 ? (i+1)+". " : "")+com.dalvorio.books.T.getFilename(selectedFiles.get(i))+"\n");
		}
		
		String title = getString(R.string.confirm_delete);
		if (selectedFiles.size()>1) title += " ("+selectedFiles.size()+")";
		new MyDialog.Builder(this).setTitle(title)
		.setMessage(sb.toString())
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showCancelableProgressDialog(getString(R.string.delete), "......", true);

				// Deletion runs off the UI thread, so every screen update is routed through
				// fileHandler: 0 per file before it is deleted, 2 once if the last attempt
				// succeeded, and 3 always at the end.
				new Thread() {
					@Override
					public void run() {
						boolean deleted = false;
						for (int i = 0; i < selectedFiles.size(); i++) {
							if (stopFileOperation) break;
							fileHandler.sendMessage(fileHandler.obtainMessage(0, selectedFiles.get(i)));
							deleted = deleteSingeBook(selectedFiles.get(i));
							// A pending storage-grant dialog stops the loop, so the remaining
							// files are left untouched until access is granted.
							if (sd_grant_dlg!=null) break;
						}
						// deleted holds only the result of the last attempted file, not of the
						// whole batch.
						if (deleted) {
							// With fromPopupMenu set, the first selected path is passed with
							// message 2; otherwise the message carries null.
							String file = fromPopupMenu ? selectedFiles.get(0) : null;
							fileHandler.sendMessage(fileHandler.obtainMessage(2, file));
						}
						
						fileHandler.sendEmptyMessage(3);
					}
				}.start();
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}
	
	private boolean deleteSingeBook(String key) {
		File f = new File(key);
		try {
		if (f.isDirectory()) {
			boolean r = com.dalvorio.books.T.deleteFolder(key);
			if (!r) {
				// The grant request is made only for its side effect here; r is already false on
				// this path, so the folder result is returned unchanged.
				if (ifRequestGrantSD(key, true)) r=false;
			}
			return r;
		}
		
		boolean r = com.dalvorio.books.T.deleteFile(key);
		if (!r) {
			// A failed file delete that triggers a storage-grant request returns at once, before
			// any cache cleanup.
			if (ifRequestGrantSD(key, true)) return false;
		}
		
		if (r) {
			// Cached cover images named after the file, with the suffixes .png, _1.png and _2.png,
			// are removed only after the book file itself was deleted.
			String f1 = A.download_cache_path + "/" + com.dalvorio.books.T.getFilename(key);
			com.dalvorio.books.T.deleteFile(f1 + ".png");
			com.dalvorio.books.T.deleteFile(f1 + "_1.png");
			com.dalvorio.books.T.deleteFile(f1 + "_2.png");
			return true;	
		}
		
		} catch (Exception e) {A.error(e);}
		return false;
	}
	
	public HashMap<String, Drawable> imageCache=new HashMap<String, Drawable> ();
	private Drawable getOriginalDrawable(int resId) {
		// Keys start with "#" and the resource id, e.g. "#2130837504", so resource entries in the
		// shared imageCache are kept apart from other keys.
		String key="#"+resId;
		if (imageCache.containsKey(key)) return imageCache.get(key);
		Drawable ret=null;
		try {
			Bitmap t1=BitmapFactory.decodeResource(getResources(), resId);
			ret=new BitmapDrawable(getResources(), t1);
			imageCache.put(key, ret);
			return ret;
		} catch (OutOfMemoryError e) { 
			// An out-of-memory failure returns null and stores nothing, so the next call tries the
			// decode again.
			System.gc();
			return null;
		} catch (Exception e) {A.error(e);}
		
		return ret;
	}
	
	private boolean doShelfBack() {
		boolean r=false;
		// The shelf counts as below root when a collection list is loaded or a search result is
		// shown; the method returns false at root so the caller can handle back itself.
		if (
			shelfCollections!=null || shelfIsSearchResult ||
			A.shelf_category==1 && shelfCollections!=null) {//the shelf is not in root
			
			//go back to the collection list
			if (shelfCollections!=null && shelfCollections.size()>0 && getShelfBooksVisible()==0) {
				A.shelf_sub_collection="";
				hideAllShelf();
				shelfCollectionLv.setVisibility(View.VISIBLE);
				r=true;
			}
			
			//return to the shelf root level
			else {
				hideAllShelf();
				A.shelf_category=0;
				updateShelf();
				r=true;
			}
			
		}
		return r;
	}
	
	private int getShelfBooksVisible() {
		// Style 2 shows books in the cover flow; every other style uses the list.
		return (A.shelfStyle==2?coverflow_base:shelfLv).getVisibility();
	}
	
	private void setShelfBooksVisible() {
		shelfLv.setVisibility(A.shelfStyle==2?View.GONE:View.VISIBLE);
		if (coverflow_base!=null) coverflow_base.setVisibility(A.shelfStyle==2?View.VISIBLE:View.GONE);
	}
	
	protected void hideAllShelf() {
		shelfCollectionLv.setVisibility(View.GONE);
		shelfLv.setVisibility(View.GONE);
		if (coverflow_base!=null) coverflow_base.setVisibility(View.GONE);
	}

	public void updateShelf() {
		if (main_shelf!=null) updateShelf(null);	
	}
	
	boolean shelf_inited;
	protected void updateShelf(String searchKey) {
		shelf_inited=true;
		hideAllShelf();
		shelfCollections=null;
		shelfBooks=null;
		
		switch (A.shelf_category) {
		case 1:
			shelfCollections=BookDb.getDistinctValues("favorite", false);
			// When no favorite collections exist but default favorites do, the collection list is
			// dropped so those books show directly.
			if (shelfCollections.size()==0) {
				shelfBooks=BookDb.getBooks("favorite", "default_fav",null, false);
				if (shelfBooks.size()>0) shelfCollections=null;
			}
			break;
		case 2:
			shelfCollections=BookDb.getDistinctValues("author", false);
			break;
		case 3:
			shelfCollections=BookDb.getDistinctValues("category", true);
			break;
	    case 4:
	    	shelfCollections=BookDb.getFolderValues();
	    	break;
		default:
			shelfBooks=BookDb.getAllBooks();
			break;
		}
			
		// A stored sub-collection reopens straight into its books; when it decodes to null, the
		// collection list stays visible.
		if (shelfCollections!=null && shelfCollections.size()>0) {
			show_shelf_collections();
			
			//only one or no shelf_sub_collection
			filter_shelf_collection(BookDb.decodeCollection(A.shelf_sub_collection));
		}
		
		else {
			// An empty list replaces null so the adapter and the filters below never see null.
			if (shelfBooks==null) shelfBooks=new ArrayList<BookInfo>();
			setShelfBooksVisible();
			showShelfBookList(searchKey);
		}
		
		setShelfTypeText();
	}

	private boolean shelfIsSearchResult = false;
	@SuppressLint("CommitPrefEdits")
	private void showShelfBookList(String searchKey) {
		shelfIsSearchResult=searchKey!=null;
		if (searchKey!=null) {
			listShelfBooks=new ArrayList<BookInfo>();
			if (shelfBooks!=null) for (BookInfo bi:shelfBooks) {
				if (bookHasKey(bi, searchKey, true)) listShelfBooks.add(bi);
			}
		} else {
			boolean all=A.filterAll || (A.filterEpub&&A.filterPdf&&A.filterMobi
					&&A.filterFb2&&A.filterChm&&A.filterUmd&&A.filterHtml
					&&A.filterTxt&&A.filterCbz);
			// With no type or read-state filter, listShelfBooks is the same list object as
			// shelfBooks, not a copy.
			if (all && A.readStateFilter<=0) listShelfBooks=shelfBooks;
			else {
				listShelfBooks=new ArrayList<BookInfo>();
				
				SharedPreferences psp=null, mp=null;
				if (A.readStateFilter>0) {
					psp = getSharedPreferences("positions10", Context.MODE_PRIVATE);
					mp = getSharedPreferences("state_filter", Context.MODE_PRIVATE);
				}
				
				for (BookInfo bi:shelfBooks) {
					boolean add=A.readStateFilter==0;

					if (A.readStateFilter>0) {
						int manual=getManualReadFilter(bi.filename, mp);
						// A nonzero manual state overrides the saved reading progress; -1 means
						// unread and 100 means finished.
						int progress=manual!=0?manual:getReadProgress(bi.filename, psp);
	
						switch (A.readStateFilter) {
						case 1: if (progress==-1) add=true; break; //unread
						case 2: if (progress!=-1 && progress<100) add=true; break;
						case 3: if (progress==100) add=true; break;
						}
					}
					
					// The type filter is applied only to books that passed the read-state filter;
					// types 10 and 11 both follow the cbz setting.
					if (add && !all) {
						int t=A.getFileType(bi.filename);
						add=t==0 && A.filterTxt||(t==2&&A.filterEpub)||(t==7&&A.filterPdf)
							||(t==8&&A.filterMobi)||(t==5&&A.filterFb2)||(t==6&&A.filterChm)
						||(t==4&&A.filterUmd)||(t==1&&A.filterHtml)
						||(t==10&&A.filterCbz) || (t==11&&A.filterCbz);
					}
					if (add) listShelfBooks.add(bi);
				}
			}
		}
		
		if (A.shelf_sort_by==4) sortBooksByRecentList(listShelfBooks);
		
		setShelfBooksAdapter();
	}
	
	private void sortBooksByRecentList(ArrayList<BookInfo> list) {
		if (list==null) return;
		
		ArrayList<String> hisList=A.getHistory();
		for (BookInfo b:list) {
			// Only books still marked -2 are looked up, so an index is computed once per BookInfo
			// and then reused on later sorts even if the history changes.
			if (b.recentId==-2) b.recentId=hisList.indexOf(b.filename);
		}
	
		try {
			Collections.sort(list, new Comparator<Object>() {
	            public int compare(Object object1, Object object2) {
	            	int g1=((BookInfo) object1).recentId, g2=((BookInfo) object2).recentId;
	                // recentId -1 means the book is not in the history; such books sort after all
	                // others and tie with each other, while history books sort by ascending index,
	                // so the most recent history entry comes first.
	                return g1==-1&&g2==-1 ? 0 : g1==-1||(g2!=-1&&g1>g2) ? 1 : -1;
	            }
	        });
			
		} catch (Exception e) {A.error(e);}
	}
	
	private boolean bookHasKey(BookInfo bi, String key, boolean includeDescription) {
		String k=key.toLowerCase();
		return bi.book.toLowerCase().indexOf(k)!=-1 || bi.author.toLowerCase().indexOf(k)!=-1
				||com.dalvorio.books.T.getOnlyFilename(bi.filename).toLowerCase().indexOf(k)!=-1
				|| includeDescription && k.length()>1 && bi.description.toLowerCase().indexOf(k)!=-1;
	}
	
	protected void show_shelf_collections() {
		try {
			shelfCollectionLv.setVisibility(View.VISIBLE);
			shelfCollectionLv.setAdapter(new ShelfBookCollectionAdapter());
			shelfCollectionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BookCollection bc=shelfCollections.get(position);
					A.shelf_sub_collection=BookDb.encodeCollection(bc);
					A.readStateFilter=0; //reset the read state filter
					
					filter_shelf_collection(bc);
					setShelfTypeText();
				}
			});
		} catch (Exception e) {A.error(e);}
		
	}

	private void filter_shelf_collection(BookCollection bc) {
		if (bc==null) return;

		if (A.shelf_category==4) shelfBooks=BookDb.getFolderBooks(bc.fieldValue);
		else shelfBooks=BookDb.getBooks(bc.fieldName,bc.fieldValue,null, bc.multiType);

		if (bc.fieldName.equals("category")) try {
			Collections.sort(shelfBooks, new Comparator<Object>() {
				public int compare(Object object1, Object object2) {
					float or1=PrefEditBook.getSeriesIndex((((BookInfo) object1).category));
					float or2=PrefEditBook.getSeriesIndex((((BookInfo) object2).category));
					
					int ret;
					// Books whose series index is equal, or is -1 on both, fall back to the chosen
					// shelf sort field; otherwise the lower series index comes first.
					if (or1==-1 && or2==-1 || or1==or2) {
						BookInfo b1=(BookInfo)object1, b2=(BookInfo)object2;
						switch(A.shelf_sort_by) {
						case 1:ret=b1.author.compareToIgnoreCase(b2.author);break;
						case 2:ret=b1.addTime.compareToIgnoreCase(b2.addTime);break;
						case 3:ret=b1.filename.compareToIgnoreCase(b2.filename);break;
						default:ret=b1.book.compareToIgnoreCase(b2.book);break;
						}
						
					} else ret=or1>or2?1:-1;
					return ret;
				}
			});
		} catch (Exception e) {A.error(e);}
		
		shelfCollectionLv.setVisibility(View.GONE);
		setShelfBooksVisible();
		showShelfBookList(null);
	}

	public MultiSelectAdapter getShellBooksAdapter() {
		Adapter a=A.shelfStyle==2? getAdapter(coverflow):getAdapter(shelfLv);
		return a==null?null:(MultiSelectAdapter)a;
	}

	public boolean allowRecordShelfLastIteme;
	private int shelfColumn=1;
	private HashMap<String,Integer> measuredCoverCount=new HashMap<String, Integer>();		
	@SuppressLint("NewApi")
	public void setShelfBooksAdapter() {
		if (A.shelfStyle!=2 ) {
			allowRecordShelfLastIteme=false;
			shelfLv.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					allowRecordShelfLastIteme=true;
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The stored position is counted in books, not rows, e.g. row 5 with 3 columns
					// stores 15, so it survives a change in the column count.
					if (allowRecordShelfLastIteme) A.shelf_last_item=shelfColumn*firstVisibleItem;
					
					if (A.shelfStyle==1 && getAdapter(shelfLv)!=null) {
						int last=firstVisibleItem+visibleItemCount;
						// The floating button is hidden only when the last row is on screen and
						// the button covers it.
						boolean lastItemCovered=last==shelfLv.getAdapter().getCount() && lastItemCoveredByFab();
						forceFavVisible(!lastItemCovered);
					}
				}
			});
			
			showFavButton();
			measuredCoverCount.clear();

			shelfLv.setAdapter(new ShelfBookListAdapter());
			shelfLv.setFastScrollEnabled(listShelfBooks.size()>50);
			
			setShelfLvSelection();
			
			if (Build.VERSION.SDK_INT>=11) try {
				shelfLv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						if (shelfLv.getAdapter()==null) return;
						ShelfBookListAdapter shelfAdapter=(ShelfBookListAdapter)shelfLv.getAdapter();
						// The adapter is rebuilt only when a layout change alters the column
						// count, and only after that count was first set up.
						if (!shelfAdapter.columnInited) return;
						
						int c=shelfColumn;
						shelfAdapter.initColumnCount();
						if (c!=shelfColumn) {
							setShelfBooksAdapter();
							A.log("update sheft layout: shelfLv.addOnLayoutChangeListener()");
						}
					}
				});
			} catch (Throwable e) {A.error(e);}
		}
		
		else {
			show_coverflow();
		}
	}
	
	private void setShelfLvSelection() {
		// Selection is posted to a Handler so it runs after the new adapter has been attached; the
		// index is checked against the count because the list may have shrunk.
		new Handler(){public void handleMessage(Message msg) {
			if (getAdapter(shelfLv)==null || A.shelfStyle==2 || A.shelf_last_item==-1) return;
			int i=A.shelf_last_item/shelfColumn;
			if (i<shelfLv.getAdapter().getCount()) shelfLv.setSelection(i);
		}}.sendEmptyMessage(0);
	}
	
	private void setShelfTypeText() {
		String text="";
		subTitle.setVisibility(View.GONE);
		
		switch (A.shelf_category) {
		case 1: 
			text=getString(R.string.shelf_favorites); 
			BookCollection c1=BookDb.decodeCollection(A.shelf_sub_collection);
			if (c1!=null) {
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(c1.fieldValue);
			}
			break;
		case 2: text=getString(R.string.shelf_authors); break;
		case 3: text=getString(R.string.shelf_tags); break;
	    case 4: 
	    	text=A.getStringArrayItem(R.array.shelf_sort_by, 3);
	    	BookCollection c2=BookDb.decodeCollection(A.shelf_sub_collection);
			if (c2!=null) {
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(c2.fieldValue);
			}
	    	break;
	    default: text=getString(R.string.shelf_all); break;
		}
		filterTitle.setText(text);
	}
	
	//drag ========
	View dragView;
	int dragPosition=-1, targetPosition=-1, dragStart=-1, dragAnimate1=-1, dragAnimate2;
	
	@SuppressLint("ClickableViewAccessibility")
	void dragTouchEvent(final DragListView lv) {
		lv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touches pass through unless a drag was started elsewhere by setting dragView.
				if (dragView==null) return false;
				
				switch (event.getAction()) {
				case (MotionEvent.ACTION_DOWN):
					break;
	
				case (MotionEvent.ACTION_MOVE):
					if (dragView!=null) {
						// Paging is disabled during a drag so horizontal moves do not switch
						// pages.
						mainPager.disabled=true;

						if (lv.cover==null) {
							lv.setCover(dragView);
							int[] l1 = new int[2];
							int[] l2 = new int[2];
							dragView.getLocationOnScreen(l1);
							lv.getLocationOnScreen(l2);
							// The offsets store where the finger sits inside the dragged item, so
							// the floating cover follows the finger without jumping.
							lv.offX=event.getX()-(l1[0]-l2[0]);
							lv.offY=event.getY()-(l1[1]-l2[1]);

							dragView.setVisibility(View.INVISIBLE);
							dragView.setBackgroundResource(R.drawable.my_blue_selector);
						} else {
							View target=getDragTarget(lv, event);
							if (target!=null) targetPosition=(Integer)target.getTag();
							if (targetPosition!=-1) dragView.setVisibility(View.VISIBLE);
							
							updateBookOrder(lv, false);
						}	
						
						lv.x = event.getX();
		                lv.y = event.getY();
		                
		                lv.postInvalidate();
						
						return true;
					}
					break;
	
				case(MotionEvent.ACTION_UP):
					if (dragView!=null) {
						mainPager.disabled=false;
						dragAnimate1=dragAnimate2=-1;
						lv.setCover(null);
						
						dragView.setVisibility(View.VISIBLE);
						// When the drop leaves the order unchanged, the adapter is still refreshed
						// to redraw the item that was hidden during the drag.
						if (!updateBookOrder(lv, true)) getShellBooksAdapter().notifyDataSetChanged();
						dragView=null;
						dragPosition=dragStart=targetPosition=-1;

						return true;
					}
					break;
				}
				
				return false;
			}
		});
	}
}
