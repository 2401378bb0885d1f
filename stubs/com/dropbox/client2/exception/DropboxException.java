/*
 * Stand-in for com.dropbox.client2.exception.DropboxException (Dropbox SDK v1, not served): the
 * checked exception every DropboxAPI call may throw.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String detailMessage) {
		super(detailMessage);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
