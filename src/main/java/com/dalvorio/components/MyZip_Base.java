/*
 * Defines the contract shared by the zip readers: a name list, per-entry metadata and an entry
 * stream. The static factories pick an implementation. createZipper tries MyZip_Java first and
 * MyZip_Apache second, and createZipper2 uses the reverse order. Each factory logs the first
 * failure and throws only when both readers fail.
 */
package com.dalvorio.components;

import com.dalvorio.books.A;

import java.io.InputStream;
import java.util.ArrayList;

public abstract class MyZip_Base {	
	public abstract ArrayList<String>  getFileListOfZip();
	public abstract ArrayList<FileInfo_In_Zip>  getFileInfoOfZip();
	public abstract 
	InputStream getFileStreamFromZip(String file_in_zip);

	/**
	 * Holds the metadata of one zip entry, and filename2 is the name lower-cased.
	 */
	public class FileInfo_In_Zip {
		public String filename;
		public String filename2;
		public long size;
		public long compressedSize;
		public long time;
		public boolean isDirectory;
		public String comment;
		FileInfo_In_Zip(String filename, long size, long compressedSize, long time, boolean isDirectory, String comment) {
			this.filename = filename;
			this.filename2 = filename.toLowerCase();
			this.size = size;
			this.compressedSize = compressedSize;
			this.time = time;	
			this.isDirectory = isDirectory;
			this.comment = comment;
		}
	}
	
	
	/**
	 * If the second constructor also fails, the new exception is built from the first failure's
	 * message.
	 */
	public static MyZip_Base createZipper(String filename) throws Exception {
		MyZip_Base zipper;
		try {
			zipper = new MyZip_Java(filename);
		} catch (Exception e) {
			A.error(e);
			try {
				zipper = new MyZip_Apache(filename);
			} catch (Exception e1) {
				A.error(e);
				throw new Exception(A.errorMsg(e));
			}
		}
		return zipper;
	}
	
	
	public static MyZip_Base createZipper2(String filename) throws Exception {
		MyZip_Base zipper;
		try {
			zipper = new MyZip_Apache(filename);
		} catch (Exception e) {
			A.error(e);
			try {
				zipper = new MyZip_Java(filename);
			} catch (Exception e1) {
				A.error(e);
				throw new Exception(A.errorMsg(e));
			}
		}
		return zipper;
	}

	
	public interface ZipDone { 
		public abstract void OnZipDone(boolean autoNewPara); 
	} 
	
}
