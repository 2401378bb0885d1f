/*
 * Stand-in for com.radaee.pdf.Global (the Radaee PDF renderer, not served; no renderer is rebuilt
 * here): library start-up, the zoom limit, and a page picture that is a blank white bitmap at the
 * page's size (72 dpi).
 */
package com.radaee.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class Global {
	/** Highest zoom ratio a PDFView allows. */
	public static float zoomLevel = 3;

	/** There is no native library or font set to load, so start-up always succeeds. */
	public static boolean Init(Context ctx, Object unused) {
		return true;
	}

	/** A white bitmap the size of page pageNo (0-based), or null when doc has no such page. */
	public static Bitmap createBitmapOfPage(Document doc, int pageNo, Object unused) {
		if (doc == null || pageNo < 0 || pageNo >= doc.GetPageCount()) return null;
		int w = Math.max(1, Math.round(doc.GetPageWidth(pageNo)));
		int h = Math.max(1, Math.round(doc.GetPageHeight(pageNo)));
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		return bmp;
	}
}
