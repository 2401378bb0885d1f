/*
 * Runs the parts Android starts from outside the app's own screens under Robolectric: the
 * recent-books widget list, the open-book broadcast, the book content provider and the crash
 * handler with its tip screen. Each test builds its input in a temporary folder and starts the
 * component the way the system would. It then follows control into the main screen and reader
 * through the shadow's record of started activities. `readerStartedBy` drives a main-screen start
 * to the reader intent it produces. `fillInIntent` digs the per-row click intent out of a
 * RemoteViews by reflection, because RemoteViews has no public getter for it.
 */
package com.dalvorio.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.Epub;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.BookViewProvider;
import com.dalvorio.moonreaderpj.CrashTipActivity;
import com.dalvorio.moonreaderpj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The parts Android starts from outside the app's screens: widget, receiver, provider, crash handler. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryPointsTest {
	/**
	 * Holds the books, the epub, the book cache and the crash test's files; JUnit deletes it after
	 * each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage permissions let the main screen read the temporary Books folder without asking
		// first.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A null active network means no connection, so start-up work that checks connectivity
		// skips its server calls.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// a user who has run this version and starts on the recent tab
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		String books = tmp.newFolder("Books").getPath();
		// Saved options that skip first-run handling: the current versionCode, the test's Books
		// folder, recent tab 0 and no reopening of the last file.
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books).putInt("lastTab", 0).putBoolean("openLastFile", false).commit();
		// These static fields outlive a single test in the sandbox, so each one is reset here
		// before every test.
		A.appContext = app;
		A.xml_files_folder = app.getApplicationInfo().dataDir + "/shared_prefs";
		A.forceRebootToTxt = false;
		ActivityMain.selfPref = ActivityMain.preShelfPref = null;
		ActivityMain.forceToRestar = false;
		ActivityTxt.selfPref = null;
	}

	/**
	 * Drops the epub opened by the provider test so no later test sees it.
	 */
	@After public void closeBook() { A.ebook = null; }

	private static void idle() {
		// Advances the main looper one second of fake time so that posted work and delayed starts
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private File book(String name) throws Exception {
		File f = tmp.newFile(name);
		T.saveFileText(f.getPath(), "A story in " + name + ".");
		return f;
	}

	/** The next started activity of class c, passing over others. */
	private Intent next(Class<?> c) {
		// Each pass pops one started activity from the shadow's queue. Intents for other classes
		// are consumed and lost, and null is returned once the queue is empty.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) return i;
		return null;
	}

	/** Starts the main screen with the intent; the book it then opens in the reader. */
	private String readerStartedBy(Intent i) {
		// setup() runs create, start and resume, so the main screen handles the intent exactly as
		// on a real launch.
		Robolectric.buildActivity(ActivityMain.class, i).setup();
		idle();
		Intent reader = next(ActivityTxt.class);
		return reader == null ? null : reader.getStringExtra("bookFile");
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredField only finds fields declared on c itself, so the caller passes the class
		// that declares the field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The intent a row's setOnClickFillInIntent keeps (the launcher merges it into the list's template). */
	private static Intent fillInIntent(RemoteViews rv) throws Exception {
		// Searches the RemoteViews' private action list for the click-response action. A row that
		// has no click set returns null.
		for (Object action : (List<?>) field(rv, RemoteViews.class, "mActions"))
			if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
				Object response = field(action, action.getClass(), "mResponse");
				return (Intent) field(response, response.getClass(), "mFillIntent");
			}
		return null;
	}

	private static String text(View v) {
		// A TextView gives its text. A ViewGroup gives its children's text, each followed by '\n',
		// so a layout with "a" and "b" yields "a\nb\n". Any other view gives "".
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append('\n');
		return sb.toString();
	}

	@Test
	public void widgetListsTheRecentBooksAndATapOpensOneInTheReader() throws Exception {
		File dune = book("dune.txt"), emma = book("emma.txt");
		// The history is static and is cleared so that only the two books added here are listed.
		A.getHistory().clear();
		// Emma is added first and Dune second. The asserts below expect Dune in row 0, so the
		// later entry comes first.
		for (File f : new File[] { emma, dune }) {
			// The title is uppercased so the asserted row name comes from the stored book info,
			// not from the file name.
			String title = T.getOnlyFilename(f.getPath()).toUpperCase();
			BookDb.insertBook(new BookDb.BookInfo(title, f.getPath(), "", "", "", "", "", "1", "", "", "", "", "", ""));
			A.addHistory(f.getPath());
		}
		// the launcher binds the list while the app is not running
		A.appContext = null;
		A.default_book_folder = null;
		// Any widget id works; 7 is only passed in the extra.
		Intent bind = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, bind).create().get()
				.onGetViewFactory(bind);
		factory.onCreate();
		// The factory loads its rows in onDataSetChanged, so getCount must be read after that
		// call.
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		RemoteViews row = factory.getViewAt(0);
		assertEquals("DUNE", ((TextView) row.apply(app, new FrameLayout(app)).findViewById(R.id.name)).getText().toString());
		assertEquals("EMMA", ((TextView) factory.getViewAt(1).apply(app, new FrameLayout(app)).findViewById(R.id.name)).getText().toString());

		// the tap: WidgetProvider's template (VIEW to ActivityMain) filled in with the row's intent
		Intent tap = new Intent(app, ActivityMain.class).setAction(Intent.ACTION_VIEW);
		// fillIn copies the row's extras and data into the template because the template has none,
		// as the launcher does on a tap.
		tap.fillIn(fillInIntent(row), 0);
		assertEquals(dune.getPath(), readerStartedBy(tap));
	}

	@Test
	public void receiverOpensTheBookAnotherAppHandsOver() throws Exception {
		File book = book("handed.txt");
		// The broadcast carries only the action and the path; no component is named.
		app.sendBroadcast(new Intent("com.dalvorio.moonreaderpj.open_broadcast").putExtra("bookFile", book.getPath()));
		idle();
		// the app is not running: the receiver starts it for the book
		Intent main = next(ActivityMain.class);
		assertNotNull(main);
		assertEquals(book.getPath(), readerStartedBy(main));
	}

	@Test
	public void providerServesAFileOfTheOpenedBook() throws Exception {
		File f = tmp.newFile("tales.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		// Pairs of entry name and content; mimetype comes first as the epub format expects, and
		// the opf names ch1.xhtml as the only spine item.
		String[] files = { "mimetype", "application/epub+zip",
				"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Tales</dc:title></metadata>"
				+ "<manifest><item id=\"c1\" href=\"ch1.xhtml\"/><item id=\"ncx\" href=\"toc.ncx\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>",
				"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx version=\"2005-1\"><navMap><navPoint id=\"n1\"><navLabel><text>Start</text>"
				+ "</navLabel><content src=\"ch1.xhtml\"/></navPoint></navMap></ncx>",
				"OEBPS/ch1.xhtml", "<html><head><title>t</title></head><body><p>A fox lived in a wood.</p></body></html>" };
		// Steps by 2 through the pairs: i is the name and i+1 the content.
		for (int i = 0; i < files.length; i += 2) {
			zip.putNextEntry(new ZipEntry(files[i]));
			zip.write(files[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		// Epub and the provider work from this cache folder, so it is set before the book is
		// opened.
		A.book_cache = tmp.newFolder("cache").getPath();
		A.ebook = new Epub(f.getPath());

		// the page the reader's MRBookView.loadPage asks for
		Uri uri = Uri.parse(BookViewProvider.URI_PREFIX + f.getPath() + "/" + A.ebook.getChapters().get(0).filename);
		BookViewProvider provider = Robolectric.setupContentProvider(BookViewProvider.class);
		ParcelFileDescriptor pfd = provider.openFile(uri, "r");
		assertNotNull(pfd);
		// AutoCloseInputStream closes the descriptor once the stream is read.
		String html = T.inputStream2String(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
		assertTrue(html, html.contains("A fox lived in a wood."));
	}

	@Test
	public void crashLeavesALogThatTheTipScreenShowsAtTheNextStart() throws Exception {
		// The app installs its own default handler; the one from before is restored in finally so
		// later tests do not run with it.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		try {
			// the app's first screen installs the handler
			Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
			idle();
			// The handler is called directly, so no thread dies and the test keeps running.
			CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("shelf broke"));
			File log = CrashHandler.getCrashLogFile(app);
			assertTrue(log.isFile() && T.getFileText(log.getPath(), "UTF-8").contains("shelf broke"));

			// the next run: its handler is installed by its first screen, which shows the tip
			while (shadowOf(app).getNextStartedActivity() != null) ;
			new CrashHandler().init(main);
			Intent tip = next(CrashTipActivity.class);
			assertNotNull(tip);
			Activity shown = Robolectric.buildActivity(CrashTipActivity.class, tip).setup().get();
			assertTrue(text(shown.getWindow().getDecorView()).contains("shelf broke"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
