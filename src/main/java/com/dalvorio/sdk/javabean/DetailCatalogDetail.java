package com.dalvorio.sdk.javabean;

/**
 * One chapter of an online book's catalogue. lock 2 means free; content is filled in by CN once the
 * chapter's text has been fetched.
 */
public class DetailCatalogDetail {
	public String chapterName;
	public String content;
	public int length;
	public int checked;
	public int lock;
	/**
	 * Shown next to the name of a locked chapter and on the buy screen.
	 */
	public int price;
}
