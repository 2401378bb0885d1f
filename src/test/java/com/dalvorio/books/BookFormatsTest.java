/*
 * Opens one small book file per supported format and checks what each reader class reports: title,
 * author, chapter names and chapter text. The books are written into a JUnit temporary folder, and
 * the static paths of A are pointed there first. The EPUB case also turns a chapter's HTML into
 * spans to check its styling and images, and the CHM case checks that the open file is released.
 * The last test feeds missing and junk files to each format and expects none of them to open.
 * Robolectric supplies the Android application and text classes.
 */
package com.dalvorio.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dalvorio.staticlayout.MyHtml;
import com.dalvorio.staticlayout.MyImageSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Each format opens a book the test writes: title, author, chapters and a chapter's text. */
@RunWith(RobolectricTestRunner.class)
public class BookFormatsTest {
	/**
	 * Gives a fresh folder per test; every file the formats read or cache lives under it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs before each test, because A's fields are static and would otherwise keep whatever paths
	 * an earlier test or the app set.
	 */
	@Before public void paths() {
		String root = tmp.getRoot().getAbsolutePath();
		A.appContext = RuntimeEnvironment.getApplication();
		A.book_cache = root + "/cache";
		// One assignment sets both fields, so downloads and XML option files share the temporary
		// root.
		A.download_cache_path = A.xml_files_folder = root;
		A.tmp_out_file = root + "/tmp.html";
	}

	/**
	 * A.ebook is static and several tests install a book there. Clearing it stops one test's book
	 * from leaking into the next.
	 */
	@After public void closeBook() { A.ebook = null; }

	/**
	 * Collects chapter names in the book's own order, so the expected lists below also check that
	 * order.
	 */
	private static ArrayList<String> names(BaseEBook book) {
		ArrayList<String> list = new ArrayList<String>();
		for (BaseEBook.Chapter c : book.getChapters()) list.add(c.name);
		return list;
	}

	/**
	 * Puts name, author and chapter list into one string so one assertEquals covers all three. For
	 * example, "Zip Tales by Ann Author: [The Start, The End]".
	 */
	private static String about(BaseEBook book) {
		return book.getBookName() + " by " + book.getAuthor() + ": " + names(book);
	}

	@Test public void epubGivesItsMetadataChaptersAndStyledText() throws Exception {
		// BookFiles.epub writes the sample book into the given file and returns it; the
		// constructor gets only its path.
		Epub book = new Epub(BookFiles.epub(tmp.newFile("tales.epub")).getPath());
		assertTrue(book.isInited() && book.categories.contains("Fiction"));
		assertEquals("Zip Tales by Ann Author: [The Start, The End]", about(book));
		assertTrue(book.getChapterText(0).contains("Once upon a time a fox lived"));

		// The book is made the open one before its chapter HTML is turned into spans with its own
		// image getter.
		A.ebook = book;
		String html = book.getChapterText(1);
		// Converts the second chapter's HTML into a Spanned, resolving images through the book.
		Spanned s = MyHtml.fromHtml(html, book.getMyImageGetter(), 1);
		// Finds where the body text starts so the colour spans can be read over its first three
		// characters.
		int i = s.toString().indexOf("The fox slept.");
		assertTrue(s.toString().startsWith("The End\nThe fox slept."));
		ForegroundColorSpan[] red = s.getSpans(i, i + 3, ForegroundColorSpan.class);
		// Several colour spans can cover the same text. The last one in the returned array is
		// expected to carry the chapter's colour.
		assertEquals(0xffc00000, red[red.length - 1].getForegroundColor());
		MyImageSpan[] img = s.getSpans(0, s.length(), MyImageSpan.class);
		assertEquals("images/pic.png", img[0].getSource());
		// The chapter's stored plain-text length must equal the length of the rendered Spanned,
		// heading included.
		assertEquals(s.length(), book.getChapters().get(1).pure_text_length);
	}

	@Test public void fb2GivesItsMetadataChaptersNotesAndSeries() throws Exception {
		Fb2 book = new Fb2(BookFiles.fb2(tmp.newFile("road.fb2")).getPath());
		assertTrue(book.isInited());
		// The FB2 notes section becomes a third chapter, named after its title.
		assertEquals("Star Road by Ivan Petrov: [Chapter One, Chapter Two, Footnotes]", about(book));
		assertEquals("A trip.", book.description);
		// The categories list holds the genre, then the series name in angle brackets and the
		// series number between # signs.
		assertEquals("[sf, <Roads>, #2#]", book.categories.toString());
		assertTrue(book.getChapterText(1).contains("They came <i>home</i>."));
		// A note reference is rewritten to a link whose target starts with "?". getFootNote is
		// then asked for the same id without it.
		assertTrue(book.getChapterText(0).contains("<a href=\"?n1\">1</a>"));
		assertTrue(book.getFootNote("n1").html.contains("At six."));
	}

	@Test public void mobiGivesItsTitleAuthorAndText() throws Exception {
		File f = BookFiles.mobi(tmp.newFile("sea.mobi"), "Sea Days", "Mo Writer", "<html><body><p>The waves rolled in.</p></body></html>");
		Mobi book = new Mobi(RuntimeEnvironment.getApplication(), f.getPath());
		// errMsg is passed as the failure message, so a book that fails to open shows why.
		assertTrue(book.errMsg, book.isInited());
		// The single chapter takes the book's title.
		assertEquals("Sea Days by Mo Writer: [Sea Days]", about(book));
		assertTrue(book.getChapterText(0).contains("The waves rolled in."));
	}

	@Test public void chmTakesNameAndAuthorFromTheFileAndChaptersFromItsContents() throws Exception {
		LinkedHashMap<String, String> files = new LinkedHashMap<String, String>();
		files.put("/ch1.htm", "<html><body><p>First page.</p></body></html>");
		files.put("/ch2.htm", "<html><body><p>Second page.</p></body></html>");
		// A minimal CHM sitemap: one list item per chapter, each with a Name and a Local path
		// relative to the archive root.
		String hhc = "<html>\n<head>\n<!-- Sitemap 1.0 -->\n</head>\n<body>\n<ul>\n";
		for (int i = 1; i <= 2; i++)
			hhc += "<li> <object type=\"text/sitemap\">\n<param name=\"Name\" value=\"Chapter " + (i == 1 ? "One" : "Two")
					+ "\">\n<param name=\"Local\" value=\"ch" + i + ".htm\">\n</object>\n";
		files.put("/toc.hhc", hhc + "</ul>\n</body>\n</html>\n");
		// The file name has the form "name - author", which is where the expected title and author
		// below come from.
		File f = BookFiles.chm(tmp.newFile("Help Book - Chm Maker.chm"), files);
		Chm book = new Chm(f.getPath());
		assertTrue(book.errMsg, book.isInited());
		assertEquals("Help Book by Chm Maker: [Chapter One, Chapter Two]", about(book));
		assertTrue(book.getChapterText(1).contains("Second page."));
		// the book's file is closed as the reader lets the book go
		A.ebook = book;
		// The book is installed as the open one and then released through A.clearTxts, the way the
		// reader lets it go.
		A.clearTxts();
		// On Linux each entry in /proc/self/fd links to a file the process holds open. Resolving
		// it with getCanonicalPath lets it be compared with the CHM file's own path.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().equals(f.getCanonicalPath()));
	}

	@Test public void umdGivesItsChaptersPlainTextCoverAndCharCounts() throws Exception {
		// Chapter texts have lengths 12 ("First part." plus a newline) and 21 ("Second part.\nThe
		// end."), 33 in all. The last argument is a PNG used as the cover.
		File f = BookFiles.umd(tmp.newFile("rain.umd"), "Rain Song", "Li Wei", new String[] { "Start", "Finish" },
				new String[] { "First part.\n", "Second part.\nThe end." }, BookFiles.PNG);
		Umd book = new Umd(f.getPath());
		// UMD text is plain, not HTML, so it is returned as is, without markup.
		assertTrue(book.errMsg, book.isInited() && !book.isHtml());
		assertEquals("Rain Song by Li Wei: [Start, Finish]", about(book));
		assertEquals("Second part.\nThe end.", book.getChapterText(1));
		// Only the first chapter lies before chapter 1, so the prior length is its 12 characters.
		assertEquals(12, book.getPriorTextLength(1));
		// The cover extracted from the file is the book's only image.
		assertEquals("[" + book.getCoverFile() + "]", book.getImageFileList().toString());

		A.ebook = book;
		// With -1 the expected count is the whole book, 12 + 21 = 33. With 0 it is 21, the second
		// chapter's length alone.
		assertEquals(33, BaseEBook.getBookCharCountIfComplete(-1));
		assertEquals(21, BaseEBook.getBookCharCountIfComplete(0));

		// The constructor with a second argument of true gives title and author but no chapters,
		// as the empty list shows.
		Umd info = new Umd(f.getPath(), true);
		assertEquals("Rain Song by Li Wei: []", about(info));
	}

	@Test public void cnpubReadsTheFolderSaveBookWrites() throws Exception {
		// The book folder goes under ".online", named by its id b77, which the reader then reports
		// as online_id.
		File f = BookFiles.cnpub(tmp.newFolder(".online", "b77"));
		CNpub book = new CNpub(f.getPath());
		// In the folder's data the third chapter is marked locked and the first is not.
		assertTrue(book.isInited() && book.getChapters().get(2).locked && !book.getChapters().get(0).locked);
		assertEquals("Online Book by Web Writer: [Prologue, Middle, Paid End]", about(book));
		assertEquals("b77", book.online_id);
		assertTrue(book.getChapterText(0).contains("It began."));
		assertEquals(2200, book.getPriorTextLength(2));

		// a chapter of this book is saved while another book is open
		A.default_book_folder = tmp.getRoot().getPath();
		// A second online book, b78, is opened so that b77 is not the current book when its
		// chapter is saved.
		A.ebook = new CNpub(BookFiles.cnpub(tmp.newFolder(".online", "b78")).getPath());
		CNpub.saveChapterContent("b77", 2, "Paid End", "It ended.");
		// The open book's chapter index 2 stays locked; saving to b77 does not touch the open b78.
		assertTrue(A.ebook.getChapters().get(2).locked);
		// A fresh CNpub read of b77's folder sees the saved chapter as no longer locked.
		assertFalse(new CNpub(f.getPath()).getChapters().get(2).locked);
	}

	@Test public void missingOrBrokenFilesDoNotOpen() throws Exception {
		// A path with no file behind it. Each format gets its own extension added to it.
		String none = new File(tmp.getRoot(), "none").getPath();
		assertFalse(new Epub(none + ".epub").isInited() || new Fb2(none + ".fb2").isInited() || new Chm(none + ".chm").isInited());
		// The same bytes, which no format accepts, are written under each extension.
		byte[] junk = "this is no book at all".getBytes("UTF-8");
		assertFalse(new Fb2(BookFiles.write(tmp.newFile("bad.fb2"), junk).getPath()).isInited());
		BaseEBook[] failed = { new Umd(none + ".umd"), new Umd(BookFiles.write(tmp.newFile("bad.umd"), junk).getPath()),
				new Epub(BookFiles.write(tmp.newFile("bad.epub"), junk).getPath()),
				new Mobi(RuntimeEnvironment.getApplication(), BookFiles.write(tmp.newFile("bad.mobi"), junk).getPath()) };
		// Every failure must both leave the book unopened and set errMsg.
		for (BaseEBook book : failed) assertTrue(!book.isInited() && book.errMsg != null);
	}
}
