package com.dalvorio.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules jobs rest on: history, favourite folders, file and book types. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AHistoryAndTypesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Shared prefs go to a fresh temp folder, and the static caches are cleared, so each test
		// starts with nothing saved and nothing loaded.
		A.appContext = RuntimeEnvironment.getApplication();
		A.xml_files_folder = tmp.newFolder("shared_prefs").getAbsolutePath();
		A.history = null;
		A.favFolders = null;
		A.ebook = null;
	}

	// ---------------------------------------------------------------- history

	@Test
	public void historyIsNewestFirstWithoutRepeatsAndKeptAfterAReload() {
		A.addHistory("/b/one.epub");
		A.addHistory("/b/two.txt");
		// Adding a path that is already present moves it to the front instead of adding a second
		// copy.
		A.addHistory("/b/one.epub");
		assertEquals(Arrays.asList("/b/one.epub", "/b/two.txt"), A.getHistory());
		assertEquals(1, A.getHistoryId("/b/two.txt"));
		assertEquals(-1, A.getHistoryId("/b/none.pdf"));

		A.deleteHistory("/b/one.epub");
		// getHistory hands back the live list, so this add is written out by saveHistory.
		A.getHistory().add("/b/three.fb2");
		A.saveHistory();
		A.history = null; // as after a restart: read back from history.txt
		assertEquals(Arrays.asList("/b/two.txt", "/b/three.fb2"), A.getHistory());
	}

	// ---------------------------------------------------------------- favourite folders

	@Test
	public void favouriteFoldersAddedOnceDeletedAndKeptAfterAReload() {
		A.default_book_folder = tmp.getRoot() + "/Books";
		A.addFavFolder("/sdcard/Books");
		A.addFavFolder(A.DROPBOX_TAG + "/Apps");
		// A folder already in the list is not added again.
		A.addFavFolder("/sdcard/Books");
		// after the fixed two: the storage root and the books folder
		assertEquals(Arrays.asList("/sdcard", A.default_book_folder, "/sdcard/Books", A.DROPBOX_TAG + "/Apps"), A.getFavFolders());

		A.deleteFavFolder("/sdcard/Books");
		// Clearing the cache makes getFavFolders read back what deleteFavFolder saved.
		A.favFolders = null;
		assertEquals(Arrays.asList("/sdcard", A.default_book_folder, A.DROPBOX_TAG + "/Apps"), A.getFavFolders());
	}

	// ---------------------------------------------------------------- file and book types

	@Test
	public void fileTypeOfEachFormat() {
		String[] files = { "a.txt", "A.TXT", "a.htm", "a.html", "a.epub", "a.umd", "a.fb2", "a.fb2.zip", "a.chm", "a.pdf",
				"a.mobi", "a.azw", "a.azw3", "a.prc", "a.cbz", "a.cbr", "a.zip", "a.jpg", "a.cnpub" };
		// Each type matches the file at the same index. Case does not matter ("A.TXT" gives 0),
		// and .zip, .jpg and .cnpub all give 12.
		int[] types = { 0, 0, 1, 1, 2, 4, 5, 5, 6, 7, 8, 8, 8, 8, 10, 11, 12, 12, 12 };
		for (int i = 0; i < files.length; i++)
			assertEquals(files[i], types[i], A.getFileType("/books/" + files[i]));
		// For a path with "?", the name after it (an entry inside the zip) sets the type.
		assertEquals(2, A.getFileType("/books/set.zip?inner/b.epub"));
		A.lastFile = "/books/open.mobi";
		// With no argument, the type comes from A.lastFile.
		assertEquals(8, A.getFileType());
	}

	@Test
	public void bookTypeOfEachFormat() {
		String[] files = { "a.txt", "a.html", "a.pdf", "a.epub", "a.umd", "a.fb2", "a.fb2.zip", "a.chm", "a.mobi", "a.azw3",
				"a.cnpub", "a.log" };
		// Every format that opens as a book gets 100, while txt, html and pdf keep their own
		// codes. An unknown extension falls back to 0.
		int[] types = { 0, 1, 7, 100, 100, 100, 100, 100, 100, 100, 100, 0 };
		for (int i = 0; i < files.length; i++)
			assertEquals(files[i], types[i], A.getBookType("/books/" + files[i]));
		A.lastFile = "/books/open.pdf";
		assertEquals(7, A.getBookType());
		assertTrue(A.isSupportedFile("/books/a.cbz"));
		assertTrue(A.isSupportedFile("/books/a.cnpub"));
		assertFalse(A.isSupportedFile("/books/a.jpg"));
	}
}
