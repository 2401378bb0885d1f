/*
 * Streams the book's raw text bytes in 8192-byte chunks from a MobiDecoder; the bytes still need
 * the decoder's charset. The constructor and resetBuffer call prepareTextRead, and fillBuffer then
 * refills with readText whenever the buffer is used up. A non-positive count, including the -1
 * that MobiDecoder returns on an IOException, drops the buffer, so every later read returns -1.
 */
package com.zenroto.app.mobi;

import java.io.IOException;
import java.io.InputStream;

public class MobiTextStream extends InputStream {

	private static final String TAG = MobiTextStream.class.getName();
	
	protected  byte[] buffer = new byte[8192];
	protected  MobiDecoder decoder  = null;
	
	protected int bufferSize = 0;
	protected int bufferIndex = 0;
	
	public MobiTextStream(MobiDecoder dec) throws IOException {
		decoder = dec;
		decoder.prepareTextRead();
	}
	
	public void resetBuffer() {
		bufferSize = 0;
		bufferIndex = 0;
		decoder.prepareTextRead();
	}

   @Override
   public int read() {
     return fillBuffer() ? (buffer[bufferIndex++] & 0xFF) : -1;
   }

   @Override
   public int read(byte[] dst, int offset, int byteCount) {
     int totalCount = 0;
     while (totalCount < byteCount && fillBuffer()) {
       int copyByteCount = Math.min(byteCount - totalCount, bufferSize - bufferIndex);
       if (copyByteCount > 0) {
         // a null destination only advances the stream (used by skip)
         if (dst != null) {
           System.arraycopy(buffer, bufferIndex, dst, offset + totalCount, copyByteCount);
         }
         totalCount += copyByteCount;
         bufferIndex += copyByteCount;
       }
     }
     // Returns -1 when nothing was copied, so a read after the end gives -1 rather than 0.
     return totalCount > 0 ? totalCount : -1;
   }
   
   @Override
   public void close() throws IOException {
     // Dropping the buffer ends the stream; the decoder and its handle stay open.
     if (buffer != null) buffer = null;
   }
   
   public void skip(int n) throws IOException {
	   if (n > 0) read(null, 0, n);
	   else throw new IOException("cannot skip " + n + " bytes");
   }
   
   protected boolean fillBuffer() {
     if (buffer == null) return false;
     if (bufferIndex != bufferSize) return true;
     bufferSize = decoder.readText(buffer);
     if (bufferSize > 0) {
       bufferIndex = 0;
       return true;
     }
     buffer = null;
     return false;
   }
}
