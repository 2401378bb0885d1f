/*
 * Presents a book stored as a folder of small text files as a BaseEBook, and writes that folder
 * from downloaded book details. saveBook and saveChapterContent write the .cnpub file holding the
 * chapter count, metadata files such as .name and .size, one ##n## HTML file per chapter, and a
 * .chapters list whose lines read name#1@length#2@checked#3@lock#4@price. The constructor reads
 * the count and the .chapters list back into placeholder chapters. Chapter text is loaded from its
 * ##n## file only when it is first asked for. A catalog request started by saveBook rewrites
 * .chapters, and also the names and locks of the open book (A.ebook) when its online_id equals the
 * folder name.
 */
package com.dalvorio.books;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;

import com.dalvorio.moonreaderpj.R;
import com.dalvorio.sdk.http.MRManager;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.DetailBookInfo;
import com.dalvorio.sdk.javabean.DetailCatalogDetail;
import com.dalvorio.staticlayout.MyHtml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CNpub extends BaseEBook {

    /**
     * Number of chapter slots, read from the .cnpub file, which saveBook fills with the catalog
     * count or 100000 when that count is 0.
     */
    int chapter_size;
    String saved_path, bookFile;
    DetailBookInfo bookInfo;
    ArrayList<String> imageFiles;

    /**
     * A .chapters line whose lock field is 2 contains this text, so "Ch1#1@3000#2@true#3@2#4@0"
     * marks a free chapter.
     */
    private static final String FREE_TAG = "#3@2#";

    public CNpub(String filename) {
        bookFile = filename;
        // The folder holding the .cnpub file; every side file (.name, .chapters, ##n##) is looked
        // up inside it.
        saved_path = T.getFilePath(filename);

        inited = false;
        // Starts at -1 so the first getTotalSize call reads the .size file.
        totalSize = -1;
        isHtml = true; // read html, not plain text
        showChaptersAtBegin = false;

        File afile = new File(filename);
        if (afile.isFile()) {
            String id_file;
            try {
                // The .cnpub file holds only the chapter count, so its whole text is parsed as one
                // number.
                chapter_size = T.string2Int(T.getFileText(filename));

                id_file = saved_path + "/.id";
                online_id = T.isFile(id_file) ? T.getFileText(id_file) : "";
                id_file = saved_path + "/.description";
                description = T.isFile(id_file) ? T.getFileText(id_file) : "";

                getChapters();
                // A book with no chapter slots returns here and stays not inited.
                if (chapters == null || chapters.size() == 0) return;

                checkDownloadBookCover();
            } catch (Exception e) {
                A.log("**ERROR BOOK***" + filename);
                errMsg = A.errorMsg(e);
                A.error(e);
                // Returning skips the inited flag, so any failure above leaves the book unusable.
                return;
            }

            inited = true;
        }
    }

    /**
     * Builds cover images from the folder's png only when the cached first cover is absent, so
     * opening the book again does no image work.
     */
    private void checkDownloadBookCover() {
        String file = A.download_cache_path
                + "/" + T.getFilename(bookFile)
                + "_1.png";
        if (T.isFile(file)) return;

        String coverFile = saved_path + "/" + T.getFilename(saved_path) + ".png";
        if (T.isFile(coverFile)) {
            try {
                Drawable d = T.getFileDrawable(A.getContext(), coverFile);
                if (d != null) A.generateBookCovers(T.drawableToBitmap(d), bookFile, true);
            } catch (Throwable e) {
                A.error(e);
            }
        }
    }

    public boolean isInited() {
        return inited;
    }

    public String getBookName() {
        if (bookName == null) {
            String file = saved_path + "/.name";
            bookName = T.isFile(file) ? T.getFileText(file) : "";
        }
        return bookName;
    }

    public String getAuthor() {
        if (author == null) {
            String file = saved_path + "/.author";
            author = T.isFile(file) ? T.getFileText(file) : "";
        }
        return author;
    }

    public long getTotalSize() {
        // Reads the file once; a missing or zero size becomes 10000000, so later calls skip the
        // read.
        if (totalSize <=0) {
            String file = saved_path + "/.size";
            totalSize = T.isFile(file) ? T.string2Int(T.getFileText(file)) : 0;
            if (totalSize == 0) totalSize = 10000000;
        }
        return totalSize;
    }

    public String getCoverFile() {
        String file = saved_path + "/" + T.getFilename(saved_path) + ".png";
        if (!T.isFile(file)) file = null;
        return file;
    }

    /**
     * Built once: if parsing throws partway, the partly filled list stays cached and errMsg
     * records the error.
     */
    public ArrayList<Chapter> getChapters() {
        if (chapters == null) {
            chapters = new ArrayList<Chapter>();
            ArrayList<String> list;
            try {
                list = T.text2StringList(T.getFileText(saved_path + "/.chapters"));
                for (int i = 0; i < chapter_size; i++) {
                    // The UN_LOAD_TAG text tells getChapterText that the chapter file has not been
                    // read yet.
                    Chapter tmp_chapter = new Chapter("", "", "UN_LOAD_TAG", 0);
                    String s, filename = saved_path + "/##" + i + "##";
                    tmp_chapter.filename = filename;
                    // Slots beyond the .chapters lines keep an empty name, size 0 and the default
                    // lock state.
                    if (i<list.size()) {
                        s = list.get(i);
                        // For "Ch1#1@3000#2@true#3@0#4@5" this gives name "Ch1", size 3000, and
                        // locked true because the text lacks #3@2#.
                        tmp_chapter.name = s.substring(0, s.indexOf("#1@"));
                        tmp_chapter.size=T.string2Int(s.substring(s.indexOf("#1@") + 3, s.indexOf("#2@")));
                        tmp_chapter.locked = !s.contains(FREE_TAG);
                    }
                    chapters.add(tmp_chapter);
                }
            } catch (Exception e) {
                A.error(e);
                errMsg = A.errorMsg(e);
            }
        }

        return chapters;
    }

    public String getChapterText(int chapterId) {
        String text = "";
        if (chapterId>=0 && chapterId<getChapters().size()) {
            Chapter c = getChapters().get(chapterId);
            text = c.text;
            // Only an existing file's text is cached; the download prompt is not stored, so a
            // later call picks up a chapter file saved in the meantime.
            if (text.equals("UN_LOAD_TAG")) {
                if (T.isFile(c.filename)) {
                    text = T.getFileText(c.filename);
                    c.text = text;
                } else {
                    text = A.getContext().getString(R.string.download_chapter);
                }
            }
        }
        return text;
    }

    /**
     * Sums the catalog sizes of earlier chapters: with sizes 3000 and 2500, chapter 2 gives 5500;
     * an id out of range gives 0.
     */
    public int getPriorTextLength(int chapterId) {
        int length = 0;
        if (chapterId>=0 && chapterId<getChapters().size()) {
            for (int i=0; i<chapterId; i++)
                length += getChapters().get(i).size;
        }
        return length;
    }

    /**
     * Chapters are served whole, so split HTML is returned as it came.
     */
    public String dealSplitHtml(int chapterId, int splitId, int splitLength, String html) {
        return html;
    }

    public String getSingleFileText(String filename) {
        return "";
    }

    /**
     * The getter returns no drawables or bounds, matching the empty image list below.
     */
    public MyHtml.MyImageGetter getMyImageGetter() {
        if (myImageGetter == null) {
            myImageGetter = new MyHtml.MyImageGetter() {
                public Drawable getDrawable(String source, boolean first_screen) {
                    return null;
                }
                public Rect getDrawableBounds(String source, boolean first_screen) {
                    return null;
                }			};
        }
        return myImageGetter;
    }

    public Html.ImageGetter getImageGetter() {
        return null;
    }

    public Drawable getDrawableFromSource(String source, int bookPageNo) {
        return null;
    }

    public ArrayList<String> getImageFileList() {
        if (imageFiles == null) imageFiles = new ArrayList<String>();
        return imageFiles;
    }

    /**
     * Copies the folder file named by the URI's last segment to tmp.htm in the folder
     * T.getFilePath gives for it; returns an empty string when no such file exists.
     */
    public String getCacheFilename(Uri uri) {
        String file = saved_path + "/" + T.getFilename(uri.toString());
        String result = "";
        if (T.isFile(file)) {
            result = T.getFilePath(file) + "/tmp.htm";
            T.copyFile(file, result, true);
        }
        return result;
    }

    public boolean showChaptersAtBegin() {
        return showChaptersAtBegin;
    }

    public FootNote getFootNote(String noteTag) {
        return null;
    }

    public boolean isDrmProtected() {
        return false;
    }

    public String getFontFile(String fontName) {
        return null;
    }

    // *****************  generate and save data **************

    public static void saveBook(String path, final DetailBookInfo bookDetail, int chapter_id) {
        final String bookTag = T.getFilename(path);
        final String bookFile = path + "/" + bookTag + ".cnpub";
        // A count of 0 becomes 100000, which is both the catalog request size and the number of
        // chapter slots a later open creates.
        int count = T.string2Int(bookDetail.getLeastCharpterNo());
        if (count==0) count=100000;

        // getLeastCharpterNo can be changed
        boolean updateChapters = true;
        // The catalog is fetched again only when there is no .cnpub file yet or the stored count
        // differs from the new one.
        if (T.isFile(bookFile)) {
            int oldCount = T.string2Int(T.getFileText(bookFile));
            if (oldCount != count)
                updateChapters = true;
            else
                updateChapters = false;
        }

        T.saveFileText(bookFile, "" + count);
        T.saveFileText(path + "/.name", bookDetail.getBookName());
        T.saveFileText(path + "/.author", bookDetail.getAuthor());
        T.saveFileText(path + "/.description", bookDetail.getBrief());
        T.saveFileText(path + "/.size", bookDetail.getSize());
        T.saveFileText(path + "/.id", bookDetail.getBookId());

        if (chapter_id!=-1) {
            // The catalog entry is taken at chapter_id+1, while the saved file is named by
            // chapter_id.
            DetailCatalogDetail chapter = bookDetail.chapters.get(chapter_id+1);
            saveChapterContent(bookTag, chapter_id, chapter.chapterName, chapter.content);
        }

        final String coverFile = path + "/" + bookTag + ".png";
        // The cover is fetched on a separate thread only when its png is absent; the rest of
        // saveBook does not wait for it.
        if (!T.isFile(coverFile)) {
            new Thread() {
                public void run() {
                    try {
                        Drawable d = T.getUrlImage(bookDetail.getMidImage());
                        if (d!=null) {
                            T.drawableToFile(d, coverFile);
                            A.generateBookCovers(T.drawableToBitmap(d), bookFile, true);
                        }
                    } catch (Exception e) {
                        A.error(e);
                    }
                }
            }.start();
        }

        if (updateChapters) try {
            A.log("####(1)start download chapter titles");
            MRManager.getInstance(A.getContext())
                    .getDetailCategoryBooks(bookTag, 0, count,
                    new RequestCallBack<List<DetailCatalogDetail>>() {
                        @Override
                        public void onSuccess(List<DetailCatalogDetail> detailCatalogDetails) {
                            ArrayList<String> list = new ArrayList<String>();
                            for (int i=0; i<detailCatalogDetails.size(); i++) {
                                DetailCatalogDetail c = detailCatalogDetails.get(i);
                                // Writes the same field layout that getChapters and
                                // saveChapterContent parse by the #1@ to #4@ markers.
                                list.add(c.chapterName+"#1@"+c.length+"#2@"+c.checked
                                        +"#3@"+c.lock+"#4@"+c.price);
                            }
                            T.saveFileText(path + "/.chapters",
                                    T.stringList2Text(list));
                            A.log("####(2)finished download chapter titles:"+list.size());

                            // Updates the open book's chapters in memory so it sees the new names
                            // and locks without being reopened; a lock of 2 means free, as with
                            // FREE_TAG.
                            if (A.ebook!=null && A.ebook.online_id.equals(bookTag)) {
                                // Only indexes present in both lists are touched, so extra catalog
                                // entries or slots are left alone.
                                for (int i=0; i<detailCatalogDetails.size(); i++) if (i<A.ebook.getChapters().size()) {
                                    A.ebook.getChapters().get(i).name = detailCatalogDetails.get(i).chapterName;
                                    A.ebook.getChapters().get(i).locked = detailCatalogDetails.get(i).lock != 2;
                                }
                            }
                        }

                        @Override
                        public void onFailure(String s) {
                        }
                    });
        } catch (Exception e) {
            A.error(e);
        }
    }

    public static String saveChapterContent(String bookTag, int chapter_id, String chapterName, String content) {
        String filename = A.getCnSavedPath() + "/" + bookTag + "/##" + chapter_id + "##";
        // Wraps the name in a centered heading and turns each newline into a paragraph tag, so
        // "a\nb" becomes "a<p>b".
        String html = "<center><h2>"+chapterName+"</h2></center>"+content.replace("\n", "<p>");
        T.saveFileText(filename, html);

        try { // mark the chapter as free in the saved chapter list
            // The saved list is changed only when this book is not the open one or the open book
            // has this chapter locked. An id outside the open book's chapters throws, and the
            // catch logs the error.
            boolean sameBook = A.ebook!=null && bookTag.equals(A.ebook.online_id);
            if (!sameBook || A.ebook.getChapters().get(chapter_id).locked) {
                String cfile = A.getCnSavedPath() + "/" + bookTag + "/.chapters";
                ArrayList<String> list = T.text2StringList(T.getFileText(cfile));
                if (chapter_id<list.size() && !list.get(chapter_id).contains(FREE_TAG)) {
                    String s = list.get(chapter_id);
                    // Replaces the whole lock field: for "...#3@0#4@5", i2 finds the # of #4@,
                    // giving "...#3@2#4@5", which then contains FREE_TAG.
                    int i1 = s.indexOf("#3@");
                    int i2 = s.indexOf("#", i1+1);
                    s = s.substring(0, i1+3) + "2" + s.substring(i2);
                    list.set(chapter_id, s);
                    T.saveFileText(cfile, T.stringList2Text(list));
                }
                // Keeps the open book's in-memory lock in step with the rewritten .chapters line.
                if (sameBook) A.ebook.getChapters().get(chapter_id).locked = false;
            }
        } catch (Exception e) {
            A.error(e);
        }

        return filename;
    }
}
