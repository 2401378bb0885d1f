/*
 * Shows a list of choices either as a popup menu or as a themed alert dialog. Builder collects the
 * title, items, message, buttons, icon and custom view, and its show() picks the path: a MyDialog
 * popup list when useAlertDialog is false, otherwise a MaterialDialog on Honeycomb or later,
 * falling back to the platform AlertDialog when the SDK is older or that attempt throws. MyDialog
 * measures throwaway TextViews to size its PopupWindow, and its adapter renders the special item
 * forms "-", "#color#", "#html#" and OFFTAG. The context, anchor, typeface, text size and text
 * color are static, so every Builder or MyDialog construction overwrites them for all instances.
 */
package com.dalvorio.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.FullCallback;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.afollestad.materialdialogs.Theme;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;

public class MyDialog {
	/**
	 * Stays null when the constructor gets an empty items array, because it returns before
	 * creating the window.
	 */
	public PopupWindow popupWindow;
	/**
	 * Written by Builder's constructor and by MyDialog's constructor, and set to null by a list
	 * item click; getView and the measuring code read it.
	 */
	private static Context mContext;
	private static View mAnchor;
	private static Typeface typeface;
	/**
	 * The MyDialog constructor replaces this with the md_listitem_textsize dimension divided by
	 * A.getDensity(), so 18 applies only until the first MyDialog is built.
	 */
	private static float text_size = 18;
	private static int mTextColor;
	
	//paramters
	CharSequence[] items; 
	/**
	 * Used only by show() when mAnchor is null, as the view the centered popup is shown over.
	 */
	View builderAnchor;
	CharSequence title; 
	/**
	 * width and height are computed by getWidthHeight and passed to the PopupWindow; a non-zero
	 * itemColors entry overrides that row's background.
	 */
	int width, height, itemColors[]; 
	MenuItemClick onItemClick;	
	ListView listView;
	Drawable backgroundDrawable;

	private static final int BACKGROUND_LIGHT = 0xffeeeeee;
	private static final int BACKGROUND_DARK = 0xff424242;
	private static final int TEXT_LIGHT = 0xff323232;	
	private static final int TEXT_DARK = 0xffeeeeee;
	private static final int TITLE_LIGHT = 0xff000000;
	private static final int TITLE_DARK = 0xffeeeeee;
	private static final int BUTTON_LIGHT = 0xff424242;
	private static final int BUTTON_DARK = 0xff80cbc4;
	private static final int BUTTON_BLUE = 0xff3367d6;
	private static final int BUTTON_GRAY = 0xff9e9e9e;
	private static final int BUTTON_GREEN = 0xff009688;
	private static final int DIVIDER_COLOR = 0xff9e9e9e;
	private static final int ITEM_LIGHT = 0xff212121;
	private static final int ITEM_DARK = 0xffeeeeee;
	
	public static int getBackgroundRes() {
		return A.isNightState()?R.drawable.dialog_full_holo_dark:R.drawable.dialog_full_holo_light;
	}
	
	/**
	 * Measures a one-line "M" TextView with the current text settings once and caches it in
	 * mItemHeight, where -1 means not measured yet.
	 */
	private int getItemHeight() {
		if (mItemHeight==-1) mItemHeight = getMeasuredLength("M", false, -1);
		return mItemHeight;
	}

	public interface MenuItemClick {
		void onClick(int position);
	};
	
	public static class Builder {
		AlertDialog alertDlg;
		boolean mButtonHighlight;
		WindowManager.LayoutParams mLayoutParams;
		CharSequence mMessage, mPositiveButtonText, mNeutralButtonText, mNegativeButtonText;
		OnClickListener mPositiveButtonListener, mNeutralButtonListener, mNegativeButtonListener, listener;
		DialogInterface.OnCancelListener mOnCancelListener; 
		DialogInterface.OnDismissListener mOnDismissListener; 
		int mIconId;
		Drawable mIcon;
		View mView;
		boolean mCancelable = true;
		CharSequence[] items; 
		Dialog dialog; 
		CharSequence title; 
		MyDialog menu;
		View builderAnchor;
		//when false, show() displays the items as a popup list instead of an alert dialog
		public boolean useAlertDialog;
		public boolean hideKeyboard = true;
		
		/**
		 * Clearing the static anchor makes a popup created later by show() use the centered path.
		 */
		public Builder(Context context) {
			mContext = context; 
			mAnchor = null;
		}
		/**
		 * Falls back to A.getContext() when the shared static context is null, for example after a
		 * list item click has cleared it.
		 */
		private Context getContext() {
			if (mContext==null) mContext = A.getContext();
			 return mContext;			
		}
		
		public Builder setTitle(int titleId) {
			title = getContext().getText(titleId);
			return this;
		}
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}		
		
		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			this.items = items;
			this.listener = listener;
			return this;
		}
		public Builder setItems(int itemsId, OnClickListener listener) {
			this.items = getContext().getResources().getTextArray(itemsId);
			this.listener = listener;
			return this;
		}	
		public Builder setAnchor(View builderAnchor) {
			this.builderAnchor = builderAnchor;
			return this;
		}
		public Builder setHideKeyboard(boolean hide) {
			hideKeyboard = hide;
			return this;
		}
		/**
		 * With no popup menu, this makes the same A.setSystemUiVisibility(true) call the popup's
		 * own dismiss listener would make; any exception is passed to A.error.
		 */
		public void dismiss() {
			try {
				if (menu!=null && menu.popupWindow!=null) menu.popupWindow.dismiss();
				else A.setSystemUiVisibility(true);
				if (dialog!=null) dialog.dismiss();
				if (alertDlg!=null) alertDlg.dismiss();
			} catch (Exception e) {A.error(e);}
		}
		
		/**
		 * Returns alertDlg, which is null on the popup-menu path and when both dialog attempts
		 * fail.
		 */
		public AlertDialog show() {
			boolean built = false;
			boolean sdk_ok = Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB;
			if (!useAlertDialog) {
				// The popup reports only a position, so the listener receives a null
				// DialogInterface and must accept it.
				menu = new MyDialog(getContext(), null, items, title, new MenuItemClick() {
					public void onClick(int position) {
						if (listener!=null) listener.onClick(null, position);
					}
				});
				menu.builderAnchor = builderAnchor;
				menu.show();
				built=true;
			} else if (sdk_ok) {
				try {
					MaterialDialog.Builder alert = new MaterialDialog.Builder(getContext()); 
					// When the dialog is not cancelable, automatic dismissal is off, and each
					// callback below calls dismiss() after its listener so a tap still closes the
					// dialog.
					alert.autoDismiss(mCancelable); 
					if (title!=null) alert.title(title);
					if (items!=null) {
						alert.items(items);
						if (listener!=null) alert.itemsCallback(new ListCallback(){
							public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
								listener.onClick(dialog, which);
								if (!mCancelable) dismiss();
							}
						});
					}
					if (mMessage!=null) alert.content(mMessage);
					if (mView!=null) {
						alert.customView(mView);		
						if (A.isNightState()) A.forceNightTextColors(mView);
						else A.forceDayTextColors(mView);
					}
					// If both an icon id and a drawable are set, the drawable is applied second
					// and wins.
					if (mIconId!=0) alert.icon(mIconId);
					if (mIcon!=null) alert.icon(mIcon);		
					if (mPositiveButtonText!=null) alert.positiveText(mPositiveButtonText);
					if (mNeutralButtonText!=null) alert.neutralText(mNeutralButtonText);
					if (mNegativeButtonText!=null) alert.negativeText(mNegativeButtonText);	
					alert.callback(new FullCallback(){
						public void onPositive(MaterialDialog dialog){
							if (mPositiveButtonListener!=null) mPositiveButtonListener.onClick(dialog, 0);
							if (!mCancelable) dismiss();
						}
						public void onNeutral(MaterialDialog dialog) {
							if (mNeutralButtonListener!=null) mNeutralButtonListener.onClick(dialog, 0);
							if (!mCancelable) dismiss();
						}
						public void onNegative(MaterialDialog dialog) {
							if (mNegativeButtonListener!=null) mNegativeButtonListener.onClick(dialog, 0);
							if (!mCancelable) dismiss();
						}
					});
					// In the dark theme every button gets BUTTON_DARK; in the light theme only the
					// neutral and negative buttons react to mButtonHighlight, and the positive one
					// stays BUTTON_BLUE.
					if (A.isNightState()) {
						alert.theme(Theme.DARK);
						alert.titleColor(TITLE_DARK);
						alert.textColor(TEXT_DARK);
						alert.positiveColor(BUTTON_DARK);
						alert.neutralColor(BUTTON_DARK);
						alert.negativeColor(BUTTON_DARK);
					} else {
						alert.titleColor(TITLE_LIGHT);
						alert.textColor(TEXT_LIGHT);
						alert.positiveColor(BUTTON_BLUE);
						alert.neutralColor(mButtonHighlight?BUTTON_LIGHT:BUTTON_BLUE);
						alert.negativeColor(mButtonHighlight?BUTTON_LIGHT:BUTTON_BLUE);
					}
					alertDlg = alert.build();
					alertDlg.setCancelable(mCancelable);
					if (mOnCancelListener!=null) alertDlg.setOnCancelListener(mOnCancelListener);
					// setAttributes replaces the whole window attribute set, so any size or
					// gravity the dialog would otherwise use is lost.
					if (mLayoutParams!=null) alertDlg.getWindow().setAttributes(mLayoutParams);				
					if (hideKeyboard) alertDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					if (mOnDismissListener!=null) alertDlg.setOnDismissListener(mOnDismissListener);
					else alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface dialog) {dismiss();}});
					alertDlg.show();				
					built=true;
				} catch (Exception e) {	A.error(e); built=false;}
			}
			if (!built) {			
				try {				
					AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
					dlg.setCancelable(mCancelable);
					if (title!=null) dlg.setTitle(title);
				    // Only one body is used: items win over a message, and a message wins over a
				    // custom view.
				    if (items!=null) dlg.setItems(items, listener);
				    else if (mMessage!=null) dlg.setMessage(mMessage);
					else if (mView!=null) {
						// Before Honeycomb the custom view is always forced to night text colors,
						// whatever A.isNightState() returns.
						if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) A.forceNightTextColors(mView);
						dlg.setView(mView);
					}
					if (mIconId!=0) dlg.setIcon(mIconId);
					if (mIcon!=null) dlg.setIcon(mIcon);		
					if (mOnCancelListener!=null) dlg.setOnCancelListener(mOnCancelListener);
					if (mPositiveButtonText!=null) dlg.setPositiveButton(mPositiveButtonText, mPositiveButtonListener);
					if (mNeutralButtonText!=null) dlg.setNeutralButton(mNeutralButtonText, mNeutralButtonListener);
					if (mNegativeButtonText!=null) dlg.setNegativeButton(mNegativeButtonText, mNegativeButtonListener);				
					// Custom layout params need the dialog created first so its window exists
					// before setAttributes; otherwise dlg.show() creates and shows it in one step.
					if (mLayoutParams!=null) {
						alertDlg = dlg.create();					
						alertDlg.getWindow().setAttributes(mLayoutParams);
						alertDlg.show();
					} else alertDlg = dlg.show();	
					// This path installs no default dismiss listener, unlike the MaterialDialog
					// path.
					if (mOnDismissListener!=null) alertDlg.setOnDismissListener(mOnDismissListener);
				} catch (Exception e) {A.error(e);}
			}		
			return alertDlg;
		}
		public Builder setPositiveButton(int textId, OnClickListener listener) {
			mPositiveButtonText = getContext().getText(textId);
			mPositiveButtonListener = listener;
			useAlertDialog = true;
			return this;
		}
		public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
			mPositiveButtonText = text;
			mPositiveButtonListener = listener;
			useAlertDialog = true;
			return this;
		}		
		public Builder setNeutralButton(int textId, OnClickListener listener) {
			mNeutralButtonText = getContext().getText(textId);
			mNeutralButtonListener = listener;
			useAlertDialog = true;
			return this;
		}	
		public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
			mNeutralButtonText = text;
			mNeutralButtonListener = listener;
			useAlertDialog = true;
			return this;
		}		
		public Builder setNegativeButton(int textId, OnClickListener listener) {
			mNegativeButtonText = getContext().getText(textId);
			mNegativeButtonListener = listener;
			useAlertDialog = true;
			return this;
		}
		public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
			mNegativeButtonText = text;
			mNegativeButtonListener = listener;
			useAlertDialog = true;
			return this;
		}
		public Builder setMessage(int messageId) {
			mMessage = getContext().getText(messageId);
			useAlertDialog = true;
			return this;
		}
		public Builder setMessage(CharSequence message) {
			mMessage = message;
			useAlertDialog = true;
			return this;
		}
		public Builder setView(View view) {
			mView = view;
			useAlertDialog = true;
			return this;
		}
		public Builder setIcon(int iconId) {
			mIconId = iconId;
			useAlertDialog = true;
			return this;
		}
		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			useAlertDialog = true;
			return this;
		}		
		public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
			mOnCancelListener = onCancelListener;
			return this;
		}
		public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
			mOnDismissListener = onDismissListener;
			return this;
		}		
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}		
		public Builder setLayoutParams(WindowManager.LayoutParams lp) {
			mLayoutParams = lp;
			return this;
		}
		public Builder setButtonHighlight(boolean buttonHighlight) {
			mButtonHighlight = buttonHighlight;
			return this;
		}
	}	

	/**
	 * An item whose first character matches this tag sets hasOffTag, and then every other row is
	 * indented by the tag's width so all labels line up.
	 */
	public static final String OFFTAG = "\u25CB ";
	private int off_len; private int pleft;
	/**
	 * Turns items into TextView rows, reusing convertView, so each branch must reset any state an
	 * earlier row of another kind may have left.
	 */
	private class MyMenuAdapter extends BaseAdapter{
		CharSequence[] items;
		
		public MyMenuAdapter(CharSequence[] items2) {		
			items = items2;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		/**
		 * Returns the boxed position rather than the item text.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// While the shared context is null the adapter cannot make views, so it returns
			// convertView as is, which may be null.
			if (mContext==null) return convertView;
			
			TextView view;
			if (convertView==null) view=new TextView(mContext);				
			else view=(TextView)convertView;
			
			String s=items[position].toString(); 
			// A "-" item becomes a divider whose height is toPixels(1), filled with DIVIDER_COLOR.
			if (s.equals("-")) {
				view.setHeight(toPixels(1));
				view.setBackgroundColor(DIVIDER_COLOR);
			} else {
				// setHeight on a divider fixes both the minimum and maximum height, so a recycled
				// divider must have those limits reset before it shows text.
				view.setMinHeight(0);
				view.setMaxHeight(Integer.MAX_VALUE);
				if (s.startsWith("#color#")) {
					// The text after "#color#" is parsed as a signed decimal int and used as the
					// background color; text that is not a number throws NumberFormatException.
					view.setBackgroundColor(Integer.valueOf(s.substring(7)));
					setTextViewProperties(view);
					view.setText("");
				} else if (s.startsWith("#html#")) {
					// The "#html#" prefix is stripped and the rest rendered as HTML, which may
					// wrap over several lines.
					view.setText(Html.fromHtml(s.substring(6)));
					setTextViewHtmlProperties(view);
				} else {
					// Clears any color background a recycled "#color#" row may have set.
					view.setBackgroundDrawable(null);
					view.setText(items[position]);
					setTextViewProperties(view);
					view.setSingleLine(true);
				}				
			}
			// When non-null, itemColors is indexed by position, so it needs at least as many
			// entries as items.
			if (itemColors!=null && itemColors[position]!=0) view.setBackgroundColor(itemColors[position]);
			if (hasOffTag) {
				// The tag width and the first row's left padding are measured once per MyDialog;
				// reusing pleft keeps recycled views from stacking indents.
				if (off_len==0) {
					off_len = (int) view.getPaint().measureText(OFFTAG);
					pleft = view.getPaddingLeft();
				}
				// For example, "○ Bold" keeps pleft as its left padding while "Italic" gets pleft
				// plus off_len.
				view.setPadding(pleft+(view.getText().toString().startsWith(OFFTAG)?0:off_len), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
			}
			return view;
		}		
	}

	private boolean hasOffTag;
	private int maxHeight=0; 
	/**
	 * -1 in either cache means the value has not been computed yet.
	 */
	int mItemHeight=-1, mDividerHeight=-1;
	
	public MyDialog(Context context, View anchor, CharSequence[] items, MenuItemClick onClick) {
		this(context, anchor, items, null, 0, onClick);
	}	
	public MyDialog(Context context, View anchor, CharSequence[] items, CharSequence title, MenuItemClick onClick) {
		this(context, anchor, items, title, 0, onClick);
	}
	public MyDialog(Context context, View anchor, CharSequence[] items, CharSequence title, int forceWidth, MenuItemClick onClick) {
		this(context, anchor, items, title, forceWidth, onClick, null);
	}	
	/**
	 * Order matters: text_size, mContext, mAnchor and backgroundDrawable must be set before
	 * getWidthHeight, which measures with them and reads the drawable's padding.
	 */
	public MyDialog(Context context, View anchor, CharSequence[] items, CharSequence title, int forceWidth, MenuItemClick onClick, int[] itemColors) {
		if (items.length==0) return;

		this.itemColors = itemColors;
		text_size = context.getResources().getDimension(R.dimen.md_listitem_textsize)/A.getDensity();
		listView = new ListView(context); listView.setDividerHeight(0);
		mContext = context;			
		mAnchor = anchor;
		mTextColor = A.isNightState()?ITEM_DARK:ITEM_LIGHT;
		
		backgroundDrawable = context.getResources().getDrawable(getBackgroundRes()); 
	
		this.items = items;
		this.title = title;
		this.onItemClick=onClick;
		getWidthHeight(forceWidth);
		
		listView.setAdapter(new MyMenuAdapter(items));
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The static context is cleared and the window dismissed before the callback runs,
				// so the callback sees the menu already closed.
				mContext=null; popupWindow.dismiss();
				if (onItemClick!=null) onItemClick.onClick(position);
			}});
		
		//if has title		
		LinearLayout layout = null;		
		// The title row's height, less the layout's own vertical padding, is added to height;
		// maxHeight shrinks by toPixels(6) more and height is clamped again.
		if (title!=null) {
			layout=(LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.mypopupmenu_title, null);
			TextView tvTitle=(TextView)layout.findViewById(R.id.textView1);
			tvTitle.setText(title);
			tvTitle.setTextColor(mTextColor);
			layout.measure(0, 0); int dh = layout.getMeasuredHeight()-layout.getPaddingTop()-layout.getPaddingBottom();
			height+=dh;
			maxHeight-=toPixels(6);
			if (height>maxHeight) height=maxHeight;
			layout.setBackgroundResource(getBackgroundRes()); 
			layout.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else if (mAnchor==null) {
			layout = new LinearLayout(mContext);
			layout.setBackgroundResource(getBackgroundRes()); 
			layout.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));			
		}
		
		//check the items and find out if contains '○' char
		for (CharSequence s: items) {
			if (s.length()>0) {
				if (s.charAt(0)==OFFTAG.charAt(0)) hasOffTag = true;;
			}
		}
		popupWindow = new PopupWindow(layout==null?listView:layout, width, height, true);
		// When a layout draws the frame, the window gets a transparent ColorDrawable so it still
		// has a background.
		popupWindow.setBackgroundDrawable((layout!=null)?new ColorDrawable(0):backgroundDrawable);
		popupWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(){
				A.setSystemUiVisibility(true);	
			}});		
	}	

	/**
	 * Height is items times the measured item height plus the background's vertical padding; for
	 * example, 5 items of 50 with padding 10 and 10 give 270. An anchored menu takes the widest
	 * item plus toPixels(24) (plus toPixels(2) with a title), capped at the screen's smaller side
	 * and raised to toPixels(190) when room allows. A centered phone menu on a 1080x1920 portrait
	 * screen gets width 1080*925/1000 = 999 and maxHeight 1920*955/1000 = 1833.
	 */
	private void getWidthHeight(int forceWidth) {
		try {
			int itemHeight = getItemHeight();
			height = items.length * itemHeight;
			Rect r = new Rect();
			backgroundDrawable.getPadding(r);
			height += r.top + r.bottom;		

			int sw = mContext.getResources().getDisplayMetrics().widthPixels;
			int sh = mContext.getResources().getDisplayMetrics().heightPixels;
			if (mAnchor != null) { // popupMenu
				int maxWidth = sw > sh ? sh : sw;
				int w = forceWidth;
				if (w == 0) {
					for (int i = 0; i < items.length; i++) {
						int tmp = getMeasuredLength(items[i], true, -1);
						if (tmp > w)
							w = tmp;
					}
					if (title != null) {
						int tmp = getMeasuredLength(title, true, 20);
						if (tmp > w)
							w = tmp;
					}
					if (title != null)
						w += toPixels(2);
					w += toPixels(24);
					if (w > maxWidth)
						w = maxWidth;
					else if (w < toPixels(190) && maxWidth > toPixels(190))
						w = toPixels(190);
				}
				width = w;

				int location[] = new int[2];
				mAnchor.getLocationOnScreen(location);
				// If the anchor's center is above mid-screen, the room is the space below the
				// anchor; otherwise it is the space above it.
				boolean anchorAtTop = location[1] + mAnchor.getHeight() / 2 < sh / 2;
				maxHeight = anchorAtTop ? sh - location[1] - mAnchor.getHeight() : location[1];
				maxHeight -= toPixels(4);
			} else {//menu is a dialog
				if (A.isTablet) {
					width = (sw < sh) ? sw * 675 / 1000 : sw * 425 / 1000;
					maxHeight = sh * 960 / 1000;
				} else {
					width = (sw < sh) ? sw * 925 / 1000 : sh;
					maxHeight = sh * 955 / 1000;
				}				
			}
			// check if any items is html
			for (CharSequence item : items) {
				String s = item.toString();
				if (s.startsWith("#html#")) {
					int h = getMeasuredLength(item, false, -1);
					height += h - itemHeight;
				}
			}
			// Both height and maxHeight drop by the divider allowance; with itemHeight 50 and
			// A.d(1) of 2, two dividers remove 96.
			height -= getDividerHeight();
			maxHeight -= getDividerHeight();
			if (height > maxHeight)
				height = maxHeight;
		} catch (Exception e) {
			A.error(e);
		}
	}
	private int getDividerHeight() {
		if (mDividerHeight == -1) {
			int count = 0;
			for (CharSequence c : items) {
				// Counts only items equal to the String "-".
				if (c.equals("-"))
					count++;
			}
			mDividerHeight = (getItemHeight() - A.d(1)) * count; 
		}
		return mDividerHeight;
	}
	/**
	 * measure(0, 0) measures unconstrained, so the result is the natural single-layout size
	 * including the padding set by the property helpers; a positive textSize overrides text_size,
	 * as with the title measured at 20.
	 */
	private int getMeasuredLength(CharSequence text, boolean forWidth, int textSize) {			
		TextView tv = new TextView(mContext);
		if (text.toString().startsWith("#html#")) {
			text = Html.fromHtml(text.toString().substring(6));
			setTextViewHtmlProperties(tv);
		} else setTextViewProperties(tv);
		tv.setText(text);
		tv.setTextSize(textSize>0?textSize:text_size);
		tv.measure(0, 0);
		return forWidth?tv.getMeasuredWidth():tv.getMeasuredHeight();
	}

	public void show(){	
		try {
			// With no builderAnchor, the popup's own content view is passed as the parent view for
			// the centered window.
			if (mAnchor==null) popupWindow.showAtLocation(builderAnchor!=null?builderAnchor:popupWindow.getContentView(), 
					Gravity.CENTER, 0, 0);
			else show(0, 0);
		} catch (Exception e) { A.error(e); }
	}
	public void show(int xoff, int yoff){
		try {	
			int tips_high = 8;
			// Moves the drop-down up by toPixels(8); with no anchor the offsets are ignored and
			// the centered show() is used.
			yoff -= toPixels(tips_high);
			if (mAnchor!=null) popupWindow.showAsDropDown(mAnchor, xoff, yoff);
			else show();
		} catch (Exception e) { A.error(e); }
	} 
	
	/**
	 * Places the popup's right edge 22% of v's width past v's right edge: v at x 900, 100 wide,
	 * with a 500 wide popup gives x = 900 - 500 + 122 = 522. It opens 60% down v unless it would
	 * pass sh - A.d(5), in which case it opens above by its own height.
	 */
	public void showOverflow(View v) { //simulate the overflow menu
		int location[] = new int[2];
		v.getLocationOnScreen(location);
		int sh = mContext.getResources().getDisplayMetrics().heightPixels;		
		boolean bottom = location[1]+v.getHeight()*6/10+height>sh-A.d(5);
		
		int gravity = Gravity.TOP|Gravity.LEFT;
		int x = location[0]-width+v.getWidth()*122/100;
		int y = location[1]+ (bottom?-height:v.getHeight()*6/10);
		popupWindow.showAtLocation(popupWindow.getContentView(), gravity, x, y);
	} 	
	
	private static int toPixels(int i) {
		return A.d(i);
	}
	/**
	 * Loaded once and shared statically: the system Roboto file if T.isFile finds it, otherwise
	 * the serif family.
	 */
	private static Typeface getTypeface() {
		if (typeface==null) {
			if (T.isFile("/system/fonts/Roboto-Regular.ttf")) typeface = Typeface.createFromFile("/system/fonts/Roboto-Regular.ttf");
			else typeface = Typeface.create("serif", Typeface.NORMAL);
		}
		return typeface;
	}
	private static int padding() {		
		return toPixels(13);
	}	
	/**
	 * Text color follows A.isNightState() directly, so these rows do not use mTextColor, which
	 * only the title uses; horizontal padding is toPixels(3) wider than vertical.
	 */
	private static void setTextViewProperties(TextView tv) {
		int flags = tv.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG; 
		tv.setPaintFlags(flags);
		tv.setTypeface(getTypeface());
		tv.setEllipsize(TruncateAt.END);
		tv.setTextColor(A.isNightState()?TEXT_DARK:ITEM_LIGHT);
		
		tv.setTextSize(text_size);	
			
		int p = padding();	
		tv.setPadding(p+toPixels(3), p, p+toPixels(3), p);
	}	
	/**
	 * Same styling but without ellipsizing, so HTML rows can show their full text.
	 */
	private static void setTextViewHtmlProperties(TextView tv) {
		setTextViewProperties(tv);
		tv.setEllipsize(null);		
	}
}
