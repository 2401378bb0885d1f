/*
 * Shows a store book's detail using two requests in order. The detail comes first, because its
 * chapter count sizes the catalogue request. The catalogue's entries then go into the detail's
 * chapters map before CN.bookDetail is set and the dialog opens. The dialog maps a list row to
 * chapter id row + 1 for CN.startRead. listInto gives list screens a callback whose rows lead back
 * to show, and both requests report failure through failed.
 */
package com.dalvorio.sdk.widget.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.DetailBookInfo;
import com.dalvorio.sdk.javabean.DetailCatalogDetail;

import java.util.List;

/**
 * A store book's detail, over the screen that lists it: author, brief and catalogue. The detail
 * becomes CN.bookDetail (its chapters keyed by the service's chapter id, from 1); a chapter reads
 * online, "Read" opens the saved copy or the first chapter, and the shelf button saves the book to
 * the local shelf.
 */
public class BookDetail {

	public static void show(final Activity act, final String bookId) {
		// The loading toast opened here is closed by CN.showLoadToastResult, either on success or
		// in failed.
		CN.showLoadToast(act, act.getString(R.string.loading));
		final MRManager mr = MRManager.getInstance(act);
		mr.getBookDetail(bookId, new RequestCallBack<DetailBookInfo>() {
			@Override
			public void onSuccess(final DetailBookInfo detail) {
				// the same count as CNpub.saveBook asks for
				int count = T.string2Int(detail.getLeastCharpterNo());
				// A count of 0 would ask for no entries, so it becomes 100000 to fetch the whole
				// catalogue.
				if (count == 0) count = 100000;
				mr.getDetailCategoryBooks(bookId, 0, count, new RequestCallBack<List<DetailCatalogDetail>>() {
					@Override
					public void onSuccess(List<DetailCatalogDetail> list) {
						CN.showLoadToastResult(true);
						// Entry i becomes chapter id i + 1; with start 0 the first entry is
						// chapter 1.
						for (int i = 0; i < list.size(); i++)
							detail.chapters.put(i + 1, list.get(i));
						// The detail is stored before the check below, so it is kept even when no
						// dialog is shown.
						CN.bookDetail = detail;
						if (!T.isNull(act)) showDialog(act, detail, list);
					}

					@Override
					public void onFailure(String msg) {
						failed(act, msg);
					}
				});
			}

			@Override
			public void onFailure(String msg) {
				failed(act, msg);
			}
		});
	}

	/**
	 * Shared by both requests: it closes the loading toast as failed, logs the message and shows a
	 * toast asking the user to try again.
	 */
	private static void failed(Activity act, String msg) {
		CN.showLoadToastResult(false);
		A.log("BookDetail onFailure: " + msg);
		T.showToastText(act, "获取书籍信息失败，请重试");
	}

	private static void showDialog(final Activity act, final DetailBookInfo detail, final List<DetailCatalogDetail> list) {
		final String bookId = detail.getBookId();
		String[] names = new String[list.size()];
		for (int i = 0; i < names.length; i++) {
			DetailCatalogDetail c = list.get(i);
			// A free chapter (lock 2) shows its name alone; any other shows its price too, as in
			// "Chapter 3 (20)".
			names[i] = c.lock == 2 ? c.chapterName : c.chapterName + " (" + c.price + ")";
		}
		LinearLayout lay = new LinearLayout(act);
		lay.setOrientation(LinearLayout.VERTICAL);
		int pad = A.d(16);
		lay.setPadding(pad, pad / 2, pad, 0);
		TextView info = new TextView(act);
		// A missing brief shows as an empty line instead of null.
		info.setText(detail.getAuthor() + "\n" + (detail.getBrief() == null ? "" : detail.getBrief()));
		lay.addView(info);
		ListView lv = new ListView(act);
		lv.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, names));
		lay.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final AlertDialog dlg = new AlertDialog.Builder(act).setTitle(detail.getBookName()).setView(lay)
				.setPositiveButton(R.string.read, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Starts at chapter 1 with the first entry's name, or with a null name
						// when the catalogue is empty. The final true sets this apart from a
						// chapter tap, which passes false.
						CN.startRead(act, bookId, 1, list.size() > 0 ? list.get(0).chapterName : null, true);
					}
				}).setNeutralButton("加入书架", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The toast follows right after the call, without checking its outcome.
						CN.saveToLocalShelf(detail, null);
						T.showToastText(act, "已加入书架");
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		// Set after show() because the handler closes dlg, which exists only from then on.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dlg.dismiss();
				// The row position is 0-based; adding 1 gives the chapter id used as the key in
				// detail.chapters.
				CN.startRead(act, bookId, position + 1, list.get(position).chapterName, false);
			}
		});
	}

	/**
	 * The callback that fills a list screen with store books (name and author, a tap opens the
	 * detail), or tells in status that there are none or that the list could not be had.
	 */
	public static RequestCallBack<List<DetailBookInfo>> listInto(final Activity act, final ViewGroup root, final TextView status) {
		// Set when the callback is made, so the loading text shows before the request is sent.
		status.setText(R.string.loading);
		return new RequestCallBack<List<DetailBookInfo>>() {
			@Override
			public void onSuccess(final List<DetailBookInfo> books) {
				// An empty list keeps status visible with the no-more-found text and adds no list.
				if (books.size() == 0) {
					status.setText(R.string.no_more_found);
					return;
				}
				status.setVisibility(View.GONE);
				// Each row reads "name - author"; the tap handler below uses the same index into
				// books.
				String[] items = new String[books.size()];
				for (int i = 0; i < items.length; i++)
					items[i] = books.get(i).getBookName() + " - " + books.get(i).getAuthor();
				ListView lv = new ListView(act);
				lv.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, items));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						show(act, books.get(position).getBookId());
					}
				});
				// The list goes into root under the now hidden status and fills the rest of it.
				root.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}

			@Override
			public void onFailure(String msg) {
				A.log("book list onFailure: " + msg);
				// status stays visible and now tells the user that the list failed to load.
				status.setText(R.string.netlistfailed);
			}
		};
	}
}
