/*
 * Builds a tree of parsed markup nodes, whose enum lists the known tags and the child tags each
 * may hold. A tag name that is not in the enum is kept as text in tagStr. The static block runs
 * fixDependancy, which adds the recursive child links and fills the name-to-tag map used by
 * setTag. count tallies every node that is constructed.
 */
package com.dream.chmlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XMLNode {
	public enum Tag {
		/**
		 * isSimple is true only for param and meta.
		 */
		param(true), 
		object(false, param), 
		li(false, object), 
		ul(false, li), 
		body(false, object, ul), 
		meta(true), 
		head(false, meta), 
		html(false, head, body);

		public boolean isSimple;
		public Set<Tag> childTags;
		
		// Adds the recursive child relations and fills the name lookup map
		@SuppressWarnings("static-access")
		public static void fixDependancy() {
			// These links are added here because a constant cannot name itself or a later constant
			// in its own constructor arguments.
			li.childTags.add(ul);
			ul.childTags.add(ul);
			for(Tag v : Tag.values())
				tagMap.put(v.name(), v);
		}
		private Tag(boolean _isSimple, Tag... _childTags) {
			isSimple = _isSimple;
			childTags = new HashSet<Tag>(Arrays.asList(_childTags));
		}
		public static Map<String, Tag> tagMap = new HashMap<String, Tag>();
		public static Tag getByValue(String str) {
			return tagMap.get(str);
		}
	};

	static {
		// Must run before any lookup; until then tagMap is empty and every name resolves to null.
		Tag.fixDependancy();
	};
	
	public static int count = 0;
	public XMLNode parent;
	public Tag tag;
	public String tagStr;
	public String text;
	public String[] attributes;
	public  ArrayList<XMLNode> children;
	
	public XMLNode(Tag _tag) {
		count++;
		tag = _tag;
	}
	/**
	 * Only this constructor logs, once every 1000 nodes.
	 */
	public XMLNode() {
		count++;
		if (count % 1000 == 0)
			FileHHC.logger.log("XMLNode.count=" + count);
	}
	
	public void setTag(String _strTag) {
		tag = Tag.getByValue(_strTag);
		if (tag == null)
			tagStr = _strTag;
	}
	public String getTagStr() {
		return tag != null ?  tag.name() : tagStr;
	}
	public void addChild(XMLNode node) {
		if (children == null)
			children =  new ArrayList<XMLNode> (4);
		
		children.add(node);
		node.parent = this;
	}
	
	/**
	 * The list is stored as given, and getAttribute reads it as alternating key and value entries.
	 * An empty list leaves attributes as they were.
	 */
	public void setAttributes(List<String> attributeMap) {
		if (attributeMap.size() == 0)
			return;
		attributes =  attributeMap.toArray(new String[attributeMap.size()]);
	}
	
	// Stores the map as alternating key/value entries
	public void setAttributes(Map<String, String> attributeMap) {
		if (attributeMap.size() == 0)
			return;
		if (attributes == null)
			attributes = new String[attributeMap.size() * 2];
		int i =0;
		for(String key : attributeMap.keySet()) {
			attributes[i++] = key;
			attributes[i++] = attributeMap.get(key);
		}
	}
	
	public String getAttribute(String key) {
		// Only even indexes are compared as keys, and the first match wins.
		for(int i = 0; i < attributes.length; i += 2)
			if (attributes[i].equals(key))
				return attributes[i+1];
		return null;
	}
	
	public XMLNode findChild(Tag tag) {
		if (children == null)
			return null;		
		for(XMLNode child : children)
			if (tag == child.tag)
				return child;
		return null;
	}
	
	public void compact() {
		if (children == null)
			return;
		children.trimToSize();
	}

	
}
