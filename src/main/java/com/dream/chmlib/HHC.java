package com.dream.chmlib;

import java.util.ArrayList;

/**
 * The table of contents of a CHM book as a flat list in reading order: FileHHC's tree of entries
 * walked depth first, each chapter with its depth as indent.
 */
public class HHC {
	public static class HChapter {
		public String name;
		/** Entry name of the chapter's page, the link as written when no entry has it, or "" for a heading. */
		public String filename;
		/** Size in bytes of the chapter's page (0 for a heading). */
		public long size;
		public boolean hasSubChapter;
		public int indent;
	}

	public ArrayList<HChapter> hChapters = new ArrayList<HChapter>();

	public HHC(FileHHC fileHHC, ChmDocument doc) {
		// A file without a root gives an empty list.
		if (fileHHC.root != null) add(fileHHC.root.children, 0, doc);
	}

	private void add(ArrayList<FileHHC.Entry> entries, int indent, ChmDocument doc) {
		if (entries == null) return;
		for (FileHHC.Entry e : entries) {
			HChapter c = new HChapter();
			c.name = e.name != null ? e.name : "";
			c.filename = e.url != null ? e.url : "";
			// An unresolved link keeps its text as written, and size stays 0.
			DirectoryEntry de = doc.getDirectoryEntry(c.filename);
			if (de != null) {
				c.filename = de.name;
				c.size = de.length;
			}
			c.hasSubChapter = e.children != null && e.children.size() > 0;
			c.indent = indent;
			hChapters.add(c);
			// Children follow their parent directly, one indent deeper, giving depth-first order.
			add(e.children, indent + 1, doc);
		}
	}
}
