package com.dalvorio.components.comicview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoom and pan of a ComicView. The image is first fitted into the view (baseMatrix); the user's
 * zoom and move are kept in suppMatrix, scale 1 being the fitted size. While the page is zoomed,
 * the parent pager gets a drag only when the image already touches that edge.
 */
public class ComicViewAttacher extends GestureDetector.SimpleOnGestureListener
		implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Scales are relative to the fitted size: 1 never zooms out below the fit, 4 is four times it.
	 */
	static final float MIN_SCALE = 1f, MID_SCALE = 2f, MAX_SCALE = 4f;

	final ImageView view;
	final Matrix baseMatrix = new Matrix(), suppMatrix = new Matrix(), drawMatrix = new Matrix();
	final GestureDetector gestureDetector;
	final ScaleGestureDetector scaleDetector;
	public DefaultOnDoubleTapListener doubleTapListener;
	boolean atLeftEdge = true, atRightEdge = true;

	public ComicViewAttacher(ImageView view) {
		this.view = view;
		view.setOnTouchListener(this);
		gestureDetector = new GestureDetector(view.getContext(), this);
		doubleTapListener = new DefaultOnDoubleTapListener(this);
		gestureDetector.setOnDoubleTapListener(doubleTapListener);
		scaleDetector = new ScaleGestureDetector(view.getContext(), this);
	}

	/** Fits the current drawable into the view and drops any zoom. */
	public void update() {
		Drawable d = view.getDrawable();
		int vw = view.getWidth(), vh = view.getHeight();
		baseMatrix.reset();
		suppMatrix.reset();
		// With no drawable, or a zero view or image size, baseMatrix stays the identity and the
		// drawable is drawn unscaled.
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
		apply();
	}

	public float getScale() {
		float[] v = new float[9];
		suppMatrix.getValues(v);
		// suppMatrix only ever gets uniform scales and translations, so MSCALE_X is the zoom
		// factor.
		return v[Matrix.MSCALE_X];
	}

	/** Zooms to scale (relative to the fitted size) around the point (x, y) of the view. */
	public void setScale(float scale, float x, float y) {
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
		// The step is relative to the current zoom: at 2, asking for 3 posts a scale of 1.5 about
		// (x, y).
		float f = scale / getScale();
		suppMatrix.postScale(f, f, x, y);
		apply();
	}

	RectF getDisplayRect() {
		Drawable d = view.getDrawable();
		if (d == null) return null;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(r);
		return r;
	}

	/** Keeps the image inside the view (centred where it is smaller) and shows it. */
	void apply() {
		RectF r = getDisplayRect();
		if (r != null) {
			int vw = view.getWidth(), vh = view.getHeight();
			// Narrower than the view, the image is centred; wider, a gap at one edge is closed,
			// e.g. left at 30 moves by -30.
			float dx = r.width() <= vw ? (vw - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < vw ? vw - r.right : 0;
			float dy = r.height() <= vh ? (vh - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < vh ? vh - r.bottom : 0;
			suppMatrix.postTranslate(dx, dy);
			r.offset(dx, dy);
			// One pixel of slack absorbs float rounding at the edges.
			atLeftEdge = r.left >= -1;
			atRightEdge = r.right <= vw + 1;
			drawMatrix.set(baseMatrix);
			drawMatrix.postConcat(suppMatrix);
		} else drawMatrix.reset();
		view.setImageMatrix(drawMatrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		ViewParent parent = v.getParent();
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null)
			parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE + 0.01f);
		scaleDetector.onTouchEvent(e);
		gestureDetector.onTouchEvent(e);
		// True keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// During a pinch the focus point moves the image, so scroll steps are ignored.
		if (scaleDetector.isInProgress()) return false;
		suppMatrix.postTranslate(-distanceX, -distanceY);
		apply();
		ViewParent parent = view.getParent();
		// a horizontal drag at the image edge turns the page
		if (parent != null && Math.abs(distanceX) > Math.abs(distanceY)
				&& (distanceX < 0 && atLeftEdge || distanceX > 0 && atRightEdge))
			parent.requestDisallowInterceptTouchEvent(false);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		setScale(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		ViewParent parent = view.getParent();
		if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
