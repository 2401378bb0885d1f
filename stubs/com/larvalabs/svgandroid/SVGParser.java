/*
 * Stand-in for com.larvalabs.svgandroid.SVGParser (the svg-android renderer, not served; no renderer
 * is rebuilt here): reads the size of the root <svg> element (its width and height, in px or with
 * units, or else its viewBox) and gives an SVG of that size.
 */
package com.larvalabs.svgandroid;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class SVGParser {
	public static SVG getSVGFromInputStream(InputStream svgData) throws SVGParseException {
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(svgData, null);
			int e;
			while ((e = p.next()) != XmlPullParser.START_TAG)
				if (e == XmlPullParser.END_DOCUMENT) throw new SVGParseException("No root element");
			if (!p.getName().equals("svg")) throw new SVGParseException("Root element is <" + p.getName() + ">, not <svg>");
			float w = length(p.getAttributeValue(null, "width")), h = length(p.getAttributeValue(null, "height"));
			String viewBox = p.getAttributeValue(null, "viewBox");
			if ((w <= 0 || h <= 0) && viewBox != null) {
				String[] v = viewBox.trim().split("[\\s,]+");
				if (v.length == 4) {
					float vw = Float.parseFloat(v[2]), vh = Float.parseFloat(v[3]);
					// With one side given, the other follows the viewBox's proportions.
					if (w > 0 && vw > 0) {
						h = w * vh / vw;
					} else if (h > 0 && vh > 0) {
						w = h * vw / vh;
					} else {
						w = vw;
						h = vh;
					}
				}
			}
			if (w <= 0 || h <= 0) throw new SVGParseException("The <svg> element gives no size");
			return new SVG(Math.round(w), Math.round(h));
		} catch (XmlPullParserException ex) {
			throw new SVGParseException(ex);
		} catch (IOException ex) {
			throw new SVGParseException(ex);
		} catch (NumberFormatException ex) {
			throw new SVGParseException(ex);
		}
	}

	/** A length in px (CSS units at 96 dpi); 0 when absent or a percentage, which needs the viewBox. */
	private static float length(String s) {
		if (s == null) return 0;
		s = s.trim();
		if (s.length() == 0 || s.endsWith("%")) return 0;
		float unit = 1;
		if (s.endsWith("px")) s = s.substring(0, s.length() - 2);
		else if (s.endsWith("pt")) { unit = 96f / 72; s = s.substring(0, s.length() - 2); }
		else if (s.endsWith("pc")) { unit = 16; s = s.substring(0, s.length() - 2); }
		else if (s.endsWith("mm")) { unit = 96f / 25.4f; s = s.substring(0, s.length() - 2); }
		else if (s.endsWith("cm")) { unit = 96f / 2.54f; s = s.substring(0, s.length() - 2); }
		else if (s.endsWith("in")) { unit = 96; s = s.substring(0, s.length() - 2); }
		else if (s.endsWith("em")) { unit = 16; s = s.substring(0, s.length() - 2); }
		return Float.parseFloat(s.trim()) * unit;
	}
}
