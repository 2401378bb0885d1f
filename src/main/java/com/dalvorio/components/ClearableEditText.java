package com.dalvorio.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An EditText with a clear button at its right end, shown while it holds text. A tap on the
 * button empties the field and brings the keyboard back for a new entry.
 */
public class ClearableEditText extends EditText {
	private Drawable clearIcon;
	private Activity activity;

	public ClearableEditText(Context context) {
		super(context);
		init();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is 1.4 times the text size, truncated: 28 px for 20 px text.
		int size = (int) (getTextSize() * 1.4f);
		clearIcon.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateClearIcon();
			}
		});
		updateClearIcon();
	}

	/** The activity whose keyboard is shown again after clearing (the context when null). */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateClearIcon();
	}

	private void updateClearIcon() {
		// setEnabled can run inside the super constructor, before init().
		if (clearIcon == null) return;
		Drawable[] d = getCompoundDrawables();
		// The left, top and bottom drawables stay as they are; the right one shows only while
		// enabled and not empty.
		setCompoundDrawables(d[0], d[1], isEnabled() && length() > 0 ? clearIcon : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch from the icon's left edge to the view's right edge is consumed whole, so the
		// cursor never moves there; only the release clears.
		if (isEnabled() && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
				requestFocus();
				// The activity's input manager is used when one is set, otherwise the view's
				// context.
				InputMethodManager imm = (InputMethodManager) (activity != null ? activity : getContext())
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
