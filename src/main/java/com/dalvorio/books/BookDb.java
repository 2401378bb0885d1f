package com.dalvorio.books;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dalvorio.moonreaderpj.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.TimeZone;

/**
 * The book database "mrbooks.db": the shelf (table books, one row per file), the bookmarks,
 * notes and highlights of each file (table notes) and the reading statistics of each file (table
 * statistics). A bookmark row has a non-empty "bookmark" (its name), a note row a non-empty
 * "note", and a highlight row neither.
 */
public class BookDb {
	public static final String DB_NAME = "mrbooks.db";
	/**
	 * Raising this runs onUpgrade, which only reruns the CREATE ... IF NOT EXISTS statements;
	 * columns changed in existing tables are not applied.
	 */
	private static final int DB_VERSION = 1;
	public static final String DEFAULT_FAV = "default_fav";
	// Separates the arbitrary-order key from the title in the stored "book" column.
	private static final String SORT_TAG = "#@#";

	/**
	 * Order must match the BookInfo constructor's parameters, the cursor indices in readBook and
	 * the values array in insertBook; a column added here must be added in all three.
	 */
	private static final String[] BOOK_COLUMNS = { "book", "filename", "author", "description", "category",
			"thumbFile", "coverFile", "addTime", "favorite", "downloadUrl", "extra1", "extra2", "extra3", "extra4" };
	/**
	 * Order must match the cursor indices in getNotesHighlights; "bookmark" is left out since only
	 * rows with an empty bookmark are read through these columns.
	 */
	private static final String[] NOTE_COLUMNS = { "_id", "filename", "lastChapter", "lastSplitIndex", "lastPosition",
			"highlightLength", "highlightColor", "time", "note", "original", "underline", "strikethrough", "squiggly" };
	private static final String[] STATISTICS_COLUMNS = { "filename", "usedTime", "readWords", "dates" };

	/** Set when a download finished, so the shelf refreshes. */
	public static boolean hasNewDownload;

	private static SQLiteDatabase db;
	private static Context dbContext;

	/**
	 * The app's shared database, opened on first use through A.getContext() (again when the
	 * application object changes, as between tests); null when it was never opened for want of a
	 * context, or cannot be opened.
	 */
	public static synchronized SQLiteDatabase getDb() {
		Context context = A.getContext();
		// Without a context the handle opened earlier is returned as it is, which may be null or
		// closed.
		if (context == null) return db;
		// The context is compared by identity, so the application context is used; an activity
		// would differ between calls and force a reopen.
		context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Reopened when closed or when the application context is a different object; the old
		// handle is closed first so only one stays open.
		if (db == null || !db.isOpen() || context != dbContext) try {
			if (db != null && db.isOpen()) db.close();
			db = new BookDBHelper(context, DB_NAME).getWritableDatabase();
			dbContext = context;
		} catch (Exception e) {
			A.error(e);
			db = null;
		}
		return db;
	}

	public static class BookDBHelper extends SQLiteOpenHelper {
		public BookDBHelper(Context context, String dbName) {
			super(context, dbName, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// filename is UNIQUE in books and statistics; the CONFLICT_REPLACE writes rely on it
			// to replace a file's row instead of adding a second one.
			db.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " book TEXT NOT NULL DEFAULT '', filename TEXT NOT NULL UNIQUE, author TEXT NOT NULL DEFAULT '',"
					+ " description TEXT NOT NULL DEFAULT '', category TEXT NOT NULL DEFAULT '',"
					+ " thumbFile TEXT NOT NULL DEFAULT '', coverFile TEXT NOT NULL DEFAULT '',"
					+ " addTime TEXT NOT NULL DEFAULT '', favorite TEXT NOT NULL DEFAULT '',"
					+ " downloadUrl TEXT NOT NULL DEFAULT '', extra1 TEXT NOT NULL DEFAULT '',"
					+ " extra2 TEXT NOT NULL DEFAULT '', extra3 TEXT NOT NULL DEFAULT '', extra4 TEXT NOT NULL DEFAULT '')");
			db.execSQL("CREATE TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " filename TEXT NOT NULL, lastChapter INTEGER NOT NULL DEFAULT 0,"
					+ " lastSplitIndex INTEGER NOT NULL DEFAULT 0, lastPosition INTEGER NOT NULL DEFAULT 0,"
					+ " highlightLength INTEGER NOT NULL DEFAULT 0, highlightColor INTEGER NOT NULL DEFAULT 0,"
					+ " time INTEGER NOT NULL DEFAULT 0, bookmark TEXT NOT NULL DEFAULT '',"
					+ " note TEXT NOT NULL DEFAULT '', original TEXT NOT NULL DEFAULT '',"
					+ " underline INTEGER NOT NULL DEFAULT 0, strikethrough INTEGER NOT NULL DEFAULT 0,"
					+ " squiggly INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE INDEX IF NOT EXISTS notes_filename ON notes (filename)");
			db.execSQL("CREATE TABLE IF NOT EXISTS statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " filename TEXT NOT NULL UNIQUE, usedTime INTEGER NOT NULL DEFAULT 0,"
					+ " readWords INTEGER NOT NULL DEFAULT 0, dates TEXT NOT NULL DEFAULT '')");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Tables are only ever added, so an upgrade creates the ones that are missing.
			onCreate(db);
		}
	}

	/** Begins a transaction on the shared database (batch imports). */
	public static void beginTransition() {
		SQLiteDatabase d = getDb();
		if (d != null) d.beginTransaction();
	}

	/** Commits the transaction this thread began; does nothing when there is none. */
	public static void endTransition() {
		SQLiteDatabase d = getDb();
		// The inTransaction check keeps this from ending a transaction that was never begun, which
		// SQLiteDatabase rejects with an exception.
		if (d != null && d.inTransaction()) {
			d.setTransactionSuccessful();
			d.endTransaction();
		}
	}

	/** Removes every book from the shelf; notes and statistics stay. */
	public static void emptyDatabase() {
		SQLiteDatabase d = getDb();
		if (d != null) d.delete("books", null, null);
	}

	// ---------------------------------------------------------------- books

	public static class BookInfo {
		/** title without the arbitrary-order key */
		public String book;
		/** title as stored, with the arbitrary-order key ("key#@#title") if the book was dragged */
		public String book_arb;
		public String filename, author, description, category, thumbFile, coverFile, addTime, favorite;
		/** "UNKNOW" for a downloaded file whose source is not known, else the source or "" */
		public String downloadUrl;
		public String extra1, extra2, extra3, extra4;
		/** index in the history; -2 until computed */
		public int recentId = -2;

		public BookInfo(String book, String filename, String author, String description, String category,
				String thumbFile, String coverFile, String addTime, String favorite, String downloadUrl,
				String extra1, String extra2, String extra3, String extra4) {
			// book_arb keeps the stored form with its key; book is the title shown and compared.
			this.book_arb = nn(book);
			this.book = removeSortTag(this.book_arb);
			this.filename = nn(filename);
			this.author = nn(author);
			this.description = nn(description);
			this.category = nn(category);
			this.thumbFile = nn(thumbFile);
			this.coverFile = nn(coverFile);
			this.addTime = nn(addTime);
			this.favorite = nn(favorite);
			this.downloadUrl = nn(downloadUrl);
			this.extra1 = nn(extra1);
			this.extra2 = nn(extra2);
			this.extra3 = nn(extra3);
			this.extra4 = nn(extra4);
		}
	}

	public static class BookCollection {
		public String fieldName;
		public String fieldValue;
		public boolean multiType;

		public BookCollection(String fieldName, String fieldValue, boolean multiType) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			this.multiType = multiType;
		}
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}

	private static boolean isBookColumn(String name) {
		for (String s : BOOK_COLUMNS) if (s.equals(name)) return true;
		return false;
	}

	private static BookInfo readBook(Cursor c) {
		return new BookInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
				c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10),
				c.getString(11), c.getString(12), c.getString(13));
	}

	private static ArrayList<BookInfo> readBooks(SQLiteDatabase d, String selection, String[] args, String orderBy) {
		ArrayList<BookInfo> list = new ArrayList<BookInfo>();
		if (d == null) return list;
		Cursor c = d.query("books", BOOK_COLUMNS, selection, args, null, null, orderBy);
		try {
			while (c.moveToNext()) list.add(readBook(c));
		} finally {
			c.close();
		}
		return list;
	}

	/** The shelf order chosen in A.shelf_sort_by (4, by recent reading, is sorted by the caller). */
	private static String shelfOrder() {
		switch (A.shelf_sort_by) {
		case 1: return "author COLLATE NOCASE, book COLLATE NOCASE";
		// addTime holds the file's modification time in ms as text; the cast sorts it as a number,
		// so "999" comes before "1000".
		case 2: return "CAST(addTime AS INTEGER), book COLLATE NOCASE";
		case 3: return "filename COLLATE NOCASE";
		default: return "book COLLATE NOCASE";
		}
	}

	public static BookInfo getBook(String filename) {
		return getBook(getDb(), filename, -2);
	}

	public static BookInfo getBook(SQLiteDatabase db, String filename, int recentId) {
		if (db == null || filename == null) return null;
		ArrayList<BookInfo> list = readBooks(db, "filename=?", new String[] { filename }, null);
		if (list.size() == 0) return null;
		BookInfo bi = list.get(0);
		bi.recentId = recentId;
		return bi;
	}

	/**
	 * The book of a file; when that path is not on the shelf (a history entry from another
	 * device or a moved file), the shelf book with the same file name in any folder.
	 */
	public static BookInfo getBookFromAll(String filename) {
		BookInfo bi = getBook(filename);
		if (bi != null || filename == null) return bi;
		// Keeps the leading slash so only a whole file name matches: "/a/novel.epub" finds
		// "/b/novel.epub" but not "/b/my_novel.epub".
		String name = "/" + filename.substring(filename.lastIndexOf('/') + 1);
		// Compares the last length(name) characters of each stored path with name.
		ArrayList<BookInfo> list = readBooks(getDb(), "substr(filename, length(filename)-length(?)+1)=?",
				new String[] { name, name }, null);
		// When the name is in several folders one row is returned, and no order is given, so which
		// one is not fixed.
		return list.size() > 0 ? list.get(0) : null;
	}

	public static ArrayList<BookInfo> getAllBooks() {
		return readBooks(getDb(), null, null, shelfOrder());
	}

	public static ArrayList<BookInfo> getBooks(String fieldName, String fieldValue, String orderBy, boolean multiType) {
		return getBooks(getDb(), fieldName, fieldValue, orderBy, multiType);
	}

	/**
	 * Books whose column fieldName holds fieldValue; with multiType the column holds one value a
	 * line and one of its lines must equal fieldValue. orderBy null means the shelf order.
	 */
	public static ArrayList<BookInfo> getBooks(SQLiteDatabase db, String fieldName, String fieldValue, String orderBy,
			boolean multiType) {
		// fieldName goes into the SQL text itself, so only names in BOOK_COLUMNS get that far; any
		// other name gives an empty list.
		if (!isBookColumn(fieldName)) return new ArrayList<BookInfo>();
		String value = nn(fieldValue);
		// the default favourites are listed under their display name
		if (fieldName.equals("favorite") && value.equals(getFavName(DEFAULT_FAV))) value = DEFAULT_FAV;
		// Column and value are both wrapped in newlines so only a whole line matches: "Horror" is
		// found in "Fantasy\nHorror\n" but not in "Gothic Horror\n".
		String selection = multiType ? "instr(char(10)||" + fieldName + "||char(10), ?)>0" : fieldName + "=?";
		String arg = multiType ? "\n" + value + "\n" : value;
		return readBooks(db, selection, new String[] { arg }, orderBy != null ? orderBy : shelfOrder());
	}

	/** Books whose file lies directly in folder. */
	public static ArrayList<BookInfo> getFolderBooks(String folder) {
		String prefix = nn(folder) + "/";
		// substr is used rather than LIKE, so "%" or "_" in a folder name match only themselves,
		// and case must match.
		ArrayList<BookInfo> list = readBooks(getDb(), "substr(filename, 1, length(?))=?", new String[] { prefix, prefix },
				shelfOrder());
		// Files in subfolders share the prefix too and are dropped here: for "/sd/Books",
		// "/sd/Books/a.epub" stays and "/sd/Books/x/b.epub" goes.
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).filename.indexOf('/', prefix.length()) != -1) list.remove(i);
		return list;
	}

	/** The folders that hold shelf books, as collections. */
	public static ArrayList<BookCollection> getFolderValues() {
		ArrayList<BookCollection> list = new ArrayList<BookCollection>();
		SQLiteDatabase d = getDb();
		if (d == null) return list;
		// Keeps the first-seen order, which is the filename order of the query, and drops folders
		// already added.
		LinkedHashSet<String> folders = new LinkedHashSet<String>();
		Cursor c = d.query("books", new String[] { "filename" }, null, null, null, null, "filename COLLATE NOCASE");
		try {
			while (c.moveToNext()) {
				String f = c.getString(0);
				int i = f.lastIndexOf('/');
				// i > 0 skips names without a slash and files in the root folder, whose folder
				// would be "".
				if (i > 0) folders.add(f.substring(0, i));
			}
		} finally {
			c.close();
		}
		for (String f : folders) list.add(new BookCollection("folder", f, false));
		return list;
	}

	public static int getBookCount() {
		SQLiteDatabase d = getDb();
		return d == null ? 0 : (int) DatabaseUtils.queryNumEntries(d, "books");
	}

	/** Inserts the book, or replaces the row of its file; returns the row id, -1 on failure. */
	public static long insertBook(BookInfo bi) {
		SQLiteDatabase d = getDb();
		if (d == null || bi == null) return -1;
		String book = nn(bi.book);
		// a title shown without its arbitrary-order key keeps the key it was loaded with
		if (book.indexOf(SORT_TAG) == -1 && bi.book_arb != null && bi.book_arb.endsWith(SORT_TAG + book))
			book = bi.book_arb;
		String[] values = { book, bi.filename, bi.author, bi.description, bi.category, bi.thumbFile, bi.coverFile,
				bi.addTime, bi.favorite, bi.downloadUrl, bi.extra1, bi.extra2, bi.extra3, bi.extra4 };
		ContentValues cv = new ContentValues();
		for (int i = 0; i < BOOK_COLUMNS.length; i++) cv.put(BOOK_COLUMNS[i], nn(values[i]));
		// REPLACE on the unique filename deletes the old row and inserts a new one, so every
		// column is overwritten and the row gets a new _id.
		return d.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void deleteBook(String filename) {
		SQLiteDatabase d = getDb();
		if (d != null) d.delete("books", "filename=?", new String[] { nn(filename) });
	}

	/** Whether the file is on the shelf under this title. */
	public static boolean hasSameBook(String bookName, String filename) {
		BookInfo bi = getBook(filename);
		// Compares the title without its arbitrary-order key.
		return bi != null && bi.book.equals(bookName);
	}

	/** Moves the book, its notes and its statistics to a renamed file. */
	public static void changeBookFile(String oldFilename, String newFilename) {
		SQLiteDatabase d = getDb();
		if (d == null) return;
		ContentValues cv = new ContentValues();
		cv.put("filename", newFilename);
		String[] args = { oldFilename };
		// If newFilename already has a books or statistics row, REPLACE deletes that row; notes
		// have no unique column and are just updated.
		d.updateWithOnConflict("books", cv, "filename=?", args, SQLiteDatabase.CONFLICT_REPLACE);
		d.update("notes", cv, "filename=?", args);
		d.updateWithOnConflict("statistics", cv, "filename=?", args, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * A BookInfo for a file with the given favourite: title, author, description and tags read
	 * from the book itself for epub, mobi, fb2, umd, chm and cnpub, from the file name otherwise.
	 * insertToDb also puts it on the shelf. Null for a missing name, a folder, an empty file or a
	 * book its parser cannot read, as the shelf scan takes none of them.
	 */
	public static BookInfo createBookInfoFromFile(String favorite, String filename, boolean insertToDb) {
		// && binds tighter than ||, so the empty-file check applies only to a path that is a file.
		if (T.isNull(filename) || T.isFolder(filename) || T.isFile(filename) && new File(filename).length() == 0) return null;
		String ext = T.getFileExt(filename).toLowerCase();
		String addTime = "" + new File(filename).lastModified();
		String downloadUrl = A.isDownloadFile(filename) ? "UNKNOW" : "";
		BaseEBook eb = null;
		try {
			if (ext.equals(".epub")) eb = new Epub(filename, true);
			else if (ext.equals(".mobi")) eb = new Mobi(A.getContext(), filename, true);
			else if (ext.equals(".fb2") || filename.toLowerCase().endsWith(".fb2.zip")) eb = new Fb2(filename, true);
			else if (ext.equals(".umd")) eb = new Umd(filename, true);
			else if (ext.equals(".chm")) eb = new Chm(filename, true);
			else if (ext.equals(".cnpub")) eb = new CNpub(filename);
		} catch (Throwable e) {
			A.error(e);
			return null;
		}
		// A parser that could not read the book gives null, not an entry built from the file name.
		if (eb != null && !eb.isInited()) return null;

		BookInfo bi;
		if (eb != null) {
			String book = eb.getBookName();
			if (T.isNull(book)) book = T.getOnlyFilename(filename);
			bi = new BookInfo(book, filename, eb.getAuthor(), A.doTrimBlankSpace(A.trimHtml(eb.description)),
					T.stringList2Text(eb.categories), A.getBookThumbFile(filename), A.getBookCoverFile(filename),
					addTime, favorite, downloadUrl, "", "", "", "");
		} else {
			// ".pdf" gives author "(PDF)" and tag "PDF\n", ".txt" gives "(TXT)" and "(TXT)\n", and
			// a name without an extension gives "" and "".
			String author = ext.length() > 1 ? "(" + ext.substring(1).toUpperCase() + ")" : "";
			String category = ext.equals(".pdf") ? "PDF\n" : author.length() > 0 ? author + "\n" : "";
			String thumbFile = A.getBookThumbFile(filename);
			// The thumbnail path is kept only when that file exists.
			if (!T.isFile(thumbFile)) thumbFile = "";
			bi = new BookInfo(T.getOnlyFilename(filename), filename, author, "", category, thumbFile, "", addTime,
					favorite, downloadUrl, "", "", "", "");
		}
		if (insertToDb) insertBook(bi);
		return bi;
	}

	/**
	 * Whether a file found by the shelf scan may be parsed: not empty, and an fb2 (read whole into
	 * memory) only if this device's heap can hold it.
	 */
	public static boolean scanAcceptableFileSize(String filename) {
		long size = new File(filename).length();
		if (size <= 0) return false;
		String name = filename.toLowerCase();
		if (name.endsWith(".fb2") || name.endsWith(".fb2.zip")) return Fb2.enoughMemory(size);
		return true;
	}

	/** "series #n" from the "<series>" and "#n#" lines of the tags, or null without a series. */
	public static String createSerialText(BookInfo bi) {
		if (bi == null || bi.category == null) return null;
		String series = null, index = null;
		for (String s : bi.category.split("\n")) {
			// Only the first series line and the first number line count: "<Dune>\n#2.0#\n" gives
			// "Dune #2", and "#2.5#" gives "Dune #2.5".
			if (series == null && s.length() > 2 && s.startsWith("<") && s.endsWith(">"))
				series = s.substring(1, s.length() - 1);
			else if (index == null && s.length() > 2 && s.startsWith("#") && s.endsWith("#")) try {
				// A line such as "#abc#" throws here and is skipped.
				float f = Float.valueOf(s.substring(1, s.length() - 1));
				index = f == (int) f ? "" + (int) f : "" + f;
			} catch (NumberFormatException e) {
			}
		}
		if (series == null) return null;
		// The series is html-encoded; the number needs no encoding.
		return TextUtils.htmlEncode(series) + (index == null ? "" : " #" + index);
	}

	/** The arbitrary-order key of a stored title, with its "#@#"; "" when there is none. */
	public static String getSortTag(String bookArb) {
		if (bookArb == null) return "";
		int i = bookArb.lastIndexOf(SORT_TAG);
		// "0005#@#Dune" gives "0005#@#", and a title without a key gives "".
		return i == -1 ? "" : bookArb.substring(0, i + SORT_TAG.length());
	}

	/** A stored title without its arbitrary-order key. */
	public static String removeSortTag(String book) {
		if (book == null) return null;
		int i = book.lastIndexOf(SORT_TAG);
		// "0005#@#Dune" gives "Dune".
		return i == -1 ? book : book.substring(i + SORT_TAG.length());
	}

	/** Display name of a favourite value: the default favourites get their localised name. */
	public static String getFavName(String favorite) {
		if (DEFAULT_FAV.equals(favorite)) {
			Context context = A.getContext();
			if (context != null) return context.getString(R.string.default_favorite_name);
		}
		return favorite;
	}

	public static ArrayList<BookCollection> getDistinctValues(String fieldName, boolean multiType) {
		return getDistinctValues(getDb(), fieldName, multiType);
	}

	/**
	 * The distinct non-empty values of a book column as collections; with multiType every line
	 * of the column is a value (series numbers "#n#" excepted). For "favorite" the default
	 * favourites come first under their display name, and only when named collections exist too:
	 * with the default favourites alone the list is empty and callers show those books directly.
	 */
	public static ArrayList<BookCollection> getDistinctValues(SQLiteDatabase db, String fieldName, boolean multiType) {
		ArrayList<BookCollection> list = new ArrayList<BookCollection>();
		if (db == null || !isBookColumn(fieldName)) return list;
		ArrayList<String> values = new ArrayList<String>();
		Cursor c = db.query(true, "books", new String[] { fieldName }, fieldName + "!=''", null, null, null,
				fieldName + " COLLATE NOCASE", null);
		try {
			while (c.moveToNext()) {
				String v = c.getString(0);
				if (!multiType) values.add(v);
				else for (String s : v.split("\n")) {
					// Blank lines and series numbers such as "#3#" are not offered as values.
					if (s.trim().length() == 0 || s.length() > 1 && s.startsWith("#") && s.endsWith("#")) continue;
					if (values.indexOf(s) == -1) values.add(s);
				}
			}
		} finally {
			c.close();
		}
		// Lines split from different rows come out of order, so the query's order is redone here.
		if (multiType) Collections.sort(values, String.CASE_INSENSITIVE_ORDER);
		// remove is true only when default favourites exist; if no other value is left, the list
		// stays empty.
		if (fieldName.equals("favorite") && values.remove(DEFAULT_FAV) && values.size() > 0)
			values.add(0, getFavName(DEFAULT_FAV));
		for (String v : values) list.add(new BookCollection(fieldName, v, multiType));
		return list;
	}

	/** A collection as one string (kept in A.shelf_sub_collection). */
	public static String encodeCollection(BookCollection bc) {
		if (bc == null) return "";
		return bc.fieldName + "\n" + (bc.multiType ? "1" : "0") + "\n" + bc.fieldValue;
	}

	/** The collection of an encodeCollection string; null for "" or a malformed string. */
	public static BookCollection decodeCollection(String s) {
		if (T.isNull(s)) return null;
		// The limit of 3 keeps a value that itself holds newlines in one piece:
		// "category\n1\nA\nB" gives the value "A\nB".
		String[] parts = s.split("\n", 3);
		if (parts.length < 3) return null;
		return new BookCollection(parts[0], parts[2], parts[1].equals("1"));
	}

	// ---------------------------------------------------------------- PDF metadata

	public static class PDF_META {
		public String title, author, category, subject;
	}

	/** Title, author, keywords (as tag lines) and subject of an open PDF; null for each one missing. */
	public static PDF_META getPDF_META(com.radaee.pdf.Document doc) {
		PDF_META meta = new PDF_META();
		meta.title = pdfMeta(doc, "Title");
		meta.author = pdfMeta(doc, "Author");
		meta.subject = pdfMeta(doc, "Subject");
		String keywords = pdfMeta(doc, "Keywords");
		if (keywords != null) {
			StringBuilder sb = new StringBuilder();
			// Keywords split on ',', ';' or newline become tag lines: "war, peace" gives
			// "war\npeace\n".
			for (String s : keywords.split("[,;\n]")) if (s.trim().length() > 0) sb.append(s.trim()).append("\n");
			if (sb.length() > 0) meta.category = sb.toString();
		}
		return meta;
	}

	private static String pdfMeta(com.radaee.pdf.Document doc, String tag) {
		String s = doc.GetMeta(tag);
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	// ---------------------------------------------------------------- notes, highlights, bookmarks

	public static class NoteInfo {
		/** row id, -1 until inserted */
		public long id = -1;
		public String filename;
		public int lastChapter, lastSplitIndex;
		public long lastPosition;
		/** length of the highlighted text from lastPosition */
		public int highlightLength;
		public int highlightColor;
		public long time;
		/** the user's note, "" for a plain highlight */
		public String note;
		/** the highlighted book text */
		public String original;
		public boolean underline, strikethrough, squiggly;

		public NoteInfo(long id, String filename, int lastChapter, int lastSplitIndex, long lastPosition,
				int highlightLength, int highlightColor, long time, String note, String original, boolean underline,
				boolean strikethrough, boolean squiggly) {
			this.id = id;
			this.filename = nn(filename);
			this.lastChapter = lastChapter;
			this.lastSplitIndex = lastSplitIndex;
			this.lastPosition = lastPosition;
			this.highlightLength = highlightLength;
			this.highlightColor = highlightColor;
			this.time = time;
			this.note = nn(note);
			this.original = nn(original);
			this.underline = underline;
			this.strikethrough = strikethrough;
			this.squiggly = squiggly;
		}
	}

	/**
	 * Fills highlights with every note and highlight of the file in book order, and notes with
	 * those that carry a note (the same objects).
	 */
	public static void getNotesHighlights(String filename, ArrayList<NoteInfo> notes, ArrayList<NoteInfo> highlights) {
		SQLiteDatabase d = getDb();
		if (d == null) return;
		// bookmark='' leaves out bookmark rows; rows are ordered by their place in the book.
		Cursor c = d.query("notes", NOTE_COLUMNS, "filename=? and bookmark=''", new String[] { nn(filename) }, null,
				null, "lastChapter, lastSplitIndex, lastPosition");
		try {
			while (c.moveToNext()) {
				NoteInfo n = new NoteInfo(c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3), c.getLong(4),
						c.getInt(5), c.getInt(6), c.getLong(7), c.getString(8), c.getString(9), c.getInt(10) != 0,
						c.getInt(11) != 0, c.getInt(12) != 0);
				if (highlights != null) highlights.add(n);
				// notes holds the same objects as highlights, so a change made through one list
				// shows in the other.
				if (notes != null && n.note.length() > 0) notes.add(n);
			}
		} finally {
			c.close();
		}
	}

	/** Stores a note or highlight; sets and returns its row id (-1 on failure). */
	public static long insertNote(NoteInfo note) {
		SQLiteDatabase d = getDb();
		if (d == null || note == null) return -1;
		ContentValues cv = new ContentValues();
		cv.put("filename", nn(note.filename));
		cv.put("lastChapter", note.lastChapter);
		cv.put("lastSplitIndex", note.lastSplitIndex);
		cv.put("lastPosition", note.lastPosition);
		cv.put("highlightLength", note.highlightLength);
		cv.put("highlightColor", note.highlightColor);
		cv.put("time", note.time);
		cv.put("bookmark", "");
		cv.put("note", nn(note.note));
		cv.put("original", nn(note.original));
		cv.put("underline", note.underline ? 1 : 0);
		cv.put("strikethrough", note.strikethrough ? 1 : 0);
		cv.put("squiggly", note.squiggly ? 1 : 0);
		// insert gives -1 when the row could not be written.
		note.id = d.insert("notes", null, cv);
		return note.id;
	}

	public static void removeNote(NoteInfo note) {
		SQLiteDatabase d = getDb();
		if (d == null || note == null) return;
		d.delete("notes", "_id=?", new String[] { "" + note.id });
		// Marks the object as no longer stored.
		note.id = -1;
	}

	/**
	 * Deletes the notes and highlights of a file (not its bookmarks); keepNotes spares the rows
	 * with a note, keepHighlights the plain highlights.
	 */
	public static void deleteNotes(String filename, boolean keepNotes, boolean keepHighlights) {
		SQLiteDatabase d = getDb();
		if (d == null) return;
		// With both keep flags set the two conditions exclude each other and nothing is deleted.
		String where = "filename=? and bookmark=''" + (keepNotes ? " and note=''" : "")
				+ (keepHighlights ? " and note!=''" : "");
		d.delete("notes", where, new String[] { nn(filename) });
	}

	public static void addBookmark(A.Bookmark bookmark) {
		SQLiteDatabase d = getDb();
		if (d == null || bookmark == null) return;
		ContentValues cv = new ContentValues();
		cv.put("filename", nn(bookmark.filename));
		cv.put("bookmark", nn(bookmark.name));
		cv.put("lastChapter", bookmark.chapter);
		cv.put("lastSplitIndex", bookmark.splitIndex);
		cv.put("lastPosition", bookmark.position);
		// A bookmark keeps its colour in highlightColor; highlightLength, note and original stay
		// at their defaults.
		cv.put("highlightColor", bookmark.color);
		cv.put("time", bookmark.time);
		d.insert("notes", null, cv);
	}

	/** Deletes a bookmark's row, found by file, place and time (its name may have been edited). */
	public static void removeBookmark(A.Bookmark bookmark) {
		SQLiteDatabase d = getDb();
		if (d == null || bookmark == null) return;
		// Every bookmark row matching all five values is deleted, so exact duplicates go together.
		d.delete("notes", "filename=? and bookmark!='' and lastChapter=? and lastSplitIndex=? and lastPosition=? and time=?",
				new String[] { nn(bookmark.filename), "" + bookmark.chapter, "" + bookmark.splitIndex,
						"" + bookmark.position, "" + bookmark.time });
	}

	public static void clearBookmarks(String filename) {
		SQLiteDatabase d = getDb();
		if (d != null) d.delete("notes", "filename=? and bookmark!=''", new String[] { nn(filename) });
	}

	// ---------------------------------------------------------------- reading statistics

	public static class ReadStatistics {
		public String filename;
		/** reading time in ms */
		public long usedTime;
		public long readWords;
		/** the days read (days since 1970 in local time), each followed by "\n", oldest first */
		public String dates;

		public ReadStatistics(String filename, long usedTime, long readWords, String dates) {
			this.filename = nn(filename);
			this.usedTime = usedTime;
			this.readWords = readWords;
			this.dates = nn(dates);
		}
	}

	/** The statistics of a file, empty ones when nothing is saved. */
	public static ReadStatistics getSavedStatistics(String filename) {
		return getSavedStatistics(getDb(), filename, true);
	}

	public static ReadStatistics getSavedStatistics(String filename, boolean createIfNone) {
		return getSavedStatistics(getDb(), filename, createIfNone);
	}

	/** The saved statistics of a file; if none, empty ones with createIfNone, else null. */
	public static ReadStatistics getSavedStatistics(SQLiteDatabase db, String filename, boolean createIfNone) {
		if (db != null && filename != null) {
			Cursor c = db.query("statistics", STATISTICS_COLUMNS, "filename=?", new String[] { filename }, null, null,
					null);
			try {
				if (c.moveToFirst()) return new ReadStatistics(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3));
			} finally {
				c.close();
			}
		}
		return createIfNone ? new ReadStatistics(filename, 0, 0, "") : null;
	}

	private static void saveStatistics(ReadStatistics r) {
		SQLiteDatabase d = getDb();
		if (d == null || r == null) return;
		ContentValues cv = new ContentValues();
		cv.put("filename", nn(r.filename));
		cv.put("usedTime", r.usedTime);
		cv.put("readWords", r.readWords);
		cv.put("dates", nn(r.dates));
		// Replaces the file's row through its unique filename.
		d.insertWithOnConflict("statistics", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Adds a reading session to the statistics of a file: the time (ms) and words are added up
	 * and today joins the days read. Returns the saved statistics.
	 */
	public static ReadStatistics addStatistics(String filename, long usedTime, long readWords) {
		ReadStatistics r = getSavedStatistics(filename, true);
		r.usedTime += usedTime;
		r.readWords += readWords;
		long now = System.currentTimeMillis();
		// The zone offset is added before dividing so the day changes at local midnight: at 23:30
		// UTC, UTC+2 already counts the next day.
		String today = "" + (now + TimeZone.getDefault().getOffset(now)) / (24L * 60 * 60 * 1000);
		// Days are appended in order, so only the whole first or last line is compared; "19000\n"
		// is not matched by a day of "9000".
		if (!r.dates.equals(today + "\n") && !r.dates.endsWith("\n" + today + "\n")) r.dates += today + "\n";
		saveStatistics(r);
		return r;
	}

	public static void deleteStatistics(String filename) {
		SQLiteDatabase d = getDb();
		if (d != null) d.delete("statistics", "filename=?", new String[] { nn(filename) });
	}

	public static void deleteAllStatistics() {
		SQLiteDatabase d = getDb();
		if (d != null) d.delete("statistics", null, null);
	}
}
