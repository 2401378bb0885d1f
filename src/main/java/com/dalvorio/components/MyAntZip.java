/*
 * Reads a zip archive from disk for the BaseCompressor operations: listing every entry, listing
 * the entries directly under one folder, and reading, describing or extracting one entry. The
 * constructor opens the archive once into zf and keeps the archive path, and the other methods
 * share that handle. If opening failed, zf stays null, and each method then returns an empty list,
 * null or false. getCacheFile turns an entry name into a cache path and calls saveToFile.
 * saveToFile finds the entry through getFileStream by exact name.
 */
package com.dalvorio.components;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class MyAntZip extends BaseCompressor {
	private ZipFile zf;
	private String orignal_file;
	
	public MyAntZip(String zip_filename) {
		try {
			orignal_file = zip_filename;

			// The charset for entry names follows the app locale: Chinese, Korean and Japanese
			// each get the matching EUC charset, and any other locale leaves encoding null so the
			// library default is used.
			String localeLanguage = A.localeLanguage;
			String encoding = null;
			if ("zh".equals(localeLanguage)) 
				encoding = "EUC-CN";
			else if ("ko".equals(localeLanguage)) 
					encoding = "EUC-KR";
			else if ("ja".equals(localeLanguage)) 
				encoding = "EUC-JP";

			if (encoding != null)				
				zf = new ZipFile(new File(zip_filename), encoding);
			else
				zf = new ZipFile(new File(zip_filename));

		} catch (Exception e) {
			// A failed open is only logged, so zf stays null and every later call falls back to
			// its empty result.
			A.error(e);
		} 		
	}
	
	public MyAntZip(String zip_filename, String encoding) {
		try {
			orignal_file = zip_filename;
			zf = new ZipFile(new File(zip_filename), encoding);
		} catch (Exception e) {
			A.error(e);
		} 		
	}
	
	@Override
	public ArrayList<String> getAllList() {
		ArrayList<String> list = new ArrayList<String>();
		if (zf == null) return list; 
		Enumeration<?> entries = zf.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();			
			list.add(entry.getName());
		}
		// Names are ordered with sortProc from the base class, not in the order they appear in the
		// archive.
		Collections.sort(list,  sortProc);
		return list;
	}
		
	@Override
	public ArrayList<String> getFileList(String folder) {
		ArrayList<String> list = new ArrayList<String>();
		if (zf == null) return list;
		// A trailing slash is dropped so that a folder such as "a/b/" can compare equal to the
		// parent path computed for its entries.
		if (folder.endsWith("/")) folder = folder.substring(0, folder.length()-1);
		//keep only the part after a "?" in the folder name
	    if (folder.indexOf("?") != -1)
	    	folder = folder.substring(folder.indexOf("?")+1);
		
		int size = 0;
		String filename = "";
		Enumeration<?> entries = zf.getEntries();
	    while (entries.hasMoreElements()) {
	      ZipEntry entry = (ZipEntry) entries.nextElement();
	      filename = entry.getName() ;
	      String filename2 = T.getFilePath(filename);
	      // Directory entries end with "/", so the path helper is applied to them a second time
	      // before they are compared with the folder.
	      if (filename.endsWith("/")) filename2 = T.getFilePath(filename2);
		  if (filename2.equals(folder)) 
				list.add(filename);
	      // size counts every entry in the archive and is used only to decide whether the fallback
	      // below runs.
	      size++;
	    }
	    
		//nothing matched the root folder: fall back to the entries without a "/" in their path
	    if (list.size() == 0) {
	    	// The fallback runs only when the root folder was requested and the archive has at
	    	// least one entry.
	    	if (folder.equals("") && size > 0) {	    		
			    entries = zf.getEntries();
			    while (entries.hasMoreElements()) {
			      ZipEntry entry = (ZipEntry) entries.nextElement();
			      filename = entry.getName() ;
			      String filename2 = T.getFilePath(filename);
			      if (!filename2.contains("/")) list.add(filename);		      
			    }
	    	}	    	
	    }
		
		Collections.sort(list, sortProc );
		return list;
	}


	@Override
	public boolean saveToFile(String zip_filename, String saveTo) {
		// True means the entry was found and handed to the copy helper.
		InputStream is = getFileStream(zip_filename);
		if (is != null) {
			T.inputStream2File(is, saveTo);		
			return true;
		} else
			return false;
	}

	/**
	 * This is a linear scan that takes the first entry whose name matches exactly. It returns null
	 * when nothing matches or reading fails, and the caller must close the stream it gets.
	 */
	public InputStream getFileStream(String zip_filename) {
		InputStream in = null;
		if (zf == null) return in; 
		try {
			Enumeration<?> entries = zf.getEntries();		    
		    while (entries.hasMoreElements()) {
		    	ZipEntry entry = (ZipEntry) entries.nextElement();
		    	if (entry.getName().equals(zip_filename)) {
		    		in = zf.getInputStream(entry);
					break;
		    	}
		    }
		} catch (Exception e) {
			A.error(e);			
		}		
		return in;
	}

	@Override
	public ZRFileInfo getFileInfo(String zip_filename) {
		if (zf == null) return null;
		try {
			Enumeration<?> entries = zf.getEntries();
		    
		    while (entries.hasMoreElements()) {
		    	ZipEntry entry = (ZipEntry) entries.nextElement();
		    	if (entry.getName().equals(zip_filename)) {
		    		// The result carries the entry's modification time and its uncompressed size.
		    		return new ZRFileInfo(entry.getTime(), entry.getSize());		    		
		    	}
		    }
		} catch (Exception e) {
			A.error(e);			
		}		
		return null;
	}

	@Override
	public String getCacheFile(String zip_filename, boolean getFilenameOnly, boolean forceExtractAgain) {		
		// The archive path is joined to the entry name before special characters are removed, so
		// the same entry name in two archives maps to two different cache files.
		String saveTo = A.book_cache + "/" + T.deleteSpecialChar( orignal_file + zip_filename);
	    if (!getFilenameOnly) {
	    	// An existing cache file is reused unless forceExtractAgain is set, and a failed
	    	// extraction returns null. With getFilenameOnly the path is returned without any
	    	// check.
	    	if (forceExtractAgain || !T.isFile(saveTo)) {
				if (!saveToFile(zip_filename, saveTo)) saveTo = null;
	    	}
	    }
	    return saveTo;
	}

}
