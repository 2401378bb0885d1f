/*
 * Stand-in for com.dropbox.client2.exception.DropboxUnlinkedException (Dropbox SDK v1, not served):
 * thrown when the API is used while its session is not linked.
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException() {
		super("The session is not linked");
	}
}
