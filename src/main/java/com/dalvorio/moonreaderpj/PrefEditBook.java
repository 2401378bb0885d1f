/*
 * Shows a full-screen dialog for editing a shelf book's title, author, description, tags, favorite
 * collection, cover and reading-state filter. The constructor inflates the layout, onCreate calls
 * initView to copy the BookInfo into the widgets, and onClick handles every button. OK writes the
 * edited values back into the same BookInfo, stores it through BookDb.insertBook, calls the
 * OnBookEdited callback and records the filter choice in the "state_filter" preferences keyed by
 * file name. A series index is held in a static field: setTagsEt strips the "#n#" marker from the
 * tags it shows, and getEditorTags appends the marker again. The static pickers selectFavoriteName
 * and selectTagName take no dialog state, so other screens can call them too.
 */
package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrefEditBook extends Dialog implements android.view.View.OnClickListener {
	OnBookEdited onChangeChapter;
	boolean isEdit;

	EditText bookTitleEt, coverEt, bookAuthorEt, tagsEt, favEt, descriptionEt;
	TextView coverTv, filterTv;
	FrameLayout coverFl;
	ImageView coverImage;
	CheckBox favCheck;
	ScrollView sv;
	Spinner filterSp;
	Button okButton, cancelButton, deleteCoverB, downloadCoverB, coverB;
	ImageButton tagsIb, favIb;
	TextView phTitle;
	View phExit;
	/**
	 * Spinner position: 0 is auto and 1 to 3 are shelf_filter_options items 2 to 4; a value is
	 * stored in the preferences only when it is not 0.
	 */
	int filterState = 0;
	
	/**
	 * Static, so every instance shares it; -1 means the tags carry no series marker, and opening
	 * another dialog overwrites it through setTagsEt.
	 */
	private static float series_index = -1;
	
	/**
	 * Posted only in add mode; it scrolls to the bottom, bolds the favorite checkbox and focuses
	 * the collection name so the user goes straight to choosing a collection.
	 */
	Handler focusHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sv.pageScroll(View.FOCUS_DOWN);
			favCheck.getPaint().setFakeBoldText(true);
			favEt.requestFocus();
		}
	};

	BookDb.BookInfo bi;
	Context res;
	/**
	 * Set by cover text edits, downloads and picks; OK saves a new snapshot only when it is true.
	 */
	boolean coverChanged = false;
	View root;

	public interface OnBookEdited {
		void onSaveBookInfo();
	}

	public PrefEditBook(Context context, OnBookEdited onChangeChapter, boolean isEdit, BookDb.BookInfo bookInfo) {
		super(context, R.style.dialog_fullscreen);
		this.onChangeChapter = onChangeChapter;
		this.isEdit = isEdit;
		this.bi = bookInfo;
		res = getContext();
		// Inflated in the constructor so the views already exist when onCreate runs initView.
		root = LayoutInflater.from(res).inflate(R.layout.shelf_book_info, null);
		setContentView(root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		A.setAlertDialogWidth(getWindow(), 0.75f, true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		initView();
		A.setDialogNightState(root);
		// Night mode greys the top bar and stretches its buttons to full height.
		if (A.isNightState()) {
			root.findViewById(R.id.topLay).setBackgroundColor(0xFF616161);
			adjustButtonSize(root);
		}
		coverTv.setTextColor(Color.BLACK);
		coverTv.setShadowLayer(5,0,0,Color.WHITE);
	}

	private void adjustButtonSize(View v) {
		// CheckBox is a Button subclass, so the CompoundButton test keeps checkboxes and switches
		// at their own height; views that are neither a Button nor a group are left alone.
		if (v instanceof Button && !(v instanceof CompoundButton)) v.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		else if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) adjustButtonSize(vg.getChildAt(i));
		}
	}

	private void initView() {
		okButton = (Button) root.findViewById(R.id.okB);
		cancelButton = (Button) root.findViewById(R.id.cancelB);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		phTitle = (TextView) root.findViewById(R.id.titleB);
		phExit = root.findViewById(R.id.exitB);
		phTitle.setText(isEdit ? res.getString(R.string.book_edit) : res.getString(R.string.add_to_favorites) + " (" + res.getString(R.string.my_shelf) + ")");
		phExit.setVisibility(View.GONE);

		sv = (ScrollView) root.findViewById(R.id.sv);
		coverB = (Button) root.findViewById(R.id.coverButton);
		downloadCoverB = (Button) root.findViewById(R.id.downloadcover);
		downloadCoverB.setText(res.getString(R.string.download) + "...");
		deleteCoverB = (Button) root.findViewById(R.id.deleteButton);
		coverTv = (TextView) root.findViewById(R.id.coverTv);
		filterTv = (TextView) root.findViewById(R.id.filterTv);
		coverFl = (FrameLayout) root.findViewById(R.id.FrameLayout01);
		coverImage = (ImageView) root.findViewById(R.id.coverImage);
		favCheck = (CheckBox) root.findViewById(R.id.favCb);
		coverEt = (EditText) root.findViewById(R.id.coverEt);
		bookTitleEt = (EditText) root.findViewById(R.id.titleEt);
		bookAuthorEt = (EditText) root.findViewById(R.id.authorEt);
		tagsEt = (EditText) root.findViewById(R.id.tagsEt);
		favEt = (EditText) root.findViewById(R.id.favEt);
		descriptionEt = (EditText) root.findViewById(R.id.descriptionEt);
		tagsIb = (ImageButton) root.findViewById(R.id.tagsIb);
		favIb = (ImageButton) root.findViewById(R.id.favIb);
		filterSp = (Spinner) root.findViewById(R.id.filterSp);

		coverB.setOnClickListener(this);
		downloadCoverB.setOnClickListener(this);
		deleteCoverB.setOnClickListener(this);
		tagsIb.setOnClickListener(this);
		favIb.setOnClickListener(this);

		// The delete button appears only when a saved cover PNG exists at <cache>/<name>_3.png,
		// the same path that downloads and saveThumbImage write.
		if (!T.isFile(A.download_cache_path + "/" + T.getFilename(bi.filename) + "_3.png")) deleteCoverB.setVisibility(View.GONE);

		String text = bi.filename;
		File file = new File(bi.filename);
		// For a file that exists, the text becomes "<label>: <path> (<modified time>  <size>)";
		// otherwise only the bare path is shown.
		if (file.exists()) {
			text = res.getString(R.string.filename) + ": " + text;
			text += " (" + T.dateTimeToStr(file.lastModified());
			text += "  " + Formatter.formatFileSize(getContext(), file.length());
			text += ")";
		}
		TextView tv = (TextView) root.findViewById(R.id.filenameTv);
		tv.setText(text);

		showThumbnail();

		bookTitleEt.setText(bi.book);
		bookAuthorEt.setText(bi.author);
		descriptionEt.setText(bi.description);
		setTagsEt();
		// Favorite encoding: "" means not a favorite, "default_fav" means the default collection
		// and shows as an empty field, and any other value is the collection name. OK reverses
		// this mapping.
		boolean isFav = !bi.favorite.equals("");
		favCheck.setChecked(isFav);
		favEt.setEnabled(isFav);
		favEt.setText(isFav && !bi.favorite.equals("default_fav") ? bi.favorite : "");
		favCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				favEt.setEnabled(favCheck.isChecked());
			}
		});
		// Added after showThumbnail has run, so the first fill of coverEt does not count as a
		// change.
		coverEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				coverTv.setText(coverEt.getText());
				coverChanged = true;
				coverTv.setClickable(false);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Opens the full cover in a gallery, but only if a cover file exists; later cover edits
		// turn the click off.
		if (T.isFile(A.getBookCoverFile(bi.filename))) coverTv.setOnClickListener(this);
		initFilterOption();
		
		A.enlargeTabletTextSize((ViewGroup)root.findViewById(R.id.base), A.d(A.isLargeTablet ? 3 : 2));
	}
	
	private void initFilterOption() {
		filterTv.setText(getContext().getString(R.string.shelf_reading_state_filter) + ": ");
		String[] options = { getContext().getString(R.string.auto),
				A.getStringArrayItem(R.array.shelf_filter_options, 2),
				A.getStringArrayItem(R.array.shelf_filter_options, 3), 
				A.getStringArrayItem(R.array.shelf_filter_options, 4) 
				};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filterSp.setAdapter(adapter);
		filterPref = getContext().getSharedPreferences("state_filter", Context.MODE_PRIVATE);
		if (filterPref.contains(bi.filename)) {
			filterState = filterPref.getInt(bi.filename, 0);
		}
		// Out-of-range saved values fall back to 0 (auto); a missing key also leaves 0.
		if (filterState>3) filterState = 0;
		filterSp.setSelection(filterState);
	}

	SharedPreferences filterPref;
	@SuppressWarnings("deprecation")
	private void showThumbnail() {
		boolean hasCover = false;
		String thumbFile = A.getShelfCoverFile(bi.filename);
		Drawable d = null;
		try {
			// A path starting with "/" is loaded as an image file, and any other non-empty string
			// is parsed as a drawable resource id; failures are logged and leave d null.
			if (thumbFile.startsWith("/")){
				d = A.getFileDrawable(new File(thumbFile), 1, 0);
			} else if (thumbFile.length()>0){
				d = getContext().getResources().getDrawable(Integer.valueOf(thumbFile));
			}
		} catch (Exception e) {
			A.error(e);
		}
		// Only a file image with positive height counts as a real cover. A resource cover stays in
		// the background, and the bold title is laid over it as text.
		if (thumbFile.startsWith("/") && d!=null && d.getIntrinsicHeight()>0) hasCover = true;
		if (!hasCover) {
			coverTv.getPaint().setFakeBoldText(true);
			coverEt.setText(bi.book);
			coverTv.setText(bi.book);
		} else {
			coverEt.setText("");
			coverTv.setText("");
		}

		if (d!=null) coverImage.setBackgroundDrawable(d);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, whether gained or lost, while adding a book.
		if (!isEdit) focusHandler.sendEmptyMessageDelayed(0, 50);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onClick(View v) {
		if (v == okButton) {
			bi.author = bookAuthorEt.getText().toString();
			bi.description = descriptionEt.getText().toString();
			bi.category = getEditorTags();
			String fav = favEt.getText().toString();
			bi.favorite = !favCheck.isChecked() ? "" : fav.equals("") ? "default_fav" : fav;
			// The snapshot comes before insertBook so that bi.thumbFile already holds the new PNG
			// path when the row is written.
			if (coverChanged) saveThumbImage();
			// The stored title is prefixed with the sort tag from book_arb; the plain title is
			// restored right after so the callback and later code see it without the prefix.
			bi.book = BookDb.getSortTag(bi.book_arb) + bookTitleEt.getText().toString();
			BookDb.insertBook(bi);
			bi.book = bookTitleEt.getText().toString();
			onChangeChapter.onSaveBookInfo();
			
			filterState = filterSp.getSelectedItemPosition();
			// Auto removes the key instead of storing 0, so files left on auto have no entry.
			if (filterState == 0) {
				if (filterPref.contains(bi.filename)) filterPref.edit().remove(bi.filename).commit();
			} else {
				filterPref.edit().putInt(bi.filename, filterState).commit();
			}

			A.updateWidget(getContext(), false);
			cancel();
		}
		if (v == cancelButton) cancel();

		if (v == deleteCoverB) {
			deleteCoverB.setVisibility(View.GONE);
			String png = A.download_cache_path + "/" + T.getFilename(bi.filename) + "_3.png";
			if (T.isFile(png)) T.deleteFile(png);
			showThumbnail();
			// Reset after showThumbnail, because its setText on coverEt fires the watcher, which
			// sets the flag back to true.
			coverChanged = false;
		}
		if (v == downloadCoverB) {
			// Builds the search text: "Some_Title (PDF)" with author "A-B" becomes "Some Title  A
			// B" after the replacements and the trim.
			String key = (bi.book + " " + bi.author).replace('_', ' ').replace('-', ' ').replace("(TXT)", "").replace("(HTM)", "").replace("(HTML)", "").replace("(PDF)", "").trim();
			new PrefDownloadCover(getContext(), new PrefDownloadCover.OnSaveImage() {
				@Override
				public void onGetImageFile(String saveTo, Drawable d) {
					if (d != null) {
						coverImage.setBackgroundDrawable(d);
						coverTv.setClickable(false);
						coverChanged = true;
						deleteCoverB.setVisibility(View.VISIBLE);
					}
				}
			}, A.download_cache_path + "/" + T.getFilename(bi.filename) + "_3.png", key, 0).show();
		}
		if (v == coverB) {
			new PrefImageBrowser1(res, new PrefImageBrowser1.OnSaveImage() {
				@Override
				public void onGetImageFile(String filename, String outerPath) {
					// The browsed folder is kept in global state even when no image is chosen; the
					// chosen file also goes into A.coverImage.
					A.outerCoversFolder = outerPath;
					if (filename != null) {
						A.coverImage = filename;
						coverTv.setClickable(false);
						Drawable d = A.getImagesDrawable(A.getCoverImages(false), filename, 0, 0);
						if (d != null) {
							coverImage.setBackgroundDrawable(d);
							coverChanged = true;
							deleteCoverB.setVisibility(View.VISIBLE);
						}
					}
				}
			}, A.getCoverImages(true), false, A.outerCoversFolder, 1, A.d(45), A.d(55), A.getContext().getString(R.string.book_cover)).show();
		}
		if (v == tagsIb) {
			selectTagName(res, getEditorTags(), new OnTagsPick() {
				@Override
				public void save(String savedTag) {
					tagsEt.setText(savedTag);
				}
			});
		}
		if (v == favIb) {
			selectFavoriteName(getContext(), favEt, favCheck);
		}
		if (v==coverTv){
			Intent i = new Intent(res, PicGalleryShow.class);
			i.putExtra("imageFile", A.getBookCoverFile(bi.filename));
			i.putExtra("singPicOnly", true);
			// The gallery starts from whichever activity instance exists, ActivityTxt first; if
			// neither exists, nothing happens.
			Activity selfPref = ActivityTxt.selfPref!=null? ActivityTxt.selfPref : ActivityMain.selfPref;
			if (selfPref!=null) selfPref.startActivity(i);
		}
	}

	public interface OnTagsPick {
		void save(String savedTag);
	}

	/**
	 * Static so the anonymous listeners in the static method can write it; it is reset to -1
	 * before each list, so OK with no tap leaves the field unchanged.
	 */
	private static int favSelectIndex;

	public static void selectFavoriteName(Context res, final EditText favEt, final CheckBox favCheck) {
		ArrayList<BookDb.BookCollection> collection = BookDb.getDistinctValues("favorite", false);
		// Only the first entry equal to the localized default name is removed.
		for (int i = 0; i < collection.size(); i++) if (collection.get(i).fieldValue.equals(res.getString(R.string.default_favorite_name))) {
			collection.remove(i);
			break;
		}
		if (collection.size() > 0) {
			String editorFav = favEt.getText().toString();
			final String[] favs = new String[collection.size()];
			int checked = -1;
			for (int i = 0; i < collection.size(); i++) {
				String value = collection.get(i).fieldValue;
				favs[i] = value;
				if (value.equals(editorFav)) checked = i;
			}
			favSelectIndex = -1;
			new AlertDialog.Builder(res).setTitle(res.getString(R.string.book_favorite)).setSingleChoiceItems(favs, checked, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					favSelectIndex = which;
				}
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (favSelectIndex != -1) {
						if (favEt != null) {
							favEt.setText(favs[favSelectIndex]);
							favEt.setEnabled(true);
						}
						if (favCheck != null) favCheck.setChecked(true);
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			T.showAlertText(res, res.getString(R.string.error), res.getString(R.string.no_favorite_type));
			if (favEt != null) favEt.setEnabled(true);
			if (favCheck != null) favCheck.setChecked(true);
		}
	}

	public static void selectTagName(Context res, String editorTags, final OnTagsPick onTagsPick) {
		ArrayList<BookDb.BookCollection> collection = BookDb.getDistinctValues("category", true);
		Collections.sort(collection, new Comparator<Object>() {
			@Override
			public int compare(final Object a, final Object b) {
				return ((BookDb.BookCollection) a).fieldValue.compareToIgnoreCase(((BookDb.BookCollection) b).fieldValue);
			}
		});
		if (collection.size() > 0) {
			final String[] tags = new String[collection.size()];
			final boolean[] checked = new boolean[collection.size()];
			for (int i = 0; i < collection.size(); i++) {
				String value = collection.get(i).fieldValue;
				tags[i] = value;
				// Tags are newline-terminated lines, so whole lines are matched: in
				// "SciFi\nDrama\n", "Drama" matches through "\nDrama\n" but "Dram" does not.
				checked[i] = editorTags.startsWith(value + "\n") || editorTags.indexOf("\n" + value + "\n") != -1;
			}
			new AlertDialog.Builder(res).setTitle(res.getString(R.string.book_tags)).setMultiChoiceItems(tags, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String savedTag = "";
					// Rebuilds the whole tag text in sorted order from the checked items. The
					// series marker is not in tagsEt, so getEditorTags adds it back.
					for (int i = 0; i < checked.length; i++) if (checked[i]) savedTag += tags[i] + "\n";
					if (onTagsPick != null) onTagsPick.save(savedTag);
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			T.showAlertText(res, res.getString(R.string.error), res.getString(R.string.no_tags_type));
		}
	}

	private String getEditorTags() {
		// The two replaces collapse runs of blank lines: "a\n\n\n\nb" becomes "a\n\nb" and then
		// "a\nb".
		String s = tagsEt.getText().toString().replace("\n\n", "\n").replace("\n\n", "\n");
		if (s.length() != 0 && !s.endsWith("\n")) s += "\n";
		// The marker is written as "#<float>#\n", for example "#2.0#\n"; if every tag is cleared,
		// the marker is dropped as well.
		if (series_index != -1 && s.length()>0) s += "#" + series_index + "#\n";
		return s;
	}
	
	public static float getSeriesIndex(String s){
		// Finds the first "\n#...#\n" and parses the text between the two-character delimiters:
		// "x\n#3.5#\n" gives "3.5". A marker on the first line has no leading newline and is not
		// found; an unparsable marker returns -1.
		String series = T.getMatcherText("\n#.*?#\n", s);
		if (series.length()>0) {
			try {
				return Float.valueOf(series.substring(2, series.length()-2));
			} catch (Exception e) {};
		}
		return -1;
	}

	private void setTagsEt() {
		String s = bi.category;
		series_index = getSeriesIndex(s);
		if (series_index!=-1){
			String series = T.getMatcherText("\n#.*?#\n", s);
			int p = s.indexOf(series);
			int q = p + series.length();
			// Keeps the marker's trailing newline: "Drama\n#3.5#\nSciFi\n" becomes "Drama" +
			// "\nSciFi\n".
			s = s.substring(0, p) + s.substring(q - 1);
		}
		tagsEt.setText(s);
	}

	private void saveThumbImage() {
		OutputStream out = null;
		try {
			View v = coverFl;
			v.setDrawingCacheEnabled(true);
			// The bitmap is copied because the drawing cache is freed once caching is disabled;
			// the copy holds the image and any overlaid title text.
			Bitmap bm = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);

			String shelfCover = A.download_cache_path + "/" + T.getFilename(bi.filename) + "_3.png";
			out = T.getFileOutputStream(shelfCover);
			// PNG is lossless, so the quality argument of 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			// If an exception is thrown before this line, bi.thumbFile keeps its old value, and
			// the error is only logged.
			bi.thumbFile = shelfCover;

			// if exists in imagesCache, then remove it and reload
			if (!T.isNull(ActivityMain.selfPref) && ActivityMain.selfPref.imageCache.containsKey(shelfCover)) ActivityMain.selfPref.imageCache.remove(shelfCover);
		} catch (Exception e) {
			A.error(e);
		} finally {
			if (out != null) try {
				out.close();
			} catch (Exception e) {
				A.error(e);
			}
		}
	}

}
