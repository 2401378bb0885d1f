package com.dalvorio.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpdsSiteTest {
    @Test
    public void blankSiteHasEmptyTextsAndTheDefaultAgentWhileAPlainOneHasNulls() {
        OpdsSite blank = new OpdsSite(true);
        assertEquals("", blank.title);
        assertEquals("", blank.mainUrl);
        assertEquals("", blank.searchUrl);
        assertNull(blank.openSearchUrl);
        assertNull(blank.image);
        assertTrue(blank.useragent.startsWith("OPDS/"));

        OpdsSite plain = new OpdsSite();
        assertNull(plain.title);
        assertNull(plain.useragent);
        assertEquals("", plain.username);
        assertEquals("", plain.password);
    }
}
