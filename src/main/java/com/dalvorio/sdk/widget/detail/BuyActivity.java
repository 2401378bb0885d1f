/*
 * Builds the chapter purchase screen in code and runs the purchase. initView must run before
 * initData, because initData adds its views to root. initData shows the chapter's price when the
 * cached CN.bookDetail is the same book, and adds a button that calls buy(). buy() asks MRManager
 * to buy the chapter, and its callback opens the reader, the sign-in screen or an unpaid toast,
 * depending on the result.
 */
package com.dalvorio.sdk.widget.detail;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.sdk.BaseActivity;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.http.body.BaseRequest;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.BookContent;
import com.dalvorio.sdk.javabean.DetailCatalogDetail;
import com.dalvorio.sdk.widget.user.landing.LandingPageActivity;

/**
 * Buys a chapter of a store book (extras "bookId", "chapterId", "chapterTitle"). Once the store
 * took the payment the chapter is read (CN.startRead, which closes this screen); an unpaid order
 * leaves the chapter locked.
 */
public class BuyActivity extends BaseActivity {
	/**
	 * The single vertical layout every view is added to; changeTheme recolours it, so it must
	 * exist before changeTheme is called.
	 */
	private LinearLayout root;
	private String bookId, chapterTitle;
	/**
	 * Falls back to 1 when the intent has no "chapterId" extra.
	 */
	private int chapterId;

	@Override
	protected void initView() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = A.d(16);
		root.setPadding(pad, pad, pad, pad);
		setContentView(root);
		// Runs after root is created; calling it earlier would dereference a null root.
		changeTheme();
	}

	@Override
	protected void initParam() {
		Intent i = getIntent();
		bookId = i.getStringExtra("bookId");
		chapterId = i.getIntExtra("chapterId", 1);
		chapterTitle = i.getStringExtra("chapterTitle");
		// Without a title extra, the title is built from the number, e.g. chapterId 5 gives "第5章".
		setTitle(chapterTitle != null ? chapterTitle : "第" + chapterId + "章");
	}

	@Override
	protected void initData() {
		TextView tv = new TextView(this);
		// The price is looked up only when the cached detail belongs to this bookId; a null bookId
		// never matches, and in that case the text shows no price.
		DetailCatalogDetail chapter = CN.bookDetail != null && CN.bookDetail.getBookId().equals(bookId)
				? CN.bookDetail.chapters.get(chapterId) : null;
		tv.setText("本章需要购买" + (chapter != null ? ": " + chapter.price : ""));
		root.addView(tv);
		Button b = new Button(this);
		b.setText("购买");
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
		root.addView(b);
	}

	private void buy() {
		MRManager.getInstance(this).buyChapter(bookId, chapterId, new RequestCallBack<BaseRequest<BookContent>>() {
			@Override
			public void onSuccess(BaseRequest<BookContent> response) {
				// Stops here when T.isNull holds for this activity, so nothing is started or shown
				// on it.
				if (T.isNull(BuyActivity.this))
					return;
				// Code 0 hands over to CN.startRead; the sign-in code opens the landing page; any
				// other code shows the unpaid toast, and in both of those cases this screen stays
				// open.
				if (response.getErrorCode() == 0)
					CN.startRead(BuyActivity.this, bookId, chapterId, chapterTitle, false);
				else if (response.getErrorCode() == BaseRequest.ERROR_NEED_SIGNIN)
					startActivity(new Intent(BuyActivity.this, LandingPageActivity.class));
				else
					T.showToastText(BuyActivity.this, "未支付");
			}

			@Override
			public void onFailure(String msg) {
				// A request failure is logged and answered with the same toast as an unpaid order.
				A.log("buyChapter onFailure: " + msg);
				T.showToastText(BuyActivity.this, "未支付");
			}
		});
	}

	@Override
	protected void changeTheme() {
		root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}
