/*
 * Reads a ByteBuffer as a stream of bits, taking two bytes at a time as a little-endian 16-bit
 * word and giving out its bits from the top bit down. The mask marks the bit last returned, and
 * once it reaches 1 the next read loads a new word. As a result, read, read(int), decode and
 * align16Bits all share one bit position.
 */
package com.dream.chmlib;

public class BitBuffer {
	private int currentWord;

	public ByteBuffer bytes; // 外部可访问
	private int mask = 1;

	public BitBuffer(ByteBuffer _bytes) {
		bytes = _bytes;
	}

	public boolean read() {
		if (mask == 1) {
			mask = 0x8000;

			// Low byte first: the bytes 0x34 then 0x12 give the word 0x1234, whose bits are then
			// returned from 0x8000 downward.
			currentWord = (bytes.readByte() & 0xff) + ((bytes.readByte() << 8) & 0xff00);
		} else {
			mask >>= 1;
		}

		return (currentWord & mask) != 0;
	}

	public byte readByte() {
		return bytes.readByte();
	}

	public int read(int bits) {
		int r = 0;
		for (int i = 0; i < bits; i++) {
			r <<= 1;

			if (mask == 1) {
				mask = 0x8000;

				currentWord = (bytes.readByte() & 0xff) + ((bytes.readByte() << 8) & 0xff00);
			} else {
				mask >>= 1;
			}

			if ((currentWord & mask) != 0) {
				r |= 1;
			}
		}

		return r;
	}

	public void align16Bits() {
		mask = 1;
	}

	public int decode(final HuffmanTreeNode initNode) {
		HuffmanTreeNode node = initNode;
		while (node.left != null) {
			if (mask == 1) {
				mask = 0x8000;

				currentWord = (bytes.readByte() & 0xff) + ((bytes.readByte() << 8) & 0xff00);
			} else {
				mask >>= 1;
			}

			if ((currentWord & mask) != 0) {
				node = node.right;
			} else {
				node = node.left;
			}
		}
		return node.value;
	}

	public long offset() {
		int bitOffset = 0;

		for (int m = 0x8000; m != mask; m >>= 1) {
			bitOffset++;
		}

		return (bytes.getOffset() - 2) * 8 + bitOffset;
	}
}
