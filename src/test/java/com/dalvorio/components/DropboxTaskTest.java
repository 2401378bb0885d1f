/*
 * Drives ActivityMain and ActivityTxt under Robolectric against a Dropbox API whose remote root is
 * a temporary folder, so each upload, download and delete can be checked as plain files. Before
 * each test, setUp grants storage permissions, removes the network, writes the preferences the
 * activities read at launch, and links Dropbox with a token; tearDown clears the static sync
 * settings and the cached A.dropbox. DropboxTask and the sync work finish off the main thread and
 * post results back, so waitFor advances the main looper and sleeps until a condition holds. The
 * tests cover the files tab, the My Files menu, and reading positions synced between two starts or
 * two devices.
 */
package com.dalvorio.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;
import com.dropbox.client2.DropboxAPI;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Dropbox jobs against the stand-in, whose "remote" files are in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTaskTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * books is the local books folder; remote holds what the cloud holds.
	 */
	private File books, remote;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// no network: the start-up work asks no server
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		books = tmp.newFolder("Books");
		remote = tmp.newFolder("dropbox");
		// Cloud paths map onto this folder, e.g. "/Books/story.txt" is remote/Books/story.txt.
		System.setProperty("dropbox.local.root", remote.getPath());
		DropboxAPI.localRoot = remote; // the class may be loaded already in this sandbox
		// These values are committed before any activity starts, since the activities read them on
		// launch; the stored version code equals the installed one, and the books folder becomes
		// both default and last path.
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books.getPath()).putString("lastPath", books.getPath())
				.putInt("lastTab", 0).putBoolean("openLastFile", false).putInt("importFileSize", 0).commit();
		A.appContext = app;
		// Clearing the cached instance makes getDropbox build a fresh one for this test.
		A.dropbox = null;
		// These statics would otherwise carry over from an earlier test in the sandbox.
		ActivityMain.selfPref = ActivityMain.preShelfPref = null;
		ActivityMain.forceToRestar = false;
		// linked as by a token the user entered; the check keeps it for later starts
		A.getDropbox().mApi.getSession().setOAuth2AccessToken("token-of-the-test");
		assertTrue(A.getDropbox().checkDropboxAuth());
	}

	@After
	public void tearDown() { // statics live on between tests of one sandbox
		A.syncType = 0;
		A.syncReadingBookFile = A.syncRecentList = A.showDropboxInLocalFiles = false;
		A.dropbox = null;
		A.favFolders = null;
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// Each round moves the main looper one second forward, running posted and delayed
		// messages, then sleeps 50 ms so background threads can progress; after 100 rounds the
		// assertion below fails the test.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private static int indexOf(ArrayList<Map<String, Object>> fileList, String fullname) {
		// Matches on the "fullname" key of each row; a null list, as before any listing, gives -1.
		for (int i = 0; fileList != null && i < fileList.size(); i++)
			if (fullname.equals(fileList.get(i).get("fullname"))) return i;
		return -1;
	}

	@Test
	public void fileUploadsListsDownloadsAndIsDeleted() throws Exception {
		final File book = new File(books, "story.txt"), notes = new File(books, "notes.txt");
		T.saveFileText(book.getPath(), "Once upon a time, in a folder far away.");
		T.saveFileText(notes.getPath(), "A second file stays behind.");
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.button2).performClick(); // the files tab
		A.files_from = 2;
		A.lastPath = books.getPath();
		// The folder path carries A.DROPBOX_TAG in front, while the file names handed to the tasks
		// are plain cloud paths such as /Books/story.txt.
		A.lastDropboxPath = A.DROPBOX_TAG + "/Books";
		// pasted into the cloud view: uploaded, then the cloud folder is listed again
		final File remoteBook = new File(remote, "Books/story.txt");
		// Job 2 takes the cloud folder as target and two local files; after it, main.fileList is
		// refilled with the cloud folder's paths.
		new DropboxTask(main, 2, A.lastDropboxPath, new ArrayList<String>(Arrays.asList(book.getPath(), notes.getPath())),
				A.lastPath, false, null).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(main.fileList, "/Books/story.txt") >= 0 && indexOf(main.fileList, "/Books/notes.txt") >= 0;
			}
		});
		assertEquals(T.getFileText(book.getPath()), T.getFileText(remoteBook.getPath()));

		// downloaded into the local folder, where it is gone meanwhile
		final String text = T.getFileText(book.getPath());
		// With the local copy deleted, the wait below can only pass once the download writes it
		// again.
		book.delete();
		// Job 1 copies the given cloud paths into A.lastPath.
		new DropboxTask(main, 1, A.lastPath, new ArrayList<String>(Arrays.asList("/Books/story.txt")), false).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return book.isFile() && text.equals(T.getFileText(book.getPath()));
			}
		});

		// deleted in the cloud view, which is listed again
		new DropboxTask(main, 6, A.lastDropboxPath, new ArrayList<String>(Arrays.asList("/Books/story.txt")), false).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(main.fileList, "/Books/notes.txt") >= 0 && indexOf(main.fileList, "/Books/story.txt") < 0;
			}
		});
		assertTrue(!remoteBook.exists() && new File(remote, "Books/notes.txt").isFile());
	}

	@Test
	public void linkedDropboxIsOfferedInMyFilesOnceTheSettingIsOn() throws Exception {
		// A folder that exists only in the cloud, expected in the listing once the cloud root is
		// opened.
		new File(remote, "Cloudy").mkdirs();
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.optionsLay).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		((CheckBox) options.findViewById(R.id.dropbox)).setChecked(true);
		options.dismiss();
		main.findViewById(R.id.button2).performClick();
		// Opens the folder menu in a new window; its ListView is the focused view of the newest
		// window.
		main.findViewById(R.id.filterTitle).performClick();
		idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		ListView menu = (ListView) windows.get(windows.size() - 1).findFocus();
		// the storage root and the books folder, then the cloud's root and "..."
		assertEquals(4, menu.getCount());
		assertEquals(books.getPath(), A.getFavFolders().get(1));
		// The network has been off since setUp; it is turned on as Wi-Fi before the cloud entry at
		// index 2 is clicked, so that listing can run.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		menu.performItemClick(null, 2, 0);
		final ActivityMain m = main;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(m.fileList, "/Cloudy") >= 0;
			}
		});
	}

	private static EditText editText(View v) {
		// Depth-first search that returns the first EditText found, or null.
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	private static void idle() {
		// Three seconds of looper time let the reader's layout and delayed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private ActivityController<ActivityTxt> read(File book) {
		// ActivityTxt opens the file named by the bookFile extra.
		Intent i = new Intent(app, ActivityTxt.class).putExtra("bookFile", book.getPath());
		ActivityController<ActivityTxt> c = Robolectric.buildActivity(ActivityTxt.class, i).setup();
		idle();
		return c;
	}

	@Test
	public void readingPositionSyncedFromOneStartIsPickedUpAtTheNext() throws Exception {
		// Dropbox sync on, the books and the recent list synced too; loaded as a start loads them
		app.getSharedPreferences("options1002", 0).edit().putInt("syncType", 2).putBoolean("syncReadingBookFile", true)
				.putBoolean("syncRecentList", true).putBoolean("syncBookInWiFiOnly", false)
				.putString("dropboxBookPath", "/Apps/Books").putInt("flip_animation", 0).commit();
		// LoadOptions copies the committed preferences into A's statics.
		A.LoadOptions(app);
		final File book = new File(books, "dune.txt");
		StringBuilder sb = new StringBuilder();
		// 400 lines make the book long enough to move forward several times.
		for (int i = 1; i <= 400; i++) sb.append("Line ").append(i).append(" of the desert story.\n");
		T.saveFileText(book.getPath(), sb.toString());
		// Positions are stored under the lower-cased path.
		final String key = book.getPath().toLowerCase();
		final File remotePos = new File(remote, "Apps/Books/dune.txt.po"), remoteRecent = new File(remote, "Apps/Books/Sync/recent.txt");

		// one start: the book is read a few pages on; the reader saves the position as it closes
		ActivityController<ActivityTxt> c = read(book);
		for (int i = 0; i < 3; i++) c.get().doEvent(1);
		idle();
		final long pos = A.lastPosition;
		// The position must have moved off the start for the sync checks to mean anything.
		assertTrue(pos > 0);
		c.pause().stop().destroy();
		final String saved = app.getSharedPreferences("positions10", 0).getString(key, "");
		// The saved text starts with "0@0#", the character offset and a colon; the remote .po file
		// must hold exactly this text.
		assertTrue(saved, saved.startsWith("0@0#" + pos + ":"));
		// the position went up as "<book>.po" beside the synced books, with the book and the recent entry
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return remotePos.isFile() && saved.equals(T.getFileText(remotePos.getPath()))
						&& new File(remote, "Apps/Books/dune.txt").length() == book.length() && remoteRecent.isFile();
			}
		});
		// CloudRecentItem parses the text of recent.txt, and ok reports that the parse succeeded.
		A.CloudRecentItem entry = new A.CloudRecentItem(T.getFileText(remoteRecent.getPath()));
		assertTrue(entry.ok);
		assertEquals("/Apps/Books/dune.txt", entry.cloudFile);
		assertEquals(book.getPath(), entry.filenameInUploadedDevice);
		assertTrue(entry.readingProgress > 0);

		// the next start: linked again by the stored token, no position kept here; opening the
		// book fetches the synced one and goes there
		A.dropbox = null;
		A.LoadOptions(app);
		assertTrue(A.getDropbox().isLoggined);
		// With both the stored position and lastPosition cleared, reaching pos can only come from
		// the downloaded .po file.
		app.getSharedPreferences("positions10", 0).edit().clear().commit();
		A.lastPosition = 0;
		c = read(book);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return A.lastPosition == pos;
			}
		});
		// The fetched text is stored locally under the same key.
		assertEquals(saved, app.getSharedPreferences("positions10", 0).getString(key, null));
		// The reader scrolls so that the line holding pos starts at the top of the view.
		int line = A.txtView.getLayout().getLineForOffset((int) pos);
		assertEquals(A.txtView.getLayout().getLineTop(line), A.txtScroll.getScrollY());
		// read on: the position file there is replaced as the reader closes
		c.get().doEvent(1);
		idle();
		assertTrue(A.lastPosition > pos);
		c.pause().stop().destroy();
		final String later = app.getSharedPreferences("positions10", 0).getString(key, "");
		// Once uploaded, this new position replaces the remote file's content.
		assertTrue(later, later.startsWith("0@0#" + A.lastPosition + ":"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return later.equals(T.getFileText(remotePos.getPath()));
			}
		});
	}

	@Test
	public void aDeviceLinkedWhileReadingTakesTheCloudPositionBeforeGivingItsOwn() throws Exception {
		// another device left the book at 1615; this one is not linked and syncs nothing yet
		File remotePos = new File(remote, "Apps/Books/dune.txt.po");
		T.saveFileText(remotePos.getPath(), "0@0#1615:8.8%");
		// Clearing the "dropbox" preferences removes any stored token, so this device starts
		// unlinked.
		app.getSharedPreferences("dropbox", 0).edit().clear().commit();
		A.dropbox = null;
		app.getSharedPreferences("options1002", 0).edit().putString("dropboxBookPath", "/Apps/Books").putInt("flip_animation", 0).commit();
		A.LoadOptions(app);
		File book = new File(books, "dune.txt");
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 400; i++) sb.append("Line ").append(i).append(" of the desert story.\n");
		T.saveFileText(book.getPath(), sb.toString());

		// Dropbox sync ticked in the open book: it asks for the token, and the user links
		ActivityController<ActivityTxt> c = read(book);
		// txtMiscB opens the misc dialog; ticking pmSyncDropbox while unlinked brings up the token
		// prompt as the newest dialog.
		c.get().findViewById(R.id.txtMiscB).performClick();
		Dialog misc = ShadowDialog.getLatestDialog();
		((CheckBox) misc.findViewById(R.id.pmSyncDropbox)).setChecked(true);
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		// The prompt's text field is found by searching its decor view.
		editText(login.getWindow().getDecorView()).setText("token-of-the-test");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(A.getDropbox().isLoggined);
		misc.findViewById(R.id.exitB).performClick();
		c.pause().stop().destroy();
		idle();
		// After closing, the remote file still holds the other device's position: the newly linked
		// device took it rather than overwriting it with its own.
		assertEquals("0@0#1615:8.8%", T.getFileText(remotePos.getPath()));

		// opened again, the book goes to the cloud's position
		c = read(book);
		// On the next open, the reader takes 1615 from the cloud file.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return A.lastPosition == 1615;
			}
		});
		c.pause().stop().destroy();
	}
}
