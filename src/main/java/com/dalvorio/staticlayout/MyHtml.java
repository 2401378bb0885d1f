/*
 * Converts book html to styled text in one pass. fromHtml finds the chapter and its CSS, then a
 * fresh Converter walks the source: parse splits it into tags and text, and open and close keep a
 * stack of Nodes. Visible text is appended to one StringBuilder, and each closed element records
 * Pending spans over its own range, tagged with its opening order. Left floats are kept apart and
 * placed once all text exists. convert then trims trailing blanks and sets the spans in opening
 * order, clipped to the final length. hasRuby and the family* font paths are static and shared by
 * every conversion.
 */
package com.dalvorio.staticlayout;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;

import com.dalvorio.books.A;
import com.dalvorio.books.BaseEBook;
import com.dalvorio.components.CSS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The app's html-to-text converter (in place of android.text.Html): a tolerant tag reader builds
 * styled text from book html, with the book's CSS (Chapter.css, its body class/id/style and the
 * style attributes, each kind unless A's css* switches turn it off), pictures through a
 * MyImageGetter (MyImageSpan, sized before they are decoded), ruby (Ruby), CSS margins
 * (MyMarginSpan) and floated pictures (MyFloatSpan). Blocks end in one line break.
 */
public class MyHtml {

	/** set when the last converted text has ruby */
	public static boolean hasRuby;
	/** font files used for bold, italic and bold italic text of the reader font, "" for none */
	public static String familyBold = "", familyItalic = "", familyBoldItalic = "";
	/**
	 * Set once; fromHtml calls initFamilyFontParams only on its first run, so a later change of
	 * A.fontName needs an explicit call.
	 */
	private static boolean familyInited;

	/**
	 * image() asks for the bounds first and decodes through getDrawable only when the bounds are
	 * null or empty.
	 */
	public interface MyImageGetter {
		/** the picture, sized for the page unless original */
		Drawable getDrawable(String source, boolean original);

		/** its size on the page, found without decoding it; null if unknown */
		Rect getDrawableBounds(String source, boolean original);
	}

	/** Reading (rt) shown in small letters above its base text. */
	public static class Ruby extends ReplacementSpan {
		public String rt;
		/**
		 * Offsets of the base text in the converted text, as close() recorded them.
		 */
		public int start, end;

		/** rb, the base text, is what the span covers in the text. */
		public Ruby(String rt, String rb, int start, int end) {
			this.rt = rt;
			this.start = start;
			this.end = end;
		}

		/**
		 * A copy of the base paint at half its size, e.g. 20 px text gives a 10 px reading.
		 */
		private Paint rtPaint(Paint paint) {
			Paint p = new Paint(paint);
			p.setTextSize(paint.getTextSize() / 2);
			return p;
		}

		/**
		 * The width is the wider of base and reading, and ascent and top are raised by ceil(half
		 * size × 1.15) to make room above; for 20 px text that is ceil(11.5) = 12.
		 */
		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			float base = paint.measureText(text, start, end);
			float top = rtPaint(paint).measureText(rt);
			if (fm != null) {
				paint.getFontMetricsInt(fm);
				int extra = (int) Math.ceil(paint.getTextSize() / 2 * 1.15f);
				fm.ascent -= extra;
				fm.top -= extra;
			}
			return (int) Math.ceil(Math.max(base, top));
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
				Paint paint) {
			float base = paint.measureText(text, start, end);
			Paint p = rtPaint(paint);
			float w = p.measureText(rt);
			float width = Math.max(base, w);
			// Centres the narrower text in the shared width, e.g. base 30 and reading 40 draw the
			// base at x + 5.
			canvas.drawText(text, start, end, x + (width - base) / 2, y, paint);
			// The reading's baseline sits at the base ascent (a negative offset) less the small
			// paint's descent, so the reading ends just above the base text.
			canvas.drawText(rt, x + (width - w) / 2, y + paint.ascent() - p.descent(), p);
		}
	}

	/** Plain conversion: inline styles only, no pictures. */
	public static Spanned fromHtml(String source) {
		// With a null getter every picture is dropped, and chapter -1 means no CSS.
		return fromHtml(source, null, -1);
	}

	/**
	 * Converts html of chapter (of A.ebook; -1 for none) with its CSS and pictures from
	 * imageGetter. When source is the chapter's whole text, the chapter's pure_text_length is
	 * set to the length of the result.
	 */
	public static Spanned fromHtml(String source, MyImageGetter imageGetter, int chapter) {
		if (!familyInited) initFamilyFontParams();
		// Reset on each call; close() sets it again when a Ruby span is made.
		hasRuby = false;
		BaseEBook.Chapter c = null;
		// The index is checked against the chapter list; an exception from getChapters is logged
		// and conversion goes on without the chapter's CSS.
		if (chapter >= 0 && A.ebook != null) {
			try {
				ArrayList<BaseEBook.Chapter> list = A.ebook.getChapters();
				if (list != null && chapter < list.size()) c = list.get(chapter);
			} catch (Exception e) {
				A.error(e);
			}
		}
		Spanned result = new Converter(source == null ? "" : source, imageGetter, c).convert();
		// Only an equal text counts as the whole chapter; converting part of it leaves
		// pure_text_length untouched.
		if (c != null && source != null && source.equals(c.text)) c.pure_text_length = result.length();
		return result;
	}

	/**
	 * Finds the bold, italic and bold italic files of the reader font (A.fontName) when it is a
	 * font file: files beside it named like it plus "Bold"/"Bd"/"B", "Italic"/"It"/"I"/"Oblique"
	 * or "BoldItalic"/"BI" (case, spaces, "-" and "_" aside).
	 */
	public static void initFamilyFontParams() {
		// Set before the checks, so a failed lookup is not repeated on every fromHtml.
		familyInited = true;
		familyBold = familyItalic = familyBoldItalic = "";
		File f = A.fontName == null ? null : new File(A.fontName);
		if (f == null || !f.isFile() || f.getParentFile() == null) return;
		// E.g. "My Font-Regular.ttf" normalises to "myfontregular", and the ending is cut to give
		// the base "myfont".
		String base = norm(f.getName()).replaceAll("(regular|roman|book|normal)$", "");
		File[] files = f.getParentFile().listFiles();
		if (files == null) return;
		// Suffixes are tried in the given order and the first one with a matching file wins, e.g.
		// "MyFont_Bold.otf" matches base + "bold".
		familyBold = findVariant(files, base, "bold", "bd", "b");
		familyItalic = findVariant(files, base, "italic", "it", "i", "oblique");
		familyBoldItalic = findVariant(files, base, "bolditalic", "bi", "italicbold", "boldoblique", "z");
	}

	/**
	 * The extension is removed only when the dot is not the first character; case, whitespace, "_"
	 * and "-" are dropped.
	 */
	private static String norm(String filename) {
		int dot = filename.lastIndexOf('.');
		if (dot > 0) filename = filename.substring(0, dot);
		return filename.toLowerCase().replaceAll("[\\s_\\-]", "");
	}

	private static String findVariant(File[] files, String base, String... suffixes) {
		for (String suffix : suffixes)
			for (File f : files) {
				String n = f.getName().toLowerCase();
				// Only .ttf and .otf files count; when none matches, the result is "", which
				// apply() treats as no file.
				if ((n.endsWith(".ttf") || n.endsWith(".otf")) && norm(n).equals(base + suffix))
					return f.getAbsolutePath();
			}
		return "";
	}

	// ******************************** conversion ********************************

	private static final float[] HEADING_SIZES = { 1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f };
	/**
	 * These start and end on their own line and close an open p before them (closeImplied), unless
	 * CSS makes them inline.
	 */
	private static final HashSet<String> BLOCKS = new HashSet<String>(Arrays.asList("p", "div", "h1", "h2", "h3",
			"h4", "h5", "h6", "blockquote", "ul", "ol", "li", "dl", "dt", "dd", "pre", "table", "tr", "thead",
			"tbody", "tfoot", "caption", "center", "section", "article", "header", "footer", "aside", "nav",
			"figure", "figcaption", "address", "body", "html", "main", "title", "form", "fieldset", "legend",
			"details", "summary"));
	/**
	 * Never pushed on the stack; startTag handles them entirely.
	 */
	private static final HashSet<String> VOIDS = new HashSet<String>(Arrays.asList("br", "img", "image", "hr",
			"hr2", "meta", "link", "input", "col", "area", "base", "wbr", "param", "source", "embed", "track",
			"basefont", "frame"));
	/**
	 * Their content is hidden; the text of style is collected and read as CSS when it closes.
	 */
	private static final HashSet<String> SKIPS = new HashSet<String>(Arrays.asList("head", "script", "style",
			"rp", "noembed"));
	/**
	 * entity() also stores other names it looks up here, misses included, as null.
	 */
	private static final HashMap<String, String> ENTITIES = new HashMap<String, String>();
	static {
		String[] e = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0", "shy",
				"\u00ad", "mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "lsquo", "\u2018", "rsquo",
				"\u2019", "ldquo", "\u201c", "rdquo", "\u201d", "laquo", "\u00ab", "raquo", "\u00bb", "copy",
				"\u00a9", "reg", "\u00ae", "trade", "\u2122", "middot", "\u00b7", "bull", "\u2022", "deg",
				"\u00b0", "times", "\u00d7", "thinsp", "\u2009", "ensp", "\u2002", "emsp", "\u2003", "zwnj",
				"\u200c", "zwj", "\u200d" };
		for (int i = 0; i < e.length; i += 2) ENTITIES.put(e[i], e[i + 1]);
	}

	/**
	 * An open element on the stack; CSS.Element supplies the class and id that css.getStyle
	 * matches against the stack path.
	 */
	private static class Node extends CSS.Element {
		final String name;
		final HashMap<String, String> attrs;
		String style = "";
		/**
		 * start is the element's first offset in sb; order is its opening sequence number, which
		 * orders its spans.
		 */
		int start, order;
		boolean block, hidden, media;
		int count; // items of a list, cells of a row
		int segStart; // ruby: start of the base text for the next rt
		StringBuilder rt; // rt: the reading
		Node ruby; // rt: its ruby

		Node(String name, HashMap<String, String> attrs) {
			super(name, attrs.get("class"), attrs.get("id"));
			this.name = name;
			this.attrs = attrs;
		}
	}

	/**
	 * A span waiting for the final text; its order decides the order in which convert sets it.
	 */
	private static class Pending {
		final Object span;
		final int start, end, order;

		Pending(Object span, int start, int end, int order) {
			this.span = span;
			this.start = start;
			this.end = end;
			this.order = order;
		}
	}

	/** the font of a font file */
	private static class FontFileSpan extends MetricAffectingSpan {
		/**
		 * Static and shared between conversions, hence the lock; a failed load is logged, returns
		 * null and is not cached, so it is tried again next time.
		 */
		private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();
		private final Typeface typeface;

		static FontFileSpan get(String file) {
			Typeface tf;
			synchronized (cache) {
				tf = cache.get(file);
				if (tf == null) {
					try {
						tf = Typeface.createFromFile(file);
					} catch (Exception e) {
						A.error(e);
						return null;
					}
					cache.put(file, tf);
				}
			}
			return new FontFileSpan(tf);
		}

		private FontFileSpan(Typeface tf) {
			typeface = tf;
		}

		@Override
		public void updateMeasureState(TextPaint p) {
			p.setTypeface(typeface);
		}

		@Override
		public void updateDrawState(TextPaint p) {
			p.setTypeface(typeface);
		}
	}

	/** a horizontal rule across the line */
	private static class HrSpan implements LineBackgroundSpan {
		@Override
		public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
				CharSequence text, int start, int end, int lnum) {
			// The rule is drawn through the middle of the line, with a stroke of text size / 16
			// and at least 1 px (32 px text gives 2 px); the paint's stroke width is restored
			// afterwards.
			float y = (top + bottom) / 2f;
			float w = p.getStrokeWidth();
			p.setStrokeWidth(Math.max(1, p.getTextSize() / 16));
			c.drawLine(left, y, right, y, p);
			p.setStrokeWidth(w);
		}
	}

	/**
	 * Holds the state of a single conversion and is used once.
	 */
	private static class Converter {
		private final String src;
		private final MyImageGetter getter;
		private final BaseEBook.Chapter chapter;
		private CSS css;
		private final StringBuilder sb = new StringBuilder();
		private final ArrayList<Node> stack = new ArrayList<Node>();
		private final ArrayList<Pending> spans = new ArrayList<Pending>();
		/**
		 * Each entry is {MyFloatSpan, text offset where the picture stood, order}; placeFloats
		 * turns them into spans.
		 */
		private final ArrayList<Object[]> floats = new ArrayList<Object[]>();
		/**
		 * Per-conversion memo of family name to font file, with null stored for failed lookups.
		 */
		private final HashMap<String, String> fontFiles = new HashMap<String, String>();
		/**
		 * hidden and pre are nesting depths; prefixEnd is the offset just after a list bullet, or
		 * -1 when there is none.
		 */
		private int order, hidden, pre, prefixEnd = -1;
		/**
		 * The rt element now collecting a reading; while it is set, text goes to the reading
		 * instead of sb.
		 */
		private Node rtNode;
		/**
		 * Non-null only while a style element is open.
		 */
		private StringBuilder styleText;
		private final float density, base;
		private final int textWidth, lineHeight;

		Converter(String src, MyImageGetter getter, BaseEBook.Chapter chapter) {
			this.src = src;
			this.getter = getter;
			this.chapter = chapter;
			this.css = chapter == null ? null : chapter.css;
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			density = dm.density;
			float size = 0;
			int width = 0, line = 0;
			if (A.txtView != null) {
				size = A.txtView.getTextSize();
				width = A.txtView.getWidth() - A.txtView.getPaddingLeft() - A.txtView.getPaddingRight();
				line = A.txtView.getLineHeight();
			}
			// Uses the reader view's size when it is laid out, otherwise A.fontSize (or 18) in
			// scaled pixels, e.g. fontSize 0 with scaledDensity 2 gives 36 px.
			base = size > 0 ? size : (A.fontSize > 0 ? A.fontSize : 18) * dm.scaledDensity;
			textWidth = width > 0 ? width : dm.widthPixels;
			// Fallback of 1.25 × base, e.g. 36 px gives 45 px.
			lineHeight = line > 0 ? line : Math.round(base * 1.25f);
		}

		Spanned convert() {
			HashMap<String, String> bodyAttrs = new HashMap<String, String>();
			if (chapter != null) {
				if (chapter.css_body_class != null) bodyAttrs.put("class", chapter.css_body_class);
				if (chapter.css_body_id != null) bodyAttrs.put("id", chapter.css_body_id);
				if (chapter.css_body_style != null) bodyAttrs.put("style", chapter.css_body_style);
			}
			// The stack root carries the chapter's body class, id and style; startTag merges the
			// html's own body attributes into it.
			open("body", bodyAttrs);
			parse();
			while (stack.size() > 0) close(stack.remove(stack.size() - 1));
			// Runs after all text exists, because a left float attaches to the paragraph that
			// follows it.
			placeFloats();
			int len = sb.length();
			while (len > 0 && (sb.charAt(len - 1) == '\n' || sb.charAt(len - 1) == ' ')) len--;
			sb.setLength(len);
			SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
			// close() records inner elements first; sorting by opening order sets an outer
			// element's spans before those of the elements inside it, and the stable sort keeps
			// spans of the same element in the order they were added.
			Collections.sort(spans, new Comparator<Pending>() {
				public int compare(Pending a, Pending b) {
					return a.order < b.order ? -1 : a.order == b.order ? 0 : 1;
				}
			});
			for (Pending p : spans) {
				// A span that ends up empty after clipping is dropped.
				int s = Math.min(p.start, len), e = Math.min(p.end, len);
				if (s < e) ssb.setSpan(p.span, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ssb;
		}

		// ---------------- reading the tags ----------------

		private void parse() {
			int i = 0, n = src.length();
			while (i < n) {
				char c = src.charAt(i);
				if (c == '<' && i + 1 < n) {
					char c1 = src.charAt(i + 1);
					// An unterminated comment swallows the rest of the source.
					if (src.startsWith("<!--", i)) {
						int e = src.indexOf("-->", i + 4);
						i = e == -1 ? n : e + 3;
						continue;
					}
					if (src.startsWith("<![CDATA[", i)) {
						int e = src.indexOf("]]>", i);
						if (e == -1) e = n;
						// CDATA content is passed on without entity decoding; the 9 skipped
						// characters are the "<![CDATA[" opener.
						text(src.substring(i + 9, e));
						i = Math.min(n, e + 3);
						continue;
					}
					// Doctypes and processing instructions are skipped up to the next '>'.
					if (c1 == '!' || c1 == '?') {
						int e = src.indexOf('>', i);
						i = e == -1 ? n : e + 1;
						continue;
					}
					// Only a letter or '/' after '<' starts a tag, so "a < b" stays as text.
					if (Character.isLetter(c1) || c1 == '/') {
						int e = tagEnd(i);
						if (e != -1) {
							tag(src.substring(i + 1, e));
							i = e + 1;
							continue;
						}
					}
					// Also reached when no closing '>' exists anywhere after the '<'.
					text("<");
					i++;
				} else {
					int e = src.indexOf('<', i + 1);
					if (e == -1) e = n;
					text(decode(src, i, e));
					i = e;
				}
			}
		}

		/**
		 * Skips a '>' inside a quoted value, counting only quotes right after '='. If a '<' comes
		 * before the closing '>', or the quote never closes, it falls back to the first '>' after
		 * the start.
		 */
		private int tagEnd(int from) {
			char quote = 0;
			for (int i = from + 1; i < src.length(); i++) {
				char c = src.charAt(i);
				if (quote != 0) {
					if (c == quote) quote = 0;
				} else if ((c == '"' || c == '\'') && src.charAt(i - 1) == '=') quote = c;
				else if (c == '>') return i;
				else if (c == '<') break;
			}
			return src.indexOf('>', from);
		}

		/**
		 * E.g. "br/" becomes a self-closing br, and "/p" an end tag.
		 */
		private void tag(String t) {
			boolean end = t.startsWith("/");
			if (end) t = t.substring(1);
			boolean selfClose = t.endsWith("/");
			if (selfClose) t = t.substring(0, t.length() - 1);
			int i = 0;
			while (i < t.length() && !Character.isWhitespace(t.charAt(i))) i++;
			String name = t.substring(0, i).toLowerCase();
			int colon = name.indexOf(':');
			// A namespace prefix is dropped, e.g. "svg:image" becomes "image"; attribute names
			// keep theirs.
			if (colon != -1) name = name.substring(colon + 1);
			if (end) endTag(name);
			else startTag(name, attributes(t, i), selfClose);
		}

		/**
		 * Names are lowercased; values may be quoted or bare, a name without a value gets "", the
		 * first of duplicate names wins, and values are entity-decoded.
		 */
		private static HashMap<String, String> attributes(String t, int i) {
			HashMap<String, String> map = new HashMap<String, String>();
			int n = t.length();
			while (i < n) {
				while (i < n && (Character.isWhitespace(t.charAt(i)) || t.charAt(i) == '/')) i++;
				int s = i;
				while (i < n && !Character.isWhitespace(t.charAt(i)) && t.charAt(i) != '=') i++;
				// A stray '=' with no name before it is skipped one character at a time.
				if (i == s) {
					i++;
					continue;
				}
				String name = t.substring(s, i).toLowerCase();
				while (i < n && Character.isWhitespace(t.charAt(i))) i++;
				String value = "";
				if (i < n && t.charAt(i) == '=') {
					i++;
					while (i < n && Character.isWhitespace(t.charAt(i))) i++;
					if (i < n && (t.charAt(i) == '"' || t.charAt(i) == '\'')) {
						char q = t.charAt(i);
						int e = t.indexOf(q, i + 1);
						// An unclosed quote takes the rest of the tag.
						if (e == -1) e = n;
						value = t.substring(i + 1, e);
						i = e + 1;
					} else {
						s = i;
						while (i < n && !Character.isWhitespace(t.charAt(i))) i++;
						value = t.substring(s, i);
					}
				}
				if (!map.containsKey(name)) map.put(name, decode(value, 0, value.length()));
			}
			return map;
		}

		/**
		 * Replaces known entities between from and to and leaves any other '&' as it is, e.g.
		 * "a&amp;b" gives "a&b" while "AT&T" is unchanged.
		 */
		private static String decode(String s, int from, int to) {
			int amp = s.indexOf('&', from);
			if (amp == -1 || amp >= to) return s.substring(from, to);
			StringBuilder out = new StringBuilder(to - from);
			int i = from;
			while (amp != -1 && amp < to) {
				out.append(s, i, amp);
				int semi = s.indexOf(';', amp);
				String value = null;
				// The ';' must lie within 10 characters of the '&' and before to.
				if (semi != -1 && semi < to && semi - amp <= 10) value = entity(s.substring(amp + 1, semi));
				if (value != null) {
					out.append(value);
					i = semi + 1;
				} else {
					out.append('&');
					i = amp + 1;
				}
				amp = s.indexOf('&', i);
			}
			out.append(s, i, to);
			return out.toString();
		}

		private static String entity(String name) {
			if (name.length() == 0) return null;
			// "#x41" is read as hex and "#65" as decimal; an unparsable or invalid code yields
			// null, so the text stays literal.
			if (name.charAt(0) == '#') {
				try {
					int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
							? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
					return new String(Character.toChars(code));
				} catch (Exception e) {
					return null;
				}
			}
			// The map is static and shared by every conversion. Other alphabetic names are
			// resolved once through Html.fromHtml and cached, and a miss is cached as null.
			synchronized (ENTITIES) {
				if (ENTITIES.containsKey(name)) return ENTITIES.get(name);
				String v = null;
				if (name.matches("[A-Za-z][A-Za-z0-9]*")) {
					@SuppressWarnings("deprecation")
					String t = Html.fromHtml("&" + name + ";").toString();
					// An unchanged result means the platform does not know the name either.
					if (!t.equals("&" + name + ";")) v = t;
				}
				ENTITIES.put(name, v);
				return v;
			}
		}

		// ---------------- elements ----------------

		private Node open(String name, HashMap<String, String> attrs) {
			Node nd = new Node(name, attrs);
			nd.order = order++;
			stack.add(nd);
			// Anything inside a hidden element is hidden as well; each one adds to hidden, so
			// close() can count back down.
			if (hidden > 0 || SKIPS.contains(name)) {
				nd.hidden = true;
				hidden++;
				if (name.equals("style")) styleText = new StringBuilder();
				return nd;
			}
			// The style comes from the whole stack path, so CSS selectors see the element's
			// ancestors.
			nd.style = style(stack);
			String display = cssOn(A.cssOthers) ? value(nd.style, "display") : null;
			if ("none".equals(display)) {
				nd.hidden = true;
				hidden++;
				return nd;
			}
			// Listed blocks stay blocks unless display is inline; other elements become blocks
			// only through display block or list-item.
			nd.block = BLOCKS.contains(name) ? !"inline".equals(display)
					: "block".equals(display) || "list-item".equals(display);
			if (nd.block) newLine();
			if ((name.equals("td") || name.equals("th"))) {
				Node tr = find("tr", "table");
				// Every cell after the first in a row is preceded by a space.
				if (tr != null && tr.count++ > 0) text(" ");
			}
			nd.start = sb.length();
			if (name.equals("li")) {
				Node list = find("ol", "ul");
				// An ol counts its items, so the third li gets "3. "; any other item gets a
				// bullet.
				sb.append(list != null && list.name.equals("ol") ? ++list.count + ". " : "\u2022 ");
				prefixEnd = sb.length(); // a block starting the item stays on the bullet's line
			} else if (name.equals("pre")) pre++;
			else if (name.equals("ruby")) nd.segStart = sb.length();
			else if (name.equals("rt")) {
				Node ruby = find("ruby", null);
				// Accepted only inside a ruby and when no other rt is collecting; start moves back
				// to the ruby's segment start, so the span covers the base text since the previous
				// rt.
				if (ruby != null && rtNode == null) {
					nd.ruby = ruby;
					nd.rt = new StringBuilder();
					nd.start = ruby.segStart;
					rtNode = nd;
				}
			} else if (name.equals("audio") || name.equals("video")) {
				String s = attrs.get("src");
				// A src becomes a picture placeholder whose source is "#audio#" or "#video#"
				// followed by the src; without one, media marks the element as waiting for a
				// source child.
				if (s != null) image(attrs, "#" + name + "#" + s);
				else nd.media = true;
				nd.hidden = true; // the fallback text inside is not shown
				hidden++;
			}
			return nd;
		}

		private void startTag(String name, HashMap<String, String> attrs, boolean selfClose) {
			if (VOIDS.contains(name)) {
				// The media element counts as hidden, so hidden is lowered around image(), which
				// refuses to work while hidden.
				if (name.equals("source")) {
					Node media = find("audio", null);
					if (media == null) media = find("video", null);
					if (media != null && media.media && attrs.get("src") != null) {
						// Cleared so that only the first source with a src is used.
						media.media = false;
						hidden--;
						image(attrs, "#" + media.name + "#" + attrs.get("src"));
						hidden++;
					}
				}
				// Every other void element is ignored inside hidden content.
				if (hidden > 0) return;
				if (name.equals("br")) {
					// A br inside a reading is dropped.
					if (rtNode == null) sb.append('\n');
				} else if (name.equals("img") || name.equals("image")) {
					String s = attrs.get("src");
					// SVG images give their source in xlink:href or href.
					if (s == null) s = attrs.get("xlink:href");
					if (s == null) s = attrs.get("href");
					if (s != null) image(attrs, s);
				} else if (name.equals("hr")) {
					newLine();
					int s = sb.length();
					sb.append('\u00a0').append('\n');
					// A rule is a line holding one no-break space, with HrSpan drawing across it.
					spans.add(new Pending(new HrSpan(), s, s + 1, order++));
				} else if (name.equals("hr2")) {
					newLine();
					// hr2 leaves an empty line, except at the start of the text.
					if (sb.length() > 0) sb.append('\n');
				}
				return;
			}
			if (name.equals("body") && stack.size() > 0) { // the book's body joins the chapter's own
				Node root = stack.get(0);
				for (String key : attrs.keySet())
					if (!root.attrs.containsKey(key)) root.attrs.put(key, attrs.get(key));
				CSS.Element e = new CSS.Element("body", root.attrs.get("class"), root.attrs.get("id"));
				root.classes = e.classes;
				root.id = e.id;
				// The style is recomputed from the root alone.
				if (!root.hidden) root.style = style(new ArrayList<Node>(stack.subList(0, 1)));
				return;
			}
			closeImplied(name);
			open(name, attrs);
			if (selfClose) endTag(name);
		}

		/** what a new element closes: an open p before a block, the last item, cell, row */
		private void closeImplied(String name) {
			// E.g. "<li>a<li>b" closes the first item, and "<p>a<div>" closes the p; the search
			// stops at the limit element (for p, at any other block) and never closes the body
			// root at index 0.
			String target = null, limit = null;
			if (name.equals("li")) { target = "li"; limit = "ul|ol"; }
			else if (name.equals("dt") || name.equals("dd")) { target = "dt|dd"; limit = "dl"; }
			else if (name.equals("tr")) { target = "tr"; limit = "table"; }
			else if (name.equals("td") || name.equals("th")) { target = "td|th"; limit = "tr|table"; }
			else if (BLOCKS.contains(name)) target = "p";
			if (target == null) return;
			for (int k = stack.size() - 1; k >= 1; k--) {
				Node nd = stack.get(k);
				if (("|" + target + "|").contains("|" + nd.name + "|")) {
					while (stack.size() > k) close(stack.remove(stack.size() - 1));
					return;
				}
				if (limit != null ? ("|" + limit + "|").contains("|" + nd.name + "|") : BLOCKS.contains(nd.name))
					return;
			}
		}

		/**
		 * Closes the nearest open element of that name and everything opened after it; an end tag
		 * with no match is ignored, and the root body is never closed here.
		 */
		private void endTag(String name) {
			for (int k = stack.size() - 1; k >= 1; k--) {
				if (stack.get(k).name.equals(name)) {
					while (stack.size() > k) close(stack.remove(stack.size() - 1));
					return;
				}
			}
		}

		/**
		 * other may be null; the nearest match on the stack wins.
		 */
		private Node find(String name, String other) {
			for (int k = stack.size() - 1; k >= 0; k--) {
				String n = stack.get(k).name;
				if (n.equals(name) || n.equals(other)) return stack.get(k);
			}
			return null;
		}

		private void close(Node nd) {
			// "<ruby>ab<rt>x</rt>cd<rt>y</rt></ruby>" gives "x" over "ab" and "y" over "cd": each
			// rt covers the text since segStart and moves segStart to its end.
			if (nd == rtNode) {
				rtNode = null;
				int s = nd.start, e = sb.length();
				if (e > s) {
					spans.add(new Pending(new Ruby(nd.rt.toString().trim(), sb.substring(s, e), s, e), s, e, nd.order));
					hasRuby = true;
				}
				nd.ruby.segStart = e;
				return;
			}
			if (nd.hidden) {
				hidden--;
				if (nd.name.equals("style") && styleText != null) {
					// The sheet text joins a CSS object made by this conversion; the chapter's
					// shared css object is never scanned into.
					if (css == null) css = new CSS(styleText.toString());
					else if (chapter == null || css != chapter.css) css.scanTextForStyles(styleText.toString());
					styleText = null;
				}
				return;
			}
			if (nd.name.equals("pre")) pre--;
			// prefixEnd is cleared first, so even a block that holds only a bullet ends its line,
			// and the newline falls inside the block's range.
			if (nd.block) {
				prefixEnd = -1;
				newLine();
			}
			apply(nd, nd.start, sb.length());
		}

		// ---------------- text ----------------

		private void text(String s) {
			// Text is collected as CSS only while a style element is the innermost element.
			if (styleText != null && hidden > 0 && stack.get(stack.size() - 1).name.equals("style")) {
				styleText.append(s);
				return;
			}
			if (hidden > 0) return;
			if (rtNode != null) {
				rtNode.rt.append(s);
				return;
			}
			// Inside pre, whitespace is kept and CR and CRLF become LF.
			if (pre > 0) {
				sb.append(s.replace("\r\n", "\n").replace('\r', '\n'));
				return;
			}
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Whitespace runs collapse to one space, with none at the start of the text or
				// after a newline, e.g. "a \n b" gives "a b".
				if (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f') {
					int n = sb.length();
					if (n > 0 && sb.charAt(n - 1) != ' ' && sb.charAt(n - 1) != '\n') sb.append(' ');
				} else sb.append(c);
			}
		}

		private void newLine() {
			int n = sb.length();
			// No line break at the start, none doubled, and none right after a list bullet, so a
			// block that opens an item stays on the bullet's line.
			if (n == 0 || sb.charAt(n - 1) == '\n' || n == prefixEnd) return;
			// A trailing space turns into the break instead of staying in front of it.
			if (sb.charAt(n - 1) == ' ') sb.setCharAt(n - 1, '\n');
			else sb.append('\n');
		}

		// ---------------- pictures ----------------

		private void image(HashMap<String, String> attrs, String source) {
			// With no getter, an empty source or hidden content, the picture is dropped.
			if (getter == null || source.length() == 0 || hidden > 0) return;
			Rect r = null;
			Drawable d = null;
			try {
				// Bounds come first so the picture need not be decoded; any throwable is logged,
				// and the picture is dropped when neither bounds nor a drawable was found.
				r = getter.getDrawableBounds(source, false);
				if (r == null || r.isEmpty()) {
					r = null;
					d = getter.getDrawable(source, false);
				}
			} catch (Throwable e) {
				A.error(e);
			}
			if (r == null && d == null) return;
			// The align attribute wins; otherwise the CSS float of the img itself, then its
			// parent's float when the picture is the parent's first content.
			String side = attrs.get("align");
			if (side == null && cssOn(A.cssOthers)) {
				ArrayList<Node> path = new ArrayList<Node>(stack);
				path.add(new Node("img", attrs));
				side = value(style(path), "float");
				Node parent = stack.get(stack.size() - 1);
				// stack.size() > 1 keeps the body root's float out.
				if (side == null && stack.size() > 1 && parent.start == sb.length())
					side = value(parent.style, "float");
			}
			side = side == null ? "" : side.toLowerCase();
			boolean floatLeft = side.equals("left"), floatRight = side.equals("right");
			int width = r != null ? r.width()
					: d.getBounds().isEmpty() ? d.getIntrinsicWidth() : d.getBounds().width();
			// An unfloated picture up to half the text width stays inline, e.g. with textWidth
			// 1000 a 500 px picture is inline and a 501 px one gets its own line.
			boolean inline = !floatLeft && !floatRight && width <= textWidth / 2;
			MyImageSpan span = new MyImageSpan(d, r, source, getter, inline, false);
			int o = order++;
			if (floatLeft) {
				// Text lines beside the picture, rounded up, e.g. 130 px tall with lineHeight 45
				// gives (130 + 44) / 45 = 3.
				int lines = (span.getBounds().height() + lineHeight - 1) / lineHeight;
				// Nothing is appended to sb yet; the current offset is remembered for placeFloats.
				floats.add(new Object[] { new MyFloatSpan(span, false, lines, Math.round(base / 2)), sb.length(), o });
				return;
			}
			if (!inline) newLine();
			int s = sb.length();
			// The picture takes a single object-replacement character.
			sb.append('\uFFFC');
			spans.add(new Pending(span, s, s + 1, o));
			if (!inline) {
				newLine();
				spans.add(new Pending(new AlignmentSpan.Standard(floatRight ? Layout.Alignment.ALIGN_OPPOSITE
						: Layout.Alignment.ALIGN_CENTER), s, sb.length(), o));
				// A right float gets its own line aligned opposite, plus a MyFloatSpan that keeps
				// no margin.
				if (floatRight) spans.add(new Pending(new MyFloatSpan(span, true, 0, 0), s, s + 1, o));
			}
		}

		/** A left float covers the paragraph of the first text after it, or goes last on its own. */
		private void placeFloats() {
			for (Object[] f : floats) {
				MyFloatSpan span = (MyFloatSpan) f[0];
				int q = (Integer) f[1], o = (Integer) f[2];
				while (q < sb.length() && (sb.charAt(q) == '\n' || sb.charAt(q) == ' ')) q++;
				// With no text after it, the picture becomes a line of its own at the end.
				if (q >= sb.length()) {
					newLine();
					int s = sb.length();
					sb.append('\uFFFC').append('\n');
					spans.add(new Pending(span.image, s, s + 1, o));
					continue;
				}
				// The span covers the whole line-break-delimited paragraph containing q, including
				// its ending newline.
				int s = sb.lastIndexOf("\n", q) + 1;
				int e = sb.indexOf("\n", q);
				spans.add(new Pending(span, s, e == -1 ? sb.length() : e + 1, o));
			}
		}

		// ---------------- styles ----------------

		private static boolean cssOn(boolean disabledByUser) {
			return !disabledByUser;
		}

		private String style(ArrayList<Node> path) {
			Node nd = path.get(path.size() - 1);
			String s = css == null ? "" : css.getStyle(path);
			String inline = nd.attrs.get("style");
			// The inline style attribute is appended after the sheet's declarations, separated by
			// ";".
			return inline == null ? s : s + ";" + inline;
		}

		private static String value(String style, String property) {
			if (style == null || style.length() == 0) return null;
			String v = CSS.getPropertyValue(style, property);
			return v == null ? null : v.toLowerCase();
		}

		private void add(Object span, int start, int end, int order) {
			spans.add(new Pending(span, start, end, order));
		}

		private void apply(Node nd, int start, int end) {
			// An element without text gets no spans.
			if (start >= end) return;
			String n = nd.name, st = nd.style;
			// h1..h6 give 1..6, e.g. "h3" gives 3 and a size of 1.3.
			int h = n.length() == 2 && n.charAt(0) == 'h' && n.charAt(1) >= '1' && n.charAt(1) <= '6' ? n.charAt(1) - '0' : 0;
			boolean bold = h > 0 || n.equals("b") || n.equals("strong") || n.equals("th");
			boolean italic = n.equals("i") || n.equals("em") || n.equals("cite") || n.equals("dfn") || n.equals("var");
			boolean underline = n.equals("u") || n.equals("ins");
			boolean strike = n.equals("s") || n.equals("strike") || n.equals("del");
			boolean sup = n.equals("sup"), sub = n.equals("sub");
			String family = n.equals("tt") || n.equals("code") || n.equals("kbd") || n.equals("samp") || n.equals("pre")
					? "monospace" : null;
			float size = h > 0 ? HEADING_SIZES[h - 1] : n.equals("small") ? 0.8f : n.equals("big") ? 1.25f : sup || sub ? 0.75f : 1f;
			Layout.Alignment align = n.equals("center") ? Layout.Alignment.ALIGN_CENTER : alignment(nd.attrs.get("align"));
			Integer color = null, background = null;
			if (n.equals("font")) {
				color = color(nd.attrs.get("color"));
				String s = nd.attrs.get("size");
				if (s != null) size = fontTagSize(s);
				String face = nd.attrs.get("face");
				if (face != null) family = face;
			}
			int left = n.equals("blockquote") ? Math.round(base * 1.5f)
					: n.equals("ul") || n.equals("ol") || n.equals("dd") ? Math.round(base * 1.2f) : 0;
			int right = n.equals("blockquote") ? Math.round(base * 1.5f) : 0, indent = 0;

			if (st.length() > 0) {
				if (cssOn(A.cssFontStyle)) {
					String v = value(st, "font-weight");
					// bold, bolder and 600-900 set bold; any other value, e.g. normal, clears it,
					// even on a heading.
					if (v != null) bold = v.startsWith("bold") || v.matches("[6-9]00");
					v = value(st, "font-style");
					if (v != null) italic = v.startsWith("italic") || v.startsWith("oblique");
					v = value(st, "text-decoration");
					if (v != null) {
						if (v.contains("underline")) underline = true;
						if (v.contains("line-through")) strike = true;
					}
					v = value(st, "vertical-align");
					if (v != null) {
						if (v.equals("super")) sup = true;
						if (v.equals("sub")) sub = true;
					}
					v = value(st, "font-family");
					if (v != null) family = v;
				}
				if (cssOn(A.cssFontSize)) {
					String v = value(st, "font-size");
					// A recognised font-size replaces the tag's own factor.
					float f = v == null ? -1 : sizeFactor(v);
					if (f > 0) size = f;
				}
				if (cssOn(A.cssFontColor)) {
					Integer c = color(value(st, "color"));
					if (c != null) color = c;
					// The background is set only when the CSS gives one that color() accepts.
					background = color(value(st, "background-color"));
				}
				// text-align is applied to block elements only.
				if (nd.block && cssOn(A.cssAlignment)) {
					String v = value(st, "text-align");
					Layout.Alignment a = alignment(v);
					if (a != null) align = a;
					// the book-wide alignment: the body's, or justified when paragraphs are
					if (v != null && (n.equals("body") || n.equals("p") && v.equals("justify"))) {
						// "start" and "end" map to left and right, so a body with text-align start
						// sets 0.
						int g = Arrays.asList("left", "center", "justify", "right").indexOf(v.replace("start", "left").replace("end", "right"));
						if (g != -1) MRTextView.global_alignment = g;
					}
				}
				// When margin or padding is set on any side, both sides are replaced by margin
				// plus padding; the body is excluded.
				if (nd.block && cssOn(A.cssOthers) && !n.equals("body")) {
					int[] m = box(st, "margin", size), p = box(st, "padding", size);
					if (m != null || p != null) {
						left = (m == null ? 0 : m[0]) + (p == null ? 0 : p[0]);
						right = (m == null ? 0 : m[1]) + (p == null ? 0 : p[1]);
					}
				}
				if (nd.block && cssOn(A.cssIndent)) {
					String v = value(st, "text-indent");
					if (v != null) indent = length(v, size);
				}
			}

			int o = nd.order;
			if (bold || italic) {
				// The reader font's own bold or italic file is used when one was found; otherwise
				// a synthetic StyleSpan.
				String file = bold && italic ? familyBoldItalic : bold ? familyBold : familyItalic;
				FontFileSpan f = file.length() > 0 ? FontFileSpan.get(file) : null;
				if (f != null) add(f, start, end, o);
				else add(new StyleSpan(bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : Typeface.ITALIC), start, end, o);
			}
			if (family != null) {
				Object span = familySpan(family);
				if (span != null) add(span, start, end, o);
			}
			if (underline) add(new UnderlineSpan(), start, end, o);
			if (strike) add(new StrikethroughSpan(), start, end, o);
			if (sup) add(new SuperscriptSpan(), start, end, o);
			if (sub) add(new SubscriptSpan(), start, end, o);
			if (size != 1f) add(new RelativeSizeSpan(size), start, end, o);
			if (color != null) add(new ForegroundColorSpan(color), start, end, o);
			if (background != null) add(new BackgroundColorSpan(background), start, end, o);
			if (align != null) add(new AlignmentSpan.Standard(align), start, end, o);
			if (left != 0 || right != 0 || indent != 0) {
				// Margins are capped at a quarter of the text width and the indent kept within
				// ±that, e.g. textWidth 1000 caps a 300 px margin at 250.
				int max = textWidth / 4;
				add(new MyMarginSpan(Math.min(left, max), Math.min(right, max), Math.max(-max, Math.min(indent, max))), start, end, o);
			}
			if (n.equals("a")) {
				String href = nd.attrs.get("href");
				// Only an a element with a non-empty href becomes a link.
				if (href != null && href.length() > 0) add(new URLSpan(href), start, end, o);
			}
		}

		/**
		 * The first generic name or book font found in the list wins; book fonts are tried only
		 * with A.useCssFont, a chapter and an open book.
		 */
		private Object familySpan(String families) {
			for (String f : families.split(",")) {
				f = f.trim().replace("\"", "").replace("'", "");
				String low = f.toLowerCase();
				if (low.equals("monospace") || low.equals("serif") || low.equals("sans-serif")) return new TypefaceSpan(low);
				if (f.length() == 0 || !A.useCssFont || chapter == null || A.ebook == null) continue;
				String file;
				if (fontFiles.containsKey(low)) file = fontFiles.get(low);
				else {
					file = null;
					try {
						file = A.ebook.getFontFile(f);
					} catch (Exception e) {
						A.error(e);
					}
					fontFiles.put(low, file);
				}
				// A stored null, or a path that is not a file, moves on to the next name in the
				// list.
				if (file != null && new File(file).isFile()) return FontFileSpan.get(file);
			}
			return null;
		}

		/**
		 * Values such as justify give null, so no AlignmentSpan is added.
		 */
		private static Layout.Alignment alignment(String v) {
			if (v == null) return null;
			v = v.trim().toLowerCase();
			if (v.equals("center")) return Layout.Alignment.ALIGN_CENTER;
			if (v.equals("right") || v.equals("end")) return Layout.Alignment.ALIGN_OPPOSITE;
			if (v.equals("left") || v.equals("start")) return Layout.Alignment.ALIGN_NORMAL;
			return null;
		}

		/** Book text colors, but not black or white ones, which would vanish on the reader's own background. */
		private static Integer color(String v) {
			if (v == null) return null;
			v = v.trim().replace("\"", "").toLowerCase();
			int c;
			try {
				if (v.startsWith("rgb")) {
					String[] p = v.substring(v.indexOf('(') + 1, v.indexOf(')')).split(",");
					c = Color.rgb(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
				} else if (v.startsWith("#") && v.length() == 4) {
					// "#abc" is expanded to "#aabbcc".
					c = Color.parseColor("#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3));
				} else c = Color.parseColor(v);
			} catch (Exception e) {
				return null;
			}
			int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
			// Rejected when every channel is below 0x30 or every channel above 0xe0, e.g. "#111";
			// an accepted color is made fully opaque.
			if ((r < 0x30 && g < 0x30 && b < 0x30) || (r > 0xe0 && g > 0xe0 && b > 0xe0)) return null;
			return c | 0xff000000;
		}

		/**
		 * Sizes 1-7 with 3 as normal, clamped; "+2" gives 5, i.e. 1.5, and "9" gives 7, i.e. 3.
		 */
		private static float fontTagSize(String s) {
			float[] sizes = { 0.63f, 0.82f, 1f, 1.13f, 1.5f, 2f, 3f };
			try {
				s = s.trim();
				int i = s.startsWith("+") ? 3 + Integer.parseInt(s.substring(1))
						: s.startsWith("-") ? 3 - Integer.parseInt(s.substring(1)) : Integer.parseInt(s);
				return sizes[Math.max(1, Math.min(7, i)) - 1];
			} catch (Exception e) {
				return 1f;
			}
		}

		/** font-size as a factor of the surrounding text, -1 if not understood */
		private static float sizeFactor(String v) {
			String[] names = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large", "smaller", "larger" };
			float[] factors = { 0.6f, 0.75f, 0.89f, 1f, 1.2f, 1.5f, 2f, 0.83f, 1.2f };
			for (int i = 0; i < names.length; i++)
				if (v.equals(names[i])) return factors[i];
			float f;
			try {
				// em and rem are taken as factors, % / 100, px / 16, pt / 12, ex / 2; the result
				// is clamped to 0.5..3, e.g. "24px" gives 1.5 and "10em" gives 3.
				if (v.endsWith("rem") || v.endsWith("em")) f = Float.parseFloat(v.substring(0, v.length() - (v.endsWith("rem") ? 3 : 2)));
				else if (v.endsWith("%")) f = Float.parseFloat(v.substring(0, v.length() - 1)) / 100;
				else if (v.endsWith("px")) f = Float.parseFloat(v.substring(0, v.length() - 2)) / 16;
				else if (v.endsWith("pt")) f = Float.parseFloat(v.substring(0, v.length() - 2)) / 12;
				else if (v.endsWith("ex")) f = Float.parseFloat(v.substring(0, v.length() - 2)) / 2;
				else return -1;
			} catch (Exception e) {
				return -1;
			}
			// Zero or negative values give -1, so apply keeps the tag's size.
			return f <= 0 ? -1 : Math.max(0.5f, Math.min(3f, f));
		}

		/** a CSS length in pixels (em relative to the element's font size factor) */
		private int length(String v, float size) {
			v = v.trim();
			if (v.length() == 0 || v.equals("auto")) return 0;
			// Units are tried in order, "rem" before "em" because "em" is also its suffix; a bare
			// number is taken as px times density.
			String[] units = { "rem", "em", "px", "pt", "%", "cm", "mm", "in", "ex" };
			// e.g. "2em" with size 1.5 and base 36 gives 2 × 54 = 108 px; % is relative to the
			// text width.
			float[] scales = { base, base * size, density, density * 4 / 3, textWidth / 100f, density * 96 / 2.54f,
					density * 96 / 25.4f, density * 96, base * size / 2 };
			try {
				for (int i = 0; i < units.length; i++)
					if (v.endsWith(units[i]))
						return Math.round(Float.parseFloat(v.substring(0, v.length() - units[i].length()).trim()) * scales[i]);
				return Math.round(Float.parseFloat(v) * density);
			} catch (Exception e) {
				// An unparsable length counts as 0.
				return 0;
			}
		}

		/** left and right of margin or padding (its -left/-right or the shorthand), null if not set */
		private int[] box(String st, String prop, float size) {
			String all = value(st, prop), l = value(st, prop + "-left"), r = value(st, prop + "-right");
			if (all == null && l == null && r == null) return null;
			int[] result = new int[2];
			int iAll = CSS.propertyTagIndex(st, prop);
			if (all != null) {
				// One value sets both sides; with two or three, the second is left and right; with
				// four, the second is right and the fourth left, e.g. "0 2em" gives 2em on both
				// sides.
				String[] p = all.trim().split("\\s+");
				result[1] = length(p.length > 1 ? p[1] : p[0], size);
				result[0] = length(p.length > 3 ? p[3] : p.length > 1 ? p[1] : p[0], size);
			}
			// A -left or -right property overrides the shorthand only when it comes after it in
			// the style.
			if (l != null && CSS.propertyTagIndex(st, prop + "-left") > iAll) result[0] = length(l, size);
			if (r != null && CSS.propertyTagIndex(st, prop + "-right") > iAll) result[1] = length(r, size);
			return result;
		}
	}
}
