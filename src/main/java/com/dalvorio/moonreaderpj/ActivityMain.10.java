package com.dalvorio.moonreaderpj;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.BookDb.BookCollection;
import com.dalvorio.books.BookDb.BookInfo;
import com.dalvorio.components.MyDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		View.OnClickListener {
	MyDialog.Builder sd_grant_dlg;

	private int folderFileCount = -1;

	private boolean stopFileOperation;

	public ListView fileLv;
	public ListView recentLv;

	boolean dash_inited = false;
	private int recentColumn = 1;

	private HashMap<String, Integer> measuredCoverCount = new HashMap<String, Integer>();
	private int getMeasuredCoverCount(String id) {
		if (measuredCoverCount.containsKey(id))
			return measuredCoverCount.get(id);
		else
			return 0;		
	}

	public String trimDescription(String description) {
		return description.trim().replace("\n", "  ").replace("   "," ").replace("   "," ");
	}

	public ArrayList<BookInfo> listShelfBooks;
	ArrayList<String> newBookList;
	
	protected void addBatchBooksToShelf(ArrayList<String> files, final String fav) {
		// Walks backwards so that removing a missing path does not shift the indexes still to be
		// visited. The caller's list is changed in place, so newBookList loses entries whose files
		// are gone.
		for (int i=files.size()-1; i>=0; i--){
			if (!com.dalvorio.books.T.isFile(files.get(i)))
				files.remove(i);
		}
		if (files.size()==0) return;
		
		showCancelableProgressDialog(getString(R.string.import_ebooks2), files.get(0), true);
		new Thread() {
			@Override
			public void run() {

				ArrayList<String> bookFiles = new ArrayList<String> ();
				for (String filename:files) {
					if (A.isReadableFile(filename))
						bookFiles.add(filename);
				}
					
			int count = 0;
			PrefNewEBookList.bookNames = new ArrayList<String>();
			PrefNewEBookList.bookFiles = new ArrayList<String>();
			
			// Inserts are batched inside a transaction. Every branch that leaves the loop after
			// this point must end the transaction, as the stop branch does.
			BookDb.beginTransition();
			for (int i = 0; i < bookFiles.size(); i++) {
				// Returning here leaves the transaction begun above open and sends no message 4,
				// so the new-book list is never shown.
				if (isFinishing()) return;
				// stopFileOperation is set from outside this thread. The transaction is closed
				// first, then whatever was added so far is still reported through message 4.
				if (stopFileOperation) {
					BookDb.endTransition();
					if (PrefNewEBookList.bookFiles.size()>0)
						fileHandler.sendEmptyMessage(4);
					return; 
				}
				try {
					String filename = bookFiles.get(i);
					// Drops any progress update not yet handled, so the progress dialog only shows
					// the newest file instead of a queue of stale ones.
					fileHandler.removeMessages(0);
					fileHandler.sendMessage(fileHandler.obtainMessage(0, "[" + (i + 1) + "/" + bookFiles.size() + "] " + filename));
					BookInfo bi = BookDb.getBook(filename);
					if (bi != null) {
						// An existing book only counts as a change when its favorite differs.
						// Re-importing a book already on the same shelf is not counted, but it is
						// still listed below.
						if (!bi.favorite.equals(fav)) {
							count++;
							bi.favorite = fav;
							BookDb.insertBook(bi);
						}
					} else {
						bi = BookDb.createBookInfoFromFile(fav, filename, true);
						if (bi != null) count++;
					}
					
					// Commits every fifth counted change, so a crash or stop loses at most a few
					// inserts. For example, counts 5, 10 and 15 each commit and reopen. When a
					// file is not counted, count stays the same, so a count still sitting on a
					// multiple of 5 commits again.
					if (count > 0 && count % 5 == 0) {
						BookDb.endTransition();
						BookDb.beginTransition();
					}
					
					if (bi != null) {
						PrefNewEBookList.bookNames.add(bi.book);
						PrefNewEBookList.bookFiles.add(bi.filename);
					}
					
					// The widget is refreshed only when a favorite group is given, because shelf
					// contents shown there may change.
					if (!com.dalvorio.books.T.isNull(fav))
					A.updateWidget(ActivityMain.this, false);
				} catch (OutOfMemoryError oex) {
					A.error(oex);
					System.gc();
				} catch (Exception e) {
					A.log("**ERROR BOOK***(2) " + i + " " + bookFiles.get(i));
					A.error(e);
				}
			}
				
			BookDb.endTransition();
			
			if (PrefNewEBookList.bookFiles.size()>0)
				fileHandler.sendEmptyMessage(4);
			
			}
		}.start();
	}
	
	private void removeBooksFromShelf(final ArrayList<BookInfo> books) {
		if (books.size()==0) return;

		LinearLayout lay = new LinearLayout(this);
		lay.setPadding(A.d(8.0f), A.d(16.0f), A.d(16.0f), A.d(16.0f));
		final CheckBox cb = new CheckBox(this);
		lay.addView(cb);
		cb.setText(A.getStringArrayItem(R.array.file_related, 6));

		// shelf_category 1 means the favorites view. There, removal only clears the favorite,
		// while other views delete the database record and thumbnail.
		String s3 = (A.shelf_category==1)? getString(R.string.remove_frome_favorites):A.getStringArrayItem(R.array.shelf_popup, 2);
		new MyDialog.Builder(this)
				.setTitle(s3)
				.setView(lay)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (BookInfo bi:books) {
							if (A.shelf_category==1) {
								bi.favorite = "";
								BookDb.insertBook(bi);
							} else {
								com.dalvorio.books.T.deleteFile(bi.thumbFile);
								BookDb.deleteBook(bi.filename);
							}
							listShelfBooks.remove(bi);
							if (cb.isChecked()) {
								// Clearing the cached count makes the file list of the current
								// folder recount, since a file in it is about to be deleted.
								if (A.files_type==0 && com.dalvorio.books.T.getFilePath(bi.filename).equals(A.lastPath))
									folderFileCount = -1;
								deleteSingeBook(bi.filename);
							}
						}
						show_select_state(false);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	private void removeBooksFromHistory(final ArrayList<String> files) {
		// The first history entry is dropped when it is not an absolute path, so it is never
		// passed to deleteHistory or file deletion.
		if (files.size()>0 && !files.get(0).startsWith("/"))
			files.remove(0);
		if (files.size()==0) return;
		
		LinearLayout lay = new LinearLayout(this);
		lay.setPadding(A.d(8.0f), A.d(16.0f), A.d(16.0f), A.d(16.0f));
		final CheckBox cb = new CheckBox(this);
		lay.addView(cb);
		cb.setText(A.getStringArrayItem(R.array.file_related, 6));
		
		new MyDialog.Builder(this)
				.setTitle(A.getStringArrayItem(R.array.shelf_read_history, 0))
				.setView(lay)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (String filename:files) {
							A.deleteHistory(filename);
							if (cb.isChecked()) {
								if (A.files_type==0 && com.dalvorio.books.T.getFilePath(filename).equals(A.lastPath))
									folderFileCount = -1;
								deleteSingeBook(filename);
								// A non-null sd_grant_dlg after a delete stops the loop, so the
								// rest of the files are not deleted or removed from history in
								// this pass.
								if (sd_grant_dlg!=null) break;
							}
						}
						show_select_state(false);
						updateRecentList(true);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	ArrayList<BookCollection> shelfCollections;
	public ArrayList<BookInfo> shelfBooks;
	private void showMyShelf(boolean forceRefresh) {
		if (A.firstTimeShowShelf) {
			doShelfImport();
		}
		
		// The shelf is rebuilt when forced, when flagged by another screen, or when it was never
		// built. Otherwise only the sort-by-recent case below is patched in place.
		if (forceRefresh || A.shelfForceUpdate || getShellBooksAdapter()==null || 
				(shelfCollections==null && shelfBooks==null)){
			updateShelf();
			A.shelfForceUpdate = false;
		} else {
			// When sorting by recent (4), the last opened book is moved to the top without a full
			// reload. recentId 0 marks it as already first.
			if (A.shelf_sort_by==4) {
				boolean modified = false;
				for (BookInfo book:listShelfBooks) {
					if (book.filename.equals(A.lastFile)) {
						if (book.recentId!=0) {
							book.recentId = 0;
							// Changing the list during the for-each is only safe because of the
							// break right after it; without the break the iterator would throw
							// ConcurrentModificationException.
							listShelfBooks.remove(book);
							listShelfBooks.add(0, book);
							modified = true;
						}
						break;
					}
				}
				if (modified) getShellBooksAdapter().notifyDataSetChanged();
			}
		}
	}

	public void doShelfImport() {
		//draw import options layout
		final LinearLayout ll = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.shelf_import, null);
		final EditText et = (EditText) ll.findViewById(R.id.path);
		et.setText(A.scanPath);
		et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new PrefFolderSelector(ActivityMain.this, getString(R.string.import_ebooks),
						et.getText().toString(), new PrefFolderSelector.OnGetFolder() {
					public void onGetFolder(String folder) {
						// Choosing the root folder is replaced by the default book folder.
						if (folder.equals("/")) folder = A.default_book_folder;
						A.scanPath = folder;
						et.setText(folder);
					}
				}).show();
			}
		});
		
		((CheckBox)ll.findViewById(R.id.umd)).setChecked(A.importUmd);
		((CheckBox)ll.findViewById(R.id.epub)).setChecked(A.importEpub);
		((CheckBox)ll.findViewById(R.id.fb2)).setChecked(A.importFb2);
		((CheckBox)ll.findViewById(R.id.chm)).setChecked(A.importChm);
		((CheckBox)ll.findViewById(R.id.html)).setChecked(A.importHtml);
		((CheckBox)ll.findViewById(R.id.txt)).setChecked(A.importTxt);
		((CheckBox)ll.findViewById(R.id.pdf)).setChecked(A.importPdf);
		((CheckBox)ll.findViewById(R.id.mobi)).setChecked(A.importMobi);
		((CheckBox)ll.findViewById(R.id.cbz)).setChecked(A.importCbz);
		((TextView)ll.findViewById(R.id.sizeTv)).setText(getString(R.string.file_size) + " > ");
		((EditText)ll.findViewById(R.id.sizeEt)).setText("" + A.importFileSize);
		
		//more layout
		final View moreLay = ll.findViewById(R.id.moreLay);
		moreLay.setVisibility(View.GONE);
		ll.findViewById(R.id.moreIcon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (moreLay.getVisibility()==View.VISIBLE)
					moreLay.setVisibility(View.GONE);
				else {
					moreLay.setVisibility(View.VISIBLE);
					Animation a = new AlphaAnimation(0.1f, 1.0f);
					a.setDuration(500);
					moreLay.startAnimation(a);
				}
			}
		});
		
		//favorite checkbox
		final CheckBox cb = (CheckBox)ll.findViewById(R.id.favCb);
		final EditText edit = (EditText)ll.findViewById(R.id.favEt); 
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked)
					edit.setText("");
			}				
		});
		
		//favorite icon
		ll.findViewById(R.id.favIb).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PrefEditBook.selectFavoriteName(ActivityMain.this, edit, cb);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(R.string.import_ebooks2) 
		.setView(ll)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				A.scanPath = et.getText().toString();
				A.importEpub = ((CheckBox)ll.findViewById(R.id.epub)).isChecked();
				A.importFb2 = ((CheckBox)ll.findViewById(R.id.fb2)).isChecked();
				A.importChm = ((CheckBox)ll.findViewById(R.id.chm)).isChecked();
				A.importMobi = ((CheckBox)ll.findViewById(R.id.mobi)).isChecked();
				A.importCbz = ((CheckBox)ll.findViewById(R.id.cbz)).isChecked();
				A.importUmd = ((CheckBox)ll.findViewById(R.id.umd)).isChecked();
				A.importHtml = ((CheckBox)ll.findViewById(R.id.html)).isChecked();
				A.importTxt = ((CheckBox)ll.findViewById(R.id.txt)).isChecked();
				A.importPdf = ((CheckBox)ll.findViewById(R.id.pdf)).isChecked();
				// A size field that does not parse leaves the previous importFileSize in place.
				try {A.importFileSize = Integer.valueOf(((EditText)ll.findViewById(R.id.sizeEt)).getText().toString());} catch (Exception e) {A.error(e);}
				
				A.scanFav = "";
				if (cb.isChecked()) {
					A.scanFav = edit.getText().toString();
					// A checked favorite box with an empty name falls back to the "default_fav"
					// group.
					if (A.scanFav.equals("")) A.scanFav = "default_fav";
				}
				// Paths of length 0 or 1, such as "" or "/", are not scanned.
				if (A.scanPath.length()>1)
					scanForNewBooks(A.scanPath);
				A.firstTimeShowShelf = false;
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveScanFailedBook(A.failedScanBook);
				A.failedScanBook = "";
				A.SaveOptions(ActivityMain.this);
				A.firstTimeShowShelf = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				A.failedScanBook = "";
				A.firstTimeShowShelf = false;
			}
		}).show();
	}

	public void importSingleBook(final String filename, final boolean addToFav) {
		if (!filename.startsWith("/")) return;
		if (com.dalvorio.books.T.isFolder(filename)) return;
		if (!A.isReadableFile(filename)) return;
		// Paths containing "?" skip the file-exists check, so names with a query-like suffix still
		// get through.
		if (filename.indexOf("?")==-1 && !com.dalvorio.books.T.isFile(filename)) return;
		
		BookInfo lastEditBook = BookDb.getBook(filename);
		if (lastEditBook == null) {
			// When an existing book has no favorite, addToFav only sets "default_fav" on the
			// in-memory copy, and saving it is left to the edit dialog.
			lastEditBook = BookDb.createBookInfoFromFile(addToFav?"default_fav":"", filename, false);
		} else if (addToFav && lastEditBook.favorite.equals(""))
			lastEditBook.favorite = "default_fav"; 
			
		if (lastEditBook != null) {
			new PrefEditBook(this, new PrefEditBook.OnBookEdited() {
						public void onSaveBookInfo() {
							show_select_state(false);
							if (A.lastTab==0)
								myNotifyDataSetChanged(recentLv);
							if (A.lastTab==3)
								myNotifyDataSetChanged(fileLv);
							// Any tab other than the shelf gets a forced shelf update for the next
							// time the shelf is shown.
							if (A.lastTab==2)
								myNotifyDataSetChanged(getShellBooksAdapter());
							else 
								A.shelfForceUpdate = true;
						}
					}, !addToFav, lastEditBook).show();
		}
	}
	
	public void askShelfImport() {		
		new MyDialog.Builder(this)
        .setMessage(getString(R.string.restore_failed_function, "\""+getString(R.string.import_ebooks2)+"\"")) 
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	scanForNewBooks(A.scanPath);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	saveScanFailedBook(A.failedScanBook);
            	A.failedScanBook = "";
            }
        }).setCancelable(false)
        .show();
	}

	public void autoImportNewBooksHandler(boolean forceCheck) {
		if (!A.firstTimeShowShelf && A.auto_import) {
			// Automatic scans run at most once a minute unless forceCheck is set.
			if (forceCheck || System.currentTimeMillis()-A.auto_import_time>=60000L ) {
				Thread thread = new Thread() {
					public void run() {
						// newBookList is replaced on each scan, and importNewBooks later reads it
						// from the UI thread after message 902.
						newBookList = new ArrayList<String>();
						try {
							for (String folder:A.getAutoImportFolders())
								auto_import_task(folder);
						} catch (Throwable e) {
							A.error(e);
						}
						
						if (newBookList.size()>0) 
							handler.sendEmptyMessage(902);
						// The timestamp is written after the scan, so a file modified during the
						// scan may be left out of the next one.
						A.auto_import_time = System.currentTimeMillis();
					}
					
					private void auto_import_task(String folder) {
						ArrayList<String> all = null;
						long t = SystemClock.elapsedRealtime();
						try {
							all = com.dalvorio.books.T.getFolderFileList(folder, true, true, false, false);
						} catch (Throwable e) {
							A.error(e);
						}
						if (all!=null) {
							A.log("*scanFolderForNewBooks(1), total: "+all.size()+", time: "+(SystemClock.elapsedRealtime()-t)+"   folder: "+folder);
							for (String filename:all) {
								String ext = com.dalvorio.books.T.getFileExt(filename);
								// Skips files whose extension is not turned on in the import
								// options. ".fb2.zip" and ".html" are matched on the full name
								// because getFileExt would return ".zip" or a different extension
								// for them.
								if (! ( (A.importEpub && ext.equals(".epub")) || 
								(A.importFb2 && (ext.equals(".fb2") || filename.endsWith(".fb2.zip")) ) || 
								(A.importChm && ext.equals(".chm")) || 
								(A.importMobi && ext.equals(".mobi")) ||
								(A.importCbz && ext.equals(".cbz")) || 
								(A.importCbz && ext.equals(".cbr")) ||
								(A.importUmd && ext.equals(".umd")) ||
								(A.importPdf && ext.equals(".pdf")) ||
								(A.importHtml && (ext.equals(".htm") || filename.endsWith(".html"))) ||
								(A.importTxt && (ext.equals(".txt"))) ) )
									continue;
								File file = new File(filename);
								// importFileSize is in KB. For example, 100 skips files of 102400
								// bytes or less. Files not changed since the last scan,
								// duplicates, and PDFs already in the database are also skipped.
								if ( (A.importFileSize>0 && new File(filename).length()<=A.importFileSize*1024) || 
										newBookList.indexOf(filename)!=-1 || file.lastModified()<=A.auto_import_time ||
										(ext.equals(".pdf") && BookDb.getBook(filename)!=null))
									continue;
								newBookList.add(filename);
								A.log("add:"+filename);
							}				
							
							A.log("*scanFolderForNewBooks(2), new: "+newBookList.size()+", time: "+(SystemClock.elapsedRealtime()-t));
						}
					}
				};
				
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}			
		}
	}
	
	private void importNewBooks() {
		if (newBookList==null || newBookList.size()==0) return;
		addBatchBooksToShelf(newBookList,"");
	}

	public void showRecentList(boolean forceRefresh) {
		// The tag set below marks a list that is already set up, so later calls only refresh the
		// data.
		if (!forceRefresh && recentLv.getAdapter()!=null && recentLv.getTag()!=null) {
			updateRecentList(false);
			return;
		}

		dash_inited = true;
		// Scroll position recording is turned off until the saved selection has been restored, so
		// the scroll events fired during setup do not overwrite recent_last_item.
		allowRecordRecentLastItem = false;

		recentLv.setTag(1); // a non-null tag marks the list as set up
		measuredCoverCount.clear();
		recentLv.setAdapter(new RecentListAdapter());
		
		recentLv.setFastScrollEnabled(A.getHistory().size() > 50);
		recentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
			    
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {					
				if (allowRecordRecentLastItem) {
					// recent_last_item is stored as an item index across all columns. For example,
					// row 4 with 2 columns stores 8, and the restore below divides it back by
					// recentColumn.
					A.recent_last_item = recentColumn * firstVisibleItem;
				}
			}
		});

		setRecentListViewSelection();
	}
	
	protected void updateRecentList(boolean forceRefresh){
		if (recentLv==null) return;
		if (recentLv.getAdapter()!=null) {
			RecentListAdapter a = (RecentListAdapter)recentLv.getAdapter();
			if (a.createList() || forceRefresh)
				myNotifyDataSetChanged(recentLv);
		} else {
			recentLv.setAdapter(new RecentListAdapter());
		}
	}

	private boolean allowRecordRecentLastItem = false;
	private void setRecentListViewSelection() {
		// The selection is posted to the main looper so it runs after the adapter has been
		// attached. Recording is turned back on through one more post, after the scroll events
		// caused by setSelection.
		new Handler() {			
			public void handleMessage(Message msg) {		
				if (getAdapter(recentLv) != null) {
					if (A.recent_last_item!=-1 && A.recent_last_item<recentLv.getAdapter().getCount()) {
						recentLv.setSelection(A.recent_last_item/recentColumn);
					}

					new Handler(){
						public void handleMessage(Message msg) {
							allowRecordRecentLastItem = true;
						}
					}.sendEmptyMessage(0);
				}
			}
		}.sendEmptyMessage(0);
	}
	
	/**
	 * Large tablets get 3 columns in landscape and 2 in portrait. All other devices get 2 in
	 * landscape and 1 in portrait.
	 */
	private int getListColumn(){
		int count = 1;
		boolean isLand = A.isLandscape();
		if (A.isLargeTablet)
			count = isLand?3:2;
		else if (A.isTablet)
			count = isLand?2:1;
		else 
			count = isLand?2:1;
		
		return count;
	}
	
	private String recent_searcy_key;
	private void do_recent_search(String key) {
		recent_searcy_key = key;
		if (getAdapter(recentLv)!=null) {
			((RecentListAdapter)getAdapter(recentLv)).createList();
			((RecentListAdapter)getAdapter(recentLv)).notifyDataSetChanged();
		}
	}
}
