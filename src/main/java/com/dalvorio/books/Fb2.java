/*
 * Parses an FB2 e-book, either a plain file or one packed in a zip, by scanning its text for tags
 * rather than using an XML parser, and produces chapters, footnotes, metadata and embedded base64
 * images. The constructors call getChaptersFromText, which opens the stream and reads text up to
 * the first <binary> tag with getFb2Body. It then pulls out the author, title, annotation, genre
 * and series, and flattens the body's sections into a chapter list with indent levels. Next it
 * collects notes into a final footnotes chapter and keeps reading the same BufferedReader in
 * checkCoverAndInitImages to index images and make the cover. Chapter text is turned into HTML
 * lazily, either by getChapterText or, when memory is short, one split at a time by dealSplitHtml.
 * In that low-memory case curStreamPos tracks byte offsets, so image data can be dropped and read
 * back from the file later.
 */
package com.dalvorio.books;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;

import com.dalvorio.components.CSS;
import com.dalvorio.components.MyZip_Base;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.opds.MyBase64;
import com.dalvorio.staticlayout.MyHtml;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Fb2 extends BaseEBook {
	/**
	 * Counts the images whose data was not kept at creation because memory was already low.
	 */
	private int notLoadImageCount;
	/**
	 * Created in getFb2Body and left just past the text that was read; checkCoverAndInitImages
	 * continues reading from it, so it must run after getFb2Body.
	 */
	private BufferedReader bufferReader;
	/**
	 * Markup between the opening <body> tag and the first <section>, or null when that markup
	 * renders as blank.
	 */
	private String epigraph;
	/**
	 * Offset of the first <section> tag inside the full book text, or -1 until getChaptersFromBody
	 * finds one.
	 */
	private int firstSecPos=-1;
	/**
	 * Raw annotation markup for getAnnotationHead; it is null when the annotation renders to blank
	 * text.
	 */
	private String annotText;
	private String annotHead;
	/**
	 * Full-parse constructor: inited becomes true only if the path is a file and parsing yields at
	 * least one chapter.
	 */
	public Fb2(String fb2_filename) {		
		this.fb2_filename = fb2_filename;
		inited = false;
		totalSize = -1;
		isHtml = true;
		showChaptersAtBegin = true;
		File file = new File(fb2_filename);
		if (file.isFile()){
			filesize = file.length();
			try {
				if (getChapters()==null) return;
				if (chapters.size()==0) return;
			} catch (Exception e) {
				errMsg = A.errorMsg(e);
				A.error(e);
				return;				
			}
				
	        inited = true;
    		System.gc();
		}
	}
	
	/**
	 * Sets inited before parsing; getChaptersFromText resets it to false on failure. When
	 * getAuthorAndBookName is true, only metadata and the cover are read and no chapters are
	 * built.
	 */
	public Fb2(String fb2_filename, boolean getAuthorAndBookName) {		
		inited = true;
		this.fb2_filename = fb2_filename;
		getChaptersFromText(getAuthorAndBookName);
	}
	
	@Override
	public boolean isInited() {
		return inited;
	}

	public String getBookName() {
		if (bookName!=null && !bookName.equals(""))
			return bookName.trim();
		
		// Falls back to the name that T.getOnlyFilename takes from the book path when no
		// <book-title> was found.
		return T.getOnlyFilename(fb2_filename);
	}
	
	public String getAuthor() {		
		return author==null?"":author.trim();
	}
	
	public long getTotalSize() {
		// Summed from the chapter sizes only while the stored total is not positive. Chapter sizes
		// are character counts that change once getChapterText converts a chapter.
		if (totalSize<=0) {
			for (Chapter c : chapters) {
				totalSize += c.size;
			}
		}
		return totalSize;
	}
			
	public String getChapterText(int i) {
		if (i<0 || i>=getChapters().size()) return "";
		Chapter c = getChapters().get(i);		
		// A null filename marks a chapter that has not been converted yet. It is set to "" before
		// the work starts, so conversion is tried at most once, even if it runs out of memory
		// partway.
		if (c.filename==null) {
			try {
				c.filename = "";
				// Parent chapters hold only the short text before their first nested section, so
				// they are always converted. Leaf chapters are converted here only when
				// enoughMemory allows; otherwise the raw FB2 text is returned and dealSplitHtml
				// converts it piece by piece.
				if (c.hasSubChapter) {
					String title = "<h2>"+getFixedTitle(c.name, c.additionalText)+"</h2>";
					// A heading that carries a footnote superscript after its first character gets
					// a leading line break.
					if (title.indexOf("<sup")>0) title = "<br>"+title;
					c.text = title + reverseFb2Tag(c.text)+createBottomText(i);
					// Only the first chapter is prefixed with the annotation and epigraph block.
					if (i==0) c.text = getAnnotationHead()+c.text;
				}
				else {
					if (enoughMemory()) {
						c.text = "<h2>"+getFixedTitle(c.name, c.additionalText)+"</h2>"+
						reverseFb2Tag(c.text)+createBottomText(i);
						if (i==0) c.text = getAnnotationHead()+c.text;
					}
				}
				// The size switches from raw length to converted length, which shifts the offsets
				// that getPriorTextLength reports for later chapters.
				c.size = c.text.length();
				// Newlines, tabs and tags are removed so the name reads as one plain line in the
				// table of contents.
				c.name = c.name.replace("\n", " ").replaceAll("<.*?>|\r|\t", "").trim();
			}catch (OutOfMemoryError e) {
				System.gc();
			} 
		}
		c.css = getFb2Css();
		c.css_str = css_text;
		return c.text;
	}
	
	private CSS css;
	private String css_text;
	/**
	 * Loads the stylesheet once per book. The fb2.css asset is copied into the xml folder if the
	 * copy is missing, and the copy is read; on failure the CSS is built from an empty string.
	 */
	private CSS getFb2Css() {
		if (css==null){
			css_text = "";
			try {
				String fb2_css_file = A.xml_files_folder+"/_fb2.css";
				if (!T.isFile(fb2_css_file)) T.inputStream2File(A.getContext().getAssets().open("fb2.css"), fb2_css_file);
				css_text = T.getFileText(fb2_css_file);
			} catch (Exception e) {
				A.error(e);
			}
			css = new CSS(css_text);
		}
		return css;
	}

	private String createBottomText(int i) {
		// Any of these display settings turns the prompt off. The last chapter and out-of-range
		// indexes also get an empty string.
		if (!A.chapterEndPrompt || A.trimBlankSpace || A.verticalAlignment || A.useWebView) return "";
		int size = getChapters().size();
		String text = "";
		try {
			if (i>=size-1 || i<0) return "";
			int width; //可以显示的宽度
			if (A.txtView!=null) width = A.txtView.getWidth();
			else width = A.getScreenWidth2();
			
			String title = getChapters().get(i+1).name.trim();
			
			// Builds an underlined, right-aligned prompt that names the next chapter's title in
			// quotes.
			text = " <br/><span align=\"right\"><font color=#6060EE><u>(" +A.getChapterEndText()+(A.isAsiaLanguage?"":" ")+"\""+title+"\")</u></font></span>";
			if (A.txtView!=null && width>0) {
				CharSequence spanned = A.myFromHtml(text);
				// If the prompt is wider than the view, but the quoted title alone fits, a line
				// break goes in before the title so the title sits on its own line.
				if (Layout.getDesiredWidth(spanned, A.txtView.getPaint())>width) {
					float titleLen = Layout.getDesiredWidth("\""+title+"\")", A.txtView.getPaint());
					if (titleLen<width) 
					text = " <br/><span align=\"right\"><font color=#6060EE><u>(" +A.getChapterEndText()+"<br/>"+"\""+title+"\")</u></font></span>";
				}
			}
		} catch (Exception e) {
			A.error(e);
			text = "";
		}
		return text;
	}
	
	/**
	 * Starts at 1 and adds the sizes of all chapters before the index. For sizes 100 and 250,
	 * index 2 gives 351; an index out of range gives 1.
	 */
	public int getPriorTextLength(int chapterIndex) {
		int len = 1;
		if (chapterIndex>=0 && chapterIndex<getChapters().size())
			for (int i=0 ; i<chapterIndex ; i++) {
				Chapter c = getChapters().get(i);
				len += c.size;
			}
		return len;
	}
	
	public boolean isHtml() {
		return isHtml;
	}
	
	public Html.ImageGetter getImageGetter() {
		// With no indexed images there is nothing to serve, so no getter is created. The wrapper
		// is created once and always asks for non-block images.
		if (images==null) return null;
		if (imageGetter==null) imageGetter = new Html.ImageGetter() {
		    public Drawable getDrawable(String source) {
		    	return getMyImageGetter().getDrawable(source, false);
		    }
		};
		return imageGetter;
	}
	
	public MyHtml.MyImageGetter getMyImageGetter() {
		if (images==null) return null;
		if (myImageGetter==null) myImageGetter = new MyHtml.MyImageGetter() {
			
			// getBinary may read the base64 text back from the book file when it was dropped, and
			// the result is then decoded to raw bytes.
			private byte[] getBytes(String file) {
				if (!images.containsKey(file)) return null;				
				String image = images.get(file).getBinary();
				byte[] bytes = MyBase64.decode(image);
				return bytes;
			}
			
			@Override
			public Drawable getDrawable(String file, boolean picBlock) {
				Drawable d = null;
				try {
					byte[] bytes = getBytes(file);
					if (bytes!=null) {
						Bitmap bmp = A.getBytesBitmap(bytes,0,0);
						d = new BitmapDrawable(A.getContext().getResources(), bmp);
						d = A.getDisplayDrawable(d);			
					}
				}  catch (OutOfMemoryError e) {
					A.error(e);
					System.gc();
				} catch (Exception e) {
					A.error(e);
				}
				return d;
			}

			@Override
			public Rect getDrawableBounds(String file, boolean picBlock) {
				// Bounds come from the decoded bytes and are then scaled for display; failures,
				// including running out of memory, return null.
				Rect rect = null;
				try {
					byte[] bytes = getBytes(file);
					if (bytes!=null) {
						Rect r = A.getBytesBitmapBounds(bytes);
						rect = A.getDisplayDrawableBounds(r);
					}
				}  catch (OutOfMemoryError e) {					
				} catch (Exception e) {
					A.error(e);
				}
				return rect;
			}
		};
		return myImageGetter;
	}

	@Override
	public Drawable getDrawableFromSource(String src, int bookCardCoverWidth) {
		BitmapDrawable d = null;
		if (images.containsKey(src)) {
			String image = images.get(src).getBinary();
			// The requested card width is passed to the decoder so the cover bitmap is sized for
			// the book card.
			Bitmap bmp = A.getBytesBitmap(MyBase64.decode(image),bookCardCoverWidth,0);
			d = new BitmapDrawable(A.getContext().getResources(), bmp);
		}
		return d;
	}

	ArrayList<String> imageFiles;
	public ArrayList<String> getImageFileList() {
		// The list is built on the first call and then cached, so images indexed after that call
		// are not added.
		if (imageFiles==null) {
			imageFiles = new ArrayList<String>();
			if (images!=null) {
				for (String key : images.keySet()) {
					imageFiles.add(key);
				}
			}
		}
		return imageFiles;
	}
	
	public boolean showChaptersAtBegin() {
		return showChaptersAtBegin;
	}

	public ArrayList<Chapter> getChapters() {
		if (chapters==null)
			chapters = getChaptersFromText(false);
		return chapters;
	}

	/**
	 * Filled by getNotesFromBody2 and looked up by id when footnote links are rewritten.
	 */
	ArrayList<FootNote> footNotes = new ArrayList<FootNote>();
	/**
	 * Image records keyed by the binary's id attribute; the map stays null until the first image
	 * with an id is indexed.
	 */
	HashMap<String, FB2Image> images;
	private int contentLoadLen;
	/**
	 * Tail of the text read by getFb2Body. It is put back in front of the first image-scan chunk
	 * so that a <binary tag split across a read boundary is not lost.
	 */
	private String lastBodyString;
	private void checkCoverAndInitImages(final String coverfId, String encoding, boolean getAuthorAndBookName) {
		// In metadata-only mode, the whole scan is skipped when the "_1.png" cover for this book
		// is already cached.
		if (getAuthorAndBookName) {
			String coverFilename = A.download_cache_path+"/"+T.getFilename(fb2_filename)+"_1.png";
			if (T.isFile(coverFilename)) return;
		}		
		
		final String coverFilename = A.download_cache_path+"/"+T.getFilename(fb2_filename)+"_2.png";
		final String coverStr;
		String cStr = null;
		StringBuilder contentBuf = null;
		try {			
			char[] b = new char[8192];
			int count;
			String segment;
			while ((count = bufferReader.read(b)) != -1){
				segment = String.valueOf(b, 0, count);
				String imgStr=null;
				if (contentBuf==null) {
					contentBuf = new StringBuilder();
					segment = lastBodyString + segment;
					contentBuf.append(segment);
					// The prefixed tail was already counted in the body's byte length, so its
					// bytes are taken off to keep the offset pointing at the start of the buffer.
					if (curStreamPos>0) curStreamPos -= getStrBytesLen(lastBodyString);
					imgStr = scanImageStr(contentBuf, coverfId, getAuthorAndBookName);
				}
				else {
					contentBuf.append(segment);
					imgStr = scanImageStr(contentBuf, coverfId, getAuthorAndBookName);
				}
				if (imgStr!=null) {
					// Only the first matching cover data is kept.
					if (cStr==null) cStr = imgStr;
					// Metadata-only mode stops reading the stream as soon as the cover is found.
					if (getAuthorAndBookName) break; //only goes for the cover image
				}
			}
		} catch (OutOfMemoryError e) {
			A.error(e);			
		} catch (Exception e) {
			A.error(e);
		}
		
		coverStr = cStr;
		
		try {
			final String coverStr2 = coverStr;
			// A cover is made only when the cover id and its data exist and no "_2.png" is cached.
			// A full parse does this on a low-priority background thread, while metadata-only mode
			// does it on the calling thread.
			if (coverfId!=null && coverStr2!=null) 
				if (!T.isFile(coverFilename))
			    if (!getAuthorAndBookName) {
			    Thread thread = new Thread() {			    
			    	public void run(){
			    		long t = System.currentTimeMillis();
			    		checkDownloadBookCover2(coverfId, coverStr2,false);
			    		A.log("extract cover time:"+(System.currentTimeMillis()-t));
			    	}
			    };
			    thread.setPriority(Thread.MIN_PRIORITY);
			    thread.start();
			}
			else {
				checkDownloadBookCover2(coverfId, coverStr2, true);
			}				
		} catch (OutOfMemoryError e) {
			System.gc();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes sure the cache folder exists, decodes the base64 cover and hands the bitmap to
	 * A.generateBookCovers with the mode flag inverted.
	 */
	private void checkDownloadBookCover2(final String coverfId, final String coverStr, boolean getAuthorAndBookName) {
		if (T.createFolder(A.download_cache_path)) try {
			final Bitmap bmp = A.getBytesBitmap(MyBase64.decode(coverStr),0,0);
			A.generateBookCovers(bmp, fb2_filename, !getAuthorAndBookName);
		} catch (Exception e) {
			A.error(e);
		}
	}
	
	/**
	 * Cover image id taken from the coverpage link, without its leading '#'.
	 */
	String coverName;
	public String getCoverFile() {
		return coverName;
	}	

	/**
	 * Handles each complete image in the buffer, then deletes through the end of its 9-character
	 * </binary>, so only an unfinished tail stays for the next chunk. For example, with "<binary
	 * id=\"a\">QUJD</binary><bin" the match is at 19, characters 0 to 27 are removed and "<bin" is
	 * left.
	 */
	private String scanImageStr(StringBuilder contentBuf, final String coverfId,
			boolean getAuthorAndBookName) {
		String result = null;
		int j = contentBuf.indexOf("</binary>");
		String tmp;
		while (j!=-1) {
			tmp = getImageStr(contentBuf, coverfId, getAuthorAndBookName);
			// In metadata-only mode, the first cover match ends the scan, leaving later images in
			// the buffer.
			if (tmp!=null && getAuthorAndBookName) {
				result = tmp;
				break;
			}
			if (tmp!=null && result==null) 
				result = tmp;
			
			// Moves the offset past the removed bytes, so that it keeps matching the start of the
			// buffer in the file.
			if (curStreamPos>0) curStreamPos += getStrBytesLen(contentBuf.substring(0, j+9));
			
			contentBuf.delete(0, j+9);
			j = contentBuf.indexOf("</binary>");
		}
		return result;
	}

	private String getImageStr(StringBuilder contentBuf, final String coverfId,
			boolean getAuthorAndBookName) {		
		// Parses the first <binary element in the buffer: j3 ends its opening tag, and the id is
		// read from double or single quotes.
		int j3, j4, j5, j=contentBuf.indexOf("<binary");
		if (j==-1) return null;
		
		String id=null;
		boolean multiQ = false;
		j3 = contentBuf.indexOf(">", j);
		j4 = contentBuf.indexOf("id=\"", j);			
		if (j4==-1) {
			j4 = contentBuf.indexOf("id='", j4);
			multiQ = true;
		}
		if (j4!=-1) {				
			j5 = contentBuf.indexOf(multiQ?"'":"\"", j4+4);
			if (j5!=-1) id = contentBuf.substring(j4+4, j5);
		}
		
		String binary = null;
		j4 = contentBuf.indexOf("</binary>", j3);
		if (j3!=-1 && j4>j3) {			
			binary = contentBuf.substring(j3+1, j4);
			if (id!=null) {
				if (!getAuthorAndBookName) {
					if (images==null) images = new HashMap<String, FB2Image>();
					int len = -1;
					int t1 = -1;
					// The byte offset and length are recorded only in low-memory mode. The offset
					// is the buffer's file offset plus the bytes up to and including '>', and the
					// length is the character count of the data. Otherwise both stay -1 and the
					// data cannot be read back.
					if (curStreamPos>0) {
						t1 = getStrBytesLen(contentBuf.substring(0, j3+1));
						t1 = curStreamPos+t1;
						len = j4-(j3+1);
					}
					FB2Image image = new FB2Image(id, binary, t1, len);
					images.put(id, image);
				}

				// Data is returned only for the cover image, so scanImageStr learns which binary
				// was the cover.
				if (coverfId!=null && coverfId.equals(id))
					return binary;
				else return null;				
			} else return null;
		} else return null;
	}

	/**
	 * Decodes the base64 text and writes it as a PNG at full quality. The stream is closed in the
	 * finally block, and nothing is written when no output stream can be opened.
	 */
	private void saveImageToFile(String fName, String imageString) {
		OutputStream out = null;
			try {
				out = T.getFileOutputStream(fName);
				if (out==null) return;
				
				Bitmap bmp = A.getBytesBitmap(MyBase64.decode(imageString),0,0);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);//you can compress the image here
				out.flush();
				bmp.recycle();
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (Exception e) {
				A.error(e);				
			} finally {
				if (out!=null) try {out.close();} catch (Exception e1) { A.error(e1);}						
			}

		
	}		
	
	/**
	 * Drops only the base64 text. Records whose offsets were stored can be read back through
	 * getBinary, while the rest then return null.
	 */
	public void clearImageCache() {
		A.saveMemoryLog("*****************************Clear Fb2 Image Cache - ");
		if (images!=null) {
			for (String img : images.keySet()){
				FB2Image fimg = images.get(img);
				fimg.binary = null;
			}
		}
		
		System.gc();
	}

	private String reverseFb2Tag(String text0) {
		String text = text0;
		try {
			// Footnote links and images are rewritten first, because the later replacements change
			// the tag text they search for.
			text = replaceFootnoteAndImage(text);
					
			text=text.replaceAll("<poem>", "<div class=\"poem\">").replaceAll("</poem>", "</div>");
			text=text.replaceAll("<cite>", "<div class=\"cite\">").replaceAll("</cite>", "</div>");
			text=text.replaceAll("<text-author>", "<div class=\"text-author\">").replaceAll("</text-author>", "</div>");
			// The optional group captures "" or the character before the tag name, so both ends
			// convert; for example "</emphasis>" becomes "</i>".
			text=text.replaceAll("<(|.)(emphasis)>", "<$1i>");
			text=text.replaceAll("<stanza>|</stanza>", "");
			text=text.replaceAll("<a l:", "<a ");
			// Each verse line opens with three non-breaking spaces and ends with a break, since
			// </v> and <empty-line/> become <br>.
			text=text.replaceAll("<(v .*?|v)>", "&nbsp;&nbsp;&nbsp;");
			text=text.replaceAll("</v>|<empty-line/>", "<br>");
			text=text.replace("<subtitle>", "<h5 class=\"subtitle\">").replace("</subtitle>", "</h5>");
			text=text.replace("<epigraph>", "<div class=\"epigraph\">").replace("</epigraph>", "</div>");
			text=text.replaceAll("<(|.)strikethrough>", "<$1u>");
			// Titles inside chapter text, with or without attributes, become h5 headings.
			text=text.replaceAll("<(|.)(title|title .*?)>", "<$1h5>");
			// Bold and paragraph elements that are empty or hold one blank character are removed.
			text=text.replaceAll("<b>(| |\u3000|\u00a0)</b>", "");
			text=text.replaceAll("<p>(| |\u3000|\u00a0)</p>", "");
			return text;
		} catch (OutOfMemoryError e) {
			// When memory runs out, the shared flag is set and the text is returned without
			// conversion.
			T.isOutOfMemoryError = true;
			System.gc();
			return text0;
		}		
	}

	public static boolean enoughMemory() {
		// The check uses filesize, which is static, so it uses the size that was set most
		// recently.
		return enoughMemory(filesize);
	}	
	/**
	 * A file under 800,000 bytes always passes. Larger files need more heap: for example, a
	 * 5,000,000-byte file passes with a 48,000,000-byte heap through the third clause but fails
	 * with a 32,000,000-byte heap.
	 */
	public static boolean enoughMemory(long size) {
		long maxMem = Runtime.getRuntime().maxMemory();
		return (size<800*1000) || (size<1600*1000 && maxMem>20*1000*1000)
		    || (size<10*1000*1000 && maxMem>40*1000*1000) 
		    || (size<20*1000*1000 && maxMem>60*1000*1000);
	}

	private String replaceFootnoteAndImage(String text0) {
		String text = text0;
		int j1, j2, j3, k1;
		// Matches both l:href and xlink:href links whose target starts with '#'.
		j1 = text.indexOf(":href=\"#");
		if (j1!=-1) {
			try {				
				StringBuilder twoText = new StringBuilder(text0.length());			
				k1 = 0;
				try {
					while (j1!=-1){
						// The '<' before the attribute opens the tag; the letter after it decides
						// whether the tag is an image or a link.
						j2 = text.lastIndexOf("<", j1);
						twoText.append(text.substring(k1, j2));
						char c = text.charAt(j2+1);
						j1+=8;
						j3 = text.indexOf("\"", j1);
						String href = text.substring(j1, j3);
						j1=j3;
						if (c=='i') {
							j3 = text.indexOf("/>", j1);
							// Images marked as inline get alt "nobreak", which tells the renderer
							// to keep them within the line.
							boolean inline = text.substring(j1, j3).indexOf("inline")!=-1;
							twoText.append("<img src=\""+href+(inline?"\" alt=\"nobreak\"/>":"\"/>"));						
						}
						// The value -1 means "resume after the closing '>' found below"; a
						// self-closing link sets its own resume point instead.
						k1 = -1;
						if (c=='a') {
							j2 = text.indexOf(">", j1);
							j3 = text.indexOf("</a", j2); // e.g. <a l:href="#n_2" type="note">[ 2 ]</a>
							// For example, `x<a l:href="#n_2" type="note">[2]</a>y` becomes
							// `x<sup><a href="?n_2">[2]</a></sup>y`. A self-closing link is
							// dropped, and scanning goes on after it.
							if (text.charAt(j2-1) != '/') {
								if (j3!=-1) {
									String name = text.substring(j2+1, j3);
									Object refName = createTextFromFootNote(href, name);							
									twoText.append(refName);
								} else break; // unclosed link: the rest of the text is dropped
							} else k1 = j2+1;
						}
						// For images, this skips past "/>"; for links, past the end of </a>. For
						// any other tag, the whole tag is dropped.
						if (k1==-1) k1 = text.indexOf(">", j3)+1;
						if (k1!=-1) j1 = text.indexOf(":href=\"#", k1);
					}
				} catch (Exception e) {
					A.error(e);
				}
				// Skipped when the loop broke on an unclosed link.
				if (k1 != -1)
				twoText.append(text.substring(k1));
				text = twoText.toString();
			} catch (Exception e) {
				A.error(e);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
		}	
		return text;
	}

	/**
	 * The href is prefixed with '?'. A second '?' marks a note id that has no collected footnote,
	 * so "n_9" with no note becomes "??n_9".
	 */
	private Object createTextFromFootNote(String href, String name) {
		String refName = name;
		
		FootNote nodeContent = getFootNote(href);
		String t;
		if (nodeContent==null) t = "?";
		else
		t = "";
		refName = "<sup><a href=\"?"+t + href +"\">"+refName + "</a></sup>";
		
		return refName;
	}
	
	private String getFixedTitle(String title, String additionalText) {
		String t = title;
		// A chapter with no title markup has the "..." placeholder name and gets an empty heading.
		if (title.equals("...") && additionalText==null) t = "" ;							
		else if (additionalText!=null) {
			t = additionalText.replace("\n", " ").replaceAll("\t|\r", "").trim();
			//多处理<p>
			int pl = t.lastIndexOf("</p>");
			// Every paragraph but the last loses its tags and ends in a break, so
			// "<p>Part</p><p>One</p>" becomes "Part<br>One".
			if (pl!=-1) t = t.substring(0,pl).replace("<p>", "").replace("</p>", "<br>")+t.substring(pl+4);
			t = reverseFb2Tag(t);
			t = replaceFootnoteAndImage(t);
		}
		return t;
	}
	
	/**
	 * An encoding saved for this file in the "file_encoding" preferences wins if
	 * A.getValidedEncoding keeps it unchanged. Otherwise it is read from the XML declaration, and
	 * UTF-8 is the default. The result is also stored in A.textEncode.
	 */
	private String getXmlEncoding(String fb2_file, String text){
		SharedPreferences pref = A.getContext().getSharedPreferences("file_encoding", Context.MODE_PRIVATE);
		if (pref.contains(fb2_file)) {
			String e2 = pref.getString(fb2_file, "xxx");
		if (e2.equals(A.getValidedEncoding(e2))) {
			A.textEncode = e2;
			return e2;
		}
		}
		
		String encoding = "UTF-8";
		try {
			String line = text;
			if (line==null) {
				InputStream fis = new DataInputStream(new FileInputStream(fb2_file));
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				line = br.readLine();
			}
			if (line!=null) {
				int j = line.indexOf("encoding=");
				if (j!=-1) {
					// Moves past the 10 characters of `encoding="`. For example, `<?xml
					// version="1.0" encoding="windows-1251"?>` yields "windows-1251", and a value
					// of 40 characters or more is ignored.
					j += 10;
					int i = line.indexOf("\"", j+1);
					if (i!=-1 && i-j<40) {
						encoding = A.getValidedEncoding(line.substring(j, i));
					}
				}
			}
		} catch (Exception e) {
			A.error(e);
			return "UTF-8";
		}
		A.textEncode = encoding;
		return encoding;
	}
	
	String fb2_filename;
	private String encoding;
	private MyZip_Base fb2Zip;
	static long filesize;
	/**
	 * It is 0 when the whole book fits in memory. Otherwise it is the byte offset, in the book
	 * text, of the start of the image-scan buffer, and image offsets are built from it.
	 */
	private int curStreamPos;
	private InputStream getInputStream(String fb2_filename) {
		InputStream is = null;
		try {
			if (fb2_filename.toLowerCase().endsWith(".fb2.zip")) {
				// The zipper is created once. If reading the entry list fails, the second zipper
				// type is tried, and filesize becomes the size of the first entry.
				if (fb2Zip==null) {				
					fb2Zip = MyZip_Base.createZipper(fb2_filename);
					try {
						filesize = fb2Zip.getFileInfoOfZip().get(0).size;
					} catch (Exception e) {
						A.error(e);
						fb2Zip = MyZip_Base.createZipper2(fb2_filename);
						filesize = fb2Zip.getFileInfoOfZip().get(0).size;
					}
				}
				
				String zip_filename = null, fb2_zip_filename = null;
				ArrayList<MyZip_Base.FileInfo_In_Zip> fileInfos = fb2Zip.getFileInfoOfZip();
				// Uses the first entry if it is an .fb2. Otherwise it uses the first .fb2 entry,
				// or, failing that, a nested .fb2.zip that is extracted to the cache and opened
				// recursively.
				if (fileInfos.get(0).filename.endsWith(".fb2")) 
					zip_filename = fileInfos.get(0).filename;
				else {
					for (int i=0 ; i<fileInfos.size() ; i++){
						String s = fileInfos.get(i).filename.toLowerCase();
						if (zip_filename==null && s.endsWith(".fb2"))
							zip_filename = fileInfos.get(i).filename;
						if (fb2_zip_filename==null && s.endsWith(".fb2.zip"))
							fb2_zip_filename = fileInfos.get(i).filename;
					}
				
					if (zip_filename==null && fb2_zip_filename!=null) {
						//解压开fb2.zip,再解压其中的fb2.zip;
						is = fb2Zip.getFileStreamFromZip(fb2_zip_filename);
						T.inputStream2File(is,A.book_cache+"/.tmp.fb2.zip");	
						fb2Zip=null;
						return getInputStream(A.book_cache+"/.tmp.fb2.zip");						
					}
				}
				is = fb2Zip.getFileStreamFromZip(zip_filename);
				if (encoding==null) {
					// The start of the entry is read as UTF-8 only to find the declared encoding.
					// The entry is then opened again, because that first stream has been used up.
					encoding = T.inputStream2String(is, "UTF-8", 1);
					encoding = getXmlEncoding(null, encoding);
					is = fb2Zip.getFileStreamFromZip(zip_filename);
				}				
			}
			else {
				if (encoding==null) encoding = getXmlEncoding(fb2_filename, null);
				is = new DataInputStream(new FileInputStream(fb2_filename));
			}
			
		} catch (Exception e) {
			A.error(e);
		}
		return is;
	}
	
	/**
	 * Fills chapters and metadata and indexes images. The order matters: body text first, then
	 * chapters and notes, the cover id, and finally the image scan on the same reader.
	 */
	private ArrayList<Chapter> getChaptersFromText(boolean getAuthorAndBookName) {
		chapters = new ArrayList<Chapter>();
		lastBodyString = null;
		try {
			InputStream in = getInputStream(fb2_filename);
				
			String bookBody = getFb2Body(in, encoding);
			
			// <description> 
			//    <title-info> 
			int i1 = bookBody.indexOf("<author>");
			int i2 = bookBody.indexOf("</author>", i1);
			author = getBookAuthor(bookBody, i1, i2);					
			i1 = bookBody.indexOf("<book-title>");
			i2 = bookBody.indexOf("</book-title>", i1);
			bookName = getBookName(bookBody, i1, i2);
			i1 = bookBody.indexOf("<annotation>");
			i2 = bookBody.indexOf("</annotation>",i1);
			description = getDescription(bookBody, i1, i2);				
			i1 = bookBody.indexOf("<genre>");
			i2 = bookBody.indexOf("</genre>",i1);
			String genre = getCategory(bookBody, i1, i2);
			if (genre.length()>0) categories.add(genre);				
			//<sequence name="Гарри Поттер" number="3"/>
			i1 = bookBody.indexOf("<sequence ");
			i2 = bookBody.indexOf("/>",i1);
			getSeries(bookBody, i1, i2);
			if (!getAuthorAndBookName) {
							
				i1 = bookBody.indexOf("<body");
				i2 = bookBody.indexOf("</body>", i1);
				// The main body ends at the last </body> before a body named "notes", or before
				// any named body that follows, or at the end of the text. Later bodies are left to
				// the note scan.
				int i3 = bookBody.indexOf("<body name=\"notes\"", i2);
				if (i3 == -1) i3 = bookBody.indexOf("<body name=", i2);
				i2 = bookBody.lastIndexOf("</body>", i3 != -1 ? i3 : bookBody.length());
				getChaptersFromBody(bookBody, i1, i2,0);
				// Text longer than 10 characters between <body and the first section, and longer
				// than 5 after the body tag closes, becomes the epigraph.
				if (firstSecPos>0 && firstSecPos-i1>10) {
					int i4 = bookBody.indexOf(">", i1);
					if (i4>0 && firstSecPos-i4>5)
					epigraph = getEpigraph(bookBody, i4);
				}
				
				i1 = i3;
				i2 = bookBody.indexOf("</body>", i2+7);
				
				// getNotesFromBody2 searches from the start of the text whatever range it is
				// given, so any "<section " with an id becomes a footnote.
				getNotesFromBody2(bookBody, i1, i2);					
				addFootNotesAsChapter();		
				
				// Once nested sections have been seen, every chapter moves one level deeper, which
				// keeps the lowest level at 1.
				if (treeTOC) {
					for (int i=0; i<chapters.size();i++){
						chapters.get(i).indent++;
					}
				}			
			}
			A.saveMemoryLog("1:");
			// Byte offsets are tracked only when the book is too large to keep in memory.
			curStreamPos = enoughMemory()?0:getStrBytesLen(bookBody);
			A.saveMemoryLog("2:");	
			coverName = null;
			//find the cover
			i1 = bookBody.indexOf("<coverpage>");
			if (i1!=-1) {
				// The cover id is the quoted href value after "<coverpage>", without its leading
				// '#'.
				i1 = bookBody.indexOf("\"#",i1);
				if (i1!=-1) {
					i2 = bookBody.indexOf("\"",i1+1);
					if (i2!=-1) coverName = bookBody.substring(i1+2, i2);
				}
			}
			
			System.gc();
			
			checkCoverAndInitImages(coverName, encoding, getAuthorAndBookName);
			
			bufferReader.close();
			in.close();
		} catch (OutOfMemoryError e) {
			errMsg = A.errorMsg(e);
			A.error(e);
			inited = false;
		} catch (Exception e) {
			errMsg = A.errorMsg(e);
			A.error(e);
			inited = false;
		}
		lastBodyString = null;
	    return chapters; 
	}

	/**
	 * Returns the markup between the body tag and the first section, or null if it renders blank.
	 * When it has a title, the title becomes h2 and paragraphs are merged in the same way as
	 * chapter titles.
	 */
	private String getEpigraph(String text, int i3) {
		String s = text.substring(i3+1,firstSecPos);
		String t = Html.fromHtml(s).toString().trim();
		if (t.length()==0) s=null;
		else {
			int i1 = s.indexOf("<title>");
			int i2 = s.indexOf("</title>");
			if (i1!=-1 && i2!=-1) {
				s = s.replace("<title>", "<h2>").replace("</title>", "</h2>");
				int pl = s.lastIndexOf("</p>");
				if (pl!=-1) s = s.substring(0,pl).replace("<p>", "").replace("</p>", "<br>")+s.substring(pl+4);
			}
		}
		
		return s;
	}

	/**
	 * Converts a character span to the number of bytes it takes in the book's encoding; for
	 * example, two Cyrillic letters take 4 bytes in UTF-8 but 2 in windows-1251. It returns 0 if
	 * memory runs out.
	 */
	private int getStrBytesLen(String s) {
		int len = 0;
		try {
			byte[] bytes = encoding==null ? s.getBytes() : s.getBytes(encoding);
			len = bytes.length;
		} catch (OutOfMemoryError e) {
			A.error(e);
		} catch (Exception e) {
			A.error(e);
			len = s.getBytes().length;
		}
	    
		return len;
	}

	private String getStringFromInputStream(InputStream in, int start, int len) {
		try {
			long skipped = 0;
			int count = 0;
			// skip can move less than asked, so it is repeated. It stops early when a call skips
			// nothing, and gives up with null after 1000 calls.
			while (skipped<start) {
				long t = in.skip(start-skipped);
				skipped += t;
				count++;
				if (t==0) break;
				if (count>1000) {
					return null;
				}
			}
			if (count>1) {
				A.log("*skipped_count: "+count+" remainder: "+in.available());
			}
			
			BufferedReader myBufI = new BufferedReader(new InputStreamReader(in,encoding));
			char[] b = new char[8*1024];
			int len2;
			StringBuilder sb = new StringBuilder();
			// Reads exactly len characters, cutting the last chunk short, and closes the stream
			// afterwards.
			while ((len2 = myBufI.read(b)) != -1){
				String segment = String.valueOf(b, 0, len2);			
				if (sb.length()+segment.length()>=len) {
					segment = segment.substring(0, len-sb.length());
					sb.append(segment);
					break;
				}
				sb.append(segment);
			}
			myBufI.close();
			in.close();
			
			return sb.toString();
		} catch (OutOfMemoryError e) {
			A.error(e);
		} catch (Exception e) {
			A.error(e);
		}
		return null;
	}
	
	/**
	 * Reads until a chunk holds "<binary". So the returned text covers all markup before the
	 * images, plus the rest of that chunk.
	 */
	private String getFb2Body(InputStream in, String encoding) {
		StringBuilder contentBuf = new StringBuilder();
		try {
			bufferReader = new BufferedReader(new InputStreamReader(in,encoding));
			char[] b = new char[8*1024];
			int count;
			String segment = null;
			boolean atBegin = false;
			while ((count = bufferReader.read(b)) != -1){
				segment = String.valueOf(b, 0, count);
				atBegin = contentBuf.length()==0;
				contentBuf.append(segment);
				if (atBegin && segment.indexOf("<binary")!=-1) break;
				// The search starts 10 characters before the new chunk, so a "<binary" split
				// across two reads, such as "<bin" + "ary", is still found.
				if (!atBegin && contentBuf.indexOf("<binary", contentBuf.length()-segment.length()-10)!=-1) break;					
			}
			// only when a <binary> tag was reached: keep the last piece, the image scan starts from it
			if (count != -1) {
				// The tail is the whole first chunk, or the last chunk with the 10 characters
				// before it. At end of file lastBodyString stays null, and the image scan then
				// reads nothing.
				if (!atBegin) {
					segment = contentBuf.substring(contentBuf.length()-segment.length()-10, contentBuf.length());
				}
				lastBodyString = segment;
			}
		} catch (Exception e) {
			A.error(e);
		}
		return contentBuf.toString();
	}
	
	/**
	 * Each note becomes an h5 title followed by its HTML. The builder is sized ahead, with 20
	 * extra characters per note for the tags. The result is one chapter added after all others.
	 */
	private void addFootNotesAsChapter() {
		if (footNotes.size()==0) return;
		try {
			Chapter c = new Chapter(A.getContext().getString(R.string.footnotes), "", null, 1);
			int cSize = 0;
			for (FootNote footnote : footNotes) {
			    cSize += footnote.title.length()+footnote.html.length()+20;
			}
					
			StringBuilder contentBuf = new StringBuilder(cSize);
			for (FootNote footnote : footNotes) {
				contentBuf.append("<h5>"+footnote.title+"</h5>"+footnote.html);
			}
			c.text = contentBuf.toString();
			c.size = c.text.length();
			chapters.add(c);
		}catch (OutOfMemoryError e) {
			T.isOutOfMemoryError = true;
			System.gc();
		}
	}
	
	/**
	 * Linear search that returns the first note whose id matches.
	 */
	public FootNote getFootNote(String tag) {
		for (FootNote footnote : footNotes) {
			if (footnote.tag.equals(tag)) return footnote;
		}
		return null;
	}

	private void getNotesFromBody2(String text, int i1, int i2) {
		try {
		int i = 0;
		while (true) {
			// Only sections written as "<section " with a space and an id attribute become notes.
			// Each search resumes at the previous closing tag.
			i1 = text.indexOf("<section ",i);
			if (i1==-1) return;
			i2 = text.indexOf("</section>", i1);
			if (i2==-1) return;
			
			i=i2;
			int tagEnd = text.indexOf(">",i1);
			String tagInfo = text.substring(i1, tagEnd);
			int idStart = tagInfo.indexOf("id=\"");
			if (idStart!=-1) {
				int idEnd = tagInfo.indexOf("\"",idStart+4);
				if (idEnd!=-1) {
					FootNote footnote = new FootNote();
					footnote.tag = tagInfo.substring(idStart+4, idEnd);
					String body = text.substring(tagEnd, i2);
					int titleEnd = body.indexOf("</title>");
					int titleStart = body.indexOf("<title>");
					if (titleStart==-1 || idStart==-1) footnote.title="";
					else {
						// The title is the text between <title> and </title> with tags and line
						// breaks removed; the note body starts after </title>.
						footnote.title = body.substring(titleStart+7, titleEnd).replaceAll("<.*?>|\n|\r|\t", "").trim();
					}
					if (titleEnd!=-1)
						body = body.substring(titleEnd+8);
					
					body = replaceFootnoteAndImage(body);
									
					footnote.html = body;					
					footNotes.add(footnote);
				}
			}
		}		
		} catch (OutOfMemoryError e) {
			T.isOutOfMemoryError = true;
			System.gc();
		} catch (Exception e) {
			A.error(e);
		}
	}


	/**
	 * Flattens nested sections. Every <section> opened before the next </section> becomes a parent
	 * chapter holding text up to its first child, and indent rises by one per parent. The
	 * innermost section becomes a leaf chapter.
	 */
	private void getChaptersFromBody(final String text, int i1, int i2, int indent) {
		Chapter c;
		String body;
		int i3, i4, i0, end;
		int i = i1;
		while (true) {
			i1 = text.indexOf("<section",i);
			if (i1==-1 || i1>i2) return;
			end = text.indexOf("</section>",i1);
			if (end==-1 || end>i2) return;
			
			if (firstSecPos == -1) firstSecPos=i1;
			
			// nested sections before the first closing tag become parent chapters
			i4 = i1;
			while (true) {
				i3 = text.indexOf("<section",i4+8);
				if (i3==-1 || i3>end) break;
				
				c = new Chapter("", null, null, 1);
				// The start of the text skips the rest of the opening section tag.
				body = text.substring(text.indexOf(">", i4)+1,i3);
				getChapterData(c, body);
				c.hasSubChapter = true;
				chapters.add(c);
				c.indent = indent++;
				treeTOC = true;
				i4 = i3;
			}
			
			c = new Chapter("", null, null, 1);
			body = text.substring(text.indexOf(">", i4)+1,end);
			getChapterData(c, body);
			chapters.add(c);
			c.indent = indent;
			i1 = text.indexOf("<section",end);
			if (i1==-1 || i1>i2) return;
			
			// each further closing tag before the next section goes one level up
			while (true) {
				// Each extra closing tag before the next <section> moves back one level. For
				// example, in A(B,C)D, B and C sit at 1 and D at 0, with A at 0.
				i0 = text.indexOf("</section>",end+8);
				if (i0==-1 || i0>i1) break;
				indent--;
				end = i0;
			}
			
			i=i1;			
		}
	}

	/**
	 * Uses the first title: the name is its tag-free text, the body is whatever follows </title>,
	 * and additionalText keeps the raw title markup for the heading. Without a title the name is
	 * "...".
	 */
	private void getChapterData(Chapter c, String text) {
		String body;
		int i1 = text.indexOf("<title>");
		int i2 = text.indexOf("</title>");
		if (i1==-1 || i2==-1) {
			c.name = "...";
			c.text = text;
			c.additionalText = null;
		} else {
			body = text.substring(i1+7,i2);
			c.name = body.replace("\n", " ").replaceAll("<.*?>|\r|\t", "").trim();
			c.text = text.substring(i2+8);
			c.additionalText = body;
		}
		
		contentLoadLen +=text.length();
		c.id_Tag = "";				
		
		c.size = c.text.length();		
	}

	private String getBookAuthor(String text, int i1, int i2) {
		if (i1==-1 || i2==-1) return "";
		String author = "";
		int j1;
		int j2;
		int j3;
		int j4;
		
		// Skips the 8 characters of "<author>".
		i1+=8;
		try {
		text = text.substring(i1, i2);
		j4 = 0;
		for ( ; ; ) {
			j1 = text.indexOf("<",j4);
			j2 = text.indexOf(">",j1);
			String tagA = null;
			if (j1!=-1 && j2!=-1) {
				tagA = text.substring(j1+1, j2);	
			} 
			else break;
			j3 = text.indexOf("</",j2);
			j4 = text.indexOf(">",j3);
			String tagB = null;
			if (j3!=-1 && j4!=-1) {
				tagB = text.substring(j3+2, j4);
			} 
			else break;
			// Joins the contents of tag pairs whose name contains "name", so
			// "<first-name>Jane</first-name><last-name>Doe</last-name>" gives "Jane Doe". Other
			// tags move the scan forward by one tag.
			if (tagA.indexOf("name")!=-1 && tagA.equals(tagB)) {
				String a = text.substring(j2+1, j3)+" ";					
				author += a;
			} else {
				j4 = j2+1;
				continue;
			}
		}
		} catch (Exception e) {
			A.error(e);
		}
		return author.trim();		
	}

	private String getBookName(String text, int i1, int i2) {
		if (i1!=-1 && i2!=-1) {
			// 12 is the length of "<book-title>"; the content is run through A.myFromHtml to get
			// plain text.
			String s=A.myFromHtml(text.substring(i1+12, i2)).toString();
			return s;
		}
		else return "";
	}
	
	private String getDescription(String text, int i1, int i2) {
		if (i1!=-1 && i2!=-1) {
			// "<annotation>" is also 12 characters. The raw markup is kept for the annotation
			// head, while the description returned is plain text.
			String dt = text.substring(i1+12, i2);
			annotText = dt;
			String s = A.myFromHtml(dt).toString().trim();
			if (s.length()==0) annotText=null;
			return s;
		}
		else {
			return "";
		}
	}
	
	private String getCategory(String text, int i1, final int i2) {
		if (i1!=-1 && i2!=-1) {
			// 7 skips "<genre>", so only the first genre is read.
			String genre = text.substring(i1+7, i2);
			
			genre = A.myFromHtml(genre).toString().trim();
			return genre;
		}
		else return "";
	}
	
	/**
	 * Adds the series name as "<name>" and its number as "#number#" to categories; for example,
	 * name="Saga" number="3" adds "<Saga>" and "#3#".
	 */
	private void getSeries(String text, int i1, int i2) {
		//<sequence name="Гарри Поттер" number="3"/>
		if (i1!=-1 && i2!=-1) {
			try {
				String serial = text.substring(i1, i2);
				i1 = serial.indexOf("name=\"");
				if (i1!=-1) {
					i1+=6;
					i2 = serial.indexOf("\"",i1);
					categories.add("<"+serial.substring(i1,i2)+">");
					i1 = serial.indexOf("number=\"");
					if (i1!=-1) {
						i1 += 8;
						i2 = serial.indexOf("\"",i1);
						categories.add("#"+serial.substring(i1,i2)+"#");
					}				
				}
			}catch (Exception e){A.error(e);}
		}		
	}


	@Override
	public String dealSplitHtml(int chapterIndex, int splitIndex, int splits, String html) {
		try {
			Chapter c = getChapters().get(chapterIndex);
			// Parent chapters, and every chapter when memory is enough, were already converted in
			// getChapterText, so they are returned as they are.
			if (c.hasSubChapter || enoughMemory()) return html;
			
			// Later splits are only converted. The first split also gets the heading, and chapter
			// 0 gets the annotation block, matching getChapterText.
			if (splitIndex>0) 
				html = reverseFb2Tag(html);
			else
				html = (chapterIndex==0?getAnnotationHead():"")+("<h2>"+getFixedTitle(c.name, c.additionalText)+"</h2>")+
				reverseFb2Tag(html);
			
			// The next-chapter prompt is added to an unsplit chapter or to its last split.
			if (splits==0 || splitIndex==splits-1) 
				html += createBottomText(chapterIndex);
		} catch (OutOfMemoryError e) {
			A.error(e);
		} catch (Exception e1) {
			A.error(e1);
		}		
		return html;
	}
	/**
	 * Built once. The annotation is shown in italics, followed by the epigraph; when there is no
	 * annotation, the epigraph itself is in italics. With neither, "" is returned and nothing is
	 * cached.
	 */
	public String getAnnotationHead() {
		if (annotHead==null) {
			if (annotText==null && epigraph==null) return "";
			annotHead = "";
			if (annotText==null) {
				annotHead += "<i>"+epigraph+"</i><hr2>";
			} else 
			{
				annotHead += "<i>"+annotText+"</i><hr2>";
				if (epigraph!=null) {
					annotHead += epigraph+"<hr2>";
				}
			}				
			annotHead = reverseFb2Tag(annotHead);
		}
		return annotHead;
	}

	@Override
	public String getSingleFileText(String ref_chapter_name) {
		return null;
	}

	@Override
	public String getCacheFilename(Uri uri) {
		String s = uri.toString();
		int j = s.toLowerCase().indexOf(".fb2/");
		if (j==-1) j = s.toLowerCase().indexOf(".zip/");
		// Takes the path after ".fb2/" or ".zip/", which are 5 characters each.
		s = s.substring(j+5).trim();
		String imageFile=null;
		if (s.equals(A.tmp_out_file)) 
			imageFile = A.tmp_out_file;
		else {
			// The image id is the file name. The image is written as a PNG named from the book
			// file name plus the id, and an unknown id gives null.
			s = T.getFilename(s);
			if (!images.containsKey(s)) return null;
			String image = images.get(s).getBinary();
			imageFile = A.book_cache+"/"+T.getFilename(fb2_filename)+s;
			saveImageToFile(imageFile, image);
		}
		return imageFile;
	}

	@Override
	public boolean isDrmProtected() {
		return false;
	}

	@Override
	public String getFontFile(String face) {
		return null;
	}

	/**
	 * Holds one embedded image. The base64 text is kept only when memory is not low at creation;
	 * isLowMemory gets 25 when offsets are tracked and 20 otherwise.
	 */
	public class FB2Image {
		String title, binary;
		int start, len;
		public FB2Image(String key, String binary, int start, int len){
			title = key;
			if (A.isLowMemory(curStreamPos>0?25:20)) {
				notLoadImageCount++;
			} else {
				contentLoadLen += binary.length();
				this.binary = binary;
			}
			this.start = start;
			this.len = len;
		}
		
		/**
		 * Under low memory, all image data may be dropped first. Missing data is read back from a
		 * newly opened book stream by offset and length, and when no offsets were recorded it
		 * returns null.
		 */
		public String getBinary() {
			if (A.isLowMemory(10))
				clearImageCache();
			if (binary==null) {
				A.saveMemoryLog("->image not loaded: "+title+" - ");
				if (start==-1||len==-1) return null;
				if (A.isLowMemory(15))
					clearImageCache();
				
				InputStream in = getInputStream(fb2_filename);
				binary = getStringFromInputStream(in, start, len);
			}
			return binary;
		}
	}
}
