/*
 * Draws a band of a bitmap with a shadow edge. onDraw copies the bitmap rows from topLine down to
 * the canvas bottom without scaling, then overlays a shadow image at topLine. setBitmap must run
 * first, because isDark picks both the divider line and the shadow drawable.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;

public class ScrollImage extends ImageView {
	public ScrollImage(Context context) {
		super(context);
	}
	
	public Bitmap bitmap, shadowBm;
	public int topLine;
	boolean isDark = false;
	
	public void setBitmap(Bitmap bm) {
		bitmap = bm;
		int color = T.getBitmapAboutColor(bitmap);
		// isDark holds when T.getColorValue of that color is below 120.
		isDark = T.getColorValue(color)<120;
	}
	
	protected void onDraw(Canvas canvas) {
        if (!T.isRecycled(bitmap)) {
        	int tx = canvas.getWidth();
        	int ty = canvas.getHeight();	
			// The source and target rectangles are the same, so nothing is scaled: with topLine
			// 100 on an 800-pixel-high canvas, rows 100 to 799 are drawn in place.
			Rect src = new Rect(0, topLine, tx, ty);
			Rect dst = src;
			canvas.drawBitmap(bitmap, src, dst, null);
        	if (isDark) {
        		Paint myPaint = new Paint();
        		myPaint.setColor(A.getAlphaColor(A.fontColor, -50));
    			myPaint.setStrokeWidth(A.getDensity());            			
        		canvas.drawLine(0, topLine, tx, topLine, myPaint);
        	}

			// The shadow is decoded once and kept, so its dark or light choice follows isDark at
			// the time of the first draw.
			if (T.isRecycled(shadowBm)) 
				shadowBm = BitmapFactory.decodeResource(getResources(), isDark?R.drawable.shadow_b2:R.drawable.shadow_b);
        	canvas.drawBitmap(shadowBm, new Rect(0, 0, shadowBm.getWidth(), shadowBm.getHeight()), new Rect(0,topLine, tx,topLine+A.d(8)), null);
        }
    }
}
