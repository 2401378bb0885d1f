/*
 * Shows a list of images full screen in a swipeable pager, with a thumbnail strip and a top bar
 * that can be toggled. The images come from a folder of picture files, from a compressed archive,
 * or from the open ebook's image list. onCreate builds imageFiles and then initView wires up the
 * bars and the pager. Pager pages load through setImageView and thumbnails through
 * setImageDrawable. Archive entries are extracted to cache files by one background thread that
 * drains the shared zipImageList queue, and decoded results return to the UI thread through
 * imageHandler. imageCache holds drawables for both views and is emptied on pause and under memory
 * pressure.
 */
package com.dalvorio.moonreaderpj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BaseEBook;
import com.dalvorio.books.T;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.BatteryTextView;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyUnRar;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.comicview.ComicView;
import com.dalvorio.components.comicview.DefaultOnDoubleTapListener.OnSingleTap;

import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings({"unchecked", "deprecation"})
public class PicGalleryShow extends MyActivity implements OnClickListener {
	// Set in onCreate and cleared in onDestroy; the options dialog's listeners call back into the
	// activity through it.
	public static PicGalleryShow selfPref; 
	// Set on the first initGallery call so the strip's adapter and listeners are attached only
	// once.
	boolean galleryInited;
	Gallery gallery;
	FrameLayout baseFrame;
	View daynightIv, playIv, backIv, shareIv, optionIv, topLay;
	ProgressBar progressIndicator;
	private ProgressDialog progressDlg;
	TextView titleTv;
	// Reset at strip setup and on every key press; onItemSelected only cancels a pending fade when
	// more than 1000 ms have passed since this time.
	long tmpTime;
	private BaseCompressor zipper;
	String currentImageFile;
	MyViewPager viewPager;
	
	// Message codes: 0 fades the bars out (5000 ms for an archive, 3000 ms otherwise), 1 is a
	// slideshow step that wraps past the last image, 2 and 3 hide and show the spinner, 4 drops
	// the strip unless that was already done, and 10 and 11 show (with msg.obj as text) and
	// dismiss the progress dialog. Worker and timer threads post here so that view changes run on
	// the handler's thread.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) hideGallery(isCbz() ? 5000 : 3000);
			if (msg.what == 1) goNextImage(true);
			if (msg.what == 2) showProgressIndicator(false);
			if (msg.what == 3) showProgressIndicator(true);
			if (msg.what == 4) if (!galleryClearTag) {
				clearGallery();
				System.gc();
			}
			if (msg.what == 10) showProgressMessage(true, (String) msg.obj);			
			if (msg.what == 11) showProgressMessage(false, null);			
		}
	};

	// The single extraction worker; doUnzipToCache starts a new one only when this one is null or
	// no longer alive.
	private Thread zipThread;
	// Pending extraction jobs with the next one at index 0; additions and removals are done under
	// the activity's monitor.
	private ArrayList<ImageViewCombine> zipImageList;
	private boolean disableBackKey = false;
	// Entry the worker is extracting at the moment, or null; loaders skip decoding that entry's
	// cache file while it is being written.
	private String unzippingFile;
	// thumbnails are cached under the image name plus "s", full images under the plain name
	public HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
	// Once true the strip stays emptied: GalleryAdapter reports zero items and the hide, show and
	// thumbnail paths leave the strip alone.
	private boolean galleryClearTag;
	// Applies a drawable decoded off the UI thread: what 0 targets a pager page and what 1 a
	// thumbnail. The drawable is applied only while the view's tag still equals the job's
	// filename, because the view may have been reused for another position in the meantime.
	// Thumbnails are also dropped once the strip has been cleared.
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageViewCombine ic = (ImageViewCombine) msg.obj;
			if (msg.what == 0) if (ic.comic != null) if (ic.filename.equals(ic.comic.getTag())) {				
				ic.comic.setImageDrawable(ic.d);
				ic.comic.postInvalidate();
			}
			if (msg.what == 1) if (ic.iv != null) if (ic.filename.equals(ic.iv.getTag()) && !isGalleryEmpty()) {				
				ic.iv.setImageDrawable(ic.d);				
				ic.iv.postInvalidate();
			}
			A.saveMemoryLog(ic.toString());
		}
	};
	// Path of an archive opened as a whole (no "?" part); isCbz tests it, and it keys the saved
	// reading progress.
	private String cbz_file;
	Timer slideshowTimer;	
	ArrayList<String> imageFiles;
	// When true, only currentImageFile goes into imageFiles.
	boolean singPicOnly;
	BaseEBook ebook;
	
	// Closes at once when A.book_cache is null. The intent carries either ebookImage, a
	// URI-encoded name resolved through A.ebook and always shown alone, or imageFile. Window
	// features are requested before setContentView, as the platform requires. Any exception during
	// setup, or an empty image list, finishes the activity.
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (A.book_cache == null) {
    		finish();
    	} else {
	    	selfPref = this;
	    	A.tmpOutOfMemoryTag = false;
	    	T.tmpGetFileDrawableOutOfMemory = false;
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT>=11) getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			try{
				Bundle extras = getIntent().getExtras();				
				if (extras.containsKey("ebookImage")) {
					currentImageFile = extras.getString("ebookImage"); 
					currentImageFile = Uri.decode(currentImageFile);
					ebook = A.ebook;					
					singPicOnly = true;
				} else currentImageFile = extras.getString("imageFile");				 
				if(extras.containsKey("singPicOnly")) singPicOnly = extras.getBoolean("singPicOnly");
	        	createImagetFileList();
	        	setContentView(R.layout.gallery);
	        	initView();	        	
	        	if (imageFiles.size()==0) finish();
			} catch (Exception e) {				
				A.error(e);
				finish();
	        }
    	}
    }
	
	// Builds imageFiles. For an archive, a path like "book.cbz?pics/p1.jpg" limits the list to the
	// folder taken from the part after "?", while a bare archive path lists every entry. For a
	// plain file, the files of its folder are listed and sorted. Names without an image extension
	// are dropped, and so are archive entries whose name starts with ".".
	private void createImagetFileList() {
		if (ebook==null) {
			zipper = BaseCompressor.createZipper(currentImageFile);		
			imageFiles = new ArrayList<String>();
			ArrayList<String> il = null; 
			int split = 0;
			if (zipper!=null) {
				// split stays 0 unless an archive was opened, so the block below runs only for an
				// archive opened without "?".
				split = currentImageFile.indexOf("?"); 
				String folder = split==-1 ? "":currentImageFile.substring(split + 1);
				folder = T.getFilePath(folder);
				if (split==-1) il = zipper.getAllList();
				else il = zipper.getFileList(folder);									
			} 
			else if (!singPicOnly) {
				il = T.getFolderFileList(T.getFilePath(currentImageFile), false, true, true, false);
				Collections.sort(il);
			}
			if (singPicOnly) imageFiles.add(currentImageFile);
			else
			if (il!=null) for (String s : il) {
				if (A.isImageFileExt(T.getFileExt(s))) 
					if (zipper==null||!T.getOnlyFilename(s).startsWith(".")) imageFiles.add(s);
			}
			// Reading resumes at the entry saved under cbz_file in cbz_progress, defaulting to the
			// first image. If that entry has no cache file yet, the progress dialog stays up until
			// unzipImagesProc sends message 11.
			if (split==-1) {
				cbz_file = currentImageFile;
				SharedPreferences sp = getSharedPreferences("cbz_progress", MODE_PRIVATE);
				currentImageFile = sp.getString(cbz_file, imageFiles.get(0));
				if (!T.isFile(zipper.getCacheFile(currentImageFile, true, false))) {
					showProgressMessage(true, getString(R.string.loading)+"..."+"      ");
				}
				A.addHistory(cbz_file);
				A.lastFile = cbz_file;
			}
		} else {
			imageFiles = ebook.getImageFileList();
		}
	}

	// initCbzBrowser runs before initViewPager because it looks up statusRight, which
	// updateStatusInfo fills for the first page.
	private void initView() {
		baseFrame = (FrameLayout) findViewById(R.id.base);
		// Assigned here as well because initCbzBrowser sets this view's visibility before its own
		// lookup.
		statusLay = findViewById(R.id.txtStatusLay);
		viewPager = (MyViewPager) findViewById(R.id.mainPager);
		gallery = (Gallery) findViewById(R.id.gallery1);
		titleTv = (TextView) findViewById(R.id.titleTv);
		shareIv = findViewById(R.id.shareIv);
		optionIv = findViewById(R.id.optionIv);
		daynightIv = findViewById(R.id.daynightIv);
		playIv = findViewById(R.id.playIv);
		backIv = findViewById(R.id.backIv);
		topLay = findViewById(R.id.topLay);
		
		shareIv.setOnClickListener(this);
		optionIv.setOnClickListener(this);
		daynightIv.setOnClickListener(this);
		playIv.setOnClickListener(this);
		backIv.setOnClickListener(this);
		
		topLay.setVisibility(View.INVISIBLE);
		gallery.setVisibility(View.INVISIBLE);

		initCbzBrowser();
		
		initViewPager();
	}

	private boolean isCbz() {		
		return cbz_file != null;
	}

	// Builds the strip lazily the first time it is shown. cbzThumbSize is capped at
	// T.getScreenHeight(this)/A.d(3) before any item is sized. Passing show=true also posts
	// message 0 so the new strip fades out again, except in single-picture mode.
	private void initGallery(boolean show) {
		if (!galleryInited) {
			galleryInited = true;
			gallery.setVisibility(View.VISIBLE);
			if (cbzThumbSize>T.getScreenHeight(this)/A.d(3))
				cbzThumbSize = T.getScreenHeight(this)/A.d(3);
			tmpTime = SystemClock.elapsedRealtime();
			gallery.setAdapter(new GalleryAdapter(this));
			// The strip is positioned on the current page before the listeners are attached.
			gallery.setSelection(getCurImagePos());			
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
					// For an archive a tap on a thumbnail moves the pager; tapping the page
					// already shown forces a reload through forceRefreshComic. Other sources
					// switch pages through the selection listener instead.
					if (isCbz()) {						
						currentImageFile = imageFiles.get(pos);
						if (viewPager.getCurrentItem()!=pos) viewPager.setCurrentItem(pos, false);
						else forceRefreshComic();
					} 
				}
			});			
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View v, int pos,
						long arg3) {
					// A fade-out animation still attached means the bars are fading; a selection
					// made more than 1000 ms after tmpTime cancels that fade and keeps the bars
					// up.
					if (gallery.getAnimation() != null) if (SystemClock.elapsedRealtime() - tmpTime > 1000) {
						gallery.setVisibility(View.VISIBLE);
						gallery.setAnimation(null);
						topLay.setVisibility(View.VISIBLE);
						topLay.setAnimation(null);
						A.setSystemUiVisibility(getWindow().getDecorView(), false);
					}
					// The counter is 1-based, so position 0 of 12 images reads "1/12".
					final int p = pos+1;
					titleTv.setText(p+"/"+imageFiles.size());
					if (!isCbz()) if (viewPager.getCurrentItem()!=pos) {
						viewPager.setCurrentItem(pos, false);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {					
				}
			});
			
			if (!singPicOnly && show) handler.sendEmptyMessage(0);
		}
	}

	// Clearing the tag and the cached drawable makes setImageView's guard fail, so the current
	// page is decoded again. The comics array is indexed by the same positions as the pager.
	private void forceRefreshComic() {
		ComicView[] comics = ((ViewTouchPagerAdapter) viewPager.getAdapter()).comics;
		int position = viewPager.getCurrentItem();
		ComicView comic = comics[position];
		if (comic!=null) {
			comic.setTag(null);
			if (imageCache.containsKey(imageFiles.get(position))) imageCache.remove(imageFiles.get(position));
			setImageView(comic, position);
			viewPager.getAdapter().notifyDataSetChanged();
		}
	}

	// Stays -1 until a page has been resolved; after that getCurImagePos returns it without
	// searching.
	int currentPage = -1;
	// Finds the index of currentImageFile and may rewrite that field along the way. With
	// "book.cbz?pics/007.jpg", the part after "?" is reduced by T.getFilename and compared
	// exactly. The reduced name is then compared again as a "/"+name suffix, so "007.jpg" matches
	// "pics/007.jpg". When nothing matches, the result is 0.
	private int getCurImagePos() {
		if (currentPage>-1) return currentPage;
		if (imageFiles.size()==1) return 0;
		if (currentImageFile.indexOf("?") != -1) {
			currentImageFile = currentImageFile.substring(currentImageFile
					.indexOf("?") + 1);			
			currentImageFile = T.getFilename(currentImageFile);
		}
		for (int i = 0; i < imageFiles.size(); i++) {
			if (imageFiles.get(i).equals(currentImageFile)) return i;
		}
		currentImageFile = T.getFilename(currentImageFile);
		for (int i = 0; i < imageFiles.size(); i++) {
			if (imageFiles.get(i).endsWith("/"+currentImageFile)) return i;
		}
		return 0;
	}

	// With time > 0 the strip and the top bar get a fade of that many milliseconds and
	// A.setSystemUiVisibility(..., true) is called; with 0 they hide at once. Visibility changes
	// immediately either way, while the attached animation carries the fade that onItemSelected
	// looks for. When A.tmpOutOfMemoryTag is set, the strip is dropped for good instead of being
	// hidden.
	private void hideGallery(long time) {
		if (time>0) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(time);
			if (galleryInited&&!A.tmpOutOfMemoryTag&&!galleryClearTag) gallery.startAnimation(anim);
			topLay.startAnimation(anim);
			A.setSystemUiVisibility(getWindow().getDecorView(), true);
		}
		if (A.tmpOutOfMemoryTag) clearGallery(); 
		else
		if (galleryInited&&!galleryClearTag) gallery.setVisibility(View.INVISIBLE);
		topLay.setVisibility(View.INVISIBLE);
	}	
	
	// One-way: the flag makes the replacement adapter report zero items, and the decoded drawables
	// are released by clearing imageCache. The flag check keeps a second call from repeating the
	// work.
	private void clearGallery() {
		gallery.setVisibility(View.GONE);
		if (gallery.getAdapter()!=null && !galleryClearTag) {
			galleryClearTag = true;
			gallery.setAdapter(new GalleryAdapter(this));
			clearImageCache();
			System.gc();
			A.saveMemoryLog("clearGallery: ");
		}
	}

	// Background thumbnail loads check this before putting a result into the cache or posting it.
	private boolean isGalleryEmpty() {
		return gallery.getAdapter()==null || galleryClearTag;		
	}
	
	// Fades the top bar and the strip in over 500 ms and selects the current page.
	// initGallery(false) is used when the strip was never built, so no automatic fade-out is
	// scheduled. For an archive on a device where A.sysHasNavBar() is true, the current page is
	// reloaded 200 ms later. Under A.tmpOutOfMemoryTag, or after a clear, only the top bar
	// appears.
	private void showGallery() {
		if (!A.tmpOutOfMemoryTag&&!galleryClearTag) {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			topLay.setVisibility(View.VISIBLE);
			topLay.startAnimation(anim);
			if (galleryInited&&!isGalleryEmpty()) {
				gallery.setSelection(getCurImagePos());
				gallery.setVisibility(View.VISIBLE);
				gallery.startAnimation(anim);
			} else {
				initGallery(false);
			}
			A.setSystemUiVisibility(getWindow().getDecorView(), false);
			if (isCbz() && A.sysHasNavBar()) new Handler() {
				@Override
				public void handleMessage(Message msg) {
					forceRefreshComic();
				}				
			}.sendEmptyMessageDelayed(0, 200);
		}
		else {
			topLay.setVisibility(View.VISIBLE);
			A.setSystemUiVisibility(getWindow().getDecorView(), false);
			clearGallery();
		}
	}

	// Archives reapply the stored brightness. The status clock restarts with a 60000 ms period
	// only when updateBarTime reports that the bar is shown.
	@Override
	protected void onResume() {
		super.onResume();
		A.setSystemUiVisibility(getWindow().getDecorView(), true);
		if (isCbz()) setScreenBrightness(A.galleryBrightnessValue, false);
		if (updateBarTime()) statusHandlerSendMessage(0, 60000);
	}
	
	// The timer and the pending message 1 are cancelled so no slideshow step runs after the
	// activity is destroyed.
	@Override
	protected void onDestroy() {
		if (slideshowTimer != null) {
			slideshowTimer.cancel();
			slideshowTimer = null;
		}
		handler.removeMessages(1);
		if (statusHandler != null) statusHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		selfPref = null;
	}

	// Stores the current entry under cbz_file in cbz_progress, which createImagetFileList reads
	// back on the next open. It also stores "entry:percent" under the lower-cased path in
	// positions10; page 5 of 20 passes (5, 20) to T.getPercentStr. The image cache is emptied on
	// every pause, archive or not.
	@Override
	protected void onPause() {		
		if (isCbz()) {			
			SharedPreferences spc = getSharedPreferences("cbz_progress", MODE_PRIVATE);
			spc.edit().putString(cbz_file, currentImageFile).commit();			
			SharedPreferences sp = getSharedPreferences("positions10", MODE_PRIVATE);
			int pos = getCurImagePos()+1;			
			sp.edit().putString(cbz_file.toLowerCase(), currentImageFile+":"+T.getPercentStr(pos, imageFiles.size())).commit();
			BaseCompressor.createCbzBookCover(cbz_file, zipper, imageFiles.get(0));
		}
		clearImageCache();
		super.onPause();
	}
	
	// Back while the strip is visible, and A.immersive_fullscreen off, only hides the bars.
	// disableBackKey then makes onKeyUp consume the matching release so the activity stays open.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		tmpTime = SystemClock.elapsedRealtime();
		// Volume up and down, page up and down, and the R2 and left thumb buttons go to the previous
		// and next image.
		if (keyCode==KeyEvent.KEYCODE_VOLUME_UP||keyCode==KeyEvent.KEYCODE_PAGE_UP||keyCode==KeyEvent.KEYCODE_BUTTON_R2) goPriorImage(true);
		else
		if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_PAGE_DOWN||keyCode==KeyEvent.KEYCODE_BUTTON_THUMBL) goNextImage(true);		
		else
		if (keyCode==KeyEvent.KEYCODE_MENU) switchGalleyVisible();		
		else
		if (keyCode==KeyEvent.KEYCODE_BACK&&!A.immersive_fullscreen&&gallery.getVisibility()==View.VISIBLE) {
			switchGalleyVisible();
			disableBackKey = true;
		}
		else 
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	
	// The empty branches keep ret true, so the navigation keys handled in onKeyDown never reach
	// super.onKeyUp.
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode==KeyEvent.KEYCODE_VOLUME_UP||keyCode==KeyEvent.KEYCODE_PAGE_UP||keyCode==KeyEvent.KEYCODE_BUTTON_R2) {		
		}
		else
		if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN||keyCode==KeyEvent.KEYCODE_PAGE_DOWN||keyCode==KeyEvent.KEYCODE_BUTTON_THUMBL) {			
		}
		else
		if (keyCode==KeyEvent.KEYCODE_BACK&&disableBackKey) disableBackKey = false;
		else
			ret = super.onKeyUp(keyCode, event);
		return ret;
	}
	
	// With loop=true the last image wraps to the first: with 10 images, position 9 goes to 0; with
	// loop=false it stays put. The bars are hidden at once and any strip animation is dropped
	// before the pager moves.
	private void goNextImage(boolean loop) {
		int pos = getCurImagePos();
		if (!loop && pos==imageFiles.size()-1) return;
		hideGallery(0);
		gallery.clearAnimation();
		if (pos<imageFiles.size()-1) currentPage = pos+1; else currentPage = 0;
		currentImageFile = imageFiles.get(currentPage);
		viewPager.setCurrentItem(currentPage, true);
	}

	// Mirrors goNextImage: position 0 wraps to the last index only when loop is true.
	private void goPriorImage(boolean loop) {
		int pos = getCurImagePos();
		if (!loop && pos==0) return;
		hideGallery(0);
		gallery.clearAnimation();
		if (pos>0) currentPage = pos-1; else currentPage = imageFiles.size()-1;
		currentImageFile = imageFiles.get(currentPage);
		viewPager.setCurrentItem(currentPage, true);
	}

	// Size of the current page, -1 until CbzWidthRatio or CbzHeightRatio computes it; the
	// thumbnail widths are derived from the pair.
	int cbzW=-1, cbzH=-1;
	// Loads pager page pos into comic, skipping the work when its tag already names the file and a
	// drawable is shown. Sources are tried in this order: a cached drawable, the ebook, the plain
	// file, then the archive's cache file. For an archive whose cache file is missing, still being
	// written or undecodable, the entry is queued; the worker later delivers the page through
	// imageHandler with what 0, and the spinner stays up until then.
	void setImageView(ComicView comic, int pos) {
		if (comic!=null) {
			String f = imageFiles.get(pos);
			Object o = comic.getTag();
			if (o==null || !o.equals(f) || comic.getDrawable()==null) {
				// The tag is set before loading so a drawable that arrives later from the worker
				// can be matched to this view.
				comic.setTag(f);
				if (imageCache.containsKey(f)) {
					Drawable d = imageCache.get(f);
					if (d!=null && d.getIntrinsicWidth()>0) {
						comic.setImageDrawable(d); 
						return;
					}
				}
				try {
					Drawable d = null;
					if (ebook!=null) {
						d = ebook.getDrawableFromSource(f, -1);
					} else if (zipper==null) {
						d = getFileDrawable(f);						
					} else {
						showProgressIndicator(true);						
						String cache = zipper.getCacheFile(f, true, false); 
						// The cache file is not read while unzippingFile equals it, since the
						// worker is still writing it.
						if (T.isFile(cache) && !cache.equals(unzippingFile)) {
							d = getFileDrawable(cache);
						}
						// cacheFileOk deletes a cache file that failed to decode, together with
						// its cache entries, so the entry is extracted afresh.
						if (!cache.equals(unzippingFile) && !cacheFileOk(d, cache, f)) {
							doUnzipToCache(null, comic, pos);
						}
					}
					
					// No drawable yet means nothing is set here; archive pages arrive later
					// through imageHandler.
					if (d==null || d.getIntrinsicWidth()<=0) {} 
					else {
						comic.setImageDrawable(d);
						comic.postInvalidate();
						imageCache.put(f, d);
						showProgressIndicator(false);
					}
				} catch (OutOfMemoryError e) {
			    	clearImageCache();
					A.error(e);
		        } catch (Exception e) {			
					A.error(e);
		        }
				// After every load, A.isLowMemory(25) returning true empties the image cache.
				if (A.isLowMemory(25)) clearImageCache();
			}
		}
	}

	// Reads only the image bounds first. A width of at least three screen widths starts decoding
	// at sample size 2: on a 1080-wide screen, 3300 px gives 2 and 3000 px gives 1. If reading the
	// bounds fails, the sample size stays 1.
	private Drawable getFileDrawable(String f) {
		Drawable d;
		int startSampleSize = 1;
		try {
			BitmapFactory.Options opts = getImageOpts(f);
			if (opts.outWidth>=T.getScreenWidth(this)*3) startSampleSize = 2;
		} catch (Exception e) {
			A.error(e);
		}
		d = T.getFileDrawable(this, f, startSampleSize);
		return d;
	}
	
	// Synchronized with the worker's own queue access. The requested entry goes to the front, as a
	// new job or by moving the existing one. The next entry is appended as a prefetch when its
	// cache file is missing. A worker is started, and the spinner shown with message 3, only when
	// none is alive and the queue is not empty.
	private synchronized void doUnzipToCache(ImageView iv, ComicView comic, int pos) {		
		final String file = imageFiles.get(pos);
		if (zipImageList==null) zipImageList = new ArrayList<ImageViewCombine>();
		boolean old = zipImageInProgress(iv, comic, file);
		
		if (!old) {
			zipImageList.add(0, new ImageViewCombine(iv, comic, null, file));
		}
		if (pos+1<imageFiles.size()) {
			String file2 = imageFiles.get(pos+1);
			String cache = zipper.getCacheFile(file2, true, false);
			if (!T.isFile(cache)) {				
				zipImageList.add(new ImageViewCombine(null, null, null, file2));
			}
		}
		if (zipThread==null || !zipThread.isAlive()) {
			if (zipImageList.size()!=0) {
				zipThread = new Thread() {
					public void run() {
						unzipImagesProc();
					}
				};
				zipThread.start();
				handler.sendEmptyMessage(3);
			}
		} 
	}

	// An entry already queued takes the newly supplied views (nulls leave earlier ones in place)
	// and moves to the front. The loop breaks right after changing the list, which keeps the
	// for-each from continuing over a modified list.
	private boolean zipImageInProgress(ImageView iv, ComicView comic, final String file) {
		boolean old = false;
		for (ImageViewCombine ic : zipImageList) {
			if (ic.filename.equals(file)) {
				old = true;
				if (iv != null) ic.iv = iv;
				if (comic != null) ic.comic = comic;
				zipImageList.remove(ic);
				zipImageList.add(0, ic);
				break;
			}
		}
		return old;
	}
	
	// Worker loop that takes the head job, extracts its entry if it has no cache file, then
	// decodes it. The thumbnail is stored under name+"s" and posted as what 1; the page is stored
	// under the plain name and posted as what 0. The loop ends when the queue is empty, the
	// activity is finishing or unzippingFile is already set. Only when the queue empties are
	// messages 2 and 11 sent to hide the spinner and the dialog.
	private void unzipImagesProc() {
		while (zipImageList.size()>0) {
			if (unzippingFile!=null) return;
			if (isFinishing()) return;
			ImageViewCombine ic;
			// The head is read under the lock because doUnzipToCache may insert at index 0 from
			// the UI thread at the same moment.
			synchronized (this) { ic = zipImageList.get(0); }
			unzippingFile = ic.filename;
			Drawable d;
			try {
				String cache = zipper.getCacheFile(ic.filename, true, false);
				if (!T.isFile(cache)) {
					A.crcError = false;
					cache = zipper.getCacheFile(ic.filename, false, false);
					// When the single-entry extraction sets A.crcError, the whole archive, cast to
					// MyUnRar, is extracted by unrarAll before the cache path is fetched again.
					if (A.crcError) {
						unrarAll(zipper);
						cache = zipper.getCacheFile(ic.filename, true, false);
					}
				}	
				 if (T.isFile(cache)) {
					if (ic.iv!=null) {
						d = A.getFileDrawable(new File(cache), 1, 1);
						if (cacheFileOk(d, cache, ic.filename)) {
							imageCache.put(ic.filename+"s", d);
							ic.d = d;
							imageHandler.sendMessage(imageHandler.obtainMessage(1, ic));
						}
					}
					if (ic.comic!=null) {
						d = getFileDrawable(cache);
						if (cacheFileOk(d, cache, ic.filename)) {
							imageCache.put(ic.filename, d);
							ic.d = d;
							imageHandler.sendMessage(imageHandler.obtainMessage(0, ic));
						}
					}
				} //end if isFile(cache)
			} catch (OutOfMemoryError e) {
				clearImageCache();
				A.error(e);
	        } catch (Exception e) {
				A.error(e);
	        }
			A.saveMemoryLog("zipImageList.size():"+zipImageList.size());
			// The job is removed by identity rather than index 0, since new jobs may have been
			// pushed in front of it while it ran. Removal also happens after an error, so a
			// failing entry is not retried forever.
			synchronized (this) { if (zipImageList.contains(ic)) zipImageList.remove(ic); }
			unzippingFile = null;
			// After each job, a set out-of-memory flag or A.isLowMemory(20) returning true resets
			// the flags and empties the image cache.
			if (A.tmpOutOfMemoryTag || T.tmpGetFileDrawableOutOfMemory||A.isLowMemory(20)) { A.tmpOutOfMemoryTag = false; T.tmpGetFileDrawableOutOfMemory = false;  clearImageCache(); }
		} //end while
		handler.sendEmptyMessage(2);
		handler.sendEmptyMessage(11);
	}
	
	// Walks every header in archive order and reports progress through message 10 as "[n/total]
	// name", for example "[3/40] ch1/003.jpg". The total is imageFiles.size(), not the number of
	// headers. An entry whose cache path does not resolve inside A.book_cache is logged and
	// skipped. A failing entry is logged, its stream is closed in finally, and the walk goes on.
	// The walk stops early when the activity is finishing.
	private void unrarAll(BaseCompressor zipper) {
		MyUnRar unrar = (MyUnRar) zipper;
		int entryNum = 0;
		while (true) {
			FileHeader fh = unrar.rar.nextFileHeader();
			if (fh == null) break;
			if (isFinishing()) break;
			handler.sendMessage(handler.obtainMessage(10, "["+(++entryNum)+"/"+imageFiles.size()+"] "+ unrar.getRarFilename(fh)));
			OutputStream fos = null;
			try {
				String name = zipper.getCacheFile(unrar.getRarFilename(fh), true, false);
				if (!isInsideFolder(name, A.book_cache)) {
					A.log("skip extract:"+name);
					continue;
				}
				A.log("extract:"+name);
				fos = T.getFileOutputStream(name);
				unrar.rar.extractFile(fh, fos);
			} catch (Throwable e) {
				A.error(e);
			} finally {
				try{if (fos!=null) fos.close();} 
				catch (Exception e) {
					A.error(e);
				}
			}
		}
		handler.sendEmptyMessage(11);
	}

	// Compares canonical paths, so "." and ".." parts are resolved first. A separator is appended
	// to the base so that "/data/cache2/x" is not counted as inside "/data/cache". An IOException
	// answers false.
	private static boolean isInsideFolder(String file, String folder) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = new File(file).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	// Empties the drawables of both views. When A.isLowMemory(15) returns true, message 4 also
	// drops the strip; this goes through the handler because the method is called from worker
	// threads too.
	private void clearImageCache() {
		imageCache.clear();
		if (A.isLowMemory(15)) handler.sendEmptyMessage(4);
		System.gc();
		A.saveMemoryLog("clearImageCache:");
	}

	// The spinner is created and added to baseFrame on first use, sized A.d(30) square and
	// centred. bringToFront keeps it above the pager on every show.
	void showProgressIndicator(boolean show) {
		if (show) {
			try{
				if (progressIndicator==null) {				
					progressIndicator = new ProgressBar(this);
					baseFrame.addView(progressIndicator);
					FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) progressIndicator
							.getLayoutParams();
					fl.width = A.d(30);
					fl.height = A.d(30);
					fl.gravity = Gravity.CENTER;
					fl.bottomMargin = A.d(10);
					fl.rightMargin = A.d(10);
				}
				progressIndicator.bringToFront();
				progressIndicator.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				A.error(e);
	        }			
		} else 
			if (progressIndicator!=null) progressIndicator.setVisibility(View.GONE);
	}
	
	// One dialog is reused for every message; its theme is chosen from A.mainNightTheme when it is
	// first created.
	private void showProgressMessage(boolean show, String msg) {
		if (show) {
			if (progressDlg == null) {
				if (A.mainNightTheme)
					progressDlg = new ProgressDialog(this,
							R.style.MyProgressDialogDark);
				else
					progressDlg = new ProgressDialog(this);				
				progressDlg.setCancelable(true);
			}
			progressDlg.setMessage(msg);
			progressDlg.show();
		} else 
			if (progressDlg!=null) progressDlg.dismiss();
	}

	// Opens the tip once, tracked by A.showedImageClickTip, and not at all when T.isNull holds for
	// both ActivityMain.selfPref and ActivityTxt.selfPref.
	private void showClickTip() {
		if (A.showedImageClickTip) return;
		if (T.isNull(ActivityMain.selfPref)&&T.isNull(ActivityTxt.selfPref)) return;
		try {
			Intent i = new Intent(this, ClickTip.class);
			i.putExtra("fromPicGallery", true);
			startActivity(i);
			A.showedImageClickTip = true;
		} catch (Exception e) {
			A.error(e);
		}
	}

	// Thumbnail loader. An archive entry without a cache file is queued at once and no thread is
	// started. Otherwise a minimum-priority thread decodes from the ebook, the plain file or the
	// cache file. The result is stored under name+"s" and posted with what 1, unless the strip has
	// been cleared.
	void setImageDrawable(final ImageView iv, final int pos) {
		if (iv==null) return;
		if (zipper != null) {
			String cache = zipper.getCacheFile(imageFiles.get(pos), true, false);
			if (!T.isFile(cache)) {				
				doUnzipToCache(iv, null, pos);
				return;
			} 			
		} 
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					String file = imageFiles.get(pos);
					Drawable d = null;					
					if (ebook!=null) {
						d = ebook.getDrawableFromSource(file, 1);
					} else if (zipper == null) {
						d = A.getFileDrawable(new File(file), 1, 0);
					} else {
						String cache = zipper.getCacheFile(file, true, false);
						if (T.isFile(cache) && !cache.equals(unzippingFile)) {
							d = A.getFileDrawable(new File(cache), 1, 1);
						}
						if (!cache.equals(unzippingFile) && !cacheFileOk(d, cache, file)) {
							doUnzipToCache(iv, null, pos);
						}
					}
					// The view is updated through imageHandler because this code runs on the
					// loader thread.
					if (d!=null&&d.getIntrinsicWidth()>0) 
						if (!isGalleryEmpty()) if (iv!=null) {
							imageCache.put(file+"s", d);
							imageHandler.sendMessage(imageHandler.obtainMessage(1, new ImageViewCombine(iv, null, d, file)));
						}
				} catch (OutOfMemoryError e) {
			    	clearImageCache();
					A.error(e);
		        } catch (Exception e) {
					A.error(e);
		        }
				if (A.isLowMemory(25)) clearImageCache();
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	// A drawable with positive intrinsic width counts as good. Otherwise file f is deleted and
	// both cache keys for entry x are removed, so the next request extracts the entry again
	// instead of reusing the bad file.
	private boolean cacheFileOk(Drawable d, String f, String x) {
		if (d != null && d.getIntrinsicWidth() > 0) {
			return true;
		} else {
			if (!T.isNull(f)) T.deleteFile(f);
			if (imageCache.containsKey(x)) imageCache.remove(x);
			if (imageCache.containsKey(x+"s")) imageCache.remove(x+"s");
		}
		return false;
	}
	
	// Width of the current page, taken from the drawable on screen or else from the bounds of its
	// cache file, and kept in cbzW once known. A value that is 0 or still -1 returns the screen's
	// short or long side instead, depending on A.isLandscape(). GalleryAdapter divides it by
	// CbzHeightRatio to size thumbnails.
	public int CbzWidthRatio() {
		if (cbzW==-1) {
			ComicView comic = getCurComicView();
			if (comic!=null && comic.getDrawable()!=null) cbzW = comic.getDrawable().getIntrinsicWidth(); else {				
				try {
					BitmapFactory.Options opts = getImageOpts(zipper.getCacheFile(currentImageFile, false, false));
					cbzW = opts.outWidth;
				} catch (Throwable e) {
					A.error(e);
				}
			} 
		}
		return cbzW>0?cbzW: (A.isLandscape()? T.getScreenHeight(this):T.getScreenWidth(this));
	}
	
	// Height counterpart of CbzWidthRatio, kept in cbzH; in landscape the fallback is the screen
	// width.
	public int CbzHeightRatio() {
		if (cbzH==-1) {
			ComicView comic = getCurComicView();
			if (comic!=null&&comic.getDrawable()!=null) cbzH = comic.getDrawable().getIntrinsicHeight(); else
			{				
				try {
					BitmapFactory.Options opts = getImageOpts(zipper.getCacheFile(currentImageFile, false, false));
					cbzH = opts.outHeight;
				} catch (Throwable e) {
					A.error(e);
				}
			}
		}
		return cbzH>0?cbzH: (A.isLandscape() ? T.getScreenWidth(this):T.getScreenHeight(this));		
	}

	// inJustDecodeBounds fills only outWidth and outHeight, with no pixels allocated. The
	// descriptor is closed in finally, and a file that cannot be opened raises
	// FileNotFoundException.
	private Options getImageOpts(String cacheImageFile) throws FileNotFoundException {
		ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(
				Uri.fromFile(new File(cacheImageFile)), "r");
		try {
			FileDescriptor fd = pfd.getFileDescriptor();
			Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, opts);
			return opts;
		} finally {
			try { pfd.close(); } catch (IOException e) { A.error(e); }
		}
	}
	
	// Zones 1 to 4 are top, bottom, left and right, each mapped to its configured tap action.
	void doTouchDown(int i) {
		switch (i) {		
		case 1:			
			doEvent(A.doTapScreenTop);
			break;		
		case 2:			
			doEvent(A.doTapScreenBottom);
			break;		
		case 3:			
			doEvent(A.doTapScreenLeft);
			break;		
		case 4:			
			doEvent(A.doTapScreenRight);
			break;
		}
	}		
	
	// Action 0 goes back and 1 goes forward, both without wrapping; other values do nothing.
	void doEvent(int tap) {
		if (tap == 0)
			goPriorImage(false);
		else if (tap == 1)
			goNextImage(false);
	}

	// Area 0 from A.clickArea toggles the bars; areas 1 to 4 go to the configured zone actions.
	private void doTapEvent(MotionEvent hEvent) {				
		switch (A.clickArea(hEvent, false)) {
		case 0:			
			switchGalleyVisible();
			break;		
		case 1:			
			doTouchDown(1);
			break;		
		case 2:			
			doTouchDown(2);
			break;		
		case 3:			
			doTouchDown(3);
			break;		
		case 4:			
			doTouchDown(4);
			break;
		}
	}		

	// The buttons are checked one after another, not with else. Sharing a plain file uses its file
	// URI. For an archive or ebook page, the bitmap of the current page view is inserted into
	// MediaStore and the returned URI is shared.
	@Override
	public void onClick(View v) {
		if (v==shareIv) try {
			Uri imageUri;
			if (ebook==null && zipper==null) {
				imageUri = Uri.fromFile(new File(currentImageFile));
			} else {
				Bitmap bm = ((BitmapDrawable)getCurComicView().getDrawable()).getBitmap();
				String s = zipper!=null?zipper.getCacheFile(currentImageFile, false, false):currentImageFile;
				String path = MediaStore.Images.Media.insertImage(getContentResolver(), bm, T.getFilename(s), null);
				imageUri = Uri.parse(path);
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_SUBJECT, T.getFilename(currentImageFile));
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			startActivity(Intent.createChooser(intent, null));
        } catch (Exception e) {			
			A.error(e);
        }		
		
		// Redraws every page view the pager still holds so the new background setting shows at
		// once.
		if (v==daynightIv) {
			A.galleryWhiteBackground = !A.galleryWhiteBackground;
			setBatteryIcon();
			ComicView[] comics = ((ViewTouchPagerAdapter) viewPager.getAdapter()).comics;			
			for (ComicView comic : comics) if (comic!=null) comic.postInvalidate();
		}

		// The first tap starts a timer firing every A.gallerySlideshowInterval seconds, so 5 gives
		// 5000 ms. The timer posts message 1 so goNextImage(true) runs on the handler's thread and
		// wraps at the end. A second tap cancels the timer.
		if (v==playIv) {
			if (slideshowTimer==null) {
				slideshowTimer = new Timer();				
				slideshowTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(1);
					}
				}, A.gallerySlideshowInterval*1000, A.gallerySlideshowInterval*1000);
				((ImageView) playIv).setImageResource(R.drawable.stop);
			} else {
				slideshowTimer.cancel();
				slideshowTimer = null;
				((ImageView) playIv).setImageResource(R.drawable.play);
			}
			hideGallery(500);
		}

		if (v==backIv) finish();
		
		// The slider's 0-based progress maps to a 1-based percent, so a stored 70 shows as
		// progress 69 and progress 0 sets 1%. Auto brightness is stored as -100, which starts the
		// slider at 50. Moving the slider clears the auto check.
		if (v==optionIv) {
			LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.gallery_options, null);
			final SeekBar sb1 = (SeekBar) ll.findViewById(R.id.screenBrightness);
			final CheckBox statusbarCheck = (CheckBox) ll.findViewById(R.id.statusBar);
			final CheckBox brightAutoCheck = (CheckBox) ll.findViewById(R.id.autoCheck);
			final EditText intervalEdit = (EditText) ll.findViewById(R.id.interval);
			intervalEdit.setText(""+A.gallerySlideshowInterval);
			statusbarCheck.setChecked(A.galleryShowStatusbar);
			statusbarCheck
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							A.galleryShowStatusbar = isChecked;
							statusLay.setVisibility(A.galleryShowStatusbar ? View.VISIBLE
									: View.GONE);
							updateBarTime();
						}
					});

			brightAutoCheck.setChecked(A.galleryBrightnessValue == -100);
			brightAutoCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							if (arg1) {
								A.galleryBrightnessValue = -100;
								PicGalleryShow.selfPref.setScreenBrightness(-100, false);
							} else {
								PicGalleryShow.selfPref.setScreenBrightness(
										sb1.getProgress() + 1, true);
							}
						}
					});
			sb1.setProgress(A.galleryBrightnessValue > 0 ? A.galleryBrightnessValue - 1 : 50);
			sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser) {
						setScreenBrightness(progress + 1, true);
						brightAutoCheck.setChecked(false);
					}
				}
			});
			new MyDialog.Builder(this).setTitle(R.string.menu_options)
					.setView(ll)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// An interval is taken only when positive and different from the
							// current one. A running slideshow restarts by cancelling the timer
							// and replaying a tap on playIv, which schedules the new period.
							int sec = T.string2Int(intervalEdit.getText().toString());
							if (sec > 0 && sec != A.gallerySlideshowInterval) {
								A.gallerySlideshowInterval = sec;
								if (slideshowTimer != null) {
									slideshowTimer.cancel();
									slideshowTimer = null;
									PicGalleryShow.selfPref.onClick(playIv);
								}
							}
						}
					}).show();
		}
	}

	// -100 sets screenBrightness to -1f, a negative value the window takes as no override. Any
	// other value is clamped to 1..100 and stored, so 150 becomes 1.0f and 0 becomes 0.01f.
	public void setScreenBrightness(int brightnessValue, boolean toast) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if (brightnessValue == -100) {
			lp.screenBrightness = -1f;
		} else {
			if (brightnessValue > 100)
				brightnessValue = 100;
			if (brightnessValue < 1)
				brightnessValue = 1;
			if (toast)
				T.showToastText(this, brightnessValue + "%");
			A.galleryBrightnessValue = brightnessValue;
			lp.screenBrightness = brightnessValue / 100f;
		}
		getWindow().setAttributes(lp);
	}
	
	// Either bar being visible counts as shown, so a half-hidden state hides both.
	private void switchGalleyVisible() {
		if (gallery.getVisibility() == View.VISIBLE || topLay.getVisibility()==View.VISIBLE) hideGallery(500);
		else showGallery();
	}
	
	// Writes the 1-based counter to the title and to the status bar when the bar exists.
	private void updateStatusInfo(final int pos) {
		String s = (pos+1)+"/"+imageFiles.size();
		titleTv.setText(s);
		if (statusRight != null) statusRight.setText(s);
		showClickTip();
	}

	View statusLay;
	private TextView statusLeft, statusMiddle, statusRight, statusLeft2;
	// Status bar, options and slideshow controls appear only for an archive, and the status bar
	// also needs A.galleryShowStatusbar. The strip's height is set from cbzThumbSize here, before
	// initGallery caps that field. Trimming of the extraction cache starts here as well.
	private void initCbzBrowser() {
		statusLay.setVisibility(isCbz()&&A.galleryShowStatusbar ? View.VISIBLE : View.GONE);			
		optionIv.setVisibility(!isCbz()?View.GONE:View.VISIBLE);
		playIv.setVisibility(isCbz()?View.VISIBLE:View.GONE);
		if (cbz_file!=null) {		    
			android.widget.FrameLayout.LayoutParams fl = (android.widget.FrameLayout.LayoutParams) gallery.getLayoutParams();
			fl.height = A.d(cbzThumbSize);			
			statusLay = findViewById(R.id.txtStatusLay);
			statusLeft = (TextView) findViewById(R.id.statusLeft);
			statusLeft2 = (TextView) findViewById(R.id.statusLeft2);
			statusRight = (TextView) findViewById(R.id.statusRight);
			statusMiddle = (TextView) findViewById(R.id.statusMiddle);		
			statusLeft.setTextSize(A.statusFontSize);
			statusLeft2.setTextSize(A.statusFontSize);
			statusMiddle.setTextSize(A.statusFontSize);
			statusRight.setTextSize(A.statusFontSize);
			statusLay.setPadding(A.statusMargin, A.statusMargin, A.statusMargin, A.statusMargin);
			gallery.setBackgroundResource(R.drawable.galley_bottom);
			clearFileCache();
			setBatteryIcon();
		}
	}
	
	private void setBatteryIcon() {
		if (statusLeft!=null) ((BatteryTextView) statusLeft).setBatteryIcon(A.galleryWhiteBackground);
	}
	
	// Sums the sizes of the files under A.book_cache on a background thread. Above 120,000,000
	// bytes, every file whose path does not contain this archive's base name is deleted, so the
	// open archive's extracted pages remain.
	private void clearFileCache() {
		if (isCbz()) {
			Thread t = new Thread() {
				public void run() {
					try {
						ArrayList<String> cacheList = T.getFolderFileList(A.book_cache, false, true, false, false);
						long cacheSize = 0;
						for (String f : cacheList) cacheSize += new File (f).length();
						A.log("***cache files:"+cacheList.size()+" sizes:"+cacheSize+" empty automatically when > 100MB", true);
						if (cacheSize>120*1000*1000) {
							A.log("************ delete cache files ***************");
							String thisCacheTag = T.getOnlyFilename(cbz_file);
							for (String f : cacheList) {
								if (!f.contains(thisCacheTag)) T.deleteFile(f);
							}
						}
					} catch (OutOfMemoryError e) {
						A.error(e);
			        } catch (Exception e) {
						A.error(e);
			        }
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	// Creates the handler lazily. It re-posts itself every delayTime while updateBarTime returns
	// true, so the clock stops once the bar is hidden. A pending message with the same code is
	// removed first so repeated calls do not start parallel loops.
	private void statusHandlerSendMessage(final int what, final int delayTime) {
		if (statusHandler == null) {
			statusHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (updateBarTime())
						statusHandler.sendEmptyMessageDelayed(what, delayTime);
				}
			};
		}
		statusHandler.removeMessages(what);
		statusHandler.sendEmptyMessageDelayed(what, delayTime);
	}
	private Handler statusHandler;

	// Fills the status bar with the counter copied from the title, the archive name, the time and
	// the battery text. It works only when the bar is enabled and not GONE, and returns whether it
	// did. A null battery string hides that field.
	private boolean updateBarTime() {
		boolean success = false;
		if (A.galleryShowStatusbar && statusLay.getVisibility() != View.GONE) {
			statusRight.setText(titleTv.getText());
			if (isCbz()) statusMiddle.setText(T.getFilename(cbz_file));
			try {
				statusLeft2.setText(T.time(false, A.use12Hour, A.getLocale()));
				String b = T.getBattery();
				if (b != null) statusLeft.setText(b.trim());
				else statusLeft.setVisibility(View.GONE);
			} catch (Exception e) {
				A.error(e);
			}
			success = true;
		}
		return success;
	}

	// Returns null when the pager has not created the current page or has already destroyed it.
	ComicView getCurComicView() {
		ViewTouchPagerAdapter adapter = (ViewTouchPagerAdapter) viewPager.getAdapter();
		return adapter.comics[getCurImagePos()];
	}
	
	// Height of the strip for archives, 240 by default and capped by initGallery.
	int cbzThumbSize = 240;
	// onPageSelected is the one place that follows swipes: it updates currentPage and
	// currentImageFile and moves the strip when visible. The first page's counter is written
	// explicitly after setCurrentItem.
	private void initViewPager() {
		viewPager.setAdapter(new ViewTouchPagerAdapter());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				updateStatusInfo(position);
				currentPage = position;
				currentImageFile = imageFiles.get(position);
				if (gallery.getVisibility()==View.VISIBLE) if (gallery.getSelectedItemPosition()!=position) gallery.setSelection(position);				
				if (A.isLowMemory(25)) clearImageCache();
				A.log("onPageSelected:"+position);
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		currentPage = getCurImagePos();
		viewPager.setCurrentItem(currentPage);
		updateStatusInfo(currentPage);
	}
	
	// comics holds the live page views by position. destroyItem empties a slot, so
	// forceRefreshComic, the background toggle and getCurComicView only see pages the pager has
	// kept. The array is sized once from imageFiles when the adapter is built.
	public class ViewTouchPagerAdapter extends PagerAdapter {
		ComicView[] comics = new ComicView[imageFiles.size()];

		@Override
		public int getCount() {
			return imageFiles.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			comics[position] = null;
			A.log("destroyItem:"+position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ComicView v;
			// A slot that is still filled reuses its view; setImageView then skips reloading when
			// the tag already matches.
			if (comics[position]==null) {
				v = new ComicView(container.getContext());
				container.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				comics[position] = v;
				setTapEvent(v);
			}
			else {
				v = comics[position];
			}			
			setImageView(v, position);
			A.log("instantiateItem:"+position);
			return v;
		}

		private void setTapEvent(ComicView v) {
			v.mAttacher.doubleTapListener.setOnSingleTap(onComicTap);
		}
		
		OnSingleTap onComicTap = new OnSingleTap() {
			@Override
			public void onTap(MotionEvent e) {
				doTapEvent(e);
			}
		};

		/**
		 * instantiateItem returns the page view itself as its key, so the match is a plain
		 * equality test.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}
	}
	
	
	// Thumbnails for the strip. The constructor reads the first attribute of R.styleable.Gallery
	// as the item background. getCount drops to 0 once the strip has been cleared.
	public class GalleryAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;

		public GalleryAdapter(Context context) {
			mContext = context;
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return galleryClearTag?0:imageFiles.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Archive thumbnails keep the page's aspect ratio: size 240 with an 800×1200 page gives
		 * 240*800/1200+16 = 176 before A.d; other sources use A.d(80). The tag is set before
		 * loading so a late result lands only on a view not yet reused. A thumbnail is looked up
		 * under name+"s" first, then as the full page. A view is returned even when loading
		 * throws.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			try {
				if (convertView==null) iv = new ImageView(mContext); 
				else iv = ((ImageView) convertView);
				iv.setScaleType(isCbz()?ScaleType.FIT_XY: ScaleType.CENTER_INSIDE);
				int w = A.d(isCbz()?
							cbzThumbSize * CbzWidthRatio() / CbzHeightRatio() + 16:80);
				iv.setLayoutParams(new Gallery.LayoutParams(w, LayoutParams.MATCH_PARENT));
				iv.setBackgroundResource(mGalleryItemBackground);
				Drawable d = null;
				String imageFile = imageFiles.get(position);
				iv.setTag(imageFile);
				if (imageCache.containsKey(imageFile+"s")) d = imageCache.get(imageFile+"s");
				else if (imageCache.containsKey(imageFile)) d = imageCache.get(imageFile);						
				if (d!=null && d.getIntrinsicWidth()>0) { 
					iv.setImageDrawable(d);				
				} else setImageDrawable(iv, position);
			} catch (OutOfMemoryError e) {
		    	clearImageCache();
				A.error(e);
	        } catch (Exception e) {			
				A.error(e);
	        }
			if (iv==null) iv = new ImageView(mContext);
			return iv;
		}
	}


	// One extraction or decode job, also used as the message payload. Prefetch jobs carry no views
	// and only produce the cache file; d is filled once the entry is decoded.
	class ImageViewCombine {
		ImageView iv;
		ComicView comic;
		Drawable d;
		String filename;

		public ImageViewCombine(ImageView iv, ComicView comic, Drawable d, String filename) {
			this.iv = iv;
			this.comic = comic;
			this.d = d;
			this.filename = filename;
		}
	}
}
