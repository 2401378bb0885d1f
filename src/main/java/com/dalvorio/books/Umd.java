/*
 * Loads a UMD text book into memory. The constructor runs read, which parses the chunk stream and
 * fills the inherited metadata fields. Unless only book info is wanted, read then inflates and
 * joins the text blocks into one content string, and makeChapters cuts that string into chapters
 * with matching start positions. The constructor then has checkBookCover turn the cover bytes into
 * cover images. Chapters hold only lengths until getChapterText slices content and caches the
 * slice. The cover is the book's one image, exposed under a fixed name through the image getters,
 * the image list and the cache file.
 */
package com.dalvorio.books;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.staticlayout.MyHtml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;

/**
 * A UMD book: after the magic number 0xde9a9b89 (little endian, like every number here) come
 * chunks. A '#' chunk is: id (2 bytes), flag (1), length of the whole chunk (1), data. Ids 2..9 are
 * title, author, year, month, day, kind, publisher and vendor in UTF-16LE; 1 holds the book type
 * (1 text, 2 pictures); 0x0b the length of the text in bytes; 0x0c ends the book. Ids 0x81 (order of
 * the text blocks), 0x82 (cover: type byte first), 0x83 (chapter offsets), 0x84 (chapter titles) and
 * 0x87 (page offsets) end with a 4-byte check; the '$' chunk with that check carries their data: '$',
 * check (4), length of the whole chunk (4), data. Every other '$' chunk is a zlib-compressed block
 * of the UTF-16LE text, where U+2029 breaks paragraphs. Chapter offsets count bytes of that text;
 * chapter titles are a length byte followed by the UTF-16LE title.
 */
public class Umd extends BaseEBook {
	private static final int MAGIC = 0xde9a9b89;
	private static final String COVER = "umd_cover.jpg";

	private String umd_filename;
	private String content;
	private byte[] cover;
	private final ArrayList<Integer> starts = new ArrayList<Integer>(); // chapter starts in content
	/**
	 * Built on the first call to getImageFileList and reused afterwards.
	 */
	private ArrayList<String> imageFiles;

	public Umd(String filename) {
		this(filename, false);
	}

	/**
	 * Any failure, including running out of memory, sets errMsg and leaves inited false. With
	 * bookInfoOnly the text is never inflated, so content stays null and the chapter list stays
	 * empty.
	 */
	public Umd(String filename, boolean bookInfoOnly) {
		umd_filename = filename;
		inited = false;
		totalSize = -1;
		isHtml = false;
		chapters = new ArrayList<Chapter>();
		File f = new File(filename);
		try {
			if (!f.isFile()) throw new FileNotFoundException(filename);
			read(f, bookInfoOnly);
			// In info-only mode only a thumbnail is wanted, so the full cover is not saved.
			checkBookCover(!bookInfoOnly);
		} catch (OutOfMemoryError e) {
			System.gc();
			errMsg = A.errorMsg(e);
			A.error(e);
			return;
		} catch (Exception e) {
			A.log("**ERROR BOOK***" + filename);
			errMsg = A.errorMsg(e);
			A.error(e);
			return;
		}
		inited = true;
	}

	/**
	 * Reads a little-endian int; for example the bytes 89 9b 9a de give 0xde9a9b89. The caller
	 * must keep p + 3 inside the array.
	 */
	private static int int32(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
	}

	private static int readInt32(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return int32(b, 0);
	}

	private static String utf16(byte[] b, int p, int len) throws IOException {
		// Masking with ~1 drops an odd trailing byte, so 7 bytes decode as 3 chars. Paragraph
		// separators become newlines and outer whitespace is trimmed.
		return new String(b, p, len & ~1, "UTF-16LE").replace('\u2029', '\n').trim();
	}

	private void read(File f, boolean infoOnly) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f), 65536));
		try {
			if (readInt32(in) != MAGIC) throw new IOException("Not a UMD book: " + f.getName());
			// An entry is removed when its '$' chunk arrives, so each declaration claims one data
			// chunk. A '$' chunk whose check has no entry is taken as a text block.
			HashMap<Integer, Integer> expected = new HashMap<Integer, Integer>(); // check -> chunk id
			ArrayList<Integer> blockIds = new ArrayList<Integer>();
			HashMap<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
			int[] order = null, offsets = null;
			ArrayList<String> titles = new ArrayList<String>();
			String[] info = new String[10];
			int textLength = -1;
			while (true) {
				int c = in.read();
				if (c == -1) break;
				if (c == '#') {
					int id = in.readUnsignedByte() | in.readUnsignedByte() << 8;
					in.readUnsignedByte(); // flag
					// The length byte counts the 5 header bytes ('#', id, flag, length), so 0x0d
					// leaves 8 data bytes. A value under 5 is rejected.
					int len = in.readUnsignedByte() - 5;
					if (len < 0) throw new IOException("Broken UMD chunk " + id);
					byte[] data = new byte[len];
					in.readFully(data);
					// Reading stops here, and anything after the end chunk is ignored.
					if (id == 0x0c) break;
					if (id == 1 && len > 0 && data[0] != 1) throw new IOException("UMD picture books are not supported");
					if (id >= 2 && id <= 9) info[id] = utf16(data, 0, len);
					else if (id == 0x0b && len >= 4) textLength = int32(data, 0);
					else if ((id == 0x81 || id == 0x82 || id == 0x83 || id == 0x84 || id == 0x87) && len >= 4)
						expected.put(int32(data, len - 4), id);
				} else if (c == '$') {
					int check = readInt32(in);
					// The 9 header bytes ('$', check, length) are excluded from the data.
					int len = readInt32(in) - 9;
					if (len < 0) throw new IOException("Broken UMD data chunk");
					Integer id = expected.remove(check);
					// Text blocks are not needed for info only. Page offsets are never used, so
					// they are always skipped.
					if (id == null && infoOnly || id != null && id == 0x87) {
						skip(in, len);
						continue;
					}
					byte[] data = new byte[len];
					in.readFully(data);
					if (id == null) {
						blockIds.add(check);
						blocks.put(check, data);
					} else if (id == 0x81) order = int32s(data);
					else if (id == 0x82) cover = data;
					else if (id == 0x83) offsets = int32s(data);
					else if (id == 0x84) {
						// Each entry is a length byte and that many bytes. For data 04 'A' 00 'B'
						// 00 the loop adds "AB" and p becomes 5. Math.min clamps a last entry cut
						// short by the end of the data.
						for (int p = 0; p < data.length;) {
							int l = data[p] & 0xff;
							titles.add(utf16(data, p + 1, Math.min(l, data.length - p - 1)));
							p += l + 1;
						}
					}
				} else throw new IOException("Broken UMD book: " + f.getName());
			}

			bookName = info[2];
			author = info[3];
			if (!T.isNull(info[7])) categories.add(info[7]);
			// The description is the publisher, then the year with the month and day appended by
			// dashes: publisher P, year Y and month M give "P, Y-M".
			StringBuilder d = new StringBuilder();
			if (!T.isNull(info[8])) d.append(info[8]);
			if (!T.isNull(info[4])) d.append(d.length() > 0 ? ", " : "").append(info[4])
					.append(T.isNull(info[5]) ? "" : "-" + info[5]).append(T.isNull(info[6]) ? "" : "-" + info[6]);
			description = d.toString();
			if (infoOnly) return;

			// Blocks named in the order list come first, skipping ids with no block. The remaining
			// blocks follow in file order, so no block is lost.
			ArrayList<Integer> ids = blockIds;
			if (order != null && order.length > 0) {
				ids = new ArrayList<Integer>();
				for (int id : order) if (blocks.containsKey(id)) ids.add(id);
				for (int id : blockIds) if (!ids.contains(id)) ids.add(id);
			}
			// The declared text length only sizes the buffer and does not limit the output.
			ByteArrayOutputStream text = new ByteArrayOutputStream(textLength > 0 ? textLength : 65536);
			Inflater inflater = new Inflater();
			byte[] buf = new byte[65536];
			try {
				for (int id : ids) {
					// Each block is a separate zlib stream, so the inflater is reset before it
					// gets new input.
					inflater.reset();
					inflater.setInput(blocks.get(id));
					while (!inflater.finished()) {
						int n = inflater.inflate(buf);
						// A truncated block, or one that asks for a dictionary, produces no more
						// bytes, so the loop ends rather than spinning.
						if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
						text.write(buf, 0, n);
					}
				}
			} catch (java.util.zip.DataFormatException e) {
				throw new IOException("Broken UMD text block: " + e.getMessage());
			} finally {
				inflater.end();
			}
			byte[] bytes = text.toByteArray();
			// An odd final byte is dropped before decoding, as utf16 does, but the text is not
			// trimmed, so byte offsets divided by 2 stay valid char positions.
			content = new String(bytes, 0, bytes.length & ~1, "UTF-16LE").replace('\u2029', '\n');
			if (content.length() == 0) throw new IOException("No text in " + f.getName());
			// The size counts chars of content, not bytes.
			totalSize = content.length();
			makeChapters(offsets, titles);
		} finally {
			in.close();
		}
	}

	/**
	 * skipBytes may skip fewer bytes than asked, so the loop repeats. No progress is taken as end
	 * of file.
	 */
	private static void skip(DataInputStream in, int len) throws IOException {
		while (len > 0) {
			int n = in.skipBytes(len);
			if (n <= 0) throw new EOFException();
			len -= n;
		}
	}

	/**
	 * Trailing bytes short of a whole int are ignored; 10 bytes give 2 ints.
	 */
	private static int[] int32s(byte[] data) {
		int[] result = new int[data.length / 4];
		for (int i = 0; i < result.length; i++) result[i] = int32(data, i * 4);
		return result;
	}

	/** Chapter i runs from its offset (chapter 0 from the start) to the next one; no offsets: one chapter. */
	private void makeChapters(int[] offsets, ArrayList<String> titles) {
		int len = content.length();
		if (offsets == null || offsets.length == 0) offsets = new int[] { 0 };
		for (int i = 0; i < offsets.length; i++) {
			// Offsets are byte positions, so they are halved and clamped. With 100 chars and
			// offsets {0, 40, 120}, the chapters span 0..20, 20..60 and 60..100. The end never
			// falls below the start, so sizes are never negative.
			int s = i == 0 ? 0 : Math.min(len, Math.max(0, offsets[i] / 2));
			int e = i == offsets.length - 1 ? len : Math.min(len, Math.max(s, offsets[i + 1] / 2));
			// A missing or empty title falls back to the book name for a single chapter, otherwise
			// to the 1-based chapter number.
			String name = i < titles.size() && titles.get(i).length() > 0 ? titles.get(i)
					: offsets.length == 1 ? getBookName() : "" + (i + 1);
			Chapter c = new Chapter(name, null, null, e - s);
			c.pure_text_length = e - s;
			chapters.add(c);
			starts.add(s);
		}
		showChaptersAtBegin = chapters.size() > 1;
	}

	private void checkBookCover(boolean saveFullCover) {
		if (cover == null) return;
		try {
			// Nothing is regenerated when the wanted image already exists: a thumbnail in info
			// mode, or the full cover file in any mode.
			if (!saveFullCover && A.getBookThumbFile(umd_filename).length() > 0 || T.isFile(A.getBookCoverFile(umd_filename)))
				return;
			Bitmap bm = A.getBytesBitmap(cover, 0, 0);
			if (bm != null) A.generateBookCovers(bm, umd_filename, saveFullCover);
		} catch (Throwable e) {
			A.error(e);
		}
	}

	public boolean isInited() {
		return inited;
	}

	public String getBookName() {
		if (!T.isNull(bookName)) return bookName;
		String s = T.getOnlyFilename(umd_filename);
		int i = s.indexOf(" - ");
		// It splits a "Title - Author" filename, so "Tale - Ann" gives "Tale". When nothing
		// follows " - ", as in "Tale - ", the whole name is kept.
		return i == -1 || s.length() - i <= 3 ? s : s.substring(0, i);
	}

	public String getAuthor() {
		if (!T.isNull(author)) return author;
		String s = T.getOnlyFilename(umd_filename);
		int i = s.indexOf(" - ");
		return i == -1 || s.length() - i <= 3 ? "" : s.substring(i + 3);
	}

	public long getTotalSize() {
		// After a failed read totalSize is -1, so the size is rebuilt from the chapter sizes.
		if (totalSize <= 0) {
			totalSize = 0;
			for (Chapter c : chapters) totalSize += c.size;
		}
		return totalSize;
	}

	public String getCoverFile() {
		return cover == null ? null : COVER;
	}

	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	/** Plain text of the chapter (isHtml() is false), "" for an id out of range. */
	public String getChapterText(int chapterId) {
		if (content == null || chapterId < 0 || chapterId >= chapters.size()) return "";
		Chapter c = chapters.get(chapterId);
		if (c.text == null) {
			int s = starts.get(chapterId);
			// makeChapters keeps start plus size within content, so the substring cannot overrun.
			c.text = content.substring(s, s + (int) c.size);
		}
		return c.text;
	}

	public int getPriorTextLength(int chapterId) {
		int len = 0;
		if (chapterId >= 0 && chapterId < chapters.size())
			for (int i = 0; i < chapterId; i++) len += chapters.get(i).size;
		return len;
	}

	public MyHtml.MyImageGetter getMyImageGetter() {
		if (myImageGetter == null) {
			myImageGetter = new MyHtml.MyImageGetter() {
				public Drawable getDrawable(String source, boolean original) {
					Drawable d = getDrawableFromSource(source, 0);
					// Returns the drawable scaled for display unless the original is asked for.
					return d == null || original ? d : A.getDisplayDrawable(d);
				}

				public Rect getDrawableBounds(String source, boolean original) {
					Drawable d = getDrawable(source, original);
					return d == null ? null : d.getBounds();
				}
			};
		}
		return myImageGetter;
	}

	public Html.ImageGetter getImageGetter() {
		return null;
	}

	/** The cover is the only picture of a text book. */
	public Drawable getDrawableFromSource(String source, int size) {
		if (cover == null || !COVER.equals(source)) return null;
		try {
			Bitmap bm = A.getBytesBitmap(cover, size, 0);
			return bm == null ? null : new BitmapDrawable(A.getContext().getResources(), bm);
		} catch (OutOfMemoryError e) {
			A.error(e);
			System.gc();
		}
		return null;
	}

	public ArrayList<String> getImageFileList() {
		if (imageFiles == null) {
			imageFiles = new ArrayList<String>();
			if (cover != null) imageFiles.add(COVER);
		}
		return imageFiles;
	}

	public String dealSplitHtml(int chapterId, int splitIndex, int totalSplits, String html) {
		return html;
	}

	public FootNote getFootNote(String tag) {
		return null;
	}

	public String getSingleFileText(String filename) {
		return null;
	}

	/** The book's only file is its cover, written to the book cache on request. */
	public String getCacheFilename(Uri uri) {
		// Only a URI whose decoded filename is the cover name is served.
		if (cover == null || !COVER.equals(T.getFilename(Uri.decode(uri.toString())))) return null;
		String file = A.book_cache + umd_filename + "/" + COVER;
		// An existing copy is reused. Null means the write failed.
		return T.isFile(file) || T.inputStream2File(T.Byte2InputStream(cover), file) ? file : null;
	}

	public boolean isDrmProtected() {
		return false;
	}

	public String getFontFile(String fontName) {
		return null;
	}

	public boolean showChaptersAtBegin() {
		return showChaptersAtBegin;
	}
}
