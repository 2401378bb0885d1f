package com.dream.chmlib;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A CHM book opened for reading: its ChmDocument, its table of contents, and a cache folder into
 * which entries are extracted as files (an entry "/a/b.htm" goes to cacheDir + "/a/b.htm").
 */
public class ChmDocumentCache {
	public ChmDocument doc;
	private final String cacheDir;
	private HHC hhc;

	/**
	 * The cache folder is not touched until saveToCache creates the directories it needs.
	 */
	public ChmDocumentCache(String chmFile, String cacheDir) throws IOException {
		this.cacheDir = cacheDir;
		doc = new ChmDocument(chmFile);
	}

	public ChmDocument getDoc() {
		return doc;
	}

	public boolean hasHHC() {
		return doc.hhcFile != null;
	}

	/** The table of contents read from the book's .hhc file, or null when it has none. */
	public synchronized HHC getHHC() {
		// Built once. Synchronized so that concurrent first calls build it only once.
		if (hhc == null && hasHHC()) {
			// open() only sets hhcFile to a name that has an entry.
			byte[] data = doc.readEntry(doc.getDirectoryEntry(doc.hhcFile));
			try {
				InputStreamReader reader;
				try {
					reader = new InputStreamReader(new ByteArrayInputStream(data), doc.getCharset());
				} catch (UnsupportedEncodingException e) {
					// ISO-8859-1 maps every byte to one char, so nothing is lost.
					reader = new InputStreamReader(new ByteArrayInputStream(data), "ISO-8859-1");
				}
				hhc = new HHC(new FileHHC(new MyBufferedReader(reader)), doc);
			} catch (IOException e) {
				throw new ChmParseException(e);
			}
		}
		return hhc;
	}

	/** Where the entry is (or will be) extracted; ".." parts of the name are dropped. */
	public String getCacheFilePath(String entryName) {
		StringBuilder sb = new StringBuilder(cacheDir);
		for (String part : entryName.replace('\\', '/').split("/"))
			if (part.length() > 0 && !part.equals(".") && !part.equals("..")) sb.append('/').append(part.replace(':', '_'));
		return sb.toString();
	}

	/** Extracts the entry to the file toFile; throws ChmParseException when the book has no such entry or the file cannot be written. */
	public void saveToCache(String entryName, String toFile) {
		DirectoryEntry e = doc.getDirectoryEntry(entryName);
		if (e == null) throw new ChmParseException("No entry " + entryName);
		File f = new File(toFile);
		File dir = f.getParentFile();
		if (dir != null) dir.mkdirs();
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				doc.writeEntry(e, out);
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			// Deletes the partly written file, so a failed extraction leaves no truncated file
			// behind.
			f.delete();
			throw new ChmParseException(ex);
		} catch (RuntimeException ex) {
			f.delete();
			throw ex;
		}
	}
}
