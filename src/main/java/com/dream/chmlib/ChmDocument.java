package com.dream.chmlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * An open CHM (ITSF) file: its headers (HeaderITSF, HeaderITSP), the directory read from the
 * listing chunks (ChunkPMGL), the #SYSTEM, #WINDOWS and #STRINGS files (FileSystem, FileWindows),
 * and the entries' data, read straight from content section 0 or decompressed from the LZX
 * section 1 (FileControlData, FileResetTable, LZXDecoder).
 */
public class ChmDocument {
	private static final String CONTENT = "::DataSpace/Storage/MSCompressed/Content";
	private static final String CONTROL_DATA = "::DataSpace/Storage/MSCompressed/ControlData";
	private static final String RESET_TABLE = "::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";

	private final ByteBufferFileCache file;
	public HeaderITSF itsf;
	/** Entry name of the default topic (the page the book opens on), or null. */
	public String homePage;
	/** Entry name of the contents (.hhc) file, or null. */
	public String hhcFile;
	private final LinkedHashMap<String, DirectoryEntry> entries = new LinkedHashMap<String, DirectoryEntry>();
	private final HashMap<String, DirectoryEntry> lowerCaseEntries = new HashMap<String, DirectoryEntry>();
	private long contentOffset;

	// LZX section
	private DirectoryEntry compressedContent;
	private FileResetTable resetTable;
	private LZXDecoder lzx;
	private int resetBlockCount;
	private long lastBlock = -1;
	private byte[] lastBlockData;

	public ChmDocument(String chmFile) throws IOException {
		file = new ByteBufferFileCache(new RandomAccessFile(chmFile, "r"));
		try {
			open();
		} catch (RuntimeException e) {
			file.close();
			throw e;
		}
	}

	/** Closes the book's file; no entry can be read after it. */
	public void close() {
		file.close();
	}

	private void open() {
		file.seekAbsolute(0);
		file.resetSize();
		itsf = new HeaderITSF(file);
		file.seekAbsolute(itsf.offsetDirectorySection);
		file.resetSize();
		HeaderITSP itsp = new HeaderITSP(file);
		contentOffset = itsf.offsetContentSection != 0 ? itsf.offsetContentSection
				: itsf.offsetDirectorySection + itsf.lengthDirectorySection;

		if (itsp.dirChunkSize < 64 || itsp.dirChunkSize > 1 << 20) throw new ChmParseException("Invalid directory chunk size: " + itsp.dirChunkSize);
		long chunksStart = itsf.offsetDirectorySection + itsp.headLength;
		for (int i = 0; i < itsp.chunkNumberOfDirectory; i++) {
			file.seekAbsolute(chunksStart + (long) i * itsp.dirChunkSize);
			file.resetSize(itsp.dirChunkSize);
			byte[] chunk = file.readBytes(itsp.dirChunkSize);
			if (chunk[0] != 'P' || chunk[1] != 'M' || chunk[2] != 'G' || chunk[3] != 'L') continue;
			ChunkPMGL pmgl = new ChunkPMGL(new ByteBufferArray(chunk, ChunkPMGL.TAG.length, chunk.length - ChunkPMGL.TAG.length));
			for (DirectoryEntry e : pmgl.directoryEntries) {
				entries.put(e.name, e);
				String lower = e.name.toLowerCase(Locale.US);
				if (!lowerCaseEntries.containsKey(lower)) lowerCaseEntries.put(lower, e);
			}
		}
		if (entries.isEmpty()) throw new ChmParseException("The CHM directory holds no entries");

		FileSystem system = null; // the #SYSTEM file
		DirectoryEntry e = entries.get("/#SYSTEM");
		if (e != null) try {
			system = new FileSystem(readEntry(e), getCharset());
		} catch (RuntimeException ex) {
			// a damaged #SYSTEM file only loses the defaults it names
		}
		String windowsHome = null, windowsHHC = null;
		DirectoryEntry windows = entries.get("/#WINDOWS"), strings = entries.get("/#STRINGS");
		if (windows != null && strings != null) try {
			FileWindows w = new FileWindows(readEntry(windows));
			if (w.entries.length > 0) {
				byte[] s = readEntry(strings);
				windowsHome = stringAt(s, w.entries[0].offHome);
				windowsHHC = stringAt(s, w.entries[0].offHHC);
			}
		} catch (RuntimeException ex) {
			// a damaged #WINDOWS file only loses these defaults
		}

		homePage = entryName(system != null ? system.defaultTopic : null);
		if (homePage == null) homePage = entryName(windowsHome);
		if (homePage == null) for (DirectoryEntry f : listFiles()) {
			String n = f.name.toLowerCase(Locale.US);
			if (n.endsWith(".htm") || n.endsWith(".html")) {
				homePage = f.name;
				break;
			}
		}
		hhcFile = entryName(system != null ? system.contentFile : null);
		if (hhcFile == null) hhcFile = entryName(windowsHHC);
		if (hhcFile == null) for (DirectoryEntry f : listFiles())
			if (f.name.toLowerCase(Locale.US).endsWith(".hhc")) {
				hhcFile = f.name;
				break;
			}
	}

	private String stringAt(byte[] strings, int offset) {
		if (offset <= 0 || offset >= strings.length) return null;
		int end = offset;
		while (end < strings.length && strings[end] != 0) end++;
		try {
			return new String(strings, offset, end - offset, getCharset());
		} catch (UnsupportedEncodingException e) {
			return new String(strings, offset, end - offset);
		}
	}

	private String entryName(String name) {
		DirectoryEntry e = getDirectoryEntry(name);
		return e == null ? null : e.name;
	}

	/** Text encoding of the book's pages and strings, from the file's language id. */
	public String getCharset() {
		return itsf.getCharset();
	}

	/**
	 * The entry a name or link points at: the exact name, else the name read as a link from the root
	 * ("page.htm", "./page.htm#part", "file.chm::/page.htm", %-escapes) and, failing that, ignoring
	 * case. null when there is none.
	 */
	public DirectoryEntry getDirectoryEntry(String name) {
		if (name == null || name.length() == 0) return null;
		DirectoryEntry e = entries.get(name);
		if (e != null) return e;
		String n = name.replace('\\', '/');
		int p = n.indexOf("::");
		if (p >= 0) n = n.substring(p + 2);
		p = n.indexOf('#');
		if (p >= 0) n = n.substring(0, p);
		p = n.indexOf('?');
		if (p >= 0) n = n.substring(0, p);
		if (n.indexOf('%') >= 0) try {
			n = URLDecoder.decode(n.replace("+", "%2B"), "UTF-8");
		} catch (Exception ex) {
			// not an escaped name: keep it as it is
		}
		StringBuilder sb = new StringBuilder();
		for (String part : n.split("/")) {
			if (part.length() == 0 || part.equals(".")) continue;
			if (part.equals("..")) {
				int slash = sb.lastIndexOf("/");
				if (slash >= 0) sb.setLength(slash);
			} else sb.append('/').append(part);
		}
		n = sb.toString();
		if (n.length() == 0) return null;
		e = entries.get(n);
		if (e == null) e = lowerCaseEntries.get(n.toLowerCase(Locale.US));
		return e;
	}

	/** The book's own files: every entry under "/" but folders and the "/#..." and "/$..." system files. */
	public List<DirectoryEntry> listFiles() {
		List<DirectoryEntry> list = new ArrayList<DirectoryEntry>();
		for (DirectoryEntry e : entries.values())
			if (e.name.startsWith("/") && !e.name.endsWith("/") && !e.name.startsWith("/#") && !e.name.startsWith("/$"))
				list.add(e);
		return list;
	}

	public byte[] readEntry(DirectoryEntry e) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(e.length);
		try {
			writeEntry(e, out);
		} catch (IOException ex) {
			throw new ChmParseException(ex);
		}
		return out.toByteArray();
	}

	/** Writes the entry's data to out. */
	public synchronized void writeEntry(DirectoryEntry e, OutputStream out) throws IOException {
		if (e.length == 0) return;
		if (!e.isCompressed()) {
			copyRaw(contentOffset + e.offset, e.length, out);
			return;
		}
		if (e.contentSection != 1) throw new ChmParseException("Unknown content section " + e.contentSection + ": " + e.name);
		initLzx();
		long blockSize = resetTable.blockSize;
		long pos = e.offset & 0xffffffffL, end = pos + e.length;
		while (pos < end) {
			long block = pos / blockSize;
			byte[] data = decompressBlock(block);
			int from = (int) (pos - block * blockSize);
			int n = (int) Math.min(data.length - from, end - pos);
			if (n <= 0) throw new ChmParseException("Entry runs past the compressed section: " + e.name);
			out.write(data, from, n);
			pos += n;
		}
	}

	private void copyRaw(long offset, int length, OutputStream out) throws IOException {
		file.seekAbsolute(offset);
		file.resetSize(length);
		byte[] buf = new byte[8192];
		int done = 0;
		while (done < length) {
			int n = file.readBytes(buf, 0, Math.min(buf.length, length - done));
			if (n <= 0) throw new ChmParseException("Unexpected end of the CHM file");
			out.write(buf, 0, n);
			done += n;
		}
	}

	private void initLzx() {
		if (lzx != null) return;
		DirectoryEntry content = entries.get(CONTENT), control = entries.get(CONTROL_DATA), reset = entries.get(RESET_TABLE);
		if (content == null || control == null || reset == null) throw new ChmParseException("The CHM has no LZX section description");
		FileControlData ctl = new FileControlData(new ByteBufferArray(readEntry(control)));
		FileResetTable table = new FileResetTable(new ByteBufferArray(readEntry(reset)));
		if (table.blockSize <= 0 || table.blockSize > ctl.windowSize) throw new ChmParseException("Invalid LZX block size: " + table.blockSize);
		// The decoder is reset every interval / (window / 2) * windows-per-reset (cacheSize) blocks.
		long count = ctl.lzxResetInterval / (ctl.windowSize / 2) * Math.max(1, ctl.cacheSize);
		resetBlockCount = (int) Math.max(1, count);
		compressedContent = content;
		resetTable = table;
		lzx = new LZXDecoder(ctl.windowSize);
	}

	/** The uncompressed data of a reset-table block, decoding from the last reset point when needed. */
	private byte[] decompressBlock(long block) throws IOException {
		if (block == lastBlock) return lastBlockData;
		if (block >= resetTable.locations.length) throw new ChmParseException("Block " + block + " past the reset table");
		long start = block - block % resetBlockCount;
		if (lastBlock >= start && lastBlock < block) start = lastBlock + 1;
		for (long b = start; b <= block; b++) {
			if (b % resetBlockCount == 0) lzx.reset();
			long cmpStart = resetTable.locations[(int) b];
			long cmpEnd = b + 1 < resetTable.locations.length ? resetTable.locations[(int) b + 1] : resetTable.compressedLength;
			int cmpLen = (int) (cmpEnd - cmpStart);
			if (cmpLen < 0 || cmpLen > resetTable.blockSize + 6144) throw new ChmParseException("Invalid compressed block length " + cmpLen);
			byte[] in = new byte[cmpLen + 8];
			file.seekAbsolute(contentOffset + compressedContent.offset + cmpStart);
			file.resetSize(cmpLen);
			int done = 0;
			while (done < cmpLen) {
				int n = file.readBytes(in, done, cmpLen - done);
				if (n <= 0) throw new ChmParseException("Unexpected end of the CHM file");
				done += n;
			}
			// Every frame, the last one too, is coded as a whole block.
			byte[] out = new byte[(int) resetTable.blockSize];
			lastBlock = -1;
			lzx.decompress(in, cmpLen, out, out.length);
			lastBlock = b;
			lastBlockData = out;
		}
		return lastBlockData;
	}
}
