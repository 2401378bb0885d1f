/*
 * An ImageView that darkens itself while the night theme is on, or the woody theme is on with tab
 * 2 active. When `alpa` equals `A.mainNightThemeDim`, it draws a nine-patch book-shadow frame. It
 * then draws the image inside the frame's padding and a thickness bitmap over the left part. Any
 * other `alpa` draws normally and then overlays black at that alpha. A missing drawable or any
 * error falls back to plain drawing.
 */
package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.R;

public class DarkImageView extends ImageView {
	/**
	 * Alpha of the black overlay, 0 to 255; keeping the default selects the framed book mode
	 * instead.
	 */
	public int alpa = A.mainNightThemeDim;
	NinePatchDrawable bg;	
	Bitmap leftShadow;
	
	public DarkImageView(Context context) {
		super(context);
	}

	public DarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DarkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DarkImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	protected void onDraw(Canvas canvas) {
		boolean drawed = false;
		if (A.mainNightTheme || (A.woody && A.lastTab==2))
		try {
			if (alpa == A.mainNightThemeDim) {
				Drawable drawable = getDrawable();
				if (drawable==null) drawable = getBackground();
				// Loaded once and cached, so the woody or dark frame chosen at the first draw is
				// kept for later draws.
				if (bg==null) bg = (NinePatchDrawable) getResources().getDrawable(A.woody && A.lastTab==2 ? R.drawable.list_bookshadow_woody : R.drawable.list_bookshadow_dark);
				if (bg!=null && drawable!=null) {
					Rect r = new Rect();
					bg.setBounds(0, 0, getWidth(), getHeight());
					bg.draw(canvas);
					bg.getPadding(r);
					
					// Insets the image by the frame's padding; with a 200×300 view and padding 10
					// on each side, it fills 10,10 to 190,290.
					drawable.setBounds(r.left,r.top, getWidth()-r.right, getHeight()-r.bottom);
					drawable.draw(canvas);
					
					if (leftShadow==null) leftShadow = BitmapFactory.decodeResource(getResources(), R.drawable.list_book_thickness);					
					// The destination's right edge is `(getWidth()-r.right)/4`; in the example
					// above that is 190/4 = 47.
					canvas.drawBitmap(
							leftShadow, 
							new Rect(0,0,leftShadow.getWidth(),leftShadow.getHeight()), 
							new Rect(r.left, r.top, (getWidth()-r.right)/4, getHeight()-r.bottom), null);
					
					drawed = true;
				}
			}else {
				super.onDraw(canvas);
				// For example, an `alpa` of 128 lays roughly half-opaque black over the normal
				// drawing.
				canvas.drawColor(Color.argb(alpa, 0, 0, 0));
				drawed = true;
			}
		}catch (Throwable e) {
			A.error(e);
		}
		// Reached when no theme applies, a drawable is missing, or drawing threw.
		if (!drawed) {
			super.onDraw(canvas);
		}
	}

}
