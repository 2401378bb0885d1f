/*
 * Stand-in for net.steamcrafted.loadtoast.LoadToast (the load-toast library, not served): a small
 * bar laid over the top of the activity's content that shows a text with a spinning progress
 * sign, then a success or error mark, and goes away a moment after that. Every setter returns
 * this, so calls chain.
 */
package net.steamcrafted.loadtoast;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadToast {
	private static final int SUCCESS_COLOR = 0xff4caf50, ERROR_COLOR = 0xfff44336;
	private static final long HIDE_DELAY = 1500;

	private final ViewGroup parent;
	private final LinearLayout view;
	private final GradientDrawable background;
	private final ProgressBar progress;
	private final TextView mark, text;
	private final Runnable hideRunnable = new Runnable() {
		public void run() {
			hide();
		}
	};

	/** context must be an Activity: the toast is laid over its content view. */
	public LoadToast(Context context) {
		parent = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		int pad = dp(context, 8);
		view = new LinearLayout(context);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(pad * 2, pad, pad * 2, pad);
		background = new GradientDrawable();
		background.setCornerRadius(dp(context, 24));
		background.setColor(0xffffffff);
		view.setBackgroundDrawable(background);

		int size = dp(context, 24);
		progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		view.addView(progress, new LinearLayout.LayoutParams(size, size));
		mark = new TextView(context);
		mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mark.setGravity(Gravity.CENTER);
		mark.setVisibility(View.GONE);
		view.addView(mark, new LinearLayout.LayoutParams(size, size));
		text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		text.setPadding(pad, 0, 0, 0);
		view.addView(text);
	}

	private static int dp(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public LoadToast setText(String message) {
		text.setText(message);
		return this;
	}

	public LoadToast setTextColor(int color) {
		text.setTextColor(color);
		return this;
	}

	public LoadToast setBackgroundColor(int color) {
		background.setColor(color);
		view.invalidate();
		return this;
	}

	public LoadToast setProgressColor(int color) {
		progress.setIndeterminateTintList(ColorStateList.valueOf(color));
		return this;
	}

	/** Distance in px from the top of the content. */
	public LoadToast setTranslationY(int pixels) {
		view.setTranslationY(pixels);
		return this;
	}

	/** Puts the toast on screen in its progress state. */
	public LoadToast show() {
		view.removeCallbacks(hideRunnable);
		progress.setVisibility(View.VISIBLE);
		mark.setVisibility(View.GONE);
		if (view.getParent() == null)
			parent.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		view.setVisibility(View.VISIBLE);
		return this;
	}

	public void success() {
		finish("\u2713", SUCCESS_COLOR);
	}

	public void error() {
		finish("\u2715", ERROR_COLOR);
	}

	private void finish(String sign, int color) {
		progress.setVisibility(View.GONE);
		mark.setText(sign);
		mark.setTextColor(color);
		mark.setVisibility(View.VISIBLE);
		view.removeCallbacks(hideRunnable);
		view.postDelayed(hideRunnable, HIDE_DELAY);
	}

	public void hide() {
		view.removeCallbacks(hideRunnable);
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
	}
}
