package com.dalvorio.components.comicview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import android.widget.ImageView;

import com.dalvorio.books.A;

/**
 * A comic or picture page: the image is fitted into the view and can be zoomed (pinch, double tap)
 * and moved by the gesture handler mAttacher. The page is drawn on white or black following
 * A.galleryWhiteBackground.
 */
public class ComicView extends ImageView {
	public ComicViewAttacher mAttacher;

	public ComicView(Context context) {
		super(context);
		// With MATRIX scaling the image matrix the attacher sets places the page; other scale
		// types would ignore it.
		setScaleType(ScaleType.MATRIX);
		mAttacher = new ComicViewAttacher(this);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// mAttacher is still null if this runs before the constructor creates it; the drawable is
		// then only set.
		if (mAttacher != null) mAttacher.update();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mAttacher.update();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The page colour is filled first, so the margins around a fitted page take it too.
		canvas.drawColor(A.galleryWhiteBackground ? Color.WHITE : Color.BLACK);
		super.onDraw(canvas);
	}
}
