/*
 * Parses an OPDS Atom feed string with a namespace-aware SAX parser into OpdsEntry items plus
 * feed-level data: title, subtitle, paging counts and the next-page URL. The constructor chooses
 * the base URL and user agent (arguments first, then the site's), drops any text before the XML
 * declaration, and runs XmlHandler. The handler's callbacks share state through flags that start
 * tags set, end tags clear and characters reads. Relative links are resolved against baseUrl when
 * each entry closes, and the handler may change the site's searchUrl, partly from a background
 * thread. When no entry results, errorMsg receives an HTML page describing the failure.
 */
package com.dalvorio.opds;

import android.text.TextUtils;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OpdsEntries {
	public ArrayList<OpdsEntry> entries = new ArrayList<OpdsEntry>();
	public int totalResults = 0;
	public int itemsPerPage = 0;
	private String baseUrl, userAgent;
	public OpdsSite library;
	public String nextUrl = null;
	public String xml_title, xml_subtitle;
	public String errorMsg;
	public int lastScrollY;
	
	/**
	 * Every finished entry passes through this check before being added; here it accepts all of
	 * them.
	 */
	public boolean specailCheckOk(OpdsEntry ee) {
		return true;
	}

	/**
	 * State lasts for one parse: entry is the open entry, nodeName is the latest start tag, and
	 * summary collects summary text that stands in for content that is too short.
	 */
	public class XmlHandler extends DefaultHandler {
		OpdsEntry entry = null;
		String summary = "";
		String nodeName;
		boolean titleStart = false, agentStart = false;
		boolean contentStart = false, contentIsText = false;
		boolean authorStart = false, hasBaseUrl = false;
		String aTmpHref;
		
		@Override
		public void startDocument() throws SAXException {	
		}

		@Override
		public void endDocument() throws SAXException {
		}
		
		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) throws SAXException {
			try {
				// An absolute xml:base on the feed root wins over any self link found later,
				// because hasBaseUrl blocks that link.
				if ("feed".equals(name)) {
					int l = atts.getLength();
			        for (int i=0; i<l; i++) {
			             if ("base".equals(atts.getLocalName(i))) {
			            	 String url = atts.getValue(i);
			            	 if (url != null && url.startsWith("http")) {
			            		 baseUrl = url;
			            		 hasBaseUrl = true;
			            	 }
			            	 break;
			             }
			        }
				}
				
				String rel = atts.getValue("rel");
				String href = atts.getValue("href");
				if (!hasBaseUrl && rel != null && rel.equals("self")) {
					if (isValidateUrl(href)) baseUrl = href;
				}
				// A search href containing {searchTerms} is a template used directly; any other
				// href points to an OpenSearch description that is fetched in the background.
				// lock_search_url keeps the configured URL.
				if (library != null && !library.lock_search_url && rel != null && rel.equals("search")) {					
					String url = T.mergeHref(baseUrl, href);
					if (href != null && href.indexOf("{searchTerms}") != -1) library.searchUrl = url; 
					else getSearchUrl(url); 
				}
				
				// Only the first next link is kept, resolved against the base URL known when it is
				// met.
				if (nextUrl == null && "link".equals(name) && rel != null && rel.equals("next")) {
					nextUrl = atts.getValue("href");
					if (nextUrl != null && !nextUrl.startsWith("http")) nextUrl = T.mergeHref(baseUrl, nextUrl);
				}

				if ("title".equals(name)) { titleStart = true; }
				if ("agent".equals(name)) { agentStart = true; }
				// Inside non-text content, nested tags are rebuilt as bare HTML tags, keeping only
				// an anchor's href, e.g. <a href="x">. The content tag itself is not emitted,
				// because contentStart is set only below.
				if (contentStart && (!contentIsText)) {
					String s = null;
					if (name.toLowerCase().equals("a")) {
						s = atts.getValue("href");
						if (s == null) s = atts.getValue("HREF");
					}
					entry.content += "<" + name + (s == null ? ">" : " href=\"" + s + "\">");
				}
				if ("content".equals(name)) {
					contentStart = true;
					String type = atts.getValue("type");					
					contentIsText = type != null && type.equals("text");
				}
				if ("name".equals(name)) { authorStart = true; }
				nodeName = name;
				
				if ("entry".equals(name)) {
					entry = new OpdsEntry();
					entry.user_agent = userAgent;
					summary = "";
					aTmpHref = null;
				}
				
				// Everything below needs an open entry, so links outside entries stop here.
				if (entry == null) return;
				if ("link".equals(name)) {
					// The entry's first link href is remembered as a fallback navigation target.
					if (aTmpHref == null) aTmpHref = href;
					String type = atts.getValue("type");
					if (type != null) type = type.trim();
					// Acquisition links are matched by MIME type in this order, so a type
					// containing both pdf and txt counts as pdf. Each match returns early, so it
					// never becomes a navigation link.
					if (type != null && type.startsWith("application")) {
						if ((type.equals("application/epub+zip"))) {
							entry.urls.add(new OpdsEntry.BookUrl("epub", atts.getValue("href")));
							return;
						} 
						if (type.indexOf("pdf") != -1) {
							entry.urls.add(new OpdsEntry.BookUrl("pdf", atts.getValue("href")));
							return;
						}
						if (type.indexOf("mobipocket") != -1) {
							entry.urls.add(new OpdsEntry.BookUrl("mobi", atts.getValue("href")));
							return;
						}
						if (type.indexOf("txt") != -1) {
							entry.urls.add(new OpdsEntry.BookUrl("txt", atts.getValue("href")));
							return;
						}
						if (type != null && type.indexOf("fb2") != -1) {
							entry.urls.add(new OpdsEntry.BookUrl("fb2", atts.getValue("href")));
							return;
						}
						if (type != null && type.indexOf("cbz") != -1) {
							entry.urls.add(new OpdsEntry.BookUrl("cbz", atts.getValue("href")));
							return;
						}
						if (type != null && type.indexOf("cbr") != -1) {
							entry.urls.add(new OpdsEntry.BookUrl("cbr", atts.getValue("href")));
							return;
						}
					}
					if (rel != null) {
						if (rel.equals("http://opds-spec.org/cover"))
							entry.cover = href;
						if (rel.equals("http://opds-spec.org/thumbnail") || rel.equals("http://opds-spec.org/opds-cover-image-thumbnail") 
								|| rel.equals("http://opds-spec.org/image/thumbnail") || rel.equals("x-stanza-cover-image-thumbnail")) {
							if (href != null && href.indexOf("data:image") == -1)
								entry.thumbnail = href;
							else if (href.length()>22) {
								entry.thumbnail = href.substring(22); //data:image/jpeg;base64,
								entry.thumbIsBase64 = true;
							}
							return;
						}
						if (rel.equals( "related" )) {
							if (entry.relatedList == null) entry.relatedList = new ArrayList<OpdsEntry.RelatedItem>();
							OpdsEntry.RelatedItem related = new OpdsEntry.RelatedItem();
							related.href = atts.getValue("href");
							related.title = atts.getValue("title");
							related.type = type;
							entry.relatedList.add(related);
						}
					}
					// Links with no rel, subsection links and sort links set the navigation
					// target; a later such link overwrites an earlier one.
					if (rel == null || rel.equals("subsection") || rel.startsWith("http://opds-spec.org/sort/") ) {
							entry.linkType = type;
							entry.linkHref = T.UrlEncode(atts.getValue("href"));
					}
				}
				if ("content".equals(name)) {
					entry.contentType = atts.getValue("type");
				}
			} catch (Exception e) {
				
			}
		}
		
		/**
		 * Does nothing when no site is attached, when the URL equals the last OpenSearch URL
		 * fetched, or for one host that already has a search URL.
		 */
		private void getSearchUrl(final String href) {
			if (library == null) return;
			if (href.indexOf(".feedbooks.com")!=-1 && !T.isNull(library.searchUrl)) return;
			if (href.equals(library.openSearchUrl)) return;
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						String html = T.getUrlText(href);
						library.openSearchUrl = href;
						int loc = 0;
						String sUrl = null;
						// Visits each {searchTerms} occurrence and takes the quoted string around
						// it as a template. It stops at the first whose enclosing tag mentions
						// application/atom+xml; if none does, the last candidate is kept.
						while (true) {
							loc = html.indexOf("{searchTerms}", loc+1);
							if (loc == -1) break;
							int loc2 = html.lastIndexOf("\"", loc);
							int loc3 = html.indexOf("\"", loc);
							sUrl = html.substring(loc2+1, loc3);
							int loc0 = html.lastIndexOf("<", loc);
							int loc9 = html.indexOf(">", loc);
							if (html.substring(loc0+1, loc9).indexOf("application/atom+xml")==-1) continue;
							break;
						}
						if (sUrl != null) {
							// The template is resolved against the description URL, and the main
							// activity, if present, is told that a search result is ready.
							library.searchUrl = T.mergeHref(href, sUrl);
							if (!T.isNull(ActivityMain.selfPref))
								ActivityMain.selfPref.downloadHandler.sendEmptyMessage(ActivityMain.DOWNLOAD_OPEN_SEARCH_RESULT);
						}
					} catch (Exception e) {
						A.error(e);
					}
				}
			}; 
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		
		private boolean isValidateUrl(String url) {
			boolean ok = (url != null && url.startsWith("http") && url.indexOf("://") != -1);
			if (ok && url.indexOf("drinkmalk.com") != -1) ok = false;
			if (ok) {
				url = url.substring(url.indexOf("://") + 3);
				int i = url.indexOf("/");
				if (i > 0) url = url.substring(0, i);
				ok = (url.length() > 3 && url.indexOf(".") > 0);
			}
			return ok;
		}
		
		
		@Override
		public void endElement(String namespaceURI, String name, String qName)
				throws SAXException {
			if ("title".equals(name)) {
				titleStart = false;
			}
			if ("agent".equals(name)) {
				agentStart = false;
			}	
			if ("content".equals(name)) {
				contentStart = false;
			}
			// contentStart is already cleared for the content tag, so its own closing tag is not
			// appended.
			if (contentStart && (!contentIsText)) {
				entry.content += "</" + name + ">";
			} 
			if ("name".equals(name)) { authorStart = false; }
			if ("entry".equals(name) && entry != null) {
				entry.author = entry.author.trim();
				entry.title = entry.title.trim();
				dealContent(entry);
				// With no navigation link, the first link seen in the entry is used instead.
				if (entry.linkHref.equals("")) {
					if (aTmpHref != null) {
						entry.linkHref = T.UrlEncode(aTmpHref);
					}
				}
				String url = baseUrl;
				if (!entry.linkHref.startsWith("http")) entry.linkHref = T.UrlEncode(T.mergeHref(url, entry.linkHref));
				if (!entry.thumbIsBase64 && !entry.thumbnail.equals(""))
					if (!entry.thumbnail.startsWith("http")) entry.thumbnail = T.mergeHref(baseUrl, entry.thumbnail);
				// The cover stands in when there is no thumbnail.
				if (entry.thumbnail.equals("") && !entry.cover.equals("")) entry.thumbnail = entry.cover;
				for (int i=0; i<entry.urls.size(); i++) {
					url = entry.urls.get(i).href;					
					if (!url.equals("") && !url.startsWith("http")) {
						url = T.mergeHref(baseUrl, url);
						entry.urls.get(i).href = url;
					}						
				}
				
				// Each entry receives the site's username and password.
				if (library != null) {
					entry.username = library.username;
					entry.password = library.password;
				}
				if (specailCheckOk(entry)) entries.add(entry);
			}
		}

		public void dealContent(OpdsEntry entry) {
			entry.content = stringToHtml(entry.content, contentIsText);
			// Content under 10 characters is replaced by a summary longer than 10, e.g. empty
			// content with a 40-character summary shows the summary.
			if (entry.content.length() < 10 && summary.length() > 10)
				entry.content = stringToHtml(summary, false); 
			entry.content = entry.content.replace("<img></img>", "");
		}

		private String stringToHtml(String s, boolean contentIsText) {
			if (contentIsText) {
				s = s.replace("\n", "<br>");
			}
			return s;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Each chunk is trimmed and then appended to whichever fields are currently active.
			String s = new String(ch, start, length).trim();
			// Only the first title text and the first nonblank subtitle seen in the document
			// become the feed title and subtitle.
			if (xml_title == null && "title".equals(nodeName)) {
				xml_title = s;
			} 
			if (xml_subtitle == null && "subtitle".equals(nodeName) ) {
				if (!T.isNull(s)) xml_subtitle = s; 
			}
			if (entry !=null) {
				if (titleStart) entry.title += s;
				if (agentStart) entry.user_agent = s;
				if (contentStart) entry.content += s;
				if (authorStart) entry.author += s;
				if ("id".equals(nodeName)) entry.id += s;
				if ("updated".equals(nodeName)) entry.udpated += s; 
				if ("summary".equals(nodeName)) summary += s;
			}
			// Paging counts keep their first parsed value; unparsable text leaves them 0, so a
			// later element can still set them.
			if (totalResults == 0 && "totalResults".equals(nodeName)) {
				try {
					totalResults = Integer.valueOf(s);
				} catch (Exception e) {
					totalResults = 0;
				}
			}
			if (itemsPerPage == 0 && "itemsPerPage".equals(nodeName)) {
				try {
					itemsPerPage = Integer.valueOf(s);
				} catch (Exception e) {
					itemsPerPage = 0;
				}
			}
		}
		
	}
	
	public OpdsEntries(String xml, OpdsSite library, String baseUrl, String userAgent) {
		// With no site given, a new OpdsSite(true) stands in, so the handler's search and
		// credential code always has a target.
		if (library == null) library = new OpdsSite(true);
		if (baseUrl != null) this.baseUrl = baseUrl;
		else this.baseUrl = library.baseUrl;
		if (userAgent != null) this.userAgent = userAgent;
		else this.userAgent = library.useragent;
		this.library = library;
		if (xml != null) {
			errorMsg = null;
			try {
				InputStream isr = resetInputStream(xml);
				// When no stream can be made, the error text is built directly and parsing is
				// skipped.
				if (isr == null) {
					errorMsg = getErrorMsg(xml, errorMsg);
					return;
				}				
			    SAXParserFactory spf = SAXParserFactory.newInstance();		    
			    spf.setNamespaceAware(true);
			    SAXParser parser = spf.newSAXParser();
			    XMLReader xmlreader = parser.getXMLReader();
			    // remote catalogs must not pull in external entities
			    try {
			    	xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    } catch (Exception e) {
			    }
			    xmlreader.setContentHandler(new XmlHandler());
			    xmlreader.parse(new InputSource(isr));
			} catch (Throwable e) {
				A.error(e);
				errorMsg = A.errorMsg(e);
			}
			// An empty result builds the error page even when parsing succeeded; for non-HTML
			// input without a parse error it stays null.
			if (entries.size() == 0) {
				try {
					errorMsg = getErrorMsg(xml, errorMsg);
				} catch (OutOfMemoryError e) {
				}
			}
		}
	}
	
	/**
	 * For an HTML page the message is followed by that page's body; otherwise the parse error and
	 * the escaped raw text are shown in a pre block.
	 */
	private String getErrorMsg(String xml, String errorMsg) {
		String msg, hints;
		if (xml.indexOf("</html>") > 0) {
			if (xml.toLowerCase().indexOf("calibre")!=-1)
				msg = "<h3>Invalidated OPDS content</h3>" +
						"<h5>Note: if you use calibre server, please append \"/opds\" to the Url (example: <font color=#FF0000>htpp://192.168.1.100:8080/opds)</font></h5>";
			else msg = "<h3>No validated OPDS content, click <a href=http://opds-spec.org/specs/opds-catalog-1-1-20110627/>here</a> to see what's OPDS Catalog.</h3>";
			msg = "<h3>" + msg + "</h3>";
			hints = T.getHtmlBody(xml);
		} else {
			if (errorMsg == null) return null;
			msg = "Invalidated OPDS content, please contact owner of this OPDS site to verify below error:";
			msg = "<h3>" + msg + "</h3>";
			msg += "<h4><font color=#FF0000>" + errorMsg + "</font></h4>";
			hints = TextUtils.htmlEncode(xml);
			hints = "<pre>" + hints + "</pre>";
		}
		return msg + "<hr><br>" + hints;
	}

	/**
	 * Text before the first "<?xml " declaration is dropped; a declaration at index 0, or none at
	 * all, leaves the string unchanged.
	 */
	private InputStream resetInputStream(String xml) {
		int i = xml.indexOf("<?xml ");
		if (i >0) xml = xml.substring(i);
		return T.String2InputStream(xml);
	}	

}
