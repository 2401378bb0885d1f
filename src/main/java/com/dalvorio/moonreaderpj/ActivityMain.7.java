package com.dalvorio.moonreaderpj;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.MyDialog;
import com.dalvorio.opds.MyHttpResponse;
import com.dalvorio.opds.N;
import com.dalvorio.opds.OpdsSite;
import java.io.File;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

// This file is an excerpt of ActivityMain. It holds the fields and methods that handle
// network login, the shelf menu, sorting, paste and copy/move of files, and folder creation.
// Members used here but declared elsewhere in the class:
//   public Handler downloadHandler
//   Handler fileHandler
//   private void do_onCreate()
//   public void show_select_state(boolean visible)
//   public void showFileList(String path)
//   String getCurrentPath()
//   public void updateShelf()
//   public MultiSelectAdapter getShellBooksAdapter()
//   private void showConnectIndicator(boolean visible)
//   protected void myNotifyDataSetChanged(ListView lv)
//   protected Adapter getAdapter(ListView lv)
//   public ProgressDialog showCancelableProgressDialog(String title, String msg, boolean cancelable)
//   boolean isLocal()
//   boolean isFilesTypeSearch()
//   private void showCloudFolder(String path)
//   private void downloadCloudFiles(ArrayList<String> list, int cloudType)
//   private void uploadFilesToCloud(ArrayList<String> list)
//   private void copyCloudFiles(ArrayList<String> list)
//   private void moveCloudFiles(ArrayList<String> list)
//   private void updateToNewFilename(String oldName, String newName)
//   public boolean ifRequestGrantSD(String filename, boolean fromThread)
//   class LocalFilesComparable implements Comparator<Map<String, Object>>
//   public class LibraryAdapter extends BaseAdapter
public class ActivityMain extends MyActionBarActivity implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {	

	/**
	 * Holds the running instance so shutdown() can finish it from a dialog callback; shutdown()
	 * sets it to null afterwards.
	 */
	public static ActivityMain selfPref;
	
	private static int DOWNLOAD_ERROR = 2;
	boolean isSelectedState;
	private boolean inDownloading;
	ImageView fab;
	public ArrayList<String> selectedFiles;
	LinearLayout pasteLay;
	public boolean isMoveFile;
	private int fileOperationFrom;
	ListView netLv, annotsLv;
	public ListView fileLv, recentLv;	
	DefaultHttpClient hc;
	int hc_Msg_Id;
	String hc_Url, hc_UserAgent, hc_username, hc_password;
	private boolean stopFileOperation;
	
	
	Collator collator;
	
	public ArrayList<Map<String, Object>> fileList;
	public OpdsSite lastLibrary;
	
	/**
	 * Runs the request on a new thread with the current hc_ fields and posts the wrapped response
	 * to downloadHandler under hc_Msg_Id, or DOWNLOAD_ERROR with the error text. hc_Url,
	 * hc_UserAgent and the credentials must be set before calling.
	 */
	protected void doDownloadHandlerWithLogin() {
		inDownloading = true;
		showConnectIndicator(true);
		
        new Thread(new Runnable(){

			@Override
			public void run() {
				try {		
					BasicHttpParams params = new BasicHttpParams();
			        HttpConnectionParams.setConnectionTimeout(params, 10000);	        	
		        	HttpProtocolParams.setUserAgent(params, hc_UserAgent);
		        	hc = new DefaultHttpClient(params);
		        	// AuthScope(null, -1, null) matches any host, port and realm, so the
		        	// credentials are offered to whatever server challenges the request.
		        	hc.getCredentialsProvider().setCredentials(new AuthScope(null, -1, null), new UsernamePasswordCredentials(hc_username, hc_password));
					HttpGet hg = new HttpGet(hc_Url);
					HttpResponse hr = hc.execute(hg);							
					downloadHandler.sendMessage(downloadHandler.obtainMessage(hc_Msg_Id, MyHttpResponse.createMyHttpResponse(hr)));
				} catch (Exception e) {
					// Any failure, including a timeout after the 10000 ms connection limit, is
					// reported as DOWNLOAD_ERROR rather than under the caller's message id.
					downloadHandler.sendMessage(downloadHandler.obtainMessage(DOWNLOAD_ERROR, A.errorMsg(e)));
				}	        		
			}
        	
        }).start();
	}

	/**
	 * Becomes true once a login attempt has been sent. Later calls to doUnauthorizedDownload()
	 * then show the dialog instead of retrying the saved credentials.
	 */
	private boolean loginStart;
	
	/**
	 * Handles a server that refused the request. Credentials are read per library from the
	 * preferences file named by lastLibrary.xmlFile, and the stored password is decrypted before
	 * use.
	 */
	protected void doUnauthorizedDownload() {
		final SharedPreferences sp = getSharedPreferences(lastLibrary.xmlFile, Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = A.getDecryptText(sp.getString("password", ""));

		// saved credentials are tried only once; after that the user is asked to enter them
		if (username.equals("") || password.equals("") || loginStart == true) {
			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.input_userpass, null);
			final EditText userEdit = (EditText)ll.findViewById(R.id.iUserEdit);
			final EditText passEdit = (EditText)ll.findViewById(R.id.iPassEdit);
			final CheckBox cb = (CheckBox) ll.findViewById(R.id.iRememberMe);
					
			userEdit.setText(username);
			passEdit.setText(password);
	
			new MyDialog.Builder(ActivityMain.this)
			.setTitle(getString(R.string.login))
			.setView(ll)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String user = userEdit.getText().toString();
					String pass = passEdit.getText().toString();
					
					// An empty user name or password closes the dialog without a request;
					// loginStart is left unchanged.
					if (user.equals("") || pass.equals("")) return;
					
					if (cb.isChecked()) {			        	
						// Credentials are stored only when "remember me" is checked, with the
						// password encrypted. Unchecked input is used for this request only.
						sp.edit().putString("username", user).putString("password", A.getEncryptText(pass)).commit();						
					}
					loginStart = true;
					
					hc_username = user;
					hc_password = pass;
					doDownloadHandlerWithLogin();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		} else {
			loginStart = true;
			
			hc_username = username;
			hc_password = password;
			doDownloadHandlerWithLogin();
		}

	}

	private void refreshLibraryList() {
    	N.init(this, true);
    	netLv.setAdapter(new LibraryAdapter());
	}
	
	/**
	 * Marks the password check as failed before finishing the activity. Any error while finishing
	 * is logged, not thrown.
	 */
	private void shutdown() {
		A.passwordCheckFailed = true;
		try {
	    	if(!com.dalvorio.books.T.isNull(selfPref)) {
	    		selfPref.finish();
	    	}
	    	selfPref = null;
		} catch (Exception er) {
			A.error(er);
		}
	}
	
	/**
	 * Blocks startup until the start password is entered. The dialog cannot be dismissed by back
	 * or outside taps, and cancel, a cancel event or a wrong password all end in shutdown(). Only
	 * a match runs do_onCreate().
	 */
	private void doPasswordProtect() {
		showConnectIndicator(false);
		
		final EditText et = new EditText(this);
		et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et.setMinWidth(300);
		
		MyDialog.Builder ab = new MyDialog.Builder(this);			
		ab.setTitle(getString(R.string.password)).setView(et).setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (et.getText().toString().equals(A.startPassword)) {
					A.passwordOK = true;
					do_onCreate();
				} else {
					new MyDialog.Builder(ActivityMain.this).setMessage(getString(R.string.password_incorrect)).setCancelable(false)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							shutdown();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shutdown();
						}
					}).show();
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				shutdown();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				shutdown();
			}
		});
		
        ab.show();

	}
	
	private void forceHideSelectState() {
		if (isSelectedState) {
			show_select_state(false);
		}
	}

	/**
	 * Picks the adapter for the current tab: 0 recent, 2 shelf, 3 files, 4 annotations. Returns
	 * null for other tabs, or when that list has no adapter yet.
	 */
	private MultiSelectAdapter getCurMultiSelectAdapter() {
        MultiSelectAdapter adapter = null;
        if (A.lastTab == 0 && getAdapter(recentLv) != null) adapter = (MultiSelectAdapter) recentLv.getAdapter(); else 
        	if (A.lastTab == 3 && getAdapter(fileLv) != null) adapter = (MultiSelectAdapter) getAdapter(fileLv); else 
        		if (A.lastTab == 2) adapter = getShellBooksAdapter(); else 
        			if (A.lastTab == 4 && getAdapter(annotsLv) != null) adapter = (MultiSelectAdapter) getAdapter(annotsLv); 
		return adapter;
	}
	
    public abstract class MultiSelectAdapter extends BaseAdapter {
		public boolean[] checked;
		public abstract void setChecked(int position);
		public abstract void clearChecked();
		public abstract void selectAll();
		public abstract void inverseChecked(int position);
		public abstract int getSelectedCount();
    }

    
    /**
     * Paste target and source decide the action. fileOperationFrom is 0 for local files, otherwise
     * the cloud they came from; isLocal() tells whether the current view is local. Local to cloud
     * uploads, cloud to local downloads, same cloud moves or copies, and two different clouds are
     * refused.
     */
    private void doPaste() {
		pasteLay.setVisibility(View.GONE);
		if (selectedFiles.size() == 0) return;
		
		if (!isLocal()) { //paste to cloud	
			if (fileOperationFrom == 0) uploadFilesToCloud(selectedFiles); else
				if (fileOperationFrom != A.files_from) { //different cloud, show error
					com.dalvorio.books.T.showAlertText(this, getString(R.string.error), getString(R.string.cannot_copy_between_clouds));
    	    	} else { //same cloud, move/copy the files
    	    		if (isMoveFile) moveCloudFiles(selectedFiles);
    	    		else copyCloudFiles(selectedFiles);					
    	    	}
		} else { //paste to local			
			if (fileOperationFrom != 0) 
				downloadCloudFiles(selectedFiles, fileOperationFrom);		
			else {	//from local
				// Pasting into the folder the files came from is only allowed for a single file.
				// It is copied under a new name typed by the user; folders and multiple selections
				// are ignored here.
				if (com.dalvorio.books.T.getFilePath(selectedFiles.get(0)).equals(A.lastPath)) {							
					if (selectedFiles.size()==1 && com.dalvorio.books.T.isFile(selectedFiles.get(0))) {
						final EditText edit = new EditText(this);
						edit.setSingleLine(true);
						edit.setText(com.dalvorio.books.T.getFilename(selectedFiles.get(0)));
						new MyDialog.Builder(this).setTitle(R.string.copy).setView(edit)
						.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	pasteLay.setVisibility(View.GONE);
						    	
						    	String destFilename = com.dalvorio.books.T.getFilePath(selectedFiles.get(0)) + "/" + edit.getText().toString();
						    	// Stops only when the copy failed and ifRequestGrantSD asked for
						    	// SD card access. Otherwise the list is refreshed even after a
						    	// failure.
						    	if (!com.dalvorio.books.T.copyFile(selectedFiles.get(0), destFilename, false) && ifRequestGrantSD(destFilename, false)) return;
						    	showFileList(A.lastPath);
						    }
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
					}
				} else {
					// Files that already exist at the destination are listed for confirmation.
					// Choosing "no" leaves everything in place.
					ArrayList<String> list = getOverwriteFiles();
					if (list.size()>0) {
						StringBuilder sb = new StringBuilder();
						for (int i=0; i<list.size(); i++)
							sb.append(com.dalvorio.books.T.getFilename(list.get(i)) + "\n");
						new MyDialog.Builder(this).setTitle(getString(R.string.overrite_files)).setMessage(sb.toString())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copyMoveSelectedFiles();								
							}
						}).setNegativeButton(android.R.string.no, null).show();
					} else copyMoveSelectedFiles();
				}
			}
		}
    	
    }
	    
	private void goUpFolder() {
		if (!isLocal()) { //cloud folder
			// In a file-type search the list is not a folder, so "up" reloads the current folder
			// instead of its parent.
			showCloudFolder(isFilesTypeSearch() ? getCurrentPath() : getUpFolder(getCurrentPath()));
		} else { //local folder
			showFileList(isFilesTypeSearch() ? A.lastPath : getUpFolder(A.lastPath));
		}
	}
	    
	private void showShelfCategory(View v) {		
		final String[] tmps = new String[] {getString(R.string.cloud_shelf), "-", 
				getString(R.string.shelf_all), 
				getString(R.string.shelf_favorites),
				getString(R.string.shelf_authors),				
				getString(R.string.shelf_tags),
				A.getStringArrayItem(R.array.shelf_sort_by, 3),
				};
		final String[] items;
		final ArrayList<BookDb.BookCollection> favs = BookDb.getDistinctValues("favorite", false);		
		if (favs.size()>0) {
			items = new String[tmps.length + favs.size() + 1];
			for (int i=0; i<tmps.length; i++) items[i] = tmps[i];
			items[tmps.length] = "-";
			// Favorite collections follow the fixed entries after a "-" separator. With 7 fixed
			// entries and 2 collections, the items are 0-6 fixed, 7 separator, 8-9 collections.
			for (int i=0; i<favs.size(); i++) items[tmps.length + i + 1] = favs.get(i).fieldValue;
		} else items = tmps;
		
		MyDialog dialog = new MyDialog(this, v, items, new MyDialog.MenuItemClick(){
			@Override
    		public void onClick(int which) {
				// Items 0 and 1 (the cloud shelf entry and its separator) both open the cloud
				// shelf.
				if (which < 2) CN.goCnShelf(ActivityMain.this); //cloud shelf
				else {
					A.shelf_last_item = -1;
					forceHideSelectState();
					
					if (which < tmps.length) {
	    				// Fixed entries 2..6 map to shelf_category 0..4. After this subtraction
	    				// `which` is smaller than tmps.length, so the favorite branch below cannot
	    				// also run.
	    				which -= 2;
	    				A.shelf_sub_collection = "";
	    				A.shelf_category = which;
	    		    	updateShelf();
	    			}
	    			
	    			// which == tmps.length is the separator before the collections and does
	    			// nothing. Higher values index favs from 0.
	    			if (which > tmps.length) {
	    				//select favorite collection
						A.shelf_category = 1;
						A.shelf_sub_collection = BookDb.encodeCollection(favs.get(which - tmps.length - 1));    						
		    			updateShelf();
	    			}				
				
				}
	        }
		});
		dialog.show(-A.d(30.0F), A.d(2.0F));
	}

	public void showShelfFilterOptions() {
		new PrefShelfFilter(this).show();
	}

	/**
	 * Returns the parent path, ending in "/" or being "/" itself. For A.files_from == 4, the
	 * "Shared with me" folder goes up to the GDRIVE_TAG root.
	 */
	private String getUpFolder(String path) {
		String up;
		if (A.files_from == 4 && path.endsWith("Shared with me")) {
			up = A.GDRIVE_TAG + "/";
		} else {
			up = com.dalvorio.books.T.getFilePath(path);
			// paths with a query part go up to the path before it, or to the parent of the query folder
			int z = path.indexOf("?");
			if (z != -1) {
				String up1 = com.dalvorio.books.T.getFilePath(up);
				// Example: for "/a?id=1/b", up is "/a?id=1" and its parent "/" has no "?", so the
				// result is "/a", the text before the "?".
				if (up1.indexOf("?") == -1) up = path.substring(0, z);
				else up = up1 + "/";
			}
			if (up.length() == 0) up = "/";
		}
		return up;
	}

	private Boolean isAsianLanguage;
	private int current_sort_by = 0;

	/**
	 * sortBy -1 keeps the last sort choice. With forceSort false and sort choice 0, the list keeps
	 * its current order. Sorting errors are logged and leave the list partly or wholly unsorted.
	 */
	public void sortFileLv(ArrayList<Map<String, Object>> listViewInfo, boolean forceSort, int sortBy) {
		try {
			if (sortBy != -1) current_sort_by = sortBy;
			
			if (forceSort == false && current_sort_by == 0) return;			
			
			Collections.sort(listViewInfo, new LocalFilesComparable());
		} catch (Throwable er) {
	    	A.error(er);
    	}
	}
    
    /**
     * The language flag is read once and cached. The Collator is created only when the flag is
     * true, which myStringCompare relies on before using it.
     */
    private boolean isAsianLanguage() {
		if (isAsianLanguage == null) isAsianLanguage = A.isAsiaLanguage;
		
		if (isAsianLanguage) {
			if (collator==null) collator = Collator.getInstance();
		}
		
		return isAsianLanguage;
	}
	
    /**
     * Asian-language text is compared with collation keys from the default locale's Collator;
     * otherwise comparison is case-insensitive.
     */
    private int myStringCompare(String s0, String s1) {	
	    int res = 0;
		if (isAsianLanguage()) {
			CollationKey c0 = collator.getCollationKey(s0);			    			    
			CollationKey c1 = collator.getCollationKey(s1);
			res = c0.compareTo(c1);
		} else res = s0.compareToIgnoreCase(s1);
		
		return res;
	} 
	  	    
	private void do_local_sort() {
		String[] sorts = getResources().getStringArray(R.array.sort_by);				
		for (int i=0; i<sorts.length; i++) {
			// Marks the current sort choice with "○ ".
			sorts[i] = (A.files_sort_by==i?"○ ":"") + sorts[i];
		}
				 
		new MyDialog.Builder(this).setItems(sorts
			, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					A.files_sort_by = which;
					sortFileLv(fileList, true, which);
					myNotifyDataSetChanged(fileLv);	
				}
		}).show();
	}
		
	private void showPasteBar() {
		pasteLay.setVisibility(View.VISIBLE);
		// The empty view in the paste bar copies the fab's visibility.
		pasteLay.findViewById(R.id.empty).setVisibility(fab.getVisibility());
		
		show_select_state(false);
		if (A.files_type == 1) showFileList(A.lastPath);
	}
	    
	private void createNewFolder() {
    	// create a folder in the current path
    	final EditText edit = new EditText(this);
    	edit.setSingleLine(true);
    	new MyDialog.Builder(this).setTitle(R.string.new_folder).setView(edit)
		.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String name = edit.getText().toString();
		    	if (!isLocal()) { //cloud folder
		    		showCloudFolder(getCurrentPath() + "/" + name);
		    	} else { //local folder
		    		try {
			    		String path = A.lastPath + "/" + name;
			    		if (com.dalvorio.books.T.createFolder(path)) showFileList(path);
			    		else ifRequestGrantSD(path, false);			    		
		    		} catch (Exception e) {
		    			A.error(e);
		    			com.dalvorio.books.T.showAlertText(ActivityMain.this, getString(R.string.error));
		    		}
		    	}
		    }
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	    
	/**
	 * Returns destination paths in A.lastPath that a selected file would overwrite. Selected
	 * folders are never listed, even if a folder of that name exists.
	 */
	private ArrayList<String> getOverwriteFiles() {
		ArrayList<String> list = new ArrayList<String>();
		for (String filename:selectedFiles) {
			String newfile = A.lastPath + "/" + com.dalvorio.books.T.getFilename(filename);
			File file = new File(newfile);
			if (com.dalvorio.books.T.isFile(filename) && (file.isFile() || file.isDirectory())) list.add(newfile);
		}
		return list;
	}
	    
	/**
	 * Runs on a worker thread. Overwritten targets are deleted first, then files are copied or
	 * moved. stopFileOperation is checked before each file, and fileHandler gets message 0 with
	 * each destination. Messages 1 and 3 are always sent at the end, including after an early
	 * return.
	 */
	public void copyMoveSelectedFiles() {
		showCancelableProgressDialog(getString(isMoveFile ? R.string.move : R.string.copy), "......", true);		
		new Thread(){
			public void run() {
				try {
					ArrayList<String> list = getOverwriteFiles();
					for (String afile:list) {
						File file = new File(afile);
						if (file.isFile()) {
							// Deletes the existing target before copying. It stops only when the
							// delete failed and SD access was requested.
							if (!com.dalvorio.books.T.deleteFile(afile) && ifRequestGrantSD(afile, true)) return;
						} else
							if (file.isDirectory()) {
								if (!com.dalvorio.books.T.deleteFolder(afile) && ifRequestGrantSD(afile, true)) return;
							}
					}
					
					for (String afile:selectedFiles) {
						if (stopFileOperation) return;
						
						File file = new File(afile);
						if (file.isFile()) {
				    		String destFile = A.lastPath + "/" + com.dalvorio.books.T.getFilename(afile);
				    		fileHandler.sendMessage(fileHandler.obtainMessage(0, destFile));		    			
				    		boolean success = isMoveFile ? 
				    				com.dalvorio.books.T.moveFile(afile, destFile, true) : com.dalvorio.books.T.copyFile(afile, destFile, true);
				    		// The file name is updated after every move attempt, even one that
				    		// failed.
				    		if (isMoveFile) updateToNewFilename(afile, destFile);
				    		if (!success && ifRequestGrantSD(destFile, true)) return;     
						} else 
						if (file.isDirectory()) {
							ArrayList<String> srcFiles = com.dalvorio.books.T.getFolderFileList(afile, true, false, true, true);
				    		String oldPath = com.dalvorio.books.T.getFilePath(file.getAbsolutePath());
				    		// Goes through the folder listing from the end. Each destination path
				    		// is built by replacing the source parent path with A.lastPath, so
				    		// "/x/dir/f" moved from "/x" becomes A.lastPath + "/dir/f".
				    		for (int i=srcFiles.size()-1; i>=0; i--) {
				    			if (com.dalvorio.books.T.isFile(srcFiles.get(i))) {
				    				if (stopFileOperation) return;
				    				String destFile = A.lastPath + srcFiles.get(i).substring(oldPath.length()); 
				    	    		fileHandler.sendMessage(fileHandler.obtainMessage(0, destFile));
				    				boolean success = isMoveFile ?
				    						com.dalvorio.books.T.moveFile(srcFiles.get(i), destFile, true) : 
				    			    		com.dalvorio.books.T.copyFile(srcFiles.get(i), destFile, true);
				    				if (isMoveFile) updateToNewFilename(srcFiles.get(i), destFile);
				    				if (!success && ifRequestGrantSD(destFile, true)) return;
				    			}
				    		}
				    		// After the files, missing destination folders are created. This also
				    		// copies empty subfolders.
				    		for (String folder:srcFiles) {
				    			if (com.dalvorio.books.T.isFolder(folder)) {
				    				String destFolder = A.lastPath + folder.substring(oldPath.length());
				    				if (!com.dalvorio.books.T.isFolder(destFolder) && !com.dalvorio.books.T.createFolder(destFolder) && ifRequestGrantSD(destFolder, true)) return;
				    			}
				    		}
				    		
				    		// After a move, the source folder is deleted only when the listing
				    		// finds nothing left in it.
				    		if (isMoveFile && com.dalvorio.books.T.getFolderFileList(afile, true, true, true, false).size() == 0)
				    			com.dalvorio.books.T.deleteFolder(afile);
				    		
						}
					
					}
					
				} finally {
		    		fileHandler.sendEmptyMessage(1);
		    		fileHandler.sendEmptyMessage(3);
		    	}	
			}
		}.start();
	}
	    
}
