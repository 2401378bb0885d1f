package com.dalvorio.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ASettingsTest {
    private Context ctx;

    @Before
    public void load() {
        ctx = RuntimeEnvironment.getApplication();
        // The context and theme cache are cleared so that LoadOptions loads from scratch.
        A.appContext = null;
        A.themeList = null;
        A.LoadOptions(ctx);
    }

    @Test
    public void freeEditionTurnsStoredProOnlyChoicesOff() {
        // These are pro-only settings stored directly in the prefs file. Loading them in the free
        // edition must replace them with 15 and false.
        ctx.getSharedPreferences("options1002", 0).edit().putInt("doVolumeKeyUp", 19)
                .putBoolean("mult_touch", true).putInt("doHeadsetKey", 2).commit();
        A.LoadOptions(ctx);
        assertFalse(A.isProVersion);
        assertEquals(15, A.doVolumeKeyUp);
        assertEquals(15, A.doHeadsetKey);
        assertFalse(A.mult_touch);
    }

    @Test
    public void themeSavedAndLoadedBack() {
        A.fontColor = 0xff112233;
        A.backgroundColor = 0xff445566;
        A.fontName = "serif";
        A.fontSize = 21;
        A.saveTheme("Sepia", true);
        A.themeList = null; // read the themes again from their files

        int id = A.getThemeId("Sepia");
        // A saved theme's id comes after the first two entries and before the last one.
        assertTrue(id > 1 && id < A.getThemeList().size() - 1);
        A.fontColor = 0;
        A.backgroundColor = 0;
        A.fontName = "Default";
        A.fontSize = 10;
        // With this set to false, loadTheme also restores the font name and size, as the asserts
        // below expect.
        A.loadThemeWithColorOnly = false;
        A.loadTheme("Sepia");
        assertEquals(0xff112233, A.fontColor);
        assertEquals(0xff445566, A.backgroundColor);
        assertEquals("serif", A.fontName);
        assertEquals(21f, A.fontSize, 0f);

        A.renameTheme("Sepia", "Paper");
        // The themes are read back from their files, so the rename must have reached storage.
        A.themeList = null;
        assertEquals(-1, A.getThemeId("Sepia"));
        assertTrue(A.getThemeId("Paper") > 1);
        A.deleteTheme("Paper");
        A.themeList = null;
        assertEquals(-1, A.getThemeId("Paper"));
    }
}
