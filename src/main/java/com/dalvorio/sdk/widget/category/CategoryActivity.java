package com.dalvorio.sdk.widget.category;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.sdk.BaseActivity;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.widget.detail.BookDetail;

/**
 * The store books found for a search (extras "key", the words searched, and "name", the title);
 * a tap opens a book's detail.
 */
public class CategoryActivity extends BaseActivity {
	private LinearLayout root;
	private TextView status;
	private String key;

	@Override
	protected void initView() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setPadding(A.d(16), A.d(16), A.d(16), A.d(16));
		root.addView(status);
		setContentView(root);
		// Called only after root exists, since changeTheme colours its background.
		changeTheme();
	}

	@Override
	protected void initParam() {
		key = getIntent().getStringExtra("key");
		setTitle(getIntent().getStringExtra("name"));
	}

	@Override
	protected void initData() {
		// listInto shows "loading" in status at once, then adds the list to root below status when
		// the results come.
		MRManager.getInstance(this).searchBooks(key, BookDetail.listInto(this, root, status));
	}

	@Override
	protected void changeTheme() {
		root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}
