/*
 * Stand-in for com.radaee.pdf.Document (the Radaee PDF renderer, not served; no renderer is rebuilt
 * here). Open reads what a shelf or a blank page needs from the PDF file's own text: the pages
 * ("/Type /Page" objects, also inside compressed object streams, or else the page tree's /Count),
 * each page's /MediaBox (inherited from the page tree, or A4 at 72 dpi, when it has none) and the
 * document information (/Info) strings.
 */
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Document {
	/** Open's results besides 0 (opened). */
	public static final int ERR_DAMAGED = -3, ERR_ACCESS = -10;

	private static final int WINDOW = 1 << 20, OVERLAP = 1 << 14, MAX_STREAM = 1 << 23;
	private static final float A4_WIDTH = 595, A4_HEIGHT = 842;
	private static final Pattern TYPE = Pattern.compile("/Type\\s*/(Pages|Page|ObjStm)(?=[\\s/<>\\[\\]()%]|$)");
	private static final Pattern OBJ_BEFORE = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\s*$");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
	private static final Pattern STREAM = Pattern.compile("^\\s*stream\\r?\\n");
	private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");
	private static final Pattern INFO = Pattern.compile("/Info\\s+(\\d+)\\s+(\\d+)\\s+R");

	private final LinkedHashMap<String, float[]> pages = new LinkedHashMap<String, float[]>();
	private final LinkedHashMap<String, Integer> pageTreeCounts = new LinkedHashMap<String, Integer>();
	private float[] inheritedBox;
	private String infoRef, infoDict;
	private boolean encrypted;
	private int pageCount;
	private float[][] boxes = new float[0][];
	private long objStmCounter;

	/** 0 when the file is a readable PDF with pages; ERR_ACCESS when it cannot be read, ERR_DAMAGED when it is no PDF. */
	public int Open(String path, String password) {
		// password is never used. Radaee answers -1 for a file that needs one and -2 for an
		// unknown encryption; here an encrypted file opens, and only GetMeta hides its strings.
		Close();
		File f = new File(path);
		if (!f.isFile() || !f.canRead()) return ERR_ACCESS;
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				return parse(raf);
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			return ERR_ACCESS;
		}
	}

	public void Close() {
		pages.clear();
		boxes = new float[0][];
		pageTreeCounts.clear();
		inheritedBox = null;
		infoRef = infoDict = null;
		encrypted = false;
		pageCount = 0;
	}

	public int GetPageCount() {
		return pageCount;
	}

	/** Page width in points (1/72 inch). */
	public float GetPageWidth(int pageno) {
		return box(pageno)[0];
	}

	public float GetPageHeight(int pageno) {
		return box(pageno)[1];
	}

	/**
	 * A document information entry ("Title", "Author", "Subject", "Keywords", "Creator", "Producer",
	 * ...), or null when the file has none (or encrypts it).
	 */
	public String GetMeta(String tag) {
		if (infoDict == null || encrypted) return null;
		int i = keyIndex(infoDict, "/" + tag);
		if (i < 0) return null;
		while (i < infoDict.length() && Character.isWhitespace(infoDict.charAt(i))) i++;
		if (i >= infoDict.length()) return null;
		char c = infoDict.charAt(i);
		if (c == '(') return decodeText(literalString(infoDict, i));
		if (c == '<') return decodeText(hexString(infoDict, i));
		return null;
	}

	private float[] box(int pageno) {
		float[] b = null;
		if (pageno >= 0 && pageno < boxes.length) b = boxes[pageno];
		if (b == null) b = inheritedBox;
		return b != null ? b : new float[] { A4_WIDTH, A4_HEIGHT };
	}

	private int parse(RandomAccessFile raf) throws IOException {
		long len = raf.length();
		byte[] head = new byte[(int) Math.min(1024, len)];
		raf.readFully(head);
		if (latin1(head, head.length).indexOf("%PDF-") < 0) return ERR_DAMAGED;

		ArrayList<long[]> objStreams = new ArrayList<long[]>();
		byte[] buf = new byte[WINDOW + 2 * OVERLAP];
		for (long pos = 0; pos < len; pos += WINDOW) {
			// Each window is read with OVERLAP bytes on both sides, so that a dictionary around a
			// match near its edges is whole; a match counts in the window where it starts.
			long from = Math.max(0, pos - OVERLAP);
			int n = (int) Math.min(buf.length, len - from), lo = (int) (pos - from), hi = lo + WINDOW;
			raf.seek(from);
			raf.readFully(buf, 0, n);
			String s = latin1(buf, n);
			scan(s, lo, hi, from, objStreams, null);
			Matcher m = INFO.matcher(s);
			while (m.find())
				if (m.start() >= lo && m.start() < hi) infoRef = m.group(1) + " " + m.group(2);
			if (s.indexOf("/Encrypt") >= 0) encrypted = true;
		}
		for (long[] stream : objStreams)
			readObjectStream(raf, stream);
		if (infoRef != null) infoDict = findObjectDict(raf, len, infoRef);

		// Pages keep the order their objects appear in the file, while Radaee follows the page
		// tree, so page i here can be another page of the document when the two orders differ.
		boxes = pages.values().toArray(new float[pages.size()][]);
		pageCount = boxes.length;
		int treeCount = 0;
		for (int c : pageTreeCounts.values())
			treeCount = Math.max(treeCount, c);
		if (treeCount > pageCount) pageCount = treeCount;
		return pageCount > 0 ? 0 : ERR_DAMAGED;
	}

	/**
	 * Finds the page, page-tree and object-stream dictionaries in s whose "/Type" starts in
	 * [from, limit). base is s's offset in the file, or -1 inside an object stream, whose objects are
	 * named by objNums (start offset in s -> object number).
	 */
	private void scan(String s, int from, int limit, long base, ArrayList<long[]> objStreams, int[][] objNums) {
		Matcher m = TYPE.matcher(s);
		while (m.find(from) && m.start() < limit) {
			from = m.end();
			int start = dictStart(s, m.start());
			if (start < 0) continue;
			int end = dictEnd(s, start + 2);
			if (end < 0) continue;
			String dict = s.substring(start, end);
			String type = m.group(1);
			String key = objectKey(s, start, objNums);
			if (type.equals("Page")) {
				// A later version of the same object (an incremental update) keeps the page's place.
				pages.put(key, mediaBox(dict));
			} else if (type.equals("Pages")) {
				Matcher c = COUNT.matcher(dict);
				if (c.find()) pageTreeCounts.put(key, Integer.valueOf(c.group(1)));
				if (inheritedBox == null) inheritedBox = mediaBox(dict);
			} else if (base >= 0 && dict.indexOf("/FlateDecode") >= 0) {
				Matcher st = STREAM.matcher(s.substring(end, Math.min(s.length(), end + 32)));
				Matcher fi = FIRST.matcher(dict);
				if (st.find() && fi.find()) objStreams.add(new long[] { base + end + st.end(), Long.parseLong(fi.group(1)) });
			}
		}
	}

	private String objectKey(String s, int dictStart, int[][] objNums) {
		if (objNums != null) {
			int num = -1;
			for (int[] o : objNums)
				if (o[0] <= dictStart) num = o[1];
			if (num >= 0) return num + " 0";
		} else {
			Matcher m = OBJ_BEFORE.matcher(s.substring(Math.max(0, dictStart - 40), dictStart));
			if (m.find()) return m.group(1) + " " + m.group(2);
		}
		return "#" + (objStmCounter++);
	}

	/**
	 * Inflates the object stream whose data starts at stream[0] and scans its objects; the stream
	 * starts with pairs "objectNumber offset", offsets counted from stream[1] (/First).
	 */
	private void readObjectStream(RandomAccessFile raf, long[] stream) throws IOException {
		Inflater inf = new Inflater();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in = new byte[8192], o = new byte[8192];
		raf.seek(stream[0]);
		try {
			while (!inf.finished() && out.size() < MAX_STREAM) {
				if (inf.needsInput()) {
					int n = raf.read(in);
					if (n <= 0) break;
					inf.setInput(in, 0, n);
				}
				int k = inf.inflate(o);
				if (k == 0 && inf.needsDictionary()) break;
				out.write(o, 0, k);
			}
		} catch (DataFormatException e) {
			return;
		} finally {
			inf.end();
		}
		String s = latin1(out.toByteArray(), out.size());
		int first = (int) Math.min(stream[1], s.length());
		String[] nums = s.substring(0, first).trim().split("\\s+");
		int[][] objNums = new int[nums.length / 2][];
		try {
			for (int i = 0; i < objNums.length; i++)
				objNums[i] = new int[] { first + Integer.parseInt(nums[2 * i + 1]), Integer.parseInt(nums[2 * i]) };
		} catch (NumberFormatException e) {
			return;
		}
		scan(s, 0, s.length(), -1, null, objNums);
	}

	/** The dictionary text of object ref ("num gen"), from its last definition in the file. */
	private String findObjectDict(RandomAccessFile raf, long len, String ref) throws IOException {
		String[] p = ref.split(" ");
		Pattern obj = Pattern.compile("(?<!\\d)" + p[0] + "\\s+" + p[1] + "\\s+obj\\s*<<");
		byte[] buf = new byte[WINDOW + 2 * OVERLAP];
		String found = null;
		for (long pos = 0; pos < len; pos += WINDOW) {
			long from = Math.max(0, pos - OVERLAP);
			int n = (int) Math.min(buf.length, len - from), lo = (int) (pos - from), hi = lo + WINDOW;
			raf.seek(from);
			raf.readFully(buf, 0, n);
			String s = latin1(buf, n);
			Matcher m = obj.matcher(s);
			while (m.find()) {
				if (m.start() < lo || m.start() >= hi) continue;
				int start = m.end() - 2, end = dictEnd(s, m.end());
				if (end > 0) found = s.substring(start, end);
			}
		}
		return found;
	}

	private static float[] mediaBox(String dict) {
		Matcher m = MEDIA_BOX.matcher(dict);
		if (!m.find()) return null;
		try {
			float x1 = Float.parseFloat(m.group(1)), y1 = Float.parseFloat(m.group(2));
			float x2 = Float.parseFloat(m.group(3)), y2 = Float.parseFloat(m.group(4));
			float w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
			return w > 0 && h > 0 ? new float[] { w, h } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Start of the "<<" that encloses position i (looked for up to 16 KB back), or -1. */
	private static int dictStart(String s, int i) {
		int depth = 0;
		for (int k = i - 1; k > 0 && k > i - OVERLAP; k--) {
			char c = s.charAt(k);
			if (c == '>' && s.charAt(k - 1) == '>') {
				depth++;
				k--;
			} else if (c == '<' && s.charAt(k - 1) == '<') {
				if (depth == 0) return k - 1;
				depth--;
				k--;
			}
		}
		return -1;
	}

	/** End (after ">>") of the dictionary whose body starts at i, or -1. */
	private static int dictEnd(String s, int i) {
		int depth = 0;
		for (int k = i; k < s.length() - 1; k++) {
			char c = s.charAt(k);
			if (c == '(') k = literalEnd(s, k) - 1;
			else if (c == '<' && s.charAt(k + 1) == '<') {
				depth++;
				k++;
			} else if (c == '>' && s.charAt(k + 1) == '>') {
				if (depth == 0) return k + 2;
				depth--;
				k++;
			}
		}
		return -1;
	}

	/** Position after the key (a name not followed by more name characters) at the dictionary's top level, or -1. */
	private static int keyIndex(String dict, String key) {
		int depth = 0;
		for (int k = 2; k < dict.length() - 1; k++) {
			char c = dict.charAt(k);
			if (c == '(') k = literalEnd(dict, k) - 1;
			else if (c == '<' && dict.charAt(k + 1) == '<') {
				depth++;
				k++;
			} else if (c == '>' && dict.charAt(k + 1) == '>') {
				depth--;
				k++;
			} else if (depth == 0 && dict.startsWith(key, k)) {
				int e = k + key.length();
				if (e < dict.length() && "\t\n\r\f ()<>[]/%{}".indexOf(dict.charAt(e)) >= 0) return e;
			}
		}
		return -1;
	}

	/** Position after the literal string starting with '(' at i (balanced parentheses, backslash escapes). */
	private static int literalEnd(String s, int i) {
		int depth = 0;
		for (int k = i; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '\\') k++;
			else if (c == '(') depth++;
			else if (c == ')' && --depth == 0) return k + 1;
		}
		return s.length();
	}

	private static byte[] literalString(String s, int i) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int end = literalEnd(s, i) - 1;
		for (int k = i + 1; k < end; k++) {
			char c = s.charAt(k);
			if (c != '\\') {
				out.write(c);
				continue;
			}
			c = s.charAt(++k);
			switch (c) {
			case 'n': out.write('\n'); break;
			case 'r': out.write('\r'); break;
			case 't': out.write('\t'); break;
			case 'b': out.write('\b'); break;
			case 'f': out.write('\f'); break;
			case '\r': if (k + 1 < end && s.charAt(k + 1) == '\n') k++; break;
			case '\n': break;
			default:
				if (c >= '0' && c <= '7') {
					int v = 0, n = 0;
					while (n < 3 && k < end && s.charAt(k) >= '0' && s.charAt(k) <= '7') {
						v = v * 8 + (s.charAt(k++) - '0');
						n++;
					}
					k--;
					out.write(v);
				} else out.write(c);
			}
		}
		return out.toByteArray();
	}

	private static byte[] hexString(String s, int i) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int end = s.indexOf('>', i);
		StringBuilder hex = new StringBuilder();
		for (int k = i + 1; k < (end < 0 ? s.length() : end); k++)
			if (Character.digit(s.charAt(k), 16) >= 0) hex.append(s.charAt(k));
		if (hex.length() % 2 == 1) hex.append('0');
		for (int k = 0; k < hex.length(); k += 2)
			out.write(Integer.parseInt(hex.substring(k, k + 2), 16));
		return out.toByteArray();
	}

	/** Text strings are UTF-16BE with a byte-order mark, or else one byte a character. */
	private static String decodeText(byte[] b) {
		try {
			if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) return new String(b, 2, b.length - 2, "UTF-16BE");
			if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) return new String(b, 3, b.length - 3, "UTF-8");
			return new String(b, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static String latin1(byte[] b, int n) {
		try {
			return new String(b, 0, n, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
