package com.dalvorio.moonreaderpj;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.dalvorio.books.A;
import com.dalvorio.components.MyDialog;
import com.dalvorio.opds.MyBase64;
import com.dalvorio.opds.MyHttpResponse;
import com.dalvorio.opds.N;
import com.dalvorio.opds.OpdsEntries;
import com.dalvorio.opds.OpdsEntry;
import com.dalvorio.opds.OpdsSite;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	ListView netLv;
	LinearLayout libBase;
	WebView libWeb;
	
	public HashMap<String,Drawable> imageCache = new HashMap<String,Drawable>();
	private ArrayList<String> downladingImageUrls = new ArrayList<String>();
	String lastItemBaseUrl = null;

	private static int DOWNLOAD_OK_REFRESH = 0;
	private static int DOWNLOAD_ERROR = 2;
	private static int DOWNLOAD_HIDE_INDICATOR = 3;
	private ProgressDialog progressDlg;
	private String new_catalog_name;
	private String new_catalog_url;
	private String new_catalog_username;
	private String new_catalog_password;
	
	public OpdsSite lastLibrary;
	private boolean loginStart;
	private boolean inDownloading;
	private String urlForOpdsCheck;
	private OpdsEntries lastBookList;
	
	boolean library_inited;
	
	DefaultHttpClient hc;
	String hc_Url;
	String hc_UserAgent;
	int hc_Msg_Id;
	
	/**
	 * Reads the page number from the next link's "page=" query value. For example,
	 * ".../x?page=3&n=20" gives 3. It falls back to 1 when there is no list, no next link, no page
	 * key or a value that does not parse.
	 */
	private int getNextPage() {
		if (lastBookList == null) return 1;
		String nextUrl = lastBookList.nextUrl;
		if (nextUrl == null) return 1;
		String s = "";
		int p = nextUrl.indexOf("page=");
		if (p != -1) {
			int p2 = nextUrl.indexOf("&", p);
			if (p2 == -1) p2 = nextUrl.length();
			try {
				// p + 5 skips the five characters of "page="; the value ends at the next '&' or at
				// the end of the URL.
				s = nextUrl.substring(p + 5, p2);
				return Integer.valueOf(s); 
			} catch (Exception e) {
			}
		}
		return 1;
	}
	
	private void setLibraryList() {
		library_inited = true;
		netLv.setAdapter(new LibraryAdapter());
		netLv.setTag(0);
		netLv.setOnItemClickListener(newLibraryOnItemClick());
	}
	
	AdapterView.OnItemClickListener newLibraryOnItemClick() {
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {		
				if (inDownloading) {
					com.dalvorio.books.T.showToastText(ActivityMain.this, getString(R.string.connect_wait));
				} else {
			        try {
						// Tag 0 means the list is showing the library list set by setLibraryList;
						// any other value means it is showing entries from lastBookList.
						if ((Integer)netLv.getTag()==0) {
			                	// Positions past the last library are the extra "add catalog" row,
			                	// which opens the add dialog instead of a site.
			                	if (position >= N.getLibraries().size())
			                		addNewCatalog();
			                	else {
					                OpdsSite library = (OpdsSite) N.getLibraries().get(position);
					                if (!library.mainUrl.equals("")) {
							        	lastLibrary = library;
							        	loginStart = false;

							        	if (lastLibrary.isHtml) {
							        		showHtmlLibrary();
							        	} else {
								        	doDownloadHandler(library.mainUrl, library.useragent, DOWNLOAD_OK_REFRESH, true);
							        	} 
					                }
			                	}
			                
						} else {
							OpdsEntries bl = lastBookList;
							// The first visible row is saved on the current list so the scroll
							// position can be restored when it is shown again.
							bl.lastScrollY = netLv.getFirstVisiblePosition();
							
							OpdsEntry it = bl.entries.get(position);
				        	int itemType = it.itemType();
							// book entry, show its details
							if (itemType == 0) {
								N.lastBookEntry = it;	
								ImageView iv = (ImageView)v.findViewById(R.id.sitebookImage);
								// The tag is set to 1 only when a real cover was loaded, so this
								// tells NetBookInfo whether the drawable is a cover or a default
								// icon.
								NetBookInfo.copyThumbnail(iv.getDrawable(), iv.getTag()!=null);
								startActivity(new Intent(ActivityMain.this, NetBookInfo.class));
							}
							
							else if (itemType == 1) { // web site, open in browser
								if (!it.linkHref.equals("")) {
						            Uri uri = Uri.parse(it.linkHref);
						            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							} 

							else if (itemType == 2 && !it.linkHref.equals("")) { // catalog link
								lastItemBaseUrl = it.linkHref;
								// A new client is built only when this entry's user agent differs
								// from the current one (or none is set yet). Otherwise the
								// existing client, with its connection and cookie state, is reused
								// for the next page.
								doDownloadHandler(it.linkHref, it.user_agent, DOWNLOAD_OK_REFRESH,
										hc_UserAgent==null || !hc_UserAgent.equals(it.user_agent));									
							}
						}
			        } catch (Exception e) {
			        	A.error(e);
			        }
				}
			};
			
		};
	}
	
	protected void showHtmlLibrary() {
		if (libWeb == null) {
			libWeb = new WebView(this);
			libBase.addView(libWeb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		libWeb.getSettings().setJavaScriptEnabled(true);
		libWeb.getSettings().setDomStorageEnabled(true);
		libWeb.getSettings().setDatabaseEnabled(true);
		libWeb.requestFocus(View.FOCUS_DOWN);
				
		libWeb.setWebViewClient(new LibWebViewClient());
		libWeb.setWebChromeClient(new LibWebChromeClient());
		libWeb.loadUrl(lastLibrary.mainUrl);
		showConnectIndicator(true);
		
		netLv.setVisibility(View.GONE);
	}
	
	/**
	 * Removes and destroys the web view and shows the catalog list again. It does nothing if no
	 * web view exists.
	 */
	void clearLibWeb() {
		if (libWeb != null) {
			libWeb.setVisibility(View.GONE);
			libBase.removeView(libWeb);
			libWeb.destroy();
			libWeb = null;
			System.gc();
			
			netLv.setVisibility(View.VISIBLE);
			showFavButton();
		}
	}
	
	class LibWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    		A.log("#onJsAlert : " + url);
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    		A.log("#onJsConfirm : " + url);
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {    		
    		A.log("#onJsPrompt : " + url);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}		
	
	private void checkIfUrlOpds() {
		new Thread(new Runnable() {
			public void run() {
				 try {
		        	BasicHttpParams httpParameters = new BasicHttpParams();
		            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);	 
		            String ua = "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)";
		            HttpProtocolParams.setUserAgent(httpParameters, ua);
		        	DefaultHttpClient hc = new DefaultHttpClient(httpParameters);				
		        	HttpGet hg = new HttpGet(urlForOpdsCheck);
		        	HttpResponse ht = hc.execute(hg);
		    		handler.sendMessage(handler.obtainMessage(1004, MyHttpResponse.createMyHttpResponse(ht)));					        	
		        } catch (Exception e) {
		        	A.error(e);
		        }
			}
		}).start();
	}
	
    /**
     * Runs on the handler after checkIfUrlOpds. A 401, a transport error or an empty body ends
     * silently. A site is offered for adding only when it parsed to at least one entry and is not
     * already saved.
     */
    private void checkIfUrlOpds2(Message msg) {
		final MyHttpResponse myResponse = ((MyHttpResponse)msg.obj);
    	if (myResponse.statusCode == 401 || myResponse.errorMsg != null || myResponse.html == null) {
			return ;
    	}
    	
    	final OpdsEntries bl = new OpdsEntries(myResponse.html, null, urlForOpdsCheck, "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)");
    	
    	if (bl.entries.size() != 0 && !N.siteExist(urlForOpdsCheck)) {
    		// in some situation don't know the site title
    		if (com.dalvorio.books.T.isNull(bl.xml_title)) bl.xml_title = urlForOpdsCheck;
    		
			CharSequence s = Html.fromHtml("<br>" + getString(R.string.new_opds_detected) + "<br><br><big><b>" + bl.xml_title + "</b></big><br><small>" + urlForOpdsCheck + "</small><br><br>");
        	new MyDialog.Builder(this).
        	setTitle(getString(R.string.add_catalog)).
        	setMessage(s).
        	setCancelable(false).
        	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The existence check is repeated because another path may have added the same
					// URL while the dialog was open.
					if (!N.siteExist(urlForOpdsCheck)) {
						//add it
						SharedPreferences sp = getSharedPreferences("network2_" + com.dalvorio.books.T.deleteSpecialChar(urlForOpdsCheck), Context.MODE_PRIVATE);
						sp.edit()
						.putString("title", bl.xml_title)
						.putString("summary", bl.xml_subtitle!=null ? bl.xml_subtitle : urlForOpdsCheck)
						.putString("main", urlForOpdsCheck)
						.putString("search", bl.library.searchUrl)
						.commit();
						N.getLibraries(true);
						setLibraryList();
						netLv.setSelection(netLv.getAdapter().getCount() -1);
					}
				}
            }).
			setNegativeButton(android.R.string.cancel, null).show();						    		
    	}	
    }
    
	private boolean isBookUrl(String url) {
		return (url.startsWith("http")  && 
				 (url.endsWith(".epub") || url.endsWith(".pdf") || url.endsWith(".mobi") || url.endsWith(".fb2") || 
				  url.endsWith(".chm") || url.endsWith(".umd") || url.endsWith(".txt") || url.endsWith(".cbz") || url.endsWith(".cbr")));
	}
		
	private void openLibraryEditDialog(OpdsSite library) {
		LayoutInflater inflater = LayoutInflater.from(this ); 			
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.add_catalog, null);
		
		final EditText nameEdit = (EditText)ll.findViewById(R.id.cat_name);
		final EditText urlEdit = (EditText)ll.findViewById(R.id.cat_url);
		final EditText userEdit = (EditText)ll.findViewById(R.id.cat_username);
		final EditText passEdit = (EditText)ll.findViewById(R.id.cat_password);
		final SharedPreferences sp = getSharedPreferences(library.xmlFile, Context.MODE_PRIVATE);
		nameEdit.setText(sp.getString("title", ""));
		urlEdit.setText(sp.getString("main", "http://"));
		userEdit.setText(sp.getString("username", ""));
		passEdit.setText(A.getDecryptText(sp.getString("password","")));
		if (userEdit.getText().toString().equals("")) ll.findViewById(R.id.cat_login_line).setVisibility(View.GONE);
		
    	new MyDialog.Builder(this).
    	setTitle(getString(R.string.edit_catalog)).
    	setView(ll).
    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sp.edit().putString("title", nameEdit.getText().toString())
				.putString("title_cn", nameEdit.getText().toString())
				.putString("main", urlEdit.getText().toString())
				.putString("username", userEdit.getText().toString())
				.putString("password", passEdit.getText().toString())
				.commit();
				refreshLibraryList();
			}
        }).setNegativeButton(android.R.string.cancel, null).show();	
	}
	
	private void addNewCatalog() {
		LayoutInflater inflater = LayoutInflater.from(this ); 		
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.add_catalog, null);
		
		final EditText nameEdit = (EditText)ll.findViewById(R.id.cat_name);
		final EditText urlEdit = (EditText)ll.findViewById(R.id.cat_url);
		urlEdit.setText(A.last_catalog_url);
		ll.findViewById(R.id.cat_login_line).setVisibility(View.GONE);
		
    	new MyDialog.Builder(this).
    	setTitle(getString(R.string.add_catalog)).
    	setView(ll).
    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new_catalog_name = nameEdit.getText().toString();
				new_catalog_url = urlEdit.getText().toString();				
				new_catalog_username = null;
				new_catalog_password = null;				
				A.last_catalog_url = new_catalog_url;
				// URLs shorter than 10 characters are dropped without a message. addNewCatalog2
				// also skips any of 12 characters or fewer, so lengths 10 to 12 show the progress
				// dialog and then do nothing.
				if (new_catalog_url.length() >= 10) {
					addNewCatalog2();
				}
			}
        }).
        setNeutralButton("Local Calibre", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				LayoutInflater inflater = LayoutInflater.from(ActivityMain.this); 			
				LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.add_calibre, null);
				
				final EditText ip1Edit = (EditText)ll.findViewById(R.id.ip1);
				final EditText ip2Edit = (EditText)ll.findViewById(R.id.ip2);
				final EditText ip3Edit = (EditText)ll.findViewById(R.id.ip3);
				final EditText ip4Edit = (EditText)ll.findViewById(R.id.ip4);
				final EditText portEdit = (EditText)ll.findViewById(R.id.port);
				ip4Edit.requestFocus();
				
		    	new MyDialog.Builder(ActivityMain.this).
		    	setTitle("Local Calibre").
		    	setView(ll).
		    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new_catalog_name = null;
						new_catalog_url = "http://" + ip1Edit.getText().toString() + "." + 
										ip2Edit.getText().toString() + "." + 
										ip3Edit.getText().toString() + "." + 
										ip4Edit.getText().toString() + ":" + 
										portEdit.getText().toString() + "/opds";						
						new_catalog_username = null;
						new_catalog_password = null;				
						A.last_catalog_url = new_catalog_url;
						addNewCatalog2();
					}
		        }).setNegativeButton(android.R.string.cancel, null).show();	
			}
		}).
		setNegativeButton(android.R.string.cancel, null).show();								
	}
	
	/**
	 * The progress dialog is dismissed in finally, so it closes on success and on error. The
	 * response goes to the handler as what=1 and an error message as what=2.
	 */
	private void addNewCatalog2() {
		progressDlg = ProgressDialog.show(this, getString(R.string.add_catalog), new_catalog_url);
	    progressDlg.setCancelable(true);
		new Thread() {
			public void run() {
				if (new_catalog_url.length()>12) {			
		        	BasicHttpParams httpParameters = new BasicHttpParams();
		            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);	            
		            HttpProtocolParams.setUserAgent(httpParameters, N.getUserAgent(new_catalog_url));
		        	DefaultHttpClient hc = new DefaultHttpClient(httpParameters);				
			        try {
			        	HttpGet hg = new HttpGet(new_catalog_url);
			        	HttpResponse ht = hc.execute(hg);
			    		handler.sendMessage(handler.obtainMessage(1, MyHttpResponse.createMyHttpResponse(ht)));					        	
			        } catch (Exception e) {
			        	handler.sendMessage(handler.obtainMessage(2, A.errorMsg(e)));
			        } finally {
			        	dismissProgressDialog();
			        }
				}
			}
		}.start();		
	}
	
	private void clearImageCache() {
		A.saveMemoryLog("*clear image cache:" + imageCache.size());
		imageCache.clear();
		downladingImageUrls = new ArrayList<String>();
		System.gc();
	}
	
	private void checkImageCache() {
		// the image limited by memory, so clear it if is full
		long maxMem = Runtime.getRuntime().maxMemory();
		// The cache limit depends on heap size: 200 entries when maxMemory is above 100,000,000
		// bytes, otherwise 150. The whole cache is dropped, not trimmed.
		if (imageCache.size() > (maxMem>100000000 ? 200 : 150)) clearImageCache();
	}
	
	/**
	 * Always sets a drawable on iv and returns it. A cached or inline cover is set at once; a
	 * remote cover shows the default icon until the download finishes. The cache holds both cover
	 * images keyed by URL and default icons keyed by resource id.
	 */
	Drawable getNetBookDrawable(final ImageView iv, final OpdsEntry it) {
		Drawable dr;
	
		final String imageUrl = it.thumbnail;
		if (imageUrl.equals("")) {
			dr = getNetEntryDefaultDrawable(it);
			setImageCoverRate(iv, false);
			iv.setImageDrawable(dr);			
			return dr;
		}
		
		checkImageCache();
		
		if (imageCache.containsKey(imageUrl)) {
			dr = imageCache.get(imageUrl);
			if (dr != null) {
				setImageCoverRate(iv, true);		
				iv.setImageDrawable(dr);
				iv.setTag(1); //have cover
				return dr;
			}
		} 
		
		// For inline covers the thumbnail field holds base64 image data, not a URL. Running out of
		// memory while decoding empties the cache, and any failure falls back to the default icon.
		if (it.thumbIsBase64) {
			try {
				byte[] ib = MyBase64.decode(imageUrl);
				Bitmap bmp = BitmapFactory.decodeByteArray(ib, 0, ib.length);
				dr = new BitmapDrawable(getResources(), bmp);
				if (dr!=null) {
					setImageCoverRate(iv, true);		
					imageCache.put(imageUrl, dr); //cache it
					iv.setImageDrawable(dr);
					iv.setTag(1); //have cover
					return dr;
				}
			} catch (OutOfMemoryError e) {
				clearImageCache();
			} catch (Exception e) {
			}
			setImageCoverRate(iv, false);		
			dr = getNetEntryDefaultDrawable(it);
			iv.setImageDrawable(dr);
			
			return dr;
		}
		
		// Each URL is fetched only once while listed here. A failed fetch leaves the URL in the
		// list, so it is not retried until clearImageCache replaces the list.
		if (downladingImageUrls.indexOf(imageUrl) == -1) {
			// not in downloading, add it
			downladingImageUrls.add(imageUrl);
			
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					Drawable d = (Drawable)msg.obj;
					// A null result leaves the default icon in place. Because rows can be
					// recycled, iv may by now show another entry when the cover arrives.
					if (d != null && iv != null) {
						setImageCoverRate(iv, true);		
						imageCache.put(imageUrl, d); //cache it
						iv.setImageDrawable(d);
						iv.setTag(1); //have cover						
					}
				}
			};
			
			new Thread(){
				public void run(){
					Drawable d = com.dalvorio.books.T.getUrlImage(imageUrl, it.username, it.password);
					Message msg = handler.obtainMessage(0, d);
					handler.sendMessage(msg);
				}
			}.start();
		}			
		
		setImageCoverRate(iv, false);
		dr = getNetEntryDefaultDrawable(it);
		iv.setImageDrawable(dr);
		
		return dr;
	}
	
	protected void resetImageViewHeight(ImageView iv, int i) {
		// Both sides are scaled by 60/50; for example, 50 dp becomes 60 dp.
		iv.getLayoutParams().width = A.d(i) * 60 / 50;
		iv.getLayoutParams().height = A.d(i) * 60 / 50;
		if (A.isTablet) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
			lp.leftMargin = A.d(16.0f);
			lp.rightMargin = A.d(14.0f);
		}
	}
	
	/**
	 * Default icons are cached under their resource id as a string, so they count toward the cache
	 * limit. Returns null if the resource cannot be loaded for lack of memory.
	 */
	Drawable getNetEntryDefaultDrawable(OpdsEntry it) {
		Drawable dr;
		try {
			String key = "" + it.itemIconRes();
			dr = imageCache.get(key);
			if (dr == null) {
				dr = getResources().getDrawable(it.itemIconRes());
				imageCache.put(key, dr);
			}
			return dr;
		} catch (OutOfMemoryError e) {
		}
		return null;
	}

	
    /**
     * Starts a catalog fetch on a background thread and posts the wrapped response to
     * downloadHandler with msg_Id as the message what. The target is kept in the hc_ fields and
     * the worker reads them, not its parameters, so a second call before the first thread runs can
     * change which URL and user agent the first thread uses.
     */
    protected void doDownloadHandler(final String url, final String userAgent, final int msg_Id, final boolean createNew) {
		inDownloading = true;
		hc_Url = url;
		hc_UserAgent = userAgent;
		hc_Msg_Id = msg_Id;
		showConnectIndicator(true);
    	new Thread(new Runnable() {
			public void run() {
		        try {
		        	// The shared client is reused across pages unless the caller asks for a new
		        	// one. Callers pass createNew when the user agent changes, because the agent
		        	// is fixed in the client's params when it is built.
		        	if (hc == null || createNew) {
			        	BasicHttpParams httpParameters = new BasicHttpParams();
			            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);	 
			            HttpProtocolParams.setUserAgent(httpParameters, hc_UserAgent);
			        	hc = new DefaultHttpClient(httpParameters);				
		        	}
		        	
		        	HttpGet hg = new HttpGet(hc_Url);
		        	HttpResponse ht = hc.execute(hg);
		    		downloadHandler.sendMessage(downloadHandler.obtainMessage(hc_Msg_Id, MyHttpResponse.createMyHttpResponse(ht)));					        	
		        } catch (Exception e) {
		        	try {
		        		// Failures are reported as DOWNLOAD_ERROR with the error text. If even
		        		// posting that message throws, only the indicator is hidden, so the UI
		        		// does not stay in the connecting state.
		        		downloadHandler.sendMessage(downloadHandler.obtainMessage(DOWNLOAD_ERROR, A.errorMsg(e)));
		        	} catch (Exception e2) {
		        		A.error(e2);
		        		downloadHandler.sendEmptyMessage(DOWNLOAD_HIDE_INDICATOR);
		        	}
		        }
			}
    	}).start();
    }
    
}
