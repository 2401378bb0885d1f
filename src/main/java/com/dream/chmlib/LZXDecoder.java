/*
 * Decodes LZX frames into a ring-buffer window that persists across calls, so matches can reach
 * back into earlier frames until reset() clears the state. decompress() wraps the input in a bit
 * reader, decode() fills the window run by run and reads a new block header with fresh Huffman
 * tables whenever a block is used up, and the finished frame is copied out and passed through the
 * E8 call translation. The repeat offsets R0, R1 and R2, the code lengths and the E8 position all
 * carry over between frames.
 */
package com.dream.chmlib;

import java.util.Arrays;

/**
 * LZX decompressor for the "MSCompressed" content section of a CHM file. decompress() decodes one
 * frame (a reset-table block, 32 KB) at a time, in order; reset() starts over, as the stream does
 * at each reset point. Codes are read with BitBuffer and HuffmanTreeNode.
 */
public class LZXDecoder {
	private static final int MIN_MATCH = 2;
	private static final int NUM_CHARS = 256;
	private static final int NUM_PRIMARY_LENGTHS = 7;
	private static final int NUM_SECONDARY_LENGTHS = 249;
	private static final int PRETREE_NUM_ELEMENTS = 20;
	private static final int ALIGNED_NUM_ELEMENTS = 8;
	private static final int BLOCKTYPE_VERBATIM = 1;
	private static final int BLOCKTYPE_ALIGNED = 2;
	private static final int BLOCKTYPE_UNCOMPRESSED = 3;

	/**
	 * Per position slot, EXTRA_BITS is the count of raw bits that follow it and POSITION_BASE is
	 * the running sum of 2^extra, e.g. slots 4 to 8 start at 4, 6, 8, 12 and 16.
	 */
	private static final int[] EXTRA_BITS = new int[52];
	private static final int[] POSITION_BASE = new int[52];
	static {
		// 0,0,0,0,1,1,2,2,3,3 ... 16,16,17,17,17 ...
		for (int i = 0, j = 0; i < 51; i += 2) {
			EXTRA_BITS[i] = j;
			EXTRA_BITS[i + 1] = j;
			if (i != 0 && j < 17) j++;
		}
		for (int i = 0, j = 0; i < 51; i++) {
			POSITION_BASE[i] = j;
			j += 1 << EXTRA_BITS[i];
		}
	}

	private final byte[] window;
	private final int windowSize;
	private final int[] mainLengths;
	private final int[] lengthLengths = new int[NUM_SECONDARY_LENGTHS];
	private final int[] alignedLengths = new int[ALIGNED_NUM_ELEMENTS];
	private HuffmanTreeNode mainTree, lengthTree, alignedTree;
	private int windowPosn, R0, R1, R2;
	private int blockType, blockLength, blockRemaining;
	private boolean headerRead, intelStarted;
	private int intelFileSize, intelCurPos, framesRead;

	/** windowSize: the LZX window in bytes, a power of two from 2^15 to 2^21. */
	public LZXDecoder(int windowSize) {
		int bits = Integer.numberOfTrailingZeros(windowSize);
		if (windowSize != 1 << bits || bits < 15 || bits > 21) throw new ChmParseException("Invalid LZX window size: " + windowSize);
		this.windowSize = windowSize;
		window = new byte[windowSize];
		// Two position slots per window bit below 20 bits, e.g. 32 for a 64 KB window, giving 256
		// literals plus 8 length headers per slot, 512 main symbols.
		int positionSlots = bits == 21 ? 50 : bits == 20 ? 42 : bits << 1;
		mainLengths = new int[NUM_CHARS + positionSlots * 8];
		reset();
	}

	public void reset() {
		R0 = R1 = R2 = 1;
		headerRead = false;
		blockType = 0;
		blockRemaining = 0;
		intelStarted = false;
		intelCurPos = 0;
		framesRead = 0;
		windowPosn = 0;
		Arrays.fill(mainLengths, 0);
		Arrays.fill(lengthLengths, 0);
	}

	/** Decodes the frame held in in[0..inLength) into out[0..outLength). */
	public void decompress(byte[] in, int inLength, byte[] out, int outLength) {
		ByteBufferArray src = new ByteBufferArray(in, 0, inLength);
		BitBuffer bits = new BitBuffer(src);
		try {
			decode(src, bits, outLength);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ChmParseException("Corrupt LZX data");
		} catch (NullPointerException e) {
			// a code that the block's Huffman tables do not have
			throw new ChmParseException("Corrupt LZX data");
		}
		// The frame's bytes are the outLength just before windowPosn; a windowPosn of 0 is read as
		// the window's end.
		System.arraycopy(window, (windowPosn == 0 ? windowSize : windowPosn) - outLength, out, 0, outLength);
		// Translation runs only when the stream header gave a nonzero size, and only on the first
		// 32768 frames since reset.
		if (framesRead++ < 32768 && intelFileSize != 0) undoE8(out, outLength);
	}

	private void decode(ByteBufferArray src, BitBuffer bits, int togo) {
		if (!headerRead) {
			// Stream header, read once per reset: a flag bit, then, if it is set, a 32-bit
			// translation size read as two 16-bit halves.
			intelFileSize = bits.read(1) == 1 ? bits.read(16) << 16 | bits.read(16) : 0;
			headerRead = true;
		}
		while (togo > 0) {
			if (blockRemaining == 0) readBlockHeader(src, bits);

			int thisRun = Math.min(blockRemaining, togo);
			togo -= thisRun;
			blockRemaining -= thisRun;
			// A position that reached windowSize wraps to 0 here, and runs that would cross the
			// end are rejected, so writes inside a run never need to wrap.
			windowPosn &= windowSize - 1;
			if (windowPosn + thisRun > windowSize) throw new ChmParseException("LZX run crosses the window end");

			if (blockType == BLOCKTYPE_UNCOMPRESSED) {
				if (src.readBytes(window, windowPosn, thisRun) != thisRun) throw new ChmParseException("Short LZX uncompressed block");
				windowPosn += thisRun;
				continue;
			}
			while (thisRun > 0) {
				int mainElement = bits.decode(mainTree);
				if (mainElement < NUM_CHARS) {
					window[windowPosn++] = (byte) mainElement;
					thisRun--;
					continue;
				}
				mainElement -= NUM_CHARS;
				// A match symbol has a length header in its low 3 bits and a position slot above
				// them; header 7 adds a length from the length tree. E.g. 256 + 5*8 + 2 gives
				// length 4 from slot 5.
				int matchLength = mainElement & NUM_PRIMARY_LENGTHS;
				if (matchLength == NUM_PRIMARY_LENGTHS) matchLength += bits.decode(lengthTree);
				matchLength += MIN_MATCH;

				int matchOffset = mainElement >>> 3;
				// Slots 0 to 2 reuse a recent offset, slot 1 swapping R0 with R1 and slot 2
				// swapping R0 with R2; higher slots give base minus 2 plus extra bits, e.g. slot 4
				// yields 2 or 3, and shift the registers down.
				if (matchOffset > 2) {
					int extra = EXTRA_BITS[matchOffset];
					if (blockType == BLOCKTYPE_ALIGNED && extra >= 3) {
						// the low 3 bits come from the aligned-offset tree
						matchOffset = POSITION_BASE[matchOffset] - 2 + (bits.read(extra - 3) << 3);
						matchOffset += bits.decode(alignedTree);
					} else {
						matchOffset = POSITION_BASE[matchOffset] - 2 + bits.read(extra);
					}
					R2 = R1;
					R1 = R0;
					R0 = matchOffset;
				} else if (matchOffset == 0) {
					matchOffset = R0;
				} else if (matchOffset == 1) {
					matchOffset = R1;
					R1 = R0;
					R0 = matchOffset;
				} else {
					matchOffset = R2;
					R2 = R0;
					R0 = matchOffset;
				}

				thisRun -= matchLength;
				if (thisRun < 0) throw new ChmParseException("LZX match overruns the frame");
				int from = windowPosn - matchOffset;
				if (from < 0) from += windowSize;
				// Copying byte by byte lets a match longer than its offset repeat bytes it has
				// just written; only the source wraps.
				for (int k = 0; k < matchLength; k++) {
					window[windowPosn++] = window[from++];
					if (from == windowSize) from = 0;
				}
			}
		}
	}

	private void readBlockHeader(ByteBufferArray src, BitBuffer bits) {
		if (blockType == BLOCKTYPE_UNCOMPRESSED) {
			// an uncompressed block of odd length is followed by a pad byte
			if ((blockLength & 1) != 0) src.skip(1);
			bits.align16Bits();
		}
		// Each block begins with a 3-bit type and a 24-bit output length, read as 16 then 8 bits.
		blockType = bits.read(3);
		int hi = bits.read(16), lo = bits.read(8);
		blockRemaining = blockLength = hi << 8 | lo;

		switch (blockType) {
		case BLOCKTYPE_ALIGNED:
			for (int i = 0; i < ALIGNED_NUM_ELEMENTS; i++)
				alignedLengths[i] = bits.read(3);
			alignedTree = HuffmanTreeNode.build(alignedLengths);
			// the rest of the header is that of a verbatim block
		case BLOCKTYPE_VERBATIM:
			// Literal and match lengths are read in two passes, each with its own pre-tree; the
			// old lengths are the base for the deltas until reset() zeroes them.
			readLengths(bits, mainLengths, 0, NUM_CHARS);
			readLengths(bits, mainLengths, NUM_CHARS, mainLengths.length);
			mainTree = HuffmanTreeNode.build(mainLengths);
			if (mainLengths[0xE8] != 0) intelStarted = true;
			readLengths(bits, lengthLengths, 0, NUM_SECONDARY_LENGTHS);
			lengthTree = HuffmanTreeNode.build(lengthLengths);
			break;
		case BLOCKTYPE_UNCOMPRESSED:
			intelStarted = true;
			// 1 to 16 bits of padding up to the next 16-bit word: a whole word when already there
			if ((bits.offset() + 1) % 16 == 0) src.skip(2);
			bits.align16Bits();
			R0 = src.readDWORD();
			R1 = src.readDWORD();
			R2 = src.readDWORD();
			break;
		default:
			throw new ChmParseException("Invalid LZX block type: " + blockType);
		}
	}

	/** Reads code lengths [first, last) as deltas from their previous values, coded with a pre-tree. */
	private static void readLengths(BitBuffer bits, int[] lens, int first, int last) {
		int[] preLengths = new int[PRETREE_NUM_ELEMENTS];
		for (int i = 0; i < PRETREE_NUM_ELEMENTS; i++)
			preLengths[i] = bits.read(4);
		HuffmanTreeNode preTree = HuffmanTreeNode.build(preLengths);

		// Pre-tree symbol 17 writes 4 to 19 zeros, 18 writes 20 to 51 zeros, 19 writes 4 or 5
		// copies of one delta-coded length, and 0 to 16 are deltas modulo 17, e.g. old length 3
		// with symbol 5 gives 15.
		for (int x = first; x < last;) {
			int z = bits.decode(preTree);
			if (z == 17) {
				for (int y = bits.read(4) + 4; y > 0; y--)
					lens[x++] = 0;
			} else if (z == 18) {
				for (int y = bits.read(5) + 20; y > 0; y--)
					lens[x++] = 0;
			} else if (z == 19) {
				int y = bits.read(1) + 4;
				z = bits.decode(preTree);
				z = lens[x] - z;
				if (z < 0) z += 17;
				for (; y > 0; y--)
					lens[x++] = z;
			} else {
				z = lens[x] - z;
				if (z < 0) z += 17;
				lens[x++] = z;
			}
		}
	}

	/** Turns the absolute CALL (0xE8) targets the compressor wrote back into relative ones. */
	private void undoE8(byte[] data, int length) {
		if (length <= 6 || !intelStarted) {
			intelCurPos += length;
			return;
		}
		// curPos counts bytes over all frames since reset, so calls are translated relative to the
		// whole output, not the frame.
		int curPos = intelCurPos;
		intelCurPos += length;
		int i = 0, end = length - 10;
		while (i < end) {
			if ((data[i++] & 0xff) != 0xE8) {
				curPos++;
				continue;
			}
			int absOff = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
			// Only targets in [-curPos, intelFileSize) change: a non-negative one becomes absOff -
			// curPos, e.g. 300 at position 100 gives 200, and a negative one gains intelFileSize.
			if (absOff >= -curPos && absOff < intelFileSize) {
				int relOff = absOff >= 0 ? absOff - curPos : absOff + intelFileSize;
				data[i] = (byte) relOff;
				data[i + 1] = (byte) (relOff >>> 8);
				data[i + 2] = (byte) (relOff >>> 16);
				data[i + 3] = (byte) (relOff >>> 24);
			}
			// The 4 operand bytes are skipped and the position advances by 5 for the E8 byte and
			// its operand.
			i += 4;
			curPos += 5;
		}
	}
}
