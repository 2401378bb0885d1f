package com.dalvorio.books;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small books of each format, written by the tests themselves. */
class BookFiles {
	static final Charset UTF8 = Charset.forName("UTF-8"), UTF16 = Charset.forName("UTF-16LE");
	/** a 1x1 PNG */
	static final byte[] PNG = android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

	static File write(File f, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	static File epub(File f) throws IOException {
		String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title>"
				+ "<link rel=\"stylesheet\" href=\"style.css\" type=\"text/css\"/></head><body>";
		String[] files = { "mimetype", "application/epub+zip",
				"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Zip Tales</dc:title><dc:creator>Ann Author</dc:creator>"
				+ "<dc:subject>Fiction</dc:subject></metadata><manifest><item id=\"c1\" href=\"ch1.xhtml\"/><item id=\"c2\" href=\"ch2.xhtml\"/>"
				+ "<item id=\"ncx\" href=\"toc.ncx\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>",
				"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx version=\"2005-1\"><docTitle><text>Zip Tales</text></docTitle><navMap>"
				+ "<navPoint id=\"n1\"><navLabel><text>The Start</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
				+ "<navPoint id=\"n2\"><navLabel><text>The End</text></navLabel><content src=\"ch2.xhtml\"/></navPoint></navMap></ncx>",
				"OEBPS/style.css", ".red { color: #c00000 } p { text-indent: 2em }",
				"OEBPS/ch1.xhtml", head + "<h1>The Start</h1><p>Once upon a time a fox lived in a wood.</p></body></html>",
				"OEBPS/ch2.xhtml", head + "<h1>The End</h1><p class=\"red\">The fox slept.</p><p><img src=\"images/pic.png\"/></p></body></html>" };
		// Entries go in the order of the array, so "mimetype" is the first entry.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
		for (int i = 0; i < files.length; i += 2) {
			zip.putNextEntry(new ZipEntry(files[i]));
			zip.write(files[i + 1].getBytes(UTF8));
		}
		zip.putNextEntry(new ZipEntry("OEBPS/images/pic.png"));
		zip.write(PNG);
		zip.close();
		return f;
	}

	static File fb2(File f) throws IOException {
		return write(f, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\"><description><title-info>"
				+ "<genre>sf</genre><author><first-name>Ivan</first-name><last-name>Petrov</last-name></author><book-title>Star Road</book-title>"
				+ "<annotation><p>A trip.</p></annotation><sequence name=\"Roads\" number=\"2\"/></title-info></description>"
				+ "<body><section><title><p>Chapter One</p></title><p>They left at dawn.<a l:href=\"#n1\" type=\"note\">1</a></p></section>"
				+ "<section><title><p>Chapter Two</p></title><p>They came <emphasis>home</emphasis>.</p></section></body>"
				+ "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>At six.</p></section></body></FictionBook>").getBytes(UTF8));
	}

	/** A PalmDOC/MOBI book with one uncompressed text record, a full name and EXTH author. */
	static File mobi(File f, String title, String author, String html) throws IOException {
		byte[] text = html.getBytes(UTF8), name = title.getBytes(UTF8), au = author.getBytes(UTF8);
		ByteArrayOutputStream r0 = new ByteArrayOutputStream();
		// The EXTH size is padded to a multiple of 4. For example, a 3-byte author gives exthLen
		// 23 and pad 1, so 24 in total.
		int exthLen = 12 + 8 + au.length, pad = (4 - exthLen % 4) % 4, mobiLen = 0xE8;
		// These 16 bytes come first in record 0, and the text length sits at bytes 4 to 7.
		r0.write(new byte[] { 0, 1, 0, 0 }); be(r0, text.length); r0.write(new byte[] { 0, 1, 0x10, 0, 0, 0, 0, 0 });
		byte[] mobi = new byte[mobiLen];
		System.arraycopy("MOBI".getBytes(UTF8), 0, mobi, 0, 4);
		// Each pair is a byte offset in the MOBI header and the value for it. Offset 68 points at
		// the full name, which comes after the 16-byte head, the MOBI header, the EXTH block and
		// its pad.
		int[][] fields = { { 4, mobiLen }, { 8, 2 }, { 12, 65001 }, { 68, 16 + mobiLen + exthLen + pad }, { 72, name.length },
				{ 92, -1 }, { 112, 0x40 }, { 0xE4, -1 } };
		// Each value is written big-endian over 4 bytes.
		for (int[] fv : fields) for (int i = 0; i < 4; i++) mobi[fv[0] + i] = (byte) (fv[1] >> (8 * (3 - i)));
		r0.write(mobi); r0.write("EXTH".getBytes(UTF8)); be(r0, exthLen + pad); be(r0, 1); be(r0, 100); be(r0, 8 + au.length);
		r0.write(au); r0.write(new byte[pad]); r0.write(name); r0.write(new byte[4]);
		ByteArrayOutputStream pdb = new ByteArrayOutputStream();
		byte[] head = new byte[78];
		// The name is cut to at most 31 bytes.
		System.arraycopy(name, 0, head, 0, Math.min(31, name.length));
		System.arraycopy("BOOKMOBI".getBytes(UTF8), 0, head, 60, 8);
		head[77] = 2; // two records: the headers, the text
		// Record 0 starts at 96, which is 78 header bytes plus two 8-byte record entries plus 2
		// bytes. The text record follows right after record 0.
		pdb.write(head); be(pdb, 96); be(pdb, 0); be(pdb, 96 + r0.size()); be(pdb, 1); pdb.write(new byte[2]);
		pdb.write(r0.toByteArray()); pdb.write(text);
		return write(f, pdb.toByteArray());
	}

	/** A text UMD: header chunks, chapter offsets and titles, zlib text blocks, their order, a cover. */
	static File umd(File f, String title, String author, String[] names, String[] texts, byte[] cover) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream(), content = new ByteArrayOutputStream(), offsets = new ByteArrayOutputStream(),
				titles = new ByteArrayOutputStream();
		for (int i = 0; i < texts.length; i++) {
			// Each offset is taken before its chapter is written, so it is the chapter's start in
			// the UTF-16 content, in bytes.
			le(offsets, 4, content.size());
			content.write(texts[i].replace("\n", "\u2029").getBytes(UTF16));
			// The length byte counts UTF-16LE bytes, which is two per char. It only fits for
			// titles of up to 127 chars.
			titles.write(names[i].length() * 2); titles.write(names[i].getBytes(UTF16));
		}
		le(o, 4, 0xde9a9b89);
		chunk(o, 1, new byte[] { 1, 0x12, 0x34 });
		chunk(o, 2, title.getBytes(UTF16));
		chunk(o, 3, author.getBytes(UTF16));
		chunk(o, 0x0b, leBytes(content.size()));
		data(o, 0x83, 0x1001, new byte[0], offsets.toByteArray());
		data(o, 0x84, 0x1002, new byte[0], titles.toByteArray());
		byte[] all = content.toByteArray();
		ByteArrayOutputStream order = new ByteArrayOutputStream();
		// The content is split into blocks of at most 0x8000 bytes, each deflated on its own.
		// Block ids start at 0x2000 and are listed in order by the 0x81 data.
		for (int p = 0, id = 0x2000; p < all.length; p += 0x8000, id++) {
			Deflater d = new Deflater();
			d.setInput(all, p, Math.min(0x8000, all.length - p));
			d.finish();
			// The buffer is twice the size of a block, so one deflate call holds all the output.
			byte[] buf = new byte[0x10000];
			int n = d.deflate(buf);
			o.write('$'); le(o, 4, id); le(o, 4, n + 9); o.write(buf, 0, n); le(order, 4, id);
		}
		data(o, 0x81, 0x1003, new byte[0], order.toByteArray());
		if (cover != null) data(o, 0x82, 0x1004, new byte[] { 1 }, cover);
		// o.size() + 9 includes the 9 bytes of this chunk, so the value equals the final file
		// length.
		chunk(o, 0x0c, leBytes(o.size() + 9));
		return write(f, o.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream o, int id, byte[] data) throws IOException {
		// The length byte is data.length plus the 5 header bytes. Since only its low 8 bits are
		// written, data must be at most 250 bytes.
		o.write('#'); le(o, 2, id); o.write(0); o.write(data.length + 5); o.write(data);
	}

	/** a '#' chunk ending in a check, then the '$' chunk with that check holding its data */
	private static void data(ByteArrayOutputStream o, int id, int check, byte[] head, byte[] data) throws IOException {
		// The '#' part is 9 bytes plus head, and the '$' part is 9 bytes plus data. The check
		// value links the two.
		o.write('#'); le(o, 2, id); o.write(1); o.write(head.length + 9); o.write(head); le(o, 4, check);
		o.write('$'); le(o, 4, check); le(o, 4, data.length + 9); o.write(data);
	}

	/** A CNpub folder as CNpub.saveBook and saveChapterContent leave it; chapter 2 is not downloaded. */
	static File cnpub(File dir) throws IOException {
		String[] files = { ".name", "Online Book", ".author", "Web Writer", ".size", "3000", ".id", dir.getName(),
				".chapters", "Prologue#1@1000#2@1#3@2#4@0\nMiddle#1@1200#2@1#3@2#4@0\nPaid End#1@800#2@1#3@1#4@5",
				"##0##", "<center><h2>Prologue</h2></center>It began.<p>Then more.", "##1##", "<center><h2>Middle</h2></center>It went on.",
				dir.getName() + ".cnpub", "3" };
		// Names and contents alternate. No "##2##" file is written, so chapter 2 has no content.
		for (int i = 0; i < files.length; i += 2) write(new File(dir, files[i]), files[i + 1].getBytes(UTF8));
		return new File(dir, dir.getName() + ".cnpub");
	}

	/** A CHM whose files all lie uncompressed in content section 0. */
	static File chm(File f, Map<String, String> files) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream(), entries = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : files.entrySet()) {
			byte[] name = e.getKey().getBytes(UTF8), data = e.getValue().getBytes(UTF8);
			encint(entries, name.length); entries.write(name);
			// Each entry holds the name length, the name, section 0, the offset in content and the
			// length, all as encints.
			encint(entries, 0); encint(entries, content.size()); encint(entries, data.length);
			content.write(data);
		}
		ByteArrayOutputStream dir = new ByteArrayOutputStream();
		dir.write("ITSP".getBytes(UTF8));
		// The ITSP header is 4 + 12*4 + 16 = 0x54 bytes, which is the value written second.
		for (int v : new int[] { 1, 0x54, 10, 4096, 2, 1, -1, 0, 0, -1, 1, 0x409 }) le(dir, 4, v);
		dir.write(new byte[16]);
		for (int v : new int[] { 0x54, -1, -1, -1 }) le(dir, 4, v);
		dir.write("PMGL".getBytes(UTF8));
		// The PMGL chunk is 4096 bytes. Its 20-byte header comes first, with the free space stored
		// at its start, and zero padding fills the rest. The entries must fit in 4076 bytes.
		for (int v : new int[] { 4096 - 20 - entries.size(), 0, -1, -1 }) le(dir, 4, v);
		dir.write(entries.toByteArray());
		dir.write(new byte[4096 - 20 - entries.size()]);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write("ITSF".getBytes(UTF8));
		// The ITSF header is 4 + 5*4 + 32 + 5*8 = 0x60 bytes. After 0x18 more bytes, the directory
		// starts at 0x78, and the content starts right after it.
		for (int v : new int[] { 3, 0x60, 1, 0, 0x409 }) le(o, 4, v);
		o.write(new byte[32]);
		for (long v : new long[] { 0x60, 0x18, 0x78, dir.size(), 0x78 + dir.size() }) le(o, 8, v);
		o.write(new byte[0x18]);
		o.write(dir.toByteArray());
		o.write(content.toByteArray());
		return write(f, o.toByteArray());
	}

	private static void encint(ByteArrayOutputStream o, long v) {
		int n = 1;
		while ((v >> (7 * n)) != 0) n++;
		// Groups of 7 bits are written high group first, with the top bit set on every byte but
		// the last. For example, 300 gives 0x82 0x2C, and 0 gives a single 0.
		for (int i = n - 1; i >= 0; i--) o.write((int) ((v >> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
	}

	static void le(ByteArrayOutputStream o, int bytes, long v) {
		// Little-endian. Only the low `bytes` bytes of v are kept.
		for (int i = 0; i < bytes; i++) o.write((int) (v >> (8 * i)));
	}

	private static byte[] leBytes(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static void be(ByteArrayOutputStream o, int v) {
		// Big-endian over 4 bytes. write(int) keeps only the low 8 bits of each shift.
		for (int i = 3; i >= 0; i--) o.write(v >> (8 * i));
	}
}
