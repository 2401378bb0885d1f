/*
 * Checks the static file and text helpers of T against real files in a JUnit temporary folder,
 * with no Android runtime. Text is read back in UTF-8, with or without a byte-order mark, in
 * UTF-16LE, in GBK given by name, and in GBK detected from the default locale; missing files give
 * null. Further tests cover saving into new folders, splitting into lines, parsing paths and
 * names, copying, moving and renaming with and without overwrite, deleting, and recursive folder
 * listing with its flags and the static cancel switch.
 */
package com.dalvorio.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// T's file and text rules, on files made in a temporary folder (plain JVM, no Android classes used)
public class TTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Mixes Latin with diacritics, Chinese and a newline, so a wrong decoding changes the string
	 * that is read back.
	 */
	private static final String TEXT = "Grüße, 中文测试\nline 2";

	/**
	 * Writes the parts one after another, so a byte-order mark can be put before the encoded text.
	 * Parent folders are made first, so names may contain subfolders.
	 */
	private String write(String name, byte[]... parts) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		for (byte[] b : parts) os.write(b);
		os.close();
		return f.getPath();
	}

	/**
	 * Takes ints so values above 127, such as byte-order-mark bytes, can be written without casts;
	 * each is cut to its low byte.
	 */
	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
		return r;
	}

	@Test
	public void textIsReadInItsGivenOrDetectedEncoding() throws Exception {
		assertEquals(TEXT, T.getFileText(write("utf8.txt", TEXT.getBytes("UTF-8"))));
		// The UTF-8 mark EF BB BF must be dropped, not returned as a leading character.
		assertEquals(TEXT, T.getFileText(write("bom8.txt", bytes(0xEF, 0xBB, 0xBF), TEXT.getBytes("UTF-8"))));
		// The FF FE mark selects little-endian UTF-16; the text after it is encoded to match.
		assertEquals(TEXT, T.getFileText(write("bom16.txt", bytes(0xFF, 0xFE), TEXT.getBytes("UTF-16LE"))));
		String zh = "中文测试 GBK\n第二行";
		String gbk = write("gbk.txt", zh.getBytes("GBK"));
		assertEquals(zh, T.getFileText(gbk, "GBK"));
		// bytes that are not UTF-8 fall back to the legacy encoding of the device language
		Locale old = Locale.getDefault();
		// The default locale is changed only inside try/finally, so the global default is restored
		// even when the assertion fails.
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		try {
			assertEquals(zh, T.getFileText(gbk));
		} finally {
			Locale.setDefault(old);
		}
		// A missing file gives null rather than an empty string or an exception.
		assertNull(T.getFileText(new File(tmp.getRoot(), "missing.txt").getPath()));
	}

	@Test
	public void textIsSavedInTheGivenEncodingCreatingFolders() throws Exception {
		// Neither a nor a/b exists yet; saveFileText must create both.
		String f = new File(tmp.getRoot(), "a/b/c.txt").getPath();
		assertTrue(T.saveFileText(f, TEXT));
		// The byte-exact comparison also shows that the default save is plain UTF-8 with no
		// byte-order mark.
		assertArrayEquals(TEXT.getBytes("UTF-8"), java.nio.file.Files.readAllBytes(new File(f).toPath()));
		assertTrue(T.saveFileText(f, "中文", "GBK"));
		// Saving again replaces the whole file: the shorter GBK bytes are all that remains.
		assertArrayEquals("中文".getBytes("GBK"), java.nio.file.Files.readAllBytes(new File(f).toPath()));
		assertEquals("中文", T.getFileText(f, "GBK"));
	}

	@Test
	public void linesAndNames() {
		// Trailing newlines add no final empty item, but an empty line between two others is kept.
		assertEquals(Arrays.asList("a", "", "b"), T.text2StringList("a\n\nb\n"));
		// Windows line ends split the same way, with no "\r" left on an item.
		assertEquals(Arrays.asList("a", "b"), T.text2StringList("a\r\nb"));
		assertTrue(T.text2StringList(null).isEmpty());
		// Joining the list back adds a newline after each item, which gives back the original text
		// exactly.
		assertEquals("a\n\nb\n", T.stringList2Text(T.text2StringList("a\n\nb\n")));
		// Leading spaces are skipped and parsing stops at the first non-digit: " 12.5%" gives 12.
		assertEquals(12, T.string2Int(" 12.5%"));
		// A non-digit first character gives 0, not an exception.
		assertEquals(0, T.string2Int("x12"));
		assertEquals("b.fb2.zip", T.getFilename("/a/b.fb2.zip"));
		assertEquals("/a", T.getFilePath("/a/b.fb2.zip"));
		// Only the last extension is removed: "b.fb2.zip" becomes "b.fb2".
		assertEquals("b.fb2", T.getOnlyFilename("/a/b.fb2.zip"));
		// an entry at an archive's top level
		assertEquals("Eta.txt", T.getFilename("/a/Bundle.zip?Eta.txt"));
		assertEquals("Eta", T.getOnlyFilename("/a/Bundle.zip?Eta.txt"));
		// The extension is lower-cased and taken only from the last path part, so the dot in the
		// folder "a.b" is ignored.
		assertEquals(".zip", T.getFileExt("/a.b/B.ZIP"));
		// A name with no dot has an empty extension, not null.
		assertEquals("", T.getFileExt("/a.b/readme"));
	}

	@Test
	public void copyMoveAndRenameHonourOverwrite() throws Exception {
		String src = write("src.txt", "one".getBytes("UTF-8"));
		String dest = new File(tmp.getRoot(), "x/y/dest.txt").getPath();
		// The destination's missing folders x/y are created, and the source is left in place.
		assertTrue(T.copyFile(src, dest, false));
		assertEquals("one", T.getFileText(dest));
		assertTrue(T.isFile(src));

		String other = write("other.txt", "two".getBytes("UTF-8"));
		// With overwrite off an existing destination is kept: the call fails and "one" is still
		// there.
		assertFalse(T.copyFile(other, dest, false));
		assertEquals("one", T.getFileText(dest));
		assertTrue(T.copyFile(other, dest, true));
		assertEquals("two", T.getFileText(dest));
		// A missing source fails even with overwrite on.
		assertFalse(T.copyFile(src + ".missing", dest, true));

		// Moving follows the same overwrite rule: refused onto an existing file, with the source
		// kept.
		assertFalse(T.moveFile(src, dest, false));
		assertTrue(T.isFile(src));
		assertTrue(T.moveFile(src, dest, true));
		assertFalse(T.isFile(src));
		assertEquals("one", T.getFileText(dest));

		String renamed = new File(tmp.getRoot(), "renamed.txt").getPath();
		assertTrue(T.renameFile(dest, renamed, false));
		assertFalse(T.isFile(dest));
		assertEquals("one", T.getFileText(renamed));
		// a name differing only in case is another file here, so it is not replaced unasked
		String upper = write("RENAMED.txt", "three".getBytes("UTF-8"));
		assertFalse(T.renameFile(renamed, upper, false));
		assertEquals("three", T.getFileText(upper));

		// an empty new name leaves the file's folder as the target: nothing moves, nothing is deleted
		String folder = tmp.getRoot().getPath();
		// The target resolves to the file's own folder. Even with overwrite on, nothing is moved
		// or deleted.
		assertFalse(T.renameFile(renamed, folder + "/", true));
		// x already exists as a folder (the copy above made x/y), so this target is a folder too
		// and the rename is refused.
		assertFalse(T.renameFile(renamed, folder + "/x", true));
		assertEquals("one", T.getFileText(renamed));
		assertEquals("two", T.getFileText(other));
	}

	@Test
	public void filesAndFoldersAreDeleted() throws Exception {
		String f = write("d/f.txt", "x".getBytes("UTF-8"));
		write("d/sub/g.txt", "y".getBytes("UTF-8"));
		assertTrue(T.deleteFile(f));
		assertFalse(T.isFile(f));
		// Deleting a file that is already gone returns false.
		assertFalse(T.deleteFile(f));
		String d = new File(tmp.getRoot(), "d").getPath();
		// The folder still holds sub/g.txt; deleteFolder removes the whole tree.
		assertTrue(T.deleteFolder(d));
		assertFalse(T.isFolder(d));
		// A missing file counts as empty.
		assertTrue(T.isEmptyFile(f));
	}

	@Test
	public void folderListsFilterAndSortByName() throws Exception {
		// Names starting with a dot, a hidden folder inside a normal one, and a hidden top-level
		// folder all test the hidden-name filter.
		for (String n : new String[] { "b.txt", "A.epub", ".hidden", "sub/c.txt", "sub/.h/d.txt", ".hdir/e.txt" })
			write("r/" + n, n.getBytes("UTF-8"));
		String r = new File(tmp.getRoot(), "r").getPath();

		// With the first flag false only the top level is listed. With the third flag true
		// dot-named files are left out. The result is sorted, so A.epub comes first.
		assertEquals(Arrays.asList(r + "/A.epub", r + "/b.txt"), T.getFolderFileList(r, false, true, true, false));
		// With recursion on and the last flag true, the folder sub appears as its own entry before
		// its contents. Dot-named folders and all that is under them stay out.
		assertEquals(Arrays.asList(r + "/A.epub", r + "/b.txt", r + "/sub", r + "/sub/c.txt"),
				T.getFolderFileList(r, true, true, true, true));
		// With the filter off, hidden files in every folder are listed, but folders themselves are
		// not. The order is that of the full path strings.
		assertEquals(Arrays.asList(r + "/.hdir/e.txt", r + "/.hidden", r + "/A.epub", r + "/b.txt", r + "/sub/.h/d.txt",
				r + "/sub/c.txt"), T.getFolderFileList(r, true, true, false, false));
		// A folder that does not exist gives an empty list, not null.
		assertTrue(T.getFolderFileList(r + "/none", true, true, false, false).isEmpty());

		// scanCanceled is static and is reset in finally, so a failure here cannot stop listing in
		// other tests.
		T.scanCanceled = true;
		try {
			assertTrue(T.getFolderFileList(r, true, true, false, false).isEmpty());
		} finally {
			T.scanCanceled = false;
		}
	}
}
