/*
 * Stand-in for com.dropbox.client2.android.AndroidAuthSession (Dropbox SDK v1, not served). There is
 * no sign-in service here: the session is linked only once something hands it an access token
 * (for example one kept in the app's settings), and unlink() forgets it.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
	private String accessToken;

	public void setOAuth2AccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	@Override
	public boolean isLinked() {
		return accessToken != null;
	}

	@Override
	public void unlink() {
		accessToken = null;
	}
}
