/*
 * Runs the reading screen: onCreate reads the intent, openBook picks a loader by file type (PDF,
 * plain text in blocks, html, or an e-book of chapters), and every text loader ends in
 * setReaderText, which sets the spans and queues MSG_GOTO so that gotoPendingPosition scrolls once
 * a layout exists. While such a move is queued, getCurPosition reports pendingPosition instead of
 * the scroll position, and page turns, saving and the status bar all read the position through it.
 * A position is A.lastChapter, A.lastSplitIndex and an offset counted from textBase in the shown
 * text; getBookPosition and getBookLength turn it into book-wide units. Touches, keys, status bar
 * taps and media keys all end in doEvent's action codes, and onResume, onPause and onDestroy pair
 * up the registrations of sensors, receivers and timers.
 */
package com.dalvorio.moonreaderpj;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.CNpub;
import com.dalvorio.books.Chm;
import com.dalvorio.books.Epub;
import com.dalvorio.books.Fb2;
import com.dalvorio.books.Mobi;
import com.dalvorio.books.T;
import com.dalvorio.books.Umd;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.BatteryTextView;
import com.dalvorio.components.ContentLay;
import com.dalvorio.components.FlipImageView;
import com.dalvorio.components.GdriveSync;
import com.dalvorio.components.JpRubyTxt;
import com.dalvorio.components.MRBookView;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyShakeSensorListener;
import com.dalvorio.components.OpenFile_Receiver;
import com.dalvorio.staticlayout.MRTextView;
import com.dalvorio.staticlayout.MyHtml;
import com.dalvorio.staticlayout.MyImageSpan;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader screen. It opens the book named by the intent ("bookFile", or A.lastFile when the
 * intent names none, or an online book folder in "online_book"), shows its text in MRTextView
 * inside a ScrollView inside ContentLay, turns pages by taps, keys, swipes and tilts, changes
 * chapters, searches, keeps bookmarks, notes and highlights, and saves the reading position per
 * book in the preferences "positions10" (key: lower-cased path, value
 * "chapter@splitIndex#position:percent").
 */
public class ActivityTxt extends MyActivity implements Runnable, View.OnTouchListener, View.OnClickListener {
	/**
	 * Static handle on the running reader; set in onCreate and onResume, and cleared in onDestroy
	 * only while it still points to that instance.
	 */
	public static ActivityTxt selfPref;

	/** Messages: 953 side/top margins changed, 954 bottom margin changed, 50001 cloud progress text. */
	public Handler handler;
	/**
	 * True between onPause and onResume; doAutoScroll returns without rescheduling while it is
	 * set.
	 */
	public boolean isPaused;
	/**
	 * Raw x of the last press inside the touched view, not shifted by the view's left edge as
	 * downX is.
	 */
	public float pressDownX;
	/**
	 * Last style given to setBookStyleBackground (0 plain, 1 fold shade); -1 forces the next call
	 * to apply it, which onConfigurationChanged relies on.
	 */
	public int bookBackgroundStyle = -1;
	/**
	 * Scroll y recorded when a page flip finishes; set back to -1 whenever the text, font or page
	 * background changes.
	 */
	public int lastFlipScrollY = -1;
	/**
	 * SystemClock.elapsedRealtime() at the start of the last flip animation.
	 */
	public long flippingAnimationTime;
	public boolean isCoverShow;
	/**
	 * Read by isClickOnAnnot together with the PDF view's selected annotation.
	 */
	public boolean pdfAnnotStart;
	/** Whole source of an html book that is not split. */
	public String htmlSrc;
	/**
	 * The second pair only serves two-page mode: txtView2 is given the same spannable and twice
	 * the bottom padding, and txtScroll2 is scrolled to secondPageTop of the first page.
	 */
	public ScrollView txtScroll, txtScroll2;
	public MRTextView txtView, txtView2;
	public ContentLay contentLay;
	public View statusLay, statusLayHori;
	/**
	 * Non-null only in web view mode; its presence sends showChapter and pageScroll to the web
	 * view and turns two-page mode off.
	 */
	public MRBookView web;
	/**
	 * Non-null only while a PDF is open; methods test it to choose the PDF path over the text
	 * path.
	 */
	public PDFReader pdf;
	/**
	 * The PDF's table of contents, read by jumpToChapter, getChapterName and chapterStep by page
	 * number; openPdf clears it.
	 */
	public ArrayList<PrefChapters.TocChapter> pdfToc = new ArrayList<PrefChapters.TocChapter>();
	/**
	 * Created by registerShakeSensor and dropped by unregisterShakeSensor, so it is non-null
	 * exactly while registered.
	 */
	public MyShakeSensorListener shakeSensorLisener;

	/**
	 * What codes the main handler acts on, besides 953, 954 and 50001; they must stay distinct
	 * from those.
	 */
	private static final int MSG_GOTO = 1, MSG_STATUS = 2, MSG_LONG_TAP = 3, MSG_AUTO_SCROLL = 4, MSG_AWAKE = 5, MSG_SPEAK_NEXT = 6;
	/**
	 * Target meaning "the end of the shown text"; as Long.MAX_VALUE it can never be a real offset,
	 * and getCurPosition and gotoPendingPosition test for it before any arithmetic.
	 */
	private static final long END = Long.MAX_VALUE;
	/**
	 * The txt book is cut into blocks of about TXT_BLOCK_SIZE characters and at most
	 * TXT_BLOCKS_SHOWN of them are in the text view at once; with the line-break extension a block
	 * can reach 20000 characters, so the view holds at most about 60000.
	 */
	private static final int TXT_BLOCKS_SHOWN = 3, TXT_BLOCK_SIZE = 10000;

	private String bookFile;
	private int bookType;
	private FrameLayout baseFrame;
	private FlipImageView flipView;
	private View menuLay, progressBar, webB;
	private TextView titleTv, statusLeft2, statusMiddle, statusRight;
	private BatteryTextView statusLeft;
	private SeekBar seekBar;
	/**
	 * Index of the first txt block in the text view; nextPart and priorPart compare it with the
	 * block count to find the book's ends.
	 */
	private int txtBlock;
	/**
	 * Book offset of the text view's first character; only txt books have it above 0, html parts
	 * and chapters start it at 0.
	 */
	private long textBase;
	/**
	 * Offset the page is waiting to move to once laid out; -1 when no move is pending, END for the
	 * end of the text.
	 */
	private long pendingPosition = -1;
	/**
	 * With true the pending target ends the page (or the second page) instead of starting it;
	 * priorPart uses it.
	 */
	private boolean pendingAlignBottom;
	/**
	 * Counts the 50 ms retries of gotoPendingPosition, up to 100 (about five seconds).
	 */
	private int gotoTries;
	/**
	 * Set when saveLastPostion(true) ran, so onPause does not save and count statistics a second
	 * time; onResume clears it.
	 */
	private boolean positionSaved;
	/**
	 * Start of the reading time counted for statistics; restarted on opening, on resume and after
	 * each statistics save.
	 */
	private long readStartTime;
	/**
	 * Pages turned since the last statistics save; multiplied by wordsOfPage for the word count.
	 */
	private int pagesTurned;
	/**
	 * All notes and highlights of the book, reloaded from BookDb by loadNotes; notesOnPage filters
	 * them by chapter and part.
	 */
	private ArrayList<BookDb.NoteInfo> notes = new ArrayList<BookDb.NoteInfo>();
	private TextToSpeech tts;
	/**
	 * Package of the app that looks up words, kept in the preferences "dict" under "package"; null
	 * until one is chosen.
	 */
	private String dictPackage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else so code reached through selfPref during set-up finds this
		// screen.
		selfPref = this;
		// Started from a notification or another app the main screen may not have run.
		if (A.appContext == null) A.LoadOptions(this);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.txt_main);
		// The handlers come first because the layout listener added in initView posts to handler.
		initHandlers();
		initView();
		// Without a readable book the screen closes before openBook, so nothing below runs with a
		// null bookFile.
		if (!readIntent(getIntent())) {
			finish();
			return;
		}
		openBook();
		// After openBook, since syncBookWithCloud does nothing while bookType is still -1.
		syncBookWithCloud();
	}

	private void initHandlers() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages left queued after finish() are dropped, so nothing touches views being
				// torn down.
				if (isFinishing()) return;
				switch (msg.what) {
				case 953:
				case 954:
					// The position is read before checkBottomHalfLine changes the padding and page
					// height, then the page is placed at it again.
					long pos = getCurPosition();
					checkBottomHalfLine();
					gotoPosition(pos, false);
					break;
				case 50001:
					if (msg.obj != null) statusMiddle.setText((String) msg.obj);
					break;
				case MSG_GOTO:
					gotoPendingPosition();
					break;
				case MSG_STATUS:
					showReadProgress(0);
					// Re-posts itself every minute to keep the clock and battery current; onResume
					// starts the chain and onPause removes it.
					handler.sendEmptyMessageDelayed(MSG_STATUS, 60000);
					break;
				case MSG_LONG_TAP:
					// Marks the press as used up so its ACTION_UP in onTouch neither turns a page
					// nor taps.
					longTapped = true;
					doLongTap((MotionEvent) msg.obj);
					((MotionEvent) msg.obj).recycle();
					break;
				case MSG_AUTO_SCROLL:
					doAutoScroll();
					break;
				case MSG_AWAKE:
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				case MSG_SPEAK_NEXT:
					// Sent when an utterance is done: the next page is turned without animation
					// and spoken; at the end of the book speech stops.
					if (A.isSpeaking && pageScroll(true, false)) speakPage();
					else stop_speak();
					break;
				}
			}
		};
		receiveHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 1 carries a media key code, each mapped to its configurable action; the
				// handler is reached through getReceiveHandler.
				if (msg.what == 1) {
					int key = (Integer) msg.obj;
					if (key == KeyEvent.KEYCODE_MEDIA_NEXT) doEvent(A.doMediaPlayNext);
					else if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) doEvent(A.doMediaPlayPrevious);
					else if (key == KeyEvent.KEYCODE_HEADSETHOOK) doEvent(A.doHeadsetKey);
					else if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
							|| key == KeyEvent.KEYCODE_MEDIA_PAUSE) doEvent(A.doMediaPlayPause);
				}
				// Speech stops when the headset is pulled out.
				if (msg.what == 2 && (Integer) msg.obj == 0 && A.isSpeaking) stop_speak();
			}
		};
	}

	private Handler receiveHandler;

	public Handler getReceiveHandler() {
		return receiveHandler;
	}

	/**
	 * The views are also stored in A for other classes; onDestroy clears those fields again.
	 */
	private void initView() {
		baseFrame = (FrameLayout) findViewById(R.id.txtBaseFrame);
		contentLay = (ContentLay) findViewById(R.id.txtContentLay);
		txtScroll = (ScrollView) findViewById(R.id.txtScroll);
		txtScroll2 = (ScrollView) findViewById(R.id.txtScroll2);
		txtView = (MRTextView) findViewById(R.id.txtView);
		txtView2 = (MRTextView) findViewById(R.id.txtView2);
		flipView = (FlipImageView) findViewById(R.id.txtFlipView);
		// Both names refer to the same view.
		statusLay = statusLayHori = findViewById(R.id.txtStatusLay);
		statusLeft = (BatteryTextView) findViewById(R.id.txtStatusLeft);
		statusLeft2 = (TextView) findViewById(R.id.txtStatusLeft2);
		statusMiddle = (TextView) findViewById(R.id.txtStatusMiddle);
		statusRight = (TextView) findViewById(R.id.txtStatusRight);
		progressBar = findViewById(R.id.txtProgressBar);
		menuLay = findViewById(R.id.txtMenuLay);
		titleTv = (TextView) findViewById(R.id.txtTitle);
		seekBar = (SeekBar) findViewById(R.id.txtSeekBar);
		A.baseFrame = baseFrame;
		A.contentLay = contentLay;
		A.txtScroll = txtScroll;
		A.txtScroll2 = txtScroll2;
		A.txtView = txtView;
		A.txtView2 = txtView2;

		txtScroll.setOnTouchListener(this);
		txtScroll2.setOnTouchListener(this);
		// A new page size (window, orientation) needs new bottom padding and the page placed again.
		txtScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				// Only a real size change on a laid-out view moves the page; posting lets the
				// layout pass finish before the position is recomputed.
				if (b - t > 0 && (b - t != ob - ot || r - l != or - ol)) handler.post(new Runnable() {
					@Override
					public void run() {
						// Nothing to do while a book is opening (bookType -1) or when a web or PDF
						// view shows the book.
						if (bookType == -1 || web != null || pdf != null) return;
						// A move still pending keeps its target, since the old scroll position
						// belongs to a layout of the old size.
						long pos = pendingPosition != -1 ? pendingPosition : getCurPosition();
						// Bottom alignment matters only for that pending move.
						boolean bottom = pendingAlignBottom && pendingPosition != -1;
						checkBottomHalfLine();
						gotoPosition(pos, bottom);
					}
				});
			}
		});
		statusLay.setOnTouchListener(this);
		menuLay.setOnClickListener(this);
		int[] buttons = {R.id.txtChaptersB, R.id.txtSearchB, R.id.txtBookmarkB, R.id.txtAnnotB, R.id.txtVisualB,
				R.id.txtControlB, R.id.txtMiscB, R.id.txtSpeakB, R.id.txtExitB};
		// All nine tool bar buttons go to onClick, which hides the menu first.
		for (int id : buttons) findViewById(id).setOnClickListener(this);
		findViewById(R.id.txtBookmarkB).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				editBookmark();
				return true;
			}
		});
		// The seek bar counts per mille; gotoPercent runs only when the finger is lifted, so
		// dragging does not reload parts on the way.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {}
			@Override public void onStartTrackingTouch(SeekBar sb) {}
			@Override public void onStopTrackingTouch(SeekBar sb) {
				gotoPercent(sb.getProgress());
			}
		});
		applyVisualSettings();
	}

	/** Takes the book to open from the intent; false when there is none. */
	private boolean readIntent(Intent intent) {
		// Order of precedence: an online book folder, then an explicit position in the extras,
		// else the position saved for the file.
		Bundle b = intent.getExtras();
		String file = b != null ? b.getString("bookFile") : null;
		long position = -1;
		int chapter = 0, split = 0;
		if (b != null && b.containsKey("online_book")) {
			file = openOnlineBook(b.getString("online_book"), b.getInt("chapter_id"));
			if (file == null) return false;
			// Unless opened from the history, an online book starts at the requested chapter;
			// chapter_id 1 gives chapter 0, and 0 is clamped to 0.
			if (!b.getBoolean("startFromHistory")) {
				position = 0;
				chapter = b.getInt("chapter_id") - 1;
				if (chapter < 0) chapter = 0;
			}
		} else if (b != null && b.containsKey("position")) {
			position = b.getLong("position");
			chapter = b.getInt("chapter");
			split = b.getInt("splitIndex");
		}
		if (file == null) file = A.lastFile;
		// A path containing "?" skips the existence check; any other missing or empty path ends
		// the screen.
		if (T.isNull(file) || file.indexOf("?") == -1 && !T.isFile(file)) {
			T.showToastText(this, getString(R.string.error) + ": \"" + file + "\" " + getString(R.string.not_exists));
			return false;
		}
		bookFile = file;
		A.lastFile = file;
		// An explicit position replaces the saved one; otherwise loadLastPosition reads the saved
		// entry.
		if (position != -1) {
			A.lastChapter = chapter;
			A.lastSplitIndex = split;
			A.lastPosition = position;
		} else loadLastPosition();
		return true;
	}

	/**
	 * An online chapter arrives in CN.bookDetail; it is written into the book folder as a CNpub
	 * book first. The service numbers chapters from 1, the saved book from 0.
	 */
	private String openOnlineBook(String folder, int chapterId) {
		// A failed save is only logged; whether the book opens is decided by the file existing
		// afterwards.
		try {
			if (CN.bookDetail != null) CNpub.saveBook(folder, CN.bookDetail, chapterId - 1);
		} catch (Exception e) {
			A.error(e);
		}
		// The book file sits inside the folder, named after T.getFilename of the folder, with the
		// extension ".cnpub".
		String file = folder + "/" + T.getFilename(folder) + ".cnpub";
		return T.isFile(file) ? file : null;
	}

	// ------------------------------------------------------------------ position

	private SharedPreferences positions() {
		// One private preferences file holds the positions of all books.
		return getSharedPreferences("positions10", MODE_PRIVATE);
	}

	/** Reads "chapter@splitIndex#position:percent" saved for the book, or starts at its beginning. */
	private void loadLastPosition() {
		// The beginning of the book is the default whenever the entry is missing or does not
		// parse.
		A.lastChapter = 0;
		A.lastSplitIndex = 0;
		A.lastPosition = 0;
		String s = positions().getString(bookFile.toLowerCase(), "");
		try {
			// Example: "3@1#2048:12.5%" gives chapter 3, part 1 and position 2048; the text after
			// ":" is only for display. When a later number fails to parse, the values already read
			// stay set.
			if (s.indexOf("@") != -1 && s.indexOf("#") != -1) {
				A.lastChapter = Integer.valueOf(s.substring(0, s.indexOf("@")));
				A.lastSplitIndex = Integer.valueOf(s.substring(s.indexOf("@") + 1, s.indexOf("#")));
				int end = s.indexOf(":");
				A.lastPosition = Long.valueOf(s.substring(s.indexOf("#") + 1, end == -1 ? s.length() : end));
			}
		} catch (Exception e) {
			A.error(e);
		}
	}

	/**
	 * Stores the reading position of the book on this screen; with true it also adds the reading
	 * time of this visit to the statistics and writes the options.
	 */
	public void saveLastPostion(boolean saveStatistics) {
		// Nothing is stored before a book has opened.
		if (bookFile == null || bookType == -1) return;
		long pos = getCurPosition();
		A.lastPosition = pos;
		// The percent uses the book-wide units of getBookPosition and getBookLength, so it matches
		// the status bar.
		String percent = T.getPercentStr(getBookPosition(pos), getBookLength());
		// commit() writes at once, so the position is on disk before onPause returns.
		positions().edit().putString(bookFile.toLowerCase(),
				A.lastChapter + "@" + A.lastSplitIndex + "#" + pos + ":" + percent).commit();
		// With cloud sync on, the position goes up for the next start (or another device) and, when
		// the books and the recent list are synced, this book's recent entry too.
		if (A.syncType != 0) {
			A.uploadCloudPositionFile(bookFile);
			if (A.syncReadingBookFile && A.syncRecentList) A.uploadCloudRecentList(false);
		}
		if (saveStatistics) {
			// Only time since readStartTime counts; the restart and the zeroed page count below
			// keep a later save from counting the same time twice.
			if (readStartTime > 0) {
				long used = SystemClock.elapsedRealtime() - readStartTime;
				A.statistics_time += used;
				A.statistics_pages += pagesTurned;
				// Widened to long before multiplying so many pages cannot overflow int.
				long words = pagesTurned * (long) wordsOfPage();
				A.statistics_words += words;
				A.incReadDays();
				BookDb.addStatistics(bookFile, used, words);
				readStartTime = SystemClock.elapsedRealtime();
				pagesTurned = 0;
			}
			A.SaveOptions(this);
			// Marks this visit saved so onPause skips a second save.
			positionSaved = true;
		}
	}

	/**
	 * With cloud sync on, the book just opened goes up to the synced books (when they are synced)
	 * and its position there is fetched; gotoCloudPosition shows it when it differs.
	 */
	private void syncBookWithCloud() {
		// Sync is off when A.syncType is 0; a book that failed to open is not synced.
		if (A.syncType == 0 || bookType == -1) return;
		A.backupReadingBookToCloud(this, handler);
		A.downloadCloudPositionFile();
	}

	/** Goes to the position just fetched from the sync cloud for the book shown (key: its lower-case path). */
	public void gotoCloudPosition(String key) {
		// The fetched position may be for another book, or arrive after the screen closed; then it
		// is ignored.
		if (isFinishing() || bookType == -1 || bookFile == null || !bookFile.toLowerCase().equals(key)) return;
		loadLastPosition();
		switch (bookType) {
		case 0:
			gotoPosition(A.lastPosition, false);
			break;
		case 1:
			showHtmlPart(A.lastSplitIndex, A.lastPosition, false);
			break;
		case 7:
			// A page number beyond the document falls back to the first page.
			if (A.lastChapter >= pdfDoc.GetPageCount()) A.lastChapter = 0;
			pdfUpdateView(false);
			break;
		case 100:
			if (A.lastChapter >= A.ebook.getChapters().size()) {
				A.lastChapter = 0;
				A.lastSplitIndex = 0;
				A.lastPosition = 0;
			}
			// A web view shows whole chapters, so it gets only the chapter number.
			if (web != null) showWebChapter(A.lastChapter);
			else showChapter(A.lastChapter, A.lastSplitIndex, A.lastPosition, false);
			break;
		}
	}

	/**
	 * Counts characters from the line at the page top to the end of the line at its bottom; Asian
	 * languages count each character as a word, others take six characters per word, so 1200
	 * characters give 200 words.
	 */
	private int wordsOfPage() {
		Layout l = txtView.getLayout();
		if (l == null) return 0;
		int y = txtScroll.getScrollY();
		int start = l.getLineStart(l.getLineForVertical(y));
		int end = l.getLineEnd(l.getLineForVertical(y + getPageHeight()));
		return A.isAsiaLanguage ? end - start : (end - start) / 6;
	}

	/** Position of the page top: an offset in the shown text of the chapter (txt: of the whole book). */
	private long getCurPosition() {
		// A pending END means the end of the shown text, in book units for txt through textBase.
		if (pendingPosition == END) return textBase + txtView.getText().length();
		if (pendingPosition != -1) return pendingPosition;
		Layout l = txtView.getLayout();
		// Without a layout or text the last stored position is the best answer.
		if (l == null || txtView.getText().length() == 0) return A.lastPosition;
		int y = txtScroll.getScrollY();
		int line = l.getLineForVertical(y);
		// A line cut at the page top belongs to the page before, so the next line is taken unless
		// it is the last line.
		if (l.getLineTop(line) < y && line < l.getLineCount() - 1) line++;
		return textBase + l.getLineStart(line);
	}

	/** The position counted in the units of getBookLength(). */
	private long getBookPosition(long pos) {
		// Units per type: for split html each part counts as A.maxHtmlChapterSize, so with 50000
		// per part, part 2 at offset 300 gives 100300; for PDF the page number.
		switch (bookType) {
		case 1:
			if (A.noSplitHtmls()) return pos;
			return (long) A.maxHtmlChapterSize * A.lastSplitIndex + pos;
		case 7:
			return A.lastChapter;
		case 100:
			if (A.ebook == null || A.ebook.getChapters().size() == 0) return 0;
			long size = A.ebook.getChapters().get(A.lastChapter).size;
			int len = txtView.getText().length();
			int parts = A.noSplitHtmls() ? 1 : A.splitHtmls.size();
			// The offset in the chapter is scaled to the chapter's stored size, all parts taken as
			// equally long: size 9000, 3 parts, shown part 4000 characters, part 1, offset 1000
			// give 9000 × 5000 / 12000 = 3750.
			long inChapter = len == 0 ? 0 : size * (A.lastSplitIndex * len + pos) / ((long) len * parts);
			return A.ebook.getPriorTextLength(A.lastChapter) + inChapter;
		}
		return pos;
	}

	/**
	 * Uses the same units as getBookPosition, so their ratio is the reading fraction.
	 */
	public long getBookLength() {
		switch (bookType) {
		case 0:
			return A.txtLength();
		case 1:
			if (A.noSplitHtmls()) return txtView.getText().length();
			return (long) A.maxHtmlChapterSize * A.splitHtmls.size();
		case 7:
			return pdfDoc == null ? 0 : pdfDoc.GetPageCount();
		case 100:
			return A.ebook == null ? 0 : A.ebook.getTotalSize();
		}
		return 0;
	}

	// ------------------------------------------------------------------ opening

	private void openBook() {
		// bookType stays -1 while loading, so the layout listener, saving and the status bar leave
		// the screen alone; any web or PDF view of the previous book is closed first.
		bookType = -1;
		closeWebView();
		closePdf();
		// The alignment cached by the text view is cleared so the new book's is worked out again.
		MRTextView.global_alignment = -1;
		A.clearTxts();
		htmlSrc = null;
		readStartTime = SystemClock.elapsedRealtime();
		// the notes are drawn as the text is set
		loadNotes();
		boolean ok;
		try {
			// File type 7 opens as PDF, 0 as plain text, 1 as html; every other type goes to
			// openEBook, which rejects unknown ones.
			int fileType = A.getFileType(bookFile);
			if (fileType == 7) ok = openPdf();
			else if (fileType == 0) ok = openTxt();
			else if (fileType == 1) ok = openHtml();
			else ok = openEBook(fileType);
		} catch (OutOfMemoryError e) {
			A.error(e);
			// The flag records that memory ran out, besides the log.
			T.isOutOfMemoryError = true;
			ok = false;
		} catch (Exception e) {
			A.error(e);
			ok = false;
		}
		if (!ok) {
			T.showToastText(this, getString(R.string.invalid_file) + ": " + T.getFilename(bookFile));
			finish();
			return;
		}
		// The type used everywhere below comes from A after loading, not from the file type.
		bookType = A.getBookType();
		A.addHistory(bookFile);
		titleTv.setText(getBookName());
		setStatusBarProperties(false);
		showReadProgress(0);
	}

	private String getBookName() {
		if (A.ebook != null && !T.isNull(A.ebook.getBookName())) return A.ebook.getBookName();
		return A.getBookFilename(bookFile);
	}

	/** The file's own encoding, null when none is saved; T.getFileText detects it then, or for "AUTO". */
	private String getEncoding() {
		// The key is the path as given, not lower-cased as in the positions; A.fileEncoding keeps
		// the value so refreshTxtRender can tell when it changes.
		String saved = getSharedPreferences("file_encoding", 0).getString(bookFile, null);
		A.fileEncoding = saved;
		return saved;
	}

	private boolean openTxt() {
		String text = T.getFileText(BaseCompressor.getZRCacheFile(bookFile), getEncoding());
		if (text == null) return false;
		// Blocks end at a line break after TXT_BLOCK_SIZE characters, so paragraphs are not cut.
		ArrayList<String> blocks = new ArrayList<String>();
		int p = 0;
		while (p < text.length()) {
			// Example: a block starting at 0 would end at 10000; a line break at 10040 moves the
			// end to 10041. With no break within the next 10000 characters the block is cut at
			// 10000 exactly.
			int e = Math.min(text.length(), p + TXT_BLOCK_SIZE);
			int nl = text.indexOf('\n', e);
			if (nl != -1 && nl - e <= TXT_BLOCK_SIZE) e = nl + 1;
			blocks.add(text.substring(p, e));
			p = e;
		}
		// An empty file still gets one empty block, so the block lookups have something to index.
		if (blocks.size() == 0) blocks.add("");
		A.txts = blocks;
		showTxt(A.lastPosition, false);
		return true;
	}

	/** Shows the txt blocks around pos (the block before it, its own and the next one). */
	private void showTxt(long pos, boolean alignBottom) {
		int n = A.txts.size();
		int b = 0;
		while (b + 1 < n && A.getPriorTxtLength(b + 1) <= pos) b++;
		txtBlock = Math.max(0, b - 1);
		StringBuilder sb = new StringBuilder();
		for (int i = txtBlock; i < n && i < txtBlock + TXT_BLOCKS_SHOWN; i++) sb.append(A.getTxts2(i));
		textBase = A.getPriorTxtLength(txtBlock);
		CharSequence text = sb.toString();
		// Japanese ruby markup in the text is converted for display.
		if ("ja".equals(A.localeLanguage)) text = JpRubyTxt.dealJpRubyTxt(text);
		// Txt positions use no chapter or part, so both are kept at 0 for the saved entry.
		A.lastChapter = 0;
		A.lastSplitIndex = 0;
		setReaderText(text, pos, alignBottom);
	}

	private boolean openHtml() {
		htmlSrc = T.getFileText(BaseCompressor.getZRCacheFile(bookFile), getEncoding());
		if (htmlSrc == null) return false;
		// Fills A.splitHtmls with the parts of a long file; partStart's cache is cleared because
		// it belongs to the old parts.
		A.adjustChapterHtml(htmlSrc, A.splitHtmls);
		htmlPartStarts = null;
		showHtmlPart(A.lastSplitIndex, A.lastPosition, false);
		return true;
	}

	private void showHtmlPart(int split, long pos, boolean alignBottom) {
		String html = htmlSrc;
		if (!A.noSplitHtmls()) {
			// A negative part means the last part, and a part past the end falls back to the
			// first.
			if (split < 0 || split >= A.splitHtmls.size()) split = split < 0 ? A.splitHtmls.size() - 1 : 0;
			html = A.splitHtmls.get(split);
		} else split = 0;
		A.lastChapter = 0;
		A.lastSplitIndex = split;
		textBase = 0;
		// The Chinese conversion runs on the html source before it is turned into spans.
		setReaderText(MyHtml.fromHtml(convertChinese(html)), pos, alignBottom);
	}

	private String convertChinese(String s) {
		return A.textJian2Fan || A.textFan2Jian ? A.chineseJianFanConvert(s) : s;
	}

	private boolean openEBook(int fileType) {
		// The .cnpub extension is tested first, so online books open as CNpub whatever type the
		// file reports.
		String lower = bookFile.toLowerCase(), file = BaseCompressor.getZRCacheFile(bookFile);
		if (file == null) return false;
		if (lower.endsWith(".cnpub")) A.ebook = new CNpub(file);
		else if (fileType == 2) A.ebook = new Epub(file);
		else if (fileType == 5) A.ebook = new Fb2(file);
		else if (fileType == 6) A.ebook = new Chm(file);
		else if (fileType == 8) A.ebook = new Mobi(getApplicationContext(), file);
		else if (fileType == 4) A.ebook = new Umd(file);
		else return false;
		// A book that failed to initialise or has no chapters is dropped so no other code finds a
		// half-open A.ebook.
		if (!A.ebook.isInited() || A.ebook.getChapters() == null || A.ebook.getChapters().size() == 0) {
			A.log("open failed: " + bookFile + " " + A.ebook.errMsg);
			A.ebook = null;
			return false;
		}
		// A saved chapter beyond this book's chapter count starts the book from its beginning.
		if (A.lastChapter >= A.ebook.getChapters().size()) {
			A.lastChapter = 0;
			A.lastSplitIndex = 0;
			A.lastPosition = 0;
		}
		// Read before anything saves, so a book never saved counts as opened for the first time
		// and may show its chapter list.
		boolean firstOpen = !positions().contains(bookFile.toLowerCase());
		if (A.useWebView && A.ebook.isHtml()) showWebChapter(A.lastChapter);
		else showChapter(A.lastChapter, A.lastSplitIndex, A.lastPosition, false);
		if (firstOpen && A.ebook.showChaptersAtBegin()) showChapters();
		return true;
	}

	/** Shows a chapter (split -1: its last part) at an offset of the shown text (END: its end). */
	private void showChapter(int chapter, int split, long pos, boolean alignBottom) {
		// In web view mode whole chapters are loaded there, and split and offset are not used.
		if (web != null) {
			showWebChapter(chapter);
			return;
		}
		String html = A.ebook.getChapterText(chapter);
		if (html == null) html = "";
		ArrayList<String> splits = new ArrayList<String>();
		// A long chapter is split into parts; the one asked for is shown, with -1 giving the last
		// part as in the doc above.
		html = A.adjustChapterHtml(html, splits);
		A.splitHtmls = splits;
		if (splits.size() > 0) {
			if (split < 0 || split >= splits.size()) split = split < 0 ? splits.size() - 1 : 0;
			html = splits.get(split);
		} else split = 0;
		html = A.ebook.dealSplitHtml(chapter, split, splits.size(), html);
		A.lastChapter = chapter;
		A.lastSplitIndex = split;
		textBase = 0;
		html = convertChinese(html);
		// Html chapters become spans with the book's images, keyed by chapter; other chapters are
		// set as plain text.
		CharSequence text = A.isHtmlContent() ? MyHtml.fromHtml(html, A.ebook.getMyImageGetter(), chapter) : html;
		setReaderText(text, pos, alignBottom);
	}

	/** A PDF is shown page by page; A.lastChapter is the page number. */
	private boolean openPdf() {
		pdfDoc = new Document();
		// A non-zero result from Open is a failure; pdfDoc is cleared so closePdf and
		// getBookLength see no document.
		if (pdfDoc.Open(BaseCompressor.getZRCacheFile(bookFile), null) != 0) {
			pdfDoc = null;
			return false;
		}
		pdf = new PDFReader(this);
		pdf.open(pdfDoc);
		contentLay.addView(pdf, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The text scroll view is hidden while the PDF view fills the page; closePdf shows it
		// again.
		txtScroll.setVisibility(View.GONE);
		pdf.pdfView.setOnTouchListener(this);
		// The stand-in renderer reads no outline, so the table of contents stays empty.
		pdfToc.clear();
		if (A.lastChapter >= pdfDoc.GetPageCount()) A.lastChapter = 0;
		pdfUpdateView(false);
		return true;
	}

	private Document pdfDoc;
	private HorizontalScrollView pdfThumbs;

	/**
	 * Order: the thumbnail strip and the view go first, then the document is closed, then the text
	 * view comes back.
	 */
	private void closePdf() {
		if (pdf == null) return;
		pdfRemoveThumb();
		contentLay.removeView(pdf);
		pdf = null;
		pdfDoc.Close();
		pdfDoc = null;
		txtScroll.setVisibility(View.VISIBLE);
	}

	/** A strip of the pages around the current one, when pdf_show_thumb is on. */
	private void pdfShowThumb() {
		pdfRemoveThumb();
		if (!A.pdf_show_thumb || pdfDoc == null) return;
		pdfThumbs = new HorizontalScrollView(this);
		LinearLayout strip = new LinearLayout(this);
		pdfThumbs.addView(strip);
		// Pages from ten before to ten after the current one, each 64 dp high; the width keeps the
		// page's proportions, so a 600 × 800 page at 128 pixels high becomes 96 wide, at least 1.
		int from = Math.max(0, A.lastChapter - 10), to = Math.min(pdfDoc.GetPageCount(), A.lastChapter + 11), h = A.d(64);
		for (int i = from; i < to; i++) {
			Bitmap bm = Global.createBitmapOfPage(pdfDoc, i, null);
			if (bm == null) continue;
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth() * h / bm.getHeight()), h, true));
			// The full page bitmap is released once the scaled copy exists.
			bm.recycle();
			iv.setPadding(A.d(2), A.d(2), A.d(2), A.d(2));
			// The current page is framed blue, the others grey.
			iv.setBackgroundColor(i == A.lastChapter ? Color.BLUE : Color.GRAY);
			final int page = i;
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToPdfPage(page);
				}
			});
			strip.addView(iv);
		}
		contentLay.addView(pdfThumbs, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	// ------------------------------------------------------------------ showing text

	private void setReaderText(CharSequence text, long pos, boolean alignBottom) {
		// Notes are drawn into the spans before the text is set; in two-page mode both views get
		// the same spannable, so notes and search marks show on both pages.
		Spannable sp = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
		applyNotes(sp);
		txtView.setText(sp, TextView.BufferType.SPANNABLE);
		A.setLineSpace(txtView);
		if (dualPageEnabled()) {
			txtView2.setText(sp, TextView.BufferType.SPANNABLE);
			A.setLineSpace(txtView2);
		}
		// The scroll goes back to the top and the real position is applied by MSG_GOTO after
		// layout; removing earlier MSG_GOTO messages leaves only one move queued.
		txtScroll.scrollTo(0, 0);
		lastFlipScrollY = -1;
		pendingPosition = pos;
		pendingAlignBottom = alignBottom;
		gotoTries = 0;
		handler.removeMessages(MSG_GOTO);
		handler.sendEmptyMessage(MSG_GOTO);
	}

	/** Moves the page to a position of the shown text; txt positions out of the shown blocks reload them. */
	private void gotoPosition(long pos, boolean alignBottom) {
		// A txt position outside the shown blocks loads the blocks around it instead; e.g. with
		// textBase 10041 and 30000 characters shown, position 50000 calls showTxt.
		if (bookType == 0 && pos != END && (pos < textBase || pos > textBase + txtView.getText().length())) {
			showTxt(pos, alignBottom);
			return;
		}
		pendingPosition = pos;
		pendingAlignBottom = alignBottom;
		gotoTries = 0;
		handler.removeMessages(MSG_GOTO);
		handler.sendEmptyMessage(MSG_GOTO);
	}

	/** Runs once the text has a layout; until then getCurPosition reports the pending position. */
	private void gotoPendingPosition() {
		if (pendingPosition == -1) return;
		Layout l = txtView.getLayout();
		int h = getPageHeight();
		// The text view gets a page of blank space below it (two in two-page mode), so that the
		// last page too can start at any line; the layout must be done before scrolling.
		if (h > 0 && txtView.getPaddingBottom() != h) txtView.setPadding(0, 0, 0, h);
		if (h > 0 && dualPageEnabled() && txtView2.getPaddingBottom() != h * 2) txtView2.setPadding(0, 0, 0, h * 2);
		if (l == null || h <= 0 || txtView.isLayoutRequested() || txtScroll.isLayoutRequested()) {
			// Checked again every 50 ms, at most 100 times, until the text and scroll views have a
			// layout and a height.
			if (gotoTries++ < 100) handler.sendEmptyMessageDelayed(MSG_GOTO, 50);
			return;
		}
		int len = txtView.getText().length();
		// The target is clamped into the shown text.
		int off = pendingPosition == END ? len : (int) Math.max(0, Math.min(len, pendingPosition - textBase));
		int line = l.getLineForOffset(off);
		int y;
		if (pendingAlignBottom || pendingPosition == END) {
			// The page is placed so the target line ends it: line bottom 5000 with a 1000 high
			// page gives y 4000; if the line at 4000 starts at 3980, y moves to that line's bottom
			// so the page starts with a whole line.
			y = Math.max(0, l.getLineBottom(line) - h * (dualPageEnabled() ? 2 : 1));
			int top = l.getLineForVertical(y);
			y = l.getLineTop(top) < y ? l.getLineBottom(top) : l.getLineTop(top);
		} else y = l.getLineTop(line);
		// Cleared before scrolling so afterPageChanged reads the real scroll position.
		pendingPosition = -1;
		scrollToY(y);
		afterPageChanged();
	}

	private void scrollToY(int y) {
		txtScroll.scrollTo(0, y);
		if (dualPageEnabled()) txtScroll2.scrollTo(0, secondPageTop(txtView.getLayout(), y));
	}

	/** Two-page mode: the second page starts with the first line not wholly on the page from y. */
	private int secondPageTop(Layout l, int y) {
		// Example: page from 0 with height 1000 and a line running 980 to 1020: the second page
		// starts at 980, so the line cut by the first page is shown whole on the second; with no
		// cut line it starts at 1000.
		int next = y + getPageHeight();
		if (l == null) return next;
		int top = l.getLineTop(l.getLineForVertical(next));
		return top > y ? top : next;
	}

	private int getPageHeight() {
		// The bottom padding includes the status bar and the remainder of the last line, so this
		// is the height of whole lines.
		return txtScroll.getHeight() - txtScroll.getPaddingTop() - txtScroll.getPaddingBottom();
	}

	private void afterPageChanged() {
		// Every page move ends here: the stored position, bookmark marks, status bar and page
		// drawing are updated together.
		A.lastPosition = getCurPosition();
		updateVisualBookmarks();
		showReadProgress(0);
		contentLay.postInvalidate();
	}

	/**
	 * Turns a page. Returns false at the end (or start) of the book. At the end of the shown text
	 * the next part is shown: the next txt blocks, html split or chapter.
	 */
	private boolean pageScroll(boolean down, boolean animate) {
		if (web != null) {
			// The web view pages itself and tells whether it could.
			return down ? web.pageDown(false) : web.pageUp(false);
		}
		if (pdf != null) {
			int page = A.lastChapter + (down ? 1 : -1);
			// A PDF turns pages by number and stops at the first and last page.
			if (page < 0 || page >= pdfDoc.GetPageCount()) return false;
			jumpToPdfPage(page);
			pagesTurned++;
			return true;
		}
		Layout l = txtView.getLayout();
		// No turn while no layout exists or a move is pending, since the scroll position is not
		// yet valid.
		if (l == null || pendingPosition != -1) return false;
		int h = getPageHeight();
		int y = txtScroll.getScrollY();
		int target;
		if (down) {
			// from the last page shown (the second one in two-page mode)
			if (dualPageEnabled()) y = secondPageTop(l, y);
			int last = l.getLineCount() - 1;
			// When the last line already fits on the page the next part is shown instead.
			if (l.getLineBottom(last) <= y + h) return nextPart();
			int line = l.getLineForVertical(y + h);
			// A line ending exactly at the page bottom was shown whole, so the next page starts
			// after it.
			if (l.getLineBottom(line) <= y + h) line++;
			// With keepOneLineWhenPaging the last line of this page starts the next one, unless
			// that would leave the page where it is.
			if (A.keepOneLineWhenPaging && line > 0 && l.getLineTop(line - 1) > y) line--;
			target = l.getLineTop(line);
			// Guards against no movement, e.g. a line taller than the page: then the page moves at
			// least past the top line.
			if (target <= y) target = l.getLineBottom(l.getLineForVertical(y));
		} else {
			// At the top of the shown text the prior part is shown, ending at its last page.
			if (y <= 0) return priorPart();
			int top = l.getLineForVertical(y);
			int keep = A.keepOneLineWhenPaging ? l.getLineBottom(top) - l.getLineTop(top) : 0;
			// One page back (two in two-page mode), plus one line kept when keepOneLineWhenPaging
			// is on.
			int y2 = Math.max(0, y - h * (dualPageEnabled() ? 2 : 1) + keep);
			int line = l.getLineForVertical(y2);
			// The new page starts with a whole line, and never below the old top.
			if (l.getLineTop(line) < y2) line++;
			target = Math.min(l.getLineTop(line), y);
			// When that still does not move, the page goes back one line.
			if (target >= y) target = l.getLineTop(Math.max(0, top - 1));
		}
		// The animation needs a flip style other than none and a laid-out view; otherwise the page
		// jumps.
		if (animate && !A.isFlipNone() && txtScroll.getWidth() > 0) {
			startFlip(down, target);
		} else scrollToY(target);
		pagesTurned++;
		if (A.pageSound) A.playPageSound(this);
		afterPageChanged();
		return true;
	}

	private boolean nextPart() {
		long len = txtView.getText().length();
		switch (bookType) {
		case 0:
			// Txt: when the last block is already shown the book has ended; otherwise showTxt at
			// the end of the shown text shows the block holding it, with the block before it kept
			// on top.
			if (txtBlock + TXT_BLOCKS_SHOWN >= A.txts.size()) return false;
			showTxt(textBase + len, false);
			return true;
		case 1:
			// Html: the next part, from its beginning.
			if (A.noSplitHtmls() || A.lastSplitIndex >= A.splitHtmls.size() - 1) return false;
			showHtmlPart(A.lastSplitIndex + 1, 0, false);
			return true;
		case 100:
			// E-book: the next part of the chapter, else the first part of the next chapter, else
			// the end of the book.
			if (A.lastSplitIndex < A.splitHtmls.size() - 1) showChapter(A.lastChapter, A.lastSplitIndex + 1, 0, false);
			else if (A.lastChapter < A.ebook.getChapters().size() - 1) showChapter(A.lastChapter + 1, 0, 0, false);
			else return false;
			return true;
		}
		return false;
	}

	private boolean priorPart() {
		switch (bookType) {
		case 0:
			if (txtBlock == 0) return false;
			// The last character of the previous block, aligned to the page bottom, so reading
			// goes on backwards.
			showTxt(textBase - 1, true);
			return true;
		case 1:
			if (A.noSplitHtmls() || A.lastSplitIndex == 0) return false;
			showHtmlPart(A.lastSplitIndex - 1, END, true);
			return true;
		case 100:
			// The previous part, or with split -1 the last part of the previous chapter, both
			// ending at their END.
			if (A.lastSplitIndex > 0) showChapter(A.lastChapter, A.lastSplitIndex - 1, END, true);
			else if (A.lastChapter > 0) showChapter(A.lastChapter - 1, -1, END, true);
			else return false;
			return true;
		}
		return false;
	}

	/** The page-flip animation: the old and the new page shots handed to FlipImageView. */
	private void startFlip(boolean down, int target) {
		boolean dual = dualPageEnabled();
		// A shot before and after the scroll; if either fails (no size or no memory) the page has
		// already moved, just without animation.
		Bitmap old = getPageShot(true, dual);
		scrollToY(target);
		Bitmap now = getPageShot(true, dual);
		if (old == null || now == null) return;
		flipView.setBitmap1(old);
		// The tag carries the new scroll y to the flip view.
		flipView.setTag(txtScroll.getScrollY());
		flipView.setBitmap2(now);
		contentLay.setAnimationState(true);
		flippingAnimationTime = SystemClock.elapsedRealtime();
		// List entries 1 and 2 are page curls, drawn here as the slide with a shadow.
		int type = A.flip_animation == 1 || A.flip_animation == 2 ? 6 : A.flip_animation;
		flipView.startAnimation(down, type, new A.AfterFlipCurl() {
			@Override
			public void Finished(boolean success) {
				// The finished flip records where the page stands.
				lastFlipScrollY = txtScroll.getScrollY();
			}
		});
	}

	/** A picture of what the page area shows now (background included when asked). */
	public Bitmap getPageShot(boolean withBackground, boolean dualPage) {
		int w = contentLay.getWidth(), h = contentLay.getHeight();
		// No picture before the content area is laid out.
		if (w <= 0 || h <= 0) return null;
		try {
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			if (withBackground) {
				Drawable bg = baseFrame.getBackground();
				if (bg != null) {
					bg.setBounds(0, 0, w, h);
					bg.draw(c);
				} else c.drawColor(A.backgroundColor | 0xff000000);
			}
			// ContentLay's animation flag is off while it draws into the shot and restored
			// afterwards.
			boolean anim = contentLay.animationStart;
			contentLay.animationStart = false;
			// In two-page mode the whole content area (both pages) is drawn, otherwise only the
			// first page.
			if (dualPage) contentLay.draw(c);
			else txtScroll.draw(c);
			contentLay.animationStart = anim;
			return bm;
		} catch (OutOfMemoryError e) {
			A.error(e);
			return null;
		}
	}

	public void flingPageScroll(boolean down, float speed) {
		// A fling turns one page with animation.
		pageScroll(down, true);
	}

	public boolean dualPageEnabled() {
		// Two pages only in landscape with the option on, and never for web or PDF views.
		return A.landscape2PageMode && A.isLandscape() && web == null && pdf == null;
	}

	private void jumpToChapter(int index) {
		switch (bookType) {
		case 0:
		case 1:
			// An index beyond the chapter list is ignored.
			if (index >= A.getTxtChapters().size()) return;
			long p = A.getTxtChapters().get(index).position;
			if (bookType == 0 || A.noSplitHtmls()) {
				gotoPosition(p, false);
				break;
			}
			// Html chapters count their offset over all parts; the part holding it is looked up.
			int part = A.splitHtmls.size() - 1;
			while (part > 0 && partStart(part) > p) part--;
			if (part != A.lastSplitIndex) showHtmlPart(part, p - partStart(part), false);
			else gotoPosition(p - partStart(part), false);
			break;
		case 7:
			if (index >= pdfToc.size()) return;
			jumpToPdfPage(pdfToc.get(index).pageNumber);
			break;
		case 100:
			showChapter(index, 0, 0, false);
			break;
		}
	}

	private long[] htmlPartStarts;

	/** Where part i of a split html book starts in the text of all its parts (A.getTxtChapters() offsets). */
	private long partStart(int part) {
		// Built once for the current parts from their rendered lengths: parts of 4000 and 3500
		// characters give starts 0, 4000 and 7500; openHtml clears the cache.
		if (htmlPartStarts == null) {
			htmlPartStarts = new long[A.splitHtmls.size()];
			for (int i = 1; i < htmlPartStarts.length; i++)
				htmlPartStarts[i] = htmlPartStarts[i - 1] + MyHtml.fromHtml(A.splitHtmls.get(i - 1)).length();
		}
		return htmlPartStarts[part];
	}

	/**
	 * The end of the page's first line as A.getTxtChapters() counts (an html heading's offset may
	 * fall a character before its line).
	 */
	private long txtChapterOffset() {
		Layout l = txtView.getLayout();
		// The end of the top line minus one: a heading whose stored offset falls one character
		// before its line is still found on this page. A pending move gives the stored position.
		long pos = l == null || pendingPosition != -1 ? A.lastPosition
				: textBase + l.getLineEnd(l.getLineForVertical(txtScroll.getScrollY())) - 1;
		// For split html the part's start is added, as the chapter list counts over all parts.
		return bookType == 1 && !A.noSplitHtmls() ? partStart(A.lastSplitIndex) + pos : pos;
	}

	private void gotoPercent(int permill) {
		long total = getBookLength();
		switch (bookType) {
		case 0:
			// Per mille of the book: 250 of a 200000 character txt goes to offset 50000.
			gotoPosition(total * permill / 1000, false);
			break;
		case 1:
			if (A.noSplitHtmls()) gotoPosition(txtView.getText().length() * (long) permill / 1000, false);
			else showHtmlPart(Math.min(A.splitHtmls.size() - 1, A.splitHtmls.size() * permill / 1000), 0, false);
			break;
		case 7:
			// PDF pages are 0-based: 101 pages at 500 go to page 50.
			jumpToPdfPage((int) ((pdfDoc.GetPageCount() - 1) * (long) permill / 1000));
			break;
		case 100:
			int c = 0;
			while (c + 1 < A.ebook.getChapters().size() && A.ebook.getPriorTextLength(c + 1) <= total * permill / 1000) c++;
			showChapter(c, 0, 0, false);
			break;
		}
	}

	private void jumpToPdfPage(int page) {
		A.lastChapter = page;
		pdfUpdateView(false);
	}

	// ------------------------------------------------------------------ web view mode

	private void showWebChapter(int chapter) {
		// The web view is created on first use and replaces the text views; a font size chosen
		// earlier is applied.
		if (web == null) {
			web = new MRBookView(this);
			contentLay.addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			txtScroll.setVisibility(View.GONE);
			txtScroll2.setVisibility(View.GONE);
			if (A.lastWebFontSize > 0) web.getSettings().setDefaultFontSize(A.lastWebFontSize);
		}
		A.lastChapter = chapter;
		A.lastSplitIndex = 0;
		// The chapter's file inside the book is loaded by name.
		web.loadPage(bookFile, A.ebook.getChapters().get(chapter).filename);
		showReadProgress(0);
	}

	private void closeWebView() {
		if (web == null) return;
		contentLay.removeView(web);
		web.destroy();
		web = null;
		txtScroll.setVisibility(View.VISIBLE);
	}

	/** Zooms the web view's text one step. */
	public void webViewZoom(boolean zoomIn) {
		if (web == null) return;
		WebSettings ws = web.getSettings();
		int fs = ws.getDefaultFontSize();
		// One step per call; growing stops at 71 and shrinking at 1, and the size reached is kept
		// in A.lastWebFontSize.
		if (zoomIn && fs < 71) ws.setDefaultFontSize(fs + 1);
		else if (!zoomIn && fs > 1) ws.setDefaultFontSize(fs - 1);
		A.lastWebFontSize = ws.getDefaultFontSize();
	}

	public void showProgressIndicator() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressDlg() {
		progressBar.setVisibility(View.GONE);
	}

	// ------------------------------------------------------------------ pdf

	public boolean isPdf() {
		return pdf != null;
	}

	public boolean isPdfNoflow() {
		return pdf != null && !pdf.textReflow;
	}

	public boolean isClickOnAnnot() {
		return pdf != null && pdfAnnotStart && pdf.pdfView.getSelectedAnnot() != null;
	}

	public void pdfRemoveThumb() {
		if (pdfThumbs == null) return;
		contentLay.removeView(pdfThumbs);
		pdfThumbs = null;
	}

	/** Renders the PDF page again; true after its colours or theme changed. */
	public void pdfUpdateView(boolean colorsChanged) {
		if (pdf == null) return;
		// Only a colour change repaints the background; the page is always drawn again.
		if (colorsChanged) baseFrame.setBackgroundColor(A.pdf_back_color);
		pdf.pdfView.viewGoto(A.lastChapter);
		pdf.pdfView.refreshCurPage();
		pdfShowThumb();
		showReadProgress(0);
	}

	// ------------------------------------------------------------------ settings applied to the views

	private void applyVisualSettings() {
		// Orientation and full screen come first since they change the page size the later steps
		// depend on.
		setRequestedOrientation(A.getScreenOrientation(A.screenState));
		if (A.fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setBackground();
		txtView.setTextColor(A.fontColor);
		txtView2.setTextColor(A.fontColor);
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, A.fontSize);
		txtView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, A.fontSize);
		A.setTxtViewTypeface();
		// Size and spacing are set before checkBottomHalfLine, which measures the line height.
		A.setLineSpace(txtView);
		A.setLineSpace(txtView2);
		A.setFontSpace(txtView);
		A.setFontSpace(txtView2);
		A.setHyphenation();
		// The second page shows only when two-page mode applies.
		txtScroll2.setVisibility(dualPageEnabled() ? View.VISIBLE : View.GONE);
		setBookStyleBackground();
		checkBottomHalfLine();
	}

	private void setBackground() {
		Drawable img = A.useBackgroundImage ? A.getImagesDrawable(A.getBackgroundImages(false), A.backgroundImage, 0, 0) : null;
		// The background image, when one is on and found, else the background colour with full
		// alpha.
		if (img != null) A.setBackgroundDrawable(baseFrame, img);
		else baseFrame.setBackgroundColor(A.backgroundColor | 0xff000000);
	}

	/** A shade down the middle of the two pages when "book style" is on in two-page mode. */
	public void setBookStyleBackground() {
		int style = dualPageEnabled() && A.pageStyle2PageMode ? 1 : 0;
		// The drawable is set only when the style changes.
		if (style == bookBackgroundStyle) return;
		bookBackgroundStyle = style;
		if (style == 1) {
			GradientDrawable fold = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] {0x00000000, 0x10000000, 0x40000000, 0x10000000, 0x00000000});
			contentLay.setBackgroundDrawable(fold);
		} else contentLay.setBackgroundDrawable(null);
		lastFlipScrollY = -1;
	}

	public void setFontSize() {
		// Read before the size changes, since a new size gives a new layout; clearLrCache drops
		// line data of the old size.
		long pos = getCurPosition();
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, A.fontSize);
		txtView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, A.fontSize);
		txtView.clearLrCache();
		txtView2.clearLrCache();
		checkBottomHalfLine();
		lastFlipScrollY = -1;
		// The page comes back to the same text once laid out again.
		if (bookType != -1) gotoPosition(pos, false);
	}

	/** Lays the current text out again from its source, at the same place. */
	public void refreshTxtRender() {
		if (bookType == -1) return;
		long pos = getCurPosition();
		applyVisualSettings();
		String encoding = A.fileEncoding;
		// another encoding was chosen for the text: it is read again in that one
		if (bookType < 2 && !String.valueOf(getEncoding()).equals(String.valueOf(encoding))) {
			// The reloaded text starts at the position read above.
			A.lastPosition = pos;
			if (bookType == 0) openTxt();
			else openHtml();
			return;
		}
		switch (bookType) {
		case 0:
			showTxt(pos, false);
			break;
		case 1:
			showHtmlPart(A.lastSplitIndex, pos, false);
			break;
		case 100:
			// A web view keeps its own rendering.
			if (web == null) showChapter(A.lastChapter, A.lastSplitIndex, pos, false);
			break;
		}
	}

	@Override
	public void run() {
		// As a Runnable this screen renders its text again.
		refreshTxtRender();
	}

	/**
	 * Adds the status bar's height and what is left of the last whole line to the bottom padding
	 * of the page, so the page ends with a whole line above the status bar.
	 */
	public void checkBottomHalfLine() {
		A.setTxtScrollMargin(txtScroll, true);
		int bottom = txtScroll.getPaddingBottom();
		if (showStatusbar()) {
			int w = baseFrame.getWidth();
			// Measured at the frame's width when known, so the height is the one the status bar
			// will have.
			statusLay.measure(View.MeasureSpec.makeMeasureSpec(w, w > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			bottom += statusLay.getMeasuredHeight();
		}
		int lh = txtView.getLineHeight();
		int visible = txtScroll.getHeight() - txtScroll.getPaddingTop() - bottom;
		// Example: 1030 pixels left for text with 50 pixel lines adds 30 to the padding, leaving
		// 1000 for 20 whole lines.
		if (lh > 0 && visible > lh) bottom += visible % lh;
		txtScroll.setPadding(txtScroll.getPaddingLeft(), txtScroll.getPaddingTop(), txtScroll.getPaddingRight(), bottom);
		// Both pages get the same padding so their lines match.
		txtScroll2.setPadding(txtScroll.getPaddingLeft(), txtScroll.getPaddingTop(), txtScroll.getPaddingRight(), bottom);
	}

	/** Draws the page again after a font change, once the delay (ms) has passed. */
	public void eraseGPUShadow(int delay) {
		// Posted, so the redraw comes after the delay in ms on the main thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				txtView.invalidate();
				txtView2.invalidate();
				contentLay.invalidate();
			}
		}, delay);
	}

	// ------------------------------------------------------------------ status bar

	public boolean showStatusbar() {
		// Both the setting and the view's visibility must agree.
		return A.showStatusbar && statusLay.getVisibility() == View.VISIBLE;
	}

	public void setStatusBarProperties(boolean pdfMode) {
		statusLay.setVisibility(A.showStatusbar ? View.VISIBLE : View.GONE);
		// A customised status font colour wins; otherwise dark grey for PDF and the text colour
		// for other books.
		int color = A.statusCustomizeFont ? A.statusFontColor : (pdfMode ? Color.DKGRAY : A.fontColor);
		TextView[] tvs = {statusLeft, statusLeft2, statusMiddle, statusRight};
		for (TextView tv : tvs) {
			tv.setTextSize(A.statusFontSize);
			tv.setTextColor(color);
			if (A.statusCustomizeFont && !T.isNull(A.statusFontName)) tv.setTypeface(A.getTypeFace(A.statusFontName, 0));
		}
		// The battery icon depends on how bright the background colour is.
		statusLeft.setBatteryIcon(T.getColorValue(A.backgroundColor) > 120);
		statusLay.setBackgroundColor(A.statusCustomizeFont ? A.statusBackColor : Color.TRANSPARENT);
		statusLay.setPadding(A.statusMargin, A.statusMargin / 2, A.statusMargin, A.statusMargin / 2);
		// A PDF has no text padding to adjust.
		if (!pdfMode) checkBottomHalfLine();
	}

	/** Refreshes battery, clock, chapter and progress of the status bar (callers pass 0). */
	public void showReadProgress(int delay) {
		if (bookType == -1) return;
		String battery = T.getBattery();
		statusLeft.setText(battery == null ? "" : battery.trim());
		statusLeft2.setText(T.time(false, A.use12Hour, A.getLocale()));
		statusMiddle.setText(getChapterName());
		long total = getBookLength();
		long pos = getBookPosition(getCurPosition());
		statusRight.setText(T.getPercentStr(pos, total));
		// Per mille like the seek bar: offset 50000 of 200000 sets 250; a book of length 0 leaves
		// the bar alone.
		if (total > 0) seekBar.setProgress((int) (pos * 1000 / total));
	}

	private String getChapterName() {
		try {
			switch (bookType) {
			case 0:
			case 1:
				if (A.getTxtChapters().size() > 0)
					return A.getTxtChapters().get(A.getChapterId(txtChapterOffset())).chapter_trim;
				break;
			case 7:
				// The last table entry at or before the current page.
				for (int i = pdfToc.size() - 1; i >= 0; i--)
					if (pdfToc.get(i).pageNumber <= A.lastChapter) return pdfToc.get(i).name;
				break;
			case 100:
				return A.ebook.getChapters().get(A.lastChapter).name;
			}
		} catch (Exception e) {
			A.error(e);
		}
		// Without a chapter name, or when the lookup throws, the book name shows.
		return getBookName();
	}

	// ------------------------------------------------------------------ touches, keys, actions

	private float downX, downY;
	private long downTime;
	private boolean longTapped, edgeSlide;

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Taps on the status bar have their own zones.
		if (v == statusLay) return onStatusTouch(e);
		// Touches are measured in the reader's frame; the views touched all lie at its top.
		float x = e.getX() + v.getLeft(), y = e.getY() + v.getTop();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressDownX = e.getX();
			downX = x;
			downY = y;
			downTime = SystemClock.elapsedRealtime();
			longTapped = false;
			// A press that starts on an adjusting edge slides brightness or font size instead of
			// turning pages.
			edgeSlide = isInEdge(x);
			handler.removeMessages(MSG_LONG_TAP);
			// The long tap is a delayed message holding a copy of the event, since the event
			// itself is reused after this call; the delay is at least 50 ms.
			if (v == txtScroll) handler.sendMessageDelayed(handler.obtainMessage(MSG_LONG_TAP, MotionEvent.obtain(e)),
					(long) (Math.max(0.05f, A.longTapInterval) * 1000));
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving more than 10 dp cancels the long tap.
			if (Math.abs(x - downX) > A.d(10) || Math.abs(y - downY) > A.d(10)) handler.removeMessages(MSG_LONG_TAP);
			if (edgeSlide) slideOnEdge(y);
			break;
		case MotionEvent.ACTION_UP:
			handler.removeMessages(MSG_LONG_TAP);
			// A press used by a long tap or an edge slide ends here.
			if (longTapped || edgeSlide) break;
			keepScreenAwake();
			// Any tap while scrolling automatically only stops it.
			if (A.isInAutoScroll) {
				stopAutoScroll();
				break;
			}
			float dx = x - downX, dy = y - downY;
			if (v == web) {
				// In the web view only small taps count; returning false for it below lets the web
				// view scroll and follow links itself.
				if (Math.abs(dx) < A.d(10) && Math.abs(dy) < A.d(10)) doTap(x, y);
			} else if (!A.disableMove && (Math.abs(dx) > A.d(50) || Math.abs(dy) > A.d(50))) {
				if (Math.abs(dx) > Math.abs(dy)) doEvent(dx > 0 ? A.doSwipeLeftToRight : A.doSwipeRightToLeft);
				else doEvent(dy > 0 ? A.doSwipeTopToBottom : A.doSwipeBottomToTop);
			} else if (!clickOnText(v, e)) doTap(x, y);
			break;
		}
		return v != web;
	}

	/** True when a press starts on a screen edge that slides brightness or font size. */
	public boolean isTouchInEdge(MotionEvent e) {
		return isInEdge(e.getX());
	}

	private boolean isInEdge(float x) {
		// Edge strips are 24 dp wide; an edge setting of 0 means the left strip, otherwise the
		// right one.
		int w = baseFrame.getWidth(), edge = A.d(24);
		boolean left = x < edge, right = x > w - edge;
		if (A.adjustBrightness && (A.brightness_edge == 0 ? left : right)) return true;
		return A.adjustFontSizeAtSlide && (A.fontsize_edge == 0 ? left : right);
	}

	private void slideOnEdge(float y) {
		float dy = downY - y;
		// Each 20 dp of vertical slide is one step; downY is moved on after each step so the next
		// one is measured from here.
		if (Math.abs(dy) < A.d(20)) return;
		boolean left = downX < baseFrame.getWidth() / 2;
		if (A.adjustBrightness && (A.brightness_edge == 0) == left) {
			// A brightness of 0 or below (the automatic -100 too) starts from 50; each step
			// changes it by 5 within 1 to 100, up when sliding up.
			int v = A.brightnessValue <= 0 ? 50 : A.brightnessValue;
			setScreenBrightness(Math.max(1, Math.min(100, v + (dy > 0 ? 5 : -5))), true);
		} else if (A.adjustFontSizeAtSlide) {
			// The font steps by 1 within A.minFontSize and A.maxFontSize.
			A.fontSize = Math.max(A.minFontSize, Math.min(A.maxFontSize, A.fontSize + (dy > 0 ? 1 : -1)));
			setFontSize();
		}
		downY = y;
	}

	private boolean onStatusTouch(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) downTime = SystemClock.elapsedRealtime();
		if (e.getAction() != MotionEvent.ACTION_UP) return true;
		// A long click is decided by the press's length when the finger lifts.
		boolean longClick = SystemClock.elapsedRealtime() - downTime > A.longTapInterval * 1000;
		int w = statusLay.getWidth();
		// The bar is split into three equal zones, each with a click and a long-click action.
		if (e.getX() < w / 3) doEvent(longClick ? A.statusClickLeft2 : A.statusClickLeft);
		else if (e.getX() > w * 2 / 3) doEvent(longClick ? A.statusClickRight2 : A.statusClickRight);
		else doEvent(longClick ? A.statusClickMiddle2 : A.statusClickMiddle);
		return true;
	}

	/**
	 * Tap zones (see ClickTip): the middle shows the tool bar; tap modes 0-3 split the page into a
	 * page-up and a page-down part, top/bottom or (toggled) left/right, the page-up part being
	 * 1/2, 1/3, 1/4 or 1/5 of it; modes 4-6 have one page-up box at the top left, top or top right.
	 */
	private void doTap(float x, float y) {
		// The first tap in the reader shows where the zones are.
		if (!getSharedPreferences("click_tip", 0).getBoolean("shown", false)) {
			initClickTip(false);
			return;
		}
		int w = baseFrame.getWidth(), h = baseFrame.getHeight();
		// The middle box, a third of the width and a fifth of the height, shows or hides the tool
		// bar.
		if (x > w / 3 && x < w * 2 / 3 && y > h * 2 / 5 && y < h * 3 / 5) {
			showMenu(menuLay.getVisibility() != View.VISIBLE);
			return;
		}
		if (A.tapMode < 4) {
			// Example: tap mode 1 gives 3, so taps in the top third (or left third when toggled)
			// are the page-up part.
			int part = A.tapMode + 2;
			if (A.toggleTapMode) doEvent(x < w / part ? A.doTapScreenLeft : A.doTapScreenRight);
			else doEvent(y < h / part ? A.doTapScreenTop : A.doTapScreenBottom);
		} else {
			// Which third of the width was tapped is numbered 4 to 6 like the modes; only the
			// matching column's top quarter is the page-up box.
			int col = x < w / 3 ? 4 : (x > w * 2 / 3 ? 6 : 5);
			doEvent(col == A.tapMode && y < h / 4 ? A.doTapScreenTop : A.doTapScreenBottom);
		}
	}

	private void doLongTap(MotionEvent e) {
		// Long taps select text only in the text view.
		if (txtView.getLayout() == null || pdf != null || web != null) return;
		int off = getTextOffset(e);
		// A press beside the text runs the configured long-tap action.
		if (off < 0) {
			doEvent(A.doLongTap);
			return;
		}
		selectText(off);
	}

	private int getTextOffset(MotionEvent e) {
		Layout l = txtView.getLayout();
		if (l == null) return -1;
		// The press y is turned into layout y by adding the scroll and taking away the top
		// padding.
		int y = (int) e.getY() + txtScroll.getScrollY() - txtScroll.getPaddingTop();
		if (y < 0 || y > l.getHeight()) return -1;
		int line = l.getLineForVertical(y);
		int off = l.getOffsetForHorizontal(line, e.getX() - txtScroll.getPaddingLeft());
		// An offset at the end of the text counts as beside it.
		return off < txtView.getText().length() ? off : -1;
	}

	/** A tap on a picture, a video, a note or a link of the text. */
	private boolean clickOnText(View v, MotionEvent e) {
		if (v != txtScroll) return false;
		int off = getTextOffset(e);
		CharSequence text = txtView.getText();
		if (off < 0 || !(text instanceof Spanned)) return false;
		Spanned sp = (Spanned) text;
		// Notes are tested first, so a note over a picture or link opens the note editor.
		for (BookDb.NoteInfo n : notesOnPage()) {
			int s = (int) (n.lastPosition - textBase);
			if (off >= s && off < s + noteLength(n)) {
				editNote(n, true);
				return true;
			}
		}
		MyImageSpan[] images = sp.getSpans(off, off + 1, MyImageSpan.class);
		ImageSpan[] images2 = sp.getSpans(off, off + 1, ImageSpan.class);
		// The book's own image span is preferred over a plain ImageSpan.
		String src = images.length > 0 ? images[0].getSource() : images2.length > 0 ? images2[0].getSource() : null;
		if (src != null) {
			// Sources starting with "#video#" or "#audio#" are media; other pictures open in the
			// gallery, only for e-books.
			if (src.startsWith("#video#") || src.startsWith("#audio#")) playMedia(src);
			else if (A.ebook != null) {
				Intent i = new Intent(this, PicGalleryShow.class);
				i.putExtra("ebookImage", Uri.encode(src));
				startActivity(i);
			}
			return true;
		}
		URLSpan[] urls = sp.getSpans(off, off + 1, URLSpan.class);
		if (urls.length > 0) {
			openLink(urls[0].getURL());
			return true;
		}
		return false;
	}

	/** Media of an e-book is copied out by getDrawableFromSource and played by MediaAct. */
	private void playMedia(String src) {
		// Both prefixes are 7 characters long, so this keeps the file or URL.
		String file = src.substring(7);
		if (!file.startsWith("http")) {
			// E-book media is first written out by getDrawableFromSource, then played from the
			// cache folder of the book; a plain book's media is looked for next to the book.
			if (A.ebook != null) {
				A.ebook.getDrawableFromSource(src, 0);
				file = A.book_cache + "/" + T.getFilename(bookFile) + "/" + T.getFilename(file);
			} else file = T.getFilePath(bookFile) + "/" + file;
		}
		Intent i = new Intent(this, MediaAct.class);
		i.putExtra("video", file);
		startActivity(i);
	}

	private void openLink(String url) {
		String lower = url.toLowerCase();
		// Links to these video types play in the reader's player.
		if (lower.endsWith(".mp4") || lower.endsWith(".3gp") || lower.endsWith(".webm") || lower.endsWith(".mkv")) {
			playMedia("#video#" + url);
			return;
		}
		// Web and mail links go to another app; with none installed the error is only logged.
		if (url.startsWith("http") || url.startsWith("mailto:")) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				A.error(e);
			}
			return;
		}
		// A link inside the book: the chapter whose file the link names.
		if (A.ebook != null) {
			// The anchor after "#" is dropped and only the file name is compared; an empty name
			// matches no chapter, and a link matching none does nothing.
			String target = url.indexOf("#") != -1 ? url.substring(0, url.indexOf("#")) : url;
			target = T.getFilename(target);
			for (int i = 0; i < A.ebook.getChapters().size(); i++) {
				String f = A.ebook.getChapters().get(i).filename;
				if (f != null && !target.equals("") && T.getFilename(f).equals(target)) {
					showChapter(i, 0, 0, false);
					return;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int action = -1;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: action = A.doVolumeKeyUp; break;
		case KeyEvent.KEYCODE_VOLUME_DOWN: action = A.doVolumeKeyDown; break;
		case KeyEvent.KEYCODE_DPAD_UP: action = A.doDPadUp; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: action = A.doDPadDown; break;
		case KeyEvent.KEYCODE_DPAD_LEFT: action = A.doDPadLeft; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: action = A.doDPadRight; break;
		case KeyEvent.KEYCODE_DPAD_CENTER: action = A.doDPadCenter; break;
		case KeyEvent.KEYCODE_SEARCH: action = A.doSearchKey; break;
		case KeyEvent.KEYCODE_CAMERA: action = A.doCameraKey; break;
		case KeyEvent.KEYCODE_MENU: action = A.doMenuKey; break;
		// Back first closes the tool bar, then stops auto scroll and speech, and only then runs
		// its own action.
		case KeyEvent.KEYCODE_BACK:
			if (menuLay.getVisibility() == View.VISIBLE) {
				showMenu(false);
				return true;
			}
			if (A.isInAutoScroll || A.isSpeaking) {
				stopAutoScroll();
				stop_speak();
				return true;
			}
			action = A.doBackKey;
			break;
		}
		// With no action or action 15 (none) the key keeps its normal use, e.g. changing the
		// volume.
		if (action == -1 || action == 15) return super.onKeyDown(keyCode, event);
		keepScreenAwake();
		doEvent(action);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The volume keys must not change the volume when they turn pages.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && A.doVolumeKeyUp != 15
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && A.doVolumeKeyDown != 15) return true;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Action codes are the items of R.array.controls (0 page up, 1 page down, 2 chapters, 3
	 * bookmarks, 4 search, 5 add bookmark, 6 previous chapter, 7 next chapter, 8 go to page, 9 auto
	 * scroll, 10 day/night theme, 11 larger font, 12 smaller font, 13 full screen, 14 show menu, 15
	 * none, 16 back, 17 exit, 18 lock screen orientation, 19 stop reading aloud), then the five
	 * PrefControl adds: speak, button brightness, visual, control and misc options.
	 */
	public void doEvent(int action) {
		// Actions past the end of R.array.controls are the added ones: with 20 items in the array,
		// action 20 speaks and 24 opens the misc options.
		int extra = action - getResources().getStringArray(R.array.controls).length;
		switch (extra) {
		case 0: speakPage(); return;
		case 1: A.adjustLed = !A.adjustLed; setLeds(); return;
		case 2: showVisualOptions(); return;
		case 3: showControlOptions(); return;
		case 4: showMiscOptions(); return;
		}
		switch (action) {
		case 0: pageScroll(false, true); break;
		// At the end of the book page down shows a toast instead.
		case 1: if (!pageScroll(true, true)) T.showToastText(this, getString(R.string.no_more_found)); break;
		case 2: showChapters(); break;
		case 3: showBookmarks(); break;
		case 4: showSearch(null); break;
		case 5: toggleBookmark(); break;
		case 6: chapterStep(false); break;
		case 7: chapterStep(true); break;
		case 8: askPage(); break;
		case 9: startAutoScroll(); break;
		case 10: switchDayNight(); break;
		case 11: A.fontSize = Math.min(A.maxFontSize, A.fontSize + 1); setFontSize(); break;
		case 12: A.fontSize = Math.max(A.minFontSize, A.fontSize - 1); setFontSize(); break;
		case 13:
			A.fullscreen = !A.fullscreen;
			applyVisualSettings();
			break;
		case 14: showMenu(menuLay.getVisibility() != View.VISIBLE); break;
		case 16: finish(); break;
		case 17:
			// Exit also closes the main screen when it is running.
			if (ActivityMain.selfPref != null) ActivityMain.selfPref.finish();
			finish();
			break;
		case 18:
			// 0 follows the sensor; otherwise the orientation shown now is kept (1 portrait, 2 landscape).
			A.screenState = A.screenState != 0 ? 0 : A.isLandscape() ? 2 : 1;
			setRequestedOrientation(A.getScreenOrientation(A.screenState));
			break;
		case 19: stop_speak(); break;
		}
	}

	/** Asks for a page (PDF) or a percentage of the book (other books) and goes there. */
	private void askPage() {
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		et.setHint(pdf != null ? "1 - " + pdfDoc.GetPageCount() : "0 - 100%");
		new MyDialog.Builder(this).setTitle(R.string.inputpagenumber).setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// A "%" in the input is ignored; bad numbers are only logged.
							float v = Float.valueOf(et.getText().toString().replace("%", "").trim());
							// Pages are typed from 1 and stored from 0, clamped to the document; a
							// percentage is clamped to 0-100 and turned into per mille, so 42.5
							// gives 425.
							if (pdf != null) jumpToPdfPage(Math.max(0, Math.min(pdfDoc.GetPageCount() - 1, (int) v - 1)));
							else gotoPercent((int) (Math.max(0, Math.min(100, v)) * 10));
						} catch (NumberFormatException e) {
							A.error(e);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void chapterStep(boolean next) {
		if (bookType == 100) {
			int c = A.lastChapter + (next ? 1 : -1);
			if (c >= 0 && c < A.ebook.getChapters().size()) showChapter(c, 0, 0, false);
		} else if (bookType == 0 || bookType == 1) {
			// Txt and html step from the chapter holding the page top.
			int c = A.getChapterId(txtChapterOffset()) + (next ? 1 : -1);
			if (c >= 0 && c < A.getTxtChapters().size()) jumpToChapter(c);
		} else if (bookType == 7) {
			int page = -1;
			for (PrefChapters.TocChapter c : pdfToc)
				if (next ? c.pageNumber > A.lastChapter && page == -1 : c.pageNumber < A.lastChapter) page = c.pageNumber;
			if (page != -1) jumpToPdfPage(page);
		}
	}

	private void switchDayNight() {
		try {
			// The night theme's opposite is loaded; the status bar follows the new colours.
			A.loadTheme(A.isNightState() ? A.dayTheme.pName : A.nightTheme.pName);
			setStatusBarProperties(false);
		} catch (Exception e) {
			A.error(e);
		}
	}

	private void startAutoScroll() {
		if (web != null || pdf != null) return;
		A.isInAutoScroll = true;
		// Every 50 ms doAutoScroll moves the page by 1 dp, about 20 dp a second.
		handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 50);
	}

	private void stopAutoScroll() {
		A.isInAutoScroll = false;
		handler.removeMessages(MSG_AUTO_SCROLL);
	}

	private void doAutoScroll() {
		if (!A.isInAutoScroll || isPaused) return;
		Layout l = txtView.getLayout();
		if (l != null) {
			// At the end of the shown text the next part follows, and at the end of the book auto
			// scroll stops.
			if (l.getLineBottom(l.getLineCount() - 1) <= txtScroll.getScrollY() + getPageHeight()) {
				if (!nextPart()) {
					stopAutoScroll();
					return;
				}
			} else {
				scrollToY(txtScroll.getScrollY() + A.d(1));
				// The position is kept up to date while the page moves.
				A.lastPosition = getCurPosition();
			}
		}
		handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 50);
	}

	private void showMenu(boolean show) {
		menuLay.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			// The title shows book and chapter when the bar opens.
			titleTv.setText(getBookName() + " - " + getChapterName());
			showReadProgress(0);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A tap on the bar's background only hides it.
		if (v == menuLay) {
			showMenu(false);
			return;
		}
		showMenu(false);
		if (id == R.id.txtChaptersB) showChapters();
		else if (id == R.id.txtSearchB) showSearch(null);
		else if (id == R.id.txtBookmarkB) toggleBookmark();
		else if (id == R.id.txtAnnotB) showBookmarks();
		else if (id == R.id.txtVisualB) showVisualOptions();
		else if (id == R.id.txtControlB) showControlOptions();
		else if (id == R.id.txtMiscB) showMiscOptions();
		else if (id == R.id.txtSpeakB) speakPage();
		else if (id == R.id.txtExitB) finish();
	}

	// ------------------------------------------------------------------ dialogs

	public void showVisualOptions() {
		// PDFs shown without reflow get their own options dialog.
		if (isPdfNoflow()) new PrefPdf(this).show();
		else new PrefVisual(this).show();
	}

	public void showControlOptions() {
		PrefControl dlg = new PrefControl(this);
		// the media keys are taken or given back as the new key settings say
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				registerMediaKeys();
			}
		});
		dlg.show();
	}

	public void showMiscOptions() {
		PrefMisc dlg = new PrefMisc(this);
		// the changed settings show when the dialog closes
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				setStatusBarProperties(false);
				refreshTxtRender();
			}
		});
		dlg.show();
	}

	private void showChapters() {
		new PrefChapters(this, new PrefChapters.OnChangeChapter() {
			@Override
			public void onGetChapter(int chapter) {
				jumpToChapter(chapter);
			}
		}).show();
	}

	private void showSearch(String key) {
		new PrefSearch(this, new PrefSearch.OnClickResult() {
			@Override
			public void onClick(int position) {
				// The clicked index points into PrefSearch.results.
				gotoSearchResult(PrefSearch.results.get(position));
			}
		}, key).show();
	}

	private void gotoSearchResult(PrefSearch.SearchResult r) {
		switch (bookType) {
		case 0:
			gotoPosition(r.position, false);
			break;
		case 1:
			// A result in another part or chapter shows that one first; otherwise the page just
			// moves.
			if (r.splitIndex != A.lastSplitIndex) showHtmlPart(r.splitIndex, r.position, false);
			else gotoPosition(r.position, false);
			break;
		case 100:
			if (r.chapter != A.lastChapter || r.splitIndex != A.lastSplitIndex) showChapter(r.chapter, r.splitIndex, r.position, false);
			else gotoPosition(r.position, false);
			break;
		}
		// The found text is marked until the next text is shown.
		CharSequence text = txtView.getText();
		// showTxt, showHtmlPart and showChapter set the new text and textBase at once (only the
		// scroll waits), so the offsets here already fit the shown text; results outside it are
		// not marked.
		int s = (int) (r.start - textBase), e = (int) (r.end - textBase);
		if (text instanceof Spannable && s >= 0 && e <= text.length() && s < e)
			((Spannable) text).setSpan(new BackgroundColorSpan(0x8800aaff), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/** Shows ClickTip (the tap zones) over a picture of the page; unless always, only the first time. */
	public void initClickTip(boolean always) {
		SharedPreferences sp = getSharedPreferences("click_tip", 0);
		// The flag is written before showing, so the tip comes once unless asked for again.
		if (!always && sp.getBoolean("shown", false)) return;
		sp.edit().putBoolean("shown", true).commit();
		Bitmap bm = getPageShot(true, dualPageEnabled());
		// The picture of the page reaches ClickTip through its static field.
		ClickTip.drawable = bm == null ? null : new BitmapDrawable(getResources(), bm);
		startActivity(new Intent(this, ClickTip.class));
	}

	/** Lets the user pick the app that looks words up; with lookup true the selection is looked up. */
	public void customizeDict(Context context, final boolean lookup) {
		final PackageManager pm = getPackageManager();
		// Apps that take selected text (ACTION_PROCESS_TEXT) can be chosen; with none a toast
		// shows.
		Intent query = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
		final List<ResolveInfo> apps = pm.queryIntentActivities(query, 0);
		if (apps.size() == 0) {
			T.showToastText(context, getString(R.string.no_more_found));
			return;
		}
		CharSequence[] names = new CharSequence[apps.size()];
		for (int i = 0; i < apps.size(); i++) names[i] = apps.get(i).loadLabel(pm);
		new MyDialog.Builder(context).setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dictPackage = apps.get(which).activityInfo.packageName;
				// The choice is kept in the preferences "dict", where lookupWord and selectText
				// read it.
				getSharedPreferences("dict", 0).edit().putString("package", dictPackage).commit();
				if (lookup && selectedText != null) lookupWord(selectedText);
			}
		}).show();
	}

	private void lookupWord(String word) {
		// Without a chosen app the user picks one, and the word is looked up after the pick.
		if (dictPackage == null) dictPackage = getSharedPreferences("dict", 0).getString("package", null);
		if (dictPackage == null) {
			customizeDict(this, true);
			return;
		}
		Intent i = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").setPackage(dictPackage);
		i.putExtra(Intent.EXTRA_PROCESS_TEXT, word);
		i.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
		try {
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			A.error(e);
			customizeDict(this, true);
		}
	}

	/** Opens the book again, after its style file changed. */
	public void restartReaderToTxt() {
		// The position is saved (without statistics) and read back, so the book reopens at the
		// same place.
		saveLastPostion(false);
		loadLastPosition();
		openBook();
	}

	// ------------------------------------------------------------------ bookmarks

	private ArrayList<A.Bookmark> getBookmarks() {
		A.Bookmarks bms = A.getBookmarksOfOneFile(bookFile);
		// With no bookmarks an empty list is returned, not stored.
		return bms == null ? new ArrayList<A.Bookmark>() : bms.list;
	}

	/** The bookmark on the page shown, or null. */
	private A.Bookmark getPageBookmark() {
		Layout l = txtView.getLayout();
		long start = getCurPosition(), end = start;
		// The page runs from its top position to the end of the line at its bottom; Math.max below
		// makes the range at least one character long.
		if (l != null) end = textBase + l.getLineEnd(l.getLineForVertical(txtScroll.getScrollY() + getPageHeight()));
		for (A.Bookmark b : getBookmarks())
			if (b.chapter == A.lastChapter && b.splitIndex == A.lastSplitIndex && b.position >= start && b.position < Math.max(end, start + 1))
				return b;
		return null;
	}

	private void toggleBookmark() {
		A.Bookmark old = getPageBookmark();
		if (old != null) {
			// Only the in-memory list is changed here; the flags below mark the notes for upload.
			A.getBookmarksOfOneFile(bookFile).remove(old);
		} else {
			A.Bookmark b = new A.Bookmark(bookFile, getPageStartText(), A.lastChapter, A.lastSplitIndex, getCurPosition(),
					System.currentTimeMillis(), Color.TRANSPARENT);
			BookDb.addBookmark(b);
			T.showToastText(this, getString(R.string.bookmark) + ": " + b.name);
		}
		A.hasNewNoteForUpload = true;
		A.lastFileAnnotUpdated = true;
		updateVisualBookmarks();
		contentLay.invalidate();
	}

	private void editBookmark() {
		final A.Bookmark b = getPageBookmark();
		if (b == null) return;
		new PrefEditBookmark(this, b.name, new PrefEditBookmark.OnAfterEdit() {
			@Override
			public void AfterEdit(String result, Integer editColor) {
				// The bookmark is removed and added again so the store has the new name and
				// colour.
				BookDb.removeBookmark(b);
				b.name = result;
				b.color = editColor;
				BookDb.addBookmark(b);
				updateVisualBookmarks();
				contentLay.invalidate();
			}
		}, b.color);
	}

	private String getPageStartText() {
		CharSequence t = txtView.getText();
		int s = (int) Math.max(0, Math.min(t.length(), getCurPosition() - textBase));
		// Up to 60 characters from the page top with line breaks as spaces; an empty result falls
		// back to the chapter name.
		String name = t.subSequence(s, Math.min(t.length(), s + 60)).toString().replace('\n', ' ').trim();
		return name.equals("") ? getChapterName() : name;
	}

	/** Bookmarks on the shown page get their y for ContentLay. */
	private void updateVisualBookmarks() {
		txtView.visualBookmarks.clear();
		txtView2.visualBookmarks.clear();
		Layout l = txtView.getLayout();
		if (l == null || web != null || pdf != null) return;
		int y = txtScroll.getScrollY(), h = getPageHeight();
		for (A.Bookmark b : getBookmarks()) {
			// Only bookmarks of the shown chapter and part whose line starts on the page are
			// marked; drawY is the line top in the text.
			if (b.chapter != A.lastChapter || b.splitIndex != A.lastSplitIndex) continue;
			long off = b.position - textBase;
			if (off < 0 || off > txtView.getText().length()) continue;
			int top = l.getLineTop(l.getLineForOffset((int) off));
			if (top >= y && top < y + h) {
				b.drawY = top;
				txtView.visualBookmarks.add(b);
			}
		}
	}

	/** BookMarkAct lists the bookmarks, notes and highlights of the book; a picked one comes back. */
	private void showBookmarks() {
		Intent i = new Intent(this, BookMarkAct.class);
		i.putExtra("bookFile", bookFile);
		// The result comes back in onActivityResult under REQUEST_ANNOT.
		startActivityForResult(i, REQUEST_ANNOT);
	}

	private static final int REQUEST_ANNOT = 102;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 300) { // Google Drive's GET_ACCOUNTS, as ActivityMain answers it
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				A.getGdrive().showAccountPickDialog();
			else new MyDialog.Builder(this).setTitle(R.string.error).setMessage("Google Drive function needs permission \"android.permission.GET_ACCOUNTS\" to access files.")
					.setCancelable(false).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							A.validateGdriveAccount(ActivityTxt.this);
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Google Drive linked from the Miscellaneous window, as ActivityMain answers it
		if (requestCode == GdriveSync.GDRIVE_PICK_ACCOUNT) {
			// Without a picked account, files_from goes back to 0.
			String accountName = resultCode == RESULT_OK && data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
			if (accountName != null) {
				A.getGdrive().saveAccount(accountName);
				A.getGdrive().initService();
				A.getGdrive().checkAccountAuthThread();
			} else A.files_from = 0;
			return;
		} else if (requestCode == GdriveSync.GDRIVE_AUTHORIZATION) {
			// A granted authorisation sets files_from to 4; otherwise the account picker shows
			// again.
			if (resultCode == RESULT_OK) A.files_from = 4;
			else A.getGdrive().showAccountPickDialog();
			return;
		}
		// Any other result reloads the notes, since the bookmark list may have changed them.
		loadNotes();
		refreshNotes();
		if (requestCode == REQUEST_ANNOT && resultCode == RESULT_OK && data != null && data.hasExtra("position")) {
			int chapter = data.getIntExtra("chapter", 0), split = data.getIntExtra("splitIndex", 0);
			long pos = data.getLongExtra("position", 0);
			// A chosen entry in another chapter or part shows it first; for PDFs the chapter is
			// the page.
			if (bookType == 100 && (chapter != A.lastChapter || split != A.lastSplitIndex)) showChapter(chapter, split, pos, false);
			else if (bookType == 1 && split != A.lastSplitIndex) showHtmlPart(split, pos, false);
			else if (bookType == 7) jumpToPdfPage(chapter);
			else gotoPosition(pos, false);
		}
	}

	// ------------------------------------------------------------------ notes and highlights

	private String selectedText;

	private void loadNotes() {
		notes.clear();
		BookDb.getNotesHighlights(bookFile, null, notes);
	}

	private ArrayList<BookDb.NoteInfo> notesOnPage() {
		ArrayList<BookDb.NoteInfo> list = new ArrayList<BookDb.NoteInfo>();
		for (BookDb.NoteInfo n : notes)
			if (n.lastChapter == A.lastChapter && n.lastSplitIndex == A.lastSplitIndex) list.add(n);
		return list;
	}

	/** Draws the notes and highlights of the shown text as spans. */
	private void applyNotes(Spannable sp) {
		// Earlier note spans are removed first, so calling this again does not stack them; search
		// marks and book styles are left alone.
		for (Object o : sp.getSpans(0, sp.length(), NoteSpan.class)) sp.removeSpan(o);
		for (BookDb.NoteInfo n : notesOnPage()) {
			int s = (int) (n.lastPosition - textBase), e = s + noteLength(n);
			// Notes reaching outside the shown text are skipped.
			if (s < 0 || e > sp.length() || s >= e) continue;
			// Underline and squiggly draw as an underline, strikethrough as a strike, anything
			// else as a background in the note's colour.
			Object span = n.underline || n.squiggly ? new NoteUnderline() : n.strikethrough ? new NoteStrike() : new NoteHighlight(n.highlightColor);
			sp.setSpan(span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (n.underline || n.squiggly || n.strikethrough)
				sp.setSpan(new NoteHighlight(A.getAlphaColor(n.highlightColor, -200)), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static int noteLength(BookDb.NoteInfo n) {
		// Without a stored length the note's original text gives it.
		return n.highlightLength > 0 ? n.highlightLength : n.original.length();
	}

	/**
	 * Marker for the spans applyNotes owns, so only they are removed on redraw.
	 */
	private interface NoteSpan {}
	private static class NoteHighlight extends BackgroundColorSpan implements NoteSpan {
		NoteHighlight(int color) { super(color); }
	}
	private static class NoteUnderline extends UnderlineSpan implements NoteSpan {}
	private static class NoteStrike extends StrikethroughSpan implements NoteSpan {}

	private void refreshNotes() {
		MRTextView[] views = {txtView, txtView2};
		for (MRTextView tv : views)
			if (tv.getText() instanceof Spannable) applyNotes((Spannable) tv.getText());
		contentLay.postInvalidate();
	}

	/** A long press selects the sentence under the finger and offers what can be done with it. */
	private void selectText(int off) {
		CharSequence t = txtView.getText();
		String stops = ".!?。！？\n";
		int s = off, e = off;
		while (s > 0 && stops.indexOf(t.charAt(s - 1)) == -1 && off - s < 300) s--;
		while (e < t.length() && stops.indexOf(t.charAt(e)) == -1 && e - off < 300) e++;
		if (e < t.length()) e++;
		while (s < e && Character.isWhitespace(t.charAt(s))) s++;
		while (e > s && Character.isWhitespace(t.charAt(e - 1))) e--;
		if (s >= e) return;
		final int start = s;
		final String text = t.subSequence(s, e).toString();
		selectedText = text;
		dictPackage = getSharedPreferences("dict", 0).getString("package", null);
		String dictName = getString(R.string.search);
		if (dictPackage != null) try {
			dictName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(dictPackage, 0)).toString();
		} catch (Exception ex) {
			A.error(ex);
		}
		// The dictionary item is listed only when an app is set; the order matches the cases
		// below.
		CharSequence[] items = dictPackage != null ? new CharSequence[] {getString(R.string.highlight), getString(R.string.annotation),
				getString(R.string.search), dictName}
				: new CharSequence[] {getString(R.string.highlight), getString(R.string.annotation), getString(R.string.search)};
		new MyDialog.Builder(this).setTitle(text.length() > 80 ? text.substring(0, 80) + "..." : text)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: addNote(start, text, false); break;
						case 1: addNote(start, text, true); break;
						case 2: showSearch(text); break;
						case 3: lookupWord(text); break;
						}
					}
				}).show();
	}

	/** A highlight of the selection in the current style, then (for a note) the note editor. */
	void addNote(int start, String text, boolean withNote) {
		int mode = A.highlightMode;
		// Highlight modes 1 to 3 are underline, strikethrough and squiggly, each with its own
		// colour; other modes use the first highlight colour.
		int color = mode == 1 ? A.underline_color : mode == 2 ? A.strikethrough_color : mode == 3 ? A.squiggly_color : A.highlight_color1;
		// The note is placed by book offset (textBase plus the start in the shown text), within
		// the shown chapter and part.
		BookDb.NoteInfo n = new BookDb.NoteInfo(-1, bookFile, A.lastChapter, A.lastSplitIndex, textBase + start, text.length(),
				color, System.currentTimeMillis(), "", text, mode == 1, mode == 2, mode == 3);
		if (withNote) editNote(n, false);
		else saveNote(n);
	}

	private void saveNote(BookDb.NoteInfo n) {
		A.updateNote(n);
		loadNotes();
		refreshNotes();
	}

	private void editNote(final BookDb.NoteInfo n, final boolean existing) {
		new PrefEditNote(this, n, existing, new PrefEditNote.OnAfterEditNote() {
			@Override
			public void AfterEditNote(int result, String content) {
				// Saving stores the note and draws it; deleting removes it and marks the notes for
				// upload.
				if (result == PrefEditNote.SAVE) {
					n.note = content;
					saveNote(n);
				} else if (result == PrefEditNote.DELETE) {
					BookDb.removeNote(n);
					A.hasNewNoteForUpload = true;
					A.lastFileAnnotUpdated = true;
					loadNotes();
					refreshNotes();
				}
			}
		}).show();
	}

	// ------------------------------------------------------------------ speech

	private void speakPage() {
		if (tts == null) {
			// The first call only creates the engine and returns; onInit calls speakPage again
			// once it is ready, or drops it on failure.
			tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) speakPage();
					else {
						T.showToastText(ActivityTxt.this, getString(R.string.error) + ": " + getString(R.string.speak));
						tts = null;
					}
				}
			});
			tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override public void onStart(String id) {}
				@Override public void onError(String id) {
					handler.post(new Runnable() {
						@Override public void run() { stop_speak(); }
					});
				}
				@Override public void onDone(String id) {
					// onDone comes on another thread, so the next page is asked for through the
					// handler.
					handler.sendEmptyMessage(MSG_SPEAK_NEXT);
				}
			});
			return;
		}
		Layout l = txtView.getLayout();
		if (l == null) return;
		int y = txtScroll.getScrollY();
		int s = l.getLineStart(l.getLineForVertical(y));
		// The text from the line at the page top to the line at its bottom; QUEUE_FLUSH drops
		// anything still queued.
		int e = l.getLineEnd(l.getLineForVertical(y + getPageHeight() - 1));
		A.isSpeaking = true;
		tts.speak(txtView.getText().subSequence(s, e).toString(), TextToSpeech.QUEUE_FLUSH, null, "page");
	}

	public void stop_speak() {
		A.isSpeaking = false;
		handler.removeMessages(MSG_SPEAK_NEXT);
		if (tts != null) tts.stop();
	}

	// ------------------------------------------------------------------ device

	/** Brightness 1..100, or -100 for the system's automatic one; user true keeps it as the setting. */
	public void setScreenBrightness(int value, boolean user) {
		if (user) A.brightnessValue = value;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 1 to 100 map to 0.01 to 1.0 (40 gives 0.4); -100 hands brightness back to the system.
		lp.screenBrightness = value == -100 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.max(1, value) / 100f;
		getWindow().setAttributes(lp);
		setLeds();
	}

	/** Key lights off when the brightness is at or below disableLedValue percent (day or night option). */
	public void setLeds() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The key lights go off only with the day or night option on and a manual brightness at or
		// below disableLedValue.
		boolean dim = (A.isNightState() ? A.adjustNightLed : A.adjustLed)
				&& A.brightnessValue != -100 && A.brightnessValue <= A.disableLedValue;
		lp.buttonBrightness = dim ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	private void keepScreenAwake() {
		if (!A.keepScreenAwake) return;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		handler.removeMessages(MSG_AWAKE);
		// The screen stays on for screenAwakeExtend minutes after the last use (5 gives 300000
		// ms); 100 keeps it on with no timeout.
		if (A.screenAwakeExtend != 100) handler.sendEmptyMessageDelayed(MSG_AWAKE, Math.max(1, A.screenAwakeExtend) * 60000L);
	}

	public void registerShakeSensor() {
		// No sensor is needed when shaking has no action (15) and tilting does not turn pages.
		if (A.doShakePhone == 15 && !A.tilt_turn_page) return;
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor s = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (s == null) return;
		if (shakeSensorLisener == null) {
			shakeSensorLisener = new MyShakeSensorListener();
			// Registered once; later calls only pass on the tilt setting.
			sm.registerListener(shakeSensorLisener, s, SensorManager.SENSOR_DELAY_UI);
		}
		shakeSensorLisener.tilt_turn_page = A.tilt_turn_page;
	}

	public void unregisterShakeSensor() {
		if (shakeSensorLisener == null) return;
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sm != null) sm.unregisterListener(shakeSensorLisener);
		shakeSensorLisener = null;
	}

	// ------------------------------------------------------------------ media keys and headset

	private OpenFile_Receiver headsetReceiver;
	private boolean mediaButtonsTaken;

	/**
	 * OpenFile_Receiver passes media keys (message 1) and headset plugging (message 2) to
	 * getReceiveHandler(). Android sends the headset plug only to a receiver registered at run
	 * time, so one is while the reader runs (pulling the headset out stops speech); the media
	 * buttons come only to the registered media button receiver, which the reader takes while a
	 * headset or media key has an action, and gives back when none has.
	 */
	private void registerMediaKeys() {
		if (headsetReceiver == null) {
			headsetReceiver = new OpenFile_Receiver();
			registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		boolean take = A.doHeadsetKey != 15 || A.doMediaPlayPause != 15 || A.doMediaPlayNext != 15 || A.doMediaPlayPrevious != 15;
		// The media button receiver is changed only when what is wanted differs.
		if (take != mediaButtonsTaken) setMediaButtonReceiver(take);
	}

	private void unregisterMediaKeys() {
		if (headsetReceiver != null) {
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
		// The media buttons are handed back only when taken.
		if (mediaButtonsTaken) setMediaButtonReceiver(false);
	}

	private void setMediaButtonReceiver(boolean take) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		ComponentName receiver = new ComponentName(this, OpenFile_Receiver.class);
		try {
			if (take) am.registerMediaButtonEventReceiver(receiver);
			else am.unregisterMediaButtonEventReceiver(receiver);
			// Recorded only when the call succeeded.
			mediaButtonsTaken = take;
		} catch (Exception e) {
			A.error(e);
		}
	}

	// ------------------------------------------------------------------ life cycle

	@Override
	protected void onResume() {
		super.onResume();
		selfPref = this;
		isPaused = false;
		positionSaved = false;
		// The tag file is only for a reader left paused, so it goes on resume.
		if (A.txtPauseOnlyTagFile != null) T.deleteFile(A.txtPauseOnlyTagFile);
		readStartTime = SystemClock.elapsedRealtime();
		// The automatic setting (-100) leaves the system brightness alone.
		if (A.brightnessValue != -100) setScreenBrightness(A.brightnessValue, false);
		keepScreenAwake();
		registerShakeSensor();
		registerMediaKeys();
		A.setSystemUiVisibility(true);
		handler.sendEmptyMessage(MSG_STATUS);
	}

	@Override
	protected void onPause() {
		isPaused = true;
		// Auto scroll stops on pause and does not come back on resume.
		stopAutoScroll();
		if (!positionSaved) saveLastPostion(true);
		// The tag file tells the main screen that the reader was left paused, should the system end it.
		if (!isFinishing() && A.txtPauseOnlyTagFile != null) T.saveFileText(A.txtPauseOnlyTagFile, bookFile);
		handler.removeMessages(MSG_STATUS);
		unregisterShakeSensor();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The book-style background is applied again for the new orientation.
		bookBackgroundStyle = -1;
		refreshTxtRender();
	}

	@Override
	protected void onDestroy() {
		// Speech stops and the engine shuts down before the views go.
		stop_speak();
		if (tts != null) tts.shutdown();
		// Queued messages and posted runnables are dropped so none run after destruction.
		handler.removeCallbacksAndMessages(null);
		unregisterMediaKeys();
		closeWebView();
		closePdf();
		flipView.setBitmap1(null);
		flipView.setBitmap2(null);
		contentLay.finished = true;
		if (A.txtPauseOnlyTagFile != null) T.deleteFile(A.txtPauseOnlyTagFile);
		// Another reader may already have taken over the shared state.
		if (selfPref == this) {
			selfPref = null;
			A.txtView = A.txtView2 = null;
			A.txtScroll = A.txtScroll2 = null;
			A.contentLay = null;
			A.baseFrame = null;
		}
		super.onDestroy();
	}
}
