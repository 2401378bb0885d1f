/*
 * Packs a folder into a zip and unpacks a zip into a folder. It can store every file under a
 * numbered entry name, with a separate list that maps the numbers back to real paths, and it also
 * deflates and inflates single strings. When packing, ZipFolder calls initNumFilenames, recurses
 * through ZipFiles (which takes a number from createNumFilename for each file) and ends with
 * saveNumFilenames; these share the static numFilenames and baseFolder, so that order must hold.
 * When unpacking, unZipFile reads the list through getNumFilenamesText and maps each numbered
 * entry back with getFilenameFromNumFiles. Instances wrap an open ZipFile for listing entries and
 * opening single entry streams.
 */
package com.dalvorio.components;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Instance methods read from the wrapped ZipFile, while the static methods open and close their
 * own archives.
 */
public class MyZip_Java extends MyZip_Base {
	private ZipFile zf;
	/**
	 * Real relative paths in the order their numbers were handed out, so index i belongs to entry
	 * (i+1).tag; set by initNumFilenames and cleared by saveNumFilenames.
	 */
	private static ArrayList<String> numFilenames;
	/**
	 * Folder name, taken from T.getFilename of the source path, under which the numbered entries
	 * and the name list are placed.
	 */
	private static String baseFolder;
	/**
	 * Entry name suffix of the list of real paths; unZipFile skips entries ending with it instead
	 * of extracting them.
	 */
	public static final String ZIPPED_FILENAMES_FILE = "_names.list";
	
	/**
	 * Extracts with numbered-name handling off, stopping at the first entry that fails to copy.
	 */
	public static String unZipFile(String zip_filename,String toPath,boolean newSubFolder,ZipDone onZipDone) {
		return unZipFile(zip_filename,toPath,newSubFolder,onZipDone,false,false,false);
	}
	
	/**
	 * Returns null on success or a short error text otherwise, and calls onZipDone once with the
	 * same outcome. With suppressError, an entry that fails to copy is logged and skipped; without
	 * it, extraction stops there. isNumFilename turns on mapping .tag entries back to real names,
	 * and forMoonReaderOnly is passed on to getNumFilenamesText.
	 */
	public static String unZipFile(String zip_filename,String toPath,boolean newSubFolder,ZipDone onZipDone,
			boolean suppressError,boolean isNumFilename,boolean forMoonReaderOnly) {
		if (!new File(zip_filename).isFile()) {
			if (onZipDone!=null) onZipDone.OnZipDone(false);
			return "invalided file";
		}
		// The subfolder name is whatever T.getOnlyFilename returns for the zip path.
		if (newSubFolder) toPath=toPath+"/"+T.getOnlyFilename(zip_filename);
		// A plain file at the target path would block creating the folder, so it is deleted first.
		if (new File(toPath).isFile()) T.deleteFile(toPath);
		if (!T.isFolder(toPath)) T.createFolder(toPath);
		
		ZipFile zf=null;
		try {
			zf=new ZipFile(new File(zip_filename));
			A.log("unzip start...");
			ArrayList<String> numFiles=null;
			// numFiles stays null when the archive has no list entry, and entries are then
			// extracted under their stored names.
			if (isNumFilename) numFiles=getNumFilenamesText(zf,zip_filename,forMoonReaderOnly);
			Enumeration<?> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				String realName;
				if (isNumFilename && numFiles!=null) {
					// The name list itself is metadata and is not written out.
					if (entry.getName().endsWith(ZIPPED_FILENAMES_FILE)) continue;
					realName=getFilenameFromNumFiles(toPath,entry.getName(),numFiles);
				} else {
					realName=toPath+"/"+entry.getName();
				}
				// Entries whose resolved path lands outside toPath, for instance a name containing
				// ../, are skipped without error.
				if (!isInsideFolder(toPath, realName)) continue;
				A.log("unzip: "+realName);
			    InputStream in  = null;
			    OutputStream out = null;
			    try {	            
		            in = zf.getInputStream(entry);
		            // Parent folders are created per entry because a zip need not contain separate
		            // directory entries.
		            if (!T.isFolder(T.getFilePath(realName))) T.createFolder(T.getFilePath(realName));
		            
		            byte[] buffer = new byte[1024];
		            int realLength = 0;
		            while ((realLength = in.read(buffer))>0) {
	            		// The output file is opened only once a byte has been read, so an entry
	            		// with no data, such as a directory entry or an empty file, produces no
	            		// file.
	            		if (out==null) out = T.getFileOutputStream(realName);
		        	    out.write(buffer, 0, realLength);		        	    
		            }
		            in.close();
		            in=null;
			    } catch (Throwable e) {
			    	A.error(e);
					if (!suppressError) {
						if (onZipDone!=null) onZipDone.OnZipDone(false);
						return "zip failed";
					}
			    } finally {
			    	// Closes the output on every path, including the early return for a failed
			    	// entry.
			    	if(out!=null) try { out.close(); out=null; } catch (Exception e) { A.error(e); }
		        }
			}
		} catch (Throwable e) {
			A.error(e);
			if (onZipDone!=null) onZipDone.OnZipDone(false);
			return "IO failed";
		} finally {
			// The archive is closed after success, after failure and after the early return alike.
			if (zf!=null) try { zf.close(); } catch (Exception e) { A.error(e); }
		}
		if (onZipDone!=null) onZipDone.OnZipDone(true);
		return null;
	}
	
	/**
	 * Compares canonical paths, which resolve .. and symbolic links. The separator is appended to
	 * the base before the prefix test so that /a/bc is not taken as inside /a/b. Any error counts
	 * as outside.
	 */
	private static boolean isInsideFolder(String folder, String filename) {
		try {
			String base=new File(folder+"/").getCanonicalPath();
			String target=new File(filename).getCanonicalPath();
			String prefix=base.endsWith(File.separator) ? base : base+File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (Exception e) {
			A.error(e);
			return false;
		}
	}

	/**
	 * Scans for the index whose number matches: an entry whose T.getFilename is 3.tag returns
	 * unzipHome plus numFiles.get(2). A name with no match keeps its stored path under unzipHome.
	 */
	private static String getFilenameFromNumFiles(String unzipHome, String numFilename, ArrayList<String> numFiles) {
		for (int i=0;i<numFiles.size();i++) {
			if (T.getFilename(numFilename).equals((i+1)+".tag")) {
				String filename=numFiles.get(i);
				return unzipHome+"/"+filename;
			}
		}
		return unzipHome+"/"+numFilename;
	}

	/**
	 * Reads the first entry ending in the list suffix, line by line, into a list, or returns null
	 * when the archive has none.
	 */
	private static ArrayList<String> getNumFilenamesText(ZipFile zipFile,String zipFilename,boolean forMoonReaderOnly) {
		MyZip_Java mz=new MyZip_Java(zipFile);
		boolean isPro=zipFilename.endsWith("pro");
		if (!A.getContext().getPackageName().endsWith("r")) isPro=false;
		ArrayList<String> files=mz.getFileListOfZip();
		for (String filename:files) {
			if (!filename.endsWith(ZIPPED_FILENAMES_FILE)) continue;
			ArrayList<String> set=T.inputStream2StringList(mz.getFileStreamFromZip(filename));
			// Folder names in each path are rewritten only in this mode; otherwise the list is
			// returned as read.
			if (forMoonReaderOnly)
			for (int i=0;i<set.size();i++) {
				String s=set.get(i);
				String com=A.getContext().getPackageName();
				// Keeps the last package segment together with its dot, so a package
				// com.example.app yields .app/ as the replacement folder name.
				com=com.substring(com.lastIndexOf("."))+"/";
				s=s.replace(".moonreader/", com);
				s=s.replace(".moonreaderp/", com);
				s=s.replace(".moonreaderpj/", com);
				//prefs.xml and dropbox.xml keep their original paths
				if (s.endsWith("/prefs.xml") || s.endsWith("dropbox.xml")) continue;
				set.set(i, s);
			}			
			return set;
		}
		return null;
	}
	
	public MyZip_Java(ZipFile _zf) {
		zf=_zf;
	}
		
	public MyZip_Java(String zip_filename) throws Exception {
		zf=new ZipFile(new File(zip_filename));
	}
	
	/**
	 * Returns every entry name, directories included, in the archive's order, or null when no
	 * ZipFile is wrapped.
	 */
	@Override
	public ArrayList<String> getFileListOfZip() {
		if (zf==null) return null;
		ArrayList<String> zipFileNames = new ArrayList<String>();
	    Enumeration<?> entries = zf.entries();
	    while(entries.hasMoreElements()){
	            ZipEntry entry = (ZipEntry)entries.nextElement();
	            zipFileNames.add(entry.getName());
	    }
	    return zipFileNames;
	}
	 
	/**
	 * Same walk as getFileListOfZip, but also carries sizes, time, directory flag and comment;
	 * ZipEntry reports -1 for a size it does not know.
	 */
	@Override
	public ArrayList<FileInfo_In_Zip> getFileInfoOfZip(){
		if (zf==null) return null;
	    ArrayList<FileInfo_In_Zip> zipFileInfos = new ArrayList<FileInfo_In_Zip>();
	    Enumeration<?> entries = zf.entries();
	    while(entries.hasMoreElements()){
	            ZipEntry entry = (ZipEntry)entries.nextElement();
	            zipFileInfos.add(new FileInfo_In_Zip(entry.getName(), entry.getSize(), entry.getCompressedSize(), entry.getTime(),entry.isDirectory(),entry.getComment()));
	    }
	    return zipFileInfos;
	}
	
	/**
	 * Finds the entry by exact name with a linear scan. Returns null when no zip is wrapped, when
	 * the name is absent or when opening fails. The caller owns the returned stream and must close
	 * it.
	 */
	@Override
	public InputStream getFileStreamFromZip(String file_in_zip){
	    InputStream iStream = null;
	    if(zf != null){
	            try {
	                    Enumeration<?> entries = zf.entries();
	                    while(entries.hasMoreElements()){
	                            ZipEntry entry = (ZipEntry)entries.nextElement();
	                            if(entry.getName().equals(file_in_zip)) {
	                                    iStream = zf.getInputStream(entry);
	                                    break;
	                            }
	                    }
	            } catch (Exception e) {
	            	A.error(e);
	            }
	    }
	    return iStream;
	}
	
	/**
	 * Zips without numbered entry names.
	 */
	public static void ZipFolder(String srcFileString, String zipFileString) throws Exception {     
		ZipFolder(srcFileString,zipFileString,false);
	}
        
    /**
     * Entry names are taken relative to the parent of the source, so zipping a folder named books
     * yields entries beginning books/. The zip is finished and closed only when no exception is
     * thrown.
     */
    public static void ZipFolder(String srcFileString, String zipFileString,boolean useNumFilename) throws Exception {
    	if (useNumFilename) initNumFilenames(srcFileString);
        //create ZIP  
        ZipOutputStream outZip=new ZipOutputStream(T.getFileOutputStream(zipFileString));  
        
        //create File object from source file name  
        File file=new File(srcFileString);
        
        //compress directory  
        ZipFiles(file.getParent()+File.separator,file.getName(),outZip,useNumFilename);
          
        // Written after all files so the list holds every number handed out.
        if (useNumFilename) saveNumFilenames(outZip);
        
        //finish and close ZIP file  
        outZip.finish();  
        outZip.close();  
    }
    
    /**
     * Matching is by substring of the absolute path, so any path containing one of these pieces
     * anywhere is left out of the zip, for instance one with a /files/ folder at any depth.
     */
    private static boolean isIgnoreFile(String filename) {
    	if (filename.indexOf("/cache") !=-1) return true;
    	if (filename.indexOf("/google_") !=-1) return true;
    	if (filename.indexOf("webview") !=-1) return true;
    	if (filename.indexOf("/files/") !=-1) return true;
    	if (filename.indexOf("/lib/") !=-1) return true;
    	return false;
    }
    
    /**
     * Recurses depth first; folderString stays the parent of the root, while fileString grows by
     * one path segment per level.
     */
    private static void ZipFiles(String folderString, String fileString, ZipOutputStream outZip, boolean useNumFilename) throws Exception {  
        //create File object  
        File file=new File(folderString+fileString);  
          
        //if file, then add it into zip file  
        if(file.isFile()){  
        	// Ignored files are checked before a number is taken, so the numbers stay contiguous.
        	if (isIgnoreFile(file.getAbsolutePath())) return;
        	String realFilename=fileString;
        	if (useNumFilename) realFilename=createNumFilename(fileString);
            ZipEntry zipEntry=new ZipEntry(realFilename);
            FileInputStream inputStream=new FileInputStream(file);  
            outZip.putNextEntry(zipEntry);  
           
            //buffer size  
            byte[] buffer=new byte[4096];  
            int len;  
            while((len=inputStream.read(buffer))!=-1){  
                outZip.write(buffer,0,len);  
            }  
            inputStream.close();
          
            outZip.closeEntry();  
        }  
        else{  
        	// A null list means the path is neither a readable folder nor a file, and it is
        	// silently skipped.
        	String fileList[]=file.list();  
                
            //not a folder or not readable  
            if(fileList==null) return;
            
            //if folder is empty  
            if(fileList.length<=0){   
                // An empty folder is kept as an entry ending with the separator, and it is never
                // numbered.
                ZipEntry zipEntry=new ZipEntry(fileString+File.separator);  
                outZip.putNextEntry(zipEntry);  
                outZip.closeEntry();  
            }  
              
            //compress all files inside folder  
            for(int i=0;i<fileList.length;i++){  
            	ZipFiles(folderString,fileString+File.separator+fileList[i],outZip,useNumFilename);  
            }  
        }  
    }
    
    private static void initNumFilenames(String srcFileString) {
    	numFilenames=new ArrayList<String>();
    	baseFolder=T.getFilename(srcFileString);
	}

	/**
	 * Numbers start at 1 and equal the list size after adding, so the third file becomes
	 * baseFolder/3.tag and sits at index 2.
	 */
	private static String createNumFilename(String fileString) {
		numFilenames.add(fileString);
		return baseFolder+"/"+numFilenames.size()+".tag";
	}
	
	private static void saveNumFilenames(ZipOutputStream outZip) {
    	// No list entry is written when no file was numbered.
    	if (numFilenames.size()==0) return;
		try {
	        ZipEntry zipEntry=new ZipEntry(baseFolder+"/"+ZIPPED_FILENAMES_FILE);
	        StringBuilder sb=new StringBuilder();
	        for (String s:numFilenames) sb.append(s+"\n");
	        // The shared list is cleared once copied, so each numbered run must start with
	        // initNumFilenames.
	        numFilenames=null;
	        InputStream inputStream = T.String2InputStream(sb.toString());
	        outZip.putNextEntry(zipEntry);  
	       
	        //buffer size  
	        byte[] buffer=new byte[4096];  
	        int len;  
	        while((len=inputStream.read(buffer))!=-1){  
	            outZip.write(buffer,0,len);  
	        }  
	      
	        outZip.closeEntry();  
		} catch (Exception e) {
			A.error(e);
		}
	}
	
	/**
	 * Deflates the UTF-8 bytes of str in zlib format. close() finishes the stream and has to
	 * happen before toByteArray. On error, the bytes written so far are returned.
	 */
	public static byte[] compress(String str) {  
	    ByteArrayOutputStream out = new ByteArrayOutputStream();  
	    OutputStream zout = null;  
	    try {  
	        zout = new DeflaterOutputStream(out);  
	        zout.write(str.getBytes("UTF-8"));  
	        zout.close();  
	    } catch (Exception e) {  
	    	A.error(e);  
	    }  
	    return out.toByteArray();  
	}
	
	/**
	 * Inverse of compress: inflates the bytes and decodes them as UTF-8, returning null on any
	 * read or decode error.
	 */
	public static String decompress(byte[] bytes) {  
	    InputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes));  
	    ByteArrayOutputStream out = new ByteArrayOutputStream();  
	    try {  
	        byte[] buffer = new byte[1024];  
	        int offset = -1;  
	        while ((offset = in.read(buffer)) > 0) {  
	            out.write(buffer, 0, offset);  
	        }  
	        return new String(out.toByteArray(), "UTF-8");  
	    } catch (Exception e) {  
		    	A.error(e);
	    }  
	    return null;  
	}  
}
