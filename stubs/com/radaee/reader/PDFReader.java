/*
 * Stand-in for com.radaee.reader.PDFReader (the reader view of the Radaee PDF renderer, not served;
 * no renderer is rebuilt here): a FrameLayout holding the PDFView of the open document, the
 * text-reflow switch, and the page colour themes offered for PDF books.
 */
package com.radaee.reader;

import android.content.Context;
import android.widget.FrameLayout;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.pdfex.PDFView;

public class PDFReader extends FrameLayout {
	/** Page colours: day, night, then light (2-7) and dark (8-11) tints. */
	private static final int[] THEME_COLORS = { 0xffffffff, 0xff202020, 0xfff5ecd7, 0xffcce8cf, 0xffdce2f1, 0xfffbe4e4,
			0xffe9e9e9, 0xfffff8dc, 0xff2d3a2e, 0xff1e2a3a, 0xff3a2e1e, 0xff000000 };

	public PDFView pdfView;
	/** True while the book is shown as reflowed text instead of pages. */
	public boolean textReflow;

	public PDFReader(Context context) {
		super(context);
		pdfView = new PDFView(context);
		addView(pdfView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void open(Document doc) {
		pdfView.viewOpen(doc);
	}

	public int getThemeCount() {
		return THEME_COLORS.length;
	}

	public static int getThemeColor(int index) {
		return THEME_COLORS[index];
	}

	/** The popup text of the selected annotation, or "" when none is selected. */
	public String annotGetText() {
		Page.Annotation annot = pdfView.getSelectedAnnot();
		return annot == null ? "" : annot.GetPopupText();
	}
}
