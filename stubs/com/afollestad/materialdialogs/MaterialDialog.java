/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog (the Material Dialogs library; the
 * version this code was written for, with FullCallback, customView(View), icon(int) and
 * textColor(int), is not served). The dialog is an android.app.AlertDialog whose title, content,
 * custom view, item list and three buttons are set up from the Builder.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MaterialDialog extends AlertDialog {
	protected final Builder mBuilder;

	protected MaterialDialog(Builder builder) {
		super(builder.context, builder.theme == Theme.DARK ? android.R.style.Theme_DeviceDefault_Dialog_Alert
				: android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		mBuilder = builder;
		Context context = getContext();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

		if (builder.title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(builder.title);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			titleView.setPadding(pad, pad, pad, pad / 2);
			if (builder.titleColor != null) titleView.setTextColor(builder.titleColor);
			Drawable icon = builder.icon != null ? builder.icon
					: builder.iconRes != 0 ? context.getResources().getDrawable(builder.iconRes) : null;
			if (icon != null) {
				titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				titleView.setCompoundDrawablePadding(pad / 2);
			}
			setCustomTitle(titleView);
		} else if (builder.icon != null) setIcon(builder.icon);
		else if (builder.iconRes != 0) setIcon(builder.iconRes);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.VERTICAL);
		if (builder.content != null) {
			TextView contentView = new TextView(context);
			contentView.setText(builder.content);
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			contentView.setPadding(pad, pad / 2, pad, pad / 2);
			if (builder.textColor != null) contentView.setTextColor(builder.textColor);
			body.addView(contentView);
		}
		if (builder.customView != null) body.addView(builder.customView);
		if (builder.items != null) {
			final CharSequence[] items = builder.items;
			ListView list = new ListView(context);
			list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					if (mBuilder.textColor != null && v instanceof TextView) ((TextView) v).setTextColor(mBuilder.textColor);
					return v;
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mBuilder.listCallback != null) mBuilder.listCallback.onSelection(MaterialDialog.this, view, position, items[position]);
					if (mBuilder.autoDismiss) dismiss();
				}
			});
			body.addView(list);
		}
		if (body.getChildCount() > 0) setView(body);

		// The click handlers are put on the buttons in onCreate, once they exist, so that autoDismiss
		// decides whether a click closes the dialog.
		if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, (OnClickListener) null);
		if (builder.neutralText != null) setButton(BUTTON_NEUTRAL, builder.neutralText, (OnClickListener) null);
		if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupButton(BUTTON_POSITIVE, mBuilder.positiveColor);
		setupButton(BUTTON_NEUTRAL, mBuilder.neutralColor);
		setupButton(BUTTON_NEGATIVE, mBuilder.negativeColor);
	}

	private void setupButton(final int which, Integer color) {
		Button b = getButton(which);
		if (b == null) return;
		if (color != null) b.setTextColor(color);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FullCallback cb = mBuilder.callback;
				if (cb != null) {
					if (which == BUTTON_POSITIVE) cb.onPositive(MaterialDialog.this);
					else if (which == BUTTON_NEUTRAL) cb.onNeutral(MaterialDialog.this);
					else cb.onNegative(MaterialDialog.this);
				}
				if (mBuilder.autoDismiss) dismiss();
			}
		});
	}

	public interface FullCallback {
		void onPositive(MaterialDialog dialog);

		void onNeutral(MaterialDialog dialog);

		void onNegative(MaterialDialog dialog);
	}

	public interface ListCallback {
		void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
	}

	public static class Builder {
		protected final Context context;
		protected boolean autoDismiss = true;
		protected CharSequence title, content, positiveText, neutralText, negativeText;
		protected CharSequence[] items;
		protected View customView;
		protected int iconRes;
		protected Drawable icon;
		protected Theme theme = Theme.LIGHT;
		protected Integer titleColor, textColor, positiveColor, neutralColor, negativeColor;
		protected FullCallback callback;
		protected ListCallback listCallback;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder autoDismiss(boolean dismiss) {
			autoDismiss = dismiss;
			return this;
		}

		public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder items(CharSequence... items) {
			this.items = items;
			return this;
		}

		public Builder itemsCallback(ListCallback callback) {
			listCallback = callback;
			return this;
		}

		public Builder content(CharSequence content) {
			this.content = content;
			return this;
		}

		public Builder customView(View view) {
			customView = view;
			return this;
		}

		public Builder icon(int iconRes) {
			this.iconRes = iconRes;
			return this;
		}

		public Builder icon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		public Builder positiveText(CharSequence text) {
			positiveText = text;
			return this;
		}

		public Builder neutralText(CharSequence text) {
			neutralText = text;
			return this;
		}

		public Builder negativeText(CharSequence text) {
			negativeText = text;
			return this;
		}

		public Builder callback(FullCallback callback) {
			this.callback = callback;
			return this;
		}

		public Builder theme(Theme theme) {
			this.theme = theme;
			return this;
		}

		public Builder titleColor(int color) {
			titleColor = color;
			return this;
		}

		public Builder textColor(int color) {
			textColor = color;
			return this;
		}

		public Builder positiveColor(int color) {
			positiveColor = color;
			return this;
		}

		public Builder neutralColor(int color) {
			neutralColor = color;
			return this;
		}

		public Builder negativeColor(int color) {
			negativeColor = color;
			return this;
		}

		public MaterialDialog build() {
			return new MaterialDialog(this);
		}
	}
}
