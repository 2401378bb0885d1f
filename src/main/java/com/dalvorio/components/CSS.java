package com.dalvorio.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The style sheets of a chapter: rules parsed from css text (more text can be added), looked up
 * for an element by its tag, classes and id, and for its ancestors when a selector names them
 * ("div.note p", "ul > li"). Selectors with pseudo-classes, attributes or sibling combinators and
 * block at-rules (@font-face, @media, @page) are left out.
 */
public class CSS {

	/** One element as the selectors see it. */
	public static class Element {
		public String tag, id;
		public String[] classes;

		public Element(String tag, String classAttr, String id) {
			// Lower-cased like every selector, since addRules lowers each one, so matching ignores
			// case; a null tag matches only selectors that name no tag.
			this.tag = tag == null ? null : tag.toLowerCase();
			this.id = id == null ? null : id.trim().toLowerCase();
			// Blank class text gives no classes at all, rather than the single empty class that
			// split would leave.
			this.classes = classAttr == null || classAttr.trim().length() == 0 ? new String[0]
					: classAttr.trim().toLowerCase().split("\\s+");
		}
	}

	private static class Compound {
		String tag, id;
		String[] classes;
	}

	private static class Rule {
		Compound[] parts;
		char[] combinators; // combinators[k] joins parts[k] and parts[k+1]: ' ' or '>'
		int specificity, order;
		String declarations;
	}

	/**
	 * Rules are bucketed by their rightmost compound ("#id", ".firstclass", tag or "*"), so
	 * getStyle tests only the buckets an element can hit.
	 */
	private final HashMap<String, ArrayList<Rule>> rules = new HashMap<String, ArrayList<Rule>>();
	/**
	 * Source order across all added texts; it breaks ties between rules of equal specificity.
	 */
	private int ruleCount;

	public CSS(String cssText) {
		scanTextForStyles(cssText);
	}

	/** Adds the rules of more css text; later rules win over earlier ones of the same weight. */
	public void scanTextForStyles(String cssText) {
		if (cssText == null) return;
		// Comments and HTML comment markers go first, so braces or '@' inside a comment never
		// start a rule; (?s) lets a comment span lines.
		String s = cssText.replace("\r", "").replaceAll("(?s)/\\*.*?\\*/", "").replace("<!--", "").replace("-->", "");
		int i = 0, n = s.length();
		while (i < n) {
			while (i < n && Character.isWhitespace(s.charAt(i))) i++;
			if (i >= n) break;
			int open = s.indexOf('{', i);
			if (s.charAt(i) == '@') {
				int semi = s.indexOf(';', i);
				// A statement at-rule ends at a ';' that comes before any '{'; a block at-rule is
				// skipped whole, nested braces included.
				if (semi != -1 && (open == -1 || semi < open)) { // @import, @charset, @namespace
					i = semi + 1;
					continue;
				}
				if (open == -1) break;
				i = blockEnd(s, open) + 1; // @font-face, @media, @page ...
				continue;
			}
			// Selector text with no '{' after it is dropped and ends the scan.
			if (open == -1) break;
			// The first '}' closes the block, so declarations hold no nested braces; an unclosed
			// block runs to the end.
			int close = s.indexOf('}', open);
			if (close == -1) close = n;
			addRules(s.substring(i, open), s.substring(open + 1, close).trim());
			i = close + 1;
		}
	}

	/**
	 * Index of the '}' matching the '{' at open, counting nesting; s.length() when unclosed, so
	 * the caller's +1 steps past the end.
	 */
	private static int blockEnd(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '{') depth++;
			else if (c == '}' && --depth == 0) return i;
		}
		return s.length();
	}

	private void addRules(String selectorGroup, String declarations) {
		// An empty block adds no rule and uses no order number.
		if (declarations.length() == 0) return;
		for (String sel : selectorGroup.split(",")) {
			// Each selector of a group becomes its own rule with its own order, sharing the
			// declarations; an unsupported one is skipped alone.
			Rule r = parseSelector(sel.trim().toLowerCase());
			if (r == null) continue;
			r.declarations = declarations;
			r.order = ruleCount++;
			Compound last = r.parts[r.parts.length - 1];
			// Id before first class before tag: "div.a p#x.b" goes under "#x". Any element it
			// matches has that key among its own.
			String key = last.id != null ? "#" + last.id : last.classes.length > 0 ? "." + last.classes[0]
					: last.tag != null ? last.tag : "*";
			ArrayList<Rule> list = rules.get(key);
			if (list == null) rules.put(key, list = new ArrayList<Rule>());
			list.add(r);
		}
	}

	private static Rule parseSelector(String sel) {
		if (sel.length() == 0) return null;
		ArrayList<Compound> parts = new ArrayList<Compound>();
		StringBuilder combs = new StringBuilder();
		char pending = 0;
		int i = 0, n = sel.length();
		while (i < n) {
			char c = sel.charAt(i);
			if (Character.isWhitespace(c)) {
				// Whitespace becomes a descendant combinator only after a compound and when no '>'
				// is pending, so the spaces in "ul > li" fold into '>'.
				if (parts.size() > 0 && pending == 0) pending = ' ';
				i++;
			} else if (c == '>') {
				pending = '>';
				i++;
			} else if (c == '+' || c == '~') {
				return null;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(sel.charAt(j)) && "<>+~".indexOf(sel.charAt(j)) == -1) j++;
				Compound cp = parseCompound(sel.substring(i, j));
				if (cp == null) return null;
				if (parts.size() > 0) combs.append(pending == 0 ? ' ' : pending);
				else if (pending == '>') return null;
				parts.add(cp);
				pending = 0;
				i = j;
			}
		}
		// A trailing '>' rejects the selector.
		if (parts.size() == 0 || pending != 0) return null;
		Rule r = new Rule();
		r.parts = parts.toArray(new Compound[parts.size()]);
		r.combinators = combs.toString().toCharArray();
		for (Compound cp : r.parts)
			r.specificity += (cp.id != null ? 100 : 0) + cp.classes.length * 10 + (cp.tag != null ? 1 : 0);
		return r;
	}

	private static Compound parseCompound(String s) {
		// Pseudo-classes, attributes and namespaces reject the compound, and with it the whole
		// selector.
		if (s.indexOf(':') != -1 || s.indexOf('[') != -1 || s.indexOf('|') != -1) return null;
		Compound cp = new Compound();
		ArrayList<String> classes = new ArrayList<String>();
		int i = 0, n = s.length();
		while (i < n && s.charAt(i) != '.' && s.charAt(i) != '#') i++;
		String tag = s.substring(0, i);
		// No tag or '*' means any tag.
		cp.tag = tag.length() == 0 || tag.equals("*") ? null : tag;
		while (i < n) {
			char kind = s.charAt(i);
			int j = i + 1;
			while (j < n && s.charAt(j) != '.' && s.charAt(j) != '#') j++;
			String name = s.substring(i + 1, j);
			// An empty name, as in "div." or "a..b", rejects the compound.
			if (name.length() == 0) return null;
			if (kind == '#') cp.id = name;
			else classes.add(name);
			i = j;
		}
		cp.classes = classes.toArray(new String[classes.size()]);
		return cp;
	}

	private static boolean matches(Compound cp, Element e) {
		if (cp.tag != null && !cp.tag.equals(e.tag)) return false;
		if (cp.id != null && !cp.id.equals(e.id)) return false;
		for (String c : cp.classes) {
			boolean found = false;
			for (String ec : e.classes)
				if (ec.equals(c)) { found = true; break; }
			if (!found) return false;
		}
		return true;
	}

	private static boolean matches(Rule r, List<? extends Element> path) {
		int idx = path.size() - 1;
		// The last compound must match the element itself; the loop then walks left over its
		// ancestors.
		if (idx < 0 || !matches(r.parts[r.parts.length - 1], path.get(idx))) return false;
		for (int k = r.parts.length - 2; k >= 0; k--) {
			if (r.combinators[k] == '>') {
				idx--;
				if (idx < 0 || !matches(r.parts[k], path.get(idx))) return false;
			} else {
				// A descendant step takes the nearest matching ancestor and does not retry a
				// farther one.
				do idx--; while (idx >= 0 && !matches(r.parts[k], path.get(idx)));
				if (idx < 0) return false;
			}
		}
		return true;
	}

	/**
	 * Declarations of all rules that select the last element of path (its ancestors before it),
	 * joined by ";" from the weakest to the strongest, so a later property wins; "" if none.
	 */
	public String getStyle(List<? extends Element> path) {
		if (path.size() == 0 || rules.size() == 0) return "";
		Element e = path.get(path.size() - 1);
		ArrayList<Rule> found = new ArrayList<Rule>();
		// These are exactly the keys addRules can file a rule under that could match this element.
		collect(found, rules.get("*"), path);
		if (e.tag != null) collect(found, rules.get(e.tag), path);
		for (String c : e.classes) collect(found, rules.get("." + c), path);
		if (e.id != null) collect(found, rules.get("#" + e.id), path);
		if (found.size() == 0) return "";
		Collections.sort(found, new Comparator<Rule>() {
			public int compare(Rule a, Rule b) {
				// Weakest first, ties by source order, so the strongest rule's declarations come
				// last in the joined text.
				return a.specificity != b.specificity ? a.specificity - b.specificity : a.order - b.order;
			}
		});
		StringBuilder sb = new StringBuilder();
		// The ';' keeps blocks apart: "color:red" and "color:blue" give "color:red;color:blue;",
		// and the last one wins.
		for (Rule r : found) sb.append(r.declarations).append(';');
		return sb.toString();
	}

	private static void collect(ArrayList<Rule> found, ArrayList<Rule> list, List<? extends Element> path) {
		if (list != null) for (Rule r : list)
			if (!found.contains(r) && matches(r, path)) found.add(r);
	}

	/**
	 * Index of the last declaration of property in a style text ("a: 1; b: 2"), -1 if it has none.
	 * A longer property with the same start ("font-family" for "font") does not count.
	 */
	public static int propertyTagIndex(String style, String property) {
		if (style == null || property == null) return -1;
		String low = style.toLowerCase();
		String p = property.toLowerCase();
		// The search runs from the end, so the last declaration, the one that wins, is found
		// first.
		int i = low.lastIndexOf(p);
		while (i != -1) {
			int b = i - 1;
			while (b >= 0 && Character.isWhitespace(low.charAt(b))) b--;
			int a = i + p.length();
			while (a < low.length() && Character.isWhitespace(low.charAt(a))) a++;
			// The name must follow start, ';' or '{' and be followed by ':', spaces skipped;
			// "font" in "font-family:" fails at '-'.
			if ((b < 0 || low.charAt(b) == ';' || low.charAt(b) == '{') && a < low.length() && low.charAt(a) == ':')
				return i;
			i = i == 0 ? -1 : low.lastIndexOf(p, i - 1);
		}
		return -1;
	}

	/**
	 * Value of the declaration whose name ends just before start (the ':' may follow first), up to
	 * ';' or '}', trimmed and without "!important"; lower-cased when toLowerCase.
	 */
	public static String propertyTagValue(String style, int start, boolean toLowerCase) {
		int n = style.length();
		int i = Math.max(0, start);
		while (i < n && Character.isWhitespace(style.charAt(i))) i++;
		if (i < n && style.charAt(i) == ':') i++;
		int j = i;
		char quote = 0;
		while (j < n) {
			char c = style.charAt(j);
			// ';' and '}' inside quotes do not end the value: font-family: "a;b" stays whole. An
			// unclosed quote runs to the end.
			if (quote != 0) {
				if (c == quote) quote = 0;
			} else if (c == '"' || c == '\'') quote = c;
			else if (c == ';' || c == '}') break;
			j++;
		}
		String v = style.substring(Math.min(i, j), j).trim();
		// Matched without regard to case; anything after "!important" is dropped as well.
		int imp = v.toLowerCase().indexOf("!important");
		if (imp != -1) v = v.substring(0, imp).trim();
		return toLowerCase ? v.toLowerCase() : v;
	}

	/** Value of property in a style text, null if it is not declared. */
	public static String getPropertyValue(String style, String property) {
		int i = propertyTagIndex(style, property);
		return i == -1 ? null : propertyTagValue(style, i + property.length(), false);
	}
}
