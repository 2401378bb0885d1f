package com.dalvorio.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of a file row: a type icon is drawn inside a circle; a book cover (coverRate) is drawn
 * whole, centred, at the 7:10 ratio of a book.
 */
public class CircleImageView extends ImageView {
	/** Set while the view shows a cover rather than an icon (ActivityMain.setImageCoverRate). */
	public boolean coverRate;
	private final Path clip = new Path();
	private final Rect saved = new Rect();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// With nothing to draw or no room, the plain ImageView draws.
		if (d == null || w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		if (coverRate) {
			// As wide as the height allows at 7:10; the bounds the ImageView set are put back after.
			int cw = Math.min(w, h * 7 / 10), ch = Math.min(h, cw * 10 / 7);
			int l = getPaddingLeft() + (w - cw) / 2, t = getPaddingTop() + (h - ch) / 2;
			d.copyBounds(saved);
			d.setBounds(l, t, l + cw, t + ch);
			d.draw(canvas);
			d.setBounds(saved);
		} else {
			clip.reset();
			// The diameter is the smaller side, centred in the padded area.
			clip.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
			// restoreToCount removes the clip, so it does not carry over to later drawing.
			int count = canvas.save();
			canvas.clipPath(clip);
			super.onDraw(canvas);
			canvas.restoreToCount(count);
		}
	}
}
