package com.dalvorio.moonreaderpj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.dalvorio.books.A;
import com.dalvorio.components.ColorDialog;
import com.dalvorio.components.ColorTemplate;

/**
 * Chooses the annotation style and colour on a ColorTemplate: a tap on a top icon makes that style
 * (0 highlight, 1 underline, 2 strikethrough, 3 squiggly) A.highlightMode; a tap on a bottom swatch
 * gives its colour to the current style. A long tap edits the colour of that icon or swatch in a
 * ColorDialog. A choice is reported through OnSelectColor.selectColor(A.highlightMode,
 * colorChanged) and closes the dialog; closing without a choice puts the former style back.
 */
public class PrefSelectHighlight extends AlertDialog implements View.OnClickListener, View.OnLongClickListener {
	public interface OnSelectColor {
		void selectColor(int mode, boolean noteColorChanged);
	}

	final OnSelectColor onSelectColor;
	final boolean isPdf;
	final int oldMode;
	final String title;
	final ColorTemplate ct;
	boolean selected, paletteChanged;

	/** mode: style of the edited annotation, -1 when unknown (A.highlightMode stays). */
	public PrefSelectHighlight(Context context, OnSelectColor onSelectColor, boolean isPdf, int mode, String title) {
		super(context);
		this.onSelectColor = onSelectColor;
		this.isPdf = isPdf;
		// Kept so that closing without a choice restores the style that was current before the
		// dialog.
		oldMode = A.highlightMode;
		// A mode outside 0-3, -1 included, leaves A.highlightMode as it is.
		if (mode >= 0 && mode <= 3) A.highlightMode = mode;
		this.title = title != null ? title : context.getString(R.string.highlight);
		setTitle(this.title);

		LinearLayout root = new LinearLayout(context);
		root.setPadding(A.d(8), A.d(8), A.d(8), A.d(8));
		ct = new ColorTemplate(context);
		ct.setOnClickListener(this);
		ct.setOnLongClickListener(this);
		root.addView(ct, LinearLayout.LayoutParams.MATCH_PARENT, A.d(120));
		setView(root);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	/** ColorTemplate hides the style icons for a tapped annotation of a PDF shown without reflow. */
	private boolean topDisabled() {
		return isPdf && ActivityTxt.selfPref != null && ActivityTxt.selfPref.isClickOnAnnot();
	}

	/** Colour of a style; the PDF highlight keeps its own transparency. */
	private void setStyleColor(int style, int c) {
		// Style 0, or any value outside 1-3, sets the highlight colour. For book type 7 only the
		// RGB bits change and the alpha byte stays. Example: c 0xff00ff00 on 0x80ffff00 gives
		// 0x8000ff00.
		if (style == 1) A.underline_color = c;
		else if (style == 2) A.strikethrough_color = c;
		else if (style == 3) A.squiggly_color = c;
		else if (A.getBookType() == 7) A.pdf_highlight_color = (c & 0xffffff) | (A.pdf_highlight_color & 0xff000000);
		else A.highlight_color1 = c;
	}

	/** Colour of a bottom swatch: 0 the current highlight, 1-3 the other highlights, 4 the current line style. */
	private void setSlotColor(int slot, int c) {
		// Slot 4 follows the current style when it is a line style (1-3); in highlight mode (0) it
		// sets the underline colour. Example: with mode 2, slot 4 sets strikethrough_color.
		if (slot == 1) A.highlight_color2 = c;
		else if (slot == 2) A.highlight_color3 = c;
		else if (slot == 3) A.highlight_color4 = c;
		else setStyleColor(slot == 0 ? 0 : A.highlightMode == 0 ? 1 : A.highlightMode, c);
	}

	@Override
	public void onClick(View v) {
		int i = ct.getClicked();
		if (ct.isClickTop()) {
			// Icons past index 3 are not styles and do nothing. The style also cannot change while
			// the icons are hidden.
			if (i > 3 || topDisabled()) return;
			A.highlightMode = i;
			done(false);
		} else {
			int c = ct.getClickedColor();
			// a chosen highlight swatch trades places with the current highlight colour
			if (A.highlightMode == 0 && A.getBookType() != 7 && i >= 1 && i <= 3) setSlotColor(i, A.highlight_color1);
			// Order matters: the old highlight_color1 is first moved into the tapped slot, then
			// replaced by the tapped colour. Done the other way round, both would end up as c.
			setStyleColor(A.highlightMode, c);
			done(true);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		final boolean top = ct.isClickTop();
		final int i = ct.getClicked();
		// The long tap is consumed even when it is ignored, so it does not also act as a click.
		if (top && (i > 3 || topDisabled())) return true;
		new ColorDialog(getContext(), title, true, ct.getLongClickedColor(), new ColorDialog.OnSaveColor() {
			@Override
			public void getColor(int color) {
				if (top) setStyleColor(i, color);
				else setSlotColor(i, color);
				// Makes dismiss save the options even when no style or colour is chosen
				// afterwards.
				paletteChanged = true;
				ct.invalidate();
			}
		}).show();
		return true;
	}

	private void done(boolean colorChanged) {
		// Set before dismiss, so dismiss keeps the new mode instead of restoring oldMode.
		selected = true;
		onSelectColor.selectColor(A.highlightMode, colorChanged);
		dismiss();
	}

	@Override
	public void dismiss() {
		// Cancel, back and done all end here.
		if (!selected) A.highlightMode = oldMode;
		if (selected || paletteChanged) A.SaveOptions(getContext());
		super.dismiss();
	}
}
