package com.dalvorio.sdk.widget.user.landing;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.BaseAccountActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The sign-in screen, shown while nobody is signed in to the store: signing in asks the WeChat app
 * for the user's consent (WeChat OAuth).
 */
public class LandingPageActivity extends BaseAccountActivity {
	/** The app's id at WeChat, given when the app is registered there. */
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	private LinearLayout root;

	@Override
	protected void initView() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int pad = A.d(16);
		root.setPadding(pad, pad, pad, pad);
		TextView tv = new TextView(this);
		tv.setText(R.string.unlink_hint);
		root.addView(tv);
		Button b = new Button(this);
		b.setText(R.string.login);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		root.addView(b);
		setContentView(root);
		// root is set above, as changeTheme requires.
		changeTheme();
	}

	@Override
	protected void initParam() {
		setTitle(R.string.user_account);
	}

	@Override
	protected void initData() {
	}

	private void signIn() {
		// The last argument asks the SDK to check the app's signature.
		IWXAPI api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		SendAuth.Req req = new SendAuth.Req();
		// This scope asks for the user's profile and not only for the user's id.
		req.scope = "snsapi_userinfo";
		// WeChat returns state with its answer, so the answer can be matched to this app.
		req.state = getPackageName();
		// sendReq is false when the request could not be handed to WeChat; the user then sees a
		// toast.
		if (!api.sendReq(req))
			T.showToastText(this, "微信登录失败");
	}

	@Override
	protected void changeTheme() {
		root.setBackgroundColor(A.mainNightTheme ? 0xff606060 : 0xffF5F5F5);
	}
}
