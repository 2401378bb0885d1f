package com.dalvorio.staticlayout;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.dalvorio.books.A;

import java.util.ArrayList;

/**
 * The reader's text view (A.txtView, and A.txtView2 for the second page in two-page mode). It lays
 * out the Spanned text of a chapter with TextView's own layout and answers the questions the option
 * dialogs ask about a line: its CSS margins and its alignment. Bookmarks of the shown page are
 * kept in visualBookmarks for ContentLay to draw.
 */
public class MRTextView extends TextView {
	/** Book-wide CSS alignment (0 left, 1 center, 2 justified, 3 right), -1 when the book sets none. */
	public static int global_alignment = -1;
	public ArrayList<A.Bookmark> visualBookmarks = new ArrayList<A.Bookmark>();

	public static class CssMargins {
		public float left, right, indent;
	}

	private Spanned spanned;
	private SparseArray<CssMargins> marginCache = new SparseArray<CssMargins>();
	private SparseArray<Integer> alignCache = new SparseArray<Integer>();

	public MRTextView(Context context) {
		super(context);
	}

	public MRTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// Taken from getText() and not from the argument, because TextView may store its own copy
		// of the text.
		spanned = getText() instanceof Spanned ? (Spanned) getText() : null;
		// null while TextView's constructor sets the first text
		if (marginCache != null) clearLrCache();
	}

	/** The styled text shown, or null for plain text. */
	public Spanned getSpanned() {
		return spanned;
	}

	/** Drops the per-line margins and alignments found so far and lays the text out again. */
	public void clearLrCache() {
		marginCache.clear();
		alignCache.clear();
		// API 26 justifies inside TextView's layout; older systems show it left aligned.
		if (Build.VERSION.SDK_INT >= 26)
			setJustificationMode(A.textJustified || global_alignment == 2 ? 1 : 0);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Both caches are keyed by line number; a new size reflows the text, so the old numbers
		// would point at other lines.
		if (changed) {
			marginCache.clear();
			alignCache.clear();
		}
	}

	/**
	 * Margins in px that the book's CSS gives the paragraph of a line: the leading margin spans
	 * (MyMarginSpan's right margin on the other side; sides swapped in a right-to-left paragraph);
	 * indent = how much further the first line of the paragraph starts.
	 */
	public CssMargins getCssMargins(int line) {
		CssMargins m = marginCache.get(line);
		if (m != null) return m;
		m = new CssMargins();
		Layout layout = getLayout();
		if (layout != null && spanned != null && line >= 0 && line < layout.getLineCount()) {
			int start = layout.getLineStart(line);
			int end = layout.getLineEnd(line);
			LeadingMarginSpan[] spans = spanned.getSpans(start, end, LeadingMarginSpan.class);
			float first = 0, rest = 0, right = 0;
			for (LeadingMarginSpan s : spans) {
				// A span that starts after the line starts belongs to a later paragraph in the
				// range; only spans covering the line's start count.
				if (spanned.getSpanStart(s) > start) continue;
				first += s.getLeadingMargin(true);
				rest += s.getLeadingMargin(false);
				if (s instanceof MyMarginSpan) right += ((MyMarginSpan) s).right;
			}
			// In a right-to-left paragraph the leading margin is on the right, so the two sides
			// swap.
			if (layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT) {
				m.right = rest;
				m.left = right;
			} else {
				m.left = rest;
				m.right = right;
			}
			// first 48 and rest 24 give an indent of 24; a hanging indent is negative.
			m.indent = first - rest;
		}
		marginCache.put(line, m);
		return m;
	}

	/** Alignment of a line: 0 left, 1 center, 2 justified, 3 right. */
	public int getLineAlign(int line) {
		Integer a = alignCache.get(line);
		if (a != null) return a;
		int align = 0;
		Layout layout = getLayout();
		if (layout != null && line >= 0 && line < layout.getLineCount()) {
			Layout.Alignment al = layout.getParagraphAlignment(line);
			if (spanned != null) {
				AlignmentSpan[] spans = spanned.getSpans(layout.getLineStart(line), layout.getLineEnd(line), AlignmentSpan.class);
				// When several alignment spans cover the line, the last one returned decides.
				if (spans.length > 0) al = spans[spans.length - 1].getAlignment();
			}
			if (al == Layout.Alignment.ALIGN_CENTER) align = 1;
			else if (al == Layout.Alignment.ALIGN_OPPOSITE) align = 3;
			else if (global_alignment == 2 || Build.VERSION.SDK_INT >= 26 && getJustificationMode() != 0) align = 2;
		}
		alignCache.put(line, align);
		return align;
	}
}
