/*
 * Builds a table-of-contents tree from sitemap-style HTML, or from a plain list of files. The HTML
 * is parsed into XMLNode trees, and the document's body (or its top node) becomes an Entry root.
 * Each li's object params supply the name, url and image number. Nested ul elements become
 * children of the preceding li. Each Entry's id is its index in the shared fileList, which the
 * entries append to as they are built. The tree can be exported as a nested map for JSON, or as
 * collapsible HTML.
 */
package com.dream.chmlib;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 *<OBJECT type="text/sitemap">
		<param name="Name" value="Getting Started"/>
		<param name="Local" value="1000.htm"/>
		<param name="ImageNumber" value="13"/>
		<param name="Priority" value="10"/>
     </OBJECT> 
 */
public class FileHHC {
	public static Logger logger = Logger.getLogger("FileHHC");
	/**
	 * Inner, non-static class, so every Entry appends to the enclosing FileHHC's fileList.
	 */
	public class Entry {
		public String type;
		public String name;
		public String url;
		public String imageNumber;
		public Entry parent;
		public ArrayList<Entry> children;
		public int id;
		/**
		 * Creates the child list on first use and sets the back-link to this entry.
		 */
		public void addChild(Entry child) {
			if (children == null) {
				children = new ArrayList<>();
			}
			children.add(child);
			child.parent = this;
		}

		public Entry() {
		}

		/**
		 * Walks the direct children of an li (or body) node. An object node fills type and params,
		 * and a ul node adds nested entries. The id is taken before the url is appended, so
		 * fileList.get(id) returns this entry's url. A null url is appended too.
		 */
		public Entry(XMLNode buttonNode) {
			if(buttonNode.children!=null)
			for (XMLNode node : buttonNode.children) {
				if (XMLNode.Tag.object == node.tag) {
					type = node.getAttribute("type");
					for (XMLNode p : node.children) {
						if (XMLNode.Tag.param == p.tag) {
							String name = p.getAttribute("name");
							String value = p.getAttribute("value");
							if ("Name".equals(name)) {
								this.name = value;
							} else if ("Local".equals(name)) {
								this.url = value;
							} else if ("ImageNumber".equals(name)) {
								this.imageNumber = value;
							}
						}
					}
					id = fileList.size();
					fileList.add(url);
				}else if(XMLNode.Tag.ul == node.tag){
					addChild(node);
				}
				// Runs after every child node, trimming the list to its current size.
				if (children != null) {
					children.trimToSize();
				}
			}
		}
		/**
		 * A ul that directly follows an li nests under that li's entry. A ul before any li has no
		 * target and is dropped.
		 */
		public void addChild(XMLNode ulNode) {
			Entry child = null;
			if(ulNode.children!=null)
			for (XMLNode li : ulNode.children) {
				if (XMLNode.Tag.li == li.tag) {
					child = new Entry(li);
					addChild(child);
				} else if (XMLNode.Tag.ul == li.tag) {
					if (child != null) {
						child.addChild(li);
					}
				}
			}
		}
		/**
		 * Keys come from TreeNodeField names. The id key is written only when an ImageNumber param
		 * was present. Children are converted recursively, and an empty child list is omitted.
		 */
		public LinkedHashMap<String, Object> toMap() {
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			if (this.name != null) {
				map.put(TreeNodeField.name.name(), this.name);
			}
			if (this.url != null) {
				map.put(TreeNodeField.url.name(), this.url);
			}
			if (this.imageNumber != null) {
				map.put(TreeNodeField.id.name(), this.id);
			}
			if (children != null && children.size() > 0) {
				List<Object> children = new ArrayList<>();
				for (Entry c : this.children) {
					children.add(c.toMap());
				}
				map.put(TreeNodeField.children.name(), children);
			}
			return map;
		}
		/**
		 * The id links anchor, node div (cbt_n_), icon (cbt_ic_) and the hidden child container
		 * (cbt_c_), which Tree.toggleNode uses. Entries with children get the closed-folder icon,
		 * and the rest get the file icon.
		 */
		public void toHTMLTree(Writer out) throws IOException {
			String iconSrc = (children != null && children.size() > 0) ? closeFolderIcon : fileIcon;
			String code = "<a name=" + id + "><div id=cbt_n_" + id + " ><img id=cbt_ic_" + id
					+ " height='32' width='32' style='vertical-align:middle' src=" + iconSrc + " onclick=Tree.toggleNode("
					+ id + ")>";
			out.write(code);
			if (this.url != null) {
			 	code = "<a href=\"" + url + "\">" + name + "</a>";
				out.write(code);
			} else {
				out.write(name);
			}
			out.write("</div>");
			if (children != null && children.size() > 0) {
				code = "<div id=cbt_c_" + id + " style='position:relative;left:20px;display:none;'>";
				out.write(code);
				toHtmlTreeChildren(out);
				out.write("</div>");
			}
		}
		public void toHtmlTreeChildren(Writer out) throws IOException {
			if (children != null)
				for (Entry c : this.children) {
					c.toHTMLTree(out);
				}
		}
	}

	public static enum TreeNodeField {
		name, url, id, children
	}

	/**
	 * Markup templates with {0} as id, {1} as name, {2} as url and {3} as icon path.
	 */
	private static MessageFormat MF_HTML_NODE = new MessageFormat("<a name={0}><div id=cbt_n_{0} ><img id=cbt_ic_{0} height='32' width='32' style='vertical-align:middle' src={3} onclick=Tree.toggleNode({0})>");
	private static MessageFormat MF_HTML_NODE_A= new MessageFormat("<a href=\"{2}\">{1}</a>");
	private static MessageFormat MF_HTM_CHILDREN= new MessageFormat("<div id=cbt_c_{0} style='position:relative;left:20px;display:none;'>");
	/**
	 * Icon paths are built from this base when the class is initialised.
	 */
	private static String treeHome = "/android_asset/tree";
	private static String closeFolderIcon = treeHome + "/images/expander_ic_minimized.9.png";
	private static String openFolderIcon= treeHome + "/images/expander_ic_maximized.9.png";
	private static String fileIcon= treeHome + "/images/file.png";
	
	public Entry root;
	/**
	 * Ids index into this list, in the order entries were created.
	 */
	public List<String> fileList = new ArrayList<>();

	public String toJSON() {
		return ChmUtil.toJSON(root.toMap());
	}
	/**
	 * Writes only the root's children; the root itself produces no markup.
	 */
	public void toHTMLTree(Writer out) throws IOException {
		root.toHtmlTreeChildren(out);
	}
	public FileHHC(MyBufferedReader in) throws IOException {
		// XMLNode.count is a shared static field, so it is zeroed before parsing and logged
		// afterwards.
		XMLNode.count = 0;
		XMLNode htmlNode = HTMLParsor.parse(in);
		logger.log("FileHHC: XMLNode.count=" + XMLNode.count);
		
		// If the parsed tree has an html child, parsing descends to html then body; otherwise the
		// top node itself is used as the body.
		XMLNode bodyNode = htmlNode;
		if (htmlNode.findChild(XMLNode.Tag.html) != null) {
			bodyNode = htmlNode.findChild(XMLNode.Tag.html).findChild(XMLNode.Tag.body);
		}
		root= new Entry(bodyNode);
	}
	/**
	 * Builds a flat tree where each file name is also its url, with ids 0, 1, 2 and so on.
	 */
	public FileHHC(List<String> htmList) {
		this.fileList = htmList;
		this.root = new Entry();
		int id=0;
		for (String file : htmList) {
			Entry child = new Entry();
			child.name = file;
			child.url = file;
			child.id = id++;
			this.root.addChild(child);
			// Breaks once id passes 100, that is, after the entry with id 100, so at most 101
			// children are added. fileList still holds the whole list.
			if(id>100)break;
		}
	}
}
