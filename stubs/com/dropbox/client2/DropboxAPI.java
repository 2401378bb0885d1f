/*
 * Stand-in for com.dropbox.client2.DropboxAPI (Dropbox SDK v1, not served). The "remote" files live
 * in a local folder: DropboxAPI.localRoot, taken from the system property "dropbox.local.root" or,
 * without it, the folder "dropbox" under java.io.tmpdir; callers and tests may set it. Listing,
 * search, copy, move, delete, folder creation, upload and download work on that folder's real
 * files. Every call needs a linked session, as with the service.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<SESS_T extends Session> {
	public static File localRoot = new File(System.getProperty("dropbox.local.root",
			new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));

	private static final int CHUNK = 64 * 1024;
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public static class Entry {
		public long bytes;
		public String modified;
		public boolean isDir;
		public List<Entry> contents;
		public String path;
		public String rev;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class Account {
		public long quota, quotaNormal, quotaShared;
	}

	public static class DropboxFileInfo {
		private final Entry metadata;

		DropboxFileInfo(Entry metadata) {
			this.metadata = metadata;
		}

		public Entry getMetadata() {
			return metadata;
		}
	}

	/** The entry at path; with list set, a folder's entry also holds its children (at most fileLimit). */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		// hash and rev are ignored: the Dropbox service answers 304 when hash still matches the
		// folder, and gives an older version's entry for rev. A folder with more than fileLimit
		// entries gets a 406 from the service; here its list is only cut short.
		String p = normalize(path);
		File f = existing(p);
		Entry e = entry(p, f);
		if (list && f.isDirectory()) {
			e.contents = new ArrayList<Entry>();
			File[] children = f.listFiles();
			if (children != null) for (File c : children) {
				if (e.contents.size() >= fileLimit) break;
				e.contents.add(entry(child(p, c.getName()), c));
			}
		}
		return e;
	}

	/**
	 * Writes length bytes from is to path. An existing file is replaced only when parentRev is its
	 * current rev; otherwise the upload is kept beside it as "name (1).ext" (the next free number).
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener) throws DropboxException {
		String p = normalize(path);
		File f = local(p);
		if (f.exists() && (f.isDirectory() || parentRev == null || !parentRev.equals(rev(f)))) {
			String name = f.getName(), ext = "";
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				ext = name.substring(dot);
				name = name.substring(0, dot);
			}
			int n = 1;
			do {
				p = child(parent(p), name + " (" + n++ + ")" + ext);
				f = local(p);
			} while (f.exists());
		}
		return write(p, f, is, length, listener);
	}

	/** Writes length bytes from is to path, replacing a file there. */
	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		String p = normalize(path);
		File f = local(p);
		if (f.isDirectory()) throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Forbidden", p);
		return write(p, f, is, length, listener);
	}

	private Entry write(String p, File f, InputStream is, long length, ProgressListener listener) throws DropboxException {
		File dir = f.getParentFile();
		if (dir.isFile()) throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Forbidden", parent(p));
		dir.mkdirs();
		File tmp = new File(dir, f.getName() + ".part");
		try {
			OutputStream os = new FileOutputStream(tmp);
			try {
				copyStream(is, os, length, listener);
			} finally {
				os.close();
			}
			if (f.exists() && !f.delete() || !tmp.renameTo(f)) throw new IOException("Cannot write " + f);
		} catch (IOException e) {
			tmp.delete();
			throw new DropboxException(e);
		}
		return entry(p, f);
	}

	public Entry copy(String fromPath, String toPath) throws DropboxException {
		String from = normalize(fromPath), to = normalize(toPath);
		File src = existing(from), dst = target(to);
		try {
			copyTree(src, dst);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(to, dst);
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		String from = normalize(fromPath), to = normalize(toPath);
		File src = existing(from), dst = target(to);
		if (from.equals("/") || to.toLowerCase(Locale.US).startsWith(from.toLowerCase(Locale.US) + "/"))
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Forbidden", to);
		if (!src.renameTo(dst)) try {
			copyTree(src, dst);
			deleteTree(src);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(to, dst);
	}

	public void delete(String path) throws DropboxException {
		String p = normalize(path);
		File f = existing(p);
		if (p.equals("/")) throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Forbidden", p);
		deleteTree(f);
	}

	/**
	 * Files and folders under path (at any depth) whose names hold every word of query, ignoring
	 * case; at most fileLimit of them. Nothing is kept once deleted, so includeDeleted adds nothing.
	 */
	public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws DropboxException {
		String p = normalize(path);
		File f = existing(p);
		String[] words = query.trim().toLowerCase(Locale.US).split("\\s+");
		List<Entry> result = new ArrayList<Entry>();
		searchIn(p, f, words, fileLimit, result);
		return result;
	}

	private void searchIn(String p, File dir, String[] words, int fileLimit, List<Entry> result) {
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File c : children) {
			if (result.size() >= fileLimit) return;
			String cp = child(p, c.getName());
			String name = c.getName().toLowerCase(Locale.US);
			boolean all = true;
			for (String w : words)
				if (name.indexOf(w) == -1) all = false;
			if (all) result.add(entry(cp, c));
			if (c.isDirectory()) searchIn(cp, c, words, fileLimit, result);
		}
	}

	public Entry createFolder(String path) throws DropboxException {
		String p = normalize(path);
		File f = target(p);
		if (!f.mkdirs()) throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Forbidden", p);
		return entry(p, f);
	}

	/** Writes the file's bytes to os, telling listener (may be null) after each chunk. */
	public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		// rev is ignored: the service sends that version's bytes, this stub always the current
		// file.
		String p = normalize(path);
		File f = existing(p);
		if (f.isDirectory()) throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not Found", p);
		try {
			InputStream is = new FileInputStream(f);
			try {
				copyStream(is, os, f.length(), listener);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return new DropboxFileInfo(entry(p, f));
	}

	/** quota is the size of the disk holding the folder, quotaNormal the bytes the folder's files use. */
	public Account accountInfo() throws DropboxException {
		File root = root();
		Account a = new Account();
		a.quota = root.getTotalSpace();
		a.quotaNormal = treeSize(root);
		a.quotaShared = 0;
		return a;
	}

	private static long treeSize(File f) {
		if (!f.isDirectory()) return f.length();
		long size = 0;
		File[] children = f.listFiles();
		if (children != null) for (File c : children)
			size += treeSize(c);
		return size;
	}

	private static void copyStream(InputStream is, OutputStream os, long total, ProgressListener listener) throws IOException {
		byte[] buf = new byte[CHUNK];
		long done = 0;
		int n;
		while (done < total && (n = is.read(buf, 0, (int) Math.min(buf.length, total - done))) != -1) {
			os.write(buf, 0, n);
			done += n;
			if (listener != null) listener.onProgress(done, total);
		}
	}

	private static void copyTree(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.mkdirs()) throw new IOException("Cannot create " + dst);
			File[] children = src.listFiles();
			if (children != null) for (File c : children)
				copyTree(c, new File(dst, c.getName()));
		} else {
			InputStream is = new FileInputStream(src);
			try {
				OutputStream os = new FileOutputStream(dst);
				try {
					copyStream(is, os, src.length(), null);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		}
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children)
			deleteTree(c);
		f.delete();
	}

	private File root() throws DropboxException {
		if (session == null || !session.isLinked()) throw new DropboxException("The session is not linked");
		localRoot.mkdirs();
		return localRoot;
	}

	/** "/a/b" form: one leading slash, no empty, "." or ".." parts, no trailing slash except for the root. */
	private static String normalize(String path) throws DropboxServerException {
		StringBuilder sb = new StringBuilder();
		for (String part : (path == null ? "" : path).replace('\\', '/').split("/")) {
			if (part.length() == 0) continue;
			if (part.equals(".") || part.equals("..")) throw new DropboxServerException(DropboxServerException._400_BAD_REQUEST, "Bad Request", path);
			sb.append('/').append(part);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String child(String parent, String name) {
		return parent.equals("/") ? "/" + name : parent + "/" + name;
	}

	private static String parent(String p) {
		int i = p.lastIndexOf('/');
		return i <= 0 ? "/" : p.substring(0, i);
	}

	private File local(String p) throws DropboxException {
		File root = root();
		return p.equals("/") ? root : new File(root, p.substring(1));
	}

	private File existing(String p) throws DropboxException {
		File f = local(p);
		if (!f.exists()) throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not Found", p);
		return f;
	}

	private File target(String p) throws DropboxException {
		File f = local(p);
		if (f.exists()) throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Forbidden", p);
		return f;
	}

	private static String rev(File f) {
		// The service gives each version its own rev; this one repeats when a rewrite keeps both
		// the length and the modification time.
		return Long.toHexString(f.lastModified()) + Long.toHexString(f.length());
	}

	private static Entry entry(String p, File f) {
		Entry e = new Entry();
		e.path = p;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = RESTUtility.formatDate(f.lastModified());
		e.rev = rev(f);
		return e;
	}
}
