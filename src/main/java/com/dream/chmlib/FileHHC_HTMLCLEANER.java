/*
 * Declares an empty class with no fields or methods.
 */
package com.dream.chmlib;

public class FileHHC_HTMLCLEANER {
}
