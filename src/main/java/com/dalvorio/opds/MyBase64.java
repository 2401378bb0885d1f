package com.dalvorio.opds;

import android.util.Base64;

/**
 * Base64 of the images carried inline: data: URLs of catalogue thumbnails and web pages, and the
 * binaries of EPUB and FB2 books. Characters outside the alphabet (line breaks, spaces) are
 * skipped; text that is no Base64 throws IllegalArgumentException.
 */
public class MyBase64 {

	/**
	 * DEFAULT reads the standard alphabet with '+' and '/'. The URL-safe '-' and '_' are not read
	 * as digits.
	 */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
