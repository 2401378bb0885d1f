/*
 * Drives the reading screen, ActivityTxt, under Robolectric with native graphics, opening each
 * book through an Intent as the app does. Books are built in a temporary folder: a long plain-text
 * story, a minimal three-chapter EPUB, small FB2 files and texts in single-byte and GBK encodings.
 * The tests press the screen's buttons and dialogs: paging, table of contents, search, notes,
 * encoding choice, themes, the status bar and font size. They check the shown text or the static
 * state in A. Each test closes its activity through pause, stop and destroy before opening
 * another, so saved position and options are written the way they are on leaving the reader.
 */
package com.dalvorio.moonreaderpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The reader opened the way ActivityMain.openFile2 opens it: an Intent with "bookFile". */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
	/**
	 * Every generated book lives here and is removed after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	/**
	 * Options are loaded from the app's preferences before each test. flip_animation and lastFile
	 * are then reset, since A's static fields carry values over from earlier tests.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		A.appContext = app;
		A.LoadOptions(app);
		A.flip_animation = 0;
		A.lastFile = "";
	}

	/**
	 * Runs everything posted to the main looper within 3 seconds of simulated time, which is how
	 * work the reader posts gets finished.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private ActivityController<ActivityTxt> open(File book) {
		// The reader gets the book's absolute path in the "bookFile" extra.
		Intent i = new Intent(app, ActivityTxt.class).putExtra("bookFile", book.getAbsolutePath());
		// setup() runs the activity through create, start and resume to a visible state; the idle
		// afterwards lets posted layout and loading work run.
		ActivityController<ActivityTxt> c = Robolectric.buildActivity(ActivityTxt.class, i).setup();
		idle();
		return c;
	}

	/**
	 * The reader's text view is static in A; this reads the text it currently holds.
	 */
	private static String shown() {
		return A.txtView.getText().toString();
	}

	private File txtBook() throws Exception {
		StringBuilder sb = new StringBuilder();
		// 400 lines of about 40 characters make a text that needs many pages, so paging down moves
		// the position. The search word comes only after them.
		for (int i = 1; i <= 400; i++) sb.append("Line ").append(i).append(" of the plain story, told slowly.\n");
		sb.append("The zebra appears at the very end.\n");
		File f = tmp.newFile("story.txt");
		write(f, sb.toString().getBytes("UTF-8"));
		return f;
	}

	/** Three chapters; the word "zebra" is only in the third. */
	private File epubBook() throws Exception {
		File f = tmp.newFile("three.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		put(zip, "mimetype", "application/epub+zip");
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		// Each pass adds a chapter to the manifest, the spine and the NCX at once, so ids c1..c3
		// and play orders 1..3 stay in step.
		for (int c = 1; c <= 3; c++) {
			manifest.append("<item id=\"c").append(c).append("\" href=\"c").append(c).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(c).append("\"/>");
			nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ").append(c)
					.append("</text></navLabel><content src=\"c").append(c).append(".xhtml\"/></navPoint>");
			StringBuilder body = new StringBuilder("<h1>Chapter " + c + "</h1>");
			for (int p = 0; p < 30; p++) body.append("<p>Paragraph ").append(p).append(" of chapter number ").append(c).append(".</p>");
			if (c == 3) body.append("<p>Here the zebra sleeps.</p>");
			put(zip, "OEBPS/c" + c + ".xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><title>C" + c + "</title></head><body>" + body + "</body></html>");
		}
		put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Three Chapters</dc:title><dc:creator>Tester</dc:creator>"
				+ "<dc:identifier id=\"id\">t-1</dc:identifier></metadata><manifest>" + manifest
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
		put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<head/><docTitle><text>Three Chapters</text></docTitle><navMap>" + nav + "</navMap></ncx>");
		zip.close();
		return f;
	}

	/**
	 * Writes one zip entry holding the UTF-8 bytes of the text.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
		zip.closeEntry();
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream os = new FileOutputStream(f);
		os.write(data);
		os.close();
	}

	@Test
	public void txtAndEpubBooksOpenAndShowTheirText() throws Exception {
		ActivityController<ActivityTxt> c = open(txtBook());
		// Book type 0 is what a plain-text file gives; the EPUB below gives 100.
		assertEquals(0, A.getBookType());
		assertTrue(shown().startsWith("Line 1 of the plain story"));
		long top = A.lastPosition;
		// Event 1 is the page-down action; the reader's saved position must grow.
		c.get().doEvent(1);
		idle();
		assertTrue("page down moves on", A.lastPosition > top);
		c.pause().stop().destroy();

		c = open(epubBook());
		assertEquals(100, A.getBookType());
		assertEquals(3, A.ebook.getChapters().size());
		assertTrue(shown().contains("Chapter 1"));
		assertTrue(shown().contains("of chapter number 1"));
		c.pause().stop().destroy();
	}

	@Test
	public void tableOfContentsJumpsToAChapter() throws Exception {
		ActivityController<ActivityTxt> c = open(epubBook());
		// The chapters button opens the table of contents as a dialog, which Robolectric reports
		// as the latest dialog.
		c.get().findViewById(R.id.txtChaptersB).performClick();
		Dialog toc = ShadowDialog.getLatestDialog();
		ListView list = (ListView) toc.findViewById(R.id.chListView01);
		assertEquals(3, list.getAdapter().getCount());
		// Rows count from 0, so row 1 is the second chapter and lastChapter becomes 1.
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals(1, A.lastChapter);
		assertTrue(shown().contains("of chapter number 2"));
		c.pause().stop().destroy();
	}

	@Test
	public void searchFindsTheWordAndOpensItsPlace() throws Exception {
		ActivityController<ActivityTxt> c = open(epubBook());
		Dialog search = search(c, "zebra");
		assertEquals(1, PrefSearch.results.size());
		// Chapter indexes are zero-based: 2 is the third chapter, the only one with "zebra".
		assertEquals(2, PrefSearch.results.get(0).chapter);
		shadowOf((ListView) search.findViewById(R.id.resultList)).performItemClick(0);
		idle();
		assertEquals(2, A.lastChapter);
		assertTrue(shown().contains("zebra"));
		c.pause().stop().destroy();

		// the word that ends a text book shows in its result
		File end = tmp.newFile("end.txt");
		// The match is the last word of the file, with nothing after it.
		write(end, "Tell the story (short). Then came the zebra".getBytes("UTF-8"));
		c = open(end);
		search(c, "zebra");
		// The result's html is used as the message, so a failure shows what the result held.
		assertTrue(PrefSearch.results.get(0).html, PrefSearch.results.get(0).html.contains("zebra"));
		// a key with brackets is found as typed
		search(c, "story (short)");
		assertEquals(1, PrefSearch.results.size());
		c.pause().stop().destroy();
	}

	/**
	 * Opens the search dialog, types the word and presses search, then waits for results.
	 */
	private static Dialog search(ActivityController<ActivityTxt> c, String word) throws Exception {
		c.get().findViewById(R.id.txtSearchB).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.keyEdit)).setText(word);
		search.findViewById(R.id.searchB).performClick();
		// The search runs on its own thread and hands each result to the main looper.
		for (int i = 0; i < 100 && (PrefSearch.results == null || PrefSearch.results.isEmpty()); i++) {
			Thread.sleep(50);
			idle();
		}
		return search;
	}

	@Test
	public void noteIsSavedAndListed() throws Exception {
		File book = txtBook();
		ActivityController<ActivityTxt> c = open(book);
		// addNote opens the note editor on the text at position 0; saving it writes to BookDb
		// under the book's absolute path.
		c.get().addNote(0, "Line 1 of the plain story", true);
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.noteEt)).setText("a first note");
		editor.findViewById(R.id.saveB).performClick();
		idle();
		ArrayList<BookDb.NoteInfo> notes = new ArrayList<BookDb.NoteInfo>();
		ArrayList<BookDb.NoteInfo> highlights = new ArrayList<BookDb.NoteInfo>();
		// Notes and highlights for the path are read into separate lists.
		BookDb.getNotesHighlights(book.getAbsolutePath(), notes, highlights);
		assertEquals(1, notes.size());
		assertEquals("a first note", notes.get(0).note);
		assertEquals("Line 1 of the plain story", notes.get(0).original);
		c.pause().stop().destroy();
		// reopened, the note is drawn once
		c = open(book);
		Spanned text = (Spanned) A.txtView.getText();
		assertEquals(1, text.getSpans(0, text.length(), UnderlineSpan.class).length
				+ text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
		c.pause().stop().destroy();
	}

	@Test
	public void textEncodingIsDetectedAfterAnFb2AndAChosenOneShowsAtOnce() throws Exception {
		File fb2 = tmp.newFile("forest.fb2");
		write(fb2, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook><description><title-info><book-title>Forest</book-title>"
				+ "</title-info></description><body><section><title><p>One</p></title><p>Trees.</p></section></body></FictionBook>").getBytes("UTF-8"));
		// An FB2 is opened and closed first, so the following plain text is read after an XML book
		// has been shown.
		open(fb2).pause().stop().destroy();
		File cafe = tmp.newFile("cafe.txt");
		// Windows-1252 bytes for é and è are not valid UTF-8, so the reader must detect the
		// encoding from the bytes.
		write(cafe, "Caf\u00e9 cr\u00e8me for two.".getBytes("windows-1252"));
		ActivityController<ActivityTxt> c = open(cafe);
		assertTrue(shown(), shown().startsWith("Caf\u00e9 cr\u00e8me"));
		c.pause().stop().destroy();

		// a GBK text read as another encoding, then GBK chosen in the Visual options
		File gbk = tmp.newFile("zh.txt");
		write(gbk, "\u4e2d\u6587\u7684\u6545\u4e8b\u3002".getBytes("GBK"));
		c = open(gbk);
		// Read as another encoding, the GBK text does not start with its first two Chinese
		// characters.
		assertFalse(shown().startsWith("\u4e2d\u6587"));
		c.get().findViewById(R.id.txtVisualB).performClick();
		idle();
		Spinner encodings = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.pvEncode);
		// The spinner lists the reader's encodings in the order A.getTextEncodes gives, so GBK's
		// index in that array selects it.
		encodings.setSelection(java.util.Arrays.asList(A.getTextEncodes()).indexOf("GBK"));
		idle();
		// The new encoding takes effect as soon as it is selected, without reopening the book.
		assertTrue(shown(), shown().startsWith("\u4e2d\u6587\u7684\u6545\u4e8b"));
		c.pause().stop().destroy();
	}

	@Test
	public void fb2IsStyledByTheShippedStylesheetThatItsEditorShows() throws Exception {
		File fb2 = tmp.newFile("wise.fb2");
		write(fb2, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook><description><title-info><book-title>Wise</book-title>"
				+ "</title-info></description><body><section><title><p>One</p></title><epigraph><p>Wise words.</p></epigraph>"
				+ "<p>Trees grow.</p></section></body></FictionBook>").getBytes("UTF-8"));
		ActivityController<ActivityTxt> c = open(fb2);
		Spanned text = (Spanned) A.txtView.getText();
		int at = text.toString().indexOf("Wise words");
		assertTrue(at >= 0);
		boolean right = false;
		// Several alignment spans may cover the epigraph; one of them must be ALIGN_OPPOSITE,
		// which lays it out on the right in left-to-right text.
		for (AlignmentSpan a : text.getSpans(at, at + 1, AlignmentSpan.class))
			right |= a.getAlignment() == Layout.Alignment.ALIGN_OPPOSITE;
		assertTrue("the epigraph stands on the right", right);

		c.get().findViewById(R.id.txtMiscB).performClick();
		// fb2Tv in the Misc options opens the FB2 stylesheet editor as a new dialog. Its text must
		// include the rule used for epigraphs.
		ShadowDialog.getLatestDialog().findViewById(R.id.fb2Tv).performClick();
		String css = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cssEt)).getText().toString();
		assertTrue(css, css.contains(".epigraph"));
		c.pause().stop().destroy();
	}

	@Test
	public void loadedThemeAndMiscOptionsShowInTheOpenReader() throws Exception {
		// The current colour and size are kept so they can be put back, both before opening and at
		// the end, because these fields are static.
		int color = A.fontColor;
		float size = A.fontSize;
		A.fontColor = 0xFF118833;
		A.fontSize = 23;
		// The theme stores the test colour and size under "Green"; the fields are then reset so
		// the reader opens without them.
		A.saveTheme("Green", true);
		A.fontColor = color;
		A.fontSize = size;
		ActivityController<ActivityTxt> c = open(txtBook());
		c.get().findViewById(R.id.txtVisualB).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pvLoadFromTheme).performClick();
		GridView themes = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.ptGrid);
		// The theme grid's item position is given by A.getThemeId for the theme's name.
		shadowOf(themes).performItemClick(A.getThemeId("Green"));
		idle();
		assertEquals(0xFF118833, A.txtView.getCurrentTextColor());
		// fontSize is in sp; applyDimension turns 23 sp into pixels with the display metrics, and
		// half a pixel of difference is allowed.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23, app.getResources().getDisplayMetrics()),
				A.txtView.getTextSize(), 0.5f);
		ShadowDialog.getLatestDialog().dismiss();

		// the status bar, turned off in the Misc options, goes as they close
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtStatusLay).getVisibility());
		c.get().findViewById(R.id.txtMiscB).performClick();
		Dialog misc = ShadowDialog.getLatestDialog();
		((CheckBox) misc.findViewById(R.id.pmStatusBar)).setChecked(false);
		// ticking one cloud for syncing unticks the other
		CheckBox dropbox = (CheckBox) misc.findViewById(R.id.pmSyncDropbox), gdrive = (CheckBox) misc.findViewById(R.id.pmSyncGdrive);
		dropbox.setChecked(true);
		gdrive.setChecked(true);
		assertTrue(gdrive.isChecked() && !dropbox.isChecked());
		// Unticked again, so no sync service is left on when the options close.
		gdrive.setChecked(false);
		misc.findViewById(R.id.exitB).performClick();
		idle();
		assertEquals(View.GONE, c.get().findViewById(R.id.txtStatusLay).getVisibility());
		c.pause().stop().destroy();
		// showStatusbar, colour and size are put back because the next tests start from A's static
		// values.
		A.showStatusbar = true;
		A.fontColor = color;
		A.fontSize = size;
	}

	@Test
	public void fontSizeChangesTheTextAndIsKept() throws Exception {
		File book = txtBook();
		ActivityController<ActivityTxt> c = open(book);
		c.get().findViewById(R.id.txtVisualB).performClick();
		Dialog visual = ShadowDialog.getLatestDialog();
		float size = A.fontSize + 6;
		// what the font size picker of PrefVisual does
		A.fontSize = size;
		c.get().setFontSize();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app.getResources().getDisplayMetrics());
		assertEquals(px, A.txtView.getTextSize(), 0.5f);
		visual.findViewById(R.id.exitB).performClick();
		c.pause().stop().destroy();

		// The field is set to a different value, so the reload can only pass if the new size was
		// saved to the preferences.
		A.fontSize = size - 10;
		A.LoadOptions(app);
		assertEquals(size, A.fontSize, 0.01f);
		c = open(book);
		assertEquals(px, A.txtView.getTextSize(), 0.5f);
		c.pause().stop().destroy();
	}

	@Test
	public void positionIsRestoredOnReopening() throws Exception {
		File txt = txtBook();
		ActivityController<ActivityTxt> c = open(txt);
		// Three page-downs queued together, then one idle, give a position past the start.
		for (int i = 0; i < 3; i++) c.get().doEvent(1);
		idle();
		long pos = A.lastPosition;
		assertTrue(pos > 0);
		c.pause().stop().destroy();
		// Zeroed in memory, so the reopened value can only come from what was saved when the
		// reader closed.
		A.lastPosition = 0;
		c = open(txt);
		assertEquals(pos, A.lastPosition);
		c.pause().stop().destroy();

		File epub = epubBook();
		c = open(epub);
		// Event 7 moves to the next chapter, index 1.
		c.get().doEvent(7); // next chapter
		idle();
		assertEquals(1, A.lastChapter);
		c.pause().stop().destroy();
		// Cleared for the same reason: the chapter must come back from the saved state.
		A.lastChapter = 0;
		c = open(epub);
		assertEquals(1, A.lastChapter);
		assertTrue(shown().contains("of chapter number 2"));
		c.pause().stop().destroy();
	}
}
