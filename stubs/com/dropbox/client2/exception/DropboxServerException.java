/*
 * Stand-in for com.dropbox.client2.exception.DropboxServerException (Dropbox SDK v1, not served): a
 * refused request, with the HTTP-style status the service would give (404 not found, 403 target
 * exists, 400 bad path); the message, and so toString(), carries the status between spaces, as
 * callers look for it.
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	private static final long serialVersionUID = 1L;
	public static final int _400_BAD_REQUEST = 400;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;

	public final int error;

	public DropboxServerException(int error, String reason, String path) {
		super(error + " " + reason + " (" + path + ")");
		this.error = error;
	}
}
