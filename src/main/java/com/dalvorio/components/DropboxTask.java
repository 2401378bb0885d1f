/*
 * Runs one Dropbox operation off the UI thread, chosen by an integer type code fixed at
 * construction: list a folder, download, upload, search, move, copy, delete, rename or check
 * existence. The constructor stores the fields that operation needs and, when no Handler is given,
 * shows a progress dialog whose cancel button only sets a flag that the workers check between
 * steps. doInBackground hands off to one worker; the multi-file workers take the head of the
 * shared dropboxFiles list and recurse on the rest, publishing progress as they go. onPostExecute
 * reports any error text, then calls every *_end method, and each acts only for its own type code,
 * filling the main activity's file list, relisting the last folder or posting a message to the
 * Handler.
 */
package com.dalvorio.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Progress values are either a (transferred, total) pair or a single -1 marker that only refreshes
 * the dialog text; the Boolean result gates the *_end hooks.
 */
public class DropboxTask extends AsyncTask<Void, Long, Boolean> {
	private Context mContext;
	private ProgressDialog mDialog;
	private DropboxAPI<?> mApi;
	private String mPath;
	/**
	 * Folder metadata filled by doDirContent and read by doDirContent_end.
	 */
	private DropboxAPI.Entry dir;
	/**
	 * Non-null means onPostExecute reports this text even when the result is true, as after
	 * doDirContent falls back to the root.
	 */
	private String errorMsg;
	
	// The name and size of the file	
	private String mFilename;
	/**
	 * Byte size of the file being downloaded, taken from its metadata; isCacheSameFileSize
	 * compares local files against it.
	 */
	private long mFileLen;
	/**
	 * Work queue consumed from the front by the workers, so its remaining size drives the
	 * done/total counter in getDialogMsg.
	 */
	private ArrayList<String> dropboxFiles;
	/**
	 * Original list length, captured before any removal.
	 */
	private int fileCount;

	// This is set if/when the user presses the cancel button
	private boolean mCanceled;
	/**
	 * Codes 4 to 8 are move, copy, delete, rename and existence check; any other value makes
	 * doInBackground return false.
	 */
	private int async_type;
	//0: dir; 1: file download; 2: file upload; 3: search;
	ActivityMain main;
	/**
	 * Local target folder for download, remote folder prefix for upload, destination folder for
	 * move and copy, and the new full path for rename.
	 */
	private String saveTo;	
	/**
	 * Remote path of the first file when the caller asked to open it; while set, the dialog text
	 * names only that file.
	 */
	private String openFilenameAfterDownload;
	private List<DropboxAPI.Entry> searchResults;
	/**
	 * Holds the search term for search, the local prefix stripped from upload paths, and the
	 * answer "folder", "file" or "not" for the existence check.
	 */
	private String searchKey;
	/**
	 * When true, a local file older than its remote copy is not uploaded.
	 */
	boolean uploadIgnoreNewerFile;
	/**
	 * When non-null no dialog is built, and progress, results and errors are posted as messages
	 * with what 50001.
	 */
	private Handler msgHandler;
	/**
	 * Last text sent; uploadFiles_end sends a closing 100% line only if some message went out
	 * before.
	 */
	private String sentMsg;
	
	public DropboxTask(Context context, int async_type, String dropboxPath){
		this(context, async_type, dropboxPath, null, null, false, null);
	}			
	
	/**
	 * For uploads openFile1stFile is stored as uploadIgnoreNewerFile rather than as a file to
	 * open.
	 */
	public DropboxTask(Context context, int async_type, String saveToPath, ArrayList<String> dropboxFiles, boolean openFile1stFile){
		this(context, async_type, saveToPath, dropboxFiles, null, openFile1stFile, null);
	}	
	
	public DropboxTask(Context context, int async_type, String dropboxSearchPath, String searchKey){
		this(context, async_type, dropboxSearchPath, null, searchKey, false, null);
	}		
	
	/**
	 * Strips a leading A.DROPBOX_TAG from path and ext2 so the stored values are bare remote
	 * paths; types 1, 2, 4, 5 and 6 need a non-empty dropboxFiles, since get(0) is called here.
	 */
	public DropboxTask(Context context, int async_type, String path, 
			ArrayList<String> dropboxFiles, String ext2, boolean openFile1stFile, Handler msgHandler){
		if (path!=null&&path.startsWith(A.DROPBOX_TAG)) path=path.substring(A.DROPBOX_TAG.length());
		if (ext2!=null&&ext2.startsWith(A.DROPBOX_TAG)) ext2=ext2.substring(A.DROPBOX_TAG.length());

		// May be null; the *_end methods check it before touching the file list.
		main=ActivityMain.selfPref;
		mContext=context;
		mApi = A.getDropbox().mApi;
		this.async_type=async_type;
		this.msgHandler=msgHandler;

		switch (async_type){
		case 0:{ //get dir
			mPath=path;
			break;		
		}		
		case 1:{ //download
			fileCount=dropboxFiles.size();
			this.dropboxFiles=dropboxFiles;
			saveTo=path;
			mFilename=dropboxFiles.get(0);
			openFilenameAfterDownload=openFile1stFile?mFilename:null;
			break;
		}	
		case 2:{ //upload
			fileCount=dropboxFiles.size();
			this.dropboxFiles=dropboxFiles;
			saveTo=path;			
			mFilename=dropboxFiles.get(0);
			searchKey=ext2;			
			uploadIgnoreNewerFile=openFile1stFile;				
			break;
		}
		case 3:{ //search
			mPath=path;
			searchKey=ext2;
			break;
		}	
		case 4: //move
		case 5: //copy
		case 6:{ //delete
			fileCount=dropboxFiles.size();
			this.dropboxFiles=dropboxFiles;
			saveTo=path;			
			mFilename=dropboxFiles.get(0);
			break;
		}	
		case 7:{ //rename
			mFilename=path;
			saveTo=ext2;			
			break;
		}	
		case 8:{ //fileExists
			mFilename=path;
			break;
		}					
		}
		
		
		// The dialog is built and shown here, on the constructing thread, before execute() is
		// called.
		if (msgHandler==null)  createProgressDialog();
	}
	
	/**
	 * Cancel only sets mCanceled, so a request already in flight still runs to the end;
	 * setCancelable(false) keeps the back key from dismissing the dialog.
	 */
	public void createProgressDialog(){
		mDialog = new ProgressDialog(mContext);
		mDialog.setButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Flag the task as canceled
				mCanceled = true;
			}
		});
		String msg="";
		if (async_type==0) msg = A.DROPBOX_TAG+mPath;
		else if(async_type==3) msg="[Dropbox] "+mContext.getString(R.string.search)+": "+searchKey;
		else {
			if (async_type==1) msg = getDialogMsg(mContext.getString(R.string.download)); //download file
			else if (async_type==2) msg = getDialogMsg(mContext.getString(R.string.upload)); //upload file			
			else if (async_type==5) msg = getDialogMsg(mContext.getString(R.string.copy)); //copy file
			else if (async_type==4) msg = getDialogMsg(mContext.getString(R.string.move)); //move file
			else if (async_type==6) msg = getDialogMsg(mContext.getString(R.string.delete)); //delete file
			else if (async_type==7) msg = mContext.getString(R.string.rename_file)+" "+ saveTo;

			// Only types 1 to 7 get a horizontal bar; 0, 3 and 8 keep the spinner, and type 8 also
			// keeps an empty message.
			if (async_type>=1&&async_type<=7) mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
		}
		mDialog.setMessage(msg);
		mDialog.setCancelable(false);
		mDialog.show();		
	}
	
	/**
	 * Codes 4 and 5 map to doMove and doCopy, in that order.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		return (async_type==0? doDirContent(): async_type==1?downloadFiles()
				:async_type==2?uploadFiles()
				:async_type==3?doSearch()
				:async_type==5?doCopy()
				:async_type==4?doMove()
				:async_type==6?doDelete()
				:async_type==7?doRename()
				:async_type==8?doFileExists():(Boolean)false);					
	}
	
	/**
	 * The remote path is saveTo plus the local path minus the searchKey prefix: with searchKey
	 * "/sdcard/Books", file "/sdcard/Books/a/b.epub" and saveTo "/Backup", it becomes
	 * "/Backup/a/b.epub". A remote copy of equal byte size is skipped; if the metadata lookup
	 * throws, the file is uploaded with rev null.
	 */
	private boolean uploadFiles() {
		try {			
			mFilename=dropboxFiles.get(0);
			// Removing before the cancel check lets getDialogMsg count this file as done.
			dropboxFiles.remove(0);							
			if (mCanceled) return false;

			String uploadTo = saveTo+mFilename.substring(searchKey.length());
			String rev=null;
			boolean ok=T.isFile(mFilename);
			if (ok) try {
				A.log(">>*check if upload: "+uploadTo);
				DropboxAPI.Entry entry=mApi.metadata(uploadTo, 1, null, false, null);
				// The remote revision is passed to putFile as the parent revision of the new
				// upload.
				rev=entry.rev;
				if(entry.bytes==new File(mFilename).length()) ok=false;
				else if (uploadIgnoreNewerFile&&new File(mFilename).lastModified()<RESTUtility.parseDate(entry.modified).getTime()) ok=false;
			} catch (Exception e) {}   				
			if (ok){
				A.log(">>*confirm upload: "+uploadTo);
				InputStream input = T.file2InputStream(mFilename);							
				mApi.putFile(uploadTo, input, input.available(), rev, new ProgressListener(){
					@Override
					public void onProgress(long arg0, long arg1) {
						 publishProgress(new Long[]{arg0, arg1});
						
					}
				});
			}	
						
			// Each call handles one file and recurses for the rest, so stack depth grows with the
			// list length; a failure of any file fails the whole upload.
			if (dropboxFiles.size()>0) return uploadFiles();

			return true;
		} catch (OutOfMemoryError e) {
			System.gc();
			A.error(e);
			errorMsg = e.toString();
		} catch (Exception e) {					
			A.error(e);
			errorMsg = e.toString();
		} 
		return false;
	}	
	
	/**
	 * In Handler mode the last value sent is the path of the final file taken from the queue;
	 * without a Handler a new type-0 task relists A.lastDropboxPath.
	 */
	private void uploadFiles_end() {
		if (async_type==2){
			if (msgHandler!=null){	
				if (sentMsg!=null) sendMessage("[Dropbox]"+mContext.getString(R.string.backup)+": 100%");
				sendMessage(mFilename);
			}
			else new DropboxTask(mContext, 0, A.lastDropboxPath).execute();			
		}		
	}
	
	/**
	 * Maps the root "/" to "" so appending "/"+name yields "/name" rather than "//name".
	 */
	private String dealParentPath(String s){
		if (s.equals("/")) return "";
		else return s;
	}
	
	/**
	 * Copies the head file into saveTo and publishes -1 so only the dialog counter moves; an error
	 * whose text contains " 403 " is logged and skipped while the rest go on, and any other error
	 * stops the run with errorMsg set.
	 */
	private boolean doCopy(){
		try {
			mFilename=dropboxFiles.get(0);
			dropboxFiles.remove(0);							
			mApi.copy(mFilename, saveTo+"/"+T.getFilename(mFilename));			
			if (mCanceled) return false;
			else {
				publishProgress(new Long[]{-1L});
				if (dropboxFiles.size()>0) doCopy();				
			}
			return true;
		} catch (Exception e) {					
			A.error(e);
			if (e.toString().indexOf(" 403 ")!=-1){
				if (dropboxFiles.size()>0) return doCopy();
				else return true;
			}
			else errorMsg = e.toString();
		}
		return false;			
	}
	
	private void doCopy_end(){
		if (async_type==5&&msgHandler==null) new DropboxTask(mContext, 0, A.lastDropboxPath).execute();
	}	
	
	/**
	 * Same queue pattern as doCopy, including the " 403 " skip, but moving each file into saveTo.
	 */
	private boolean doMove(){
		try {
			mFilename=dropboxFiles.get(0);
			dropboxFiles.remove(0);							
			mApi.move(mFilename, saveTo+"/"+T.getFilename(mFilename));			
			if (mCanceled) return false;
			else {
				publishProgress(new Long[]{-1L});
				if (dropboxFiles.size()>0) doMove();				
			}
			return true;
		} catch (Exception e) {					
			A.error(e);
			if (e.toString().indexOf(" 403 ")!=-1){
				if (dropboxFiles.size()>0) return doMove();
				else return true;
			}
			else errorMsg = e.toString();
		}
		return false;			
	}
	
	private void doMove_end(){
		if (async_type==4&&msgHandler==null) new DropboxTask(mContext, 0, A.lastDropboxPath).execute();
	}	
	
	/**
	 * Unlike copy and move, any error here stops the remaining deletions.
	 */
	private boolean doDelete(){
		try {
			mFilename=dropboxFiles.get(0);
			dropboxFiles.remove(0);							
			mApi.delete(mFilename);
			if (mCanceled) return false;
			else {
				publishProgress(new Long[]{-1L});
				if (dropboxFiles.size()>0) doDelete();				
			}
			return true;
		} catch (Exception e) {					
			A.error(e);
			errorMsg = e.toString();
		}
		return false;			
	}
	
	private void doDelete_end(){
		if (async_type==6&&msgHandler==null) new DropboxTask(mContext, 0, A.lastDropboxPath).execute();
	}

	/**
	 * A rename is a move from mFilename to the full new path held in saveTo.
	 */
	private boolean doRename(){
		try {
			mApi.move(mFilename, saveTo);
			return true;
		} catch (Exception e) {					
			A.error(e);
			errorMsg = e.toString();
		}
		return false;			
	}		
	
	private void doRename_end(){
		if (async_type==7&&msgHandler==null) new DropboxTask(mContext, 0, A.lastDropboxPath).execute();
	}
	
	/**
	 * Always returns true so the hook runs; a metadata call that throws for any reason is read as
	 * "not".
	 */
	private boolean doFileExists(){
		try {
			DropboxAPI.Entry ent=mApi.metadata(mFilename, 1, null, false, null);
			searchKey=ent.isDir?"folder":"file";
		} catch (Exception e) {
			A.error(e);
			searchKey="not";		
		}   
		return true;			
	}			
	
	/**
	 * The message is the path and kind, e.g. "/Books/a.epub:file".
	 */
	private void doFileExists_end(){
		if (async_type==8&&msgHandler!=null) {
			sendMessage(mFilename+":"+searchKey);
		}		
	}		
	
	/**
	 * Results are capped at 3000; a cancel during the request discards them by returning false.
	 */
	private boolean doSearch() {	
		try{
			searchResults=mApi.search(mPath, searchKey, 3000, true);
			return mCanceled?false:true;
		} catch (Exception e) {
			A.error(e);
			errorMsg = e.toString();
		} 
		return false;
    }
		
	/**
	 * No hits show a zero-count alert; otherwise each entry becomes a row keyed name, image, date,
	 * size and fullname, and files_type 3 marks the list as search results.
	 */
	private void doSearch_end(){
		if (async_type==3&&searchResults!=null&&main!=null&& main.fileLv!=null) {
			if(searchResults.size()==0){				
				T.showAlertText(mContext, mContext.getString(R.string.book_found)+"0");
			} else {
				main.fileList=new ArrayList<Map<String,Object>>();
				for (DropboxAPI.Entry ent:searchResults){
					Map<String,Object> item;				
					item= new HashMap<String,Object>();
					item.put("name", ent.fileName());												
					item.put("image", ent.isDir?R.drawable.iconfolder:A.getFileIcon(ent.fileName()));
					item.put("date", RESTUtility.parseDate(ent.modified).getTime());								
					item.put("size", ent.bytes);
					item.put("fullname",ent.path);						
					main.fileList.add(item);
				}
				A.files_type=3; //search
				main.sortFileLv(main.fileList, true, A.files_sort_by);
				main.fileLv.setAdapter(main.new MyFileSimpleAdapter());
				main.setPathText("\""+searchKey+"\" "+mContext.getString(R.string.book_found)+searchResults.size());
			}
		}
    }	
	
	/**
	 * Tries the path; if the folder is missing, creates it and lists it again; on failure it
	 * records the error and, when A.isNetworkConnecting() is true, lists the root instead, setting
	 * mPath to "/" so the end hook records the root.
	 */
	private boolean doDirContent(){		
		try {
			dir =  mApi.metadata(mPath, 3000, null, true, null);
			return true;
		} catch (Exception e) {	
			A.error(e);
			// The cancel flag is checked only on this failure path.
			if(mCanceled) return false;
			if (DropboxSync.isFolderNotExistError(e)) try{
				mApi.createFolder(mPath);
				dir =  mApi.metadata(mPath, 3000, null, true, null);
				return true;
			} catch (Exception e2){								
				A.error(e2);
			}
			errorMsg = e.toString();	
			
			//try again in the Dropbox root
			if (A.isNetworkConnecting()){
				try {
					mPath="/";
					dir = mApi.metadata(mPath, 3000, null, true, null);
					return true;
				} catch (Exception e2){								
					A.error(e2);
				}
			}
		}	
		return false;
	}
	
	/**
	 * Stores the path with the tag prefix as the last folder, hides names starting with "." unless
	 * showHiddenFiles is on, sorts the book folder (compared case-insensitively) with mode 5, and
	 * restores the saved scroll position for that path.
	 */
	private void doDirContent_end(){
		if (async_type==0&&main!=null&& main.fileLv!=null) {				
			A.lastDropboxPath=A.DROPBOX_TAG+mPath;
			main.setPathText();	
			
			if(dir.isDir&&dir.contents!=null) {
				main.fileList=new ArrayList<Map<String,Object>>();
				for(DropboxAPI.Entry child: dir.contents){
					if (!A.showHiddenFiles&&child.fileName().startsWith(".")) continue;
					Map<String,Object> item;				
					item= new HashMap<String,Object>();
					item.put("name", child.fileName());												
					item.put("image", child.isDir?R.drawable.iconfolder:A.getFileIcon(child.fileName()));
					item.put("date", RESTUtility.parseDate(child.modified).getTime());								
					item.put("size", child.bytes);
					item.put("fullname",child.path);						
					main.fileList.add(item);
				}
				A.files_type=2; //cloud folder & files
				if (mPath.toLowerCase().equals(A.dropboxBookPath.toLowerCase()))
					main.sortFileLv(main.fileList, true, 5);
				else main.sortFileLv(main.fileList, true, A.files_sort_by);
				main.fileLv.setAdapter(main.new MyFileSimpleAdapter());

				if (main.folderSelections.containsKey(A.lastDropboxPath)) 
					main.fileLv.setSelection(main.folderSelections.get(A.lastDropboxPath));						
			}
		}
	}
	
	/**
	 * Folders in the list are skipped. A local file of equal byte size is reused instead of
	 * downloading, searched in order in the target, the cloud cache, the download folder and the
	 * last opened folder, each only when it differs from saveTo; matching is by size alone.
	 */
	private boolean downloadFiles() {
		try {			
			mFilename=dropboxFiles.get(0);
			dropboxFiles.remove(0);
			DropboxAPI.Entry ent = mApi.metadata(mFilename, 1, null, false, null);
			if (mCanceled) return false;
			else if (!ent.isDir){
				A.log(">>*download 1: "+mFilename);				
				mFileLen = ent.bytes;				
				String name=ent.fileName();
				String saveToFilename=dealParentPath(saveTo) + "/" + name;
				
				String cacheFilename=isCacheSameFileSize(saveToFilename); //cloud file already in local
				if (cacheFilename==null&&!saveTo.equals(A.cloud_cache_path)) //check cloud cache folder
					cacheFilename=isCacheSameFileSize(A.cloud_cache_path+"/"+name);
				if (cacheFilename==null&&!saveTo.equals(A.download_saved_path)) //check download folder
					cacheFilename=isCacheSameFileSize(A.download_saved_path+"/"+name);
				if (cacheFilename==null&&!saveTo.equals(A.lastPath)) //check last opening folder
					cacheFilename=isCacheSameFileSize(dealParentPath(A.lastPath)+"/"+name);							

				// Records in the "dropbox_cache" prefs which remote path each cached local file
				// came from, whether or not a download happens.
				if (saveTo.equals(A.cloud_cache_path)){
					SharedPreferences prefs = mContext.getSharedPreferences("dropbox_cache", Context.MODE_PRIVATE);
					prefs.edit().putString(saveToFilename, mFilename).commit(); //cache the file from where it comes					
				}			
				if (cacheFilename==null){ //download file for real!
					A.log(">>*download 2: "+mFilename);

					// download into a ".mr" temp file, renamed when complete
					T.deleteFile(saveToFilename+".mr");
					// Bytes are flushed to the temp file and the buffer reset on each progress
					// callback, so memory holds only the data received between callbacks.
					final ByteArrayOutputStream os = new ByteArrayOutputStream();
					mApi.getFile(mFilename, null, os, new ProgressListener() {
						
						@Override
						public void onProgress(long arg0, long arg1) {
							// arg0  transferred;  arg1  total		
							publishProgress(new Long[]{arg0, arg1});
							
							if (os.size()>0){
								T.appendInputStream2File(T.Byte2InputStream(os.toByteArray()), saveToFilename+".mr");
								os.reset();
							}
						}
					});					
					// A cancelled download leaves no partial temp file behind.
					if (mCanceled) {
						T.deleteFile(saveToFilename+".mr");
						return false;
					}
					// Flushes whatever arrived after the last progress callback.
					if (os.size()>0){
						T.appendInputStream2File(T.Byte2InputStream(os.toByteArray()), saveToFilename+".mr");
						os.reset();
					}										
					
					T.deleteFile(saveToFilename); 
					T.renameFile(saveToFilename+".mr", saveToFilename, true);					
				} else if (!cacheFilename.equals(saveToFilename)){
					// For a single file to be opened, saveTo is pointed at the cached copy's
					// folder so downloadFile_end opens it there instead of copying it.
					if (fileCount==1&&openFilenameAfterDownload!=null) saveTo=T.getFilePath(cacheFilename);
					else T.copyFile(cacheFilename, saveToFilename, true);
				}				
			}
			if (dropboxFiles.size()>0) downloadFiles();

			return true;
		} catch (OutOfMemoryError e) {
			System.gc();
			A.error(e);
			errorMsg = e.toString();
		} catch (Exception e) {					
			A.error(e);
			errorMsg = e.toString();
		} 
		return false;
	}
	
	/**
	 * Returns s only for a regular file whose length equals mFileLen, else null.
	 */
	private String isCacheSameFileSize(String s){		
		File f=new File(s);
		return (f.isFile()&&f.length()==mFileLen)?s:null;		
	}
	
	/**
	 * Opens saveTo plus the file name; a ".zip" that is not "fb2.zip" is not opened and, when
	 * A.lastTab is 3, becomes A.lastPath instead. With no file to open, the local list at
	 * A.lastPath is shown.
	 */
	private void downloadFile_end(){
		if (async_type==1&&main!=null&&msgHandler==null){				
			if (openFilenameAfterDownload!=null){				
				String filename=saveTo+"/"+T.getFilename(openFilenameAfterDownload);
				if (!filename.toLowerCase().endsWith(".zip")||filename.toLowerCase().endsWith("fb2.zip")) main.openFile(filename);
				else if (A.lastTab==3) {					
					A.lastPath=filename;						
					main.updateFilesCloudIndicator(false, 0);				
				}
			}
			else main.showFileList(A.lastPath);				
		}
	}

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
	
	/**
	 * Runs on the UI thread. The hooks run only on a true result without cancel, and each checks
	 * its own type; a failed folder listing with no Handler and A.files_from not 2 resets the
	 * cloud indicator instead.
	 */
	@Override
    protected void onPostExecute(Boolean result) {
        if (mDialog!=null) mDialog.dismiss();

        if (errorMsg!=null) {
        	if (msgHandler==null) T.showAlertText(mContext, errorMsg);
        	else sendMessage(errorMsg);
        }

        if (result&&!mCanceled){
        	doDirContent_end();
        	downloadFile_end();
        	uploadFiles_end();
        	doSearch_end();        	
        	doCopy_end();
        	doMove_end();
        	doDelete_end();
        	doRename_end();
        	doFileExists_end();        	
        }else if(msgHandler==null&&async_type==0&&main!=null&&A.files_from!=2) main.updateFilesCloudIndicator(false, 0);			
        
    }	
	
	/**
	 * In Handler mode only (transferred, total) pairs are sent, as a percentage, and -1 markers
	 * are dropped; in dialog mode the text is refreshed and the bar set from the pair.
	 */
	@Override
	protected void onProgressUpdate(Long... progress) {		
		if (msgHandler!=null){
			if (progress.length>1) sendMessage("[Dropbox]"+mContext.getString(R.string.backup)+": "+T.getPercentStr(progress[0], progress[1]));		
		} else {
			if (async_type==1) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.download)));
			if (async_type==2) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.upload)));
			if (async_type==5) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.copy)));
			if (async_type==4) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.move)));
			if (async_type==6) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.delete)));

			if (progress.length>1)	mDialog.setMax((int)(long)progress[1]);
			if (progress[0]!=-1) mDialog.setProgress((int)(long)progress[0]);		
		}
	}
	
	/**
	 * With fileCount 3 and nothing yet removed this gives "Download [0/3]: name"; after the first
	 * removal it shows [1/3].
	 */
	private String getDialogMsg(String op){
		if (openFilenameAfterDownload!=null) return A.DROPBOX_TAG+openFilenameAfterDownload;
		else return op+" ["+(fileCount-dropboxFiles.size())+"/"+fileCount+"]: "+mFilename;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	/**
	 * Posts only when msgHandler is the handler of ActivityTxt.selfPref or of
	 * ActivityMain.selfPref; any other handler receives nothing, though sentMsg is still set.
	 */
	private void sendMessage(String msg) {		
		if (msgHandler!=null){
			sentMsg=msg;
			if (!T.isNull(ActivityTxt.selfPref)&&msgHandler==ActivityTxt.selfPref.handler) 
				msgHandler.sendMessage(msgHandler.obtainMessage(50001, msg));
			if (!T.isNull(ActivityMain.selfPref)&&msgHandler==ActivityMain.selfPref.handler) 
				msgHandler.sendMessage(msgHandler.obtainMessage(50001, msg));	
		}
	}

}
