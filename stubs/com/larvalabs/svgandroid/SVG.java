/*
 * Stand-in for com.larvalabs.svgandroid.SVG (the svg-android renderer, not served; no renderer is
 * rebuilt here): a parsed SVG image of known size, drawn as a blank picture of that size.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {
	private final Picture picture;

	SVG(int width, int height) {
		picture = new Picture();
		picture.beginRecording(width, height);
		picture.endRecording();
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(picture);
	}
}
