/*
 * Exercises Google Drive linking and sync under Robolectric, with an account added to the shadow
 * AccountManager and LocalDrive rooted in a temporary folder. The runtime permission and the
 * account chooser are answered through ShadowActivity, as a user would. The first test links the
 * Drive from My files, downloads a book, and checks that reading uploads the position, the book
 * and the recent list. It then restores the position on a fresh start. The second test links from
 * the reader's menu, first cancelling and then picking. Background jobs post to the main looper,
 * so `waitFor` alternates fake-time idling with short real sleeps until the condition holds.
 */
package com.dalvorio.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.R;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import localdrive.LocalDrive;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Google Drive jobs: Android's account pick answered as a user answers it, the Drive in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class GdriveTaskTest {
	/**
	 * The account name the shadow AccountManager holds and the chooser result hands back.
	 */
	private static final String ACCOUNT = "reader@gmail.com";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	/**
	 * books is the local book folder; remote is the root of the local Drive copy, where uploaded
	 * files appear.
	 */
	private File books, remote;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// no network: the start-up work asks no server
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		books = tmp.newFolder("Books");
		remote = tmp.newFolder("gdrive");
		// Drive reads and writes go to the remote folder from here on.
		LocalDrive.localRoot = remote;
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		// Besides the usual first-run skips, gdriveBookPath "/Apps/Books" decides where uploads
		// land, which is remote/Apps/Books below.
		app.getSharedPreferences("options1002", 0).edit().putBoolean("v10", true).putInt("versionCode", versionCode)
				.putString("default_book_folder", books.getPath()).putString("lastPath", books.getPath())
				.putInt("lastTab", 0).putBoolean("openLastFile", false).putInt("importFileSize", 0)
				.putString("gdriveBookPath", "/Apps/Books").putInt("flip_animation", 0).commit();
		A.appContext = app;
		// Cleared so getGdrive builds a fresh instance with no login left over from another test.
		A.gdrive = null;
		ActivityMain.selfPref = ActivityMain.preShelfPref = null;
		ActivityTxt.selfPref = null;
		ActivityMain.forceToRestar = false;
		// the device holds a Google account
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void tearDown() { // statics live on between tests of one sandbox
		A.syncType = A.files_from = 0;
		A.syncReadingBookFile = A.syncRecentList = A.showGdriveInLocalFiles = false;
		A.gdrive = null;
		A.favFolders = null;
	}

	private static void waitFor(Callable<Boolean> cond) throws Exception {
		// At most 100 rounds, each running one second of looper time and sleeping 50 ms so worker
		// threads can finish. That is about five seconds of real time before the final assert
		// fails.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static int indexOf(final ActivityMain main, String fullname) {
		// Scans the main screen's file rows by their "fullname" key and returns -1 when the list
		// is null or has no match.
		for (int i = 0; main.fileList != null && i < main.fileList.size(); i++)
			if (fullname.equals(main.fileList.get(i).get("fullname"))) return i;
		return -1;
	}

	private static Callable<Boolean> listed(final ActivityMain main, final String fullname) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return indexOf(main, fullname) >= 0;
			}
		};
	}

	/** GET_ACCOUNTS asked under 300 and allowed, then the account pick answered; its intent is returned. */
	private static ShadowActivity.IntentForResult allowAccountsAndPick(Activity act) {
		// Fails the test if the last permission request did not use code 300.
		ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
		assertEquals(300, asked.requestCode);
		// The grant is made on the shadow before the result is delivered, so any later permission
		// check also passes.
		shadowOf(act.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		act.onRequestPermissionsResult(300, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		return nextPick(act);
	}

	/** The next account pick started, past the permission requests. */
	private static ShadowActivity.IntentForResult nextPick(Activity act) {
		// Skips the queued starts with code 300, the permission request's code, so only the
		// account chooser is returned. Returns null if none was started.
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		while (pick != null && pick.requestCode == 300) pick = shadowOf(act).getNextStartedActivityForResult();
		if (pick != null) assertEquals(GdriveSync.GDRIVE_PICK_ACCOUNT, pick.requestCode);
		return pick;
	}

	private ActivityController<ActivityTxt> read(File book) {
		Intent i = new Intent(app, ActivityTxt.class).putExtra("bookFile", book.getPath());
		// setup() runs through resume; the idle then lets the book load.
		ActivityController<ActivityTxt> c = Robolectric.buildActivity(ActivityTxt.class, i).setup();
		idle();
		return c;
	}

	@Test
	public void linkedInMyFilesOpensADriveBookWhosePositionIsSyncedFromOneStartToTheNext() throws Exception {
		StringBuilder sb = new StringBuilder();
		// 400 lines give enough text for the reads below to move lastPosition above zero.
		for (int i = 1; i <= 400; i++) sb.append("Line ").append(i).append(" of the desert story.\n");
		T.saveFileText(new File(remote, "Novels/dune.txt").getPath(), sb.toString());

		// Google Drive shown in My files, chosen there: the user allows the accounts and picks one
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Opens the options dialog, where ticking the gdrive box adds Google Drive to My files.
		main.findViewById(R.id.optionsLay).performClick();
		Dialog options = ShadowDialog.getLatestDialog();
		((CheckBox) options.findViewById(R.id.gdrive)).setChecked(true);
		options.dismiss();
		// The network is turned on only after this button so that only the Drive listing, not
		// start-up, sees a connection.
		main.findViewById(R.id.button2).performClick();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.findViewById(R.id.filterTitle).performClick();
		idle();
		// The menu is the newest window, and its focused view is the ListView of favourite
		// folders.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		ListView menu = (ListView) windows.get(windows.size() - 1).findFocus();
		// Index 2 is checked to be the Drive entry before it is clicked at that position.
		assertEquals(A.GDRIVE_TAG + "/", A.getFavFolders().get(2));
		menu.performItemClick(null, 2, 0);
		ShadowActivity.IntentForResult pick = allowAccountsAndPick(main);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		waitFor(listed(main, "/Novels"));
		assertTrue(A.getGdrive().isLoggined);

		// the folder opened, then the book: downloaded into the cloud cache and opened from there
		main.fileLv.performItemClick(null, indexOf(main, "/Novels") + main.fileLv.getHeaderViewsCount(), 0);
		waitFor(listed(main, "/Novels/dune.txt"));
		main.fileLv.performItemClick(null, indexOf(main, "/Novels/dune.txt") + main.fileLv.getHeaderViewsCount(), 0);
		final File book = new File(A.cloud_cache_path, "dune.txt");
		// peekNextStartedActivity leaves the intent queued, so it can be polled on each round.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent started = shadowOf(main).peekNextStartedActivity();
				return started != null && book.getPath().equals(started.getStringExtra("bookFile"));
			}
		});
		assertEquals(sb.toString(), T.getFileText(book.getPath()));

		// sync through Google Drive: the book is read on and closed; its position goes up
		app.getSharedPreferences("options1002", 0).edit().putInt("syncType", 4).putBoolean("syncReadingBookFile", true)
				.putBoolean("syncRecentList", true).putBoolean("syncBookInWiFiOnly", false).commit();
		A.LoadOptions(app);
		ActivityController<ActivityTxt> c = read(book);
		for (int i = 0; i < 3; i++) c.get().doEvent(1);
		idle();
		final long pos = A.lastPosition;
		assertTrue(pos > 0);
		c.pause().stop().destroy();
		// The local position is read under the lower-cased path, and the remote ".po" file must
		// hold that same string.
		final String key = book.getPath().toLowerCase();
		final String saved = app.getSharedPreferences("positions10", 0).getString(key, "");
		final File remotePos = new File(remote, "Apps/Books/dune.txt.po");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for all three uploads: the position, a copy of the book the same length as
				// the local one, and the recent list.
				return saved.equals(T.getFileText(remotePos.getPath())) && new File(remote, "Apps/Books/dune.txt").length() == book.length()
						&& new File(remote, "Apps/Books/Sync/recent.txt").isFile();
			}
		});

		// the next start: linked by the saved account, no position kept here; the Drive's is taken
		A.gdrive = null;
		A.LoadOptions(app);
		assertTrue(A.getGdrive().isLoggined);
		// Local positions are cleared and lastPosition reset, so the position that comes back can
		// only come from the Drive.
		app.getSharedPreferences("positions10", 0).edit().clear().commit();
		A.lastPosition = 0;
		c = read(book);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return A.lastPosition == pos;
			}
		});
		assertEquals(saved, app.getSharedPreferences("positions10", 0).getString(key, null));
		c.pause().stop().destroy();
	}

	@Test
	public void aCancelledPickInTheReaderLeavesGoogleDriveUnlinkedAndALaterPickLinksIt() throws Exception {
		File book = new File(books, "notes.txt");
		T.saveFileText(book.getPath(), "A short book.");
		ActivityController<ActivityTxt> c = read(book);
		ActivityTxt txt = c.get();
		// Opens the reader's menu dialog, which holds the Google Drive sync box.
		txt.findViewById(R.id.txtMiscB).performClick();
		CheckBox sync = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.pmSyncGdrive);
		sync.setChecked(true);
		ShadowActivity.IntentForResult pick = allowAccountsAndPick(txt);
		// A cancelled chooser returns no data, so no account can be saved.
		shadowOf(txt).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(A.getGdrive().isLoggined);
		assertNull(A.getGdrive().getSharedPref().getString("account", null));
		// Cancelling must not start the chooser again on its own.
		assertNull(nextPick(txt));

		// ticked again: the permission is there, so the pick comes at once
		sync.setChecked(false);
		sync.setChecked(true);
		pick = nextPick(txt);
		shadowOf(txt).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return A.getGdrive().isLoggined;
			}
		});
		assertEquals(ACCOUNT, A.getGdrive().getSharedPref().getString("account", null));
		c.pause().stop().destroy();
	}
}
