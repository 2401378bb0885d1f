/*
 * Writes zip and RAR archives into a temporary folder and reads them back through the app's
 * archive classes. MyZip_Java and MyZip_Apache read book containers, and
 * BaseCompressor.createZipper returns a MyAntZip or MyUnRar for browsing. The zip helper relies on
 * java.util.zip, while rar and block build RAR files byte by byte from stored entries, with an
 * option to spoil an entry's CRC. The static fields of A that the readers use (cache folder,
 * locale language, crcError) are set before each test, since they persist from test to test.
 */
package com.dalvorio.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvorio.books.A;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The zip and rar readers on archives the test writes: entries listed, an entry read, a missing entry. */
@RunWith(RobolectricTestRunner.class)
public class ArchivesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Entry content shared by several archives; the tests only compare it byte for byte.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };

	@Before public void paths() {
		A.appContext = RuntimeEnvironment.getApplication();
		// Extracted entries go under the temporary folder, so the cache is removed along with it.
		A.book_cache = tmp.getRoot() + "/cache";
		A.localeLanguage = "";
		// Cleared so that a true value seen later can only come from this test's own damaged
		// archive.
		A.crcError = false;
	}

	/**
	 * The locale test changes localeLanguage; resetting it keeps later tests decoding names with
	 * the default.
	 */
	@After public void locale() { A.localeLanguage = ""; }

	/** A zip written by java.util.zip with names in cs; a name ending in "/" is a folder entry. */
	private File zip(String name, Charset cs, Object... entries) throws IOException {
		File f = new File(tmp.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f), cs);
		// Entries come as name and data pairs; null data writes an empty entry, which is how
		// folders are added.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			if (entries[i + 1] != null) out.write((byte[]) entries[i + 1]);
		}
		out.close();
		return f;
	}

	/** A RAR 2.9/4.x archive of stored (0x30) entries; a name ending in "/" is a folder. */
	private File rar(String name, boolean badCrc, Object... entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The fixed signature that opens the archive; the main header block with six zero bytes
		// follows.
		out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		block(out, 0x73, 0, new byte[6]); // main header: HighPosAV, PosAV
		for (int i = 0; i < entries.length; i += 2) {
			String path = (String) entries[i];
			boolean dir = path.endsWith("/");
			byte[] data = dir ? new byte[0] : (byte[]) entries[i + 1];
			// The stored name drops a folder's trailing slash and uses backslashes as separators.
			byte[] nm = (dir ? path.substring(0, path.length() - 1) : path).replace('/', '\\').getBytes(UTF8);
			CRC32 crc = new CRC32();
			crc.update(data);
			// The fixed fields take 25 bytes (4+4+1+4+4+1+1+2+4) before the name of nm.length
			// bytes.
			ByteBuffer b = ByteBuffer.allocate(25 + nm.length).order(ByteOrder.LITTLE_ENDIAN);
			// Packed and unpacked sizes are both the data length because the entry is stored
			// uncompressed; badCrc flips the low bit of the CRC so the data no longer matches it.
			b.putInt(data.length).putInt(data.length).put((byte) 2) // PACK_SIZE, UNP_SIZE, HOST_OS win32
					.putInt((int) crc.getValue() ^ (badCrc ? 1 : 0)).putInt((40 << 25) | (1 << 21) | (2 << 16) | (3 << 11))
					.put((byte) 20).put((byte) 0x30).putShort((short) nm.length).putInt(dir ? 0x10 : 0x20).put(nm);
			block(out, 0x74, 0x8000 | (dir ? 0xE0 : 0), b.array()); // LONG_BLOCK, directory window
			// The entry's data follows its file header directly, PACK_SIZE bytes long.
			out.write(data);
		}
		block(out, 0x7B, 0x4000, new byte[0]); // end of archive
		return write(name, out.toByteArray());
	}

	private File write(String name, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream fo = new FileOutputStream(f);
		fo.write(data);
		fo.close();
		return f;
	}

	/** HEAD_CRC (low 16 bits of the CRC32 from HEAD_TYPE on), HEAD_TYPE, HEAD_FLAGS, HEAD_SIZE, the rest. */
	private static void block(ByteArrayOutputStream out, int type, int flags, byte[] rest) throws IOException {
		// Type, flags and size take 5 bytes before the rest; HEAD_SIZE also counts the 2 CRC
		// bytes, hence 7 + rest.length, e.g. 7 for the end block, which has no rest.
		ByteBuffer h = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		h.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		// The CRC covers everything after the CRC field itself.
		crc.update(h.array());
		// write(int) keeps only the low 8 bits, so these two calls emit the CRC's low 16 bits in
		// little-endian order.
		out.write((int) crc.getValue());
		out.write((int) crc.getValue() >> 8);
		out.write(h.array());
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time until -1, then closes the stream the caller passed in.
		for (int b; (b = in.read()) != -1;) out.write(b);
		in.close();
		return out.toByteArray();
	}

	private static byte[] file(String path) throws IOException { return bytes(new FileInputStream(path)); }

	/** Epub's and Fb2's readers: MyZip_Java, MyZip_Apache, and MyZip_Base.createZipper(2) over them. */
	@Test public void zipReadersForBooks() throws Exception {
		byte[] chapter = "<html><body>一章</body></html>".getBytes(UTF8);
		String path = zip("tales.epub", UTF8, "mimetype", "application/epub+zip".getBytes(UTF8),
				"OEBPS/images/", null, "OEBPS/Chapter1章.xhtml", chapter).getPath();
		// createZipper picks MyZip_Java for a readable zip, while createZipper2 picks
		// MyZip_Apache.
		assertTrue(MyZip_Base.createZipper(path) instanceof MyZip_Java);
		assertTrue(MyZip_Base.createZipper2(path) instanceof MyZip_Apache);
		for (MyZip_Base z : new MyZip_Base[] { new MyZip_Java(path), new MyZip_Apache(path) }) {
			String is = z.getClass().getSimpleName();
			// Both readers list entries in the order written, folder entry included, with the
			// non-ASCII name intact.
			assertEquals(is, Arrays.asList("mimetype", "OEBPS/images/", "OEBPS/Chapter1章.xhtml"), z.getFileListOfZip());
			ArrayList<MyZip_Base.FileInfo_In_Zip> infos = z.getFileInfoOfZip();
			assertTrue(is, infos.get(1).isDirectory);
			assertFalse(is, infos.get(2).isDirectory);
			// filename2 holds the lower-cased name, while lookups by name below stay
			// case-sensitive.
			assertEquals(is, "oebps/chapter1章.xhtml", infos.get(2).filename2);
			assertEquals(is, chapter.length, infos.get(2).size);
			assertArrayEquals(is, chapter, bytes(z.getFileStreamFromZip("OEBPS/Chapter1章.xhtml")));
			assertNull(is, z.getFileStreamFromZip("OEBPS/chapter1章.xhtml")); // names match exactly
			assertNull(is, z.getFileStreamFromZip("OEBPS/missing.xhtml"));
		}
		String notZip = write("bad.epub", "not a zip".getBytes(UTF8)).getPath();
		// A path that does not exist and a file that is not a zip make both readers throw rather
		// than return.
		for (String bad : new String[] { tmp.getRoot() + "/none.epub", notZip }) {
			try {
				MyZip_Base.createZipper(bad); // MyZip_Java, then MyZip_Apache
				fail("opened " + bad);
			} catch (Exception expected) {}
			try {
				new MyZip_Apache(bad); // throws, unlike MyAntZip
				fail("opened " + bad);
			} catch (Exception expected) {}
		}
	}

	/** The files tab (showZipFileList, getZRCacheFile) and the gallery on a cbz through createZipper. */
	@Test public void antZipAsTheAppBrowsesIt() throws Exception {
		byte[] text = "read me".getBytes(UTF8);
		String path = zip("comic.cbz", UTF8, "pics/", null, "pics/p2.jpg", PNG, "pics/p1.png", PNG, "readme.txt", text).getPath();
		BaseCompressor z = BaseCompressor.createZipper(path);
		assertTrue(z instanceof MyAntZip);
		// Top-level entries come first, then the folder's contents in name order, even though
		// p2.jpg was written before p1.png.
		assertEquals(Arrays.asList("pics/", "readme.txt", "pics/p1.png", "pics/p2.jpg"), z.getAllList());
		// getFileList takes a folder prefix: "" gives only top-level entries, and "pics/" gives
		// only that folder's children.
		assertEquals(Arrays.asList("pics/", "readme.txt"), z.getFileList(""));
		assertEquals(Arrays.asList("pics/p1.png", "pics/p2.jpg"), z.getFileList("pics/"));
		assertEquals(text.length, z.getFileInfo("readme.txt").size);
		assertTrue(z.getFileInfo("pics/") != null);
		// getCacheFile extracts the entry and returns the path of the extracted copy;
		// getZRCacheFile takes the archive path and entry name joined by "?".
		assertArrayEquals(PNG, file(z.getCacheFile("pics/p1.png", false, false)));
		assertArrayEquals(text, file(BaseCompressor.getZRCacheFile(path + "?readme.txt")));
		// A missing entry gives null or false from each lookup, and nothing is written.
		assertNull(z.getFileInfo("pics/p3.png"));
		assertFalse(z.saveToFile("pics/p3.png", tmp.getRoot() + "/p3.png"));
		assertNull(z.getCacheFile("pics/p3.png", false, false));
		assertNull(BaseCompressor.getZRCacheFile(path + "?pics/p3.png"));
		// A missing file with a non-archive extension yields no zipper, while a missing .zip
		// yields one with an empty list.
		assertNull(BaseCompressor.createZipper(tmp.getRoot() + "/notes.txt"));
		assertEquals(0, BaseCompressor.createZipper(tmp.getRoot() + "/none.zip").getAllList().size());

		// entry names in the legacy charset of the user's language
		String[][] locales = { { "zh", "EUC-CN", "图片.png" }, { "ja", "EUC-JP", "画像.png" }, { "ko", "EUC-KR", "그림.png" } };
		// Each archive stores its names in that language's legacy charset; with localeLanguage
		// set, createZipper decodes them, as does a MyAntZip given the charset directly, and a.txt
		// sorts before the non-ASCII name.
		for (String[] l : locales) {
			String local = zip(l[0] + ".zip", Charset.forName(l[1]), l[2], PNG, "a.txt", text).getPath();
			A.localeLanguage = l[0];
			BaseCompressor lz = BaseCompressor.createZipper(local);
			assertEquals(l[0], Arrays.asList("a.txt", l[2]), lz.getAllList());
			assertArrayEquals(l[0], PNG, file(lz.getCacheFile(l[2], false, false)));
			assertEquals(l[1], Arrays.asList("a.txt", l[2]), new MyAntZip(local, l[1]).getAllList());
		}
	}

	/** A cbr through createZipper, as the files tab and the gallery read it; a wrong extension falls back. */
	@Test public void rarAsTheAppBrowsesIt() throws Exception {
		byte[] text = "read me".getBytes(UTF8);
		String path = rar("comic.cbr", false, "pics/", null, "pics/p1.png", PNG, "readme.txt", text).getPath();
		BaseCompressor z = BaseCompressor.createZipper(path);
		assertTrue(z instanceof MyUnRar);
		ArrayList<String> all = z.getAllList();
		// For the RAR only the count and the members of the full list are checked, not their
		// order.
		assertEquals(3, all.size());
		assertTrue(all.containsAll(Arrays.asList("pics/p1.png", "readme.txt")));
		assertEquals(Arrays.asList("pics/", "readme.txt"), z.getFileList(""));
		// The folder may also be given with the archive path and "?" in front of it.
		assertEquals(Arrays.asList("pics/p1.png"), z.getFileList(path + "?pics/"));
		assertTrue(z.getFileInfo("pics/") != null);
		assertEquals(PNG.length, z.getFileInfo("pics/p1.png").size);
		assertArrayEquals(PNG, file(z.getCacheFile("pics/p1.png", false, false)));
		assertArrayEquals(text, file(BaseCompressor.getZRCacheFile(path + "?readme.txt")));
		assertNull(z.getFileInfo("pics/p2.png"));
		assertFalse(z.saveToFile("pics/p2.png", tmp.getRoot() + "/p2.png"));
		assertNull(z.getCacheFile("pics/p2.png", false, false));
		assertFalse(A.crcError);

		// a damaged entry: no cache file is left behind, and crcError is set
		BaseCompressor damaged = BaseCompressor.createZipper(rar("bad.cbr", true, "p1.png", PNG).getPath());
		String out = tmp.getRoot() + "/out/p1.png";
		assertFalse(damaged.saveToFile("p1.png", out));
		assertFalse(new File(out).exists());
		assertTrue(A.crcError);

		// archives whose extension names the other format
		assertTrue(BaseCompressor.createZipper(rar("really-rar.zip", false, "a.txt", text).getPath()) instanceof MyUnRar);
		assertTrue(BaseCompressor.createZipper(zip("really-zip.cbr", UTF8, "a.txt", text).getPath()) instanceof MyAntZip);
	}
}
