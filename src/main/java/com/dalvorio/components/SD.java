package com.dalvorio.components;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.File;
import java.util.ArrayList;

/**
 * The removable (external SD) cards: whether a path lies on one, and the document-tree Uri the
 * user granted for writing to it (Android 5 and later write there only through that grant).
 */
public class SD {
	private static final String PREFS = "sd_card", TREE_URI = "treeUri";

	/**
	 * Roots of the removable cards, such as "/storage/1A2B-3C4D": the app folders Android keeps on
	 * each card, cut before "/Android/data"; older devices name them in SECONDARY_STORAGE.
	 */
	private static ArrayList<String> getSDRoots() {
		ArrayList<String> roots = new ArrayList<String>();
		Context c = A.getContext();
		// getExternalFilesDirs exists from API 19.
		if (c != null && Build.VERSION.SDK_INT >= 19) {
			File[] dirs = c.getExternalFilesDirs(null);
			// The first one is the primary (built-in) storage.
			for (int i = 1; dirs != null && i < dirs.length; i++) {
				// An entry is null while its card is not mounted.
				if (dirs[i] == null) continue;
				String path = dirs[i].getAbsolutePath();
				int p = path.indexOf("/Android/data/");
				// "/storage/1A2B-3C4D/Android/data/<package>/files" gives "/storage/1A2B-3C4D"; p
				// > 0 rules out an empty root.
				if (p > 0) roots.add(path.substring(0, p));
			}
		}
		String env = System.getenv("SECONDARY_STORAGE");
		if (!T.isNull(env))
			for (String s : env.split(":"))
				if (s.length() > 1 && roots.indexOf(s) == -1 && new File(s).isDirectory()) roots.add(s);
		return roots;
	}

	private static String trim(String path) {
		// One trailing slash is dropped, but "/" stays whole.
		return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** The path is the root folder of a removable card. */
	public static boolean isSDPath(String path) {
		if (T.isNull(path)) return false;
		// The roots are worked out again on every call.
		return getSDRoots().indexOf(trim(path)) != -1;
	}

	/** The file or folder lies on a removable card. */
	public static boolean isSDFile(String filename) {
		if (T.isNull(filename)) return false;
		for (String root : getSDRoots())
			if (filename.equals(root) || filename.startsWith(root + "/")) return true;
		return false;
	}

	/** The granted document tree of the card, null when none was granted yet. */
	public static Uri getTreeUri() {
		Context c = A.getContext();
		if (c == null) return null;
		String s = c.getSharedPreferences(PREFS, 0).getString(TREE_URI, null);
		return T.isNull(s) ? null : Uri.parse(s);
	}

	public static void saveTreeUri(Uri treeUri) {
		Context c = A.getContext();
		if (c != null) c.getSharedPreferences(PREFS, 0).edit().putString(TREE_URI, treeUri.toString()).commit();
	}
}
