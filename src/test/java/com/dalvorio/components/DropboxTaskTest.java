package com.dalvorio.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.R;
import com.dropbox.client2.DropboxAPI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

/** Dropbox jobs against the stand-in, whose "remote" files are in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTaskTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File books, remote;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// no network: the start-up work asks no server
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		books = tmp.newFolder("Books");
		remote = tmp.newFolder("dropbox");
		System.setProperty("dropbox.local.root", remote.getPath());
		DropboxAPI.localRoot = remote; // the class may be loaded already in this sandbox
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books.getPath()).putString("lastPath", books.getPath())
				.putInt("lastTab", 0).putBoolean("openLastFile", false).putInt("importFileSize", 0).commit();
		A.appContext = app;
		A.dropbox = null;
		ActivityMain.selfPref = ActivityMain.preShelfPref = null;
		ActivityMain.forceToRestar = false;
		// linked as by a token the user entered; the check keeps it for later starts
		A.getDropbox().mApi.getSession().setOAuth2AccessToken("token-of-the-test");
		assertTrue(A.getDropbox().checkDropboxAuth());
	}

	@After
	public void tearDown() { // statics live on between tests of one sandbox
		A.syncType = 0;
		A.dropbox = null;
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 100 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private static int indexOf(ArrayList<Map<String, Object>> fileList, String fullname) {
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
		A.lastDropboxPath = A.DROPBOX_TAG + "/Books";
		// pasted into the cloud view: uploaded, then the cloud folder is listed again
		final File remoteBook = new File(remote, "Books/story.txt");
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
		book.delete();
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
	public void readingPositionSyncedFromOneStartIsPickedUpAtTheNext() throws Exception {
		A.syncType = 2;
		A.dropboxBookPath = "/Apps/Books";
		A.lastFile = new File(books, "dune.txt").getPath();
		// one start: the position of the open book goes up as "<book>.po" beside the synced books
		final String[] result = new String[1];
		for (final String pos : new String[] { "0@0#1234:42.5%", "0@0#1300:47.5%" }) { // same length: still replaced
			result[0] = null;
			assertTrue(A.getDropbox().uploadFile("/Apps/Books/dune.txt.po", new ByteArrayInputStream(pos.getBytes("UTF-8")),
					new DropboxSync.OnDropboxUploaded() {
						public void afterUpload(String fileRev, String errorMsg) {
							result[0] = fileRev != null ? "ok" : errorMsg;
						}
					}, null, false));
			for (int i = 0; i < 100 && result[0] == null; i++) Thread.sleep(50);
			assertEquals("ok", result[0]);
		}
		assertEquals("0@0#1300:47.5%", T.getFileText(new File(remote, "Apps/Books/dune.txt.po").getPath()));
		// the next start: linked again by the stored token, the position is fetched into "positions10"
		A.dropbox = null;
		assertTrue(A.getDropbox().isLoggined);
		app.getSharedPreferences("positions10", 0).edit().clear().commit();
		A.downloadCloudPositionFile();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "0@0#1300:47.5%".equals(app.getSharedPreferences("positions10", 0).getString(A.lastFile.toLowerCase(), null));
			}
		});
	}
}
