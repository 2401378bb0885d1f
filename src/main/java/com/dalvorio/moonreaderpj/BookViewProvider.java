/*
 * Serves book files to content URIs as read-only file descriptors and supports no other provider
 * operation. Before a file is opened, the reader's current CSS is written into HTML-like files in
 * place. A.ebook maps each URI to a cache file, and insertCSS edits that file on disk.
 */
package com.dalvorio.moonreaderpj;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.MRBookView;

import java.io.File;

public class BookViewProvider extends ContentProvider {
	public static final String URI_PREFIX = "content://com.dalvorio.moonreaderpj.provider"; 

	@Override
	public String getType(Uri uri) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		ParcelFileDescriptor pfd = null;
		A.log("*uri=" + Uri.decode(uri.toString()) + " -mode:" + mode);

		try {
			String filename = A.ebook.getCacheFilename(uri);
			if (filename != null) {
				File f = new File(filename);
				if (f.isFile()) {
					String filename2 = insertCSS(filename);
					if (!filename2.equals(filename)) f=new File(filename2);
					pfd = ParcelFileDescriptor.open(f,
						ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
		} catch (Throwable e) {
			A.error(e);
		}
		return pfd;
	}
	
	/**
	 * Skips styling when the CSS is null or 5 chars or fewer, which also keeps the 5-char prefix
	 * and suffix checks below in range. It always returns the name it was given; its changes are
	 * written to that file.
	 */
	private String insertCSS(String filename) {
		String css = MRBookView.css;
		if (css == null || css.length() <= 5) return filename;
		
		try {
			String ver = "-webkit-writing-mode: vertical-rl;";
			// The vertical writing-mode rule is added just before the last closing brace of the
			// CSS.
			if (A.verticalAlignment) {
				int i1=css.lastIndexOf("}");
				css = css.substring(0,i1) + ver + css.substring(i1);
			}
			
			//speical css
			String txt = MRBookView.ebook_css;
			if (!T.isNull(txt)) {
				// The vertical rule is removed from the ebook CSS, and the rest goes right after
				// the first '>' of the CSS block.
				int i1=txt.indexOf(ver);
				if (i1!=-1) {
					txt = txt.substring(0,i1)+txt.substring(i1+ver.length());
				}
				int i2=css.indexOf(">")+1;
				css = css.substring(0, i2) + "\n" +txt +"\n"+ css.substring(i2);
			}
			
			String ext = T.getFileExt(filename);
			String txt2 = T.getFileText(filename, A.fileEncoding == null ? "UTF-8" : A.fileEncoding);
			String txt3 = txt2.toLowerCase();
			//deal with xml files, but this txt2 may have something unknown in the head or body
			int i = txt3.indexOf("<html");
			// Anything before the "<html" tag is dropped from both the original and lowercased
			// copies, so indexes stay aligned.
			if (i>0) {txt2 = txt2.substring(i); txt3 = txt3.substring(i);}
					
			if (ext.endsWith(".htm") || ext.endsWith(".html") || isOtherHtml(ext) || i != -1) {
				// If the file already starts like the CSS block, everything up to the block's last
				// 5 chars is removed, so opening again does not stack copies.
				if (txt2.startsWith(css.substring(0, 5))) {
					txt2 = txt2.substring(txt2.indexOf(css.substring(css.length() - 5)) + 5);
				}

				i = txt3.indexOf("<head");
				if (i == -1) i = txt3.indexOf("<body");
				// Moves i just past the '>' closing the <head> tag, or the <body> tag if there is
				// no head. The CSS is inserted there unless it is already present; with neither
				// tag it is put at the front.
				if (i >= 0) i = txt2.indexOf(">", i) + 1;
				if (i > 0) {
					if (!txt2.startsWith(css, i)) txt2 = txt2.substring(0, i) + css + txt2.substring(i);
				} else txt2 = css + "\n" + txt2;
					
					//deal with spechial tags
				txt2 = dealSpecialTags(txt2);
				T.saveFileText(filename, txt2, A.fileEncoding);
			}			
		} catch (Throwable e) {
			A.error(e);
		}
		return filename;
	}
	
	private String dealSpecialTags(String txt) {
		txt = txt.replace("&thinsp;", " ");
		txt = txt.replace("&hellip;", "...");
		return txt;
	}
	
	public static boolean isOtherHtml(String ext) {
		return (ext.endsWith(".xhtm") || ext.endsWith(".xhtml") || ext.endsWith(".xml"));
	}
}
