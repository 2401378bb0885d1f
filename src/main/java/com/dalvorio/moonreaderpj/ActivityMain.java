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
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.CircleImageView;
import java.io.File;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.SD;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import com.dalvorio.components.DragListView;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.text.format.Formatter;
import android.text.method.DigitsKeyListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import com.dalvorio.sdk.widget.category.CategoryActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import com.dalvorio.opds.MyBase64;
import com.dalvorio.opds.OpdsEntry;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import android.text.method.PasswordTransformationMethod;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Collections;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import com.dalvorio.books.BookDb.BookCollection;
import com.dalvorio.books.BookDb.BookInfo;
import com.dalvorio.components.CoverFlow;
import java.util.Comparator;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.HeaderViewListAdapter;
import com.dalvorio.books.BaseEBook;
import com.dalvorio.books.CNpub;
import com.dalvorio.books.Chm;
import com.dalvorio.books.Epub;
import com.dalvorio.books.Fb2;
import com.dalvorio.books.Mobi;
import com.dalvorio.books.Umd;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import android.support.v7.widget.CardView;
import android.view.ViewStub;
import com.dalvorio.components.DropboxTask;
import com.dalvorio.components.GdriveTask;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.ColorStateList;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.account.UserInfo;
import com.dalvorio.sdk.widget.ThemeHandler;
import com.dalvorio.sdk.widget.main.FragmentFactory;
import com.dalvorio.sdk.widget.main.fragment.BaseFragment;
import com.dalvorio.sdk.widget.user.AccountData;
import java.util.Set;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.Gallery;
import com.dropbox.client2.DropboxAPI;
import com.dalvorio.components.DropboxSync;
import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import android.graphics.LightingColorFilter;
import com.dalvorio.staticlayout.BookmarkItem;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import com.dalvorio.components.ProgressLineView;
import android.support.v4.widget.CursorAdapter;
import android.webkit.WebViewClient;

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

	/**
	 * The main screen's messages from its workers, PrefShelf and the cloud tasks: 1/2 the feed or
	 * the error of a catalog being added, 601 texts after a language change, 902 import what the
	 * auto-import scan found, 903 measure a cover again, 1000 drawer buttons, 1002 apply the chosen
	 * language, 1003 restart, 1004 OPDS check of a web page, 1005 the delayed start-up work, 1006
	 * ask for the SD card grant, 1008 the database was emptied, 50001 a cloud task's status.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;
			try {
				switch (msg.what) {
				case 1:
					saveNewCatalog((MyHttpResponse) msg.obj);
					break;
				case 2:
					T.showAlertText(ActivityMain.this, getString(R.string.error), (String) msg.obj);
					break;
				case 601:
					updateDrawerButtonText();
					updateTabTitle();
					break;
				case 902:
					importNewBooks();
					break;
				case 903:
					measureCoverRatio(msg);
					break;
				case 1000:
					measureDrawerButtons();
					break;
				case 1002:
					applyLanguage();
					break;
				case 1003:
					// finished first, so the new start makes a new instance of this singleTask screen
					finish();
					restartApp2();
					break;
				case 1004:
					checkIfUrlOpds2(msg);
					break;
				case 1005:
					doDelayStartEvents();
					break;
				case 1006:
					requestGrantSD();
					break;
				case 1008:
					dismissProgressDialog();
					updateShelf();
					break;
				case 50001:
					T.showToastText(ActivityMain.this, (String) msg.obj);
					break;
				}
			} catch (Exception e) {
				A.error(e);
			}
		}
	};

	/**
	 * Receives the icons setFileIcon loaded in the background: each is cached, and set on its view
	 * only while the view (rows are recycled) still shows that file.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageViewCombine ic = (ImageViewCombine) msg.obj;
			imageCache.put(ic.filename, ic.d);
			if (ic.v instanceof ImageView && ic.filename.equals(ic.v.getTag())) {
				((ImageView) ic.v).setImageDrawable(ic.d);
				if (ic.animation)
					startAlphaAnimation((ImageView) ic.v);
			}
		}
	};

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

		handler.sendEmptyMessageDelayed(1005, 100);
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

	/**
	 * The parts of main_base initDrawerLayout leaves: the frame of the pages, the ad bar and the
	 * floating "continue reading" button.
	 */
	private void initView() {
		baseFrame = (FrameLayout) findViewById(R.id.baseFrame);
		adLay = (FrameLayout) findViewById(R.id.adLay);
		showFavButton();
	}

	/** The language picked in the options (R.array.languages: 0 the system's, 1 English). */
	private void applyLanguage() {
		if (A.languageID != 1)
			return;
		Configuration c = new Configuration(getResources().getConfiguration());
		c.locale = java.util.Locale.ENGLISH;
		getResources().updateConfiguration(c, getResources().getDisplayMetrics());
		updateDrawerButtonText();
	}

	/**
	 * The book a VIEW intent hands over: a web address as it is (the caller downloads it), the path
	 * of a file:// Uri, or the file behind a content:// Uri; when its provider names no readable
	 * file, the content is copied into the download folder under its display name. Null without
	 * data.
	 */
	private String getFileFromUri() {
		Uri uri = getIntent().getData();
		if (uri == null)
			return null;
		String scheme = uri.getScheme();
		if (scheme != null && scheme.startsWith("http"))
			return uri.toString();
		if (!"content".equals(scheme))
			return uri.getPath();

		String name = null;
		Cursor c = null;
		try {
			c = getContentResolver().query(uri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				int i = c.getColumnIndex("_data");
				String path = i == -1 ? null : c.getString(i);
				if (path != null && new File(path).canRead())
					return path;
				i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
				if (i != -1)
					name = c.getString(i);
			}
		} catch (Exception e) {
			A.error(e);
		} finally {
			if (c != null)
				c.close();
		}
		if (T.isNull(name))
			name = uri.getLastPathSegment();
		if (T.isNull(name))
			return null;
		String file = A.download_saved_path + "/" + T.getFilename(name);
		try {
			if (T.inputStream2File(getContentResolver().openInputStream(uri), file))
				return file;
		} catch (Exception e) {
			A.error(e);
		}
		return null;
	}

	/**
	 * Runs once after start-up. The licence: this free edition checks none, so A.license_state
	 * stays "not checked" and nothing reserved for the paid edition opens. The new version: its
	 * first start has shown what is new (do_onCreate), and saving the options now records the
	 * version as run, so the next start is a normal one; no update server is asked. Last, the
	 * one-time check for book covers a cleaning app removed.
	 */
	private void doLicenseAndNewVersionCheck() {
		if (A.newVersionRun) {
			A.newVersionRun = false;
			A.SaveOptions(this);
		}
		if (A.askClearMasterIssue && !checkedCleanMasterIssue)
			checkCleanMasterIssue();
	}

	/**
	 * Saves the catalog addNewCatalog2 fetched, as checkIfUrlOpds2 saves a detected one, when its
	 * feed lists entries; the name typed for it wins over the feed's title.
	 */
	private void saveNewCatalog(MyHttpResponse r) {
		OpdsEntries bl = r.errorMsg != null || r.html == null ? null
				: new OpdsEntries(r.html, null, new_catalog_url, N.getUserAgent(new_catalog_url));
		if (bl == null || bl.entries.size() == 0) {
			T.showAlertText(this, getString(R.string.error), r.errorMsg != null ? r.errorMsg : getString(R.string.netlistfailed));
			return;
		}
		String title = !T.isNull(new_catalog_name) ? new_catalog_name : (!T.isNull(bl.xml_title) ? bl.xml_title : new_catalog_url);
		SharedPreferences.Editor e = getSharedPreferences("network2_" + T.deleteSpecialChar(new_catalog_url), Context.MODE_PRIVATE).edit()
				.putString("title", title).putString("summary", bl.xml_subtitle != null ? bl.xml_subtitle : new_catalog_url)
				.putString("main", new_catalog_url).putString("search", bl.library.searchUrl);
		if (!T.isNull(new_catalog_username))
			e.putString("username", new_catalog_username).putString("password", A.getEncryptText(new_catalog_password));
		e.commit();
		N.getLibraries(true);
		if (netLv != null) {
			setLibraryList();
			netLv.setSelection(netLv.getAdapter().getCount() - 1);
		}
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


	private int focusWaitTime = -1, folderFileCount = -1;
	BaseCompressor zipper;

	public static long backExitTime;

	private boolean disableBackKey = false, dPadKeyPressed = false;
	TextView subTitle;
	public HashMap<String, Integer> folderSelections = new HashMap<String, Integer>();
	private boolean fileListHasFolder, fileListHasFile;
	Handler focusHandler;

	TextView annotAll;
	ListView annotBookLv;
	View.OnClickListener annotFilterClick;
	View annotShare;
	ListView annotsLv;
	boolean isSelectedState;
	public View main_files;
	private String recent_searcy_key;

	void focusLastFile() {
		if (com.dalvorio.books.T.getFilePath(A.lastFile).equals(A.lastPath)) {
			if (focusHandler == null)
				focusHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						try {
							// Skips auto-focus once the user has moved the selection past the
							// first row, so a delayed message never overrides the user's own
							// choice.
							if (fileLv == null || fileLv.getSelectedItemPosition() > 0)
								return;
							int index = -1;
							// Matching ignores case on both sides, so "/sdcard/Book.EPUB" selects
							// the row "/sdcard/book.epub".
							String lastFile = A.lastFile.toLowerCase();
							for (int i = 0; i < fileList.size(); i++) {
								// Header rows ("#*#1" folders, "#*#2" files) have no "fullname",
								// so they must be skipped before the cast below.
								if (fileList.get(i).containsKey("special"))
									continue;
								String fullname = (String) fileList.get(i).get("fullname");
								fullname = fullname.toLowerCase();
								if (fullname.equals(lastFile)) {
									index = i;
									break;
								}
							}
							if (index != -1)
								fileLv.setSelection(index);
						} catch (Exception e) {
							A.error(e);
						}
					}
				};

			// The first call waits 100 ms since focusWaitTime starts at -1, and every later call
			// also waits 100 ms because the line below sets it; the delay lets the list adapter
			// fill before the selection is set.
			focusHandler.sendEmptyMessageDelayed(0, focusWaitTime == -1 ? 100 : focusWaitTime);
		}
		focusWaitTime = 100;
	}

	View folderSV;

	class ImageViewCombine {
		View v;
		Drawable d;
		String filename;
		boolean animation;

		public ImageViewCombine(View iv, Drawable d, String filename,
				boolean animation) {
			super();
			this.v = iv;
			this.d = d;
			this.filename = filename;
			this.animation = animation;
		}

	}

	protected void startAlphaAnimation(ImageView iv) {
		Animation anim = new AlphaAnimation(0, 1);
		anim.setDuration(400);
		iv.startAnimation(anim);
	}

	protected void setImageCoverRate(View iv, boolean coverRate) {
		if (iv instanceof CircleImageView)
			((CircleImageView) iv).coverRate = coverRate;
	}

	Drawable getIconDrawable(ImageView iv, String filename, int imageResId) {
		Drawable d = null;
		iv.setTag(filename);
		if (A.epubThunbnail) {
			setImageCoverRate(iv, true);
			// With thumbnails on, the cache key becomes the cache-file name rather than the passed
			// name, so both lookup and the later put in setFileIcon use the same key.
			filename = BaseCompressor.getZRCacheFile(filename, true);
			checkImageCache();
			if (imageCache.containsKey(filename))
				return imageCache.get(filename);
			else {
				String ext = com.dalvorio.books.T.getFileExt(filename);
				if (A.isImageFileExt(ext))
					return setFileIcon(iv, filename, true);
				else if (ext.equals(".apk"))
					return setFileIcon(iv, filename, true);
				else if (A.isReadableFile(filename)) {
					String imageFile = A.getBookThumbFile(filename);
					// A length of 0 or 1 means there is no thumbnail; the code then falls through
					// to the generic resource icon.
					if (imageFile.length() > 1)
						return setFileIcon(iv, imageFile, true);
				}

			}
		}
		setImageCoverRate(iv, false);
		// Resource icons are cached under "#" plus the id so they cannot collide with file-path
		// keys in the same map.
		String id = "#" + imageResId;
		if (imageCache.containsKey(id))
			d = imageCache.get(id);
		else
			try {
				d = getResources().getDrawable(imageResId);
				imageCache.put(id, d);
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the whole cache is dropped and null is returned; callers
				// must accept a null drawable.
				clearImageCache();
			} catch (Exception e) {
			}

		return d;
	}

	private Drawable setFileIcon(View v, final String filename,
			final boolean animation) {
		Drawable d = null;
		// On a cache miss this returns null at once; the real drawable arrives later through
		// imageHandler, which can use the view's tag to check the row still shows this file.
		if (imageCache.containsKey(filename))
			d = imageCache.get(filename);
		else {
			v.setTag(filename);
			// loads the icon in the background and hands it to imageHandler
			Thread t = new Thread() {
				public void run() {
					try {
						if (A.isLowestMemory())
							clearImageCache();
						Drawable d;
						// Cover width is doubled on tab 3, e.g. cover_quality 150 loads at width
						// 300.
						int w = A.cover_quality * 1;
						if (A.lastTab == 3)
							w *= 2;

						if (com.dalvorio.books.T.getFileExt(filename).equals(".apk"))
							d = A.getApkFileIcon(filename);
						else
							d = A.getFileDrawable(new File(filename),
									1, w);

						if (d != null)
							imageHandler.sendMessage(imageHandler.obtainMessage(
									0, new ImageViewCombine(v, d, filename,
											animation)));
					} catch (java.lang.OutOfMemoryError e) {
						clearImageCache();
					} catch (Exception e) {
						A.error(e);
					}
				}
			};
			// Runs at minimum priority so thumbnail loading does not slow list scrolling.
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

		return d;
	}

	private ArrayList<Map<String, Object>> createFileList(String path) {

		File[] files = new File(path).listFiles();
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// An unreadable or missing path falls back to "/sdcard", then "/", and "path" is reset so
		// child paths below are built from the folder actually listed; if even "/" fails an empty
		// list is returned.
		if (files == null) {
			A.scanPath = A.default_book_folder;
			A.lastPath = "/sdcard";
			files = new File(A.lastPath).listFiles();
			if (files == null) {
				A.lastPath = "/";
				files = new File("/").listFiles();
			}
			if (files == null)
				return list;

			path = A.lastPath;
		}

		// Counts every entry, including hidden folders that are not added to the list.
		folderFileCount = files.length;

		setPathText();

		ArrayList<String> fileNameList = new ArrayList<String>();
		ArrayList<String> fileNameList2 = new ArrayList<String>();
		ArrayList<String> folderNameList = new ArrayList<String>();

		for (File file : files) {
			String fname = file.getName();
			if (file.isFile())
				if (A.isSupportedFile(fname))
					fileNameList.add(fname);
				else
					fileNameList2.add(fname);

			if (file.isDirectory()
					&& (A.showHiddenFiles || !fname.startsWith(".")))
				folderNameList.add(fname);
		}

		// Supported books come first, then other files; the final sort may still reorder them.
		fileNameList.addAll(fileNameList2);

		// folders
		fileListHasFolder = folderNameList.size() > 0;
		if (fileListHasFolder) {
			Map<String, Object> map3 = new HashMap<String, Object>();
			// "#*#1" and "#*#2" are section header rows marked "special"; click handling ignores
			// any row whose text starts with "#*#".
			map3.put("name", "#*#1");
			map3.put("image", R.drawable.aiunknow);
			map3.put("special", true);
			list.add(map3);
		}
		for (String name : folderNameList) {
			String path2;
			// Avoids a double slash for children of the root, e.g. "//data".
			if (path.equals("/"))
				path2 = "/" + name;
			else
				path2 = path + "/" + name;
			File file = new File(path2);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("image", R.drawable.iconfolder);
			map.put("date", file.lastModified());
			// Folders get size 0 so size sorting keeps them together.
			map.put("size", 0L);
			map.put("fullname", path2);
			list.add(map);
		}

		// files
		fileListHasFile = fileNameList.size() > 0;
		if (fileListHasFile) {
			Map<String, Object> map3 = new HashMap<String, Object>();
			map3.put("name", "#*#2");
			map3.put("image", R.drawable.aiunknow);
			map3.put("special", true);
			list.add(map3);
		}
		for (String name : fileNameList) {
			String path2 = path + "/" + name;
			File file = new File(path2);
			Map<String, Object> map2 = new HashMap<String, Object>();
			map2.put("name", name);
			map2.put("image", A.getFileIcon(path2));
			map2.put("date", file.lastModified());
			map2.put("size", file.length());
			map2.put("fullname", path2);
			list.add(map2);
		}

		sortFileLv(list, true, A.files_sort_by);
		return list;
	}

	public void setPathText() {
		setPathText(null);
	}

	public void setPathText(String text) {

		String path;

		if (text != null) {
			subTitle.setText(text);
			subTitle.setVisibility(View.VISIBLE);
		} else {
			subTitle.setVisibility(View.GONE);

			path = getCurrentPath();
			// Inside an archive "a.zip?dir/x" is shown as "a.zip?/dir/x" so the archive name
			// becomes its own breadcrumb cell; a trailing slash left by the replace is dropped.
			if (path.indexOf("?") != -1) {
				path = path.replace("?", "?/");
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);
			}

			setPathFolderList(path);
		}
	}

	String lastPathFolder;
	Drawable dFolderArrow;

	private void setPathFolderList(String path){
		// Rebuilds the breadcrumb only when the path changes, keeping the scroll position
		// otherwise.
		if (!path.equals(lastPathFolder)) {
			lastPathFolder = path;
			
			folderSV = main_files.findViewById(R.id.horizontalScrollView1);
			folderSV.setVisibility(View.VISIBLE);
			folderSV.setBackgroundColor(0x05333333);
			
			LinearLayout ll = (LinearLayout)main_files.findViewById(R.id.foldersLay);
			ll.removeAllViews();
			
			String[] folders;
			// The root "/" (or an empty path) yields a single empty segment, shown as "/".
			if (path.length() <= 1)
				folders = new String[]{""};
			else {
				folders = path.split("/");
			}
				
			String p = "";
			View.OnClickListener folderOnClick = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String tag = (String)v.getTag();
					// The "#" prefix marks the last cell, the current folder; its saved scroll
					// position is forgotten so reopening starts at the top.
					if (tag.startsWith("#")){ //the cell of the current folder
						tag = tag.substring(1);
						folderSelections.remove(tag);
					}
					if (isLocal()){
						// Reverses the "?/" display form back to "a.zip?" or "a.zip?dir/" so it is
						// a valid archive path.
						tag = tag.replace("?/", "?");
						if (tag.indexOf("?")!=-1){
							if (tag.endsWith("?"))
								tag = tag.substring(0, tag.length()-1);
							else tag+="/";
						}
						// On Android N and later "/" is not listed; tapping root toggles between
						// "/storage" and "/sdcard". The non-short-circuit "&" still evaluates both
						// operands.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N & tag.equals("/"))
							if(A.lastPath.equals("/storage"))
								tag = "/sdcard";
							else tag = "/storage";
						
						showFileList(tag);
					}
					else showCloudFolder(tag);
				}};
				
			int w = pathFolderWidth();
			if (dFolderArrow==null){
				dFolderArrow = getResources().getDrawable(R.drawable.arrow2);
				dFolderArrow.setBounds(0, 0, w/6, A.d(24f));
			}
			for (int i=0;i<folders.length;i++){
				// Local paths split from "/a/b" give "", "a", "b"; this rebuilds "/", "/a", "/a/b"
				// by omitting the slash before index 1. Cloud paths keep the tag followed by "/"
				// in the first cell.
				if (isLocal()) 
					p += (i==1?"":"/")+folders[i];
				else p += (i<=1?"":"/")+folders[i]+(i>0?"":"/");
				if (i==folders.length-1) p = "#"+p;
				TextView tv = new TextView(this);
				tv.setTag(p);
				tv.setText(folders[i].length()==0?"/":folders[i]);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(A.isTablet?13:12);
				tv.setTextColor(getBookTitleColor());
				tv.setMaxLines(1);
				tv.setEllipsize(TextUtils.TruncateAt.END); 
				tv.setBackgroundResource(R.drawable.my_about_selector);
				tv.setOnClickListener(folderOnClick);
				tv.setCompoundDrawables(null, null, dFolderArrow, null);
				ll.addView(tv, new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			// Scrolling is posted so it runs after the new cells are laid out; scrolling by count
			// times cell width shows the last cell.
			new Handler(){
				@Override
				public void handleMessage(Message msg) {
					((HorizontalScrollView)main_files.findViewById(R.id.horizontalScrollView1)).scrollTo(pathFolderWidth()*msg.what, 0);
				}
				
			}.sendEmptyMessage(folders.length);
		}
	}
	
	private int pathFolderWidth(){
		return A.isLargeTablet?A.d(140f):(A.isTablet?A.d(120f):A.d(100f));
	}
	
	private boolean isRootPath(String path){
		switch(A.files_from) {
			case 2: 
				return path.equals(A.DROPBOX_TAG + "/");
			case 4: 
				return path.equals(A.GDRIVE_TAG + "/");
			default:
				return path.equals("/");
		}
	}
	
	String getCurrentPath() {
		switch(A.files_from) {
		case 2: 
			return A.lastDropboxPath.startsWith(A.DROPBOX_TAG) ? A.lastDropboxPath : A.DROPBOX_TAG + A.lastDropboxPath;
		case 4: 
			return A.lastGdrivePath.startsWith(A.GDRIVE_TAG) ? A.lastGdrivePath : A.GDRIVE_TAG + A.lastGdrivePath;
		default:
			return A.lastPath;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		try {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
				dPadKeyPressed = true;
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				if (drawerLayout.isDrawerOpen(startDrawer))
					drawerLayout.closeDrawer(startDrawer);
				else
					openDrawer();
			}
			// Every branch that handles Back sets disableBackKey so onKeyUp does not pass the same
			// press on to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {// a back press consumed here is skipped in onKeyUp
				disableBackKey = false;

				if (drawerLayout.isDrawerOpen(startDrawer)) {
					drawerLayout.closeDrawer(startDrawer);
					disableBackKey = true;
					return result;
				}

				if (isSelectedState) {
					show_select_state(false);
					disableBackKey = true;
					return result;
				}

				if (A.lastTab == 3) {
					if (A.files_type == 1) {
						showFileList(A.lastPath);
						disableBackKey = true;
						return result;
					}else if (A.files_type == 3) {
						showCloudFolder(A.lastDropboxPath);
						disableBackKey = true;
						return result;
					}else if (A.files_type == 5) {
						showCloudFolder(A.lastGdrivePath);
						disableBackKey = true;
						return result;
					}
					String path = isLocal() ? A.lastPath.toLowerCase()
							: getCurrentPath();
					// "/sdcard" and "/mnt/sdcard" count as top folders, so Back from them exits
					// instead of going up.
					if (!isRootPath(path) && !path.equals("/sdcard") && !path.equals("/mnt/sdcard")) {
						goUpFolder();
						disableBackKey = true;
						return result;
					}
				}
				if (A.lastTab == 1) {
					if (doNetBack()) {
						disableBackKey = true;
						return result;
					}
				}

				if (A.lastTab == 2) {
					if (doShelfBack()) {
						disableBackKey = true;
						return result;
					}
				}
				
				if (A.lastTab == 4){
					if (A.lastStatisticsPage==0 && annotsLv!=null && annotBookLv!=null){
						if (annotsLv.getVisibility()==View.VISIBLE){
							annotsLv.setVisibility(View.GONE);
							annotShare.setVisibility(View.GONE);
							annotsLv.setAdapter(null);
							annotBookLv.setVisibility(View.VISIBLE);
							if (annotUpdated){
								annotUpdated = false;
								refreshAnnotList();
							}
							setStatisticsTabTitle();
							showTotalAnnotsCount(annotKey);
							return result;
						}else if (!com.dalvorio.books.T.isNull(annotKey)){
							annotKey = null;
							annotFilterClick.onClick(annotAll);
							refreshAnnotList();
							return result;
						}
					}
				}
				
				if (A.lastTab == 0 && !com.dalvorio.books.T.isNull(recent_searcy_key)){
					
					do_recent_search(null);
					return result;
				}
				
				// Stored before exitProgram, which can compare it against a second press.
				backExitTime = SystemClock.elapsedRealtime();
				exitProgram();
				
				return result;
			}
		} catch (Exception e) {
			A.error(e);
		}

		return result = super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (disableBackKey)
				disableBackKey = false;
			else
				result = super.onKeyUp(keyCode, event);
			break;

		case KeyEvent.KEYCODE_SEARCH:
			doSearchByTab();
			break;

		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}

		return result;
	}

	
	private void doSearchByTab() {
		switch (A.lastTab) {
		default:
			break;
		}
		
	}

	private void saveLastFileItem() {
		if (fileLv != null)
			A.lastPathItem = fileLv.getFirstVisiblePosition();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		zipper = null;

		// The header row sits at position 0, so positions are shifted down by one to index
		// fileList.
		if (fileLv.getHeaderViewsCount() > 0) {
			if (position == 0)
				return;
			position--;
		}

		if (isSelectedState) {
			((MyFileSimpleAdapter) getAdapter(fileLv)).inverseChecked(position);
			return;
		}
		
		// The "#*#" check relies on the string "fullname"; header rows lack it.
		if (fileList == null || ((String)fileList.get(position).get("fullname")).startsWith("#*#"))
			return;
		
		doFileItemClick(position);
	}

	private void doFileItemClick(int position) {
		String fullname = (String) fileList.get(position).get("fullname");
		
		if (!isLocal()){ 
			//it is dropbox/gdrive, open the cloud folder or file
			Integer i = (Integer) fileList.get(position).get("image");
			// Cloud folders are told apart only by their icon resource.
			boolean isFolder = i == R.drawable.iconfolder || i == R.drawable.aishare;
					
			if (isFolder)
				showCloudFolder(fullname);
			else openCloudFile(fullname, A.cloud_cache_path, A.files_from);
			return;
		}
			
		
		File file = new File(fullname);
		if (isZipPath(fullname) || file.isDirectory()) {
			// Saves the first visible row of the current folder so returning to it restores the
			// scroll.
			folderSelections.put(A.lastPath, fileLv.getFirstVisiblePosition());
			showFileList(fullname);
		}
		else if (fullname.indexOf("?") != -1 || file.isFile())
			openFile(fullname);
	}

	private void showZipFileList(String fullpath) {
		try {
			A.lastPath = fullpath;
			setPathText();

			int i = fullpath.indexOf("?");
			// "book.zip?dir/a.txt" splits into archive "book.zip" and virtual path "dir/a.txt";
			// with no "?" the virtual path is "" (archive root).
			String zipFileName = i != -1 ? fullpath.substring(0, i) : fullpath;
			String virtualPath = i != -1 ? fullpath.substring(i + 1) : "";
			zipper = BaseCompressor.createZipper(fullpath);

			fileList = new ArrayList<Map<String, Object>>();

			ArrayList<String> list = zipper.getFileList(virtualPath);

			for (i = 0; i < list.size(); i++) {
				String fname = list.get(i);
				BaseCompressor.ZRFileInfo info = zipper.getFileInfo(fname);
				if (info == null)
					continue;
				Map<String, Object> map = new HashMap<String, Object>();
				// Folder entries end with "/", so the name is taken from the path without the
				// trailing slash.
				map.put("name", fname.endsWith("/")?com.dalvorio.books.T.getFilename(com.dalvorio.books.T.getFilePath(fname)):com.dalvorio.books.T.getFilename(fname));
				map.put("image",
						fname.endsWith("/") ? R.drawable.iconfolder : 
								A.getFileIcon(fname));
				map.put("date", info.date);
				map.put("size", info.size);
				map.put("fullname", zipFileName + "?" + fname);
				fileList.add(map);
			}

			fileLv.setAdapter(new MyFileSimpleAdapter());
			A.files_type = 0;
		} catch (Exception e) {
			A.error(e);
		}
	}


	/**
	 * Lists a local folder, a browsable archive or a folder inside one in the files tab (leaving a
	 * search result), back at the place it was scrolled to, with the last book focused when it
	 * lies there. Before the files page exists only the path is kept for it.
	 */
	public void showFileList(String path) {
		if (fileLv == null) {
			A.lastPath = path;
			return;
		}
		if (isZipPath(path))
			showZipFileList(path);
		else {
			A.lastPath = path;
			fileList = createFileList(path);
			fileLv.setAdapter(new MyFileSimpleAdapter());
			A.files_type = 0;
		}
		Integer first = folderSelections.get(A.lastPath);
		if (first != null && first < fileLv.getCount())
			fileLv.setSelection(first);
		focusLastFile();
	}

	/**
	 * An archive the files tab opens like a folder (.zip or .rar; a ".fb2.zip" is a book), or a
	 * folder inside one ("a.zip?dir/"); an entry ("a.zip?x.txt") is opened instead.
	 */
	boolean isZipPath(String path) {
		if (path.indexOf("?") != -1)
			return path.endsWith("/");
		String s = path.toLowerCase();
		return (s.endsWith(".zip") && !s.endsWith(".fb2.zip") || s.endsWith(".rar")) && T.isFile(path);
	}

	public void openFile(String filename){
		openFile(filename, 0, true);
	}
	
	public void openFile(final String filename, final int requestCode, boolean showAlert) {
		// Only the archive part before "?" must exist on disk; the inner entry is read through the
		// cache file.
		String checkFile = filename.indexOf("?") != -1 ? filename.substring(0, filename.indexOf("?")) : filename;
		if (com.dalvorio.books.T.isFile(checkFile)){
			if (A.isSupportedFile(filename))
				openFile2(filename, requestCode);
			else {
				final String targetFile = BaseCompressor.getZRCacheFile(filename);
				if (A.isImageFileExt(com.dalvorio.books.T.getFileExt(targetFile))){
					Intent iv = new Intent(this, PicGalleryShow.class);
					iv.putExtra("imageFile", filename);
					startActivity(iv);
				}else if (A.isMimeWithSystem(com.dalvorio.books.T.getMIMEType(targetFile))){
					if (showAlert)
						com.dalvorio.books.T.openFileWithDefaultApp(this, targetFile);
					else if (com.dalvorio.books.T.getMIMEType(targetFile).startsWith("text"))
						openFile2(filename, requestCode);
					else 
						{
							com.dalvorio.books.T.openFileWithDefaultApp(this, targetFile);
							this.finish();
						}
							
				}else {
					if (showAlert){
						new MyDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.unknow_book_hint)
							.setPositiveButton(R.string.text_mode, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openFile2(filename, requestCode);
								}
							}).setNegativeButton(R.string.system_applications, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									com.dalvorio.books.T.openFileWithDefaultApp(ActivityMain.this, targetFile);
									
								}
							}).show();
					}else openFile2(filename, requestCode);
					
				}
			}
		}else
			com.dalvorio.books.T.showAlertText(this,getString(R.string.error), getString(R.string.filename) + " \""
						+ checkFile + "\" " + getString(R.string.not_exists));
	}


    public static boolean isPaused=false;
    
	public ListView recentLv;
    private boolean stopFileOperation;
    public PrefShelf prefShelf;

    MyViewPager mainPager;
    LayoutInflater mainPagerInflater;
    ImageView fab;
    Toolbar toolbar;
    View filterLay;
    
	TextView filterTitle;
    ProgressBar barProgress;
    
	boolean checkedCleanMasterIssue;

    ActionBar actionbar;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    protected void openFile2(String filename, int requestCode) {
        int type=A.getFileType(filename);
        // File types 10 and 11 open in the picture viewer. Its result is ignored because request
        // code 0 is not handled as a book result.
        if (type==11 || type==10) {
            Intent i =new Intent(this, PicGalleryShow.class);
            i.putExtra("imageFile", filename);

            startActivityForResult(i, 0);//open pictures, do not receive result
        }
        else {
            // The out-of-memory flag is reset before each book opens, so the result handler judges
            // only this reading session.
            T.isOutOfMemoryError=false;
            Intent i =new Intent(this, ActivityTxt.class);
            i.putExtra("bookFile", filename);
            startActivityForResult(i, requestCode);
        }
    }

    private void doDelayStartEvents() {
        startAdmob();
        doLicenseAndNewVersionCheck();
    }

    public static void do_add_desktop(final Activity selfPref, final String booFile, final String bookName) {
        Drawable d = A.getShelfCover(booFile);
        // When no shelf cover exists the user picks an image first. If the picked file cannot be
        // decoded, the default book drawable is used. Cancelling, which gives a null filename,
        // adds no shortcut.
        if (d == null) {
            PrefImageBrowser1 dlg = new PrefImageBrowser1(selfPref, new PrefImageBrowser1.OnSaveImage() {
                @Override
                public void onGetImageFile(String filename, String outerPath) {
                    A.outerImagesFolder=outerPath;
                    if (filename != null) {
                        Drawable d = A.getImagesDrawable(A.getCoverImages(false), filename, 0, 0);
                        if (d == null) d = selfPref.getResources().getDrawable(R.drawable.w_book_bottom);

                        A.addDesktopShortcut(selfPref, booFile, bookName, d);
                        T.showToastText(selfPref, selfPref.getString(R.string.add_to_desktop) + ": " + bookName);
                    }
                }

            }, A.getCoverImages(true), false, A.outerCoversFolder, 0, A.d(75), A.d(92), A.getContext().getString(R.string.book_cover));
            dlg.show();
            return;
        }

        A.addDesktopShortcut(selfPref, booFile, bookName, d);
        T.showToastText(selfPref, selfPref.getString(R.string.add_to_desktop) + ": " + bookName);
    }

    protected String getHtmlTitle(String html) {
        String title="";
        // Whitespace is collapsed first so that a <title> spanning several lines still matches,
        // since "." does not match newlines.
        String s=html.replaceAll("\\s+", " ");
        Pattern p = Pattern.compile("<title>(.*?)</title>");
        Matcher m = p.matcher(s);
        if (m.find() == true) {
            title = m.group(1).replace("&nbsp;", " ");
        }
        // Long titles are cut to 30 characters. When a space falls after index 20, the cut moves
        // back to that space so no word is split, and "..." is appended. For example, a
        // 40-character title with a space at index 25 becomes its first 25 characters plus "...".
        if (title.length()>30) {//cut all title, if > 30
            title=title.substring(0, 30);
            int i=title.lastIndexOf(" ");
            if (i>20) title=title.substring(0, i);
            title+="...";
        }
        return title;
    }

    protected void updateDrawerButtonText() {
        ((TextView) startDrawer.findViewById(R.id.buttonTv0)).setText(R.string.recent_list);
        ((TextView) startDrawer.findViewById(R.id.buttonTv1)).setText(R.string.my_shelf);
        ((TextView) startDrawer.findViewById(R.id.buttonTv2)).setText(R.string.myfiles);
        ((TextView) startDrawer.findViewById(R.id.buttonTv3)).setText(R.string.netlibrary);
        ((TextView) startDrawer.findViewById(R.id.buttonTv4)).setText((android.os.Build.VERSION.SDK_INT>= 11? getString(R.string.bookmark) +"/":"")
                +getString(R.string.read_statistics));

        ((TextView) startDrawer.findViewById(R.id.continueTv)).setText(R.string.menu_1);
        ((TextView) startDrawer.findViewById(R.id.optionsTv)).setText(R.string.button_options);
        ((TextView) startDrawer.findViewById(R.id.aboutTv)).setText(R.string.menu_3);
        ((TextView) startDrawer.findViewById(R.id.dayTv)).setText(A.mainNightTheme? R.string.day_theme:R.string.night_theme);
        ((TextView) startDrawer.findViewById(R.id.exitTv)).setText(R.string.exit);

    }



    protected void checkCleanMasterIssue() {
		// The flag is set before any early return so the check is attempted once whatever the
		// outcome.
		checkedCleanMasterIssue=true;
	  	File cache=new File(A.download_cache_path);
		if (cache.isDirectory()) {
			try {
				PackageManager pm = getPackageManager();
				// A NameNotFoundException means the package is absent, and the method returns
				// without checking the cover cache.
				pm.getPackageInfo("com.cleanmaster.mguard", PackageManager.GET_ACTIVITIES);
            }
            catch (PackageManager.NameNotFoundException e1) {
                //do nothing while no clean master
                return;
            }
            //has clean master
			try {
                int c1 = BookDb.getBookCount();
                int c2 = 0, c3 = 0;
                // listFiles() can return null on an I/O error. That case ends up in the catch
                // below through the loop's NullPointerException.
                File[] files = cache.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        c2++;
                        if (T.getFileExt(file.getName()).equals(".png")) c3++;
                    }
                }

				boolean showWarning = false;
				// The warning is only considered with more than 3 books in the database. It shows
				// when the cache holds no files or no PNG covers, or, with more than 15 books,
				// fewer than 3 PNGs. For example, 20 books with 2 PNGs triggers it, while 10 books
				// with 2 PNGs does not.
				if (c1 > 3) {
					if (c2 == 0 || c3 == 0) showWarning = true;
					else if (c1 > 15 && c3 < 3) showWarning = true;
				}
				
				if (showWarning) {
					final ScrollView localScrollView = (ScrollView) (LayoutInflater.from(this)).inflate(R.layout.do_event_confirm, null);
					TextView text = (TextView) (localScrollView.findViewById(R.id.ofTextView));
					final CheckBox ofNeverAskAgain = (CheckBox) (localScrollView.findViewById(R.id.ofNeverAskAgain));
					String text2 = "Please check if you installed \"Clean Master\" which may remove cover cache files carelessly, "
									+"then click \"Import Books\" to scan for book covers again.";
					text.setText(text2);

					new MyDialog.Builder(this).setTitle("Covers cleaned by \"Clean Master\"?").setView(localScrollView).setCancelable(false)
							.setPositiveButton(R.string.import_ebooks2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							// Both buttons store the never-ask-again choice; only the positive one
							// starts the shelf import.
							A.askClearMasterIssue = !ofNeverAskAgain.isChecked();
							doShelfImport();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface paramDialogInterface, int paramInt) {
							A.askClearMasterIssue = !ofNeverAskAgain.isChecked();
						}
					}).show();
				}
				
			} catch (Exception e) {
				A.error(e);
			}
		}	  
    }


    @Override
  	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // With a header view in the list, position 0 is the header and is consumed. Positions
        // after it are shifted down by one so they index fileList.
        if (fileLv.getHeaderViewsCount()>0) {
            if (position==0) return true;
            position--;
        }

        // While selection mode is already on, the long press is not consumed.
        if (isSelectedState) return false;
        String filename = (String) fileList.get(position).get("fullname");
        // Entries whose fullname starts with "#*#" cannot enter selection mode, so the long press
        // is left unhandled for them.
        if (filename.startsWith("#*#")) return false;

        show_select_state(true);

        ((MyFileSimpleAdapter) getAdapter(fileLv)).setChecked(position);

        return true;
    }




    protected void download_cover(final String fullname, BookDb.BookInfo bi) {
        if (bi==null) {
            if (!T.isFolder(fullname) && A.isReadableFile(fullname)) {
                bi=BookDb.getBook(fullname);
                if (bi==null) bi=BookDb.createBookInfoFromFile("", fullname, false);
            }
        }

        // The search key is the title and author when book info exists, otherwise the bare
        // filename. Separators and format tags such as "(PDF)" are removed so the search gets
        // cleaner terms.
        String key=bi!=null?bi.book+" "+bi.author:T.getOnlyFilename(fullname);
        key=key.replace('_', ' ').replace('-', ' ').replace("(TXT)", "").replace("(HTM)", "").replace("(HTML)", "")
                .replace("(PDF)", "").trim();
        new PrefDownloadCover(this, new PrefDownloadCover.OnSaveImage() {
            @Override
            public void onGetImageFile(String saveTo, Drawable d) {
                if (d != null) {
                    // The cached drawable for this path is dropped before overwriting the file so
                    // lists reload the new cover. Only the list of the current tab is refreshed.
                    imageCache.remove(saveTo);
                    T.drawableToFile(d, saveTo);

                    //refresh view
                    if (A.lastTab == 0) myNotifyDataSetChanged(recentLv);
                    if (A.lastTab == 3) myNotifyDataSetChanged(fileLv);
                    if (A.lastTab == 2) myNotifyDataSetChanged(getShellBooksAdapter());
                }
            }
        }, A.download_cache_path+"/"+T.getFilename(fullname)+"_3.png", key, 0).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        A.log("-main:onActivityResult");
        try {
            // Request code 21 is the account picker result. A missing account name, whether from
            // cancelling or from no extras, falls back to files_from 0 and refreshes the cloud
            // indicator.
            if (requestCode == 21) {
                String accountName = null;
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {

                    accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                }

                if (accountName != null) {
                    A.getGdrive().saveAccount(accountName);
                    A.getGdrive().initService();
                    A.getGdrive().checkAccountAuthThread();
                } else {
                    A.files_from=0;
                    updateFilesCloudIndicator(true, A.files_from);
                }
                return;
            } else if (requestCode == 22) {
                if (resultCode == Activity.RESULT_OK) {
                    A.files_from=4;
                    showCloudFolder(A.lastGdrivePath);
                } else {
                    A.getGdrive().showAccountPickDialog();
                }
                return;
            } else if (requestCode == 202) {
                if (resultCode == RESULT_OK) {
                    Uri treeUri = data.getData();

                    DocumentFile d=DocumentFile.fromTreeUri(this, treeUri);
                    //verify
                    if (d.findFile("Android") == null && d.findFile("LOST.DIR") == null) {
                        requestGrantSD();//manually choose again
                    }
                    else {
                        SD.saveTreeUri(treeUri);
                        getContentResolver().takePersistableUriPermission(treeUri,
                                                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        } catch (Exception e) {
            A.error(e);
        }

        // While inStarting is set, the shared result handling is skipped and the next onResume
        // clears the flag. Only the first result after a successful refresh is swallowed this way.
        if (inStarting) return;
        doOriginalActivityResult(requestCode, resultCode, data);
    }

    private void doOriginalActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            selfPref=this;
            A.clearTxts();
            System.gc();

            // When memory is short or an out-of-memory error was flagged, the app is restarted
            // rather than refreshed. forceRebootToMain is persisted first so the restart can see
            // why it happened.
            if (!T.isOutOfMemoryError && !A.isLowestMemory()) {
                if (A.mainThemeChanged) {
                    updateMainTheme(true);
                    setAdLayColor();
                }
                else
                if (mainPager==null || mainPagerInflater==null) {
                    // Clearing mainPager makes setTabType rebuild the pager from scratch instead
                    // of reusing a half-initialised one.
                    mainPager = null;
                    setTabType(A.lastTab);
                }
                else {
                    if (A.lastTab == 0 && recentLv!=null) {
                        updateRecentList(true);//refresh list
                    }
                    else if (A.lastTab == 3) {
                        checkLocalFilesRefresh(true);
                    }
                    else if (A.lastTab == 4) {
                        if (annotBookLv!=null) {
                            updateAnnotIfLastFileUpdated();
                        }
                    }
                }
                A.mainThemeChanged=false;

                A.forceRebootToMain=false;
                // The flag is written with commit() so it is on disk before anything else runs;
                // the reboot branch below relies on the same ordering before restartApp().
                getSharedPreferences("options1002", 0).edit().putBoolean("forceRebootToMain", A.forceRebootToMain).commit();

                // Setting inStarting here makes the following onResume skip its own local-folder
                // refresh, because this method has just refreshed the current tab.
                inStarting=true;
            } else {
                //restart main activity if out of memory
                A.saveMemoryLog("**main force reboot**");
                A.forceRebootToMain = true;
                getSharedPreferences("options1002", 0).edit().putBoolean("forceRebootToMain", A.forceRebootToMain).commit();
                restartApp();
            }
        } catch (Exception e) {
            A.error(e);
        }
    }

    private void doContinueReading() {
        openFile(A.lastFile);
        if (A.remoteRecentItem!=null) {
            A.remoteRecentItem=null;
            updateRecentList(true);
        }
    }

    private boolean hasNewFiles() {
        // Only real local folders are checked: the root and paths containing "?" are skipped. A
        // change in entry count is treated as new files, so a folder where one file was added and
        // another removed in between is not detected.
        if (isLocal() && !A.lastPath.equals("/") && A.lastPath.indexOf("?")==-1) {
            File[] files=new File(A.lastPath).listFiles();
            if (files != null && files.length != folderFileCount) {
                return true;
            }
        }
        return false;
    }

    private void checkLocalFilesRefresh(boolean focusToLast) {
        if (A.lastTab == 3) {
            try {
                if (this.hasNewFiles()) {
                    if (fileLv!=null) {
                        // The scroll position is remembered per path before the list is rebuilt so
                        // it can be restored afterwards.
                        folderSelections.put(A.lastPath, fileLv.getFirstVisiblePosition());
                    }
                    showFileList(A.lastPath);
                } else {
                    if (focusToLast) focusLastFile();
                }
            } catch (Exception e) {
                A.error(e);
            }
        }

    }

    @Override
    protected void onPause() {
    	A.log("-main:onPause");
    	isPaused=true;
    	saveLastFileItem();

        // Clearing both reboot flags before saving options means a normal pause never leaves a
        // pending forced restart.
        A.forceRebootToMain=false;
        A.forceRebootToTxt=false;
        A.SaveOptions(this);
        super.onPause();

        A.trackerDispatch(false);
        clearImageCache();
    }

    @Override
    protected void onResume() {
        A.log("-main:onResume");
        isPaused=false;
    	super.onResume();
        selfPref=this;
        T.scanCanceled=false;

        // A resume that follows a handled activity result skips this refresh because it was
        // already done there. The flag is then cleared for later resumes.
        if (!inStarting && isLocal()) {
            checkLocalFilesRefresh(false);
        }
        inStarting=false;
        onResumeExecuted=true;

        A.getScreenRealHeight(this);

        // Returning from the Dropbox sign-in window re-checks authorisation. If the files tab is
        // showing cloud files, it shows the Dropbox folder when logged in and otherwise falls back
        // to local files.
        if (A.syncWindowOpened) {
            A.syncWindowOpened=false;
            A.getDropbox().checkDropboxAuth();
            if (A.lastTab==3 && !isLocal()) {
                if (A.isCloudLoggined()) {//login already
                    A.files_from=2;
                    showCloudFolder(A.lastDropboxPath);
                }
                else {
                    A.files_from=0;
                    updateFilesCloudIndicator(true, A.files_from);
                }
            }
        }
        
        downloadCloudRecentList();

        // a book the net library downloaded meanwhile (OpenFile_Receiver) goes on the shown shelf
        if (BookDb.hasNewDownload) {
            BookDb.hasNewDownload=false;
            updateShelf();
        }
        
        if (MrAd.instance!=null) MrAd.instance.finished=false;
    }
    
    @Override
    protected void onDestroy() {
    	A.log("-main:onDestroy");
        if (prefShelf!=null) prefShelf.dismiss();
        if (prefAbout!=null) prefAbout.dismiss();
        // Cancelling scans and file operations here stops background work from touching this
        // activity after it is destroyed.
        T.scanCanceled=true;
        stopFileOperation=true;
        A.bookmarksList=null;
        A.missedFontsTipped = null;
    	super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        clearImageCache();

        super.onLowMemory();
    }

    private void initDrawerLayout() {
        // Saved theme and FAB settings are read before updateMainTheme below uses them. On first
        // install the defaults already set elsewhere are kept.
        if (!A.firstTimeInstall) {
            SharedPreferences sp = getSharedPreferences("options1002", Context.MODE_PRIVATE);
            A.mainNightTheme = sp.getBoolean("mainNightTheme", false);
            A.fabButtonType = sp.getInt("fabButtonType2", -1);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        startDrawer = (FrameLayout) findViewById(R.id.start_drawer);
        toolbar= (Toolbar)findViewById(R.id.toolbar);
        filterLay = findViewById(R.id.filterLay);
        filterTitle = (TextView) findViewById(R.id.filterTitle);
        subTitle = (TextView) findViewById(R.id.subTitle);
        barProgress = (ProgressBar) findViewById(R.id.barProgress);

        fab=(ImageView)findViewById(R.id.fav_read);

        logo= (DarkImageView)startDrawer.findViewById(R.id.logo);
        logo.alpa=40;

        int pw = A.isTablet? A.d(28):A.d(24);
        barProgress.setLayoutParams(new Toolbar.LayoutParams(pw, pw, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        barProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

        ((TextView) startDrawer.findViewById(R.id.buttonTv4)).setText((android.os.Build.VERSION.SDK_INT>= 11? getString(R.string.bookmark) +"/":"")
                +getString(R.string.read_statistics));

        updateMainTheme(false);

        filterTitle.setOnClickListener(this);
        filterLay.setOnClickListener(this);
        setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();

        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);

        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelectedState) openDrawer();
                else show_select_state(false);
            }
        });

        startDrawer.findViewById(R.id.button0).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.button1).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.button2).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.button3).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.button4).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.continueLay).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.continueLay).setOnLongClickListener(favLongTap);
        startDrawer.findViewById(R.id.optionsLay).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.aboutLay).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.dayLay).setOnClickListener(startDrawerClickEvents);
        startDrawer.findViewById(R.id.exitLay).setOnClickListener(startDrawerClickEvents);

        startDrawer.findViewById(R.id.button0).setFocusable(true);
        startDrawer.findViewById(R.id.button1).setFocusable(true);
        startDrawer.findViewById(R.id.button2).setFocusable(true);
        startDrawer.findViewById(R.id.button3).setFocusable(true);
        startDrawer.findViewById(R.id.button4).setFocusable(true);
        startDrawer.findViewById(R.id.button4).setNextFocusDownId(R.id.optionsLay);
        startDrawer.findViewById(R.id.button4).setNextFocusRightId(R.id.optionsLay);

        startDrawer.findViewById(R.id.continueLay).setFocusable(true);
        startDrawer.findViewById(R.id.optionsLay).setFocusable(true);
        startDrawer.findViewById(R.id.aboutLay).setFocusable(true);
        startDrawer.findViewById(R.id.dayLay).setFocusable(true);
        startDrawer.findViewById(R.id.exitLay).setFocusable(true);


        // This listener replaces the drawerToggle registered above, so the toggle's callbacks are
        // forwarded by hand. Closing the drawer deliberately forwards nothing.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerStateChanged(int newState) {
                drawerToggle.onDrawerStateChanged(newState);
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                drawerToggle.onDrawerSlide(drawerView, slideOffset);
                // Message 1000 is sent when the drawer opens and repeatedly while it slides below
                // 0.3 offset.
                if (slideOffset<0.3) handler.sendEmptyMessage(1000);
            }

            public void onDrawerOpened(View drawerView) {
                drawerToggle.onDrawerOpened(drawerView);
                handler.sendEmptyMessage(1000);
            }

            public void onDrawerClosed(View drawerView) {
            }
        });


        init_cn();
    }

    public void measureDrawerButtons() {
        if (startDrawer==null || startDrawer.findViewById(R.id.scrollLay)==null) return;
        int h1=startDrawer.findViewById(R.id.scrollLay).getHeight();
        int h2=startDrawer.findViewById(R.id.buttonLay).getHeight();
        int p=-1;
        // When the scroll area is shorter than the buttons, the padding shrinks to 6dp. When it is
        // taller by more than 20dp, the padding grows to 8dp. In between, the padding is left
        // unchanged.
        if (h1<h2) p=A.d(6);
        else if (h1 > h2+A.d(20)) {
            p=A.d(8);
        }
        if (p==-1) return;

        // The padding is only reset when it differs, which avoids relayout on every call.
        if (startDrawer.findViewById(R.id.button0).getPaddingTop()!=p) {
            A.log("*change drawer buttons, h1:"+h1+" h2:"+h2);
            startDrawer.findViewById(R.id.button0).setPadding(A.d(16), p, p, p);
            startDrawer.findViewById(R.id.button1).setPadding(A.d(16), p, p, p);
            startDrawer.findViewById(R.id.button2).setPadding(A.d(16), p, p, p);
            startDrawer.findViewById(R.id.button3).setPadding(A.d(16), p, p, p);
            startDrawer.findViewById(R.id.button4).setPadding(A.d(16), p, p, p);
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(startDrawer);
    }


	MyViewPager statisticsPager;
	
	ListView statisticsLv;
	DragListView shelfLv;	
	ListView shelfCollectionLv;
	
	Menu menu;
	MenuItem mmItem1, mmItem2, mmItem3,mmItem4, mmB1, mmB2, mmSearch, mmDelete, mmMenu, mmSelectAll;	
	SearchView searchView;
	String lastSearchViewQuery;
	public ArrayList<BookDb.BookInfo> listShelfBooks;
	
	public void showFavButton() {
		int h = getResources().getDisplayMetrics().heightPixels;
		// The logo is shown on tablets or screens taller than 900 px. It is hidden in landscape
		// unless the device is a large tablet.
		startDrawer.findViewById(R.id.logo).setVisibility(A.isTablet || h > 900 ? (A.isLargeTablet ? View.VISIBLE : (A.isLandscape() ? View.GONE : View.VISIBLE)) : View.GONE);
		// fabButtonType 1 puts "continue reading" in the drawer instead of the floating button.
		// Otherwise the drawer shows "about" and the button is shown.
		startDrawer.findViewById(R.id.continueLay).setVisibility(A.fabButtonType == 1 ? View.VISIBLE :  View.GONE);
		startDrawer.findViewById(R.id.aboutLay).setVisibility(A.fabButtonType == 1 ? View.GONE :  View.VISIBLE);
		fab.setVisibility(A.fabButtonType == 1 ? View.GONE : View.VISIBLE);
		fab.setOnClickListener(this);
		fab.setFocusable(true);
		fab.setOnLongClickListener(favLongTap);
	}
	
	private void doFavButton() {
		// A value of -1 means the tip has never been shown. The type is set to 0 before the dialog
		// opens, so the tip appears only once. Cancel then just closes it.
		if (A.fabButtonType == -1) {
			A.fabButtonType = 0;
			new MyDialog.Builder(ActivityMain.this).setTitle(R.string.tip).setMessage(R.string.fab_tip).
				setNegativeButton(android.R.string.cancel, null).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doContinueReading();
					}
				}).show();	 
		} else {			
			doContinueReading();
		}
	}

	private void forceFavVisible(boolean flag) {
		// With fabButtonType 1 the button must stay hidden whatever flag asks for.
		if (A.fabButtonType == 1) {
			fab.setVisibility(View.GONE);
			return;
		}
		
		// The visibility checks skip the fade when the button is already in the requested state,
		// so repeated calls don't replay the animation.
		if (!flag && fab.getVisibility() == View.VISIBLE) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			fab.startAnimation(anim);
			fab.setVisibility(View.GONE);
		}
		if (flag && fab.getVisibility() == View.GONE) {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			fab.startAnimation(anim);
			fab.setVisibility(View.VISIBLE);
		}
	}

	private void updateMainTheme(boolean updateList) {
		boolean n = A.mainNightTheme;
		// The colours are reapplied when the list must be rebuilt or night theme is on. A day
		// theme without a list update keeps the current colours.
		if (updateList || n) {
			cnThemeChange();
	
			((TextView) startDrawer.findViewById(R.id.dayTv)).setText(n ? R.string.day_theme : R.string.night_theme);
			((ImageView) startDrawer.findViewById(R.id.dayB)).setImageResource(n ? R.drawable.btn_day : R.drawable.btn_night);
			fab.setImageResource(n ? R.drawable.fab_read_night : R.drawable.fab_read);
			// Status bar colouring needs API 21. The flag lets the window paint the bar
			// background.
			if (Build.VERSION.SDK_INT >= 21) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(getResources().getColor(n ? R.color.material_grey_850: R.color.material_blue_800));		
			}
			
			toolbar.setBackgroundColor(getToolBarColor());
	        startDrawer.setBackgroundColor(getBookCardColor());
	        drawerLayout.setBackgroundColor(getBaseFrameColor());
	        
	        int font = getBookTitleColor();
	        ((TextView) startDrawer.findViewById(R.id.buttonTv0)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv1)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv2)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv3)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv4)).setTextColor(font);
	        
	        font = getResources().getColor(n ? R.color.material_grey_400 : R.color.material_grey_700);
	        ((TextView) startDrawer.findViewById(R.id.continueTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.optionsTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.aboutTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.dayTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.exitTv)).setTextColor(font);
	        
	    	startDrawer.findViewById(R.id.line1).setBackgroundColor(n ? 0xFF5A5A5A : 0xFFE5E5E5);
	    	startDrawer.findViewById(R.id.line2).setBackgroundColor(n ? 0xFF5A5A5A : 0xFFE5E5E5);
			
	    	if (updateList) {
	    		// If the pager already exists, the list adapters are cleared and the current tab
	    		// is redrawn in place. Otherwise the tab is built from scratch.
	    		if (mainPager != null && mainPagerInflater != null) {
		    		clearDataSet(recentLv);
		    		clearDataSet(shelfLv);
		    		clearDataSet(shelfCollectionLv);
		    		clearDataSet(fileLv);
		    		clearDataSet(netLv);
					clearDataSet(statisticsLv);
					clearDataSet(annotsLv);
					clearDataSet(annotBookLv);
					// These are reset so the folder list and statistics pager are rebuilt with the
					// new colours rather than reused.
					lastPathFolder = null;
					statisticsPager = null;
		         
			        updateTab(A.lastTab, true);
			        System.gc();
	    		} else {
					mainPager = null;
					setTabType(A.lastTab);
	    		}
	        }
		}
	}

	private int getToolBarColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_800: R.color.material_blue_600);
	}

	private int getBaseFrameColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_720: R.color.material_grey_200);
	}

	private int getBookCardColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_800: R.color.material_grey_50);
	}
	
	public int getBookTitleColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_200: R.color.material_grey_900);
	}

	private int getFileCardColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_750: R.color.material_grey_50);
	}
	
	public int getFileTitleColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_200: R.color.material_grey_800);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		A.log("-onCreateOptionsMenu");
		this.menu = menu;
		getMenuInflater().inflate(R.menu.actions, menu);
		initActionItems();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		A.log("-onPrepareOptionsMenu");
		this.menu = menu;
		setActionItemsVisible();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		doActionItem(item);
		// Returning false lets the normal menu handling continue after doActionItem.
		return false;
	}

	private void setActionItemsVisible() {
		// The menu items are looked up in initActionItems(). Until onCreateOptionsMenu has run,
		// they are all null, so the method does nothing.
		if (mmB1 == null)
			return;

		// Every optional item starts hidden. The tab and selection branches below then show only
		// what applies, so nothing stays visible from an earlier tab.
		mmB1.setVisible(false);
		mmB2.setVisible(false);
		mmDelete.setVisible(false);
		mmItem1.setVisible(false);
		mmItem2.setVisible(false);
		mmItem3.setVisible(false);
		mmItem4.setVisible(false);
		mmSelectAll.setVisible(false);
		setActionFilterVisible();

		// Only the first statistics page (annotations) of tab 4 can be searched. The other
		// statistics pages behave like tabs without search.
		boolean isAnnotTab = A.lastTab == 4 && A.lastStatisticsPage == 0;
		if (A.lastTab != 0 && A.lastTab != 2 && A.lastTab != 3 && A.lastTab != 1 && !isAnnotTab) {
			mmSearch.setVisible(false);
			actionbar.setDisplayShowTitleEnabled(true);
		} else {
			mmSearch.setVisible(!isSelectedState);
			actionbar.setDisplayShowTitleEnabled(A.lastTab == 0 || isAnnotTab || isSelectedState || A.lastTab == 1);
		}

		if (!isSelectedState) {
			switch (A.lastTab) {
			case 0:
				mmItem1.setVisible(true);
				mmItem1.setTitle(R.string.menu_1);
				break;
			case 1:
				mmItem1.setVisible(true);
				mmItem1.setTitle(R.string.user_account);
				break;
			case 2:
				mmB1.setVisible(true);
				mmItem1.setVisible(true);
				mmItem2.setVisible(true);
				mmB1.setIcon(R.drawable.filter);
				mmB1.setTitle(R.string.shelf_reading_state_filter);
				mmItem1.setTitle(R.string.import_ebooks2);
				mmItem2.setTitle(R.string.open_random_book);
				break;
			case 3:
				mmItem1.setVisible(true);
				mmItem2.setVisible(true);
				mmItem1.setTitle(R.string.new_folder);
				mmItem2.setTitle(getString(R.string.sort));
				break;
			case 4:
				mmItem1.setVisible(true);
				mmItem1.setTitle(getString(A.lastStatisticsPage == 0 ? R.string.menu_1 : R.string.clear_all_statistics));
				break;
			}
		} else {
			// In selection mode, several items are offered only when exactly one entry is
			// selected, for example details or item 3 on tab 3.
			boolean isMulti = isMultiItemsSelected();
			mmDelete.setVisible(true);
			mmSelectAll.setVisible(true);
			mmSelectAll.setTitle(T.combineString(getString(R.string.reverse_select), A.getStringArrayItem(R.array.shelf_filter_options, 0)));
			switch (A.lastTab) {
			case 0:
				mmB1.setVisible(!isMulti);
				mmB2.setVisible(true);
				mmB1.setIcon(R.drawable.a_detail);
				mmB2.setIcon(R.drawable.a_favorite);
				mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 1));
				mmB2.setTitle(getString(R.string.import_ebooks) + " (" + getString(R.string.add_to_favorites) + ")");
				break;
			case 2:
				mmB1.setVisible(true);
				mmB2.setVisible(true);
				if (!isMulti) {
					mmB1.setIcon(R.drawable.a_detail);
					mmB2.setIcon(R.drawable.a_favorite);
					mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 1));
					mmB2.setTitle(A.getStringArrayItem(R.array.shelf_popup, 0));
				} else {
					mmB1.setIcon(R.drawable.a_favorite);
					mmB2.setIcon(R.drawable.a_tags);
					mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 0));
					mmB2.setTitle(getString(R.string.book_tags).trim().replace(":", ""));
				}
				mmItem1.setVisible(true);
				mmItem1.setTitle(R.string.shelf_reading_state_filter);
				break;
			case 3:
				mmItem1.setVisible(true);
				mmItem2.setVisible(true);
				mmItem3.setVisible(!isMulti);
				// Local files can only be copied, while cloud files can also be downloaded.
				mmItem1.setTitle(getString(R.string.copy) + (isLocal() ? "" : " | " + getString(R.string.download)));
				mmItem2.setTitle(R.string.move);
				mmItem3.setTitle(A.getStringArrayItem(R.array.file_related, 5));
				if (isLocal()) {
					mmB1.setVisible(!isMulti);
					mmB2.setVisible(true);
					mmB1.setIcon(R.drawable.a_detail);
					mmB2.setIcon(R.drawable.a_favorite);
					mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 1));
					mmB2.setTitle(getString(R.string.import_ebooks) + " (" + getString(R.string.add_to_favorites) + ")");
					break;
				}
				// cloud files: offer download unless a folder is selected
				if (!((MyFileSimpleAdapter) getCurMultiSelectAdapter()).isSelectedCloudFolder()) {
					mmB1.setVisible(true);
					mmB1.setIcon(R.drawable.a_download);
					mmB1.setTitle(R.string.download);
				}
				break;
			}
		}
	}

	private void setActionFilterVisible() {
		filterLay.setVisibility((A.lastTab == 2 || A.lastTab == 3) && !isSelectedState ? View.VISIBLE : View.GONE);
		if (A.lastTab == 2)
			setShelfTypeText();
		else
			subTitle.setVisibility(View.GONE);
	}

	private void doActionItem(MenuItem m) {
		// While items are selected, the menu items take on selection meanings, so they go to their
		// own handler before any per-tab handling.
		if (isSelectedState) {
			doSelectStateItem(m);
			return;
		}

		switch (A.lastTab) {
		case 0:
			if (m == mmItem1)
				doContinueReading();
			break;
		case 1:
			if (m == mmItem1)
				CN.goAccount(this);
			break;
		case 2:
			if (m == mmB1)
				showShelfFilterOptions();
			if (m == mmItem1)
				doShelfImport();
			if (m == mmItem2)
				doOpenRandomBook();
			break;
		case 3:
			if (m == mmItem1)
				createNewFolder();
			if (m == mmItem2)
				do_local_sort();
			break;
		case 4:
			if (m == mmItem1) {
				if (A.lastStatisticsPage == 0) {
					doContinueReading();
					break;
				}
				new MyDialog.Builder(this).setTitle(R.string.confirmation)
					.setMessage("\n" + getString(R.string.clear_all_statistics) + "?\n")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Resets the counters to a fresh state with one day counted, then
							// records today through incReadDays() before deleting the stored rows
							// and refreshing the view.
							A.statistics_pages = 0;
							A.statistics_words = 0;
							A.statistics_time = 0;
							A.statistics_days = 1;
							A.statistics_last_day = 0;
							A.incReadDays();
							BookDb.deleteAllStatistics();
							updateStatisticsInfo(true);
						}
					}).setNegativeButton(android.R.string.no, null).show();
			}
			break;
		}
	}

	private void doOpenRandomBook() {
		// Does nothing when the shelf list is empty or not yet loaded. The random index must fall
		// inside 0..size-1.
		if (listShelfBooks != null && listShelfBooks.size() != 0)
			openFile(listShelfBooks.get(T.myRandom(listShelfBooks.size())).filename);
	}

	private void setActionBarSelectState(boolean visible) {
		if (visible) {
			// Selection mode always opens with a single item, hence the title "1".
			actionbar.setTitle("1");
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			toolbar.setBackgroundColor(getResources().getColor(R.color.material_grey_600));
			setActionItemsVisible();
			drawerToggle.setDrawerIndicatorEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(true);
		} else {
			actionbar.setDisplayHomeAsUpEnabled(false);
			drawerToggle.setDrawerIndicatorEnabled(true);
			toolbar.setBackgroundColor(getToolBarColor());
			setActionItemsVisible();
		}
	}
	
	private void initActionItems() {
		mmB1 = menu.findItem(R.id.mmB1);
		mmB2 = menu.findItem(R.id.mmB2);
		mmDelete = menu.findItem(R.id.mmDelete);
		mmItem1 = menu.findItem(R.id.mmItem1);
		mmItem2 = menu.findItem(R.id.mmItem2);
		mmItem3 = menu.findItem(R.id.mmItem3);
		mmItem4 = menu.findItem(R.id.mmItem4);
		mmSelectAll = menu.findItem(R.id.mmSelectAll);
		mmMenu = menu.findItem(R.id.mmMenu);

		mmSearch = menu.findItem(R.id.mmSearch);

		searchView = (SearchView) MenuItemCompat.getActionView(mmSearch);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				saveSearckKey(query);
				doSearch(query);
				searchView.clearFocus();
				//rebuild the options menu
				supportInvalidateOptionsMenu();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				lastSearchViewQuery = query;
				showSearchSuggestions(query);
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setActionFilterVisible();
				return false;
			}
		});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int arg0) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int arg0) {
				// Saves the text typed so far, not the suggestion itself. The search then runs on
				// searchKeys at the clicked position, so searchKeys must line up index for index
				// with the suggestions shown.
				saveSearckKey(lastSearchViewQuery);
				doSearch(searchKeys.get(arg0));
				searchView.clearFocus();
				//rebuild the options menu
				supportInvalidateOptionsMenu();
				return false;
			}
		});

		((SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text)).setThreshold(0);


		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				filterLay.setVisibility(View.GONE);
				// Clears any leftover query each time the search box opens, and hides the filter
				// bar so the box has room.
				searchView.setQuery("", false);
			}
		});
	}

	ArrayList<String> savedKeys;
	ArrayList<String> searchKeys;
	private String curKeyFile;

	//this method is called when user submits/clicks a keywords
	protected void doSearch(String queryOrig) {
		String key = queryOrig;
		// Queries starting with "#0#" clear this tab's saved history rather than searching.
		// Nulling savedKeys makes the next getSavedKeys() read the file again.
		if (key.startsWith("#0#")) {
			T.deleteFile(getKeyXmlFile());
			savedKeys = null;
		} else if (key.startsWith("#1#")) {
			// "#1#...#2#" marks a direct pick. The text between the markers is a file path on tabs
			// 0 and 2, a list index on tab 3, or an annotation key on tab 4. A query with "#1#"
			// but no "#2#" makes indexOf return -1, and substring throws.
			String s = key.substring(3, key.indexOf("#2#"));
			if (A.lastTab==2 || A.lastTab==0) {
				openFile(s);
			}
			if (A.lastTab==3) {
				doFileItemClick(Integer.valueOf(s));
			}
			if (A.lastTab==4) {
				if (annotBookLv.getVisibility() == View.VISIBLE) {
					// In the annotated-book list the picked value has the form "book*key". The
					// part before the first '*' selects the book and the rest becomes annotKey. If
					// there is no '*', substring(0, -1) throws.
					int i = s.indexOf("*");
					annotKey = s.substring(i + 1);
					showOneBookAnnots(s.substring(0, i));
				} else {
					do_annot_search(s);
				}
			}
		} else {
			if (A.lastTab == 2) {
				showShelfBookList(key);
			}
			if (A.lastTab == 3) {
				if (isLocal()) do_local_search2(key); else cloud_search(key);
			}
			if (A.lastTab==1) {
				// in an open catalog that has a search (setDownloadSearchVisible) its own search,
				// a new page of the catalog; else the store's
				if (netLv != null && Integer.valueOf(1).equals(netLv.getTag()) && lastLibrary != null
						&& !T.isNull(lastLibrary.searchUrl)) {
					lastItemBaseUrl = lastLibrary.searchUrl.replace("{searchTerms}", Uri.encode(key));
					openBookListFromUrl(lastItemBaseUrl, DOWNLOAD_OK_REFRESH);
				} else
					do_netLibrary_search2(key);
			}
			if (A.lastTab==4) {
				do_annot_search(key);
			}
			if (A.lastTab==0) {
				do_recent_search(key);
			}
		}
	}

	private String getKeyXmlFile() {
		// Each tab keeps its own search history file. Tab 4 and any other tab number fall through
		// to "annot_search".
		String s = A.xml_files_folder + "/" + 
				(A.lastTab == 0 ? "dash_search" :
					(A.lastTab == 2 ? "shelf_search" :
						(A.lastTab == 3 ? "files_search" :
							(A.lastTab == 1 ? "net_search" : 
								"annot_search"))));
		return s;
	}
	
	private ArrayList<String> getSavedKeys() {
		// The cache holds one tab's history at a time. Switching tabs changes the file name, which
		// forces a reload from that tab's file.
		if (savedKeys == null || curKeyFile == null || !curKeyFile.equals(getKeyXmlFile())) {
			curKeyFile = getKeyXmlFile();
			savedKeys = T.text2StringList(T.getFileText(getKeyXmlFile()));  
		}
		return savedKeys;
	}
	
	private void saveSearckKey(String key) {
		// Empty or null queries are never stored, so a blank submit leaves the history file
		// untouched.
		if (T.isNull(key)) return;
		
		int i = getSavedKeys().indexOf(key);					
		// Moves an existing key to the front instead of adding a copy, so the list stays free of
		// duplicates and ordered most recent first. Reusing "a" from ["b","a"] gives ["a","b"].
		// Relies on getSavedKeys() having just filled savedKeys.
		savedKeys.add(0, i == -1? key : savedKeys.remove(i));		
		T.saveFileText(getKeyXmlFile(), T.stringList2Text(savedKeys));
	}


	public ArrayList<BookDb.BookInfo> shelfBooks;		
	
	TextView newfolderB2, pastB, pastCancelB;
	LinearLayout pasteLay,netBar;
	ImageButton nextB,priorB;
	EditText pageEt;
	TextView pageTv;
	WebView libWeb;
	private static int DOWNLOAD_OK_KEEP = 1;
	
	private boolean allowRecordRecentLastItem;
	
	long adBannerChangedTime;
	public boolean allowRecordShelfLastIteme;
	
	Handler fileSearchHandler;
	
	private int totalAnnotCount;
	
	protected void showSearchSuggestions(String text) {
		searchKeys = (ArrayList<String>)getSavedKeys().clone();
		
		// Shown only when the box is empty. The "#0#" prefix marks this row as the clear-history
		// action, not a real key.
		if (text.length()==0 && searchKeys.size()>0) searchKeys.add("#0#" + getString(R.string.clear_dict_history));
		if (text.length()>0) {
			//try search data in the search menu list
			for (int i=searchKeys.size()-1; i >=0; i--) {	//remove not match key first
				if (searchKeys.get(i).indexOf(text)==-1) //not match, not add
					searchKeys.remove(i);
			}
		
			if (A.lastTab==2 && shelfBooks!=null) //search from shelf book list
			for (BookDb.BookInfo bi:shelfBooks) {
				if (bookHasKey(bi,text,true)) {
					String temp=bi.author; //when the key is only in the description, show the part of the description around it
					if (!bookHasKey(bi,text,false)) {
						String temp2=bi.description.toLowerCase();
						int pos=temp2.indexOf(text.toLowerCase());
						// Context window is about 16 characters each side of the match, widened
						// out to the nearest space. Example: key at 40 in a 100-character
						// description gives b = last space before 24 and e = first space after
						// 40+len+16. Before a match at 16 or less the window starts at 0.
						int b=pos>16?temp2.lastIndexOf(" ",pos-16):-1;
						b=b<0?0:b;
						int e=temp2.indexOf(" ", pos+text.length()+16);
						e=e==-1?temp2.length():e;
						// If no space is found after the match, e runs to the end of the text.
						// This line also keeps e from falling below b, so substring never gets a
						// reversed range.
						e=b>e?b:e;
						temp=b>0?"...":"";
						temp+=bi.description.substring(b, e);
						temp+=e<temp2.length()-1?"...":"";
					}
					// Suggestion rows use the "#1#id#2#title#3#detail" layout. The id is a
					// filename for shelf, history and annotations, and a list index for the file
					// tab.
					searchKeys.add("#1#" + bi.filename + "#2#" + bi.book + "#3#" + temp);
				}
			}
			
			if (A.lastTab==3) { //search file list
				for (int i = 0; i < fileList.size(); i++) {
					String fileName=(String) fileList.get(i).get("name");
					Long fileSize=(Long) fileList.get(i).get("size");
					
					// Names starting with "#*#" are special entries in fileList, not real files,
					// so they are never offered as matches.
					if (fileName.startsWith("#*#")) continue;
					boolean match = com.dalvorio.books.T.filenameMatch(text.toLowerCase(), fileName.toLowerCase());
					if (match) {
						String sizeStr=fileSize==0?"": Formatter.formatFileSize(this, fileSize);
						searchKeys.add("#1#" + i + "#2#" + fileName + "#3#" + sizeStr);
					}
				}
			}
			
			if (A.lastTab==4 && annotBookLv!=null) { //search annotation
				if (annotBookLv.getVisibility()==View.VISIBLE) { //on book filter tab
					// Past 5000 annotations the per-book search is skipped, so typing does not
					// stall on a large annotation set.
					if (totalAnnotCount<5000) { //not too big, show search result
						ArrayList<String> list = getAnnotBooksList(annotFilter,text);
						for (String filename:list) {
							// The "*" joins the filename and the key in the id, so the selected
							// row carries the search key with it.
							searchKeys.add("#1#" + filename + "*"+text+"#2#" + getBookNameFromCache(filename) + "#3#" + filename);
						}
					}
				} else { //search item
					ArrayList<BookMarkAct.AnnotItem> list = createAnnotList(null,text);
					for (BookMarkAct.AnnotItem item:list) {
						String itemText = "";
						if (item.name.toLowerCase().indexOf(text.toLowerCase())!=-1) itemText="";
						else if (item.note!=null) itemText=item.note.note;
						searchKeys.add("#1#" + item.name + "#2#" + item.name + "#3#" + itemText);
					}
				}
			}
			
			// History is searched only while it holds fewer than 200 entries. Each entry costs a
			// book lookup plus three lowercase scans.
			if (A.lastTab==0 && A.getHistory().size() < 200) { //do not search if too many books in history
				String lowerKey = text.toLowerCase();
				for (String filename:A.getHistory()) {
					BookDb.BookInfo bi = BookDb.getBookFromAll(filename);
					
					boolean found=filename.toLowerCase().indexOf(lowerKey)!=-1;
					if (!found && bi!=null) found=bi.book.toLowerCase().indexOf(lowerKey)!=-1 
						|| bi.author.toLowerCase().indexOf(lowerKey)!=-1 
						|| bi.description.toLowerCase().indexOf(lowerKey)!=-1;
					if (found)
						searchKeys.add("#1#" + filename + "#2#" + getBookName(filename, bi) + "#3#" + filename);
				}
			}
		}//if text>0
		
		String[] SUGGESTION_COLUMNS = new String[] { "_id", "text"};
        Object[] temp = new Object[] { 0, "default"};
        // A MatrixCursor needs an "_id" column for suggestion adapters. The same temp array is
        // refilled for each row because addRow copies the values into the cursor.
        MatrixCursor cursor = new MatrixCursor(SUGGESTION_COLUMNS);      	
		for (int i=0;i<searchKeys.size();i++) {
			temp[0] = i;
			temp[1] = searchKeys.get(i);
			cursor.addRow(temp);
		}
		
		// Passing null when there are no keys removes any suggestion list left from the last
		// query.
		if (searchKeys.size()>0)
        	searchView.setSuggestionsAdapter(new ActionBarSearchAdapter(this,cursor,text));
		else searchView.setSuggestionsAdapter(null);
	}
	private String boldKey(String text,String key) { 
        if (!com.dalvorio.books.T.isNull(key))
        {	                
        	try {
        		// The key goes into the regex unescaped, so regex characters in it can throw. The
        		// catch then returns the text unbolded.
        		text=text.replaceAll("(?i)("+ key +")","<b>$1</b>");
        	} catch (Exception e) {
        		A.error(e);
        	}
        }
        return text;
    }	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		A.log("-main:onPostCreate");
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		A.log("-main:onConfigurationChanged");
		super.onConfigurationChanged(newConfig);		
		drawerToggle.onConfigurationChanged(newConfig);
		
		resetBooklistByScreenChange();
		A.getScreenRealHeight(this);
		
		showFavButton();
		if (!ActivityMain.isPaused && MrAd.instance!=null && A.canShowAds())
			try {
				long dif=System.currentTimeMillis()-adBannerChangedTime;
	    		// The banner is reloaded at most once every 10 seconds, so repeated rotations do
	    		// not request ads back to back.
	    		if (dif>10000) {
	    			adBannerChangedTime=System.currentTimeMillis();
	    			MrAd.instance.loadBannerAd();
	    		}
			} catch (Exception e) {A.error(e);}
		
		handler.sendEmptyMessageDelayed(1000, 100);
	}
	
	private void resetBooklistByScreenChange() {
		// Stops the scroll position being recorded while the lists are cleared and rebuilt for the
		// new screen size.
		allowRecordRecentLastItem=false; allowRecordShelfLastIteme=false;
		clearDataSet(recentLv);
		clearDataSet(shelfLv);
		clearDataSet(shelfCollectionLv);
		clearDataSet(fileLv);
		clearDataSet(netLv);
		clearDataSet(statisticsLv);
		clearDataSet(annotsLv);
		clearDataSet(annotBookLv);
		
		lastPathFolder=null;
		statisticsPager=null;
		if (folderSV!=null) folderSV.setVisibility(View.GONE);
		
		//refresh the current tab a bit later
		new Handler() { public void handleMessage(Message msg) {			
			updateTab(A.lastTab,true);
		}; }.sendEmptyMessageDelayed(0, 200);
	}
	
	public void showOptionsWindow(boolean isSort) {
		// Settings are captured before the dialog opens, so onDismiss can compare them and react
		// only to what changed.
		final int languageID = A.languageID;
		final boolean woody = A.woody;
		final boolean showFav = A.fabButtonType!=1;
		prefShelf = new PrefShelf(this,isSort);
		prefShelf.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				ActivityMain.this.prefShelf = null;
				// A language change needs a full restart. Options are saved first so the new
				// language survives it.
				if (languageID != A.languageID) { 
					A.SaveOptions(ActivityMain.this);
					restartApp();
				} else {
					if (woody != A.woody) { //shelf style changed with A.woody
						if (A.woody) A.shelfStyle=1;
						updateShelf();
					}
					boolean favChanged = ( showFav!=(A.fabButtonType!=1) ) ;
					if (favChanged && A.lastTab==1) setNetBarState();
				}
			}
		});
		prefShelf.show();
	}
	
	public void updateDataSet() {
		myNotifyDataSetChanged(fileLv);
		myNotifyDataSetChanged(netLv);
		myNotifyDataSetChanged(shelfCollectionLv);
		myNotifyDataSetChanged(shelfLv);
	}
	private void exitProgram() {
		// The image cache is cleared before anything else. afterExitProgram may run later, after
		// the exit ad, or not at all from here.
		clearImageCache(); //important		
		A.trackerDispatch(true);
		if (!showAdsOnExit()) afterExitProgram();
    }
	public void afterExitProgram() {
		A.passwordOK=false;
		if (MrAd.instance!=null) MrAd.instance.doFinish();
		finish();
		
		// Static references to activities, context and cloud clients are dropped so the finished
		// activity can be collected.
		preShelfPref=null;
		A.uploadingBookFile=null;
		A.remoteRecentItem=null;
		A.dropbox=null;
		A.gdrive=null;
		A.favFolders=null;
		selfPref=null;
		ActivityTxt.selfPref=null;
		BookMarkAct.selfPref=null;
		A.appContext=null;
		System.gc(); 
    }
	
	private void do_local_search2(final String str) {
		// Searching from the root path is refused, since it would scan the whole filesystem.
		if (A.lastPath.equals("/")) return;
		
		showCancelableProgressDialog(getString(R.string.search)+" "+str, A.lastPath+"...", true);
		if (fileSearchHandler==null)
			fileSearchHandler=new Handler() {
				public void handleMessage(Message msg) {
					dismissProgressDialog();
					if (fileLv==null) return;
					
					// what==0 means nothing was found. what==1 means fileList has already been
					// replaced with the matches on the worker thread.
					String s="\"" + (String) msg.obj +"\" " + getString(R.string.book_found) + (msg.what==0?0:ActivityMain.this.fileList.size() );
					if (msg.what==0) com.dalvorio.books.T.showAlertText(ActivityMain.this, getString(R.string.search) , s);
					else {
						BaseAdapter adapter = new ActivityMain.MyFileSimpleAdapter();
	    				fileLv.setAdapter(adapter);
	    				A.files_type=1;
	    				setPathText(s);
	    				com.dalvorio.books.T.showToastText(ActivityMain.this, s,1);
	    				
					}	
				}
			};
		
		// The folder scan runs off the UI thread. Results come back only through
		// fileSearchHandler.
		new Thread() { public void run() {
			do_book_search_handler(A.lastPath,str);
		}}.start();
	}
	protected void do_book_search_handler(String path, String str) {		
		try {
			
			boolean subFolder=true, justSupportedFiles=false, visible=true;
			ArrayList<String> list = com.dalvorio.books.T.getFolderFileList(path, subFolder, !justSupportedFiles, visible, false, fileHandler, 0);
    		 
     	   // A cancelled scan resets the flag and returns without messaging the handler. The
     	   // progress dialog is then left for the cancel path to close.
     	   if (com.dalvorio.books.T.scanCanceled) {com.dalvorio.books.T.scanCanceled=false; return;}
     	   
     	   ArrayList<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
     	   str = str.toLowerCase();
     	   for (String filename:list) {
     		   String lFilename = filename.toLowerCase();
     		   
     		   if (justSupportedFiles && !A.isSupportedFile(lFilename)) continue;     		   
     		   
     		   boolean found = com.dalvorio.books.T.filenameMatch(str, com.dalvorio.books.T.getFilename(lFilename));    			
    			if (found) {
    				File f = new File (filename);
    				Map<String, Object> map=new HashMap<String, Object>();
        			map.put("name",com.dalvorio.books.T.getFilename(filename));
        			map.put("image", A.getFileIcon(filename));
    				map.put("date",f.lastModified());
    				map.put("size", f.length());
    				map.put("fullname", filename);
    				tempList.add(map);
    			}
     	   }//for
     	   
     	   if (tempList.size()>0) {
     		   // fileList is replaced only when there is at least one match, so a failed search
     		   // keeps the current listing.
     		   fileList=tempList; //set to fileList object
     		   sortFileLv(fileList, true, A.files_sort_by);
     		   
     		  fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(1,str));
     	   } else
     		   fileSearchHandler.sendMessage(fileSearchHandler.obtainMessage(0,str));
		} catch (Exception e) {A.error(e);}
	}
	
	//new version run
	private void doNewVersionRun() {
		try {
			if (!com.dalvorio.books.T.isFolder(A.default_book_folder)) {				
				if (com.dalvorio.books.T.createFolder(A.default_book_folder))
					A.lastPath = A.default_book_folder;
			}
			if (!A.isProVersion || !A.firstTimeInstall) prefAbout = A.showAboutDialog(this,true);
		} catch (Exception e) {
			A.error(e);
		} finally {
			dismissProgressDialog();
		}
	}
	
	@Override
	public void onClick(View v) {		
		doNetLibraryButtons(v);
		
		if (v==fab) doFavButton();
		if (v==newfolderB2) createNewFolder();
		if (v==pastB) doPaste();
		if (v==pastCancelB) pasteLay.setVisibility(View.GONE);
		
		if (v==filterTitle || v==filterLay) {
			if (A.lastTab==2) showShelfCategory(filterTitle);
			if (A.lastTab==3) showFavoriteFolders(v);
		}			
	}
	
	private void doNetLibraryButtons(View v) {
		// While a catalog download is running on the network tab, every button is ignored.
		if (A.lastTab==1 && inDownloading) {com.dalvorio.books.T.showToastText(this, getString(R.string.connect_wait)); return; }
		if (v==priorB) { 
			if (savedPriorBookList.size()>0) {
				// Prior and next use two stacks of pages already loaded. Moving one way pushes the
				// current page onto the other stack, so no download is needed.
				savedNextBookList.add(lastBookList);
				lastBookList = savedPriorBookList.remove(savedPriorBookList.size()-1);	
				netLv.setAdapter(new NetBookListAdapter());
			} else if (lastBookList.nextUrl !=null && lastBookList.itemsPerPage>0 && lastBookList.totalResults>0) {
				// The page after this one is getNextPage(), so the current page is that minus 1
				// and the previous page is minus 2. Nothing is loaded before pageStartAt.
				int prior = getNextPage()-2;			
				if (prior>=pageStartAt) openBookListFromUrl(getPageUrl(prior),DOWNLOAD_OK_KEEP);
			}
		}		
		if (v==nextB)
			if (savedNextBookList.size()>0) {
				savedPriorBookList.add(lastBookList);		
				lastBookList = savedNextBookList.remove(savedNextBookList.size()-1);		
				netLv.setAdapter(new NetBookListAdapter());
			} else {
				openBookListFromUrl(lastBookList.nextUrl,DOWNLOAD_OK_KEEP);
			}
		
		if (v==pageEt || v==pageTv) {
			if (lastBookList.nextUrl !=null && lastBookList.itemsPerPage>0 && lastBookList.totalResults>0) {
				final EditText edit = new EditText(this);
				edit.setText("" + getNextPage());
				edit.setSingleLine(true);
				DigitsKeyListener numericOnlyListener = new DigitsKeyListener(false,true);
				edit.setKeyListener(numericOnlyListener);				
				new MyDialog.Builder(this).setTitle(getString(R.string.inputpagenumber)+"(1-"+getTotalPages()+")").setView(edit).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) { 
						String str = edit.getText().toString(); 
						try {
							// Changes the 1-based page the user typed into the feed's numbering.
							// Example: pageStartAt 0 and input 3 give page 2. Bad input is dropped
							// by the empty catch.
							int page = Integer.valueOf(str)+(pageStartAt-1);
							if (page >= pageStartAt && page < pageStartAt+getTotalPages()) 
								openBookListFromUrl(getPageUrl(page),DOWNLOAD_OK_KEEP);
						} catch (Exception e) {}
						      
				}}).setNegativeButton(android.R.string.cancel, null).show();				
						
			}
		}
	}
	private void do_netLibrary_search2(String str) {
		if (!str.equals("")) {
			Intent it = new Intent(this, CategoryActivity.class);
			it.putExtra("from", 3);
			it.putExtra("key",str);
			it.putExtra("name", str);
			startActivity(it);
		}
	}
	
	private int getTotalPages() {
		int n = 1;
		try {
			// Integer division plus one gives a page too many when totalResults divides evenly,
			// for example 40/20+1 = 3. A zero itemsPerPage throws and leaves n at 1.
			n = lastBookList.totalResults/lastBookList.itemsPerPage+1;
		} catch (Exception e) {
		}
		return n;
	}
	private void openBookListFromUrl(String url,int saveState) {
		if (url!=null)
			doDownloadHandler(url,hc_UserAgent!=null?hc_UserAgent:lastLibrary.useragent,saveState,false);
	}
	private String getPageUrl(int n) {
		if (lastBookList==null) return null;
		String url = null;
		try {
			url = lastBookList.nextUrl;
			// Rewrites the number after "page=" in nextUrl and keeps any query text from the next
			// "&" on. Without "page=" there is no page URL, so null is returned.
			int p1 = url.indexOf("page=");
			if (p1!=-1) {
				int p2 = url.indexOf("&",p1);
				if (p2==-1) url = url.substring(0,p1+5)+n;
				else url = url.substring(0,p1+5)+n+url.substring(p2);
			} else url = null;
		} catch (Exception e) {
			url = null;
		}
		return url;
	}
	private boolean doNetBack() {		
		if (netLv==null) return false;
		
		if (libWeb!=null) {
			// An open web view is handled first. Back steps through its history, and once that is
			// empty the view is closed.
			if (libWeb.canGoBack()) libWeb.goBack();
			else {clearLibWeb(); showConnectIndicator(false);}
			return true;
		}
		
		// The last history entry is the page on screen. It is removed and the one below is shown
		// again at its saved scroll position.
		if (bookListHistory.size()>1) {
			bookListHistory.remove(bookListHistory.size() - 1); 
			lastBookList = bookListHistory.get(bookListHistory.size() - 1);			
			netLv.setAdapter(new NetBookListAdapter()); netLv.setTag(1);
			netLv.setSelection(lastBookList.lastScrollY);
		} else {
			// A tag of 0 marks the root library list. Going back from there returns false so the
			// caller can handle the key.
			if ((Integer)netLv.getTag()==0) {setDownloadSearchVisible(); return false;} //root library			
			
			bookListHistory.clear();		
			setLibraryList();
		}		
		// Any history step makes the prior and next stacks stale, so both are cleared.
		savedPriorBookList.clear(); savedNextBookList.clear();
		setNetBarState();
		return true;
	}

	private void setNetBarState() {
		setDownloadSearchVisible();
		if ((Integer)netLv.getTag()==0) {
			netBar.setVisibility(View.GONE);
			return;
		}

		setDefaultPageNumber();
		netBar.setVisibility(View.VISIBLE);
		netBar.findViewById(R.id.empty).setVisibility(fab.getVisibility());
		pageEt.setVisibility(View.VISIBLE);
		pageTv.setVisibility(View.VISIBLE);
		if (lastBookList!=null && lastBookList.itemsPerPage>0 && lastBookList.totalResults>0) {
			int n2 = getNextPage()-pageStartAt;
			int n3 =  lastBookList.totalResults/lastBookList.itemsPerPage+1;
				
			// The shown page is kept between 1 and the computed total pages.
			if (n2<1) n2=1;
			if (n2>n3) n2=n3;
			pageEt.setText(""+n2);
			
			if (lastBookList.itemsPerPage>0) {
				pageTv.setText("/"+n3+" ("+lastBookList.totalResults+")");
			}
		} else if (lastBookList!=null && lastBookList.nextUrl!=null) {
			pageEt.setVisibility(View.GONE); pageTv.setVisibility(View.GONE);
		}
		
		if (lastBookList!=null && lastBookList.nextUrl !=null) {
			priorB.setVisibility(View.VISIBLE); nextB.setVisibility(View.VISIBLE);
		} else {			
			priorB.setVisibility(View.GONE); nextB.setVisibility(View.GONE);
		}
	}
	private void setDownloadSearchVisible() {
		if (mmSearch!=null) {
			Integer i=(Integer) netLv.getTag();
			// Search is offered only inside a library (tag greater than 0) that has a search URL
			// set.
			mmSearch.setVisible(i>0 && (lastLibrary!=null) && !lastLibrary.searchUrl.equals(""));
		}
	}
	private void setDefaultPageNumber() {
		pageEt.setText("1");
		pageTv.setText("/1");
	}


	LinearLayout libBase;
	private String new_catalog_name;
	private String new_catalog_url;
	private String new_catalog_username;
	private String new_catalog_password;
	private boolean loginStart;
	private String urlForOpdsCheck;
	
	boolean library_inited;
	
	DefaultHttpClient hc;
	String hc_Url;
	int hc_Msg_Id;
	
	/**
	 * Reads the page number from the next link's "page=" query value. For example,
	 * ".../x?page=3&n=20" gives 3. It falls back to 1 when there is no list, no next link, no page
	 * key or a value that does not parse.
	 */
	private int getNextPage() {
		if (lastBookList == null) return 1;
		String nextUrl = lastBookList.nextUrl;
		if (nextUrl == null) return 1;
		String s = "";
		int p = nextUrl.indexOf("page=");
		if (p != -1) {
			int p2 = nextUrl.indexOf("&", p);
			if (p2 == -1) p2 = nextUrl.length();
			try {
				// p + 5 skips the five characters of "page="; the value ends at the next '&' or at
				// the end of the URL.
				s = nextUrl.substring(p + 5, p2);
				return Integer.valueOf(s); 
			} catch (Exception e) {
			}
		}
		return 1;
	}
	
	private void setLibraryList() {
		library_inited = true;
		netLv.setAdapter(new LibraryAdapter());
		netLv.setTag(0);
		netLv.setOnItemClickListener(newLibraryOnItemClick());
	}
	
	AdapterView.OnItemClickListener newLibraryOnItemClick() {
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {		
				if (inDownloading) {
					com.dalvorio.books.T.showToastText(ActivityMain.this, getString(R.string.connect_wait));
				} else {
			        try {
						// Tag 0 means the list is showing the library list set by setLibraryList;
						// any other value means it is showing entries from lastBookList.
						if ((Integer)netLv.getTag()==0) {
			                	// Positions past the last library are the extra "add catalog" row,
			                	// which opens the add dialog instead of a site.
			                	if (position >= N.getLibraries().size())
			                		addNewCatalog();
			                	else {
					                OpdsSite library = N.getLibraries().get(position);
					                if (!library.mainUrl.equals("")) {
							        	lastLibrary = library;
							        	loginStart = false;

							        	if (lastLibrary.isHtml) {
							        		showHtmlLibrary();
							        	} else {
								        	doDownloadHandler(library.mainUrl, library.useragent, DOWNLOAD_OK_REFRESH, true);
							        	} 
					                }
			                	}
			                
						} else {
							OpdsEntries bl = lastBookList;
							// The first visible row is saved on the current list so the scroll
							// position can be restored when it is shown again.
							bl.lastScrollY = netLv.getFirstVisiblePosition();
							
							OpdsEntry it = bl.entries.get(position);
				        	int itemType = it.itemType();
							// book entry, show its details
							if (itemType == 0) {
								N.lastBookEntry = it;	
								ImageView iv = (ImageView)v.findViewById(R.id.sitebookImage);
								// The tag is set to 1 only when a real cover was loaded, so this
								// tells NetBookInfo whether the drawable is a cover or a default
								// icon.
								NetBookInfo.copyThumbnail(iv.getDrawable(), iv.getTag()!=null);
								startActivity(new Intent(ActivityMain.this, NetBookInfo.class));
							}
							
							else if (itemType == 1) { // web site, open in browser
								if (!it.linkHref.equals("")) {
						            Uri uri = Uri.parse(it.linkHref);
						            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							} 

							else if (itemType == 2 && !it.linkHref.equals("")) { // catalog link
								lastItemBaseUrl = it.linkHref;
								// A new client is built only when this entry's user agent differs
								// from the current one (or none is set yet). Otherwise the
								// existing client, with its connection and cookie state, is reused
								// for the next page.
								doDownloadHandler(it.linkHref, it.user_agent, DOWNLOAD_OK_REFRESH,
										hc_UserAgent==null || !hc_UserAgent.equals(it.user_agent));									
							}
						}
			        } catch (Exception e) {
			        	A.error(e);
			        }
				}
			};
			
		};
	}
	
	protected void showHtmlLibrary() {
		if (libWeb == null) {
			libWeb = new WebView(this);
			libBase.addView(libWeb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		libWeb.getSettings().setJavaScriptEnabled(true);
		libWeb.getSettings().setDomStorageEnabled(true);
		libWeb.getSettings().setDatabaseEnabled(true);
		libWeb.requestFocus(View.FOCUS_DOWN);
				
		libWeb.setWebViewClient(new LibWebViewClient());
		libWeb.setWebChromeClient(new LibWebChromeClient());
		libWeb.loadUrl(lastLibrary.mainUrl);
		showConnectIndicator(true);
		
		netLv.setVisibility(View.GONE);
	}
	
	/**
	 * Removes and destroys the web view and shows the catalog list again. It does nothing if no
	 * web view exists.
	 */
	void clearLibWeb() {
		if (libWeb != null) {
			libWeb.setVisibility(View.GONE);
			libBase.removeView(libWeb);
			libWeb.destroy();
			libWeb = null;
			System.gc();
			
			netLv.setVisibility(View.VISIBLE);
			showFavButton();
		}
	}
	
	class LibWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    		A.log("#onJsAlert : " + url);
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    		A.log("#onJsConfirm : " + url);
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {    		
    		A.log("#onJsPrompt : " + url);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}		
	
	private void checkIfUrlOpds() {
		new Thread(new Runnable() {
			public void run() {
				 try {
		        	BasicHttpParams httpParameters = new BasicHttpParams();
		            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);	 
		            String ua = "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)";
		            HttpProtocolParams.setUserAgent(httpParameters, ua);
		        	DefaultHttpClient hc = new DefaultHttpClient(httpParameters);				
		        	HttpGet hg = new HttpGet(urlForOpdsCheck);
		        	HttpResponse ht = hc.execute(hg);
		    		handler.sendMessage(handler.obtainMessage(1004, MyHttpResponse.createMyHttpResponse(ht)));					        	
		        } catch (Exception e) {
		        	A.error(e);
		        }
			}
		}).start();
	}
	
    /**
     * Runs on the handler after checkIfUrlOpds. A 401, a transport error or an empty body ends
     * silently. A site is offered for adding only when it parsed to at least one entry and is not
     * already saved.
     */
    private void checkIfUrlOpds2(Message msg) {
		final MyHttpResponse myResponse = ((MyHttpResponse)msg.obj);
    	if (myResponse.statusCode == 401 || myResponse.errorMsg != null || myResponse.html == null) {
			return ;
    	}
    	
    	final OpdsEntries bl = new OpdsEntries(myResponse.html, null, urlForOpdsCheck, "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)");
    	
    	if (bl.entries.size() != 0 && !N.siteExist(urlForOpdsCheck)) {
    		// in some situation don't know the site title
    		if (com.dalvorio.books.T.isNull(bl.xml_title)) bl.xml_title = urlForOpdsCheck;
    		
			CharSequence s = Html.fromHtml("<br>" + getString(R.string.new_opds_detected) + "<br><br><big><b>" + bl.xml_title + "</b></big><br><small>" + urlForOpdsCheck + "</small><br><br>");
        	new MyDialog.Builder(this).
        	setTitle(getString(R.string.add_catalog)).
        	setMessage(s).
        	setCancelable(false).
        	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The existence check is repeated because another path may have added the same
					// URL while the dialog was open.
					if (!N.siteExist(urlForOpdsCheck)) {
						//add it
						SharedPreferences sp = getSharedPreferences("network2_" + com.dalvorio.books.T.deleteSpecialChar(urlForOpdsCheck), Context.MODE_PRIVATE);
						sp.edit()
						.putString("title", bl.xml_title)
						.putString("summary", bl.xml_subtitle!=null ? bl.xml_subtitle : urlForOpdsCheck)
						.putString("main", urlForOpdsCheck)
						.putString("search", bl.library.searchUrl)
						.commit();
						N.getLibraries(true);
						setLibraryList();
						netLv.setSelection(netLv.getAdapter().getCount() -1);
					}
				}
            }).
			setNegativeButton(android.R.string.cancel, null).show();						    		
    	}	
    }
    
	private boolean isBookUrl(String url) {
		return (url.startsWith("http")  && 
				 (url.endsWith(".epub") || url.endsWith(".pdf") || url.endsWith(".mobi") || url.endsWith(".fb2") || 
				  url.endsWith(".chm") || url.endsWith(".umd") || url.endsWith(".txt") || url.endsWith(".cbz") || url.endsWith(".cbr")));
	}
		
	private void openLibraryEditDialog(OpdsSite library) {
		LayoutInflater inflater = LayoutInflater.from(this ); 			
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.add_catalog, null);
		
		final EditText nameEdit = (EditText)ll.findViewById(R.id.cat_name);
		final EditText urlEdit = (EditText)ll.findViewById(R.id.cat_url);
		final EditText userEdit = (EditText)ll.findViewById(R.id.cat_username);
		final EditText passEdit = (EditText)ll.findViewById(R.id.cat_password);
		final SharedPreferences sp = getSharedPreferences(library.xmlFile, Context.MODE_PRIVATE);
		nameEdit.setText(sp.getString("title", ""));
		urlEdit.setText(sp.getString("main", "http://"));
		userEdit.setText(sp.getString("username", ""));
		passEdit.setText(A.getDecryptText(sp.getString("password","")));
		if (userEdit.getText().toString().equals("")) ll.findViewById(R.id.cat_login_line).setVisibility(View.GONE);
		
    	new MyDialog.Builder(this).
    	setTitle(getString(R.string.edit_catalog)).
    	setView(ll).
    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sp.edit().putString("title", nameEdit.getText().toString())
				.putString("title_cn", nameEdit.getText().toString())
				.putString("main", urlEdit.getText().toString())
				.putString("username", userEdit.getText().toString())
				.putString("password", passEdit.getText().toString())
				.commit();
				refreshLibraryList();
			}
        }).setNegativeButton(android.R.string.cancel, null).show();	
	}
	
	private void addNewCatalog() {
		LayoutInflater inflater = LayoutInflater.from(this ); 		
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.add_catalog, null);
		
		final EditText nameEdit = (EditText)ll.findViewById(R.id.cat_name);
		final EditText urlEdit = (EditText)ll.findViewById(R.id.cat_url);
		urlEdit.setText(A.last_catalog_url);
		ll.findViewById(R.id.cat_login_line).setVisibility(View.GONE);
		
    	new MyDialog.Builder(this).
    	setTitle(getString(R.string.add_catalog)).
    	setView(ll).
    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new_catalog_name = nameEdit.getText().toString();
				new_catalog_url = urlEdit.getText().toString();				
				new_catalog_username = null;
				new_catalog_password = null;				
				A.last_catalog_url = new_catalog_url;
				// URLs shorter than 10 characters are dropped without a message. addNewCatalog2
				// also skips any of 12 characters or fewer, so lengths 10 to 12 show the progress
				// dialog and then do nothing.
				if (new_catalog_url.length() >= 10) {
					addNewCatalog2();
				}
			}
        }).
        setNeutralButton("Local Calibre", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				LayoutInflater inflater = LayoutInflater.from(ActivityMain.this); 			
				LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.add_calibre, null);
				
				final EditText ip1Edit = (EditText)ll.findViewById(R.id.ip1);
				final EditText ip2Edit = (EditText)ll.findViewById(R.id.ip2);
				final EditText ip3Edit = (EditText)ll.findViewById(R.id.ip3);
				final EditText ip4Edit = (EditText)ll.findViewById(R.id.ip4);
				final EditText portEdit = (EditText)ll.findViewById(R.id.port);
				ip4Edit.requestFocus();
				
		    	new MyDialog.Builder(ActivityMain.this).
		    	setTitle("Local Calibre").
		    	setView(ll).
		    	setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new_catalog_name = null;
						new_catalog_url = "http://" + ip1Edit.getText().toString() + "." + 
										ip2Edit.getText().toString() + "." + 
										ip3Edit.getText().toString() + "." + 
										ip4Edit.getText().toString() + ":" + 
										portEdit.getText().toString() + "/opds";						
						new_catalog_username = null;
						new_catalog_password = null;				
						A.last_catalog_url = new_catalog_url;
						addNewCatalog2();
					}
		        }).setNegativeButton(android.R.string.cancel, null).show();	
			}
		}).
		setNegativeButton(android.R.string.cancel, null).show();								
	}
	
	/**
	 * The progress dialog is dismissed in finally, so it closes on success and on error. The
	 * response goes to the handler as what=1 and an error message as what=2.
	 */
	private void addNewCatalog2() {
		progressDlg = ProgressDialog.show(this, getString(R.string.add_catalog), new_catalog_url);
	    progressDlg.setCancelable(true);
		new Thread() {
			public void run() {
				if (new_catalog_url.length()>12) {			
		        	BasicHttpParams httpParameters = new BasicHttpParams();
		            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);	            
		            HttpProtocolParams.setUserAgent(httpParameters, N.getUserAgent(new_catalog_url));
		        	DefaultHttpClient hc = new DefaultHttpClient(httpParameters);				
			        try {
			        	HttpGet hg = new HttpGet(new_catalog_url);
			        	HttpResponse ht = hc.execute(hg);
			    		handler.sendMessage(handler.obtainMessage(1, MyHttpResponse.createMyHttpResponse(ht)));					        	
			        } catch (Exception e) {
			        	handler.sendMessage(handler.obtainMessage(2, A.errorMsg(e)));
			        } finally {
			        	dismissProgressDialog();
			        }
				}
			}
		}.start();		
	}
	
	private void clearImageCache() {
		A.saveMemoryLog("*clear image cache:" + imageCache.size());
		imageCache.clear();
		downladingImageUrls = new ArrayList<String>();
		System.gc();
	}
	
	private void checkImageCache() {
		// the image limited by memory, so clear it if is full
		long maxMem = Runtime.getRuntime().maxMemory();
		// The cache limit depends on heap size: 200 entries when maxMemory is above 100,000,000
		// bytes, otherwise 150. The whole cache is dropped, not trimmed.
		if (imageCache.size() > (maxMem>100000000 ? 200 : 150)) clearImageCache();
	}
	
	/**
	 * Always sets a drawable on iv and returns it. A cached or inline cover is set at once; a
	 * remote cover shows the default icon until the download finishes. The cache holds both cover
	 * images keyed by URL and default icons keyed by resource id.
	 */
	Drawable getNetBookDrawable(final ImageView iv, final OpdsEntry it) {
		Drawable dr;
	
		final String imageUrl = it.thumbnail;
		if (imageUrl.equals("")) {
			dr = getNetEntryDefaultDrawable(it);
			setImageCoverRate(iv, false);
			iv.setImageDrawable(dr);			
			return dr;
		}
		
		checkImageCache();
		
		if (imageCache.containsKey(imageUrl)) {
			dr = imageCache.get(imageUrl);
			if (dr != null) {
				setImageCoverRate(iv, true);		
				iv.setImageDrawable(dr);
				iv.setTag(1); //have cover
				return dr;
			}
		} 
		
		// For inline covers the thumbnail field holds base64 image data, not a URL. Running out of
		// memory while decoding empties the cache, and any failure falls back to the default icon.
		if (it.thumbIsBase64) {
			try {
				byte[] ib = MyBase64.decode(imageUrl);
				Bitmap bmp = BitmapFactory.decodeByteArray(ib, 0, ib.length);
				dr = new BitmapDrawable(getResources(), bmp);
				if (dr!=null) {
					setImageCoverRate(iv, true);		
					imageCache.put(imageUrl, dr); //cache it
					iv.setImageDrawable(dr);
					iv.setTag(1); //have cover
					return dr;
				}
			} catch (OutOfMemoryError e) {
				clearImageCache();
			} catch (Exception e) {
			}
			setImageCoverRate(iv, false);		
			dr = getNetEntryDefaultDrawable(it);
			iv.setImageDrawable(dr);
			
			return dr;
		}
		
		// Each URL is fetched only once while listed here. A failed fetch leaves the URL in the
		// list, so it is not retried until clearImageCache replaces the list.
		if (downladingImageUrls.indexOf(imageUrl) == -1) {
			// not in downloading, add it
			downladingImageUrls.add(imageUrl);
			
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					Drawable d = (Drawable)msg.obj;
					// A null result leaves the default icon in place. Because rows can be
					// recycled, iv may by now show another entry when the cover arrives.
					if (d != null && iv != null) {
						setImageCoverRate(iv, true);		
						imageCache.put(imageUrl, d); //cache it
						iv.setImageDrawable(d);
						iv.setTag(1); //have cover						
					}
				}
			};
			
			new Thread(){
				public void run(){
					Drawable d = com.dalvorio.books.T.getUrlImage(imageUrl, it.username, it.password);
					Message msg = handler.obtainMessage(0, d);
					handler.sendMessage(msg);
				}
			}.start();
		}			
		
		setImageCoverRate(iv, false);
		dr = getNetEntryDefaultDrawable(it);
		iv.setImageDrawable(dr);
		
		return dr;
	}
	
	protected void resetImageViewHeight(ImageView iv, int i) {
		// Both sides are scaled by 60/50; for example, 50 dp becomes 60 dp.
		iv.getLayoutParams().width = A.d(i) * 60 / 50;
		iv.getLayoutParams().height = A.d(i) * 60 / 50;
		if (A.isTablet) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)iv.getLayoutParams();
			lp.leftMargin = A.d(16.0f);
			lp.rightMargin = A.d(14.0f);
		}
	}
	
	/**
	 * Default icons are cached under their resource id as a string, so they count toward the cache
	 * limit. Returns null if the resource cannot be loaded for lack of memory.
	 */
	Drawable getNetEntryDefaultDrawable(OpdsEntry it) {
		Drawable dr;
		try {
			String key = "" + it.itemIconRes();
			dr = imageCache.get(key);
			if (dr == null) {
				dr = getResources().getDrawable(it.itemIconRes());
				imageCache.put(key, dr);
			}
			return dr;
		} catch (OutOfMemoryError e) {
		}
		return null;
	}

	
    /**
     * Starts a catalog fetch on a background thread and posts the wrapped response to
     * downloadHandler with msg_Id as the message what. The target is kept in the hc_ fields and
     * the worker reads them, not its parameters, so a second call before the first thread runs can
     * change which URL and user agent the first thread uses.
     */
    protected void doDownloadHandler(final String url, final String userAgent, final int msg_Id, final boolean createNew) {
		inDownloading = true;
		hc_Url = url;
		hc_UserAgent = userAgent;
		hc_Msg_Id = msg_Id;
		showConnectIndicator(true);
    	new Thread(new Runnable() {
			public void run() {
		        try {
		        	// The shared client is reused across pages unless the caller asks for a new
		        	// one. Callers pass createNew when the user agent changes, because the agent
		        	// is fixed in the client's params when it is built.
		        	if (hc == null || createNew) {
			        	BasicHttpParams httpParameters = new BasicHttpParams();
			            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);	 
			            HttpProtocolParams.setUserAgent(httpParameters, hc_UserAgent);
			        	hc = new DefaultHttpClient(httpParameters);				
		        	}
		        	
		        	HttpGet hg = new HttpGet(hc_Url);
		        	HttpResponse ht = hc.execute(hg);
		    		downloadHandler.sendMessage(downloadHandler.obtainMessage(hc_Msg_Id, MyHttpResponse.createMyHttpResponse(ht)));					        	
		        } catch (Exception e) {
		        	try {
		        		// Failures are reported as DOWNLOAD_ERROR with the error text. If even
		        		// posting that message throws, only the indicator is hidden, so the UI
		        		// does not stay in the connecting state.
		        		downloadHandler.sendMessage(downloadHandler.obtainMessage(DOWNLOAD_ERROR, A.errorMsg(e)));
		        	} catch (Exception e2) {
		        		A.error(e2);
		        		downloadHandler.sendEmptyMessage(DOWNLOAD_HIDE_INDICATOR);
		        	}
		        }
			}
    	}).start();
    }


	public ArrayList<String> selectedFiles;
	public boolean isMoveFile;
	private int fileOperationFrom;
	
	String hc_username;
	String hc_password;
	
	
	Collator collator;
	
	/**
	 * Runs the request on a new thread with the current hc_ fields and posts the wrapped response
	 * to downloadHandler under hc_Msg_Id, or DOWNLOAD_ERROR with the error text. hc_Url,
	 * hc_UserAgent and the credentials must be set before calling.
	 */
	protected void doDownloadHandlerWithLogin() {
		inDownloading = true;
		showConnectIndicator(true);
		
        new Thread(new Runnable(){

			@Override
			public void run() {
				try {		
					BasicHttpParams params = new BasicHttpParams();
			        HttpConnectionParams.setConnectionTimeout(params, 10000);	        	
		        	HttpProtocolParams.setUserAgent(params, hc_UserAgent);
		        	hc = new DefaultHttpClient(params);
		        	// AuthScope(null, -1, null) matches any host, port and realm, so the
		        	// credentials are offered to whatever server challenges the request.
		        	hc.getCredentialsProvider().setCredentials(new AuthScope(null, -1, null), new UsernamePasswordCredentials(hc_username, hc_password));
					HttpGet hg = new HttpGet(hc_Url);
					HttpResponse hr = hc.execute(hg);							
					downloadHandler.sendMessage(downloadHandler.obtainMessage(hc_Msg_Id, MyHttpResponse.createMyHttpResponse(hr)));
				} catch (Exception e) {
					// Any failure, including a timeout after the 10000 ms connection limit, is
					// reported as DOWNLOAD_ERROR rather than under the caller's message id.
					downloadHandler.sendMessage(downloadHandler.obtainMessage(DOWNLOAD_ERROR, A.errorMsg(e)));
				}	        		
			}
        	
        }).start();
	}
	
	/**
	 * Handles a server that refused the request. Credentials are read per library from the
	 * preferences file named by lastLibrary.xmlFile, and the stored password is decrypted before
	 * use.
	 */
	protected void doUnauthorizedDownload() {
		final SharedPreferences sp = getSharedPreferences(lastLibrary.xmlFile, Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = A.getDecryptText(sp.getString("password", ""));

		// saved credentials are tried only once; after that the user is asked to enter them
		if (username.equals("") || password.equals("") || loginStart == true) {
			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.input_userpass, null);
			final EditText userEdit = (EditText)ll.findViewById(R.id.iUserEdit);
			final EditText passEdit = (EditText)ll.findViewById(R.id.iPassEdit);
			final CheckBox cb = (CheckBox) ll.findViewById(R.id.iRememberMe);
					
			userEdit.setText(username);
			passEdit.setText(password);
	
			new MyDialog.Builder(ActivityMain.this)
			.setTitle(getString(R.string.login))
			.setView(ll)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String user = userEdit.getText().toString();
					String pass = passEdit.getText().toString();
					
					// An empty user name or password closes the dialog without a request;
					// loginStart is left unchanged.
					if (user.equals("") || pass.equals("")) return;
					
					if (cb.isChecked()) {			        	
						// Credentials are stored only when "remember me" is checked, with the
						// password encrypted. Unchecked input is used for this request only.
						sp.edit().putString("username", user).putString("password", A.getEncryptText(pass)).commit();						
					}
					loginStart = true;
					
					hc_username = user;
					hc_password = pass;
					doDownloadHandlerWithLogin();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		} else {
			loginStart = true;
			
			hc_username = username;
			hc_password = password;
			doDownloadHandlerWithLogin();
		}

	}

	private void refreshLibraryList() {
    	N.init(this, true);
    	netLv.setAdapter(new LibraryAdapter());
	}
	
	/**
	 * Marks the password check as failed before finishing the activity. Any error while finishing
	 * is logged, not thrown.
	 */
	private void shutdown() {
		A.passwordCheckFailed = true;
		try {
	    	if(!com.dalvorio.books.T.isNull(selfPref)) {
	    		selfPref.finish();
	    	}
	    	selfPref = null;
		} catch (Exception er) {
			A.error(er);
		}
	}
	
	/**
	 * Blocks startup until the start password is entered. The dialog cannot be dismissed by back
	 * or outside taps, and cancel, a cancel event or a wrong password all end in shutdown(). Only
	 * a match runs do_onCreate().
	 */
	private void doPasswordProtect() {
		showConnectIndicator(false);
		
		final EditText et = new EditText(this);
		et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et.setMinWidth(300);
		
		MyDialog.Builder ab = new MyDialog.Builder(this);			
		ab.setTitle(getString(R.string.password)).setView(et).setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (et.getText().toString().equals(A.startPassword)) {
					A.passwordOK = true;
					do_onCreate();
				} else {
					new MyDialog.Builder(ActivityMain.this).setMessage(getString(R.string.password_incorrect)).setCancelable(false)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							shutdown();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shutdown();
						}
					}).show();
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				shutdown();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				shutdown();
			}
		});
		
        ab.show();

	}
	
	private void forceHideSelectState() {
		if (isSelectedState) {
			show_select_state(false);
		}
	}

	/**
	 * Enters or leaves the selection mode of the shown list: the bar turns grey with a back arrow
	 * and the selection actions, and the tabs cannot be swiped meanwhile. Leaving clears the checks
	 * and gives the tab its bar back.
	 */
	public void show_select_state(boolean visible) {
		if (!visible) {
			MultiSelectAdapter adapter = getCurMultiSelectAdapter();
			if (adapter != null)
				adapter.clearChecked();
		}
		isSelectedState = visible;
		if (mainPager != null)
			mainPager.forceDisabled = visible;
		setActionBarSelectState(visible);
		if (!visible)
			updateTabTitle();
	}

	/** The bar's actions in selection mode (as setActionItemsVisible shows them), on the checked items. */
	private void doSelectStateItem(MenuItem m) {
		MultiSelectAdapter adapter = getCurMultiSelectAdapter();
		if (adapter == null) {
			show_select_state(false);
			return;
		}
		if (m == mmSelectAll) {
			int before = adapter.getSelectedCount();
			adapter.selectAll();
			// with everything selected already, the press reverses the selection to nothing
			if (adapter.getSelectedCount() == before)
				show_select_state(false);
			else
				setActionItemsVisible();
			return;
		}
		boolean isMulti = isMultiItemsSelected();
		switch (A.lastTab) {
		case 0:
			ArrayList<String> files = ((RecentListAdapter) adapter).getSelectedFiles();
			if (m == mmDelete)
				removeBooksFromHistory(files);
			if (m == mmB1 && files.size() > 0)
				importSingleBook(files.get(0), false);
			if (m == mmB2)
				addFilesToFavorite(files);
			break;
		case 2:
			ArrayList<BookDb.BookInfo> books = ((ShelfBookAdapter) adapter).getSelectedBooks();
			if (m == mmDelete)
				removeBooksFromShelf(books);
			if (m == mmItem1)
				updateBookFilters(books);
			if (m == mmB1 && isMulti || m == mmB2 && !isMulti)
				updateBookFavorites(books);
			if (m == mmB2 && isMulti)
				updateBookTags(books);
			if (m == mmB1 && !isMulti && books.size() > 0) {
				final BookDb.BookInfo bi = books.get(0);
				new PrefEditBook(this, new PrefEditBook.OnBookEdited() {
					@Override
					public void onSaveBookInfo() {
						if (imageCache.containsKey(bi.thumbFile))
							imageCache.remove(bi.thumbFile);
						myNotifyDataSetChanged(getShellBooksAdapter());
					}
				}, true, bi).show();
				show_select_state(false);
			}
			break;
		case 3:
			// as in the row menu: the source is kept for the paste, which may happen elsewhere
			fileOperationFrom = A.files_from;
			selectedFiles = ((MyFileSimpleAdapter) adapter).getSelectedFiles();
			if (m == mmDelete) {
				if (isLocal())
					deleteSelectedFiles(false);
				else
					deleteCloudFiles(selectedFiles);
			}
			if (m == mmItem1 || m == mmItem2) {
				isMoveFile = m == mmItem2;
				showPasteBar();
			}
			if (m == mmItem3 && selectedFiles.size() > 0)
				renameBookFile(selectedFiles.get(0));
			if (m == mmB1 && selectedFiles.size() > 0) {
				if (isLocal())
					importSingleBook(selectedFiles.get(0), false);
				else {
					downloadCloudFiles(selectedFiles, A.files_from);
					show_select_state(false);
				}
			}
			if (m == mmB2 && isLocal())
				addFilesToFavorite(selectedFiles);
			break;
		case 4:
			if (m == mmDelete) {
				final StatisticsOneBookAnnotsAdapter annotsAdapter = (StatisticsOneBookAnnotsAdapter) adapter;
				new MyDialog.Builder(this).setTitle(getString(R.string.confirm_delete) + " (" + adapter.getSelectedCount() + ")")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								annotsAdapter.deleteSelectedAnnots();
							}
						}).setNegativeButton(android.R.string.no, null).show();
			}
			break;
		}
	}

	/** More than one item of the shown list is checked. */
	boolean isMultiItemsSelected() {
		MultiSelectAdapter adapter = getCurMultiSelectAdapter();
		return adapter != null && adapter.getSelectedCount() > 1;
	}

	/** The floating button lies over the menu button of the last shown row (lastMenuB). */
	boolean lastItemCoveredByFab() {
		if (lastMenuB == null || !lastMenuB.isShown() || fab.getWidth() == 0)
			return false;
		int[] f = new int[2], b = new int[2];
		fab.getLocationOnScreen(f);
		lastMenuB.getLocationOnScreen(b);
		return Rect.intersects(new Rect(f[0], f[1], f[0] + fab.getWidth(), f[1] + fab.getHeight()),
				new Rect(b[0], b[1], b[0] + lastMenuB.getWidth(), b[1] + lastMenuB.getHeight()));
	}

	/**
	 * Picks the adapter for the current tab: 0 recent, 2 shelf, 3 files, 4 annotations. Returns
	 * null for other tabs, or when that list has no adapter yet.
	 */
	private MultiSelectAdapter getCurMultiSelectAdapter() {
        MultiSelectAdapter adapter = null;
        if (A.lastTab == 0 && getAdapter(recentLv) != null) adapter = (MultiSelectAdapter) recentLv.getAdapter(); else 
        	if (A.lastTab == 3 && getAdapter(fileLv) != null) adapter = (MultiSelectAdapter) getAdapter(fileLv); else 
        		if (A.lastTab == 2) adapter = getShellBooksAdapter(); else 
        			if (A.lastTab == 4 && getAdapter(annotsLv) != null) adapter = (MultiSelectAdapter) getAdapter(annotsLv); 
		return adapter;
	}
	
    public abstract class MultiSelectAdapter extends BaseAdapter {
		public boolean[] checked;
		public abstract void setChecked(int position);
		public abstract void clearChecked();
		public abstract void selectAll();
		public abstract void inverseChecked(int position);
		public abstract int getSelectedCount();
    }

    
    /**
     * Paste target and source decide the action. fileOperationFrom is 0 for local files, otherwise
     * the cloud they came from; isLocal() tells whether the current view is local. Local to cloud
     * uploads, cloud to local downloads, same cloud moves or copies, and two different clouds are
     * refused.
     */
    private void doPaste() {
		pasteLay.setVisibility(View.GONE);
		if (selectedFiles.size() == 0) return;
		
		if (!isLocal()) { //paste to cloud	
			if (fileOperationFrom == 0) uploadFilesToCloud(selectedFiles); else
				if (fileOperationFrom != A.files_from) { //different cloud, show error
					com.dalvorio.books.T.showAlertText(this, getString(R.string.error), getString(R.string.cannot_copy_between_clouds));
    	    	} else { //same cloud, move/copy the files
    	    		if (isMoveFile) moveCloudFiles(selectedFiles);
    	    		else copyCloudFiles(selectedFiles);					
    	    	}
		} else { //paste to local			
			if (fileOperationFrom != 0) 
				downloadCloudFiles(selectedFiles, fileOperationFrom);		
			else {	//from local
				// Pasting into the folder the files came from is only allowed for a single file.
				// It is copied under a new name typed by the user; folders and multiple selections
				// are ignored here.
				if (com.dalvorio.books.T.getFilePath(selectedFiles.get(0)).equals(A.lastPath)) {							
					if (selectedFiles.size()==1 && com.dalvorio.books.T.isFile(selectedFiles.get(0))) {
						final EditText edit = new EditText(this);
						edit.setSingleLine(true);
						edit.setText(com.dalvorio.books.T.getFilename(selectedFiles.get(0)));
						new MyDialog.Builder(this).setTitle(R.string.copy).setView(edit)
						.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int which) {
						    	pasteLay.setVisibility(View.GONE);
						    	
						    	String destFilename = com.dalvorio.books.T.getFilePath(selectedFiles.get(0)) + "/" + edit.getText().toString();
						    	// Stops only when the copy failed and ifRequestGrantSD asked for
						    	// SD card access. Otherwise the list is refreshed even after a
						    	// failure.
						    	if (!com.dalvorio.books.T.copyFile(selectedFiles.get(0), destFilename, false) && ifRequestGrantSD(destFilename, false)) return;
						    	showFileList(A.lastPath);
						    }
						})
						.setNegativeButton(android.R.string.cancel, null)
						.show();
					}
				} else {
					// Files that already exist at the destination are listed for confirmation.
					// Choosing "no" leaves everything in place.
					ArrayList<String> list = getOverwriteFiles();
					if (list.size()>0) {
						StringBuilder sb = new StringBuilder();
						for (int i=0; i<list.size(); i++)
							sb.append(com.dalvorio.books.T.getFilename(list.get(i)) + "\n");
						new MyDialog.Builder(this).setTitle(getString(R.string.overrite_files)).setMessage(sb.toString())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								copyMoveSelectedFiles();								
							}
						}).setNegativeButton(android.R.string.no, null).show();
					} else copyMoveSelectedFiles();
				}
			}
		}
    	
    }
	    
	private void goUpFolder() {
		if (!isLocal()) { //cloud folder
			// In a file-type search the list is not a folder, so "up" reloads the current folder
			// instead of its parent.
			showCloudFolder(isFilesTypeSearch() ? getCurrentPath() : getUpFolder(getCurrentPath()));
		} else { //local folder
			showFileList(isFilesTypeSearch() ? A.lastPath : getUpFolder(A.lastPath));
		}
	}
	    
	private void showShelfCategory(View v) {		
		final String[] tmps = new String[] {getString(R.string.cloud_shelf), "-", 
				getString(R.string.shelf_all), 
				getString(R.string.shelf_favorites),
				getString(R.string.shelf_authors),				
				getString(R.string.shelf_tags),
				A.getStringArrayItem(R.array.shelf_sort_by, 3),
				};
		final String[] items;
		final ArrayList<BookDb.BookCollection> favs = BookDb.getDistinctValues("favorite", false);		
		if (favs.size()>0) {
			items = new String[tmps.length + favs.size() + 1];
			for (int i=0; i<tmps.length; i++) items[i] = tmps[i];
			items[tmps.length] = "-";
			// Favorite collections follow the fixed entries after a "-" separator. With 7 fixed
			// entries and 2 collections, the items are 0-6 fixed, 7 separator, 8-9 collections.
			for (int i=0; i<favs.size(); i++) items[tmps.length + i + 1] = favs.get(i).fieldValue;
		} else items = tmps;
		
		MyDialog dialog = new MyDialog(this, v, items, new MyDialog.MenuItemClick(){
			@Override
    		public void onClick(int which) {
				// Items 0 and 1 (the cloud shelf entry and its separator) both open the cloud
				// shelf.
				if (which < 2) CN.goCnShelf(ActivityMain.this); //cloud shelf
				else {
					A.shelf_last_item = -1;
					forceHideSelectState();
					
					if (which < tmps.length) {
	    				// Fixed entries 2..6 map to shelf_category 0..4. After this subtraction
	    				// `which` is smaller than tmps.length, so the favorite branch below cannot
	    				// also run.
	    				which -= 2;
	    				A.shelf_sub_collection = "";
	    				A.shelf_category = which;
	    		    	updateShelf();
	    			}
	    			
	    			// which == tmps.length is the separator before the collections and does
	    			// nothing. Higher values index favs from 0.
	    			if (which > tmps.length) {
	    				//select favorite collection
						A.shelf_category = 1;
						A.shelf_sub_collection = BookDb.encodeCollection(favs.get(which - tmps.length - 1));    						
		    			updateShelf();
	    			}				
				
				}
	        }
		});
		dialog.show(-A.d(30.0F), A.d(2.0F));
	}

	public void showShelfFilterOptions() {
		new PrefShelfFilter(this).show();
	}

	/**
	 * Returns the parent path, ending in "/" or being "/" itself. For A.files_from == 4, the
	 * "Shared with me" folder goes up to the GDRIVE_TAG root.
	 */
	private String getUpFolder(String path) {
		String up;
		if (A.files_from == 4 && path.endsWith("Shared with me")) {
			up = A.GDRIVE_TAG + "/";
		} else {
			up = com.dalvorio.books.T.getFilePath(path);
			// paths with a query part go up to the path before it, or to the parent of the query folder
			int z = path.indexOf("?");
			if (z != -1) {
				String up1 = com.dalvorio.books.T.getFilePath(up);
				// Example: for "/a?id=1/b", up is "/a?id=1" and its parent "/" has no "?", so the
				// result is "/a", the text before the "?".
				if (up1.indexOf("?") == -1) up = path.substring(0, z);
				else up = up1 + "/";
			}
			if (up.length() == 0) up = "/";
		}
		return up;
	}

	private Boolean isAsianLanguage;

	/**
	 * sortBy -1 keeps the last sort choice. With forceSort false and sort choice 0, the list keeps
	 * its current order. Sorting errors are logged and leave the list partly or wholly unsorted.
	 */
	public void sortFileLv(ArrayList<Map<String, Object>> listViewInfo, boolean forceSort, int sortBy) {
		try {
			if (sortBy != -1) current_sort_by = sortBy;
			
			if (forceSort == false && current_sort_by == 0) return;			
			
			Collections.sort(listViewInfo, new LocalFilesComparable());
		} catch (Throwable er) {
	    	A.error(er);
    	}
	}
    
    /**
     * The language flag is read once and cached. The Collator is created only when the flag is
     * true, which myStringCompare relies on before using it.
     */
    private boolean isAsianLanguage() {
		if (isAsianLanguage == null) isAsianLanguage = A.isAsiaLanguage;
		
		if (isAsianLanguage) {
			if (collator==null) collator = Collator.getInstance();
		}
		
		return isAsianLanguage;
	}
	
    /**
     * Asian-language text is compared with collation keys from the default locale's Collator;
     * otherwise comparison is case-insensitive.
     */
    private int myStringCompare(String s0, String s1) {	
	    int res = 0;
		if (isAsianLanguage()) {
			CollationKey c0 = collator.getCollationKey(s0);			    			    
			CollationKey c1 = collator.getCollationKey(s1);
			res = c0.compareTo(c1);
		} else res = s0.compareToIgnoreCase(s1);
		
		return res;
	} 
	  	    
	private void do_local_sort() {
		String[] sorts = getResources().getStringArray(R.array.sort_by);				
		for (int i=0; i<sorts.length; i++) {
			// Marks the current sort choice with "○ ".
			sorts[i] = (A.files_sort_by==i?"○ ":"") + sorts[i];
		}
				 
		new MyDialog.Builder(this).setItems(sorts
			, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					A.files_sort_by = which;
					sortFileLv(fileList, true, which);
					myNotifyDataSetChanged(fileLv);	
				}
		}).show();
	}
		
	private void showPasteBar() {
		pasteLay.setVisibility(View.VISIBLE);
		// The empty view in the paste bar copies the fab's visibility.
		pasteLay.findViewById(R.id.empty).setVisibility(fab.getVisibility());
		
		show_select_state(false);
		if (A.files_type == 1) showFileList(A.lastPath);
	}
	    
	private void createNewFolder() {
    	// create a folder in the current path
    	final EditText edit = new EditText(this);
    	edit.setSingleLine(true);
    	new MyDialog.Builder(this).setTitle(R.string.new_folder).setView(edit)
		.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String name = edit.getText().toString();
		    	if (!isLocal()) { //cloud folder
		    		showCloudFolder(getCurrentPath() + "/" + name);
		    	} else { //local folder
		    		try {
			    		String path = A.lastPath + "/" + name;
			    		if (com.dalvorio.books.T.createFolder(path)) showFileList(path);
			    		else ifRequestGrantSD(path, false);			    		
		    		} catch (Exception e) {
		    			A.error(e);
		    			com.dalvorio.books.T.showAlertText(ActivityMain.this, getString(R.string.error));
		    		}
		    	}
		    }
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	    
	/**
	 * Returns destination paths in A.lastPath that a selected file would overwrite. Selected
	 * folders are never listed, even if a folder of that name exists.
	 */
	private ArrayList<String> getOverwriteFiles() {
		ArrayList<String> list = new ArrayList<String>();
		for (String filename:selectedFiles) {
			String newfile = A.lastPath + "/" + com.dalvorio.books.T.getFilename(filename);
			File file = new File(newfile);
			if (com.dalvorio.books.T.isFile(filename) && (file.isFile() || file.isDirectory())) list.add(newfile);
		}
		return list;
	}
	    
	/**
	 * Runs on a worker thread. Overwritten targets are deleted first, then files are copied or
	 * moved. stopFileOperation is checked before each file, and fileHandler gets message 0 with
	 * each destination. Messages 1 and 3 are always sent at the end, including after an early
	 * return.
	 */
	public void copyMoveSelectedFiles() {
		showCancelableProgressDialog(getString(isMoveFile ? R.string.move : R.string.copy), "......", true);		
		new Thread(){
			public void run() {
				try {
					ArrayList<String> list = getOverwriteFiles();
					for (String afile:list) {
						File file = new File(afile);
						if (file.isFile()) {
							// Deletes the existing target before copying. It stops only when the
							// delete failed and SD access was requested.
							if (!com.dalvorio.books.T.deleteFile(afile) && ifRequestGrantSD(afile, true)) return;
						} else
							if (file.isDirectory()) {
								if (!com.dalvorio.books.T.deleteFolder(afile) && ifRequestGrantSD(afile, true)) return;
							}
					}
					
					for (String afile:selectedFiles) {
						if (stopFileOperation) return;
						
						File file = new File(afile);
						if (file.isFile()) {
				    		String destFile = A.lastPath + "/" + com.dalvorio.books.T.getFilename(afile);
				    		fileHandler.sendMessage(fileHandler.obtainMessage(0, destFile));		    			
				    		boolean success = isMoveFile ? 
				    				com.dalvorio.books.T.moveFile(afile, destFile, true) : com.dalvorio.books.T.copyFile(afile, destFile, true);
				    		// The file name is updated after every move attempt, even one that
				    		// failed.
				    		if (isMoveFile) updateToNewFilename(afile, destFile);
				    		if (!success && ifRequestGrantSD(destFile, true)) return;     
						} else 
						if (file.isDirectory()) {
							ArrayList<String> srcFiles = com.dalvorio.books.T.getFolderFileList(afile, true, false, true, true);
				    		String oldPath = com.dalvorio.books.T.getFilePath(file.getAbsolutePath());
				    		// Goes through the folder listing from the end. Each destination path
				    		// is built by replacing the source parent path with A.lastPath, so
				    		// "/x/dir/f" moved from "/x" becomes A.lastPath + "/dir/f".
				    		for (int i=srcFiles.size()-1; i>=0; i--) {
				    			if (com.dalvorio.books.T.isFile(srcFiles.get(i))) {
				    				if (stopFileOperation) return;
				    				String destFile = A.lastPath + srcFiles.get(i).substring(oldPath.length()); 
				    	    		fileHandler.sendMessage(fileHandler.obtainMessage(0, destFile));
				    				boolean success = isMoveFile ?
				    						com.dalvorio.books.T.moveFile(srcFiles.get(i), destFile, true) : 
				    			    		com.dalvorio.books.T.copyFile(srcFiles.get(i), destFile, true);
				    				if (isMoveFile) updateToNewFilename(srcFiles.get(i), destFile);
				    				if (!success && ifRequestGrantSD(destFile, true)) return;
				    			}
				    		}
				    		// After the files, missing destination folders are created. This also
				    		// copies empty subfolders.
				    		for (String folder:srcFiles) {
				    			if (com.dalvorio.books.T.isFolder(folder)) {
				    				String destFolder = A.lastPath + folder.substring(oldPath.length());
				    				if (!com.dalvorio.books.T.isFolder(destFolder) && !com.dalvorio.books.T.createFolder(destFolder) && ifRequestGrantSD(destFolder, true)) return;
				    			}
				    		}
				    		
				    		// After a move, the source folder is deleted only when the listing
				    		// finds nothing left in it.
				    		if (isMoveFile && com.dalvorio.books.T.getFolderFileList(afile, true, true, true, false).size() == 0)
				    			com.dalvorio.books.T.deleteFolder(afile);
				    		
						}
					
					}
					
				} finally {
		    		fileHandler.sendEmptyMessage(1);
		    		fileHandler.sendEmptyMessage(3);
		    	}	
			}
		}.start();
	}


	CoverFlow coverflow;
	View coverflow_base;
	public View main_shelf;
	MyDialog.Builder sd_grant_dlg;
	ArrayList<BookCollection> shelfCollections;

	private void deleteSelectedFiles(boolean fromPopupMenu) {
		// Paths containing "?" are dropped before confirmation; the loop runs backwards so that
		// removing an entry does not skip the one after it.
		for (int i=selectedFiles.size()-1; i>=0; i--) {
			if (selectedFiles.get(i).indexOf("?")!=-1) selectedFiles.remove(i);
		}
		// Nothing is left to delete, so no dialog is shown.
		if (selectedFiles.size() == 0) return;
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selectedFiles.size(); i++) {
			// Entries are numbered only when more than one file is listed, e.g. "1. a.epub" and
			// "2. b.pdf"; a single file shows its bare name.
			sb.append((selectedFiles.size()>1 ? (i+1)+". " : "")+com.dalvorio.books.T.getFilename(selectedFiles.get(i))+"\n");
		}
		
		String title = getString(R.string.confirm_delete);
		if (selectedFiles.size()>1) title += " ("+selectedFiles.size()+")";
		new MyDialog.Builder(this).setTitle(title)
		.setMessage(sb.toString())
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showCancelableProgressDialog(getString(R.string.delete), "......", true);

				// Deletion runs off the UI thread, so every screen update is routed through
				// fileHandler: 0 per file before it is deleted, 2 once if the last attempt
				// succeeded, and 3 always at the end.
				new Thread() {
					@Override
					public void run() {
						boolean deleted = false;
						for (int i = 0; i < selectedFiles.size(); i++) {
							if (stopFileOperation) break;
							fileHandler.sendMessage(fileHandler.obtainMessage(0, selectedFiles.get(i)));
							deleted = deleteSingeBook(selectedFiles.get(i));
							// A pending storage-grant dialog stops the loop, so the remaining
							// files are left untouched until access is granted.
							if (sd_grant_dlg!=null) break;
						}
						// deleted holds only the result of the last attempted file, not of the
						// whole batch.
						if (deleted) {
							// With fromPopupMenu set, the first selected path is passed with
							// message 2; otherwise the message carries null.
							String file = fromPopupMenu ? selectedFiles.get(0) : null;
							fileHandler.sendMessage(fileHandler.obtainMessage(2, file));
						}
						
						fileHandler.sendEmptyMessage(3);
					}
				}.start();
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}
	
	private boolean deleteSingeBook(String key) {
		File f = new File(key);
		try {
		if (f.isDirectory()) {
			boolean r = com.dalvorio.books.T.deleteFolder(key);
			if (!r) {
				// The grant request is made only for its side effect here; r is already false on
				// this path, so the folder result is returned unchanged.
				if (ifRequestGrantSD(key, true)) r=false;
			}
			return r;
		}
		
		boolean r = com.dalvorio.books.T.deleteFile(key);
		if (!r) {
			// A failed file delete that triggers a storage-grant request returns at once, before
			// any cache cleanup.
			if (ifRequestGrantSD(key, true)) return false;
		}
		
		if (r) {
			// Cached cover images named after the file, with the suffixes .png, _1.png and _2.png,
			// are removed only after the book file itself was deleted.
			String f1 = A.download_cache_path + "/" + com.dalvorio.books.T.getFilename(key);
			com.dalvorio.books.T.deleteFile(f1 + ".png");
			com.dalvorio.books.T.deleteFile(f1 + "_1.png");
			com.dalvorio.books.T.deleteFile(f1 + "_2.png");
			return true;	
		}
		
		} catch (Exception e) {A.error(e);}
		return false;
	}
	private Drawable getOriginalDrawable(int resId) {
		// Keys start with "#" and the resource id, e.g. "#2130837504", so resource entries in the
		// shared imageCache are kept apart from other keys.
		String key="#"+resId;
		if (imageCache.containsKey(key)) return imageCache.get(key);
		Drawable ret=null;
		try {
			Bitmap t1=BitmapFactory.decodeResource(getResources(), resId);
			ret=new BitmapDrawable(getResources(), t1);
			imageCache.put(key, ret);
			return ret;
		} catch (OutOfMemoryError e) { 
			// An out-of-memory failure returns null and stores nothing, so the next call tries the
			// decode again.
			System.gc();
			return null;
		} catch (Exception e) {A.error(e);}
		
		return ret;
	}
	
	private boolean doShelfBack() {
		boolean r=false;
		// The shelf counts as below root when a collection list is loaded or a search result is
		// shown; the method returns false at root so the caller can handle back itself.
		if (
			shelfCollections!=null || shelfIsSearchResult ||
			A.shelf_category==1 && shelfCollections!=null) {//the shelf is not in root
			
			//go back to the collection list
			if (shelfCollections!=null && shelfCollections.size()>0 && getShelfBooksVisible()==0) {
				A.shelf_sub_collection="";
				hideAllShelf();
				shelfCollectionLv.setVisibility(View.VISIBLE);
				r=true;
			}
			
			//return to the shelf root level
			else {
				hideAllShelf();
				A.shelf_category=0;
				updateShelf();
				r=true;
			}
			
		}
		return r;
	}
	
	private int getShelfBooksVisible() {
		// Style 2 shows books in the cover flow; every other style uses the list.
		return (A.shelfStyle==2?coverflow_base:shelfLv).getVisibility();
	}
	
	private void setShelfBooksVisible() {
		shelfLv.setVisibility(A.shelfStyle==2?View.GONE:View.VISIBLE);
		if (coverflow_base!=null) coverflow_base.setVisibility(A.shelfStyle==2?View.VISIBLE:View.GONE);
	}
	
	protected void hideAllShelf() {
		shelfCollectionLv.setVisibility(View.GONE);
		shelfLv.setVisibility(View.GONE);
		if (coverflow_base!=null) coverflow_base.setVisibility(View.GONE);
	}

	public void updateShelf() {
		if (main_shelf!=null) updateShelf(null);	
	}
	
	boolean shelf_inited;
	protected void updateShelf(String searchKey) {
		shelf_inited=true;
		hideAllShelf();
		shelfCollections=null;
		shelfBooks=null;
		
		switch (A.shelf_category) {
		case 1:
			shelfCollections=BookDb.getDistinctValues("favorite", false);
			// When no favorite collections exist but default favorites do, the collection list is
			// dropped so those books show directly.
			if (shelfCollections.size()==0) {
				shelfBooks=BookDb.getBooks("favorite", "default_fav",null, false);
				if (shelfBooks.size()>0) shelfCollections=null;
			}
			break;
		case 2:
			shelfCollections=BookDb.getDistinctValues("author", false);
			break;
		case 3:
			shelfCollections=BookDb.getDistinctValues("category", true);
			break;
	    case 4:
	    	shelfCollections=BookDb.getFolderValues();
	    	break;
		default:
			shelfBooks=BookDb.getAllBooks();
			break;
		}
			
		// A stored sub-collection reopens straight into its books; when it decodes to null, the
		// collection list stays visible.
		if (shelfCollections!=null && shelfCollections.size()>0) {
			show_shelf_collections();
			
			//only one or no shelf_sub_collection
			filter_shelf_collection(BookDb.decodeCollection(A.shelf_sub_collection));
		}
		
		else {
			// An empty list replaces null so the adapter and the filters below never see null.
			if (shelfBooks==null) shelfBooks=new ArrayList<BookInfo>();
			setShelfBooksVisible();
			showShelfBookList(searchKey);
		}
		
		setShelfTypeText();
	}

	private boolean shelfIsSearchResult = false;
	@SuppressLint("CommitPrefEdits")
	private void showShelfBookList(String searchKey) {
		shelfIsSearchResult=searchKey!=null;
		if (searchKey!=null) {
			listShelfBooks=new ArrayList<BookInfo>();
			if (shelfBooks!=null) for (BookInfo bi:shelfBooks) {
				if (bookHasKey(bi, searchKey, true)) listShelfBooks.add(bi);
			}
		} else {
			boolean all=A.filterAll || (A.filterEpub&&A.filterPdf&&A.filterMobi
					&&A.filterFb2&&A.filterChm&&A.filterUmd&&A.filterHtml
					&&A.filterTxt&&A.filterCbz);
			// With no type or read-state filter, listShelfBooks is the same list object as
			// shelfBooks, not a copy.
			if (all && A.readStateFilter<=0) listShelfBooks=shelfBooks;
			else {
				listShelfBooks=new ArrayList<BookInfo>();
				
				SharedPreferences psp=null, mp=null;
				if (A.readStateFilter>0) {
					psp = getSharedPreferences("positions10", Context.MODE_PRIVATE);
					mp = getSharedPreferences("state_filter", Context.MODE_PRIVATE);
				}
				
				for (BookInfo bi:shelfBooks) {
					boolean add=A.readStateFilter==0;

					if (A.readStateFilter>0) {
						int manual=getManualReadFilter(bi.filename, mp);
						// A nonzero manual state overrides the saved reading progress; -1 means
						// unread and 100 means finished.
						int progress=manual!=0?manual:getReadProgress(bi.filename, psp);
	
						switch (A.readStateFilter) {
						case 1: if (progress==-1) add=true; break; //unread
						case 2: if (progress!=-1 && progress<100) add=true; break;
						case 3: if (progress==100) add=true; break;
						}
					}
					
					// The type filter is applied only to books that passed the read-state filter;
					// types 10 and 11 both follow the cbz setting.
					if (add && !all) {
						int t=A.getFileType(bi.filename);
						add=t==0 && A.filterTxt||(t==2&&A.filterEpub)||(t==7&&A.filterPdf)
							||(t==8&&A.filterMobi)||(t==5&&A.filterFb2)||(t==6&&A.filterChm)
						||(t==4&&A.filterUmd)||(t==1&&A.filterHtml)
						||(t==10&&A.filterCbz) || (t==11&&A.filterCbz);
					}
					if (add) listShelfBooks.add(bi);
				}
			}
		}
		
		if (A.shelf_sort_by==4) sortBooksByRecentList(listShelfBooks);
		
		setShelfBooksAdapter();
	}
	
	private void sortBooksByRecentList(ArrayList<BookInfo> list) {
		if (list==null) return;
		
		ArrayList<String> hisList=A.getHistory();
		for (BookInfo b:list) {
			// Only books still marked -2 are looked up, so an index is computed once per BookInfo
			// and then reused on later sorts even if the history changes.
			if (b.recentId==-2) b.recentId=hisList.indexOf(b.filename);
		}
	
		try {
			Collections.sort(list, new Comparator<Object>() {
	            public int compare(Object object1, Object object2) {
	            	int g1=((BookInfo) object1).recentId, g2=((BookInfo) object2).recentId;
	                // recentId -1 means the book is not in the history; such books sort after all
	                // others and tie with each other, while history books sort by ascending index,
	                // so the most recent history entry comes first.
	                return g1==-1&&g2==-1 ? 0 : g1==-1||(g2!=-1&&g1>g2) ? 1 : -1;
	            }
	        });
			
		} catch (Exception e) {A.error(e);}
	}
	
	private boolean bookHasKey(BookInfo bi, String key, boolean includeDescription) {
		String k=key.toLowerCase();
		return bi.book.toLowerCase().indexOf(k)!=-1 || bi.author.toLowerCase().indexOf(k)!=-1
				||com.dalvorio.books.T.getOnlyFilename(bi.filename).toLowerCase().indexOf(k)!=-1
				|| includeDescription && k.length()>1 && bi.description.toLowerCase().indexOf(k)!=-1;
	}
	
	protected void show_shelf_collections() {
		try {
			shelfCollectionLv.setVisibility(View.VISIBLE);
			shelfCollectionLv.setAdapter(new ShelfBookCollectionAdapter());
			shelfCollectionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BookCollection bc=shelfCollections.get(position);
					A.shelf_sub_collection=BookDb.encodeCollection(bc);
					A.readStateFilter=0; //reset the read state filter
					
					filter_shelf_collection(bc);
					setShelfTypeText();
				}
			});
		} catch (Exception e) {A.error(e);}
		
	}

	private void filter_shelf_collection(BookCollection bc) {
		if (bc==null) return;

		if (A.shelf_category==4) shelfBooks=BookDb.getFolderBooks(bc.fieldValue);
		else shelfBooks=BookDb.getBooks(bc.fieldName,bc.fieldValue,null, bc.multiType);

		if (bc.fieldName.equals("category")) try {
			Collections.sort(shelfBooks, new Comparator<Object>() {
				public int compare(Object object1, Object object2) {
					float or1=PrefEditBook.getSeriesIndex((((BookInfo) object1).category));
					float or2=PrefEditBook.getSeriesIndex((((BookInfo) object2).category));
					
					int ret;
					// Books whose series index is equal, or is -1 on both, fall back to the chosen
					// shelf sort field; otherwise the lower series index comes first.
					if (or1==-1 && or2==-1 || or1==or2) {
						BookInfo b1=(BookInfo)object1, b2=(BookInfo)object2;
						switch(A.shelf_sort_by) {
						case 1:ret=b1.author.compareToIgnoreCase(b2.author);break;
						case 2:ret=b1.addTime.compareToIgnoreCase(b2.addTime);break;
						case 3:ret=b1.filename.compareToIgnoreCase(b2.filename);break;
						default:ret=b1.book.compareToIgnoreCase(b2.book);break;
						}
						
					} else ret=or1>or2?1:-1;
					return ret;
				}
			});
		} catch (Exception e) {A.error(e);}
		
		shelfCollectionLv.setVisibility(View.GONE);
		setShelfBooksVisible();
		showShelfBookList(null);
	}

	public MultiSelectAdapter getShellBooksAdapter() {
		Adapter a=A.shelfStyle==2? getAdapter(coverflow):getAdapter(shelfLv);
		return a==null?null:(MultiSelectAdapter)a;
	}		
	@SuppressLint("NewApi")
	public void setShelfBooksAdapter() {
		if (A.shelfStyle!=2 ) {
			allowRecordShelfLastIteme=false;
			shelfLv.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					allowRecordShelfLastIteme=true;
				}
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// The stored position is counted in books, not rows, e.g. row 5 with 3 columns
					// stores 15, so it survives a change in the column count.
					if (allowRecordShelfLastIteme) A.shelf_last_item=shelfColumn*firstVisibleItem;
					
					if (A.shelfStyle==1 && getAdapter(shelfLv)!=null) {
						int last=firstVisibleItem+visibleItemCount;
						// The floating button is hidden only when the last row is on screen and
						// the button covers it.
						boolean lastItemCovered=last==shelfLv.getAdapter().getCount() && lastItemCoveredByFab();
						forceFavVisible(!lastItemCovered);
					}
				}
			});
			
			showFavButton();
			measuredCoverCount.clear();

			shelfLv.setAdapter(new ShelfBookListAdapter());
			shelfLv.setFastScrollEnabled(listShelfBooks.size()>50);
			
			setShelfLvSelection();
			
			if (Build.VERSION.SDK_INT>=11) try {
				shelfLv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						if (shelfLv.getAdapter()==null) return;
						ShelfBookListAdapter shelfAdapter=(ShelfBookListAdapter)shelfLv.getAdapter();
						// The adapter is rebuilt only when a layout change alters the column
						// count, and only after that count was first set up.
						if (!shelfAdapter.columnInited) return;
						
						int c=shelfColumn;
						shelfAdapter.initColumnCount();
						if (c!=shelfColumn) {
							setShelfBooksAdapter();
							A.log("update sheft layout: shelfLv.addOnLayoutChangeListener()");
						}
					}
				});
			} catch (Throwable e) {A.error(e);}
		}
		
		else {
			show_coverflow();
		}
	}
	
	private void setShelfLvSelection() {
		// Selection is posted to a Handler so it runs after the new adapter has been attached; the
		// index is checked against the count because the list may have shrunk.
		new Handler(){public void handleMessage(Message msg) {
			if (getAdapter(shelfLv)==null || A.shelfStyle==2 || A.shelf_last_item==-1) return;
			int i=A.shelf_last_item/shelfColumn;
			if (i<shelfLv.getAdapter().getCount()) shelfLv.setSelection(i);
		}}.sendEmptyMessage(0);
	}
	
	private void setShelfTypeText() {
		String text="";
		subTitle.setVisibility(View.GONE);
		
		switch (A.shelf_category) {
		case 1: 
			text=getString(R.string.shelf_favorites); 
			BookCollection c1=BookDb.decodeCollection(A.shelf_sub_collection);
			if (c1!=null) {
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(c1.fieldValue);
			}
			break;
		case 2: text=getString(R.string.shelf_authors); break;
		case 3: text=getString(R.string.shelf_tags); break;
	    case 4: 
	    	text=A.getStringArrayItem(R.array.shelf_sort_by, 3);
	    	BookCollection c2=BookDb.decodeCollection(A.shelf_sub_collection);
			if (c2!=null) {
				subTitle.setVisibility(View.VISIBLE);
				subTitle.setText(c2.fieldValue);
			}
	    	break;
	    default: text=getString(R.string.shelf_all); break;
		}
		filterTitle.setText(text);
	}
	
	//drag ========
	View dragView;
	
	int dragAnimate2;
	
	@SuppressLint("ClickableViewAccessibility")
	void dragTouchEvent(final DragListView lv) {
		lv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touches pass through unless a drag was started elsewhere by setting dragView.
				if (dragView==null) return false;
				
				switch (event.getAction()) {
				case (MotionEvent.ACTION_DOWN):
					break;
	
				case (MotionEvent.ACTION_MOVE):
					if (dragView!=null) {
						// Paging is disabled during a drag so horizontal moves do not switch
						// pages.
						mainPager.disabled=true;

						if (lv.cover==null) {
							lv.setCover(dragView);
							int[] l1 = new int[2];
							int[] l2 = new int[2];
							dragView.getLocationOnScreen(l1);
							lv.getLocationOnScreen(l2);
							// The offsets store where the finger sits inside the dragged item, so
							// the floating cover follows the finger without jumping.
							lv.offX=event.getX()-(l1[0]-l2[0]);
							lv.offY=event.getY()-(l1[1]-l2[1]);

							dragView.setVisibility(View.INVISIBLE);
							dragView.setBackgroundResource(R.drawable.my_blue_selector);
						} else {
							View target=getDragTarget(lv, event);
							if (target!=null) targetPosition=(Integer)target.getTag();
							if (targetPosition!=-1) dragView.setVisibility(View.VISIBLE);
							
							updateBookOrder(lv, false);
						}	
						
						lv.x = event.getX();
		                lv.y = event.getY();
		                
		                lv.postInvalidate();
						
						return true;
					}
					break;
	
				case(MotionEvent.ACTION_UP):
					if (dragView!=null) {
						mainPager.disabled=false;
						dragAnimate1=dragAnimate2=-1;
						lv.setCover(null);
						
						dragView.setVisibility(View.VISIBLE);
						// When the drop leaves the order unchanged, the adapter is still refreshed
						// to redraw the item that was hidden during the drag.
						if (!updateBookOrder(lv, true)) getShellBooksAdapter().notifyDataSetChanged();
						dragView=null;
						dragPosition=dragStart=targetPosition=-1;

						return true;
					}
					break;
				}
				
				return false;
			}
		});
	}


	
	/**
	 * Applies a drag on the shelf. Without doForce it only reorders listShelfBooks in memory for
	 * the live preview and records the shifted range in dragAnimate1/dragAnimate2. With doForce it
	 * saves the new position as a sort key on the title. It returns true only when something
	 * changed.
	 */
	protected boolean updateBookOrder(DragListView lv, boolean doForce) {
		//set the dragItem to the target Position
		if (dragPosition<0 || dragPosition>listShelfBooks.size()-1) return false;
		if (targetPosition<0 || targetPosition>listShelfBooks.size()-1) return false;
		
		// sP is the index the dragged view showed when the drag began, read from its tag.
		int sP = (Integer) dragView.getTag();
		
		BookDb.BookInfo dragItem = listShelfBooks.get(dragPosition);
		if (doForce) {
			// Dropping back on the start slot stores nothing.
			if (sP==targetPosition) return false;
			
			// Dropping on the first slot has no predecessor, so the key is built from the second
			// book and trimmed by one character to sort just before it. This assumes at least two
			// books are listed.
			boolean useFirstItem = targetPosition==0;
			BookDb.BookInfo item = listShelfBooks.get(useFirstItem ? 1 : targetPosition-1);
			
			BookDb.BookInfo nextItem = null;
			if (targetPosition<listShelfBooks.size()-1) {
				nextItem = listShelfBooks.get(targetPosition + 1);
			}
			
			String ft1;
			if (item.book_arb.length()>item.book.length())
				ft1=item.book_arb;
			else
				ft1=item.book;
			
			if (useFirstItem) {
				// An empty neighbour key becomes a single space, so the combined key is never just
				// "#@#" plus the title.
				if (ft1.length()==0) ft1=" ";
				else ft1 = ft1.substring(0, ft1.length() - 1);
				// The sort key is the neighbour's key plus "#@#" plus the title, so the book sorts
				// right after the neighbour. A neighbour key of "abc" gives "ab#@#Title" when
				// dropped first, and "abc#@#Title" otherwise.
				dragItem.book = dragItem.book_arb = ft1+"#@#"+dragItem.book;
			} else {
				dragItem.book = dragItem.book_arb = ft1+"#@#"+dragItem.book;
				// If the following book already carries an arbitrary-order key, it is re-keyed
				// after the dragged book so it stays behind it. Books without a key are left
				// alone.
				if (nextItem!=null && nextItem.book_arb.indexOf("#@#")>0) {
					nextItem.book = nextItem.book_arb = dragItem.book_arb+"#@#"+nextItem.book;
					BookDb.insertBook(nextItem);
					// The tagged key is only for storage. In memory the title is restored so the
					// shelf shows plain names.
					nextItem.book = BookDb.removeSortTag(nextItem.book);
				}
			}
			BookDb.insertBook(dragItem);
			dragItem.book = BookDb.removeSortTag(dragItem.book);
			
			forceHideSelectState();
			
			//show a message
			if (A.shelf_sort_by!=0) {
				com.dalvorio.books.T.showToastText(ActivityMain.this, getString(R.string.tip), getString(R.string.arbitrary_order_support_hint), Toast.LENGTH_LONG);
			}
			return true;
		}
			
		if (dragPosition==targetPosition) {
			// When the item hovers over its own original slot, the view is hidden so the moving
			// copy is the only one visible.
			if (targetPosition==sP) dragView.setVisibility(View.INVISIBLE);
			return false;
		}
		
		// Moving up shifts the items in [target, drag) down by one. For drag 5 and target 2, items
		// 2..4 move to 3..5, and slots 3..5 are animated.
		if (dragPosition>targetPosition) {
			for(int pos=dragPosition; pos>targetPosition; pos--){
				listShelfBooks.set(pos, listShelfBooks.get(pos-1));
			}
			listShelfBooks.set(targetPosition, dragItem);
			dragAnimate1 = targetPosition+1;
			dragAnimate2 = dragPosition;
		} else {
			// Moving down shifts the items in (drag, target] up by one. For drag 2 and target 5,
			// items 3..5 move to 2..4, and slots 2..4 are animated.
			for(int pos=dragPosition; pos<targetPosition; pos++){
				listShelfBooks.set(pos, listShelfBooks.get(pos+1));
			}
			listShelfBooks.set(targetPosition, dragItem);
			dragAnimate1 = dragPosition;
			dragAnimate2 = targetPosition-1;
		}
		
		// Later moves in the same drag start from the slot just taken.
		dragPosition = targetPosition;
		
		getShellBooksAdapter().notifyDataSetChanged();
		return true;//=true only when the order updated
	}
	
	/**
	 * Resets the drag state to the tapped view. Its tag must be an Integer list index.
	 */
	private void initDragView(View view) {
		dragView = view;
		dragStart = (Integer) view.getTag();
		targetPosition = dragStart;
		dragPosition = dragStart;
		dragAnimate1 = -1;
		dragAnimate2 = -1;
	}
	
	/**
	 * Finds the cover view under the touch point in screen coordinates. Each cover is hit-tested
	 * using the dragged view's size, on the assumption that all covers are the same size. Returns
	 * null over the dragged item's own slot, over a negative tag, or on any error.
	 */
	protected View getDragTarget(DragListView lv, MotionEvent event) {
		try {
			int lvArea[]=new int[2], arrIv[] = new int[2];
			lv.getLocationOnScreen(lvArea);
			
			float screenX = lvArea[0]+event.getX();
			float screenY = lvArea[1]+event.getY();
			int dvW = dragView.getWidth();
			int dvH = dragView.getHeight();
			
			ArrayList<ViewGroup> baseList = new ArrayList<ViewGroup>();
			getCoverBaseList(lv, baseList, R.id.infoLay);
			
			for (int i = 0; i < baseList.size(); i++) {
				ViewGroup coverView = baseList.get(i);
				coverView.getLocationOnScreen(arrIv);
				if (screenX>arrIv[0] && screenY>arrIv[1] && screenX<arrIv[0]+dvW && screenY<arrIv[1]+dvH) {
					if ((Integer)coverView.getTag()==dragPosition || (Integer)coverView.getTag()<0) return null;
					return coverView;
				}
			}
		} catch (Exception e) {
			A.error(e);
		}
		return null;
	}

	/**
	 * Recursively collects every ViewGroup with the given id. The search does not descend into a
	 * match, so nested matches are skipped.
	 */
	private void getCoverBaseList(ViewGroup lv, ArrayList<ViewGroup> baseList, int containerId) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getChildAt(i) instanceof ViewGroup) {
				ViewGroup v = (ViewGroup) lv.getChildAt(i);
				if (v.getId()==containerId) baseList.add(v);
				else getCoverBaseList(v, baseList, containerId);
			}
		}
	}
	
	/**
	 * Before layout the frame width is 0, so the screen width is used instead.
	 */
	int getWidth() {
		return baseFrame.getWidth()>0 ? baseFrame.getWidth() : A.getScreenWidth();
	}
	
	private void doOverflowClick(final View v) {
		// The Pro version adds a fifth action, "add to desktop", at index 3. The last two actions
		// are always placed at length-2 and length-1, so their indices move with the item count.
		String[] items = new String[A.isProVersion?6:5];
		
		items[0] = A.getStringArrayItem(R.array.shelf_popup, 1);
		items[1] = getString(R.string.add_to_favorites);
		items[2] = getString(R.string.share)+" ("+getString(R.string.send_file)+")";
		
		if (A.isProVersion) {
			items[3] = getString(R.string.add_to_desktop);
		}
		
		items[items.length-2] = PrefDownloadCover.getDownloadCoverTitle();
		items[items.length-1] = A.getStringArrayItem(R.array.shelf_popup, 2);
		
		//show popup window
		new MyDialog(this, v, items, new MyDialog.MenuItemClick() {

			@Override
			public void onClick(int m) {
				// n must match the item array size above, or the last two actions map to the wrong
				// handlers.
				int n=A.isProVersion?6:5;
				final BookDb.BookInfo bi = (BookDb.BookInfo)v.getTag();
				ArrayList<BookDb.BookInfo> selectedBooks = new ArrayList<BookDb.BookInfo>();
				selectedBooks.add(bi);
				
				if (m==0) {
					new PrefEditBook(ActivityMain.this, 
						new PrefEditBook.OnBookEdited() {
							@Override
							public void onSaveBookInfo() {
								// Drops the cached cover so the edited thumbnail is reloaded.
								if (imageCache.containsKey(bi.thumbFile)) imageCache.remove(bi.thumbFile);
								myNotifyDataSetChanged(getShellBooksAdapter());
							}
						}, true, bi).show();
					ActivityMain.this.show_select_state(false);	
				}
				
				if (m==1) {
					ActivityMain.this.updateBookFavorites(selectedBooks);
				}
				
				if (m==2) {
					A.sendFile(ActivityMain.this, bi.filename);
				}
				
				if (A.isProVersion && m==3) {
					do_add_desktop(ActivityMain.this, bi.filename, com.dalvorio.books.T.getFilename(bi.filename));
				}
				
				if (m==n-2) {
					download_cover(bi.filename, bi);
				}
				
				if (m==n-1) {
					removeBooksFromShelf(selectedBooks);
				}
			}
		}).showOverflow(v);
	}
	
	private int listStyleBookHeight(int nHi) {
		int standard = 195;
		if (A.isTablet)
			standard = A.isLargeTablet ? 195 : 195;
		else
			standard = 155;

		// nHi is a percentage of the base height, which A.d scales. For example, 150 on a phone
		// gives 155*d(150)/100.
		return (standard * A.d(nHi)) / 100;
	}
	
	
	/**
	 * Returns the first read date, or "first - last" when they differ. Returns null if there are
	 * no statistics or parsing fails.
	 */
	public String getReadDate(String fn, BookDb.ReadStatistics stat) {
		BookDb.ReadStatistics st=stat;
		if (st==null) st = BookDb.getSavedStatistics(fn);	
		if (st==null || st.dates.length()<=0) return null;
		
		try {
	   		// dates holds newline-separated day numbers. The final character is cut off before
	   		// splitting, and a single entry is parsed whole.
	   		String dates = st.dates.substring(0, st.dates.length()-1);
	   		long fd = dates.indexOf("\n");
        	long ld = dates.lastIndexOf("\n");
        	
        	fd = Long.valueOf(fd==-1 ? dates : dates.substring(0, (int)fd));
        	if (fd==-1) ld=-1;
        	else ld = Long.valueOf(dates.substring((int)ld+1));
        	
			// stored values are day numbers, convert them to milliseconds
			fd=fd*24*60*60*1000;
		   	if (ld!=-1) {
			   	ld=ld*24*60*60*1000;
			   	if (ld!=fd) {
			   		return com.dalvorio.books.T.dateToStr(fd, A.getLocale()) + " - " +com.dalvorio.books.T.dateToStr(ld, A.getLocale());
		   		}
		   	}
			return com.dalvorio.books.T.dateToStr(fd, A.getLocale());
			
		} catch (Exception e) {
			A.error(e);
		}
		return null;
	}
	
	
	/**
	 * Converts the stored manual filter code into a shelf value. 1 becomes -1, 2 becomes 50, 3
	 * becomes 100. A missing or unknown code gives 0, meaning automatic.
	 */
	private int getManualReadFilter(String bookPath, SharedPreferences stateFilter){
		if (stateFilter==null) stateFilter = getSharedPreferences("state_filter", 0);
		int rs=0;
		if (stateFilter.contains(bookPath)) {
			int rsi = stateFilter.getInt(bookPath, 0);
			switch (rsi) {
				case 1:
					rs=-1;
					break;
				case 2:
					rs=50;
					break;
				case 3:
					rs=100;
					break;
			}
		}
		return rs;
	}
	
	/**
	 * Returns the progress stored after the first ':' for the lowercase path, or -1 when there is
	 * none. Any text after it is parsed as-is by string2Int.
	 */
	private int getReadProgress(String bookPath, SharedPreferences preferences10){
		if (preferences10==null)
			preferences10 = getSharedPreferences("positions10", 0);
		
		int rp=-1;
		//the read progress is stored after the ':'
		if (preferences10.contains(bookPath.toLowerCase())) {
			String nums = preferences10.getString(bookPath.toLowerCase(), "");
			if (nums.indexOf(":")!=-1) {
				nums = nums.substring(nums.indexOf(":")+1);
				rp = com.dalvorio.books.T.string2Int(nums);
			}
		}
		return rp;
	}
	
	private void  addFilesToFavorite(final ArrayList<String> files) {
		// Iterates backwards so removing entries does not skip any. Paths that are not files are
		// removed from the caller's list.
		for (int i = files.size()-1; i >= 0; i--) {
			if (!com.dalvorio.books.T.isFile(files.get(i))) files.remove(i);
		}
		
		if (files.size()==0) return;
		
		View base = LayoutInflater.from(this).inflate(R.layout.add_to_favorite, null);
		final EditText edit = (EditText) base.findViewById(R.id.favEt);
		final CheckBox cb = (CheckBox) base.findViewById(R.id.favCb);
		cb.setChecked(A.fileImportWithFav);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) edit.setText("");
			}
		});
		
		edit.setText("");
		View favIb = base.findViewById(R.id.favIb);
		favIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefEditBook.selectFavoriteName(ActivityMain.this, edit, cb);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(R.string.import_ebooks)
		.setView(base)
		.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String fav = edit.getText().toString();
					A.fileImportWithFav = cb.isChecked();
					
					try {
						// A checked box with no name files the books under "default_fav".
						if (fav.equals("") && A.fileImportWithFav) {
							fav = "default_fav";
						}
						addBatchBooksToShelf(files, fav);
					} catch (Exception e) {
						A.error(e);
					}
					
					ActivityMain.this.show_select_state(false);
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	private void updateBookFavorites(final ArrayList<BookDb.BookInfo> books) {
		if (books.size()==0) return;
		
		View base = LayoutInflater.from(this).inflate(R.layout.add_to_favorite, null);
		final EditText edit = (EditText) base.findViewById(R.id.favEt);
		final CheckBox cb = (CheckBox) base.findViewById(R.id.favCb);
		cb.setChecked(true);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) edit.setText("");
			}
		});
		
		String fav = "";
		for (int i = 0; i < books.size(); i++) {
			BookDb.BookInfo bi = books.get(i);
			// Pre-fills the field with a named favorite from the selection. If several books
			// differ, the last one wins. The placeholder "default_fav" is never shown.
			if (!bi.favorite.equals("") && !bi.favorite.equals("default_fav")) fav = bi.favorite;
		}
		edit.setText(fav);
		View favIb = base.findViewById(R.id.favIb);
		favIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefEditBook.selectFavoriteName(ActivityMain.this, edit, cb);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(A.getStringArrayItem(R.array.shelf_popup, 0))
		.setView(base)
		.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String fav = edit.getText().toString();
					if (fav.equals("") && cb.isChecked()) 
						fav = "default_fav";
					
					BookDb.beginTransition();
					for (int i = 0; i < books.size(); i++) {
						BookDb.BookInfo bi = books.get(i);
						bi.favorite = fav;
						BookDb.insertBook(bi);							
					}
					BookDb.endTransition();
					
					ActivityMain.this.show_select_state(false);
					A.updateWidget(ActivityMain.this, false);
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	
	private void updateBookFilters(final ArrayList<BookDb.BookInfo> books) {
		if (books.size()==0) return;
		SharedPreferences stateFilter = getSharedPreferences("state_filter", 0);
		// -2 means either unset or mixed. When all selected books share one state, that state is
		// marked with "○". Otherwise no option is marked.
		int maxTag=-2;
		for (final BookDb.BookInfo bi : books) {
			int m = getManualReadFilter(bi.filename, stateFilter);
			if (maxTag==-2) { 
				maxTag=m;
			} else {
				if (maxTag!=m) { maxTag=-2; break;}
			}
		}
		
		int n=4;
		String[] items = new String[n];
		items[0] = (maxTag==0?"○ ":"") + getString(R.string.auto);
		items[1] = (maxTag==-1?"○ ":"") + A.getStringArrayItem(R.array.shelf_filter_options, 2);
		items[2] = (maxTag==50?"○ ":"") + A.getStringArrayItem(R.array.shelf_filter_options, 3);
		items[3] = (maxTag==100?"○ ":"") + A.getStringArrayItem(R.array.shelf_filter_options, 4);
		
		new MyDialog.Builder(this)
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences stateFilter = getSharedPreferences("state_filter", 0);
				for (final BookDb.BookInfo bi : books) {
					if (which==0) {
						// Option 0 clears the manual state. Options 1..3 are stored as-is, and
						// getManualReadFilter maps them.
						if (stateFilter.contains(bi.filename)) stateFilter.edit().remove(bi.filename).commit();
					} else stateFilter.edit().putInt(bi.filename, which).commit();
				}
				// The shelf only needs a refresh when a read-state filter is active.
				if (A.readStateFilter!=0) updateShelf();
			}
		})
		.show();
	}
	
	private void updateBookTags(final ArrayList<BookDb.BookInfo> books) {
		if (books.size()==0) return;
		
		View base = LayoutInflater.from(this).inflate(R.layout.add_shelf_tags, null);
		final EditText edit = (EditText) base.findViewById(R.id.tagEt);
		
		// Pre-fills a tag only when every non-empty category is the same. Otherwise the field
		// starts blank.
		String maxTag="";
		for (int i = 0; i < books.size(); i++) {
			BookDb.BookInfo bi = books.get(i);
			if (!bi.category.equals("")) {
				if (maxTag.equals("") || maxTag.equals(bi.category)) 
					maxTag=bi.category;
				else {
					maxTag = "";
					break;
				}
			}
		}
		
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < books.size(); i++) 
			if (!books.get(i).category.equals(""))
				sb.append(books.get(i).category);
		edit.setText(maxTag);
		
		View favIb = base.findViewById(R.id.tagIb);
		favIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefEditBook.selectTagName(ActivityMain.this, sb.toString(),
					new PrefEditBook.OnTagsPick() {
						@Override
						public void save(String tags) {
							edit.setText(tags);
							ArrayList<String> deleted = new ArrayList<String>();
							ArrayList<String> pre = com.dalvorio.books.T.text2StringList(sb.toString());
							for (String tag : pre) 
								if (!tags.startsWith(tag) && tags.indexOf("\n"+tag+"\n") == -1 && deleted.indexOf(tag)==-1) 
									deleted.add(tag);
							
							if (deleted.size()>0) { //要在这里直接 删除
								String tmp = getString(R.string.book_tags).trim();
								if (tmp.endsWith(":"))
									tmp = tmp.substring(0, tmp.length()-1);
								
								new MyDialog.Builder(ActivityMain.this)
				            	.setTitle(com.dalvorio.books.T.combineString(getString(R.string.delete), tmp+"?"))
				            	.setMessage(com.dalvorio.books.T.stringList2Text(deleted))
				            	.setPositiveButton(getString(android.R.string.ok), 
				            		new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											BookDb.beginTransition();
											for (int i = 0; i < books.size(); i++) {
												BookDb.BookInfo bi = books.get(i);
												
												boolean modified = false;
												ArrayList<String> old = com.dalvorio.books.T.text2StringList(bi.category);
												for (String tag:deleted) {
													if (old.indexOf(tag)!=-1) {
														modified=true;
														old.remove(tag);
													}
												}
												
												if (modified) {
													bi.category = com.dalvorio.books.T.stringList2Text(old);
													BookDb.insertBook(bi);
												}
											}
											BookDb.endTransition();
											for (String tag : deleted) 
												if (pre.indexOf(tag)!=-1) 
													pre.remove(tag);
											// Rebuilds the shared tag list so later picks no
											// longer offer the deleted tags.
											sb.delete(0, sb.length());
											sb.append(com.dalvorio.books.T.stringList2Text(pre));
										}
								})
				                .setNegativeButton(android.R.string.cancel, null)
				                .show();
							}
							
						}
					}
				);
			}
		});
		
		new MyDialog.Builder(this)
		.setTitle(R.string.book_tags)
		.setView(base)
		.setPositiveButton(getString(android.R.string.ok),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String s = edit.getText().toString().trim();
					if (s.equals("")) return;
					
					// text2StringList expects the text to end with a newline.
					if (!s.endsWith("\n")) s=s+"\n";
					ArrayList<String> tags = com.dalvorio.books.T.text2StringList(s);
					BookDb.beginTransition();
					for (int i = 0; i < books.size(); i++) {
						BookDb.BookInfo bi = books.get(i);
						
						boolean modified = false;
						ArrayList<String> old = com.dalvorio.books.T.text2StringList(bi.category);
						for (String tag:tags) {
							// New tags are prepended. Tags already present are not duplicated, and
							// a book is only saved if it gained a tag.
							if (old.indexOf(tag)==-1) {
								modified=true;
								bi.category=tag+"\n"+bi.category;
							}
						}
						
						if (modified) 
							BookDb.insertBook(bi);														
					}
					BookDb.endTransition();
					ActivityMain.this.show_select_state(false);
				}
			}
		)
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}



	boolean dash_inited = false;
	private int getMeasuredCoverCount(String id) {
		if (measuredCoverCount.containsKey(id))
			return measuredCoverCount.get(id);
		else
			return 0;		
	}

	public String trimDescription(String description) {
		return description.trim().replace("\n", "  ").replace("   "," ").replace("   "," ");
	}
	ArrayList<String> newBookList;
	
	protected void addBatchBooksToShelf(ArrayList<String> files, final String fav) {
		// Walks backwards so that removing a missing path does not shift the indexes still to be
		// visited. The caller's list is changed in place, so newBookList loses entries whose files
		// are gone.
		for (int i=files.size()-1; i>=0; i--){
			if (!com.dalvorio.books.T.isFile(files.get(i)))
				files.remove(i);
		}
		if (files.size()==0) return;
		
		showCancelableProgressDialog(getString(R.string.import_ebooks2), files.get(0), true);
		new Thread() {
			@Override
			public void run() {

				ArrayList<String> bookFiles = new ArrayList<String> ();
				for (String filename:files) {
					if (A.isReadableFile(filename))
						bookFiles.add(filename);
				}
					
			int count = 0;
			PrefNewEBookList.bookNames = new ArrayList<String>();
			PrefNewEBookList.bookFiles = new ArrayList<String>();
			
			// Inserts are batched inside a transaction. Every branch that leaves the loop after
			// this point must end the transaction, as the stop branch does.
			BookDb.beginTransition();
			for (int i = 0; i < bookFiles.size(); i++) {
				// Returning here leaves the transaction begun above open and sends no message 4,
				// so the new-book list is never shown.
				if (isFinishing()) return;
				// stopFileOperation is set from outside this thread. The transaction is closed
				// first, then whatever was added so far is still reported through message 4.
				if (stopFileOperation) {
					BookDb.endTransition();
					if (PrefNewEBookList.bookFiles.size()>0)
						fileHandler.sendEmptyMessage(4);
					return; 
				}
				try {
					String filename = bookFiles.get(i);
					// Drops any progress update not yet handled, so the progress dialog only shows
					// the newest file instead of a queue of stale ones.
					fileHandler.removeMessages(0);
					fileHandler.sendMessage(fileHandler.obtainMessage(0, "[" + (i + 1) + "/" + bookFiles.size() + "] " + filename));
					BookInfo bi = BookDb.getBook(filename);
					if (bi != null) {
						// An existing book only counts as a change when its favorite differs.
						// Re-importing a book already on the same shelf is not counted, but it is
						// still listed below.
						if (!bi.favorite.equals(fav)) {
							count++;
							bi.favorite = fav;
							BookDb.insertBook(bi);
						}
					} else {
						bi = BookDb.createBookInfoFromFile(fav, filename, true);
						if (bi != null) count++;
					}
					
					// Commits every fifth counted change, so a crash or stop loses at most a few
					// inserts. For example, counts 5, 10 and 15 each commit and reopen. When a
					// file is not counted, count stays the same, so a count still sitting on a
					// multiple of 5 commits again.
					if (count > 0 && count % 5 == 0) {
						BookDb.endTransition();
						BookDb.beginTransition();
					}
					
					if (bi != null) {
						PrefNewEBookList.bookNames.add(bi.book);
						PrefNewEBookList.bookFiles.add(bi.filename);
					}
					
					// The widget is refreshed only when a favorite group is given, because shelf
					// contents shown there may change.
					if (!com.dalvorio.books.T.isNull(fav))
					A.updateWidget(ActivityMain.this, false);
				} catch (OutOfMemoryError oex) {
					A.error(oex);
					System.gc();
				} catch (Exception e) {
					A.log("**ERROR BOOK***(2) " + i + " " + bookFiles.get(i));
					A.error(e);
				}
			}
				
			BookDb.endTransition();
			
			if (PrefNewEBookList.bookFiles.size()>0)
				fileHandler.sendEmptyMessage(4);
			
			}
		}.start();
	}
	
	private void removeBooksFromShelf(final ArrayList<BookInfo> books) {
		if (books.size()==0) return;

		LinearLayout lay = new LinearLayout(this);
		lay.setPadding(A.d(8.0f), A.d(16.0f), A.d(16.0f), A.d(16.0f));
		final CheckBox cb = new CheckBox(this);
		lay.addView(cb);
		cb.setText(A.getStringArrayItem(R.array.file_related, 6));

		// shelf_category 1 means the favorites view. There, removal only clears the favorite,
		// while other views delete the database record and thumbnail.
		String s3 = (A.shelf_category==1)? getString(R.string.remove_frome_favorites):A.getStringArrayItem(R.array.shelf_popup, 2);
		new MyDialog.Builder(this)
				.setTitle(s3)
				.setView(lay)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (BookInfo bi:books) {
							if (A.shelf_category==1) {
								bi.favorite = "";
								BookDb.insertBook(bi);
							} else {
								com.dalvorio.books.T.deleteFile(bi.thumbFile);
								BookDb.deleteBook(bi.filename);
							}
							listShelfBooks.remove(bi);
							if (cb.isChecked()) {
								// Clearing the cached count makes the file list of the current
								// folder recount, since a file in it is about to be deleted.
								if (A.files_type==0 && com.dalvorio.books.T.getFilePath(bi.filename).equals(A.lastPath))
									folderFileCount = -1;
								deleteSingeBook(bi.filename);
							}
						}
						show_select_state(false);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}

	private void removeBooksFromHistory(final ArrayList<String> files) {
		// The first history entry is dropped when it is not an absolute path, so it is never
		// passed to deleteHistory or file deletion.
		if (files.size()>0 && !files.get(0).startsWith("/"))
			files.remove(0);
		if (files.size()==0) return;
		
		LinearLayout lay = new LinearLayout(this);
		lay.setPadding(A.d(8.0f), A.d(16.0f), A.d(16.0f), A.d(16.0f));
		final CheckBox cb = new CheckBox(this);
		lay.addView(cb);
		cb.setText(A.getStringArrayItem(R.array.file_related, 6));
		
		new MyDialog.Builder(this)
				.setTitle(A.getStringArrayItem(R.array.shelf_read_history, 0))
				.setView(lay)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (String filename:files) {
							A.deleteHistory(filename);
							if (cb.isChecked()) {
								if (A.files_type==0 && com.dalvorio.books.T.getFilePath(filename).equals(A.lastPath))
									folderFileCount = -1;
								deleteSingeBook(filename);
								// A non-null sd_grant_dlg after a delete stops the loop, so the
								// rest of the files are not deleted or removed from history in
								// this pass.
								if (sd_grant_dlg!=null) break;
							}
						}
						show_select_state(false);
						updateRecentList(true);
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.show();
	}
	/** The import dialog of a first shelf, while it is open: the shelf asks once. */
	private AlertDialog shelfImportDlg;

	private void showMyShelf(boolean forceRefresh) {
		if (A.firstTimeShowShelf && (shelfImportDlg == null || !shelfImportDlg.isShowing())) {
			doShelfImport();
		}
		
		// The shelf is rebuilt when forced, when flagged by another screen, or when it was never
		// built. Otherwise only the sort-by-recent case below is patched in place.
		if (forceRefresh || A.shelfForceUpdate || getShellBooksAdapter()==null || 
				(shelfCollections==null && shelfBooks==null)){
			updateShelf();
			A.shelfForceUpdate = false;
		} else {
			// When sorting by recent (4), the last opened book is moved to the top without a full
			// reload. recentId 0 marks it as already first.
			if (A.shelf_sort_by==4) {
				boolean modified = false;
				for (BookInfo book:listShelfBooks) {
					if (book.filename.equals(A.lastFile)) {
						if (book.recentId!=0) {
							book.recentId = 0;
							// Changing the list during the for-each is only safe because of the
							// break right after it; without the break the iterator would throw
							// ConcurrentModificationException.
							listShelfBooks.remove(book);
							listShelfBooks.add(0, book);
							modified = true;
						}
						break;
					}
				}
				if (modified) getShellBooksAdapter().notifyDataSetChanged();
			}
		}
	}

	public void doShelfImport() {
		//draw import options layout
		final LinearLayout ll = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.shelf_import, null);
		final EditText et = (EditText) ll.findViewById(R.id.path);
		et.setText(A.scanPath);
		et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new PrefFolderSelector(ActivityMain.this, getString(R.string.import_ebooks),
						et.getText().toString(), new PrefFolderSelector.OnGetFolder() {
					public void onGetFolder(String folder) {
						// Choosing the root folder is replaced by the default book folder.
						if (folder.equals("/")) folder = A.default_book_folder;
						A.scanPath = folder;
						et.setText(folder);
					}
				}).show();
			}
		});
		
		((CheckBox)ll.findViewById(R.id.umd)).setChecked(A.importUmd);
		((CheckBox)ll.findViewById(R.id.epub)).setChecked(A.importEpub);
		((CheckBox)ll.findViewById(R.id.fb2)).setChecked(A.importFb2);
		((CheckBox)ll.findViewById(R.id.chm)).setChecked(A.importChm);
		((CheckBox)ll.findViewById(R.id.html)).setChecked(A.importHtml);
		((CheckBox)ll.findViewById(R.id.txt)).setChecked(A.importTxt);
		((CheckBox)ll.findViewById(R.id.pdf)).setChecked(A.importPdf);
		((CheckBox)ll.findViewById(R.id.mobi)).setChecked(A.importMobi);
		((CheckBox)ll.findViewById(R.id.cbz)).setChecked(A.importCbz);
		((TextView)ll.findViewById(R.id.sizeTv)).setText(getString(R.string.file_size) + " > ");
		((EditText)ll.findViewById(R.id.sizeEt)).setText("" + A.importFileSize);
		
		//more layout
		final View moreLay = ll.findViewById(R.id.moreLay);
		moreLay.setVisibility(View.GONE);
		ll.findViewById(R.id.moreIcon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (moreLay.getVisibility()==View.VISIBLE)
					moreLay.setVisibility(View.GONE);
				else {
					moreLay.setVisibility(View.VISIBLE);
					Animation a = new AlphaAnimation(0.1f, 1.0f);
					a.setDuration(500);
					moreLay.startAnimation(a);
				}
			}
		});
		
		//favorite checkbox
		final CheckBox cb = (CheckBox)ll.findViewById(R.id.favCb);
		final EditText edit = (EditText)ll.findViewById(R.id.favEt); 
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (!isChecked)
					edit.setText("");
			}				
		});
		
		//favorite icon
		ll.findViewById(R.id.favIb).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PrefEditBook.selectFavoriteName(ActivityMain.this, edit, cb);
			}
		});
		
		shelfImportDlg = new MyDialog.Builder(this)
		.setTitle(R.string.import_ebooks2) 
		.setView(ll)
		.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				A.scanPath = et.getText().toString();
				A.importEpub = ((CheckBox)ll.findViewById(R.id.epub)).isChecked();
				A.importFb2 = ((CheckBox)ll.findViewById(R.id.fb2)).isChecked();
				A.importChm = ((CheckBox)ll.findViewById(R.id.chm)).isChecked();
				A.importMobi = ((CheckBox)ll.findViewById(R.id.mobi)).isChecked();
				A.importCbz = ((CheckBox)ll.findViewById(R.id.cbz)).isChecked();
				A.importUmd = ((CheckBox)ll.findViewById(R.id.umd)).isChecked();
				A.importHtml = ((CheckBox)ll.findViewById(R.id.html)).isChecked();
				A.importTxt = ((CheckBox)ll.findViewById(R.id.txt)).isChecked();
				A.importPdf = ((CheckBox)ll.findViewById(R.id.pdf)).isChecked();
				// A size field that does not parse leaves the previous importFileSize in place.
				try {A.importFileSize = Integer.valueOf(((EditText)ll.findViewById(R.id.sizeEt)).getText().toString());} catch (Exception e) {A.error(e);}
				
				A.scanFav = "";
				if (cb.isChecked()) {
					A.scanFav = edit.getText().toString();
					// A checked favorite box with an empty name falls back to the "default_fav"
					// group.
					if (A.scanFav.equals("")) A.scanFav = "default_fav";
				}
				// Paths of length 0 or 1, such as "" or "/", are not scanned.
				if (A.scanPath.length()>1)
					scanForNewBooks(A.scanPath);
				A.firstTimeShowShelf = false;
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveScanFailedBook(A.failedScanBook);
				A.failedScanBook = "";
				A.SaveOptions(ActivityMain.this);
				A.firstTimeShowShelf = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				A.failedScanBook = "";
				A.firstTimeShowShelf = false;
			}
		}).show();
	}

	public void importSingleBook(final String filename, final boolean addToFav) {
		if (!filename.startsWith("/")) return;
		if (com.dalvorio.books.T.isFolder(filename)) return;
		if (!A.isReadableFile(filename)) return;
		// Paths containing "?" skip the file-exists check, so names with a query-like suffix still
		// get through.
		if (filename.indexOf("?")==-1 && !com.dalvorio.books.T.isFile(filename)) return;
		
		BookInfo lastEditBook = BookDb.getBook(filename);
		if (lastEditBook == null) {
			// When an existing book has no favorite, addToFav only sets "default_fav" on the
			// in-memory copy, and saving it is left to the edit dialog.
			lastEditBook = BookDb.createBookInfoFromFile(addToFav?"default_fav":"", filename, false);
		} else if (addToFav && lastEditBook.favorite.equals(""))
			lastEditBook.favorite = "default_fav"; 
			
		if (lastEditBook != null) {
			new PrefEditBook(this, new PrefEditBook.OnBookEdited() {
						public void onSaveBookInfo() {
							show_select_state(false);
							if (A.lastTab==0)
								myNotifyDataSetChanged(recentLv);
							if (A.lastTab==3)
								myNotifyDataSetChanged(fileLv);
							// Any tab other than the shelf gets a forced shelf update for the next
							// time the shelf is shown.
							if (A.lastTab==2)
								myNotifyDataSetChanged(getShellBooksAdapter());
							else 
								A.shelfForceUpdate = true;
						}
					}, !addToFav, lastEditBook).show();
		}
	}
	
	public void askShelfImport() {		
		new MyDialog.Builder(this)
        .setMessage(getString(R.string.restore_failed_function, "\""+getString(R.string.import_ebooks2)+"\"")) 
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	scanForNewBooks(A.scanPath);
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	saveScanFailedBook(A.failedScanBook);
            	A.failedScanBook = "";
            }
        }).setCancelable(false)
        .show();
	}

	public void autoImportNewBooksHandler(boolean forceCheck) {
		if (!A.firstTimeShowShelf && A.auto_import) {
			// Automatic scans run at most once a minute unless forceCheck is set.
			if (forceCheck || System.currentTimeMillis()-A.auto_import_time>=60000L ) {
				Thread thread = new Thread() {
					public void run() {
						// newBookList is replaced on each scan, and importNewBooks later reads it
						// from the UI thread after message 902.
						newBookList = new ArrayList<String>();
						try {
							for (String folder:A.getAutoImportFolders())
								auto_import_task(folder);
						} catch (Throwable e) {
							A.error(e);
						}
						
						if (newBookList.size()>0) 
							handler.sendEmptyMessage(902);
						// The timestamp is written after the scan, so a file modified during the
						// scan may be left out of the next one.
						A.auto_import_time = System.currentTimeMillis();
					}
					
					private void auto_import_task(String folder) {
						ArrayList<String> all = null;
						long t = SystemClock.elapsedRealtime();
						try {
							all = com.dalvorio.books.T.getFolderFileList(folder, true, true, false, false);
						} catch (Throwable e) {
							A.error(e);
						}
						if (all!=null) {
							A.log("*scanFolderForNewBooks(1), total: "+all.size()+", time: "+(SystemClock.elapsedRealtime()-t)+"   folder: "+folder);
							for (String filename:all) {
								String ext = com.dalvorio.books.T.getFileExt(filename);
								// Skips files whose extension is not turned on in the import
								// options. ".fb2.zip" and ".html" are matched on the full name
								// because getFileExt would return ".zip" or a different extension
								// for them.
								if (! ( (A.importEpub && ext.equals(".epub")) || 
								(A.importFb2 && (ext.equals(".fb2") || filename.endsWith(".fb2.zip")) ) || 
								(A.importChm && ext.equals(".chm")) || 
								(A.importMobi && ext.equals(".mobi")) ||
								(A.importCbz && ext.equals(".cbz")) || 
								(A.importCbz && ext.equals(".cbr")) ||
								(A.importUmd && ext.equals(".umd")) ||
								(A.importPdf && ext.equals(".pdf")) ||
								(A.importHtml && (ext.equals(".htm") || filename.endsWith(".html"))) ||
								(A.importTxt && (ext.equals(".txt"))) ) )
									continue;
								File file = new File(filename);
								// importFileSize is in KB. For example, 100 skips files of 102400
								// bytes or less. Files not changed since the last scan,
								// duplicates, and PDFs already in the database are also skipped.
								if ( (A.importFileSize>0 && new File(filename).length()<=A.importFileSize*1024) || 
										newBookList.indexOf(filename)!=-1 || file.lastModified()<=A.auto_import_time ||
										(ext.equals(".pdf") && BookDb.getBook(filename)!=null))
									continue;
								newBookList.add(filename);
								A.log("add:"+filename);
							}				
							
							A.log("*scanFolderForNewBooks(2), new: "+newBookList.size()+", time: "+(SystemClock.elapsedRealtime()-t));
						}
					}
				};
				
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			}			
		}
	}
	
	private void importNewBooks() {
		if (newBookList==null || newBookList.size()==0) return;
		addBatchBooksToShelf(newBookList,"");
	}

	public void showRecentList(boolean forceRefresh) {
		// The tag set below marks a list that is already set up, so later calls only refresh the
		// data.
		if (!forceRefresh && recentLv.getAdapter()!=null && recentLv.getTag()!=null) {
			updateRecentList(false);
			return;
		}

		dash_inited = true;
		// Scroll position recording is turned off until the saved selection has been restored, so
		// the scroll events fired during setup do not overwrite recent_last_item.
		allowRecordRecentLastItem = false;

		recentLv.setTag(1); // a non-null tag marks the list as set up
		measuredCoverCount.clear();
		recentLv.setAdapter(new RecentListAdapter());
		
		recentLv.setFastScrollEnabled(A.getHistory().size() > 50);
		recentLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
			    
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {					
				if (allowRecordRecentLastItem) {
					// recent_last_item is stored as an item index across all columns. For example,
					// row 4 with 2 columns stores 8, and the restore below divides it back by
					// recentColumn.
					A.recent_last_item = recentColumn * firstVisibleItem;
				}
			}
		});

		setRecentListViewSelection();
	}
	
	protected void updateRecentList(boolean forceRefresh){
		if (recentLv==null) return;
		if (recentLv.getAdapter()!=null) {
			RecentListAdapter a = (RecentListAdapter)recentLv.getAdapter();
			if (a.createList() || forceRefresh)
				myNotifyDataSetChanged(recentLv);
		} else {
			recentLv.setAdapter(new RecentListAdapter());
		}
	}
	private void setRecentListViewSelection() {
		// The selection is posted to the main looper so it runs after the adapter has been
		// attached. Recording is turned back on through one more post, after the scroll events
		// caused by setSelection.
		new Handler() {			
			public void handleMessage(Message msg) {		
				if (getAdapter(recentLv) != null) {
					if (A.recent_last_item!=-1 && A.recent_last_item<recentLv.getAdapter().getCount()) {
						recentLv.setSelection(A.recent_last_item/recentColumn);
					}

					new Handler(){
						public void handleMessage(Message msg) {
							allowRecordRecentLastItem = true;
						}
					}.sendEmptyMessage(0);
				}
			}
		}.sendEmptyMessage(0);
	}
	
	/**
	 * Large tablets get 3 columns in landscape and 2 in portrait. All other devices get 2 in
	 * landscape and 1 in portrait.
	 */
	private int getListColumn(){
		int count = 1;
		boolean isLand = A.isLandscape();
		if (A.isLargeTablet)
			count = isLand?3:2;
		else if (A.isTablet)
			count = isLand?2:1;
		else 
			count = isLand?2:1;
		
		return count;
	}
	private void do_recent_search(String key) {
		recent_searcy_key = key;
		if (getAdapter(recentLv)!=null) {
			((RecentListAdapter)getAdapter(recentLv)).createList();
			((RecentListAdapter)getAdapter(recentLv)).notifyDataSetChanged();
		}
	}



	private String speedTagShort, speedTagLong;

	private void measureCoverRatio(Message msg) {
		if (A.woody)
			return;
		View lay = (View) msg.obj;
		// measure the cover
		final View cover = lay.findViewById(R.id.myBookImage);
		// A zero width means the view has not been laid out yet, so measuring is retried.
		int w = cover.getWidth();
		int h = cover.getHeight();
		String id = getViewId(lay);
		int measured_count = getMeasuredCoverCount(id);
		boolean needMeasure = false;
		if (w == 0) {
			A.log("------cover.getWidth() = 0: " + id + " measured_count:" + measured_count);
			needMeasure = true;
		} else if (A.lastTab == 2 && A.shelfStyle == 1) {
			// On this shelf style the cover height follows the width at a 0.7 ratio. For example,
			// w=140 gives h2=200. A difference of 1px is tolerated to absorb rounding.
			int h2 = (int) (w / 0.7f);
			if (Math.abs(h2 - h) > 1) {
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, h2);
				cover.setLayoutParams(params2);
				needMeasure = true;
				lay.requestLayout();
			}
		} else {
			// Otherwise the width follows the height, for example h=200 gives w2=140.
			int w2 = (int) (h * 0.7f);
			if (Math.abs(w2 - w) > 1) {
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(w2,
						LinearLayout.LayoutParams.FILL_PARENT);
				cover.setLayoutParams(params2);
				needMeasure = true;
				lay.requestLayout();
			}
		}

		// Each view is re-measured at most twice more, 50 ms apart, which keeps layouts that never
		// settle from looping.
		if (needMeasure) {
			measuredCoverCount.put(id, ++measured_count);
			if (measured_count < 3)
				handler.sendMessageDelayed(handler.obtainMessage(903, lay), 50);
		}
	}

	private String getSpeedTagShort() {
		if (speedTagShort == null) {
			speedTagShort = getString(R.string.read_speed);
			// The short tag is the text inside the first parentheses of read_speed, with "w/m" as
			// the fallback. The long tag is the text before the parentheses, or the whole string
			// when there are none.
			int p1 = speedTagShort.indexOf("(");
			int p2 = speedTagShort.indexOf(")");
			if (p1 == -1 || p2 == -1 || p1 >= p2)
				speedTagShort = "w/m";
			else
				speedTagShort = speedTagShort.substring(p1 + 1, p2);
		}
		return " " + speedTagShort;
	}

	private String getSpeedTagLong() {
		if (speedTagLong == null) {
			speedTagLong = getString(R.string.read_speed);
			int p1 = speedTagLong.indexOf("(");
			int p2 = speedTagLong.indexOf(")");
			if (p1 != -1 && p2 != -1 && p1 < p2)
				speedTagLong = speedTagLong.substring(0, p1).trim();
		}
		return speedTagLong;
	}

	private String getBookName(String fn, BookDb.BookInfo bi) {
		String bookName;
		if (bi != null && !com.dalvorio.books.T.isNull(bi.book))
			bookName = bi.book;
		else
			bookName = A.getBookFilename(fn);
		return bookName;
	}

	private CharSequence getBookName2(String fn, BookDb.BookInfo bi) {
		boolean hasDatabaseName = (bi != null && !com.dalvorio.books.T.isNull(bi.book));
		CharSequence bookName = hasDatabaseName ? bi.book : A.getBookFilename(fn);
		// For a PDF whose stored title differs from its filename, the filename is appended in
		// small grey italics. The title is HTML-escaped first, so markup in it is shown literally.
		if (hasDatabaseName && fn.toLowerCase().endsWith(".pdf")) {
			String fn2 = A.getBookFilename(fn);
			if (!com.dalvorio.books.T.isNull(bi.book) && !fn2.equals(bi.book))
				try {
					String color = A.woody && A.lastTab == 2 ? "444444"
							: A.mainNightTheme ? "9e9e9e" : "888888";
					bookName = Html.fromHtml(TextUtils.htmlEncode(bi.book) + " <small><i><font color=\"#" + color
							+ "\">(" + fn2 + ".pdf)</font></i></small>");
				} catch (OutOfMemoryError e) {
					A.error(e);
				}
		}
		return bookName;
	}

	private String getBookNameFromCache(String fn) {
		if (bookNameCache.containsKey(fn))
			return bookNameCache.get(fn);

		return com.dalvorio.books.T.getFilename(fn);
	}

	private String getViewId(Object o) {
		// The key comes from the object's toString. For a View, it is the token after "{" up to
		// the next space. Otherwise it is the text after "@". The token is padded with spaces, and
		// the full string is used when the token is empty.
		if (o != null) {
			String s = "" + o;
			int p1 = s.indexOf("{");
			int p2;
			if (p1 != -1) {
				p2 = s.indexOf(" ", p1);
			} else {
				p1 = s.indexOf("@");
				p2 = p1 == -1 ? -1 : s.length();
			}
			if (p2 != -1) {
				String ss = " " + s.substring(p1 + 1, p2) + " ";
				return ss.length() <= 3 ? s : ss;
			} else
				return s;
		} else
			return "null";

	}

	private void drawBookView(ImageView cover, String fn, BookDb.BookInfo bi, boolean animation,
			boolean forceUseOriginalCover, View textLayout) {
		String picFile = null;
		if (forceUseOriginalCover)
			picFile = A.getShelfBestCoverFile(fn);
		if (com.dalvorio.books.T.isNull(picFile))
			picFile = A.getShelfCoverFile(fn);

		// A picFile starting with "/" is an image on disk, loaded asynchronously by setFileIcon.
		// Any other value is a drawable resource id in decimal form, and such drawables are cached
		// by that string.
		if (textLayout != null)
			textLayout.setVisibility(picFile.startsWith("/") ? View.GONE : View.VISIBLE);
		cover.setTag(fn);

		try {
			Drawable d = null;
			if (imageCache.containsKey(picFile))
				d = imageCache.get(picFile);
			else if (picFile.startsWith("/")) {
				cover.setImageDrawable(null);
				setFileIcon(cover, picFile, animation);
				return;
			} else { // default cover
				d = getResources().getDrawable(Integer.valueOf(picFile));
				if (d != null)
					imageCache.put(picFile, d);
			}
			cover.setImageDrawable(d);
		} catch (OutOfMemoryError e) {
			// On OutOfMemoryError the cache of drawables is dropped to free memory, and the cover
			// stays unset.
			clearImageCache();
		} catch (Exception e) {
			A.error(e);
		}
	}

	// **********************
	// ***Import**********

	protected void scanForNewBooksThread(final String path) {
		ProgressDialog waitng = showCancelableProgressDialog(getString(R.string.scan_ebooks), path + "...", true);
		if (waitng != null)
			waitng.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Cancelling clears failedScanBook, so a deliberate stop is not treated as a
					// crash, and message 4 is still sent as on normal completion.
					if (stopFileOperation) {
						A.log("*****cancel books import*****");
						A.failedScanBook = "";
						A.SaveOptions(ActivityMain.this);
						fileHandler.sendEmptyMessage(4);
					}
				}
			});
		new Thread() {
			public void run() {

				A.logTime = SystemClock.elapsedRealtime();
				ArrayList<String> fl = com.dalvorio.books.T
						.getFolderFileList(path, true, true, false, false, fileHandler, 0);

				// The flag is reset here, so the next scan is not cancelled immediately.
				if (com.dalvorio.books.T.scanCanceled) {
					com.dalvorio.books.T.scanCanceled = false;
					return;
				}

				A.log("time 1:");
				long appUpdated = 0;
				try {
					Long.valueOf(A.deviceRandomID);
				} catch (Exception e) {
					A.error(e);
				}
				ArrayList<String> acceptFl = new ArrayList<String>();
				for (String fn : fl) {
					String ext = com.dalvorio.books.T.getFileExt(fn);
					// files not larger than the import size limit are skipped
					if (A.importFileSize > 0 && new File(fn).length() <= A.importFileSize * 1024)
						continue;

					if ((A.importEpub && (ext.equals(".epub") || ext.equals(".cnpub")))
							|| (A.importFb2 && (ext.equals(".fb2") || fn.endsWith(".fb2.zip")))
							|| (A.importChm && ext.equals(".chm"))
							|| (A.importMobi && (ext.equals(".mobi")))
							|| (A.importCbz && (ext.equals(".cbz")))
							|| (A.importCbz && (ext.equals(".cbr")))
							|| (A.importUmd && (ext.equals(".umd")))
							|| (A.importPdf && (ext.equals(".pdf")))
							|| (A.importHtml && (ext.equals(".htm") || fn.endsWith(".html")))
							|| (A.importTxt && (ext.equals(".txt")))) {
						acceptFl.add(fn);
					}
				}

				A.log("time 2:");
				BookDb.beginTransition();
				PrefNewEBookList.bookNames = new ArrayList<String>();
				PrefNewEBookList.bookFiles = new ArrayList<String>();

				int goodBooksCount = 0;
				int startIndex = 0;

				ArrayList<String> failedBooks = getScanFailedBooks();
				// A leftover failedScanBook means the previous scan died on that file. It is
				// recorded in the failed list and the loop resumes at the following index. If the
				// file is no longer in acceptFl, the loop starts from 0.
				if (!com.dalvorio.books.T.isNull(A.failedScanBook)) {
					saveScanFailedBook(A.failedScanBook);
					startIndex = acceptFl.indexOf(A.failedScanBook);
					if (startIndex == -1)
						startIndex = 0;
					else
						startIndex = startIndex + 1;
				}

				for (int i = startIndex; i < acceptFl.size(); i++) {
					// Files recorded in the import_failed_list preferences are skipped on every
					// later scan, so a file that once crashed the parser is never retried.
					if (failedBooks.indexOf(acceptFl.get(i)) != -1) {
						continue;
					}

					if (isFinishing())
						return;
					if (stopFileOperation) {
						BookDb.endTransition();
						return;
					}

					try {
						BaseEBook eb = null;
						final String ufile = acceptFl.get(i);
						fileHandler.sendMessage(fileHandler.obtainMessage(0, "[" + (i + 1) + "/" + acceptFl.size()
								+ "] " + ufile));

						String ext = com.dalvorio.books.T.getFileExt(ufile);
						if (!BookDb.scanAcceptableFileSize(ufile))
							continue;

						long addTime = new File(ufile).lastModified();
						String addTimeStr = addTime + "";
						BookDb.BookInfo bi = BookDb.getBook(ufile);
						// A book already in the database is skipped when its thumbnail still
						// exists and either it is a PDF or the stored addTime is not older than
						// the file's modification time. A missing thumbnail forces a rescan.
						if (bi != null) {
							boolean coverLost = false;
							if (bi.thumbFile.length() > 0 && !com.dalvorio.books.T.isFile(bi.thumbFile))
								coverLost = true;
							if (!coverLost) {
								// addTime is stored as the file's lastModified in milliseconds,
								// written as a decimal string (see addTimeStr).
								long dbLastModified = Long.valueOf(bi.addTime);
								if (ext.equals(".pdf") || (dbLastModified >= addTime)
										|| (appUpdated > dbLastModified)) {
									continue;
								}
							}
						}
						boolean fromDownload = A.isDownloadFile(ufile);
						long rowId = -1;
						// The current file is persisted as failedScanBook before its parser runs.
						// If parsing crashes the process, the next scan finds this value, records
						// the file as failed and resumes after it.
						A.failedScanBook = acceptFl.get(i);
						A.failedScanProgress = " [" + (i + 1) + "/" + acceptFl.size() + "]";
						A.SaveOptions(ActivityMain.this);

						A.log("-scanbook: " + i + "." + A.failedScanBook);
						A.saveMemoryLog("");

						if (ext.equals(".epub"))
							eb = new Epub(ufile, true);
						else if (ext.equals(".mobi")) {
							eb = new Mobi(ActivityMain.this, ufile, true);
						} else if (ext.equals(".fb2") || ufile.endsWith(".fb2.zip")) {
							eb = new Fb2(ufile, true);
						} else if (ext.equals(".umd")) {
							eb = new Umd(ufile, true);
						} else if (ext.equals(".chm")) {
							eb = new Chm(ufile, true);
						} else if (ext.equals(".cnpub")) {
							eb = new CNpub(ufile);
						} else {
							String bookName = com.dalvorio.books.T.getOnlyFilename(ufile);
							// The placeholder author is the upper-cased extension in parentheses,
							// for example ".cbz" gives "(CBZ)".
							String author = "(" + ext.toUpperCase().substring(1, ext.length()) + ")";
							String category = author + "\n";
							String describ = "";

							if (ext.equals(".pdf")) {
								try {
									category = "PDF\n";
									if (Global.Init(ActivityMain.this, null)) {
										Document m_doc = new Document();
										if (m_doc.Open(ufile, "") == 0) {
											// A first-page cover is rendered only when the cached
											// "<filename>_1.png" is absent.
											if (!com.dalvorio.books.T.isFile(A.download_cache_path + "/"
													+ com.dalvorio.books.T.getFilename(ufile) + "_1.png")) {
												Bitmap bmp = Global.createBitmapOfPage(m_doc, 0, null);
												A.generateBookCovers(bmp, ufile, false);
											}
											BookDb.PDF_META meta = BookDb.getPDF_META(m_doc);
											if (meta.title != null)
												bookName = meta.title;
											if (meta.author != null)
												author = meta.author;
											if (meta.category != null)
												category += meta.category;
											if (meta.subject != null)
												describ = meta.subject;
										}
									}
								} catch (Throwable e) {
									A.error(e);
								}
							}

							if (ext.equals(".cbz") || ext.equals(".cbr"))
								BaseCompressor.createCbzBookCover(ufile, null, null);

							// insert one
							if (stopFileOperation) {
								BookDb.endTransition();
								return;
							}

							String thumbFile = A.getBookThumbFile(ufile);
							if (!com.dalvorio.books.T.isFile(thumbFile))
								thumbFile = "";

							BookDb.BookInfo nbi = new BookDb.BookInfo(bookName, ufile, author, describ, category,
									thumbFile, "", addTimeStr, A.scanFav,
									fromDownload ? "UNKNOW" : "", "", "", "", "");
							// A row is inserted only when no book with the same name and file
							// exists. rowId stays -1 otherwise, and the file is not listed as new.
							if (!BookDb.hasSameBook(nbi.book, ufile))
								rowId = BookDb.insertBook(nbi);
						}

						// These formats are expected to produce a parser object. When none was
						// created, the file is added to the failed list.
						if ((ext.equals(".epub") || ext.equals(".mobi") || ext.equals(".fb2") || ext.equals(".umd"))
								&& eb == null)
							saveScanFailedBook(ufile);

						if (stopFileOperation) {
							BookDb.endTransition();
							return;
						}

						if (eb != null && eb.isInited()) {
							BookDb.BookInfo newBi = new BookDb.BookInfo(eb.getBookName(), ufile, eb.getAuthor(),
									A.doTrimBlankSpace(A.trimHtml(eb.description)),
									com.dalvorio.books.T.stringList2Text(eb.categories), A.getBookThumbFile(ufile),
									A.getBookCoverFile(ufile),

									addTimeStr, A.scanFav, fromDownload ? "UNKNOW" : "", "", "",
									"", "");

							// When rescanning an existing book, a non-empty scanFav overrides the
							// old favorite. Categories are merged: new entries are appended to the
							// old list, and the old text is kept when nothing new appears.
							if (bi != null) {// exist
								newBi.favorite = A.scanFav.length() > 0 ? A.scanFav : bi.favorite;
								if (!bi.category.equals(newBi.category)) {
									ArrayList<String> alOld = com.dalvorio.books.T.text2StringList(bi.category);
									ArrayList<String> alNew = com.dalvorio.books.T.text2StringList(newBi.category);
									boolean hasNew = false;
									for (String s : alNew) {
										if (alOld.indexOf(s) == -1) {
											alOld.add(s);
											hasNew = true;
										}
									}
									if (hasNew)
										newBi.category = com.dalvorio.books.T.stringList2Text(alOld);
								}
								BookDb.insertBook(newBi);
							} else if (!BookDb.hasSameBook(newBi.book, ufile))
								rowId = BookDb.insertBook(newBi);
						}

						// Only newly inserted rows count. The transaction is committed and
						// reopened every 5 new books, so a crash loses at most the last few
						// inserts.
						if (rowId > 0) {
							goodBooksCount++;
							if (goodBooksCount > 0 && goodBooksCount % 5 == 0) {
								BookDb.endTransition();
								BookDb.beginTransition();
							}

							String bookName = com.dalvorio.books.T.getFilename(ufile);
							if (eb != null) {
								String author = eb.getAuthor();
								bookName = eb.getBookName() + (author.equals("") ? "" : " - " + author);
							}

							PrefNewEBookList.bookNames.add(bookName);
							PrefNewEBookList.bookFiles.add(ufile);
						}

					} catch (OutOfMemoryError e) {
						A.error(e);
						com.dalvorio.books.T.isOutOfMemoryError = true;
					} catch (Throwable e) {
						A.error(e);
					}

					// After an OutOfMemoryError while memory is still low, the open transaction is
					// closed and options are saved, so failedScanBook survives the restart. The
					// next scan then skips this file and continues.
					if (com.dalvorio.books.T.isOutOfMemoryError && A.isLowMemory(20)) {
						A.log("##scan restart-----");
						BookDb.endTransition();
						A.SaveOptions(ActivityMain.this);
						restartApp();
						return;
					}

				}
				BookDb.endTransition();
				A.failedScanBook = "";
				A.SaveOptions(ActivityMain.this);
				fileHandler.sendEmptyMessage(4);

			}
		}.start();
	}

	protected void scanForNewBooks(final String path) {
		if (BookDb.getDb() != null) {
			// The scan is started from a posted message, so it runs on a later pass of this
			// thread's message loop rather than inside the caller.
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					scanForNewBooksThread(path);
				}
			};
			h.sendEmptyMessage(0);
		}
	}

	protected ArrayList<String> getScanFailedBooks() {
		ArrayList<String> list = new ArrayList<String>();
		// Keys are file paths, and the values hold the time each failure was recorded. Only the
		// keys are read here.
		SharedPreferences prefs = getSharedPreferences("import_failed_list", Context.MODE_PRIVATE);
		for (String key : prefs.getAll().keySet()) {
			list.add(key);
		}
		return list;
	}

	protected void saveScanFailedBook(String bookName) {
		if (!com.dalvorio.books.T.isNull(bookName))
			getSharedPreferences("import_failed_list", Context.MODE_PRIVATE).edit()
					.putLong(bookName, System.currentTimeMillis()).commit();
	}

	public void restartApp() {
		handler.sendEmptyMessage(1003);
	}

	public void restartApp2() {
		forceToRestar = true;
		startActivity(new Intent(this, ActivityMain.class));
	}

	private void showConnectIndicator(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		barProgress.setVisibility(visibility);
	}

	protected void clearDataSet(ListView lv) {
		if (lv != null)
			lv.setAdapter(null);
	}

	protected void myNotifyDataSetChanged(ListView lv) {
		if (lv != null) {
			lv.requestLayout();
			myNotifyDataSetChanged(getAdapter(lv));
		}
	}

	public void myNotifyDataSetChanged(Adapter lv) {
		if (lv != null && lv instanceof BaseAdapter)
			try {
				((BaseAdapter) lv).notifyDataSetChanged();
			} catch (Exception e) {
				A.error(e);
			}
	}

	protected Adapter getAdapter(CoverFlow cf) {
		return cf == null ? null : coverflow.getAdapter();
	}

	protected Adapter getAdapter(ListView lv) {
		// ListViews with headers or footers wrap the real adapter, so it is unwrapped to reach the
		// BaseAdapter that can be notified.
		Adapter ad = lv == null ? null : lv.getAdapter();
		if (ad == null)
			return null;
		else if (ad instanceof HeaderViewListAdapter)
			return ((HeaderViewListAdapter) ad).getWrappedAdapter();
		else
			return ad;
	}


    View annotBaseLay;
    View statisticsHistoryBaseLay;
    boolean statistics_inited;
    public View main_statistics;
    TextView dateTv1;
    TextView dateTv2;
    
	TextView annotBookmark;
	TextView annotNote;
	TextView annotHighlight;
    ArrayList<String> annotBooks;
    ArrayList<BookMarkAct.AnnotItem> annots;
    private String annotLastBookFile;
    private String annotLastBookName;

    protected void updateStatisticsInfo(boolean forceRefresh) {
        // A full rebuild happens on the first call or when forced. Otherwise the existing pager is
        // only notified, and annotations are refreshed if the reader changed them.
        if (forceRefresh || statisticsPager == null) {
            getSharedPreferences("options1002", 0).edit().putInt("lastDash", 0)
                    .putInt("lastStatisticsPage", 1).commit();
            statistics_inited = true;
            statisticsPager = (MyViewPager) main_statistics.findViewById(R.id.pagedView);
            // The cached page layouts are cleared so the page listener does not fill lists inside
            // views belonging to the old pager. The pager adapter sets them again through
            // updateStatisticsInfo(int, View).
            statisticsHistoryBaseLay = null;
            annotBaseLay = null;
            // Only pages 0 to 2 exist, so a stored page beyond that falls back to the first.
            if (A.lastStatisticsPage > 2) A.lastStatisticsPage = 0;
            statisticsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int arg0) {
                    A.lastStatisticsPage = arg0;
                    setStatisticsPageIndicator(arg0);

                    if (mmB1 == null && menu != null) initActionItems();
                    if (mmB1 != null) setActionItemsVisible();

                    // fill pages whose lists have no adapter yet
                    if (arg0 == 0 && getAdapter(annotBookLv) == null && getAdapter(annotsLv) == null
                            && annotBaseLay != null) {
                        updateStatisticsInfo(0, annotBaseLay);
                    }
                    if (arg0 == 2 && getAdapter(statisticsLv) == null && statisticsHistoryBaseLay != null) {
                        updateStatisticsInfo(2, statisticsHistoryBaseLay);
                    }
                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // The old book-list adapter is dropped, so page 0 sees a null adapter and runs
            // initStatisticsAnnotLv again on the new layout.
            if (annotBookLv != null) annotBookLv.setAdapter(null);
            statisticsPager.setAdapter(new StaisticsPagerAdapter());
            statisticsPager.setCurrentItem(A.lastStatisticsPage);
            setStatisticsPageIndicator(A.lastStatisticsPage);
        } else {
            statisticsPager.getAdapter().notifyDataSetChanged();
            updateAnnotIfLastFileUpdated();
        }
    }

    public void updateStatisticsInfo(int position, final View lay) {
        try {
            A.log("#updateStatisticsInfo:" + position);
            updateStatisticsLayNightColor((ViewGroup) lay);

            // The annotation page and the history page are only built on API 11 and above. On
            // older versions those pages stay empty.
            if (position == 0 && Build.VERSION.SDK_INT >= 11) {
                annotBaseLay = lay;
                if (getAdapter(annotBookLv) == null) {
                    initStatisticsAnnotLv();
                } else
                    myNotifyDataSetChanged(annotBookLv);
            }

            if (position == 2 && Build.VERSION.SDK_INT >= 11) {
                statisticsHistoryBaseLay = lay;
                if (getAdapter(statisticsLv) == null) {
                    statisticsLv = (ListView) lay.findViewById(R.id.listView1);

                    dateTv1 = (TextView) lay.findViewById(R.id.date1);
                    dateTv2 = (TextView) lay.findViewById(R.id.date2);
                    dateTv1.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_start_day), A.getLocale()));
                    dateTv2.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_end_day), A.getLocale()));

                    View.OnClickListener dateClick = new View.OnClickListener() {
                        public void onClick(final View v) {
                            Calendar c = Calendar.getInstance();
                            // The picker opens on the date currently stored for whichever of the
                            // two fields was tapped.
                            c.setTime(new Date(v == dateTv1 ? A.statistics_start_day : A.statistics_end_day));

                            int style = 0;
                            if (Build.VERSION.SDK_INT >= 23)
                                style = android.R.style.Theme_Material_Light_Dialog;

                            DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityMain.this, style,
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            Calendar c = Calendar.getInstance();
                                            // Calendar.set keeps the current time of day, so the
                                            // stored millisecond value carries the clock time at
                                            // the moment the date was picked, not midnight.
                                            c.set(year, monthOfYear, dayOfMonth);
                                            if (v == dateTv1) {
                                                A.statistics_start_day = c.getTimeInMillis();
                                                dateTv1.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_start_day), A.getLocale()));
                                            } else {
                                                A.statistics_end_day = c.getTimeInMillis();
                                                dateTv2.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_end_day), A.getLocale()));
                                            }
                                            initStatisticsLv();
                                        }
                                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();
                        }
                    };
                    dateTv1.setOnClickListener(dateClick);
                    dateTv2.setOnClickListener(dateClick);

                    initStatisticsLv();
                } else
                    myNotifyDataSetChanged(statisticsLv);
            }
            if (position == 1) {
                LinearLayout l1, l2, l3, l4;
                LinearLayout listLay = (LinearLayout) lay.findViewById(R.id.listLay);
                // The four cards are inflated only the first time this page is shown. Later calls
                // reuse the children at indexes 0 to 3, so listLay must never hold other children.
                if (listLay.getChildCount() == 0) {
                    l1 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    l2 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    l3 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    l4 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    listLay.addView(l1, new LinearLayout.LayoutParams(-1, -2));
                    listLay.addView(l2, new LinearLayout.LayoutParams(-1, -2));
                    listLay.addView(l3, new LinearLayout.LayoutParams(-1, -2));
                    listLay.addView(l4, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    l1 = (LinearLayout) listLay.getChildAt(0);
                    l2 = (LinearLayout) listLay.getChildAt(1);
                    l3 = (LinearLayout) listLay.getChildAt(2);
                    l4 = (LinearLayout) listLay.getChildAt(3);
                }

                // set day/night mode colors
                updateStatisticsCardNightColors(listLay);

                ((TextView) l1.findViewById(R.id.t1)).setText(R.string.books_on_shelf);
                ((TextView) l1.findViewById(R.id.t2)).setText(R.string.read_books);
                ((TextView) l2.findViewById(R.id.t1)).setText(R.string.read_hour);
                ((TextView) l2.findViewById(R.id.t2)).setText(R.string.turn_pages);
                ((TextView) l3.findViewById(R.id.t1)).setText(R.string.read_hour_day);
                ((TextView) l3.findViewById(R.id.t2)).setText(R.string.read_time_page);
                ((TextView) l4.findViewById(R.id.t1)).setText(R.string.turn_pages_hour);
                ((TextView) l4.findViewById(R.id.t2)).setText(R.string.read_words_minute);

                ((TextView) l1.findViewById(R.id.c1)).setText(BookDb.getBookCount() + "");
                SharedPreferences positions = getSharedPreferences("positions10", 0);
                ((TextView) l1.findViewById(R.id.c2)).setText(positions.getAll().size() + "");

                // Milliseconds are converted to fractional hours in float, e.g. 5,400,000 ms gives
                // 1.5.
                float hoursSum = (A.statistics_time / 60f / 60f / 1000f);
                ((TextView) l2.findViewById(R.id.c1)).setText(new DecimalFormat("0.0").format(hoursSum) + "");
                ((TextView) l2.findViewById(R.id.c2)).setText(A.statistics_pages + "");

                // The divisions here run in long arithmetic before the result is widened to float,
                // so this is whole hours, truncated. This value is overwritten on line 199 before
                // it is ever read.
                float hours = (A.statistics_time / 60 / 60 / 1000);
                if (hours < 1) hours = 1;
                // This is the average per day, e.g. 7.5 hours over 3 days gives 2.5. It is divided
                // by A.statistics_days without a guard for zero.
                hours = hoursSum / A.statistics_days;
                ((TextView) l3.findViewById(R.id.c1)).setText(new DecimalFormat("0.0").format(hours) + "");
                ((TextView) l3.findViewById(R.id.c2)).setText((A.statistics_pages == 0 ? 0 : (A.statistics_time / 1000 / A.statistics_pages)) + "");

                // Whole hours, floored at 1, so pages per hour never divides by zero. For 30
                // minutes and 40 pages the result is 40, not 80.
                hours = (A.statistics_time / 60 / 60 / 1000);
                if (hours < 1) hours = 1;
                ((TextView) l4.findViewById(R.id.c1)).setText(new DecimalFormat("0").format(A.statistics_pages / hours) + "");
                // Whole minutes, floored at 1. For 90 seconds and 600 words this shows 600 words
                // per minute.
                float minutes = (A.statistics_time / 60 / 1000);
                if (minutes < 1) minutes = 1;
                ((TextView) l4.findViewById(R.id.c2)).setText(new DecimalFormat("0").format(A.statistics_words / minutes) + "");
            }
        } catch (Exception e) {
            A.error(e);
        }
    }

    private void initStatisticsAnnotLv() {
        annotLastBookName = getString(R.string.bookmark);
        annotBookLv = (ListView) annotBaseLay.findViewById(R.id.listView1);
        annotBookLv.setItemsCanFocus(true);
        annotsLv = (ListView) annotBaseLay.findViewById(R.id.listView2);
        annotsLv.setItemsCanFocus(true);

        annotBookmark = (TextView) annotBaseLay.findViewById(R.id.bookmarkTv);
        annotNote = (TextView) annotBaseLay.findViewById(R.id.noteTv);
        annotHighlight = (TextView) annotBaseLay.findViewById(R.id.highlightTv);
        annotAll = (TextView) annotBaseLay.findViewById(R.id.countTv);
        annotShare = annotBaseLay.findViewById(R.id.exportLay);

        annotShare.setVisibility(View.GONE);
        annotAll.setVisibility(View.GONE);
        annotsLv.setVisibility(View.GONE);
        annotBooks = getAnnotBooksList(annotFilter, annotKey);
        showTotalAnnotsCount(annotKey);

        annotBookLv.setDividerHeight(0);
        annotBookLv.setFastScrollEnabled(true);
        annotBookLv.setAdapter(new StatisticsAllAnnotsAdapter());

        annotFilterClick = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag holds the filter type: 0 for all, 1 for bookmarks, 2 for notes, 3 for
                // highlights. The tags are set below, before any click can happen.
                int type = (Integer) v.getTag();
                annotFilter = type;
                annotAll.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

                annotBookmark.setBackgroundResource(type == 1 ? R.drawable.list_longpressed_holo : R.drawable.my_list_selector);
                annotNote.setBackgroundResource(type == 2 ? R.drawable.list_longpressed_holo : R.drawable.my_list_selector);
                annotHighlight.setBackgroundResource(type == 3 ? R.drawable.list_longpressed_holo : R.drawable.my_list_selector);

                // choosing "all" clears the search key
                if (type == 0 && !com.dalvorio.books.T.isNull(annotKey)) annotKey = null;

                // While the one-book list is showing, annotUpdated marks that the list was
                // refiltered.
                if (annotsLv.getVisibility() == View.VISIBLE) annotUpdated = true;
                refreshAnnotList();
            }
        };
        annotBookmark.setOnClickListener(annotFilterClick);
        annotNote.setOnClickListener(annotFilterClick);
        annotHighlight.setOnClickListener(annotFilterClick);
        annotAll.setOnClickListener(annotFilterClick);

        annotBookmark.setTag(1);
        annotNote.setTag(2);
        annotHighlight.setTag(3);
        annotAll.setTag(0);

        annotShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiSelectAdapter adapter = (MultiSelectAdapter) getAdapter(annotsLv);
                // Only the checked items are shared when some are selected; otherwise the whole
                // current list is shared. The indexes in checked are assumed to line up with
                // annots.
                if (adapter.getSelectedCount() > 0) {
                    ArrayList<BookMarkAct.AnnotItem> annots2 = new ArrayList<BookMarkAct.AnnotItem>();
                    for (int i = 0; i < adapter.checked.length; i++) {
                        if (adapter.checked[i]) annots2.add(annots.get(i));
                    }
                    BookMarkAct.doShare(ActivityMain.this, annotLastBookFile, annots2, true);
                } else
                    BookMarkAct.doShare(ActivityMain.this, annotLastBookFile, annots, true);
            }
        });
    }

    private void updateAnnotIfLastFileUpdated() {
        // If A.lastFileAnnotUpdated changed, update annot info
        if (A.lastFileAnnotUpdated) {
            // The flag is reset before notifying, so each change triggers a single refresh.
            A.lastFileAnnotUpdated = false;

            // The list's own getAdapter() is called here, not the null-checked helper, so this
            // assumes initStatisticsAnnotLv has already set an adapter.
            if (annotBookLv != null)
                ((BaseAdapter) annotBookLv.getAdapter()).notifyDataSetChanged();
            if (getAdapter(annotsLv) != null)
                ((BaseAdapter) annotsLv.getAdapter()).notifyDataSetChanged();
        }
    }

    private ArrayList<String> getAnnotBooksList(int filter, String key) {
        SQLiteDatabase db = BookDb.getDb();
        if (com.dalvorio.books.T.isNull(key)) key = null;
        // The key is wrapped as "%key%" so LIKE matches it anywhere in the text. The filter 2 and
        // filter 0 branches build their own arrays because they bind the key two and three times.
        String[] arg = key == null ? null : new String[]{"%" + key + "%"};
        Cursor c;
        if (filter == 1) {
            // With distinct=true and grouping by filename, each book appears once however many
            // notes it has.
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? "bookmark!=''" : "bookmark like ?", arg, "filename", null, "time", null);
        } else if (filter == 2) {
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? "note!=''" : "note!='' and (note like ? or original like ?)",
                    key == null ? null : new String[]{"%" + key + "%", "%" + key + "%"}, "filename", null, "time", null);
        } else if (filter == 3) {
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? "note='' and bookmark==''" : "note='' and original like ?",
                    arg, "filename", null, "time", null);
        } else {
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? null : "bookmark like ? or note like ? or original like ?",
                    key == null ? null : new String[]{"%" + key + "%", "%" + key + "%", "%" + key + "%"},
                    "filename", null, "time", null);
        }
        ArrayList<String> result = new ArrayList<String>();
        while (c.moveToNext()) result.add(0, c.getString(0));
        c.close();
        return result;
    }

    private void showTotalAnnotsCount(String key) {
        SQLiteDatabase db = BookDb.getDb();
        if (com.dalvorio.books.T.isNull(key)) key = null;
        totalAnnotCount = 0;
        String[] arg = key == null ? null : new String[]{"%" + key + "%"};
        // Three separate counts (bookmarks, notes, highlights) are summed into totalAnnotCount.
        // The WHERE clauses mirror the filters in getAnnotBooksList, so a tab's count and its book
        // list cover the same rows.
        Cursor c = db.query("notes", new String[]{"_id"},
                key == null ? "bookmark!=''" : "bookmark like ?", arg, null, null, null);
        totalAnnotCount += c.getCount();
        annotBookmark.setText(getString(R.string.bookmark) + " (" + c.getCount() + ")");
        c.close();

        c = db.query("notes", new String[]{"_id"},
                key == null ? "note!=''" : "note!='' and ((note like ?) or (original like ?))",
                key == null ? null : new String[]{"%" + key + "%", "%" + key + "%"}, null, null, null);
        totalAnnotCount += c.getCount();
        annotNote.setText(getString(R.string.annotation) + " (" + c.getCount() + ")");
        c.close();

        c = db.query("notes", new String[]{"_id"},
                key == null ? "note='' and bookmark==''" : "note='' and original like ?",
                arg, null, null, null);
        totalAnnotCount += c.getCount();
        annotHighlight.setText(getString(R.string.highlight) + " (" + c.getCount() + ")");
        c.close();
        A.log("total annot count:" + totalAnnotCount);
    }

    private void do_annot_search(String key) {
        // Searching is ignored until the annotation page has been built.
        if (annotBookLv == null) {
            return;
        }

        annotKey = key;
        refreshAnnotList();
        annotAll.setVisibility(View.VISIBLE);
    }

    /**
     * Only the list that is currently visible is refreshed: the per-book list when annotBookLv is
     * shown, otherwise the one-book annotation list.
     */
    public void refreshAnnotList() {
        if (getAdapter(annotBookLv) != null)
            if (annotBookLv.getVisibility() == View.VISIBLE) {
                ((BaseAdapter) annotBookLv.getAdapter()).notifyDataSetChanged();
            } else {
                ((BaseAdapter) annotsLv.getAdapter()).notifyDataSetChanged();
            }
    }

    private void showOneBookAnnots(String filename) {
        annotBookLv.setVisibility(View.GONE);
        annotsLv.setVisibility(View.VISIBLE);
        annotShare.setVisibility(View.VISIBLE);

        annotsLv.setDividerHeight(0);
        annotsLv.setFastScrollEnabled(true);
        annotsLv.setAdapter(new StatisticsOneBookAnnotsAdapter(filename));
        annotUpdated = false;
        annotLastBookFile = filename;
        annotLastBookName = getBookName(filename, BookDb.getBook(filename));
        if (A.lastTab == 4) actionbar.setTitle(annotLastBookName);
    }

    private ArrayList<BookMarkAct.AnnotItem> createAnnotList(String filename, String key) {
        ArrayList<BookMarkAct.AnnotItem> annots = new ArrayList<BookMarkAct.AnnotItem>();
        // A null filename means the book already shown in annotsLv. If nothing is shown, an empty
        // list is returned.
        if (filename == null) {
            if (getAdapter(annotsLv) == null) return annots;
            filename = ((StatisticsOneBookAnnotsAdapter) annotsLv.getAdapter()).filename;
        }
        // The key is lowercased once so the item text can be matched case-insensitively.
        if (key != null) key = key.toLowerCase();
        //get bookmarks
        A.Bookmarks bm = A.getBookmarksOfOneFile(filename);
        ArrayList<BookDb.NoteInfo> notes = new ArrayList<BookDb.NoteInfo>();
        ArrayList<BookDb.NoteInfo> highlights = new ArrayList<BookDb.NoteInfo>();
        BookDb.getNotesHighlights(filename, notes, highlights);

        if (annotFilter == 0 || annotFilter == 1) {
            if (bm != null) {
                for (int i = 0; i < bm.list.size(); i++) {
                    A.Bookmark b = bm.list.get(i);
                    if (com.dalvorio.books.T.isNull(key) || b.name.toLowerCase().indexOf(key) != -1)
                        annots.add(new BookMarkAct.AnnotItem(filename, b.chapter, b.splitIndex, b.position, b.name,
                                R.drawable.bmtag, b, null, b.time, i + 1));
                }
            }
        }
        // The tab labels are overwritten with counts for this one book only, replacing the totals
        // from showTotalAnnotsCount.
        annotBookmark.setText(getString(R.string.bookmark) + " (" + annots.size() + ")");

        int count = 0;
        if (annotFilter == 0 || annotFilter == 2) {
            for (int i = 0; i < notes.size(); i++) {
                BookDb.NoteInfo n = notes.get(i);
                // Note items show the trimmed original text, but searching also matches the note
                // body.
                String s = n.original.trim();
                if (com.dalvorio.books.T.isNull(key) || (n.note + " " + s).toLowerCase().indexOf(key) != -1)
                    annots.add(new BookMarkAct.AnnotItem(filename, n.lastChapter, n.lastSplitIndex, n.lastPosition, s,
                            R.drawable.bmnote, null, n, n.time, ++count));
            }
        }
        annotNote.setText(getString(R.string.annotation) + " (" + count + ")");

        count = 0;
        if (annotFilter == 0 || annotFilter == 3) {
            for (int i = 0; i < highlights.size(); i++) {
                BookDb.NoteInfo n = highlights.get(i);
                // A highlight that is also in the notes list is skipped, so it is not listed
                // twice.
                if (notes.indexOf(n) == -1 && (com.dalvorio.books.T.isNull(key) || n.original.toLowerCase().indexOf(key) != -1))
                    annots.add(new BookMarkAct.AnnotItem(filename, n.lastChapter, n.lastSplitIndex, n.lastPosition,
                            n.original.replace("\n", " "),
                            R.drawable.bmhighlight, null, n, n.time, ++count));
            }
        }
        annotHighlight.setText(getString(R.string.highlight) + " (" + count + ")");
        return annots;
    }


	TextView coverflow_title;
	TextView coverflow_detail;
	ImageView dot1, dot2, dot3;
	
	public abstract class ShelfBookAdapter extends MultiSelectAdapter {
		public abstract int getFirstSelected();

		public abstract ArrayList<BookDb.BookInfo> getSelectedBooks();
	
        public ShelfBookAdapter() {
            super();
        }
	}

	private void initStatisticsLv() {
		statisticsLv.setDividerHeight(0);
		statisticsLv.setFastScrollEnabled(true);
		statisticsLv.setAdapter(new StatisticsBooksAdapter());
		statisticsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openFile(A.getHistory().get(position));
			}
		});
		
		statisticsLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final ArrayList<String> list = ((StatisticsBooksAdapter)statisticsLv.getAdapter()).list;
				new MyDialog.Builder(ActivityMain.this)
				.setItems(R.array.one_file_bookmark, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openFile(list.get(position));
							break;
						case 1:
							BookDb.deleteStatistics(list.get(position));
							A.getHistory().remove(list.get(position));
							A.saveHistory();
							((StatisticsBooksAdapter)statisticsLv.getAdapter()).createList();
							myNotifyDataSetChanged(statisticsLv);
							break;
						case 2:
							// remove the statistics of every book in the list
							new MyDialog.Builder(ActivityMain.this).setMessage(A.getStringArrayItem(R.array.one_file_bookmark, 2)+"?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									  // Iterates the adapter's current list, so only the entries
									  // shown are cleared, not the whole history; the history is
									  // saved once after the loop.
									  for (String filename: list) {
										  BookDb.deleteStatistics(filename);
										  A.getHistory().remove(filename);
									  }
									A.saveHistory();
									((StatisticsBooksAdapter)statisticsLv.getAdapter()).createList();
									myNotifyDataSetChanged(statisticsLv);									
								}
							}).setNegativeButton(android.R.string.no, null).show();
							break;
						}
					}
				}).show();

				return true;
			}
		});		
	}
	
	private void updateStatisticsLayNightColor(final ViewGroup lay) {
		if (lay==null || !A.mainNightTheme) return;
		if (lay.findViewById(R.id.statisticsLvBase)!=null)
		  lay.findViewById(R.id.statisticsLvBase).setBackgroundColor(getToolBarColor());
		if (lay.findViewById(R.id.statisticsLvLay)!=null)
		  lay.findViewById(R.id.statisticsLvLay).setBackgroundColor(getResources().getColor(R.color.material_grey_600));
		if (lay.findViewById(R.id.statisticsInfoLay)!=null)
		  lay.findViewById(R.id.statisticsInfoLay).setBackgroundColor(getResources().getColor(R.color.material_grey_600));
	}	
	
	private void updateStatisticsCardNightColors(ViewGroup vg) {
		if (A.mainNightTheme) {
			int color = getResources().getColor(R.color.material_grey_700);
			int fcolor = getResources().getColor(R.color.material_grey_200);
			// Walks the view tree recursively; cards get the dark background and their children
			// are processed too, text views get the light text color.
			for (int i=0; i<vg.getChildCount(); i++) {
				View v = vg.getChildAt(i);
				if (v instanceof CardView) {
					((CardView)v).setCardBackgroundColor(color);
					updateStatisticsCardNightColors((ViewGroup)v);
				} else if (v instanceof TextView) {
					((TextView)v).setTextColor(fcolor);
				} else if (v instanceof ViewGroup) {
					updateStatisticsCardNightColors((ViewGroup)v);
				}
			}
		}
	}
	
	/**
	 * Dot views and their click handler are set up once, on the first call; each dot's tag holds
	 * its page index 0 to 2.
	 */
	private void setStatisticsPageIndicator(int page) {
		if (dot1==null) {
		  dot1 = (ImageView) main_statistics.findViewById(R.id.dot1);		
		  dot2 = (ImageView) main_statistics.findViewById(R.id.dot2);	
		  dot3 = (ImageView) main_statistics.findViewById(R.id.dot3);			
	      
	      View.OnClickListener dotClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer)v.getTag();
				A.lastStatisticsPage = pos;
				statisticsPager.setCurrentItem(A.lastStatisticsPage);
				setStatisticsPageIndicator(pos);
			}
		  };
		  
		  dot1.setTag(0);
		  dot2.setTag(1);
		  dot3.setTag(2);
		  dot1.setOnClickListener(dotClick);
		  dot2.setOnClickListener(dotClick);
		  dot3.setOnClickListener(dotClick);
		}
		
		dot1.setImageResource((page==0)?R.drawable.indicator1:R.drawable.indicator2);
		dot2.setImageResource((page==1)?R.drawable.indicator1:R.drawable.indicator2);
		dot3.setImageResource((page==2)?R.drawable.indicator1:R.drawable.indicator2);
		// The favorite button is forced visible on every statistics page except the first.
		forceFavVisible(page!=0);
		setStatisticsTabTitle();
	}
	
	private void setStatisticsTabTitle() {
		if (A.lastTab == 4) {
			if (A.lastStatisticsPage == 0) {
				// On the bookmark page the title shows the book name only while the per-book
				// annotation list is hidden.
				if (annotBookLv == null || annotBookLv.getVisibility()==View.VISIBLE)
				  actionbar.setTitle(getString(R.string.bookmark));
				else
				  actionbar.setTitle(annotLastBookName);
			}
			if (A.lastStatisticsPage == 2) actionbar.setTitle(R.string.date_read_history);
			if (A.lastStatisticsPage == 1) actionbar.setTitle(R.string.read_statistics);
		}
	}
	
	/**
	 * Resets both cancel flags before showing, so a cancel from an earlier dialog does not stop
	 * the new operation; returns null if the dialog could not be shown.
	 */
	public ProgressDialog showCancelableProgressDialog(String title, String msg, boolean cancelable) {
		ProgressDialog dlg = null;
		try {
			com.dalvorio.books.T.scanCanceled = false;
			stopFileOperation = false;
			progressDlg = new ProgressDialog(this);
			progressDlg.setTitle(title);
			progressDlg.setMessage(msg);
			progressDlg.setCancelable(cancelable);
			// Back-press cancel and the cancel button set the same flags; the running operation
			// polls them and stops on its own.
			progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					com.dalvorio.books.T.scanCanceled = true;
					stopFileOperation = true;
				}
			});

			progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							com.dalvorio.books.T.scanCanceled = true;
							stopFileOperation = true;
						}
					});

			progressDlg.show();
			dlg = progressDlg;
		} catch (Exception e) {
			A.error(e);
		}

		return dlg;
	}

	private void dismissProgressDialog() {
		try {
			if (progressDlg != null)
				progressDlg.dismiss();
		} catch (Exception e) {
			A.error(e);
		}
	}

	private boolean showAdsOnExit() {
		return MrAd.showFullAdMobOnExit(true);
	}
	
	boolean isLocal() {
		return A.files_from == 0;
	}
	
	boolean isDropbox() {
		return A.files_from == 2;
	}
	
	boolean isGdrive() {
		return A.files_from == 4;
	}
	
	boolean isFilesTypeSearch() {
		// File types 1, 3 and 5 are search result lists.
		return A.files_type == 1 || A.files_type == 3 || A.files_type == 5;
	}
	
	public void updateFilesCloudIndicator(boolean forceRefresh, int toTarget) {
		// With no network, any cloud target is refused and both source and type are reset to local
		// before the alert is shown.
		if (toTarget != 0 && !com.dalvorio.books.T.isNetworkConnecting(this)) {
			// no network: fall back to the local file list
			if (forceRefresh || A.files_from != 0)
				showFileList(A.lastPath);
			A.files_from = 0;
			A.files_type = 0;
			com.dalvorio.books.T.showAlertText(this, getString(R.string.no_network));
		} else if (toTarget == 0) {
			// The list is reloaded only when forced or when switching away from a cloud source;
			// A.files_from is reset afterwards so the check sees the old value.
			if (forceRefresh || A.files_from != 0)
				showFileList(A.lastPath);
			A.files_from = 0;
			setPathText();
		} else if ((forceRefresh || A.files_from != toTarget) && fileLv != null) {
			A.files_from = toTarget;
			fileLv.setAdapter(null);
			// Target 2 is Dropbox, any other non-zero target uses the Google Drive path.
			showCloudFolder(toTarget == 2 ? A.lastDropboxPath : A.lastGdrivePath);
		}
	}
	
	/**
	 * Returns false after starting account validation, so callers skip the operation instead of
	 * waiting for the login.
	 */
	private boolean validateCloud() {
		if (isDropbox() && !A.getDropbox().isLoggined) {
			A.validateDropboxAccount(this);
			return false;
		}
		if (isGdrive()) {
			if (!A.getGdrive().isLoggined) {
				A.validateGdriveAccount(this);
				return false;
			}
			// A logged-in Google Drive account can still lack a service object; it is recreated
			// here before any task runs.
			if (A.getGdrive().service == null)
				A.getGdrive(true);
		}
		return true;
	}
	
	private void showCloudFolder(String path) {
		if (validateCloud()) {
			// The scroll position of the folder being left is saved before the path changes, so it
			// can be restored on return.
			folderSelections.put(getCurrentPath(), fileLv.getFirstVisiblePosition());
			if (isDropbox()) {
				A.lastDropboxPath = path;
				new DropboxTask(this, 0, A.lastDropboxPath).execute(new Void[0]);
			} else {
				A.lastGdrivePath = path;
				new GdriveTask(this, 0, A.lastGdrivePath).execute(new Void[0]);
			}
			setPathText();
		}
	}
	
	private void cloud_search(String key) {
		if (key.length() > 0) {
			A.lastSearchKey = key;
			A.saveLastSearchKey();
			if (isDropbox())
				new DropboxTask(this, 3, A.lastDropboxPath, key).execute(new Void[0]);
			else
				new GdriveTask(this, 3, A.lastGdrivePath, key).execute(new Void[0]);
		}
	}
	
	private void openCloudFile(String filename, String saveTo, int cloudType) {
		if (validateCloud()) {
			ArrayList<String> list = new ArrayList<>();
			list.add(filename);
			if (cloudType == 2)
				new DropboxTask(this, 1, saveTo, list, true).execute(new Void[0]);
			else
				new GdriveTask(this, 1, saveTo, list, true).execute(new Void[0]);
		}
	}
	
	private void downloadCloudFiles(ArrayList<String> list, int cloudType) {
		if (cloudType == 2)
			new DropboxTask(this, 1, A.lastPath, list, false).execute(new Void[0]);
		else
			new GdriveTask(this, 1, A.lastPath, list, false).execute(new Void[0]);
	}
	
	private void uploadFilesToCloud(ArrayList<String> list) {
		if (validateCloud()) {
			// folders are expanded into the files they contain
			ArrayList<String> files = new ArrayList<>();
			for (String afile : list) {
				File file = new File(afile);
				if (file.isFile()) {
					files.add(afile);
					continue;
				}
				if (file.isDirectory()) {
					ArrayList<String> srcFiles = com.dalvorio.books.T.getFolderFileList(afile, true, true, true, false);
					for (String subfile : srcFiles)
						files.add(subfile);
				}
			}
			// Nothing is uploaded when the selection expanded to no files, for example empty
			// folders.
			if (files.size() > 0) {
				if (isDropbox())
					new DropboxTask(this, 2, A.lastDropboxPath, files, A.lastPath, false, null).execute(new Void[0]);
				else
					new GdriveTask(this, 2, A.lastGdrivePath, files, A.lastPath, false, null).execute(new Void[0]);
			}
		}
	}
	
	private void copyCloudFiles(ArrayList<String> list) {
		if (isDropbox())
			new DropboxTask(this, 5, A.lastDropboxPath, list, false).execute(new Void[0]);
		else
			new GdriveTask(this, 5, A.lastGdrivePath, list, false).execute(new Void[0]);
	}
	
	private void moveCloudFiles(ArrayList<String> list) {
		if (isDropbox())
			new DropboxTask(this, 4, A.lastDropboxPath, list, false).execute(new Void[0]);
		else
			new GdriveTask(this, 4, A.lastGdrivePath, list, false).execute(new Void[0]);
	}
	
	private void deleteCloudFiles(final ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		// The confirmation text lists selectedFiles, while the delete task receives list; callers
		// pass the same selection.
		for (int i = 0; i < selectedFiles.size(); i++)
			sb.append(com.dalvorio.books.T.getFilename(selectedFiles.get(i)) + "\n");
		String title = getString(R.string.confirm_delete);
		if (selectedFiles.size() > 1)
			title = title + " (" + selectedFiles.size() + ")";
		new MyDialog.Builder(this).setTitle(title).setMessage(sb.toString())
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isDropbox())
					new DropboxTask(ActivityMain.this, 6, A.lastDropboxPath, list, false).execute(new Void[0]);
				else
					new GdriveTask(ActivityMain.this, 6, A.lastGdrivePath, list, false).execute(new Void[0]);
				// Selection mode ends only when the deletion is confirmed; cancelling keeps the
				// selection.
				show_select_state(false);
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}
	
	private void renameCloudFile(String oldName, String newName) {
		if (isDropbox())
			new DropboxTask(this, 7, oldName, newName).execute(new Void[0]);
		else
			new GdriveTask(this, 7, oldName, newName).execute(new Void[0]);
	}
	
	protected void openRemoteRecentCloudItem() {
		if (A.remoteRecentItem != null) {
			String remoteFile = A.remoteRecentItem.cloudFile;
			A.openFromRemoteRecent = A.remoteRecentItem;
			// The pending item is cleared before opening, so it is handled once even if opening
			// triggers this method again.
			A.remoteRecentItem = null;
			updateRecentList(true);
			openCloudFile(remoteFile, A.download_saved_path, A.syncType);
		}
	}
	
	private void downloadCloudRecentList() {
		// The recent list is synced only when sync is enabled, the network is up and the chosen
		// sync service (2 Dropbox, 4 Google Drive) is logged in.
		if (!A.forceRebootToTxt && A.syncReadingBookFile && A.syncRecentList
				&& com.dalvorio.books.T.isNetworkConnecting(this)
				&& (A.syncType == 2 && A.getDropbox().isLoggined || A.syncType == 4 && A.getGdrive().isLoggined)) {
			A.log("******sync recent list....");
			showConnectIndicator(true);
			new DownloadCloudRecentAsync(this).execute(new Void[0]);
		}
	}
	
	public void show_coverflow() {
		if (coverflow_base == null) {
			coverflow_base = ((ViewStub) main_shelf.findViewById(R.id.stub_coverflow)).inflate();
			coverflow = (CoverFlow) coverflow_base.findViewById(R.id.coverFlow1);
			coverflow_title = (TextView) coverflow_base.findViewById(R.id.title);
			coverflow_detail = (TextView) coverflow_base.findViewById(R.id.detail);
			coverflow_title.setText("");
			coverflow_detail.setText("");
		}
		coverflow_base.setVisibility(View.VISIBLE);
		coverflow.setSpacing(-10);
		// Cover width is the shelf cover size plus 5 percent, plus 30 percent on tablets; height
		// keeps a 70:180 ratio, so a width of 70 gives a height of 180.
		int w = A.d(A.shelfCoverSize) * 105 / 100;
		if (A.isTablet)
			w = w * 130 / 100;
		int h = w * 180 / 70;
		coverflow.setAdapter(new CoverFlowImageAdapter(this, w, h));
		coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// only the centered cover reacts to a click
				if (coverflow.getSelectedItemPosition() == position && position < listShelfBooks.size()) {
					if (isSelectedState)
						((ShelfBookAdapter) getShellBooksAdapter()).inverseChecked(position);
					else
						openFile(listShelfBooks.get(position).filename);
				}
			}
		});
		coverflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				A.shelf_last_item = position;
				updateCoverflowBookInfo(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		coverflow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < listShelfBooks.size()) {
					if (isSelectedState)
						((ShelfBookAdapter) getShellBooksAdapter()).inverseChecked(position);
					else {
						show_select_state(true);
						((ShelfBookAdapter) getShellBooksAdapter()).setChecked(position);
					}
				}
				return true;
			}
		});
		// The saved shelf position is restored only if it still fits the current book list, which
		// can have shrunk.
		if (A.shelf_last_item != -1 && A.shelf_last_item < listShelfBooks.size()) {
			coverflow.setSelection(A.shelf_last_item, false);
			updateCoverflowBookInfo(A.shelf_last_item);
		}
	}
	
	private void updateCoverflowBookInfo(int position) {
		// Guards against -1 and positions beyond a shrunk list before reading the book entry.
		if (position != -1 && listShelfBooks.size() != 0 && position < listShelfBooks.size()) {
			BookDb.BookInfo bi = listShelfBooks.get(position);
			String title = (position + 1) + "/" + listShelfBooks.size();
			String detail = bi.book + (bi.author.length() > 0 ? " - " + bi.author : "");
			// landscape phones show the position inside the detail line
			coverflow_title.setText(A.isLandscape() && !A.isTablet ? "" : title);
			if (A.isLandscape() && !A.isTablet)
				detail = "(" + title + ") " + detail;
			coverflow_detail.setText(detail);
			coverflow_detail.setTag(bi);
			coverflow_detail.setOnClickListener(onOverflowClick);
			coverflow_detail.setFocusable(false);
		}
	}
	
	private void renameBookFile(final String fullname) {
    	if (fullname != null) {
    	  BookDb.BookInfo bi = null;
    	  if (isLocal() && A.getBookType(fullname)==100) {
    		  bi = BookDb.getBook(fullname);
    		  if (bi==null) bi = BookDb.createBookInfoFromFile("", fullname, false);
    	  } 
    		
  		  final EditText edit = new EditText(this);
  		  String newName = com.dalvorio.books.T.getFilename(fullname);
  		  // The file name is rebuilt from book metadata only when it lacks the title, or lacks the
  		  // " - " separator while an author is known; otherwise the current file name is kept as
  		  // the default text.
  		  if (bi!=null && (newName.indexOf(bi.book)==-1 || bi.author.length()>0 && newName.indexOf(" - ")==-1))
  			  newName = bi.book+(bi.author.length()==0?"":" - "+bi.author)+com.dalvorio.books.T.getFileExt(fullname);
  		  edit.setText(newName);
		  edit.setSingleLine(true);
		  new MyDialog.Builder(ActivityMain.this)
		  .setTitle(R.string.rename_file)
		  .setView(edit)
		  .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(final DialogInterface dialog, int which) {
			  	// The edited text is a bare file name, so it is joined to the original folder; the
			  	// rename never moves a file to another directory.
			  	String newName = com.dalvorio.books.T.getFilePath(fullname) + "/" + edit.getText().toString();
                   try {
                       if (!isLocal())
                           renameCloudFile(fullname, newName);
                       else if (com.dalvorio.books.T.renameFile(fullname, newName, true)) {
                           // Database records, history and thumbnails are updated only after the
                           // file itself was renamed on disk.
                           updateToNewFilename(fullname, newName);
                           showFileList(A.lastPath);
                       } else
                           ifRequestGrantSD(fullname, false);

                       show_select_state(false);
                   } catch (Exception ex) {
                       A.error(ex);
                   }
			    }
		     }).setNegativeButton(android.R.string.cancel, null).show();
		  }
	}
	
	private void updateToNewFilename(String oldName, String newFileName) {
		   BookDb.changeBookFile(oldName, newFileName);
		   int i = A.getHistoryId(oldName);
		   if (i != -1) A.getHistory().set(i, newFileName);
		   
		   SharedPreferences sp = getSharedPreferences("positions10", MODE_PRIVATE);
		   // Reading positions are keyed by the lower-cased path, so the old key is looked up and
		   // the new key written in lower case; the entry moves to the new name and the old one is
		   // removed in one commit.
		   if (sp.contains(oldName.toLowerCase())) {
			   sp.edit().putString(newFileName.toLowerCase(), sp.getString(oldName.toLowerCase(), ""))
			   .remove(oldName.toLowerCase()).commit();		     
		   }
		   
		   A.renameThumbFile(oldName, newFileName);
	}


    ViewGroup mainPagerContainer;
    SimpleDraweeView userIv;
    TextView userTv;

    private void showFavoriteFolders(View v) {
	// The favorites are cloned so the placeholder entries added below never reach the saved list.
	final ArrayList<String> list = (ArrayList<String>) A.getFavFolders().clone();
	// With no favorites saved, the root folder is offered so the menu always has a real path
	// before "...".
	if (list.size() == 0) list.add("/");
	list.add("...");

	final String[] items = list.toArray(new String[list.size()]);
	try {
	    for (int i = 0; i < items.length; i++) {
		String s = items[i];
		// Storage figures are shown only for SD paths; one StatFs failure stops labelling the
		// rest, but the menu still opens with plain paths.
		if (s.equals("/sdcard") || SD.isSDPath(s)) {
		    StatFs sf = new StatFs(s);
		    items[i] = "#html#" + s + "<br><font color=\"#9e9e9e\"><small> (" + getString(R.string.free_storage) + ": "
			    + T.bytesToHuman(T.getStatFsFree(sf)) + " "+ getString(R.string.total_storage) + ": "
			    + T.bytesToHuman(T.getStatFsTotal(sf)) + ")</small></font>";
		}
	    }
	} catch (Exception e) {
	    A.error(e);
	}

	new MyDialog(this, v, items, null, new MyDialog.MenuItemClick() {
	    public void onClick(int which) {
		// which is an index into list, not items, so it still sees the raw path even when the
		// shown label was rewritten to HTML with storage figures.
		String path = list.get(which);

		if (path.equals("-")) {
		    return;
		} else if (path.startsWith("..")) {
		    showFavFolderSelector();
		    return;
		} else{
		    if(path.startsWith(A.DROPBOX_TAG)){
			// Keeps the deeper remembered Dropbox path when the bare tag is picked again; any
			// other Dropbox path, or a first entry, replaces it.
			if(!A.lastDropboxPath.startsWith(A.DROPBOX_TAG)||!path.equals(A.DROPBOX_TAG))//first in
			    A.lastDropboxPath = path;
			A.files_type = 2;
			updateFilesCloudIndicator(true, A.files_type);
		    }else if(path.startsWith(A.GDRIVE_TAG)){
			// Same rule as Dropbox: the bare Google Drive tag keeps a deeper remembered path.
			if(!A.lastGdrivePath.startsWith(A.GDRIVE_TAG)||!path.equals(A.GDRIVE_TAG))//first in
			    A.lastGdrivePath = path;
			A.files_type = 4;
			updateFilesCloudIndicator(true, A.files_type);
		    }else{
			A.lastPath = path;
			updateFilesCloudIndicator(true, 0);
			showFileList(A.lastPath);
		    }
		    setMyFilesTitle();
		}
	    }
	}).show(-A.d(30), A.d(2));
    }
    protected void setMyFilesTitle(){
	if(A.files_type == 2){
	    filterTitle.setText(A.DROPBOX_TAG);
	}else if (A.files_type == 4){
	    filterTitle.setText(A.GDRIVE_TAG);
	}else{
	    filterTitle.setText(getString(R.string.localfiles));
	}
	    
	
    }

    private void showFavFolderSelector() {
	// first is 1 only when A.lastPath is not already a favorite; that extra slot at the end holds
	// A.lastPath, unchecked. Example: 3 favorites and a new path give 4 items, and the last one is
	// the path.
	int first = A.getFavFolders().contains(A.lastPath) ? 0 : 1;
	CharSequence[] items = new CharSequence[A.getFavFolders().size() + first];
	for (int i = 0; i < A.getFavFolders().size(); i++) {
	    String s = A.getFavFolders().get(i);
	    items[i] = s;
	    try {
		if (SD.isSDPath(s)) {
		    // This writes two slots past i, not slot i, so an SD path among the last two favorites
		    // indexes past the array; the catch logs it and the loop goes on.
		    items[i+2] = Html.fromHtml("Ext-SdCard<font color=\"#9e9e9e\"><small> ("+ s + ")</small></font>");
		}
	    } catch (Exception e) {
		A.error(e);
	    }
	}
	final boolean[] checked = new boolean[items.length];
	for (int i = 0; i < checked.length; i++)
	    checked[i] = true;
	
	if (first > 0) {
	    items[items.length - 1] = A.lastPath;
	    checked[items.length - 1] = false;
	}

	final int i3 = first;
	new AlertDialog.Builder(this).setTitle(getString(R.string.my_files_favorites_list)).setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	    }
	}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		//NOTE: i must > 1, the first two entries are never removed
		for (int i = checked.length - 1; i > 1; i--) {
		    // When the current path was appended (i3 > 0), the last checkbox has no stored
		    // favorite behind it, so checking it adds A.lastPath instead of removing anything.
		    if ((i == checked.length - 1) && (i3 > 0)) {
			if (checked[i])
			    A.getFavFolders().add(A.lastPath);
		    } else {
			if (checked[i] == false)
			    A.getFavFolders().remove(i);
		    }
		}
		A.saveFavFolders();
	    }
	}).show();
    }
    
    private void setAdLayColor(){
	adLay.setBackgroundColor(A.mainNightTheme?0xff383838:0xff4f4f7d);
    }
    private void restoreFromFreeVersionTip(){
	// Runs only on the first install of a paid build whose package name does not end in
	// "moonreader"; the tip appears only if one of the two other packages is installed.
	if (A.firstTimeInstall && A.isProVersion && !getPackageName().endsWith("moonreader")) { //need to restore from free version
	    boolean restored = false;
	    try {
		getPackageManager().getApplicationInfo("com.dalvorio.moonreader", 0);
		restored = true;
	    } catch (Exception e) {
	    }
	    if (!restored) {
		try {
		    getPackageManager().getApplicationInfo("com.dalvorio.moonreaderp", 0);
		    restored = true;
		} catch (Exception e) {
		}
	    }
	    if (restored)
		new MyDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.tip) + " (" + getString(R.string.backup) + "/" + getString(R.string.restore) + ")").setMessage("\n" + getString(R.string.restore_from_free_version) + "\n\n")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).setCancelable(false).show();
	}
    }
    /**
     * Returns true when startup has to wait for the permission result. GET_ACCOUNTS is read only
     * for the log and is never requested here.
     */
    private boolean shouldAskPermission() {
	boolean should=false;
	if(Build.VERSION.SDK_INT>=23){
	    int hasReadPermission = ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE);
	    int hasWritePermission = ActivityCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    int sd_account = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
	    
	    A.log("$READ_EXTERNAL_STORAGE:"+hasReadPermission+ " WRITE_EXTERNAL_STORAGE:"+hasWritePermission+ "android.permission.GET_ACCOUNTS:"+sd_account,true);
	    // Missing read or write storage permission triggers a request with code 200; the result
	    // comes back in onRequestPermissionsResult, which then continues startup.
	    if (hasReadPermission!= PackageManager.PERMISSION_GRANTED || hasWritePermission != PackageManager.PERMISSION_GRANTED) {
		should =true;
		if (Build.VERSION.SDK_INT >= 23) {
		      String[] perms = {"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
		      requestPermissions(perms, 200);
		 }
	    }
	}
	return should;
    }
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
	switch(permsRequestCode){
	case 200:
	    try{
		// Index 0 is read and index 1 is write, the order of perms in shouldAskPermission. An
		// empty result array, as on a cancelled request, throws and is only logged.
		boolean readAccepted = (grantResults[0
                                                ]==PackageManager.PERMISSION_GRANTED);
		boolean writeAccepted = (grantResults[1
                                                      ]==PackageManager.PERMISSION_GRANTED);
		    A.log("*readAccepted:"+readAccepted+" writeAccepted:"+writeAccepted,true);
		    if(readAccepted&&writeAccepted){
			// Startup continues only after both permissions are granted. A refusal leaves only the
			// exit button.
			onCreateProcHandler();//after get permission
		    }else{
			 new MyDialog.Builder(this).setTitle(R.string.error).setMessage("The reader needs permission \"android.permission.WRITE_EXTERNAL_STORAGE\" to save book files.")
		    			    		.setCancelable(false).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
		    			    		    public void onClick(DialogInterface dialog, int which) {
		    			    			System.exit(0);
		    			    		    }
		    			    		}).show();
		    }
	    }catch(Exception e){
		A.error(e);
	    }
	    break;
	case 300://get account for google drive 
	    try{
		boolean accountAccepted = (grantResults[0
                                                ]==PackageManager.PERMISSION_GRANTED);
		A.log("*accountAccepted:"+accountAccepted);
		if(accountAccepted){
		    A.getGdrive().showAccountPickDialog();
		}else{
		    new MyDialog.Builder(this).setTitle(R.string.error).setMessage("Google Drive function needs permission \"android.permission.GET_ACCOUNTS\" to access files.")
			.setCancelable(false).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				// Pressing the button on a refusal hands back to the account check instead of
				// exiting.
				A.validateGdriveAccount(ActivityMain.this);
			    }
			}).show();
		}
	    }catch(Exception e){A.error(e);}
	    break;
	}
    }
    /**
     * Returns true when the file is on an SD card with no tree grant yet, so the caller must stop.
     * From a worker thread the grant dialog is posted through the handler as message 1006, since
     * dialogs need the UI thread.
     */
    public boolean ifRequestGrantSD(String filename, boolean fromThread) {
	if (SD.isSDFile(filename) && SD.getTreeUri() == null) {
		if (fromThread)
		    handler.sendEmptyMessage(1006);
		else
		    requestGrantSD();
		return true;
	}
	return false;
    }

    public void requestGrantSD() {
	// sd_grant_dlg guards against stacking grant dialogs. Both buttons clear it so a later request
	// can show the dialog again.
	if (sd_grant_dlg == null) {
	    ImageView iv = new ImageView(this);
	    iv.setImageResource(R.drawable.sd_grant);
	    sd_grant_dlg = new MyDialog.Builder(this);
	    sd_grant_dlg.setTitle(R.string.sd_grant).setView(iv).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		    // The picked tree comes back in onActivityResult with request code 202.
		    startActivityForResult(intent, 202);
		    sd_grant_dlg = null;
		}
	    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    sd_grant_dlg = null;
		}
	    }).show();
	}
    }
    
    public void doAppInvites(Activity act) {//invite 
        startCN();
    }

    public void doAppInvites2(Activity act) {
    }
    public static CharSequence getUnlockTip(boolean beforeUnlock){
        return "";
        }
    
    /********************* main_cn ui **********************/
    private FragmentManager fragmentManager;
    private FragmentFactory fragmentFactory;
    public View main_library;
    private RadioGroup radioGroup;
    
    public void init_cn() {//init start drawer 
	    startDrawer.findViewById(R.id.buttonAccount).setOnClickListener(cnClickEvents);
	    userIv=(SimpleDraweeView) startDrawer.findViewById(R.id.accountIv);
	    userTv=(TextView) startDrawer.findViewById(R.id.accountTv);
	    
	    userIv.setVisibility(View.GONE);
	    userTv.setText(getString(R.string.user_account));
	    AccountData.getInstance(this).getUserInfo(this, new RequestCallBack<UserInfo>() {
	        @Override
	        public void onSuccess(UserInfo t) {
	            String picUrl=t.getHeadPic();
	            String name=t.getPetName();
	            A.log("AccountData onSuccess: "+name+"//"+picUrl);
	            // A missing name or the guest name leaves the default account label.
	            if(!T.isNull(name)&&!name.equals("游客")){//update or show name
	        	if(!T.isNull(picUrl)){
	        	    userIv.setImageURI(picUrl);
	        	    userIv.setVisibility(View.VISIBLE);
	        	    userTv.setText(name);
	        	}else{
	        	    userTv.setText(getString(R.string.user_account)+": "+name);
	        	}
	            }
	        }

	        @Override
	        public void onFailure(String msg) {
	            A.log("AccountData onFailed: "+msg);
	        }
	    });
    }
    
    public View show_main_cn(boolean force_init){
	if(main_library==null){
	    main_library = mainPagerInflater.inflate(R.layout.main_cn,mainPagerContainer,false);
	    radioGroup=(RadioGroup) main_library.findViewById(R.id.rg_tab);
	    radioGroup.setVisibility(View.GONE);
	}
	// Fragments are created once: on the first call that is forced, or when the last tab was 1.
	// Until then the tab bar stays hidden.
	if((force_init||A.lastTab==1)&&fragmentManager==null){//init fragments
	    radioGroup.setVisibility(View.VISIBLE);
        // 获取FragmentManager
        fragmentManager = getFragmentManager();
        fragmentFactory = new FragmentFactory(this);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取FragmentTransaction来开启一个Fragment事务
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment fragment = fragmentFactory.getInstanceByIndex(checkedId);
                if (!fragment.isAdded()) {
                    // 添加fragment界面
                    transaction.add(R.id.content, fragment, "" + checkedId);
                }
                HashMap<String, BaseFragment> fragments = fragmentFactory.getFragments();
                Set<String> strings = fragments.keySet();
                // Every other known fragment is detached, not removed, so its state survives a
                // switch back to it.
                for (String s : strings) {
                    if (String.valueOf(checkedId).equals(s)) {
                        // 以attach方式显示fragment
                        transaction.attach(fragment);
                    } else {
                        Fragment f = fragments.get(s);
                        // 以detach方式关闭fragment，并不清除fragment
                        transaction.detach(f);
                    }
                }
                transaction.commit();// 提交
                cnThemeChange2();
            }
        });
        fragR1=(RadioButton) main_library.findViewById(R.id.main_radiobutton1);
        fragR2=(RadioButton) main_library.findViewById(R.id.main_radiobutton2);
        fragR3=(RadioButton) main_library.findViewById(R.id.main_radiobutton3);
        fragR4=(RadioButton) main_library.findViewById(R.id.main_radiobutton4);
        // Checking the first tab fires the listener above and shows its fragment at once.
        fragR1.setChecked(true);
        cnThemeChange2();
	}
	// fragR1 is set only after fragment init, so padding and background apply only once the tabs
	// exist. The right padding leaves room for the floating button.
	if(fragR1!=null){
	    radioGroup.setPadding(0, 0, A.fabButtonType!=1&&fab!=null?(A.d(72)):0, 0);
	    main_library.findViewById(R.id.cnBaseLay).setBackgroundColor(A.mainNightTheme?0xff606060:0xffF5F5F5);
	}
	return main_library;
    }

    public void cnThemeChange() {//theme change
	ThemeHandler.setTheme();
	cnThemeChange2();
    }
    RadioButton fragR1,fragR2,fragR3,fragR4;
    private void cnThemeChange2(){
	// Without fragment init the tab buttons are null, so this check also guards them.
	if(fragmentFactory!=null){
	    fragmentFactory.changeTheme();
	    int color=A.mainNightTheme?0xff606060:0xffF5F5F5;
	    fragR1.setBackgroundColor(color);
	    fragR2.setBackgroundColor(color);
	    fragR3.setBackgroundColor(color);
	    fragR4.setBackgroundColor(color);
	    ColorStateList fontColor=getResources().getColorStateList(
		    A.mainNightTheme?R.color.main_bottombar_textcolor_selector_night:R.color.main_bottombar_textcolor_selector_day);
	    fragR1.setTextColor(fontColor);
	    fragR1.setTextColor(fontColor);
	    fragR2.setTextColor(fontColor);
	    fragR3.setTextColor(fontColor);
	    fragR4.setTextColor(fontColor);
	}
    }

    /********************* end of main_cn ui **********************/

    /********************* tabs and their pages **********************/

	/** The page of the recent list (R.layout.main_dash). */
	View main_dash;

	/**
	 * Shows tab 0 recent, 1 store, 2 shelf, 3 files or 4 annotations/statistics and keeps it in
	 * A.lastTab. Without a pager (the first time, or mainPager cleared to rebuild it) the pager of
	 * main_base gets a new MainPagerAdapter; its endless positions cycle through the five pages,
	 * and a swipe to another page selects that tab.
	 */
	void setTabType(int tab) {
		if (tab < 0 || tab > 4)
			tab = 0;
		// a selection belongs to the list of the tab it was made in
		if (tab != A.lastTab)
			forceHideSelectState();
		A.lastTab = tab;
		if (mainPager == null) {
			mainPager = (MyViewPager) findViewById(R.id.mainPager);
			mainPager.setAdapter(new MainPagerAdapter());
			mainPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					int t = position % 5;
					if (t != A.lastTab) {
						forceHideSelectState();
						A.lastTab = t;
						updateTab(t, false);
					}
				}
			});
		}
		// the nearest position of that page; a new pager starts in the middle, to swipe both ways
		int cur = mainPager.getCurrentItem();
		if (cur < 5)
			cur = 500000;
		mainPager.setCurrentItem(cur - cur % 5 + tab, false);
		updateTab(tab, false);
	}

	/**
	 * Fills or refreshes the page of a tab (forceRefresh: built again from the data) and, for the
	 * shown tab, its bar. Before the pager's first layout there is no page yet: the pager asks for
	 * them then.
	 */
	void updateTab(int tab, boolean forceRefresh) {
		if (mainPagerInflater != null) {
			switch (tab) {
			case 1:
				show_main_library(forceRefresh);
				break;
			case 2:
				show_main_shelf(forceRefresh);
				break;
			case 3:
				show_main_files(forceRefresh);
				break;
			case 4:
				show_main_statistics(forceRefresh);
				break;
			default:
				show_main_dash(forceRefresh);
				break;
			}
		}
		// new books in the watched folders (at most one scan a minute), each time the shelf is shown
		if (tab == 2)
			autoImportNewBooksHandler(false);
		if (tab == A.lastTab)
			updateTabTitle();
	}

	/** The bar of the shown tab: title, filter, menu items and the floating button. */
	private void updateTabTitle() {
		switch (A.lastTab) {
		case 0:
			actionbar.setTitle(R.string.recent_list);
			break;
		case 1:
			actionbar.setTitle(R.string.netlibrary);
			break;
		case 2:
			actionbar.setTitle(R.string.my_shelf);
			break;
		case 3:
			actionbar.setTitle(R.string.myfiles);
			setMyFilesTitle();
			break;
		case 4:
			setStatisticsTabTitle();
			break;
		}
		setActionFilterVisible();
		setActionItemsVisible();
		// only the annotations page puts the button away (setStatisticsPageIndicator)
		forceFavVisible(A.lastTab != 4 || A.lastStatisticsPage != 0);
	}

	/** Tab 0: the recent books. */
	public View show_main_dash(boolean force) {
		if (main_dash == null) {
			main_dash = mainPagerInflater.inflate(R.layout.main_dash, mainPagerContainer, false);
			recentLv = (ListView) main_dash.findViewById(R.id.recentLv);
		}
		if (force || A.lastTab == 0)
			showRecentList(force);
		return main_dash;
	}

	/**
	 * Tab 1, the net library: the OPDS catalogues (R.layout.main_library; a web library is shown
	 * in libBase), with the page bar of an open catalogue. The store keeps its ways in from this
	 * tab: the account item of its menu and, outside a catalogue with its own search, the search.
	 */
	public View show_main_library(boolean force) {
		if (libBase == null) {
			libBase = (LinearLayout) mainPagerInflater.inflate(R.layout.main_library, mainPagerContainer, false);
			netLv = (ListView) libBase.findViewById(R.id.netLv);
			netBar = (LinearLayout) libBase.findViewById(R.id.netBar);
			priorB = (ImageButton) libBase.findViewById(R.id.priorB);
			nextB = (ImageButton) libBase.findViewById(R.id.nextB);
			pageEt = (EditText) libBase.findViewById(R.id.pageEt);
			pageTv = (TextView) libBase.findViewById(R.id.pageTv);
			// the page number is typed into doNetLibraryButtons' dialog, a tap opens it
			pageEt.setFocusable(false);
			priorB.setOnClickListener(this);
			nextB.setOnClickListener(this);
			pageEt.setOnClickListener(this);
			pageTv.setOnClickListener(this);
		}
		if (!N.isInited)
			N.init(this, false);
		// a forced refresh (theme, screen size) lists again what clearDataSet took away
		if (force && Integer.valueOf(1).equals(netLv.getTag()))
			netLv.setAdapter(new NetBookListAdapter());
		else if (force || A.lastTab == 1 && !library_inited)
			setLibraryList();
		return libBase;
	}

	/** Tab 2: the shelf, as a list or grid (draggable), collections or a cover flow. */
	public View show_main_shelf(boolean force) {
		if (main_shelf == null) {
			main_shelf = mainPagerInflater.inflate(R.layout.main_shelf, mainPagerContainer, false);
			shelfLv = (DragListView) main_shelf.findViewById(R.id.shelfLv);
			shelfCollectionLv = (ListView) main_shelf.findViewById(R.id.shelfCollectionLv);
			dragTouchEvent(shelfLv);
		}
		if (force || A.lastTab == 2)
			showMyShelf(force);
		return main_shelf;
	}

	/** Tab 3: local folders and archives, or the cloud's, with the paste bar. */
	public View show_main_files(boolean force) {
		if (main_files == null) {
			main_files = mainPagerInflater.inflate(R.layout.main_files, mainPagerContainer, false);
			fileLv = (ListView) main_files.findViewById(R.id.fileLv);
			fileLv.setOnItemClickListener(this);
			fileLv.setOnItemLongClickListener(this);
			fileLv.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// the floating button steps aside while it would cover the last row's menu button
					if (A.lastTab == 3 && totalItemCount > 0)
						forceFavVisible(!(firstVisibleItem + visibleItemCount == totalItemCount && lastItemCoveredByFab()));
				}
			});
			pasteLay = (LinearLayout) main_files.findViewById(R.id.pasteLay);
			pastB = (TextView) main_files.findViewById(R.id.pastB);
			pastCancelB = (TextView) main_files.findViewById(R.id.pastCancelB);
			newfolderB2 = (TextView) main_files.findViewById(R.id.newfolderB2);
			pastB.setOnClickListener(this);
			pastCancelB.setOnClickListener(this);
			newfolderB2.setOnClickListener(this);
			// the place saved when the screen was left (saveLastFileItem)
			if (!folderSelections.containsKey(A.lastPath))
				folderSelections.put(A.lastPath, A.lastPathItem);
		}
		main_files.setBackgroundColor(getFileCardColor());
		if (force || A.lastTab == 3 && getAdapter(fileLv) == null) {
			if (isLocal())
				showFileList(A.lastPath);
			else
				updateFilesCloudIndicator(true, A.files_from);
		}
		return main_files;
	}

	/** Tab 4: annotations, reading statistics and the reading history, three pages. */
	public View show_main_statistics(boolean force) {
		if (main_statistics == null)
			main_statistics = mainPagerInflater.inflate(R.layout.main_statistics, mainPagerContainer, false);
		if (force || A.lastTab == 4)
			updateStatisticsInfo(force);
		return main_statistics;
	}

    public class CoverFlowTag {
        String imageFile;
    }



	public class CoverFlowImageAdapter extends ShelfBookAdapter {
		private float width = 0;
		private float height = 0;
		private Map<BookDb.BookInfo, WeakReference<Bitmap>> bitmapMap = new HashMap<BookDb.BookInfo, WeakReference<Bitmap>>();
		NinePatchDrawable bg = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.list_bookshadow_woody);
		Bitmap leftShadow = BitmapFactory.decodeResource(getResources(), R.drawable.list_book_thickness);

		private Context context;

		public CoverFlowImageAdapter(Context context, int w, int h) {
			this.context = context;
			this.width = w;
			this.height = h;
			// The check array is sized once from the shelf list, so the list must not grow without
			// clearing the checks, or the index checks below ignore the new books.
			checked = new boolean[listShelfBooks.size()];
		}

		public ArrayList<BookDb.BookInfo> getSelectedBooks() {
			ArrayList<BookDb.BookInfo> list = new ArrayList<BookDb.BookInfo>();
			for (int i = 0; i < listShelfBooks.size(); i++)
				if (checked[i])
					list.add(listShelfBooks.get(i));
			return list;
		}
		
		@Override
		public int getSelectedCount() {
			int j = 0;
			for (int i = 0; i < checked.length; i++)
				if (checked[i])	j++;
			return j;
		}
		
		public int getFirstSelected() {
			for (int i = 0; i < checked.length; i++)
				if (checked[i])	return i;
			return -1;
		}

		@Override
		public void selectAll() {
			for (int i = 0; i < checked.length; i++)
				checked[i] = true;
			actionbar.setTitle("" + checked.length);
			myNotifyDataSetChanged(getShellBooksAdapter());
		}

		@Override
		public void clearChecked() {
			checked = new boolean[listShelfBooks.size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(getShellBooksAdapter());
		}
		
        @Override
        public void inverseChecked(int i) {
            // Positions past the check array are ignored rather than throwing.
            if (i < checked.length) {
                checked[i] = !checked[i];
                setActionItemsVisible();

                actionbar.setTitle("" + getSelectedCount());
                if (getSelectedCount() == 0)
                    forceHideSelectState();
                myNotifyDataSetChanged(getShellBooksAdapter());
            }
        }

        @Override
        public void setChecked(int i) {
            if (i <= checked.length - 1) {
                checked[i] = true;
                actionbar.setTitle("" + getSelectedCount());
                myNotifyDataSetChanged(getShellBooksAdapter());
            }
        }

		@Override
		public Bitmap getItem(int position) {
			BookDb.BookInfo bi = listShelfBooks.get(position);

			Bitmap bitmap = null;
			// Selected covers skip the cache so the tint never leaks into the unselected bitmap
			// kept for the same book.
			if (checked[position]) {
				bitmap = createBitmap(bi, position, true);
			} else {
				WeakReference<Bitmap> weakBitmapReference = bitmapMap.get(bi);

				if (weakBitmapReference != null)
					bitmap = weakBitmapReference.get();

				if (bitmap == null) {
					// create bitmap only if needed
					bitmap = createBitmap(bi, position, false);
					// Weak references let the system reclaim cover bitmaps that are off screen;
					// they are rebuilt on demand.
					bitmapMap.put(bi, new WeakReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public ImageView getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				Context context = parent.getContext();
				imageView = new ImageView(context);
				imageView.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageBitmap(getItem(position));
			return imageView;
		}

		@Override
		public synchronized int getCount() {
			return listShelfBooks.size();
		}

		protected Bitmap createBitmap(BookDb.BookInfo bi, int position, boolean selectedState) {
			Bitmap bitmap = null;
			String thumbFile = A.getShelfCoverFile(bi.filename);
			try {
				String title = null;
				// A path starting with "/" is a real cover image; anything else is treated as a
				// resource id, and the book title is drawn over that generic cover.
				if (!thumbFile.startsWith("/")) {
					title = bi.book;
					if (title.length() > 50)
						title = title.substring(0, 50);
				}

				Drawable img;
				if (imageCache.containsKey(thumbFile)) {
					img = imageCache.get(thumbFile);
				} else if (thumbFile.startsWith("/")) {
					img = A.getFileDrawable(new File(thumbFile), 0, 0);
				} else {
					// Only resource drawables are cached by key; file covers are decoded again
					// each time they are not already in the cache.
					img = getResources().getDrawable(Integer.valueOf(thumbFile));
					if (img!=null) imageCache.put(thumbFile, img);
				}

				// The cover is drawn 1.25 times the configured shelf size, 1.3 times wider again
				// on tablets, with a 10:7 height-to-width ratio; for example 80 px gives w = 100
				// and h = 142.
				int w = A.d(A.shelfCoverSize) * 100 / 80;
				if (A.isTablet) w = w * 130 / 100;
				int h = w * 100/70;
				
			    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 
			    bitmap.eraseColor(Color.TRANSPARENT);
			    Canvas c = new Canvas(bitmap);
			    Rect r = new Rect();
			    bg.setBounds(0, 0, w, h);
			    bg.draw(c);
			    bg.getPadding(r);
			    if (img==null) img = getResources().getDrawable(R.drawable.flow_base);
			    img.setBounds(r.left, r.top, w - r.right, h - r.bottom);
			    img.draw(c);
			    
			    	// The book thickness shadow covers roughly the left quarter of the cover area.
			    	Rect dstRect = new Rect(r.left, r.top, (w - r.right)/4, h-r.bottom);
			        c.drawBitmap(leftShadow, new Rect(0, 0, leftShadow.getWidth(), leftShadow.getHeight()), dstRect, null);
			    
			    if (title!=null) {
			    	TextPaint p = new TextPaint();
			    	p.setFakeBoldText(true);
			    	p.setShadowLayer(A.df(1), A.df(0.5f), A.df(1), Color.WHITE);
			    	p.setColor(0xff333333);
			    	int fontSize = A.isTablet?13:12;
		    		if (A.isTablet && A.getDensity()==1)
		    			fontSize = 11;
			    	p.setTextSize(fontSize * A.getDensity());
			    	
			    	int drawX = A.d(14);
			    	int maxW = w - A.d(14) * 2 + A.d(2);
			    	float l = Layout.getDesiredWidth(title, p);
					if (l < maxW)
						drawX = (int) ((w - l) / 2); // draw in middle of book
					else {
						// Titles too wide for the cover are cut one character at a time but never
						// below five characters; they then start at the left margin instead of
						// being centred.
						while (l > maxW && title.length() > 5) {
							title = title.substring(0, title.length() - 1);
							l = Layout.getDesiredWidth(title, p);
						}
					}
					
			    	c.drawText(title, drawX, h/3, p);
			    }


				if (selectedState) {
					Paint deafaultPaint = new Paint();
				    deafaultPaint.setColor(0x8885d3ef);
				    // The selection tint is drawn onto the cover itself, so selected covers are
				    // rebuilt every time and never stored in the weak cache.
				    Rect selectRect = new Rect(A.d(5) + r.left / 2, A.d(9), w - r.right, h);
				    c.drawRect(selectRect, deafaultPaint);
				}
			    
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// This will not scale but will flip on the Y axis
				Matrix matrix = new Matrix();
				matrix.preScale(1, -1);
				// Create a Bitmap with the flip matrix applied to it.
				// We only want the bottom half of the image.
				Bitmap reflectionImage = Bitmap
						.createBitmap(bitmap, 0, height / 2, width, height / 2, matrix, false);
				// Create a new bitmap with same width but taller to fit reflection
				Bitmap bitmapWithReflection = Bitmap
						.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

				// Create a new Canvas with the bitmap that's big enough for
				// the image plus gap plus reflection
				Canvas canvasDraw = new Canvas(bitmapWithReflection);
				// Draw in the original image
				canvasDraw.drawBitmap(bitmap, 0, 0, null);
				// Draw in the gap
				Paint defaultPaint = new Paint();
				// The gap between the cover and its reflection is zero, so the reflection starts
				// directly under the cover.
				int g = 0;
				canvasDraw.drawRect(0, height, width, height + g, defaultPaint);
				// Draw in the reflection
				canvasDraw.drawBitmap(reflectionImage, 0, height + g, null);
				// Create a shader that is a linear gradient that covers the
				// reflection
				Paint paint = new Paint();
				LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
						bitmapWithReflection.getHeight() + g, 0x70ffffff, 0x00ffffff,
						Shader.TileMode.CLAMP);
				// Set the paint to use this shader (linear gradient)
				paint.setShader(shader);
				// Set the Transfer mode to be porter duff and destination in
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// Draw a rectangle using the paint with our linear gradient
				canvasDraw.drawRect(0, height, width, bitmapWithReflection.getHeight() + g, paint);
				return bitmapWithReflection;
			} catch (OutOfMemoryError e) {
				bitmap = null;
				try {
					A.error(e);
					clearImageCache();
					System.gc();
					bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.list_bookshadow_woody);
				} catch (OutOfMemoryError e2) {
				}
			}
			return bitmap;
		}
	}

	public class DownloadCloudRecentAsync extends AsyncTask<Void, Long, Boolean> {
		Context mContext;

		public DownloadCloudRecentAsync(Context context) {
			super();
			A.remoteRecentItem = null;
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String recentListText = A.tmpRecentListText;
				A.tmpRecentListText = null;
				A.remoteRecentItem = null;
				
				String text = null;
            	if (A.syncType==2) {
	                DropboxAPI.Entry ent = A.getDropbox().mApi.metadata(A.getDropboxRecentFile(), 1, null, false, null);
	            	ByteArrayOutputStream os = new ByteArrayOutputStream();
	                A.getDropbox().mApi.getFile(ent.path, null, os, null);
	                text = new String(os.toByteArray());
            	} else if (A.syncType==4) {
	            	ByteArrayOutputStream os = new ByteArrayOutputStream();
	                new localdrive.LocalDrive(A.getGdrive().service).download(A.getGdriveRecentFile(), os, null);
	                text = new String(os.toByteArray());
            	}
            	A.CloudRecentItem dr = new A.CloudRecentItem(text);
            	
            	A.log("#:" + dr.cloudFile + " same device:" + dr.remoteDeviceId.equals(A.deviceRandomID));
            	
            	// The saved list text is put back before uploading, since it was cleared at the
            	// start of the task.
            	A.tmpRecentListText = recentListText;
	            A.uploadCloudRecentList(true);
            	// If the remote entry names the same file as the one last opened here, there is
            	// nothing new to offer; filenames are compared without their folders.
            	if (recentListText!=null && com.dalvorio.books.T.getFilename(dr.filenameInUploadedDevice).equals(com.dalvorio.books.T.getFilename(A.lastFile)))
            		return false;
            	
            	if (dr.ok && !dr.remoteDeviceId.equals(A.deviceRandomID)) {
            		// A remote item found while the activity is paused is dropped rather than
            		// offered.
            		if (isPaused) return false;
            		A.remoteRecentItem = A.validateRemoteRecentItem(dr);
	                return true;
            	} else {
	                return false;
            	}
				
			} catch (Exception e) {
		        // For Dropbox, a missing-folder error is not logged, since no recent file has been
		        // uploaded yet.
		        if (A.syncType == 4) A.error(e);
		        if (A.syncType == 2 && !DropboxSync.isFolderNotExistError(e)) A.error(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			A.log("------recent check: " + result + " A.remoteRecentItem: " + A.remoteRecentItem);
			
            showConnectIndicator(false);
            
            // Nothing is shown when the check failed, or when no remote item came back and the
            // local history is empty or already starts with the last opened file.
            if (!result || A.remoteRecentItem==null && (A.getHistory().size()==0 || A.lastFile.equals(A.getHistory().get(0))))
            	return;
			
            updateRecentList(true);
            // Keeps the list scroll position from being saved as the last item while the selection
            // is reset to the top.
            allowRecordRecentLastItem = false;
        	A.recent_last_item = 0;
            setRecentListViewSelection();
            
            String tag = getString(R.string.recent_list_synced, A.syncType == 2 ? "Dropbox" : "Gdrive");
            String bookName = A.remoteRecentItem!=null?A.remoteRecentItem.bookName : 
            	getBookName(A.getHistory().get(0), BookDb.getBookFromAll(A.getHistory().get(0)));
            if (A.openFromRemoteRecent!=null)
            	bookName += ", " + A.openFromRemoteRecent.readingProgress + "%";
            com.dalvorio.books.T.showToastText(ActivityMain.this, Html.fromHtml(tag+":<br><b><font color=\"#FFFF00\">" + bookName + "</font></b>"), Toast.LENGTH_LONG);
            
		}
	}

	public class StatisticsBooksAdapter extends BaseAdapter {
		public ArrayList<String> list;
		SharedPreferences sp1;

		public StatisticsBooksAdapter() {
			createList();
		}
		
		public void createList() {
			list = new ArrayList<String>();
			for (int i = 0; i < A.getHistory().size(); i++) {
				BookDb.ReadStatistics r = BookDb.getSavedStatistics(A.getHistory().get(i), false);
				if (r==null) continue;
				try {
					ArrayList<String> dates = com.dalvorio.books.T.text2StringList(r.dates);
					for (String s : dates) {
						long d = Long.valueOf(s);
						// Stored dates are day counts; multiplying by 86,400,000 gives epoch
						// milliseconds to compare with the statistics range. A book is listed
						// once, on its first day inside the range.
						d = d * 24L * 60L * 60L * 1000L;
						if (d >= A.statistics_start_day && d <=A.statistics_end_day) {
							list.add(A.getHistory().get(i));
							break;
						}
					}
				} catch (Exception e) {
					A.error(e);
				}
			}
		} 
		
		public void notifyDataSetChanged() {
			// The list is rebuilt only when a statistics action has been flagged, and the flag is
			// cleared so later refreshes reuse the list.
			if (A.hasStatisticsAction) {
				createList();
				A.hasStatisticsAction = false;
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lay;
			if (convertView == null) {
				lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(
						R.layout.statistics_book_list_item, null);
			} else {
				lay = (LinearLayout) convertView;
			}

			String filename = list.get(position);
			BookDb.BookInfo bi = BookDb.getBook(filename);
			String book = bi==null ? com.dalvorio.books.T.getFilename(filename) : bi.book;
			
			TextView bookName = (TextView) lay.findViewById(R.id.bookTv);
			TextView speedTv = (TextView) lay.findViewById(R.id.dateTv);
			TextView date1 = (TextView) lay.findViewById(R.id.date1);
			TextView date2 = (TextView) lay.findViewById(R.id.date2);
			TextView progressTv = (TextView) lay.findViewById(R.id.progressTv);
			bookName.setText((position+1) + ". " + book);

			if (A.mainNightTheme) {
				lay.setBackgroundColor(getResources().getColor(R.color.material_grey_600));
				lay.findViewById(R.id.bookLay).setBackgroundColor(getResources().getColor(R.color.material_grey_700));
				date1.setTextColor(getResources().getColor(R.color.material_grey_300));
				date2.setTextColor(getResources().getColor(R.color.material_grey_300));
				bookName.setTextColor(getResources().getColor(R.color.material_grey_200));
				speedTv.setTextColor(getResources().getColor(R.color.material_grey_200));
				progressTv.setTextColor(getResources().getColor(R.color.material_grey_200));
			}

			String progress = "0%";
			// The stored value is read as text after the first colon, so "x:42%" shows "42%"; with
			// no colon the progress stays "0%". Keys are looked up in lower case.
			if (sp1 == null) sp1 = getSharedPreferences("positions10", Activity.MODE_PRIVATE);
			if (sp1.contains(filename.toLowerCase())) {
				String s = sp1.getString(filename.toLowerCase(), "");
				if (s.indexOf(":") != -1) progress = s.substring(s.indexOf(":") + 1);
			}
			
			String time = "0";
			String speed = "0";
			long d1 = 0, d2 = 0;
			BookDb.ReadStatistics r = BookDb.getSavedStatistics(filename, false);
			if (r != null && r.usedTime > 0 && r.readWords > 0) {
				try {
					time = "" + new DecimalFormat("0.0").format(r.usedTime / 60f / 60f / 1000f);
					// Integer division truncates to whole minutes before the float conversion, and
					// the floor of one minute keeps short sessions from dividing by zero or
					// inflating speed.
					float minutes = r.usedTime / 60 / 1000;
					if (minutes < 1) minutes = 1;
					speed = "" + new DecimalFormat("0").format(r.readWords / minutes);
				} catch (Exception e) {
					A.error(e);
				}
			}
			
			if (r!=null && r.dates.length()>0) {
				try {
					// Drops the trailing separator so the first and last day numbers can be split
					// on newlines, e.g. "18000\n18005\n" gives day 18000 and day 18005.
					String s = r.dates.substring(0, r.dates.length() - 1);
					d1 = s.indexOf("\n");
					d2 = s.lastIndexOf("\n");
					d1 = Long.valueOf(d1==-1 ? s : s.substring(0, (int) d1));
					// Since d1 has already been parsed as a day number here, it equals -1 only if
					// the stored day itself was -1, not when there is a single line.
					d2 = d1==-1 ? -1 : Long.valueOf(s.substring((int) d2 + 1));
					
					d1 = d1 * 24L * 60L * 60L * 1000L;
					if (d2!=-1) {
						d2 = d2 * 24L * 60L * 60L * 1000L;
						// A single recorded day yields equal first and last values, so the second
						// date and the dash between them are hidden.
						if (d2==d1) d2 = 0;
					}
				} catch (Exception e) {
					A.error(e);
				}
			}
			
			date1.setVisibility(d1==0 ? View.GONE: View.VISIBLE);
			date2.setVisibility(d2==0 ? View.GONE: View.VISIBLE);
			lay.findViewById(R.id.dateMiddle).setVisibility(d2==0 ? View.GONE: View.VISIBLE);
			
			lay.findViewById(R.id.dotUp).setVisibility(position==0 ? View.INVISIBLE: View.VISIBLE);
			
			date1.setText(d1 > 0 ? com.dalvorio.books.T.dateToStr(d1, A.getLocale()) : "");
			date2.setText(d2 > 0 ? com.dalvorio.books.T.dateToStr(d2, A.getLocale()) : "");
			
			speedTv.setText(time + " " + getString(R.string.hours) + ", " + speed + getSpeedTagShort());
			progressTv.setText(progress);
			return lay;
		}

	}


    
    // Annotation list (bookmarks, highlights and notes) of one book, with multi-select support
	public class StatisticsOneBookAnnotsAdapter extends MultiSelectAdapter {
    	public String filename;
    	int column=1;
    	
		@Override
		public int getSelectedCount() {	
			 int count=0;
			 for (int i=0; i<checked.length; i++)
			  	if (checked[i]) count++;
			 return count;
		}
		
		@Override
		public void selectAll() {		
			for (int i=0; i<checked.length; i++)
				checked[i]=true;
			// The action bar title shows the number of selected items.
			actionbar.setTitle(checked.length+"");
			super.notifyDataSetChanged();
			
		}
		@Override
		public void clearChecked() {	
			checked = new boolean[annots.size()];
			actionbar.setTitle("0");
			super.notifyDataSetChanged();
			
		}

		@Override
		public void inverseChecked(int i) {
		    if (i<checked.length) {
		    	checked[i]=!checked[i];
		    	setActionItemsVisible();
		    	actionbar.setTitle(getSelectedCount()+"");	
		    	// Clearing the last checked item leaves selection mode.
		    	if (getSelectedCount()==0) forceHideSelectState();
		    	super.notifyDataSetChanged();
		    }
		}
		
		@Override
		public void setChecked(int i) {
		    if (i<= checked.length-1) {
		    	checked[i]=true;
		    	setActionItemsVisible();
		    	actionbar.setTitle(getSelectedCount()+"");		    	
		    	super.notifyDataSetChanged();
		    }
		}
		
		/**
		 * Every refresh rebuilds annots from the file and the current search key. Any local
		 * removal made before this call is overwritten by the reloaded list.
		 */
		public void notifyDataSetChanged() {
			annots=createAnnotList(filename, annotKey);   
            if (!com.dalvorio.books.T.isNull(annotKey)) annotAll.setVisibility(View.VISIBLE);
            super.notifyDataSetChanged();
		}
		
		public StatisticsOneBookAnnotsAdapter(String selectedFile) {
			column=getListColumn();
			filename=selectedFile;
			annots=createAnnotList(filename, annotKey); 
            if (!com.dalvorio.books.T.isNull(annotKey)) annotAll.setVisibility(View.VISIBLE);
            
            checked = new boolean[annots.size()];
		}
		
		@Override
		public int getCount() {
			int c=annots.size();
			// Each list row holds "column" annotations. Example: 7 annotations in 3 columns give
			// 7/3=2 full rows plus 1 partial row, so 3 rows.
			int i=c/column;
			// A partial last row is counted only when column>1; with one column, c%1 is always 0
			// anyway.
			return i+ (column>1 && c%column>0?1:0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		View.OnLongClickListener onBookLongClick=new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				// annots may have been rebuilt since checked was sized, so checked is reallocated
				// to match before any selection is stored.
				if (checked.length!=annots.size()) 
					checked = new boolean[annots.size()];
				
			    int position = (Integer) v.getTag();
				boolean b=false;
				// A long click starts selection mode only when it is not already active. Returning
				// false otherwise leaves the long click unconsumed.
				if (!isMultiItemsSelected()) {
					show_select_state(true);
					setChecked(position);	
					b=true;
				}
				return b; //true consumes the long click
			}
		};
    	
		View.OnClickListener onBookClick=new View.OnClickListener() {
			public void onClick(View v) {
			    int position = (Integer) v.getTag();
			    // The position tag can be stale after deletions, so it is checked against the
			    // current list size.
			    if (position<annots.size()) {
					if (isSelectedState)
						inverseChecked(position);
					else {
						BookMarkAct.AnnotItem n=annots.get(position);  
		        		
			        	if (com.dalvorio.books.T.isFile(filename)) {
			        		// Edits made in this list are flagged for upload before the reader
			        		// opens.
			        		if (annotUpdated) A.hasNewNoteForUpload=true;
			        		Intent intent = new Intent(ActivityMain.this, ActivityTxt.class);
							intent.putExtra("bookFile", filename);
							intent.putExtra("position", n.position);
							intent.putExtra("chapter", n.chapter);
							intent.putExtra("splitIndex", n.splitIndex);
			        		startActivityForResult(intent, 0);
			        	} else com.dalvorio.books.T.showAlertText(ActivityMain.this, getString(R.string.error), "\""+filename+"\" "+getString(R.string.not_exists));
					}
			    }
			}
		};
		
		View.OnClickListener onOverflowClick=new View.OnClickListener() {
			public void onClick(View v) {
			    final int position = (Integer) v.getTag();
			    
			    final BookMarkAct.AnnotItem n=annots.get(position);
			    
 			    final String[] items;
 			    
 			    // Menu layouts by type: a note has share, edit, delete, delete all; a highlight
 			    // has share, delete, delete all; a bookmark has edit, delete, delete all. The last
 			    // slot is always "delete all", filled in at line 184.
 			    if (n.resId==R.drawable.bmnote) 
 	        		items=new String[] {getString(R.string.share), A.getStringArrayItem(R.array.catalog_popup_menu, 1), A.getStringArrayItem(R.array.one_file_bookmark, 1), null};
 			    else
 			    	if (n.resId==R.drawable.bmhighlight) 
 	 	        		items=new String[] {getString(R.string.share), A.getStringArrayItem(R.array.one_file_bookmark, 1), null};
 	 			    else
 			    		items=new String[] {A.getStringArrayItem(R.array.catalog_popup_menu, 1), A.getStringArrayItem(R.array.one_file_bookmark, 1), null};
 			    
		        items[items.length-1]=A.getStringArrayItem(R.array.one_file_bookmark, 2);
		        
		        new MyDialog(ActivityMain.this, v, items, new MyDialog.MenuItemClick() {         		
        			public void onClick(int which) {
        				boolean isHighlight = n.resId==R.drawable.bmhighlight;
        				// Index 0 means share only when the item carries a note or highlight; for
        				// a bookmark, index 0 is edit.
        				if (n.note!=null && which==0) {	//share highlight or note
        					//create text
        					String text="\""+n.note.original+"\"";	
        					if (!n.note.note.equals("")) 
        						text+=" ("+n.note.note+")";
        					
        					//share it
        					 Intent share = new Intent(Intent.ACTION_SEND);
 		                    share.setType("text/plain");
 		                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_page)+": "+getBookName(filename, BookDb.getBook(filename)));
 		                    share.putExtra(Intent.EXTRA_TEXT, text);

 		                    startActivity(Intent.createChooser(share, null));	 	                   	
        				} else if (n.note==null && which==0 || n.note!=null && !isHighlight && which==1) {	//edit bookmark name or note
		        			if (n.bookmarkItem!=null) {
		        				final A.Bookmarks bms=A.getBookmarksOfOneFile(filename);
		        				if (bms!=null) new PrefEditBookmark(ActivityMain.this, n.name, new PrefEditBookmark.OnAfterEdit(){
									@Override
									public void AfterEdit(String result, Integer editColor) {
		        						//change bookmark name and color
					        			A.Bookmark bookmark=bms.list.get(position);											
										n.name=bookmark.name=result;
					    				bms.list.get(position).color=editColor;		    				
					        			// Removing and then re-adding the record stores the
					        			// changed name and color.
					        			BookDb.removeBookmark(n.bookmarkItem);
					    		        BookDb.addBookmark(n.bookmarkItem);
					        		
					    		        refreshList(-1);
									}}, bms.list.get(position).color);
		        			} else if (n.resId==R.drawable.bmnote) {
			        			final EditText et = new EditText(ActivityMain.this);
			        			et.setText(n.note.note);			        			
			        			
			        			new MyDialog.Builder(ActivityMain.this)
			        			.setView(et)  
			        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        				public void onClick(DialogInterface dialog, int button) {
			        					n.note.note=et.getText().toString();
			        					// The note is removed and inserted again so that the
			        					// edited text is saved.
			        					BookDb.removeNote(n.note);
			        					BookDb.insertNote(n.note);
			        						
			        					refreshList(-1);
			        				}
			        			})
			        			.setNegativeButton(android.R.string.cancel, null)
			        			.show();
		        			}
        				} else if (which==items.length-1) {	//delete ALL bookmarks and notes of a file
        					final String sItem=A.getStringArrayItem(R.array.one_file_bookmark, 2);
        					new MyDialog.Builder(ActivityMain.this)
        			 	    .setTitle(R.string.confirmation)
        			 	    .setMessage(sItem+"?")     		 				
        			 	    .setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
        			 			public void onClick(DialogInterface dialog, int whichButton) {
        			 				A.Bookmarks bm=null;
        			 				// Bookmarks and notes are deleted through different stores.
        			 				// The bookmark list is fetched once and then reused for every
        			 				// bookmark entry.
        			 				for (BookMarkAct.AnnotItem n : annots) {
					        			if (n.bookmarkItem!=null) {
					        				// bm stays null if the file has no bookmark list, and
					        				// then bookmark entries are skipped.
					        				if (bm==null) bm=A.getBookmarksOfOneFile(filename);
					        				  
					        				if (bm!=null) bm.remove(n.bookmarkItem);
					        			} else BookDb.removeNote(n.note);
					        		}
					        		
					        		refreshList(-1);  
        			 			} 
        			 		})
        			 	    .setNegativeButton(android.R.string.no, null).show();
        				} else if (n.note==null && which==1 || n.note!=null && isHighlight && which==1 || which==2) { //delete bookmark or note
        					if (n.bookmarkItem!=null) {
        						A.Bookmarks bm=A.getBookmarksOfOneFile(filename);
				        		if (bm!=null) bm.remove(n.bookmarkItem);			 	    			
        					} else BookDb.removeNote(n.note);
        					
		        			refreshList(position);
        				}
        			}
        		}).showOverflow(v);
			}
		};
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	LinearLayout lay;
	    	View[] items=new View[column];
	    	if (convertView==null) {
	    		lay=new LinearLayout(ActivityMain.this);
	    		for (int i=0; i<items.length; i++) {
		    		items[i]=LayoutInflater.from(ActivityMain.this).inflate(R.layout.annotation_item, null);
		    		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    		lp.weight=5;
		    		lay.addView(items[i], lp);
		    	}
	    	} else {
	    		lay=(LinearLayout)convertView;
	    		// A recycled row may have a different child count from the current column value;
	    		// only the first "column" children are reused.
	    		for (int i=0; i<lay.getChildCount(); i++) {
	    			if (i<items.length) items[i]=lay.getChildAt(i);
	    		}
	    	}
    		
    		for (int i=0; i<items.length; i++) {
    			// Rows are filled left to right, so row 2 of a 3-column list shows annotations 6,
    			// 7 and 8. Cells past the end of the list stay INVISIBLE rather than GONE, so the
    			// row keeps its width split.
    			int index=column*position+i;
				if (index>=annots.size()) {
					items[i].setVisibility(View.INVISIBLE);
				} else {		
					items[i].setVisibility(View.VISIBLE);
		    		BookmarkItem tv=(BookmarkItem)items[i].findViewById(R.id.TextView01);
					ImageView iv = (ImageView)items[i].findViewById(R.id.ImageView01);
					TextView noteTv = (TextView)items[i].findViewById(R.id.noteTv);
					TextView timeTv = (TextView)items[i].findViewById(R.id.timeTv);
					if (A.mainNightTheme) {
						((CardView)items[i].findViewById(R.id.cardView)).setCardBackgroundColor(getResources().getColor(R.color.material_grey_700));
						tv.setTextColor(getResources().getColor(R.color.material_grey_200));
						noteTv.setTextColor(getResources().getColor(R.color.material_grey_300));
						timeTv.setTextColor(getResources().getColor(R.color.material_grey_400));
					}
					if (A.isTablet) {
						tv.setTextSize(15.0f);
						noteTv.setTextSize(15.0f);
						timeTv.setTextSize(13);
					}
					
					BookMarkAct.AnnotItem n=annots.get(index);  
	        		if (n.note!=null && n.note.note.length()>0) {
	        			noteTv.setVisibility(View.VISIBLE);
	        			
	        			noteTv.setText(annotKey==null?n.note.note:Html.fromHtml(boldKey(n.note.note, annotKey)));
	        		} else noteTv.setVisibility(View.GONE);
					int resId = n.resId;	
					if (resId==R.drawable.bmtag) {
						Drawable d=getResources().getDrawable(R.drawable.bookmark_tag);
						// A nonzero bookmark color tints the tag icon. mutate() keeps the tint
						// from being shared with other drawables loaded from the same resource.
						if (n.bookmarkItem.color!=0)
							d.mutate().setColorFilter(new LightingColorFilter(0x00000000, n.bookmarkItem.color));
						else
							d.mutate().setColorFilter(null);
						iv.setImageDrawable(d);
					} else iv.setImageResource(resId);
					
					Object text=n.bookmarkItem==null?BookMarkAct.createSp(n.note, n.number, annotKey):
							(annotKey==null?n.name:Html.fromHtml(boldKey(n.name, annotKey)));						
						
					tv.setText((CharSequence)text);
					
					tv.squiggly=n.note==null?false:n.note.squiggly;
					// Squiggly underline range: it starts after the first ". " separator in the
					// displayed text. Example: "3. abc" gives a start of 3, and the end is start
					// plus the trimmed original length, with newlines counted as spaces.
					tv.s_start=!tv.squiggly?0:((CharSequence)text).toString().indexOf(". ")+2;
					tv.s_end=!tv.squiggly?0:tv.s_start+n.note.original.replace("\n", " ").trim().length();

					timeTv.setText(com.dalvorio.books.T.dateToStr(n.time, A.getLocale())+" "+com.dalvorio.books.T.time(false, A.use12Hour, A.getLocale(), n.time));
					
					// checked can be shorter than annots after a reload, so the index is
					// bounds-checked before reading.
					if (index<checked.length&&checked[index]) 
						items[i].setBackgroundResource(R.drawable.list_selector_background_transition_holo_dark);
					else 
						items[i].setBackgroundResource(R.drawable.my_list_selector);
					items[i].setTag(index);
					items[i].setOnClickListener(onBookClick);
				    items[i].setOnLongClickListener(onBookLongClick);	    
				    
				    View menuB=items[i].findViewById(R.id.overflow1);
				    menuB.setTag(index);
				    menuB.setOnClickListener(onOverflowClick);
				}
    		}
    		
			return lay;
		}
		
		void refreshList(int deleteId) {
			// -1 means nothing is removed locally; any other value is an index into annots.
			if (deleteId!=-1) annots.remove(deleteId);
			notifyDataSetChanged();
			forceHideSelectState();
			// The upload flag is set only when the edited book is the last opened file.
			// annotUpdated lets a later open of the book set the flag too (see onBookClick).
			if (filename.equals(A.lastFile)) A.hasNewNoteForUpload=true;
			annotUpdated=true;
        }
		
    	void deleteSelectedAnnots() {
    		// The loop walks backwards so that annots.remove(i) does not shift the indexes of
    		// entries that have not been visited yet.
    		for (int i = checked.length-1; i >= 0; i--) {
    			if (checked[i]) {    				
    				BookMarkAct.AnnotItem n=annots.get(i);  
    				if (n.bookmarkItem!=null) {
    					A.Bookmarks bm=A.getBookmarksOfOneFile(filename);
	        			if (bm!=null) bm.remove(n.bookmarkItem);			 	    			
    				} else BookDb.removeNote(n.note);
    				
    				annots.remove(i); 				
    			} 			
    		}
    		
    		notifyDataSetChanged();
    		show_select_state(false);
			if (filename.equals(A.lastFile)) A.hasNewNoteForUpload=true;
			annotUpdated=true;
    	}
    	
    }


	// show quick-notes list.
	public class StatisticsAllAnnotsAdapter extends BaseAdapter {
		int column=2;

		// buttons in the statistics all annots layout
		View.OnClickListener onBookClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
				// The tag is the index into annotBooks set in getView; the size check skips a
				// click on a view whose index is past the end of a list that has since shrunk.
				int i = (Integer)view.getTag();
				if (i < annotBooks.size())
					showOneBookAnnots(annotBooks.get(i));
			}
		};
		View.OnClickListener onOverflowClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {			
				final int position = (Integer)view.getTag();

				String[] items = new String[] {
					A.getStringArrayItem(R.array.one_file_bookmark, 0), //open 
					A.getStringArrayItem(R.array.one_file_bookmark, 1), //delete   
				};			
				final MyDialog md = new MyDialog(ActivityMain.this, view, items, new MyDialog.MenuItemClick() {
					@Override
					public void onClick(int i) {
						// The position is read when the menu item is picked, so it must still
						// match annotBooks; the list is only changed after the delete is
						// confirmed.
						final String filename = annotBooks.get(position);
						if (i == 0) {//open
							openFile(filename);
						} else { //delete
							new MyDialog.Builder(ActivityMain.this)						
							.setTitle(R.string.confirmation)
							.setMessage(A.getStringArrayItem(R.array.one_file_bookmark, 2) + "?(\n" + getString(R.string.filename) + ": " + filename + ")")
							.setPositiveButton(android.R.string.yes, 
									new DialogInterface.OnClickListener() {
									@Override
						         	public void onClick(DialogInterface dialog, int whichButton) {
						         		BookDb.clearBookmarks(filename);
						         		BookDb.deleteNotes(filename, false, false);
						        		// Deleting notes of the book open last flags them so the
						        		// change is uploaded.
						        		if (filename.equals(A.lastFile))
						            		A.hasNewNoteForUpload = true;
						        		
						         		// Removing by index shifts the later books down, and
						         		// refreshAnnotList then redraws so every tag holds a fresh
						         		// index again.
						         		annotBooks.remove(position);
						         		refreshAnnotList();
						         	}
						     }).setNegativeButton(android.R.string.no, null).show();										
						}
					}
				});
				md.showOverflow(view);
			}
		};

        @Override
        public void notifyDataSetChanged() {
            // Reloads the book list from the current filter and search key before the base class
            // redraws, so getCount and getView see the new data.
            annotBooks = getAnnotBooksList(annotFilter, annotKey);
            showTotalAnnotsCount(annotKey);
            super.notifyDataSetChanged();
        }

        public StatisticsAllAnnotsAdapter () {
			column = getListColumn();
		}
		
		@Override
		public int getCount() {
			int c = annotBooks.size();
			// Rounds up so a partly filled last row still gets a list row: 7 books with 2 columns
			// give 3 rows. With one column the remainder is always 0, so the count equals the
			// number of books.
			return (c / column) + (column > 1 && c % column > 0 ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
            View[] items = new View[column];
            LinearLayout lay;
			if (convertView == null) {
				lay = new LinearLayout(ActivityMain.this);
		        for (int i=0; i<items.length; i++) {
		        	items[i] = LayoutInflater.from(ActivityMain.this).inflate(R.layout.statistics_annot_item, null);
		        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		        	lp.weight=5;
					lay.addView(items[i], lp);
		        }
			} else {
				lay = (LinearLayout) convertView;
				// A recycled row keeps its children, and only the first column of them are reused;
				// the list is rebuilt only when a new adapter is made with a new column count.
				for (int i=0; i<lay.getChildCount(); i++) {
					if (i < items.length)
						items[i] = lay.getChildAt(i);
				}	
			}
			
			for (int k=0; k<items.length; k++) {
	            // Each list row holds column books, so row 2 with 3 columns shows books 6, 7 and
	            // 8; slots past the end of annotBooks are hidden but keep their space in the row.
	            int index = column * position + k;
	            if (index >= annotBooks.size()) {
	            	// INVISIBLE rather than GONE keeps the weighted width of the empty slot, so
	            	// the last row's cells line up with the rows above.
	            	items[k].setVisibility(View.INVISIBLE);
	            } else {
	    			items[k].setVisibility(View.VISIBLE);
	                TextView bookName = (TextView)items[k].findViewById(R.id.myBookName);
	                TextView countTv = (TextView)items[k].findViewById(R.id.countTv);
	                TextView filenameTv = (TextView)items[k].findViewById(R.id.fileTv);
	                ImageView cover = (ImageView) items[k].findViewById(R.id.myBookImage);
	                
	                // background color
	                if (A.mainNightTheme) {
	                    CardView cardView = (CardView) items[k].findViewById(R.id.cardView);
	                    cardView.setCardBackgroundColor(ActivityMain.this.getResources().getColor(R.color.material_grey_700));
	                    int color = ActivityMain.this.getResources().getColor(R.color.material_grey_200);
						bookName.setTextColor(color);
	                    color = ActivityMain.this.getResources().getColor(R.color.material_grey_300);
						countTv.setTextColor(color);
	                    color = ActivityMain.this.getResources().getColor(R.color.material_grey_400);
	                    filenameTv.setTextColor(color);
	                }
	                
	                String filename = annotBooks.get(index);
					int length = getAnnotCount(filename);
	                countTv.setText("" + length);
	                
					BookDb.BookInfo bi = BookDb.getBook(filename);
					String name = getBookName(filename, bi);
	                bookNameCache.put(filename, name);
		            bookName.setText(name);
		            filenameTv.setText(filename);

		            drawBookView(cover, filename, bi, true, false, null);
		            
		            items[k].setBackgroundResource(R.drawable.my_list_selector);
		            items[k].setTag(index);
					items[k].setOnClickListener(onBookClick);
					View menuB = items[k].findViewById(R.id.overflow1);
					menuB.setTag(index);
					menuB.setOnClickListener(onOverflowClick);
	            }
			}
			return lay;
		}
		
		private int getAnnotCount(String filename) {
			Cursor c;
			if (annotKey == null) {
				String con = null;
				if (annotFilter == 0) {
									
				} else if (annotFilter == 1) {
					con = "bookmark!=''";
				} else if (annotFilter == 2) {
					con = "note!=''";
				} else {
					con = "note=='' and bookmark==''";
				}
				// With no search key, filter 0 counts every note row of the file, 1 only
				// bookmarks, 2 only rows with a note, and any other value rows with neither.
				c = BookDb.getDb().query("notes", new String[] { "_id" }, "filename=?" + (con == null? "" : " and " + con), new String[] { filename }, null, null, null);								
			} else {
				String con;
				if (annotFilter == 0) {
					con = "(bookmark like ? or note like ? or original like ?)";
				} else if (annotFilter == 1) {
					con = "(bookmark like ?)";
				} else if (annotFilter == 2) {
					con = "(note!='' and (note like ? or original like ?))";
				} else {
					// The filter for neither a bookmark nor a note only searches the original
					// text.
					con = "note=='' and original like ?"; 
				}
				// The argument count must match the placeholders in con: filter 0 has three like
				// terms, 2 has two, and 1 and the others have one, each after the filename.
				String[] ss = annotFilter == 0? new String[] {filename, "%" + annotKey + "%", "%" + annotKey + "%", "%" + annotKey + "%"} : annotFilter == 1? new String[] {filename, "%" + annotKey + "%"} : annotFilter == 2? new String[] {filename, "%" + annotKey + "%", "%" + annotKey + "%"} : new String[] {filename, "%" + annotKey + "%"};
				c = BookDb.getDb().query("notes", new String[] { "_id" }, "filename=? and "+con, ss, null, null, null);								
			}
			int count = c.getCount();
			c.close();
			return count;
		}
	}
	
	
	// show multi-page statistics
		public class StaisticsPagerAdapter extends PagerAdapter {
			SparseArray<View> views = new SparseArray<View>();
			
			@Override
			public int getCount() {
				// Always three pages: annotations, statistics and search.
				return 3;
			}
	
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
			}

	        @Override
	        public void notifyDataSetChanged() {
	            // The statistics list is refreshed as well only when a statistics action is
	            // pending and the list exists.
	            if (A.hasStatisticsAction && statisticsLv != null)
	                myNotifyDataSetChanged(statisticsLv);
	            super.notifyDataSetChanged();
	        }

	        @Override
	        public Object instantiateItem(ViewGroup container, int position) {
				// Each page is inflated once and cached, and later calls only refresh its content.
				View v = views.get(position);
				if (v == null) {
		            LayoutInflater inflater = (LayoutInflater) container
		                    .getContext()
		                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            
		            if (position == 0) 
		            	v = inflater.inflate(R.layout.statistics_annot, container, false);
		            else if (position == 1) 
			            v = inflater.inflate(R.layout.statistics, container, false);
		            else
		            	v = inflater.inflate(R.layout.statistics_search, container, false);

		            ((ViewPager)container).addView(v, 0);
		            views.put(position, v);
				} else {
					// cached page: ask for a new layout pass
					v.requestLayout();
				}
				updateStatisticsInfo(position, v);
				return v;
			}
	
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// A page's key object is its own view, as returned by instantiateItem.
				return arg0.equals(arg1);
			}
		}


		 	
 	public class RecentListAdapter extends MultiSelectAdapter {
 		public ArrayList<String> list, listWithAd;
 		
 		public RecentListAdapter() {
 			super();
 			
			recentColumn = getListColumn();
 			createList();
 		}
 		
 		public boolean createList() {
 			ArrayList<String> old = list;
 			// With a search key, a history entry is kept if the key appears in its path, or, when
 			// book info exists, in its title, author or description; matching ignores case.
 			if (recent_searcy_key != null) {
	 			list = new ArrayList<String>();
	 			ArrayList<String> tmp = A.getHistory();
	 			String q = recent_searcy_key.toLowerCase();
	 			
	            for (String s: tmp) {
	            	BookDb.BookInfo bi = BookDb.getBookFromAll(s);
	            	boolean add = s.toLowerCase().indexOf(q) != -1;
	            	if (!add && bi != null) {
	            		add = bi.book.toLowerCase().indexOf(q) != -1 || 
	            						bi.author.toLowerCase().indexOf(q) != -1 || 
	            						bi.description.toLowerCase().indexOf(q) != -1;            			
	            	}
					if (add) list.add(s);	            				
				}
 			} else {
				// A copy is taken so filtering or inserting the remote slot never alters the
				// shared history list.
				list = (ArrayList<String>) A.getHistory().clone();
 			}
			
			if (A.remoteRecentItem != null) {
				listWithAd = (ArrayList<String>) list.clone();
				// An empty string at index 0 stands in for the remote recent cloud item; click,
				// long click and fillItemData all treat position 0 specially while
				// remoteRecentItem is set.
				listWithAd.add(0, "");
			} else listWithAd = null;
			
			// The list is compared element by element so the selection is reset only when the
			// visible history actually changes; an unchanged list keeps the user's checks across a
			// rebuild.
			boolean changed = old == null || (old.size() != list.size());
			if (!changed) {
				for (int i=0; i<list.size(); i++)
		        	if (!old.get(i).equals(list.get(i))) {
		        		changed = true;
		        		break;
		        	}					
			}			
			// The array is sized from getList(), so it includes the leading empty slot when a
			// remote item is present and indexes line up with row positions.
			if (changed) checked = new boolean[getList().size()];
	        return changed;
 		}
 	 	
		public ArrayList<String> getSelectedFiles() {
			// The history can change after the last createList, so the array is resized (dropping
			// checks) before indexing to avoid going past its end.
			if (checked.length != getList().size()) checked = new boolean[getList().size()];
			
			ArrayList<String> items = new ArrayList<String>();
			for (int i=0; i<getList().size(); i++) {
				if (checked[i]) items.add(getList().get(i));
			}
			
			return items;
		}		
		
		@Override
		public int getSelectedCount() {
			int count = 0;
			for (int i=0; i<checked.length; i++)
				if (checked[i]) count ++;
			return count;
		}
		
		@Override
		public void selectAll() {
			for (int i=0; i<checked.length; i++)
				checked[i] = true;
			actionbar.setTitle("" + checked.length);
			myNotifyDataSetChanged(recentLv);
		}

		@Override
		public void clearChecked() {
			checked = new boolean[getList().size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(recentLv);
		}

		@Override
		public void inverseChecked(int i) {
			if (i < checked.length) {
				checked[i] = !checked[i];				
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				// Clearing the last check leaves selection mode.
				if (getSelectedCount() == 0) forceHideSelectState();
				myNotifyDataSetChanged(recentLv);
			}
		}

		@Override
		public void setChecked(int i) {
			// Indices outside the array are ignored, so a stale position from a recycled view does
			// nothing.
			if (i <= checked.length-1) {
				checked[i] = true;
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				myNotifyDataSetChanged(recentLv);
			}
		}
		
		View.OnClickListener onOverflowClick = new View.OnClickListener() {			
			@Override
			public void onClick(final View v) {
				String[] items = new String[5];
				// The pro version adds one item at index 3; the last two slots are always cover
				// download and history removal.
				if (A.isProVersion) items = new String[6];

				items[0] = A.getStringArrayItem(R.array.shelf_popup, 1);
				items[1] = getString(R.string.import_ebooks) + " (" + getString(R.string.add_to_favorites) + ")";
				items[2] = getString(R.string.share) + " (" + getString(R.string.send_file) + ")";
				if (A.isProVersion) items[3] = getString(R.string.add_to_desktop);
				items[items.length-2] = PrefDownloadCover.getDownloadCoverTitle();
				items[items.length-1] = A.getStringArrayItem(R.array.shelf_read_history, 0);

				MyDialog dialog = new MyDialog(ActivityMain.this, v, items, new MyDialog.MenuItemClick() {									
					@Override
					public void onClick(int which) {
						// Menu indices shift by one in the pro version because of the extra
						// desktop item, so the last two actions are located from the item count.
						int i1 = A.isProVersion ? 6 : 5;
						String filename = (String)v.getTag();						
						ArrayList<String> selectedList = new ArrayList<String>();
						selectedList.add(filename);
						
						if (which == 0) importSingleBook(filename, false);
						if (which == 1) addFilesToFavorite(selectedList);  
						if (which == 2) A.sendFile(ActivityMain.this, BaseCompressor.getZRCacheFile(filename));
						if (A.isProVersion && which == 3) do_add_desktop(ActivityMain.this, filename, com.dalvorio.books.T.getFilename(filename));							
						if (which == (i1-2)) download_cover(filename, null);
						if (which == (i1-1)) removeBooksFromHistory(selectedList);
						
					}
				});
				dialog.showOverflow(v);
				
			}
		};
 		
		View.OnClickListener onBookClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();	
				if (isSelectedState) {
					inverseChecked(position);
				} else {
					if (A.remoteRecentItem != null && position == 0) {
						openRemoteRecentCloudItem();
						return;
					}
					
					openFile(getList().get(position));
				}				
			}			
		};
		
		View.OnLongClickListener onBookLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = (Integer) v.getTag();	
				// A long click is ignored while several items are selected, so it never collapses
				// a multi-selection.
				if (isMultiItemsSelected()) {
					return false;
				} else {
					show_select_state(true);
					((RecentListAdapter) getAdapter(recentLv)).setChecked(position);
					return true;
				}
			}
		};
		
 		public ArrayList<String> getList() {
 			return listWithAd != null ? listWithAd : list;
 		}
 		
		@Override
		public int getCount() {			
			int c = getList().size();
			// Rows are items divided by columns, rounded up when more than one column is used; for
			// example 7 items in 3 columns gives 3 rows.
			int rows = c / recentColumn;
			if (recentColumn > 1 && c % recentColumn > 0) rows++;
			return rows;
		}

		@Override
		public Object getItem(int position) {			
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}
		
		SharedPreferences sp1;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lay;
			// One ListView row holds recentColumn book views side by side; item index is row *
			// recentColumn + column.
			View[] items = new View[recentColumn];
			
            if (convertView == null) {
            	int xml = R.layout.recent_list_big;
            	if (recentColumn > 1) {
            		lay = new LinearLayout(ActivityMain.this);
            		for (int i=0; i<items.length; i++) {
            			items[i] = LayoutInflater.from(ActivityMain.this).inflate(xml, null);
            			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            			lp.weight = 5;
            			lay.addView(items[i], lp);
            		}
            	} else {
	            	lay = (LinearLayout)LayoutInflater.from(ActivityMain.this).inflate(xml, null);
	            	items[0] = lay;
            	}
            } else {	            	
            	lay = (LinearLayout) convertView;
            	items[0] = lay;
            	if (recentColumn > 1) {
            		// A recycled row may have more children than the current column count, so only
            		// the first recentColumn children are reused.
            		for (int i=0; i<lay.getChildCount(); i++)
            			if (i < items.length) items[i] = lay.getChildAt(i);
            	}
            }
            
            // fill data
            for (int i=0; i<items.length; i++) {
            	int index = position * recentColumn + i;
            	fillItemData(index, items[i]);
            }
            
			return lay;
		}
		
		private void fillItemData(int position, View lay) {
			if (lay == null) return;
			
			lay.setFocusable(true);            	
			// Cells past the end of the list in the last row are made invisible rather than gone,
			// so the remaining cells keep their width.
			boolean vis = position < getList().size();
			lay.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);			
			if (!vis) return;
			
        	final String filename = getList().get(position);        
        	TextView bookName = (TextView) lay.findViewById(R.id.myBookName);
        	bookName.getPaint().setFakeBoldText(A.shelfBoldFont);
			TextView bookAuthor = (TextView) lay.findViewById(R.id.myBookAuthor);
			TextView description = (TextView) lay.findViewById(R.id.description);
			TextView progressTv = (TextView) lay.findViewById(R.id.progresTv);
			ProgressLineView progressLine = (ProgressLineView) lay.findViewById(R.id.progressLine);
			ImageView cover = (ImageView) lay.findViewById(R.id.myBookImage);	
			ImageView tagImage = (ImageView) lay.findViewById(R.id.tagImage);
			if (Build.VERSION.SDK_INT < 11) bookName.setEllipsize(null);
			
        	if (A.mainNightTheme) {
        		View cv = lay.findViewById(R.id.cardView);
        		((CardView) cv).setCardBackgroundColor(getBookCardColor());
        		bookName.setTextColor(getBookTitleColor());
        		int subColor = A.getAlphaColor(getBookTitleColor(), -100);
        		bookAuthor.setTextColor(subColor);
        		progressTv.setTextColor(subColor);
        		description.setTextColor(subColor);
        	}	
        	
        	int fontSize = A.shelfFontSize, offset = 0;
        	if (A.isLargeTablet) offset = 0;
        	else if (A.isSmalltablet) offset = -1;
        	else if (A.isLandscape()) offset = 2;
        	bookName.setTextSize(fontSize - offset);
        	int size2 = fontSize > 15 ? A.shelfFontSize - 4 : 12;
        	bookAuthor.setTextSize(size2 - offset);
			description.setTextSize(size2 - offset);
			if (!A.isTablet && !A.isLargePhone)
				description.setMaxLines(A.isSmallPhone ? 2 : 3);

			
			int scWidth = 0;
        	if (A.isTablet) 
        		scWidth = listStyleBookHeight(A.recentCoverSize) * 96 / 100;
        	else {
            	// On phones the cover height starts at 45% of the list width, scales with the
            	// chosen cover size against the default, and shrinks to 55% when several columns
            	// share a row.
            	scWidth = recentLv.getWidth() * 45 / 100;
            	scWidth = scWidth * A.recentCoverSize / A.defShelfCoverSize();
            	if (recentColumn > 1) scWidth = scWidth * 55 / 100;            	
        	}
        	
			int defWidth = cover.getWidth();
			// A zero width means the cover has not been laid out yet; the cover size is set once
			// here and message 903 is posted for further layout handling.
			if (defWidth == 0) {
				lay.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				// Covers use a 7:10 width to height ratio; a 200 px height gives a 140 px wide
				// cover.
				LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(scWidth * 70 / 100, scWidth);
            	clp.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
            	if (A.isSmalltablet) clp.rightMargin = A.d(2);
            	cover.setLayoutParams(clp);
            	if (recentColumn > 1) {
            		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            		lp.weight = 5;
                	lay.setLayoutParams(lp);
            	} else {
            		lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            	}
            	handler.sendMessage(handler.obtainMessage(903, lay));
			} 

			// The position is checked against the array length because the list can grow before
			// checked is rebuilt.
			lay.setBackgroundResource(position < checked.length && checked[position] ? R.drawable.list_selector_background_transition_holo_dark : R.drawable.my_list_selector);			

			String bookFullName = "";
        	int readingProgress = 0;
        	tagImage.setVisibility(View.GONE);
			if (A.remoteRecentItem != null && position == 0) {
				tagImage.setVisibility(View.VISIBLE);
				tagImage.setImageResource(A.syncType == 2 ? R.drawable.dropbox : R.drawable.gdrive);
				cover.setImageResource(R.drawable.cloud_cover);
				bookName.setText(A.remoteRecentItem.bookName);
				bookAuthor.setText(getAuthor(null, A.remoteRecentItem.filenameInUploadedDevice));
				readingProgress = (int) A.remoteRecentItem.readingProgress;
				description.setText((A.syncType == 2 ? A.DROPBOX_TAG : A.GDRIVE_TAG) + A.remoteRecentItem.cloudFile);
				
			} else {

	        	bookFullName = filename;
	        	
				BookDb.BookInfo bi = BookDb.getBookFromAll(bookFullName);
					bookName.setText(getBookName2(bookFullName, bi));
					drawBookView(cover, filename, bi, true, getList().size() < 6, null);
	
				if (sp1 == null)
					sp1 = getSharedPreferences("positions10", MODE_PRIVATE);
				// read the saved reading progress
				if (sp1.contains(bookFullName.toLowerCase())) {
					String s = sp1.getString(bookFullName.toLowerCase(), "");
					if (s.indexOf(":") != -1) {
						s = s.substring(s.indexOf(":") + 1);
						readingProgress = com.dalvorio.books.T.string2Int(s);
					}
				}
	
				String time = "0", speed = "0";
				BookDb.ReadStatistics r = BookDb.getSavedStatistics(bookFullName);
				if (r.usedTime > 0 && r.readWords > 0) {
					try {
						time = "" + new DecimalFormat("0.0").format(r.usedTime / 60f / 60 / 1000);
						// Integer division drops partial minutes, and the minimum of one minute
						// keeps the words per minute from dividing by zero.
						float min = r.usedTime / 60 / 1000;
						if (min < 1) min = 1;
						speed = "" + new DecimalFormat("0").format(r.readWords / min);
					} catch (Exception e) {
						A.error(e);
					}
				}

				String author = getAuthor(bi, bookFullName);
				bookAuthor.setText(author);
				String s = time + " " + getString(R.string.hours) + ", " + speed + getSpeedTagShort();

				String date = getReadDate(bookFullName, r);
				if (date != null) s = s + "\n" + date;
				
				if (bi != null && !com.dalvorio.books.T.isNull(bi.description))
						s += "\n#" + trimDescription(bi.description);
				description.setText(s);
			}
			// A negative progress is shown as 0% and clamped before drawing the progress line.
			progressTv.setText(readingProgress < 0 ? "0%" : readingProgress + "%");
			if (readingProgress < 0) readingProgress = 0;
			progressLine.progress = readingProgress;
			progressLine.postInvalidate();
			
			final View overflow = lay.findViewById(R.id.overflow1);
			overflow.setTag(filename);											
			
			overflow.setOnClickListener (onOverflowClick); 
			lay.setTag(position);	        	
			lay.setOnClickListener(onBookClick);
			lay.setOnLongClickListener(onBookLongClick);
		}

		private String getAuthor(BookDb.BookInfo bi, String name) {
			return  (bi != null && !com.dalvorio.books.T.isNull(bi.author)) ? bi.author : 
				"(" + com.dalvorio.books.T.getFileExt(name).replace(".", "").toUpperCase() + ")";
		}        
  	 		
  	}
 	
 	public class ShelfBookListAdapter extends ShelfBookAdapter {
 		public boolean columnInited = false;
 		boolean isGrid = A.shelfStyle == 1;	
 		int gridPreWidth, gridWidth;
 		SharedPreferences progressSp;

		public ShelfBookListAdapter() {
 			initColumnCount();
 			checked = new boolean[listShelfBooks.size()];
		}
		
		public void initColumnCount() {
			if (isGrid) {
				// The grid column count is the view width over a preferred cell width, rounded,
				// with at least two columns; for example 720 px over a 165 px cell gives 4
				// columns.
				int size = A.d(A.shelfCoverSize);
				int width = 110;
				if (A.isTablet) width = 136;
				if (A.isLargeTablet) width = 138;
				gridPreWidth = width * size / 100;
				float col = (float)getWidth() / gridPreWidth;			
				shelfColumn = Math.round(col);
				if (shelfColumn < 2) shelfColumn = 2;
				// The woody style reserves 20 dp of horizontal space before splitting the width
				// among columns.
				gridWidth = (getWidth() - (A.woody ? A.d(20):0))/ shelfColumn;
			} else {
				shelfColumn = getListColumn();
			}
			columnInited = true;
		}
	
		@Override
		public ArrayList<BookDb.BookInfo> getSelectedBooks() {		
			ArrayList<BookDb.BookInfo> list = new ArrayList<BookDb.BookInfo>();
			for (int i=0; i<listShelfBooks.size(); i++) {
				if (checked[i]) list.add(listShelfBooks.get(i));
			}
			return list;
		}		
		
		@Override
		public int getSelectedCount() {
			int count = 0;
			for (int i=0; i<checked.length; i++)
				if (checked[i]) count ++;
			return count;
		}
		
		@Override
		public int getFirstSelected() {
			for (int i=0; i<checked.length; i++)
				if (checked[i]) return i;
			return -1;
		}
		
		@Override
		public void selectAll() {
			for (int i=0; i<checked.length; i++)
				checked[i] = true;
			actionbar.setTitle("" + checked.length);
			myNotifyDataSetChanged(getShellBooksAdapter());
		}

		@Override
		public void clearChecked() {
			checked = new boolean[listShelfBooks.size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(getShellBooksAdapter());
		}

		@Override
		public void inverseChecked(int i) {
			if (i < checked.length) {
				checked[i] = !checked[i];				
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				if (getSelectedCount() == 0) forceHideSelectState();
				myNotifyDataSetChanged(getShellBooksAdapter());
			}
		}

		@Override
		public void setChecked(int i) {
			if (i <= checked.length-1) {
				checked[i] = true;
				setActionItemsVisible();
				actionbar.setTitle("" + getSelectedCount());
				myNotifyDataSetChanged(getShellBooksAdapter());
			}
		}
		
		View.OnClickListener onBookClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();	
				// Grid cells past the last book are ignored, so clicks on empty trailing cells do
				// nothing.
				if (position < listShelfBooks.size()) {
					dragView = null;
					if (isSelectedState) {					
						inverseChecked(position);
					} else {
						openFile(listShelfBooks.get(position).filename);
					}
				}
			}			
		};
		
		View.OnLongClickListener onBookLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = (Integer) v.getTag();	
				if (position < listShelfBooks.size()) {
					if (isSelectedState) {	
						// Dragging starts only when the long-pressed book is the single selected
						// one; otherwise the long click is not consumed.
						if (getSelectedCount() == 1 && getFirstSelected() == position)
							initDragView(v);
						return false;
					}
					else {
						show_select_state(true);
						getShellBooksAdapter().setChecked(position);
						// Entering selection by long click selects that book and starts a drag in
						// one gesture.
						initDragView(v);
					}
					return true;
				}
				return true;
			}
		};
 	
 	

        @Override
        public int getCount() {
            int c = listShelfBooks.size();
            // Rows, not books: with several columns a partly filled last row still counts.
            // Example: 7 books in 3 columns gives 7/3 + 1 = 3 rows; in one column the count stays
            // 7.
            c = c / shelfColumn + (shelfColumn>1&&c%shelfColumn>0?1:0);
            // The wood-shelf style pads the count with empty rows so the shelf background fills
            // the screen even when few books exist. Example: screen height 1000 px, row height 200
            // px gives 1000/200 + 1 = 6 rows at least.
            if (A.woody) {
                int h = isGrid?(A.d(20)+(gridWidth*90/70)):(A.d(20)+listStyleBookHeight(A.shelfCoverSize));
                int h1 = A.getScreenHeight()-A.d(45);
                int c1 = (h1/h)+1;
                if (c<c1) c = c1;
            }
            return c;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout lay = null;
            // One slot per column; a single-column row keeps the inflated item itself in slot 0.
            View[] items = new View[shelfColumn];
            if (convertView == null) {
                int res = isGrid?R.layout.shelf_grid_item:R.layout.shelf_list_item;

                if (shelfColumn>1) {
                    lay = new LinearLayout(ActivityMain.this);
                    if (isGrid) {
                        lay.setPadding(A.d(4), 0, A.d(4), 0);
                    }
                    for (int i=0; i<items.length; i++) {
                        items[i] = LayoutInflater.from(ActivityMain.this).inflate(res, null);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 5;
                        lay.addView(items[i], lp);
                    }
                }
                else {
                    lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(
                            res, null);
                    items[0] = lay;
                }
            } else {
                lay = (LinearLayout) convertView;
                // A recycled multi-column row is a plain container whose children are the item
                // views, so slot 0 is overwritten below; in one column the row is the item.
                items[0] = lay;
                if (shelfColumn>1) {
                    for (int i=0; i<lay.getChildCount(); i++)
                        if (i<items.length) {
                            items[i] = lay.getChildAt(i);
                        }
                }
            }

            // Flattens each card: no margins, padding, elevation or corner radius, so night-theme
            // grids and the wood shelf show no card frame.
            if ((A.mainNightTheme&&isGrid)||A.woody) {
                for (int i=0; i<items.length; i++) {
                    CardView cv = (CardView) items[i].findViewById(R.id.cardView);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cv.getLayoutParams();
                    lp.rightMargin = lp.leftMargin = lp.topMargin = lp.bottomMargin = A.d(0);
                    cv.setPadding(0, 0, 0, 0);

                    if (Build.VERSION.SDK_INT >= 21)
                        cv.setElevation(0);
                    else if (A.woody) {
                        cv.setMaxCardElevation(0);
                        int neg = -A.d(2);
                        lp.topMargin = lp.rightMargin = lp.leftMargin = neg;
                        lp.bottomMargin = -A.d(3);
                    }
                    cv.setCardElevation(0);
                    cv.setRadius(0);
                    if (isGrid) {
                        items[i].findViewById(R.id.nameLay).setPadding(A.d(4), 0, A.d(1), 0);
                        items[i].findViewById(R.id.progressLay).setPadding(A.d(6), 0, A.d(0), 0);
                        items[i].findViewById(R.id.overflow1).setPadding(A.d(22), A.d(20), A.d(8), A.d(0));
                        if (A.woody) {
                            items[i].findViewById(R.id.nameLay).setVisibility(View.GONE);
                            items[i].findViewById(R.id.overflow1).setPadding(A.d(16), A.d(20), A.d(14), A.d(3));
                        }

                    }
                }
            }

            for (int i=0; i<items.length; i++) {
                // Item index is row * columns + column. Example: row 2 in 3 columns fills books 6,
                // 7 and 8; indexes past the list end become invisible placeholders.
                fillItemData(position*shelfColumn+i, items[i]);
            }

            if (A.woody) {
                lay.setBackgroundResource(R.drawable.woody2);
                lay.setPadding(A.d(10), A.d(A.isTablet?21:(Build.VERSION.SDK_INT>=21?15:16)), A.d(10), A.d(12));
            }
            return lay;
        }

        /**
         * Binds one book slot. Cover sizes are set only while the cover has no measured size yet,
         * so recycled views keep their first layout.
         */
        private void fillItemData(final int position, View lay) {
            if (lay==null) return;
            ImageView cover = null;
            lay.setFocusable(true);
            cover = (ImageView) lay
                    .findViewById(R.id.myBookImage);

            //list style
            if (!isGrid) {
                int w0 = cover.getWidth();
                int h = listStyleBookHeight(A.shelfCoverSize);
                int w1 = A.woody?(Build.VERSION.SDK_INT >= 21?74:73):70;

                // A zero width means the view was never laid out; the cover gets a fixed aspect
                // from the item height. Example: height 100 px and ratio 70 gives a 70 x 100
                // cover.
                if (w0==0) {
                    lay.measure(0, 0);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(h*w1/100, h);
                    lp1.gravity = Gravity.CENTER;
                    cover.setLayoutParams(lp1);

                    if (shelfColumn>1) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 5;
                        lay.setLayoutParams(lp);
                    } else {
                        lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    // Message 903 carries the item view to the handler once its new layout params
                    // are set.
                    handler.sendMessage(handler.obtainMessage(903, lay));
                }

                // The selection highlight is hidden while a drag is in progress; the length test
                // keeps an index beyond the checked array from throwing.
                if (dragView==null&&position<checked.length&&checked[position])
                    lay.setBackgroundResource(R.drawable.list_selector_background_transition_holo_dark);
                else
                    lay.setBackgroundResource(R.drawable.my_list_selector);
            } else {
                int w0 = cover.getHeight();
                if (w0==0) {
                    w0 = gridWidth;
                    // Grid cover height follows the column width by a fixed ratio. Example: grid
                    // width 140 px with ratio 90 gives 90*140/70 = 180 px.
                    int h = (A.woody?(Build.VERSION.SDK_INT >= 21?94:100):90)*w0/70;
                    cover.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
                    if (shelfColumn>1) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 5;
                        lay.setLayoutParams(lp);
                    } else {
                        lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    handler.sendMessage(handler.obtainMessage(903, lay));
                }
                if (dragView==null&&position<checked.length&&checked[position])
                    lay.findViewById(R.id.overLay).setBackgroundColor(0x552196F3);
                else
                    lay.findViewById(R.id.overLay).setBackgroundResource(R.drawable.my_list_selector);
            }

            // Slots beyond the last book stay in the layout as INVISIBLE rather than GONE, so the
            // other columns of that row keep their width.
            lay.setVisibility(position<listShelfBooks.size() ? View.VISIBLE : View.INVISIBLE);
            if (position < listShelfBooks.size()) {
                // After recycling, the view now showing the dragged book replaces the stored drag
                // view so drag handling follows the right view.
                if (dragView!=null&&position==dragStart&&lay!=dragView) {
                    dragView = lay;
                }

                TextView bookName = (TextView) lay
                        .findViewById(R.id.myBookName);
                TextView bookName2 = null;
                if (isGrid&&A.woody)
                    bookName2 = (TextView) lay
                            .findViewById(R.id.myBookName2);
                TextView progressTv = (TextView) lay.findViewById(R.id.progresTv);
                bookName.getPaint().setFakeBoldText(A.shelfBoldFont);

                final ProgressLineView progressLine = (ProgressLineView) lay.findViewById(R.id.progressLine);

                if (Build.VERSION.SDK_INT < 11)
                    bookName.setEllipsize(null);

                final BookDb.BookInfo bi = listShelfBooks.get(position);
                drawBookView(cover, bi.filename, bi, true, listShelfBooks.size() < 6, bookName2);

                // Text size offset subtracted below: large tablets 0, small tablets -1 (text gets
                // 1 sp larger), other devices 2 in landscape and 0 in portrait.
                int isTables = A.isLargeTablet ? 0 : (A.isSmalltablet ? -1 : (A.isLandscape() ? 2 : 0));
                if (progressSp==null)
                    progressSp=getSharedPreferences("positions10", 0);
                int progress = getReadProgress(bi.filename, progressSp);
                if (A.mainNightTheme&&!A.woody) {
                    CardView cv = (CardView) lay.findViewById(R.id.cardView);
                    cv.setCardBackgroundColor(isGrid?getBaseFrameColor():getBookCardColor());
                    bookName.setTextColor(getBookTitleColor());
                    progressTv.setTextColor(A.getAlphaColor(getBookTitleColor(), -80));
                }

                if (A.woody) {
                    CardView cv = (CardView) lay.findViewById(R.id.cardView);
                    cv.setCardBackgroundColor(0);
                }

                TextView bookName3 = bookName;
                if (!isGrid) {
                    bookName3 = (TextView) lay
                            .findViewById(R.id.myBookAuthor);
                    TextView description = (TextView) lay.findViewById(R.id.description);
                    if (A.isTablet) description.setMaxLines(4);
                    // Secondary text is 4 sp smaller than the title, but never under 12 unless the
                    // title size is above 15.
                    int f = A.shelfFontSize > 15 ? (A.shelfFontSize - 4) : 12;
                    bookName3.setTextSize(f-isTables);
                    description.setTextSize(f-isTables);
                    bookName.setTextSize(A.shelfFontSize-isTables);

                    if (A.woody) {
                        bookName3.setTextColor(Color.DKGRAY);
                        description.setTextColor(Color.DKGRAY);
                        progressTv.setTextColor(Color.DKGRAY);
                        ((ImageView)lay.findViewById(R.id.overflow1)).setImageResource(R.drawable.item_overflow2);
                    }

                    // Author is underlined when the shelf is sorted by author; an empty author
                    // stays empty so no blank line is added.
                    String sub = A.shelf_sort_by==1?
                            (bi.author.length()==0?"":"<u>"+bi.author.trim()+"</u>")
                            :bi.author.trim();
                    String s1 = BookDb.createSerialText(bi);
                    if (s1!=null) sub = s1+(sub.length()==0?"":"<br>"+sub);
                    // Favorite mark goes first, then series text, then author, each on its own
                    // HTML line.
                    if (!bi.favorite.equals("")) sub = "\u2605"+BookDb.getFavName(bi.favorite)+(sub.length()==0?"":"<br>"+sub);
                    bookName3.setText(Html.fromHtml(sub));
                    s1 = trimDescription(bi.description);
                    // Read date is shown only for read-state filters above 1.
                    String s2 = A.readStateFilter>1?getReadDate(bi.filename, null):null;
                    if (s2!=null) s1 = s2+(s1.length()==0?"":"<br>#"+s1);
                    description.setText(Html.fromHtml(s1));
                } else {
                    //grid
                    bookName.setTextSize(A.shelfFontSize-4);
                    // Books in the range moved by a drag fade in one after another from the side
                    // the book left. The gap per item shrinks for long ranges: 8 positions gives
                    // 400/8 = 50 ms, up to 3 positions use 120 ms.
                    if (position>=dragAnimate1&&position<=dragAnimate2) {
                        final Animation a = new AlphaAnimation(0.0f, 1.0f);
                        a.setDuration(250);
                        int t = dragAnimate2-dragAnimate1>3?(400/(dragAnimate2-dragAnimate1)): 120;
                        a.setStartOffset(targetPosition<dragAnimate1?(position-dragAnimate1)*t:(dragAnimate2-position)*t);
                        cover.startAnimation(a);
                    }
                    if (bookName2!=null&&bookName2.getVisibility()==View.VISIBLE)
                        bookName2.setText(bi.book);
                }
                bookName.setText(getBookName2(bi.filename, bi));
                // A negative progress means no saved position and shows as 0%.
                progressTv.setText(progress<0?"0%":progress + "%");
                progressLine.progress = progress<0?0:progress;
                progressLine.postInvalidate();

                View menuB = lay.findViewById(R.id.overflow1);
                menuB.setTag(bi);
                menuB.setOnClickListener(onOverflowClick);

                lay.setTag(position);
                lay.setOnClickListener(onBookClick);
                lay.setOnLongClickListener(onBookLongClick);
                // The slot of the book being dragged stays hidden while the floating drag cover is
                // shown in its place.
                if (position==dragPosition&&shelfLv.cover!=null)
                    lay.setVisibility(View.INVISIBLE);
                // In grid style the overflow button of the last book is kept in lastMenuB.
                if (isGrid&&position==listShelfBooks.size()-1) lastMenuB = menuB;
            }
        }
	}


    private View lastMenuB;

    public class ShelfBookCollectionAdapter extends BaseAdapter {

        /**
         * Collections whose value is wrapped in angle brackets are Calibre groups; they sort
         * before all others, and each group sorts case-insensitively by value.
         */
        public ShelfBookCollectionAdapter() {
            if (shelfCollections!=null)
                Collections.sort(shelfCollections, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        String f1 = ((BookDb.BookCollection) lhs).fieldValue;
                        String f2 = ((BookDb.BookCollection) rhs).fieldValue;
                        boolean f1_calibre = f1.startsWith("<")&&f1.endsWith(">");
                        boolean f2_calibre = f2.startsWith("<")&&f2.endsWith(">");
                        int res = 0;
                        if ((f1_calibre&&f2_calibre)||(!f1_calibre&&!f2_calibre))
                            res = f1.compareToIgnoreCase(f2);
                        else if (f1_calibre) res = -1;
                        else res = 1;
                        return res;
                    }
                });
        }

        @Override
        public int getCount() {
            return shelfCollections==null?0:shelfCollections.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout lay = null;
            if (convertView == null) {
                lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(
                        R.layout.collection_list_item, null);
            } else {
                lay = (LinearLayout) convertView;
            }

            if (shelfCollections!=null) {
                String fv = shelfCollections.get(position).fieldValue;
                ImageView iv = (ImageView) lay.findViewById(R.id.sitebookImage);
                if (fv.startsWith("<")&&fv.endsWith(">")) {
                    // Strips the angle brackets of a Calibre group for display and marks it with
                    // the Calibre icon.
                    fv = fv.substring(1, fv.length()-1);
                    iv.setImageResource(R.drawable.calibre);
                } else {
                    iv.setImageResource(R.drawable.img_list_library_blue);
                }

                TextView tv = (TextView) lay.findViewById(R.id.siteName);
                tv.setTextColor(getBookTitleColor());
                tv.setTextSize(A.shelfFontSize);
                tv.setText(fv);
            }

            return lay;
        }
    }

    /**
     * Order for file-browser entries held as maps with name, image, size and date keys. Fixed
     * groups always come before the selected sort order: folders, then undated entries, then known
     * types, then non-empty sizes.
     */
    class LocalFilesComparable implements Comparator<Map<String, Object>> {
        @Override
        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
            int result;
            try {
                String n1 = (String) lhs.get("name");
                String n2 = (String) rhs.get("name");
                // With source 4 the "Shared with me" entry is moved to the end when it is the
                // right operand; only that side is checked.
                if (A.files_from == 4 && n2.equals("Shared with me"))
                    return 1; //always show last
                int i1 = (Integer) lhs.get("image");
                int i2 = (Integer) rhs.get("image");

                // The "#*#1" entry always sorts first; "#*#2" comes after folders and before
                // everything else.
                if (n1.equals("#*#1")) return -1;
                if (n1.equals("#*#2")) return i2 == R.drawable.iconfolder ? 1: -1;
                if (n2.equals("#*#1")) return 1;
                if (n2.equals("#*#2")) return i1 == R.drawable.iconfolder ? -1: 1;

                // A missing key or a value of another type throws here; the catch logs it and
                // treats the pair as equal.
                long s1 = ((Long) lhs.get("size")).longValue();
                long s2 = ((Long) rhs.get("size")).longValue();
                long d1 = ((Long) lhs.get("date")).longValue();
                long d2 = ((Long) rhs.get("date")).longValue();

                // folders first, then entries without date, known types, and non-empty sizes
                if (i2 == R.drawable.iconfolder && i1 != R.drawable.iconfolder) return 1;
                if (i2 != R.drawable.iconfolder && i1 == R.drawable.iconfolder) return -1;
                if (d2 == 0 && d1 != 0) return 1;
                if (d2 != 0 && d1 == 0) return -1;
                if (i2 != R.drawable.aiunknow && i1 == R.drawable.aiunknow) return 1;
                if (i2 == R.drawable.aiunknow && i1 != R.drawable.aiunknow) return -1;
                if (s2 == 0 && s1 != 0) return 1;
                if (s2 != 0 && s1 == 0) return -1;

                switch (current_sort_by) {
                    case 0: //sort by name
                        result = myStringCompare(n1, n2);
                        break;
                    case 1: //sort by size
                        if (s1 == s2) { //file size same, sort by name
                            result = myStringCompare(n1, n2);
                        } else {
                            // The difference is compared with zero, not cast to int, so large
                            // longs keep their sign and cannot overflow an int.
                            result = (s1 - s2) > 0 ? 1: -1;
                        }
                        break;
                    case 2: //sort by date
                        if (d1 == d2) result = myStringCompare(n1, n2);
                        else result = (d1 - d2) > 0 ? 1: -1;
                        break;
                    case 3: //sort by name, reversely
                        result = -myStringCompare(n1, n2);
                        break;
                    case 4: //sort by size, reversely
                        // Reverse size order still breaks ties by ascending name.
                        if (s1 == s2) { //file size same, sort by name
                            result = myStringCompare(n1, n2);
                        } else {
                            result = (s2 - s1) > 0 ? 1: -1;
                        }
                        break;
                    case 5: //sort by date, reversely
                        if (d1 == d2) result = myStringCompare(n1, n2);
                        else result = (d2 - d1) > 0 ? 1: -1;
                        break;
                    // An unknown sort mode leaves entries inside a group in the order they came
                    // in, because the list sort is stable.
                    default:
                        result = 0;
                        break;
                }
            } catch (Exception e) {
                A.error(e);
                result = 0;
            }
            return result;
        }
    }


	
	class LibWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
	    	A.log("#url : " + url);
	    	
	    	// Re-run the OPDS check only when the URL differs from the last one checked, so
	    	// repeated callbacks for the same page do not trigger it again.
	    	if (!url.equals(urlForOpdsCheck)){
	    		urlForOpdsCheck = url;
	    		checkIfUrlOpds();
	    	}    	
	    	
	    	boolean ret = false;
	    	String lowUrl = url.toLowerCase();
	    	// Cut the query string so the book-extension test sees only the path; indexOf is taken
	    	// on the lowercased copy, which has the same length and positions as url.
	    	if (lowUrl.indexOf("?") != -1)
	    		lowUrl = url.substring(0, lowUrl.indexOf("?"));
	    	
	    	if (isBookUrl(url) || isBookUrl(lowUrl)){
	    		final String book = url.substring(lowUrl.lastIndexOf("/")+1, lowUrl.length());
	    		new MyDialog.Builder(ActivityMain.this)
	    		.setTitle(R.string.download)
	    		.setMessage(book)
	    		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						A.downloadFileFromBrowser(ActivityMain.this, url);
					}
	    		})
	    		.setNegativeButton(android.R.string.cancel, null).show();
	    		// Returning true stops the WebView from loading a book link itself; the download
	    		// starts only if the user confirms the dialog.
	    		ret = true;
	    	}
	        return ret;
	    }		
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {	
	    	super.onPageFinished(view, url);
	    	// Hide the floating button on every finished page; checkIfUrlOpds may show it again
	    	// for the new URL.
	    	fab.setVisibility(View.GONE);
	    	showConnectIndicator(false);
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {	
	    	super.onPageStarted(view, url, favicon);
	    	showConnectIndicator(true);
	    }
	}
		
	public class LibraryAdapter  extends BaseAdapter {

		View.OnClickListener onOverflowClick = new View.OnClickListener(){
			@Override
			public void onClick(View view2) {
				// A one-element array so the menu callbacks below can read the chosen site from
				// inside the anonymous classes.
				final OpdsSite[] library = new OpdsSite[1];

				// the overflow button carries its list position as tag
				Integer id = (Integer) view2.getTag();
				final int position = id.intValue();
				// The position stored as tag in getView indexes N.getLibraries(), so the list must
				// not be reordered between drawing and the click.
				library[0] = N.getLibraries().get(position);
				
				// Sites whose main URL contains moondownload.com get no edit or delete menu.
				if (library[0].mainUrl.indexOf("moondownload.com") != -1) return;
				
				String[] items = getResources().getStringArray(
						R.array.catalog_popup_menu);

				MyDialog dialog = new MyDialog(ActivityMain.this, view2, items, new MyDialog.MenuItemClick(){
					@Override
					public void onClick(int which2) {
						if (which2 == 0){ 
							//view catalog
							if (library[0] == null || library[0].mainUrl.equals("")) return;
							lastLibrary = library[0];
							loginStart = false;
							doDownloadHandler(library[0].mainUrl, library[0].useragent, DOWNLOAD_OK_REFRESH, true);
						}

						if (which2 == 1) {
							// edit catalog
							openLibraryEditDialog(library[0]);
						}

						if (which2 == 2) {
							// delete catalog
							new MyDialog.Builder(ActivityMain.this)
							.setTitle(R.string.delete)
							.setMessage(getString(R.string.delete_catalog) + "\n" + library[0].title)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						    		// Record the deletion time under the site's xml file name in
						    		// the "delete_catalogs" preferences, then remove its xml file
						    		// and the in-memory entry before refreshing the list.
						    		SharedPreferences myPrefs = getSharedPreferences("delete_catalogs", 0);
						    		myPrefs.edit().putLong(library[0].xmlFile, System.currentTimeMillis()).commit();
						    		
						        	new File(A.xml_files_folder + "/" + library[0].xmlFile + ".xml").delete();
						        	
						        	N.getLibraries().remove(library[0]);

									myNotifyDataSetChanged(netLv);
						        }
						     })
						     .setNegativeButton(android.R.string.cancel, null).show();
						}
					}});
				
				dialog.showOverflow(view2);

			}};
		
		@Override
		public int getCount() {
			// and the row that adds a catalog (newLibraryOnItemClick)
			return  N.getLibraries().size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				LinearLayout lay = null;
				if (view != null)
					lay = (LinearLayout)view;
				if (lay == null){
					// Inflate with a null parent only when no recycled row is given; a non-null
					// view is reused as a LinearLayout.
					lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.library_big_item, null);							        			
				}
	        	
	    		boolean addRow = position == N.getLibraries().size();
	    		OpdsSite library = addRow ? null : N.getLibraries().get(position);

				lay.findViewById(R.id.siteImageLay).setBackgroundColor(getResources().getColor(A.mainNightTheme ? R.color.material_grey_800 : R.color.material_grey_50));
				TextView siteName = (TextView) lay.findViewById(R.id.siteName);
				siteName.setTextColor(getFileTitleColor());
				TextView summary = (TextView) lay.findViewById(R.id.siteSummary);
				ImageView siteImage = (ImageView) lay.findViewById(R.id.sitebookImage);

				siteName.getPaint().setFakeBoldText(A.shelfBoldFont);
				siteName.setTextSize(A.shelfFontSize + 1);
				// Summary text is 4 smaller than the shelf font above 16, else fixed at 12; at 20
				// the summary is 16 and the title 21.
				summary.setTextSize(A.shelfFontSize > 16 ? A.shelfFontSize-4 : 12);
				// Reset to the default icon first so a recycled row never keeps the previous
				// site's image.
				siteImage.setImageResource(R.drawable.img_list_defaulticon);
				lay.findViewById(R.id.overflow1).setVisibility(addRow ? View.GONE : View.VISIBLE);
				if (addRow) {
					siteImage.setImageResource(R.drawable.add2);
					siteName.setText(R.string.add_catalog);
					summary.setText("");
					return lay;
				}

				siteName.setText(library.title);
				summary.setText(library.summary);

				Drawable d = null;
				// Site images are loaded from the "network/" folder of the assets; a failed or
				// absent image falls back to the default icon.
				if (!com.dalvorio.books.T.isNull(library.image)) 
					d = A.getDrawableFromAsset(getAssets(), "network/" + library.image, 0);

				if (d != null)
					siteImage.setImageDrawable(d);
				else
					siteImage.setImageResource(R.drawable.img_list_defaulticon);
							
				View menuB = lay.findViewById(R.id.overflow1);
		    	menuB.setTag(Integer.valueOf(position));
		    	menuB.setOnClickListener(onOverflowClick);
					
				return lay;
					
			} catch (Exception e) {
				A.error(e);
			}
			// On any error the unchanged recycled view, possibly null, is returned.
			return view;
		}
		
	}		
	
	public class NetBookListAdapter  extends BaseAdapter {

		OpdsEntries bookList;
		
		public NetBookListAdapter() {
			super();
			// The adapter keeps the book list current at construction; a later change to
			// lastBookList needs a new adapter.
			bookList = lastBookList;
		}

		@Override
		public int getCount() {
			return bookList == null ? 0 : bookList.entries.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			LinearLayout lay = null;
			if (view == null){
				lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.library_list_item, null);							        			
			} else
				lay = (LinearLayout) view;
        	
	    	final OpdsEntry entry = bookList.entries.get(position);
	    	final ImageView iv = (ImageView)lay.findViewById(R.id.sitebookImage);
	    	// Clear the tag before loading the cover so a recycled image view is not matched to
	    	// the previous entry.
	    	iv.setTag(null);
			getNetBookDrawable(iv, entry);
			
	    	resetImageViewHeight(iv, A.netCoverSize);
	    	   	
		    TextView bookName = (TextView) lay.findViewById(R.id.siteName);
		    bookName.setTextColor(getFileTitleColor());
		    bookName.getPaint().setFakeBoldText(A.shelfBoldFont);
		    bookName.setTextSize(A.shelfFontSize);
		    ((TextView) lay.findViewById(R.id.siteSummary)).setTextSize(A.shelfFontSize > 16 ? A.shelfFontSize-5 : 11);

		    bookName.setText(entry.title);
		    String content = "";
		    try{
		    		// Item type 0 shows the author; other types show the HTML content as one line,
		    		// cut to 300 characters plus "...".
		    		if (entry.itemType() == 0)
				    	content = entry.author;
				    else {
				    	content = A.myFromHtml(entry.content).toString().replace("\n", " ");
				    	if (content.length() > 300) content = content.substring(0, 300) + "...";
				    }
		    } catch (Exception e){
		    	A.error(e);
		    }
		   
		    ((TextView) lay.findViewById(R.id.siteSummary)).setText(content);
			
		    return lay;
		}
		
	}	
	
	public class ActionBarSearchAdapter extends CursorAdapter {
 
		Cursor cursor;
		String key;
		
        public ActionBarSearchAdapter(Context context, Cursor c, String key) {
            super(context, c, true);
            
            cursor = c;
            this.key = key;
        }
 
        // no bold highlighting while the annotation book list of tab 4 is shown
        private String boldMatchText(String titles){
        	// Tab 4 with the annotation book list visible shows results without bold highlighting.
        	if (A.lastTab == 4 && annotBookLv != null && annotBookLv.getVisibility() == View.VISIBLE)
        		return titles;
        	else
        		return boldKey(titles, key);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Column 1 carries a prefix-coded title: "#0#" is an italic header row, "#1#" holds
            // title after "#2#" and author after "#3#", and anything else is a plain title with an
            // icon.
            final String titles = cursor.getString(1); //titles
            final TextView titleView = (TextView) view.findViewById(R.id.textView1);
            final TextView authorView = (TextView) view.findViewById(R.id.textView2);
            final ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
            
            try{
            	if (titles.startsWith("#0#")){
            		authorView.setVisibility(View.GONE);
            		imageView.setVisibility(View.INVISIBLE);
            		titleView.setText(Html.fromHtml("<i>" + titles.substring(3) + "</i>"));
            	} else if (titles.startsWith("#1#")){
	            	authorView.setVisibility(View.VISIBLE);
            		imageView.setVisibility(View.INVISIBLE);
	            	int pos1 = titles.indexOf("#2#", 3);
	            	// Searching for "#3#" from pos1 keeps the author marker after the title
	            	// marker; if either is missing, substring throws and the row is logged and
	            	// left unchanged.
	            	int pos2 = titles.indexOf("#3#", pos1);
	            	titleView.setText(Html.fromHtml(boldMatchText( titles.substring(pos1+3, pos2))));
	            	authorView.setText(Html.fromHtml(boldMatchText( titles.substring(pos2+3))));
            	} else {
            		authorView.setVisibility(View.GONE);
            		imageView.setVisibility(View.VISIBLE);
            		titleView.setText(Html.fromHtml(boldMatchText( titles)));
            	}
            } catch (Exception e){
            	A.error(e);
            }
        }
 
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.action_search_item, parent, false);
 
            return view;
        }
    }



	/**
	 * Pager adapter that maps any adapter position onto five pages (dash, library, shelf, files,
	 * statistics) and keeps one view per page so a cycled position reuses it.
	 */
	public class MainPagerAdapter extends PagerAdapter {
		SparseArray<View> views = new SparseArray<View>();
		
		@Override
        public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0.equals(arg1);
        }
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
			// Folding by 5 lets the very large count below cycle through the same five pages; e.g.
			// position 7 shows page 2, the shelf.
			position = position % 5;
			// The inflater and container are kept on the activity so the show_main_* calls below
			// can build their pages into this pager.
			mainPagerInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mainPagerContainer = container;
			
			View v;
			switch(position) {
				case 1:
					v = show_main_library(false);
					break;
				case 2:
					v = show_main_shelf(false);
					break;
				case 3:
					v = show_main_files(false);
					break;
				case 4:
					v = show_main_statistics(false);
					break;
				default:
					v = show_main_dash(false);
			}
			// Each page view is added to the pager only once; later positions that fold onto the
			// same page reuse that view and only relayout it, since destroyItem never removes
			// anything.
			if (views.get(position) == null) {
				((ViewPager) container).addView(v, 0);
				views.put(position, v);
				
			} else {
				v.requestLayout();
			}
			
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        // a very large count lets the pager cycle through its five pages
        @Override
        public int getCount() {
            return 1000000;
        }
	}
	
	
	/**
	 * Adapter for the file list; rows come from fileList maps keyed by "name", "fullname",
	 * "image", "date", "size" and optionally "special".
	 */
	public class MyFileSimpleAdapter extends MultiSelectAdapter {

		
		/**
		 * Assumes checked is as long as fileList; call clearChecked after fileList changes or this
		 * can index past the array.
		 */
		public ArrayList<String> getSelectedFiles() {
			ArrayList<String> list = new ArrayList<String>();
			for (int i=0; i<fileList.size(); i++)
				if (checked[i]) {
					list.add((String)fileList.get(i).get("fullname"));
				}
			return list;
		}
		
		/**
		 * Only the first checked row decides the result; cloud folders are recognised by their
		 * icon id because cloud paths cannot be checked on disk.
		 */
		public boolean isSelectedCloudFolder() {
			if (!isLocal()) {
				for (int i=0; i<fileList.size(); i++)
					if (checked[i]) {
						int icon = (Integer) fileList.get(i).get("image");
						return icon == R.drawable.iconfolder || icon == R.drawable.aishare;
					}
			}
			return false;
		}
		
		public int getSelectedCount() {
			int i = 0;
			for (int j=0; j<checked.length; j++) 
				if (checked[j]) i++;
			return i;
		}
		
		/**
		 * Rows marked "special" are never selected, so the title shows the count actually checked
		 * rather than the row count.
		 */
		public void selectAll() {
			int i=0;
			for (int j=0; j<checked.length; j++) {
				if (!fileList.get(j).containsKey("special")) {
					i++;
					checked[j] = true;
				}
			}
			actionbar.setTitle(i + "");
			myNotifyDataSetChanged(fileLv);
		}
		
		public void clearChecked() {
			// A fresh array both clears every mark and resizes checked to the current fileList.
			checked = new boolean[fileList.size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(fileLv);
		}
		
		public void inverseChecked(int i) {
			// Out-of-range positions are ignored, so a click on a row added after the last resize
			// does nothing.
			if (i<checked.length) {
				checked[i] = !checked[i];
				setActionItemsVisible();
				actionbar.setTitle(getSelectedCount() + "");
				// Unchecking the last row leaves selection mode.
				if (getSelectedCount() == 0)
					forceHideSelectState();
				myNotifyDataSetChanged(fileLv);
			}
		}
		
		public void setChecked(int i) {
			if (i<=checked.length-1) {
				checked[i] = true;
				setActionItemsVisible();
				actionbar.setTitle(getSelectedCount() + "");
				myNotifyDataSetChanged(fileLv);
			}
		}
		
		public MyFileSimpleAdapter() {
			super();
			checked = new boolean[fileList.size()];
		}

		public int getCount() {
				return fileList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public String getFilename(int position) {
			return (String) fileList.get(position).get("fullname");
		}
		
		/**
		 * Returns the text after the last dot, or an empty string when there is none; e.g.
		 * "a.b.epub" gives "epub".
		 */
		public String getFileExt2(String filename) {
			int p = filename.lastIndexOf(".");
			if (p == -1) return "";
			return filename.substring(p+1, filename.length());
		}
		
		View.OnClickListener onOverflowClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row position is stored as the tag in getView, so this listener is shared by
				// all rows.
				final int position = (Integer) v.getTag();
				final String filename = (String) fileList.get(position).get("fullname");
				boolean isFolder;
				int icon = (Integer) fileList.get(position).get("image");
				if (isLocal())
					isFolder = com.dalvorio.books.T.isFolder(filename);
				else
					isFolder = icon == R.drawable.iconfolder || icon == R.drawable.aishare;

				if (isFolder) {
					// Cloud folders are stored as favorites with a source prefix so the same path
					// on different sources stays distinct; files_from 2 and 4 pick the prefix,
					// others use none.
					String folder = (A.files_from == 2? A.DROPBOX_TAG : (A.files_from == 4? A.GDRIVE_TAG : "")) + filename;
					if (A.getFavFolders().indexOf(folder) == -1) {
						A.addFavFolder(folder);
						((ImageView)v).setImageResource(R.drawable.favorite1);
					} else {
						A.deleteFavFolder(folder);
						((ImageView)v).setImageResource(R.drawable.favorite0);
					}
				
				} else {
					// The menu indexes below must stay in step with the which values in the click
					// handler; the extra eleventh entry exists only in the pro version.
					int len = A.isProVersion? 11 : 10;
					String[] items = new String[len];
					items[0] = A.getStringArrayItem(R.array.shelf_popup, 1);
					items[1] = getString(R.string.import_ebooks) + " (" +getString(R.string.add_to_favorites) + ")";
					items[2] = A.getStringArrayItem(R.array.file_related, 6);
					items[3] = "-";
					items[4] = A.getStringArrayItem(R.array.file_related, 3);
					if (!isLocal()) items[4] = items[4] + " | " + getString(R.string.download);
					items[5] = A.getStringArrayItem(R.array.file_related, 4);
					items[6] = A.getStringArrayItem(R.array.file_related, 5);
					items[7] = "-";
					items[8] = getString(R.string.send_file);
					items[9] = A.getStringArrayItem(R.array.file_related, 2);
					if (!isLocal()) { 
						// Entries that cannot act on cloud files are blanked rather than removed
						// so the remaining indexes keep their meaning.
						items[0] = " "; items[1] = " "; items[8] = " "; items[9] = " ";
					} 
					if (A.isProVersion) 
						items[10] = isLocal()? getString(R.string.add_to_desktop) : " ";
					
					new MyDialog(ActivityMain.this, v, items, new MyDialog.MenuItemClick() {
						
						@Override
						public void onClick(int which) {
							// Records which source the operation started from, as the paste or
							// delete may run after the browser has moved elsewhere.
							fileOperationFrom = A.files_from;
							selectedFiles = new ArrayList<String>();
							selectedFiles.add(filename);
							if (which == 0 && isLocal())
								importSingleBook(filename, false);
							if (which == 1 && isLocal())
								addFilesToFavorite(selectedFiles);
							if (which == 2) {
								if (!isLocal()) 
									deleteCloudFiles(selectedFiles);
								else deleteSelectedFiles(true);
							}
							if (which == 4) {
								isMoveFile = false;
								showPasteBar();
							}
							if (which == 5) {
								isMoveFile = true;
								showPasteBar();
							}
							if (which == 6) renameBookFile(filename);
							if (which == 8 && isLocal())
								A.sendFile(ActivityMain.this, BaseCompressor.getZRCacheFile(filename));
							if (which == 9 && isLocal())
								com.dalvorio.books.T.openFileWithDefaultApp(ActivityMain.this, filename);

							if (which == 10 && isLocal())
								ActivityMain.do_add_desktop(ActivityMain.this, filename, com.dalvorio.books.T.getFilename(filename));
						}
					}).showOverflow(v);
				}

			}
		};

		/**
		 * Rows are recycled, so every branch must reset visibility, clickability and sizes set by
		 * the other kind of row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lay;
			if (convertView == null)
				lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.file_row, null);
			else
				lay = (LinearLayout) convertView;
			
			//selected
			if (checked.length > position && checked[position]) {
				lay.setBackgroundResource(
						R.drawable.list_selector_background_transition_holo_dark);
			} else {
				lay.setBackgroundColor(0);
			}

			String name = (String) fileList.get(position).get("name");
			final TextView typeTv = (TextView) lay.findViewById(R.id.type);
			final ImageView menuB = (ImageView) lay.findViewById(R.id.overflow1);
			final ImageView iv = (ImageView) lay.findViewById(R.id.fileImage);
			resetImageViewHeight(iv, A.fileCoverSize);
			
			// Names starting with "#*#" are section headers: "#*#1" for folders, any other for
			// files; the divider shows only above the files header when folders are also listed.
			if (name.startsWith("#*#")) { 
				//type header
				iv.getLayoutParams().height = A.d(A.fileCoverSize) * 6/10;
				iv.setVisibility(View.INVISIBLE);
				lay.setBackgroundColor(0);
				lay.setClickable(true);
				lay.findViewById(R.id.infoLay).setVisibility(View.GONE);
				menuB.setVisibility(View.GONE);
				typeTv.setVisibility(View.VISIBLE);
				typeTv.setText(getString(name.equals("#*#1")? R.string.Folders : R.string.files));
				lay.findViewById(R.id.line).setVisibility(fileListHasFolder && name.equals("#*#2")? View.VISIBLE : View.GONE);
				
			} else {
				lay.setClickable(false);
				iv.setVisibility(View.VISIBLE);
				lay.findViewById(R.id.infoLay).setVisibility(View.VISIBLE);
				menuB.setVisibility(View.VISIBLE);
				typeTv.setVisibility(View.GONE);
				lay.findViewById(R.id.line).setVisibility(View.GONE);
				boolean showDetail = A.showFileDetail;
	
				String fullname = (String) fileList.get(position).get("fullname");
				boolean isBookFile = A.isSupportedFile(fullname);
	
				long date = (Long) fileList.get(position).get("date");
				long size = (Long) fileList.get(position).get("size");
				Drawable d;
				TextView fileTv = (TextView) lay.findViewById(R.id.fileName);
				fileTv.setTextColor(getFileTitleColor());
				fileTv.getPaint().setFakeBoldText(A.shelfBoldFont);
				TextView fileDate = (TextView) lay.findViewById(R.id.fileDate);
				fileDate.setTextSize(A.shelfFontSize > 16? A.shelfFontSize - 6 : 10);
				
				TextView fileCount = (TextView) lay.findViewById(R.id.fileCount);
				
				int iconId = (Integer) fileList.get(position).get("image");
				boolean isFolder;
				if (!isLocal()) {
					isFolder = iconId == R.drawable.iconfolder || iconId == R.drawable.aishare;
					fileTv.setText(isBookFile && showDetail? com.dalvorio.books.T.getOnlyFilename(name) : com.dalvorio.books.T.getFilename(name));
					fileCount.setText("");
					String date_str = (A.files_type == 3 || A.files_type == 5)? com.dalvorio.books.T.getFilePath(fullname) +"\n" : "";  
					date_str += com.dalvorio.books.T.dateTimeToStr(date) + (isFolder? "" : " - " + Formatter.formatFileSize(ActivityMain.this, size)) + 
							(!isBookFile? "" : (" - " + getFileExt2(fullname)));
					fileDate.setText(date_str);
					fileCount.setTextSize(A.shelfFontSize);
					fileTv.setTextSize(!isFolder && !isBookFile? A.shelfFontSize-2 : A.shelfFontSize);
					d = getResources().getDrawable(iconId);
					
				} else {
					isFolder = com.dalvorio.books.T.isFolder(fullname);
					File fi = new File(fullname);
					int count = 0;
					// A trailing slash marks a folder inside an open archive, whose entries come
					// from the compressor instead of the disk.
					if (fullname.endsWith("/") || fi.isDirectory()) {
						// A failed listing, or a null array from listFiles, leaves count at 0,
						// which shows no count.
						try {
							if (zipper != null && fullname.endsWith("/"))
								count = zipper.getFileList(fullname).size();
							else
								count = fi.listFiles().length;
						} catch (Exception e) {
						}
						if (showDetail)
							fileDate.setText(date == 0 ? "" : com.dalvorio.books.T.dateTimeToStr(date));
						fileTv.setText(name);
	
					} else { //files
						if (showDetail)
							fileDate.setText((A.files_type == 1? com.dalvorio.books.T.getFilePath(fullname)+"\n" : "") + (date == 0 ? "" : com.dalvorio.books.T.dateTimeToStr(date)) + " - "
									+ (size == 0 ? "" : Formatter.formatFileSize(ActivityMain.this, size))
									+ (fullname.endsWith("/") || isFolder || !isBookFile? "" : " - " + getFileExt2(fullname)) 
									);
						fileTv.setText(isBookFile && showDetail? com.dalvorio.books.T.getOnlyFilename(fullname) : com.dalvorio.books.T.getFilename(fullname));
	
					}
					fileCount.setText(count == 0 ? "" : ("(" + count + ")"));
					fileCount.setTextSize(A.shelfFontSize);
	
					if (fullname.endsWith("/") || fi.isDirectory() || isBookFile)
						fileTv.setTextSize(A.shelfFontSize);
					else
						fileTv.setTextSize(A.shelfFontSize - 2);

					// Local rows may show a cover or type icon derived from the file, so the icon
					// id is passed as a fallback.
					d = getIconDrawable(iv, fullname, iconId);
				}
				iv.setImageDrawable(d);
	
				if (!showDetail) {
					lay.findViewById(R.id.detailLay).setVisibility(View.GONE);
					lay.findViewById(R.id.detailLay).setVisibility(View.GONE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lay.findViewById(R.id.filenameLay).getLayoutParams();
					lp.topMargin = 0;
					lp.bottomMargin = 0;
				} else {
					lay.findViewById(R.id.detailLay).setVisibility(View.VISIBLE);
				}
				
				if (isFolder) {
					menuB.setPadding(A.d(8.0F), A.d(8.0F), A.d(8.0F), A.d(8.0F));
					// Folder rows turn the overflow button into a favorite star reflecting whether
					// the path is saved.
					menuB.setImageResource(A.getFavFolders().indexOf(fullname) == -1? R.drawable.favorite0 : R.drawable.favorite1);
				} else {
					menuB.setPadding(0, A.d(12.0F), A.d(8.0F), A.d(12.0F));
					menuB.setImageResource(R.drawable.overflow_small);
				}
				menuB.setTag(position);
				
				menuB.setOnClickListener(onOverflowClick);
				// Keeps the overflow button of the last row for use elsewhere in the activity.
				if (position == getCount()-1) lastMenuB = menuB;
			}
			
			return lay;
		}

	}
}
