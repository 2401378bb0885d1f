/*
 * Streams one image's bytes out of a MobiDecoder in 4096-byte chunks so BitmapFactory can read
 * them. The constructor selects the image on the decoder, and fillBuffer then pulls the next chunk
 * with readImageData whenever the buffer is used up. A non-positive count drops the buffer, so
 * every later read reports end of stream.
 */
package com.zenroto.app.mobi;

import java.io.IOException;
import java.io.InputStream;

public class MobiImageStream extends InputStream {

	private static final String TAG = MobiImageStream.class.getName();
	
	protected  byte[] buffer = new byte[4096];
	protected  MobiDecoder decoder  = null;
	protected  int imageIndex = -1;
	
	protected int bufferSize = 0;
	protected int bufferIndex = 0;
	
	public MobiImageStream(MobiDecoder dec, int index) throws IOException {
		imageIndex = index;
		decoder = dec;
		decoder.setReadImageIndex(imageIndex);
	}
	
	public void resetBuffer() {
		bufferSize = 0;
		bufferIndex = 0;
		decoder.setReadImageIndex(imageIndex);
	}

   @Override
   public int read() {
     // Masking with 0xFF turns a signed byte into 0..255, so byte -1 returns 255 and -1 stays free
     // to mean end of stream.
     return fillBuffer() ? (buffer[bufferIndex++] & 0xFF) : -1;
   }

   @Override
   public int read(byte[] dst, int offset, int byteCount) {
     int totalCount = 0;
     // Keeps refilling until byteCount bytes are copied or data ends; a request for 10000 bytes
     // copies 4096, 4096 and then 1808 when enough data remains.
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
     return totalCount > 0 ? totalCount : -1;
   }
   
   @Override
   public void close() throws IOException {
     if (buffer != null) buffer = null;
   }
   
   public void skip(int n) throws IOException {
	   if (n > 0) read(null, 0, n);
	   else throw new IOException("cannot skip " + n + " bytes");
   }
   
   protected boolean fillBuffer() {
     if (buffer == null) return false;
     if (bufferIndex != bufferSize) return true;
     bufferSize = decoder.readImageData(buffer);
     if (bufferSize > 0) {
       bufferIndex = 0;
       return true;
     }
     buffer = null;
     return false;
   }
}
