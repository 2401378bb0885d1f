/*
 * Wraps one opened book, identified by the int handle from MobiFile.open, and exposes its title,
 * authors, subjects, description, table of contents, text and images. Most private native-prefixed
 * methods forward to MobiFile.get(handle), while the rest are declared native. Byte results become
 * strings through one CharsetDecoder, chosen at construction from the book's encoding code.
 * MobiTextStream and MobiImageStream read through this object. They first select what to read with
 * prepareTextRead or setReadImageIndex, then pull chunks with readText or readImageData, so the
 * read position sits behind the handle and is shared by every caller.
 */
package com.zenroto.app.mobi;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class MobiDecoder {
	
	private static final String TAG = MobiDecoder.class.getName();
	
	private Context context = null;
	/**
	 * Handle from MobiFile.open; the constructor rejects 0, so a constructed decoder always holds
	 * a nonzero handle.
	 */
	private int nativeHandle = 0;
	/**
	 * Charset name cached by getEncoding on its first call.
	 */
	private String encoding = null;
	/**
	 * Shared by every decode call; a CharsetDecoder keeps state while decoding, so decode calls
	 * from different threads must not overlap.
	 */
	private CharsetDecoder decoder = null;
	
	private int nativeOpen(String name) { return MobiFile.open(name); }
	private native byte[] nativeGetISBN(int handle);
	private native byte[] nativeGetPublisher(int handle);
	private native byte[] nativeGetContributor(int handle);
	private native byte[] nativeGetPublishingDate(int handle);
	private long nativeGetTotalSize(int handle) { return MobiFile.get(handle).getTotalSize(); }
	/**
	 * The numbers passed to getFirstExth and getExth select which record the public getters
	 * receive; getFirstExth yields one byte array, getExth an array of them.
	 */
	private byte[] nativeGetDescription(int handle) { return MobiFile.get(handle).getFirstExth(103); }
	private byte[][] nativeGetSubjects(int handle) { return MobiFile.get(handle).getExth(105); }
	private byte[][] nativeGetAuthors(int handle) { return MobiFile.get(handle).getExth(100); }
	private String nativeGetDocName(int handle) { return decode(MobiFile.get(handle).getName()); }
	private int nativeGetEncoding(int handle) { return MobiFile.get(handle).getEncoding(); }
	private boolean nativePrepareTextRead(int handle) { return MobiFile.get(handle).prepareTextRead(); }
	/**
	 * An IOException is reported through A.error and turned into -1, which MobiTextStream treats
	 * as end of data.
	 */
	private int nativeReadText(int handle, byte[] dst) { try { return MobiFile.get(handle).readText(dst); } catch (IOException e) { A.error(e); return -1; } }
	/**
	 * A read failure gives an empty array rather than null.
	 */
	private int[] nativeGetImageIndices(int handle) { try { return MobiFile.get(handle).getImageIndices(); } catch (IOException e) { A.error(e); return new int[0]; } }
	private boolean nativeSetReadTextSection(int handle, int sectionIndex) { return MobiFile.get(handle).setReadTextSection(sectionIndex); }
	private boolean nativeSetReadImageIndex(int handle, int sectionIndex) { try { return MobiFile.get(handle).setReadImageIndex(sectionIndex); } catch (IOException e) { A.error(e); return false; } }
	private int nativeReadImageData(int handle, byte[] dst) { return MobiFile.get(handle).readImageData(dst); }
	private int nativeGetCoverImageIndex(int handle) { return MobiFile.get(handle).getCoverImageIndex(); }
	private int nativeGetThumbImageIndex(int handle) { return MobiFile.get(handle).getThumbImageIndex(); }
	private byte[][] nativeGetTocTitles(int handle) { return MobiFile.get(handle).getTocTitles(); }
	private int[] nativeGetTocPositions(int handle) { return MobiFile.get(handle).getTocPositions(); }
	private int[] nativeGetTocIndents(int handle) { return MobiFile.get(handle).getTocIndents(); }
	private native int[] nativeGetTocLengths(int handle);
	private void nativeClose(int handle) { MobiFile.close(handle); }
	
	public MobiDecoder(Context context, String filePath) throws IOException 
	{
		this.context = context;
		// The handle must be opened before the decoder is built, because getEncoding asks the
		// handle for its encoding code.
		nativeHandle = nativeOpen(filePath);
		if (nativeHandle == 0) throw new IOException("invalid name " + filePath);
		// Malformed and unmappable bytes are dropped instead of raising errors, so decoded text
		// can silently lose characters.
		decoder =  Charset.forName(getEncoding()).newDecoder()
				.onMalformedInput(CodingErrorAction.IGNORE)
				.onUnmappableCharacter(CodingErrorAction.IGNORE);
	}
		
	/**
	 * Loads libmobi2.so from the app's files directory, first copying it out of the assets when it
	 * is not there yet. System.load runs only if the file existed or the copy succeeded, and true
	 * comes back only after that load returned without throwing.
	 */
	private boolean LoadLibary() {
		File destDir = context.getFilesDir();
		String soPath = destDir.getAbsolutePath() +"/libmobi2.so";
		boolean success = false;
		
		if (T.isFile(soPath)) {
			success = true;			
		} else { //extract so file to the app data dir.
			if (copySoFile(context.getAssets(), destDir, soPath)) success = true;
		}
		
		if (success) System.load(soPath);
		
		return success;
	}
	
	//extract so file from the assets dir.
	private static boolean copySoFile(AssetManager am, File destDir, String soPath) {
		// Creates the destination folder if needed and extracts the asset at mobi/ plus the
		// A.BUILD_CPU(1) result; any exception is reported and yields false.
		boolean result = false;
		try {
			if (!destDir.isDirectory()) T.createFolder(destDir.getAbsolutePath());
			String cpu = A.BUILD_CPU(1);
			result = T.extractFileFromAsset(am, "mobi/" + cpu, soPath);
		} catch (Exception e) {A.error(e);}
		return result;
	}

	public void close() {
		// Releases the handle through MobiFile.close; nativeHandle keeps its old value afterwards.
		nativeClose(nativeHandle);
	}

	//***** get metadata
	public String getTitle() {
		return nativeGetDocName(nativeHandle);
	}
	
	/**
	 * A null input gives an empty array; otherwise the result keeps the input's length and order,
	 * each element decoded with the shared decoder.
	 */
	private String[] bytesArrayToStrings(byte[][] a) {
		if (a == null) return new String[0];
		String[] data = new String[a.length];
		for (int n = 0; n < data.length; ++n) {
			data[n] = decode(a[n]);
		}
		return data;
	}
	
	public String[] getAuthors() {
		byte[][] a = nativeGetAuthors(nativeHandle);
		return a == null ? new String[0] : bytesArrayToStrings(a);
	}
	
	public String[] getSubjects() {
		byte[][] a = nativeGetSubjects(nativeHandle);
		return a == null ? new String[0] : bytesArrayToStrings(a);
	}
	
	public boolean prepareTextRead() {
		return nativePrepareTextRead(nativeHandle);
	}
	
	public int readText(byte[] dst) {
		return nativeReadText(nativeHandle, dst);
	}
	
	private String getEncoding() {
		// Looks up the encoding code once and caches the name: 1252 maps to cp1252, 65001 to
		// utf-8, and any other code is logged and treated as utf-8, so code 0 gives utf-8.
		if (encoding != null) return encoding;
		int code = nativeGetEncoding(nativeHandle);
		switch(code) {
		case 1252:
			encoding = "cp1252";
			break;
		case 65001:
			encoding = "utf-8";
			break;
		default:
			Log.e(TAG, "unknown encoding: " + code);
			encoding = "utf-8";
			break;
		}
		return encoding;
	}
	
	public CharsetDecoder getDecoder() {
		return decoder;
	}
	
	/**
	 * Decodes the whole array; bytes must not be null, which is why getDescription and getTocRefs
	 * test for null first.
	 */
	public String decode(byte[] bytes) {
		return decode(bytes, 0, bytes.length);
	}
	
	public String decode_0(byte[] bytes, int offset, int length) {
		// Uses the platform default charset, not the book's encoding.
		return new String(bytes, offset, length);
	}
	
	public String decode_1(byte[] bytes, int offset, int length) {
		ByteBuffer bb = ByteBuffer.wrap(bytes, offset, length);
		StringBuilder sb = new StringBuilder();
		for (int n = offset; n < length;) {
			char[] ca = new char[1024];
			int len = Math.min(ca.length, length - n);
			CharBuffer cb = CharBuffer.wrap(ca);
			decoder.decode(bb, cb, true);
			sb.append(new String(ca, 0, cb.position()));
			n += len;
		}
		return sb.toString();
	}
	/**
	 * decode mobi text bytes according to the given encoding and default charset.
	 */
	public String decode(byte[] bytes, int offset, int length) {
		String result =  null;
		// Tries the book's decoder first. On CharacterCodingException it decodes the same range
		// with the platform default charset, and if that also fails the result is the empty
		// string.
		try {
			ByteBuffer bb = ByteBuffer.wrap(bytes, offset, length);
			result = decoder.decode(bb).toString();
		} catch (CharacterCodingException e) {
			A.error(e);
			try {
				result = new String(bytes, offset, length);
			} catch (Exception e2) {
				A.error(e2); 
				result = "";
			}
		}
		return result;
	}

	public  int[] getImageIndices() {
		return nativeGetImageIndices(nativeHandle);
	}
	
	public static final String IMAGE_PREFIX = "image-"; 
	
	public  String getImageUrl(int index) {
		// Index 7 gives image-7, the form getImageBitmap(String) parses back.
		return IMAGE_PREFIX + index;
	}
	
    public int  getCoverImageIndex() {	
    	return nativeGetCoverImageIndex(nativeHandle);
    }
    
    public int  getThumbImageIndex() {		
    	return nativeGetThumbImageIndex(nativeHandle);
    }
    
    public Bitmap  getImageBitmap(int index) {	
    	Bitmap bitmap = null;
    	try {
			// Opening the stream selects this image on the shared handle, so another image read in
			// between would change what this decode sees; a non-image byte stream or an
			// IOException leaves null.
			MobiImageStream is = new MobiImageStream(this, index);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			A.error(e);
			Log.e(TAG, "get-image: no image at " + index);
		}		
    	return bitmap;
    }
    
    public Bitmap getImageBitmap(String url) {
    	Bitmap result = null;
    	// Only strings starting with image- are parsed: image-12 yields index 12, while image-x
    	// throws NumberFormatException, which is reported and leaves null.
    	if (url != null && url.startsWith(IMAGE_PREFIX)) {
    		try {
				String s = url.substring(IMAGE_PREFIX.length());
				int index = Integer.valueOf(s);
				result = getImageBitmap(index);
    		} catch (NumberFormatException e) {A.error(e);}
    	}
    	return result;
    }
    
    public int readImageData(byte[] dst) {
		return nativeReadImageData(nativeHandle, dst);
	}
    
    /**
     * One table of contents entry, filled from the same slot of the title, position and indent
     * arrays.
     */
    public static final class Ref {
    	public String title; 
    	public int position;
    	public int indent;
    }	
        
    public Ref[] getTocRefs() {
    	Ref[] results = null;    	
		byte[][] titles = nativeGetTocTitles(nativeHandle);
		int[] positions = nativeGetTocPositions(nativeHandle);
		int[] indents = nativeGetTocIndents(nativeHandle);
		// Returns null, not an empty array, when any of the three arrays is missing or their
		// lengths differ; the log line shows only the title and position counts.
		if (titles == null || positions == null || indents == null) return results;
		if (titles.length != positions.length || titles.length != indents.length) {
			Log.e(TAG, "toc length not matched: " + titles.length + " != " + positions.length);
			return results;
		}
		Log.d(TAG, "refs: " + titles.length + ", " + positions.length);
		// Entries keep source order: three titles, positions and indents give three refs, and a
		// null title becomes the empty string.
		results = new Ref[titles.length];
		for (int n = 0; n < titles.length; ++n) {
			Ref r = new Ref();
			results[n] = r;
			if (titles[n] == null) r.title = "";
			else r.title = decode(titles[n]);
			r.position = positions[n];
			r.indent = indents[n];
		}
		return results;
    }
    
    public long getTotalTextSize() {
    	return nativeGetTotalSize(nativeHandle);
    }
    
    //for random read
    public boolean setReadTextSection(int sectionIndex) {
    	// The selected section belongs to the handle, so it also changes what an open
    	// MobiTextStream reads next.
    	return nativeSetReadTextSection(nativeHandle, sectionIndex);
    }
    
	public boolean setReadImageIndex(int imageIndex) {
    	return nativeSetReadImageIndex(nativeHandle, imageIndex);
    }
	
	public String getDescription() {
		byte[] b = nativeGetDescription(nativeHandle);
		// A missing description gives the empty string rather than null.
		return b == null ? "" : decode(b);
	}
}
