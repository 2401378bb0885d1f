package com.dalvorio.sdk.javabean;

/**
 * The text of one chapter of an online book, as the store service sends it (MRManager.getContent).
 */
public class BookContent {
	/**
	 * Null when the answer carries no content.
	 */
	private String content;

	public String getContent() {
		return content;
	}
}
