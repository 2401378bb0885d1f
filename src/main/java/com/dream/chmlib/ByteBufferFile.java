/*
 * Serves a file opened read-only through RandomAccessFile as a ByteBuffer, using the file's own
 * pointer as the read position so no data is held in memory. Each IOException from length,
 * getFilePointer, seek and read is rethrown wrapped in ChmParseException. The exception is close,
 * which only prints it.
 */
package com.dream.chmlib;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ByteBufferFile extends ByteBuffer {
    private RandomAccessFile file;

    public ByteBufferFile(String fileName) throws IOException {
        this(new RandomAccessFile(fileName, "r"));
    }

    public ByteBufferFile(RandomAccessFile _file) {
        file = _file;
        resetSize();
    }

    @Override
    public long getFullSize() {
        try {
            return file.length();
        } catch (IOException e) {
            throw new ChmParseException(e);
        }
    }

    public long getAbsoluteOffset() {
        try {
            return file.getFilePointer();
        } catch (IOException e) {
            throw new ChmParseException(e);
        }
    }

    public void seekAbsolute(long pos) {
        try {
            file.seek(pos);
        } catch (IOException e) {
            throw new ChmParseException(e);
        }
    }

    public byte readByte() {
        try {
            // RandomAccessFile.read returns -1 at end of file, and this cast turns that into the
            // byte -1.
            return (byte) file.read();
        } catch (IOException e) {
            throw new ChmParseException(e);
        }
    }

    @Override
    public int readBytes(byte[] out, int offset, int length) {
        try {
            // May return fewer bytes than asked, or -1 at end of file, as RandomAccessFile.read
            // does.
            return file.read(out, offset, length);
        } catch (IOException e) {
            throw new ChmParseException(e);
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
