package com.zenroto.app.mobi;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reader of a Mobipocket (PalmDB "BOOK"/"MOBI") file behind MobiDecoder's handle calls: the record
 * list, the PalmDOC and MOBI headers, the EXTH metadata, the text records (uncompressed, PalmDOC
 * LZ77 or HUFF/CDIC, with their trailing entries cut off), the image records and the NCX index
 * that holds the table of contents. Books are kept by handle until close(handle); the file is
 * opened for each read, so a book nobody closes holds no open file.
 */
public class MobiFile {
	/**
	 * Handles of open books. Every access goes through the static synchronized methods.
	 */
	private static final HashMap<Integer, MobiFile> open = new HashMap<Integer, MobiFile>();
	private static int lastHandle;

	private final String path;
	private final long[] recordOffsets;
	private byte[] name;
	private int compression, textLength, textRecordCount, encoding, firstImageRecord = -1;
	private int extraFlags, ncxIndex = -1;
	private int coverOffset = -1, thumbOffset = -1;
	private final HashMap<Integer, ArrayList<byte[]>> exth = new HashMap<Integer, ArrayList<byte[]>>();
	private HuffCdic huff;

	// table of contents (from the NCX index)
	private byte[][] tocTitles;
	private int[] tocPositions, tocIndents;

	// text read state: records [readRecord, readEnd] of the text, readBuffer holding the current one
	private int readRecord, readEnd;
	private byte[] readBuffer;
	private int readPos;
	// image read state
	private byte[] imageData;
	private int imagePos;

	/** Opens the file; 0 when it cannot be read or is no (unencrypted) Mobipocket book. */
	public static synchronized int open(String path) {
		try {
			MobiFile m = new MobiFile(path);
			// Handles start at 1 and only grow, so 0 can report failure.
			open.put(++lastHandle, m);
			return lastHandle;
		} catch (Exception e) {
			return 0;
		}
	}

	public static synchronized MobiFile get(int handle) {
		MobiFile m = open.get(handle);
		if (m == null) throw new IllegalStateException("No open mobi file " + handle);
		return m;
	}

	/**
	 * Closing an unknown handle does nothing.
	 */
	public static synchronized void close(int handle) {
		open.remove(handle);
	}

	private MobiFile(String path) throws IOException {
		this.path = path;
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			// The PalmDB header is 78 bytes: the name at 0 (up to 32 bytes), type and creator at
			// 60, and the record count at 76.
			byte[] pdb = new byte[78];
			file.readFully(pdb);
			String type = new String(pdb, 60, 8, "ISO-8859-1");
			if (!type.equals("BOOKMOBI") && !type.equals("TEXtREAd")) throw new IOException("Not a mobi file: " + type);
			int n = u16(pdb, 76);
			byte[] list = new byte[n * 8];
			file.readFully(list);
			// The extra last slot holds the file length, so record i spans [offsets[i], offsets[i
			// + 1]).
			recordOffsets = new long[n + 1];
			for (int i = 0; i < n; i++)
				recordOffsets[i] = u32(list, i * 8);
			recordOffsets[n] = file.length();
			int end = 0;
			while (end < 32 && pdb[end] != 0) end++;
			name = new byte[end];
			System.arraycopy(pdb, 0, name, 0, end);
		} finally {
			file.close();
		}
		// Runs after the file is closed; record() opens the file for each read.
		readHeaders();
	}

	private void readHeaders() throws IOException {
		byte[] r0 = record(0);
		// The PalmDOC header in record 0 holds compression at 0, text length at 4, text record
		// count at 8 and encryption at 12.
		compression = u16(r0, 0);
		textLength = (int) u32(r0, 4);
		textRecordCount = u16(r0, 8);
		// 1252 stays the encoding when there is no MOBI header.
		encoding = 1252;
		if (u16(r0, 12) != 0) throw new IOException("The book is encrypted (DRM)");
		// 1 is no compression, 2 is PalmDOC and 17480 is HUFF/CDIC.
		if (compression != 1 && compression != 2 && compression != 17480) throw new IOException("Unknown compression " + compression);
		// The MOBI header starts at 16, and its length counts from there. EXTH therefore follows
		// at 16 + headerLength.
		if (r0.length >= 20 && r0[16] == 'M' && r0[17] == 'O' && r0[18] == 'B' && r0[19] == 'I') {
			int headerLength = (int) u32(r0, 20);
			encoding = (int) u32(r0, 28);
			long fullNameOffset = u32(r0, 84), fullNameLength = u32(r0, 88);
			// The full name is used only when it lies inside record 0.
			if (fullNameLength > 0 && fullNameOffset + fullNameLength <= r0.length) {
				name = new byte[(int) fullNameLength];
				System.arraycopy(r0, (int) fullNameOffset, name, 0, name.length);
			}
			firstImageRecord = (int) u32(r0, 108);
			// An image record index past the last record means the book has no images.
			if (firstImageRecord >= recordOffsets.length - 1) firstImageRecord = -1;
			if (compression == 17480) {
				// The HUFF record comes first and the CDIC records follow, as HuffCdic expects.
				int first = (int) u32(r0, 112), count = (int) u32(r0, 116);
				byte[][] records = new byte[count][];
				for (int i = 0; i < count; i++)
					records[i] = record(first + i);
				huff = new HuffCdic(records);
			}
			// Extra flags and the NCX index exist only in headers at least 0xE4 long.
			if (headerLength >= 0xE4 && r0.length >= 0xF8) {
				extraFlags = u16(r0, 0xF2);
				long ncx = u32(r0, 0xF4);
				// 0xFFFFFFFF means no index.
				if (ncx != 0xFFFFFFFFL && ncx < recordOffsets.length - 1) ncxIndex = (int) ncx;
			}
			if ((u32(r0, 128) & 0x40) != 0) readExth(r0, 16 + headerLength);
		}
		byte[][] cover = getExth(201), thumb = getExth(202);
		// These offsets count from the first image record, starting at 0.
		if (cover != null && cover[0].length >= 4) coverOffset = (int) u32(cover[0], 0);
		if (thumb != null && thumb[0].length >= 4) thumbOffset = (int) u32(thumb[0], 0);
		try {
			if (ncxIndex >= 0) readNcx();
		} catch (RuntimeException e) {
			// a damaged index only loses the table of contents
			tocTitles = null;
		}
		// Without an index, the table of contents is a single entry: the book name at position -1,
		// indent 0.
		if (tocTitles == null) {
			tocTitles = new byte[][] { name };
			tocPositions = new int[] { -1 };
			tocIndents = new int[] { 0 };
		}
	}

	private void readExth(byte[] r0, int p) {
		// EXTH layout: the tag, header length and count, then records of type, length (8-byte head
		// included) and data.
		if (p + 12 > r0.length || r0[p] != 'E' || r0[p + 1] != 'X' || r0[p + 2] != 'T' || r0[p + 3] != 'H') return;
		long count = u32(r0, p + 8);
		p += 12;
		for (long i = 0; i < count && p + 8 <= r0.length; i++) {
			int type = (int) u32(r0, p), len = (int) u32(r0, p + 4);
			// Stops at the first record shorter than its own head or running past record 0.
			if (len < 8 || p + len > r0.length) break;
			byte[] data = new byte[len - 8];
			System.arraycopy(r0, p + 8, data, 0, data.length);
			ArrayList<byte[]> list = exth.get(type);
			// Values of a repeated type are kept in file order.
			if (list == null) exth.put(type, list = new ArrayList<byte[]>());
			list.add(data);
			p += len;
		}
	}

	/** The values of an EXTH record type (100 author, 103 description, 105 subject ...), or null. */
	public byte[][] getExth(int type) {
		ArrayList<byte[]> list = exth.get(type);
		return list == null ? null : list.toArray(new byte[list.size()][]);
	}

	public byte[] getFirstExth(int type) {
		ArrayList<byte[]> list = exth.get(type);
		return list == null ? null : list.get(0);
	}

	public byte[] getName() {
		return name;
	}

	/** 1252 or 65001 (UTF-8). */
	public int getEncoding() {
		return encoding;
	}

	public long getTotalSize() {
		return textLength;
	}

	// ---- text

	/** Starts reading the whole text from its beginning. */
	public boolean prepareTextRead() {
		return setReadTextSection(-1);
	}

	/** Reads only text record sectionIndex (0-based) from now on, or the whole text for -1. */
	public boolean setReadTextSection(int sectionIndex) {
		// Out of range gives false and leaves the read state unchanged. Any negative index reads
		// the whole text.
		if (sectionIndex >= textRecordCount) return false;
		// Text records start at record 1, and readEnd is inclusive. For example, section 2 reads
		// record 3 only.
		readRecord = sectionIndex < 0 ? 1 : sectionIndex + 1;
		readEnd = sectionIndex < 0 ? textRecordCount : sectionIndex + 1;
		readBuffer = null;
		readPos = 0;
		return true;
	}

	/** Copies the next text bytes into dst; 0 at the end. */
	public int readText(byte[] dst) throws IOException {
		int done = 0;
		while (done < dst.length) {
			if (readBuffer == null || readPos == readBuffer.length) {
				// Stops at readEnd or at the last record in the file, whichever comes first.
				if (readRecord > readEnd || readRecord >= recordOffsets.length - 1) break;
				readBuffer = textRecord(readRecord++);
				readPos = 0;
				continue;
			}
			int n = Math.min(dst.length - done, readBuffer.length - readPos);
			System.arraycopy(readBuffer, readPos, dst, done, n);
			readPos += n;
			done += n;
		}
		return done;
	}

	private byte[] textRecord(int index) throws IOException {
		byte[] data = record(index);
		// Trailing entries are cut before decompression; they are not part of the compressed text.
		int size = data.length - trailingSize(data);
		if (size < 0) size = 0;
		switch (compression) {
		case 2:
			return palmDocUnpack(data, size);
		case 17480:
			return huff.unpack(data, size);
		default:
			return Arrays.copyOf(data, size);
		}
	}

	/** Bytes at the end of a text record that are no text: one entry for each set bit of the extra flags. */
	private int trailingSize(byte[] data) {
		int num = 0, size = data.length;
		// Bits 1 and up each mark an entry, cut from the end in bit order. Bit 0 is handled after
		// the loop.
		for (int flags = extraFlags >> 1; flags != 0; flags >>= 1) {
			if ((flags & 1) == 0) continue;
			// the entry's size is a number written backwards from its last byte
			int value = 0, shift = 0, p = size - num;
			while (p > 0) {
				int v = data[--p] & 0xff;
				value |= (v & 0x7f) << shift;
				shift += 7;
				// The size is read backwards, 7 bits per byte with the low group first, until a
				// byte with the high bit set. For example, an end of 0x81 0x02 gives 2 + (1 << 7)
				// = 130.
				if ((v & 0x80) != 0 || shift >= 28) break;
			}
			num += value;
		}
		// With bit 0 set, the low 2 bits of the byte before the other entries count extra bytes,
		// plus that byte itself.
		if ((extraFlags & 1) != 0 && size - num - 1 >= 0) num += (data[size - num - 1] & 3) + 1;
		return num;
	}

	/** PalmDOC LZ77: literals, runs of 1-8 literal bytes, space + char pairs and back references of 3-10 bytes. */
	static byte[] palmDocUnpack(byte[] in, int length) {
		// Grows by doubling. The 16-byte check covers one code's output, which is at most 10
		// bytes.
		byte[] buf = new byte[Math.max(64, length * 4)];
		int o = 0;
		for (int i = 0; i < length;) {
			if (o + 16 > buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
			int c = in[i++] & 0xff;
			// 1 to 8 copy that many bytes; 0 and 0x09 to 0x7F are literals; 0xC0 and up give a
			// space plus c ^ 0x80; 0x80 to 0xBF start a back reference.
			if (c >= 1 && c <= 8) {
				for (int k = 0; k < c && i < length; k++)
					buf[o++] = in[i++];
			} else if (c < 0x80) {
				buf[o++] = (byte) c;
			} else if (c >= 0xC0) {
				buf[o++] = ' ';
				buf[o++] = (byte) (c ^ 0x80);
			} else if (i < length) {
				int x = c << 8 | (in[i++] & 0xff);
				// 11-bit distance and 3-bit length + 3. For example, 0x80 0x52 copies 5 bytes from
				// 10 back.
				int distance = (x >> 3) & 0x7ff, n = (x & 7) + 3;
				// A reference with distance 0 or reaching before the output start is skipped.
				if (distance == 0 || distance > o) continue;
				// Copied byte by byte, so overlapping references repeat. For example, distance 1
				// with length 5 repeats the last byte five times.
				for (int k = 0; k < n; k++, o++)
					buf[o] = buf[o - distance];
			}
		}
		return Arrays.copyOf(buf, o);
	}

	// ---- images

	/** The images' numbers as the text names them (recindex, counted from 1 at the first image record). */
	public int[] getImageIndices() throws IOException {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Numbered from 1 at the first image record. Non-image records keep their numbers, and a
		// "BOUNDARY" record ends the list.
		if (firstImageRecord > 0) for (int i = firstImageRecord; i < recordOffsets.length - 1; i++) {
			byte[] head = recordHead(i, 8);
			if (startsWith(head, "BOUNDARY")) break;
			if (isImage(head)) list.add(i - firstImageRecord + 1);
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = list.get(i);
		return result;
	}

	public int getCoverImageIndex() {
		// Turns the 0-based EXTH offset into the 1-based recindex.
		return coverOffset < 0 ? -1 : coverOffset + 1;
	}

	public int getThumbImageIndex() {
		return thumbOffset < 0 ? -1 : thumbOffset + 1;
	}

	public boolean setReadImageIndex(int index) throws IOException {
		imageData = null;
		imagePos = 0;
		int r = firstImageRecord + index - 1;
		if (firstImageRecord <= 0 || index < 1 || r >= recordOffsets.length - 1) return false;
		byte[] data = record(r);
		if (!isImage(data)) return false;
		imageData = data;
		return true;
	}

	/** Copies the next bytes of the image chosen by setReadImageIndex into dst; 0 at its end. */
	public int readImageData(byte[] dst) {
		if (imageData == null) return 0;
		int n = Math.min(dst.length, imageData.length - imagePos);
		System.arraycopy(imageData, imagePos, dst, 0, n);
		imagePos += n;
		return n;
	}

	private static boolean isImage(byte[] b) {
		return b.length >= 4 && ((b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 // JPEG
				|| startsWith(b, "GIF8") || startsWith(b, "\u0089PNG") || startsWith(b, "BM"));
	}

	private static boolean startsWith(byte[] b, String s) {
		if (b.length < s.length()) return false;
		for (int i = 0; i < s.length(); i++)
			if ((b[i] & 0xff) != s.charAt(i)) return false;
		return true;
	}

	// ---- table of contents

	public byte[][] getTocTitles() {
		return tocTitles;
	}

	public int[] getTocPositions() {
		return tocPositions;
	}

	public int[] getTocIndents() {
		return tocIndents;
	}

	/**
	 * The NCX index: an INDX header record (with its TAGX table), data records whose IDXT lists
	 * the entries, then the CNCX records holding the labels. Each entry's tags give its text
	 * position (1), label (3) and depth (4).
	 */
	private void readNcx() throws IOException {
		byte[] head = record(ncxIndex);
		if (!startsWith(head, "INDX")) return;
		int headerLength = (int) u32(head, 4), dataRecords = (int) u32(head, 24), cncxRecords = (int) u32(head, 52);
		// The TAGX table follows the INDX header, at headerLength.
		if (!startsWith(Arrays.copyOfRange(head, headerLength, headerLength + 4), "TAGX")) return;
		int tagxLength = (int) u32(head, headerLength + 4), controlBytes = (int) u32(head, headerLength + 8);
		// After a 12-byte head come 4-byte entries: tag, values per entry, mask, and
		// end-of-control-byte flag.
		int tagCount = (tagxLength - 12) / 4;
		int[][] tagTable = new int[tagCount][];
		for (int i = 0; i < tagCount; i++) {
			int p = headerLength + 12 + i * 4;
			tagTable[i] = new int[] { head[p] & 0xff, head[p + 1] & 0xff, head[p + 2] & 0xff, head[p + 3] & 0xff };
		}
		byte[][] cncx = new byte[cncxRecords][];
		for (int i = 0; i < cncxRecords; i++)
			cncx[i] = record(ncxIndex + 1 + dataRecords + i);

		ArrayList<byte[]> titles = new ArrayList<byte[]>();
		ArrayList<int[]> posDepth = new ArrayList<int[]>();
		for (int r = 0; r < dataRecords; r++) {
			byte[] d = record(ncxIndex + 1 + r);
			if (!startsWith(d, "INDX")) continue;
			int idxt = (int) u32(d, 20), count = (int) u32(d, 24);
			for (int e = 0; e < count; e++) {
				int start = u16(d, idxt + 4 + e * 2);
				// The IDXT lists entry offsets. Each entry ends where the next starts, and the
				// last ends at the IDXT.
				int end = e + 1 < count ? u16(d, idxt + 4 + (e + 1) * 2) : idxt;
				// An entry is a length byte and its key, then the control bytes, then the tag
				// values.
				HashMap<Integer, ArrayList<Integer>> tags = readTags(d, start + 1 + (d[start] & 0xff), end, controlBytes, tagTable);
				int position = firstTag(tags, 1, -1), label = firstTag(tags, 3, -1), depth = firstTag(tags, 4, 0);
				byte[] title = label >= 0 ? cncxString(cncx, label) : null;
				// Without a CNCX label, the entry's key is the title.
				if (title == null) title = Arrays.copyOfRange(d, start + 1, start + 1 + (d[start] & 0xff));
				titles.add(title);
				posDepth.add(new int[] { position, depth });
			}
		}
		if (titles.isEmpty()) return;
		tocTitles = titles.toArray(new byte[titles.size()][]);
		tocPositions = new int[titles.size()];
		tocIndents = new int[titles.size()];
		for (int i = 0; i < tocPositions.length; i++) {
			tocPositions[i] = posDepth.get(i)[0];
			tocIndents[i] = posDepth.get(i)[1];
		}
	}

	private static int firstTag(HashMap<Integer, ArrayList<Integer>> tags, int tag, int absent) {
		ArrayList<Integer> v = tags.get(tag);
		return v == null || v.isEmpty() ? absent : v.get(0);
	}

	/** The tag values of the index entry whose control bytes start at p (entry ends at end). */
	private static HashMap<Integer, ArrayList<Integer>> readTags(byte[] d, int p, int end, int controlBytes, int[][] tagTable) {
		HashMap<Integer, ArrayList<Integer>> result = new HashMap<Integer, ArrayList<Integer>>();
		int control = 0;
		int[] pos = { p + controlBytes };
		ArrayList<int[]> present = new ArrayList<int[]>(); // tag, value count (-1: byte length follows), byte length, values per entry
		for (int[] t : tagTable) {
			int tag = t[0], perEntry = t[1], mask = t[2];
			// The end flag moves on to the next control byte.
			if (t[3] == 1) {
				control++;
				continue;
			}
			int value = d[p + control] & mask;
			if (value == 0) continue;
			// An all-ones multi-bit mask means a byte length follows. Otherwise the value is
			// shifted down to a count, so mask 0x0C with value 0x04 gives 1.
			if (value == mask && Integer.bitCount(mask) > 1) {
				// The byte length is read now, in tag table order, before any values.
				present.add(new int[] { tag, -1, varlen(d, pos), perEntry });
			} else {
				while ((mask & 1) == 0) {
					mask >>= 1;
					value >>= 1;
				}
				present.add(new int[] { tag, value, 0, perEntry });
			}
		}
		for (int[] t : present) {
			ArrayList<Integer> values = new ArrayList<Integer>();
			if (t[1] >= 0) {
				for (int i = 0; i < t[1] * t[3] && pos[0] < end; i++)
					values.add(varlen(d, pos));
			} else {
				int stop = pos[0] + t[2];
				while (pos[0] < stop && pos[0] < end)
					values.add(varlen(d, pos));
			}
			result.put(t[0], values);
		}
		return result;
	}

	/** A number of 7-bit groups, most significant first, whose last byte has the high bit set. */
	private static int varlen(byte[] d, int[] pos) {
		int value = 0;
		while (true) {
			int v = d[pos[0]++] & 0xff;
			// For example, 0x01 0x85 gives (1 << 7) | 5 = 133.
			value = value << 7 | (v & 0x7f);
			if ((v & 0x80) != 0) return value;
		}
	}

	/** The label at offset: CNCX record offset / 0x10000, a length coded like a tag value, then the bytes. */
	private static byte[] cncxString(byte[][] cncx, int offset) {
		// The high 16 bits pick the record and the low 16 bits the position. For example, 0x10020
		// is record 1, position 0x20.
		int r = offset >>> 16;
		if (r >= cncx.length) return null;
		int[] pos = { offset & 0xffff };
		byte[] d = cncx[r];
		if (pos[0] >= d.length) return null;
		int len = varlen(d, pos);
		return Arrays.copyOfRange(d, pos[0], Math.min(d.length, pos[0] + len));
	}

	// ---- records

	private byte[] record(int i) throws IOException {
		// The last offset slot is the file length, not a record.
		if (i < 0 || i >= recordOffsets.length - 1) throw new IOException("No record " + i);
		long start = recordOffsets[i], end = recordOffsets[i + 1];
		// An offset that goes backwards or past the file end marks the record as damaged.
		if (end < start || end > recordOffsets[recordOffsets.length - 1]) throw new IOException("Damaged record " + i);
		return read(start, (int) (end - start));
	}

	private byte[] recordHead(int i, int n) throws IOException {
		long start = recordOffsets[i];
		// Reads at most n bytes, fewer for short records; a negative span reads nothing.
		return read(start, (int) Math.min(n, Math.max(0, recordOffsets[i + 1] - start)));
	}

	private byte[] read(long start, int length) throws IOException {
		byte[] data = new byte[length];
		// Opened for each read, so no file stays open between calls.
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			file.seek(start);
			file.readFully(data);
		} finally {
			file.close();
		}
		return data;
	}

	static int u16(byte[] b, int p) {
		return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
	}

	static long u32(byte[] b, int p) {
		// Big-endian, returned unsigned in a long.
		return ((long) (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff)) & 0xffffffffL;
	}
}
