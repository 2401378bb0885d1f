package com.dalvorio.components;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Shelf in "cover flow" style: a Gallery whose covers turn away around their vertical axis and
 * step back the farther they are from the middle; the middle one faces the reader.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
	private static final int MAX_ROTATION = 55;
	private final Camera camera = new Camera();

	public CoverFlow(Context context) {
		super(context);
		// Without this flag, the Gallery never calls getChildStaticTransformation.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int childCenter = child.getLeft() + child.getWidth() / 2;
		int childWidth = child.getWidth();
		int rotation = 0;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		// A cover one width away from the middle turns the whole angle; nearer ones turn less.
		if (childWidth > 0 && childCenter != getCenterOfCoverflow()) {
			// Middle 300, child centre 200, width 200: (100/200)*55 turns it 27 degrees. The sign
			// tells which side of the middle the cover is on.
			rotation = (int) ((float) (getCenterOfCoverflow() - childCenter) / childWidth * MAX_ROTATION);
			if (Math.abs(rotation) > MAX_ROTATION) rotation = rotation < 0 ? -MAX_ROTATION : MAX_ROTATION;
		}
		Matrix m = t.getMatrix();
		float w = childWidth, h = child.getHeight();
		// One Camera serves every child, so its state is saved and restored around each one.
		camera.save();
		// Pushed back 2.5 per degree, 137.5 at the full 55.
		camera.translate(0, 0, Math.abs(rotation) * 2.5f);
		camera.rotateY(rotation);
		camera.getMatrix(m);
		// Moving the child's centre to the origin and back makes it turn about its own middle, not
		// its corner.
		m.preTranslate(-w / 2, -h / 2);
		m.postTranslate(w / 2, h / 2);
		camera.restore();
		return true;
	}
}
