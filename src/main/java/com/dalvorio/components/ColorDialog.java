/*
 * Holds one ARGB int, color, which everything else follows. The sliders are set from it when
 * built. Each drag rebuilds it from the sliders. showColor then repaints the preview and number
 * labels from it. The sliders must exist before showColor runs, since it reads their progress. The
 * OK listener reads color only when clicked, so it gets the last drag.
 */
package com.dalvorio.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvorio.books.A;

/**
 * Colour picker: one slider per channel (alpha when showAlpha, red, green, blue) under a preview
 * of the colour with its hex value. OK hands the colour to OnSaveColor.getColor.
 */
public class ColorDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	public interface OnSaveColor {
		void getColor(int color);
	}

	int color;
	final boolean showAlpha;
	final TextView preview;
	/**
	 * Indexed by channel: 0 alpha, 1 red, 2 green, 3 blue. Without showAlpha, slot 0 stays null,
	 * which the null check in showColor and the alpha branch in onProgressChanged allow for.
	 */
	final SeekBar[] bars = new SeekBar[4];
	final TextView[] values = new TextView[4];

	public ColorDialog(Context context, String title, boolean showAlpha, int initialColor, final OnSaveColor onSaveColor) {
		super(context);
		this.showAlpha = showAlpha;
		color = initialColor;
		setTitle(title);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(A.d(16), A.d(8), A.d(16), A.d(8));
		preview = new TextView(context);
		preview.setGravity(Gravity.CENTER);
		root.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, A.d(56));

		String labels = "ARGB";
		// Bit offset of each channel in the ARGB int. For example, 0xFF3366CC >>> 16 & 0xff gives
		// 0x33, so the red slider starts at 51.
		int[] shifts = { 24, 16, 8, 0 };
		for (int i = showAlpha ? 0 : 1; i < 4; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView label = new TextView(context);
			label.setText(labels.substring(i, i + 1));
			row.addView(label, A.d(20), LinearLayout.LayoutParams.WRAP_CONTENT);
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress((color >>> shifts[i]) & 0xff);
			bars[i].setOnSeekBarChangeListener(this);
			row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			values[i] = new TextView(context);
			values[i].setGravity(Gravity.RIGHT);
			row.addView(values[i], A.d(36), LinearLayout.LayoutParams.WRAP_CONTENT);
			root.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, A.d(48));
		}
		setView(root);
		showColor();

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onSaveColor.getColor(color);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	void showColor() {
		preview.setBackgroundColor(color);
		preview.setText(showAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xffffff));
		// dark text on light colours, light text on dark ones
		int lum = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
		// The weights sum to 1000, so 128000 marks mid-grey 128 on the 0..255 scale. Pure blue
		// gives 255 * 114 = 29070 and white text. A mostly transparent colour counts as light.
		preview.setTextColor(lum > 128000 || Color.alpha(color) < 128 ? Color.BLACK : Color.WHITE);
		for (int i = 0; i < 4; i++)
			if (values[i] != null) values[i].setText("" + bars[i].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser) return;
		// Without an alpha slider, the alpha that color already carries from initialColor is kept.
		int a = showAlpha ? bars[0].getProgress() : Color.alpha(color);
		color = Color.argb(a, bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
		showColor();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
