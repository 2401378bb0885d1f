/*
 * Plain holder for one OPDS catalog site's settings: its main, search and sign-in URLs, titles and
 * summaries with _cn variants, optional credentials and behaviour flags.
 */
package com.dalvorio.opds;

public class OpdsSite {
    public String baseUrl;
    public boolean cn_only;
    public boolean download_need_login;
    public boolean isHtml;
    public boolean lock_search_url;
    public String mainUrl;
    public String openSearchUrl;
    public String searchUrl;
    public String useragent;
    public String signInUrl;
    public String signOutUrl;
    public String site;
    public String summary;
    public String summary_cn;
    public String title;
    public String title_cn;
    public String username = "";
    public String password = "";
    public String xmlFile;
    public String image;

    OpdsSite() {
    }

    /**
     * With true, most string fields become empty and the user agent gets its default.
     * openSearchUrl and image stay null either way, as do all strings other than the credentials
     * when false is passed.
     */
    OpdsSite(boolean bBlank) {
        if (bBlank) {
            this.baseUrl = "";
            this.xmlFile = "";
            this.signOutUrl = "";
            this.signInUrl = "";
            this.searchUrl = "";
            this.mainUrl = "";
            this.summary_cn = "";
            this.summary = "";
            this.title_cn = "";
            this.title = "";
            this.site = "";
            this.useragent = "OPDS/Stanza iPhone/Aldiko/Moon+ Reader(Android)";
        }
    }
}
