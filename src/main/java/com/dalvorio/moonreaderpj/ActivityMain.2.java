package com.dalvorio.moonreaderpj;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.CircleImageView;
import com.dalvorio.components.MyDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener{
	public ArrayList<Map<String, Object>> fileList;
	private int focusWaitTime = -1, folderFileCount = -1;
	BaseCompressor zipper;

	public static long backExitTime;

	private boolean disableBackKey = false, dPadKeyPressed = false;
	TextView subTitle;
	public HashMap<String, Integer> folderSelections = new HashMap<String, Integer>();
	private boolean fileListHasFolder, fileListHasFile;

	public ListView fileLv;
	Handler focusHandler;

	TextView annotAll;
	ListView annotBookLv;
	View.OnClickListener annotFilterClick;
	View annotShare;
	ListView annotsLv;
	DrawerLayout drawerLayout;
	boolean isSelectedState;
	public View main_files;
	private String recent_searcy_key;
	FrameLayout startDrawer;
	String annotKey = null;
	boolean annotUpdated = false;

	void focusLastFile() {
		if (com.dalvorio.books.T.getFilePath(A.lastFile).equals(A.lastPath)) {
			if (focusHandler == null)
				focusHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							// Skips auto-focus once the user has moved the selection past the
							// first row, so a delayed message never overrides the user's own
							// choice.
							if (fileLv == null || fileLv.getSelectedItemPosition() > 0)
								return;
							int index = -1;
							// Matching ignores case on both sides, so "/sdcard/Book.EPUB" selects
							// the row "/sdcard/book.epub".
							String lastFile = A.lastFile.toLowerCase();
							for (int i = 0; i < fileList.size(); i++) {
								// Header rows ("#*#1" folders, "#*#2" files) have no "fullname",
								// so they must be skipped before the cast below.
								if (fileList.get(i).containsKey("special"))
									continue;
								String fullname = (String) fileList.get(i).get("fullname");
								fullname = fullname.toLowerCase();
								if (fullname.equals(lastFile)) {
									index = i;
									break;
								}
							}
							if (index != -1)
								fileLv.setSelection(index);
						} catch (Exception e) {
							A.error(e);
						}
					}
				};

			// The first call waits 100 ms since focusWaitTime starts at -1, and every later call
			// also waits 100 ms because the line below sets it; the delay lets the list adapter
			// fill before the selection is set.
			focusHandler.sendEmptyMessageDelayed(0, focusWaitTime == -1 ? 100 : focusWaitTime);
		}
		focusWaitTime = 100;
	}

	View folderSV;

	public HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();

	class ImageViewCombine {
		View v;
		Drawable d;
		String filename;
		boolean animation;

		public ImageViewCombine(View iv, Drawable d, String filename,
				boolean animation) {
			super();
			this.v = iv;
			this.d = d;
			this.filename = filename;
			this.animation = animation;
		}

	}

	protected void startAlphaAnimation(ImageView iv) {
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(400);
		iv.startAnimation(anim);
	}

	protected void setImageCoverRate(View iv, boolean coverRate) {
		if (iv instanceof CircleImageView)
			((CircleImageView) iv).coverRate = coverRate;
	}

	Drawable getIconDrawable(ImageView iv, String filename, int imageResId) {
		Drawable d = null;
		iv.setTag(filename);
		if (A.epubThunbnail) {
			setImageCoverRate(iv, true);
			// With thumbnails on, the cache key becomes the cache-file name rather than the passed
			// name, so both lookup and the later put in setFileIcon use the same key.
			filename = BaseCompressor.getZRCacheFile(filename, true);
			checkImageCache();
			if (imageCache.containsKey(filename))
				return imageCache.get(filename);
			else {
				String ext = com.dalvorio.books.T.getFileExt(filename);
				if (A.isImageFileExt(ext))
					return setFileIcon(iv, filename, true);
				else if (ext.equals(".apk"))
					return setFileIcon(iv, filename, true);
				else if (A.isReadableFile(filename)) {
					String imageFile = A.getBookThumbFile(filename);
					// A length of 0 or 1 means there is no thumbnail; the code then falls through
					// to the generic resource icon.
					if (imageFile.length() > 1)
						return setFileIcon(iv, imageFile, true);
				}

			}
		}
		setImageCoverRate(iv, false);
		// Resource icons are cached under "#" plus the id so they cannot collide with file-path
		// keys in the same map.
		String id = "#" + imageResId;
		if (imageCache.containsKey(id))
			d = imageCache.get(id);
		else
			try {
				d = getResources().getDrawable(imageResId);
				imageCache.put(id, d);
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the whole cache is dropped and null is returned; callers
				// must accept a null drawable.
				clearImageCache();
			} catch (Exception e) {
			}

		return d;
	}

	private Drawable setFileIcon(View v, final String filename,
			final boolean animation) {
		Drawable d = null;
		// On a cache miss this returns null at once; the real drawable arrives later through
		// imageHandler, which can use the view's tag to check the row still shows this file.
		if (imageCache.containsKey(filename))
			d = imageCache.get(filename);
		else {
			v.setTag(filename);
			// loads the icon in the background and hands it to imageHandler
			Thread t = new Thread() {
				public void run() {
					try {
						if (A.isLowestMemory())
							clearImageCache();
						Drawable d;
						// Cover width is doubled on tab 3, e.g. cover_quality 150 loads at width
						// 300.
						int w = A.cover_quality * 1;
						if (A.lastTab == 3)
							w *= 2;

						if (com.dalvorio.books.T.getFileExt(filename).equals(".apk"))
							d = A.getApkFileIcon(filename);
						else
							d = A.getFileDrawable(new File(filename),
									1, w);

						if (d != null)
							imageHandler.sendMessage(imageHandler.obtainMessage(
									0, new ImageViewCombine(v, d, filename,
											animation)));
					} catch (java.lang.OutOfMemoryError e) {
						clearImageCache();
					} catch (Exception e) {
						A.error(e);
					}
				}
			};
			// Runs at minimum priority so thumbnail loading does not slow list scrolling.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		return d;
	}

	private ArrayList<Map<String, Object>> createFileList(String path) {

		File[] files = new File(path).listFiles();
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// An unreadable or missing path falls back to "/sdcard", then "/", and "path" is reset so
		// child paths below are built from the folder actually listed; if even "/" fails an empty
		// list is returned.
		if (files == null) {
			A.scanPath = A.default_book_folder;
			A.lastPath = "/sdcard";
			files = new File(A.lastPath).listFiles();
			if (files == null) {
				A.lastPath = "/";
				files = new File("/").listFiles();
			}
			if (files == null)
				return list;

			path = A.lastPath;
		}

		// Counts every entry, including hidden folders that are not added to the list.
		folderFileCount = files.length;

		setPathText();

		ArrayList<String> fileNameList = new ArrayList<String>();
		ArrayList<String> fileNameList2 = new ArrayList<String>();
		ArrayList<String> folderNameList = new ArrayList<String>();

		for (File file : files) {
			String fname = file.getName();
			if (file.isFile())
				if (A.isSupportedFile(fname))
					fileNameList.add(fname);
				else
					fileNameList2.add(fname);

			if (file.isDirectory()
					&& (A.showHiddenFiles || !fname.startsWith(".")))
				folderNameList.add(fname);
		}

		// Supported books come first, then other files; the final sort may still reorder them.
		fileNameList.addAll(fileNameList2);

		// folders
		fileListHasFolder = folderNameList.size() > 0;
		if (fileListHasFolder) {
			Map<String, Object> map3 = new HashMap<String, Object>();
			// "#*#1" and "#*#2" are section header rows marked "special"; click handling ignores
			// any row whose text starts with "#*#".
			map3.put("name", "#*#1");
			map3.put("image", R.drawable.aiunknow);
			map3.put("special", true);
			list.add(map3);
		}
		for (String name : folderNameList) {
			String path2;
			// Avoids a double slash for children of the root, e.g. "//data".
			if (path.equals("/"))
				path2 = "/" + name;
			else
				path2 = path + "/" + name;
			File file = new File(path2);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("image", R.drawable.iconfolder);
			map.put("date", file.lastModified());
			// Folders get size 0 so size sorting keeps them together.
			map.put("size", 0L);
			map.put("fullname", path2);
			list.add(map);
		}

		// files
		fileListHasFile = fileNameList.size() > 0;
		if (fileListHasFile) {
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put("name", "#*#2");
			map3.put("image", R.drawable.aiunknow);
			map3.put("special", true);
			list.add(map3);
		}
		for (String name : fileNameList) {
			String path2 = path + "/" + name;
			File file = new File(path2);
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("name", name);
			map2.put("image", A.getFileIcon(path2));
			map2.put("date", file.lastModified());
			map2.put("size", file.length());
			map2.put("fullname", path2);
			list.add(map2);
		}

		sortFileLv(list, true, A.files_sort_by);
		return list;
	}

	public void setPathText() {
		setPathText(null);
	}

	public void setPathText(String text) {

		String path;

		if (text != null) {
			subTitle.setText(text);
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);

			path = getCurrentPath();
			// Inside an archive "a.zip?dir/x" is shown as "a.zip?/dir/x" so the archive name
			// becomes its own breadcrumb cell; a trailing slash left by the replace is dropped.
			if (path.indexOf("?") != -1) {
				path = path.replace("?", "?/");
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
			}

			setPathFolderList(path);
		}
	}

	String lastPathFolder;
	Drawable dFolderArrow;

	private void setPathFolderList(String path){
		// Rebuilds the breadcrumb only when the path changes, keeping the scroll position
		// otherwise.
		if (!path.equals(lastPathFolder)) {
			lastPathFolder = path;
			
			folderSV = main_files.findViewById(R.id.horizontalScrollView1);
			folderSV.setVisibility(View.VISIBLE);
			folderSV.setBackgroundColor(0x05333333);
			
			LinearLayout ll = (LinearLayout)main_files.findViewById(R.id.foldersLay);
			ll.removeAllViews();
			
			String[] folders;
			// The root "/" (or an empty path) yields a single empty segment, shown as "/".
			if (path.length() <= 1)
				folders = new String[]{""};
			else {
				folders = path.split("/");
			}
				
			String p = "";
			View.OnClickListener folderOnClick = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String tag = (String)v.getTag();
					// The "#" prefix marks the last cell, the current folder; its saved scroll
					// position is forgotten so reopening starts at the top.
					if (tag.startsWith("#")){ //the cell of the current folder
						tag = tag.substring(1);
						folderSelections.remove(tag);
					}
					if (isLocal()){
						// Reverses the "?/" display form back to "a.zip?" or "a.zip?dir/" so it is
						// a valid archive path.
						tag = tag.replace("?/", "?");
						if (tag.indexOf("?")!=-1){
							if (tag.endsWith("?"))
								tag = tag.substring(0, tag.length()-1);
							else tag+="/";
						}
						// On Android N and later "/" is not listed; tapping root toggles between
						// "/storage" and "/sdcard". The non-short-circuit "&" still evaluates both
						// operands.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N & tag.equals("/"))
							if(A.lastPath.equals("/storage"))
								tag = "/sdcard";
							else tag = "/storage";
						
						showFileList(tag);
					}
					else showCloudFolder(tag);
				}};
				
			int w = pathFolderWidth();
			if (dFolderArrow==null){
				dFolderArrow = getResources().getDrawable(R.drawable.arrow2);
				dFolderArrow.setBounds(0, 0, w/6, A.d(24f));
			}
			for (int i=0;i<folders.length;i++){
				// Local paths split from "/a/b" give "", "a", "b"; this rebuilds "/", "/a", "/a/b"
				// by omitting the slash before index 1. Cloud paths keep the tag followed by "/"
				// in the first cell.
				if (isLocal()) 
					p += (i==1?"":"/")+folders[i];
				else p += (i<=1?"":"/")+folders[i]+(i>0?"":"/");
				if (i==folders.length-1) p = "#"+p;
				TextView tv = new TextView(this);
				tv.setTag(p);
				tv.setText(folders[i].length()==0?"/":folders[i]);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(A.isTablet?13:12);
				tv.setTextColor(getBookTitleColor());
				tv.setMaxLines(1);
				tv.setEllipsize(TextUtils.TruncateAt.END); 
				tv.setBackgroundResource(R.drawable.my_about_selector);
				tv.setOnClickListener(folderOnClick);
				tv.setCompoundDrawables(null, null, dFolderArrow, null);
				ll.addView(tv, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			// Scrolling is posted so it runs after the new cells are laid out; scrolling by count
			// times cell width shows the last cell.
			new Handler(){
				@Override
				public void handleMessage(Message msg) {
					((HorizontalScrollView)main_files.findViewById(R.id.horizontalScrollView1)).scrollTo(pathFolderWidth()*msg.what, 0);
				}
				
			}.sendEmptyMessage(folders.length);
		}
	}
	
	private int pathFolderWidth(){
		return A.isLargeTablet?A.d(140f):(A.isTablet?A.d(120f):A.d(100f));
	}
	
	private boolean isRootPath(String path){
		switch(A.files_from) {
			case 2: 
				return path.equals(A.DROPBOX_TAG + "/");
			case 4: 
				return path.equals(A.GDRIVE_TAG + "/");
			default:
				return path.equals("/");
		}
	}
	
	String getCurrentPath() {
		switch(A.files_from) {
		case 2: 
			return A.lastDropboxPath.startsWith(A.DROPBOX_TAG) ? A.lastDropboxPath : A.DROPBOX_TAG + A.lastDropboxPath;
		case 4: 
			return A.lastGdrivePath.startsWith(A.GDRIVE_TAG) ? A.lastGdrivePath : A.GDRIVE_TAG + A.lastGdrivePath;
		default:
			return A.lastPath;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		try {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				dPadKeyPressed = true;
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (drawerLayout.isDrawerOpen(startDrawer))
					drawerLayout.closeDrawer(startDrawer);
				else
					openDrawer();
			}
			// Every branch that handles Back sets disableBackKey so onKeyUp does not pass the same
			// press on to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {// a back press consumed here is skipped in onKeyUp
				disableBackKey = false;

				if (drawerLayout.isDrawerOpen(startDrawer)) {
					drawerLayout.closeDrawer(startDrawer);
					disableBackKey = true;
					return result;
				}

				if (isSelectedState) {
					show_select_state(false);
					disableBackKey = true;
					return result;
				}

				if (A.lastTab == 3) {
					if (A.files_type == 1) {
						showFileList(A.lastPath);
						disableBackKey = true;
						return result;
					}else if (A.files_type == 3) {
						showCloudFolder(A.lastDropboxPath);
						disableBackKey = true;
						return result;
					}else if (A.files_type == 5) {
						showCloudFolder(A.lastGdrivePath);
						disableBackKey = true;
						return result;
					}
					String path = isLocal() ? A.lastPath.toLowerCase()
							: getCurrentPath();
					// "/sdcard" and "/mnt/sdcard" count as top folders, so Back from them exits
					// instead of going up.
					if (!isRootPath(path) && !path.equals("/sdcard") && !path.equals("/mnt/sdcard")) {
						goUpFolder();
						disableBackKey = true;
						return result;
					}
				}
				if (A.lastTab == 1) {
					if (doNetBack()) {
						disableBackKey = true;
						return result;
					}
				}

				if (A.lastTab == 2) {
					if (doShelfBack()) {
						disableBackKey = true;
						return result;
					}
				}
				
				if (A.lastTab == 4){
					if (A.lastStatisticsPage==0 && annotsLv!=null && annotBookLv!=null){
						if (annotsLv.getVisibility()==View.VISIBLE){
							annotsLv.setVisibility(View.GONE);
							annotShare.setVisibility(View.GONE);
							annotsLv.setAdapter(null);
							annotBookLv.setVisibility(View.VISIBLE);
							if (annotUpdated){
								annotUpdated = false;
								refreshAnnotList();
							}
							setStatisticsTabTitle();
							showTotalAnnotsCount(annotKey);
							return result;
						}else if (!com.dalvorio.books.T.isNull(annotKey)){
							annotKey = null;
							annotFilterClick.onClick(annotAll);
							refreshAnnotList();
							return result;
						}
					}
				}
				
				if (A.lastTab == 0 && !com.dalvorio.books.T.isNull(recent_searcy_key)){
					
					do_recent_search(null);
					return result;
				}
				
				// Stored before exitProgram, which can compare it against a second press.
				backExitTime = SystemClock.elapsedRealtime();
				exitProgram();
				
				return result;
			}
		} catch (Exception e) {
			A.error(e);
		}

		return result = super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (disableBackKey)
				disableBackKey = false;
			else
				result = super.onKeyUp(keyCode, event);
			break;

		case KeyEvent.KEYCODE_SEARCH:
			doSearchByTab();
			break;

		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}

		return result;
	}

	
	private void doSearchByTab() {
		switch (A.lastTab) {
		default:
			break;
		}
		
	}

	private void saveLastFileItem() {
		if (fileLv != null)
			A.lastPathItem = fileLv.getFirstVisiblePosition();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		zipper = null;

		// The header row sits at position 0, so positions are shifted down by one to index
		// fileList.
		if (fileLv.getHeaderViewsCount() > 0) {
			if (position == 0)
				return;
			position--;
		}

		if (isSelectedState) {
			((MyFileSimpleAdapter) getAdapter(fileLv)).inverseChecked(position);
			return;
		}
		
		// The "#*#" check relies on the string "fullname"; header rows lack it.
		if (fileList == null || ((String)fileList.get(position).get("fullname")).startsWith("#*#"))
			return;
		
		doFileItemClick(position);
	}

	private void doFileItemClick(int position) {
		String fullname = (String) fileList.get(position).get("fullname");
		
		if (!isLocal()){ 
			//it is dropbox/gdrive, open the cloud folder or file
			Integer i = (Integer) fileList.get(position).get("image");
			// Cloud folders are told apart only by their icon resource.
			boolean isFolder = i == R.drawable.iconfolder || i == R.drawable.aishare;
					
			if (isFolder)
				showCloudFolder(fullname);
			else openCloudFile(fullname, A.cloud_cache_path, A.files_from);
			return;
		}
			
		
		File file = new File(fullname);
		if (isZipPath(fullname) || file.isDirectory()) {
			// Saves the first visible row of the current folder so returning to it restores the
			// scroll.
			folderSelections.put(A.lastPath, fileLv.getFirstVisiblePosition());
			showFileList(fullname);
		}
		else if (fullname.indexOf("?") != -1 || file.isFile())
			openFile(fullname);
	}

	private void showZipFileList(String fullpath) {
		try {
			A.lastPath = fullpath;
			setPathText();

			int i = fullpath.indexOf("?");
			// "book.zip?dir/a.txt" splits into archive "book.zip" and virtual path "dir/a.txt";
			// with no "?" the virtual path is "" (archive root).
			String zipFileName = i != -1 ? fullpath.substring(0, i) : fullpath;
			String virtualPath = i != -1 ? fullpath.substring(i + 1) : "";
			zipper = BaseCompressor.createZipper(fullpath);

			fileList = new ArrayList<Map<String, Object>>();

			ArrayList<String> list = zipper.getFileList(virtualPath);

			for (i = 0; i < list.size(); i++) {
				String fname = list.get(i);
				BaseCompressor.ZRFileInfo info = zipper.getFileInfo(fname);
				if (info == null)
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				// Folder entries end with "/", so the name is taken from the path without the
				// trailing slash.
				map.put("name", fname.endsWith("/")?com.dalvorio.books.T.getFilename(com.dalvorio.books.T.getFilePath(fname)):com.dalvorio.books.T.getFilename(fname));
				map.put("image",
						fname.endsWith("/") ? R.drawable.iconfolder : 
								A.getFileIcon(fname));
				map.put("date", info.date);
				map.put("size", info.size);
				map.put("fullname", zipFileName + "?" + fname);
				fileList.add(map);
			}

			fileLv.setAdapter(new MyFileSimpleAdapter());
			A.files_type = 0;
		} catch (Exception e) {
			A.error(e);
		}
	}


	public void openFile(String filename){
		openFile(filename, 0, true);
	}
	
	public void openFile(final String filename, final int requestCode, boolean showAlert) {
		// Only the archive part before "?" must exist on disk; the inner entry is read through the
		// cache file.
		String checkFile = filename.indexOf("?") != -1 ? filename.substring(0, filename.indexOf("?")) : filename;
		if (com.dalvorio.books.T.isFile(checkFile)){
			if (A.isSupportedFile(filename))
				openFile2(filename, requestCode);
			else {
				final String targetFile = BaseCompressor.getZRCacheFile(filename);
				if (A.isImageFileExt(com.dalvorio.books.T.getFileExt(targetFile))){
					Intent iv = new Intent(this, PicGalleryShow.class);
					iv.putExtra("imageFile", filename);
					startActivity(iv);
				}else if (A.isMimeWithSystem(com.dalvorio.books.T.getMIMEType(targetFile))){
					if (showAlert)
						com.dalvorio.books.T.openFileWithDefaultApp(this, targetFile);
					else if (com.dalvorio.books.T.getMIMEType(targetFile).startsWith("text"))
						openFile2(filename, requestCode);
					else 
						{
							com.dalvorio.books.T.openFileWithDefaultApp(this, targetFile);
							this.finish();
						}
							
				}else {
					if (showAlert){
						new MyDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.unknow_book_hint)
							.setPositiveButton(R.string.text_mode, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openFile2(filename, requestCode);
								}
							}).setNegativeButton(R.string.system_applications, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									com.dalvorio.books.T.openFileWithDefaultApp(ActivityMain.this, targetFile);
									
								}
							}).show();
					}else openFile2(filename, requestCode);
					
				}
			}
		}else
			com.dalvorio.books.T.showAlertText(this,getString(R.string.error), getString(R.string.filename) + " \""
						+ checkFile + "\" " + getString(R.string.not_exists));
	}

}
