package com.dalvorio.moonreaderpj;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.components.DarkImageView;
import com.dalvorio.components.MrAd;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyViewPager;
import com.dalvorio.components.SD;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    public static boolean isPaused=false;
    public static ActivityMain selfPref;
    public ListView recentLv, fileLv;
    ListView annotBookLv;
    private boolean stopFileOperation;
    public ArrayList<Map<String, Object>> fileList;
    public HashMap<String, Integer> folderSelections = new HashMap<String, Integer>();
    public PrefAbout prefAbout;
    public PrefShelf prefShelf;
    public HashMap<String, Drawable> imageCache= new HashMap<String, Drawable>();
    private int folderFileCount = -1;

    MyViewPager mainPager;
    LayoutInflater mainPagerInflater;
    ImageView fab;
    Toolbar toolbar;

    DarkImageView logo;
    View filterLay;
    TextView filterTitle, subTitle;
    ProgressBar barProgress;
    boolean isSelectedState;
    boolean onResumeExecuted, checkedCleanMasterIssue;

    ActionBar actionbar;
    DrawerLayout drawerLayout;
    android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    FrameLayout startDrawer;

    boolean inStarting;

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
        filterLay = (View) findViewById(R.id.filterLay);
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
}
