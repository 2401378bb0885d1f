/*
 * Stand-in for Google Drive's server (not reachable here). The Drive's files lie in a local folder:
 * LocalDrive.localRoot, from the system property "gdrive.local.root" or else the folder "gdrive"
 * under java.io.tmpdir; callers and tests may set it. Files are named by their paths in the Drive
 * ("/Apps/Books/a.txt"), which serve as their ids. Every call needs a token that DriveSignIn gave.
 */
package localdrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalDrive {
	public static File localRoot = new File(System.getProperty("gdrive.local.root",
			new File(System.getProperty("java.io.tmpdir"), "gdrive").getPath()));

	public interface Progress {
		void onProgress(long done, long total);
	}

	public static class Item {
		public String path, name;
		public boolean isFolder;
		public long size, modified;
	}

	private final String token;

	public LocalDrive(String token) {
		this.token = token;
	}

	/** The file or folder at path; FileNotFoundException when there is none. */
	public Item get(String path) throws IOException {
		return item(path(path), existing(path));
	}

	public List<Item> list(String folder) throws IOException {
		File dir = existing(folder);
		if (!dir.isDirectory()) throw new FileNotFoundException("404 Not a folder: " + folder);
		List<Item> items = new ArrayList<Item>();
		File[] children = dir.listFiles();
		if (children != null) for (File c : children)
			if (!c.getName().endsWith(".part")) items.add(item(child(path(folder), c.getName()), c));
		return items;
	}

	public Item createFolder(String path) throws IOException {
		File f = local(path);
		// An existing folder at path is returned as it is, whereas creating a folder on Drive
		// makes a second folder of the same name beside the first.
		if (!f.isDirectory() && !f.mkdirs()) throw new IOException("403 Cannot create " + path);
		return item(path(path), f);
	}

	/** Writes length bytes of is to path (its folders are made), replacing a file there. */
	public Item upload(String path, InputStream is, long length, Progress progress) throws IOException {
		File f = local(path);
		if (f.isDirectory()) throw new IOException("403 A folder: " + path);
		f.getParentFile().mkdirs();
		File part = new File(f.getPath() + ".part");
		OutputStream os = new FileOutputStream(part);
		try {
			copy(is, os, length, progress);
		} finally {
			os.close();
		}
		if (f.exists() && !f.delete() || !part.renameTo(f)) {
			part.delete();
			throw new IOException("403 Cannot write " + path);
		}
		return item(path(path), f);
	}

	public Item download(String path, OutputStream os, Progress progress) throws IOException {
		File f = existing(path);
		if (f.isDirectory()) throw new FileNotFoundException("404 A folder: " + path);
		InputStream is = new FileInputStream(f);
		try {
			copy(is, os, f.length(), progress);
		} finally {
			is.close();
		}
		return item(path(path), f);
	}

	public Item copy(String path, String toPath) throws IOException {
		File src = existing(path), dst = free(toPath);
		copyTree(src, dst);
		return item(path(toPath), dst);
	}

	/** Moves or renames path to toPath. */
	public Item move(String path, String toPath) throws IOException {
		File src = existing(path), dst = free(toPath);
		if (path(path).equals("/") || path(toPath).startsWith(path(path) + "/") || !src.renameTo(dst))
			throw new IOException("403 Cannot move " + path + " to " + toPath);
		return item(path(toPath), dst);
	}

	public void delete(String path) throws IOException {
		File f = existing(path);
		if (path(path).equals("/")) throw new IOException("403 The root");
		deleteTree(f);
	}

	private static void copy(InputStream is, OutputStream os, long total, Progress progress) throws IOException {
		byte[] buf = new byte[64 * 1024];
		long done = 0;
		for (int n; (n = is.read(buf)) != -1;) {
			os.write(buf, 0, n);
			done += n;
			if (progress != null) progress.onProgress(done, total);
		}
	}

	private static void copyTree(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.mkdirs()) throw new IOException("403 Cannot create " + dst.getName());
			File[] children = src.listFiles();
			if (children != null) for (File c : children)
				copyTree(c, new File(dst, c.getName()));
		} else {
			InputStream is = new FileInputStream(src);
			try {
				OutputStream os = new FileOutputStream(dst);
				try {
					copy(is, os, src.length(), null);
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

	/** "/a/b" form: one leading slash, no empty parts, no trailing slash but for the root. */
	private static String path(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String part : (path == null ? "" : path).split("/")) {
			if (part.length() == 0) continue;
			if (part.equals(".") || part.equals("..")) throw new IOException("400 Bad path " + path);
			sb.append('/').append(part);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}

	private static String child(String folder, String name) {
		return folder.equals("/") ? "/" + name : folder + "/" + name;
	}

	private File local(String path) throws IOException {
		// A token from DriveSignIn passes here for as long as the process runs, whereas Google's
		// access tokens expire and are then refused with 401 until a new one is obtained.
		if (!DriveSignIn.isAuthorized(token)) throw new IOException("401 Unauthorized");
		localRoot.mkdirs();
		String p = path(path);
		return p.equals("/") ? localRoot : new File(localRoot, p.substring(1));
	}

	private File existing(String path) throws IOException {
		File f = local(path);
		if (!f.exists()) throw new FileNotFoundException("404 Not found: " + path(path));
		return f;
	}

	private File free(String path) throws IOException {
		File f = local(path);
		// Drive lets one folder hold several files of the same name, each with its own id, but
		// here copy and move fail with 403 when toPath is already taken.
		if (f.exists()) throw new IOException("403 Already there: " + path(path));
		return f;
	}

	private static Item item(String path, File f) {
		Item it = new Item();
		it.path = path;
		it.name = path.equals("/") ? "" : path.substring(path.lastIndexOf('/') + 1);
		it.isFolder = f.isDirectory();
		it.size = it.isFolder ? 0 : f.length();
		it.modified = f.lastModified();
		return it;
	}
}
