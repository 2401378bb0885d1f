package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * CSS margins of a block made by MyHtml, in pixels: left (with the first-line indent added to the
 * first line) is kept as a leading margin by any layout; right is for views that narrow lines on
 * that side too. Nested blocks add their spans up.
 */
public class MyMarginSpan implements LeadingMarginSpan {
	public int left;
	public int right;
	public int indent;

	public MyMarginSpan(int left, int right, int indent) {
		this.left = left;
		this.right = right;
		this.indent = indent;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		// A negative indent larger than left would push text past the edge: left 10 and indent -30
		// give 0, not -20.
		return Math.max(0, first ? left + indent : left);
	}

	/**
	 * Only reserves space; nothing is drawn in the margin.
	 */
	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout layout) {
	}
}
