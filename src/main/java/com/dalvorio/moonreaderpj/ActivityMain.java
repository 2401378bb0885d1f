package com.dalvorio.moonreaderpj;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.components.DarkImageView;
import com.dalvorio.components.MrAd;
import com.dalvorio.components.MyDialog;
import com.dalvorio.opds.MyHttpResponse;
import com.dalvorio.opds.N;
import com.dalvorio.opds.OpdsEntries;
import com.dalvorio.opds.OpdsSite;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	public static ActivityMain selfPref;
	public static ActivityMain preShelfPref;
	boolean inStarting;
	boolean onResumeExecuted;
	public static boolean forceToRestar;
	public PrefAbout prefAbout;
	
	private ProgressDialog progressDlg;
	FrameLayout baseFrame, startDrawer, adLay;
	DarkImageView logo;
	DrawerLayout drawerLayout;
	
	public Handler receiveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the activity starts finishing; showing a dialog then would
			// attach it to a dying window.
			if (isFinishing())
				return;
			if (msg.what == 10) {
				final String saveName = (String) msg.obj;
				final String url_str = N.lastBookEntry.getSelectedUrl();

				// check user and pass first.
				final SharedPreferences sp = getSharedPreferences(lastLibrary.xmlFile, Context.MODE_PRIVATE);
				String username = sp.getString("username", "");
				String password = A.getDecryptText(sp.getString("password", ""));

				LinearLayout ll = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.input_userpass, null);
				final EditText userEdit = (EditText) ll.findViewById(R.id.iUserEdit);
				final EditText passEdit = (EditText) ll.findViewById(R.id.iPassEdit);
				final CheckBox cb = (CheckBox) ll.findViewById(R.id.iRememberMe);
				userEdit.setText(username);
				passEdit.setText(password);
				new MyDialog.Builder(ActivityMain.this).setTitle(getString(R.string.login)).setView(ll)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String user1 = userEdit.getText().toString();
								String pass1 = passEdit.getText().toString();
								// If either field is empty, the dialog just closes. Nothing is
								// saved and no download starts.
								if (!user1.equals("") && !pass1.equals("")) {
									// Credentials are stored only when "remember me" is ticked,
									// with the password passed through A.getEncryptText.
									if (cb.isChecked()) {
										sp.edit().putString("username", user1)
												.putString("password", A.getEncryptText(pass1)).commit();
									}

									// for Download Service
									startService(new Intent(ActivityMain.this, BookDownloadService.class)
											.putExtra("url", url_str).putExtra("user_agent", lastLibrary.useragent)
											.putExtra("library_xml", lastLibrary.xmlFile).putExtra("id", url_str.hashCode())
											.putExtra("username", user1).putExtra("password", pass1).putExtra("saveName", saveName));
								}
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		}
	};
	
	View.OnLongClickListener favLongTap = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			int max = 100;
			// At most the first 100 history entries are listed.
			CharSequence[] items = new CharSequence[A.getHistory().size() <= max ? A.getHistory().size() : max];
			for (int i = 0; i < items.length; i++) {
				String filename = A.getHistory().get(i);
				BookDb.BookInfo bi = BookDb.getBookFromAll(filename);
				String fn = getBookName(filename, bi);
				items[i] = Html.fromHtml("<small>" + (i + 1) + ". " + TextUtils.htmlEncode(fn) + "</small>");
			}

			int overW = baseFrame.getWidth();
			// The popup width is a share of the base frame: 35% on large tablets, 45% on tablets,
			// 55% otherwise. For example, a 1000 px frame on a tablet gives 450 px.
			overW = (A.isLargeTablet ? 35 : A.isTablet ? 45 : 55) * overW / 100;
			new MyDialog(ActivityMain.this, v, items, Html.fromHtml("<b>" + getString(R.string.recent_list) + "</b>"), overW, new MyDialog.MenuItemClick() {
				public void onClick(int which) {
					// The click index maps straight into A.getHistory(), which assumes the history
					// has the same order as when the items were built.
					openFile(A.getHistory().get(which), 0, false);
				}
			}).showOverflow(v);
			return true;
		}
	};
	
	private View.OnClickListener startDrawerClickEvents = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The drawer button order and the tab numbers do not match: button1 is tab 2, button2
			// is tab 3, and button3 is tab 1.
			if (v.getId() == R.id.button0)
				setTabType(0);
			if (v.getId() == R.id.button1)
				setTabType(2);
			if (v.getId() == R.id.button2)
				setTabType(3);
			if (v.getId() == R.id.button3)
				setTabType(1);
			if (v.getId() == R.id.button4)
				setTabType(4);
			if (v.getId() == R.id.continueLay)
				doContinueReading();
			if (v.getId() == R.id.optionsLay)
				showOptionsWindow(false);
			if (v.getId() == R.id.aboutLay)
				prefAbout = A.showAboutDialog(ActivityMain.this, false);
			if (v.getId() == R.id.dayLay) {
				A.mainNightTheme = !A.mainNightTheme;
				updateMainTheme(true);
				logo.postInvalidate();
				setAdLayColor();
			}
			if (v.getId() == R.id.exitLay) {
				exitProgram();
			}
			// The drawer stays open after the day/night toggle and after "continue reading"; every
			// other item closes it.
			if (v.getId() != R.id.dayLay && v.getId() != R.id.continueLay)
				drawerLayout.closeDrawer(startDrawer);
		}
	};

	ListView netLv;
	public ArrayList<Map<String, Object>> fileList;
	public ListView fileLv;

	private static int DOWNLOAD_OK_REFRESH = 0, DOWNLOAD_ERROR = 2, DOWNLOAD_HIDE_INDICATOR = 3 ;
	public static int DOWNLOAD_OPEN_SEARCH_RESULT = 4;

	
	public OpdsSite lastLibrary;

	private OpdsEntries lastBookList;
	private final ArrayList<OpdsEntries> bookListHistory = new ArrayList<OpdsEntries>();
	private final ArrayList<OpdsEntries> savedPriorBookList = new ArrayList<OpdsEntries>();
	private final ArrayList<OpdsEntries> savedNextBookList = new ArrayList<OpdsEntries>();
	private int pageStartAt = 0;
	public HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();
	private ArrayList<String> downladingImageUrls = new ArrayList<String>();
	String lastItemBaseUrl = null;
	String hc_UserAgent;
	private boolean inDownloading;
	public Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showConnectIndicator(false);
			inDownloading = false;
			if (msg.what == DOWNLOAD_ERROR) {
				T.showAlertText(ActivityMain.this, getString(R.string.error), (String) msg.obj);
			} else if (msg.what == DOWNLOAD_HIDE_INDICATOR) {
			} else if (msg.what == DOWNLOAD_OPEN_SEARCH_RESULT) {
				setDownloadSearchVisible();

			} else {
				MyHttpResponse myResponse = (MyHttpResponse) msg.obj;
				// A 401 response is handled before errorMsg and html are looked at, so it always
				// leads to the login flow.
				if (myResponse.statusCode == 401) {
					// 401 Unauthorized
					doUnauthorizedDownload();

				} else if (myResponse.errorMsg != null) {
					T.showAlertText(ActivityMain.this, getString(R.string.error), myResponse.errorMsg);
				} else if (myResponse.html != null) {
					OpdsEntries bl = new OpdsEntries(myResponse.html, lastLibrary, lastItemBaseUrl, hc_UserAgent);
					// The base URL applies to a single response only, so it is cleared as soon as
					// this list has used it.
					lastItemBaseUrl = null;
					if (bl.entries.size() > 0) {
						lastBookList = bl;

						// A download that is not a refresh, while a list is already shown,
						// replaces the top of bookListHistory in place. The replaced list goes to
						// savedPriorBookList and any saved next pages are dropped. Otherwise the
						// new list is pushed as a new level, and both prior and next stacks are
						// reset.
						if (msg.what != DOWNLOAD_OK_REFRESH && bookListHistory.size() != 0) {
							// save, and set last.
							OpdsEntries old = bookListHistory.set(bookListHistory.size() - 1, lastBookList);
							savedPriorBookList.add(old);

							savedNextBookList.clear();
						} else {
							// pageStartAt is one less than getNextPage().
							pageStartAt = getNextPage() - 1;
							bookListHistory.add(lastBookList);
							// clear old prior list.
							savedPriorBookList.clear();
							savedNextBookList.clear();
						}
						netLv.setAdapter(new NetBookListAdapter());
						netLv.setTag(Integer.valueOf(1));
						setNetBarState();
					} else {
						if (bl.errorMsg != null) {
							WebView web = new WebView(ActivityMain.this);
							web.loadDataWithBaseURL(bl.library.baseUrl, bl.errorMsg, "text/html", "UTF-8", null);
							new MyDialog.Builder(ActivityMain.this).setTitle(getString(R.string.error)).setView(web).setPositiveButton(android.R.string.ok, null).show();
						} else {
							T.showAlertText(ActivityMain.this, getString(R.string.error), getString(R.string.no_more_found));
						}
					}
				} else {
					T.showAlertText(ActivityMain.this, getString(R.string.error), getString(R.string.netlistfailed));
				}
			}
		}
	};

	private int current_sort_by = 0;
	Handler fileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (progressDlg != null)
					progressDlg.setMessage((String) msg.obj);
				break;
			case 1:
				showFileList(A.lastPath);
				break;
			case 2:
				if (getAdapter(fileLv) != null) {
					MyFileSimpleAdapter adapter = (MyFileSimpleAdapter) getAdapter(fileLv);
					if (msg.obj != null) {
						String deletedFile = (String) msg.obj;
						// The list is walked from the end so that removing an entry does not shift
						// the indexes still to be visited. Only the first match is removed.
						for (int i = adapter.getCount() - 1; i >= 0; i--) {
							if (fileList.get(i).get("fullname").equals(deletedFile)) {
								fileList.remove(i);
								break;
							}
						}
						myNotifyDataSetChanged(fileLv);
					} else {
						// Checked rows are removed from the highest index down, for the same
						// reason. The check flags are reset afterwards.
						for (int i = adapter.getCount() - 1; i >= 0; i--)
							if (adapter.checked[i])
								fileList.remove(i);
						adapter.clearChecked();
					}
				}
				break;
			case 3:
				dismissProgressDialog();
				show_select_state(false);
				break;
			case 4:
				dismissProgressDialog();
				// A null list and an empty list both produce the "0" result message.
				if (PrefNewEBookList.bookFiles == null || PrefNewEBookList.bookFiles.size() == 0) {
					T.showAlertText(ActivityMain.this, getString(R.string.import_ebooks), getString(R.string.import_ebooks) + ": 0");
				} else {
					if (prefNewEBookList != null) {
						// The old dialog's dismiss listener is removed first. Otherwise dismissing
						// it would update the shelf and set prefNewEBookList to null after the new
						// dialog has been assigned.
						prefNewEBookList.setOnDismissListener(null);
						prefNewEBookList.dismiss();
					}
					prefNewEBookList = new PrefNewEBookList(ActivityMain.this, getString(R.string.import_ebooks), new PrefNewEBookList.OnBookSelect() {
						public void onSelect(int fileId) {
							openFile(PrefNewEBookList.bookFiles.get(fileId));
						}
					});
					prefNewEBookList.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							updateShelf();
							prefNewEBookList = null;
						}
					});
					prefNewEBookList.show();
				}
				break;
			case 5:
				updateShelf();
				break;
			}
		}
	};

	int dragPosition = -1, targetPosition = -1, dragStart = -1, dragAnimate1 = -1;
	View.OnClickListener onOverflowClick = new View.OnClickListener() {
		public void onClick(View v) {
			doOverflowClick(v);
		}
	};
	private int shelfColumn = 1;
	private int recentColumn = 1;
	private HashMap<String, Integer> measuredCoverCount = new HashMap<String, Integer>();
	private Map<String, String> bookNameCache = new HashMap<String, String>();

	int annotFilter = 0;
	String annotKey = null;
	boolean annotUpdated = false;
	private View.OnClickListener cnClickEvents = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.buttonAccount)
				CN.goAccount(ActivityMain.this);
		}
	};
	private PrefNewEBookList prefNewEBookList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// When a restart has been requested, the whole process is ended instead of building this
		// activity, so no stale static state survives into the next launch.
		if (forceToRestar) {
			System.exit(0);
		} else {
			A.log("-main:onCreate");
			try {
				super.onCreate(savedInstanceState);
				// The previous shelf instance is remembered before this one takes over selfPref,
				// so clearPreSelfPref or doFinishAtStartup can later finish it or hand control
				// back to it.
				preShelfPref = selfPref;
				selfPref = this;
				A.getScreenRealHeight(this);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				setContentView(R.layout.main_base);

				// A missing options1002.xml marks a first install. This is checked before
				// onCreateProc loads the options, so it reflects the state before this launch.
				A.firstTimeInstall = !T.isFile(getApplicationInfo().dataDir + "/shared_prefs/options1002.xml");
				initDrawerLayout();

				// When permissions still have to be asked for, no startup work runs here.
				if (!shouldAskPermission()) {
					if (!A.firstTimeInstall)
						onCreateProc();
					else
						onCreateProcHandler();
				}
			} catch (NoClassDefFoundError e) {
				exitOnCrash(e, savedInstanceState);
			}
		}
	}

	private void startCN() {

	}

	/**
	 * The error is logged, this activity is closed, and the crash tip screen is shown instead.
	 */
	private void exitOnCrash(Throwable t, Bundle savedInstanceState) {
		A.error(t);
		finish();
		startActivity(new Intent(this, CrashTipActivity.class));
	}

	/**
	 * On a first install a progress dialog is shown and onCreateProc runs 100 ms later on the main
	 * thread, which gives the dialog a chance to draw before the heavier setup starts.
	 */
	private void onCreateProcHandler() {
		progressDlg = ProgressDialog.show(this, "", getString(R.string.init_application), false, true);
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onCreateProc();
			}
		}.sendEmptyMessageDelayed(0, 100);
	}

	private void onCreateProc() {
		A.LoadOptions(this);
		initView();

		if (!A.firstTimeInstall)
			handler.sendEmptyMessageDelayed(1005, 100);
		else
			doDelayStartEvents();

		startMainCreate();
		inStarting = true;
		restoreFromFreeVersionTip();
	}

	private void startAdmob() {
		MrAd.instance = new MrAd(this, A.canShowAds(), adLay);
		setAdLayColor();
	}

	private void startMainCreate() {
		if (A.needPasswordProtect && !A.forceRebootToMain
				&& !A.forceRebootToTxt && !A.passwordOK) {
			doPasswordProtect();
		} else
			do_onCreate();
	}

	@Override
	protected void onStart() {
		A.log("-main:onStart");
		super.onStart();

		// The language message is posted only before the first onResume has run.
		if (!onResumeExecuted) {
			if (A.languageID != 0)
				handler.sendEmptyMessageDelayed(601, 500);
		}
	}
	
	private void do_onCreate() {
		Bundle b = null;
		try {
			if (A.languageID != 0)
				handler.sendEmptyMessage(1002);
			if (A.firstTimeInstall) {
				openDrawer();
			}

			if (A.newVersionRun) {
				doNewVersionRun();
				setTabType(A.lastTab);
				
			} else if (!T.isNull(A.failedScanBook)) {
				setTabType(2);
				askShelfImport();
				
			} else {
				// check if started by widget
				b = getIntent().getExtras();
				// A widget launch opens its book directly, but only when the intent carries both
				// bookFile and fromWidget.
				if (!A.forceRebootToMain && b != null && b.containsKey("bookFile")
						&& b.getBoolean("fromWidget")) {
					String bookFile = b.getString("bookFile");
					A.log("------------>extras bookFile:" + bookFile);
					openFile(bookFile, 0, false);
					clearPreSelfPref();
					return;
					
				} else if (!A.forceRebootToMain && "android.intent.action.VIEW".equals(getIntent().getAction())) {
					String dataFile = getFileFromUri();
					A.log("===============>datafile: "+ dataFile);

					// A data string that starts with "http" is handed to the browser-download
					// path, and this activity then finishes.
					if (dataFile != null && dataFile.startsWith("http")) {
						// downloading book from browser
						A.downloadFileFromBrowser(this, dataFile);
						doFinishAtStartup();
						return;

					} else {
						if (T.isFile(dataFile)) {
							openFile(dataFile, 0, false);
							A.forceRebootToTxt = false;
							clearPreSelfPref();
							return;

						} else if (dataFile == null && (!T.isNull(preShelfPref) || !T.isNull(ActivityTxt.selfPref))) {
							// no data file name in Uri while a shelf or reader instance exists
							doFinishAtStartup();
							return;
						}
					}
				}

				// The reboot flag is cleared and saved at once, so the next launch does not go
				// through this branch again.
				if (A.forceRebootToMain) {
					A.forceRebootToMain = false;
					A.SaveOptions(this);
					setTabType(A.lastTab);
					clearPreSelfPref();
					
				} else {
					boolean shouldRestoreTxt = false;
					if (shouldRestoreTxt || A.forceRebootToTxt || A.openLastFile) {
						// A lastFile that contains "?" is opened without checking that it exists
						// on disk. A plain path must exist as a file.
						if (A.lastFile.indexOf("?") != -1 || T.isFile(A.lastFile)) {
							A.forceRebootToTxt = false;
							openFile(A.lastFile, 0, false);
							if (shouldRestoreTxt) {
								A.log("===============ActTxt killed by system when paused, no destroyed executed, should restore it==============", true);
								T.deleteFile(A.txtPauseOnlyTagFile);
							}
							clearPreSelfPref();
							return;
						}
					}

					setTabType(A.lastTab);
					clearPreSelfPref();
				}
			}

		} catch (Exception e) {
			A.error(e);
		}
	}

	/**
	 * The pending 1005 message is removed so the delayed start events do not run on an activity
	 * that is finishing. selfPref goes back to the earlier instance.
	 */
	private void doFinishAtStartup() {
		handler.removeMessages(1005);
		finish();
		selfPref = preShelfPref;
	}

	private void clearPreSelfPref() {
		// Only a different, earlier instance is finished. The reference is cleared only after
		// finish() succeeds.
		if (preShelfPref != null && preShelfPref != selfPref) {
			try {
				preShelfPref.finish();
				preShelfPref = null;
			} catch (Exception e) {
				A.error(e);
			}
		}
	}
}
