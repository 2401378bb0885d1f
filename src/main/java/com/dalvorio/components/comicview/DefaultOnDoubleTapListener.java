package com.dalvorio.components.comicview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Double tap zooms the comic page in steps (fitted, twice, four times, back to fitted) around the
 * tapped point; a confirmed single tap goes to the OnSingleTap set by the viewer.
 */
public class DefaultOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {
	public interface OnSingleTap {
		void onTap(MotionEvent e);
	}

	final ComicViewAttacher attacher;
	OnSingleTap onSingleTap;

	public DefaultOnDoubleTapListener(ComicViewAttacher attacher) {
		this.attacher = attacher;
	}

	public void setOnSingleTap(OnSingleTap onSingleTap) {
		this.onSingleTap = onSingleTap;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (onSingleTap != null) onSingleTap.onTap(e);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		float scale = attacher.getScale();
		// Each step is tested 0.01 below its value, so a scale just under 2 or 4 from rounding
		// still moves on: 1 to 2, 2 to 4, 4 to 1.
		float next = scale < ComicViewAttacher.MID_SCALE - 0.01f ? ComicViewAttacher.MID_SCALE
				: scale < ComicViewAttacher.MAX_SCALE - 0.01f ? ComicViewAttacher.MAX_SCALE : ComicViewAttacher.MIN_SCALE;
		attacher.setScale(next, e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// False: only the completed double tap zooms; the events within it do nothing.
		return false;
	}
}
