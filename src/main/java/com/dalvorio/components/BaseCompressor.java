/*
 * Opens comic and book archives and pulls single entries out into a cache. A path is either a
 * plain file or "archive?entry". createZipper picks a rar or zip reader, and if that reader lists
 * no entries it tries the other one. getZRCacheFile maps an "archive?entry" path to a cache file
 * and extracts the entry when needed. createCbzBookCover uses a reader to turn an image entry into
 * a cover. Subclasses supply listing, entry info, extraction and cache paths.
 */
package com.dalvorio.components;

import android.graphics.Bitmap;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class BaseCompressor {
	
	/**
	 * Orders entry names: folders first, then files A.isSupportedFile accepts, then the
	 * rest, each group compared case-insensitively.
	 */
	protected Comparator<? super String> sortProc=new Comparator<String>() {

		@Override
		public int compare(String lhs, String rhs) {
			boolean b1=lhs.endsWith("/");
			boolean b2=rhs.endsWith("/");
			if (b1 && !b2) return -1;
			if (b2 && !b1) return 1;
			
			b1=A.isSupportedFile(lhs);
			b2=A.isSupportedFile(rhs);
			if (b1 && !b2) return -1;
			if (b2 && !b1) return 1;
			return lhs.compareToIgnoreCase(rhs);
		}			
	};
	
	/**
	 * Returns null unless the lowercased name ends in .zip, .rar, .cbz or .cbr, or contains "?".
	 * With "?", the archive part may have any extension; anything other than .rar or .cbr goes to
	 * the zip reader first. For example, "Comic.cbz?01.jpg" opens "Comic.cbz".
	 */
	public static BaseCompressor createZipper(String filename){
		BaseCompressor zipper=null;
		int position = filename.indexOf("?");
		String fname=filename.toLowerCase();
		if (fname.endsWith(".zip") || fname.endsWith(".rar") || fname.endsWith(".cbz") || fname.endsWith(".cbr") || position!=-1) {
			String zip_file;
			if (position==-1) zip_file=filename;
			else zip_file = filename.substring(0, position);
			
			if (zip_file.toLowerCase().endsWith(".rar") || zip_file.toLowerCase().endsWith(".cbr"))	{
				zipper=new MyUnRar(zip_file);
				// The fallback replaces the first reader only if it lists at least one entry. If
				// it is also empty or throws, the empty first reader is returned.
				if (zipper.getAllList().size()==0){  // fall back to the zip reader
					try	{
						BaseCompressor myZipper=new MyAntZip(zip_file);
						if (myZipper.getAllList().size()>0) zipper=myZipper;
					} catch(Exception e){	A.error(e);}
				}
			}
			else {
				zipper=new MyAntZip(zip_file);
				if (zipper.getAllList().size()==0){  // fall back to the rar reader
					try	{
						BaseCompressor myZipper=new MyUnRar(zip_file);
						if (myZipper.getAllList().size()>0) zipper=myZipper;
					} catch(Exception e){	A.error(e);}
				}
			}
		}
		return zipper;
	}

	public abstract ArrayList<String> getAllList();
	
	public abstract ZRFileInfo getFileInfo(String fileName);
	
	public abstract ArrayList<String> getFileList(String folder_name);

	public abstract boolean saveToFile(String fileName, String out);

	public abstract String getCacheFile(String fileName, boolean isCss, boolean usePath);

	public static String getZRCacheFile(String filename){
		return getZRCacheFile(filename, false);
	}
	
	/**
	 * Without "?", the input is returned unchanged. For "/s/Comic.cbz?img/01.jpg", the entry
	 * "img/01.jpg" maps to a name under A.book_cache built by T.deleteSpecialChar from the
	 * archive's file name plus the entry. Extraction runs only when getFilenameOnly is false and
	 * T.isEmptyFile reports that target. A failed save returns null.
	 */
	public static String getZRCacheFile(String filename, boolean getFilenameOnly) {
		int p = filename.indexOf("?");
		String destFilename;
		if (p==-1) destFilename = filename;
		else {
			String zipFile=filename.substring(0, p);
			String name_in_zip=filename.substring(p+1);
			destFilename=A.book_cache + "/" + T.deleteSpecialChar(T.getFilename(zipFile) + name_in_zip);
			
			if (getFilenameOnly==false && T.isEmptyFile(destFilename)) {
				BaseCompressor zipper;
				if (zipFile.toLowerCase().endsWith(".rar") || zipFile.toLowerCase().endsWith(".cbr")) zipper=new MyUnRar(zipFile);
				else zipper=new MyAntZip(zipFile);
				if (!zipper.saveToFile(name_in_zip, destFilename)) return null;			
			}
		}
		return destFilename;
	}

	/**
	 * The cover is skipped when a file named after the archive with "_1.png" already exists in
	 * A.download_cache_path. With no entry name given, the first entry in getAllList order whose
	 * extension A.isImageFileExt accepts is used. OutOfMemoryError is swallowed silently; other
	 * exceptions are logged.
	 */
	public static void createCbzBookCover(String cbz_file, BaseCompressor zip, String name_in_zip) {
		String image= T.getFilename(cbz_file);
		image=A.download_cache_path + "/" + image + "_1.png";
		boolean exist=T.isFile(image);
		try {
			if (!exist) {	
				if (zip==null) zip=createZipper(cbz_file);
				if (name_in_zip==null) {
					ArrayList<String> files=zip.getAllList();
					for (String name:files) {
						String ext=T.getFileExt(name);
						if (A.isImageFileExt(ext)) {
							name_in_zip=name;
							break;
						}
					}
				}
				if (name_in_zip!=null) {
					Bitmap bm=A.getStreamBitmap(T.file2InputStream(zip.getCacheFile(name_in_zip,false,false)),0,1);
					A.generateBookCovers(bm, cbz_file, false);
				}
			}
		} catch(OutOfMemoryError e) {
			
		}
		catch(Exception e)	{
			A.error(e);
		}
	}
    
    /**
     * Holds an entry's date and size. As a non-static inner class, each instance needs an
     * enclosing BaseCompressor.
     */
    public class ZRFileInfo {
    	public long date;
    	public long size;
    	
    	public ZRFileInfo(long date, long size){
    		this.date=date;
    		this.size=size;
    	}
    }
}
