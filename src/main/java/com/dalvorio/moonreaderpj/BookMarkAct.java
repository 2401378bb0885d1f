/*
 * Lists one book's annotations and returns a picked place to the caller. onCreate fills annots
 * through createList, and AnnotAdapter draws each row, using createSp for notes and highlights.
 * Each row's overflow menu either shares that one item through doShare or deletes it through
 * deleteItem. deleteItem rebuilds annots from storage and refreshes the adapter, so the click
 * handler, the menu and the adapter always read the same list. The static selfPref points to the
 * live instance while it exists.
 */
package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.components.MyDialog;

import java.util.ArrayList;

/**
 * The bookmarks, notes and highlights of one book (extra "bookFile"), opened from the reader. A
 * tap returns the place to the reader (RESULT_OK with "chapter", "splitIndex" and "position"); an
 * item's menu shares or deletes it. The list helpers are shared with the annotations tab of the
 * main screen.
 */
public class BookMarkAct extends MyActionBarActivity {
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this instance, so an
	 * older instance being destroyed does not clear a newer one.
	 */
	public static BookMarkAct selfPref;
	String bookFile;
	ArrayList<AnnotItem> annots;
	ListView lv;

	/** One bookmark (bookmarkItem set) or one note or highlight (note set) of a book. */
	public static class AnnotItem {
		public String filename;
		public int chapter, splitIndex;
		public long position;
		/** the bookmark's name, or the note's book text */
		public String name;
		/** R.drawable.bmtag, bmnote or bmhighlight */
		public int resId;
		public A.Bookmark bookmarkItem;
		public BookDb.NoteInfo note;
		public long time;
		/** 1-based number within its kind */
		public int number;

		public AnnotItem(String filename, int chapter, int splitIndex, long position, String name, int resId,
				A.Bookmark bookmarkItem, BookDb.NoteInfo note, long time, int number) {
			this.filename = filename;
			this.chapter = chapter;
			this.splitIndex = splitIndex;
			this.position = position;
			this.name = name;
			this.resId = resId;
			this.bookmarkItem = bookmarkItem;
			this.note = note;
			this.time = time;
			this.number = number;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfPref = this;
		bookFile = getIntent().getStringExtra("bookFile");
		// When T.isNull reports the extra as unset, the list falls back to the book last opened in
		// the reader.
		if (T.isNull(bookFile)) bookFile = A.lastFile;
		setTitle(getString(R.string.bookmark) + ": " + getBookName(bookFile));

		lv = new ListView(this);
		lv.setDividerHeight(0);
		setContentView(lv);
		// Built before the adapter is attached, because getCount and getView read annots directly.
		annots = createList(bookFile);
		lv.setAdapter(new AnnotAdapter());
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnnotItem n = annots.get(position);
				// For a note or highlight these come from its lastChapter, lastSplitIndex and
				// lastPosition fields, which createList copied.
				setResult(RESULT_OK, new Intent().putExtra("chapter", n.chapter).putExtra("splitIndex", n.splitIndex)
						.putExtra("position", n.position));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (selfPref == this) selfPref = null;
		super.onDestroy();
	}

	/** Bookmarks first, then notes, then highlights that carry no note, each kind numbered from 1. */
	static ArrayList<AnnotItem> createList(String filename) {
		ArrayList<AnnotItem> list = new ArrayList<AnnotItem>();
		A.Bookmarks bm = A.getBookmarksOfOneFile(filename);
		if (bm != null)
			for (int i = 0; i < bm.list.size(); i++) {
				A.Bookmark b = bm.list.get(i);
				list.add(new AnnotItem(filename, b.chapter, b.splitIndex, b.position, b.name, R.drawable.bmtag, b, null,
						b.time, i + 1));
			}
		ArrayList<BookDb.NoteInfo> notes = new ArrayList<BookDb.NoteInfo>();
		ArrayList<BookDb.NoteInfo> highlights = new ArrayList<BookDb.NoteInfo>();
		BookDb.getNotesHighlights(filename, notes, highlights);
		for (int i = 0; i < notes.size(); i++) {
			BookDb.NoteInfo n = notes.get(i);
			// The trimmed book text becomes the item's name, which also serves as the message of
			// the delete confirmation.
			list.add(new AnnotItem(filename, n.lastChapter, n.lastSplitIndex, n.lastPosition, n.original.trim(),
					R.drawable.bmnote, null, n, n.time, i + 1));
		}
		// Counts only the highlights actually added, so the numbering has no gaps: with highlights
		// h1, h2, h3 where h2 is also a note, h1 gets 1 and h3 gets 2.
		int count = 0;
		for (BookDb.NoteInfo n : highlights)
			if (notes.indexOf(n) == -1)
				list.add(new AnnotItem(filename, n.lastChapter, n.lastSplitIndex, n.lastPosition,
						n.original.replace("\n", " "), R.drawable.bmhighlight, null, n, n.time, ++count));
		return list;
	}

	private static String getBookName(String filename) {
		BookDb.BookInfo bi = BookDb.getBook(filename);
		// Uses the stored book title when there is one, otherwise a name derived from the file
		// path.
		return bi != null && !T.isNull(bi.book) ? bi.book : A.getBookFilename(filename);
	}

	/**
	 * The text of a note or highlight as "number. book text", the book text marked as in the reader
	 * (a squiggly line is drawn by BookmarkItem) and every match of key in bold.
	 */
	public static CharSequence createSp(BookDb.NoteInfo note, int number, String key) {
		String original = note.original.replace("\n", " ").trim();
		SpannableStringBuilder sb = new SpannableStringBuilder(number + ". " + original);
		// Offset just past the "number. " prefix, so styling covers only the book text; for number
		// 3 and text "abc", sb is "3. abc" (length 6) and start is 3.
		int start = sb.length() - original.length();
		// Only one style is applied: strikethrough wins over underline, then a background colour
		// unless the note is squiggly.
		if (note.strikethrough)
			sb.setSpan(new StrikethroughSpan(), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		else if (note.underline)
			sb.setSpan(new UnderlineSpan(), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		else if (!note.squiggly)
			sb.setSpan(new BackgroundColorSpan(note.highlightColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (!T.isNull(key)) {
			// Both strings are lowercased so the match ignores case; the prefix is searched too,
			// so a key like "1." can bold the number.
			String text = sb.toString().toLowerCase(), k = key.toLowerCase();
			// Each search resumes after the end of the previous match, so matches never overlap:
			// key "aa" in "aaaa" bolds 0–2 and 2–4.
			for (int i = text.indexOf(k); i != -1; i = text.indexOf(k, i + k.length()))
				sb.setSpan(new StyleSpan(Typeface.BOLD), i, i + k.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	/**
	 * Sends the annotations of a book as plain text to an app the user picks: a note as its quoted
	 * book text with the note in brackets, a bookmark as its name; withBookName puts the book's
	 * name first.
	 */
	public static void doShare(Activity act, String filename, ArrayList<AnnotItem> annots, boolean withBookName) {
		// A null or empty list sends nothing and opens no chooser.
		if (annots == null || annots.size() == 0) return;
		String bookName = getBookName(filename);
		StringBuilder sb = new StringBuilder();
		if (withBookName) sb.append(bookName).append("\n\n");
		for (AnnotItem n : annots) {
			if (n.note == null)
				sb.append(n.name);
			else {
				sb.append("\"").append(n.note.original.trim()).append("\"");
				// The bracketed note is added only when the note text is non-empty.
				if (n.note.note.length() > 0) sb.append(" (").append(n.note.note).append(")");
			}
			sb.append("\n\n");
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.share_page) + ": " + bookName);
		// trim drops the blank lines appended after the last item.
		share.putExtra(Intent.EXTRA_TEXT, sb.toString().trim());
		act.startActivity(Intent.createChooser(share, null));
	}

	private void deleteItem(AnnotItem n) {
		// A bookmark is removed from the file's bookmark set; anything else is a note or
		// highlight, removed from BookDb.
		if (n.bookmarkItem != null) {
			A.Bookmarks bm = A.getBookmarksOfOneFile(bookFile);
			if (bm != null) bm.remove(n.bookmarkItem);
		} else
			BookDb.removeNote(n.note);
		// The upload flag is raised only when this book is the reader's current file; the
		// annotation-changed flag is always raised.
		if (bookFile.equals(A.lastFile)) A.hasNewNoteForUpload = true;
		A.lastFileAnnotUpdated = true;
		// Rebuilding the whole list renumbers each kind from 1 and keeps row positions aligned
		// with the tags stored on the overflow buttons.
		annots = createList(bookFile);
		((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
	}

	class AnnotAdapter extends BaseAdapter {
		View.OnClickListener onOverflowClick = new View.OnClickListener() {
			public void onClick(View v) {
				// The tag holds the row position set in getView, which indexes the current annots.
				final AnnotItem n = annots.get((Integer) v.getTag());
				String[] items = new String[] { getString(R.string.share), A.getStringArrayItem(R.array.one_file_bookmark, 1) };
				new MyDialog(BookMarkAct.this, v, items, new MyDialog.MenuItemClick() {
					public void onClick(int which) {
						// Index 0 shares only this item with the book name in front; any other
						// index asks for confirmation before deleting it.
						if (which == 0) {
							ArrayList<AnnotItem> one = new ArrayList<AnnotItem>();
							one.add(n);
							doShare(BookMarkAct.this, bookFile, one, true);
						} else
							new MyDialog.Builder(BookMarkAct.this).setTitle(R.string.confirmation).setMessage(n.name)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int w) {
											deleteItem(n);
										}
									}).setNegativeButton(android.R.string.no, null).show();
					}
				}).showOverflow(v);
			}
		};

		public int getCount() {
			return annots.size();
		}

		public Object getItem(int position) {
			// Returns the position, not the AnnotItem; callers read annots directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, so every field below is set again on each bind.
			View lay = convertView != null ? convertView
					: LayoutInflater.from(BookMarkAct.this).inflate(R.layout.annotation_item, parent, false);
			AnnotItem n = annots.get(position);
			((ImageView) lay.findViewById(R.id.ImageView01)).setImageResource(n.resId);
			((TextView) lay.findViewById(R.id.TextView01)).setText(n.note == null ? n.name : createSp(n.note, n.number, null));
			TextView noteTv = (TextView) lay.findViewById(R.id.noteTv);
			// The note line is hidden for bookmarks and for highlights or notes whose note text is
			// empty.
			noteTv.setVisibility(n.note != null && n.note.note.length() > 0 ? View.VISIBLE : View.GONE);
			if (n.note != null) noteTv.setText(n.note.note);
			((TextView) lay.findViewById(R.id.timeTv)).setText(T.dateToStr(n.time, A.getLocale()) + " "
					+ T.time(false, A.use12Hour, A.getLocale(), n.time));
			View menuB = lay.findViewById(R.id.overflow1);
			// The position is reset on each bind, because a recycled view still carries the tag of
			// its previous row.
			menuB.setTag(position);
			menuB.setOnClickListener(onOverflowClick);
			return lay;
		}
	}
}
