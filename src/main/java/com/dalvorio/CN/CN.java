/*
 * Sends the user either to the sign-in landing page or to account and online-shelf screens, and
 * opens online books in the reader. startRead first tries a saved local copy when resuming from
 * history; otherwise it fetches chapter content through MRManager, fetches the chapter's catalogue
 * entry if bookDetail lacks it, and then launches ActivityTxt. Two static fields are shared.
 * bookDetail must hold the current book before openInReader will start anything. loadToast is the
 * most recently shown progress toast, and showLoadToastResult completes it. saveToLocalShelf
 * writes a .cnpub file under the saved path and registers it in BookDb.
 */
package com.dalvorio.CN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.CNpub;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.http.body.BaseRequest;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.BookContent;
import com.dalvorio.sdk.javabean.DetailBookInfo;
import com.dalvorio.sdk.javabean.DetailCatalogDetail;
import com.dalvorio.sdk.widget.detail.BuyActivity;
import com.dalvorio.sdk.widget.detail.ReadActivity;
import com.dalvorio.sdk.widget.user.AccountData;
import com.dalvorio.sdk.widget.user.account.UserInfoActivity;
import com.dalvorio.sdk.widget.user.books.UserBooksActivity;
import com.dalvorio.sdk.widget.user.landing.LandingPageActivity;

import java.util.List;

import net.steamcrafted.loadtoast.LoadToast;

public class CN {
	public static DetailBookInfo bookDetail;
	public static LoadToast loadToast; 

	/**
	 * A user counts as signed out when there is no user info or the info says sign-in is needed;
	 * such users get the landing page, the rest get the account screen.
	 */
	public static void goAccount(Activity act) {
		AccountData mAccount = AccountData.getInstance(act);
		if (mAccount.getmUserInfo() == null || mAccount.getmUserInfo().isNeedSignin()) {
			Intent intent = new Intent(act, LandingPageActivity.class);
			act.startActivity(intent);
		} else {
			Intent intent = new Intent(act, UserInfoActivity.class);
			act.startActivity(intent);
		}
	}

	/**
	 * Uses the same sign-in test as goAccount, but signed-in users reach their online book list
	 * instead.
	 */
	public static void goCnShelf(Activity act) {
		AccountData mAccount = AccountData.getInstance(act);
		if (mAccount.getmUserInfo() == null || mAccount.getmUserInfo().isNeedSignin()) {
			Intent intent = new Intent(act, LandingPageActivity.class);
			act.startActivity(intent);
		} else {
			Intent intent = new Intent(act, UserBooksActivity.class);
			act.startActivity(intent);
		}
	}
	
	public static void updateDrawerUserInfo() {
		if (ActivityMain.selfPref != null)
			ActivityMain.selfPref.init_cn();
	}
	
	/**
	 * True only when both the cached detail and the open ebook exist and their ids match.
	 */
	public static boolean bookDetailOk() {
		if (bookDetail != null && A.ebook != null)
			return bookDetail.getBookId().equals(A.ebook.online_id);
		return false;
	}

	/**
	 * chapterId is the key into bookDetail.chapters, and minus one it is the start offset of the
	 * catalogue request, so chapter 5 asks for one entry starting at 4.
	 */
	public static void startRead(final Activity act, final String bookId, final int chapterId, final String chapterTitle, final boolean startFromHistory) {
		A.saveMemoryLog("startRead 1: ");

		// The local copy is tried only when resuming from history; if it opens, nothing is
		// fetched.
		if (startFromHistory && openBookFromLocal(act, bookId)) {

		}else {
			// The toast is stored in loadToast, and both callbacks complete it through
			// showLoadToastResult.
			showLoadToast(act, "正在读取内容");
			MRManager.getInstance(act).getContent(bookId, chapterId, "0", new RequestCallBack<BaseRequest<BookContent>>() {
				@Override
				public void onSuccess(BaseRequest<BookContent> response) {
					showLoadToastResult(true);

					// The toast is already completed before this check on act can end the callback
					// early.
					if (T.isNull(act))
						return;

					A.log("errorCode1:" + response.getErrorCode() + "//" + response.toString());
					// A nonzero error code sends the chapter and the code to ReadActivity instead
					// of opening the reader.
					if (response.getErrorCode() != 0) {
						Intent intent = new Intent(act, ReadActivity.class);
						intent.putExtra("bookId", bookId);
						intent.putExtra("chapterId", chapterId);
						intent.putExtra("errorCode", response.getErrorCode());
						if (chapterTitle != null)
							intent.putExtra("chapterTitle", chapterTitle);
						act.startActivity(intent);

					} else {
						if (response.getData() != null) {
							final String content = response.getData().getContent();
							final DetailCatalogDetail chapter = bookDetail != null ? bookDetail.chapters.get(chapterId) : null;

							// The catalogue entry is fetched only when bookDetail exists but lacks
							// a named entry for this chapter; without bookDetail the else branch
							// runs, and openInReader then returns without launching anything.
							if (bookDetail != null && (chapter == null || chapter.chapterName == null)) {
								//获取章节
								MRManager.getInstance(act).getDetailCategoryBooks(bookId, chapterId - 1, 1, new RequestCallBack<List<DetailCatalogDetail>>() {
									@Override
									public void onSuccess(List<DetailCatalogDetail> response) {
										if (response.size() > 0) {
											// The entry must be cached before openInReader, which
											// reads it back from bookDetail.chapters. An empty
											// response leaves the reader unopened with no message.
											bookDetail.chapters.put(chapterId, response.get(0));
											openInReader(act, content, chapterId, startFromHistory);
											if (act instanceof ReadActivity || act instanceof BuyActivity) {
												act.finish();
											}
										}
									}

									@Override
									public void onFailure(String msg) {
										T.showToastText(act, "获取章节失败，请重试");
									}
								});

							} else {
								openInReader(act, content, chapterId, startFromHistory);
							}
						} else {
							// Missing data goes through the same failure path, so the toast is
							// marked failed.
							onFailure("获取内容失败，请重试");
						}
					}
				}

				@Override
				public void onFailure(String msg) {
					showLoadToastResult(false);
					A.log("getContent1 onFailure: " + msg);
					T.showToastText(A.getContext(), "获取内容失败，请重试");
				}
			});
		}
	}

	public static boolean openBookFromLocal(Activity act, String bookId) {
		// Builds the path <saved path>/<bookId>/<bookId>.cnpub, which is the same file
		// saveToLocalShelf writes.
		String bookFile = A.getCnSavedPath() + "/" + bookId + "/" + bookId + ".cnpub";

		if (T.isFile(bookFile)) {
			A.saveMemoryLog("startRead 3: ");
			Intent i = new Intent(act, ActivityTxt.class);
			i.putExtra("bookFile", bookFile);
			act.startActivity(i);
			return true;
		}
		return false;
	}

	private static void openInReader(Activity act, String content, int chapterId, boolean startFromHistory) {
		if (T.isNull(act))
			act = A.getAct();

		if (T.isNull(act) || bookDetail == null) {
			return;
		}
		try {			
			DetailCatalogDetail chapter = bookDetail.chapters.get(chapterId);
			if (chapter != null) {
				A.saveMemoryLog("startRead 2: ");
				// The chapter text reaches ActivityTxt through the shared chapter object, not
				// through the intent, which carries only the book folder and chapter id.
				chapter.content = content;

				Intent i = new Intent(act, ActivityTxt.class);
				i.putExtra("online_book", A.getCnSavedPath() + "/" + bookDetail.getBookId());
				i.putExtra("chapter_id", chapterId);
				i.putExtra("startFromHistory", startFromHistory);
				act.startActivity(i);
			}else {
				T.showToastText(act, "获取章节信息失败，请重试");
			}
		} catch (Exception e) {
			A.error(e);
		}
	}

	/**
	 * Each call replaces loadToast, so only the latest toast receives a result. The night colours
	 * are applied after show(). An exception makes this return null.
	 */
	public static LoadToast showLoadToast(Context context, String text) {
		try {
			loadToast = new LoadToast(context)
							.setBackgroundColor(0xeeDDDDDD)
							.setProgressColor(0xff2196F3)
							.setTextColor(0xff333333)
							.setText(text)
							.setTranslationY(A.d(68.0f))
							.show();
			if (A.mainNightTheme) {
				loadToast.setBackgroundColor(0xaa333333)
						.setProgressColor(0xffBBBBBB)
						.setTextColor(0xffAAAAAA);
			}

		} catch (Exception e) {
			A.error(e);
			return null;
		}
		return loadToast;
	}

	public static void showLoadToastResult(boolean success) {
		try {
			// Does nothing if no toast was ever shown.
			if (loadToast != null) {
				if (success)
					loadToast.success();
				else
					loadToast.error();
			}
		} catch (Exception e) {
			A.error(e);
		}
	}

	// 保存到本地书架
	public static void saveToLocalShelf(DetailBookInfo bookDetail, String favCategory) {
		String path = A.getCnSavedPath() + "/" + bookDetail.getBookId();
		String bookFile = path + "/" + bookDetail.getBookId() + ".cnpub";
		BookDb.BookInfo bi = BookDb.getBook(bookFile);
		// For a new book, the file is written with -1 as the third argument and registered under
		// the category, or under an empty string when none is given, and the shelf is forced to
		// refresh. For a book already in BookDb, only a non-empty category is stored; otherwise
		// nothing changes.
		if (bi == null) {
			CNpub.saveBook(path, bookDetail, -1);
			BookDb.createBookInfoFromFile(T.isNull(favCategory) ? "" : favCategory, bookFile, true);
			A.shelfForceUpdate = true;

		}else if (!T.isNull(favCategory)) {
			bi.favorite =  favCategory;
			BookDb.insertBook(bi);
		}
	}
}
