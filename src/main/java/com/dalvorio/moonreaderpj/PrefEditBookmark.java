/*
 * Builds a bookmark editor whose only changing state is editColor. The constructor tags each
 * swatch view with its colour, and markSelected repaints every swatch from those tags. A tap on a
 * swatch, or the colour returned by the ColorDialog, changes editColor and repaints the row. OK
 * hands the trimmed name and editColor to the caller, and Cancel only closes.
 */
package com.dalvorio.moonreaderpj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.components.ColorDialog;

/**
 * Edits a bookmark: its name and the colour of its tag (0 = no colour), chosen from the
 * annotation colours or, with the last "+" swatch, freely in a ColorDialog. The constructor shows
 * the dialog; OK reports the result through OnAfterEdit.AfterEdit.
 */
public class PrefEditBookmark extends AlertDialog implements View.OnClickListener {
	public interface OnAfterEdit {
		void AfterEdit(String result, Integer editColor);
	}

	/**
	 * The chosen colour, which starts as the colour passed in and is read by markSelected and by
	 * OK.
	 */
	int editColor;
	final EditText et;
	final LinearLayout swatches;
	final TextView customB;

	public PrefEditBookmark(Context context, final String name, final OnAfterEdit onAfterEdit, int color) {
		super(context);
		editColor = color;
		setTitle(R.string.bookmark);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(A.d(16), A.d(8), A.d(16), A.d(8));
		et = new EditText(context);
		et.setText(name);
		et.setSelectAllOnFocus(true);
		root.addView(et, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		swatches = new LinearLayout(context);
		int[] colors = { 0, A.highlight_color1, A.highlight_color2, A.highlight_color3, A.highlight_color4,
				A.underline_color, A.strikethrough_color, A.squiggly_color };
		// found tells whether the starting colour is one of the preset swatches. If it is not, the
		// "+" swatch is tagged with it so that it is the one shown as chosen; otherwise "+" starts
		// at 0.
		boolean found = false;
		for (int c : colors) {
			addSwatch(context, c);
			if (c == color) found = true;
		}
		customB = addSwatch(context, found ? 0 : color);
		customB.setText("+");
		HorizontalScrollView hs = new HorizontalScrollView(context);
		hs.addView(swatches);
		root.addView(hs, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setView(root);
		// Must run after every swatch exists, since it walks the children of the swatch row.
		markSelected();

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String s = et.getText().toString().trim();
				// An empty or blank name keeps the old one.
				onAfterEdit.AfterEdit(s.length() == 0 ? name : s, editColor);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		show();
	}

	private TextView addSwatch(Context context, int c) {
		TextView v = new TextView(context);
		v.setTag(c);
		v.setGravity(Gravity.CENTER);
		v.setTextColor(Color.GRAY);
		v.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(A.d(36), A.d(36));
		lp.setMargins(A.d(4), A.d(8), A.d(4), A.d(8));
		swatches.addView(v, lp);
		return v;
	}

	/** Draws every swatch in its colour, the chosen one with a thick border. */
	private void markSelected() {
		boolean marked = false;
		for (int i = 0; i < swatches.getChildCount(); i++) {
			View v = swatches.getChildAt(i);
			int c = (Integer) v.getTag();
			// Only the first swatch with the chosen colour gets the border. When colours repeat,
			// just one is marked: for example, 0 is both the first swatch and the starting tag of
			// "+".
			boolean selected = !marked && c == editColor;
			if (selected) marked = true;
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			d.setColor(c);
			d.setStroke(selected ? A.d(3) : A.d(1), selected ? 0xff424242 : 0xffbdbdbd);
			v.setBackgroundDrawable(d);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == customB) {
			// Opens the picker at the current colour, or at the first highlight colour when none
			// is chosen. The picked colour becomes the tag of "+" so markSelected can find it, but
			// if it equals a preset, that earlier swatch gets the border.
			new ColorDialog(getContext(), getContext().getString(R.string.bookmark), true,
					editColor == 0 ? A.highlight_color1 : editColor, new ColorDialog.OnSaveColor() {
				@Override
				public void getColor(int color) {
					editColor = color;
					customB.setTag(color);
					markSelected();
				}
			}).show();
			return;
		}
		// Every other swatch's tag is its colour, so the first swatch, tagged 0, clears the
		// colour.
		editColor = (Integer) v.getTag();
		markSelected();
	}
}
