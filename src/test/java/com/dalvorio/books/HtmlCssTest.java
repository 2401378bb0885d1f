/*
 * Feeds small HTML snippets through MyHtml.fromHtml and checks both the plain text it produces and
 * the spans laid over that text, then queries the CSS class directly for selector matching and
 * property parsing. The last test points the static A.ebook at a book whose first chapter carries
 * a stylesheet, so fromHtml applies that chapter's CSS. It restores A.ebook and A.cssAlignment in
 * finally, because statics outlive a single test.
 */
package com.dalvorio.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.dalvorio.components.CSS;
import com.dalvorio.staticlayout.MyFloatSpan;
import com.dalvorio.staticlayout.MyHtml;
import com.dalvorio.staticlayout.MyImageSpan;
import com.dalvorio.staticlayout.MyMarginSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The html layer the readers' text goes through, and the CSS lookups it uses. */
@RunWith(RobolectricTestRunner.class)
public class HtmlCssTest {
	/**
	 * Every source yields the same blue ColorDrawable; only the bounds differ, 2000 px square for
	 * names starting with "big" and 10 px otherwise, so the tests can tell an inline picture from
	 * one wide enough to float.
	 */
	private static final MyHtml.MyImageGetter SQUARES = new MyHtml.MyImageGetter() { // "big*" 2000 px, others 10 px
		public Drawable getDrawable(String source, boolean original) {
			return new ColorDrawable(0xff0000ff);
		}

		public Rect getDrawableBounds(String source, boolean original) {
			return new Rect(0, 0, source.startsWith("big") ? 2000 : 10, source.startsWith("big") ? 2000 : 10);
		}
	};

	@Test public void htmlBecomesTextWithOneBreakPerBlock() {
		Spanned s = MyHtml.fromHtml("<h1>Title</h1><p>One &amp; <b>two</b>&#33;</p><!-- note --><p>Three<br/>four</p>"
				+ "<ul><li>a</li><li>b</li></ul><ol><li>c</li></ol><span style=\"display:none\">hidden</span><p>  end  </p>");
		// Each block ends in one newline, the entity and the numeric reference become characters,
		// the comment and the display:none span vanish, list items get a bullet or a number, and
		// the spaces around "end" are trimmed.
		assertEquals("Title\nOne & two!\nThree\nfour\n\u2022 a\n\u2022 b\n1. c\nend", s.toString());
		// "Title\n" and "One & " fill offsets 0 to 11, so "two" sits at 12 to 15 and the range 10
		// to 13 overlaps it.
		StyleSpan[] bold = s.getSpans(10, 13, StyleSpan.class);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals("two", s.subSequence(s.getSpanStart(bold[0]), s.getSpanEnd(bold[0])).toString());
		// The h1 text at offsets 0 to 5 carries a RelativeSizeSpan with a factor of 1.5.
		assertEquals(1.5f, s.getSpans(0, 5, RelativeSizeSpan.class)[0].getSizeChange(), 0.001f);
	}

	@Test public void marginsAlignmentRubyAndPicturesBecomeSpans() {
		Spanned s = MyHtml.fromHtml("<div style=\"margin-left:10px; text-align:center\">c</div><p><ruby>\u6f22<rt>\u304b\u3093</rt></ruby></p>"
				+ "<p>x<img src=\"small.png\"/>y</p><p><img src=\"big.png\"/></p><img src=\"bigfloat.png\" align=\"left\"/><p>wrapped text</p>",
				SQUARES, -1);
		// Offsets are "c" at 0, the ruby base at 2 (its rt text stays out of the string), the
		// small picture's object character at 5, the big one's at 8, and "wrapped text" from 10;
		// the left-aligned picture adds no character.
		assertEquals("c\n\u6f22\nx\uFFFCy\n\uFFFC\nwrapped text", s.toString());
		assertTrue(s.getSpans(0, 1, MyMarginSpan.class)[0].left > 0);
		assertEquals(Layout.Alignment.ALIGN_CENTER, s.getSpans(0, 1, AlignmentSpan.class)[0].getAlignment());
		assertTrue(MyHtml.hasRuby && "\u304b\u3093".equals(s.getSpans(2, 3, MyHtml.Ruby.class)[0].rt));
		assertEquals("small.png", s.getSpans(5, 6, MyImageSpan.class)[0].getSource());
		assertEquals("big.png", s.getSpans(8, 9, MyImageSpan.class)[0].getSource());
		// The floated picture becomes a MyFloatSpan over the text after it, running to the end of
		// the string, with a leading margin at least as wide as the 2000 px bounds.
		MyFloatSpan wrap = s.getSpans(10, 12, MyFloatSpan.class)[0];
		assertEquals("bigfloat.png", wrap.image.getSource());
		assertEquals(s.length(), s.getSpanEnd(wrap));
		assertTrue(wrap.getLeadingMargin(true) >= 2000);
	}

	/** The declarations for an element with no known ancestors. */
	private static String style(CSS css, String tag, String classAttr, String id) {
		// The list is the element's path from its outermost ancestor down, so a single entry can
		// never satisfy a descendant or child selector.
		return css.getStyle(java.util.Collections.singletonList(new CSS.Element(tag, classAttr, id)));
	}

	@Test public void cssFindsRulesByTagClassIdAndAncestors() {
		CSS css = new CSS("@charset \"utf-8\"; /* c */ p { text-indent: 1em } .note { color: red } #top { color: blue }"
				+ " div p.note { font-size: 2em } ul > li { margin: 0 } a:hover { color: green } @font-face { font-family: F; src: url(f.ttf) }");
		// p.note gets the p rule and the .note rule, but not "div p.note" (no div above it), not
		// the :hover rule and not the @font-face block.
		String plain = style(css, "p", "note", null);
		assertTrue(plain.contains("text-indent") && plain.contains("color: red"));
		assertTrue(!plain.contains("font-size") && !plain.contains("green") && !plain.contains("font-family"));
		// The path is div#top, then span, then p with two classes: "div p.note" still matches,
		// because the div is an ancestor though not the parent and "note" is one class among two.
		ArrayList<CSS.Element> path = new ArrayList<CSS.Element>();
		path.add(new CSS.Element("div", null, "top"));
		path.add(new CSS.Element("span", null, null));
		path.add(new CSS.Element("p", "other note", null));
		assertTrue(css.getStyle(path).contains("font-size: 2em"));
		assertEquals("blue", CSS.getPropertyValue(style(css, "div", null, "top"), "color"));
		// "ul > li" needs a ul parent, so nothing matches and the result is an empty string rather
		// than null.
		assertEquals("", style(css, "li", null, null)); // li is no child of a ul here
		// scanTextForStyles adds rules to the same CSS object, so the bare li rule now applies.
		css.scanTextForStyles("li { color: #123456 }");
		assertEquals("#123456", CSS.getPropertyValue(style(css, "li", null, null), "color"));

		String face = "@font-face { font-family : \"My Font\"; font-style: italic }";
		// propertyTagIndex gives where the name starts; the value read from one past its end keeps
		// its quotes, and "font" alone is not found even though longer names start with it.
		int i = CSS.propertyTagIndex(face, "font-family");
		assertEquals("\"My Font\"", CSS.propertyTagValue(face, i + "font-family".length() + 1, false));
		assertEquals(-1, CSS.propertyTagIndex(face, "font"));
		// With two declarations of a, the value "2" is returned without its !important flag; a
		// property that is absent gives null.
		assertEquals("2", CSS.getPropertyValue("a: 1; a: 2 !important", "a"));
		assertNull(CSS.getPropertyValue("b: 1", "a"));
	}

	@Test public void bookCssStylesTheChapterUnlessTurnedOff() {
		String html = "<p class=\"c\">centered</p>";
		ArrayList<BaseEBook.Chapter> chapters = new ArrayList<BaseEBook.Chapter>();
		BaseEBook.Chapter c = new BaseEBook.Chapter("one", null, html, html.length());
		c.css = new CSS(".c { text-align: center; margin-left: 2em }");
		chapters.add(c);
		// The path names no file; for this test only the chapter list set on the next line
		// matters.
		A.ebook = new Umd("/no/such.umd");
		A.ebook.chapters = chapters;
		try {
			Spanned s = MyHtml.fromHtml(html, null, 0);
			assertEquals(Layout.Alignment.ALIGN_CENTER, s.getSpans(0, 1, AlignmentSpan.class)[0].getAlignment());
			assertEquals(1, s.getSpans(0, 1, MyMarginSpan.class).length);
			// pure_text_length is set to 8, the length of "centered", as the chapter's HTML is
			// converted.
			assertEquals(8, c.pure_text_length);
			// With cssAlignment on, the same HTML gets no AlignmentSpan, so the stylesheet's
			// text-align is left out.
			A.cssAlignment = true;
			assertEquals(0, MyHtml.fromHtml(html, null, 0).getSpans(0, 1, AlignmentSpan.class).length);
		} finally {
			A.cssAlignment = false;
			A.ebook = null;
		}
	}
}
