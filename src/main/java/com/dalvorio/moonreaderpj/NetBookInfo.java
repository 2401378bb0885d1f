/*
 * Shows the details of one catalog entry, taken from N.lastBookEntry, and lets the user download
 * or open it. After the views are filled, message 0 on the handler starts two background threads:
 * one asks for the size of every download URL and posts 2 after each one and 3 at the end, and the
 * other fetches the cover and posts 1. Downloading picks one URL, hands it to BookDownloadService
 * and saves the cover as a PNG, and receiveHandler turns on the read button once the file exists.
 * The static mDrawable, bookHasCover and selfPref are shared with other code and reset in
 * onDestroy.
 */
package com.dalvorio.moonreaderpj;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.MyDialog;
import com.dalvorio.opds.N;
import com.dalvorio.opds.OpdsEntry;
import com.dalvorio.opds.OpdsSite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

public class NetBookInfo extends MyActivity implements View.OnClickListener, View.OnTouchListener{
	TextView phTitle;
	View phExit;
	
	TextView bookTitleTv;
	TextView bookAuthorTv;
	TextView descriptionTv;
	TextView formatTv;
	ImageView bookImage;
	
	public Button downloadB, readB;
	
	OpdsEntry book;
	OpdsSite library;
	public static Drawable mDrawable;
	Drawable dCover;
	public static boolean bookHasCover=false;

	public static NetBookInfo selfPref=null;
	
	// 0: load file sizes and cover, 1: cover loaded, 2: a file size is known, 3: all sizes done
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	if (msg.what ==0) {
            	Thread thread = new Thread() {
            		public void run() {
            			try {
            				// Sizes are fetched one URL at a time. Posting 2 after each one
            				// refreshes the format line as results arrive. An exception ends the
            				// loop before 3 is posted, so the progress bar then stays visible.
            				for (OpdsEntry.BookUrl burl:book.urls) {
            					burl.file_size = T.getUrlFileSize(burl.href);
            					handler.sendEmptyMessage(2);
            				}
            				handler.sendEmptyMessage(3);
            			}catch (Exception e) {
							A.error(e);
						}
            		}
             	};
            	thread.start();                		
        		
        		// Falls back to the thumbnail URL when the entry has no full cover URL.
        		if (book.cover.equals("")) book.cover=book.thumbnail;
        		if (!book.cover.equals("")) {
        			Thread thread2 = new Thread() {
                		public void run() {
                			dCover=	T.getUrlImage(book.cover);
                			
                			// Only publishes the cover while an instance is registered, since
                			// onDestroy sets selfPref to null.
                			if (dCover!=null && !T.isNull(selfPref)) {
                				mDrawable=dCover;
                				handler.sendEmptyMessage(1);                				
                			}      					
                		}
                	};
                	thread2.start();            			
        		}
        	}
            
        	if (msg.what ==1 && (dCover!=null) && (! isFinishing()) ) {
        		int w=dCover.getIntrinsicWidth(); 
        		// Replaces the image unless the new cover is at most half as wide as mDrawable.
        		// For example, with a 200 px drawable, a 150 px cover is shown (300 > 200) but a
        		// 90 px one is not (180 < 200).
        		if (mDrawable==null || w*2>mDrawable.getIntrinsicWidth()) {
        			bookImage.setImageDrawable(dCover);
        			bookHasCover=true;
        		}
        	}
        	
        	if (msg.what==2) {
        		createAvailableFormats();
        	}
        	if (msg.what==3) {
        		findViewById(R.id.progressBar1).setVisibility(View.GONE);
        	}
        }
	};
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.net_book_info);
		
		selfPref=NetBookInfo.this;		
		// The entry is read from a static set elsewhere, so it must be assigned before this
		// activity starts.
		book=N.lastBookEntry;
		if (!T.isNull(ActivityMain.selfPref) && ActivityMain.selfPref.lastLibrary!=null) 
			library = ActivityMain.selfPref.lastLibrary;
		initView();
		A.setDialogNightState(findViewById(R.id.root));
	}
	
	private void initView() {
		try {			
			phTitle = (TextView) findViewById(R.id.titleB);
			phTitle.setText(library!=null? library.title: getString(R.string.netlibrary));
			
			phExit = findViewById(R.id.exitB);
			phExit.setOnClickListener(this);
			
	    	bookTitleTv = (TextView) findViewById(R.id.bfTextTitle);  
	    	bookAuthorTv = (TextView) findViewById(R.id.bfTextAuthor);
	    	descriptionTv = (TextView) findViewById(R.id.bfTextViewDescription);
	    	formatTv = (TextView) findViewById(R.id.formatTv);
	    	downloadB = (Button) findViewById(R.id.cancelB);
	    	readB = (Button) findViewById(R.id.okB);
	    	downloadB.setText(R.string.download);
	    	readB.setText(R.string.read);
	    	
	    	bookImage = (ImageView) findViewById(R.id.bfImageView01);
	    	
	    	downloadB.setOnClickListener(this);
	    	readB.setOnClickListener(this);
	    	
	    	if (book!=null) {
	    		bookTitleTv.setText(book.title);
	    		bookAuthorTv.setText(book.author);
		    	descriptionTv.setText(A.myFromHtml(book.content));
		    	descriptionTv.setOnTouchListener(this);
	    	}
	    	if (mDrawable!=null) bookImage.setImageDrawable(mDrawable);
	
	    	createAvailableFormats();
	    	if (book.urls.size()>0) {
	    		downloadB.setEnabled(true);
	    		// checkAll is true, so reading is enabled when a file for any of the entry's
	    		// formats is already in the download folder.
	    		readB.setEnabled(T.isFile(getDownloadTo(true)));
	    	}else {
	    		downloadB.setEnabled(false);
	    		readB.setEnabled(false);
	    	}
	    	// Starts the size and cover loading described in the handler.
	    	handler.sendEmptyMessage(0);
		}catch (Exception e) {
			A.error(e);
		}
	}
	
	private void createAvailableFormats() {		
		// Also called from the handler after background work, so it is skipped once the activity
		// is finishing.
		if (!isFinishing()) {
			StringBuilder sb = new StringBuilder();
			for (OpdsEntry.BookUrl burl:book.urls) {
				sb.append(sb.length()>0? ", ":"");
				// A size is shown only above 1000 bytes, giving text such as "epub (1.2 MB), pdf".
				sb.append(burl.type + (burl.file_size>1000? " ("+Formatter.formatFileSize(this, burl.file_size)+")":""));
			}
			formatTv.setText(getString(R.string.available_formats) + " " + sb.toString());
		}
	}
	
	
	@Override
	protected void onDestroy() {
		
		// Clears the shared static state so the next instance does not start with this book's
		// cover or a stale reference.
		mDrawable=null;
		selfPref=null;
		bookHasCover=false;
		super.onDestroy();
	}

	public void onClick(View v) {
		if (v==phExit) {
			finish();
			
		}
		if (v==downloadB) {
			if (book==null || book.urls==null)return;
			// With several URLs, a list is shown with each one's number, type and size (size shown
			// when above 0). The tapped index is passed to doDownload.
			if (book.urls.size()>1) {
				String[] urls = new String[book.urls.size()];
				for (int i=0;i<urls.length;i++) urls[i]=getString(R.string.download)+" "+(i+1)
						+ ": "+book.urls.get(i).type
						+(book.urls.get(i).file_size>0? " ("+Formatter.formatFileSize(this, book.urls.get(i).file_size)+")":"");

				new MyDialog.Builder(this)
				.setItems(urls, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {					
						doDownload(which);
					}
				}).show();				
			}else
				doDownload(0);
			
		}
		if (v==readB) {
			String filename = getDownloadTo(true);
			if (T.isFile(filename)) {
				// Removes the download notification that was posted under the id set in
				// downloadBook.
				if (notificationId!=-1) {
					NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(notificationId); notificationId=-1;
				}

				// Comic archives open in the picture gallery and everything else in the text
				// reader. The reader intent's action is the current time, so each launch carries a
				// different action string.
				if (filename.endsWith(".cbz") || filename.endsWith(".cbr")) {
					Intent i=new Intent(this, PicGalleryShow.class);
					i.putExtra("imageFile", filename);
					startActivity(i);
					
				}else {
					A.lastFile = filename;
					Intent i=new Intent(this, ActivityTxt.class);
					i.setAction(String.valueOf(System.currentTimeMillis()));
		    		i.putExtra("bookFile", filename);
		    		startActivity(i);
				}

				finish();	    			
    		}
		}
	}

	private void doDownload(int which) {
		// Must be set before getDownloadTo, because the file extension comes from the selected
		// URL's type.
		book.selectedUrlIndex=which;
		
		File folder = new File(T.getFilePath(getDownloadTo(false)));
		// If the target folder is missing and cannot be created, an alert is shown and no download
		// starts.
		if ( !folder.isDirectory() && !T.createFolder(folder.getAbsolutePath()))
			T.showAlertText(this, "Error", "Failed to create target folder: "+folder.getPath());
		else {
			selfPref=this;
			downloadB.setEnabled(false);
			downloadBook(book.getSelectedUrl());
			saveBookIcon();
			
			if (!T.isNull(ActivityMain.selfPref)) {
				if (ActivityMain.selfPref.lastLibrary!=null) {
					A.trackPageView("/opds/"+ActivityMain.selfPref.lastLibrary.mainUrl);
				}
			}
		}
	}
	
	private int notificationId=-1;
	private void downloadBook(String url) {
		// The product overflows and wraps as an int. The absolute value is the id sent to the
		// service and later cancelled in onClick.
		notificationId= (int) (url.hashCode() * SystemClock.elapsedRealtime());
    	notificationId=Math.abs(notificationId);
		A.log("****start downloadBook, id: "+notificationId +", url: "+url);
		
		Intent i=new Intent(this, BookDownloadService.class);
		i.putExtra("url", url);
		i.putExtra("id", notificationId);
		i.putExtra("saveName", getDownloadTo(false));		
		i.putExtra("user_agent", book.user_agent);
		
		if (!T.isNull(ActivityMain.selfPref) && (ActivityMain.selfPref.lastLibrary !=null)) {			
			i.putExtra("library_xml", ActivityMain.selfPref.lastLibrary.xmlFile);
			// Credentials come from the preferences file named after the library's XML file. They
			// are added only when both the username and the decrypted password are non-empty.
			if (ActivityMain.selfPref.lastLibrary.download_need_login) {
				SharedPreferences sp=getSharedPreferences(ActivityMain.selfPref.lastLibrary.xmlFile, 0);
	        	String username=sp.getString("username", "");
	        	String password= A.getDecryptText(sp.getString("password", ""));
	        	if (!username.equals("") && !password.equals("")) {
					i.putExtra("username", username);
					i.putExtra("password", password);
	        	}
			}
		}
		
		startService(i);
	}
	
    /**
     * Writes the current cover as a PNG into the download cache, named after the book's file name
     * plus ".png". It returns early when the cache folder cannot be made or there is no cover. A
     * drawable that is not a BitmapDrawable makes the cast throw, and the catch logs it.
     */
    private void saveBookIcon() {
    	if (!T.createFolder(T.getFilePath(A.download_cache_path)))
    		return;
    	if (!bookHasCover || (mDrawable==null)) return;
    	
    	OutputStream out=null;
    	try {
    		Bitmap bm = ((BitmapDrawable) mDrawable).getBitmap();
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
    		byte[] bytes = baos.toByteArray();
    			
    		String iconFile=A.download_cache_path + "/" + T.getFilename(getDownloadTo(false)) +".png";
    		out = T.getFileOutputStream(iconFile);
    		out.write(bytes, 0, bytes.length);
    	}catch (OutOfMemoryError e) {
    		A.error(e);
    	}catch (Exception e) {
    		A.error(e);    		
    	}finally {
    		if (out!=null) {
    			try {
    				out.close();
    			} catch (Exception e1) {
    				A.error(e1);
    			}
    		}
    	}
    }

	public boolean onTouch(View v, MotionEvent event) {
 		// Returning false leaves touches on the description to the view's own handling.
 		return false;
	}
	
	/**
	 * Appended to names cut to 100 characters, so a 130-character "title - author" becomes its
	 * first 100 characters followed by this number.
	 */
	private int randomID=T.myRandom(100);
	/**
	 * Builds download folder + "/" + cleaned "title - author" + "." + type. When checkAll is set
	 * and the selected format's file is absent, it tries the other formats' extensions and returns
	 * the first file that exists, otherwise the last path it tried. For example, if the selected
	 * epub is missing but a pdf exists, the .pdf path is returned. Returns "" when there is no
	 * book or no URL can be selected.
	 */
	private String getDownloadTo(boolean checkAll) {
		if (book==null) return "";
		// Gives getSelectedUrl the chance to set an index before giving up.
		if (book.selectedUrlIndex==-1) book.getSelectedUrl();
		if (book.selectedUrlIndex==-1) return "";
		
		String ext="."+book.urls.get(book.selectedUrlIndex).type;
		String name=T.deleteSpecialChar(book.title + " - " + book.author);
		if (name.length()>100) {name=name.substring(0,100)+randomID;}
		String bookName=A.download_saved_path + "/" +name;
		String sfile=bookName+ext;
		
		if (!checkAll || T.isFile(sfile)) return sfile;
		for (int i=0;i<book.urls.size();i++) {
			if (i==book.selectedUrlIndex) continue;
			ext="."+book.urls.get(i).type;
			sfile=bookName+ext;
			if (T.isFile(sfile)) return sfile;
		}
		return sfile;
	}
	    
	public static void copyThumbnail(Drawable b,boolean haveImg) {
		bookHasCover=haveImg;
		if (b!=null)
		try {
			// newDrawable makes a separate drawable from the shared constant state instead of
			// keeping the caller's instance.
			mDrawable = b.getConstantState().newDrawable();	
		}catch (Exception e) {
			A.error(e);
		}
	}
	 
	/**
	 * On message 1, if the target file now exists, download is turned off, read is turned on and
	 * the title shows the downloaded text plus the time. Otherwise, and for any other message, the
	 * title shows only the time. View changes go through selfPref, the registered instance.
	 */
	public Handler receiveHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!T.isNull(selfPref)) {
				if (msg.what==1) {
					if (T.isFile(getDownloadTo(false))) {
						selfPref.downloadB.setEnabled(false);
						selfPref.readB.setEnabled(true);
						selfPref.setTitle(selfPref.getResources().getString(R.string.downloaded) + T.time());
					}else selfPref.setTitle(T.time());
				}
				else selfPref.setTitle(T.time());
			}
		}
	};

}
