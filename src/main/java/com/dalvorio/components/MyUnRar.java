/*
 * Reads a RAR archive through junrar's Archive for the BaseCompressor operations. The constructor
 * opens the archive once, and every method treats a null archive or a missing main header as
 * empty. Names inside the archive use backslashes. Listings turn them into "/", while saveToFile
 * and getFileInfo turn the requested name back into "\\" before comparing it with the raw header
 * names.
 */
package com.dalvorio.components;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class MyUnRar extends BaseCompressor {

	public String orignal_file;
	public Archive rar;

	public MyUnRar(String rar_filename) {
		try {
			orignal_file = rar_filename;
			File testFile = new File(rar_filename);
			rar = new Archive(testFile);
		} catch (Exception e) {
			A.error(e);
		} 		
	}
	
	/**
	 * The wide name is preferred, and the plain string name is used when the wide one is empty
	 * after trimming.
	 */
	public String getRarFilename(FileHeader fh) {
		String s = fh.getFileNameW().trim();
		if (s.length() == 0)
			s = fh.getFileNameString().trim();
		return s;
	}
	
	@Override
	public ArrayList<String> getAllList() {
		ArrayList<String> list = new ArrayList<String>();
		if (rar == null || rar.getMainHeader() == null)
			return list; 
		for (FileHeader fh : rar.getFileHeaders()) {
			list.add(getRarFilename(fh).replace("\\", "/"));
		}
		Collections.sort(list,  sortProc);
		return list;
	}

	@Override
	public ArrayList<String> getFileList(String folder) {
		ArrayList<String> list = new ArrayList<String>();
		if (rar == null || rar.getMainHeader() == null) return list;
		
		if (folder.endsWith("/")) folder = folder.substring(0, folder.length()-1);
		//keep only the part after a "?" in the folder name
	    if (folder.indexOf("?") != -1)
	    	folder = folder.substring(folder.indexOf("?")+1);
		
		for (FileHeader fh : rar.getFileHeaders()) {
			String filename = getRarFilename(fh).replace("\\", "/");
		    String filename2 = T.getFilePath(filename);
		    if (filename2.equals(folder))
				list.add(filename + (fh.getFileAttr() == 16 ? "/" : ""));
		}
	    Collections.sort(list, sortProc );
		return list;
	}

	@Override
	public boolean saveToFile(String rar_filename, String saveTo) {
		if (rar == null || rar.getMainHeader() == null) return false;
		rar_filename = rar_filename.replace("/", "\\");
		for (FileHeader fh : rar.getFileHeaders()) {
			if (rar_filename.equals(getRarFilename(fh))) {			
				// The parent folder of the target is created first, and the method returns false
				// if that fails.
				if (!T.createFolder(T.getFilePath(saveTo))) return false;
				boolean error = false;
			    OutputStream os = null;
			    try {
			    	os = T.getFileOutputStream(saveTo);
			        rar.extractFile(fh, os);	  
			        return true;
			    } catch (OutOfMemoryError ex) {
			    	A.error(ex);	     
			    	error = true;
			    } catch (Exception ex) {
					A.error(ex);	
					A.crcError = true;
			    	error = true;
			    } finally {
					try {
						if (os != null) os.close();
						if (error)
							A.log("error, delete saveTo file: (" + T.deleteFile(saveTo) + ")" + saveTo, true);
					} catch (Exception ee) {
						A.error(ee);
					}
			    } 		
			    return false;
			} 
		}
		return false;
	}

	@Override
	public ZRFileInfo getFileInfo(String rar_filename) {
		if (rar != null && rar.getMainHeader() != null) {
			// The trailing slash that getFileList adds to folders is removed so the name can match
			// the header.
			if (rar_filename.endsWith("/")) rar_filename = rar_filename.substring(0, rar_filename.length() -1);
			rar_filename = rar_filename.replace("/", "\\");
			for (FileHeader fh : rar.getFileHeaders()) {
				if (rar_filename.equals(getRarFilename(fh))) {						    		
					// The result carries the modification time and the full unpacked size.
					return new ZRFileInfo(fh.getMTime().getTime(), fh.getFullUnpackSize());		    		
				}
			}
		}
		return null;
	}

	@Override
	public String getCacheFile(String rar_filename, boolean getFilenameOnly, boolean forceExtractAgain) {		
		String saveTo = A.book_cache + "/" + T.deleteSpecialChar( orignal_file + rar_filename);
	    if (!getFilenameOnly) {
	    	// Unlike a plain existence check, a cache file that exists but is empty is also
	    	// extracted again.
	    	if (forceExtractAgain || T.isEmptyFile(saveTo)) {
				if (!saveToFile(rar_filename, saveTo)) saveTo = null;
	    	}
	    }
	    return saveTo;
	}
}
