/*
 * Decodes HUFF/CDIC text: the constructor reads the code tables from the first record and the
 * phrases from every later record, and unpack() turns a stream of Huffman codes into the
 * concatenation of the phrases they index. A phrase still packed is unpacked recursively on first
 * use and stored back as plain bytes, so later calls reuse it.
 */
package com.zenroto.app.mobi;

import java.util.Arrays;

/**
 * The HUFF/CDIC text compression of Mobipocket books (compression 17480): a Huffman code (the HUFF
 * record) over a dictionary of phrases (the CDIC records); a phrase may itself be compressed, and
 * is unpacked on first use.
 */
class HuffCdic {
	private final int[] dict1CodeLen = new int[256];
	private final boolean[] dict1Term = new boolean[256];
	private final long[] dict1MaxCode = new long[256];
	private final long[] minCode = new long[33], maxCode = new long[33];
	private byte[][] phrases = new byte[0][];
	private boolean[] unpacked = new boolean[0];

	HuffCdic(byte[][] records) {
		byte[] huff = records[0];
		if (!tag(huff, "HUFF")) throw new IllegalArgumentException("No HUFF record");
		int off1 = (int) MobiFile.u32(huff, 8), off2 = (int) MobiFile.u32(huff, 12);
		for (int i = 0; i < 256; i++) {
			long v = MobiFile.u32(huff, off1 + i * 4);
			int codeLen = (int) (v & 0x1f);
			dict1CodeLen[i] = codeLen;
			dict1Term[i] = (v & 0x80) != 0;
			// Indexed by a code's top 8 bits: low 5 bits give the length, bit 0x80 marks it final,
			// and the bits from 8 up, plus 1, give the largest code left-aligned in 32 bits, e.g.
			// length 3 and value 5 give (6 << 29) - 1.
			dict1MaxCode[i] = (((v >>> 8) + 1) << (32 - codeLen)) - 1;
		}
		for (int codeLen = 1; codeLen <= 32; codeLen++) {
			// Per-length minimum and maximum codes, left-aligned the same way, for codes whose top
			// byte does not fix the length.
			minCode[codeLen] = MobiFile.u32(huff, off2 + (codeLen - 1) * 8) << (32 - codeLen);
			maxCode[codeLen] = ((MobiFile.u32(huff, off2 + (codeLen - 1) * 8 + 4) + 1) << (32 - codeLen)) - 1;
		}
		for (int r = 1; r < records.length; r++)
			loadCdic(records[r]);
	}

	private static boolean tag(byte[] b, String s) {
		for (int i = 0; i < 4; i++)
			if (b[i] != s.charAt(i)) return false;
		return true;
	}

	private void loadCdic(byte[] cdic) {
		if (!tag(cdic, "CDIC")) throw new IllegalArgumentException("No CDIC record");
		long total = MobiFile.u32(cdic, 8);
		int bits = (int) MobiFile.u32(cdic, 12);
		// Each record holds up to 2^bits phrases, fewer in the last so the count stays within the
		// total at offset 8.
		int n = (int) Math.min(1L << bits, total - phrases.length);
		int base = phrases.length;
		phrases = Arrays.copyOf(phrases, base + n);
		unpacked = Arrays.copyOf(unpacked, base + n);
		for (int i = 0; i < n; i++) {
			int off = MobiFile.u16(cdic, 16 + i * 2);
			int blen = MobiFile.u16(cdic, 16 + off);
			phrases[base + i] = Arrays.copyOfRange(cdic, 18 + off, 18 + off + (blen & 0x7fff));
			// A phrase header has the length in its low 15 bits and a top bit for plain bytes,
			// e.g. 0x8005 is 5 plain bytes.
			unpacked[base + i] = (blen & 0x8000) != 0;
		}
	}

	byte[] unpack(byte[] data, int length) {
		Out out = new Out();
		unpack(data, length, out, 0);
		return Arrays.copyOf(out.buf, out.len);
	}

	private static class Out {
		byte[] buf = new byte[8192];
		int len;

		void write(byte[] b) {
			if (len + b.length > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + b.length));
			System.arraycopy(b, 0, buf, len, b.length);
			len += b.length;
		}
	}

	private void unpack(byte[] data, int length, Out out, int depth) {
		if (depth > 32) throw new IllegalStateException("HUFF/CDIC phrases nest too deep");
		long bitsLeft = (long) length * 8;
		// The 8 padding bytes keep the 64-bit reads inside the array; n counts the bits of x below
		// the current 32-bit code window.
		byte[] d = Arrays.copyOf(data, length + 8);
		int pos = 0;
		long x = u64(d, 0);
		int n = 32;
		while (true) {
			if (n <= 0) {
				pos += 4;
				x = u64(d, pos);
				n += 32;
			}
			long code = (x >>> n) & 0xffffffffL;
			int top = (int) (code >>> 24);
			int codeLen = dict1CodeLen[top];
			long max = dict1MaxCode[top];
			if (!dict1Term[top]) {
				while (codeLen < 32 && code < minCode[codeLen])
					codeLen++;
				max = maxCode[codeLen];
			}
			if (codeLen == 0) throw new IllegalStateException("Bad HUFF code");
			n -= codeLen;
			bitsLeft -= codeLen;
			// Decoding stops once a code would run past the data's last bit, so trailing padding
			// is never taken as a code.
			if (bitsLeft < 0) break;
			int r = (int) ((max - code) >>> (32 - codeLen));
			if (!unpacked[r]) {
				Out sub = new Out();
				unpack(phrases[r], phrases[r].length, sub, depth + 1);
				phrases[r] = Arrays.copyOf(sub.buf, sub.len);
				unpacked[r] = true;
			}
			out.write(phrases[r]);
		}
	}

	private static long u64(byte[] b, int p) {
		return MobiFile.u32(b, p) << 32 | MobiFile.u32(b, p + 4);
	}
}
