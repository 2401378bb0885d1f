/*
 * Implements MyZip_Base on top of the Apache Ant ZipFile, opened with its default charset. The
 * constructor throws if the archive cannot be opened, which lets the factories in MyZip_Base fall
 * back to the other reader. All three methods scan the entries in archive order. The name and info
 * lists are not sorted.
 */
package com.dalvorio.components;

import com.dalvorio.books.A;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class MyZip_Apache extends MyZip_Base {
	private ZipFile zf;

	public MyZip_Apache(String zip_filename) throws Exception {
		zf = new ZipFile(new File(zip_filename));
	}

	@Override
	public ArrayList<String>  getFileListOfZip() {
		if (zf == null) return null; 
		ArrayList<String> list = new ArrayList<String>();
		Enumeration<?> entries = zf.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();			
			list.add(entry.getName());
		}
		return list;
	}
		
	@Override
	public ArrayList<FileInfo_In_Zip>  getFileInfoOfZip() {
		if (zf == null) return null; 
		ArrayList<FileInfo_In_Zip> list =  new ArrayList<FileInfo_In_Zip>();
		Enumeration<?> entries = zf.getEntries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			// The lower-cased copy of the name is added by the FileInfo_In_Zip constructor.
			FileInfo_In_Zip fi = new FileInfo_In_Zip(entry.getName(), entry.getSize(), entry.getCompressedSize(), entry.getTime(), entry.isDirectory(), entry.getComment());
			list.add(fi);
		}
		return list;
	}

	@Override
	public InputStream getFileStreamFromZip(String file_in_zip) {
		InputStream in = null;
		if (zf == null) return in; 
		try {
			Enumeration<?> entries = zf.getEntries();		    
		    while (entries.hasMoreElements()) {
		    	ZipEntry entry = (ZipEntry) entries.nextElement();
		    	if (entry.getName().equals(file_in_zip)) {
		    		in = zf.getInputStream(entry);
					break;
		    	}
		    }
		} catch (Exception e) {
			A.error(e);			
		}		
		return in;
	}
	
}
