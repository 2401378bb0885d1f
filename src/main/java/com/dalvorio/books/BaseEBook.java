package com.dalvorio.books;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.components.CSS;
import com.dalvorio.staticlayout.MyHtml;

import java.util.ArrayList;

/**
 * Common base of the parsed e-book formats (Epub, Fb2, Mobi, Chm, CNpub, Umd): the state every
 * reader fills in and the API the reader screen, search, table of contents and shelf scan use.
 */
public abstract class BaseEBook {

	/** One entry of the table of contents, with the text (html or plain) it stands for. */
	public static class Chapter {
		public String name;
		/** file of the chapter inside the book; null or "" when the text is held here */
		public String filename;
		/** the text, or a load tag ("UN_LOAD_TAG", "HAS_ID_TAG") until it is read */
		public String text;
		/** what text is set back to when cached chapter texts are dropped: the text given at creation */
		public String unload_Tag;
		public long size;
		public int indent;
		public boolean hasSubChapter;
		/** expanded in a tree table of contents */
		public boolean expanded;
		/** not free to read (online books) */
		public boolean locked;
		/** its anchor was not found in its file; such chapters may be dropped */
		public boolean brokenChapter;
		/** anchor inside filename where the chapter starts, null when it starts with the file */
		public String id_Tag;
		/** more text that follows the chapter's own file */
		public String additionalText = "";
		/** source of the only image of a chapter that holds nothing else, else null */
		public String hasImageOnly;
		/** all files whose text makes up this chapter */
		public ArrayList<String> usedFiles = new ArrayList<String>();
		public CSS css;
		public String css_str;
		public String css_body_class;
		public String css_body_id;
		public String css_body_style;
		/** characters of the chapter as shown (html converted to text), -1 while unknown */
		public int pure_text_length = -1;

		public Chapter(String name, String filename, String text, long size) {
			this.name = name;
			this.filename = filename;
			this.text = text;
			// Kept apart from text so that dropping a loaded chapter's text puts back what the
			// chapter was created with.
			this.unload_Tag = text;
			this.size = size;
		}
	}

	/** A note the text links to (FB2 notes bodies). */
	public static class FootNote {
		public String tag;
		public String title;
		public String html;
	}

	public ArrayList<Chapter> chapters;
	/** characters of the whole book; 0 or less while not computed */
	public long totalSize;
	public boolean inited;
	public String bookName;
	public String author;
	public String description = "";
	/** genres and series: a series name is kept as "<name>", its number as "#n#" */
	public ArrayList<String> categories = new ArrayList<String>();
	/** why the book could not be opened, null when nothing went wrong */
	public String errMsg;
	public boolean isHtml;
	public boolean showChaptersAtBegin;
	/** the table of contents has levels (chapter.indent) */
	public boolean treeTOC;
	/** id of the book in the online store ("" for local books) */
	public String online_id = "";
	public Html.ImageGetter imageGetter;
	public MyHtml.MyImageGetter myImageGetter;

	public abstract boolean isInited();

	public abstract String getBookName();

	public abstract String getAuthor();

	public abstract long getTotalSize();

	public abstract String getCoverFile();

	public abstract ArrayList<Chapter> getChapters();

	public abstract String getChapterText(int chapterId);

	public abstract int getPriorTextLength(int chapterId);

	/** true when getChapterText gives html, false for plain text */
	public boolean isHtml() {
		return isHtml;
	}

	public abstract MyHtml.MyImageGetter getMyImageGetter();

	public abstract Html.ImageGetter getImageGetter();

	public abstract Drawable getDrawableFromSource(String source, int size);

	public abstract ArrayList<String> getImageFileList();

	public abstract String dealSplitHtml(int chapterId, int splitIndex, int totalSplits, String html);

	public abstract FootNote getFootNote(String tag);

	public abstract String getSingleFileText(String filename);

	public abstract String getCacheFilename(Uri uri);

	public abstract boolean isDrmProtected();

	public abstract String getFontFile(String fontName);

	public abstract boolean showChaptersAtBegin();

	/**
	 * Shown characters of the open book (A.ebook) after chapter afterChapter, so -1 gives the whole
	 * book and full - getBookCharCountIfComplete(n - 1) the characters before chapter n. Only known
	 * when every chapter's pure_text_length is known; -1 otherwise.
	 */
	public static long getBookCharCountIfComplete(int afterChapter) {
		// Works on the book in A.ebook, not on any instance; -1 when no book is open.
		BaseEBook ebook = A.ebook;
		if (ebook == null) return -1;
		ArrayList<Chapter> list = ebook.getChapters();
		// A book without chapters counts as unknown, not as 0 characters.
		if (list == null || list.size() == 0) return -1;
		long count = 0;
		for (int i = 0; i < list.size(); i++) {
			int len = list.get(i).pure_text_length;
			// One chapter whose length is still unknown makes the whole count unknown, even when
			// it lies before afterChapter.
			if (len < 0) return -1;
			// Chapters up to afterChapter must still have a known length but are not counted:
			// lengths 100, 200 and 300 give 600 for -1, 500 for 0 and 0 for 2.
			if (i > afterChapter) count += len;
		}
		return count;
	}
}
