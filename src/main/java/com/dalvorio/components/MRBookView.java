/*
 * Shows book pages in a WebView and, after each page load, restores the reading position held in
 * lastX and lastY. onPageFinished starts a Handler-driven chain of delayed messages that
 * repeatedly scrolls until the content has height and the position holds, giving up after set
 * times since the load finished. Touches go to the ActivityTxt instance in selfPref first and can
 * be swallowed until the finger lifts. Pinch zoom is turned into default font size steps, and
 * MS-ITS links are rewritten relative to the current .chm URL.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityTxt;

public class MRBookView extends WebView {

	public static String css;
	public static String ebook_css;

	/**
	 * Style template with %-prefixed tokens standing in for the body's background, colour and
	 * margins.
	 */
	public static String CSS = "<style type=\"text/css\">\n"
			+ "body{%BACKGROUNDcolor:%COLOR;margin-left:%LEFT;margin-right:%RIGHT;margin-top:%TOP;margin-bottom:%BOTTOM;}\n"
			+ "</style>";

	/**
	 * lastY above 0 is a vertical offset to restore; at load end -1 pages down to the bottom and 0
	 * pages up to the top; lastX 0 means the right end, -1 the left end.
	 */
	public String lastUrl;
	public int lastX, lastY;
	/**
	 * Link navigations within 1500 ms of this time are swallowed in shouldOverrideUrlLoading.
	 */
	public long clickTime=-1;

	public MRBookView(Context context) {
		super(context);
		initBookView();
	}

	private void initBookView() {
		WebViewClient client = new BookViewClient();
		setWebViewClient(client);
		WebChromeClient chromeClient = new BookViewChromeClient();
		setWebChromeClient(chromeClient);
	} 

	public void loadPage(String file, String page) {
		this.lastUrl = "content://com.dalvorio.moonreaderpj.provider"+ file + "/" + page;
		loadUrl(lastUrl);
	}
	
	/**
	 * Public access to the protected scroll-range measurements of View.
	 */
	public int getContentWidth2(){
		return computeHorizontalScrollRange();
	}
	
	public int getContentHeight2(){
		return computeVerticalScrollRange();
	}

	private void showProgressIndicator() {
		if (T.isNull(ActivityTxt.selfPref)) return;
		ActivityTxt.selfPref.showProgressIndicator();
	}

	private void hideProgressIndicator() {
		if (T.isNull(ActivityTxt.selfPref)) return;
		ActivityTxt.selfPref.hideProgressDlg();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getAct()!=null){
			if (ev.getAction()== MotionEvent.ACTION_DOWN){
				getAct().pressDownX = ev.getX();
				// A press the activity reports as at the edge keeps every event from reaching the
				// WebView until ACTION_UP, though the activity still receives them all.
				if (getAct().isTouchInEdge(ev)) touchDisabled = true;
			}
				
			getAct().onTouch(this, ev);	
			
		}

		if (ev.getAction() == MotionEvent.ACTION_UP) touchDisabled = false;
		
		return touchDisabled? true : super.onTouchEvent(ev);
	}
	
	boolean touchDisabled;

	private ActivityTxt getAct(){
		return T.isNull(ActivityTxt.selfPref)? null:ActivityTxt.selfPref;
	}
	
	/**
	 * Sends a synthetic left-shift key-down event to this view.
	 */
	public void selectAndCopyText(){		
		try {
			KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0,
					0);
			event.dispatch(this);
		} catch (Exception e) {
			A.error(e);
		}
	}

	class BookViewClient extends WebViewClient {
		public long pageFinishedTime = -1;

		/**
		 * Message codes form a chain: 0 waits for content height, then scrolls to lastY; 1 retries
		 * every 50 ms while scrollY is still 0; 2 retries every 100 ms; 3 checks every 500 ms and
		 * scrolls back if more than 100 px above lastY until 20 s, then clears lastY; 4 and 5
		 * handle horizontal layouts.
		 */
		Handler pHanlder = new Handler(){
			public void handleMessage(Message msg) {
				WebView mv = (WebView)msg.obj;
				// Clearing the queue first keeps only one chain alive, since each branch posts its
				// own successor.
				pHanlder.removeCallbacksAndMessages(null);

				if (msg.what == 0) {
					if (mv.getContentHeight() == 0 && (SystemClock.elapsedRealtime()-pageFinishedTime < 10000) ) {
						pHanlder.sendMessageDelayed(pHanlder.obtainMessage(0, mv), 50);
					} else {
						mv.scrollTo(0, lastY);
						pHanlder.sendMessageDelayed(pHanlder.obtainMessage(1, mv), 50);
					}
					
				}
				if (msg.what == 1) { 
					if (lastY>0 && mv.getScrollY()==0 && (SystemClock.elapsedRealtime()-pageFinishedTime < 10000) ) {
							mv.scrollTo(0, lastY);
							pHanlder.sendMessageDelayed(pHanlder.obtainMessage(1, mv), 50);
					} else pHanlder.sendMessageDelayed(pHanlder.obtainMessage(2, mv), 100);
				}
				if (msg.what == 2) { 
					if (lastY>0 && mv.getScrollY()==0 && (SystemClock.elapsedRealtime()-pageFinishedTime < 15000) ) {
						mv.scrollTo(0, lastY);
						pHanlder.sendMessageDelayed(pHanlder.obtainMessage(2, mv), 100);
					} else
						pHanlder.sendMessageDelayed(pHanlder.obtainMessage(3, mv), 500);
				}
				if (msg.what == 3 && lastY>0) {
					if (mv.getScrollY()<lastY-100) mv.scrollTo(0, lastY);
					if (SystemClock.elapsedRealtime()-pageFinishedTime < 20000) {
						pHanlder.sendMessageDelayed(pHanlder.obtainMessage(msg.what, mv), 500);
					} else
						lastY = 0;
					
				}
				if (msg.what == 4) {
					if (mv.getContentHeight() == 0 && (SystemClock.elapsedRealtime()-pageFinishedTime < 10000) ) {
						pHanlder.sendMessageDelayed(pHanlder.obtainMessage(4, mv), 50);
					} else {
						// lastX 0 scrolls to contentWidth minus view width (the right end);
						// message 5 retries that only within 1 s of the load finishing.
						if (lastX==0) {
							mv.scrollTo(getContentWidth2()-getWidth(), 0);
							pHanlder.sendMessageDelayed(pHanlder.obtainMessage(5, mv), 500);
						} else if (lastX==-1)
							mv.scrollTo(0, 0);
						else
							mv.scrollTo(lastX, 0);
					}
					
				}
				if (msg.what == 5) {
					if (lastX==0 && mv.getScrollX()!=getContentWidth2()-getWidth()) {
						if ((SystemClock.elapsedRealtime()-pageFinishedTime < 1000)){
							mv.scrollTo(getContentWidth2()-getWidth(), 0);
							pHanlder.sendMessageDelayed(pHanlder.obtainMessage(msg.what, mv), 500);
						}
					}
				}
			}
		};

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Ignored until a page has finished; each zoom step moves the default font size by 1,
			// kept within 1..71, and the result is recorded in A.lastWebFontSize.
			if (pageFinishedTime>0){ 
				WebSettings ws = view.getSettings();

				int fs = ws.getDefaultFontSize();
				if (newScale < oldScale && fs>1)
					ws.setDefaultFontSize(fs - 1);
				else if (newScale > oldScale && fs<71)
					ws.setDefaultFontSize(fs + 1);
				A.lastWebFontSize = ws.getDefaultFontSize();
				A.log("======new defaultFontSize:"+A.lastWebFontSize);
			}
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressIndicator();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Timestamp every retry branch measures its time limit against.
			pageFinishedTime = SystemClock.elapsedRealtime();
			hideProgressIndicator();
			pHanlder.removeCallbacksAndMessages(null);
			
			if (A.verticalAlignment) {
				pHanlder.sendMessageDelayed(pHanlder.obtainMessage(4, view), 500);
				
			} else {
				if (lastY > 0) {
					pHanlder.sendMessageDelayed(pHanlder.obtainMessage(0, view), 50);
				} else {
					if (lastY == -1)
						view.pageDown(true);
					if (lastY == 0)
						view.pageUp(true);
					lastY = 0;
				}
			}
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (SystemClock.elapsedRealtime()-clickTime<1500) return true;
			
			lastUrl = url;
			// A link "MS-ITS:x" on "/a/book.chm/p.htm" loads "/a/book.chm/MS-ITS:x": the current
			// URL is cut after ".chm/" and the whole link appended.
			if (url.startsWith("MS-ITS:")) {
				url = view.getUrl();
				int i = url.toLowerCase().indexOf(".chm/");
				url = url.substring(0, i + 5) + lastUrl;
				view.loadUrl(url);
				lastUrl = url;
				return true;
			}

			showProgressIndicator();
			// Returning false lets the WebView load the URL itself.
			return false;
		}

	}

	class BookViewChromeClient extends WebChromeClient {
	}

	public void resetZoom(){
	}
}
