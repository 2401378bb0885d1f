/*
 * Serves a read-only file as a ByteBuffer through one 8192-byte window aligned to multiples of
 * that size. absoluteOffset is the position, cacheStartOffset is the window's file offset, and
 * cacheOffset is the index inside the window. cacheAvailable says whether the window holds that
 * block. Seeking, or crossing a window edge, only marks the window stale, and the next readByte or
 * readBytes reloads it, so a seek inside the loaded window costs no file access.
 */
package com.dream.chmlib;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ByteBufferFileCache extends ByteBuffer {
    private static final int CACHE_SIZE = 8192;

    /**
     * Taken once in the constructor, so getFullSize does not see later growth of the file.
     */
    private long fullSize;
    private byte[] cache = new byte[CACHE_SIZE];
    private int cacheOffset = 0;
    private long absoluteOffset;
    private long cacheStartOffset;
    private boolean cacheAvailable;
    private RandomAccessFile file;

    public ByteBufferFileCache(RandomAccessFile _file) {
        file = _file;
        try {
            fullSize = file.length();
        } catch (IOException e) {
            throw new ChmParseException(e);
        }
        resetSize();
    }

    public ByteBufferFileCache(String fileName) throws IOException {
        this(new RandomAccessFile(fileName, "r"));
    }

    @Override
    public long getFullSize() {
        return fullSize;
    }

    public long getAbsoluteOffset() {
        return absoluteOffset;
    }

    @Override
    public void seekAbsolute(long pos) {
        absoluteOffset = pos;
        // Example: pos 20000 gives cacheOffset 3616 and window start 16384; if 16384 is already
        // the window start, the loaded data is kept.
        cacheOffset = (int) (absoluteOffset % CACHE_SIZE);

        int newCacheStartOffset = (int) (absoluteOffset / CACHE_SIZE) * CACHE_SIZE;
        if (newCacheStartOffset != cacheStartOffset) {
            cacheStartOffset = newCacheStartOffset;
            cacheAvailable = false;
        }
    }

    private void loadCache() {
        try {
            if (cacheStartOffset > file.length()) {
                throw new IOException("EOF: file.length()=" + file.length() + "; " + "cacheStartOffset= " +
                        cacheStartOffset);
            }
            file.seek(cacheStartOffset);
            // A single read of up to 8192 bytes; near the end of the file, the tail of the window
            // keeps whatever bytes it held before.
            file.read(cache);
            cacheAvailable = true;
        } catch (IOException e) {
            throw new ChmParseException(e);
        }
    }

    public byte readByte() {
        if (!cacheAvailable) {
            loadCache();
        }

        byte b = cache[cacheOffset++];
        absoluteOffset++;

        // Stepping past the window's last byte moves the window forward one block, which is loaded
        // on the next read.
        if (cacheOffset == CACHE_SIZE) {
            cacheOffset = 0;
            cacheStartOffset += CACHE_SIZE;
            cacheAvailable = false; // 需要加载下一段cache
        }
        return b;
    }

    @Override
    public int readBytes(byte[] out, int offset, int length) {
        if (length > getRemainSize()) {
            length = (int) getRemainSize();
        }

        if (length == 0) {
            return 0;
        } else {
            int outOffset = 0;
            while (outOffset < length) {
                if (!cacheAvailable) {
                    loadCache();
                }

                // Each pass copies the smaller of what is left and what remains in the window. For
                // example, a 10000-byte read starting at cacheOffset 8000 copies 192 bytes, then
                // 8192, then 1616.
                int copyLength = length - outOffset;
                if (copyLength > CACHE_SIZE - cacheOffset) {
                    copyLength = CACHE_SIZE - cacheOffset;
                }

                System.arraycopy(cache, cacheOffset, out, offset + outOffset, copyLength);
                outOffset += copyLength;
                absoluteOffset += copyLength;
                cacheOffset += copyLength;

                if (cacheOffset == CACHE_SIZE) {
                    cacheAvailable = false;
                    cacheStartOffset += CACHE_SIZE;
                    cacheOffset = 0;
                }
            }
            return length;
        }
    }

    @Override
    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
