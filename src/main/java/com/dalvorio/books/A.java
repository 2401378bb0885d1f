package com.dalvorio.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import com.dalvorio.components.ContentLay;
import com.dalvorio.components.DropboxSync;
import com.dalvorio.components.DropboxTask;
import com.dalvorio.components.GdriveSync;
import com.dalvorio.components.GdriveTask;
import com.dalvorio.components.WidgetProvider;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.BookDownloadService;
import com.dalvorio.moonreaderpj.PrefAbout;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.staticlayout.MRTextView;
import com.dalvorio.staticlayout.MyHtml;
import com.larvalabs.svgandroid.SVGParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * The app's global class: user settings (loaded from and saved to the SharedPreferences file
 * "options1002"), the state shared by the main screen, the reader and the dialogs, the app's
 * folders, page themes and the free edition's flags, and the helpers: files and covers, text and html,
 * bitmaps, screen and device, the reader's views, history and favourite folders, cloud, dialogs, logging.
 */
public class A {

	// ---------------------------------------------------------------- edition / licence

	/** This is the free edition: nothing reserved for the paid edition is unlocked. */
	public static final boolean isProVersion = false;
	/** Invitations to the paid features do not exist in the free edition. */
	public static final boolean inviteProVersion = false;
	public static final boolean isAmazonVersion = false;
	public static final boolean isBetaVersion = false;
	/** Licence check result: >0 passed, 0 failed, <0 not checked. The free edition runs none. */
	public static int license_state = -1;
	public static boolean passwordOK, passwordCheckFailed;

	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/** Action code of R.array.controls that means "no action". */
	private static final int NO_ACTION = 15;
	/** Action code reserved for the paid edition. */
	private static final int PRO_ACTION = 19;

	// ---------------------------------------------------------------- settings: visual / text

	public static final int minFontSize = 6, maxFontSize = 99;
	public static float fontSize = 20;
	public static String fontName = "Default";
	public static boolean fontBold, fontItalic, fontUnderline, fontShadow;
	public static int fontSpace = 0, lineSpace = 0, paragraphSpace = 2;
	public static int leftMargin, rightMargin, topMargin, bottomMargin;
	public static boolean textJustified, textHyphenation, textCJK, verticalAlignment;
	public static String hyphenationLang = "en";
	public static boolean textJian2Fan, textFan2Jian;
	/** General text encoding; "" means AUTO. */
	public static String textEncode = "";
	public static boolean indentParagraph = true;
	public static int indentLength = 2;
	public static boolean trimBlankSpace = true, chapterEndPrompt = true, keepOneLineWhenPaging;
	public static boolean disableCSS, cssFontStyle, cssFontSize, cssFontColor, cssAlignment, cssJustify,
			cssIndent, cssLineSpace, cssOthers;
	public static boolean useCssFont = true, showChromeButton;
	public static boolean landscape2PageMode = true, pageStyle2PageMode;
	public static int flip_animation = 0, flipSpeed = 25, hori_fling_animation = 0;
	public static boolean fullscreen = true, immersive_fullscreen = true;
	public static boolean adjustFontSizeAtSlide;
	public static int fontsize_edge = 1;

	// ---------------------------------------------------------------- settings: control

	public static int doTapScreenTop, doTapScreenBottom, doTapScreenLeft, doTapScreenRight;
	public static int doSwipeLeftToRight, doSwipeRightToLeft, doSwipeTopToBottom, doSwipeBottomToTop;
	public static int doVolumeKeyUp, doVolumeKeyDown;
	public static int doDPadUp, doDPadDown, doDPadLeft, doDPadRight, doDPadCenter;
	public static int doHomeKey, doBackKey, doSearchKey, doMenuKey, doCameraKey;
	public static int doHeadsetKey, doMediaPlayPause, doMediaPlayNext, doMediaPlayPrevious;
	public static int doLongTap, doShakePhone;
	static {
		set_default_Do_Events();
	}
	public static int tapMode = 0;
	public static boolean toggleTapMode;
	public static float longTapInterval = 0.5f;
	public static int screenState = 0;
	public static boolean mult_touch, disableMove, allow_scroll_horizontally;
	public static boolean tilt_turn_page;
	/** 0 page down, 1 page up, 2 none. */
	public static int tilt_forward = 0, tilt_backward = 1;
	public static float tilt_forward_sensitive = 2.3f, tilt_backward_sensitive = 2.3f;
	public static boolean askForTiltAction = true;
	public static int autoScrollMode = 0;
	public static boolean adjustBrightness = true;
	public static int brightness_edge = 0;

	// ---------------------------------------------------------------- settings: theme / colours

	private static final int DAY_FONT_COLOR = 0xff202020, DAY_BACK_COLOR = 0xfffafaf5;
	private static final int NIGHT_FONT_COLOR = 0xffa8a8a8, NIGHT_BACK_COLOR = 0xff101010;
	public static int fontColor = DAY_FONT_COLOR, backgroundColor = DAY_BACK_COLOR;
	public static boolean useBackgroundImage;
	public static String backgroundImage = "";
	public static PageTheme dayTheme, nightTheme;
	public static String day_theme_name = "Day Theme", night_theme_name = "Night Theme";
	public static boolean autoTheme, autoThemeDay = true, autoThemeNight = true;
	/** hour*100+minute */
	public static int autoThemeDayTime = 700, autoThemeNightTime = 2100;
	public static int autoThemeDayBrightness = 60, autoThemeNightBrightness = 20;
	public static boolean loadThemeWithColorOnly;
	public static boolean mainNightTheme;
	/** Alpha DarkImageView dims covers with in the night theme. */
	public static int mainNightThemeDim = 30;
	/** 0 highlight, 1 underline, 2 strikethrough, 3 squiggly. */
	public static int highlightMode = 0;
	public static int highlight_color1 = 0xfffff176, highlight_color2 = 0xffa5d6a7,
			highlight_color3 = 0xff90caf9, highlight_color4 = 0xfff48fb1;
	public static int underline_color = 0xff1e88e5, strikethrough_color = 0xffe53935, squiggly_color = 0xff43a047;
	public static boolean bluelightEnable;
	public static int bluelightOpacity = 30;

	// ---------------------------------------------------------------- settings: status bar

	public static boolean showStatusbar = true, showRemainingTime = true, remaingTimeInStatusBar;
	public static int statusFontSize, statusMargin, statusFontColor, statusBackColor;
	public static String statusFontName;
	public static boolean statusCustomizeFont;
	public static int statusClickLeft, statusClickMiddle, statusClickRight,
			statusClickLeft2, statusClickMiddle2, statusClickRight2;
	static {
		set_default_statusbar();
	}
	public static boolean use12Hour;

	// ---------------------------------------------------------------- settings: shelf / files

	public static String default_book_folder;
	public static int shelfStyle = 1;
	public static boolean woody;
	public static int shelfFontSize = 14;
	public static boolean shelfBoldFont;
	public static int shelfCoverSize = 100, recentCoverSize = 100, fileCoverSize = 40, netCoverSize = 60;
	public static int cover_quality = 0;
	public static boolean epubThunbnail = true, showHiddenFiles, showFileDetail = true;
	public static boolean showDropboxInLocalFiles, showGdriveInLocalFiles;
	/** -1 tip never shown, 0 floating button shown, 1 hidden. */
	public static int fabButtonType = -1;
	public static int languageID = 0;
	public static boolean auto_import;
	public static long auto_import_time = 0;
	public static boolean importEpub = true, importFb2 = true, importChm = true, importMobi = true,
			importUmd = true, importTxt = true, importHtml = true, importPdf = true, importCbz = true;
	/** In KB: smaller files are skipped by a scan. */
	public static int importFileSize = 10;
	public static String scanPath, scanFav = "";
	public static boolean fileImportWithFav;
	public static boolean filterAll = true, filterEpub, filterPdf, filterMobi, filterFb2, filterChm,
			filterUmd, filterTxt, filterHtml, filterCbz;
	public static int readStateFilter = 0, shelf_sort_by = 0, files_sort_by = 0, shelf_category = 0;
	public static String shelf_sub_collection = "";
	/** 0..3 a fixed engine, anything else picks one by locale. */
	public static int cover_search_engine = -1;

	// ---------------------------------------------------------------- settings: TTS

	public static boolean askForTts, disableAudioFocus;
	public static int tts_divide = 0;
	public static boolean tts_stop_enable, tts_interval_enable, tts_filter_with_regular_expression;
	public static int tts_stop_time = 30, tts_interval_time = 2;
	/** Loaded by initTTSFilters() from the app's filter store. */
	public static ArrayList<TTS_Filter_Item> ttsFilters;

	// ---------------------------------------------------------------- settings: PDF

	public static boolean pdf_annot_button = true, pdf_text_button = true, pdf_dual_page = true,
			pdf_font_hint = true, pdf_show_thumb = true;
	public static int pdf_back_color = 0xffcccccc, pdf_render_quality = 1, pdf_view_mode = 0, pdf_theme = 0;
	public static int pdf_zoom_level = 3;
	public static int pdf_highlight_color = 0x80ffeb3b;

	// ---------------------------------------------------------------- settings: cloud sync

	/** 0 none, 2 Dropbox, 4 Gdrive. */
	public static int syncType = 0;
	public static boolean syncReadingBookFile, syncRecentList, syncBookInWiFiOnly = true;
	public static String dropboxBookPath = "/Apps/Books", gdriveBookPath = "/Apps/Books";

	// ---------------------------------------------------------------- statistics

	public static long statistics_time, statistics_pages, statistics_words;
	public static int statistics_days = 1;
	/** Day number (days since the epoch) last counted by incReadDays(), 0 = none yet. */
	public static long statistics_last_day;
	public static long statistics_start_day = System.currentTimeMillis() - 30 * DAY_MS,
			statistics_end_day = System.currentTimeMillis() + DAY_MS;
	public static int lastStatisticsPage = 1;

	// ---------------------------------------------------------------- settings: misc

	public static boolean keepScreenAwake = true;
	/** Minutes: 1, 2, 5, 10, 30; 100 = unlimited. */
	public static int screenAwakeExtend = 5;
	/** -100 = automatic. */
	public static int brightnessValue = -100;
	public static boolean adjustLed, adjustNightLed;
	public static int disableLedValue = 30;
	public static boolean pageSound;
	public static int pageSoundIndex = 0;
	public static String pageSoundFile = "";
	public static boolean remind1, remind2;
	public static int remind1Time = 60, remind2TimeHour = 22, remind2TimeMinute = 0;
	public static String remind1Text = "", remind2Text = "";
	public static boolean needPasswordProtect;
	public static String startPassword = "";
	public static boolean openLastFile = true;
	public static boolean searchCaseSensitive, searchWholeWord, searchForwardOnly;
	public static boolean askClearMasterIssue = true;
	public static int galleryBrightnessValue = -100;
	public static boolean galleryShowStatusbar = true, galleryWhiteBackground;
	public static int gallerySlideshowInterval = 5;
	public static int myDebugTag = 0;
	public static long invokeRemind1Time;
	public static boolean invokeRemind2;

	// ---------------------------------------------------------------- runtime: reader / open book

	public static BaseEBook ebook;
	public static MRTextView txtView, txtView2;
	public static ScrollView txtScroll, txtScroll2;
	public static ContentLay contentLay;
	public static View baseFrame;
	public static String lastFile = "";
	public static int lastChapter, lastSplitIndex;
	public static long lastPosition;
	public static String lastSearchKey = "";
	/** Encoding of the book read most recently, null when none was set. */
	public static String fileEncoding;
	public static ArrayList<String> splitHtmls = new ArrayList<String>();
	public static ArrayList<String> txts = new ArrayList<String>();
	/** Nominal size of one part of a split html chapter. */
	public static int maxHtmlChapterSize = 30000;
	public static boolean useWebView, isSpeaking, isInAutoScroll;
	public static int lastWebFontSize;
	public static boolean hasNewNoteForUpload, lastFileAnnotUpdated;
	public static ArrayList<Bookmarks> bookmarksList;
	public static ArrayList<String> missedFontsTipped;
	public static boolean hardwareAccelerated = true, fitHardwareAccelerated;
	public static boolean saveThemeHint = true;
	public static String coverImage;
	public static String uploadingBookFile;

	// ---------------------------------------------------------------- runtime: main screen

	public static Context appContext, widgetContext;
	/** 0 recent, 1 online, 2 shelf, 3 files, 4 annotations/statistics. */
	public static int lastTab = 2;
	public static String lastPath;
	public static int lastPathItem;
	/** 0 local, 2 Dropbox, 4 Gdrive. */
	public static int files_from = 0;
	public static int files_type = 0;
	public static String lastDropboxPath, lastGdrivePath;
	public static int recent_last_item = -1, shelf_last_item = -1;
	public static boolean shelfForceUpdate, mainThemeChanged, firstTimeShowShelf = true;
	public static String failedScanBook = "", failedScanProgress = "";
	public static String last_catalog_url = "http://";
	public static CloudRecentItem remoteRecentItem, openFromRemoteRecent;
	public static String tmpRecentListText;
	public static boolean hasStatisticsAction, syncWindowOpened;
	public static boolean forceRebootToMain, forceRebootToTxt;
	public static ArrayList<String> favFolders;
	public static DropboxSync dropbox;
	public static GdriveSync gdrive;
	public static String deviceRandomID = "";
	public static boolean crcError, tmpOutOfMemoryTag, showedImageClickTip, forceEnglishAboutText;
	public static boolean newVersionRun, firstTimeInstall;
	public static long logTime;

	// ---------------------------------------------------------------- environment

	public static boolean isTablet, isLargeTablet, isSmalltablet, isLargePhone, isSmallPhone;
	public static boolean isChinese, isChinesePRC, isAsiaLanguage;
	public static String localeLanguage = "", localeCountry = "";
	public static boolean noMenuKey = true;
	static {
		try {
			initEnvironment(Resources.getSystem().getConfiguration());
		} catch (Throwable e) {
			// no system resources outside Android: the flags keep their defaults
		}
	}

	// ---------------------------------------------------------------- folders

	/** Hidden folder of the app inside the main book folder (caches, covers, backups). */
	public static final String APP_FOLDER = "/.reader";
	public static String book_cache, download_cache_path, download_saved_path, cloud_cache_path;
	public static String xml_files_folder, appDataPath;
	public static String backup_folder, outerCoversFolder, outerImagesFolder, outerFontsFolder;
	public static String tmp_out_file, txtPauseOnlyTagFile;

	// ================================================================ options

	/**
	 * Reads every option from "options1002" into the fields; a missing key keeps the field's
	 * current value, which is its default on a first start. Also sets the environment flags and
	 * the app's folders.
	 */
	public static void LoadOptions(Context ctx) {
		if (ctx == null) return;
		if (appContext == null) {
			appContext = ctx.getApplicationContext();
			if (appContext == null) appContext = ctx;
		}
		try {
			initEnvironment(ctx.getResources().getConfiguration());
			noMenuKey = !ViewConfiguration.get(ctx).hasPermanentMenuKey();
			xml_files_folder = ctx.getApplicationInfo().dataDir + "/shared_prefs";
			appDataPath = ctx.getApplicationInfo().dataDir;
			txtPauseOnlyTagFile = xml_files_folder + "/txt_pause_only.tag";
			day_theme_name = ctx.getString(R.string.day_theme);
			night_theme_name = ctx.getString(R.string.night_theme);
			use12Hour = !DateFormat.is24HourFormat(ctx);
		} catch (Exception e) {
			error(e);
		}

		SharedPreferences sp = ctx.getSharedPreferences("options1002", 0);
		if (!sp.contains("leftMargin")) set_default_Margin();
		if (!sp.contains("shelfCoverSize6")) {
			shelfCoverSize = recentCoverSize = defShelfCoverSize();
			fontSize = isTablet ? 24 : 20;
			statusFontSize = isTablet ? 14 : 12;
			shelfFontSize = isTablet ? 16 : 14;
			landscape2PageMode = isTablet;
		}
		try {
			// visual / text
			fontSize = sp.getFloat("fontSize", fontSize);
			fontName = sp.getString("fontName", fontName);
			fontBold = sp.getBoolean("fontBold", fontBold);
			fontItalic = sp.getBoolean("fontItalic", fontItalic);
			fontUnderline = sp.getBoolean("fontUnderline", fontUnderline);
			fontShadow = sp.getBoolean("fontShadow", fontShadow);
			fontSpace = sp.getInt("fontSpace", fontSpace);
			lineSpace = sp.getInt("lineSpace", lineSpace);
			paragraphSpace = sp.getInt("paragraphSpace", paragraphSpace);
			leftMargin = sp.getInt("leftMargin", leftMargin);
			rightMargin = sp.getInt("rightMargin", rightMargin);
			topMargin = sp.getInt("topMargin", topMargin);
			bottomMargin = sp.getInt("bottomMargin", bottomMargin);
			textJustified = sp.getBoolean("textJustified", textJustified);
			textHyphenation = sp.getBoolean("textHyphenation", textHyphenation);
			hyphenationLang = sp.getString("hyphenationLang", hyphenationLang);
			textCJK = sp.getBoolean("textCJK", textCJK);
			verticalAlignment = sp.getBoolean("verticalAlignment", verticalAlignment);
			textJian2Fan = sp.getBoolean("textJian2Fan", textJian2Fan);
			textFan2Jian = sp.getBoolean("textFan2Jian", textFan2Jian);
			textEncode = sp.getString("textEncode", textEncode);
			indentParagraph = sp.getBoolean("indentParagraph", indentParagraph);
			indentLength = sp.getInt("indentLength", indentLength);
			trimBlankSpace = sp.getBoolean("trimBlankSpace", trimBlankSpace);
			chapterEndPrompt = sp.getBoolean("chapterEndPrompt", chapterEndPrompt);
			keepOneLineWhenPaging = sp.getBoolean("keepOneLineWhenPaging", keepOneLineWhenPaging);
			disableCSS = sp.getBoolean("disableCSS", disableCSS);
			cssFontStyle = sp.getBoolean("cssFontStyle", cssFontStyle);
			cssFontSize = sp.getBoolean("cssFontSize", cssFontSize);
			cssFontColor = sp.getBoolean("cssFontColor", cssFontColor);
			cssAlignment = sp.getBoolean("cssAlignment", cssAlignment);
			cssJustify = sp.getBoolean("cssJustify", cssJustify);
			cssIndent = sp.getBoolean("cssIndent", cssIndent);
			cssLineSpace = sp.getBoolean("cssLineSpace", cssLineSpace);
			cssOthers = sp.getBoolean("cssOthers", cssOthers);
			useCssFont = sp.getBoolean("useCssFont", useCssFont);
			showChromeButton = sp.getBoolean("showChromeButton", showChromeButton);
			landscape2PageMode = sp.getBoolean("landscape2PageMode", landscape2PageMode);
			pageStyle2PageMode = sp.getBoolean("pageStyle2PageMode", pageStyle2PageMode);
			flip_animation = sp.getInt("flip_animation", flip_animation);
			flipSpeed = sp.getInt("flipSpeed", flipSpeed);
			hori_fling_animation = sp.getInt("hori_fling_animation", hori_fling_animation);
			fullscreen = sp.getBoolean("fullscreen", fullscreen);
			immersive_fullscreen = sp.getBoolean("immersive_fullscreen", immersive_fullscreen);
			adjustFontSizeAtSlide = sp.getBoolean("adjustFontSizeAtSlide", adjustFontSizeAtSlide);
			fontsize_edge = sp.getInt("fontsize_edge", fontsize_edge);

			// control
			doTapScreenTop = sp.getInt("doTapScreenTop", doTapScreenTop);
			doTapScreenBottom = sp.getInt("doTapScreenBottom", doTapScreenBottom);
			doTapScreenLeft = sp.getInt("doTapScreenLeft", doTapScreenLeft);
			doTapScreenRight = sp.getInt("doTapScreenRight", doTapScreenRight);
			doSwipeLeftToRight = sp.getInt("doSwipeLeftToRight", doSwipeLeftToRight);
			doSwipeRightToLeft = sp.getInt("doSwipeRightToLeft", doSwipeRightToLeft);
			doSwipeTopToBottom = sp.getInt("doSwipeTopToBottom", doSwipeTopToBottom);
			doSwipeBottomToTop = sp.getInt("doSwipeBottomToTop", doSwipeBottomToTop);
			doVolumeKeyUp = sp.getInt("doVolumeKeyUp", doVolumeKeyUp);
			doVolumeKeyDown = sp.getInt("doVolumeKeyDown", doVolumeKeyDown);
			doDPadUp = sp.getInt("doDPadUp", doDPadUp);
			doDPadDown = sp.getInt("doDPadDown", doDPadDown);
			doDPadLeft = sp.getInt("doDPadLeft", doDPadLeft);
			doDPadRight = sp.getInt("doDPadRight", doDPadRight);
			doDPadCenter = sp.getInt("doDPadCenter", doDPadCenter);
			doHomeKey = sp.getInt("doHomeKey", doHomeKey);
			doBackKey = sp.getInt("doBackKey", doBackKey);
			doSearchKey = sp.getInt("doSearchKey", doSearchKey);
			doMenuKey = sp.getInt("doMenuKey", doMenuKey);
			doCameraKey = sp.getInt("doCameraKey", doCameraKey);
			doHeadsetKey = sp.getInt("doHeadsetKey", doHeadsetKey);
			doMediaPlayPause = sp.getInt("doMediaPlayPause", doMediaPlayPause);
			doMediaPlayNext = sp.getInt("doMediaPlayNext", doMediaPlayNext);
			doMediaPlayPrevious = sp.getInt("doMediaPlayPrevious", doMediaPlayPrevious);
			doLongTap = sp.getInt("doLongTap", doLongTap);
			doShakePhone = sp.getInt("doShakePhone", doShakePhone);
			tapMode = sp.getInt("tapMode", tapMode);
			toggleTapMode = sp.getBoolean("toggleTapMode", toggleTapMode);
			longTapInterval = sp.getFloat("longTapInterval", longTapInterval);
			screenState = sp.getInt("screenState", screenState);
			mult_touch = sp.getBoolean("mult_touch", mult_touch);
			disableMove = sp.getBoolean("disableMove", disableMove);
			allow_scroll_horizontally = sp.getBoolean("allow_scroll_horizontally", allow_scroll_horizontally);
			tilt_turn_page = sp.getBoolean("tilt_turn_page", tilt_turn_page);
			tilt_forward = sp.getInt("tilt_forward", tilt_forward);
			tilt_backward = sp.getInt("tilt_backward", tilt_backward);
			tilt_forward_sensitive = sp.getFloat("tilt_forward_sensitive", tilt_forward_sensitive);
			tilt_backward_sensitive = sp.getFloat("tilt_backward_sensitive", tilt_backward_sensitive);
			askForTiltAction = sp.getBoolean("askForTiltAction", askForTiltAction);
			autoScrollMode = sp.getInt("autoScrollMode", autoScrollMode);
			adjustBrightness = sp.getBoolean("adjustBrightness", adjustBrightness);
			brightness_edge = sp.getInt("brightness_edge", brightness_edge);

			// theme / colours
			fontColor = sp.getInt("fontColor", fontColor);
			backgroundColor = sp.getInt("backgroundColor", backgroundColor);
			useBackgroundImage = sp.getBoolean("useBackgroundImage", useBackgroundImage);
			backgroundImage = sp.getString("backgroundImage", backgroundImage);
			autoTheme = sp.getBoolean("autoTheme", autoTheme);
			autoThemeDay = sp.getBoolean("autoThemeDay", autoThemeDay);
			autoThemeNight = sp.getBoolean("autoThemeNight", autoThemeNight);
			autoThemeDayTime = sp.getInt("autoThemeDayTime", autoThemeDayTime);
			autoThemeNightTime = sp.getInt("autoThemeNightTime", autoThemeNightTime);
			autoThemeDayBrightness = sp.getInt("autoThemeDayBrightness", autoThemeDayBrightness);
			autoThemeNightBrightness = sp.getInt("autoThemeNightBrightness", autoThemeNightBrightness);
			loadThemeWithColorOnly = sp.getBoolean("loadThemeWithColorOnly", loadThemeWithColorOnly);
			mainNightTheme = sp.getBoolean("mainNightTheme", mainNightTheme);
			highlightMode = sp.getInt("highlightMode", highlightMode);
			highlight_color1 = sp.getInt("highlight_color1", highlight_color1);
			highlight_color2 = sp.getInt("highlight_color2", highlight_color2);
			highlight_color3 = sp.getInt("highlight_color3", highlight_color3);
			highlight_color4 = sp.getInt("highlight_color4", highlight_color4);
			underline_color = sp.getInt("underline_color", underline_color);
			strikethrough_color = sp.getInt("strikethrough_color", strikethrough_color);
			squiggly_color = sp.getInt("squiggly_color", squiggly_color);
			bluelightEnable = sp.getBoolean("bluelightEnable", bluelightEnable);
			bluelightOpacity = sp.getInt("bluelightOpacity", bluelightOpacity);

			// status bar
			showStatusbar = sp.getBoolean("showStatusbar", showStatusbar);
			showRemainingTime = sp.getBoolean("showRemainingTime", showRemainingTime);
			remaingTimeInStatusBar = sp.getBoolean("remaingTimeInStatusBar", remaingTimeInStatusBar);
			statusFontSize = sp.getInt("statusFontSize", statusFontSize);
			statusMargin = sp.getInt("statusMargin", statusMargin);
			statusFontColor = sp.getInt("statusFontColor", statusFontColor);
			statusBackColor = sp.getInt("statusBackColor", statusBackColor);
			statusFontName = sp.getString("statusFontName", statusFontName);
			statusCustomizeFont = sp.getBoolean("statusCustomizeFont", statusCustomizeFont);
			statusClickLeft = sp.getInt("statusClickLeft", statusClickLeft);
			statusClickMiddle = sp.getInt("statusClickMiddle", statusClickMiddle);
			statusClickRight = sp.getInt("statusClickRight", statusClickRight);
			statusClickLeft2 = sp.getInt("statusClickLeft2", statusClickLeft2);
			statusClickMiddle2 = sp.getInt("statusClickMiddle2", statusClickMiddle2);
			statusClickRight2 = sp.getInt("statusClickRight2", statusClickRight2);
			use12Hour = sp.getBoolean("use12Hour", use12Hour);

			// shelf / files / import
			default_book_folder = sp.getString("default_book_folder", defaultBookFolder());
			shelfStyle = sp.getInt("shelfStyle", shelfStyle);
			woody = sp.getBoolean("woody", woody);
			firstTimeShowShelf = sp.getBoolean("firstTimeShowShelf", firstTimeShowShelf);
			shelfFontSize = sp.getInt("shelfFontSize5", shelfFontSize);
			shelfBoldFont = sp.getBoolean("shelfBoldFont", shelfBoldFont);
			shelfCoverSize = sp.getInt("shelfCoverSize6", shelfCoverSize);
			recentCoverSize = sp.getInt("recentCoverSize", recentCoverSize);
			fileCoverSize = sp.getInt("fileCoverSize5", fileCoverSize);
			netCoverSize = sp.getInt("netCoverSize5", netCoverSize);
			cover_quality = sp.getInt("cover_quality", cover_quality);
			epubThunbnail = sp.getBoolean("epubThunbnail", epubThunbnail);
			showHiddenFiles = sp.getBoolean("showHiddenFiles", showHiddenFiles);
			showFileDetail = sp.getBoolean("showFileDetail", showFileDetail);
			showDropboxInLocalFiles = sp.getBoolean("showDropboxInLocalFiles", showDropboxInLocalFiles);
			showGdriveInLocalFiles = sp.getBoolean("showGdriveInLocalFiles", showGdriveInLocalFiles);
			fabButtonType = sp.getInt("fabButtonType2", fabButtonType);
			languageID = sp.getInt("languageID", languageID);
			auto_import = sp.getBoolean("auto_import", auto_import);
			auto_import_time = sp.getLong("auto_import_time", auto_import_time);
			importEpub = sp.getBoolean("importEpub", importEpub);
			importFb2 = sp.getBoolean("importFb2", importFb2);
			importChm = sp.getBoolean("importChm", importChm);
			importMobi = sp.getBoolean("importMobi", importMobi);
			importUmd = sp.getBoolean("importUmd", importUmd);
			importTxt = sp.getBoolean("importTxt", importTxt);
			importHtml = sp.getBoolean("importHtml", importHtml);
			importPdf = sp.getBoolean("importPdf", importPdf);
			importCbz = sp.getBoolean("importCbz", importCbz);
			importFileSize = sp.getInt("importFileSize", importFileSize);
			scanPath = sp.getString("scanPath", default_book_folder);
			scanFav = sp.getString("scanFav", scanFav);
			fileImportWithFav = sp.getBoolean("fileImportWithFav", fileImportWithFav);
			filterAll = sp.getBoolean("filterAll", filterAll);
			filterEpub = sp.getBoolean("filterEpub", filterEpub);
			filterPdf = sp.getBoolean("filterPdf", filterPdf);
			filterMobi = sp.getBoolean("filterMobi", filterMobi);
			filterFb2 = sp.getBoolean("filterFb2", filterFb2);
			filterChm = sp.getBoolean("filterChm", filterChm);
			filterUmd = sp.getBoolean("filterUmd", filterUmd);
			filterTxt = sp.getBoolean("filterTxt", filterTxt);
			filterHtml = sp.getBoolean("filterHtml", filterHtml);
			filterCbz = sp.getBoolean("filterCbz", filterCbz);
			readStateFilter = sp.getInt("readStateFilter", readStateFilter);
			shelf_sort_by = sp.getInt("shelf_sort_by", shelf_sort_by);
			files_sort_by = sp.getInt("files_sort_by", files_sort_by);
			shelf_category = sp.getInt("shelf_category", shelf_category);
			shelf_sub_collection = sp.getString("shelf_sub_collection", shelf_sub_collection);
			cover_search_engine = sp.getInt("cover_search_engine", cover_search_engine);

			// TTS
			askForTts = sp.getBoolean("askForTts", askForTts);
			disableAudioFocus = sp.getBoolean("disableAudioFocus", disableAudioFocus);
			tts_divide = sp.getInt("tts_divide", tts_divide);
			tts_stop_enable = sp.getBoolean("tts_stop_enable", tts_stop_enable);
			tts_stop_time = sp.getInt("tts_stop_time", tts_stop_time);
			tts_interval_enable = sp.getBoolean("tts_interval_enable", tts_interval_enable);
			tts_interval_time = sp.getInt("tts_interval_time", tts_interval_time);
			tts_filter_with_regular_expression = sp.getBoolean("tts_filter_with_regular_expression", tts_filter_with_regular_expression);

			// PDF
			pdf_annot_button = sp.getBoolean("pdf_annot_button", pdf_annot_button);
			pdf_text_button = sp.getBoolean("pdf_text_button", pdf_text_button);
			pdf_dual_page = sp.getBoolean("pdf_dual_page", pdf_dual_page);
			pdf_font_hint = sp.getBoolean("pdf_font_hint", pdf_font_hint);
			pdf_show_thumb = sp.getBoolean("pdf_show_thumb", pdf_show_thumb);
			pdf_back_color = sp.getInt("pdf_back_color", pdf_back_color);
			pdf_render_quality = sp.getInt("pdf_render_quality", pdf_render_quality);
			pdf_view_mode = sp.getInt("pdf_view_mode", pdf_view_mode);
			pdf_theme = sp.getInt("pdf_theme", pdf_theme);
			pdf_zoom_level = sp.getInt("pdf_zoom_level", pdf_zoom_level);
			pdf_highlight_color = sp.getInt("pdf_highlight_color", pdf_highlight_color);

			// cloud sync
			syncType = sp.getInt("syncType", syncType);
			syncReadingBookFile = sp.getBoolean("syncReadingBookFile", syncReadingBookFile);
			syncRecentList = sp.getBoolean("syncRecentList", syncRecentList);
			syncBookInWiFiOnly = sp.getBoolean("syncBookInWiFiOnly", syncBookInWiFiOnly);
			dropboxBookPath = sp.getString("dropboxBookPath", dropboxBookPath);
			gdriveBookPath = sp.getString("gdriveBookPath", gdriveBookPath);

			// statistics
			statistics_time = sp.getLong("statistics_time", statistics_time);
			statistics_pages = sp.getLong("statistics_pages", statistics_pages);
			statistics_words = sp.getLong("statistics_words", statistics_words);
			statistics_days = sp.getInt("statistics_days", statistics_days);
			statistics_last_day = sp.getLong("statistics_last_day", statistics_last_day);
			statistics_start_day = sp.getLong("statistics_start_day", statistics_start_day);
			statistics_end_day = sp.getLong("statistics_end_day", statistics_end_day);
			lastStatisticsPage = sp.getInt("lastStatisticsPage", lastStatisticsPage);

			// misc
			keepScreenAwake = sp.getBoolean("keepScreenAwake", keepScreenAwake);
			screenAwakeExtend = sp.getInt("screenAwakeExtend", screenAwakeExtend);
			brightnessValue = sp.getInt("brightnessValue", brightnessValue);
			adjustLed = sp.getBoolean("adjustLed", adjustLed);
			adjustNightLed = sp.getBoolean("adjustNightLed", adjustNightLed);
			disableLedValue = sp.getInt("disableLedValue", disableLedValue);
			pageSound = sp.getBoolean("pageSound", pageSound);
			pageSoundIndex = sp.getInt("pageSoundIndex", pageSoundIndex);
			pageSoundFile = sp.getString("pageSoundFile", pageSoundFile);
			remind1 = sp.getBoolean("remind1", remind1);
			remind1Time = sp.getInt("remind1Time", remind1Time);
			remind1Text = sp.getString("remind1Text", remind1Text);
			remind2 = sp.getBoolean("remind2", remind2);
			remind2TimeHour = sp.getInt("remind2TimeHour", remind2TimeHour);
			remind2TimeMinute = sp.getInt("remind2TimeMinute", remind2TimeMinute);
			remind2Text = sp.getString("remind2Text", remind2Text);
			needPasswordProtect = sp.getBoolean("needPasswordProtect", needPasswordProtect);
			startPassword = sp.getString("startPassword", startPassword);
			openLastFile = sp.getBoolean("openLastFile", openLastFile);
			searchCaseSensitive = sp.getBoolean("searchCaseSensitive", searchCaseSensitive);
			searchWholeWord = sp.getBoolean("searchWholeWord", searchWholeWord);
			searchForwardOnly = sp.getBoolean("searchForwardOnly", searchForwardOnly);
			askClearMasterIssue = sp.getBoolean("askClearMasterIssue", askClearMasterIssue);
			galleryBrightnessValue = sp.getInt("galleryBrightnessValue", galleryBrightnessValue);
			galleryShowStatusbar = sp.getBoolean("galleryShowStatusbar", galleryShowStatusbar);
			gallerySlideshowInterval = sp.getInt("gallerySlideshowInterval", gallerySlideshowInterval);
			galleryWhiteBackground = sp.getBoolean("galleryWhiteBackground", galleryWhiteBackground);

			// user folders (null = derived from the book folder by initPathParameters)
			backup_folder = sp.getString("backup_folder", backup_folder);
			outerCoversFolder = sp.getString("outerCoversFolder", outerCoversFolder);
			outerImagesFolder = sp.getString("outerImagesFolder", outerImagesFolder);
			outerFontsFolder = sp.getString("outerFontsFolder", outerFontsFolder);

			// persisted state
			lastFile = sp.getString("lastFile", lastFile);
			lastTab = sp.getInt("lastTab", lastTab);
			lastPath = sp.getString("lastPath", default_book_folder);
			lastDropboxPath = sp.getString("lastDropboxPath", DROPBOX_TAG + "/");
			lastGdrivePath = sp.getString("lastGdrivePath", GDRIVE_TAG + "/");
			recent_last_item = sp.getInt("recent_last_item", recent_last_item);
			shelf_last_item = sp.getInt("shelf_last_item", shelf_last_item);
			failedScanBook = sp.getString("failedScanBook", failedScanBook);
			last_catalog_url = sp.getString("last_catalog_url", last_catalog_url);
			lastSearchKey = sp.getString("lastSearchKey", lastSearchKey);
			forceRebootToMain = sp.getBoolean("forceRebootToMain", forceRebootToMain);
			forceRebootToTxt = sp.getBoolean("forceRebootToTxt", forceRebootToTxt);
			deviceRandomID = sp.getString("deviceRandomID2", "");
			if (deviceRandomID.length() == 0) deviceRandomID = "" + System.currentTimeMillis();

			// "v10" is cleared by a restore, so the first start after it runs like a new version.
			int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			newVersionRun = !sp.getBoolean("v10", false) || sp.getInt("versionCode", -1) != versionCode;
		} catch (Exception e) {
			error(e);
		}

		applyFreeEdition();
		if (T.isNull(default_book_folder)) default_book_folder = defaultBookFolder();
		initPathParameters(false);
		if (T.isNull(scanPath)) scanPath = default_book_folder;
		if (T.isNull(lastPath)) lastPath = default_book_folder;
	}

	/**
	 * Writes every option to "options1002" (ctx may be null: the app context is used then). The
	 * screen size is stored with them, so a restore on another device can tell size-dependent
	 * values apart.
	 */
	public static void SaveOptions(Context ctx) {
		if (ctx == null) ctx = getContext();
		if (ctx == null) return;
		try {
			applyFreeEdition();
			SharedPreferences.Editor e = ctx.getSharedPreferences("options1002", 0).edit();
			// visual / text
			e.putFloat("fontSize", fontSize);
			e.putString("fontName", fontName);
			e.putBoolean("fontBold", fontBold);
			e.putBoolean("fontItalic", fontItalic);
			e.putBoolean("fontUnderline", fontUnderline);
			e.putBoolean("fontShadow", fontShadow);
			e.putInt("fontSpace", fontSpace);
			e.putInt("lineSpace", lineSpace);
			e.putInt("paragraphSpace", paragraphSpace);
			e.putInt("leftMargin", leftMargin);
			e.putInt("rightMargin", rightMargin);
			e.putInt("topMargin", topMargin);
			e.putInt("bottomMargin", bottomMargin);
			e.putBoolean("textJustified", textJustified);
			e.putBoolean("textHyphenation", textHyphenation);
			e.putString("hyphenationLang", hyphenationLang);
			e.putBoolean("textCJK", textCJK);
			e.putBoolean("verticalAlignment", verticalAlignment);
			e.putBoolean("textJian2Fan", textJian2Fan);
			e.putBoolean("textFan2Jian", textFan2Jian);
			e.putString("textEncode", textEncode);
			e.putBoolean("indentParagraph", indentParagraph);
			e.putInt("indentLength", indentLength);
			e.putBoolean("trimBlankSpace", trimBlankSpace);
			e.putBoolean("chapterEndPrompt", chapterEndPrompt);
			e.putBoolean("keepOneLineWhenPaging", keepOneLineWhenPaging);
			e.putBoolean("disableCSS", disableCSS);
			e.putBoolean("cssFontStyle", cssFontStyle);
			e.putBoolean("cssFontSize", cssFontSize);
			e.putBoolean("cssFontColor", cssFontColor);
			e.putBoolean("cssAlignment", cssAlignment);
			e.putBoolean("cssJustify", cssJustify);
			e.putBoolean("cssIndent", cssIndent);
			e.putBoolean("cssLineSpace", cssLineSpace);
			e.putBoolean("cssOthers", cssOthers);
			e.putBoolean("useCssFont", useCssFont);
			e.putBoolean("showChromeButton", showChromeButton);
			e.putBoolean("landscape2PageMode", landscape2PageMode);
			e.putBoolean("pageStyle2PageMode", pageStyle2PageMode);
			e.putInt("flip_animation", flip_animation);
			e.putInt("flipSpeed", flipSpeed);
			e.putInt("hori_fling_animation", hori_fling_animation);
			e.putBoolean("fullscreen", fullscreen);
			e.putBoolean("immersive_fullscreen", immersive_fullscreen);
			e.putBoolean("adjustFontSizeAtSlide", adjustFontSizeAtSlide);
			e.putInt("fontsize_edge", fontsize_edge);

			// control
			e.putInt("doTapScreenTop", doTapScreenTop);
			e.putInt("doTapScreenBottom", doTapScreenBottom);
			e.putInt("doTapScreenLeft", doTapScreenLeft);
			e.putInt("doTapScreenRight", doTapScreenRight);
			e.putInt("doSwipeLeftToRight", doSwipeLeftToRight);
			e.putInt("doSwipeRightToLeft", doSwipeRightToLeft);
			e.putInt("doSwipeTopToBottom", doSwipeTopToBottom);
			e.putInt("doSwipeBottomToTop", doSwipeBottomToTop);
			e.putInt("doVolumeKeyUp", doVolumeKeyUp);
			e.putInt("doVolumeKeyDown", doVolumeKeyDown);
			e.putInt("doDPadUp", doDPadUp);
			e.putInt("doDPadDown", doDPadDown);
			e.putInt("doDPadLeft", doDPadLeft);
			e.putInt("doDPadRight", doDPadRight);
			e.putInt("doDPadCenter", doDPadCenter);
			e.putInt("doHomeKey", doHomeKey);
			e.putInt("doBackKey", doBackKey);
			e.putInt("doSearchKey", doSearchKey);
			e.putInt("doMenuKey", doMenuKey);
			e.putInt("doCameraKey", doCameraKey);
			e.putInt("doHeadsetKey", doHeadsetKey);
			e.putInt("doMediaPlayPause", doMediaPlayPause);
			e.putInt("doMediaPlayNext", doMediaPlayNext);
			e.putInt("doMediaPlayPrevious", doMediaPlayPrevious);
			e.putInt("doLongTap", doLongTap);
			e.putInt("doShakePhone", doShakePhone);
			e.putInt("tapMode", tapMode);
			e.putBoolean("toggleTapMode", toggleTapMode);
			e.putFloat("longTapInterval", longTapInterval);
			e.putInt("screenState", screenState);
			e.putBoolean("mult_touch", mult_touch);
			e.putBoolean("disableMove", disableMove);
			e.putBoolean("allow_scroll_horizontally", allow_scroll_horizontally);
			e.putBoolean("tilt_turn_page", tilt_turn_page);
			e.putInt("tilt_forward", tilt_forward);
			e.putInt("tilt_backward", tilt_backward);
			e.putFloat("tilt_forward_sensitive", tilt_forward_sensitive);
			e.putFloat("tilt_backward_sensitive", tilt_backward_sensitive);
			e.putBoolean("askForTiltAction", askForTiltAction);
			e.putInt("autoScrollMode", autoScrollMode);
			e.putBoolean("adjustBrightness", adjustBrightness);
			e.putInt("brightness_edge", brightness_edge);

			// theme / colours
			e.putInt("fontColor", fontColor);
			e.putInt("backgroundColor", backgroundColor);
			e.putBoolean("useBackgroundImage", useBackgroundImage);
			e.putString("backgroundImage", backgroundImage);
			e.putBoolean("autoTheme", autoTheme);
			e.putBoolean("autoThemeDay", autoThemeDay);
			e.putBoolean("autoThemeNight", autoThemeNight);
			e.putInt("autoThemeDayTime", autoThemeDayTime);
			e.putInt("autoThemeNightTime", autoThemeNightTime);
			e.putInt("autoThemeDayBrightness", autoThemeDayBrightness);
			e.putInt("autoThemeNightBrightness", autoThemeNightBrightness);
			e.putBoolean("loadThemeWithColorOnly", loadThemeWithColorOnly);
			e.putBoolean("mainNightTheme", mainNightTheme);
			e.putInt("highlightMode", highlightMode);
			e.putInt("highlight_color1", highlight_color1);
			e.putInt("highlight_color2", highlight_color2);
			e.putInt("highlight_color3", highlight_color3);
			e.putInt("highlight_color4", highlight_color4);
			e.putInt("underline_color", underline_color);
			e.putInt("strikethrough_color", strikethrough_color);
			e.putInt("squiggly_color", squiggly_color);
			e.putBoolean("bluelightEnable", bluelightEnable);
			e.putInt("bluelightOpacity", bluelightOpacity);

			// status bar
			e.putBoolean("showStatusbar", showStatusbar);
			e.putBoolean("showRemainingTime", showRemainingTime);
			e.putBoolean("remaingTimeInStatusBar", remaingTimeInStatusBar);
			e.putInt("statusFontSize", statusFontSize);
			e.putInt("statusMargin", statusMargin);
			e.putInt("statusFontColor", statusFontColor);
			e.putInt("statusBackColor", statusBackColor);
			e.putString("statusFontName", statusFontName);
			e.putBoolean("statusCustomizeFont", statusCustomizeFont);
			e.putInt("statusClickLeft", statusClickLeft);
			e.putInt("statusClickMiddle", statusClickMiddle);
			e.putInt("statusClickRight", statusClickRight);
			e.putInt("statusClickLeft2", statusClickLeft2);
			e.putInt("statusClickMiddle2", statusClickMiddle2);
			e.putInt("statusClickRight2", statusClickRight2);
			e.putBoolean("use12Hour", use12Hour);

			// shelf / files / import
			e.putString("default_book_folder", default_book_folder);
			e.putInt("shelfStyle", shelfStyle);
			e.putBoolean("woody", woody);
			e.putBoolean("firstTimeShowShelf", firstTimeShowShelf);
			e.putInt("shelfFontSize5", shelfFontSize);
			e.putBoolean("shelfBoldFont", shelfBoldFont);
			e.putInt("shelfCoverSize6", shelfCoverSize);
			e.putInt("recentCoverSize", recentCoverSize);
			e.putInt("fileCoverSize5", fileCoverSize);
			e.putInt("netCoverSize5", netCoverSize);
			e.putInt("cover_quality", cover_quality);
			e.putBoolean("epubThunbnail", epubThunbnail);
			e.putBoolean("showHiddenFiles", showHiddenFiles);
			e.putBoolean("showFileDetail", showFileDetail);
			e.putBoolean("showDropboxInLocalFiles", showDropboxInLocalFiles);
			e.putBoolean("showGdriveInLocalFiles", showGdriveInLocalFiles);
			e.putInt("fabButtonType2", fabButtonType);
			e.putInt("languageID", languageID);
			e.putBoolean("auto_import", auto_import);
			e.putLong("auto_import_time", auto_import_time);
			e.putBoolean("importEpub", importEpub);
			e.putBoolean("importFb2", importFb2);
			e.putBoolean("importChm", importChm);
			e.putBoolean("importMobi", importMobi);
			e.putBoolean("importUmd", importUmd);
			e.putBoolean("importTxt", importTxt);
			e.putBoolean("importHtml", importHtml);
			e.putBoolean("importPdf", importPdf);
			e.putBoolean("importCbz", importCbz);
			e.putInt("importFileSize", importFileSize);
			e.putString("scanPath", scanPath);
			e.putString("scanFav", scanFav);
			e.putBoolean("fileImportWithFav", fileImportWithFav);
			e.putBoolean("filterAll", filterAll);
			e.putBoolean("filterEpub", filterEpub);
			e.putBoolean("filterPdf", filterPdf);
			e.putBoolean("filterMobi", filterMobi);
			e.putBoolean("filterFb2", filterFb2);
			e.putBoolean("filterChm", filterChm);
			e.putBoolean("filterUmd", filterUmd);
			e.putBoolean("filterTxt", filterTxt);
			e.putBoolean("filterHtml", filterHtml);
			e.putBoolean("filterCbz", filterCbz);
			e.putInt("readStateFilter", readStateFilter);
			e.putInt("shelf_sort_by", shelf_sort_by);
			e.putInt("files_sort_by", files_sort_by);
			e.putInt("shelf_category", shelf_category);
			e.putString("shelf_sub_collection", shelf_sub_collection);
			e.putInt("cover_search_engine", cover_search_engine);

			// TTS
			e.putBoolean("askForTts", askForTts);
			e.putBoolean("disableAudioFocus", disableAudioFocus);
			e.putInt("tts_divide", tts_divide);
			e.putBoolean("tts_stop_enable", tts_stop_enable);
			e.putInt("tts_stop_time", tts_stop_time);
			e.putBoolean("tts_interval_enable", tts_interval_enable);
			e.putInt("tts_interval_time", tts_interval_time);
			e.putBoolean("tts_filter_with_regular_expression", tts_filter_with_regular_expression);

			// PDF
			e.putBoolean("pdf_annot_button", pdf_annot_button);
			e.putBoolean("pdf_text_button", pdf_text_button);
			e.putBoolean("pdf_dual_page", pdf_dual_page);
			e.putBoolean("pdf_font_hint", pdf_font_hint);
			e.putBoolean("pdf_show_thumb", pdf_show_thumb);
			e.putInt("pdf_back_color", pdf_back_color);
			e.putInt("pdf_render_quality", pdf_render_quality);
			e.putInt("pdf_view_mode", pdf_view_mode);
			e.putInt("pdf_theme", pdf_theme);
			e.putInt("pdf_zoom_level", pdf_zoom_level);
			e.putInt("pdf_highlight_color", pdf_highlight_color);

			// cloud sync
			e.putInt("syncType", syncType);
			e.putBoolean("syncReadingBookFile", syncReadingBookFile);
			e.putBoolean("syncRecentList", syncRecentList);
			e.putBoolean("syncBookInWiFiOnly", syncBookInWiFiOnly);
			e.putString("dropboxBookPath", dropboxBookPath);
			e.putString("gdriveBookPath", gdriveBookPath);

			// statistics
			e.putLong("statistics_time", statistics_time);
			e.putLong("statistics_pages", statistics_pages);
			e.putLong("statistics_words", statistics_words);
			e.putInt("statistics_days", statistics_days);
			e.putLong("statistics_last_day", statistics_last_day);
			e.putLong("statistics_start_day", statistics_start_day);
			e.putLong("statistics_end_day", statistics_end_day);
			e.putInt("lastStatisticsPage", lastStatisticsPage);

			// misc
			e.putBoolean("keepScreenAwake", keepScreenAwake);
			e.putInt("screenAwakeExtend", screenAwakeExtend);
			e.putInt("brightnessValue", brightnessValue);
			e.putBoolean("adjustLed", adjustLed);
			e.putBoolean("adjustNightLed", adjustNightLed);
			e.putInt("disableLedValue", disableLedValue);
			e.putBoolean("pageSound", pageSound);
			e.putInt("pageSoundIndex", pageSoundIndex);
			e.putString("pageSoundFile", pageSoundFile);
			e.putBoolean("remind1", remind1);
			e.putInt("remind1Time", remind1Time);
			e.putString("remind1Text", remind1Text);
			e.putBoolean("remind2", remind2);
			e.putInt("remind2TimeHour", remind2TimeHour);
			e.putInt("remind2TimeMinute", remind2TimeMinute);
			e.putString("remind2Text", remind2Text);
			e.putBoolean("needPasswordProtect", needPasswordProtect);
			e.putString("startPassword", startPassword);
			e.putBoolean("openLastFile", openLastFile);
			e.putBoolean("searchCaseSensitive", searchCaseSensitive);
			e.putBoolean("searchWholeWord", searchWholeWord);
			e.putBoolean("searchForwardOnly", searchForwardOnly);
			e.putBoolean("askClearMasterIssue", askClearMasterIssue);
			e.putInt("galleryBrightnessValue", galleryBrightnessValue);
			e.putBoolean("galleryShowStatusbar", galleryShowStatusbar);
			e.putInt("gallerySlideshowInterval", gallerySlideshowInterval);
			e.putBoolean("galleryWhiteBackground", galleryWhiteBackground);
			e.putString("backup_folder", backup_folder);
			e.putString("outerCoversFolder", outerCoversFolder);
			e.putString("outerImagesFolder", outerImagesFolder);
			e.putString("outerFontsFolder", outerFontsFolder);

			// persisted state
			e.putString("lastFile", lastFile);
			e.putInt("lastTab", lastTab);
			e.putString("lastPath", lastPath);
			e.putString("lastDropboxPath", lastDropboxPath);
			e.putString("lastGdrivePath", lastGdrivePath);
			e.putInt("recent_last_item", recent_last_item);
			e.putInt("shelf_last_item", shelf_last_item);
			e.putString("failedScanBook", failedScanBook);
			e.putString("last_catalog_url", last_catalog_url);
			e.putString("lastSearchKey", lastSearchKey);
			e.putBoolean("forceRebootToMain", forceRebootToMain);
			e.putBoolean("forceRebootToTxt", forceRebootToTxt);
			e.putBoolean("inviteProVersion", inviteProVersion);
			e.putString("deviceRandomID2", deviceRandomID);
			e.putLong("screensize", (long) getScreenHeight2() * getScreenWidth2());
			e.putBoolean("v10", true);
			e.putInt("versionCode", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
			e.commit();
		} catch (Exception e) {
			error(e);
		}
	}

	/** The free edition keeps the paid-only options off: action 19 becomes 15 (no action). */
	private static void applyFreeEdition() {
		if (isProVersion) return;
		mult_touch = false;
		needPasswordProtect = false;
		doHeadsetKey = doMediaPlayPause = doMediaPlayNext = doMediaPlayPrevious = NO_ACTION;
		doTapScreenTop = freeAction(doTapScreenTop);
		doTapScreenBottom = freeAction(doTapScreenBottom);
		doTapScreenLeft = freeAction(doTapScreenLeft);
		doTapScreenRight = freeAction(doTapScreenRight);
		doSwipeLeftToRight = freeAction(doSwipeLeftToRight);
		doSwipeRightToLeft = freeAction(doSwipeRightToLeft);
		doSwipeTopToBottom = freeAction(doSwipeTopToBottom);
		doSwipeBottomToTop = freeAction(doSwipeBottomToTop);
		doVolumeKeyUp = freeAction(doVolumeKeyUp);
		doVolumeKeyDown = freeAction(doVolumeKeyDown);
		doDPadUp = freeAction(doDPadUp);
		doDPadDown = freeAction(doDPadDown);
		doDPadLeft = freeAction(doDPadLeft);
		doDPadRight = freeAction(doDPadRight);
		doDPadCenter = freeAction(doDPadCenter);
		doHomeKey = freeAction(doHomeKey);
		doBackKey = freeAction(doBackKey);
		doSearchKey = freeAction(doSearchKey);
		doMenuKey = freeAction(doMenuKey);
		doCameraKey = freeAction(doCameraKey);
		doLongTap = freeAction(doLongTap);
		doShakePhone = freeAction(doShakePhone);
		statusClickLeft = freeAction(statusClickLeft);
		statusClickMiddle = freeAction(statusClickMiddle);
		statusClickRight = freeAction(statusClickRight);
		statusClickLeft2 = freeAction(statusClickLeft2);
		statusClickMiddle2 = freeAction(statusClickMiddle2);
		statusClickRight2 = freeAction(statusClickRight2);
	}

	private static int freeAction(int action) {
		return action == PRO_ACTION ? NO_ACTION : action;
	}

	/** Device class and locale flags from a configuration. */
	private static void initEnvironment(Configuration config) {
		int sw = config.smallestScreenWidthDp;
		isTablet = sw >= 600;
		isLargeTablet = sw >= 720;
		isSmalltablet = isTablet && !isLargeTablet;
		isLargePhone = !isTablet && sw >= 400;
		isSmallPhone = !isTablet && sw < 360;
		Locale l = config.locale != null ? config.locale : Locale.getDefault();
		localeLanguage = l.getLanguage();
		localeCountry = l.getCountry();
		isChinese = localeLanguage.equals("zh");
		isChinesePRC = isChinese && localeCountry.equals("CN");
		isAsiaLanguage = isChinese || localeLanguage.equals("ja") || localeLanguage.equals("ko");
	}

	/** Ads are allowed in the free edition. */
	public static boolean canShowAds() {
		return !isProVersion;
	}

	// ================================================================ defaults

	/** Default key, tap and swipe actions: 0 page up, 1 page down, 15 no action. */
	public static void set_default_Do_Events() {
		doTapScreenTop = 0;
		doTapScreenBottom = 1;
		doTapScreenLeft = 0;
		doTapScreenRight = 1;
		doSwipeLeftToRight = 0;
		doSwipeRightToLeft = 1;
		doSwipeTopToBottom = 0;
		doSwipeBottomToTop = 1;
		doVolumeKeyUp = 0;
		doVolumeKeyDown = 1;
		doDPadUp = 0;
		doDPadDown = 1;
		doDPadLeft = 0;
		doDPadRight = 1;
		doDPadCenter = NO_ACTION;
		doHomeKey = NO_ACTION;
		doBackKey = NO_ACTION;
		doSearchKey = NO_ACTION;
		doMenuKey = NO_ACTION;
		doCameraKey = NO_ACTION;
		doHeadsetKey = NO_ACTION;
		doMediaPlayPause = NO_ACTION;
		doMediaPlayNext = NO_ACTION;
		doMediaPlayPrevious = NO_ACTION;
		doLongTap = NO_ACTION;
		doShakePhone = NO_ACTION;
	}

	public static void set_default_statusbar() {
		statusFontSize = isTablet ? 14 : 12;
		statusMargin = 5;
		statusFontColor = 0xff808080;
		statusBackColor = 0;
		statusFontName = "Default";
		statusCustomizeFont = false;
		statusClickLeft = NO_ACTION;
		statusClickMiddle = NO_ACTION;
		statusClickRight = NO_ACTION;
		statusClickLeft2 = NO_ACTION;
		statusClickMiddle2 = NO_ACTION;
		statusClickRight2 = NO_ACTION;
	}

	public static void set_default_flip() {
		flip_animation = 0;
		flipSpeed = 25;
	}

	public static void set_default_Line_Font_Space() {
		lineSpace = 0;
		fontSpace = 0;
		paragraphSpace = 2;
		fontBold = false;
		fontItalic = false;
		fontUnderline = false;
		fontShadow = false;
		textJustified = false;
		textHyphenation = false;
	}

	/** Page margins in px. */
	public static void set_default_Margin() {
		leftMargin = rightMargin = d(10);
		topMargin = bottomMargin = d(6);
	}

	// ================================================================ folders

	/** The app folder the folders were last derived from. */
	private static String appFolderPath;

	/** The book folder on the device's shared storage (/sdcard/Books on most devices). */
	private static String defaultBookFolder() {
		return Environment.getExternalStorageDirectory() + "/Books";
	}

	/**
	 * Derives the app's folders from default_book_folder: caches, covers, backups and image
	 * folders live in a hidden app folder inside it, downloads beside the books. The folders a
	 * user can choose (backup, covers, images, fonts) are reset to their defaults when force is
	 * set or they were never set; inside the previous app folder they move with it.
	 */
	public static void initPathParameters(boolean force) {
		if (T.isNull(default_book_folder)) default_book_folder = defaultBookFolder();
		String base = default_book_folder + APP_FOLDER;
		book_cache = base + "/Cache";
		download_cache_path = base + "/Covers";
		cloud_cache_path = base + "/Cloud";
		download_saved_path = default_book_folder + "/Downloads";
		tmp_out_file = book_cache + "/tmp.html";
		backup_folder = userFolder(backup_folder, base, "/Backup", force);
		outerCoversFolder = userFolder(outerCoversFolder, base, "/MyCovers", force);
		outerImagesFolder = userFolder(outerImagesFolder, base, "/Images", force);
		if (force || T.isNull(outerFontsFolder)) outerFontsFolder = Environment.getExternalStorageDirectory() + "/fonts";
		appFolderPath = base;
		Context c = appContext != null ? appContext : widgetContext;
		if (c != null && xml_files_folder == null) {
			appDataPath = c.getApplicationInfo().dataDir;
			xml_files_folder = appDataPath + "/shared_prefs";
			txtPauseOnlyTagFile = xml_files_folder + "/txt_pause_only.tag";
		}
	}

	private static String userFolder(String folder, String base, String sub, boolean force) {
		if (force || T.isNull(folder)) return base + sub;
		if (appFolderPath != null && folder.startsWith(appFolderPath + "/"))
			return base + folder.substring(appFolderPath.length());
		return folder;
	}

	// ================================================================ text encodings, TTS filters, lists

	private static final String[] TEXT_ENCODES = {"AUTO", "UTF-8", "UTF-16LE", "UTF-16BE", "GBK", "GB2312",
			"GB18030", "Big5", "Big5-HKSCS", "Shift_JIS", "EUC-JP", "ISO-2022-JP", "EUC-KR", "KOI8-R", "KOI8-U",
			"windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1255",
			"windows-1256", "windows-1257", "windows-1258", "ISO-8859-1", "ISO-8859-2", "ISO-8859-5",
			"ISO-8859-7", "ISO-8859-9", "TIS-620", "US-ASCII"};

	/** Encodings offered for text books; the first is AUTO (detect). */
	public static String[] getTextEncodes() {
		return TEXT_ENCODES;
	}

	private static String ttsFilterFile() {
		return xml_files_folder + "/tts_filters.txt";
	}

	/** Loads ttsFilters from the app's filter store when it is null. */
	public static void initTTSFilters() {
		if (ttsFilters != null) return;
		ttsFilters = new ArrayList<TTS_Filter_Item>();
		String text = T.isFile(ttsFilterFile()) ? T.getFileText(ttsFilterFile()) : null;
		if (text == null) return;
		for (String s : T.text2StringList(text)) {
			int i = s.indexOf("#->#");
			if (i > 0) ttsFilters.add(new TTS_Filter_Item(s.substring(0, i), s.substring(i + 4)));
		}
	}

	/**
	 * Writes ttsFilters as lines "original#->#replacement" to filename, or to the app's filter
	 * store when filename is null. Entries with an empty original are left out.
	 */
	public static boolean saveTTSFilterToFile(String filename) {
		if (filename == null) filename = ttsFilterFile();
		StringBuilder sb = new StringBuilder();
		if (ttsFilters != null) for (TTS_Filter_Item item : ttsFilters)
			if (item.original.length() > 0) sb.append(item.original).append("#->#").append(item.replaceWith).append("\n");
		return T.saveFileText(filename, sb.toString());
	}

	private static ArrayList<String> autoImportFolders;

	private static String autoImportFile() {
		return xml_files_folder + "/auto_import_folders.txt";
	}

	/** Folders scanned by the automatic import; the main book folder until the user changes it. */
	public static ArrayList<String> getAutoImportFolders() {
		if (autoImportFolders == null) {
			autoImportFolders = new ArrayList<String>();
			if (T.isFile(autoImportFile())) {
				for (String s : T.text2StringList(T.getFileText(autoImportFile())))
					if (s.trim().length() > 0) autoImportFolders.add(s.trim());
			} else if (default_book_folder != null)
				autoImportFolders.add(default_book_folder);
		}
		return autoImportFolders;
	}

	public static void saveAutoImportFoldersToFile() {
		StringBuilder sb = new StringBuilder();
		for (String s : getAutoImportFolders()) sb.append(s).append("\n");
		T.saveFileText(autoImportFile(), sb.toString());
	}

	public static void saveLastSearchKey() {
		Context c = getContext();
		if (c != null) c.getSharedPreferences("options1002", 0).edit().putString("lastSearchKey", lastSearchKey).commit();
	}

	/**
	 * Counts today as a reading day. The day after a reset (statistics_last_day 0) is the one
	 * statistics_days already holds.
	 */
	public static void incReadDays() {
		long today = System.currentTimeMillis() / DAY_MS;
		if (today == statistics_last_day) return;
		if (statistics_last_day != 0) statistics_days++;
		statistics_last_day = today;
		Context c = getContext();
		if (c != null) c.getSharedPreferences("options1002", 0).edit().putInt("statistics_days", statistics_days)
				.putLong("statistics_last_day", statistics_last_day).commit();
	}

	// ================================================================ themes

	/** Theme list: slot 0 day theme, slot 1 night theme, user themes, and last the hidden "circle_only". */
	static ArrayList<PageTheme> themeList;
	private static final String DAY_THEME = "Day Theme", NIGHT_THEME = "Night Theme", CIRCLE_THEME = "circle_only";

	private static String themeFolder() {
		return xml_files_folder + "/themes";
	}

	private static String themeFile(String name) {
		return themeFolder() + "/" + name + ".xml";
	}

	public static ArrayList<PageTheme> getThemeList() {
		if (themeList == null) {
			themeList = new ArrayList<PageTheme>();
			dayTheme = PageTheme.load(DAY_THEME);
			if (dayTheme == null) dayTheme = PageTheme.defaultTheme(DAY_THEME, DAY_FONT_COLOR, DAY_BACK_COLOR);
			nightTheme = PageTheme.load(NIGHT_THEME);
			if (nightTheme == null) nightTheme = PageTheme.defaultTheme(NIGHT_THEME, NIGHT_FONT_COLOR, NIGHT_BACK_COLOR);
			themeList.add(dayTheme);
			themeList.add(nightTheme);
			ArrayList<PageTheme> users = new ArrayList<PageTheme>();
			File[] files = new File(themeFolder()).listFiles();
			if (files != null) for (File f : files) {
				String name = f.getName();
				if (!name.endsWith(".xml")) continue;
				name = name.substring(0, name.length() - 4);
				if (name.equals(DAY_THEME) || name.equals(NIGHT_THEME) || name.equals(CIRCLE_THEME)) continue;
				PageTheme t = PageTheme.load(name);
				if (t != null) users.add(t);
			}
			Collections.sort(users, new Comparator<PageTheme>() {
				public int compare(PageTheme t1, PageTheme t2) {
					return t1.pName.compareToIgnoreCase(t2.pName);
				}
			});
			themeList.addAll(users);
			PageTheme circle = PageTheme.load(CIRCLE_THEME);
			themeList.add(circle != null ? circle : PageTheme.fromSettings(CIRCLE_THEME));
		}
		return themeList;
	}

	/** Index of a theme in getThemeList(), -1 if there is none of that name. */
	public static int getThemeId(String themeName) {
		ArrayList<PageTheme> list = getThemeList();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).pName.equals(themeName)) return i;
		return -1;
	}

	/** Saves the current visual settings as a theme (a new one or over one of that name). */
	public static void saveTheme(String themeName, boolean updateList) {
		PageTheme.fromSettings(themeName).saveToXml(themeName, updateList);
	}

	/** Applies a saved theme: its colours, and unless only colours are wanted its font. */
	public static void loadTheme(String themeName) {
		int id = getThemeId(themeName);
		if (id == -1) return;
		PageTheme t = getThemeList().get(id);
		fontColor = t.pFontColor;
		backgroundColor = t.pBackgroundColor;
		useBackgroundImage = t.pUseBackgroundImage && !T.isNull(t.pBackgroundImage);
		if (!T.isNull(t.pBackgroundImage)) backgroundImage = t.pBackgroundImage;
		if (!loadThemeWithColorOnly && !t.emptyFontStyle) {
			fontName = t.pFontName;
			fontSize = t.pFontSize;
			fontBold = t.pFontBold;
			fontItalic = t.pFontItalic;
			fontUnderline = t.pFontUnderline;
			fontShadow = t.pFontShadow;
		}
		// the open reader shows the loaded theme at once
		if (ActivityTxt.selfPref != null && !ActivityTxt.selfPref.isFinishing()) ActivityTxt.selfPref.refreshTxtRender();
	}

	public static void renameTheme(String oldName, String newName) {
		int id = getThemeId(oldName);
		if (id == -1) return;
		PageTheme t = getThemeList().get(id);
		t.pName = newName;
		t.displayName = newName;
		t.saveToXml(newName, false);
		new File(themeFile(oldName)).delete();
	}

	public static void deleteTheme(String themeName) {
		int id = getThemeId(themeName);
		if (id != -1) getThemeList().remove(id);
		new File(themeFile(themeName)).delete();
	}

	// ================================================================ nested types

	/** Callback of FlipImageView when a flip animation ends. */
	public interface AfterFlipCurl {
		void Finished(boolean done);
	}

	/** A bookmark of a book (stored by BookDb); drawY/drawY2 are where ContentLay draws its tag. */
	public static class Bookmark {
		public String filename, name;
		public int chapter, splitIndex;
		public long position, time;
		public int color;
		public int drawY, drawY2;

		public Bookmark(String filename, String name, int chapter, int splitIndex, long position, long time, int color) {
			this.filename = filename;
			this.name = name;
			this.chapter = chapter;
			this.splitIndex = splitIndex;
			this.position = position;
			this.time = time;
			this.color = color;
		}
	}

	/** The bookmarks of one file. */
	public static class Bookmarks {
		public String filename;
		public ArrayList<Bookmark> list = new ArrayList<Bookmark>();

		public Bookmarks(String filename) {
			this.filename = filename;
		}

		/** Removes a bookmark from the list and from the database. */
		public void remove(Bookmark b) {
			list.remove(b);
			BookDb.removeBookmark(b);
		}
	}

	/**
	 * The recent-book entry another device uploaded to the sync cloud. The text has one
	 * "key=value" per line: device, file (its path on that device), cloud (the book in the
	 * cloud), book (its name) and progress (percent). ok is false when device or cloud is missing.
	 */
	public static class CloudRecentItem {
		public boolean ok;
		public String cloudFile = "", remoteDeviceId = "", filenameInUploadedDevice = "", bookName = "";
		public float readingProgress;

		public CloudRecentItem(String downloadedText) {
			if (downloadedText == null) return;
			for (String line : downloadedText.split("\n")) {
				int i = line.indexOf('=');
				if (i <= 0) continue;
				String key = line.substring(0, i).trim(), value = line.substring(i + 1).trim();
				if (key.equals("device")) remoteDeviceId = value;
				else if (key.equals("file")) filenameInUploadedDevice = value;
				else if (key.equals("cloud")) cloudFile = value;
				else if (key.equals("book")) bookName = value;
				else if (key.equals("progress")) try {
					readingProgress = Float.valueOf(value);
				} catch (NumberFormatException e) {
					error(e);
				}
			}
			ok = remoteDeviceId.length() > 0 && cloudFile.length() > 0;
		}
	}

	/** An item of an image list: a file found in a folder (from 0) or a built-in image. */
	public static class MyDrawable {
		public int from;
		public String filename, imageName;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof MyDrawable)) return false;
			MyDrawable d = (MyDrawable) o;
			return d.from == from && eq(d.filename, filename) && eq(d.imageName, imageName);
		}

		@Override
		public int hashCode() {
			return from * 31 + (filename == null ? 0 : filename.hashCode()) * 17 + (imageName == null ? 0 : imageName.hashCode());
		}

		private static boolean eq(String s1, String s2) {
			return s1 == null ? s2 == null : s1.equals(s2);
		}
	}

	/** A search-and-replace pair applied to text before it is spoken. */
	public static class TTS_Filter_Item {
		public String original, replaceWith;

		public TTS_Filter_Item(String original, String replaceWith) {
			this.original = original;
			this.replaceWith = replaceWith;
		}
	}

	/** A page theme: colours, background image and font, saved as an xml file per theme. */
	public static class PageTheme {
		public String pName, displayName, pFontName, pBackgroundImage = "";
		public float pFontSize;
		public int pFontColor, pBackgroundColor;
		public boolean pUseBackgroundImage, pFontBold, pFontItalic, pFontUnderline, pFontShadow;
		/** The theme holds colours only, no font. */
		public boolean emptyFontStyle;

		static String displayNameOf(String name) {
			return name.equals(DAY_THEME) ? day_theme_name : name.equals(NIGHT_THEME) ? night_theme_name : name;
		}

		/** A theme of the current visual settings. */
		static PageTheme fromSettings(String name) {
			PageTheme t = new PageTheme();
			t.pName = name;
			t.displayName = displayNameOf(name);
			t.pFontName = fontName;
			t.pFontSize = fontSize;
			t.pFontColor = fontColor;
			t.pBackgroundColor = backgroundColor;
			t.pUseBackgroundImage = useBackgroundImage;
			t.pBackgroundImage = backgroundImage == null ? "" : backgroundImage;
			t.pFontBold = fontBold;
			t.pFontItalic = fontItalic;
			t.pFontUnderline = fontUnderline;
			t.pFontShadow = fontShadow;
			return t;
		}

		/** The built-in day or night theme: colours only. */
		static PageTheme defaultTheme(String name, int fontColor, int backColor) {
			PageTheme t = fromSettings(name);
			t.pFontColor = fontColor;
			t.pBackgroundColor = backColor;
			t.pUseBackgroundImage = false;
			t.pBackgroundImage = "";
			t.emptyFontStyle = true;
			return t;
		}

		/** The theme saved under name, or null if there is none. */
		static PageTheme load(String name) {
			File f = new File(themeFile(name));
			if (!f.isFile()) return null;
			Properties p = new Properties();
			InputStream is = null;
			try {
				is = new FileInputStream(f);
				p.loadFromXML(is);
			} catch (Exception e) {
				error(e);
				return null;
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
			}
			PageTheme t = new PageTheme();
			t.pName = name;
			t.displayName = displayNameOf(name);
			t.emptyFontStyle = !p.containsKey("fontName");
			t.pFontName = p.getProperty("fontName", fontName);
			t.pFontSize = Float.valueOf(p.getProperty("fontSize", "" + fontSize));
			t.pFontColor = Integer.valueOf(p.getProperty("fontColor", "" + fontColor));
			t.pBackgroundColor = Integer.valueOf(p.getProperty("backgroundColor", "" + backgroundColor));
			t.pUseBackgroundImage = Boolean.valueOf(p.getProperty("useBackgroundImage", "false"));
			t.pBackgroundImage = p.getProperty("backgroundImage", "");
			t.pFontBold = Boolean.valueOf(p.getProperty("fontBold", "false"));
			t.pFontItalic = Boolean.valueOf(p.getProperty("fontItalic", "false"));
			t.pFontUnderline = Boolean.valueOf(p.getProperty("fontUnderline", "false"));
			t.pFontShadow = Boolean.valueOf(p.getProperty("fontShadow", "false"));
			return t;
		}

		/**
		 * Writes this theme to the file of themeName. With updateList the theme list takes it in
		 * place of a theme of the same name, else before the hidden last entry; the day and night
		 * slots also become dayTheme and nightTheme.
		 */
		public void saveToXml(String themeName, boolean updateList) {
			Properties p = new Properties();
			if (!emptyFontStyle) {
				p.setProperty("fontName", pFontName == null ? "" : pFontName);
				p.setProperty("fontSize", "" + pFontSize);
				p.setProperty("fontBold", "" + pFontBold);
				p.setProperty("fontItalic", "" + pFontItalic);
				p.setProperty("fontUnderline", "" + pFontUnderline);
				p.setProperty("fontShadow", "" + pFontShadow);
			}
			p.setProperty("fontColor", "" + pFontColor);
			p.setProperty("backgroundColor", "" + pBackgroundColor);
			p.setProperty("useBackgroundImage", "" + pUseBackgroundImage);
			p.setProperty("backgroundImage", pBackgroundImage == null ? "" : pBackgroundImage);
			OutputStream os = null;
			try {
				T.createFolder(themeFolder());
				os = new FileOutputStream(themeFile(themeName));
				p.storeToXML(os, null);
			} catch (Exception e) {
				error(e);
			} finally {
				try {
					if (os != null) os.close();
				} catch (Exception e) {
				}
			}
			if (updateList) {
				pName = themeName;
				displayName = displayNameOf(themeName);
				ArrayList<PageTheme> list = getThemeList();
				int id = getThemeId(themeName);
				if (id != -1) list.set(id, this);
				else list.add(themeName.equals(CIRCLE_THEME) ? list.size() : list.size() - 1, this);
				if (themeName.equals(DAY_THEME)) dayTheme = this;
				if (themeName.equals(NIGHT_THEME)) nightTheme = this;
			}
		}

		/** The background image of the theme as an item of the background image list, or null. */
		public MyDrawable getDrawableImage() {
			if (T.isNull(pBackgroundImage)) return null;
			for (MyDrawable d : getBackgroundImages(true))
				if (pBackgroundImage.equals(d.imageName) || pBackgroundImage.equals(d.filename)) return d;
			if (!T.isFile(pBackgroundImage)) return null;
			MyDrawable d = new MyDrawable();
			d.from = 0;
			d.filename = pBackgroundImage;
			d.imageName = T.getOnlyFilename(pBackgroundImage);
			return d;
		}
	}

	// ---------------------------------------------------------------- helpers


	private static final String TAG = "Books";

	// ====================================================================== logging / analytics

	/** Largest size of the log file before it is started again. */
	private static final long MAX_LOG_FILE_SIZE = 256 * 1024;
	/** Analytics events not yet written out by trackerDispatch(). */
	private static final ArrayList<String> trackerEvents = new ArrayList<String>();

	public static void log(String msg) {
		log(msg, false);
	}

	/**
	 * Debug log; important messages (force) are also appended to the log file in the app's files
	 * folder, so they survive a crash or a kill by the system.
	 */
	public static void log(String msg, boolean force) {
		if (msg == null) msg = "null";
		Log.i(TAG, msg);
		if (force) appendLogFile(msg);
	}

	public static void error(Throwable e) {
		if (e == null) return;
		Log.e(TAG, errorMsg(e), e);
		// The picture viewer clears its caches once it sees this flag.
		if (e instanceof OutOfMemoryError) A.tmpOutOfMemoryTag = true;
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		appendLogFile(sw.toString());
	}

	/** A readable message of an exception: its message, or its class name when it has none. */
	public static String errorMsg(Throwable e) {
		if (e == null) return "";
		String msg = e.getLocalizedMessage();
		if (msg == null || msg.trim().length() == 0) return e.getClass().getName();
		return msg;
	}

	/** Logs tag with the memory in use: Java heap used / max and the native heap. */
	public static void saveMemoryLog(String tag) {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		log((tag == null ? "" : tag) + " memory: " + (used >> 10) + "K / " + (rt.maxMemory() >> 10) + "K, native: "
				+ (Debug.getNativeHeapAllocatedSize() >> 10) + "K");
	}

	/** Device and app information put in front of a crash report. */
	public static String createAppInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("App: ").append(getVerionName()).append(" (").append(getAppTag()).append(")\n");
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
		sb.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
		sb.append("CPU: ").append(BUILD_CPU(1)).append("\n");
		sb.append("Screen: ").append(getScreenWidth2()).append("x").append(getScreenHeight2()).append(", density ")
				.append(getDensity()).append(isTabletScreen() ? ", tablet" : "").append("\n");
		Runtime rt = Runtime.getRuntime();
		sb.append("Memory: ").append(formateSize(rt.totalMemory() - rt.freeMemory())).append(" / ")
				.append(formateSize(rt.maxMemory())).append("\n");
		sb.append("Locale: ").append(getLocale()).append("\n");
		sb.append("Time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date())).append("\n");
		sb.append("-----------\n");
		return sb.toString();
	}

	/**
	 * Analytics is a service this build does not include: events are kept here and written to the
	 * log by trackerDispatch().
	 */
	public static void trackEvent(String category, String action, String label, int value) {
		addTrackerEvent("event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public static void trackPageView(String page) {
		addTrackerEvent("page: " + page);
	}

	/** Writes out the kept analytics events; on exit (true) they also go to the log file. */
	public static void trackerDispatch(boolean exiting) {
		ArrayList<String> events;
		synchronized (trackerEvents) {
			if (trackerEvents.size() == 0) return;
			events = new ArrayList<String>(trackerEvents);
			trackerEvents.clear();
		}
		for (String s : events)
			log("[track] " + s, exiting);
	}

	private static void addTrackerEvent(String s) {
		synchronized (trackerEvents) {
			trackerEvents.add(new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " " + s);
			// Without a dispatch the oldest events are dropped, so the list stays small.
			while (trackerEvents.size() > 100) trackerEvents.remove(0);
		}
	}

	/** Lock of the log file (apart from the class lock, which callers of error() may hold). */
	private static final Object logFileLock = new Object();

	private static void appendLogFile(String msg) {
		synchronized (logFileLock) {
			writeLogFile(msg);
		}
	}

	private static void writeLogFile(String msg) {
		try {
			Context ctx = getContext();
			if (ctx == null || ctx.getFilesDir() == null) return;
			File f = new File(ctx.getFilesDir(), "log.txt");
			boolean append = f.length() < MAX_LOG_FILE_SIZE;
			Writer w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8");
			try {
				w.write(new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()) + " " + msg + "\n");
			} finally {
				w.close();
			}
		} catch (Throwable e) {
			Log.e(TAG, "log file", e);
		}
	}

	// ====================================================================== screen / device

	private static float density;

	/** The application context: A.appContext, a widget's context, or that of a live activity. */
	public static Context getContext() {
		if (A.appContext != null) return A.appContext;
		if (A.widgetContext != null) return A.widgetContext;
		Activity act = ActivityMain.selfPref != null ? ActivityMain.selfPref : ActivityTxt.selfPref;
		if (act != null) return act.getApplicationContext() != null ? act.getApplicationContext() : act;
		return null;
	}

	/** The activity in front: the reader while it is open, else the main screen. */
	public static Activity getAct() {
		if (ActivityTxt.selfPref != null && !ActivityTxt.selfPref.isFinishing()) return ActivityTxt.selfPref;
		if (ActivityMain.selfPref != null) return ActivityMain.selfPref;
		return ActivityTxt.selfPref;
	}

	private static Resources res() {
		Context ctx = getContext();
		return ctx != null ? ctx.getResources() : Resources.getSystem();
	}

	public static float getDensity() {
		if (density > 0) return density;
		float dn = res().getDisplayMetrics().density;
		// kept once the app's own resources answer (the system's may differ)
		if (getContext() != null) density = dn;
		return dn > 0 ? dn : 1;
	}

	/** dp to px, rounded (fractions such as 2.2 dp are allowed). */
	public static int d(float dp) {
		float px = dp * getDensity();
		return (int) (px >= 0 ? px + 0.5f : px - 0.5f);
	}

	public static float df(float dp) {
		return dp * getDensity();
	}

	/** px to dp, the inverse of d(). */
	public static int vd(int px) {
		return Math.round(px / getDensity());
	}

	/** Current width of the screen in px (changes with the orientation). */
	public static int getScreenWidth() {
		return res().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return res().getDisplayMetrics().heightPixels;
	}

	private static int realScreenWidth, realScreenHeight;

	/** Real width of the display (system bars included) in the current orientation. */
	public static int getScreenWidth2() {
		DisplayMetrics dm = getRealMetrics();
		return dm != null ? dm.widthPixels : getScreenWidth();
	}

	public static int getScreenHeight2() {
		DisplayMetrics dm = getRealMetrics();
		return dm != null ? dm.heightPixels : getScreenHeight();
	}

	/** Measures the real display size again (start, resume, configuration change); returns the height. */
	public static int getScreenRealHeight(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = act != null ? act.getWindowManager().getDefaultDisplay() : null;
		if (display == null) {
			DisplayMetrics real = getRealMetrics();
			if (real == null) return getScreenHeight();
			dm = real;
		} else if (Build.VERSION.SDK_INT >= 17) display.getRealMetrics(dm);
		else display.getMetrics(dm);
		realScreenWidth = dm.widthPixels;
		realScreenHeight = dm.heightPixels;
		if (dm.density > 0) density = dm.density;
		return realScreenHeight;
	}

	private static DisplayMetrics getRealMetrics() {
		Context ctx = getContext();
		if (ctx == null) return null;
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null || wm.getDefaultDisplay() == null) return null;
		DisplayMetrics dm = new DisplayMetrics();
		if (Build.VERSION.SDK_INT >= 17) wm.getDefaultDisplay().getRealMetrics(dm);
		else wm.getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * screenState (the orientation option) as an ActivityInfo orientation: 0 system, 1 portrait, 2
	 * landscape, then (wider list) 3 reverse portrait, 4 reverse landscape, 5 sensor portrait, 6
	 * sensor landscape, 7 full sensor.
	 */
	public static int getScreenOrientation(int screenState) {
		switch (screenState) {
		case 1: return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case 2: return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case 3: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		case 4: return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case 5: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		case 6: return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		case 7: return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		default: return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	public static boolean isLandscape() {
		return res().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private static boolean isTabletScreen() {
		return res().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** A very large tablet (smallest width of 900 dp or more). */
	public static boolean isSuperTablet() {
		return res().getConfiguration().smallestScreenWidthDp >= 900;
	}

	/** A tablet with a high-resolution (xhdpi or denser) screen. */
	public static boolean isHighResulotionTablet() {
		return isTabletScreen() && getDensity() >= 2;
	}

	/** True when the free heap is below percent % of the largest heap the app may use. */
	public static boolean isLowMemory(int percent) {
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		long free = max - (rt.totalMemory() - rt.freeMemory());
		return free < max / 100 * percent;
	}

	/** 1 on a device with little memory, 0 otherwise, -1 not yet known. */
	private static int lowestMemoryDevice = -1;

	/** Devices with a small heap (or declared low-RAM) keep no chapter texts or images cached. */
	public static boolean isLowestMemory() {
		if (lowestMemoryDevice != -1) return lowestMemoryDevice == 1;
		boolean low = Runtime.getRuntime().maxMemory() < 48L * 1024 * 1024;
		Context ctx = getContext();
		if (!low && ctx != null && Build.VERSION.SDK_INT >= 19) {
			android.app.ActivityManager am = (android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null && am.isLowRamDevice()) low = true;
		}
		if (ctx != null) lowestMemoryDevice = low ? 1 : 0;
		return low;
	}

	public static boolean isNetworkConnecting() {
		Context ctx = getContext();
		return ctx != null && T.isNetworkConnecting(ctx);
	}

	private static boolean isWifiConnected() {
		Context ctx = getContext();
		if (ctx == null) return false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Night colours: in the reader those of the page (a dark background), elsewhere the main
	 * screen's night theme.
	 */
	public static boolean isNightState() {
		if (ActivityTxt.selfPref != null && !ActivityTxt.selfPref.isFinishing()) {
			if (A.useBackgroundImage) return T.getColorValue(A.fontColor) > 150;
			return T.getColorValue(A.backgroundColor) < 110;
		}
		return A.mainNightTheme;
	}

	public static boolean permissionAllow(Activity act, String permission) {
		if (Build.VERSION.SDK_INT < 23) return true;
		Context ctx = act != null ? act : getContext();
		if (ctx == null) return false;
		return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The reader's window goes immersive (true) or shows the system bars again (false). */
	public static void setSystemUiVisibility(boolean immersive) {
		ActivityTxt act = ActivityTxt.selfPref;
		if (act == null || act.isFinishing() || act.getWindow() == null) return;
		setSystemUiVisibility(act.getWindow().getDecorView(), immersive);
	}

	/** Hides the system bars of decorView (immersive mode, when that option is on) or shows them. */
	public static void setSystemUiVisibility(View decorView, boolean immersive) {
		if (decorView == null || Build.VERSION.SDK_INT < 19) return;
		try {
			if (immersive && A.immersive_fullscreen)
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			else
				decorView.setSystemUiVisibility(A.immersive_fullscreen ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						: View.SYSTEM_UI_FLAG_VISIBLE);
		} catch (Exception e) {
			error(e);
		}
	}

	/** The device has a soft navigation bar (no hardware back/menu keys). */
	public static boolean sysHasNavBar() {
		Context ctx = getContext();
		if (ctx == null) return false;
		Resources r = ctx.getResources();
		int id = r.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0) try {
			return r.getBoolean(id);
		} catch (Exception e) {
		}
		if (realScreenHeight > 0 && realScreenWidth > 0) {
			DisplayMetrics dm = r.getDisplayMetrics();
			if (realScreenHeight > dm.heightPixels && realScreenWidth == dm.widthPixels
					|| realScreenWidth > dm.widthPixels && realScreenHeight == dm.heightPixels)
				return true;
		}
		return !ViewConfiguration.get(ctx).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	/**
	 * Name of the CPU ABI used as the asset sub-folder of a native library: 1 the preferred ABI, 2
	 * the next one the device runs, and so on.
	 */
	public static String BUILD_CPU(int index) {
		String[] abis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS : new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
		if (abis == null || abis.length == 0) return "armeabi";
		int i = Math.max(1, index) - 1;
		String abi = i < abis.length ? abis[i] : abis[abis.length - 1];
		return T.isNull(abi) ? abis[0] : abi;
	}

	/** Short tag of this app and edition (used in tracking labels). */
	public static String getAppTag() {
		return (A.isProVersion ? "pro" : "free") + (A.isAmazonVersion ? "_amazon" : "");
	}

	public static String getVerionName() {
		Context ctx = getContext();
		if (ctx == null) return "";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	// ====================================================================== files, paths, covers

	/**
	 * The name to judge a file by: for an archive entry ("book.zip?folder/inner.epub") the entry's
	 * name, else the file itself; lower case.
	 */
	private static String typeName(String filename) {
		if (filename == null) return "";
		String s = filename.toLowerCase(Locale.ENGLISH);
		int i = s.lastIndexOf('?');
		if (i != -1 && i < s.length() - 1 && s.indexOf('.', i) != -1) s = s.substring(i + 1);
		return s;
	}

	/**
	 * File-type code: 0 txt, 1 html, 2 epub, 4 umd, 5 fb2 (also .fb2.zip), 6 chm, 7 pdf, 8 mobi
	 * (.mobi/.azw/.azw3/.prc), 10 cbz, 11 cbr, 12 any other file.
	 */
	public static int getFileType(String filename) {
		String s = typeName(filename);
		if (s.endsWith(".txt")) return 0;
		if (s.endsWith(".html") || s.endsWith(".htm") || s.endsWith(".xhtml") || s.endsWith(".shtml")) return 1;
		if (s.endsWith(".epub")) return 2;
		if (s.endsWith(".umd")) return 4;
		if (s.endsWith(".fb2") || s.endsWith(".fb2.zip")) return 5;
		if (s.endsWith(".chm")) return 6;
		if (s.endsWith(".pdf")) return 7;
		if (s.endsWith(".mobi") || s.endsWith(".azw") || s.endsWith(".azw3") || s.endsWith(".prc")) return 8;
		if (s.endsWith(".cbz")) return 10;
		if (s.endsWith(".cbr")) return 11;
		return 12;
	}

	/** File type of the open book (A.lastFile). */
	public static int getFileType() {
		return getFileType(A.lastFile);
	}

	/**
	 * How the reader shows a file: 0 plain text, 1 html, 7 pdf, 100 a chaptered e-book (epub, umd,
	 * fb2, chm, mobi, cnpub) read through A.ebook. Any other file is shown as plain text.
	 */
	public static int getBookType(String filename) {
		switch (getFileType(filename)) {
		case 1: return 1;
		case 7: return 7;
		case 2: case 4: case 5: case 6: case 8: return 100;
		default: return typeName(filename).endsWith(".cnpub") ? 100 : 0;
		}
	}

	/** Book type of the open book; an opened e-book counts as 100 whatever its name. */
	public static int getBookType() {
		int type = getBookType(A.lastFile);
		if (type == 0 && A.ebook != null) return 100;
		return type;
	}

	/** A book format the reader (or, for cbz/cbr, the picture viewer) opens. */
	public static boolean isSupportedFile(String filename) {
		return getFileType(filename) != 12 || typeName(filename).endsWith(".cnpub");
	}

	/** A book file that can be opened and added to the shelf (not a partial ".mr" download). */
	public static boolean isReadableFile(String filename) {
		if (T.isNull(filename) || filename.toLowerCase(Locale.ENGLISH).endsWith(".mr")) return false;
		return isSupportedFile(filename);
	}

	/** Image extensions, with or without the dot: jpg, jpeg, png, gif, bmp, webp. */
	public static boolean isImageFileExt(String ext) {
		if (ext == null) return false;
		String e = ext.toLowerCase(Locale.ENGLISH);
		if (e.startsWith(".")) e = e.substring(1);
		return e.equals("jpg") || e.equals("jpeg") || e.equals("png") || e.equals("gif") || e.equals("bmp")
				|| e.equals("webp");
	}

	/** A known MIME type (not a book) that a system app opens; wildcard types mean unknown. */
	public static boolean isMimeWithSystem(String mimeType) {
		if (T.isNull(mimeType)) return false;
		int i = mimeType.indexOf('/');
		return i > 0 && i < mimeType.length() - 1 && !mimeType.endsWith("/*");
	}

	/** Drawable id for a file row of the file list. */
	public static int getFileIcon(String filename) {
		switch (getFileType(filename)) {
		case 0: case 4: return R.drawable.aitxt;
		case 1: case 6: return R.drawable.aiweb;
		case 2: return R.drawable.aiepub;
		case 5: return R.drawable.aifb2;
		case 7: return R.drawable.aipdf;
		case 8: return R.drawable.aimobi;
		case 10: return R.drawable.aicbz;
		case 11: return R.drawable.aicbr;
		default: return typeName(filename).endsWith(".cnpub") ? R.drawable.aiepub : R.drawable.aiunknow;
		}
	}

	/** Book name from a file name: no folder and no extension ("x.fb2.zip" gives "x"). */
	public static String getBookFilename(String filename) {
		String s = filename == null ? "" : filename;
		int q = s.lastIndexOf('?');
		if (q != -1) s = s.substring(q + 1);
		s = T.getFilename(s);
		if (s.toLowerCase(Locale.ENGLISH).endsWith(".fb2.zip")) return s.substring(0, s.length() - 8);
		return T.getOnlyFilename(s);
	}

	private static String coverCacheName(String filename) {
		return A.download_cache_path + "/" + T.getFilename(filename);
	}

	/** The book's thumbnail in the cover cache ("<name>_1.png"), "" when there is none. */
	public static String getBookThumbFile(String filename) {
		String thumb = coverCacheName(filename) + "_1.png";
		return isImageFile(thumb) ? thumb : "";
	}

	/** The book's full cover in the cover cache: "<name>_2.png". */
	public static String getBookCoverFile(String filename) {
		return coverCacheName(filename) + "_2.png";
	}

	private static boolean isImageFile(String file) {
		return file != null && new File(file).length() > 0;
	}

	/**
	 * The shelf cover: the user's cover ("_3.png") or the thumbnail ("_1.png") as a path starting
	 * with "/", otherwise the default cover's drawable id in decimal text.
	 */
	public static String getShelfCoverFile(String filename) {
		String base = coverCacheName(filename);
		if (isImageFile(base + "_3.png")) return base + "_3.png";
		if (isImageFile(base + "_1.png")) return base + "_1.png";
		return "" + R.drawable.w_book_bottom;
	}

	/**
	 * Shelf cover as stored with the book in db (the widget's own database when the app is not
	 * running); original true prefers the book's own full cover. Same result form as
	 * getShelfCoverFile(String).
	 */
	public static String getShelfCoverFile(SQLiteDatabase db, String filename, boolean original) {
		if (original) {
			String best = getShelfBestCoverFile(filename);
			if (!T.isNull(best)) return best;
		}
		if (db != null) try {
			BookDb.BookInfo bi = BookDb.getBook(db, filename, -1);
			if (bi != null && !T.isNull(bi.thumbFile) && bi.thumbFile.startsWith("/") && isImageFile(bi.thumbFile))
				return bi.thumbFile;
		} catch (Exception e) {
			error(e);
		}
		return getShelfCoverFile(filename);
	}

	/** Books whose cover could not be read, so the readers are not opened again for them. */
	private static final HashSet<String> noCoverBooks = new HashSet<String>();

	/**
	 * The book's original full cover ("_2.png"), read out of the book through its format reader
	 * when it is not in the cover cache yet; else the thumbnail; null when there is neither.
	 */
	public static String getShelfBestCoverFile(String filename) {
		String cover = getBookCoverFile(filename);
		if (isImageFile(cover)) return cover;
		if (!noCoverBooks.contains(filename) && T.isFile(filename)) {
			if (createBookCover(filename) && isImageFile(cover)) return cover;
			noCoverBooks.add(filename);
		}
		String thumb = getBookThumbFile(filename);
		return isImageFile(thumb) ? thumb : null;
	}

	/**
	 * Opens the book with its format reader (book information only), gets its cover image and
	 * writes the cover files; true on success.
	 */
	private static boolean createBookCover(String filename) {
		BaseEBook eb = null;
		try {
			switch (getFileType(filename)) {
			case 2: eb = new Epub(filename, true); break;
			case 4: eb = new Umd(filename, true); break;
			case 5: eb = new Fb2(filename, true); break;
			case 6: eb = new Chm(filename, true); break;
			case 8: eb = new Mobi(getContext(), filename, true); break;
			default:
				if (typeName(filename).endsWith(".cnpub")) eb = new CNpub(filename);
			}
			if (eb == null || !eb.isInited()) return false;
			String source = eb.getCoverFile();
			if (source == null) return false;
			Drawable d = source.startsWith("/") ? getFileDrawable(new File(source), 0, 0)
					: eb.getDrawableFromSource(source, 0);
			Bitmap bm = T.drawableToBitmap(d);
			if (bm == null) return false;
			generateBookCovers(bm, filename, true);
			return true;
		} catch (OutOfMemoryError e) {
			error(e);
			System.gc();
		} catch (Throwable e) {
			error(e);
		}
		return false;
	}

	/** Width of the cover thumbnails in px. */
	private static final int THUMB_WIDTH = 320;
	/** Largest height of a saved full cover in px. */
	private static final int COVER_MAX_HEIGHT = 1600;

	/**
	 * Writes the cover cache files of a book from its cover bitmap: the thumbnail "<name>_1.png"
	 * and, with saveFullCover, the full cover "<name>_2.png" (only scaled down when very large).
	 */
	public static void generateBookCovers(Bitmap bm, String bookFile, boolean saveFullCover) {
		if (T.isRecycled(bm) || T.isNull(bookFile) || T.isNull(A.download_cache_path)) return;
		try {
			T.createFolder(A.download_cache_path);
			Bitmap thumb = bm;
			if (bm.getWidth() > THUMB_WIDTH)
				thumb = Bitmap.createScaledBitmap(bm, THUMB_WIDTH, Math.max(1, bm.getHeight() * THUMB_WIDTH / bm.getWidth()), true);
			T.bitmapToFile(thumb, coverCacheName(bookFile) + "_1.png");
			if (thumb != bm) thumb.recycle();
			if (saveFullCover) {
				Bitmap full = bm;
				if (bm.getHeight() > COVER_MAX_HEIGHT)
					full = Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth() * COVER_MAX_HEIGHT / bm.getHeight()), COVER_MAX_HEIGHT, true);
				T.bitmapToFile(full, getBookCoverFile(bookFile));
				if (full != bm) full.recycle();
			}
		} catch (OutOfMemoryError e) {
			error(e);
			System.gc();
		} catch (Exception e) {
			error(e);
		}
	}

	/** Cover drawable of a book for a desktop shortcut; null when it has no cover image. */
	public static Drawable getShelfCover(String bookFile) {
		String cover = getShelfCoverFile(bookFile);
		if (!cover.startsWith("/")) return null;
		return getFileDrawable(new File(cover), 1, d(96));
	}

	/** Moves the cover cache files of a book to the name of its renamed file. */
	public static void renameThumbFile(String oldName, String newName) {
		if (T.isNull(oldName) || T.isNull(newName)) return;
		String from = coverCacheName(oldName), to = coverCacheName(newName);
		if (from.equals(to)) return;
		String[] suffixes = { "_1.png", "_2.png", "_3.png", ".png" };
		for (String s : suffixes) {
			File f = new File(from + s);
			if (f.isFile()) {
				File t = new File(to + s);
				t.delete();
				if (!f.renameTo(t)) T.copyFile(f.getAbsolutePath(), t.getAbsolutePath(), true);
			}
		}
		noCoverBooks.remove(oldName);
	}

	/** True for a book saved in the download folder (or opened from the cloud cache). */
	public static boolean isDownloadFile(String filename) {
		if (T.isNull(filename)) return false;
		String f = filename.toLowerCase(Locale.ENGLISH);
		return !T.isNull(A.download_saved_path) && f.startsWith(A.download_saved_path.toLowerCase(Locale.ENGLISH) + "/")
				|| !T.isNull(A.cloud_cache_path) && f.startsWith(A.cloud_cache_path.toLowerCase(Locale.ENGLISH) + "/");
	}

	/** Folder of the online (.cnpub) books: "<path>/<bookId>/<bookId>.cnpub". */
	public static String getCnSavedPath() {
		String path;
		if (!T.isNull(A.default_book_folder)) path = A.default_book_folder + "/.online";
		else {
			Context ctx = getContext();
			path = (ctx == null ? defaultBookFolder() : ctx.getFilesDir().getAbsolutePath()) + "/online";
		}
		T.createFolder(path);
		return path;
	}

	/**
	 * A charset name as it can be used: the name itself when Java knows it (callers compare the
	 * result with what they passed), else UTF-8.
	 */
	public static String getValidedEncoding(String encoding) {
		if (encoding == null) return "UTF-8";
		String e = encoding.trim();
		try {
			if (e.length() > 0 && Charset.isSupported(e)) return encoding;
		} catch (Exception ex) {
			// an illegal charset name
		}
		return "UTF-8";
	}

	/** Human-readable size ("1.5 MB"). */
	public static String formateSize(long bytes) {
		return T.bytesToHuman(bytes);
	}

	/** Shares a file through the system's send chooser. */
	public static void sendFile(Activity act, String filename) {
		if (act == null || !T.isFile(filename)) return;
		try {
			// file:// uris are refused from API 24 on unless the VM policy allows them.
			if (Build.VERSION.SDK_INT >= 24) StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent i = new Intent(Intent.ACTION_SEND);
			String mime = T.getMIMEType(filename);
			i.setType(mime.equals("*/*") ? "application/octet-stream" : mime);
			i.putExtra(Intent.EXTRA_SUBJECT, T.getFilename(filename));
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filename)));
			act.startActivity(Intent.createChooser(i, act.getString(R.string.send_file)));
		} catch (Exception e) {
			error(e);
			T.showToastText(act, errorMsg(e));
		}
	}

	/**
	 * Downloads a book link (from a VIEW intent or a web page) into the download folder through
	 * BookDownloadService, which reports in a notification.
	 */
	public static void downloadFileFromBrowser(Activity act, String url) {
		if (act == null || T.isNull(url)) return;
		try {
			String name = url;
			int q = name.indexOf('?');
			if (q != -1) name = name.substring(0, q);
			name = name.substring(name.lastIndexOf('/') + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (Exception e) {
				// keep the name as it is
			}
			name = T.deleteSpecialChar(name);
			if (T.isNull(name)) name = "" + System.currentTimeMillis();
			String folder = !T.isNull(A.download_saved_path) ? A.download_saved_path : A.default_book_folder;
			T.createFolder(folder);
			Intent i = new Intent(act, BookDownloadService.class);
			i.putExtra("url", url);
			i.putExtra("id", Math.abs(url.hashCode()));
			i.putExtra("saveName", folder + "/" + name);
			act.startService(i);
			T.showToastText(act, act.getString(R.string.download) + ": " + name);
		} catch (Exception e) {
			error(e);
			T.showToastText(act, errorMsg(e));
		}
	}

	// ====================================================================== text / html

	/**
	 * A chapter found in a plain-text or html book: the heading trimmed (shown in the chapter list)
	 * and its offset in the book's display text (the getTxts2 blocks one after
	 * the other; for html the text without tags).
	 */
	public static class TxtChapter {
		public String chapter_trim;
		public long position;

		public TxtChapter(String chapter, long position) {
			this.chapter_trim = trimBlank(chapter);
			this.position = position;
		}
	}

	/** Display texts of the A.txts blocks, made on demand (see getTxts2). */
	private static ArrayList<String> txts2;
	/** txtsPrior[i]: display length of the blocks before block i; known for i < txtsPriorCount. */
	private static long[] txtsPrior;
	private static int txtsPriorCount;
	/** A.txts and the display options the cached display texts were made for. */
	private static String txts2Key;
	private static ArrayList<TxtChapter> txtChapters;
	private static String txtChaptersKey;

	private static void checkTxtsCache() {
		ArrayList<String> txts = A.txts;
		String key = txts == null ? "" : System.identityHashCode(txts) + ":" + txts.size() + ":" + A.trimBlankSpace + ":"
				+ A.textJian2Fan + ":" + A.textFan2Jian;
		if (!key.equals(txts2Key) || txts2 == null) {
			int n = txts == null ? 0 : txts.size();
			txts2 = new ArrayList<String>(n);
			for (int i = 0; i < n; i++)
				txts2.add(null);
			txtsPrior = new long[n + 1];
			txtsPriorCount = 1;
			txts2Key = key;
		}
	}

	/**
	 * Block index of the open plain-text book as the reader shows it: blank space trimmed when
	 * trimBlankSpace is on, converted between simplified and traditional Chinese when asked. Search
	 * offsets (with getPriorTxtLength) refer to these texts.
	 */
	public static synchronized String getTxts2(int index) {
		checkTxtsCache();
		ArrayList<String> txts = A.txts;
		if (txts == null || index < 0 || index >= txts.size()) return "";
		String s = txts2.get(index);
		if (s == null) {
			s = txtDisplayBlock(txts.get(index));
			// Without spare memory the converted text is made again each time instead of kept.
			if (!isLowestMemory()) txts2.set(index, s);
		}
		return s;
	}

	private static String txtDisplayBlock(String s) {
		if (s == null) return "";
		if (A.trimBlankSpace) s = trimTxtBlock(s);
		return chineseJianFanConvert(s);
	}

	/** Characters of all display blocks (getTxts2) before block index. */
	public static synchronized int getPriorTxtLength(int index) {
		checkTxtsCache();
		int n = A.txts == null ? 0 : A.txts.size();
		if (index > n) index = n;
		if (index <= 0) return 0;
		while (txtsPriorCount <= index) {
			int k = txtsPriorCount - 1;
			txtsPrior[k + 1] = txtsPrior[k] + getTxts2(k).length();
			txtsPriorCount++;
		}
		return (int) txtsPrior[index];
	}

	/** Total length of the open plain-text book's display text. */
	public static long txtLength() {
		return getPriorTxtLength(A.txts == null ? 0 : A.txts.size());
	}

	private static boolean isBlankChar(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\u3000' || c == '\u00a0' || c == '\f';
	}

	private static String trimBlank(String s) {
		if (s == null) return "";
		int b = 0, e = s.length();
		while (b < e && isBlankChar(s.charAt(b))) b++;
		while (e > b && isBlankChar(s.charAt(e - 1))) e--;
		return s.substring(b, e);
	}

	/** Lines without blanks around them and without empty lines; a final line end is kept. */
	private static String trimTxtBlock(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int start = 0, len = s.length();
		while (start < len) {
			int e = s.indexOf('\n', start);
			if (e == -1) e = len;
			String t = trimBlank(s.substring(start, e));
			if (t.length() > 0) {
				if (sb.length() > 0) sb.append('\n');
				sb.append(t);
			}
			start = e + 1;
		}
		if (s.endsWith("\n") && sb.length() > 0) sb.append('\n');
		return sb.toString();
	}

	/**
	 * Removes superfluous blank space: blanks around lines, empty lines and runs of spaces inside a
	 * line.
	 */
	public static String doTrimBlankSpace(String text) {
		if (text == null) return "";
		String s = trimTxtBlock(text.replace("\r\n", "\n").replace('\r', '\n'));
		s = s.replaceAll("[ \\t\\u00a0]{2,}", " ");
		return s.trim();
	}

	/**
	 * Plain text made ready for html (its "\n" then become "<br>"): blank space trimmed when asked,
	 * html characters escaped and the blanks that indent a line kept.
	 */
	public static String getTxtDisplayText(String plain) {
		if (plain == null) return "";
		String s = A.trimBlankSpace ? trimTxtBlock(plain.replace("\r", "")) : plain.replace("\r", "");
		s = TextUtils.htmlEncode(s);
		StringBuilder sb = new StringBuilder(s.length() + 64);
		boolean lineStart = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (lineStart && (c == ' ' || c == '\t' || c == '\u00a0')) {
				sb.append(c == '\t' ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "&nbsp;");
				continue;
			}
			lineStart = c == '\n';
			sb.append(c);
		}
		return sb.toString();
	}

	private static final String CN_NUMBERS = "0-9０-９零〇一二三四五六七八九十百千万两壹贰叁肆伍陆柒捌玖拾佰仟";
	/** A line that is a chapter heading in a plain-text book. */
	private static final Pattern TXT_CHAPTER_PATTERN = Pattern.compile("^("
			+ "第[\\s\\u3000]*[" + CN_NUMBERS + "]+[\\s\\u3000]*[章回节節卷集部篇幕话話].{0,40}"
			+ "|(序章|序言|楔子|引子|前言|后记|後記|尾声|尾聲|番外|终章|終章|大结局|大結局)([\\s\\u3000:：].{0,40})?"
			+ "|(?i:(chapter|part|book|volume|section)[ \\t]+([0-9]+|[ivxlc]+|one|two|three|four|five|six|seven|eight|nine|ten"
			+ "|eleven|twelve|[a-z]+teen|twenty[a-z -]*|thirty[a-z -]*|forty[a-z -]*|fifty[a-z -]*)\\b.{0,50})"
			+ "|(?i:(prologue|epilogue|preface|introduction|afterword|foreword))\\b.{0,40}"
			+ ")$");
	private static final Pattern HTML_HEADING_PATTERN = Pattern.compile("<h([1-4])[^>]*>(.*?)</h\\1\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Chapters detected in the open plain-text book (heading lines such as "第十章 …" or
	 * "Chapter 10") or html book (its h1-h4 headings); kept until the text changes.
	 */
	public static synchronized ArrayList<TxtChapter> getTxtChapters() {
		int type = getBookType();
		String key;
		String htmlSrc = null;
		if (type == 1) {
			ActivityTxt act = ActivityTxt.selfPref;
			htmlSrc = act != null ? act.htmlSrc : null;
			key = "1|" + A.lastFile + "|" + System.identityHashCode(A.splitHtmls) + ":"
					+ (A.splitHtmls == null ? 0 : A.splitHtmls.size()) + "|" + System.identityHashCode(htmlSrc);
		} else {
			checkTxtsCache();
			key = "0|" + A.lastFile + "|" + txts2Key;
		}
		if (txtChapters != null && key.equals(txtChaptersKey)) return txtChapters;
		ArrayList<TxtChapter> list = new ArrayList<TxtChapter>();
		try {
			if (type == 1) findHtmlChapters(list, htmlSrc);
			else findTxtChapters(list);
		} catch (OutOfMemoryError e) {
			error(e);
		} catch (Exception e) {
			error(e);
		}
		txtChapters = list;
		txtChaptersKey = key;
		return list;
	}

	private static void findTxtChapters(ArrayList<TxtChapter> list) {
		int n = A.txts == null ? 0 : A.txts.size();
		long pos = 0;
		for (int i = 0; i < n; i++) {
			String s = getTxts2(i);
			int start = 0, len = s.length();
			while (start < len) {
				int e = s.indexOf('\n', start);
				if (e == -1) e = len;
				if (e - start <= 80) {
					String line = s.substring(start, e);
					String t = trimBlank(line);
					if (t.length() > 0 && t.length() <= 60 && TXT_CHAPTER_PATTERN.matcher(t).matches())
						list.add(new TxtChapter(line, pos + start));
				}
				start = e + 1;
			}
			pos += len;
		}
	}

	/**
	 * Headings of the html text; their offsets count the text as the reader shows it
	 * (MyHtml.fromHtml), over all parts of a split text.
	 */
	private static void findHtmlChapters(ArrayList<TxtChapter> list, String htmlSrc) {
		ArrayList<String> parts = new ArrayList<String>();
		if (A.splitHtmls != null && A.splitHtmls.size() > 0) parts.addAll(A.splitHtmls);
		else if (htmlSrc != null) parts.add(htmlSrc);
		long offset = 0;
		for (String part : parts) {
			Matcher m = HTML_HEADING_PATTERN.matcher(part);
			while (m.find()) {
				String title = MyHtml.fromHtml(m.group(2)).toString().replace('\n', ' ').replace('\uFFFC', ' ').trim();
				if (title.length() > 0)
					list.add(new TxtChapter(title, offset + MyHtml.fromHtml(part.substring(0, m.start())).length()));
			}
			offset += MyHtml.fromHtml(part).length();
		}
	}

	/** Index in getTxtChapters() of the chapter that holds position (0 before the first one). */
	public static int getChapterId(long position) {
		ArrayList<TxtChapter> list = getTxtChapters();
		int id = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).position <= position) id = i;
			else break;
		}
		return id;
	}

	private static android.icu.text.Transliterator jian2fanTransliterator, fan2jianTransliterator;

	/** Converts simplified to traditional Chinese (textJian2Fan) or back (textFan2Jian). */
	public static String chineseJianFanConvert(String s) {
		if (s == null || s.length() == 0 || !A.textJian2Fan && !A.textFan2Jian || Build.VERSION.SDK_INT < 29) return s;
		try {
			android.icu.text.Transliterator t;
			if (A.textJian2Fan) {
				if (jian2fanTransliterator == null)
					jian2fanTransliterator = android.icu.text.Transliterator.getInstance("Hans-Hant");
				t = jian2fanTransliterator;
			} else {
				if (fan2jianTransliterator == null)
					fan2jianTransliterator = android.icu.text.Transliterator.getInstance("Hant-Hans");
				t = fan2jianTransliterator;
			}
			return t.transliterate(s);
		} catch (Throwable e) {
			error(e);
			return s;
		}
	}

	/** Html as styled text; never null. */
	public static Spanned myFromHtml(String html) {
		if (html == null) html = "";
		try {
			if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
			return Html.fromHtml(html);
		} catch (Throwable e) {
			error(e);
			return new android.text.SpannableString(html);
		}
	}

	/**
	 * An html description as plain text for the database: scripts and styles dropped, paragraphs
	 * and line breaks kept as line ends, entities decoded.
	 */
	public static String trimHtml(String html) {
		if (html == null) return "";
		if (html.indexOf('<') == -1 && html.indexOf('&') == -1) return html;
		String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
		s = s.replaceAll("\\s+", " ");
		s = s.replaceAll("(?i)<br\\s*/?>|</(p|div|h[1-6]|li|tr)\\s*>", "<br>");
		s = myFromHtml(s).toString();
		return s.replace('\uFFFC', ' ').replace('\u00a0', ' ');
	}

	/** Locale of the app's texts (dates and times are formatted in it). */
	public static Locale getLocale() {
		Configuration c = res().getConfiguration();
		Locale l = Build.VERSION.SDK_INT >= 24 ? (c.getLocales().size() > 0 ? c.getLocales().get(0) : null) : c.locale;
		return l != null ? l : Locale.getDefault();
	}

	/** Entry index of a string-array resource, "" when out of range. */
	public static String getStringArrayItem(int arrayResId, int index) {
		try {
			String[] items = res().getStringArray(arrayResId);
			return index >= 0 && index < items.length ? items[index] : "";
		} catch (Exception e) {
			error(e);
			return "";
		}
	}

	/** The "next chapter" label of the prompt the book readers add at a chapter's end. */
	public static String getChapterEndText() {
		Locale l = getLocale();
		String lang = l.getLanguage();
		if (lang.equals("zh")) return "下一章";
		if (lang.equals("ja")) return "次の章";
		if (lang.equals("ko")) return "다음 장";
		if (lang.equals("ru")) return "Следующая глава:";
		if (lang.equals("uk")) return "Наступний розділ:";
		if (lang.equals("de")) return "Nächstes Kapitel:";
		if (lang.equals("fr")) return "Chapitre suivant :";
		if (lang.equals("es")) return "Siguiente capítulo:";
		if (lang.equals("it")) return "Capitolo successivo:";
		if (lang.equals("pt")) return "Próximo capítulo:";
		if (lang.equals("pl")) return "Następny rozdział:";
		if (lang.equals("nl")) return "Volgend hoofdstuk:";
		if (lang.equals("tr")) return "Sonraki bölüm:";
		return "Next chapter:";
	}

	/** Start of the prompt the book readers append at the end of a chapter (see getChapterEndText). */
	private static final String CHAPTER_END_HINT_START = " <br/><span align=\"right\"><font color=#6060EE><u>(";

	/** Removes the "next chapter" prompt from the end of a chapter's html. */
	public static String deleteChapterEndHint(String html) {
		if (html == null) return null;
		int i = html.lastIndexOf(CHAPTER_END_HINT_START);
		if (i != -1 && html.substring(i).trim().endsWith("</u></font></span>")) return html.substring(0, i);
		return html;
	}

	/** The open book's text is html (an html file, or an e-book whose chapters are html). */
	public static boolean isHtmlContent() {
		int type = getBookType();
		if (type == 1) return true;
		if (type == 100) return A.ebook != null && A.ebook.isHtml();
		return false;
	}

	/** The open html text is not split into parts (A.splitHtmls is not used). */
	public static boolean noSplitHtmls() {
		return A.splitHtmls == null || A.splitHtmls.size() == 0;
	}

	/** Size of one html part when A.maxHtmlChapterSize is not set. */
	private static final int DEFAULT_HTML_PART_SIZE = 100000;
	private static final String[] HTML_PART_ENDS = { "</p>", "</P>", "</div>", "</DIV>", "<br/>", "<br>", "<BR>",
			"<br />", "</h1>", "</h2>", "</h3>", "</h4>", "</li>", "</table>" };

	/**
	 * A chapter's html before it is shown: a chapter much longer than A.maxHtmlChapterSize is
	 * split after block ends (paragraphs, divs, line breaks) into parts of about that size, which
	 * are added to splits (left empty for a chapter shown whole). Returns the html.
	 */
	public static String adjustChapterHtml(String html, ArrayList<String> splits) {
		if (html == null) return "";
		int max = A.maxHtmlChapterSize > 0 ? A.maxHtmlChapterSize : DEFAULT_HTML_PART_SIZE;
		if (splits == null || html.length() <= max + max / 5) return html;
		int start = 0, len = html.length();
		while (len - start > max + max / 5) {
			int cut = -1;
			int from = start + max;
			// the block end nearest after the nominal size, not further than a fifth of it
			for (String end : HTML_PART_ENDS) {
				int i = html.indexOf(end, from);
				if (i != -1 && i + end.length() <= start + max + max / 5 && (cut == -1 || i + end.length() < cut))
					cut = i + end.length();
			}
			if (cut == -1) for (String end : HTML_PART_ENDS) {
				int i = html.lastIndexOf(end, from);
				if (i > start + max / 2 && i + end.length() > cut) cut = i + end.length();
			}
			if (cut == -1) {
				// no block end near: cut after a tag, or at the size when there is no tag either
				int i = html.indexOf('>', from);
				cut = i != -1 && i < start + max + max / 5 ? i + 1 : from;
				int open = html.lastIndexOf('<', cut - 1), close = html.lastIndexOf('>', cut - 1);
				if (open > close && open > start) cut = open;
			}
			splits.add(html.substring(start, cut));
			start = cut;
		}
		splits.add(html.substring(start));
		return html;
	}

	/** The open e-book's current chapter (A.lastChapter) is a single image. */
	public static boolean currentChapterWithImageOnly() {
		BaseEBook eb = A.ebook;
		if (eb == null) return false;
		try {
			ArrayList<BaseEBook.Chapter> chapters = eb.getChapters();
			return chapters != null && A.lastChapter >= 0 && A.lastChapter < chapters.size()
					&& chapters.get(A.lastChapter).hasImageOnly != null;
		} catch (Exception e) {
			error(e);
			return false;
		}
	}

	/** Forgets the loaded text and book before another book opens (or after the reader closed). */
	public static synchronized void clearTxts() {
		// a CHM book reads its open file as it goes, so the file is closed as the book is let go
		if (A.ebook instanceof Chm && ((Chm) A.ebook).doc != null) ((Chm) A.ebook).doc.getDoc().close();
		A.txts = new ArrayList<String>();
		A.splitHtmls = new ArrayList<String>();
		A.ebook = null;
		A.fileEncoding = null;
		txts2 = null;
		txtsPrior = null;
		txts2Key = null;
		txtChapters = null;
		txtChaptersKey = null;
	}

	private static final String ENCRYPT_TAG = "#e1#";

	private static byte[] cryptKey() {
		Context ctx = getContext();
		String k = (ctx == null ? ActivityMain.class.getPackage().getName() : ctx.getPackageName()) + "#opds";
		try {
			return k.getBytes("UTF-8");
		} catch (Exception e) {
			return k.getBytes();
		}
	}

	/** A password scrambled for storing in the catalog settings; getDecryptText reverses it. */
	public static String getEncryptText(String plain) {
		if (T.isNull(plain)) return "";
		try {
			byte[] b = plain.getBytes("UTF-8");
			byte[] k = cryptKey();
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (b[i] ^ k[i % k.length] ^ (i * 31));
			return ENCRYPT_TAG + Base64.encodeToString(b, Base64.NO_WRAP);
		} catch (Exception e) {
			error(e);
			return "";
		}
	}

	/** The password stored by getEncryptText; a value stored without scrambling is returned as is. */
	public static String getDecryptText(String stored) {
		if (T.isNull(stored)) return "";
		if (!stored.startsWith(ENCRYPT_TAG)) return stored;
		try {
			byte[] b = Base64.decode(stored.substring(ENCRYPT_TAG.length()), Base64.NO_WRAP);
			byte[] k = cryptKey();
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (b[i] ^ k[i % k.length] ^ (i * 31));
			return new String(b, "UTF-8");
		} catch (Exception e) {
			error(e);
			return "";
		}
	}

	// ====================================================================== bitmaps, drawables, paints

	/** A size argument as a target width in px: 1 = thumbnail (120 dp), 0 = none. */
	private static int targetWidth(int size) {
		return size == 1 ? d(120) : Math.max(size, 0);
	}

	/**
	 * The power-of-two inSampleSize that brings w x h down as far as possible while staying at
	 * least maxW wide and maxH high (0 = no limit on that side).
	 */
	private static int sampleSize(int w, int h, int maxW, int maxH) {
		if (maxW <= 0 && maxH <= 0 || w <= 0 || h <= 0) return 1;
		int s = 1;
		while (s < 64) {
			int nw = w / (s * 2), nh = h / (s * 2);
			if (maxW > 0 && nw < maxW || maxH > 0 && nh < maxH) break;
			s *= 2;
		}
		return s;
	}

	/** Largest side a picture without a size limit is decoded at. */
	private static int fullSizeLimit() {
		return Math.max(getScreenWidth(), getScreenHeight()) * 2;
	}

	/**
	 * Decodes image bytes (data) or an image file (file) at the smallest power-of-two sample that
	 * keeps it at least width wide (0 = keep it within fullSizeLimit()), sampling further after
	 * an OutOfMemoryError.
	 */
	private static Bitmap decodeSampled(byte[] data, String file, int width, int minSample, Bitmap.Config config) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		if (data != null) BitmapFactory.decodeByteArray(data, 0, data.length, o);
		else decodeFile(file, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) return null;
		int sample;
		if (width > 0) sample = sampleSize(o.outWidth, o.outHeight, width, 0);
		else {
			int limit = fullSizeLimit();
			sample = 1;
			while (sample < 64 && (o.outWidth / sample > limit || o.outHeight / sample > limit)) sample *= 2;
		}
		sample = Math.max(sample, Math.max(minSample, 1));
		for (int tries = 0; tries < 4; tries++) {
			try {
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = sample;
				if (config != null) o2.inPreferredConfig = config;
				return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, o2) : decodeFile(file, o2);
			} catch (OutOfMemoryError e) {
				T.tmpGetFileDrawableOutOfMemory = true;
				A.tmpOutOfMemoryTag = true;
				System.gc();
				sample *= 2;
			}
		}
		return null;
	}

	/** Decodes a file through a stream the method closes itself (null when it cannot be read). */
	private static Bitmap decodeFile(String file, BitmapFactory.Options o) {
		InputStream is = null;
		try {
			is = new java.io.BufferedInputStream(new java.io.FileInputStream(file), 32768);
			return BitmapFactory.decodeStream(is, null, o);
		} catch (IOException e) {
			error(e);
			return null;
		} finally {
			if (is != null) try {
				is.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	/**
	 * Decodes an image file: mode 0 at full size, 1 scaled to width (1 = thumbnail, 0 = screen
	 * width); null when it is not an image or cannot be decoded.
	 */
	public static Drawable getFileDrawable(File file, int mode, int width) {
		if (file == null || !file.isFile()) return null;
		try {
			int w = targetWidth(width);
			if (mode != 0 && w == 0) w = Math.min(getScreenWidth(), getScreenHeight());
			Bitmap bm = decodeSampled(null, file.getAbsolutePath(), w, 1, null);
			return bm == null ? null : new BitmapDrawable(res(), bm);
		} catch (OutOfMemoryError e) {
			T.tmpGetFileDrawableOutOfMemory = true;
			error(e);
		} catch (Exception e) {
			error(e);
		}
		return null;
	}

	/**
	 * An image file as a small bitmap for a widget: sampled at least by sampleSize and down to
	 * about a cover's width; compact (RGB_565) with compact == 1.
	 */
	public static Bitmap getFileBitmap(Context ctx, File file, int sampleSize, int compact) {
		if (file == null || !file.isFile()) return null;
		try {
			return decodeSampled(null, file.getAbsolutePath(), d(100), sampleSize,
					compact == 1 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			error(e);
			return null;
		}
	}

	/**
	 * Decodes image bytes (e.g. fb2 base64 pictures): width > 0 gives a bitmap that wide at most
	 * (1 = thumbnail), maxHeight > 0 also limits the height; 0, 0 decodes at full size.
	 */
	public static Bitmap getBytesBitmap(byte[] data, int width, int maxHeight) {
		if (data == null || data.length == 0) return null;
		try {
			int w = targetWidth(width);
			Bitmap bm = decodeSampled(data, null, w, 1, null);
			if (bm == null) return null;
			int nw = bm.getWidth(), nh = bm.getHeight();
			if (w > 0 && nw > w) {
				nh = Math.max(1, nh * w / nw);
				nw = w;
			}
			if (maxHeight > 0 && nh > maxHeight) {
				nw = Math.max(1, nw * maxHeight / nh);
				nh = maxHeight;
			}
			if (nw != bm.getWidth() || nh != bm.getHeight()) {
				Bitmap scaled = Bitmap.createScaledBitmap(bm, nw, nh, true);
				if (scaled != bm) bm.recycle();
				bm = scaled;
			}
			return bm;
		} catch (OutOfMemoryError e) {
			error(e);
		} catch (Exception e) {
			error(e);
		}
		return null;
	}

	/** Size of the image in data without decoding its pixels; null when it is no image. */
	public static Rect getBytesBitmapBounds(byte[] data) {
		if (data == null) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		return o.outWidth > 0 && o.outHeight > 0 ? new Rect(0, 0, o.outWidth, o.outHeight) : null;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int n;
		while ((n = is.read(buf)) != -1)
			os.write(buf, 0, n);
		return os.toByteArray();
	}

	/**
	 * Decodes an image stream (and closes it): size as in getBytesBitmap; forCover == 1 when the
	 * bitmap becomes a book cover, which keeps it within the saved cover size.
	 */
	public static Bitmap getStreamBitmap(InputStream is, int size, int forCover) {
		if (is == null) return null;
		try {
			byte[] data = readAll(is);
			return getBytesBitmap(data, size, forCover == 1 ? COVER_MAX_HEIGHT : 0);
		} catch (OutOfMemoryError e) {
			error(e);
		} catch (Exception e) {
			error(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				// already closed
			}
		}
		return null;
	}

	/** Size of the image in a stream without decoding its pixels; null when it is no image. */
	public static Rect getStreamBitmapBounds(InputStream is) {
		if (is == null) return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		return o.outWidth > 0 && o.outHeight > 0 ? new Rect(0, 0, o.outWidth, o.outHeight) : null;
	}

	/** An svg image as a picture drawable; null when it cannot be read. */
	public static Drawable getSvgDrawable(InputStream is) {
		if (is == null) return null;
		try {
			return SVGParser.getSVGFromInputStream(is).createPictureDrawable();
		} catch (OutOfMemoryError e) {
			error(e);
		} catch (Exception e) {
			error(e);
		}
		return null;
	}

	/** An image from the app's assets (e.g. "network/…" catalog icons); size as in getBytesBitmap. */
	public static Drawable getDrawableFromAsset(AssetManager am, String path, int size) {
		if (am == null || T.isNull(path)) return null;
		InputStream is = null;
		try {
			is = am.open(path);
			Bitmap bm = getBytesBitmap(readAll(is), size, 0);
			return bm == null ? null : new BitmapDrawable(res(), bm);
		} catch (Exception e) {
			error(e);
			return null;
		} finally {
			if (is != null) try {
				is.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/** The icon of an .apk file. */
	public static Drawable getApkFileIcon(String apkFile) {
		Context ctx = getContext();
		if (ctx == null || !T.isFile(apkFile)) return null;
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(apkFile, 0);
			if (pi == null || pi.applicationInfo == null) return null;
			ApplicationInfo ai = pi.applicationInfo;
			ai.sourceDir = apkFile;
			ai.publicSourceDir = apkFile;
			return ai.loadIcon(pm);
		} catch (Exception e) {
			error(e);
			return null;
		}
	}

	/** Width available to a book image: the text view's content width, else the page's. */
	private static int pageWidth() {
		MRTextView tv = A.txtView;
		int w = tv != null && tv.getWidth() > 0 ? tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight()
				: getScreenWidth() - A.leftMargin - A.rightMargin;
		return Math.max(w, 1);
	}

	/** Visible page height of the reader (its scroll view less its padding). */
	public static int getPageHeight() {
		View scroll = A.txtScroll;
		int h = scroll != null && scroll.getHeight() > 0 ? scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom()
				: getScreenHeight() - A.topMargin - A.bottomMargin;
		return Math.max(h, 1);
	}

	/**
	 * Display bounds of a book image of bounds r: enlarged by the screen density (at most twice) as
	 * book pictures are made for ordinary screens, and kept within the page.
	 */
	public static Rect getDisplayDrawableBounds(Rect r) {
		if (r == null) return null;
		int w = r.width(), h = r.height();
		if (w <= 0 || h <= 0) return r;
		int maxW = pageWidth(), maxH = getPageHeight();
		float f = Math.min(getDensity(), 2f);
		if (f < 1 || w < 48 && h < 48) f = 1;
		if (w * f > maxW) f = maxW / (float) w;
		if (h * f > maxH) f = maxH / (float) h;
		return new Rect(r.left, r.top, r.left + Math.max(1, Math.round(w * f)), r.top + Math.max(1, Math.round(h * f)));
	}

	/** Gives a book image its display bounds (see getDisplayDrawableBounds). */
	public static Drawable getDisplayDrawable(Drawable d) {
		if (d == null) return null;
		Rect r = d.getBounds();
		if (r.width() <= 0 || r.height() <= 0) r = new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		Rect r2 = getDisplayDrawableBounds(r);
		if (r2 != null && r2.width() > 0 && r2.height() > 0) d.setBounds(r2);
		return d;
	}

	/** The colour with its alpha changed by alphaDelta (kept within 0..255). */
	public static int getAlphaColor(int color, int alphaDelta) {
		int a = Math.max(0, Math.min(255, Color.alpha(color) + alphaDelta));
		return (a << 24) | (color & 0x00FFFFFF);
	}

	/** The colour made fully opaque. */
	public static int deleteAlphaOfColor(int color) {
		return color | 0xFF000000;
	}

	/**
	 * Paint that tints the bookmark tag bitmap with the bookmark's colour (transparent keeps the
	 * tag's own colours); a tag wider than the page margin it sits in is drawn half transparent so
	 * the text under it stays readable.
	 */
	public static Paint createBookmarkPaint(int margin, int width, int color) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (color != Color.TRANSPARENT)
			p.setColorFilter(new PorterDuffColorFilter(deleteAlphaOfColor(color), PorterDuff.Mode.SRC_ATOP));
		if (margin < width) p.setAlpha(150);
		return p;
	}

	/** A wavy line from (x1, y1) to (x2, y2) whose waves are step long and step/2 high. */
	public static void drawSquiggly(Canvas c, int x1, int y1, int x2, int y2, Paint p, int step) {
		if (c == null || p == null) return;
		if (step < 2) step = 2;
		float dx = x2 - x1, dy = y2 - y1;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len < 1) return;
		float ux = dx / len, uy = dy / len; // along the line
		float nx = -uy, ny = ux; // across it
		float amp = step / 2f;
		Path path = new Path();
		path.moveTo(x1, y1);
		boolean up = true;
		for (float s = 0; s < len; s += step) {
			float e = Math.min(s + step, len);
			float mid = (s + e) / 2;
			float side = up ? -amp : amp;
			path.quadTo(x1 + ux * mid + nx * side, y1 + uy * mid + ny * side, x1 + ux * e, y1 + uy * e);
			up = !up;
		}
		Paint.Style old = p.getStyle();
		p.setStyle(Paint.Style.STROKE);
		c.drawPath(path, p);
		p.setStyle(old);
	}

	/** Creates an image-list item; from: 0 a file found in a folder, 1 an asset, 2 a drawable resource. */
	private static A.MyDrawable newMyDrawable(int from, String filename, String imageName) {
		A.MyDrawable di = new A.MyDrawable();
		di.from = from;
		di.filename = filename;
		di.imageName = imageName;
		return di;
	}

	/** Appends the images of folder (by name) to images as folder items (from 0). */
	public static void addImagesFromOuterFolder(ArrayList<A.MyDrawable> images, String folder) {
		if (images == null || T.isNull(folder)) return;
		File[] files = new File(folder).listFiles();
		if (files == null) return;
		ArrayList<String> names = new ArrayList<String>();
		for (File f : files)
			if (f.isFile() && !f.getName().startsWith(".") && isImageFileExt(T.getFileExt(f.getName())))
				names.add(f.getAbsolutePath());
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		for (String s : names)
			images.add(newMyDrawable(0, s, T.getOnlyFilename(s)));
	}

	/** The images shipped in an assets folder, as asset items (from 1). */
	private static ArrayList<A.MyDrawable> getAssetImages(String assetFolder) {
		ArrayList<A.MyDrawable> list = new ArrayList<A.MyDrawable>();
		Context ctx = getContext();
		if (ctx == null) return list;
		try {
			String[] names = ctx.getAssets().list(assetFolder);
			if (names != null) {
				java.util.Arrays.sort(names);
				for (String n : names)
					if (isImageFileExt(T.getFileExt(n)))
						list.add(newMyDrawable(1, assetFolder + "/" + n, assetFolder + "/" + n));
			}
		} catch (IOException e) {
			error(e);
		}
		return list;
	}

	/** Background images: those shipped with the app and, with withFolder, those of outerImagesFolder. */
	public static ArrayList<A.MyDrawable> getBackgroundImages(boolean withFolder) {
		ArrayList<A.MyDrawable> list = getAssetImages("backgrounds");
		if (withFolder) addImagesFromOuterFolder(list, A.outerImagesFolder);
		return list;
	}

	/** Cover images: those shipped with the app and, with withFolder, those of outerCoversFolder. */
	public static ArrayList<A.MyDrawable> getCoverImages(boolean withFolder) {
		ArrayList<A.MyDrawable> list = getAssetImages("covers");
		if (withFolder) addImagesFromOuterFolder(list, A.outerCoversFolder);
		return list;
	}

	/**
	 * Drawable of an image-list item: preview 1 gives a small preview (a larger value is a width
	 * in px), 0 the full image; tile 1 repeats a bitmap to fill a background.
	 */
	public static Drawable getDrawableFromDI(A.MyDrawable di, int preview, int tile) {
		if (di == null) return null;
		Drawable d = null;
		try {
			int width = targetWidth(preview);
			switch (di.from) {
			case 0:
				d = getFileDrawable(new File(di.filename), width > 0 ? 1 : 0, width);
				break;
			case 1:
				Context ctx = getContext();
				if (ctx != null) d = getDrawableFromAsset(ctx.getAssets(), di.imageName, width);
				break;
			default:
				Context c2 = getContext();
				int id = c2 == null ? 0 : c2.getResources().getIdentifier(di.imageName, "drawable", c2.getPackageName());
				if (id != 0) d = c2.getResources().getDrawable(id);
			}
		} catch (OutOfMemoryError e) {
			error(e);
		} catch (Exception e) {
			error(e);
		}
		if (d instanceof BitmapDrawable && tile == 1)
			((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return d;
	}

	/**
	 * Drawable of the image called name (an item's image name or file) in list; a name that is
	 * not in the list but is an image file is decoded from the file. preview and tile as in
	 * getDrawableFromDI.
	 */
	public static Drawable getImagesDrawable(ArrayList<A.MyDrawable> list, String name, int preview, int tile) {
		if (T.isNull(name)) return null;
		A.MyDrawable di = null;
		if (list != null) for (A.MyDrawable m : list)
			if (name.equals(m.imageName) || name.equals(m.filename)) {
				di = m;
				break;
			}
		if (di == null && T.isFile(name)) di = newMyDrawable(0, name, T.getOnlyFilename(name));
		return di == null ? null : getDrawableFromDI(di, preview, tile);
	}

	/** Background of a view on every API level. */
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View v, Drawable d) {
		if (v == null) return;
		if (Build.VERSION.SDK_INT >= 16) v.setBackground(d);
		else v.setBackgroundDrawable(d);
	}

	/** Gives a (list) view the reader's page background: its image or its colour. */
	public static void setBackgroundImage(View v) {
		if (v == null) return;
		Drawable d = null;
		if (A.useBackgroundImage) d = getImagesDrawable(getBackgroundImages(false), A.backgroundImage, 0, 1);
		if (d != null) setBackgroundDrawable(v, d);
		else v.setBackgroundColor(A.backgroundColor);
	}

	/** Fonts already loaded from files, by name. */
	private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

	/**
	 * Typeface of a font: "Default" (or empty), a system family (sans-serif, serif, monospace …)
	 * or a font file (its path, or its name in outerFontsFolder); style as in Typeface.create.
	 */
	public static Typeface getTypeFace(String fontName, int style) {
		Typeface tf = null;
		if (!T.isNull(fontName) && !fontName.equalsIgnoreCase("Default")) {
			synchronized (typefaceCache) {
				tf = typefaceCache.get(fontName);
			}
			if (tf == null) {
				String file = fontFile(fontName);
				try {
					tf = file != null ? Typeface.createFromFile(file) : Typeface.create(fontName, Typeface.NORMAL);
				} catch (Exception e) {
					error(e);
				}
				if (tf != null) synchronized (typefaceCache) {
					typefaceCache.put(fontName, tf);
				}
			}
		}
		if (tf == null) tf = Typeface.DEFAULT;
		return style != 0 ? Typeface.create(tf, style) : tf;
	}

	private static String fontFile(String fontName) {
		if (fontName.startsWith("/")) return T.isFile(fontName) ? fontName : null;
		if (!T.isNull(A.outerFontsFolder)) {
			String[] exts = { "", ".ttf", ".otf", ".ttc" };
			for (String ext : exts) {
				String f = A.outerFontsFolder + "/" + fontName + ext;
				if (T.isFile(f)) return f;
			}
		}
		return null;
	}

	/** Fonts offered in the font picker: "Default", the system families, then the font files found. */
	public static ArrayList<String> localFontfaces;

	/** Lists the built-in fonts and the font files of folder into localFontfaces. */
	public static void getLocalFontfaces(String folder) {
		ArrayList<String> list = new ArrayList<String>();
		list.add("Default");
		list.add("sans-serif");
		list.add("serif");
		list.add("monospace");
		list.add("sans-serif-condensed");
		if (!T.isNull(folder)) {
			File[] files = new File(folder).listFiles();
			if (files != null) {
				ArrayList<String> fonts = new ArrayList<String>();
				for (File f : files) {
					String ext = T.getFileExt(f.getName());
					if (f.isFile() && (ext.equals(".ttf") || ext.equals(".otf") || ext.equals(".ttc")))
						fonts.add(f.getAbsolutePath());
				}
				java.util.Collections.sort(fonts, String.CASE_INSENSITIVE_ORDER);
				list.addAll(fonts);
			}
		}
		localFontfaces = list;
	}

	// ====================================================================== reader views

	/**
	 * Extra space below each paragraph's last line: paragraphSpace steps of 10 % of a line (the
	 * text view applies it to the text it shows).
	 */
	private static class ParagraphSpaceSpan implements android.text.style.LineHeightSpan {
		final int extra;

		ParagraphSpaceSpan(int extra) {
			this.extra = extra;
		}

		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
			if (end > 0 && end <= text.length() && text.charAt(end - 1) == '\n') {
				fm.descent += extra;
				fm.bottom += extra;
			}
		}
	}

	/** Applies lineSpace (10 % of a line per step) and paragraphSpace to a text view. */
	public static void setLineSpace(MRTextView tv) {
		if (tv == null) return;
		float mult = Math.max(0.5f, 1 + A.lineSpace * 0.1f);
		tv.setLineSpacing(0, mult);
		CharSequence text = tv.getText();
		if (text instanceof android.text.Spannable) {
			android.text.Spannable sp = (android.text.Spannable) text;
			for (ParagraphSpaceSpan s : sp.getSpans(0, sp.length(), ParagraphSpaceSpan.class))
				sp.removeSpan(s);
			int extra = tv.getLineHeight() * A.paragraphSpace / 10;
			if (extra > 0 && sp.length() > 0)
				sp.setSpan(new ParagraphSpaceSpan(extra), 0, sp.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
		tv.invalidate();
	}

	/** Applies fontSpace (5 % wider or narrower letters per step) to a text view. */
	public static void setFontSpace(MRTextView tv) {
		if (tv == null) return;
		tv.setTextScaleX(Math.max(0.5f, 1 + A.fontSpace * 0.05f));
		tv.invalidate();
	}

	/**
	 * The page margins as padding of the reader's scroll view; force sets (and lays out) them
	 * even when unchanged, as after a margin reset.
	 */
	public static void setTxtScrollMargin(View scroll, boolean force) {
		if (scroll == null) return;
		setMarginLimitation();
		if (!force && scroll.getPaddingLeft() == A.leftMargin && scroll.getPaddingTop() == A.topMargin
				&& scroll.getPaddingRight() == A.rightMargin && scroll.getPaddingBottom() == A.bottomMargin)
			return;
		scroll.setPadding(A.leftMargin, A.topMargin, A.rightMargin, A.bottomMargin);
		if (force) scroll.requestLayout();
	}

	/** Applies fontName and the bold, italic, underline and shadow options to the text views. */
	public static void setTxtViewTypeface() {
		MRTextView[] views = { A.txtView, A.txtView2 };
		Typeface tf = getTypeFace(A.fontName, 0);
		for (MRTextView tv : views) {
			if (tv == null) continue;
			tv.setTypeface(tf);
			android.text.TextPaint p = tv.getPaint();
			p.setFakeBoldText(A.fontBold);
			p.setUnderlineText(A.fontUnderline);
			p.setTextSkewX(A.fontItalic ? -0.25f : 0);
			if (A.fontShadow) tv.setShadowLayer(df(2), df(1), df(1), isNightState() ? Color.BLACK : 0x66000000);
			else tv.setShadowLayer(0, 0, 0, Color.BLACK);
			tv.invalidate();
		}
	}

	/** Applies textHyphenation and hyphenationLang to the text views. */
	public static void setHyphenation() {
		if (Build.VERSION.SDK_INT < 23) return;
		MRTextView[] views = { A.txtView, A.txtView2 };
		for (MRTextView tv : views) {
			if (tv == null) continue;
			tv.setHyphenationFrequency(A.textHyphenation ? android.text.Layout.HYPHENATION_FREQUENCY_NORMAL
					: android.text.Layout.HYPHENATION_FREQUENCY_NONE);
			if (A.textHyphenation && !T.isNull(A.hyphenationLang)) try {
				tv.setTextLocale(Locale.forLanguageTag(A.hyphenationLang.replace('_', '-')));
			} catch (Exception e) {
				error(e);
			}
		}
	}

	/** Keeps the margins between 0 and a third of the width (sides) or a quarter of the height. */
	public static void setMarginLimitation() {
		int maxSide = getScreenWidth() / 3, maxTop = getScreenHeight() / 4;
		A.leftMargin = Math.max(0, Math.min(A.leftMargin, maxSide));
		A.rightMargin = Math.max(0, Math.min(A.rightMargin, maxSide));
		A.topMargin = Math.max(0, Math.min(A.topMargin, maxTop));
		A.bottomMargin = Math.max(0, Math.min(A.bottomMargin, maxTop));
	}

	/** The page flip animation is "none" (the first entry). */
	public static boolean isFlipNone() {
		return A.flip_animation == 0;
	}

	/**
	 * The flip animation moves pages sideways (the two page curls, shift, horizontal slide), so it
	 * needs left/right tap zones.
	 */
	public static boolean toggleTapModeForFlip() {
		return A.flip_animation == 1 || A.flip_animation == 2 || A.flip_animation == 3 || A.flip_animation == 6;
	}

	/**
	 * Tap zone of a touch on the screen: 0 centre (the middle third both ways), else the nearest
	 * edge: 1 top, 2 bottom, 3 left, 4 right; leftRightOnly gives only 0, 3 or 4.
	 */
	public static int clickArea(MotionEvent e, boolean leftRightOnly) {
		if (e == null) return 0;
		int w = Math.max(getScreenWidth(), 1), h = Math.max(getScreenHeight(), 1);
		float x = e.getRawX(), y = e.getRawY();
		if (x > w / 3f && x < w * 2 / 3f && y > h / 3f && y < h * 2 / 3f) return 0;
		if (leftRightOnly) return x < w / 2f ? 3 : 4;
		float dx = Math.min(x, w - x) / w, dy = Math.min(y, h - y) / h;
		if (dy < dx) return y < h / 2f ? 1 : 2;
		return x < w / 2f ? 3 : 4;
	}

	/** Whether the view draws on the GPU (the canvas is hardware accelerated). */
	public static boolean disableGPU(View v, Canvas c) {
		return c != null && Build.VERSION.SDK_INT >= 11 && c.isHardwareAccelerated();
	}

	/** Moves a view that draws on the GPU to a software layer. */
	public static void disableGPUView(View v) {
		if (v == null || Build.VERSION.SDK_INT < 11) return;
		if (A.hardwareAccelerated && v.getLayerType() != View.LAYER_TYPE_SOFTWARE)
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** Pref key of the action codes (R.array.controls) shown in the reader's bottom bar. */
	private static final String BOTTOM_ICONS_KEY = "bottomIcons";
	/** Bottom-bar actions when none are chosen. */
	private static final String DEFAULT_BOTTOM_ICONS = "0,1,2,3,4,5";

	/**
	 * Lets the user choose the actions of the reader's bottom bar (from R.array.controls); they
	 * are kept in "options1002" under "bottomIcons" as comma-separated action codes. reset
	 * restores the default set before the choice is shown.
	 */
	public static void customizeBottomIcons(final Activity act, boolean reset) {
		if (act == null || act.isFinishing()) return;
		final SharedPreferences sp = act.getSharedPreferences("options1002", Context.MODE_PRIVATE);
		if (reset) sp.edit().putString(BOTTOM_ICONS_KEY, DEFAULT_BOTTOM_ICONS).commit();
		final String[] actions = act.getResources().getStringArray(R.array.controls);
		final boolean[] checked = new boolean[actions.length];
		for (String s : sp.getString(BOTTOM_ICONS_KEY, DEFAULT_BOTTOM_ICONS).split(",")) {
			int i = T.string2Int(s.trim());
			// 15 is "no action"
			if (i >= 0 && i < checked.length && i != 15) checked[i] = true;
		}
		new AlertDialog.Builder(act).setMultiChoiceItems(actions, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < checked.length; i++)
					if (checked[i] && i != 15) sb.append(sb.length() > 0 ? "," : "").append(i);
				sp.edit().putString(BOTTOM_ICONS_KEY, sb.toString()).commit();
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Player of the last sound file, kept for the page sound. */
	private static MediaPlayer soundPlayer;
	private static String soundPlayerFile;

	/** Plays a sound file; (null, null) stops and releases the kept player. */
	public static synchronized void playSound(Context ctx, String soundFile) {
		if (ctx == null || T.isNull(soundFile) || !T.isFile(soundFile)) {
			releaseSoundPlayer();
			return;
		}
		try {
			if (soundPlayer == null || !soundFile.equals(soundPlayerFile)) {
				releaseSoundPlayer();
				soundPlayer = new MediaPlayer();
				soundPlayer.setDataSource(soundFile);
				soundPlayer.prepare();
				soundPlayerFile = soundFile;
			} else if (soundPlayer.isPlaying()) {
				soundPlayer.pause();
			}
			soundPlayer.seekTo(0);
			soundPlayer.start();
		} catch (Exception e) {
			error(e);
			releaseSoundPlayer();
		}
	}

	private static void releaseSoundPlayer() {
		if (soundPlayer != null) try {
			soundPlayer.release();
		} catch (Exception e) {
			error(e);
		}
		soundPlayer = null;
		soundPlayerFile = null;
	}

	/** Plays the page-turn sound: pageSoundIndex 0-2 the system's click sounds, 3 the file pageSoundFile. */
	public static void playPageSound(Context ctx) {
		if (ctx == null) return;
		if (A.pageSoundIndex == 3) {
			playSound(ctx, A.pageSoundFile);
			return;
		}
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if (am == null) return;
		int[] effects = { AudioManager.FX_KEY_CLICK, AudioManager.FX_KEYPRESS_STANDARD, AudioManager.FX_KEYPRESS_SPACEBAR };
		int i = A.pageSoundIndex >= 0 && A.pageSoundIndex < effects.length ? A.pageSoundIndex : 0;
		am.playSoundEffect(effects[i], -1);
	}

	/** Default size of shelf covers in dp (recent-list covers scale by recentCoverSize against it). */
	public static int defShelfCoverSize() {
		return A.isLargeTablet ? 110 : A.isTablet ? 90 : 70;
	}

	/** Refreshes the home-screen widgets: their rows, and unless dataOnly also their frames. */
	public static void updateWidget(Context ctx, boolean dataOnly) {
		if (ctx == null || Build.VERSION.SDK_INT < 11) return;
		try {
			AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
			if (mgr == null) return;
			int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
			if (ids == null || ids.length == 0) return;
			if (!dataOnly) {
				Intent i = new Intent(ctx, WidgetProvider.class);
				i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
				ctx.sendBroadcast(i);
			}
			mgr.notifyAppWidgetViewDataChanged(ids, R.id.listView1);
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * Puts a launcher shortcut that opens bookFile (the main screen opens a "bookFile" extra sent
	 * with "fromWidget").
	 */
	public static void addDesktopShortcut(Activity act, String bookFile, String bookName, Drawable icon) {
		if (act == null || T.isNull(bookFile)) return;
		try {
			Intent open = new Intent(act, ActivityMain.class);
			open.setAction(Intent.ACTION_VIEW);
			open.putExtra("bookFile", bookFile);
			open.putExtra("fromWidget", true);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String name = T.isNull(bookName) ? getBookFilename(bookFile) : bookName;
			int size = d(48);
			Bitmap bm = null;
			if (icon != null) {
				Bitmap b = T.drawableToBitmap(icon);
				if (b != null) bm = Bitmap.createScaledBitmap(b, Math.max(1, size * b.getWidth() / Math.max(1, b.getHeight())), size, true);
			}
			if (Build.VERSION.SDK_INT >= 26) {
				ShortcutManager sm = act.getSystemService(ShortcutManager.class);
				if (sm == null || !sm.isRequestPinShortcutSupported()) return;
				ShortcutInfo.Builder b = new ShortcutInfo.Builder(act, "book:" + bookFile).setShortLabel(name).setIntent(open);
				b.setIcon(bm != null ? Icon.createWithBitmap(bm) : Icon.createWithResource(act, R.drawable.icon));
				sm.requestPinShortcut(b.build(), null);
			} else {
				Intent add = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				add.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
				add.putExtra("duplicate", false);
				if (bm != null) add.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
				else add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(act, R.drawable.icon));
				act.sendBroadcast(add);
			}
		} catch (Exception e) {
			error(e);
		}
	}

	// ====================================================================== history, favourite folders, annotations

	/** Most recent books, newest first, kept in "history.txt" of the preferences folder (read by the widget too). */
	static ArrayList<String> history;
	/** Most books kept in the history. */
	private static final int MAX_HISTORY = 500;

	private static String prefsFolder() {
		if (!T.isNull(A.xml_files_folder)) return A.xml_files_folder;
		Context ctx = getContext();
		return ctx == null ? null : ctx.getApplicationInfo().dataDir + "/shared_prefs";
	}

	private static String historyFile() {
		String folder = prefsFolder();
		return folder == null ? null : folder + "/history.txt";
	}

	private static String favFoldersFile() {
		String folder = prefsFolder();
		return folder == null ? null : folder + "/fav_folders.txt";
	}

	/** The lines of a list file, without empty lines or repeats. */
	private static ArrayList<String> loadList(String file) {
		ArrayList<String> list = new ArrayList<String>();
		if (file == null || !T.isFile(file)) return list;
		for (String s : T.text2StringList(T.getFileText(file, "UTF-8")))
			if (s.length() > 0 && !list.contains(s)) list.add(s);
		return list;
	}

	private static void saveList(String file, ArrayList<String> list) {
		if (file == null || list == null) return;
		T.saveFileText(file, T.stringList2Text(list));
	}

	/** The recent books, newest first; callers may change the list and then call saveHistory(). */
	public static synchronized ArrayList<String> getHistory() {
		if (history == null) history = loadList(historyFile());
		return history;
	}

	/** Index of filename in getHistory(), -1 when it is not there. */
	public static int getHistoryId(String filename) {
		return getHistory().indexOf(filename);
	}

	/** Puts a file at the top of the history and saves it. */
	public static synchronized void addHistory(String filename) {
		if (T.isNull(filename)) return;
		ArrayList<String> list = getHistory();
		list.remove(filename);
		list.add(0, filename);
		while (list.size() > MAX_HISTORY) list.remove(list.size() - 1);
		saveHistory();
	}

	/** Removes a file from the history and saves it. */
	public static synchronized void deleteHistory(String filename) {
		if (getHistory().remove(filename)) saveHistory();
	}

	public static synchronized void saveHistory() {
		saveList(historyFile(), getHistory());
	}

	/**
	 * Favourite folders, kept in "fav_folders.txt": first the two fixed ones, the storage root and
	 * the books folder, then the user's; last the cloud roots (DROPBOX_TAG or GDRIVE_TAG + "/") while
	 * they are to show in My files and, for Dropbox, that account is linked (choosing Google Drive's
	 * root before an account is linked starts the linking).
	 */
	public static synchronized ArrayList<String> getFavFolders() {
		if (A.favFolders == null) {
			A.favFolders = loadList(favFoldersFile());
			A.favFolders.remove("/sdcard");
			A.favFolders.remove(default_book_folder);
			A.favFolders.add(0, "/sdcard");
			A.favFolders.add(1, default_book_folder);
		}
		String[] clouds = { DROPBOX_TAG + "/", GDRIVE_TAG + "/" };
		boolean[] shown = { showDropboxInLocalFiles && getDropbox().isLoggined, showGdriveInLocalFiles };
		for (int i = 0; i < clouds.length; i++)
			if (!shown[i]) A.favFolders.remove(clouds[i]);
			else if (!A.favFolders.contains(clouds[i])) A.favFolders.add(clouds[i]);
		return A.favFolders;
	}

	public static synchronized void addFavFolder(String folder) {
		if (T.isNull(folder)) return;
		ArrayList<String> list = getFavFolders();
		if (!list.contains(folder)) {
			list.add(folder);
			saveFavFolders();
		}
	}

	public static synchronized void deleteFavFolder(String folder) {
		if (getFavFolders().remove(folder)) saveFavFolders();
	}

	public static synchronized void saveFavFolders() {
		saveList(favFoldersFile(), getFavFolders());
	}

	/**
	 * The bookmarks of a book as in the database, null when it has none. The objects are kept in
	 * A.bookmarksList and reused while their rows exist, so one got earlier can be removed with
	 * Bookmarks.remove().
	 */
	public static A.Bookmarks getBookmarksOfOneFile(String filename) {
		if (T.isNull(filename)) return null;
		synchronized (A.class) {
			if (A.bookmarksList == null) A.bookmarksList = new ArrayList<A.Bookmarks>();
			A.Bookmarks bms = null;
			for (A.Bookmarks b : A.bookmarksList)
				if (filename.equals(b.filename)) {
					bms = b;
					break;
				}
			if (bms == null) {
				bms = new A.Bookmarks(filename);
				A.bookmarksList.add(bms);
			}
			SQLiteDatabase db = BookDb.getDb();
			if (db != null) {
				ArrayList<A.Bookmark> rows = new ArrayList<A.Bookmark>();
				Cursor c = db.query("notes", new String[] { "bookmark", "lastChapter", "lastSplitIndex", "lastPosition", "time",
						"highlightColor" }, "filename=? and bookmark!=''", new String[] { filename }, null, null,
						"lastChapter, lastSplitIndex, lastPosition");
				try {
					while (c.moveToNext()) {
						A.Bookmark b = null;
						for (A.Bookmark old : bms.list)
							if (old.chapter == c.getInt(1) && old.splitIndex == c.getInt(2) && old.position == c.getLong(3)
									&& old.time == c.getLong(4) && !rows.contains(old)) {
								b = old;
								break;
							}
						if (b == null) b = new A.Bookmark(filename, c.getString(0), c.getInt(1), c.getInt(2), c.getLong(3),
								c.getLong(4), c.getInt(5));
						else {
							b.name = c.getString(0);
							b.color = c.getInt(5);
						}
						rows.add(b);
					}
				} finally {
					c.close();
				}
				bms.list.clear();
				bms.list.addAll(rows);
			}
			return bms.list.size() > 0 ? bms : null;
		}
	}

	/** Saves an edited note or highlight (its text, colour and style). */
	public static void updateNote(BookDb.NoteInfo note) {
		if (note == null) return;
		SQLiteDatabase db = BookDb.getDb();
		if (db == null) return;
		if (note.id < 0) {
			BookDb.insertNote(note);
		} else {
			android.content.ContentValues cv = new android.content.ContentValues();
			cv.put("note", note.note == null ? "" : note.note);
			cv.put("original", note.original == null ? "" : note.original);
			cv.put("highlightColor", note.highlightColor);
			cv.put("highlightLength", note.highlightLength);
			cv.put("underline", note.underline ? 1 : 0);
			cv.put("strikethrough", note.strikethrough ? 1 : 0);
			cv.put("squiggly", note.squiggly ? 1 : 0);
			cv.put("time", note.time);
			db.update("notes", cv, "_id=?", new String[] { "" + note.id });
		}
		if (note.filename != null && note.filename.equals(A.lastFile)) {
			A.hasNewNoteForUpload = true;
			A.lastFileAnnotUpdated = true;
		}
	}

	// ====================================================================== cloud

	/** Prefix of a Dropbox path shown in the file list ("[Dropbox]/" is the Dropbox root). */
	public static final String DROPBOX_TAG = "[Dropbox]";
	/** Prefix of a Google Drive path shown in the file list. */
	public static final String GDRIVE_TAG = "[Gdrive]";
	/** The app's own folder in the clouds (backups, the shared recent list). */
	private static final String CLOUD_APP_FOLDER = "/Apps/Books";

	/** The Dropbox client, made on first use. */
	public static DropboxSync getDropbox() {
		if (A.dropbox == null) A.dropbox = new DropboxSync(getContext());
		return A.dropbox;
	}

	public static GdriveSync getGdrive() {
		return getGdrive(false);
	}

	/** The Google Drive client, made on first use or again with recreate. */
	public static GdriveSync getGdrive(boolean recreate) {
		if (recreate || A.gdrive == null) A.gdrive = new GdriveSync(getContext());
		return A.gdrive;
	}

	public static String getDropboxPrefix() {
		return CLOUD_APP_FOLDER;
	}

	public static String getGdrivePrefix() {
		return CLOUD_APP_FOLDER;
	}

	/** Dropbox file of the recent-book entry the devices share. */
	public static String getDropboxRecentFile() {
		return getDropboxPrefix() + "/Sync/recent.txt";
	}

	public static String getGdriveRecentFile() {
		return getGdrivePrefix() + "/Sync/recent.txt";
	}

	/** Dropbox is linked (checked after the sign-in window). */
	public static boolean isCloudLoggined() {
		return getDropbox().isLoggined;
	}

	/** True when Dropbox is linked; else starts linking it and returns false. */
	public static boolean validateDropboxAccount(Context ctx) {
		DropboxSync ds = getDropbox();
		if (ds.isLoggined) return true;
		A.syncWindowOpened = true;
		ds.showLogin(ctx != null ? ctx : getAct());
		return false;
	}

	/**
	 * True when a Google account is linked; else asks for the accounts permission or shows the
	 * account picker, and returns false.
	 */
	public static boolean validateGdriveAccount(Activity act) {
		GdriveSync gs = getGdrive();
		if (gs.isLoggined) return true;
		if (act == null || act.isFinishing()) return false;
		if (Build.VERSION.SDK_INT >= 23 && !permissionAllow(act, "android.permission.GET_ACCOUNTS"))
			act.requestPermissions(new String[] { "android.permission.GET_ACCOUNTS" }, 300); // answered with the account pick
		else gs.showAccountPickDialog();
		return false;
	}

	/** Cloud folder of the synced books of the chosen sync cloud. */
	private static String cloudBookPath() {
		String path = A.syncType == 4 ? A.gdriveBookPath : A.dropboxBookPath;
		if (T.isNull(path)) path = CLOUD_APP_FOLDER;
		if (path.startsWith(DROPBOX_TAG)) path = path.substring(DROPBOX_TAG.length());
		if (path.startsWith(GDRIVE_TAG)) path = path.substring(GDRIVE_TAG.length());
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** Reading progress in percent saved for a book in "positions10" (the text after ':'). */
	private static float getSavedProgress(String filename) {
		Context ctx = getContext();
		if (ctx == null || T.isNull(filename)) return 0;
		String s = ctx.getSharedPreferences("positions10", Context.MODE_PRIVATE).getString(filename.toLowerCase(), "");
		int i = s.indexOf(':');
		if (i == -1) return 0;
		try {
			return Float.valueOf(s.substring(i + 1).replace("%", "").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The remote recent entry to offer at the top of the recent list: one from another device
	 * whose book is not the one read first here, or read further there; null otherwise.
	 */
	public static A.CloudRecentItem validateRemoteRecentItem(A.CloudRecentItem item) {
		if (item == null || !item.ok || item.remoteDeviceId.equals(A.deviceRandomID)) return null;
		if (item.readingProgress < 0) item.readingProgress = 0;
		if (item.readingProgress > 100) item.readingProgress = 100;
		if (T.isNull(item.bookName)) item.bookName = getBookFilename(item.cloudFile);
		ArrayList<String> h = getHistory();
		if (h.size() > 0 && T.getFilename(h.get(0)).equalsIgnoreCase(T.getFilename(item.cloudFile))
				&& getSavedProgress(h.get(0)) >= item.readingProgress)
			return null;
		return item;
	}

	/** The recent entry of this device's open book (the form CloudRecentItem reads). */
	private static String createCloudRecentText() {
		if (A.syncType == 0 || !T.isFile(A.lastFile)) return null;
		BookDb.BookInfo bi = BookDb.getBook(A.lastFile);
		String name = bi != null && !T.isNull(bi.book) ? bi.book : getBookFilename(A.lastFile);
		return "device=" + A.deviceRandomID + "\nfile=" + A.lastFile + "\ncloud=" + cloudBookPath() + "/"
				+ T.getFilename(A.lastFile) + "\nbook=" + name.replace('\n', ' ') + "\nprogress=" + getSavedProgress(A.lastFile) + "\n";
	}

	/**
	 * Uploads the recent entry waiting in A.tmpRecentListText to the sync cloud (it is cleared once
	 * uploaded); with onlyPending false the entry of the open book is made first and waits there
	 * until it is uploaded (the main screen's recent check sends what still waits).
	 */
	public static void uploadCloudRecentList(boolean onlyPending) {
		if (!onlyPending) {
			String entry = createCloudRecentText();
			if (entry != null) A.tmpRecentListText = entry;
		}
		String text = A.tmpRecentListText;
		if (text == null || A.syncType == 0) return;
		final String upload = text;
		try {
			byte[] bytes = upload.getBytes("UTF-8");
			if (A.syncType == 2) {
				DropboxSync ds = getDropbox();
				if (!ds.isLoggined) return;
				ds.uploadFile(getDropboxRecentFile(), new java.io.ByteArrayInputStream(bytes), new DropboxSync.OnDropboxUploaded() {
					public void afterUpload(String fileRev, String errorMsg) {
						if (errorMsg == null) {
							if (upload.equals(A.tmpRecentListText)) A.tmpRecentListText = null;
						} else log("recent list upload: " + errorMsg);
					}
				}, null, true);
			} else if (A.syncType == 4) {
				GdriveSync gs = getGdrive();
				if (!gs.isLoggined) return;
				gs.uploadFile(getGdriveRecentFile(), new java.io.ByteArrayInputStream(bytes), upload, new GdriveSync.OnGdriveUploaded() {
					// as PrefMisc reads it: the uploaded file's id, or null and the error
					public void afterUpload(String fileId, String errorMsg) {
						if (fileId != null) {
							if (upload.equals(A.tmpRecentListText)) A.tmpRecentListText = null;
						} else log("recent list upload: " + errorMsg);
					}
				}, true);
			}
		} catch (Exception e) {
			error(e);
		}
	}

	/**
	 * Stores a reading position fetched from the cloud for a book (key: its lower-case path); when
	 * it differs from the saved one, the reader showing that book goes there.
	 */
	private static void saveCloudPosition(final String key, String text) {
		Context ctx = getContext();
		if (ctx == null || text == null) return;
		text = text.trim();
		if (text.length() == 0 || text.indexOf(':') == -1) return;
		SharedPreferences sp = ctx.getSharedPreferences("positions10", Context.MODE_PRIVATE);
		if (!text.equals(sp.getString(key, ""))) {
			sp.edit().putString(key, text).commit();
			log("cloud position of " + key + ": " + text);
			final ActivityTxt txt = ActivityTxt.selfPref;
			if (txt != null && txt.handler != null) txt.handler.post(new Runnable() {
				public void run() {
					txt.gotoCloudPosition(key);
				}
			});
		}
	}

	/**
	 * Uploads the reading position saved in "positions10" for a book as "<book name>.po" beside
	 * the synced books in the sync cloud, replacing the one there, for downloadCloudPositionFile
	 * of the next start (or another device).
	 */
	public static void uploadCloudPositionFile(String filename) {
		Context ctx = getContext();
		// the cloud's position is read before this device's is ever written over it
		if (A.syncType == 0 || T.isNull(filename) || ctx == null || !cloudPositionsAsked.contains(filename.toLowerCase())) return;
		String text = ctx.getSharedPreferences("positions10", Context.MODE_PRIVATE).getString(filename.toLowerCase(), "");
		if (text.indexOf(':') == -1) return;
		String remote = cloudBookPath() + "/" + T.getFilename(filename) + ".po";
		try {
			byte[] bytes = text.getBytes("UTF-8");
			if (A.syncType == 2) {
				DropboxSync ds = getDropbox();
				if (!ds.isLoggined) return;
				ds.uploadFile(remote, new java.io.ByteArrayInputStream(bytes), new DropboxSync.OnDropboxUploaded() {
					public void afterUpload(String fileRev, String errorMsg) {
						if (errorMsg != null) log("position upload: " + errorMsg);
					}
				}, null, true);
			} else if (A.syncType == 4) {
				GdriveSync gs = getGdrive();
				if (!gs.isLoggined) return;
				gs.uploadFile(remote, new java.io.ByteArrayInputStream(bytes), text, null, true);
			}
		} catch (Exception e) {
			error(e);
		}
	}

	/** The books (lower-case paths) whose position was asked of the linked sync cloud since the start. */
	private static final HashSet<String> cloudPositionsAsked = new HashSet<String>();

	/**
	 * Fetches the reading position of the open book ("<book name>.po" beside the synced books in
	 * the sync cloud) into "positions10".
	 */
	public static void downloadCloudPositionFile() {
		if (A.syncType == 0 || T.isNull(A.lastFile)) return;
		final String key = A.lastFile.toLowerCase();
		String remote = cloudBookPath() + "/" + T.getFilename(A.lastFile) + ".po";
		try {
			if (A.syncType == 2) {
				DropboxSync ds = getDropbox();
				if (!ds.isLoggined) return;
				cloudPositionsAsked.add(key);
				ds.downloadFile(remote, new DropboxSync.OnDropBoxDownloaded() {
					public void afterDownload(ByteArrayOutputStream os, String fileRev, String errorMsg) {
						if (errorMsg == null && os != null) saveCloudPosition(key, toText(os));
					}
				}, null);
			} else if (A.syncType == 4) {
				GdriveSync gs = getGdrive();
				if (!gs.isLoggined) return;
				cloudPositionsAsked.add(key);
				gs.downloadFile(remote, true, new GdriveSync.OnGdriveDownloaded() {
					public void afterDownload(ByteArrayOutputStream ba, String gdriveFilename, String gdriveFilenameExt, String fileId) {
						if (ba != null) saveCloudPosition(key, toText(ba));
					}
				});
			}
		} catch (Exception e) {
			error(e);
		}
	}

	private static String toText(ByteArrayOutputStream os) {
		try {
			return os.toString("UTF-8");
		} catch (Exception e) {
			return os.toString();
		}
	}

	/**
	 * Uploads the open book to the sync cloud's book folder (a newer copy there is kept); the
	 * progress goes to handler as messages 50001.
	 */
	public static void backupReadingBookToCloud(Activity act, Handler handler) {
		if (act == null || !A.syncReadingBookFile || A.syncType == 0) return;
		String file = A.lastFile;
		if (T.isNull(file) || file.indexOf('?') != -1 || !T.isFile(file)) return;
		if (A.syncBookInWiFiOnly && !isWifiConnected()) return;
		try {
			ArrayList<String> files = new ArrayList<String>();
			files.add(file);
			A.uploadingBookFile = file;
			if (A.syncType == 2) {
				if (!getDropbox().isLoggined) return;
				new DropboxTask(act, 2, cloudBookPath(), files, T.getFilePath(file), true, handler).execute(new Void[0]);
			} else if (A.syncType == 4) {
				if (!getGdrive().isLoggined) return;
				new GdriveTask(act, 2, cloudBookPath(), files, T.getFilePath(file), true, handler).execute(new Void[0]);
			}
		} catch (Exception e) {
			error(e);
		}
	}

	private static String gdriveText(String s) {
		if (s == null) return "";
		return s.replace("Dropbox", "Gdrive").replace("dropbox", "gdrive").replace("DROPBOX", "GDRIVE");
	}

	/** The text of a Dropbox label worded for Google Drive. */
	public static String getGdriveTitle(TextView dropboxLabel) {
		return dropboxLabel == null ? "" : gdriveText(dropboxLabel.getText().toString());
	}

	/** A Dropbox string resource worded for Google Drive. */
	public static String getGdriveTitle(int stringResId) {
		Context ctx = getContext();
		return ctx == null ? "" : gdriveText(ctx.getString(stringResId));
	}

	/** A Google Drive label with the service's full name. */
	public static String fullGdriveTitle(String title) {
		if (title == null) return "";
		return title.replace("Gdrive", "Google Drive").replace("gdrive", "Google Drive").replace("GDRIVE", "GOOGLE DRIVE");
	}

	// ====================================================================== dialogs

	/** Dialog text colours, day and night. */
	private static final int DAY_TEXT_COLOR = 0xff323232, NIGHT_TEXT_COLOR = 0xffeeeeee;
	private static final int NIGHT_DIALOG_BACK_COLOR = 0xff303030;

	/**
	 * Width of a settings dialog: fraction of the screen on tablets and in landscape, nearly the
	 * whole width on a phone in portrait; keepMinWidth keeps it from getting too narrow to use.
	 */
	public static void setAlertDialogWidth(Window w, float fraction, boolean keepMinWidth) {
		if (w == null) return;
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.width = dialogWidth(fraction, keepMinWidth);
		w.setAttributes(lp);
	}

	private static int dialogWidth(float fraction, boolean keepMinWidth) {
		int sw = getScreenWidth();
		int width = A.isTablet || isLandscape() ? (int) (sw * fraction) : sw * 95 / 100;
		if (keepMinWidth) width = Math.max(width, Math.min(sw * 95 / 100, d(A.isTablet ? 480 : 340)));
		return width;
	}

	/** Preferred width in px of the reader's option dialogs (see setAlertDialogWidth). */
	public static int myAlertDialogWidth(boolean keepMinWidth) {
		return dialogWidth(A.isLargeTablet ? 0.55f : 0.7f, keepMinWidth);
	}

	/** Night colours for a dialog's layout when the night state is on. */
	public static void setDialogNightState(View root) {
		if (root == null || !isNightState()) return;
		root.setBackgroundColor(NIGHT_DIALOG_BACK_COLOR);
		forceNightTextColors(root);
	}

	/** Keeps the reader immersive while a dialog over it shows. */
	public static void forceDialogImmersiveMode(Dialog d) {
		if (d == null || Build.VERSION.SDK_INT < 19 || !A.immersive_fullscreen) return;
		final Window w = d.getWindow();
		Activity owner = d.getOwnerActivity() != null ? d.getOwnerActivity() : ActivityTxt.selfPref;
		if (w == null || owner == null || owner.getWindow() == null) return;
		// Not focusable while it is shown, the dialog does not bring the system bars back.
		w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		w.getDecorView().setSystemUiVisibility(owner.getWindow().getDecorView().getSystemUiVisibility());
		w.getDecorView().post(new Runnable() {
			public void run() {
				w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
		});
	}

	/** Light texts for a view tree on a dark background (coloured texts keep their colour). */
	public static void forceNightTextColors(View root) {
		setTextColors(root, NIGHT_TEXT_COLOR);
	}

	/** Dark texts for a view tree on a light background (coloured texts keep their colour). */
	public static void forceDayTextColors(View root) {
		setTextColors(root, DAY_TEXT_COLOR);
	}

	private static void setTextColors(View v, int color) {
		if (v == null) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			int c = tv.getCurrentTextColor();
			// only grey texts follow the theme
			if (Math.abs(Color.red(c) - Color.green(c)) < 16 && Math.abs(Color.green(c) - Color.blue(c)) < 16)
				tv.setTextColor(color);
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				setTextColors(vg.getChildAt(i), color);
		}
	}

	/** Drop-down rows (and night colours) for every Spinner in a layout; call after its adapters are set. */
	public static void setSpinnerListStyle(ViewGroup root) {
		if (root == null) return;
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof Spinner) {
				Spinner sp = (Spinner) v;
				SpinnerAdapter a = sp.getAdapter();
				if (a instanceof ArrayAdapter) ((ArrayAdapter<?>) a).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				if (Build.VERSION.SDK_INT >= 16 && isNightState())
					sp.setPopupBackgroundDrawable(new ColorDrawable(NIGHT_DIALOG_BACK_COLOR));
			} else if (v instanceof ViewGroup) setSpinnerListStyle((ViewGroup) v);
		}
	}

	/** On tablets, every text of a layout gets delta px larger. */
	public static void enlargeTabletTextSize(ViewGroup root, int delta) {
		if (root == null || !A.isTablet) return;
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() + delta);
			} else if (v instanceof ViewGroup) enlargeTabletTextSize((ViewGroup) v, delta);
		}
	}

	/**
	 * Shows the About dialog (version, formats, edition; atStartup after an update) and returns it;
	 * null when act is gone.
	 */
	public static PrefAbout showAboutDialog(Activity act, boolean atStartup) {
		if (act == null || act.isFinishing()) return null;
		String version = getVerionName();
		StringBuilder sb = new StringBuilder();
		sb.append("<b>").append(TextUtils.htmlEncode(act.getString(R.string.app_name))).append(" ")
				.append(TextUtils.htmlEncode(version)).append("</b><br><br>");
		sb.append(TextUtils.htmlEncode(act.getString(R.string.available_formats)))
				.append(" TXT, HTML, EPUB, FB2, MOBI, AZW3, CHM, UMD, PDF, CBZ, CBR<br><br>");
		sb.append(A.isProVersion ? "Pro" : "Free").append(" edition");
		if (atStartup && A.newVersionRun) sb.append(" — ").append(TextUtils.htmlEncode(version));
		PrefAbout dlg = new PrefAbout(act, sb.toString(), atStartup);
		dlg.show();
		return dlg;
	}

	/**
	 * Adds the ad banner frame at the bottom of a settings dialog layout where ads are allowed. No
	 * ad service is built in, so the frame stays hidden until something fills it.
	 */
	public static void addAdBanner(View root) {
		if (!(root instanceof ViewGroup) || !A.canShowAds()) return;
		ViewGroup vg = (ViewGroup) root;
		if (vg.findViewWithTag("adBanner") != null) return;
		FrameLayout banner = new FrameLayout(root.getContext());
		banner.setTag("adBanner");
		banner.setVisibility(View.GONE);
		if (vg instanceof LinearLayout)
			vg.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		else if (vg instanceof FrameLayout)
			vg.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
	}
}
