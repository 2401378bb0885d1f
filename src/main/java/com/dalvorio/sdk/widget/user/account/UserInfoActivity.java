/*
 * Shows the signed-in user's pet name and a button that opens the cloud shelf through
 * CN.goCnShelf. AccountData answers getUserInfo at once, on the calling thread. When it reports
 * that nobody is signed in, the screen closes itself.
 */
package com.dalvorio.sdk.widget.user.account;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.BaseAccountActivity;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.account.UserInfo;
import com.dalvorio.sdk.widget.user.AccountData;

/**
 * The signed-in user's account: the name, and the way to the user's books on the store.
 */
public class UserInfoActivity extends BaseAccountActivity {
	private LinearLayout root;
	private TextView nameTv;

	@Override
	protected void initView() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = A.d(16);
		root.setPadding(pad, pad, pad, pad);
		nameTv = new TextView(this);
		// Stays empty until the account callback fills it.
		root.addView(nameTv);
		Button b = new Button(this);
		b.setText(R.string.cloud_shelf);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CN.goCnShelf(UserInfoActivity.this);
			}
		});
		root.addView(b);
		setContentView(root);
		changeTheme();
	}

	@Override
	protected void initParam() {
		setTitle(R.string.user_account);
	}

	@Override
	protected void initData() {
		// The shown AccountData calls back before returning, so nameTv must already exist, which
		// means initView has run.
		AccountData.getInstance(this).getUserInfo(this, new RequestCallBack<UserInfo>() {
			@Override
			public void onSuccess(UserInfo user) {
				nameTv.setText(user.getPetName());
			}

			@Override
			public void onFailure(String msg) {
				// Without a user there is nothing to show, so the screen closes instead of staying
				// blank.
				finish();
			}
		});
	}

	@Override
	protected void changeTheme() {
		root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}
