package com.dalvorio.staticlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvorio.books.A;

/**
 * Text of one annotation row. When squiggly is set, a squiggly line in A.squiggly_color is drawn
 * under the characters from s_start to s_end, on every line that range covers.
 */
public class BookmarkItem extends TextView {
	public boolean squiggly;
	public int s_start, s_end;
	Paint p;

	public BookmarkItem(Context context) {
		super(context);
	}

	public BookmarkItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookmarkItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Layout lo = getLayout();
		if (!squiggly || lo == null) return;
		int len = getText().length();
		// s_start and s_end may lie outside the current text, so the range is clamped to the text;
		// an empty result draws nothing.
		int start = Math.max(0, s_start), end = Math.min(len, s_end);
		if (start >= end) return;
		// The paint is made once, but its colour and width are set again on every draw so theme
		// changes show.
		if (p == null) {
			p = new Paint();
			p.setAntiAlias(true);
		}
		p.setColor(A.squiggly_color);
		p.setStrokeWidth(A.d(1));
		int left = getTotalPaddingLeft(), top = getTotalPaddingTop();
		// When end is the first offset of a line, line2 is that next line; the s >= e check below
		// skips it.
		int line1 = lo.getLineForOffset(start), line2 = lo.getLineForOffset(end);
		for (int line = line1; line <= line2; line++) {
			int s = Math.max(start, lo.getLineStart(line));
			int e = Math.min(end, lo.getLineEnd(line));
			if (s >= e) continue;
			int x1 = left + (int) lo.getPrimaryHorizontal(s);
			// the end of a line is measured at its last character, not at the next line's start
			int x2 = left + (int) (e < lo.getLineEnd(line) || line == lo.getLineCount() - 1
					? lo.getPrimaryHorizontal(e) : lo.getLineRight(line));
			// The squiggle runs 2dp below the baseline of each line.
			int y = top + lo.getLineBaseline(line) + A.d(2);
			A.drawSquiggly(canvas, x1, y, x2, y, p, A.d(2.2f));
		}
	}
}
