/*
 * Stand-in for com.afollestad.materialdialogs.Theme (the Material Dialogs library; the version this
 * code was written for is not served): the light or dark look of a MaterialDialog.
 */
package com.afollestad.materialdialogs;

public enum Theme {
	LIGHT, DARK
}
