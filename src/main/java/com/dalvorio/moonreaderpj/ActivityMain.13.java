package com.dalvorio.moonreaderpj;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.CoverFlow;
import com.dalvorio.components.DropboxTask;
import com.dalvorio.components.GdriveTask;
import com.dalvorio.components.MrAd;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyViewPager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	
	public View main_shelf;
	CoverFlow coverflow;
	View coverflow_base;
	TextView coverflow_title;
	TextView coverflow_detail;
	public ArrayList<BookDb.BookInfo> listShelfBooks;
	
	public ListView fileLv;
	boolean isSelectedState;
	public ArrayList<String> selectedFiles;
	public HashMap<String, Integer> folderSelections = new HashMap<>();
	
	ActionBar actionbar;
	public View main_statistics;
	ListView statisticsLv;
	ListView annotBookLv;
	private String annotLastBookName;
	ImageView dot1, dot2, dot3;
	MyViewPager statisticsPager;
	
	private ProgressDialog progressDlg;
	private boolean stopFileOperation;

	View.OnClickListener onOverflowClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			doOverflowClick(view);
		}
	};
	
	public abstract class ShelfBookAdapter extends MultiSelectAdapter {
		public abstract int getFirstSelected();

		public abstract ArrayList<BookDb.BookInfo> getSelectedBooks();
	}

	private void initStatisticsLv() {
		statisticsLv.setDividerHeight(0);
		statisticsLv.setFastScrollEnabled(true);
		statisticsLv.setAdapter(new StatisticsBooksAdapter());
		statisticsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(A.getHistory().get(position));
			}
		});
		
		statisticsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final ArrayList<String> list = ((StatisticsBooksAdapter)statisticsLv.getAdapter()).list;
				new MyDialog.Builder(ActivityMain.this)
				.setItems(R.array.one_file_bookmark, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openFile(list.get(position));
							break;
						case 1:
							BookDb.deleteStatistics(list.get(position));
							A.getHistory().remove(list.get(position));
							A.saveHistory();
							((StatisticsBooksAdapter)statisticsLv.getAdapter()).createList();
							myNotifyDataSetChanged(statisticsLv);
							break;
						case 2:
							// remove the statistics of every book in the list
							new MyDialog.Builder(ActivityMain.this).setMessage(A.getStringArrayItem(R.array.one_file_bookmark, 2)+"?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									  // Iterates the adapter's current list, so only the entries
									  // shown are cleared, not the whole history; the history is
									  // saved once after the loop.
									  for (String filename: list) {
										  BookDb.deleteStatistics(filename);
										  A.getHistory().remove(filename);
									  }
									A.saveHistory();
									((StatisticsBooksAdapter)statisticsLv.getAdapter()).createList();
									myNotifyDataSetChanged(statisticsLv);									
								}
							}).setNegativeButton(android.R.string.no, null).show();
							break;
						}
					}
				}).show();

				return true;
			}
		});		
	}
	
	private void updateStatisticsLayNightColor(final ViewGroup lay) {
		if (lay==null || !A.mainNightTheme) return;
		if (lay.findViewById(R.id.statisticsLvBase)!=null)
		  lay.findViewById(R.id.statisticsLvBase).setBackgroundColor(getToolBarColor());
		if (lay.findViewById(R.id.statisticsLvLay)!=null)
		  lay.findViewById(R.id.statisticsLvLay).setBackgroundColor(getResources().getColor(R.color.material_grey_600));
		if (lay.findViewById(R.id.statisticsInfoLay)!=null)
		  lay.findViewById(R.id.statisticsInfoLay).setBackgroundColor(getResources().getColor(R.color.material_grey_600));
	}	
	
	private void updateStatisticsCardNightColors(ViewGroup vg) {
		if (A.mainNightTheme) {
			int color = getResources().getColor(R.color.material_grey_700);
			int fcolor = getResources().getColor(R.color.material_grey_200);
			// Walks the view tree recursively; cards get the dark background and their children
			// are processed too, text views get the light text color.
			for (int i=0; i<vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof CardView) {
					((CardView)v).setCardBackgroundColor(color);
					updateStatisticsCardNightColors((ViewGroup)v);
				} else if (v instanceof TextView) {
					((TextView)v).setTextColor(fcolor);
				} else if (v instanceof ViewGroup) {
					updateStatisticsCardNightColors((ViewGroup)v);
				}
			}
		}
	}
	
	/**
	 * Dot views and their click handler are set up once, on the first call; each dot's tag holds
	 * its page index 0 to 2.
	 */
	private void setStatisticsPageIndicator(int page) {
		if (dot1==null) {
		  dot1 = (ImageView) main_statistics.findViewById(R.id.dot1);		
		  dot2 = (ImageView) main_statistics.findViewById(R.id.dot2);	
		  dot3 = (ImageView) main_statistics.findViewById(R.id.dot3);			
	      
	      View.OnClickListener dotClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				A.lastStatisticsPage = pos;
				statisticsPager.setCurrentItem(A.lastStatisticsPage);
				setStatisticsPageIndicator(pos);
			}
		  };
		  
		  dot1.setTag(0);
		  dot2.setTag(1);
		  dot3.setTag(2);
		  dot1.setOnClickListener(dotClick);
		  dot2.setOnClickListener(dotClick);
		  dot3.setOnClickListener(dotClick);
		}
		
		dot1.setImageResource((page==0)?R.drawable.indicator1:R.drawable.indicator2);
		dot2.setImageResource((page==1)?R.drawable.indicator1:R.drawable.indicator2);
		dot3.setImageResource((page==2)?R.drawable.indicator1:R.drawable.indicator2);
		// The favorite button is forced visible on every statistics page except the first.
		forceFavVisible(page!=0);
		setStatisticsTabTitle();
	}
	
	private void setStatisticsTabTitle() {
		if (A.lastTab == 4) {
			if (A.lastStatisticsPage == 0) {
				// On the bookmark page the title shows the book name only while the per-book
				// annotation list is hidden.
				if (annotBookLv == null || annotBookLv.getVisibility()==View.VISIBLE)
				  actionbar.setTitle(getString(R.string.bookmark));
				else
				  actionbar.setTitle(annotLastBookName);
			}
			if (A.lastStatisticsPage == 2) actionbar.setTitle(R.string.date_read_history);
			if (A.lastStatisticsPage == 1) actionbar.setTitle(R.string.read_statistics);
		}
	}
	
	/**
	 * Resets both cancel flags before showing, so a cancel from an earlier dialog does not stop
	 * the new operation; returns null if the dialog could not be shown.
	 */
	public ProgressDialog showCancelableProgressDialog(String title, String msg, boolean cancelable) {
		ProgressDialog dlg = null;
		try {
			com.dalvorio.books.T.scanCanceled = false;
			stopFileOperation = false;
			progressDlg = new ProgressDialog(this);
			progressDlg.setTitle(title);
			progressDlg.setMessage(msg);
			progressDlg.setCancelable(cancelable);
			// Back-press cancel and the cancel button set the same flags; the running operation
			// polls them and stops on its own.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					com.dalvorio.books.T.scanCanceled = true;
					stopFileOperation = true;
				}
			});

			progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							com.dalvorio.books.T.scanCanceled = true;
							stopFileOperation = true;
						}
					});

			progressDlg.show();
			dlg = progressDlg;
		} catch (Exception e) {
			A.error(e);
		}

		return dlg;
	}

	private void dismissProgressDialog() {
		try {
			if (progressDlg != null)
				progressDlg.dismiss();
		} catch (Exception e) {
			A.error(e);
		}
	}

	private boolean showAdsOnExit() {
		return MrAd.showFullAdMobOnExit(true);
	}
	
	boolean isLocal() {
		return A.files_from == 0;
	}
	
	boolean isDropbox() {
		return A.files_from == 2;
	}
	
	boolean isGdrive() {
		return A.files_from == 4;
	}
	
	boolean isFilesTypeSearch() {
		// File types 1, 3 and 5 are search result lists.
		return A.files_type == 1 || A.files_type == 3 || A.files_type == 5;
	}
	
	public void updateFilesCloudIndicator(boolean forceRefresh, int toTarget) {
		// With no network, any cloud target is refused and both source and type are reset to local
		// before the alert is shown.
		if (toTarget != 0 && !com.dalvorio.books.T.isNetworkConnecting(this)) {
			// no network: fall back to the local file list
			if (forceRefresh || A.files_from != 0)
				showFileList(A.lastPath);
			A.files_from = 0;
			A.files_type = 0;
			com.dalvorio.books.T.showAlertText(this, getString(R.string.no_network));
		} else if (toTarget == 0) {
			// The list is reloaded only when forced or when switching away from a cloud source;
			// A.files_from is reset afterwards so the check sees the old value.
			if (forceRefresh || A.files_from != 0)
				showFileList(A.lastPath);
			A.files_from = 0;
			setPathText();
		} else if ((forceRefresh || A.files_from != toTarget) && fileLv != null) {
			A.files_from = toTarget;
			fileLv.setAdapter(null);
			// Target 2 is Dropbox, any other non-zero target uses the Google Drive path.
			showCloudFolder(toTarget == 2 ? A.lastDropboxPath : A.lastGdrivePath);
		}
	}
	
	/**
	 * Returns false after starting account validation, so callers skip the operation instead of
	 * waiting for the login.
	 */
	private boolean validateCloud() {
		if (isDropbox() && !A.getDropbox().isLoggined) {
			A.validateDropboxAccount(this);
			return false;
		}
		if (isGdrive()) {
			if (!A.getGdrive().isLoggined) {
				A.validateGdriveAccount(this);
				return false;
			}
			// A logged-in Google Drive account can still lack a service object; it is recreated
			// here before any task runs.
			if (A.getGdrive().service == null)
				A.getGdrive(true);
		}
		return true;
	}
	
	private void showCloudFolder(String path) {
		if (validateCloud()) {
			// The scroll position of the folder being left is saved before the path changes, so it
			// can be restored on return.
			folderSelections.put(getCurrentPath(), fileLv.getFirstVisiblePosition());
			if (isDropbox()) {
				A.lastDropboxPath = path;
				new DropboxTask(this, 0, A.lastDropboxPath).execute(new Void[0]);
			} else {
				A.lastGdrivePath = path;
				new GdriveTask(this, 0, A.lastGdrivePath).execute(new Void[0]);
			}
			setPathText();
		}
	}
	
	private void cloud_search(String key) {
		if (key.length() > 0) {
			A.lastSearchKey = key;
			A.saveLastSearchKey();
			if (isDropbox())
				new DropboxTask(this, 3, A.lastDropboxPath, key).execute(new Void[0]);
			else
				new GdriveTask(this, 3, A.lastGdrivePath, key).execute(new Void[0]);
		}
	}
	
	private void openCloudFile(String filename, String saveTo, int cloudType) {
		if (validateCloud()) {
			ArrayList<String> list = new ArrayList<>();
			list.add(filename);
			if (cloudType == 2)
				new DropboxTask(this, 1, saveTo, list, true).execute(new Void[0]);
			else
				new GdriveTask(this, 1, saveTo, list, true).execute(new Void[0]);
		}
	}
	
	private void downloadCloudFiles(ArrayList<String> list, int cloudType) {
		if (cloudType == 2)
			new DropboxTask(this, 1, A.lastPath, list, false).execute(new Void[0]);
		else
			new GdriveTask(this, 1, A.lastPath, list, false).execute(new Void[0]);
	}
	
	private void uploadFilesToCloud(ArrayList<String> list) {
		if (validateCloud()) {
			// folders are expanded into the files they contain
			ArrayList<String> files = new ArrayList<>();
			for (String afile : list) {
				File file = new File(afile);
				if (file.isFile()) {
					files.add(afile);
					continue;
				}
				if (file.isDirectory()) {
					ArrayList<String> srcFiles = com.dalvorio.books.T.getFolderFileList(afile, true, true, true, false);
					for (String subfile : srcFiles)
						files.add(subfile);
				}
			}
			// Nothing is uploaded when the selection expanded to no files, for example empty
			// folders.
			if (files.size() > 0) {
				if (isDropbox())
					new DropboxTask(this, 2, A.lastDropboxPath, files, A.lastPath, false, null).execute(new Void[0]);
				else
					new GdriveTask(this, 2, A.lastGdrivePath, files, A.lastPath, false, null).execute(new Void[0]);
			}
		}
	}
	
	private void copyCloudFiles(ArrayList<String> list) {
		if (isDropbox())
			new DropboxTask(this, 5, A.lastDropboxPath, list, false).execute(new Void[0]);
		else
			new GdriveTask(this, 5, A.lastGdrivePath, list, false).execute(new Void[0]);
	}
	
	private void moveCloudFiles(ArrayList<String> list) {
		if (isDropbox())
			new DropboxTask(this, 4, A.lastDropboxPath, list, false).execute(new Void[0]);
		else
			new GdriveTask(this, 4, A.lastGdrivePath, list, false).execute(new Void[0]);
	}
	
	private void deleteCloudFiles(final ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		// The confirmation text lists selectedFiles, while the delete task receives list; callers
		// pass the same selection.
		for (int i = 0; i < selectedFiles.size(); i++)
			sb.append(com.dalvorio.books.T.getFilename(selectedFiles.get(i)) + "\n");
		String title = getString(R.string.confirm_delete);
		if (selectedFiles.size() > 1)
			title = title + " (" + selectedFiles.size() + ")";
		new MyDialog.Builder(this).setTitle(title).setMessage(sb.toString())
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isDropbox())
					new DropboxTask(ActivityMain.this, 6, A.lastDropboxPath, list, false).execute(new Void[0]);
				else
					new GdriveTask(ActivityMain.this, 6, A.lastGdrivePath, list, false).execute(new Void[0]);
				// Selection mode ends only when the deletion is confirmed; cancelling keeps the
				// selection.
				show_select_state(false);
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}
	
	private void renameCloudFile(String oldName, String newName) {
		if (isDropbox())
			new DropboxTask(this, 7, oldName, newName).execute(new Void[0]);
		else
			new GdriveTask(this, 7, oldName, newName).execute(new Void[0]);
	}
	
	protected void openRemoteRecentCloudItem() {
		if (A.remoteRecentItem != null) {
			String remoteFile = A.remoteRecentItem.cloudFile;
			A.openFromRemoteRecent = A.remoteRecentItem;
			// The pending item is cleared before opening, so it is handled once even if opening
			// triggers this method again.
			A.remoteRecentItem = null;
			updateRecentList(true);
			openCloudFile(remoteFile, A.download_saved_path, A.syncType);
		}
	}
	
	private void downloadCloudRecentList() {
		// The recent list is synced only when sync is enabled, the network is up and the chosen
		// sync service (2 Dropbox, 4 Google Drive) is logged in.
		if (!A.forceRebootToTxt && A.syncReadingBookFile && A.syncRecentList
				&& com.dalvorio.books.T.isNetworkConnecting(this)
				&& (A.syncType == 2 && A.getDropbox().isLoggined || A.syncType == 4 && A.getGdrive().isLoggined)) {
			A.log("******sync recent list....");
			showConnectIndicator(true);
			new DownloadCloudRecentAsync(this).execute(new Void[0]);
		}
	}
	
	public void show_coverflow() {
		if (coverflow_base == null) {
			coverflow_base = ((ViewStub) main_shelf.findViewById(R.id.stub_coverflow)).inflate();
			coverflow = (CoverFlow) coverflow_base.findViewById(R.id.coverFlow1);
			coverflow_title = (TextView) coverflow_base.findViewById(R.id.title);
			coverflow_detail = (TextView) coverflow_base.findViewById(R.id.detail);
			coverflow_title.setText("");
			coverflow_detail.setText("");
		}
		coverflow_base.setVisibility(View.VISIBLE);
		coverflow.setSpacing(-10);
		// Cover width is the shelf cover size plus 5 percent, plus 30 percent on tablets; height
		// keeps a 70:180 ratio, so a width of 70 gives a height of 180.
		int w = A.d(A.shelfCoverSize) * 105 / 100;
		if (A.isTablet)
			w = w * 130 / 100;
		int h = w * 180 / 70;
		coverflow.setAdapter(new CoverFlowImageAdapter(this, w, h));
		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// only the centered cover reacts to a click
				if (coverflow.getSelectedItemPosition() == position && position < listShelfBooks.size()) {
					if (isSelectedState)
						((ShelfBookAdapter) getShellBooksAdapter()).inverseChecked(position);
					else
						openFile(listShelfBooks.get(position).filename);
				}
			}
		});
		coverflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				A.shelf_last_item = position;
				updateCoverflowBookInfo(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		coverflow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < listShelfBooks.size()) {
					if (isSelectedState)
						((ShelfBookAdapter) getShellBooksAdapter()).inverseChecked(position);
					else {
						show_select_state(true);
						((ShelfBookAdapter) getShellBooksAdapter()).setChecked(position);
					}
				}
				return true;
			}
		});
		// The saved shelf position is restored only if it still fits the current book list, which
		// can have shrunk.
		if (A.shelf_last_item != -1 && A.shelf_last_item < listShelfBooks.size()) {
			coverflow.setSelection(A.shelf_last_item, false);
			updateCoverflowBookInfo(A.shelf_last_item);
		}
	}
	
	private void updateCoverflowBookInfo(int position) {
		// Guards against -1 and positions beyond a shrunk list before reading the book entry.
		if (position != -1 && listShelfBooks.size() != 0 && position < listShelfBooks.size()) {
			BookDb.BookInfo bi = listShelfBooks.get(position);
			String title = (position + 1) + "/" + listShelfBooks.size();
			String detail = bi.book + (bi.author.length() > 0 ? " - " + bi.author : "");
			// landscape phones show the position inside the detail line
			coverflow_title.setText(A.isLandscape() && !A.isTablet ? "" : title);
			if (A.isLandscape() && !A.isTablet)
				detail = "(" + title + ") " + detail;
			coverflow_detail.setText(detail);
			coverflow_detail.setTag(bi);
			coverflow_detail.setOnClickListener(onOverflowClick);
			coverflow_detail.setFocusable(false);
		}
	}
	
	private void renameBookFile(final String fullname) {
    	if (fullname != null) {
    	  BookDb.BookInfo bi = null;
    	  if (isLocal() && A.getBookType(fullname)==100) {
    		  bi = BookDb.getBook(fullname);
    		  if (bi==null) bi = BookDb.createBookInfoFromFile("", fullname, false);
    	  } 
    		
  		  final EditText edit = new EditText(this);
  		  String newName = com.dalvorio.books.T.getFilename(fullname);
  		  // The file name is rebuilt from book metadata only when it lacks the title, or lacks the
  		  // " - " separator while an author is known; otherwise the current file name is kept as
  		  // the default text.
  		  if (bi!=null && (newName.indexOf(bi.book)==-1 || bi.author.length()>0 && newName.indexOf(" - ")==-1))
  			  newName = bi.book+(bi.author.length()==0?"":" - "+bi.author)+com.dalvorio.books.T.getFileExt(fullname);
  		  edit.setText(newName);
		  edit.setSingleLine(true);
		  new MyDialog.Builder(ActivityMain.this)
		  .setTitle(R.string.rename_file)
		  .setView(edit)
		  .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(final DialogInterface dialog, int which) {
			  	// The edited text is a bare file name, so it is joined to the original folder; the
			  	// rename never moves a file to another directory.
			  	String newName = com.dalvorio.books.T.getFilePath(fullname) + "/" + edit.getText().toString();
                   try {
                       if (!isLocal())
                           renameCloudFile(fullname, newName);
                       else if (com.dalvorio.books.T.renameFile(fullname, newName, true)) {
                           // Database records, history and thumbnails are updated only after the
                           // file itself was renamed on disk.
                           updateToNewFilename(fullname, newName);
                           showFileList(A.lastPath);
                       } else
                           ifRequestGrantSD(fullname, false);

                       show_select_state(false);
                   } catch (Exception ex) {
                       A.error(ex);
                   }
			    }
		     }).setNegativeButton(android.R.string.cancel, null).show();
		  }
	}
	
	private void updateToNewFilename(String oldName, String newFileName) {
		   BookDb.changeBookFile(oldName, newFileName);
		   int i = A.getHistoryId(oldName);
		   if (i != -1) A.getHistory().set(i, newFileName);
		   
		   SharedPreferences sp = getSharedPreferences("positions10", MODE_PRIVATE);
		   // Reading positions are keyed by the lower-cased path, so the old key is looked up and
		   // the new key written in lower case; the entry moves to the new name and the old one is
		   // removed in one commit.
		   if (sp.contains(oldName.toLowerCase())) {
			   sp.edit().putString(newFileName.toLowerCase(), sp.getString(oldName.toLowerCase(), ""))
			   .remove(oldName.toLowerCase()).commit();		     
		   }
		   
		   A.renameThumbFile(oldName, newFileName);
	}
	
}
