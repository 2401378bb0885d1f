/*
 * Lists the user's store books: a status line sits at the top of root, and BookDetail.listInto
 * makes the callback for MRManager.getUserBooks, which is given root and status to fill.
 */
package com.dalvorio.sdk.widget.user.books;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.BaseActivity;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.widget.detail.BookDetail;

/**
 * The signed-in user's books on the store (the cloud shelf); a tap opens a book's detail.
 */
public class UserBooksActivity extends BaseActivity {
	private LinearLayout root;
	private TextView status;

	@Override
	protected void initView() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		// Only the status text is padded; root itself has no padding.
		status.setPadding(A.d(16), A.d(16), A.d(16), A.d(16));
		root.addView(status);
		setContentView(root);
		changeTheme();
	}

	@Override
	protected void initParam() {
		setTitle(R.string.cloud_shelf);
	}

	@Override
	protected void initData() {
		// The request starts as soon as initData runs, so root and status must already exist from
		// initView.
		MRManager.getInstance(this).getUserBooks(BookDetail.listInto(this, root, status));
	}

	@Override
	protected void changeTheme() {
		root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}
