/*
 * Checks that ThemeHandler calls its listeners in the order they were added, once for each add, on
 * both changeTheme and setTheme, and that removing first twice leaves only second.
 */
package com.dalvorio.sdk.widget;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class ThemeHandlerTest {
    @Test
    public void listenersAreToldInOrderOncePerAddUntilRemoved() {
        final List<String> told = new ArrayList<String>();
        ThemeHandler.ThemeChangeListener first = new ThemeHandler.ThemeChangeListener() {
            public void onThemeChange() { told.add("first"); } };
        ThemeHandler.ThemeChangeListener second = new ThemeHandler.ThemeChangeListener() {
            public void onThemeChange() { told.add("second"); } };
        ThemeHandler.addListener(first);
        ThemeHandler.addListener(second);
        ThemeHandler.addListener(first);
        ThemeHandler.changeTheme();
        assertEquals(Arrays.asList("first", "second", "first"), told);

        told.clear();
        ThemeHandler.removeListener(first);
        ThemeHandler.removeListener(first);
        ThemeHandler.setTheme();
        assertEquals(Arrays.asList("second"), told);
        // The listeners are held in static state, so the test removes second itself and leaves no
        // listener for later tests.
        ThemeHandler.removeListener(second);
    }
}
