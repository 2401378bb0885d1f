/*
 * Stand-in for com.radaee.pdf.Page (the Radaee PDF renderer, not served): only its Annotation type,
 * a markup annotation with its type code, colours and popup text.
 */
package com.radaee.pdf;

public class Page {
	public static class Annotation {
		private final int type;
		private int fillColor, strokeColor;
		private String popupText = "";

		/** type: 9 highlight, 10 underline, 11 squiggly, 12 strike-out (PDF annotation subtypes). */
		public Annotation(int type) {
			this.type = type;
		}

		public int GetType() {
			return type;
		}

		public boolean SetFillColor(int color) {
			fillColor = color;
			return true;
		}

		public boolean SetStrokeColor(int color) {
			strokeColor = color;
			return true;
		}

		public String GetPopupText() {
			return popupText;
		}
	}
}
