/*
 * Drives the main launcher screen through its jobs under Robolectric, offline and with books
 * written into a temporary folder. Each test starts ActivityMain fresh, switches tabs with the
 * drawer buttons and then acts. It either calls the activity's handlers directly or clicks its
 * views. Results are checked through the activity's public lists, the book database, dialogs
 * recorded by ShadowDialog and intents recorded as started. Background work posts back to the main
 * looper, so checks made after such work wait with `waitFor`.
 */
package com.dalvorio.moonreaderpj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs, each from the start of the app's launcher screen, offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File books;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// no network: the start-up work (ads, the cloud's recent list) then asks no server
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The Books folder that the options below name as both the default folder and the last
		// path.
		books = tmp.newFolder("Books");
		// a user who has run this version, keeps the books in the test's folder and starts on the recent tab
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// Skips first-run handling: the current versionCode is saved, the recent tab opens first
		// and no last file reopens.
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books.getPath()).putString("lastPath", books.getPath())
				.putInt("lastTab", 0).putBoolean("openLastFile", false).putInt("importFileSize", 0).commit();
		// statics live on between tests of one sandbox
		A.appContext = app;
		// Reset so shelf, favourites and bookmark state from an earlier test cannot leak in.
		A.firstTimeShowShelf = false;
		A.favFolders = null;
		A.bookmarksList = null;
		ActivityMain.selfPref = ActivityMain.preShelfPref = null;
		ActivityMain.forceToRestar = false;
		ActivityTxt.selfPref = null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main looper until cond holds (background work posts its results there). */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// At most 100 rounds of one second of looper time plus a 50 ms real sleep, about five
		// seconds, before the final assert fails.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private static ActivityMain start() {
		// setup() runs create, start and resume; idle() then runs work posted during start-up.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle();
		return main;
	}

	private static void drawer(ActivityMain main, int buttonId) {
		// Performs the click on a drawer button and then lets the tab switch finish.
		main.findViewById(buttonId).performClick();
		idle();
	}

	private static void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static File write(File f, String text) throws Exception {
		// Creates missing parent folders, so paths in new subfolders work.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	private static int indexOf(ArrayList<Map<String, Object>> fileList, String fullname) {
		// Returns the row whose "fullname" matches, or -1. The index is passed straight to
		// onItemClick, which is called without header offsets.
		for (int i = 0; fileList != null && i < fileList.size(); i++)
			if (fullname.equals(fileList.get(i).get("fullname"))) return i;
		return -1;
	}

	/** A row as the list adapters tag them: with its index. */
	private static View row(Context c, int index) {
		// The adapters' click handlers read the row index from the tag, so a bare view with the
		// tag is enough.
		View v = new View(c);
		v.setTag(index);
		return v;
	}

	@Test
	public void firstStartShowsAboutMakesTheBooksFolderAndAsksToImportOnce() throws Exception {
		// a new install: no options saved yet
		app.getSharedPreferences("options1002", 0).edit().clear().commit();
		new File(app.getApplicationInfo().dataDir, "shared_prefs/options1002.xml").delete();
		A.firstTimeShowShelf = true;
		A.lastTab = 2;
		Robolectric.buildActivity(ActivityMain.class).setup();
		// Three seconds of looper time give the first-run dialogs time to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertTrue(new File(A.default_book_folder).isDirectory());
		int about = 0, imports = 0;
		// Counts only dialogs still showing; exactly one about box and one import prompt (the
		// dialog holding favCb) must be open.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse("no progress left open", d instanceof android.app.ProgressDialog && d.isShowing());
			if (d instanceof PrefAbout && d.isShowing()) {
				about++;
				String text = ((TextView) d.findViewById(R.id.aboutText)).getText().toString();
				assertTrue(text, text.contains("formats: TXT") && text.endsWith("edition — 1.0"));
			}
			if (d.isShowing() && d.findViewById(R.id.favCb) != null) imports++;
		}
		assertEquals(1, about);
		assertEquals(1, imports);
	}

	@Test
	public void folderIsListedAndItsBookOpens() throws Exception {
		File folder = new File(books, "Novels");
		File book = write(new File(folder, "story.txt"), "Once upon a time there was a story.");
		ActivityMain main = start();
		drawer(main, R.id.button2);
		// The button2 drawer entry opens tab 3, the file list.
		assertEquals(3, A.lastTab);

		int i = indexOf(main.fileList, folder.getPath());
		assertTrue(i >= 0);
		// The first click enters the folder and refreshes fileList, so the book's index is looked
		// up again afterwards.
		main.onItemClick(main.fileLv, null, i, 0);
		i = indexOf(main.fileList, book.getPath());
		assertTrue(i >= 0);
		main.onItemClick(main.fileLv, null, i, 0);

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityTxt.class.getName(), started.getComponent().getClassName());
		assertEquals(book.getPath(), started.getStringExtra("bookFile"));
	}

	@Test
	public void archiveEntriesAreNamedAndOpenInTheReader() throws Exception {
		File zip = new File(books, "Bundle.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Pairs of entry name and content: a top-level book, a directory entry with no bytes, and
		// a book inside it.
		String[] entries = { "Eta.txt", "Eta at the top.", "inner/", "", "inner/Zeta.txt", "Zeta lives inside the bundle." };
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes("UTF-8"));
		}
		out.close();
		ActivityMain main = start();
		drawer(main, R.id.button2);
		main.onItemClick(main.fileLv, null, indexOf(main.fileList, zip.getPath()), 0);
		// Archive rows are keyed as the archive path, '?', then the entry name.
		int eta = indexOf(main.fileList, zip.getPath() + "?Eta.txt");
		View row = main.fileLv.getAdapter().getView(eta, null, main.fileLv);
		assertEquals("Eta", ((TextView) row.findViewById(R.id.fileName)).getText().toString());

		// Opening the directory entry lists its contents, so the inner book's key becomes
		// findable.
		main.onItemClick(main.fileLv, null, indexOf(main.fileList, zip.getPath() + "?inner/"), 0);
		main.onItemClick(main.fileLv, null, indexOf(main.fileList, zip.getPath() + "?inner/Zeta.txt"), 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		Activity reader = Robolectric.buildActivity(ActivityTxt.class, started).setup().get();
		idle();
		assertFalse(reader.isFinishing());
		assertTrue(A.txtView.getText().toString().startsWith("Zeta lives inside"));
		reader.finish();
	}

	@Test
	public void comicArchiveOpensInTheGallery() throws Exception {
		File cbz = new File(books, "comic.cbz");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cbz));
		for (String page : new String[] { "p1.png", "p2.png" }) {
			out.putNextEntry(new ZipEntry(page));
			// Each page is a small PNG written straight into the zip entry.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		out.close();
		ActivityMain main = start();
		drawer(main, R.id.button2);
		main.onItemClick(main.fileLv, null, indexOf(main.fileList, cbz.getPath()), 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(PicGalleryShow.class.getName(), started.getComponent().getClassName());
		Activity gallery = Robolectric.buildActivity(PicGalleryShow.class, started).setup().get();
		idle();
		assertFalse(gallery.isFinishing());
		gallery.finish();
	}

	@Test
	public void autoImportShelvesReadableBooksOnly() throws Exception {
		final File good = write(new File(books, "good.txt"), "A book worth a place on the shelf.");
		write(new File(books, "broken.epub"), "not a zip at all");
		write(new File(books, "empty.txt"), "");
		// auto_import on with time 0 so the tab runs the import at once.
		app.getSharedPreferences("options1002", 0).edit().putBoolean("auto_import", true).putLong("auto_import_time", 0).commit();
		final ActivityMain main = start();
		drawer(main, R.id.button1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof PrefNewEBookList;
			}
		});
		// The list holds only the good file: the broken epub and the empty text file are left out
		// of it and out of the database.
		assertEquals(java.util.Arrays.asList(good.getPath()), PrefNewEBookList.bookFiles);
		assertNotNull(BookDb.getBook(good.getPath()));
		assertEquals(null, BookDb.getBook(new File(books, "broken.epub").getPath()));
		assertEquals(null, BookDb.getBook(new File(books, "empty.txt").getPath()));
	}

	@Test
	public void importedBookIsOnTheShelfAndCanBeRemoved() throws Exception {
		final File book = write(new File(books, "dune.txt"), "A desert planet and its spice.");
		final ActivityMain main = start();
		// Importing through the scan shows the new-books dialog, which is dismissed before opening
		// the shelf.
		main.scanForNewBooks(books.getPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof PrefNewEBookList;
			}
		});
		ShadowDialog.getLatestDialog().dismiss();
		drawer(main, R.id.button1);
		assertEquals(2, A.lastTab);

		int i = -1;
		// The last match wins; -1 means the book was not shelved.
		for (int j = 0; j < main.listShelfBooks.size(); j++)
			if (main.listShelfBooks.get(j).filename.equals(book.getPath())) i = j;
		assertTrue(i >= 0);

		// a long press selects the book; the bar's delete removes it after the confirmation
		main.show_select_state(true);
		main.getShellBooksAdapter().setChecked(i);
		assertNotNull(main.mmDelete);
		main.onOptionsItemSelected(main.mmDelete);
		clickPositive();
		// After confirming, the book is gone from the database and the shelf list, and selection
		// mode has ended.
		assertEquals(null, BookDb.getBook(book.getPath()));
		for (BookDb.BookInfo bi : main.listShelfBooks)
			assertFalse(bi.filename.equals(book.getPath()));
		assertFalse(main.isSelectedState);
	}

	@Test
	public void readBookIsInTheRecentList() throws Exception {
		File book = write(new File(books, "recent.txt"), "A book read a moment ago.");
		ActivityMain main = start();
		// The options saved in setUp make the recent tab the first one.
		assertEquals(0, A.lastTab);
		main.openFile(book.getPath());
		Intent started = shadowOf(main).getNextStartedActivity();
		// the reader opens the book, then is closed again
		Activity reader = Robolectric.buildActivity(ActivityTxt.class, started).setup().get();
		idle();
		reader.finish();
		// Delivers the reader's result to the main screen, which refreshes the recent list.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
		idle();

		ActivityMain.RecentListAdapter recent = (ActivityMain.RecentListAdapter) main.recentLv.getAdapter();
		assertTrue(recent.getList().contains(book.getPath()));
	}

	@Test
	public void noteShowsInTheAnnotationsTabAndCanBeDeleted() throws Exception {
		File book = write(new File(books, "noted.txt"), "A line worth a note.");
		// A single note for the book, so the annotations tab must list it with one entry.
		BookDb.insertNote(new BookDb.NoteInfo(-1, book.getPath(), 0, 0, 2, 4, 0xffffff00, System.currentTimeMillis(),
				"my note", "line", false, false, false));
		ActivityMain main = start();
		// Starts the statistics tab on its first page, where the annotated books are listed.
		A.lastStatisticsPage = 0;
		drawer(main, R.id.button4);
		assertEquals(4, A.lastTab);
		int i = main.annotBooks.indexOf(book.getPath());
		assertTrue(i >= 0);

		// the book's card opens its annotations
		((ActivityMain.StatisticsAllAnnotsAdapter) main.annotBookLv.getAdapter()).onBookClick.onClick(row(main, i));
		idle();
		assertEquals(1, main.annots.size());
		assertEquals("my note", main.annots.get(0).note.note);

		ActivityMain.StatisticsOneBookAnnotsAdapter notes = (ActivityMain.StatisticsOneBookAnnotsAdapter) main.annotsLv.getAdapter();
		// A long click selects the note and returns true, which makes the delete item available.
		assertTrue(notes.onBookLongClick.onLongClick(row(main, 0)));
		assertNotNull(main.mmDelete);
		main.onOptionsItemSelected(main.mmDelete);
		clickPositive();
		ArrayList<BookDb.NoteInfo> left = new ArrayList<BookDb.NoteInfo>(), highlights = new ArrayList<BookDb.NoteInfo>();
		BookDb.getNotesHighlights(book.getPath(), left, highlights);
		// Notes and highlights are both counted, so the note must be gone from each list.
		assertEquals(0, left.size() + highlights.size());
		assertEquals(0, main.annots.size());
	}

	@Test
	public void moveTakesAFileToAnotherFolder() throws Exception {
		final File from = new File(books, "from"), to = new File(books, "to");
		final File book = write(new File(from, "moved.txt"), "Travelling text.");
		final File moved = new File(to, "moved.txt");
		assertTrue(to.mkdirs());
		final ActivityMain main = start();
		drawer(main, R.id.button2);
		// Lists the source folder directly rather than clicking through to it.
		main.showFileList(from.getPath());

		// select the file, "move", go to the other folder and paste it there
		assertTrue(main.onItemLongClick(main.fileLv, null, indexOf(main.fileList, book.getPath()), 0));
		assertNotNull(main.mmItem2);
		main.onOptionsItemSelected(main.mmItem2);
		assertEquals(View.VISIBLE, main.pasteLay.getVisibility());
		main.showFileList(to.getPath());
		// The paste runs in the background, so the check waits until the file is in its new place,
		// gone from the old one and listed.
		main.onClick(main.pastB);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return moved.isFile() && !book.exists() && indexOf(main.fileList, moved.getPath()) >= 0;
			}
		});
		// After the paste, the last path is the target folder.
		assertEquals(to.getPath(), A.lastPath);
	}

	@Test
	public void dayNightSwitchChangesTheTheme() {
		ActivityMain main = start();
		// The starting theme is read first so the test checks a toggle whatever it was.
		boolean night = A.mainNightTheme;
		main.findViewById(R.id.dayLay).performClick();
		idle();
		assertEquals(!night, A.mainNightTheme);
		// The toolbar is grey in night theme and blue in day theme; the label offers the other
		// theme.
		int bar = main.getResources().getColor(A.mainNightTheme ? R.color.material_grey_800 : R.color.material_blue_600);
		assertEquals(bar, ((ColorDrawable) main.toolbar.getBackground()).getColor());
		assertEquals(main.getString(A.mainNightTheme ? R.string.day_theme : R.string.night_theme),
				((TextView) main.findViewById(R.id.dayTv)).getText().toString());
	}
}
