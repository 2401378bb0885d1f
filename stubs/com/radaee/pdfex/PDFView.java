/*
 * Stand-in for com.radaee.pdfex.PDFView (the Radaee PDF renderer, not served; no renderer is
 * rebuilt here): the view of an open Document at a zoom ratio and a position on the current page.
 * Pages are drawn as blank white sheets of their size, so no annotation can be picked on them.
 */
package com.radaee.pdfex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

public class PDFView extends View {
	public static class PDFPosition {
		public int pageno;
		/** Point on the page, in PDF points from the page's lower left corner. */
		public float page_x, page_y;
	}

	private Document doc;
	private float ratio = 1;
	private final PDFPosition pos = new PDFPosition();
	private Page.Annotation selectedAnnot;
	private final Paint paint = new Paint();

	public PDFView(Context context) {
		super(context);
	}

	/** Shows doc from its first page, fitted to the view's width. */
	public void viewOpen(Document doc) {
		this.doc = doc;
		ratio = 1;
		pos.pageno = 0;
		pos.page_x = pos.page_y = 0;
		selectedAnnot = null;
		invalidate();
	}

	public float viewGetRatio() {
		return ratio;
	}

	public PDFPosition viewGetPos() {
		PDFPosition p = new PDFPosition();
		p.pageno = pos.pageno;
		p.page_x = pos.page_x;
		p.page_y = pos.page_y;
		return p;
	}

	/** Zooms to ratio (at most Global.zoomLevel) keeping the page point (page_x, page_y) in view. */
	public void viewSetRatio(float ratio, float page_x, float page_y, boolean fling) {
		if (ratio <= 0) return;
		this.ratio = Math.min(ratio, Global.zoomLevel);
		pos.page_x = page_x;
		pos.page_y = page_y;
		invalidate();
	}

	public void viewGoto(int pageno) {
		pos.pageno = pageno;
		invalidate();
	}

	public Page.Annotation getSelectedAnnot() {
		return selectedAnnot;
	}

	public void refreshCurPage() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (doc == null || doc.GetPageCount() == 0 || getWidth() == 0) return;
		float w = doc.GetPageWidth(pos.pageno), h = doc.GetPageHeight(pos.pageno);
		// ratio 1 fits the page's width to the view's.
		float scale = getWidth() / w * ratio;
		float left = getWidth() / 2f - pos.page_x * scale, top = getHeight() / 2f - (h - pos.page_y) * scale;
		if (ratio <= 1) left = (getWidth() - w * scale) / 2;
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, left + w * scale, top + h * scale, paint);
	}
}
