/*
 * Shows a full-screen dialog whose embedded WebView runs a web or image search for a key, so the
 * user can pick an image from the results or, when type is 2, download a font. The constructor
 * picks the title and inflates the layout, and onCreate binds the views and starts the first
 * search through searchCover. In image modes, long-pressing an image on the page loads it into the
 * preview, and OK passes saveTo and that drawable to OnSaveImage. In font mode, font links reach
 * downloadFontFile, which streams the file on a worker thread and reports back through a Handler;
 * OK then passes the font path with a null drawable.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.opds.MyBase64;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Used as a long-press hook on the WebView and as the click listener for every button in the
 * layout.
 */
public class PrefDownloadCover extends Dialog implements View.OnClickListener {
	
	String title;
	OnSaveImage onSaveImage;
	WebView wb;
	/**
	 * Image-search prefixes; searchCover appends the URI-encoded key to one of them.
	 */
	String GOOGLE = "https://www.google.com/search?tbm=isch&q=";
	String BING = "http://www.bing.com/images/search?q=";
	String YAHOO = "https://images.search.yahoo.com/search/images?ei=UTF-8&p=";
	String SOGOU = "http://pic.sogou.com/pics?ie=utf8&query=";
	
	/**
	 * Plain web-search prefixes, used instead of the image ones when type is 2.
	 */
	String GOOGLE2 = "https://www.google.com/search?q=";
	String BING2 = "http://www.bing.com/search?q=";
	String YAHOO2 = "https://search.yahoo.com/search?p=";
	String SOGOU2 = "http://www.sogou.com/web?ie=utf8&query=";
	
	/**
	 * saveTo is handed back to the callback with the chosen image; searchKey is the text searched
	 * for.
	 */
	String saveTo, searchKey; 
	Context res;
	ImageView coverIv, googleIv, bingIv, yahooIv, baiduIv;
	View okB, cancelB;
	TextView phTitle;
	View phExit, root;  
	/**
	 * Values 1, 2 and 3 pick the title. Type 2 also turns on font-download behaviour, and type 0
	 * lengthens short keys in searchCover.
	 */
	int type;	
	TextView tipTv;
	/**
	 * Captured on the UI thread in downloadFontFile and replayed by the worker as the Referer and
	 * User-Agent headers.
	 */
	String wb_url, wb_agent;
	
	/**
	 * The drawable argument is null when a font path is returned.
	 */
	public interface OnSaveImage {
		void onGetImageFile(String path, Drawable image);
	}
	
	public PrefDownloadCover(Context context, OnSaveImage onSaveImages, String filename, String key, int type) {
		super(context, R.style.dialog_fullscreen);
		this.onSaveImage = onSaveImages;
		this.saveTo = filename;
		this.type = type;
		this.searchKey = key;
		title = type==1?getContext().getString(R.string.background_image)
				:type==2?getContext().getString(R.string.download)+" (TTF)"
				:type==3?getContext().getString(R.string.add_to_desktop)
				: getDownloadCoverTitle();		
		res = getContext();
        root = LayoutInflater.from(res).inflate(R.layout.download_cover, null);
        setContentView(root);
	}
	
	/**
	 * Russian locales get a fixed literal; all other locales join the two string resources with
	 * T.combineString.
	 */
	public static String getDownloadCoverTitle() {
		return A.getLocale().getLanguage().equals("ru")?"Загрузить обложку книги":
			T.combineString(A.getContext().getString(R.string.download), A.getContext().getString(R.string.book_cover));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sizes the dialog window to the 0.75 fraction through the A helper.
		A.setAlertDialogWidth(getWindow(), 0.75f, true);
		
		initView();
		A.setDialogNightState(root);
	}
	
	private void initView() {
		phTitle = (TextView) root.findViewById(R.id.titleB);
		phExit = root.findViewById(R.id.exitB);
		okB = root.findViewById(R.id.okB);
		cancelB = root.findViewById(R.id.cancelB);
		phTitle.setText(title);
		phExit.setVisibility(View.GONE);
		
		okB.setOnClickListener(this);
		cancelB.setOnClickListener(this);
		
		tipTv = (TextView) root.findViewById(R.id.tipTv);
		coverIv = (ImageView) root.findViewById(R.id.imageView1);
		
		googleIv = (ImageView) root.findViewById(R.id.google);
		bingIv = (ImageView) root.findViewById(R.id.bing);
		yahooIv = (ImageView) root.findViewById(R.id.yahoo);
		baiduIv = (ImageView) root.findViewById(R.id.baidu);
		// INVISIBLE rather than GONE, so the button row keeps its layout when this button is
		// hidden.
		baiduIv.setVisibility(A.isChinese?View.VISIBLE:View.INVISIBLE);
		
		googleIv.setOnClickListener(this);
		bingIv.setOnClickListener(this);
		yahooIv.setOnClickListener(this);
		baiduIv.setOnClickListener(this);
		if (type==2) tipTv.setText(R.string.click_ttf_in_browser);
		
		wb = (WebView) findViewById(R.id.webView);
		// Makes a long-press call onCreateContextMenu, which is where images and font links are
		// actually picked.
		registerForContextMenu(wb);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setDomStorageEnabled(true);
		wb.getSettings().setDatabaseEnabled(true);
		wb.setWebViewClient(new MyWebViewClient());
		wb.setWebChromeClient(new LibWebChromeClient());
		// Only font mode acts on page downloads; in other modes they are logged and dropped.
		wb.setDownloadListener(new DownloadListener() {			
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
				A.log("*onDownloadStart : "+url );
				if (type==2) downloadFontFile(url);
				return;
			}
		});
		 
		// Starts with the engine stored in the shared A.cover_search_engine, so an engine chosen
		// earlier is reused.
		searchCover();
	}
	
	/**
	 * Logs JavaScript dialogs and leaves their handling to the default client.
	 */
	class LibWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
        	A.log("#onJsAlert : "+url );
            return super.onJsAlert(view, url, message, result);
        }
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			A.log("#onJsConfirm : "+url );
			return super.onJsConfirm(view, url, message, result);
		}
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			A.log("#onJsPrompt : "+url );
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
    }

	/**
	 * Intercepts font links in TTF mode and shows the page loading progress
	 */
	class MyWebViewClient extends WebViewClient {
		
		/**
		 * Returning true stops the WebView from opening a font or archive URL while it is
		 * downloaded instead; every other URL loads normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url) {
			boolean r = false;
			A.log("#url : "+url);
			if (type==2 && isTtfUrl(url)) {
				downloadFontFile(url);
				r = true;
			}
			return r;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			A.log("#onPageFinished : "+url);
			super.onPageFinished(view, url);
			// The same progress bar is shown by onPageStarted and by the image fetch in
			// onCreateContextMenu.
			root.findViewById(R.id.progressBar2).setVisibility(View.GONE);
		}
		 
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {	    	
	    	A.log("#onPageStarted : "+url);
	        super.onPageStarted(view, url, favicon);
	        root.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
	    }
		
	}

	/**
	 * Adds no menu items and is used only to read what was long-pressed.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(v instanceof WebView) {
            WebView.HitTestResult helpResult = ((WebView) v).getHitTestResult();
            if (helpResult != null) {
	            // In font mode the hit type is not checked: any link or image URL is tested for an
	            // accepted extension.
	            if (type==2) {
	            	String url = helpResult.getExtra();	            	
	                if (url!=null) {
	                	A.log("*********"+url);
	                	if (isTtfUrl(url)) downloadFontFile(url);
	                	else T.showToastText(res, res.getString(R.string.no_ttf_found));
	                }
	            } else {
		        	
		            // This local shadows the type field, which was already tested above.
		            int type = helpResult.getType();
		            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
		            	String url = helpResult.getExtra();
		            	A.log("*********"+url);
	            		
	            		// For an inline data URI, the Base64 payload starts after the first comma
	            		// that follows "data:image", e.g. "data:image/png;base64,XXXX" gives
	            		// "XXXX".
	            		int p = url.indexOf("data:image");
	            		if (p!=-1) {
	            			p = url.indexOf(",", p)+1;
	            			String data = url.substring(p);
	            			byte[] bits = MyBase64.decode(data);
	            			Bitmap bmp = BitmapFactory.decodeByteArray(bits, 0, bits.length);
	            			Drawable drawable = new BitmapDrawable(res.getResources(), bmp);	            			
	            			if (drawable != null) {
	    	            		coverIv.setImageDrawable(drawable);
	    	            		tipTv.setVisibility(View.GONE);
	    	            	}
	            		} else {
	            			// load the image off the UI thread
			            	root.findViewById(R.id.progressBar2).setVisibility(View.VISIBLE);
							// Created on the UI thread, so handleMessage runs there and can touch
							// the views.
							final Handler fullHandler = new Handler() {
								@Override
								public void handleMessage(Message msg2) {
									root.findViewById(R.id.progressBar2).setVisibility(View.GONE);
									Drawable image = (Drawable)msg2.obj;
				        	    		if (image != null) {
				        	    			coverIv.setImageDrawable(image);
				        	    			tipTv.setVisibility(View.GONE);
				        	    		}
								}
							};
							
		                	// Fetches the image off the UI thread. A null result hides the
		                	// progress bar but leaves the current preview unchanged.
		                	new Thread(new Runnable() {
		                		public void run() {
		                			Drawable image = T.getUrlImage(url);
				        			Message msg2 = fullHandler.obtainMessage(0, image);
				        			fullHandler.sendMessage(msg2);
		                		}
		                	}).start();
	               	}
		            } else {
		            	T.showToastText(res, res.getString(R.string.not_image_anchor_in_browser));
		            }
		        }
            }
        }        
    }	

	/**
	 * Back first steps through the page history; only when there is none does the dialog handle
	 * the key itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (wb.canGoBack()) {
			wb.goBack();		
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	public void onClick(View v) {
		// OK reports only when there is a result: a font path in mode 2, or a preview drawable in
		// the other modes. The dialog is cancelled either way.
		if (v==okB) {
			if (type==2) {
				if (onSaveImage!=null && ttf_file!=null) onSaveImage.onGetImageFile(ttf_file, null);
			} else {
				if (onSaveImage!=null && coverIv.getDrawable()!=null) onSaveImage.onGetImageFile(saveTo, coverIv.getDrawable());
			}
			cancel();			
		}
		if (v==cancelB) cancel();
		
		if (v==googleIv) {
			// Engine buttons store their index in shared state before reloading, so the choice
			// carries over to later searches.
			A.cover_search_engine = 0;
			searchCover();
		}
		if (v==bingIv) {
			A.cover_search_engine = 1;
			searchCover();
		}
		if (v==yahooIv) {
			A.cover_search_engine = 2;
			searchCover();
		}
		if (v==baiduIv) {
			A.cover_search_engine = 3;
			searchCover();
		}
	}
	

	private void searchCover() {
		// Indexes 0 to 3 map to fixed prefixes; any other value falls back to SOGOU when
		// A.isChinesePRC and to GOOGLE otherwise. Type 2 picks the web-search form of the chosen
		// engine.
		String URL = A.cover_search_engine==0?(type==2?GOOGLE2:GOOGLE):
				A.cover_search_engine==1?(type==2?BING2:BING):
				A.cover_search_engine==2?(type==2?YAHOO2:YAHOO):
				A.cover_search_engine==3?(type==2?SOGOU2:SOGOU):
				(A.isChinesePRC?(type==2?SOGOU2:SOGOU)
						:(type==2?GOOGLE2:GOOGLE));		
		String key = searchKey;
		// Only in type 0, and only for keys under 8 characters, is a suffix added; none is added
		// for engine 1 outside Chinese locales. Example: "Dune" on engine 0 becomes "Dune book
		// cover" and loads as "Dune%20book%20cover".
		if (type == 0 && key.length()<8)
			key = key + (A.isChinese?" 封面":(A.cover_search_engine==1?"":" book cover"));
         if (type==2) {
        	 // Cookies are accepted in font mode so that setConnProperties can forward the browser
        	 // session to the worker's connection.
        	 CookieManager cookieManager = CookieManager.getInstance();
        	 cookieManager.setAcceptCookie(true);
         }
		wb.loadUrl(URL+Uri.encode(key));
	}
	
	/**
	 * ttfCancelled is cleared when the worker starts, set by the Cancel button, polled in the read
	 * loop and checked before handling message 2. ttfDownloadStarted is cleared on error, cancel
	 * and finish.
	 */
	boolean ttfCancelled = true, ttfDownloadStarted = false;
	String ttf_file, ttf_tmp;
	PrefDownloadCover selfPref = this;
	
	
	private void downloadFontFile(final String url) {
		// A second font link is ignored while a download is in progress.
		if (ttfDownloadStarted) return;
        // The page URL and user agent are captured on the UI thread so the worker can replay them
        // as Referer and User-Agent, with the browser's cookies for the host it connects to,
        // letting sites that check the browser session serve the file.
        wb_url = wb.getUrl();
        wb_agent = wb.getSettings().getUserAgentString();
		
		// Not cancellable by Back; only its Cancel button, which sets the flag polled per chunk,
		// stops the download.
		final ProgressDialog dlg = new ProgressDialog(getContext());
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setButton(getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ttfCancelled = true;
			}
		});
		dlg.setTitle(getContext().getString(R.string.download));
		dlg.setCancelable(false);
		dlg.show();
		
		// 0: error, 1: progress, 2: finished
		final Handler fullHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==0) {
					ttfDownloadStarted = false;
					if (dlg!=null) dlg.cancel();
					T.showAlertText(getContext(), getContext().getString(R.string.error), (String)msg.obj);				
				}
				if (msg.what==1 && dlg!=null) {
					// With an unknown length, max is the bytes read minus one: e.g. 5000 read
					// gives max 4999, so the bar fills as data arrives.
					int max = msg.arg2==-1?msg.arg1-1:msg.arg2;
					dlg.setTitle(getContext().getString(R.string.download)+" "+T.getFilename(ttf_tmp)+" "+
						Formatter.formatFileSize(getContext(), max));
					dlg.setMax(max);
					dlg.setProgress(msg.arg1);
				}
				if (msg.what==2 && !ttfCancelled) {
					ttfDownloadStarted = false;
					
					String msg_err = null;					
					// The previous font is kept so it can be restored if the new file turns out to
					// be unusable.
					String old_ttf_file = ttf_file;
					ttf_file = null;
					// Archives are unpacked by getTtfFontFile, which sets ttf_file; the temporary
					// archive is then moved aside.
					if (ttf_tmp.endsWith(".zip") || ttf_tmp.endsWith(".rar")) {
						msg_err = getTtfFontFile();
						deleteTtfTmpFile();
					} else {
						String filename = T.getFilename(ttf_tmp);
						// A single .ttf or .otf file is renamed to .ttf, e.g. "Foo.otf" becomes
						// "Foo.ttf". The fonts folder is tried first and /sdcard/fonts second.
						if (isTtfUrl(filename)) {
							filename = T.getOnlyFilename(filename) + ".ttf";
							if (T.moveFile(ttf_tmp, A.outerFontsFolder +"/"+filename, true)) ttf_file = A.outerFontsFolder +"/"+filename;
							else if (T.moveFile(ttf_tmp, "/sdcard/fonts/"+filename, true)) ttf_file = "/sdcard/fonts/"+filename;
						}
					}						
					// The result is accepted only if it is an existing, non-empty file that
					// Typeface can load; on success it also previews the font on tipTv.
					if (ttf_file != null) {
						File f = new File(ttf_file);
						if (f.isFile()) {
							if (f.length() > 0) {
								try {
									tipTv.getPaint().setTypeface(Typeface.createFromFile(ttf_file));
									tipTv.setText(getContext().getString(R.string.ttf_downloaded) + ": "+T.getFilename(ttf_file));
								} catch (Exception e) {
									msg_err = A.errorMsg(e).replace("Font not found", "Invalid font: ");
									ttf_file = null;
								}						
							} else {
								T.deleteFile(ttf_file);
								ttf_file = null;
							}
						} else ttf_file = null;
					}
					
					if (dlg!=null) dlg.cancel();					
					if (ttf_file==null) {
						// On any failure the earlier font is restored and the generic invalid-file
						// text is used when no specific error was set.
						ttf_file = old_ttf_file;
						deleteTtfTmpFile();
						if (msg_err==null) msg_err = getContext().getString(R.string.invalid_file);
						T.showAlertText(getContext(), getContext().getString(R.string.error), msg_err);
					} else {
						T.showToastText(getContext(), getContext().getString(R.string.ttf_downloaded)+": "+T.getFilename(ttf_file));
					}
				}
			}
		};
		
    	// Network and file I/O run here; every result reaches the UI only through fullHandler
    	// messages.
    	new Thread(new Runnable() {
    		public void run() {
    			ttfCancelled = false;
    			ttfDownloadStarted = true;
    			int totalSize = 0;
				// The first name is the last URL path segment, decoded, e.g. ".../My%20Font.ttf"
				// gives "My Font.ttf".
				ttf_tmp = Uri.decode(url.substring(url.lastIndexOf("/")+1));
    			OutputStream out = null;    			
    			try {
    				URL url2 = new URL(url);
    				URLConnection conn = url2.openConnection();
    				setConnProperties(conn);
                    // Reading the header fields opens the connection and sends the request headers
                    // set just above.
                    Map<String, List<String>> map = conn.getHeaderFields();
                    String headerFilename = null, forceUrl = null;
                    for (Map.Entry<String, List<String>> h : map.entrySet()) {
                    	A.log("header:"+h.getKey()+" "+h.getValue());
                    	// String.valueOf renders the header list as "[...]", which is why the
                    	// brackets are stripped below.
                    	String v = String.valueOf(h.getValue());
                    	if (v!=null) {
	                    	// Example: "[attachment; filename="Foo.zip"]" gives "Foo.zip" once the
	                    	// leading quote and the trailing quote and bracket are removed.
	                    	int p = v.indexOf("filename=");
	                    	if (p!=-1) {
	                    		headerFilename = v.substring(p+9).trim();
	                    		if (headerFilename.startsWith("\"")) headerFilename = headerFilename.substring(1, headerFilename.length());
	                    		while (headerFilename.endsWith(";") || headerFilename.endsWith("\"") || headerFilename.endsWith("]"))
	                    			headerFilename = headerFilename.substring(0, headerFilename.length()-1);
	                    	}
                    	}
                    	
                    	// A Location header is followed once by opening a new connection to that
                    	// URL with the same headers.
                    	if (h.getKey()!=null && h.getKey().equals("Location")) {
                    		v = v.trim();
                    		while (v.startsWith("[")) v = v.substring(1);
                    		while (v.endsWith("]")) v = v.substring(0, v.length()-1);
                    		forceUrl = v.trim();
                    	}
                    }
                    if (forceUrl!=null) {
                    	A.log("----------redirection to: "+forceUrl);
        				URL url3 = new URL(forceUrl);
        				conn = url3.openConnection();
        				setConnProperties(conn);
                    }
    				// The header name replaces the URL name only when it has an accepted
    				// extension.
    				if (headerFilename!=null && isTtfUrl(headerFilename)) ttf_tmp = headerFilename;
    				if (!isTtfUrl(ttf_tmp)) {
        				fullHandler.sendMessage(fullHandler.obtainMessage(0, getContext().getString(R.string.no_ttf_found)+": "+ttf_tmp));
    					return;
    				}
    				// The download is written under /sdcard after special characters are removed
    				// from the name.
    				ttf_tmp = "/sdcard/"+T.deleteSpecialChar(ttf_tmp);
    				A.log("*save to:"+ttf_tmp);
    				
    				totalSize = conn.getContentLength();
    				InputStream inStream = conn.getInputStream();
    				int numread = 0, totalReaded = 0;
    				byte[] buffer = new byte[8192];
					out = T.getFileOutputStream(ttf_tmp);
    				
    				// Cancellation is checked once per 8 KB chunk. A cancelled download moves its
    				// temp file aside and sends no message, so no finish handling runs.
    				while ((numread = inStream.read(buffer)) != -1) {
    					if (ttfCancelled) {
    						A.log("--------download cancelled-------");
        					ttfDownloadStarted = false;
    						deleteTtfTmpFile();
    						return;    						
    					}
    					out.write(buffer, 0, numread);
    					totalReaded += numread;
    					A.log(totalReaded+"/"+totalSize);
    					fullHandler.sendMessage(fullHandler.obtainMessage(1, totalReaded, totalSize));
    				}
    				out.close();
    				out = null;
    				// The finish message is sent only after the stream is closed, so the handler
    				// sees a complete file.
    				fullHandler.sendEmptyMessage(2);
    			} catch (Exception e) {
    				A.error(e);
    				// Any exception, including one from the redirect, ends as message 0 with the
    				// error text.
    				fullHandler.sendMessage(fullHandler.obtainMessage(0, A.errorMsg(e)));
    			} finally {
					if (out != null) {
						try {
							out.close();
						} catch(Exception e) {
							A.error(e);
						}
					}						
    			}
    		}
    		
    		private void setConnProperties(URLConnection conn) {
				// 10-second connect timeout. The cookie comes from the browser's store for the URL
				// this connection targets.
				conn.setConnectTimeout(10000);
                conn.setRequestProperty("Referer", wb_url);
                conn.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(conn.getURL().toString()));
                conn.setRequestProperty("User-Agent", wb_agent);
    		}
    	}).start();
	}
	
	//return error message
	private String getTtfFontFile() {
		// Collects the .ttf and .otf entries. The first name containing "-regular" wins; otherwise
		// the largest entry wins. Example: A.ttf 100 KB, B-Bold.ttf 200 KB, C-Regular.ttf 50 KB
		// selects B-Bold, then C-Regular at index 2.
		String msg_err = null;
		try {			
	    	BaseCompressor zip = BaseCompressor.createZipper(ttf_tmp);
	    	ArrayList<String> list = zip.getAllList();
	    	ArrayList<String> list2 = new ArrayList<String>();
	    	for (String s : list) if (s.toLowerCase().endsWith(".ttf") || s.toLowerCase().endsWith(".otf")) list2.add(s);
	    	if (list2.size()!=0) {
	    		int maxIndex = 0, i;
	    		for (i=0; i<list2.size(); i++) {
	    			if (list2.get(i).toLowerCase().indexOf("-regular")!=-1) {maxIndex = i; break;}
	    			if (maxIndex!=i && zip.getFileInfo(list2.get(maxIndex)).size<zip.getFileInfo(list2.get(i)).size) maxIndex = i;
	    		}
 
	    		// The saved name always ends in .ttf, even for an .otf entry.
	    		String filename = T.deleteSpecialChar(T.getOnlyFilename(list2.get(maxIndex)));
	    		filename = filename + ".ttf";
	    		if (zip.saveToFile(list2.get(maxIndex), A.outerFontsFolder +"/"+filename)) ttf_file = A.outerFontsFolder +"/"+filename;
	    		else if (zip.saveToFile(list2.get(maxIndex), "/sdcard/fonts/"+filename)) ttf_file = "/sdcard/fonts/"+filename;
	    		else msg_err = getContext().getString(R.string.invalid_file);
	    		// The other fonts are extracted next to the chosen one, and their save results are
	    		// not checked.
	    		if (msg_err==null && list2.size()>1) {
	    			for (i=0; i<list2.size(); i++) {
	    				if (i != maxIndex) {
		    	    		String a = T.deleteSpecialChar(T.getOnlyFilename(list2.get(i))) + ".ttf";
		    	    		zip.saveToFile(list2.get(i), T.getFilePath(ttf_file)+"/"+a);
	    				}
	    			}
	    		}
	    	} else {
	    		msg_err = getContext().getString(R.string.no_ttf_found);
	    	}	    		
		} catch (Exception e) {
			A.error(e);
    		msg_err = A.errorMsg(e);
    	}
		return msg_err;
	}

	/**
	 * Case-insensitive. Archives also count because they may contain fonts.
	 */
	private boolean isTtfUrl(String url) {
		url = url.toLowerCase();
		return (url.endsWith(".ttf") || url.endsWith(".otf") || url.endsWith(".zip") || url.endsWith(".rar")); 
	}
	
	/**
	 * The temp file is moved to one fixed path rather than deleted.
	 */
	private void deleteTtfTmpFile() {
		T.moveFile(ttf_tmp, "/sdcard/errttf", true);
	}
	
}
