/*
 * Holds a cursor with its line and column; toString shows the line one-based but prints the column
 * as stored.
 */
package com.dream.chmlib;

public class Bookmark {
    int cursor;
	int curColumn;
    int curLine;

    public Bookmark(int _cursor, int _curLine, int _curColumn) {
        cursor = _cursor;
        curColumn = _curColumn;
        curLine = _curLine;
    }

    public String toString() {
        return "Line=" + (curLine + 1) + ";column=" + curColumn;
    }
}
