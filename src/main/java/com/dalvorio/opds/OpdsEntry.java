/*
 * Models one entry of an OPDS catalog feed: its display text, its download links in urls, and its
 * related links. getSelectedUrl picks and caches one download link. itemType sorts the entry into
 * a book, a web link or an atom catalog, and itemIconRes chooses the matching drawable. Both use
 * the same test: a non-empty urls list comes first, then whether linkType contains "atom".
 */
package com.dalvorio.opds;

import com.dalvorio.moonreaderpj.R;

import java.util.ArrayList;

public class OpdsEntry {
    public String title = "";
    public String linkType = "";
    public String linkHref = "";
    public String id = "";
    public String udpated = "";
    public String content = "";
    public String contentType = "";
    public String thumbnail = "";
    public boolean thumbIsBase64 = false;
    public String cover = "";
    public ArrayList<BookUrl> urls = new ArrayList<>();
    /**
     * Index into urls of the chosen download link; -1 means none is chosen yet, and getSelectedUrl
     * fills it in on its first call.
     */
    public int selectedUrlIndex = -1;
    public String author = "";
    public String user_agent = "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)";
    public String username = "";
    public String password = "";
    public ArrayList<RelatedItem> relatedList;

    public static class BookUrl {
        public long file_size;
        public String href;
        public String type;

        public BookUrl(String aType, String aHref) {
            this.type = aType;
            this.href = aHref;
        }
    }

    public static class RelatedItem {
        public String href;
        public String title;
        public String type;
    }

    public String getSelectedUrl() {
        // Auto-selection runs only once and only when links exist. The loop does not stop at a
        // match, so the last epub wins: types pdf, epub, epub give index 2, and with no epub,
        // index 0 is used.
        if (this.selectedUrlIndex == -1 && this.urls.size() > 0) {
            for (int i = 0; i < this.urls.size(); i++) {
                if (this.urls.get(i).type.equals("epub")) {
                    this.selectedUrlIndex = i;
                }
            }
            if (this.selectedUrlIndex == -1) {
                this.selectedUrlIndex = 0;
            }
        }
        // With no links the index stays -1, and a null href becomes an empty string, so callers
        // never get null.
        String url = this.selectedUrlIndex != -1 ? this.urls.get(this.selectedUrlIndex).href : null;
        return url == null ? "" : url;
    }

    public int itemType() {
        // Returns 0 when any download link exists; otherwise it returns 1 unless linkType contains
        // "atom", so "application/atom+xml" gives 2.
        return this.urls.size() > 0 ? 0 : this.linkType.indexOf("atom") == -1 ? 1 : 2;
    }

    public int itemIconRes() {
        if (this.urls.size() > 0) {
            // Formats are checked in order of preference, not in list order
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("epub")) {
                    return R.drawable.aiepub;
                }
            }
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("mobi")) {
                    return R.drawable.aimobi;
                }
            }
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("fb2")) {
                    return R.drawable.aifb2;
                }
            }
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("cbr")) {
                    return R.drawable.aicbr;
                }
            }
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("cbz")) {
                    return R.drawable.aicbz;
                }
            }
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("pdf")) {
                    return R.drawable.aipdf;
                }
            }
            for (BookUrl bu : this.urls) {
                if (bu.type.equals("txt")) {
                    return R.drawable.aitxt;
                }
            }
            return R.drawable.aiunknow;
        }
        return this.linkType.indexOf("atom") == -1 ? R.drawable.aiweb : R.drawable.network_library;
    }
}
