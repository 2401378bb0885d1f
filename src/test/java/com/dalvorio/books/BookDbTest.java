package com.dalvorio.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookDbTest {
	@Before
	public void setUp() {
		A.appContext = RuntimeEnvironment.getApplication();
		// The order asserted for favourites and tags below is checked with sort mode 0.
		A.shelf_sort_by = 0;
	}

	/**
	 * Only title, file, category and favorite change between books. Every other field is fixed or
	 * empty.
	 */
	private static BookDb.BookInfo book(String title, String file, String category, String favorite) {
		return new BookDb.BookInfo(title, file, "Author", "", category, "", "", "1000", favorite, "", "", "", "", "");
	}

	@Test
	public void statisticsAddedUp() {
		// The two-argument form gives null for a book with no statistics. The one-argument form
		// gives an empty record with usedTime 0.
		assertNull(BookDb.getSavedStatistics("/b/x.txt", false));
		assertEquals(0, BookDb.getSavedStatistics("/b/x.txt").usedTime);

		BookDb.addStatistics("/b/x.txt", 60000, 300);
		// addStatistics returns the running totals: 60000 + 30000 = 90000 used time and 300 + 100
		// = 400 words.
		BookDb.ReadStatistics r = BookDb.addStatistics("/b/x.txt", 30000, 100);
		assertEquals(90000, r.usedTime);
		r = BookDb.getSavedStatistics("/b/x.txt", false);
		assertEquals(400, r.readWords);
		// one line per reading day, each ending with "\n"
		assertTrue(r.dates.endsWith("\n"));
		assertEquals(1, r.dates.split("\n").length);

		BookDb.deleteStatistics("/b/x.txt");
		assertNull(BookDb.getSavedStatistics("/b/x.txt", false));
	}

	@Test
	public void collectionsAndFavouritesFiltered() {
		// Categories are separated by newlines. "<Saga>" and "#2#" mark a series and its number,
		// and createSerialText turns them into "Saga #2".
		BookDb.insertBook(book("B1", "/b/1.epub", "Fantasy\n<Saga>\n#2#\n", "default_fav"));
		BookDb.insertBook(book("B2", "/b/2.epub", "Fantasy\nHistory\n", ""));
		// the default favourites alone make no collection list
		assertEquals(0, BookDb.getDistinctValues("favorite", false).size());
		assertEquals(1, BookDb.getBooks("favorite", "default_fav", null, false).size());

		BookDb.insertBook(book("B3", "/c/3.epub", "", "Sci"));
		ArrayList<BookDb.BookCollection> favs = BookDb.getDistinctValues("favorite", false);
		assertEquals(2, favs.size());
		assertEquals(BookDb.getFavName("default_fav"), favs.get(0).fieldValue);
		assertEquals("B1", BookDb.getBooks("favorite", favs.get(0).fieldValue, null, false).get(0).book);
		assertEquals("B3", BookDb.getBooks("favorite", "Sci", null, false).get(0).book);

		ArrayList<BookDb.BookCollection> tags = BookDb.getDistinctValues("category", true);
		// The three tags are "<Saga>", "Fantasy" and "History". "#2#" does not count as a tag.
		assertEquals(3, tags.size());
		assertEquals("<Saga>", tags.get(0).fieldValue);
		assertEquals(2, BookDb.getBooks("category", "Fantasy", null, true).size());
		// Matching is done on whole values, so a prefix finds nothing.
		assertEquals(0, BookDb.getBooks("category", "Fant", null, true).size());
		assertEquals("Saga #2", BookDb.createSerialText(BookDb.getBook("/b/1.epub")));

		// An encoded collection must decode back to the same field, value and multiType flag. An
		// empty string decodes to null.
		BookDb.BookCollection bc = BookDb.decodeCollection(BookDb.encodeCollection(tags.get(1)));
		assertEquals("category", bc.fieldName);
		assertEquals("Fantasy", bc.fieldValue);
		assertTrue(bc.multiType);
		assertNull(BookDb.decodeCollection(""));

		// The two folders are /b and /c.
		assertEquals(2, BookDb.getFolderValues().size());
		assertEquals(2, BookDb.getFolderBooks("/b").size());
		assertFalse(BookDb.getAllBooks().isEmpty());
		assertNotNull(BookDb.getDb());
	}
}
