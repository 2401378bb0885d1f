/*
 * Tests the online store module against a StoreServer on a free local port, serving one book, b1,
 * from a temporary folder: chapter one is free and chapter two is locked. setUp points A's
 * context, options and book folder and MRManager.host at these before each test, and tearDown
 * stops the server. Store calls answer through callbacks, so await runs the Robolectric main
 * looper until a callback fills a one-slot box. The tests read chapters, save the store book to
 * the local shelf and open it again, and follow the redirect for a reader who is not signed in.
 */
package com.dalvorio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.CNpub;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.http.body.BaseRequest;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.BookContent;
import com.dalvorio.sdk.javabean.DetailBookInfo;
import com.dalvorio.sdk.widget.user.landing.LandingPageActivity;
import com.dalvorio.storeserver.StoreServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The online store module against the local StoreServer (stubs/), which serves a book from files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTest {
	/**
	 * Each test gets new books and store folders, so one test's shelf and store files never reach
	 * another test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private StoreServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		A.appContext = app;
		A.LoadOptions(app);
		// These are set after LoadOptions, so whatever the loaded options hold cannot replace the
		// temporary book folder or leave a book open.
		A.default_book_folder = tmp.newFolder("books").getAbsolutePath();
		A.ebook = null;

		File store = tmp.newFolder("store");
		File book = new File(store, "books/b1");
		book.mkdirs();
		T.saveFileText(book + "/book.json", "{\"bookId\":\"b1\",\"bookName\":\"Store Book\",\"author\":\"Ann Writer\","
				+ "\"brief\":\"A book from the store.\",\"size\":\"3000\",\"leastCharpterNo\":\"2\"}");
		// The server gives a chapter's text only when its lock is 2, so chapter one is readable
		// and chapter two, with lock 1, is refused.
		T.saveFileText(book + "/catalog.json", "[{\"chapterName\":\"Chapter One\",\"length\":1000,\"checked\":0,\"lock\":2,\"price\":0},"
				+ "{\"chapterName\":\"Chapter Two\",\"length\":2000,\"checked\":0,\"lock\":1,\"price\":5}]");
		T.saveFileText(book + "/1.txt", "It was a bright cold day.\nThe clocks were striking.");
		T.saveFileText(book + "/2.txt", "The second chapter.");
		// Port 0 lets the system pick a free port, and getUrl reports the one chosen, so
		// MRManager.host must be set only after this constructor.
		server = new StoreServer(store, 0);
		server.start();
		MRManager.host = server.getUrl();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the main looper until the callback left something in the box (10 s at most). */
	private static Object await(Object[] box) throws InterruptedException {
		// Each round first runs the queued main-looper tasks so that a callback waiting there can
		// fill the box, then sleeps 20 ms so the server can answer; a callback that stores null
		// would look like no answer at all.
		for (int i = 0; i < 500 && box[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (box[0] == null) Thread.sleep(20);
		}
		assertNotNull("no answer from the store", box[0]);
		return box[0];
	}

	private static <T> RequestCallBack<T> into(final Object[] box) {
		return new RequestCallBack<T>() {
			@Override
			public void onSuccess(T t) {
				// A failure stores a "failure: ..." string, so the caller's cast then throws
				// ClassCastException and the test fails instead of passing.
				box[0] = t;
			}

			@Override
			public void onFailure(String msg) {
				box[0] = "failure: " + msg;
			}
		};
	}

	@SuppressWarnings("unchecked")
	private BaseRequest<BookContent> content(int chapterId) throws InterruptedException {
		Object[] box = new Object[1];
		// The explicit type argument fixes T for into, because it cannot be inferred from the box
		// argument alone.
		MRManager.getInstance(app).getContent("b1", chapterId, "0", StoreTest.<BaseRequest<BookContent>>into(box));
		return (BaseRequest<BookContent>) await(box);
	}

	@Test
	public void chapterReadThroughMRManagerFromTheLocalServer() throws Exception {
		BaseRequest<BookContent> free = content(1);
		// 0 is the errorCode of every successful server answer.
		assertEquals(0, free.getErrorCode());
		assertEquals("It was a bright cold day.\nThe clocks were striking.", free.getData().getContent());

		// a locked chapter is not given to a reader who is not signed in
		BaseRequest<BookContent> locked = content(2);
		// The server gives ERROR_NEED_SIGNIN for a chapter that is not free only when the request
		// carries no userId; with a userId it would give ERROR_UNPAID.
		assertEquals(BaseRequest.ERROR_NEED_SIGNIN, locked.getErrorCode());
	}

	@Test
	public void storeBookSavedToTheLocalShelf() throws Exception {
		Object[] box = new Object[1];
		MRManager.getInstance(app).getBookDetail("b1", StoreTest.<DetailBookInfo>into(box));
		DetailBookInfo detail = (DetailBookInfo) await(box);
		assertEquals("Store Book", detail.getBookName());

		CN.saveToLocalShelf(detail, "");
		String folder = A.getCnSavedPath() + "/b1";
		String file = folder + "/b1.cnpub";
		assertEquals("2", T.getFileText(file));
		assertEquals("Ann Writer", T.getFileText(folder + "/.author"));
		BookDb.BookInfo bi = BookDb.getBook(file);
		assertNotNull(bi);
		assertEquals("Store Book", bi.book);
		assertEquals("Ann Writer", bi.author);

		// the catalogue arrives from the store after saveBook returned
		Object[] chapters = new Object[1];
		// The same polling as await, but here the wait ends when the .chapters file exists,
		// because nothing calls back when the catalogue has been written.
		for (int i = 0; i < 500 && chapters[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (T.isFile(folder + "/.chapters")) chapters[0] = T.getFileText(folder + "/.chapters");
			else Thread.sleep(20);
		}
		assertNotNull(chapters[0]);
		CNpub book = new CNpub(file);
		assertTrue(book.isInited());
		assertEquals("Store Book", book.getBookName());
		assertEquals("b1", book.online_id);
		assertEquals(2, book.getChapters().size());
		assertEquals("Chapter One", book.getChapters().get(0).name);
		// The locked flags follow the lock values in catalog.json: 2 for chapter one, 1 for
		// chapter two.
		assertFalse(book.getChapters().get(0).locked);
		assertTrue(book.getChapters().get(1).locked);

		// opened again from the shelf copy, in the reader
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(CN.openBookFromLocal(act, "b1"));
		// Robolectric only records the started intent and does not run ActivityTxt, so only the
		// target class and the bookFile extra are checked.
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ActivityTxt.class.getName(), next.getComponent().getClassName());
		assertEquals(file, next.getStringExtra("bookFile"));
	}

	@Test
	public void loggedOutLeadsToTheLandingScreen() {
		// A plain Activity is enough here, because the test only needs something that can start
		// activities; the intents are recorded, not run.
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		CN.goAccount(act);
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());

		CN.goCnShelf(act);
		next = shadowOf(act).getNextStartedActivity();
		assertEquals(LandingPageActivity.class.getName(), next.getComponent().getClassName());
	}
}
