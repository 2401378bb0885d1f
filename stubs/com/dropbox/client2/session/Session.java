/*
 * Stand-in for com.dropbox.client2.session.Session (Dropbox SDK v1, not served): the sign-in state
 * that a DropboxAPI works under.
 */
package com.dropbox.client2.session;

public interface Session {
	/** True while the session holds a sign-in; the API refuses every call otherwise. */
	boolean isLinked();

	/** Drops the sign-in. */
	void unlink();
}
