package com.dalvorio.moonreaderpj;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.dalvorio.books.A;
import com.dalvorio.books.BaseEBook;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.CNpub;
import com.dalvorio.books.Chm;
import com.dalvorio.books.Epub;
import com.dalvorio.books.Fb2;
import com.dalvorio.books.Mobi;
import com.dalvorio.books.Umd;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.CoverFlow;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	public HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();

	private HashMap<String, Integer> measuredCoverCount = new HashMap<String, Integer>();

	private Map<String, String> bookNameCache = new HashMap<String, String>();

	CoverFlow coverflow;
	public static boolean forceToRestar;

	private String speedTagShort, speedTagLong;

	ProgressBar barProgress;

	private boolean stopFileOperation;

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
}
