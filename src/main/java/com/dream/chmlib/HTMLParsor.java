/*
 * A lenient recursive HTML parser that builds an XMLNode tree. The public entry point skips to the
 * first tag, past any <!...> or <?...> declarations. The two-argument parse then reads one
 * element: its tag, attributes, text, child elements and end tag. It returns the node under which
 * parsing should continue. Unclosed or misplaced tags are resolved by climbing parent links.
 */
package com.dream.chmlib;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HTMLParsor {
	/**
	 * One static list shared by every call; it is cleared before each element's attributes are
	 * read.
	 */
	private static List<String> attributeMap = new ArrayList<>();
	public static XMLNode parse(MyBufferedReader in) throws IOException {
		XMLNode node = new XMLNode();
		//从<开始处理
		in.seekAfter('<');
		//跳过 标签注释
		int c = in.peek();
		while (c == '!' || c == '?') {
			in.seekAfter('>');
			in.seekAfter('<');
			c = in.peek();
		}
		parse(in, node);
		return node;
	}
	//<ul><object><param></param><object><param><param></param><param></param></ul>

	public static XMLNode parse(MyBufferedReader in, XMLNode parent) throws IOException {			
		XMLNode curChld = null;
		XMLNode root = null;
		try {
			curChld = new XMLNode();
			String tag = in.readUntil("/> \t\r\n");
			tag = tag.toLowerCase();
			curChld.setTag(tag);
			// Climbs ancestors until one whose tag allows this child tag, so an li met inside
			// another li attaches beside it. If the climb reaches null, addChild throws and the
			// catch returns null.
			while (curChld.tag != null && parent != null && parent.tag != null && !parent.tag.childTags.contains(curChld.tag)) {
				parent = parent.parent;
			}
			parent.addChild(curChld);

			in.skipSpace();
			int c = in.peek();
			attributeMap.clear();
			// Fills attributeMap as alternating key and value. A key with no '=' is stored with a
			// null value. Values may be single-quoted, double-quoted or bare.
			while (c != '/' && c != '>') {
				String key = in.readUntil("=/> \t\r\n");
				in.skipSpace();
				c = in.peek();
				if (c == '/' || c == '>') {
					break;
				}
				String value = null;
				if (c == '=') {
					in.skip(1);
					in.skipSpace();
					c = in.peek();
					if (c == '\'') {
						in.skip(1);
						value = in.readUntil('\'');
						in.skip(1);
					} else if (c == '\"') {
						in.skip(1);
						value = in.readUntil('\"');
						in.skip(1);
					} else {
						value = in.readUntilSpaces();
					}
				}
				attributeMap.add(key);
				attributeMap.add(value);
				in.skipSpace();
			}
			curChld.setAttributes(attributeMap);
			// A '/' here means "/>", so the element has no content; both characters are skipped
			// and parsing resumes at the parent.
			if (c == '/') {
				in.skip(2);
				return curChld.parent;
			}
			in.skip(1);
			
			curChld.text = in.readUntil('<').trim();
			// End of input right after the text ends this element at its parent.
			if(in.eof())return curChld.parent;
			in.skip(1);
			c = in.peek();
			// Children are parsed until the next tag starts with '/', which is an end tag. Tags
			// starting with '!' are skipped as comments.
			while (c != '/') {
				if (c == '!') {
					//comment 
					in.seekAfter('>');
					if (in.eof())return curChld.parent;
					in.seekAfter('<');
					c = in.peek();
				} else {
					root = parse(in, curChld);
					// A different return value means the child climbed above this element, so this
					// element is finished and the unwinding continues upward.
					if (root != curChld) {// tag is corrected,but parent level may
										  // not match
						curChld.compact();
						return root;
					}
					in.seekAfter('<');
					c = in.peek();
				}
			}
			if (c == '/') {// end tag
				in.skip(1);
				String endTagName = in.readUntil('>').trim().toLowerCase();
				in.skip(1);
				// Closes unclosed elements by climbing to the ancestor named in the end tag. A
				// name that matches no ancestor reaches null, and the exception becomes a null
				// result.
				while (!endTagName.equals(curChld.getTagStr())) {
					curChld = curChld.parent;
				}
				curChld.compact();
				return curChld.parent;
			}
			return parent;
		} catch (Throwable t) {
			return null;
		}
	}
	private static void log(String msg) {
		System.out.println(msg);
	}
}
