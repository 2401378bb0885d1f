package com.dalvorio.staticlayout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * A picture floated by CSS (float, or align on img). A left float covers the text after the
 * picture: its first lines keep the picture's width (plus a gap) free on the left, and the picture
 * is drawn there, so the text flows around it. A right float covers the picture itself, which
 * MyHtml puts on its own line aligned to the right; it keeps no margin.
 */
public class MyFloatSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
	public final MyImageSpan image;
	public final boolean right;
	/** lines of text beside the picture */
	public final int lines;
	public final int width, gap;

	public MyFloatSpan(MyImageSpan image, boolean right, int lines, int gap) {
		this.image = image;
		this.right = right;
		this.width = image.getBounds().width();
		// A right float keeps no lines; a left float keeps at least one, so its margin always
		// takes effect.
		this.lines = right ? 0 : Math.max(1, lines);
		this.gap = gap;
	}

	@Override
	public int getLeadingMarginLineCount() {
		return lines;
	}

	@Override
	public int getLeadingMargin(boolean first) {
		// LeadingMarginSpan2 treats the first getLeadingMarginLineCount() lines as "first", so
		// only those lines make room for the picture.
		return !right && first ? width + gap : 0;
	}

	@Override
	public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
			CharSequence text, int start, int end, boolean first, Layout layout) {
		// drawLeadingMargin is called for every line; only the line where the span starts draws,
		// so the picture is drawn once.
		if (right || !(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start) return;
		Drawable d = image.getDrawable();
		if (d == null) return;
		Rect b = d.getBounds();
		c.save();
		// In right-to-left text x is the right edge, so the picture goes to the left of it; the
		// offsets cancel the drawable's own bounds position.
		c.translate((dir < 0 ? x - width : x) - b.left, top - b.top);
		d.draw(c);
		c.restore();
	}
}
