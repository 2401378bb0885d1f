package com.dalvorio.opds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.*;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** The net library's jobs, each from the main screen's tab, against the test's own OPDS server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetLibraryTest {
	/**
	 * The Basic Authorization value for the one user and password the server accepts; the login
	 * dialog is later filled with the same pair.
	 */
	private static final String LOGIN = "Basic " + java.util.Base64.getEncoder().encodeToString("reader:secret".getBytes());
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private HttpServer server;
	private String base;
	private byte[] bookBytes, coverPng;
	/** The Authorization header of each GET of a protected book (null: none sent). */
	private final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<ActivityMain> controller;
	private ActivityMain main;
	private ListView netLv;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Grants storage access so the app can use the book folders without a permission prompt.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		String books = tmp.newFolder("Books").getPath();
		// The options file is preset with the current versionCode, the temporary Books folder as
		// both default and last path, tab 0 and no reopening of the last file. commit() writes it
		// before ActivityMain reads it.
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books).putString("lastPath", books).putInt("lastTab", 0)
				.putBoolean("openLastFile", false).putInt("importFileSize", 0).commit();
		// statics live on between tests of one sandbox: this test's catalogues only
		A.appContext = app;
		A.xml_files_folder = app.getApplicationInfo().dataDir + "/shared_prefs";
		N.init(app, true);
		ActivityMain.selfPref = null;
		NetBookInfo.selfPref = null;
		BookDb.hasNewDownload = false;
		// bookBytes is a zip with just a mimetype entry: the bytes every book download must
		// reproduce exactly.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("mimetype"));
		zip.write("application/epub+zip".getBytes("UTF-8"));
		zip.close();
		bookBytes = out.toByteArray();
		Bitmap bm = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3050A0);
		// A 40 by 60 PNG, so the saved cover can be recognised later by its width of 40.
		bm.compress(Bitmap.CompressFormat.PNG, 100, out = new ByteArrayOutputStream());
		coverPng = out.toByteArray();
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Stops at once (a delay of 0) so the port is released for the next test.
		server.stop(0);
	}

	/**
	 * totalResults 3 with itemsPerPage 2 gives 2 pages, which the tab shows as "/2 (3)". The
	 * search link is relative; next is added only when given.
	 */
	private static byte[] feed(String next, String entries) throws IOException {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\"><title>Test catalogue</title>"
				+ "<opensearch:totalResults>3</opensearch:totalResults><opensearch:itemsPerPage>2</opensearch:itemsPerPage>"
				+ "<link rel=\"search\" type=\"application/atom+xml\" href=\"/search?q={searchTerms}\"/>"
				+ (next == null ? "" : "<link rel=\"next\" type=\"application/atom+xml\" href=\"" + next + "\"/>")
				+ entries + "</feed>").getBytes("UTF-8");
	}

	/**
	 * One acquisition link of type EPUB; the href doubles as the entry's id.
	 */
	private static String book(String title, String author, String href) {
		return "<entry><title>" + title + "</title><author><name>" + author + "</name></author><id>" + href + "</id>"
				+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"" + href + "\"/></entry>";
	}

	/** /opds (2 pages), /gzip (page 1 gzipped), /search?q=, /books/*, /secure/* (Basic login), /cover.png. */
	private void serve(HttpExchange ex) throws IOException {
		// String.valueOf gives "null" for a missing query, so the equals tests below never meet a
		// null.
		String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
		boolean head = ex.getRequestMethod().equals("HEAD");
		byte[] body = new byte[0];
		int code = 200;
		// Page 1 holds a subsection and Dune and links to page 2; page 2 holds only Emma, whose
		// book is protected.
		if (path.equals("/opds") || path.equals("/gzip"))
			body = query.equals("page=2") ? feed(null, book("Emma", "Jane Austen", "/secure/emma.epub"))
					: feed("/opds?page=2", "<entry><title>New books</title><link rel=\"subsection\""
							+ " type=\"application/atom+xml;profile=opds-catalog\" href=\"/opds/new\"/></entry>"
							+ book("Dune", "Frank Herbert", "/books/dune.epub"));
		else if (path.equals("/search"))
			body = feed(null, query.equals("q=dune") ? book("Dune", "Frank Herbert", "/books/dune.epub") : "");
		else if (path.startsWith("/books/"))
			body = bookBytes;
		else if (path.equals("/cover.png"))
			body = coverPng;
		else if (path.startsWith("/secure/")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// HEAD requests are left out, so the list records only the requests that fetch the
			// book.
			if (!head) logins.add(auth);
			body = bookBytes;
			// Without the exact credentials the book body is still sent, but with status 401 and a
			// Basic challenge.
			if (!LOGIN.equals(auth)) {
				code = 401;
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"opds\"");
			}
		} else code = 404;
		// Only /gzip is compressed, after its body is chosen, and marked with Content-Encoding so
		// the client has to inflate it.
		if (path.equals("/gzip")) {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(gz);
			out.write(body);
			out.close();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			body = gz.toByteArray();
		}
		// For HEAD a length of -1 sends headers only; otherwise the body's length is declared and
		// the body is written.
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
		ex.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main looper until cond holds (downloads post their results there). */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// At most 100 rounds of one simulated second on the looper and 50 ms of real time. The
		// final assert fails the test if cond never holds.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private void start() {
		main = (controller = Robolectric.buildActivity(ActivityMain.class).setup()).get();
		idle();
	}

	/** The app started and its net library tab opened from the drawer. */
	private void openTab() {
		start();
		// The drawer's third button switches to the net library tab, which A records as tab 1.
		click(main.findViewById(R.id.button3));
		assertEquals(1, A.lastTab);
		netLv = (ListView) main.findViewById(R.id.netLv);
	}

	private static void click(View v) {
		v.performClick();
		idle();
	}

	/** A tap on row i of the tab's list. */
	private void tap(int i) {
		// The row's view is built from the adapter and passed with its position, as a real tap
		// would deliver it.
		netLv.performItemClick(netLv.getAdapter().getView(i, null, netLv), i, i);
		idle();
	}

	/** Waits until the tab's list shows these titles. */
	private void waitForList(final String... titles) throws Exception {
		waitFor(new Callable<Boolean>() { public Boolean call() {
			List<String> shown = new ArrayList<String>();
			// Compares the siteName text of every row, in order, with the expected titles.
			for (int i = 0; i < netLv.getAdapter().getCount(); i++)
				shown.add(((TextView) netLv.getAdapter().getView(i, null, netLv).findViewById(R.id.siteName)).getText().toString());
			return shown.equals(Arrays.asList(titles));
		} });
	}

	/** The catalogues the app ships (a first start lists them), then more, then the row that adds one. */
	private String[] catalogues(String... more) {
		// Four shipped catalogues come first, so with nothing added the add row is at index 4, and
		// after one is added the new catalogue is at index 4.
		List<String> titles = new ArrayList<String>(Arrays.asList("Project Gutenberg", "Feedbooks", "ManyBooks", "Smashwords"));
		titles.addAll(Arrays.asList(more));
		titles.add(app.getString(R.string.add_catalog));
		return titles.toArray(new String[0]);
	}

	/** The test server's catalogue added with the list's last row, then opened: its first page. */
	private void addAndOpenCatalogue() throws Exception {
		waitForList(catalogues());
		// Row 4 is the add-catalogue row here; the dialog takes the feed's URL.
		tap(4);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.cat_url)).setText(base + "/opds");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForList(catalogues("Test catalogue"));
		// Row 4 is now the added catalogue, shown under the feed's title; opening it lists page 1.
		tap(4);
		waitForList("New books", "Dune");
	}

	/** The book of row i opened on its page, and its download button pressed: the service's job. */
	private Intent download(int i) {
		tap(i);
		Intent page = shadowOf(main).getNextStartedActivity();
		// Tapping a book row starts NetBookInfo. Robolectric only records that Intent, so the page
		// is built from it by hand.
		assertEquals(NetBookInfo.class.getName(), page.getComponent().getClassName());
		NetBookInfo info = Robolectric.buildActivity(NetBookInfo.class, page).setup().get();
		idle();
		// Read stays disabled until the book is on disk.
		assertFalse(info.readB.isEnabled());
		info.downloadB.performClick();
		Intent job = shadowOf(info).getNextStartedService();
		assertEquals(BookDownloadService.class.getName(), job.getComponent().getClassName());
		// The started service is likewise only recorded; creating it and calling startCommand runs
		// the download job.
		Robolectric.buildService(BookDownloadService.class, job).create().startCommand(0, 1);
		return job;
	}

	@Test
	public void httpResponseReadsPlainAndGzipPagesAndLeavesA401Empty() throws Exception {
		// A bare HTTP client fetch, so MyHttpResponse alone has to inflate the gzipped body.
		MyHttpResponse r = MyHttpResponse.createMyHttpResponse(new DefaultHttpClient().execute(new HttpGet(base + "/gzip")));
		assertEquals(200, r.statusCode);
		assertNull(r.errorMsg);
		assertTrue(r.html.contains("<title>Test catalogue</title>"));
		r = MyHttpResponse.createMyHttpResponse(new DefaultHttpClient().execute(new HttpGet(base + "/secure/dune.epub")));
		assertEquals(401, r.statusCode);
		// For a 401 no page text is kept, even though the server sent a body.
		assertNull(r.html);
	}

	@Test
	public void catalogueIsAddedOpenedPagedAndSearched() throws Exception {
		openTab();
		addAndOpenCatalogue();
		// The feed's relative search link is stored with the server's address in front.
		assertEquals(base + "/search?q={searchTerms}", main.lastLibrary.searchUrl);
		assertEquals(View.VISIBLE, main.findViewById(R.id.netBar).getVisibility());
		assertEquals("1", ((TextView) main.findViewById(R.id.pageEt)).getText().toString());
		// Page 1 of 2 pages, 3 results in total, from the feed's totalResults and itemsPerPage.
		assertEquals("/2 (3)", ((TextView) main.findViewById(R.id.pageTv)).getText().toString());

		click(main.findViewById(R.id.nextB));
		waitForList("Emma");
		MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mmSearch);
		assertTrue(search.isVisible());
		((SearchView) MenuItemCompat.getActionView(search)).setQuery("dune", true);
		waitForList("Dune");
		// back: the catalogue's page again
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			main.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		waitForList("Emma");
	}

	@Test
	public void bookIsDownloadedIntoTheDownloadFolderAndOntoTheShelf() throws Exception {
		openTab();
		// The tab is left for another and then chosen again before the catalogue is added.
		click(main.findViewById(R.id.button1));
		click(main.findViewById(R.id.button3));
		addAndOpenCatalogue();
		// Row 1 of page 1 is Dune; the service Intent names the file it will write.
		final String saveName = download(1).getStringExtra("saveName");
		// The file name is "title - author" with the book's extension, inside the download folder.
		assertEquals(A.download_saved_path + "/Dune - Frank Herbert.epub", saveName);
		// The job runs on its own thread; the book's entry in BookDb shows that it finished.
		waitFor(new Callable<Boolean>() { public Boolean call() { return BookDb.getBook(saveName) != null; } });
		assertArrayEquals(bookBytes, Files.readAllBytes(new File(saveName).toPath()));
		// No ".mr" file is left beside the downloaded book.
		assertFalse(new File(saveName + ".mr").exists());
		// the service's broadcast reaches the book's page, which can open the book now
		waitFor(new Callable<Boolean>() { public Boolean call() { return NetBookInfo.selfPref.readB.isEnabled(); } });
		// back on the main screen the shelf shows it
		controller.pause().resume();
		idle();
		assertFalse(BookDb.hasNewDownload);
		assertEquals(saveName, main.listShelfBooks.get(0).filename);
		// the book's page opened again with no main screen (its process restarted) shows
		ActivityMain.selfPref = null;
		NetBookInfo page = Robolectric.buildActivity(NetBookInfo.class).setup().get();
		assertEquals(app.getString(R.string.netlibrary), ((TextView) page.findViewById(R.id.titleB)).getText().toString());
	}

	@Test
	public void unauthorizedDownloadAsksForTheLoginAndRetriesWithIt() throws Exception {
		openTab();
		addAndOpenCatalogue();
		click(main.findViewById(R.id.nextB));
		waitForList("Emma");
		// Emma's link is under /secure/, so this first try gets a 401.
		final String saveName = download(0).getStringExtra("saveName");
		// 401 -> the service's broadcast -> ActivityMain.receiveHandler message 10: the login dialog
		waitFor(new Callable<Boolean>() { public Boolean call() {
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.iUserEdit) != null;
		} });
		// The first recorded GET carried no Authorization header.
		assertNull(logins.get(0));
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.iUserEdit)).setText("reader");
		((EditText) login.findViewById(R.id.iPassEdit)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the login makes the main screen start the download again, with the user name
		// and the same file name.
		Intent retry = shadowOf(main).getNextStartedService();
		assertEquals("reader", retry.getStringExtra("username"));
		assertEquals(saveName, retry.getStringExtra("saveName"));
		Robolectric.buildService(BookDownloadService.class, retry).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() { public Boolean call() { return T.isFile(saveName); } });
		// The last GET, the retry, carried exactly the expected header.
		assertEquals(LOGIN, logins.get(logins.size() - 1));
		assertArrayEquals(bookBytes, Files.readAllBytes(new File(saveName).toPath()));
	}

	@Test
	public void coverSearchResultIsSavedAsTheBookCover() throws Exception {
		start();
		File story = new File(A.default_book_folder, "story.txt");
		assertTrue(T.saveFileText(story.getPath(), "A short story."));
		// Adding the file to the history makes it the first row of the recent list on tab 0.
		A.addHistory(story.getPath());
		click(main.findViewById(R.id.button0));
		// the recent book's menu: "download cover", the last item but one
		ListView recent = (ListView) main.findViewById(R.id.recentLv);
		// The row's overflow button carries the book's path as its tag, which tells the menu which
		// book it is for.
		View overflow = recent.getAdapter().getView(0, null, recent).findViewById(R.id.overflow1);
		assertEquals(story.getPath(), overflow.getTag());
		click(overflow);
		// The popup menu is the most recently added window. The focused view inside it is its
		// ListView.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		ListView menu = (ListView) windows.get(windows.size() - 1).findFocus();
		// The item before the last is the cover download; its position is counted from the end of
		// the menu.
		menu.performItemClick(null, menu.getCount() - 2, 0);
		idle();
		final PrefDownloadCover dlg = (PrefDownloadCover) ShadowDialog.getLatestDialog();
		WebView web = (WebView) dlg.findViewById(R.id.webView);
		// The web search page it loads must mention the book's name.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("story"));
		// a long press on an image of the results page: one of the test server
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/cover.png"));
		// Calling the context-menu handler directly starts the image download; the preview is
		// filled once it arrives.
		dlg.onCreateContextMenu(null, web, null);
		waitFor(new Callable<Boolean>() { public Boolean call() {
			return ((ImageView) dlg.findViewById(R.id.imageView1)).getDrawable() != null;
		} });
		dlg.findViewById(R.id.okB).performClick();
		idle();
		// The saved cover name is the book's file name followed by "_3.png", in the download
		// cache, and it becomes the shelf cover.
		String saved = A.download_cache_path + "/story.txt_3.png";
		assertEquals(saved, A.getShelfCoverFile(story.getPath()));
		byte[] png = Files.readAllBytes(new File(saved).toPath());
		Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertNotNull(bm);
		// Width 40 shows that the saved file is the PNG the server sent.
		assertEquals(40, bm.getWidth());
	}
}
