/*
 * Serves a byte array as a ByteBuffer, keeping the read position as an index into the whole array
 * rather than relative to startOffset.
 */
package com.dream.chmlib;

public class ByteBufferArray extends ByteBuffer {
    private int absoluteOffset;
    public byte[] bytes;

    public ByteBufferArray(byte[] _bytes) {
        this(_bytes, 0, _bytes.length);
    }

    /**
     * startOffset and size go to seekAbsolute and resetSize of the base class, which set the start
     * position and the readable size.
     */
    public ByteBufferArray(byte[] _bytes, int startOffset, int size) {
        bytes = _bytes;
        seekAbsolute(startOffset);
        resetSize(size);
    }

    public long getAbsoluteOffset() {
        return absoluteOffset;
    }

    public byte readByte() {
        return bytes[absoluteOffset++];
    }

    @Override
    public int readBytes(byte[] out, int offset, int length) {
        // Copies at most getRemainSize() bytes, so a request past the end is cut short and an
        // exhausted buffer returns 0.
        if (length > getRemainSize()) {
            length = (int) getRemainSize();
        }

        if (length == 0) {
            return 0;
        } else {
            System.arraycopy(bytes, absoluteOffset, out, offset, length);
            absoluteOffset += length;
            return length;
        }
    }

    @Override
    public long getFullSize() {
        return bytes.length;
    }

    /**
     * Positions are array indexes, so the long is narrowed to int.
     */
    public void seekAbsolute(long pos) {
        absoluteOffset = (int) pos;
    }
}
