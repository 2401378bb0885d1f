/*
 * Turns an EPUB zip archive into an ordered list of chapters for the reader and serves their HTML,
 * images, stylesheets, fonts and cover on demand. The constructor lists the zip entries, builds
 * chapters from the NCX table of contents, then recheckChapters merges in the OPF spine: spine
 * files the TOC skips are attached to the nearest TOC chapter as additional text, and chapters
 * that start at a #fragment anchor inside a shared file are sliced apart. Chapter text stays as a
 * placeholder until getChapterText loads it, appends additional text, works out CSS and adds a
 * bottom tip. Shared state includes the chapters list, usedHtml, the fileTexts cache and the
 * chapterPath/noPath lookup hints that successive getChapter calls rely on.
 */
package com.dalvorio.books;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;

import com.dalvorio.components.CSS;
import com.dalvorio.components.MyZip_Base;
import com.dalvorio.components.MyZip_Base.FileInfo_In_Zip;
import com.dalvorio.moonreaderpj.R;
import com.dalvorio.opds.MyBase64;
import com.dalvorio.staticlayout.MyHtml;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Epub extends BaseEBook {
	/**
	 * Guide entry from the OPF (href plus title), used by adjustOpfChapter to name spine chapters
	 * whose own names are too short.
	 */
	class Reference {
		String href, title;
	}
	
	private MyZip_Base myZip;
	private ArrayList<FileInfo_In_Zip> fileList;
	private String epub_filename;
	/**
	 * Entry names of the NCX, the OPF and an HTML table-of-contents page, each found once on first
	 * use by scanning the zip entry list.
	 */
	private String tocFilename, tocHtmlFileForOpf, opfFilename;
	/**
	 * Set as soon as getChaptersFromOpf starts, so checkAdditioanlHtmlFiles does not parse the OPF
	 * a second time.
	 */
	private boolean opfChecked = false;
	private long filesize;
	/**
	 * Body HTML per zip entry, filled by getFileText; set to null at the end of
	 * checkAdditioanlHtmlFiles.
	 */
	private HashMap<String, String> fileTexts;
	/**
	 * Set by getChapter whenever a TOC href carries a #fragment, even if its file is then not
	 * found; it enables preloading and the content-before-first-anchor step.
	 */
	private boolean has_id_str;
	/**
	 * Set when checkChapterAdditionalText stores a deferred marker instead of HTML;
	 * opfChapters_addtional is then kept so the marker can be resolved later.
	 */
	private boolean hasAddtionalText = false;
	/**
	 * Deferred additional text is stored as this tag followed by "_i1|i2", e.g. "#MORE#_2|6",
	 * which getAdditionalText parses back into spine indexes.
	 */
	private final String ADITIONAL_TEXT_TAG = "#MORE#";
	private String contentBeforeChapter; //before first chapter
	private ArrayList<String> contentBeforeChapterFilename; //the first chapter's file that contentBeforeChapter is extracted from it
	/**
	 * Spine chapter list kept only when some chapter holds a deferred marker, since
	 * getAdditionalText needs the spine positions the marker refers to.
	 */
	ArrayList<BaseEBook.Chapter> opfChapters_addtional;	
	private boolean checkOpfChaptersFromHtmlDone = false;
	/**
	 * Index of the first TOC chapter in chapters; raised by one when a content-before-chapter
	 * chapter is put in front.
	 */
	private int firstChapterPos=0;
	ArrayList<String> imageFiles;
	/**
	 * Guide references from the OPF, rebuilt each time the spine yields at least one chapter.
	 */
	private ArrayList<Reference> references;
	/**
	 * Files already attached to some chapter, seeded from every chapter filename on first use, so
	 * a spine file is appended to at most one chapter.
	 */
	private ArrayList<String> usedHtml;
	private ArrayList<String> fontFileList;
	private ArrayList<String> cssFileList;
	private HashMap<String, String> fontMaps;
	/**
	 * Directory prefix found for the previous chapter file; getChapter tries it first for the next
	 * href, e.g. "OEBPS/Text/" + "ch2.html".
	 */
	String chapterPath = null;
	/**
	 * True after an href matched a zip entry name exactly, so getChapter then tries exact names
	 * before suffix matches.
	 */
	boolean noPath = false;
	/**
	 * True while getChapters builds the list; getChapterText then skips CSS and the bottom tip,
	 * and clearChapterContents does nothing.
	 */
	private boolean inGetChaptersProc = false;
	/**
	 * Text in front of the first chapter's anchor and the file it came from, set by
	 * getChapterTextWithIDTag and consumed in recheckChapters.
	 */
	private String contentBeforeFirstTag, contentBeforeFirstTagFilename; //before first chapter/card
	Drawable dAudio, dVideo;
	/**
	 * Keyed by a hash of the linked stylesheet list plus inline style text; the value is the first
	 * chapter whose CSS was built for that key, and later chapters copy its css and css_str.
	 */
	public HashMap<Integer, Chapter> cssCache = new HashMap<Integer, Chapter>();
	
	/**
	 * Any early return leaves inited false; each step needs the previous one to have produced a
	 * non-empty result, and cover extraction is started last on a background thread.
	 */
	public Epub(String filename){
		epub_filename = filename;
		// getCacheFilename compares a decoded request path with this value and returns it as is
		// instead of extracting an entry.
		A.tmp_out_file = A.book_cache + epub_filename + "/tmp.html";
		inited = false;
		totalSize = -1;
	    isHtml = true;
	    showChaptersAtBegin = false;
	    has_id_str = false;
		File f = new File(filename);
		// A path that is not a regular file leaves myZip null and inited false.
		if (!f.isFile()) return;
		this.filesize = f.length();
		try{
			myZip = MyZip_Base.createZipper(filename);
		} catch (Exception e){
			errMsg = e.getMessage();
			e.printStackTrace();
			return;
		}
		
		try{
			if (myZip == null) return;
						
			//get content file list of zip/epub
			getFileList();	
			// An archive with no entries cannot yield chapters, so setup stops here.
			if (fileList == null || fileList.size() == 0) return;
			
			//get chapters  
			getChapters();
			// With no chapters at all the book is not usable; inited stays false.
			if (chapters==null || chapters.size()==0) return;
			
			//check if there is a cover image
			checkDownloadBookCover(true);
			
		} catch (Exception e){
			A.log("**ERROR BOOK***" + filename);
			errMsg = A.errorMsg(e);
			A.error(e);
			return;
		}
		
	    // Reached only when the zip opened, had entries and produced at least one chapter.
	    inited = true;		
	}
	
    /**
     * Reads the OPF directly, without the NCX step; with bookInfoOnly it stops after title,
     * author, description and categories. Then the small cover is generated synchronously if it is
     * not cached yet.
     */
    public Epub(String filename, boolean bookInfoOnly){
    	inited = false;
        try {  
        	epub_filename = filename;		
			myZip = MyZip_Base.createZipper(filename);
        	// getOpfFilename loads the entry list lazily, so getFileList need not be called first
        	// here.
        	getChaptersFromOpf(bookInfoOnly);
        	checkDownloadBookCover(false);
    	    inited = true;
        } catch (Exception e){
        	A.error(e);
        	inited = false;
        }  
    }
		
	/**
	 * The entry list is read from the zip once and reused by every lookup in this class.
	 */
	public ArrayList<FileInfo_In_Zip> getFileList(){
		if (fileList==null) {
			fileList = myZip.getFileInfoOfZip();
		}
		return fileList;
	}
	
	/**
	 * Scans entries from the last to the first: a root-level "toc.ncx" wins at once; a name ending
	 * in toc.ncx overrides earlier picks; any other .ncx is taken only while nothing is picked.
	 * Example: [OEBPS/toc.ncx, notes.ncx] picks notes.ncx first, then OEBPS/toc.ncx replaces it.
	 */
	private String getTocFilename(){
		if (this.tocFilename==null) {
			for (int i=getFileList().size()-1; i>=0; i--) {
			     FileInfo_In_Zip item = getFileList().get(i);	
			     String filename = item.filename2;
			     if (filename.equals("toc.ncx")) {
			    	 tocFilename = item.filename;
			    	 break;
			     }else if (filename.endsWith("toc.ncx")) {
			    	 tocFilename = item.filename;
			     }else if (tocFilename==null && filename.endsWith(".ncx")) {
			    	 tocFilename = item.filename;
			     }
			}
		}
		return this.tocFilename;
	}
	
	/**
	 * Same backward scan as getTocFilename, for "content.opf", then names ending in content.opf,
	 * then any .opf.
	 */
	private String getOpfFilename(){
		if (this.opfFilename==null) {
			for (int i=getFileList().size()-1; i>=0; i--) {
			     FileInfo_In_Zip item = getFileList().get(i);	
			     String filename = item.filename2;
			     if (filename.equals("content.opf")) {
			    	 opfFilename = item.filename;
			    	 break;
			     }else if (filename.endsWith("content.opf")) {
			    	 opfFilename = item.filename;
			     }else if (opfFilename==null && filename.endsWith(".opf")) {
			    	 opfFilename = item.filename;
			     }
			}
		}
		return this.opfFilename;
	}
	
	/**
	 * Forward scan over HTML entries only: the first name containing "toc." wins; failing that,
	 * the first name containing "toc".
	 */
	private String getTocHtmlFileForOpf(){
		if (this.tocHtmlFileForOpf==null) {
			for (FileInfo_In_Zip item: getFileList()) {
			     String filename = item.filename2;
			     if (isHtmlFile(filename)) {
				     if (filename.indexOf("toc.")!=-1) {
				    	 tocHtmlFileForOpf = item.filename;
				    	 break;
				     }else if (tocHtmlFileForOpf==null && filename.indexOf("toc")!=-1) {
				    	 tocHtmlFileForOpf = item.filename;
				     }
			     }
			}
		}
		return this.tocHtmlFileForOpf;
	}
	
	/**
	 * Builds the list once: NCX chapters first, then recheckChapters merges the spine and
	 * fallbacks. Note that the OPF step may replace the list object itself with the spine list.
	 */
	public ArrayList<BaseEBook.Chapter> getChapters(){
		if (chapters==null){
			this.chapters = new ArrayList<BaseEBook.Chapter>();

			// Preloading inside recheckChapters calls getChapterText, which must not compute CSS
			// or tips yet.
			inGetChaptersProc = true;
			if (getTocFilename()!=null){
				this.getChaptersFromToc();
			}
			recheckChapters();
			inGetChaptersProc = false;
		}
		return chapters;
	}
	
	/**
	 * Parses the NCX with DOM, reads docTitle and docAuthor text into bookName and author, then
	 * walks every navMap recursively; any exception is logged and the chapters added so far are
	 * kept.
	 */
	private void getChaptersFromToc(){
        try {  
			InputStream is = myZip.getFileStreamFromZip(getTocFilename());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document dom = builder.parse(is);  
            Element root = dom.getDocumentElement();
            // Prefix such as "ncx:" taken from a qualified root tag; it is applied to navMap and
            // navPoint names but not to docTitle or docAuthor.
            String pre = getPrefixName(root);
            
            NodeList titles = root.getElementsByTagName("docTitle");
            if (titles != null && titles.getLength() > 0) {
            	NodeList childsNodes = titles.item(0).getChildNodes();
            	for (int i=0; i<childsNodes.getLength(); i++) {
            		Node node = childsNodes.item(i);
            		// Each text child overwrites bookName, so the last one wins; an empty text
            		// element throws and is ignored.
            		if ("text".equals(node.getNodeName().toLowerCase())) {
            			try{
            				bookName = node.getFirstChild().getNodeValue();
            			} catch (Exception e){
            				
            			}
            		}
            	}
            }
            
            NodeList authors = root.getElementsByTagName("docAuthor");
            if (authors != null && authors.getLength() > 0) {
            	NodeList childsNodes = authors.item(0).getChildNodes();
            	for (int i=0; i<childsNodes.getLength(); i++) {
            		Node node = childsNodes.item(i);
            		if ("text".equals(node.getNodeName().toLowerCase())) {
            			try{
            				author = node.getFirstChild().getNodeValue();
            			} catch (Exception e){
            				
            			}
            		}
            	}
            }
            
            // All navMap elements are walked, each direct child as a top-level entry with indent
            // 0.
            NodeList navMaps = root.getElementsByTagName(pre + "navMap");
            if (navMaps!=null && navMaps.getLength()>0) {
                for (int k=0; k<navMaps.getLength(); k++) {
                	NodeList childsNodes = navMaps.item(k).getChildNodes();
	                for (int i=0; i<childsNodes.getLength(); i++) {
	                    addNCXChapters(childsNodes.item(i), pre, 0);
	                }
                }
            }
            
            // treeTOC is set by addNCXChapters when any navPoint nests another; indents shift by
            // one so top level is 1. Example indents [1,2,2,1] give hasSubChapter true only for
            // the first entry; the last entry is not assigned here.
            if (treeTOC) { 
            	for (int i=0; i<chapters.size(); i++) {
            		Chapter chapter = chapters.get(i);
            		chapter.indent ++;
            	}
        		for (int i=0; i<chapters.size()-1; i++) {    
        			chapters.get(i).hasSubChapter = chapters.get(i).indent < chapters.get(i+1).indent;
        		}
            }
                
            is.close();
        } catch (Exception e) {
        	A.error(e);
        }
	}
	
	/**
	 * Returns the part of the root tag name up to and including the colon, e.g. "opf:package"
	 * gives "opf:", "package" gives "".
	 */
	private String getPrefixName(Element root){
        int i = root.getTagName().indexOf(":");
        if (i!=-1) {
        	return root.getTagName().substring(0, i+1);
        }else {
        	return "";
        }
	}
	
	/**
	 * Takes the first content src and the first navLabel text among direct children, adds this
	 * entry, then recurses into child navPoints with indent+1, giving depth-first pre-order.
	 * Entries whose file is missing are dropped but their children are still visited.
	 */
	private void addNCXChapters(Node item, String pre, int indent){
        String s_content = pre + "content";
        String s_navlabel = pre + "navlabel";
        String s_navpoint = pre + "navpoint";
        String cfilename = null;
        String cname = null;
        boolean hasSubChapter = false;
    	NodeList childsNodes = item.getChildNodes();
        for (int j=0; j<childsNodes.getLength(); j++) {
            Node node = childsNodes.item(j);
            // Node names are lowercased, so matching relies on the prefix and constants being
            // lowercase too.
            String nodeName = node.getNodeName().toLowerCase();
            if (cfilename == null && s_content.equals(nodeName)){
                // Percent escapes such as %20 are decoded before the href is matched against zip
                // entry names.
                cfilename = Uri.decode(getCFilename(node));
            }
            
            if (cname == null && s_navlabel.equals(nodeName)) {
                cname = getCName(node, pre);
            }  
            
            if (s_navpoint.equals(nodeName)){
            	hasSubChapter = true;
            	treeTOC = true;
            }
        }
        Chapter chapter = getChapter(cfilename, cname);
        if (chapter!=null) {
            chapter.indent = indent;
            chapter.usedFiles.add(cfilename);
            chapters.add(chapter);
            // Any NCX chapter found means the chapter list should be shown when the book opens.
            showChaptersAtBegin = true;
        }
        
        if (hasSubChapter){
        	for (int j=0; j<childsNodes.getLength(); j++) {
	            if (s_navpoint.equals(childsNodes.item(j).getNodeName().toLowerCase())) {
	                addNCXChapters(childsNodes.item(j), pre, indent +1);
	            }
        	}
        }
	}
	
	/**
	 * Skipped only when A.isChinese and chapters already exceeds 500. Reads metadata into
	 * bookName, description, author and categories, then builds a spine list from "tours/site"
	 * elements or else from spine itemrefs through the manifest. That list either replaces
	 * chapters or supplies the files the TOC skipped.
	 */
	private void getChaptersFromOpf(boolean bookInfoOnly) {
		if (this.chapters==null || !A.isChinese || this.chapters.size()<=500) {
	        try {  
	        	opfChecked = true;
				InputStream is = myZip.getFileStreamFromZip(getOpfFilename());
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();   
	            DocumentBuilder builder = factory.newDocumentBuilder();
	            try{
		            Document dom = builder.parse(is);
		            Element root = dom.getDocumentElement();
		            String pre = getPrefixName(root);
		            // Dublin Core prefix by default; if no dc:title exists, getPrefixName2 finds
		            // whatever prefix the metadata children actually use.
		            String pre2 = "dc:";
		            
		            try{
			            NodeList titles = root.getElementsByTagName(pre2 + "title");
			            if (titles == null || titles.getLength()==0){
			            	pre2 = getPrefixName2(root, pre + "metadata", ":title", pre2);
			            	titles = root.getElementsByTagName(pre2+"title");
			            }
			            if (titles != null && titles.getLength() > 0) {
			            	bookName = titles.item(0).getFirstChild().getNodeValue();
			            }
			            
			            // Falls back to an unprefixed description element when the prefixed one is
			            // absent.
			            NodeList descriptions = root.getElementsByTagName(pre2 + "description");
			            if (descriptions == null || descriptions.getLength()==0){
			            	descriptions = root.getElementsByTagName("description");
			            }
			            if (descriptions != null && descriptions.getLength() > 0) {
			            	description = getDescription(descriptions.item(0));
			            }
			            
			            NodeList authors = root.getElementsByTagName(pre2 + "creator");
			            if (authors != null && authors.getLength() > 0) {
			            	try{
			            		author = authors.item(0).getFirstChild().getNodeValue();
			            	}catch (Exception e3){
			            	}
			            }
		            }catch (Exception e2){
		            	A.error(e2);
		            }
		            
		            try{
			            // Series come from unprefixed meta, then prefixed meta, then "opf:meta",
			            // each later try only when earlier ones added nothing; series names are
			            // stored as "<name>" and the index as "#n#".
			            categories.clear();
			            NodeList series = root.getElementsByTagName("meta");
			            if (series != null && series.getLength() > 0) {
			            	extractSeries(series);
			            }
			            
			            if (categories.size()==0 && pre.length()>0){
			            	series = root.getElementsByTagName(pre+"meta");
				            if (series != null && series.getLength() > 0) {
				            	extractSeries(series);
				            }
			            }
			            
			            if (categories.size()==0){
			            	series = root.getElementsByTagName("opf:meta");
				            if (series != null && series.getLength() > 0) {
				            	extractSeries(series);
				            }
			            }
			            
			            NodeList subjects = root.getElementsByTagName(pre2+ "subject");
			            if (subjects != null && subjects.getLength() > 0) {
			            	for (int i=0; i<subjects.getLength(); i++) {
				            	// An empty subject element throws here and the silent catch ends
				            	// the subject loop, keeping the subjects read before it.
				            	String category = subjects.item(i).getFirstChild().getNodeValue().trim();
				            	if (category.length()>0 && !category.equals("<")) categories.add(category);
			            	}
			            }
			        }catch (Exception e2){
			        }
		            
		            // Metadata-only callers stop before any chapter work.
		            if (bookInfoOnly) return;
		            
		            ArrayList<BaseEBook.Chapter> opfChapters = new ArrayList<BaseEBook.Chapter>();
		            String cfilename, cname;
		            
		            boolean ok = false;
		            // ok is set as soon as any site element exists, even if none resolves to a
		            // file, which skips the spine path below.
		            NodeList spineNodes = root.getElementsByTagName("tours");
		            if (spineNodes!=null && spineNodes.getLength()>0) {
		                NodeList items = root.getElementsByTagName("site");
		                if (items!=null) {
		                    for (int i=0; i<items.getLength(); i++) {
		                    	ok = true; //at least one chapters was found
		                    	cname = null;
		                        cfilename = null;
		                        Node n = items.item(i);
		                        for (int j=0; j<n.getAttributes().getLength(); j++) {
		                        	if (n.getAttributes().item(j).getNodeName().equals("title")) {
		                                cname = n.getAttributes().item(j).getNodeValue();
		                            }
		                        	if (n.getAttributes().item(j).getNodeName().equals("href")) {
		                                cfilename = Uri.decode(n.getAttributes().item(j).getNodeValue());
		                            } 
		                        }
		                        
		                        Chapter chapter = getChapter(cfilename, cname);
		                        if (chapter!=null) {
                                    chapter.usedFiles.add(cfilename);
                                    opfChapters.add(chapter);
                                }
		                    }
		                }
		            }
		            
		            if (!ok) { //not found tours
		                spineNodes = root.getElementsByTagName(pre + "spine");
		                if (spineNodes!=null && spineNodes.getLength()>0) {
		                	// Maps manifest item id to decoded href, so spine itemrefs can be
		                	// turned into files.
		                	HashMap<String, String> manifest = new HashMap<String, String>();
		                	NodeList items = root.getElementsByTagName(pre + "item");
		                	if (items!=null) {
		                        for (int i=0; i<items.getLength(); i++) {
		                        	cname = null; cfilename = null;
		    		                Node n = items.item(i);
		    		                for (int j=0; j<n.getAttributes().getLength(); j++) {
		    		                	if (n.getAttributes().item(j).getNodeName().equals("id")) {
		    		                		cname = n.getAttributes().item(j).getNodeValue();
		    		                    }
		    		                	if (n.getAttributes().item(j).getNodeName().equals("href")) {
		    		                		cfilename = Uri.decode(n.getAttributes().item(j).getNodeValue());
		    		                    } 
		    		                }
		    		                if (cname!=null && cfilename!=null) manifest.put(cname, cfilename);
		                        }
		                	}
		                	
		                	items = root.getElementsByTagName(pre + "itemref");
		                	if (items!=null) {
		                        for (int i=0; i<items.getLength(); i++) {
		                        	cname = null;
		    		                Node n = items.item(i);
		    		                for (int j=0; j<n.getAttributes().getLength(); j++) {
		    		                	if (n.getAttributes().item(j).getNodeName().equals("idref")) {
		    		                		cname = n.getAttributes().item(j).getNodeValue();
		    		                    }
		    		                }
		    		                // Itemrefs whose idref is not in the manifest are skipped.
		    		                if (cname!=null && manifest.containsKey(cname)) {
		    		                	cfilename = Uri.decode(manifest.get(cname));
		    		                	Chapter chapter = getChapter(cfilename, cname);
				                        if (chapter!=null) {
		                                    chapter.usedFiles.add(cfilename);
		                                    // Spine chapters are named by 1-based position, e.g.
		                                    // the third resolved itemref is named "3";
		                                    // adjustOpfChapter or checkOpfChaptersFromHtml may
		                                    // rename them later.
		                                    chapter.name = "" + (opfChapters.size()+1);
		                                    opfChapters.add(chapter);
		                                }
		    		                }
		    		                
		                        }
		                	}
		                }
		            }
		            
		            if (opfChapters.size()>0){
		    			//get references for guide chapters
		    			NodeList refNodes = root.getElementsByTagName("reference");
		    			references = null;
		    			if (refNodes != null) {
		    				references = new ArrayList<Reference>();
		    				for (int i=0; i<refNodes.getLength(); i++) {
		    					String href = null, title = null;
		    					Node rnode = refNodes.item(i);
		    					for (int j=0; j<rnode.getAttributes().getLength(); j++) {
		    		                if (rnode.getAttributes().item(j).getNodeName().equals("href")){	    		                	
		    		                	href = Uri.decode(rnode.getAttributes().item(j).getNodeValue());
		    		                }
		    		                if (rnode.getAttributes().item(j).getNodeName().equals("title")){	    		                	
		    		                	title = rnode.getAttributes().item(j).getNodeValue();
		    		                }
		    		            }
		    					if (href != null && title != null){
		    						Reference r = new Reference();
		    						r.href = href;
		    						r.title = title;
		    						references.add(r);
		    					}
		    				}
		    			}   
		            	
		            	// The spine list replaces the TOC when the TOC gave nothing, or gave one
		            	// chapter while the spine has more than two, e.g. 1 TOC chapter against 10
		            	// spine files.
		            	if (chapters.size()==0 || (chapters.size()<2 && opfChapters.size()>2)) {
		            		checkOpfChaptersFromHtml(opfChapters);
		            		for (Chapter c : opfChapters){
		            			adjustOpfChapter(c);
		            		}
		            		chapters = opfChapters;       		
		            	}else{
		            		// Spine position of each TOC chapter's file, -1 when absent; all are
		            		// computed first because the loop below reads the next chapter's
		            		// entry.
		            		int[]opfIndexs = new int[chapters.size()];
		            		
		            		//get start index of every chapter.filename from opfChapters, must before the following step
		            		for (int i=0; i<chapters.size(); i++) {
		            			opfIndexs[i] = getOpfIndex(opfChapters, chapters.get(i).filename);
		            		}
		                	
		        			//check additional text (txt, html, other format) for every chapter
		            		for (int i=0; i<chapters.size(); i++) {
		            			boolean lastChapter = i == chapters.size()-1;
		            			Chapter c1 = chapters.get(i);
		            			int i1 = opfIndexs[i];
		            			// Spine files strictly between i1 and i2 belong to chapter i.
		            			// Example: positions [0,3,5] with 8 spine files give chapter 0
		            			// files 1–2, chapter 1 file 4 and the last chapter files 6–7.
		            			int i2 = lastChapter? opfChapters.size(): opfIndexs[i+1];
		            			// For the last chapter with more than one trailing file, an
		            			// earlier TOC chapter placed later in the spine caps the range.
		            			// Example: positions [6,2,4] with 8 files: i1=4, i2 becomes 6, so
		            			// only file 5 is added.
		            			if (lastChapter && i2 - i1 >1){ //if the size of the last chapter is larger than tocChapters.size() 
		                			for (int j=0; j<chapters.size()-1; j++) {
		                				if (opfIndexs[j] > i1) {i2 = opfIndexs[j]; break;}
		                			}
		                		}
	                			//check same size additional html files for every chapter
	                			checkChapterAdditionalText(opfChapters, c1, i1, i2, false, false);
		            			// Spine files before the first TOC chapter become
		            			// contentBeforeChapter: i2 is lowered to i1 and the scan starts at
		            			// index 0. If that chapter is not in the spine, i1=-1 makes i2=-1
		            			// and nothing is collected.
		            			if (i==0) {
		            				i2 = i2>i1? i1: i2;
		            				checkChapterAdditionalText(opfChapters, c1, -1, i2, true, false);
		            			}
		            		}       		
		            	}
		            	
		            	//concat contentBeforeChapter if available
		                if (contentBeforeChapter!=null) {
		                	String s = "";
		                	ArrayList<String> cc = contentBeforeChapterFilename;
		                	if (cc!=null && cc.size()>0) s = cc.get(0);
		                    Chapter chapter = new Chapter(getBookName(), s, contentBeforeChapter, contentBeforeChapter.length());
		                    if (cc!=null && cc.size()>0) chapter.usedFiles = cc;
		                    chapters.add(0, chapter);
		                    firstChapterPos += 1;
		                }
		                
		                // The spine list is kept only when some chapter holds a deferred "#MORE#"
		                // marker that still needs it.
		                if (hasAddtionalText){
		                	this.opfChapters_addtional = opfChapters;
		                }
		                
		    		}//opfChapters> 0
	            }catch (Exception e){
	            	A.error(e);
	            	inited = false;
	            }
	        } catch (Exception e) {
	        	A.error(e);
	        	inited = false;
	        }  
		} //chapters
	}
	
	/**
	 * Handles two meta forms. EPUB3 property belongs-to-collection or group-position takes the
	 * element text; once seen, calibre name/content attributes are ignored for later nodes.
	 * Example calibre pair: name="calibre:series" content="Dune" plus name="calibre:series_index"
	 * content="2" gives ["<Dune>", "#2#"].
	 */
	private void extractSeries(NodeList series) {
		String seriesIndexStr = null;
		boolean hasEpub3Series = false;
		for (int i = 0; i < series.getLength(); i++) {
			Node node = series.item(i);
			boolean isSeriesName = false;
			boolean isSeriesIndex = false;
			String seriesName = null;
			for (int j = 0; j < node.getAttributes().getLength(); j++) {
                String tag = node.getAttributes().item(j).getNodeName();
                String value;
                if (tag.equals("property")){
                	value = node.getAttributes().item(j).getNodeValue();
                    if (value.equals("belongs-to-collection")){
                    	hasEpub3Series = true;
                    	seriesName = node.getFirstChild().getNodeValue();
    					if (!T.isNull(seriesName)) {
    						categories.add("<" + node.getFirstChild().getNodeValue() + ">");
    					}
    				}else if (value.equals("group-position")){
    					hasEpub3Series = true;
    					seriesName = node.getFirstChild().getNodeValue();
    					if (!T.isNull(seriesName))
    						seriesIndexStr = "#" + seriesName + "#";
                	} 
                }
                
                if (!hasEpub3Series && tag.equals("name")){
                	value = node.getAttributes().item(j).getNodeValue();
                    if (value.equals("calibre:series")){
    					isSeriesName = true;
                    }else if (value.equals("calibre:series_index")){
    					isSeriesIndex = true;
                	} 
                }else if (!hasEpub3Series && tag.equals("content")){
                	seriesName = node.getAttributes().item(j).getNodeValue();
                }

				// Checked after each attribute, so name and content may come in either order
				// within one meta element.
				if (isSeriesName && seriesName != null) {
					categories.add("<" + seriesName + ">");
				} else if (seriesIndexStr == null && isSeriesIndex && seriesName != null) {
					seriesIndexStr = "#" + seriesName + "#";
				}
			}
		}

		// The series index is kept only when at least one category exists; the first calibre index
		// wins while group-position overwrites it.
		if (categories.size() > 0 && seriesIndexStr != null)
			categories.add(seriesIndexStr);
	}
	
	/**
	 * Looks only at direct children of the first section element and returns the prefix of the
	 * first child whose name ends with tag. Example: child "dcterms:title" with tag ":title"
	 * returns "dcterms:"; an unprefixed "title" fails pos > 0 and originalPre is returned.
	 */
	private String getPrefixName2(Element root, String section, String tag, String originalPre){
		NodeList childsNodes = root.getElementsByTagName(section);
		if (childsNodes != null && childsNodes.getLength()>0) childsNodes = childsNodes.item(0).getChildNodes();
		if (childsNodes != null) {
	        for (int i=0; i<childsNodes.getLength(); i++) {
	            Node node = childsNodes.item(i);
	            String name = node.getNodeName();
	            if (name!=null) {
		            int pos = name.length() - tag.length();
		            if (pos > 0 && name.indexOf(tag)==pos) {
		            	return name.substring(0, pos) + ":";
		            }
	            }
	        }
		}
		return originalPre;  
	}
	
	/**
	 * check if there are more additional text after chapter i1 or before chapter i2. and then combine these text with the the
	 * first text of chapter c1
	 * @param opfChapters
	 * @param c1 -chapter to combine text
	 * @param i1 -index of c1 in opfChapters. is is -1, begin search from opfChapters begin
	 * @param i2 -index of chapter after c1 in opfChapters
	 * @param isContentBeforeChapter -only used for the first chapter, to get contentBeforeChapter
	 * @param forceLoad -if true, set chapter.additionalText=the text below, else add text to existing additionalText
	 */
	private void checkChapterAdditionalText(ArrayList<Chapter> opfChapters, Chapter c1, int i1, int i2, boolean isContentBeforeChapter, boolean forceLoad){
		// Runs for the leading block when i2 > i1, otherwise only when both indexes are known and
		// at least one spine file lies between them.
		if ((isContentBeforeChapter && i2>i1) || (i1!=-1 && i2!=-1 && i2-i1>1)){
			StringBuilder sb = new StringBuilder();
			for (int j=i1+1; j<i2; j++) {
				try{
					// With i1 = -1 the scan starts at index 0; indexes past the spine end are
					// skipped.
					if (j<0 || j>opfChapters.size()-1) continue;
					boolean loadAdditionalLater = false;
					// Three or more files in a gap are not read now; a marker is stored instead
					// and getAdditionalText loads them later. Example: i1=2, i2=6 defers files 3,
					// 4 and 5.
					if (!forceLoad && !isContentBeforeChapter && i2-i1>3) loadAdditionalLater = true;
					Chapter c = opfChapters.get(j);
					// A file already attached elsewhere is skipped, except when building leading
					// content or resolving a deferred marker.
					if (isContentBeforeChapter || forceLoad || getUsedHtml().indexOf(c.filename)==-1) {
						String filename = c.filename;
						// On a forced reload the bookkeeping was already done when the marker was
						// written, so files and sizes are not added twice.
						if (!forceLoad){
							getUsedHtml().add(filename);
							if (!isContentBeforeChapter) {
								c1.usedFiles.add(filename);
								c1.size += c.size;
							}
						}
						if (!loadAdditionalLater) {
							// An anchor named after the file lets links to that file land here;
							// "<hr2>" separates parts, but not before spine index 0 or before a
							// file with no visible text and at most 100 characters.
							sb.append("<a name="+T.getFilename(filename)+">");	
							String addHtml = getChapterHtml(filename);			
							sb.append((j>0 && (addHtml.length()>100 || T.html2Text(addHtml).trim().length()>0)? "<hr2>":"") + addHtml);
							if (isContentBeforeChapter) {
								if (contentBeforeChapterFilename==null) contentBeforeChapterFilename = new ArrayList<String>();
								if (!contentBeforeChapterFilename.contains(c.filename)) contentBeforeChapterFilename.add(c.filename);
							}
						}else{
							// The marker is written once, only at the start of an empty builder;
							// later deferred files just keep hasAddtionalText set.
							if (sb.length()==0) sb.append(ADITIONAL_TEXT_TAG + "_" + i1 + "|" + i2); //the access address, other info, no html code
						    hasAddtionalText = true;
						}
					}
				}  catch (OutOfMemoryError e) {
			    	System.gc();
			    	A.error(e);
			    	break;
			    }  
			}
			
			try{
				// The length check skips storing when nothing was appended.
				if (sb.length()>1) {
					if (isContentBeforeChapter){
						contentBeforeChapter = sb.toString();
					}else{
						 // A forced load replaces the marker with real HTML; otherwise the new
						 // text is appended to what the chapter already holds.
						 c1.additionalText = forceLoad? sb.toString(): c1.additionalText + sb.toString();
					}
				}
			}  catch (OutOfMemoryError e) {
		    	System.gc();
		    	A.error(e);
		    	// Marks the chapter so getAdditionalText returns "" instead of retrying.
		    	c1.additionalText = "#ERROR#";
		    } 
		}
	}
	
	/**
	 * try to get the names of the opfChapters from the toc html file
	 */
	private void checkOpfChaptersFromHtml(ArrayList<BaseEBook.Chapter> opfChapters){
		// Runs at most once per book, because the TOC page is read in full.
		if (checkOpfChaptersFromHtmlDone) return;
		checkOpfChaptersFromHtmlDone = true;
		if (getTocHtmlFileForOpf()!=null) {
			try {
				String text = T.inputStream2String(getInputStream(getTocHtmlFileForOpf()));
				// Only TOC pages under 50000 characters are scanned. For each spine chapter its
				// bare filename is located and the chapter takes the HTML-stripped text of that
				// whole line; if that is empty, the text between the next ">" and "</a>". Example:
				// a line <a href="ch3.html">Chapter Three</a> gives "Chapter Three".
				if (text.length()<50000) {
					for (BaseEBook.Chapter c: opfChapters) {
						String filename = c.filename;
						if (filename.indexOf("/")!=-1) filename = filename.substring(filename.lastIndexOf("/")+1);
						int i = text.indexOf(filename);
						if (i!=-1) {
							int e1 = text.lastIndexOf("\n", i);
							int e2 = text.indexOf("\n", i);
							// e1 > 2 means a line starting in the first few characters is not
							// used.
							if (e1>2 && e2>0) {
								c.name = A.myFromHtml(text.substring(e1+1, e2)).toString();
								c.name = c.name.replace("\n", "").replace("\r", "");
								
								if (c.name.length()==0){
									e1 = text.indexOf(">", i);
									e2 = text.indexOf("</a>", i);
									if (e1!=-1 && e2!=-1 && e2>e1) {
										c.name = A.myFromHtml(text.substring(e1+1, e2)).toString();
										c.name = c.name.replace("\n", "").replace("\r", "");
									}
								}
							}
						}
					}
				}
			}catch (Exception e){}	
		}
	}
	
	/**
	 * Index of the first spine chapter with exactly this filename, or -1.
	 */
	private int getOpfIndex(ArrayList<BaseEBook.Chapter> opfChapters, String filename) {
		for (int i=0; i<opfChapters.size(); i++) {
			if (opfChapters.get(i).filename.equals(filename)){
				return i;
			}
		}	
		return -1;
	}
	
	/**
	 * Only for chapters with no anchor and a name under 3 characters, such as "12": a guide title
	 * longer than one character for the same href is used, else the book name. "123" is kept.
	 */
	private Chapter adjustOpfChapter(Chapter c){
		if (c.id_Tag==null && c.name.length()<3){
			try{
				boolean found = false;
				if (references != null){
					for (Reference r:references) {
						if (r.href.equals(c.filename) && r.title.length()>1) {
							found = true;
							c.name = r.title;
							break;
						}
					}
				}
				if (!found && c.name.length()<3) c.name = this.getBookName();
			} catch (Exception e){
				A.error(e);
			}
		}
		return c;
	}
	
	/**
	 * Order matters: the spine merge and fallbacks run first, then anchored chapters of small
	 * books are preloaded and broken ones deleted, then text in front of the first anchor is
	 * attached, and finally long names are shortened.
	 */
	private void recheckChapters(){
		try{
			checkAdditioanlHtmlFiles();
			// Preloading slices each anchored chapter now, which may mark some as broken for
			// deleteBrokenChapters.
			if (preLoadAllChapters()) {				
				//get content text of all chapters with the id id_Tag
				for (int i=0; i<this.chapters.size(); i++){
					BaseEBook.Chapter chapter = this.chapters.get(i);
					if (chapter.id_Tag != null){
						chapter.text = this.getChapterText(i);
						chapter.size = chapter.text.length();
						// Chapter sizes changed, so the next getTotalSize call recomputes.
						totalSize = -1;
					}
				}
				deleteBrokenChapters();
			}
			
			// Loading the first TOC chapter makes getChapterTextWithIDTag record
			// contentBeforeFirstTag when its anchor lies more than 100 characters into the file.
			if (has_id_str) {
				if (chapters.size()>firstChapterPos) {
					//get contentBeforeTag, a piece of text before the new chapter or new card
					this.getChapterText(firstChapterPos);
					if (contentBeforeFirstTag!=null) {
						//concat it to the old first chapter or create a new first chapter
						if (firstChapterPos==0) {
							chapters.add(0, new BaseEBook.Chapter("", contentBeforeFirstTagFilename, contentBeforeFirstTag, contentBeforeFirstTag.length()));
						}else{
							chapters.get(0).text = T.buildString(chapters.get(0).text, "<hr2>", contentBeforeFirstTag);
							if (!chapters.get(0).usedFiles.contains(contentBeforeFirstTagFilename)) chapters.get(0).usedFiles.add(contentBeforeFirstTagFilename);
						}
					}
				}
			}
			
			for (Chapter c: chapters) {
				// Names longer than 403 characters become the first 400 plus "...", so names of
				// 401–403 characters stay unchanged.
				if (c.name!=null && c.name.length() >403) {
					c.name = c.name.substring(0, 400) + "...";
				}
			}
		} catch (OutOfMemoryError e2) {
	    	A.error(e2);
	    } 
	}
	
	/**
	 * Broken chapters are removed only when more than two exist and not every chapter is broken: 3
	 * of 10 are removed, 2 of 10 or 5 of 5 are kept. The backward loop keeps indexes valid while
	 * removing.
	 */
	private void deleteBrokenChapters(){
		int count = 0;
		for (Chapter c : chapters){
			if (c.brokenChapter) count++;
		}
		if (count > 2 && count < chapters.size()){
			for (int i=chapters.size()-1; i>=0; i--) {
				if (chapters.get(i).brokenChapter) chapters.remove(i);
			}
		}
	}
	
	private String createTextWithBottomTip(String text, int chapterId){
		// The tip's own HTML prefix is searched so a chapter already carrying it is not given a
		// second one.
		if (A.chapterEndPrompt && text.indexOf(" <br/><span align=\"right\"><font color=#6060EE><u>(")==-1) //this tip might be added before            
			text += createBottomText(chapterId);
		return text;
	}
	
	private boolean preLoadAllChapters(){
		// Preloading is done only for anchored books with fewer than 60 chapters and an archive
		// under 1,000,000 bytes.
		return has_id_str && chapters.size()<60 && filesize<1000000; 
	}
	
	/**
	 * Merges the spine unless it was already tried; if there are still no chapters, every HTML
	 * entry becomes one, named by its 1-based position in zip order.
	 */
	private void checkAdditioanlHtmlFiles(){
		if (!opfChecked && getOpfFilename()!=null) {
			this.getChaptersFromOpf(false);
		}
		
		//let all html files as chapter files
		if (chapters.size()==0) {
			int i = 0;
			for (FileInfo_In_Zip item: getFileList()) {
				if (isHtmlFile(item.filename)) chapters.add(new BaseEBook.Chapter(""+(++i), item.filename, "UN_LOAD_TAG", item.size));
			}
		}
		
		// Releases any file HTML cached while the chapter list was being assembled.
		fileTexts = null;
	}
	
	private ArrayList<String> getUsedHtml(){
		return getUsedHtml(false);
	}

	/**
	 * Rebuilt from chapter filenames on first use or when forced; afterwards
	 * checkChapterAdditionalText adds the files it attaches.
	 */
	private ArrayList<String> getUsedHtml(boolean forceReresh){
		if (usedHtml==null || forceReresh) {
			usedHtml = new ArrayList<String>();
			for (BaseEBook.Chapter c : chapters) usedHtml.add(c.filename);
		}
		
		return usedHtml;
	}
	
	/**
	 * Only .htm, .html and .xhtml extensions count as chapter HTML.
	 */
	private boolean isHtmlFile(String filename){
		String ext = T.getFileExt(filename);
		return ext.equals(".htm") || ext.equals(".html") || ext.equals(".xhtml");
	}
	
	/**
	 * Returns the src attribute's value; if there is none, the value of the last attribute; null
	 * when there are no attributes.
	 */
	private String getCFilename(Node node){
       String filename = null;
       for (int k=0; k<node.getAttributes().getLength(); k++) {
           Node item = node.getAttributes().item(k);
           filename = item.getNodeValue();
           if ("src".equals(item.getNodeName())) break;
       }
       return filename;
	}
	
	/**
	 * Returns the text of the first prefix+"text" child that has a child node; unlike
	 * addNCXChapters this comparison is case-sensitive.
	 */
	private String getCName(Node node, String pre){
        try {
            String s_text = pre + "text";
        	NodeList childsNodesB = node.getChildNodes();
            for (int k=0; k<childsNodesB.getLength(); k++) {
                Node nodeB = childsNodesB.item(k);
                if (s_text.equals(nodeB.getNodeName())) {
                	if (nodeB.getFirstChild() != null)
                		return nodeB.getFirstChild().getNodeValue();
                }
            }
        } catch(Exception e) {
        	A.error(e);
        }
        return null;
	}
	
	/**
	 * Returns null when either argument is null or no entry matches. Without a fragment, the first
	 * pass follows the hints from the previous call: exact name after noPath, else a "/"+name
	 * suffix match that records chapterPath, else chapterPath+name exactly. Example: "ch1.html"
	 * matches "OEBPS/Text/ch1.html" and sets chapterPath "OEBPS/Text/", so "ch2.html" is then
	 * tried as "OEBPS/Text/ch2.html".
	 */
	private Chapter getChapter(String cfilename, String cname){
        if (cfilename!=null && cname!=null) {
        	// Line breaks inside NCX labels are removed so names stay on one line.
        	cname = cname.replace("\n", "").replace("\r", "").trim();
            int tag = cfilename.indexOf("#");
            if (tag==-1) {
            	//the file might be in a sub path, not in the same path of content.opf
            	long size = -1;
            	String cfilename2 = null;
            	if (chapterPath!=null) cfilename2 = chapterPath + cfilename; 
            	String cfilename3 = "/" + cfilename;
            	for (FileInfo_In_Zip item: getFileList()) {
            		if (noPath) {
            			if (item.filename.equals(cfilename)) {
                        	cfilename = item.filename;
                        	size = item.size;
                            break;
                        }
            		}else if (cfilename2==null) {
                    	if (item.filename.endsWith(cfilename3) ) {
                        	cfilename = item.filename;
                        	size = item.size;
                        	chapterPath = item.filename.substring(0, item.filename.lastIndexOf("/")+1);
                        	noPath = false;
                            break;
                        }
                    }else {
                    	if (item.filename.equals(cfilename2) ) {
                        	cfilename = item.filename;
                        	size = item.size;
                            break;
                        }
                    }
            	}
            	
            	// Second pass when the hints failed: chapterPath is dropped and an exact match, or
            	// a suffix match when a hint had been in use, is accepted; noPath records whether
            	// the name matched exactly.
            	if (size==-1) {
            		chapterPath = null;
	            	for (FileInfo_In_Zip item: getFileList()) {
	            		if ((!noPath && item.filename.equals(cfilename)) || ((noPath || cfilename2!=null) && item.filename.endsWith(cfilename3))) {
	                            noPath = cfilename.equals(item.filename); 
	                        	cfilename = item.filename;
	                        	size = item.size;
	                            break;
                        }
	            	}
            	}
            	
            	if (size!=-1) return new BaseEBook.Chapter(cname, cfilename, "UN_LOAD_TAG", size);
            } 
            else { //with id/name tag
                has_id_str = true;
                String id_str = cfilename.substring(tag+1);
                cfilename = cfilename.substring(0, tag);
                long size= -1;
            	for (FileInfo_In_Zip item: getFileList()) {
            		if (item.filename.equals(cfilename) || item.filename.endsWith("/"+cfilename)) {
            			cfilename = item.filename;
                    	size = item.size;
                        break;
                    }
            	}
            	
            	if (size!=-1) {
	                BaseEBook.Chapter chapter = new BaseEBook.Chapter(cname, cfilename, "HAS_ID_TAG", size);
	                chapter.id_Tag = id_str;
	                return chapter;
            	}
            }
        }
        
        return null;
	}
	
	private String getChapterTextWithIDTag(int id){
		return getChapterTextWithIDTag(id, false);
	}
	
	/**
	 * Slices this chapter's part of a shared file: from its anchor to the next chapter's anchor
	 * when the next chapter uses the same file, else to the end. With contentBeforeTagOnly it
	 * returns only the substantial text in front of the anchor, or null, for
	 * getMoreContentFromNextID_Tag.
	 */
	private String getChapterTextWithIDTag(int id, boolean contentBeforeTagOnly){
		Chapter c = getChapters().get(id);
		String text, cfilename = c.filename;
		int iBegin;
		String id_str = c.id_Tag;
		String id_str2 = null;
		if (id<getChapters().size()-1) id_str2 = getChapters().get(id+1).id_Tag;
		// An empty filename means the chapter's own text is used as the source.
		if (cfilename.length()>0)
			text = getFileText(cfilename);
		else
			text = c.text;
		
		try{
			iBegin = 0;
			if (id_str != null){
				// The anchor is searched as id="x", then name="x", then any quoted "x" for ids of
				// at least 3 characters.
				iBegin = text.indexOf("id=\"" + id_str + "\"");
				if (iBegin == -1) 
					iBegin = text.indexOf("name=\"" + id_str + "\"");
				if (iBegin==-1 && id_str.length()>=3) 
					iBegin = text.indexOf("\"" + id_str + "\"");
				
				//get the content before first tag(for first chapter, even it is usually short)
				if (id==firstChapterPos && iBegin>100) { //100 will be the smallest text length
					contentBeforeFirstTag = getTextBeforeTag(text, iBegin, 40);
					contentBeforeFirstTagFilename = cfilename;
				}
			}
			
			// When the previous chapter is in another file and the anchor lies deep (over 500, or
			// over 100 and past a quarter of the file), the chapter starts at the anchor only if
			// the text before it is substantial; otherwise at file start. Example: anchor at 300
			// in a 2000-character file fails both tests, so iBegin becomes 0.
			if (iBegin>0 && id>0 && !getChapters().get(id-1).filename.equals(c.filename)) {
				if (iBegin>500 || (iBegin>100 && iBegin>text.length()/4)) {
					String tg = getTextBeforeTag(text, iBegin, 20);
					if (tg!=null) {
						if (contentBeforeTagOnly) {
							return tg;
						}
					}else{
						iBegin = 0;
					}
				}else{
					iBegin = 0;
				}
			}
			
			if (contentBeforeTagOnly) return null;
			
			if (iBegin!=-1){
				int iEnd = -1;
				
				int next = -1;
				// The end is bounded only when the next chapter shares this file; its anchor is
				// searched from iBegin in the same three forms.
				if (id<getChapters().size()-1 && getChapters().get(id+1).filename.equals(c.filename)) {
					if (id<getChapters().size()-1) {
						if (id_str2 != null){
							next = text.indexOf("id=\"" + id_str2 + "\"", iBegin);
							if (next == -1) 
								next = text.indexOf("name=\"" + id_str2 + "\"", iBegin);
							if (next == -1) 
								next = text.indexOf("\"" + id_str2 + "\"", iBegin);
						}
						
						// If the next chapter's anchor is not found, the next " id=" attribute
						// ends this chapter, skipping ids inside <a> tags.
						if (next == -1) {
							next = text.indexOf(" id=", iBegin);
							while (next != -1) {
								//ids inside <a> tags are usually used as footnotes (<a id="...>),
								//so they are skipped to get iEnd
								int tmp = text.lastIndexOf("<", next);
								if (tmp != -1) { 
									if (text.charAt(tmp+1)=='a')
										next = text.indexOf(" id=", next+1);
									else
										break;
								}else
									break;
							}
						}	
					}
					if (next != -1) {
						// The slice ends at the "<" of the tag holding the next anchor, or just
						// after the preceding line break when there is no "<".
						iEnd = text.lastIndexOf("<", next);
						if (iEnd==-1) iEnd = text.lastIndexOf("\n", next)+2;
					}
				}
				
				if (iEnd==-1) iEnd = text.length();
				// The start backs up to the "<" of the anchor's tag, then over adjacent opening
				// tags: for "<div><h2 id=x>" it starts at "<div>", stopping at a closing tag.
				int pre = text.lastIndexOf("<", iBegin);
				if (pre!=-1) {
					while (pre>0 && text.charAt(pre-1)=='>') {
						int i = text.lastIndexOf('<', pre-1);
						if (i==-1 || text.charAt(i+1)=='/') {
							break;
						}else{
							pre = i;
						}
					}
					iBegin = pre;
				}else{
					pre = text.lastIndexOf("\n", iBegin)+2;
					if (pre>5) iBegin=pre;
				}
				
				text = text.substring(iBegin, iEnd);
			}else if (id>0 && !getChapters().get(id-1).hasSubChapter && getChapters().get(id-1).filename.equals(c.filename)){
				//the id tag of this chapter was not found, so only the chapter name and the additional text are used,
				//a chapter without additional text is marked as broken
				String added = getAdditionalText(c);
				if (T.isNull(added)) c.brokenChapter = true;
				return T.buildString("<h2>", c.name, "</h2>", added);
			}
			
			// Additional text from skipped spine files is appended after the sliced part.
			if (!getAdditionalText(c).equals("")) text = T.buildString(text, getAdditionalText(c));   
		} catch (OutOfMemoryError e) {
	    	A.error(e);
	    	System.gc();
	    } 
		
		// Size is updated to the sliced length, so the cached total is invalidated.
		c.size = text.length();
		totalSize = -1;
		return text;
	}
	
	/**
	 * A "#MORE#_i1|i2" value is parsed, e.g. "#MORE#_2|6" gives 2 and 6, and loaded with
	 * forceLoad, which replaces the marker with HTML; "#ERROR#" yields "".
	 */
	private String getAdditionalText(Chapter c) {
		String text = c.additionalText;
		if  (text.startsWith(ADITIONAL_TEXT_TAG)) {
			//get additionText of this chapter from opfChapters_addtional, because here, we do not have opfChapters
			int i1 = Integer.valueOf(text.substring(text.indexOf("_")+1, text.indexOf("|")));
			int i2 = Integer.valueOf(text.substring(text.indexOf("|")+1));
			checkChapterAdditionalText(opfChapters_addtional, c, i1, i2, false, true);
		}else if (text.equals("#ERROR#")){
			return "";
		}
		
 		return c.additionalText;
	}
	
	/**
	 * Takes the text between the end of the <body> tag (or file start) and the "<" before the
	 * anchor. It is kept if it is at least 80 characters long, or its visible text reaches
	 * miniTextLength; e.g. 50 raw characters with 30 visible and a minimum of 40 return null.
	 */
	private String getTextBeforeTag(String html, int iBegin, int miniTextLength){
		String tg = null;
		int p1 = html.indexOf("<body");
		if (p1!=-1) p1 = html.indexOf(">", p1)+1;
		if (p1==-1) p1 = 0;
		int p2 = html.lastIndexOf("<", iBegin);
		if (p2==-1) p2 = html.lastIndexOf("\n", iBegin)+2;
		if (p2>p1) {
			tg = html.substring(p1, p2);
			if (tg.length()<80) {
				if (A.myFromHtml(tg).toString().length()<miniTextLength) tg = null;
			} 
		}
		return tg;
	}
	
	/**
	 * Each file's body HTML is read from the zip once and then served from fileTexts.
	 */
	public String getFileText (String cfilename) {
		String text;
		if (fileTexts==null) fileTexts = new HashMap<String, String>();
		if (fileTexts.containsKey(cfilename)) {
			text = fileTexts.get(cfilename);
		}else {
			text = getChapterHtml(cfilename);
			fileTexts.put(cfilename, text);
		}
		return text;
	}
	
	/**
	 * The short name is decoded and lowercased, then matched against filename2 exactly or as a "/"
	 * suffix; the first match in zip order is returned under its filename field.
	 */
	public String getFilenameWithPath (String short_Filename) {
		short_Filename = Uri.decode(short_Filename).toLowerCase();
		for (FileInfo_In_Zip item: getFileList()) {
			if (item.filename2.equals(short_Filename) || item.filename2.endsWith("/" + short_Filename)) {
                return item.filename;
            }
		}
		return null;
	}
	
	/**
	 * A missing, empty or literal "title" name falls back to the file name, cut before " - " when
	 * more than 3 characters follow, e.g. "Dune - Herbert" gives "Dune".
	 */
	public String getBookName(){
		String b = bookName;
		if (b!=null && !b.equals("title") && !b.equals("")){
			b = b.trim();
		}else{
			b = T.getOnlyFilename(this.epub_filename);
			int i = b.indexOf(" - ");
			if (i!=-1 && b.length()-i>3) b = b.substring(0, i);
		}
		return b;
	}
	
	/**
	 * A missing or literal "author" value falls back to the file name part after " - ", e.g. "Dune
	 * - Herbert" gives "Herbert", or "" when there is no such separator.
	 */
	public String getAuthor(){
		String b = author;
		if (b!=null && !b.equals("author")) {
			b = b.trim();
		}else{
			b = T.getOnlyFilename(this.epub_filename);
			int i = b.indexOf(" - ");
			if (i!=-1 && b.length()-i>3) b = b.substring(i+3);
			else b = "";
		}
		return b;
	}
	
	public boolean isInited(){
		return inited;
	}
	
	private String getChapterHtml(int id){
		return getChapterHtml(getChapters().get(id).filename);
	}
	
	/**
	 * A read failure is logged and an empty string goes on to T.getHtmlBody.
	 */
	private String getChapterHtml(String filename){
		String text = "";
		try {
			InputStream is = myZip.getFileStreamFromZip(filename);
			text = T.inputStream2String(is);
			if (text==null) text = "";
			is.close();
		} catch (Exception e) {
        	A.error(e);
        }
		return T.getHtmlBody(text);
	}
	
	/**
	 * Recomputed whenever not positive. Anchored books of 1,000,000 bytes or more, the ones
	 * preLoadAllChapters leaves unsliced, use the summed raw sizes of htm, html, xml and xhtml
	 * entries; other books sum chapter sizes.
	 */
	public long getTotalSize(){
		if (totalSize<=0) {
			totalSize = 0;
			if (has_id_str && filesize>=1000000){
				for (FileInfo_In_Zip item: getFileList()) {
					String ext = T.getFileExt(item.filename);
					if (ext.equals(".htm") || ext.equals(".html") || ext.equals(".xml") || ext.equals(".xhtml")) {
		                totalSize += item.size;
		            }
				}
			}else{
				for (int i=0; i<getChapters().size(); i++)
					totalSize += (getChapters().get(i).size);
			}
		}
		return totalSize;
	}
	
	public InputStream getInputStream(String filename) {
		return myZip.getFileStreamFromZip(filename);
	}
	
	/**
	 * Out-of-range ids return "". On low memory every chapter text is first reset to its
	 * placeholder, so this chapter is reloaded too.
	 */
	public String getChapterText (int id){
		if (A.isLowestMemory()) clearChapterContents();
		
        String text;
        if (id<0 || id>=getChapters().size()) {
            return "";
        }
        
        Chapter c = getChapters().get(id);
		try {
		    // Anchored chapters, and plain chapters followed by an anchored one, are sliced by
		    // anchor and then extended with the text in front of the next chapter's anchor in
		    // another file.
		    if (c.text.equals("HAS_ID_TAG") || (c.text.equals("UN_LOAD_TAG") && nextChapterHasID_Tag(id))) {
		    	c.text = getChapterTextWithIDTag(id);
		    	c.text = getMoreContentFromNextID_Tag(id, c.text);
		    } else if (c.text.equals("UN_LOAD_TAG")){
		    	// A parent chapter sharing its file with its first child gets empty text, so the
		    	// child's content is not shown twice.
		    	if (c.hasSubChapter && id<chapters.size()-1) { //empty content for container(the above) chapter
		    		if (c.filename.equals(chapters.get(id+1).filename)){
		    			c.text = "";
		    		}else{
		        		c.text = getChapterHtml(id);
		        		String add = getAdditionalText(c);
		        		if (!T.isNull(add)) c.text = T.buildString(c.text, add);
		    		}
		    	}else{
		    		c.text = getChapterHtml(id);
		    		String add = getAdditionalText(c);
		    		if (!T.isNull(add)) c.text = T.buildString(c.text, add);
		    	}
			}
		    
		    // Both checks run after every load, so stored text is kept without HTML comments.
		    ifContentEmpty(c);
		    ifHasImageOnly(c);
		} catch (OutOfMemoryError e) {
	    	T.isOutOfMemoryError = true;
	    	System.gc();
	    	c.additionalText = "#ERROR#";
	    	A.error(e);
	    } 
		
		// CSS is computed once per chapter and the tip added only after setup, when all chapters
		// and their names are final.
		if (!inGetChaptersProc){ //skipped while the chapters are being loaded
			try{
				if (c.css==null && c.css_str ==null) getCSS(id);
				c.text = createTextWithBottomTip(c.text, id);
			} catch (OutOfMemoryError e){
				A.error(e);
			}
		}
        
        text = c.text;
		return text;
	}
	
	/**
	 * Strips HTML comments. Text under 200 characters with no image, no visible text and not
	 * containing the chapter name is replaced by a centred heading, with empty CSS set so getCSS
	 * skips it.
	 */
	private void ifContentEmpty(Chapter c){
        String text = T.deleteHtmlComment(c.text);
	    if (text.length()<200 && text.indexOf("<im")==-1 && text.indexOf(c.name)==-1){
	    	if (T.html2Text(text).trim().length()==0) {
		    	text = "<center><h2>" + c.name + "</h2></center>";
		        c.css = new CSS(""); //set css here, because I know that it is a title div
		        c.css_str = "";
	    	}
	    }
	    c.text = text;
	}
	
	/**
	 * For text under 600 characters with an image and at most one visible character (ignoring the
	 * bottom tip), records the src of that single image in hasImageOnly. It returns early when
	 * both <img and <image occur or a second image follows; the edits here do not change c.text.
	 */
	private void ifHasImageOnly(Chapter c){
		String text = c.text;
        if (text.length()<600 &&  text.indexOf("<im")!=-1){            
            //if this chapter contains images only? so no bottom-tip text will be added
        	int i = text.indexOf(" <br/><span align=\"right\"><font color=#6060EE><u>(");
            try{ 
            	String s = i!=-1?text.substring(0, i): text;
            	if (T.html2Text(s).trim().length()>1) return;
            	else text = text.replace("\r", "").replace("\t", "").replace("\n", "").replaceAll("<div.*?>", "").replaceAll("</div>", "");
                
                //both <img> and <image> tags found, not a single image
                i = text.indexOf("<img");
                int i2 = text.indexOf("<image");
                if (i!=-1 && i2!=-1) return;
                boolean isImg = true;
                if (i2!=-1){
                	i = i2;
                	isImg = false;
                }
                
                //find the image source attribute
                i = text.indexOf(isImg? " src": " xlink:href", i);
                if (i==-1 && !isImg) i = text.indexOf(" href", i);
                if (i==-1) return;
                i = text.indexOf("\"", i);
                if (i==-1) return;
                // Another image tag after the found source means the chapter has more than one
                // image.
                if (text.indexOf("<img", i)!=-1 || text.indexOf("<image", i)!=-1) return;
                
                //get the image filename only
                String img = text.substring(i+1, text.indexOf("\"", i+1));
                c.hasImageOnly = img;
            }catch (Exception e){
            	A.error(e);
            }
        }
	}
	
	/**
	 * When the next chapter is anchored in a different file, the text before its anchor belongs
	 * here: the end hint is removed, the text appended after "<hr2>", and that file added to
	 * usedFiles so its styles are included.
	 */
	private String getMoreContentFromNextID_Tag(int id, String text){
		//there is another content in this html file, so here get it and concat it together.
        if (nextChapterHasID_Tag(id) && !getChapters().get(id+1).filename.equals(getChapters().get(id).filename)) {
            String more = getChapterTextWithIDTag(id+1, true);
            if (more!=null) {
            	text = A.deleteChapterEndHint(text);
                text = T.buildString(text, "<hr2>", more);
                
                //add usedFile of next chapter to current chapter
                Chapter c = getChapters().get(id);
                Chapter c2 = getChapters().get(id+1);
                if (!c.usedFiles.contains(c2.filename)) c.usedFiles.add(c2.filename);
            }
        }
        
        return text;
	}
	
	private boolean nextChapterHasID_Tag(int i){
		return i<getChapters().size()-1 && getChapters().get(i+1).id_Tag!=null;
	}
	
	/**
	 * Resets every chapter text to its unload_Tag; it does nothing during setup so preloaded text
	 * is not lost mid-build.
	 */
	private void clearChapterContents() {
		if (!inGetChaptersProc) {
			A.saveMemoryLog("***************Clear chapters(1):");
			for (int i=0; i<chapters.size(); i++) {
				chapters.get(i).text = chapters.get(i).unload_Tag;
			}
			System.gc();
			A.saveMemoryLog("***************Clear chapters(2):");	
		}
	}
	
	/**
	 * Empty for image-only chapters, the last chapter, or when any of trimBlankSpace,
	 * verticalAlignment or useWebView is set. If the one-line tip is wider than the view but the
	 * quoted name alone fits, a line break goes before the name.
	 */
	private String createBottomText(int chapterId){
		String s = "";
		Chapter chapter = getChapters().get(chapterId);
		if (chapter.hasImageOnly != null) return s;
		if (A.chapterEndPrompt && !A.trimBlankSpace && !A.verticalAlignment && !A.useWebView &&
            chapterId < getChapters().size()-1 && chapterId >=0) {
            try{     
            	int w;
            	if (A.txtView!=null) w = A.txtView.getWidth();
            	else w = A.getScreenWidth2();
            	
            	String name = getChapters().get(chapterId+1).name.trim();
            	s = T.buildString(" <br/><span align=\"right\"><font color=#6060EE><u>(", A.getChapterEndText(), A.isAsiaLanguage? "":" ", "\"", name, "\")</u></font></span>");
            	if (A.txtView!=null && w>0 && Layout.getDesiredWidth(A.myFromHtml(s), A.txtView.getPaint())>w &&
            		Layout.getDesiredWidth("\"" + name + "\")", A.txtView.getPaint()) < w){
                	s = T.buildString(" <br/><span align=\"right\"><font color=#6060EE><u>(", A.getChapterEndText(), "<br/>\"", name, "\")</u></font></span>");
                }
            } catch (Exception e){
            	A.error(e);
            	s = "";
            }
        }
		return s;
	}

    /**
     * Sums the sizes of earlier chapters. If that exceeds totalSize or 1.5 times its proportional
     * share, totalSize becomes the prefix plus this and later sizes. Example: 10 chapters, total
     * 1000, chapterId 1, prefix 400: 1000*2/10*3/2 = 300, and 400 > 300 triggers the new estimate.
     */
    public int getPriorTextLength(int chapterId){
    	if (chapterId>=0 && chapterId<getChapters().size()) {
    		int len = 0;
	        for (int i=0; i<chapterId; i++) {
	            len += getChapters().get(i).size;
	        }
	        getTotalSize();
	        if (len>this.totalSize || len> this.totalSize * (chapterId + 1) / getChapters().size() *3 /2) { //1.5
	            this.totalSize = len;
	            for (int i=chapterId; i<getChapters().size(); i++) {
	            	
	                this.totalSize += getChapters().get(i).size;
	            }
	        }
	        return len;
    	}else{
    		return 0;
    	}
    }
	
	/**
	 * Adapts getMyImageGetter for Html, always asking for display-scaled drawables.
	 */
	public Html.ImageGetter getImageGetter() {
		if (imageGetter == null) {
			imageGetter = new Html.ImageGetter(){
				public Drawable getDrawable(String source) {
					return getMyImageGetter().getDrawable(source, false);
				}
			};
		}
		return imageGetter;
	}
	
	@Override public MyHtml.MyImageGetter getMyImageGetter() {
		if (myImageGetter == null){
			myImageGetter = new MyHtml.MyImageGetter(){
				// Tries the full relative source first, then the bare filename, e.g.
				// "../Images/p1.jpg" then "p1.jpg".
				private String getImageFile(String source) {
					String imageFile = getFilenameWithPath(source);
					if (imageFile==null && !T.getFilename(source).equals(source)){
						imageFile = getFilenameWithPath(T.getFilename(source));
					}
					return imageFile;
				}
				
				// "#audio#"/"#video#" sources map to bundled icons, "data:image" sources are
				// base64 decoded after the comma, and others load from the zip, SVG through
				// A.getSvgDrawable. Unless original is set, the drawable is passed through
				// A.getDisplayDrawable; errors return null.
				@Override public Drawable getDrawable(String source, boolean original) {
					try {
						if (source.startsWith("#audio#") || source.startsWith("#video#")) {
							Drawable d = getAudioVideoDrawable(source);
							d = A.getDisplayDrawable(d);
							return d;
						}else if (source.startsWith("data:image")) {
							int i = source.indexOf(",") + 1;
							String s = source.substring(i);
							byte[] bytes = MyBase64.decode(s);
							Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							Drawable d = new BitmapDrawable(A.getContext().getResources(), bm);
							return d;
						} else {
							String imageFile = getImageFile(source);
			                if (imageFile==null) return null;
			                InputStream is = getInputStream(imageFile);
			                Drawable d;
			                if (source.toLowerCase().endsWith(".svg")) {
			                	d = A.getSvgDrawable(is);
			                }else{
				                Bitmap bm = A.getStreamBitmap(is, 0, 0);
				                d = new BitmapDrawable(A.getContext().getResources(), bm);
			                }
			                	
			                is.close();
			                if (!original) d = A.getDisplayDrawable(d);
			                return d;
						}
		            } catch (OutOfMemoryError e) {
		            	A.error(e);
		            	System.gc();
		            } catch (Exception e){
		            	A.error(e);
		            }
		            return null;
		        }

		        // Same dispatch as getDrawable but returns only a size: SVG is parsed to a picture
		        // for its intrinsic size and bitmaps are measured by A.getStreamBitmapBounds.
		        @Override public Rect getDrawableBounds(String source, boolean original) {
		        	try {
		        		if (source.startsWith("#audio#") || source.startsWith("#video#")) {
							Drawable d = getAudioVideoDrawable(source);
							Rect r = new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							r = A.getDisplayDrawableBounds(r);
							return r;
						} else if (source.startsWith("data:image")) {
							int i = source.indexOf(",") + 1;
							String s = source.substring(i);
							byte[] bytes = MyBase64.decode(s);
							Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							Drawable d = new BitmapDrawable(A.getContext().getResources(), bm);
							if (d==null || d.getIntrinsicWidth()<=0) return null;
							Rect r = new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
							if (!original) r = A.getDisplayDrawableBounds(r);
							return r;
						} else {
			                String imageFile = getImageFile(source);
			                if (imageFile==null) return null;
			                InputStream is = getInputStream(imageFile);          
			                Rect bm;
			                if (source.toLowerCase().endsWith(".svg")) {
			                	SVG svg = SVGParser.getSVGFromInputStream(is);
				                Drawable d = svg.createPictureDrawable();
				                bm = new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			                }else{
			                	bm = A.getStreamBitmapBounds(is);
			                }
			                is.close();
		
			                if (!original) bm = A.getDisplayDrawableBounds(bm);
			                return bm;
						}
		            } catch (OutOfMemoryError e) {
		            	A.error(e);
		            	System.gc();
		            } catch (Exception e){
		            	A.error(e);
		            }
		            return null;
		        }
			};
		}
		return myImageGetter;
	}
	
	/**
	 * Each icon is loaded once and reused through dAudio and dVideo.
	 */
	protected Drawable getAudioVideoDrawable(String source){
		Drawable d;
		if (source.startsWith("#audio#")) {
			if (dAudio==null) dAudio = A.getContext().getResources().getDrawable(R.drawable.player_sound_shot);
			d = dAudio;
		}else{
			if (dVideo==null) dVideo = A.getContext().getResources().getDrawable(R.drawable.player_video_shot);
			d = dVideo;
		}
		return d;
	}

	/**
	 * Media sources lose their 7-character prefix, e.g. "#audio#clip.mp3" gives "clip.mp3", and
	 * are copied to the book cache only when not already there, returning null; images and SVG are
	 * decoded, with size passed to A.getStreamBitmap.
	 */
	public Drawable getDrawableFromSource(String source, int size){
		boolean isMediaFile = source.startsWith("#audio") || source.startsWith("#video");
		if (isMediaFile) source = source.substring(7);
		Drawable drawable = null;
		String imageFile = getFilenameWithPath(source);
		if (imageFile==null && !T.getFilename(source).equals(source)){
			imageFile = getFilenameWithPath(T.getFilename(source));
		}
		if (imageFile!=null) {
            InputStream is = getInputStream(imageFile);
            if (isMediaFile) { //only save media file to cache
            	String cacheFile = (A.book_cache + "/" + T.getFilename(epub_filename) + "/" + T.getFilename(source));
            	A.log("save media:" + cacheFile);
            	if (!T.isFile(cacheFile)) T.inputStream2File(is, cacheFile);
            } else if (source.toLowerCase().endsWith(".svg")) {
            	drawable = A.getSvgDrawable(is);
            }else{	
	            Bitmap bm = A.getStreamBitmap(is, size, 0);
	            drawable = new BitmapDrawable(A.getContext().getResources(), bm);
            }
		}
		return drawable;
	}
	
	/**
	 * Image entries are listed once, in zip order, and cached.
	 */
	public ArrayList<String> getImageFileList(){
		if (imageFiles==null) {
			imageFiles = new ArrayList<String>();
			for (FileInfo_In_Zip item: getFileList()) {
				if (A.isImageFileExt(T.getFileExt(item.filename))) {
	                imageFiles.add(item.filename);
	            } 
			}
		}
		return imageFiles;
	}
	
	public boolean isHtml(){
		return this.isHtml;
	}
	
	public boolean showChaptersAtBegin(){
		return this.showChaptersAtBegin;
	}

	/**
	 * Stops when the small cover exists on a non-full request, or when the "_2.png" file exists;
	 * checkDownloadBooCover2 writes that file first, so later opens skip extraction.
	 */
	private void checkDownloadBookCover(boolean saveFullCover){
        try {   
        	if (!saveFullCover && T.isFile(A.download_cache_path + "/" + T.getFilename(epub_filename) + "_1.png")){
        		return;
			}

			if (T.isFile(A.download_cache_path + "/" + T.getFilename(epub_filename) + "_2.png")){
        		return;
			} 
			
			if (saveFullCover) {
				Thread downloadThread = new Thread() {
		            public void run(){
		            	long t = System.currentTimeMillis();
		            	checkDownloadBooCover2(true);
		            	A.log("extract cover time:" + (System.currentTimeMillis()-t));
		            }
		        };
			    downloadThread.setPriority(Thread.MIN_PRIORITY);
			    downloadThread.start();
			}else{
				checkDownloadBooCover2(false);
			}
        } catch (Exception e){
        	A.error(e);
        }
	}
		
	private void checkDownloadBooCover2(boolean saveFullCover){
		String s = getCoverFile();
		if (s!=null) {
		    String coverFile = A.download_cache_path + "/" + T.getFilename(epub_filename) + "_2.png";
			// An empty "_2.png" is written before generation so that checkDownloadBookCover
			// returns early on later opens.
			if (saveFullCover) T.saveFileText(coverFile, "");
		    Bitmap bm = A.getStreamBitmap(getInputStream(s), 0, 1);
		    A.generateBookCovers(bm, epub_filename, saveFullCover);
		}
	}
	
	/**
	 * The OPF-declared cover is preferred, then any entry named cover*.png/.jpg/.jpeg; entries of
	 * 5,000,000 bytes or more give null.
	 */
	public String getCoverFile(){
		FileInfo_In_Zip coverItem = getBookCoverItem();
		if (coverItem==null) coverItem = getBookCoverGuess();
		return coverItem!=null && coverItem.size<5000000? coverItem.filename: null;	
	}

	/**
	 * Returns the first tag starting with tag1 whose text, up to but excluding ">", contains tag2,
	 * e.g. `<meta name="cover" content="img1"/` for a cover meta; "" when none matches.
	 */
	String getHtmlForTag(String tag1, String tag2, String html){
		int i = html.indexOf(tag1);
		while (i!=-1) {
			int i2 = html.indexOf(">", i);
			String s = html.substring(i, i2);
			if (s.indexOf(tag2)!=-1) return s;
			i = html.indexOf(tag1, i+1);
		}
		return "";
	}

	/**
	 * First matching entry in zip order.
	 */
	private FileInfo_In_Zip getBookCoverGuess() {
		for (FileInfo_In_Zip item : getFileList()) {
			String n = T.getFilename(item.filename2);
			String ext = T.getFileExt(n);
			if (n.startsWith("cover") && (ext.equals(".png") || ext.equals(".jpg") || ext.equals(".jpeg"))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Works on raw OPF text: a guide reference typed as a cover, else meta name=cover to manifest
	 * item id to href, else idref/id "coverpage" or "cover", else the item of the first idref as a
	 * guess. A .jpg/.png href is returned directly; otherwise that page is searched for an SVG
	 * <image>, an <img src> or a bare xlink:href. Guessed pages over 1500 bytes are rejected.
	 */
	private FileInfo_In_Zip getBookCoverItem() {
		String cover;
		FileInfo_In_Zip f = null;
		String opf = getOpfFilename();
		if (opf==null) return null;
		String ohtml = T.inputStream2String(myZip.getFileStreamFromZip(opf));
		String html = getHtmlForTag("<reference ", "type=\"cover\"", ohtml);
		if (html.length()==0) html = getHtmlForTag("<reference ", "type=\"coverimagestandard\"", ohtml);
		if (html.length()==0) html = getHtmlForTag("<reference ", "type=\"other.ms-coverimage-standard\"", ohtml);
		boolean guessOnly = false;

		if (html.length()==0){
			int i = -1;
			html = getHtmlForTag("<meta ", "name=\"cover\"", ohtml);
			if (html.length()>0) {
				i = ohtml.indexOf(html);
				html = ohtml.substring(i, ohtml.indexOf(">", i));
				i = html.indexOf("content=");
				if (i>0){
					// i+9 skips `content="`, so content="img1" yields "img1".
					html = html.substring(i+9, html.indexOf("\"", i+10));
					html = getHtmlForTag("<item ", "id=\"" + html + "\"", ohtml);
					if (html.length()>0) {
						i = ohtml.indexOf(html);
						html = ohtml.substring(i, ohtml.indexOf(">", i));
						i = html.indexOf("href=");
						if (i>0) {
							// i+6 skips `href="` to leave the manifest href.
							html = html.substring(i+6, html.indexOf("\"", i+7));
							f = getFileItem(html);
							if (f==null) return null;
							else {
								return f;
							}
						}
					}
				}
			}

			//some epub books use idref="coverpage" or idref="cover"
			i = ohtml.indexOf("idref=\"coverpage\"");
			if (i==-1) i = ohtml.indexOf("idref=\"cover\"");
			if (i!=-1) {
				int i1 = ohtml.lastIndexOf("<", i);
				int i2 = ohtml.indexOf(">", i);
				if (i1!=-1 && i2!=-1) {
					html = ohtml.substring(i1, i2);
					html = T.getMatcherText("href=\".*?\"", html);
				}
			}
			if (html.length()==0){
				i = ohtml.indexOf("id=\"coverpage\"");
				if (i==-1) i = ohtml.indexOf("id=\"cover\"");
				if (i!=-1) {
					int i1 = ohtml.lastIndexOf("<", i);
					int i2 = ohtml.indexOf(">", i);
					if (i1!=-1 && i2!=-1) {
						html = ohtml.substring(i1, i2);
						html = T.getMatcherText("href=\".*?\"", html);
					}
				}
			}
			//otherwise guess from the item of the first idref
			if (html.length()==0){
				i = ohtml.indexOf(" idref=\"");
				if (i!=-1) {
					// i points at the space of ` idref="`, so i+7 is the opening quote and the id
					// keeps both quotes, e.g. "c1" in quotes, which is searched as ` id="c1"`.
					i +=7;
					int i2 = ohtml.indexOf("\"", i+1);
					if (i2!=-1) {
						String id = ohtml.substring(i, i2+1);
						i = ohtml.indexOf(" id=" + id);
						if (i!=-1) {
							int i1 = ohtml.lastIndexOf("<", i);
							i2 = ohtml.indexOf(">", i);
							html = ohtml.substring(i1, i2);
							html = T.getMatcherText("href=\".*?\"", html);
							guessOnly = true;
						}
					}
				}
			}

			if (html.length()==0) return null;
		}else{
			html = T.getMatcherText("href=\".*?\"", html);
		}

		// Strips `href="` and the closing quote, e.g. href="cover.xhtml" gives cover.xhtml.
		html = html.substring(6, html.length()-1);
		f = getFileItem(html);
		if (f==null) return null;
		else{
			if (html.endsWith(".jpg") || html.endsWith(".png")) return f;
			if (guessOnly && f.size > 1500) return null;
			html = T.inputStream2String(myZip.getFileStreamFromZip(f.filename));
			cover = T.getMatcherText("<image .*?>", html);
			if (cover.length()>0) {
				cover = Uri.decode(T.getMatcherText("xlink:href=\".*?\"", cover));
				if (cover.length()>0) {
					// substring(12) skips `xlink:href="`, and the trailing quote is dropped.
					return getFileItem(cover.substring(12, cover.length()-1));
				}
			}else{
				cover = T.getMatcherText("<img .*?>", html);
				cover = T.getMatcherText("src=\".*?\"", cover);
				if (cover.length()>0) {
					// substring(5) skips `src="` before the name is decoded and looked up.
					return getFileItem(Uri.decode(cover.substring(5, cover.length() - 1)));
				}else{
					cover = T.getMatcherText("xlink:href=\".*?\"", html);
					if (cover.length()>0){
						cover = cover.substring(12, cover.length()-1);
						if (cover.endsWith(".jpg") || cover.endsWith(".png")) {	
							return getFileItem(cover);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches exactly or by "/" suffix, then after removing leading "../" segments, then by bare
	 * filename: "../../Images/c.jpg" tries "Images/c.jpg" and then "c.jpg".
	 */
	private FileInfo_In_Zip getFileItem(String filename){
		for (FileInfo_In_Zip item: getFileList()) {
			if (filename.equals(item.filename) || item.filename.endsWith("/"+ filename)) {
				return item;
			}
		}

		if (filename.startsWith("../")) {
			while (filename.startsWith("../")) filename = filename.substring(3);
			for (FileInfo_In_Zip item: getFileList()) {
				if (filename.equals(item.filename) || item.filename.endsWith("/"+ filename)) {
					return item;
				}
			}
		}

		if (filename.indexOf("/")!=-1){
			filename = T.getFilename(filename);
			for (FileInfo_In_Zip item: getFileList()) {
				if (filename.equals(item.filename) || item.filename.endsWith("/"+ filename)) {
					return item;
				}
			}
		}
		
		return null;
	}

	/**
	 * EPUB chapters are returned unchanged.
	 */
	public String dealSplitHtml(int chapterId, int splitId, int totalSplits, String html) {
		return html;
	}
	
	public FootNote getFootNote(String noteTag) {
		return null;
	}
	
	/**
	 * Concatenates the values of all child nodes and renders the result through A.myFromHtml to
	 * plain text.
	 */
	private String getDescription(Node item) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<item.getChildNodes().getLength(); i++){
			sb.append(item.getChildNodes().item(i).getNodeValue());
		}
        return A.myFromHtml(sb.toString().trim()).toString();
	}
	
	/**
	 * Returns the whole raw file, head included, or null when no entry matches by path or bare
	 * filename.
	 */
	public String getSingleFileText(String filename) {
		String itemFile = getFilenameWithPath(filename);
		if (itemFile==null && filename.indexOf("/")!=-1){
			itemFile = getFilenameWithPath(T.getFilename(filename));
		}
		String html = null;
		if (itemFile!=null) {
			InputStream is = getInputStream(itemFile);
			html = T.inputStream2String(is);
        }
		return html;
	}
	
	/**
	 * extract the content of a file in zip and return the path of the extracted file
	 */
	public String getCacheFilename(Uri uri) {
		String filename = uri.toString();
		int p = filename.toLowerCase().indexOf(".epub/");
		filename = filename.substring(p+6).trim(); //+7,get without"/", but with it to compatible with windows zip file
		int i = filename.indexOf("#"); //delete tag in filename, maybe not exists
		if (i>0) {
			int j = filename.lastIndexOf(".");
			if (i>j) filename = filename.substring(0, i);
		}
		
		String destFile;
		if (Uri.decode(filename).equals(A.tmp_out_file)) {
			destFile = A.tmp_out_file;
		}else {
			String zipFile = getFilenameWithPath(filename);
			if (zipFile==null && !T.getFilename(filename).equals(filename)){
				zipFile = getFilenameWithPath(T.getFilename(filename));
			}
			
			if (zipFile==null) {
				destFile = null;		
			}else{
				destFile = (A.book_cache + epub_filename + "/" + zipFile).replace("//", "/");
				if (isInsideBookCache(destFile)) {
					T.inputStream2File(myZip.getFileStreamFromZip(zipFile), destFile);
				}else{
					destFile = null;
				}
			}
		}
		return destFile;
	}
	
	/**
	 * Compares canonical paths, so "../" segments are resolved; the target must lie strictly under
	 * the book's cache directory, and an IOException yields false.
	 */
	private boolean isInsideBookCache(String path) {
		try {
			String base = new File(A.book_cache + epub_filename).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * True only when encryption.xml exists together with rights.xml or signatures.xml;
	 * encryption.xml alone gives false.
	 */
	public boolean isDrmProtected() {
		boolean xml1 = false, xml2 = false;
		for (FileInfo_In_Zip item: getFileList()) {
			if (item.filename.endsWith("/encryption.xml")) xml1 = true;
			if (item.filename.endsWith("/rights.xml")) xml2  = true;
			if (item.filename.endsWith("/signatures.xml")) xml2  = true;
		}
		return xml1 && xml2;
	}
	
	/**
	 * Collects linked stylesheets, the first inline <style> block and body class/id/style from
	 * every file the chapter uses, then builds or reuses a CSS object keyed by those inputs.
	 */
	private void getCSS(int chapterId){
		Chapter c = getChapters().get(chapterId);
		c.css = null;
		String bodyClassName = null, bodyIdName = null, bodyStyle = null;
		ArrayList<String> cssFiles = new ArrayList<String>(), used = new ArrayList<String>();
		StringBuilder cssInHtml = new StringBuilder();
		
		// The chapter's own file is added when missing, so the list is never empty here.
		ArrayList<String> list = new ArrayList<String>(c.usedFiles);
		if (!fileInList(c.filename, list)) list.add(c.filename);
		if (list.size()>0) {
			for (String file: list) {		
				//the style in html head, before <body> tag.	
				String html = getSingleFileText(file);
				if (!T.isNull(html)){
					String filename, path;
					int start = 0;
					// Each rel="stylesheet" tag gives its href; names without "/" get the HTML
					// file's directory, e.g. "style.css" in "OEBPS/Text/c1.xhtml" becomes
					// "OEBPS/Text/style.css".
					int i = html.indexOf("rel=\"stylesheet\"", start);
					while (i>0) {
						start = i+1;
						filename = html.substring(html.lastIndexOf("<", i), html.indexOf(">", i));
						i = filename.indexOf("href=\"");
						if (i>0) {
							i +=6;
							filename = filename.substring(i, filename.indexOf("\"", i));
							if (filename.indexOf("/")==-1) {
								path = T.getFilePath(file);
								if (!T.isNull(path))	filename = path + "/" + filename;
							}
		
							if (!cssFiles.contains(filename)) cssFiles.add(filename);
						}					
						i = html.indexOf("rel=\"stylesheet\"", start);
					}
					
					// Only the first <style> block per file is used, and only if the file exceeds
					// 1500 characters or has visible body text.
					i = html.indexOf("<style");
					if (i>0) {
	            		int j = html.indexOf("</style>");
	            		if (j>i){
	            			if (html.length()>1500 || T.html2Text(T.getHtmlBody(html)).length()>0)
	            				cssInHtml.append(html.substring(html.indexOf(">", i)+1, j));
	            		}
		            }
					
					//body class
					int i1 = html.indexOf("<body");
	            	if (i1 != -1) {
	            		int i2 = html.indexOf(">", i1);
	            		String body = html.substring(i1, i2);
	            		
	            		i1 = body.indexOf("class=\"");
	            		if (i1 > 0){
	            			i1 += 7;
	            			i2 = body.indexOf("\"", i1);
	            			bodyClassName = body.substring(i1, i2);
	            		}
	            		
	            		i1 = body.indexOf("id=\"");
	            		if (i1 > 0){
	            			i1 += 4;
	            			i2 = body.indexOf("\"", i1);
	            			bodyIdName = body.substring(i1, i2);
	            		}
	            		
	            		i1 = body.indexOf("style=\"");
	            		if (i1 > 0){
	            			i1 += 7;
	            			i2 = body.indexOf("\"", i1);
	            			bodyStyle = body.substring(i1, i2);
	            		}
	            	}
				}
			}
		}else {
			//use it if there is a stylesheet.css in the epub file so that the following css mixes can be avoided			
			if (getCssFileList().size()>0) {
				for (String filename : getCssFileList()) {
					if (filename.endsWith("stylesheet.css")) {
						cssFiles.add(filename);
						break;
					}
				}
			}
			
			if (cssFiles.size()==0 && getCssFileList().size()>0) {
				cssFiles.add(getCssFileList().get(0));
			}
		}
		
		String css_str = "";
		// Chapters with the same stylesheet list and inline CSS share one parsed CSS; body
		// attributes stay per chapter.
		int cache_name = cssFiles.toString().hashCode() + (cssInHtml.length()==0? 0:cssInHtml.hashCode());
		if (cssCache.containsKey(cache_name)) {
			c.css = cssCache.get(cache_name).css;
			c.css_str = cssCache.get(cache_name).css_str;
			c.css_body_class = bodyClassName;
			c.css_body_id = bodyIdName;
			c.css_body_style = bodyStyle;
		}else{
			used.clear();		
			// Each stylesheet is read once; getCssText adds imported files to used, so a file both
			// imported and linked is not read twice. The first text creates the CSS and later ones
			// are scanned into it.
			for (String cssFile: cssFiles) {
				if (!fileInList(cssFile, used)) {
					used.add(cssFile);
					String tmp = getSingleFileText(cssFile);
					if (!T.isNull(tmp)) {	
						tmp = getCssText(tmp, used);
						//combine all these css files, including the ones from @import
						css_str += (tmp + "\n");
						
						if (c.css==null){
							c.css = new CSS(tmp);
						}else{
							c.css.scanTextForStyles(tmp);
						}
					}
				}
			}
	
			if (cssInHtml.length()>0) {
				css_str += ("\n" + cssInHtml.toString());
				if (c.css==null){
					c.css = new CSS(cssInHtml.toString());
				}else{
					c.css.scanTextForStyles(cssInHtml.toString());
				}
			}
			
			c.css_body_class = bodyClassName;
			c.css_body_id = bodyIdName;
			c.css_body_style = bodyStyle;
			c.css_str = css_str;//might be too long, but it is only one reference to the string in chapter,
			cssCache.put(cache_name, c);
		}
	}
	
	/**
	 * This function can only process the @import code in a line
	 */
	private String getCssText(String tmp, ArrayList<String> used) {
		int start = 0;
		String s;
		ArrayList<String> imports = new ArrayList<String>();
		int i = tmp.indexOf("@import ", start);					
		while (i !=-1) {
			s = tmp.substring(i+8);					
			try{
				if (s.startsWith("url(")) s = s.substring(4);
				
				if (s.charAt(0)=='\"' || s.charAt(0)=='\'') {
					s = s.substring(1, s.charAt(0)=='\"'? s.indexOf("\"", 1): s.indexOf("'", 1));
				}else{
					s = s.substring(0, s.indexOf(";"));
				}
				s = s.trim();
									
				if (!fileInList(s, used)) {							
					used.add(s);
									
					s = getSingleFileText(s);
					if (!T.isNull(s)){
						imports.add(getCssText(s, used) + "\n");
					}	
				}
			}catch (Exception e){
				A.error(e);
			}
			start = i + 8;
			i = tmp.indexOf("@import ", start);
		}
		
		//the imported css is put at the beginning
		for (String s1 : imports){
			tmp = s1 + tmp;
		}
		return tmp;
	}
	
	/**
	 * Equal names match, as do names where one is a "/"-suffix of the other, e.g. "OEBPS/a.css"
	 * and "a.css".
	 */
	private boolean fileInList(String filename, ArrayList<String> used) {
		for (String f : used) {
			if (f.equals(filename) || f.endsWith("/"+ filename) || filename.endsWith("/"+ f)) {
			    return true;
			}
		}	
		return false;		
	}
	
	public String getFontFile(String fontName) {		
		return getFontFile2(fontName, true);
	}
	
	/**
	 * Finds the font by exact name or "/" suffix; failing that, by bare name plus .ttf or .otf,
	 * ignoring case. The file is extracted into the book cache, with .otf destinations renamed
	 * .ttf, and an existing cached copy is returned without extraction.
	 */
	private String getFontFile2(String fontName, boolean valideFontName) {
		if (valideFontName) fontName = getZipFontFilename(fontName);
		String zip_file = null, saveTo = null;
		for (String item: this.getFontFileList()) {
			if (item.equals(fontName) || item.endsWith("/"+ fontName)) {
				zip_file = item;
				saveTo = (A.book_cache + epub_filename + "/" + fontName);	
                break;
            }
		}
		
		if (zip_file==null) {//look for in old files, using old algorithm
			fontName = T.getOnlyFilename(fontName);
			String name1 = fontName.toLowerCase() + ".ttf"; //Most epub books use ttf or otf fonts
			String name2 = fontName.toLowerCase() + ".otf";
			for (String item: this.getFontFileList()) {	
				String filename = item.toLowerCase();
				if (filename.endsWith(name1) || filename.endsWith(name2)) {
					zip_file = item;
					saveTo = (A.book_cache + epub_filename + "/" + fontName + ".ttf");
				    break;
	            }
			}
		}
		
		if (zip_file!=null && saveTo!=null) {
			if (saveTo.toLowerCase().endsWith(".otf")) saveTo = saveTo.substring(0, saveTo.length()-4) + ".ttf";
			if (!isInsideBookCache(saveTo)) return null;
			if (T.isFile(saveTo)) return saveTo;
			InputStream is = getInputStream(zip_file);
			if (T.inputStream2File(is, saveTo)) return saveTo;
		}
		return null;
	}
	
	/**
	 * Font entries (.ttf, .otf) are listed once and cached.
	 */
	private ArrayList<String> getFontFileList(){
		if (this.fontFileList==null) {
			fontFileList = new ArrayList<String>();
			for (FileInfo_In_Zip item: getFileList()) {
				String ext = T.getFileExt(item.filename2);
				if (ext.equals(".ttf") || ext.equals(".otf")) {
					fontFileList.add(item.filename);
	            } 
			}
		}	
		return this.fontFileList;
	}

	/**
	 * Stylesheet entries are listed once, in zip order, and cached.
	 */
	private ArrayList<String> getCssFileList() {
		if (this.cssFileList==null) {
			cssFileList = new ArrayList<String>();
			for (FileInfo_In_Zip item: getFileList()) {
				if (T.getFileExt(item.filename).equals(".css")) {
	                cssFileList.add(item.filename);
	            } 
			}
		}	
		return this.cssFileList;
	}
	
	private String getZipFontFilename(String fontName) {
		if (this.fontMaps==null) {
			fontMaps = new HashMap<String, String>();
			StringBuilder sb = new StringBuilder();
			for (String filename: this.getCssFileList()) {
				sb.append(getSingleFileText(filename) + "\n");
			}
			
			String css = sb.toString().replace("\r", "").replaceAll("/\\*.*?\\*/", "");	
			int start = 0;
			int i = css.indexOf("@font-face", start);					
			while (i !=-1) {
				int j = css.indexOf("}", i);
				if (j == -1) break;
				// The next @font-face search begins at the end of this block.
				start = j;
				
				String s = css.substring(i, j);
				String name = null, file = null;
				j = CSS.propertyTagIndex(s, "font-family");
				if (j!=-1) {
					name = CSS.propertyTagValue(s, "font-family".length() + j +1, false);
					int k = 0;
					// i is reused for the url() search; the outer search position is restored from
					// start afterwards.
					i = s.indexOf("url(", k);	
					while (i !=-1) {
						j = s.indexOf(")", i);
						if (j == -1) break; 
						file = T.deleteQuotes(s.substring(i+4, j).trim());
						
						j = file.lastIndexOf("/");
						if (j!=-1) file = file.substring(j+1);
						if (getFontFile2(file, false)==null) {
							k = i + 1;
							i = s.indexOf("url(", k);	
						}else{
							break;
						}
					}
				}
					
				if (name != null) name = T.deleteQuotes(name.toLowerCase());
				if (!T.isNull(name) && !T.isNull(file) && !fontMaps.containsKey(name)) {
					fontMaps.put(name, file);
				}
                    
				i = css.indexOf("@font-face", start);
			}//while       
		}
		if (!fontMaps.containsKey(fontName)) {
			for (String name: fontMaps.keySet()) {
				if (name.toLowerCase().equals(fontName.toLowerCase())) {
					return fontMaps.get(name);
				}
			}
		}else{
			return fontMaps.get(fontName);
		}
		
		return fontName;
	}
}
