/*
 * Presents a MOBI book through the BaseEBook reader interface. The constructor opens the decoder
 * and reads the table-of-contents refs, image indices and metadata. Unless only book info is
 * wanted, it also reads the whole decompressed text into one byte array. Chapters are built lazily
 * from refs that have a position, and chapterRefs maps each chapter back to its ref. Chapter text
 * is decoded on demand from the byte range between consecutive ref positions, and img tags are
 * rewritten to "image-N" sources that the image getter looks up through the decoder.
 */
package com.dalvorio.books;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;

import com.zenroto.app.mobi.MobiDecoder;
import com.zenroto.app.mobi.MobiTextStream;
import com.dalvorio.staticlayout.MyHtml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Mobi extends BaseEBook{
	private MobiDecoder mobi = null;
	private MobiDecoder.Ref[] refs = null;
	private int[] images= null;
	private byte[] content =null;
	/**
	 * Maps a chapter list index to its index in refs, because some refs are skipped when chapters
	 * are built.
	 */
	private ArrayList<Integer> chapterRefs = new ArrayList<Integer>();
	private String mobi_filename;
	private Context context;
	
	public Mobi(Context context, String filename) {
		this(context, filename, false);
	}
	public Mobi(Context context, String filename, boolean bookInfoOnly) {
		// Stays false when an error is caught below, and errMsg then holds the reason.
		inited = false;
		mobi_filename = filename;
		this.context = context;;
		try {
			mobi = new MobiDecoder(context, filename);
			refs = mobi.getTocRefs();
			images = mobi.getImageIndices();
			getDescriptionAndCategories();
			if (!bookInfoOnly) {
				loadContent();
				// A failed loadContent leaves content null, so getChapters returns an empty list
				// and inited stays false.
				if (getChapters().size() > 0)
				  inited = true;
			} else
				inited = true;
			// Runs in both modes; in full mode it may hand the work to a background thread.
			getBookCover(bookInfoOnly);		  			
		} catch(OutOfMemoryError e) {
			System.gc();
			A.error(e);
			this.errMsg = "OutOfMemory Error, this mobi file is too large to open in this device.";
		} catch(Throwable e) {
			errMsg = A.errorMsg(e);
			A.error(e);
		} 
	}
	
	private void getDescriptionAndCategories() {
		for (String s : mobi.getSubjects()) {
			categories.add(s);
		}
		String s = Html.fromHtml(mobi.getDescription()).toString();
		// The two prefixes are checked in order, so "SUMMARY:EDITORIAL REVIEW:Text" becomes
		// "Text"; 8 and 17 are the prefix lengths.
		if (s.startsWith("SUMMARY:")) s = s.substring(8);
		if (s.startsWith("EDITORIAL REVIEW:")) s = s.substring(17);
		description = s;
	}
	
	private void loadContent() {
		try {
			MobiTextStream s = new MobiTextStream(mobi);
			mobi.setReadTextSection(-1);
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];			
			// Reads in 1 KB chunks until read returns zero or less, keeping the entire text in
			// memory; on an exception content stays null.
			while(true) {
				int len = s.read(buffer);
				if (len <= 0) break;
				bout.write(buffer, 0, len);
			}
			
			content = bout.toByteArray();
		} catch (Exception e) {
			A.error(e);
		}
	}
	
	public boolean isInited() {
		return inited;
	}
	
	public String getBookName() {
		if (bookName == null) {
			try {
				bookName = mobi.getTitle();
			} catch (Exception e) {
				A.error(e);
				bookName = T.getOnlyFilename(mobi_filename);
			}
			// A title with no spaces is treated as underscore-separated, so "My_Book" becomes "My
			// Book".
			if (bookName.indexOf(" ")==-1) {
				bookName = bookName.replace("_", " ");
			}
		}
		return bookName;
	}
	
	public String getAuthor() {
		if (author == null)	{
			try {	
				String[] a = mobi.getAuthors();
				author = "";
				if (a != null) {
					for (String s:a) {
						// Joins the authors with ", ", so ["A", "B"] gives "A, B"; a null array
						// leaves an empty string.
						if (!"".equals(author)) author += ", ";
						author += s;
					}
				}
			} catch (Exception e) {
				A.error(e);
				author = null;
			}
		}
		String s;
		if (!T.isNull(author))
			s = author.trim();						
		else {
			// Takes the text after the first " - " in the file name: "Title - Author" gives i=5,
			// length 14, and 14-5=9>3, so the result is "Author". "Title - " gives 8-5=3 and so an
			// empty string.
			s = T.getOnlyFilename(mobi_filename);
		    int i = s.indexOf(" - ");
		    if (i == -1 || s.length()-i <= 3) 
		    	s = "";
		    else
		    	s = s.substring(i+3);
		}
		return s;
	}
	
	public long getTotalSize() {
		if (totalSize <= 0) 
		{
			totalSize = mobi.getTotalTextSize();
		    // A zero size is stored as 1 so the decoder isn't asked again on every call.
		    if (totalSize == 0) totalSize = 1;
		}
		return totalSize;
	}
	
	public ArrayList<Chapter> getChapters() {
		// The list is cached even when empty, so a null refs or content is only checked once.
		if (chapters == null)
		{
			chapters = new ArrayList<Chapter>();
			chapterRefs = new ArrayList<Integer>();
			if (refs == null)  return chapters;
			if (content == null) return chapters;
			
			int n;
			for (n = 0; n < refs.length; n++) {
				if (refs[n].indent > 0) {
					treeTOC = true;
					break;
				}
			}
			
			// When any ref is indented, every indent is raised by one so the top level becomes 1;
			// this changes refs in place and runs once because chapters is cached.
			if (treeTOC) {
				for (n = 0; n < refs.length; n++) 
					refs[n].indent++;
			}
			
			for (n = 0; n < refs.length; n++) {
				MobiDecoder.Ref ref = refs[n];
				// Drops a last ref titled "Table of Contents" when it isn't the only ref. Keeps
				// refs with a real position, or a lone ref when content is not empty.
				if (ref != null && (n <= 0 ||  n != refs.length - 1 || !ref.title.equals("Table of Contents"))
						&& (ref.position != -1  || 
						(refs.length <= 1 && content.length != 0)) 
				) {
				  String name = ref.title.trim();
				  Chapter c = new Chapter(name, null, null, getChapterLength(n));
				  c.indent = ref.indent;				  				 
				  // For example, indents 1 then 2 mark this chapter as having sub-chapters.
				  if (n < (refs.length - 1) && (ref.indent < refs[n+1].indent))
					  c.hasSubChapter = true;
				  chapters.add(c);																		
				  chapterRefs.add(n);
				}
			}
		}
		return chapters;		
	}
	
	public String getSingleFileText(String href) {
		return null;
	}
	
	private String replaceTags(String txt) {
		try {
			// Removes a cut-off tag fragment at the start of a byte range: 'class="x">Hello'
			// becomes "Hello". Text beginning with '<' is untouched.
			txt = txt.replaceFirst("^[^<>]*\\s*>", "");
			
			// recindex="5" becomes src="image-5", the same form that getCoverFile returns.
			txt = txt.replaceAll("<img .*?recindex=\"(.*?)\".*?>", "<img src=\"image-$1\" width=\"100\" height=\"100\"></img>");
			
		} catch(OutOfMemoryError e) {
			System.gc();
		} catch(Exception e) {
	      A.error(e);
		}
		
		return txt;
	}
	
	/**
	 * n is a ref index. With ref positions 0, 1200 and 3000 and 5000 content bytes, n=1 gives
	 * p=1200 and c=1800, and n=2 gives p=3000 and c=2000.
	 */
	private String getChapterTextUnsafe(int n) {
		String html;
		int p = 0, c = 0;
		try {
			if (n==0) {
				if (getChapters().size()==1)
				  c = content.length;
				else
				  c = refs[n+1].position;
			} else {
				p = refs[n].position;
				if (n < refs.length -1 && refs[n+1].position != -1)
				  c = refs[n+1].position - p;
				else
				  c = content.length - p;
			}
			// Reached when n is 0 and the second ref has no position, so the whole content is
			// used.
			if (c == -1) 
				c = content.length;
						
			html = mobi.decode(content, p, c);
			
			html = replaceTags(html);
			return html;
		} catch (Exception e) {
			A.error(e);
		}
		return "";		
	}
	
	public String getChapterText(int chapterId) {
		Chapter c = getChapters().get(chapterId);
		// Text is cached on the Chapter, so each chapter is decoded at most once.
		if (c.text == null)	{ 
			try {
				c.text = getChapterTextUnsafe(chapterRefs.get(chapterId));
				int l = c.text.length();
				// Short text is measured without its tags, so a chapter made only of markup counts
				// as empty.
				if (c.text.length()<50) 
					l = Html.fromHtml(c.text).toString().length();
				// An empty chapter whose name starts with "*" still gets a heading, with the "*"
				// removed.
				if (l == 0 && !c.name.startsWith("*")) 
					c.text = "";
				else {
				   if (l==0) {
					   String title = c.name;
					   if (title.startsWith("*")) title = title.substring(1);
					   c.text = "<h2>" + title + "</h2>"; 
				   }
				   c.text +=createBottomText(chapterId);
				}
			} catch (OutOfMemoryError e) {
				// The error message is stored as the chapter text, so this chapter is not retried.
				c.text = A.errorMsg(e);
				System.gc();
			}
			if (T.isNull(c.text)) c.text = "<center><h2>" + c.name + "</h2></center>";
		}
		return c.text;		
	}
	
	private String createBottomText(int chapterId) {
		// No prompt is added when the prompt is off or when any of these display modes is on.
		if (!A.chapterEndPrompt || A.trimBlankSpace
				|| A.verticalAlignment || A.useWebView)
			return "";
		int size = getChapters().size();
		try {
			// The last chapter gets no prompt because there is no next chapter to name.
			if (chapterId < size - 1 && chapterId >= 0) {
				int w;
				if (A.txtView != null)
					w = A.txtView.getWidth();
				else
					w = A.getScreenWidth2();
				String name = getChapters().get(chapterId + 1).name.trim();
				String t = " <br/><span align=\"right\"><font color=#6060EE><u>("
						+ A.getChapterEndText()
						+ (A.isAsiaLanguage ? "" : " ") + "\"" + name
						+ "\")" + "</u></font></span>";

				// If the one-line prompt is wider than the view but the quoted name alone fits, a
				// line break goes before the name. If even the name is too wide, the single-line
				// form is kept.
				if (A.txtView != null
						&& w > 0
						&& Layout.getDesiredWidth(A.myFromHtml(t),
								A.txtView.getPaint()) > w
						&& Layout.getDesiredWidth("\"" + name + "\")",
								A.txtView.getPaint()) < w) {
					t = " <br/><span align=\"right\"><font color=#6060EE><u>("
							+ A.getChapterEndText() + "<br/>" + "\""
							+ name + "\")" + "</u></font></span>";
				}
				return t;
			}
		} catch (Exception e) {
			A.error(e);
		}
		return "";
	}
	
	public int getPriorTextLength(int chapterId) {
		// Sums the sizes of the chapters before chapterId: sizes 100, 200 and 300 with chapterId 2
		// give 300. An out-of-range id gives 0.
		int result = 0;
		if (chapterId >= 0 && chapterId < getChapters().size()) {
			for (int i = 0; i < chapterId; i++) {
				Chapter c = getChapters().get(i);
			    result += c.size;
			}
		}
		return result;
	}
	
	/**
	 * i is a ref index, and the estimate uses the decoder's total size. Positions 0, 1200 and 3000
	 * with a total of 5000 give 1200, 1800 and 2000.
	 */
	private long getChapterLength(int i) {
		long result;
		if (i==0) {
			if (refs.length > 1)
			   result = refs[1].position;
			else
			   result = getTotalSize();
		} else {
			if (i < refs.length-1)
			  result = refs[i+1].position - refs[i].position;
			else
			  result = getTotalSize() - refs[i].position;
		}
		
		return result;
	}
	
	public boolean isHtml() {
		return true;
	}
	
	public MyHtml.MyImageGetter getMyImageGetter() {
		if (myImageGetter == null) {
			// Created once and reused. The bounds come from building the drawable, so they are
			// null when there is no image.
			myImageGetter = new MyHtml.MyImageGetter() {
				@Override
				public Drawable getDrawable(String source, boolean splitOffline) {
					return getDrawableFromSource(source, 0);
				}		
				
				@Override
				public Rect getDrawableBounds(String source, boolean splitOffline) {					
					Drawable draw = getDrawable(source,  splitOffline);						
					if (draw != null) {
						return draw.getBounds();
					} else
					  return null;					
				}
			};	
		}
		return myImageGetter;
	}
	
	public boolean showChaptersAtBegin() {
		return true;
	}

	public String dealSplitHtml(int i, int j, int k, String html) {
		return html;
	}

	public FootNote getFootNote(String tag) {
		return null;
	}

	public String getCacheFilename(Uri uri) {
		String filename = uri.toString();
		A.log("---mobi URI: "+filename);
		// The part after ".mobi/" names the image: ".../book.mobi/images/image-3" gives
		// "images/image-3", and then its last segment, "image-3".
		int p = filename.toLowerCase().indexOf(".mobi/");
		filename = filename.substring(p+6).trim();
		
		String tmp_out_file = null;
		if (Uri.decode(filename).equals(A.tmp_out_file))
			tmp_out_file = A.tmp_out_file;
		else {		
		   filename = filename.substring(filename.lastIndexOf("/")+1, filename.length());
		   Bitmap bm = mobi.getImageBitmap(filename);
		   if (bm != null) {
			  // The bitmap is written to the book's cache folder only when that file doesn't exist
			  // yet; null is returned when there is no bitmap.
			  tmp_out_file = A.book_cache + mobi_filename + "/" + filename;
			  if (!T.isFile(tmp_out_file))
				  T.bitmapToFile(bm, tmp_out_file);
		   }		
		}
		return tmp_out_file;
	}

	public boolean isDrmProtected() {
		return false;
	}
	
	public Drawable getDrawableFromSource(String source, int scaleType) {
		Drawable drawable = null;
		try {
			// Returns null when images weren't read, when the bitmap is missing, or when loading
			// fails.
			if (mobi != null && images != null) {
				Bitmap bm = mobi.getImageBitmap(source);				
				if (bm != null) {	
					drawable = new BitmapDrawable (context.getResources(), bm);					
					drawable = A.getDisplayDrawable(drawable);					
				}
			}
		} catch(OutOfMemoryError e) {
			A.error(e);
			System.gc();
		} catch (Exception e) {
			A.error(e);
		}	
		
		return drawable;
	}
	
	ArrayList<String> imageFiles;
	public ArrayList<String> getImageFileList() {
		// Built once, with one decoder URL per image index.
		if (imageFiles == null) {
			imageFiles = new ArrayList<String>();
			if (mobi != null && images != null)
			  for (int i : images)
		          imageFiles.add(mobi.getImageUrl(i));
		}
		return imageFiles;
	}
	
	private void getBookCover(boolean bookInfoOnly) { //extract book cover
		try {
			// Cached covers end the work early: "_1.png" is checked only in info-only mode,
			// "_2.png" in both. Nothing is extracted when the book has no images.
			if (bookInfoOnly) {
				String s = A.download_cache_path+"/" +T.getFilename(mobi_filename) + "_1.png";
				if (T.isFile(s))	return;
			}
			
			String s = A.download_cache_path+"/" +T.getFilename(mobi_filename) + "_2.png";
			if (T.isFile(s))	return;
			
			if (getImageFileList().size() > 0) {
				if (!bookInfoOnly) {
					// Full opens extract on a low-priority thread and ask for the full cover;
					// info-only opens extract synchronously without it.
					Thread t = new Thread() {
						public void run() {
							long t = System.currentTimeMillis();
							getBookCover2(true);
							A.log("extract cover time:" + (System.currentTimeMillis() - t));
						}
					};
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();
					
				} else
					getBookCover2(false);
			}
			
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {
			A.error(e);
		}		
	}
	
	private void getBookCover2(boolean saveFullCover) {
		// Prefers the cover image index and falls back to the thumbnail when it is negative.
		int imgIndex = mobi.getCoverImageIndex();
		if (imgIndex < 0) imgIndex = mobi.getThumbImageIndex();			
		Bitmap bm = mobi.getImageBitmap(imgIndex);
		A.generateBookCovers(bm, mobi_filename, saveFullCover);
	}
	
	/**
	 * Returns the same "image-N" name that replaceTags produces, or null when there is no bitmap.
	 */
	public String getCoverFile() {
		int imgIndex = mobi.getCoverImageIndex();
		if (imgIndex < 0) imgIndex = mobi.getThumbImageIndex();			
		Bitmap bm = mobi.getImageBitmap(imgIndex);
		if (bm == null) return null;
		
		return "image-" + imgIndex;
	}
	
	public String getFontFile(String fontStyle) {
		return null;
	}
	
	public Html.ImageGetter getImageGetter() {
		return null;
	}
}
