package com.dalvorio.opds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.*;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.BookDownloadService;
import com.dalvorio.moonreaderpj.NetBookInfo;
import com.dalvorio.moonreaderpj.PrefDownloadCover;
import com.dalvorio.moonreaderpj.R;
import com.sun.net.httpserver.*;

import java.io.*;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.*;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The net library's jobs against the test's own OPDS server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetLibraryTest {
	private static final String LOGIN = "Basic " + java.util.Base64.getEncoder().encodeToString("reader:secret".getBytes());
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private HttpServer server;
	private String base;
	private byte[] bookBytes, coverPng;
	/** The Authorization header of each GET of the protected book (null: none sent). */
	private final List<String> logins = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		String books = tmp.newFolder("Books").getPath();
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books).putString("lastPath", books).putInt("lastTab", 0)
				.putBoolean("openLastFile", false).putInt("importFileSize", 0).commit();
		A.appContext = app;
		ActivityMain.selfPref = null;
		NetBookInfo.selfPref = null;
		BookDb.hasNewDownload = false;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("mimetype"));
		zip.write("application/epub+zip".getBytes("UTF-8"));
		zip.close();
		bookBytes = out.toByteArray();
		Bitmap bm = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xFF3050A0);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out = new ByteArrayOutputStream());
		coverPng = out.toByteArray();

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
		server.stop(0);
	}

	private static byte[] feed(String next, String entries) throws IOException {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\"><title>Test catalogue</title>"
				+ "<opensearch:totalResults>3</opensearch:totalResults><opensearch:itemsPerPage>2</opensearch:itemsPerPage>"
				+ "<link rel=\"search\" type=\"application/atom+xml\" href=\"/search?q={searchTerms}\"/>"
				+ (next == null ? "" : "<link rel=\"next\" type=\"application/atom+xml\" href=\"" + next + "\"/>")
				+ entries + "</feed>").getBytes("UTF-8");
	}

	private static String book(String title, String author, String href) {
		return "<entry><title>" + title + "</title><author><name>" + author + "</name></author><id>" + href + "</id>"
				+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/epub+zip\" href=\"" + href + "\"/></entry>";
	}

	/** /opds (2 pages), /gzip (page 1 gzipped), /search?q=, /books/*, /secure/dune.epub (Basic login), /cover.png. */
	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), query = String.valueOf(ex.getRequestURI().getQuery());
		boolean head = ex.getRequestMethod().equals("HEAD");
		byte[] body = new byte[0];
		int code = 200;
		if (path.equals("/opds") || path.equals("/gzip"))
			body = query.equals("page=2") ? feed(null, book("Emma", "Jane Austen", "/books/emma.epub"))
					: feed("/opds?page=2", "<entry><title>New books</title><link rel=\"subsection\""
							+ " type=\"application/atom+xml;profile=opds-catalog\" href=\"/opds/new\"/></entry>"
							+ book("Dune", "Frank Herbert", "/books/dune.epub"));
		else if (path.equals("/search"))
			body = feed(null, query.equals("q=dune") ? book("Dune", "Frank Herbert", "/books/dune.epub") : "");
		else if (path.startsWith("/books/"))
			body = bookBytes;
		else if (path.equals("/cover.png"))
			body = coverPng;
		else if (path.equals("/secure/dune.epub")) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (!head) logins.add(auth);
			body = bookBytes;
			if (!LOGIN.equals(auth)) {
				code = 401;
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"opds\"");
			}
		} else code = 404;
		if (path.equals("/gzip")) {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(gz);
			out.write(body);
			out.close();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			body = gz.toByteArray();
		}
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
		ex.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Runs the main looper until cond holds (downloads post their results there). */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 100 && !cond.call(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private static ActivityMain start() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle();
		return main;
	}

	/** A page fetched as the net tab fetches it (ActivityMain.doDownloadHandler). */
	private static MyHttpResponse fetch(String url, String userAgent) throws Exception {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return MyHttpResponse.createMyHttpResponse(new DefaultHttpClient(params).execute(new HttpGet(url)));
	}

	/** A catalogue page, parsed as the tab's downloadHandler parses it. */
	private static OpdsEntries open(OpdsSite site, String url) throws Exception {
		MyHttpResponse r = fetch(url, site.useragent);
		assertEquals(200, r.statusCode);
		return new OpdsEntries(r.html, site, null, site.useragent);
	}

	private static OpdsSite site(String mainUrl) {
		for (OpdsSite s : N.getLibraries())
			if (s.mainUrl.equals(mainUrl)) return s;
		return null;
	}

	/** The net tab's add-catalogue dialog, given the test server's address. */
	private OpdsSite addCatalogue(ActivityMain main) throws Exception {
		N.init(app, true);
		Method add = ActivityMain.class.getDeclaredMethod("addNewCatalog");
		add.setAccessible(true);
		add.invoke(main);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		final String url = base + "/opds";
		((EditText) d.findViewById(R.id.cat_url)).setText(url);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() { public Boolean call() { return site(url) != null; } });
		return site(url);
	}

	/** The book's page opened from a catalogue entry and its download button pressed: the service's job. */
	private static Intent download(ActivityMain main, OpdsSite site, OpdsEntry entry) {
		main.lastLibrary = site;
		N.lastBookEntry = entry;
		NetBookInfo.copyThumbnail(null, false);
		NetBookInfo page = Robolectric.buildActivity(NetBookInfo.class).setup().get();
		idle();
		assertFalse(page.readB.isEnabled());
		page.downloadB.performClick();
		Intent job = shadowOf(page).getNextStartedService();
		assertEquals(BookDownloadService.class.getName(), job.getComponent().getClassName());
		return job;
	}

	private static void runService(Intent job) {
		Robolectric.buildService(BookDownloadService.class, job).create().startCommand(0, 1);
	}

	@Test
	public void httpResponseReadsPlainAndGzipPagesAndLeavesA401Empty() throws Exception {
		MyHttpResponse r = fetch(base + "/gzip", N.USER_AGENT);
		assertEquals(200, r.statusCode);
		assertNull(r.errorMsg);
		assertTrue(r.html.contains("<title>Test catalogue</title>"));
		r = fetch(base + "/secure/dune.epub", N.USER_AGENT);
		assertEquals(401, r.statusCode);
		assertNull(r.html);
	}

	@Test
	public void catalogueIsAddedOpenedPagedAndSearched() throws Exception {
		OpdsSite site = addCatalogue(start());
		assertEquals("Test catalogue", site.title);
		assertEquals(base + "/search?q={searchTerms}", site.searchUrl);

		OpdsEntries page = open(site, site.mainUrl);
		assertEquals(2, page.entries.size());
		assertEquals(2, page.entries.get(0).itemType());
		assertEquals(base + "/opds/new", page.entries.get(0).linkHref);
		OpdsEntry dune = page.entries.get(1);
		assertEquals(0, dune.itemType());
		assertEquals("Frank Herbert", dune.author);
		assertEquals(base + "/books/dune.epub", dune.getSelectedUrl());
		assertEquals(base + "/opds?page=2", page.nextUrl);
		assertEquals(3, page.totalResults);
		assertEquals(2, page.itemsPerPage);

		OpdsEntries next = open(site, page.nextUrl);
		assertEquals("Emma", next.entries.get(0).title);
		assertNull(next.nextUrl);

		OpdsEntries found = open(site, site.searchUrl.replace("{searchTerms}", Uri.encode("dune")));
		assertEquals(1, found.entries.size());
		assertEquals("Dune", found.entries.get(0).title);
	}

	@Test
	public void bookIsDownloadedIntoTheDownloadFolderAndOntoTheShelf() throws Exception {
		ActivityMain main = start();
		OpdsSite site = addCatalogue(main);
		Intent job = download(main, site, open(site, site.mainUrl).entries.get(1));
		final String saveName = job.getStringExtra("saveName");
		assertEquals(A.download_saved_path + "/Dune - Frank Herbert.epub", saveName);
		runService(job);
		waitFor(new Callable<Boolean>() { public Boolean call() { return BookDb.getBook(saveName) != null; } });
		assertArrayEquals(bookBytes, Files.readAllBytes(new File(saveName).toPath()));
		assertFalse(new File(saveName + ".mr").exists());
		// the service's broadcast reaches the book's page, which can open the book now
		waitFor(new Callable<Boolean>() { public Boolean call() { return NetBookInfo.selfPref.readB.isEnabled(); } });
		assertTrue(BookDb.hasNewDownload);
	}

	@Test
	public void unauthorizedDownloadAsksForTheLoginAndRetriesWithIt() throws Exception {
		ActivityMain main = start();
		OpdsSite site = addCatalogue(main);
		OpdsEntry entry = new OpdsEntry();
		entry.title = "Dune";
		entry.author = "Frank Herbert";
		entry.urls.add(new OpdsEntry.BookUrl("epub", base + "/secure/dune.epub"));
		Intent job = download(main, site, entry);
		final String saveName = job.getStringExtra("saveName");
		runService(job);
		// 401 -> the service's broadcast -> ActivityMain.receiveHandler message 10: the login dialog
		waitFor(new Callable<Boolean>() { public Boolean call() {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.iUserEdit) != null;
		} });
		assertNull(logins.get(0));
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.iUserEdit)).setText("reader");
		((EditText) login.findViewById(R.id.iPassEdit)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent retry = shadowOf(main).getNextStartedService();
		assertEquals("reader", retry.getStringExtra("username"));
		assertEquals(saveName, retry.getStringExtra("saveName"));
		runService(retry);
		waitFor(new Callable<Boolean>() { public Boolean call() { return T.isFile(saveName); } });
		assertEquals(LOGIN, logins.get(logins.size() - 1));
		assertArrayEquals(bookBytes, Files.readAllBytes(new File(saveName).toPath()));
	}

	@Test
	public void coverSearchResultIsSavedAsTheBookCover() throws Exception {
		ActivityMain main = start();
		File story = new File(A.default_book_folder, "story.txt");
		assertTrue(T.saveFileText(story.getPath(), "A short story."));
		BookDb.BookInfo bi = BookDb.createBookInfoFromFile("", story.getPath(), true);
		Method cover = ActivityMain.class.getDeclaredMethod("download_cover", String.class, BookDb.BookInfo.class);
		cover.setAccessible(true);
		cover.invoke(main, story.getPath(), bi);
		idle();
		final PrefDownloadCover dlg = (PrefDownloadCover) ShadowDialog.getLatestDialog();
		WebView web = (WebView) dlg.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("story"));
		// a long press on an image of the results page: one of the test server
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/cover.png"));
		dlg.onCreateContextMenu(null, web, null);
		waitFor(new Callable<Boolean>() { public Boolean call() {
			return ((ImageView) dlg.findViewById(R.id.imageView1)).getDrawable() != null;
		} });
		dlg.findViewById(R.id.okB).performClick();
		idle();
		String saved = A.download_cache_path + "/story.txt_3.png";
		assertEquals(saved, A.getShelfCoverFile(story.getPath()));
		byte[] png = Files.readAllBytes(new File(saved).toPath());
		Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertNotNull(bm);
		assertEquals(40, bm.getWidth());
	}
}
