/*
 * FrameLayout holding the reader's page views. It draws its children, then overlays bookmark tags
 * in the right margin, and for image-only chapters paints the chapter image on top. While
 * magnifierStart is set, each frame is drawn into an offscreen ARGB bitmap kept in the public
 * drawCache and then copied to the screen. setAnimationState(false) and releaseCache drop that
 * bitmap. The GPU check runs once, on the first dispatchDraw.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvorio.books.A;
import com.dalvorio.books.A.Bookmark;
import com.dalvorio.books.BaseEBook;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentLay extends FrameLayout {
	public ArrayList<Bookmark> visualBookmarks =new ArrayList<Bookmark>();
	
	public ContentLay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ContentLay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentLay(Context context) {
		super(context);
	}
	
	public boolean finished;
	public boolean magnifierStart, animationStart;
	private boolean hardwareAcceleratedChecked;
	public int lastDrawY1=-1, lastDrawY2=-1;
	
    @Override
    public void draw(Canvas canvas) {
    	super.draw(canvas);
    }
    
    /**
     * Turning animation off resets lastDrawY1 and frees the cache. Turning it on changes only the
     * flag.
     */
    public void setAnimationState(boolean on) {
    	if (!on) {
        	lastDrawY1=-1;
        	releaseCache();
    	}
    	this.animationStart=on;
    }
    
    public void releaseCache() {
    	// The references are cleared only when T.recycle returns true.
    	if (T.recycle(drawCache)) {
    		drawCache=null;
    		canvasCache=null;
    	}
    }
    
	/**
	 * Runs once per view. It is skipped below API 11 or when A.fitHardwareAccelerated is set;
	 * otherwise the result of A.disableGPU is stored in A.hardwareAccelerated.
	 */
	private void disableGPU(Canvas c){
		if (hardwareAcceleratedChecked) return;
		hardwareAcceleratedChecked=true;
		if (Build.VERSION.SDK_INT<11 || A.fitHardwareAccelerated) return;
		A.hardwareAccelerated=A.disableGPU(this, c);		
		A.disableGPUView(this);
	}
	private Canvas canvasCache;
	public Bitmap drawCache;
	@Override
	protected void dispatchDraw(Canvas canvas) {
    	// Once finished is set, nothing is drawn, not even the children.
    	if (finished) return;
    	final ActivityTxt act=ActivityTxt.selfPref;
		if (T.isNull(act)) return;
		disableGPU(canvas);

		try {
			if (magnifierStart) {
				T.recycle(drawCache);
				
				// A fresh bitmap is allocated every frame while the magnifier is active, after the
				// previous one is recycled.
				drawCache=Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				canvasCache=new Canvas(drawCache);
				dispatchDraw2(canvasCache);
				canvas.drawBitmap(drawCache, 0, 0, null);
			}
			else {
				dispatchDraw2(canvas);
			}
		} finally {			
			// In an image-only chapter of a non-web book, the full image is painted over whatever
			// the children drew. Otherwise any cached full image is recycled, and on API below 14
			// or with flip_animation 0 a redraw is requested.
			if (act.web==null && A.currentChapterWithImageOnly()) {
				drawFullImageOnly(canvas);
				return;
			}
			if (T.recycle(fullImage)) {			
				fullImage=null;
				if (Build.VERSION.SDK_INT<14 || A.flip_animation==0) invalidate();
			}
		}
	}

	private void dispatchDraw2(Canvas canvas) {
		// Rebuilt every frame from both text views, with contains dropping duplicates. drawY2
		// turns each bookmark's y into view space by subtracting the scroll offset and adding top
		// padding.
		visualBookmarks.clear();
		super.dispatchDraw(canvas);

		if (A.txtView!=null && A.txtView2 !=null && (A.txtView.visualBookmarks.size()>0 || A.txtView2.visualBookmarks.size()>0)){
			Bookmark b;
			for (Iterator iterator = A.txtView.visualBookmarks.iterator(); iterator.hasNext();) {
				b = (Bookmark) iterator.next();
				b.drawY2=b.drawY-A.txtScroll.getScrollY()+A.txtScroll.getPaddingTop();
				if (!visualBookmarks.contains(b)) visualBookmarks.add(b);
			}
			for (Iterator iterator = A.txtView2.visualBookmarks.iterator(); iterator.hasNext();) {
				b = (Bookmark) iterator.next();
				b.drawY2=b.drawY-A.txtScroll2.getScrollY()+A.txtScroll2.getPaddingTop();
				if (!visualBookmarks.contains(b)) visualBookmarks.add(b);
			}
			
			// The tag is 80% of a line tall, and its width is 40/70 of that. If the width exceeds
			// 90% of the right padding m, it becomes 90% of m when m is over 75% of the width,
			// else 70% of the width. For line height 50 and m=20: h=40, w=22, and since 22>18 and
			// 20>16.5, w=18.
			int h=A.txtView.getLineHeight()*80/100;
			int m=A.txtScroll.getPaddingRight();
			int w=h*40/70;
			if (w>m*90/100) {
				if (m>w*75/100) w=m*90/100;
				else w=w*70/100;
			}
			int def=A.d(1);
			// The gap from the right edge is 10dp when the margin leaves over 19dp spare, half the
			// spare space when it is over 1dp, else 1dp.
			int x=getWidth()-w-(m>w+A.d(19)?A.d(10): (m>w+def?(m-w)/2:def));
			if (visualBm ==null) visualBm =BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_tag);
			Paint p;
			for (Iterator iterator = visualBookmarks.iterator(); iterator.hasNext();) {
				b = (Bookmark) iterator.next();
				p=A.createBookmarkPaint(m, w, b.color);
				int y=b.drawY2+h*9/100;
				// A lone bookmark near the top is placed as far from the top as it is from the
				// right edge. A transparent bookmark there draws with no paint when the margin is
				// wider than the tag.
				if (visualBookmarks.size()==1 && b.drawY2<A.txtScroll.getPaddingTop()+h) {
					y=getWidth()-x-w;
					if (m-def>w && b.color==android.graphics.Color.TRANSPARENT) p=null;
				}
				canvas.drawBitmap(visualBm, new Rect(0,0,visualBm.getWidth(), visualBm.getHeight()), new Rect(x, y, x+w,y+h), p);
			}
		}		
	}
	
	private Bitmap fullImage;
	private String fullImageName;
	
	private boolean drawFullImageOnly(Canvas c) {
		// The bitmap is decoded again only when nothing is cached or the current chapter's
		// hasImageOnly name differs from the cached one. The method returns false if decoding
		// gives no bitmap.
		if (fullImage==null || fullImageName==null || !fullImageName.equals(A.ebook.getChapters().get(A.lastChapter).hasImageOnly)) {
			fullImageName=A.ebook.getChapters().get(A.lastChapter).hasImageOnly;
			Drawable d=A.ebook.getDrawableFromSource(fullImageName, 0);
			fullImage=T.drawableToBitmap(d);			
		}
		if (fullImage==null) return false;
		
		int w=A.contentLay.getWidth();
		int h=A.contentLay.getHeight();

		ActivityTxt act = ActivityTxt.selfPref;
		if (act.statusLayHori.getVisibility()==View.VISIBLE) h=h-act.statusLayHori.getHeight();

		int ox=0, oy=0;
		// Dual-page mode uses the left page only, inset by 7/5 of the left and top margins.
		// Single-page mode first fills the area dark grey.
		if (act.dualPageEnabled()) {
			ox = A.leftMargin * 7 / 5;
			w= w/2-A.leftMargin-A.rightMargin;
			oy = A.topMargin * 7 / 5;
			h=h-oy;
		}
		else{
			Paint p=new Paint();
			p.setColor(0xee333333);
			c.drawRect(new Rect(0,0,w, h), p);
		}
		
		int w1=fullImage.getWidth();
		int h1=fullImage.getHeight();
		// Fits whichever side has the smaller scale ratio. For a 1000x1600 area and a 500x500
		// image, 2 is less than 3.2, so it fits the width: the image becomes 1000x1000 and its top
		// sits at (1600-1000)/2=300.
		boolean fitScreenWidth=w*1f/w1<h*1f/h1;
		int w2, h2;
		if (fitScreenWidth)	{
			w2=w;
			h2=h1*w/w1;
		}
		else {
			h2=h;
			w2=w1*h/h1;
		}
		Rect r=fitScreenWidth?new Rect(ox,(h-h2)/2,ox+w, (h-h2)/2+h2):new Rect((w-w2)/2,oy, (w-w2)/2+w2, oy+h);
		c.drawBitmap(fullImage, new Rect(0,0,w1,h1), r, null);
		// On API below 14 or with flip_animation 0, the overlay requests another draw after every
		// paint.
		if (Build.VERSION.SDK_INT<14 || A.flip_animation==0) invalidate();
		return true;
	}
	
	private Bitmap visualBm;
}
