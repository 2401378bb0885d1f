package com.dalvorio.sdk.javabean;

import java.util.HashMap;

/**
 * The detail of an online book. chapters holds the catalogue entries fetched so far, keyed by the
 * service's chapter id (from 1); it is not part of the service's answer.
 */
public class DetailBookInfo {
	/**
	 * Transient, so Gson neither reads nor writes it. It stays the empty map the initializer makes
	 * until BookDetail.show fills it.
	 */
	public transient HashMap<Integer, DetailCatalogDetail> chapters = new HashMap<Integer, DetailCatalogDetail>();

	private String bookId;
	private String bookName;
	private String author;
	private String brief;
	private String size;
	/** The number of chapters, as text. */
	private String leastCharpterNo;
	/** The cover image's URL. */
	private String midImage;

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getAuthor() {
		return author;
	}

	public String getBrief() {
		return brief;
	}

	public String getSize() {
		return size;
	}

	public String getLeastCharpterNo() {
		return leastCharpterNo;
	}

	public String getMidImage() {
		return midImage;
	}
}
