/*
 * Keeps a static, lazily built list of OPDS catalog sites. On first use, bundled XML files in the
 * assets folder "network" are copied into A.xml_files_folder when their embedded version is newer.
 * That folder is then scanned for files with the library prefix, and each resulting name is opened
 * as a SharedPreferences file to fill an OpdsSite. init must run first, because every later call
 * reads the stored Context. A refresh or forceReinit drops the cached lists so both are rebuilt.
 */
package com.dalvorio.opds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class N {
	/**
	 * Cache built from libraryFiles; null means it has not been built yet.
	 */
	private static ArrayList<OpdsSite> libraries;
	/**
	 * Preference file names, each a file name without its last four characters: first those named
	 * in netcatalog.txt, in that order, then any other prefixed files.
	 */
	private static ArrayList<String> libraryFiles;
	private static Context appContext;
	public static boolean isInited = false;
	public static final String USER_AGENT = "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)";
	
	public static final int DOWNLOAD_NEED_PASSWORD = 10;
	
	public final static int TYPE_BOOK = 0;
	public final static int TYPE_WEB = 1;
	public final static int TYPE_ATOM = 2;
	public static OpdsEntry lastBookEntry = null;
	
	public static void init(Context context, boolean forceReinit) {
		appContext = context;
		// Clearing both caches makes getLibraries extract the assets again and re-read every
		// preference file.
		if (forceReinit) {
			libraryFiles = null;
			libraries = null;
		}
		getLibraries();
		isInited = true;
	}
	
	public static ArrayList<OpdsSite> getLibraries() {
		return getLibraries(false);
	}

	public static ArrayList<OpdsSite> getLibraries(boolean refresh) {
		if (libraries == null || refresh) {
			libraries = new ArrayList<OpdsSite>();
			if (refresh) libraryFiles = null;
			for (String n : getLibraryFiles()) {
				OpdsSite nn = new OpdsSite();
				SharedPreferences libraryPref = appContext.getSharedPreferences(n, 0);
				nn.xmlFile = n;
				nn.site = libraryPref.getString("site", "");
				nn.title = libraryPref.getString("title", "");
				// The Chinese title and summary default to the plain ones, so swapping them in
				// below changes nothing when they are absent.
				nn.title_cn = libraryPref.getString("title_cn", nn.title);
				nn.summary = libraryPref.getString("summary", "");
				nn.summary_cn = libraryPref.getString("summary_cn", nn.summary);
				nn.mainUrl = libraryPref.getString("main", "");
				// baseUrl falls back to mainUrl, and adjustItemImageManually matches host names
				// against it.
				nn.baseUrl = libraryPref.getString("baseUrl", nn.mainUrl);
				nn.searchUrl = libraryPref.getString("search", "");
				nn.signInUrl = libraryPref.getString("signIn", "");
				nn.signOutUrl = libraryPref.getString("signOut", "");
				nn.username = libraryPref.getString("username", "");
				nn.password = A.getDecryptText(libraryPref.getString("password", ""));
				nn.image = libraryPref.getString("image", "");
				adjustItemImageManually(nn);
				// For one host the stored user agent is ignored and the fixed default is used.
				if (nn.mainUrl.toLowerCase().indexOf("cnepub.com")>0)
					nn.useragent = getUserAgent(nn.mainUrl);
				else
					nn.useragent = libraryPref.getString("useragent", getUserAgent(nn.mainUrl));
				nn.cn_only = libraryPref.getBoolean("cn_only", false);
				nn.isHtml = libraryPref.getBoolean("html", false);
				nn.lock_search_url = libraryPref.getBoolean("lock_search_url", false);
				nn.download_need_login = libraryPref.getBoolean("download_need_login", false);
				
				if (A.isChinese) {
					nn.title = nn.title_cn;
					nn.summary = nn.summary_cn;
				}
				// A missing title shows the main URL. Sites without a main URL are dropped, as are
				// Chinese-only sites outside Chinese mode and one host when isAmazonVersion is
				// set.
				if (nn.title.equals("")) nn.title = nn.mainUrl;
				if (nn.mainUrl.equals("")) continue;
				if (!A.isChinese && nn.cn_only) continue;
				if (A.isAmazonVersion && nn.mainUrl.indexOf("feedbooks.com")!=-1) continue;
				libraries.add(nn);
			}
		}
		return libraries;
   	}
	
	/**
	 * Fills in an image only when none is stored, choosing a bundled image name by matching
	 * substrings of baseUrl.
	 */
	private static void adjustItemImageManually(OpdsSite nn) {
		if (T.isNull(nn.image)) {
			String u = nn.baseUrl;
			if (u.indexOf("feedbooks.com") != -1) nn.image = "feedbooks.png";
			else if (u.indexOf("gutenberg.org") != -1) nn.image = "ProjectGutrnberg.png";
			else if (u.indexOf("manybooks.net") != -1) nn.image = "manybooks.png";
			else if (u.indexOf("shucang.org") != -1) nn.image = "shucang.png";
			else if (u.indexOf("smashwords.com") != -1) nn.image = "smashwords.png";
		}
	}
	
	/**
	 * Extraction runs before the scan so that files just copied from assets are found in the same
	 * pass.
	 */
	private static ArrayList<String> getLibraryFiles() {
		if (libraryFiles == null) {
			extractLibrariesFromAssets();
			getLibrariesFromXmls();
		}
		return libraryFiles;		
	}
	
	/**
	 * netcatalog.txt lists file names with their extensions; those whose copied file exists come
	 * first, and the folder scan then adds other prefixed files not listed there. Example:
	 * network2_foo.xml becomes network2_foo.
	 */
	private static void getLibrariesFromXmls() {
		libraryFiles = new ArrayList<String>();
		ArrayList<String> netCatalog = null;
		try {
			netCatalog = T.inputStream2StringList(appContext.getAssets().open("netcatalog.txt"));
			if (netCatalog != null && netCatalog.size() > 0) {
				for (int i = 0; i < netCatalog.size(); i++) {
					if (T.isFile(A.xml_files_folder + "/" + NetLibrary_FILE_TAG + netCatalog.get(i))) {
						String s = NetLibrary_FILE_TAG + netCatalog.get(i);
						libraryFiles.add(s.substring(0, s.length() - 4));
					}
				}
			}
		} catch (Exception e) {
			// A missing or unreadable list leaves netCatalog null, so the folder scan below skips
			// nothing.
			netCatalog = null;
		}
		
		File f = new File(A.xml_files_folder);
		File files[]=f.listFiles();
        if(files!=null)
        {
        	for(int i=0;i<files.length;i++)
            {
            	File sf = files[i];
            	String n = sf.getName();
            	if (!n.startsWith(NetLibrary_FILE_TAG)) continue;
            	if (netCatalog != null && netCatalog.indexOf(n.substring(NetLibrary_FILE_TAG.length(), n.length())) != -1)
            		continue;
            	libraryFiles.add(n.substring(0, n.length()-4));
            }
        }
	}
		
	
	public static final String NetLibrary_FILE_TAG = "network2_";
	public static final String DELETE_CATALOG = "delete_catalogs";

	/**
	 * For each asset, reads the number in the first version value attribute, or 0 if it is absent
	 * or unparsable. A value of -1 deletes the copied file. Otherwise the asset is copied when its
	 * version beats the stored one, and when the file is absent last_version is -1, so even
	 * version 0 copies. Example: asset version 3 over stored 2 is copied, but 2 over 2 is not.
	 */
	private static void extractLibrariesFromAssets() {
		AssetManager assetManager = appContext.getAssets();
	    try {
	    	T.createFolder(A.xml_files_folder);
		    String[] files = assetManager.list("network");
		    for(String filename : files) {
		    	InputStream sg = assetManager.open("network/" + filename);
		    	String tmpText = T.inputStream2String(sg);
		    	sg.close();
		        int version = 0;
		        String tag = "\"version\" value=\"";
		        if (tmpText.indexOf(tag) != -1) {
		        	try {
		        		tmpText = tmpText.substring(tmpText.indexOf(tag) + tag.length());
			        	version = Integer.valueOf(tmpText.substring(0, tmpText.indexOf("\"")));
		        	} catch (Exception e) {
		        		version = 0;
		        		A.error(e);
					}
		        }
		    	String xmlFile = A.xml_files_folder + "/" + NetLibrary_FILE_TAG + filename;
		    	int last_version = -1;
		    	if (version == -1) {
		    		if (T.isFile(xmlFile))
			    		new File(xmlFile).delete();
		    		continue;
		    	}
		    	String s = NetLibrary_FILE_TAG + filename.substring(0, filename.length() - 4);
		    	if (T.isFile(xmlFile))
		    		last_version = appContext.getSharedPreferences(s, 0).getInt("version", 0);
		    	if (version > last_version) {
		    		// A nonzero long under this name in the delete_catalogs preferences keeps a
		    		// catalog the user removed from being restored.
		    		if (appContext.getSharedPreferences(DELETE_CATALOG, 0).getLong(s, 0) != 0) continue; //if deleted
		    		InputStream is = assetManager.open("network/" + filename);
		    		byte[] buffer = new byte[1024];  
			        int length = 0;  
			        OutputStream os;  
			        os = new FileOutputStream(xmlFile);  
			        while ((length = is.read(buffer)) != -1) {  
			            os.write(buffer, 0, length);  
			        }  
			        os.close();
		    		is.close();
		    	}		    	
		    }
	    } catch (Exception e) {
	    	A.error(e);
	    }
	}	
	
	public static String getUserAgent(String siteUrl) {
		String agent = N.USER_AGENT;
		return agent;
	}
	
/**
 * Uses an exact string comparison against every listed site's main URL, so differences in case or
 * a trailing slash count as different sites.
 */
public static boolean siteExist(String catalogHref) {
	boolean exist = false;
	for (OpdsSite n : getLibraries())
		if (n.mainUrl.equals(catalogHref))
			exist = true;
	return exist;
}

}
