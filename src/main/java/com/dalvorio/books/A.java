package com.dalvorio.books;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.dalvorio.components.ContentLay;
import com.dalvorio.components.DropboxSync;
import com.dalvorio.components.GdriveSync;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.staticlayout.MRTextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;

/**
 * The app's global class: user settings (loaded from and saved to the SharedPreferences file
 * "options1002"), the state shared by the main screen, the reader and the dialogs, the app's
 * folders, page themes and the free edition's flags. The helpers live in AHelpers.
 */
public class A extends AHelpers {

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
	private static final String APP_FOLDER = "/.reader";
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
			default_book_folder = sp.getString("default_book_folder", "/sdcard/Books");
			shelfStyle = sp.getInt("shelfStyle", shelfStyle);
			woody = sp.getBoolean("woody", woody);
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
		if (T.isNull(default_book_folder)) default_book_folder = "/sdcard/Books";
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

	/**
	 * Derives the app's folders from default_book_folder: caches, covers, backups and image
	 * folders live in a hidden app folder inside it, downloads beside the books. The folders a
	 * user can choose (backup, covers, images, fonts) are reset to their defaults when force is
	 * set or they were never set; inside the previous app folder they move with it.
	 */
	public static void initPathParameters(boolean force) {
		if (T.isNull(default_book_folder)) default_book_folder = "/sdcard/Books";
		String base = default_book_folder + APP_FOLDER;
		book_cache = base + "/Cache";
		download_cache_path = base + "/Covers";
		cloud_cache_path = base + "/Cloud";
		download_saved_path = default_book_folder + "/Downloads";
		tmp_out_file = book_cache + "/tmp.html";
		backup_folder = userFolder(backup_folder, base, "/Backup", force);
		outerCoversFolder = userFolder(outerCoversFolder, base, "/MyCovers", force);
		outerImagesFolder = userFolder(outerImagesFolder, base, "/Images", force);
		if (force || T.isNull(outerFontsFolder)) outerFontsFolder = "/sdcard/fonts";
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
}
