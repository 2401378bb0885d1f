package com.dalvorio.staticlayout;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * A picture in the text. It may be made with the drawable itself, or only with its bounds and the
 * image getter: the picture is then decoded the first time it is drawn, so a chapter with many
 * pictures is laid out without decoding them. An inline picture sits on the baseline of its line,
 * a block one (on its own line) on the bottom.
 */
public class MyImageSpan extends DynamicDrawableSpan {
	private Drawable drawable;
	private final Rect bounds;
	private final String source;
	private final MyHtml.MyImageGetter getter;
	private final boolean original;
	private boolean loadFailed;

	/**
	 * @param d        the picture, or null to have getter decode it when it is drawn
	 * @param bounds   its size on screen when d is null (d's own bounds are used otherwise)
	 * @param source   its name in the book (or file), also what a tap on it opens
	 * @param getter   decodes source: getter.getDrawable(source, original)
	 * @param inline   in the text flow rather than on a line of its own
	 * @param original passed to the getter: the picture at its own size, not fitted to the page
	 */
	public MyImageSpan(Drawable d, Rect bounds, String source, MyHtml.MyImageGetter getter, boolean inline,
			boolean original) {
		super(inline ? ALIGN_BASELINE : ALIGN_BOTTOM);
		this.drawable = d;
		// Copied so that later changes to the caller's Rect cannot resize the span after layout.
		this.bounds = bounds == null ? null : new Rect(bounds);
		this.source = source;
		this.getter = getter;
		this.original = original;
		// Empty bounds would measure as zero width, so the picture gets at least 1x1 pixels.
		if (d != null && d.getBounds().isEmpty())
			d.setBounds(0, 0, Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()));
	}

	public String getSource() {
		return source;
	}

	/** Bounds on screen, known without decoding the picture. */
	public Rect getBounds() {
		if (drawable != null) return drawable.getBounds();
		if (bounds != null) return bounds;
		// Neither a drawable nor bounds: 1x1 keeps the span from measuring as zero width.
		return new Rect(0, 0, 1, 1);
	}

	@Override
	public Drawable getDrawable() {
		if (drawable == null && getter != null && !loadFailed) {
			Drawable d = getter.getDrawable(source, original);
			// Remembered so that a picture that will not decode is not tried again on every draw.
			if (d == null) loadFailed = true;
			else {
				// Given bounds win over the decoded size, so the line measured before decoding
				// still fits.
				if (bounds != null) d.setBounds(bounds);
				else if (d.getBounds().isEmpty())
					d.setBounds(0, 0, Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()));
				drawable = d;
			}
		}
		if (drawable == null) {
			// A transparent picture with the same bounds keeps the measured space when nothing
			// could be decoded.
			Drawable empty = new ColorDrawable(Color.TRANSPARENT);
			empty.setBounds(getBounds());
			return empty;
		}
		return drawable;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		Rect r = getBounds();
		if (fm != null) {
			// The whole height sits above the baseline: a picture with bounds bottom 40 gives
			// ascent -40 and descent 0.
			fm.ascent = -r.bottom;
			fm.descent = 0;
			fm.top = fm.ascent;
			fm.bottom = 0;
		}
		// The width is r.right, so a left offset in the bounds adds to the space taken.
		return r.right;
	}
}
