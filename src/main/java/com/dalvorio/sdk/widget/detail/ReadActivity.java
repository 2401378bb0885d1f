/*
 * Explains why a chapter's text was not delivered and offers the next step. The intent extras are
 * read first. initData then picks a message and buttons from errorCode: a sign-in button for the
 * sign-in code, a buy button that forwards to BuyActivity for the unpaid code, or the plain error
 * number otherwise. A read button is always added last, and it calls CN.startRead again with the
 * same book and chapter.
 */
package com.dalvorio.sdk.widget.detail;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.BaseActivity;
import com.dalvorio.sdk.http.body.BaseRequest;
import com.dalvorio.sdk.widget.user.landing.LandingPageActivity;

/**
 * Shown when the store did not give a chapter's text (CN.startRead): extras "bookId",
 * "chapterId", "errorCode" and "chapterTitle". It tells why, offers to sign in or to buy the
 * chapter, and to try again; CN closes it once the reader opened.
 */
public class ReadActivity extends BaseActivity {
	private LinearLayout root;
	private String bookId, chapterTitle;
	private int chapterId, errorCode;

	@Override
	protected void initView() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = A.d(16);
		root.setPadding(pad, pad, pad, pad);
		setContentView(root);
		changeTheme();
	}

	@Override
	protected void initParam() {
		Intent i = getIntent();
		bookId = i.getStringExtra("bookId");
		chapterId = i.getIntExtra("chapterId", 1);
		// A missing extra gives 0, which falls to the generic branch and shows the error as ": 0".
		errorCode = i.getIntExtra("errorCode", 0);
		chapterTitle = i.getStringExtra("chapterTitle");
		setTitle(chapterTitle != null ? chapterTitle : "第" + chapterId + "章");
	}

	@Override
	protected void initData() {
		TextView tv = new TextView(this);
		// Added before any button, so the message sits above them in root.
		root.addView(tv);
		if (errorCode == BaseRequest.ERROR_NEED_SIGNIN) {
			tv.setText(R.string.unlink_hint);
			addButton(getString(R.string.login), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ReadActivity.this, LandingPageActivity.class));
				}
			});
		} else if (errorCode == BaseRequest.ERROR_UNPAID) {
			tv.setText("本章需要购买");
			addButton("购买", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReadActivity.this, BuyActivity.class);
					// Copies all of this screen's extras, so BuyActivity receives the same bookId,
					// chapterId and chapterTitle it reads.
					intent.putExtras(getIntent());
					startActivity(intent);
				}
			});
		} else {
			tv.setText(getString(R.string.error) + ": " + errorCode);
		}
		// Added in every branch, so a retry is possible after signing in, after buying, or after
		// any other error.
		addButton(getString(R.string.read), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CN.startRead(ReadActivity.this, bookId, chapterId, chapterTitle, false);
			}
		});
	}

	/**
	 * Buttons are appended to root in the order of the calls.
	 */
	private void addButton(String text, View.OnClickListener l) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(l);
		root.addView(b);
	}

	@Override
	protected void changeTheme() {
		root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}
