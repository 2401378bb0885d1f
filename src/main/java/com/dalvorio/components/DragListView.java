package com.dalvorio.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.dalvorio.books.A;

/**
 * Shelf list whose books can be dragged to a new place: while a drag runs, a copy of the dragged
 * book (cover) is drawn over the list under the finger, at (x - offX, y - offY).
 */
public class DragListView extends ListView {
	/** The dragged view, null when no drag runs. */
	public View cover;
	/** Where the finger sits inside the dragged view. */
	public float offX, offY;
	/** The finger, in the list's coordinates. */
	public float x, y;
	private Bitmap coverBitmap;
	private final Paint paint = new Paint();

	public DragListView(Context context) {
		super(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts the floating copy of v (a snapshot taken now), or ends it with null. */
	public void setCover(View v) {
		cover = v;
		if (coverBitmap != null) {
			// The old snapshot is freed before a new one is taken, so two never exist at once.
			coverBitmap.recycle();
			coverBitmap = null;
		}
		// A view not laid out yet has no snapshot: cover is set, but nothing floats.
		if (v != null && v.getWidth() > 0 && v.getHeight() > 0)
			try {
				coverBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
				v.draw(new Canvas(coverBitmap));
			} catch (OutOfMemoryError e) {
				A.error(e);
				coverBitmap = null;
			}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the copy floats above them.
		super.dispatchDraw(canvas);
		if (cover != null && coverBitmap != null) {
			// 200 of 255, so the list shows faintly through.
			paint.setAlpha(200);
			canvas.drawBitmap(coverBitmap, x - offX, y - offY, paint);
		}
	}
}
