/*
 * Stand-in for com.larvalabs.svgandroid.SVGParseException (the svg-android renderer, not served):
 * the input is no SVG document, or its size cannot be read.
 */
package com.larvalabs.svgandroid;

public class SVGParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SVGParseException(String s) {
		super(s);
	}

	public SVGParseException(Throwable cause) {
		super(cause);
	}
}
