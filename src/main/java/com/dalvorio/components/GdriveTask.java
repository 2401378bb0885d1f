/*
 * Runs one remote-drive operation on an AsyncTask background thread, picked by async_type: list a
 * folder, download, upload, search, move, copy, delete, rename or check whether a path exists. The
 * constructor strips the GDRIVE_TAG prefix from its paths and maps its arguments onto mPath,
 * saveTo, searchKey and the GdriveFiles list. It shows a progress dialog only when no Handler is
 * given; otherwise results go to that handler as messages. doInBackground calls one worker per
 * type, and the multi-file workers take the head of GdriveFiles and recurse until the list is
 * empty. Progress reaches onProgressUpdate through publishProgress, either as done/total pairs
 * from LocalDrive or as -1 step markers. onPostExecute reports errorMsg and then, on success,
 * calls every *_end method, each of which acts only for its own async_type.
 */
package com.dalvorio.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localdrive.LocalDrive;

public class GdriveTask extends AsyncTask<Void, Long, Boolean> {
    public final static String SHARED_WITH_ME = "Shared with me";
    String service;
    /**
     * Number of paths passed in; it stays fixed while GdriveFiles shrinks, so getDialogMsg can
     * show done/total.
     */
    private int fileCount;
    /**
     * Hit count, set only by the outermost doSearch call; zero makes doSearch_end show a "found 0"
     * alert.
     */
    int searchSaveCount;

    private Context mContext;
    private String mPath;
    private ProgressDialog mDialog;
    /**
     * Set only by the dialog's cancel button. Workers check it between steps, so a running
     * transfer finishes and its result is then dropped.
     */
    private boolean mCanceled;

    /**
     * Byte size of the remote file being downloaded; isCacheSameFileSize compares local copies
     * against it.
     */
    private long mFileLen;
    private String mFilename;
    private String saveTo, searchKey;
    String searchingPath;
    /**
     * The caller's list itself, not a copy; workers remove its head entry by entry, so the caller
     * sees it emptied.
     */
    private ArrayList<String> GdriveFiles;
    /**
     * errorMsg holds the text of the last exception; when non-null, onPostExecute shows it or
     * sends it.
     */
    private String openFilenameAfterDownload, errorMsg;
    ActivityMain main;
    boolean uploadIgnoreNewerFile;
    /**
     * When non-null, no dialog is created and results and progress go out as what=50001 messages.
     */
    private Handler msgHandler;
    private int async_type;//0-dir, 1-download, 2-uploading, 3-search, 4-move, 5-copy, 6-delete, 7-rename, 8-file exists
    /**
     * Last message sent; uploadFiles_end treats non-null as "progress was reported" and sends a
     * closing 100%.
     */
    private String sentMsg;
    private boolean hasSharedWithMe;
    /**
     * Null until the outermost doSearch call; that null check is how the top call is told apart
     * from recursive ones.
     */
    private ArrayList<Map<String, Object>> searchResults;

    /**
     * Path-only form, with no list, key or handler, so a dialog is shown; it suits listing (0) or
     * an existence check (8).
     */
    public GdriveTask(Context context, int async_type, String GdrivePath) {
        this(context, async_type, GdrivePath, null, null, false, null);
    }

    /**
     * List form with no key or handler; the boolean asks a download (1) to open its first file
     * afterwards.
     */
    public GdriveTask(Context context, int async_type, String saveToPath, ArrayList<String> list, boolean openAfterDownload) {
        this(context, async_type, saveToPath, list, null, openAfterDownload, null);
    }

    /**
     * Path-plus-key form: the search key for type 3, or the new name for type 7.
     */
    public GdriveTask(Context context, int async_type, String searchGdrivePath, String key) {
        this(context, async_type, searchGdrivePath, null, key, false, null);
    }

    public GdriveTask(Context context, int async_type, String saveToPath, ArrayList<String> list, String key, boolean openAfterDownload, Handler handler) {
        // Tagged paths become drive paths, e.g. GDRIVE_TAG + "/books" turns into "/books".
        if (saveToPath!=null && saveToPath.startsWith(A.GDRIVE_TAG)) saveToPath = saveToPath.substring(A.GDRIVE_TAG.length());
        if (key!=null && key.startsWith(A.GDRIVE_TAG)) key = key.substring(A.GDRIVE_TAG.length());
        // main may be null; every UI step below checks for that before touching it.
        main = ActivityMain.selfPref;
        mContext = context;
        service = A.getGdrive().service;
        this.async_type = async_type;
        msgHandler = handler;
        // As in DropboxTask: the path is the folder (0, 3), the target (1, 2, 4-6) or the file (7,
        // 8); key is the search key (3), the local base folder (2) or the new name (7).
        mPath = saveToPath;
        saveTo = async_type==7 ? key : saveToPath;
        searchKey = key;
        GdriveFiles = list;
        fileCount = list!=null ? list.size() : 0;
        // For rename and existence checks the path itself is the file; otherwise the first list
        // entry is used, so the dialog has a name before the worker starts.
        mFilename = async_type>=7 ? saveToPath : (fileCount>0 ? list.get(0) : null);
        if (async_type==1 && openAfterDownload) openFilenameAfterDownload = mFilename;
        // For uploads the open-after-download flag is reused as the skip-newer-remote flag.
        if (async_type==2) uploadIgnoreNewerFile = openAfterDownload;
        if (handler==null) createProgressDialog();
    }

    /**
     * The cancel button only raises mCanceled; setCancelable(false) keeps Back from dismissing the
     * dialog.
     */
    public void createProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setButton(mContext.getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCanceled = true;
                }
            });

        String msg="";
        // Listing and search keep the default spinner style; type 8 gets an empty message.
        if (async_type==0) msg = A.GDRIVE_TAG + mPath;
        else if (async_type==3) msg = "\"" + "[Gdrive]"+ mPath + "\"  \n"+ mContext.getString(R.string.search) + "\"\n" + mContext.getString(R.string.search) + " \"" + searchKey + "\"...";
        else if (async_type==1) {
            msg=getDialogMsg(mContext.getString(R.string.download));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        else if (async_type==2) {
            msg=getDialogMsg(mContext.getString(R.string.upload));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        else if (async_type==5) {
            msg=getDialogMsg(mContext.getString(R.string.copy));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        else if (async_type==4) {
            msg=getDialogMsg(mContext.getString(R.string.move));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        else if (async_type==6) {
            msg=getDialogMsg(mContext.getString(R.string.delete));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        else if (async_type==7) {
            msg=mContext.getString(R.string.rename_file) + " " + saveTo;
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        mDialog.setMessage(msg);

        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Types outside 0-8 return false and produce no work.
     */
    @Override
    protected Boolean doInBackground(Void... args) {
        if (async_type==0) return doDirContent();
        else if (async_type==1) return downloadFiles();
        else if (async_type==2) return uploadFiles();
        else if (async_type==3) return doSearch(mPath);
        else if (async_type==5) return doCopy();
        else if (async_type==4) return doMove();
        else if (async_type==6) return doDelete();
        else if (async_type==7) return doRename();
        else if (async_type==8) return doFileExists();
        return false;
    }

    /**
     * A new LocalDrive over the shared service is built on each call.
     */
    private LocalDrive drive() {
        return new LocalDrive(service);
    }

    /**
     * Forwards LocalDrive transfer progress as a (done, total) pair; that two-value form makes
     * onProgressUpdate set the bar maximum and send percentages.
     */
    private LocalDrive.Progress progress() {
        return new LocalDrive.Progress() {
            public void onProgress(long done, long total) {
                publishProgress(new Long[]{done, total});
            }
        };
    }

    /**
     * Builds one row map for main.fileList; folders get the folder icon, and files get an icon
     * chosen by name.
     */
    private Map<String, Object> fileItem(LocalDrive.Item it) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("name", it.name);
        item.put("image", it.isFolder ? R.drawable.iconfolder : A.getFileIcon(it.name));
        item.put("date", it.modified);
        item.put("size", it.size);
        item.put("fullname", it.path);
        return item;
    }

    private boolean uploadFiles() {
        try {
            mFilename = GdriveFiles.get(0);
            GdriveFiles.remove(0);
            // The entry is already removed, so a cancel here leaves the remaining entries
            // unprocessed in the list.
            if (mCanceled) return false;

            // searchKey is the local base folder: "/sdcard/books/a/b.txt" goes to saveTo + "/a/b.txt"
            String uploadTo = saveTo + mFilename.substring(searchKey.length());
            File file = new File(mFilename);
            // Only a regular local file is sent; a missing path or a folder is skipped without an
            // error.
            boolean ok = file.isFile();
            if (ok) try {
                LocalDrive.Item it = drive().get(uploadTo);
                // an equal byte length is taken as unchanged; with uploadIgnoreNewerFile a newer copy there stays
                if (it.size == file.length() || uploadIgnoreNewerFile && file.lastModified() < it.modified) ok = false;
            } catch (FileNotFoundException e) {}
            if (ok) {
                InputStream input = T.file2InputStream(mFilename);
                try {
                    drive().upload(uploadTo, input, file.length(), progress());
                } finally {
                    input.close();
                }
            }
            // Unlike the copy, move and delete workers, this returns the result of the rest, so a
            // failure later in the list makes the whole upload false.
            if (GdriveFiles.size() > 0) return uploadFiles();
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * In handler mode, a closing 100% is sent only if progress messages went out, then the last
     * file name signals completion. Otherwise the last remote folder is listed again, and the
     * constructor strips its tag.
     */
    private void uploadFiles_end() {
        if (async_type==2) {//uploading
            if (msgHandler!=null) {
                if (sentMsg!=null) sendMessage("[Gdrive]"+ mContext.getString(R.string.backup) + ": 100%");
                sendMessage(mFilename);
            } else new GdriveTask(mContext, 0, A.lastGdrivePath).execute();
        }
    }

    /**
     * Maps "/" to "" so that joining with "/" + name gives "/a.epub" rather than "//a.epub".
     */
    private String dealParentPath(String path) {
        return (path.equals("/"))?"":path;
    }

    /**
     * Each path goes into saveTo under its own name, e.g. "/a/b.txt" with saveTo "/dst" becomes
     * "/dst/b.txt".
     */
    private boolean doCopy() {
        try {
            mFilename = GdriveFiles.get(0);
            GdriveFiles.remove(0);
            drive().copy(mFilename, saveTo + "/" + T.getFilename(mFilename));
            if (mCanceled) return false;
            // The -1 marker only refreshes the dialog's [n/total] message and leaves the bar value
            // unchanged.
            publishProgress(new Long[]{-1L});
            if (GdriveFiles.size() > 0) doCopy();
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * Without a handler, the last remote folder is listed again so the copies show.
     */
    private void doCopy_end() {
        if (async_type==5 && msgHandler==null) new GdriveTask(mContext, 0, A.lastGdrivePath).execute();
    }

    /**
     * Same flow as doCopy, but the source path is removed on the drive.
     */
    private boolean doMove() {
        try {
            mFilename = GdriveFiles.get(0);
            GdriveFiles.remove(0);
            drive().move(mFilename, saveTo + "/" + T.getFilename(mFilename));
            if (mCanceled) return false;
            publishProgress(new Long[]{-1L});
            if (GdriveFiles.size() > 0) doMove();
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * Without a handler, the last remote folder is listed again after the move.
     */
    private void doMove_end() {
        if (async_type==4 && msgHandler==null) new GdriveTask(mContext, 0, A.lastGdrivePath).execute();
    }

    /**
     * Deletes each listed remote path in list order, one per call.
     */
    private boolean doDelete() {
        try {
            mFilename = GdriveFiles.get(0);
            GdriveFiles.remove(0);
            drive().delete(mFilename);
            if (mCanceled) return false;
            publishProgress(new Long[]{-1L});
            if (GdriveFiles.size() > 0) doDelete();
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * Without a handler, the last remote folder is listed again after deletion.
     */
    private void doDelete_end() {
        if (async_type==6 && msgHandler==null) new GdriveTask(mContext, 0, A.lastGdrivePath).execute();
    }

    /**
     * Uses move from the old full path with the key as the destination; there is no separate
     * rename call.
     */
    private boolean doRename() {
        try {
            drive().move(mFilename, saveTo);
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * Without a handler, the last remote folder is listed again to show the new name.
     */
    private void doRename_end() {
        if (async_type==7 && msgHandler==null) new GdriveTask(mContext, 0, A.lastGdrivePath).execute();
    }

    private boolean doFileExists() {
        // searchKey carries the answer: "folder", "file" or "not" (any error counts as "not")
        try {
            searchKey = drive().get(mFilename).isFolder ? "folder" : "file";
        } catch (Exception e) {
            searchKey = "not";
        }
        return true;
    }

    /**
     * The reply has the form path:answer, e.g. "/books/a.epub:file".
     */
    private void doFileExists_end() {
        if (async_type==8) {
            A.log("fileExists:" + mFilename + " ->" + searchKey);
            if (msgHandler!=null) {
                sendMessage(mFilename + ":" + searchKey);
            }
        }
    }

    /** Names holding searchKey (ignoring case) in path and the folders below it; the results become main.fileList. */
    private boolean doSearch(String path) {
        try {
            // Recursive calls share one result list, so only the outermost call creates it and
            // publishes it.
            boolean top = searchResults == null;
            if (top) searchResults = new ArrayList<Map<String, Object>>();
            searchingPath = path;
            // The -1 marker makes the dialog show searchingPath, the folder now being walked.
            publishProgress(new Long[]{-1L});
            for (LocalDrive.Item it : drive().list(path)) {
                if (mCanceled) return false;
                // The match is case-insensitive, e.g. key "Moon" matches "moonlight.txt". A
                // matching folder is added and also walked into.
                if (it.name.toLowerCase().contains(searchKey.toLowerCase())) searchResults.add(fileItem(it));
                // A cancel or an error anywhere in a subfolder stops the whole search.
                if (it.isFolder && !doSearch(it.path)) return false;
            }
            if (top) {
                searchSaveCount = searchResults.size();
                // main.fileList is replaced only when there are hits, so a search with no results
                // leaves the shown list as it was.
                if (searchSaveCount > 0 && main != null) main.fileList = searchResults;
            }
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * With hits, files_type 5 marks the list as search results, and the path line shows the key
     * and the count.
     */
    private void doSearch_end() {
        if (async_type==3 && main!=null && main.fileLv!=null) {//search
            if (searchSaveCount == 0) {
                T.showAlertText(mContext, mContext.getString(R.string.book_found) + "0");
            } else {
                A.files_type = 5;
                main.sortFileLv(main.fileList, true, A.files_sort_by);
                main.fileLv.setAdapter(main.new MyFileSimpleAdapter());
                if (main.folderSelections.containsKey(A.lastGdrivePath))
                    main.fileLv.setSelection(main.folderSelections.get(A.lastGdrivePath));
                main.setPathText("\"" + searchKey + "\" " + mContext.getString(R.string.book_found) + main.fileList.size());
                for (Map<String, Object> map : main.fileList)
                    A.log("->" + map.get("name") + " : " + map.get("fullname"));
            }
        }
    }

    /**
     * Lists mPath on the drive, or a recovered folder, and hands the rows to main on the UI
     * thread.
     */
    private boolean doDirContent() {
        List<LocalDrive.Item> items = null;
        try {
            items = drive().list(mPath);
        } catch (Exception e) {
            A.error(e);
            if (mCanceled) return false;
            // a missing folder is made and listed; else, with a network, the Drive's root is listed
            if (e instanceof FileNotFoundException) try {
                drive().createFolder(mPath);
                items = drive().list(mPath);
            } catch (Exception e2) {
                A.error(e2);
            }
            if (items == null) {
                errorMsg = e.toString();
                if (A.isNetworkConnecting()) try {
                    // mPath becomes "/", so doDirContent_end records the root as the last folder.
                    // errorMsg stays set, so the user still sees the original error.
                    mPath = "/";
                    items = drive().list(mPath);
                } catch (Exception e2) {
                    A.error(e2);
                }
            }
        }
        // Without main or its list view the result is just whether a listing was obtained. A
        // canceled listing returns true, but onPostExecute still skips its end step.
        if (items == null || mCanceled || main == null || main.fileLv == null) return items != null;
        final ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Names starting with "." are dropped unless A.showHiddenFiles is set.
        for (LocalDrive.Item it : items)
            if (A.showHiddenFiles || !it.name.startsWith(".")) list.add(fileItem(it));
        // shown on the UI thread before doDirContent_end records the path
        main.runOnUiThread(new Runnable() {
            public void run() {
                main.fileList = list;
                A.files_type = 4; //Google Drive folder & files
                // The folder equal to A.gdriveBookPath uses sort mode 5 instead of the user's
                // A.files_sort_by.
                main.sortFileLv(main.fileList, true, mPath.equalsIgnoreCase(A.gdriveBookPath) ? 5 : A.files_sort_by);
                main.fileLv.setAdapter(main.new MyFileSimpleAdapter());
                if (main.folderSelections.containsKey(A.GDRIVE_TAG + mPath))
                    main.fileLv.setSelection(main.folderSelections.get(A.GDRIVE_TAG + mPath));
            }
        });
        return true;
    }

    /**
     * The tagged path is recorded after a successful listing and then shown in the path line.
     */
    private void doDirContent_end() {
        if (async_type==0 && main!=null && main.fileLv!=null) {//dir content
            A.lastGdrivePath = A.GDRIVE_TAG + mPath;
            main.setPathText();
        }
    }

    /**
     * Folders in the list are passed over: nothing is fetched for them, and the next entry
     * follows.
     */
    private boolean downloadFiles() {
        try {
            mFilename = GdriveFiles.get(0);
            GdriveFiles.remove(0);
            LocalDrive.Item it = drive().get(mFilename);
            if (mCanceled) return false;
            else if (!it.isFolder) {
                mFileLen = it.size;
                // E.g. saveTo "/" and name "a.epub" give "/a.epub" via dealParentPath.
                String saveToFilename = dealParentPath(saveTo) + "/" + it.name;
                // a local copy of the same size is used: the target, the cloud cache, the download
                // folder, then the last opened folder
                String cacheFilename = isCacheSameFileSize(saveToFilename);
                // Each fallback place is checked only when it differs from saveTo, since the
                // target itself was checked first.
                if (cacheFilename == null && !saveTo.equals(A.cloud_cache_path))
                    cacheFilename = isCacheSameFileSize(A.cloud_cache_path + "/" + it.name);
                if (cacheFilename == null && !saveTo.equals(A.download_saved_path))
                    cacheFilename = isCacheSameFileSize(A.download_saved_path + "/" + it.name);
                if (cacheFilename == null && !saveTo.equals(A.lastPath))
                    cacheFilename = isCacheSameFileSize(dealParentPath(A.lastPath) + "/" + it.name);

                if (cacheFilename == null) {
                    // downloaded into a ".mr" file, renamed when complete
                    T.createFolder(T.getFilePath(saveToFilename));
                    OutputStream os = new FileOutputStream(saveToFilename + ".mr");
                    try {
                        drive().download(mFilename, os, progress());
                    } finally {
                        os.close();
                    }
                    if (mCanceled) {
                        T.deleteFile(saveToFilename + ".mr");
                        return false;
                    }
                    // The old target is deleted first, so the finished ".mr" file can take its
                    // name.
                    T.deleteFile(saveToFilename);
                    T.renameFile(saveToFilename + ".mr", saveToFilename, true);
                } else if (!cacheFilename.equals(saveToFilename)) {
                    // a single file to open is opened where its copy lies
                    if (fileCount == 1 && openFilenameAfterDownload != null) saveTo = T.getFilePath(cacheFilename);
                    else T.copyFile(cacheFilename, saveToFilename, true);
                }
            }
            if (GdriveFiles.size() > 0) downloadFiles();
            return true;
        } catch (Exception e) {
            A.error(e);
            errorMsg = e.toString();
        }
        return false;
    }

    /**
     * Returns the path only when a regular file of exactly mFileLen bytes exists there; size is
     * the only test, so a different file of equal length also counts.
     */
    private String isCacheSameFileSize(String cacheFilename) {
        File f = new File(cacheFilename);
        if (f.isFile() && f.length()==mFileLen) return cacheFilename;
        return null;
    }

    /**
     * The path to open is built from saveTo, which downloadFiles may have pointed at a cached
     * copy's folder.
     */
    private void downloadFile_end() {
        if (async_type==1 && main!=null && msgHandler==null) {//download
            if (openFilenameAfterDownload!=null) {
                String fn = dealParentPath(saveTo) + "/" + T.getFilename(openFilenameAfterDownload);
                // A ".zip" that is not ".fb2.zip" is not opened; on tab 3 it becomes lastPath and
                // the cloud indicator is reset.
                if (fn.toLowerCase().endsWith(".zip") && !fn.toLowerCase().endsWith("fb2.zip")) {
                    if (A.lastTab==3) {
                        A.lastPath=fn;
                        main.updateFilesCloudIndicator(false,0);
                    }
                } else
                    main.openFile(fn);
            } else if (A.lastTab==3 && A.files_from==0)
                main.showFileList(A.lastPath);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The dialog is closed before any alert, so the alert is not covered by it.
        if (mDialog!=null) mDialog.dismiss();
        if (errorMsg!=null) {
            if (msgHandler==null) T.showAlertText(mContext, errorMsg);
            else sendMessage(errorMsg);
        }

        // Every end step runs, but each one checks async_type and acts only for its own operation.
        if (success && !mCanceled) {
            doDirContent_end();
            downloadFile_end();
            uploadFiles_end();
            doSearch_end();
            doCopy_end();
            doMove_end();
            doDelete_end();
            doRename_end();
            doFileExists_end();
        }
        else {
            // A failed or canceled listing without a handler clears the cloud indicator, unless
            // A.files_from is 2.
            if (msgHandler==null && async_type==0 && main!=null && A.files_from!=2) main.updateFilesCloudIndicator(false, 0);
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        A.log("*" + progress[0] + (progress.length>1?("/"+progress[1]):""));
        // In handler mode only two-value updates are sent, as percentages; -1 markers are ignored.
        if (msgHandler!=null) {
            if (progress.length>1) sendMessage("[Gdrive]"+ mContext.getString(R.string.backup) + ": " + T.getPercentStr(progress[0], progress[1]));
            return;
        }
        // The message is rebuilt on each update so the [n/total] counter and the file name follow
        // the worker.
        if(async_type==3) mDialog.setMessage("\"" + "[Gdrive]"+ searchingPath + "\"\n"+ mContext.getString(R.string.search) + " \"" + searchKey + "\"...");//search
        if(async_type==1) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.download)));//download
        if(async_type==2) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.upload)));//upload
        if(async_type==5) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.copy)));//copy
        if(async_type==4) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.move)));//move
        if(async_type==6) mDialog.setMessage(getDialogMsg(mContext.getString(R.string.delete)));//delete
        // E.g. (512, 2048) sets max 2048 and progress 512; a lone -1 leaves the bar unchanged.
        if (progress.length>1) mDialog.setMax((int) progress[1].longValue());
        if (progress[0]!=-1) mDialog.setProgress((int) progress[0].longValue());
    }

    /**
     * When a file is to be opened after download, only its tagged name is shown. Otherwise a
     * counter is shown, e.g. fileCount 3 with two entries left gives "[1/3]", and "[0/3]" before
     * the first entry is taken.
     */
    private String getDialogMsg(String orginalName) {
        return (openFilenameAfterDownload!=null)?(A.GDRIVE_TAG + openFilenameAfterDownload):(orginalName + " [" + (fileCount - GdriveFiles.size()) + "/" + fileCount + "]: " + mFilename);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * The message is posted only when the handler belongs to the current ActivityTxt or
     * ActivityMain instance. Other handlers still set sentMsg but receive nothing.
     */
    private void sendMessage(String msg) {
        if (msgHandler!=null) {
            sentMsg = msg;
            if (!T.isNull(ActivityTxt.selfPref) && msgHandler == ActivityTxt.selfPref.handler)
                msgHandler.sendMessage(msgHandler.obtainMessage(50001, msg));
            if (!T.isNull(ActivityMain.selfPref) && msgHandler == ActivityMain.selfPref.handler)
                msgHandler.sendMessage(msgHandler.obtainMessage(50001, msg));
        }
    }
}
