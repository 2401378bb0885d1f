/*
 * Presents a CHM archive, opened through ChmDocumentCache, as an HTML e-book. The main constructor
 * opens the archive and builds the chapter list at once. getChapters builds that list lazily from
 * the HHC table of contents or the home page, and gives each chapter the placeholder text
 * "UN_LOAD_TAG". getChapterText replaces the placeholder by extracting the chapter's file to
 * A.tmp_out_file, decoding it with getEncoding and cleaning the HTML. Archive names are matched
 * without regard to case by getEntryName over a listing built once, and the image getters,
 * getSingleFileText and getCacheFilename all use it.
 */
package com.dalvorio.books;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.Html;

import com.dream.chmlib.ChmDocumentCache;
import com.dream.chmlib.DirectoryEntry;
import com.dream.chmlib.HHC;
import com.dalvorio.staticlayout.MyHtml;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;

public class Chm extends BaseEBook {

    /**
     * Wrapper over the opened archive; its inner doc field supplies directory entries, the file
     * listing and the charset.
     */
    ChmDocumentCache doc;
    String chm_filename;
    ArrayList<String> imageFiles;
    /**
     * Set on the first call to getEncoding and reused after that.
     */
    private String encoding;
    long filesize;

    /**
     * Leaves inited false if the path is not a regular file or the archive fails to open. A
     * totalSize of -1 makes getTotalSize compute the sum on first use.
     */
    public Chm(String chm_filename) {

        this.chm_filename = chm_filename;
        this.inited = false;
        this.totalSize = -1;
        isHtml = true;

        File f = new File(chm_filename);

        if (f.isFile() == false) {
            return;
        }

        filesize = f.length();

        try {
            doc = new ChmDocumentCache(chm_filename, A.book_cache + chm_filename);
            // Building the chapters here also decides whether the chapter list is shown first:
            // only when there are more than three entries.
            showChaptersAtBegin = getChapters().size() > 3;
        } catch (Exception e1) {
            A.log("**ERROR BOOK***" + chm_filename);
            this.errMsg = A.errorMsg(e1);
            A.error(e1);
            return;
        }

        inited = true;
    }

    /**
     * Opens nothing and leaves doc null, so only the filename-based getBookName and getAuthor give
     * results.
     */
    public Chm(String chm_filename, boolean infoOnly) {
        this.chm_filename = chm_filename;
        inited = true;
    }

    @Override
    public boolean isInited() {
        return inited;
    }

    @Override
    public String getBookName() {
        // Splits the name at the first " - ". For "Guide - Smith", i is 5 and 13 - 5 = 8 > 3, so
        // "Guide" is returned. For "Guide - " the remainder is 3, so the whole name is kept.
        String s = T.getOnlyFilename(chm_filename);
        int i = s.indexOf(" - ");
        if (i == -1 || s.length() - i <= 3) return s;
        return s.substring(0, i);
    }

    @Override
    public String getAuthor() {
        // Mirrors getBookName: "Guide - Smith" gives "Smith", and a name without a usable
        // separator gives "".
        String s = T.getOnlyFilename(chm_filename);
        int i = s.indexOf(" - ");
        if (i == -1 || s.length() - i <= 3) return "";
        return s.substring(i + 3);
    }

    @Override
    public long getTotalSize() {
        // Sums the chapter sizes, which getChapters sets to half the entry byte lengths. If the
        // sum is 0, it is computed again on every call.
        if (totalSize <= 0) {
            totalSize = 0;
            for (Chapter chapter : getChapters()) {
                totalSize += chapter.size;
            }
        }
        return totalSize;
    }

    @Override
    public String getCoverFile() {
        // no cover
        return null;
    }


    @Override
    public ArrayList<Chapter> getChapters() {
        if (chapters == null) {
            chapters = new ArrayList<Chapter>();

            try {
                // Directory entry of the home page; its length divided by 2 becomes the size
                // estimate for a home-page chapter.
                DirectoryEntry ed = doc.doc.getDirectoryEntry(doc.getDoc().homePage);

                if (doc.hasHHC()) {
                    for (HHC.HChapter chapter : doc.getHHC().hChapters) {
                        Chapter c = new Chapter(chapter.name, chapter.filename, "UN_LOAD_TAG", chapter.size / 2);
                        c.hasSubChapter = chapter.hasSubChapter;
                        c.indent = chapter.indent;
                        if (c.indent > 0) treeTOC = true;
                        // Entries with no file and no children are dropped, because there is
                        // nothing to load or expand.
                        if (c.hasSubChapter || c.filename.length() > 0)
                            chapters.add(c);
                    }

                    // Puts the home page first unless the first kept entry already points to it;
                    // this needs the home page to exist as an entry.
                    if (ed != null && (chapters.size() == 0 || !chapters.get(0).filename.equals(doc.getDoc().homePage)))
                        chapters.add(0, new Chapter(getBookName(), doc.getDoc().homePage, "UN_LOAD_TAG", ed.length / 2));

                    // in a tree TOC, move every entry one level deeper
                    if (treeTOC) {
                        for (int i = 0; i < chapters.size(); i++)
                            chapters.get(i).indent++;
                    }
                } else if (ed != null)
                    chapters.add(new Chapter(getBookName(), doc.getDoc().homePage, "UN_LOAD_TAG", ed.length / 2));


            } catch (Exception e) {
                // Any failure, including doc being null, leaves chapters as an empty or partly
                // filled list and records errMsg.
                A.error(e);
                this.errMsg = A.errorMsg(e);
            }
        }

        return chapters;


    }

    @Override
    public String getChapterText(int chapterId) {
        // In lowest-memory mode, all cached texts are dropped before loading, and the new text is
        // not stored either (see the check below).
        if (A.isLowestMemory()) clearChapterContents();

        String text = "";
        // An id out of range returns "".
        if (chapterId >= 0 && chapterId < getChapters().size()) {
            Chapter chapter = getChapters().get(chapterId);
            text = chapter.text;

            if (text.equals("UN_LOAD_TAG")) {
                // This heading is what remains if extraction fails.
                text = "<h2>" + chapter.name + "</h2>";
                if (chapter.filename.length() > 0) {
                    try {
                        try {
                            // If the name in the table of contents fails, it is retried with the
                            // archive's own spelling; when no match exists, the first error goes
                            // to the outer catch.
                            doc.saveToCache(chapter.filename, A.tmp_out_file);
                        } catch (Exception e) {
                            A.error(e);
                            String fn = getEntryName(chapter.filename);
                            if (fn == null) throw e;
                            doc.saveToCache(fn, A.tmp_out_file);
                        }
                        text = T.getFileText(A.tmp_out_file, getEncoding());
                        String rawText = text;
                        try {
                            text = convertIfNotHtmlContent(text);
                            text = T.deleteHtmlStyle(T.getHtmlBody(text));
                        } catch (OutOfMemoryError e2) {
                            System.gc();
                            return rawText;
                        }
                        text += this.createBottomText(chapterId);
                    } catch (OutOfMemoryError e1) {
                        // keep what has been built so far
                    } catch (Exception e) {
                        A.error(e);
                    }

                }

                if (!A.isLowestMemory()) chapter.text = text;
            }
        }

        return text;
    }

    /**
     * Treats content with no body, br or p tag, in any case, as plain text. For example
     * "Hello\nWorld" becomes "Hello<br>World" after A.getTxtDisplayText.
     */
    private String convertIfNotHtmlContent(String s) {
        String s1 = s.toLowerCase();
        if (s1.indexOf("<body") == -1 && s1.indexOf("<br") == -1 && s1.indexOf("<p") == -1) {
            s = A.getTxtDisplayText(s);
            s = s.replace("\n", "<br>");
        }
        return s;
    }

    /**
     * A per-file saved encoding is used only if A.getValidedEncoding returns it unchanged;
     * otherwise the archive's charset is used. The result is also published to A.fileEncoding on
     * every call.
     */
    private String getEncoding() {
        if (encoding == null) {
            SharedPreferences sp = A.getContext().getSharedPreferences("file_encoding", Context.MODE_PRIVATE);
            if (sp.contains(chm_filename)) {
                String s = sp.getString(chm_filename, "xxx");
                if (s.equals(A.getValidedEncoding(s))) encoding = s;
            }
            if (encoding == null) encoding = doc.doc.getCharset();
        }
        A.fileEncoding = encoding;
        return encoding;
    }

    /**
     * Adds a prompt naming the next chapter only when the option is on, trimming, vertical
     * alignment and WebView are all off, and a next chapter exists.
     */
    private String createBottomText(int pos) {
        boolean chapterEndPrompt = A.chapterEndPrompt;
        String chapterEnd = chapterEndPrompt && !A.trimBlankSpace && !A.verticalAlignment && !A.useWebView
                && pos < getChapters().size() - 1 && pos >= 0 ?
                " <br/><span align=\"right\"><font color=#6060EE><u>(" +
                        A.getChapterEndText() + " \"" +
                        getChapters().get(pos + 1).name + "\")</u></font></span>" : "";

        return chapterEnd;
    }

    /**
     * Resets every chapter to the placeholder so getChapterText reloads it from the archive.
     */
    private void clearChapterContents() {
        for (int i = 0; i < chapters.size(); i++) {
            chapters.get(i).text = "UN_LOAD_TAG";
        }
        System.gc();
    }

    @Override
    public int getPriorTextLength(int chapterId) {
        // Sums the sizes of the earlier chapters: sizes 100, 200 and 50 with chapterId 2 give 300.
        // An id out of range gives 0.
        int len = 0;
        if (chapterId >= 0 && chapterId < getChapters().size()) {
            for (int i = 0; i < chapterId; i++) {
                len += getChapters().get(i).size;
            }
        }
        return len;
    }

    @Override
    public boolean isHtml() {
        return isHtml;
    }

    private ArrayList<String> fileList;

    /**
     * Reads the archive listing once; getEntryName and getImageFileList both search this list.
     */
    private ArrayList<String> getFileList() {
        if (fileList == null) {
            fileList = new ArrayList<String>();
            for (DirectoryEntry entry : doc.doc.listFiles())
                fileList.add(entry.name);
        }
        return fileList;
    }

    /**
     * Makes three passes, all ignoring case: an exact match, then a match on the path suffix, then
     * a match on the bare file name alone. "Images/Pic.PNG" matches "/html/images/pic.png" on the
     * second pass. The archive's own spelling is returned, or null if nothing matches.
     */
    private String getEntryName(String s) {
        s = s.toLowerCase();

        for (String s1 : getFileList())
            if (s1.toLowerCase().equals(s)) return s1;

        for (String s1 : getFileList()) {
            if (s1.toLowerCase().endsWith("/" + s)) return s1;
        }

        if (s.indexOf("/") != -1) {
            // fall back to matching the bare file name
            s = s.substring(s.lastIndexOf("/") + 1);

            for (String s1 : getFileList()) {
                String name = s1.toLowerCase();
                if (name.equals(s) || name.endsWith("/" + s)) return s1;
            }

        }

        return null;
    }

    @Override
    public MyHtml.MyImageGetter getMyImageGetter() {
        // Created once and reused for the life of the book.
        if (myImageGetter == null) {
            myImageGetter = new MyHtml.MyImageGetter() {
                // Extracts the image to its own cache path only while that file is empty. If that
                // fails, it tries the shared temp file; a second failure reaches the caller's
                // catch.
                private String getImageFile(String s) {
                    String fn = getEntryName(s);
                    if (fn == null) return null;

                    String cacFn = doc.getCacheFilePath(fn);
                    if (T.isEmptyFile(cacFn)) {
                        try {
                            doc.saveToCache(fn, cacFn);
                        } catch (Exception e) {
                            A.error(e);
                            cacFn = A.tmp_out_file;
                            doc.saveToCache(fn, cacFn);
                        }
                    }

                    return cacFn;
                }

                @Override
                public Drawable getDrawable(String s, boolean customWH) {
                    Drawable img = null;
                    try {
                        String cacFn = getImageFile(s);
                        if (cacFn != null) {
                            Drawable img0 = A.getFileDrawable(new File(cacFn), 0, 0);
                            img = A.getDisplayDrawable(img0);
                        }
                    } catch (OutOfMemoryError e) {
                        A.error(e);
                        System.gc();
                    } catch (Exception e) {
                        A.error(e);
                    }
                    return img;
                }

                @Override
                public Rect getDrawableBounds(String s, boolean customWH) {
                    Rect r = null;
                    try {
                        String cacFn = getImageFile(s);
                        if (cacFn != null) {
                            ParcelFileDescriptor parcelFileDescriptor =
                                    A.getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(cacFn)), "r");
                            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes only the header for width and height, and the descriptor is
                            // closed even if decoding throws.
                            options.inJustDecodeBounds = true;
                            try {
                                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                            } finally {
                                parcelFileDescriptor.close();
                            }
                            r = new Rect(0, 0, options.outWidth, options.outHeight);
                            // The raw size is then adjusted for display by
                            // A.getDisplayDrawableBounds.
                            r = A.getDisplayDrawableBounds(r);
                        }
                    } catch (OutOfMemoryError e) {
                        // no bounds when memory runs out
                    } catch (Exception e) {
                        A.error(e);
                    }
                    return r;
                }
            };
        }
        return myImageGetter;
    }

    @Override
    public Html.ImageGetter getImageGetter() {
        return null;
    }

    @Override
    public Drawable getDrawableFromSource(String s, int mode) {
        // Returns null if the name is not found or extraction fails. Mode 1 loads through
        // A.getFileDrawable, and any other mode through T.getFileDrawable.
        Drawable img = null;
        String fn = getEntryName(s);
        if (fn != null) {
            String cacFn = doc.getCacheFilePath(fn);
            if (T.isEmptyFile(cacFn)) {
                try {
                    doc.saveToCache(fn, cacFn);
                } catch (Exception e) {
                    A.error(e);
                    return img;
                }
            }
            if (mode == 1)
                img = A.getFileDrawable(new File(cacFn), mode, 0);
            else
                img = T.getFileDrawable(A.getContext(), cacFn);
        }
        return img;
    }

    @Override
    public ArrayList<String> getImageFileList() {
        // Keeps the listing entries whose extension A.isImageFileExt accepts; the result is built
        // once.
        if (imageFiles == null) {
            imageFiles = new ArrayList<String>();

            for (String fn : getFileList()) {
                if (A.isImageFileExt(T.getFileExt(fn))) {
                    imageFiles.add(fn);
                }
            }
        }
        return imageFiles;
    }

    @Override
    public String dealSplitHtml(int chapterId, int no, int split_len, String t) {
        // CHM chapters are returned unchanged
        return t;
    }

    @Override
    public FootNote getFootNote(String tag) {
        return null;
    }

    @Override
    public String getSingleFileText(String fn) {
        try {
            String fn1 = getEntryName(fn);
            if (fn1 != null) {
                doc.saveToCache(fn1, A.tmp_out_file);
                String s = T.getFileText(A.tmp_out_file, getEncoding());
                return s;
            }
        } catch (Exception e) {
            A.error(e);
        }

        return null;
    }

    @Override
    public String getCacheFilename(Uri uri) {
        String fn = uri.toString();
        int p = fn.toLowerCase().indexOf(".chm/");
        fn = fn.substring(p + 5).trim();
        String cacheFn = null;
        if (fn.equals(A.tmp_out_file)) {
            cacheFn = A.tmp_out_file;
        } else {
            fn = Uri.decode(fn);
            String cacFn = getEntryName(fn);
            if (cacFn != null) {
                cacheFn = doc.getCacheFilePath(cacFn);
                doc.saveToCache(cacFn, cacheFn);
            }
        }
        return cacheFn;
    }

    @Override
    public boolean isDrmProtected() {
        return false;
    }

    @Override
    public String getFontFile(String fontFaceName) {
        return null;
    }

    @Override
    public boolean showChaptersAtBegin() {
        return showChaptersAtBegin;
    }
}
