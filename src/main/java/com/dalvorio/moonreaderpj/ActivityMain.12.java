package com.dalvorio.moonreaderpj;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.MyViewPager;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ActivityMain extends MyActionBarActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
    ActionBar actionbar;
    Menu menu;
    MenuItem mmB1;
    View annotBaseLay;
    View statisticsHistoryBaseLay;
    boolean statistics_inited;
    MyViewPager statisticsPager;
    public View main_statistics;
    ListView statisticsLv;
    TextView dateTv1;
    TextView dateTv2;
    ListView annotsLv;
    TextView annotBookmark, annotNote, annotHighlight, annotAll;
    ListView annotBookLv;
    View annotShare;
    ArrayList<String> annotBooks;
    ArrayList<BookMarkAct.AnnotItem> annots;

    View.OnClickListener annotFilterClick;
    int annotFilter = 0;
    String annotKey = null;
    private int totalAnnotCount;
    boolean annotUpdated = false;
    private String annotLastBookFile;
    private String annotLastBookName;

    protected void updateStatisticsInfo(boolean forceRefresh) {
        // A full rebuild happens on the first call or when forced. Otherwise the existing pager is
        // only notified, and annotations are refreshed if the reader changed them.
        if (forceRefresh || statisticsPager == null) {
            getSharedPreferences("options1002", 0).edit().putInt("lastDash", 0)
                    .putInt("lastStatisticsPage", 1).commit();
            statistics_inited = true;
            statisticsPager = (MyViewPager) main_statistics.findViewById(R.id.pagedView);
            // The cached page layouts are cleared so the page listener does not fill lists inside
            // views belonging to the old pager. The pager adapter sets them again through
            // updateStatisticsInfo(int, View).
            statisticsHistoryBaseLay = null;
            annotBaseLay = null;
            // Only pages 0 to 2 exist, so a stored page beyond that falls back to the first.
            if (A.lastStatisticsPage > 2) A.lastStatisticsPage = 0;
            statisticsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int arg0) {
                    A.lastStatisticsPage = arg0;
                    setStatisticsPageIndicator(arg0);

                    if (mmB1 == null && menu != null) initActionItems();
                    if (mmB1 != null) setActionItemsVisible();

                    // fill pages whose lists have no adapter yet
                    if (arg0 == 0 && getAdapter(annotBookLv) == null && getAdapter(annotsLv) == null
                            && annotBaseLay != null) {
                        updateStatisticsInfo(0, annotBaseLay);
                    }
                    if (arg0 == 2 && getAdapter(statisticsLv) == null && statisticsHistoryBaseLay != null) {
                        updateStatisticsInfo(2, statisticsHistoryBaseLay);
                    }
                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                public void onPageScrollStateChanged(int arg0) {
                }
            });
            // The old book-list adapter is dropped, so page 0 sees a null adapter and runs
            // initStatisticsAnnotLv again on the new layout.
            if (annotBookLv != null) annotBookLv.setAdapter(null);
            statisticsPager.setAdapter(new StaisticsPagerAdapter());
            statisticsPager.setCurrentItem(A.lastStatisticsPage);
            setStatisticsPageIndicator(A.lastStatisticsPage);
        } else {
            statisticsPager.getAdapter().notifyDataSetChanged();
            updateAnnotIfLastFileUpdated();
        }
    }

    public void updateStatisticsInfo(int position, final View lay) {
        try {
            A.log("#updateStatisticsInfo:" + position);
            updateStatisticsLayNightColor((ViewGroup) lay);

            // The annotation page and the history page are only built on API 11 and above. On
            // older versions those pages stay empty.
            if (position == 0 && Build.VERSION.SDK_INT >= 11) {
                annotBaseLay = lay;
                if (getAdapter(annotBookLv) == null) {
                    initStatisticsAnnotLv();
                } else
                    myNotifyDataSetChanged(annotBookLv);
            }

            if (position == 2 && Build.VERSION.SDK_INT >= 11) {
                statisticsHistoryBaseLay = lay;
                if (getAdapter(statisticsLv) == null) {
                    statisticsLv = (ListView) lay.findViewById(R.id.listView1);

                    dateTv1 = (TextView) lay.findViewById(R.id.date1);
                    dateTv2 = (TextView) lay.findViewById(R.id.date2);
                    dateTv1.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_start_day), A.getLocale()));
                    dateTv2.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_end_day), A.getLocale()));

                    View.OnClickListener dateClick = new View.OnClickListener() {
                        public void onClick(final View v) {
                            Calendar c = Calendar.getInstance();
                            // The picker opens on the date currently stored for whichever of the
                            // two fields was tapped.
                            c.setTime(new Date(v == dateTv1 ? A.statistics_start_day : A.statistics_end_day));

                            int style = 0;
                            if (Build.VERSION.SDK_INT >= 23)
                                style = android.R.style.Theme_Material_Light_Dialog;

                            DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityMain.this, style,
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                            Calendar c = Calendar.getInstance();
                                            // Calendar.set keeps the current time of day, so the
                                            // stored millisecond value carries the clock time at
                                            // the moment the date was picked, not midnight.
                                            c.set(year, monthOfYear, dayOfMonth);
                                            if (v == dateTv1) {
                                                A.statistics_start_day = c.getTimeInMillis();
                                                dateTv1.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_start_day), A.getLocale()));
                                            } else {
                                                A.statistics_end_day = c.getTimeInMillis();
                                                dateTv2.setText(com.dalvorio.books.T.dateToStr(Long.valueOf(A.statistics_end_day), A.getLocale()));
                                            }
                                            initStatisticsLv();
                                        }
                                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                            datePickerDialog.show();
                        }
                    };
                    dateTv1.setOnClickListener(dateClick);
                    dateTv2.setOnClickListener(dateClick);

                    initStatisticsLv();
                } else
                    myNotifyDataSetChanged(statisticsLv);
            }
            if (position == 1) {
                LinearLayout l1, l2, l3, l4;
                LinearLayout listLay = (LinearLayout) lay.findViewById(R.id.listLay);
                // The four cards are inflated only the first time this page is shown. Later calls
                // reuse the children at indexes 0 to 3, so listLay must never hold other children.
                if (listLay.getChildCount() == 0) {
                    l1 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    l2 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    l3 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    l4 = (LinearLayout) View.inflate(this, R.layout.statistics_item, null);
                    listLay.addView(l1, new LinearLayout.LayoutParams(-1, -2));
                    listLay.addView(l2, new LinearLayout.LayoutParams(-1, -2));
                    listLay.addView(l3, new LinearLayout.LayoutParams(-1, -2));
                    listLay.addView(l4, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    l1 = (LinearLayout) listLay.getChildAt(0);
                    l2 = (LinearLayout) listLay.getChildAt(1);
                    l3 = (LinearLayout) listLay.getChildAt(2);
                    l4 = (LinearLayout) listLay.getChildAt(3);
                }

                // set day/night mode colors
                updateStatisticsCardNightColors(listLay);

                ((TextView) l1.findViewById(R.id.t1)).setText(R.string.books_on_shelf);
                ((TextView) l1.findViewById(R.id.t2)).setText(R.string.read_books);
                ((TextView) l2.findViewById(R.id.t1)).setText(R.string.read_hour);
                ((TextView) l2.findViewById(R.id.t2)).setText(R.string.turn_pages);
                ((TextView) l3.findViewById(R.id.t1)).setText(R.string.read_hour_day);
                ((TextView) l3.findViewById(R.id.t2)).setText(R.string.read_time_page);
                ((TextView) l4.findViewById(R.id.t1)).setText(R.string.turn_pages_hour);
                ((TextView) l4.findViewById(R.id.t2)).setText(R.string.read_words_minute);

                ((TextView) l1.findViewById(R.id.c1)).setText(BookDb.getBookCount() + "");
                SharedPreferences positions = getSharedPreferences("positions10", 0);
                ((TextView) l1.findViewById(R.id.c2)).setText(positions.getAll().size() + "");

                // Milliseconds are converted to fractional hours in float, e.g. 5,400,000 ms gives
                // 1.5.
                float hoursSum = (A.statistics_time / 60f / 60f / 1000f);
                ((TextView) l2.findViewById(R.id.c1)).setText(new DecimalFormat("0.0").format(hoursSum) + "");
                ((TextView) l2.findViewById(R.id.c2)).setText(A.statistics_pages + "");

                // The divisions here run in long arithmetic before the result is widened to float,
                // so this is whole hours, truncated. This value is overwritten on line 199 before
                // it is ever read.
                float hours = (A.statistics_time / 60 / 60 / 1000);
                if (hours < 1) hours = 1;
                // This is the average per day, e.g. 7.5 hours over 3 days gives 2.5. It is divided
                // by A.statistics_days without a guard for zero.
                hours = hoursSum / A.statistics_days;
                ((TextView) l3.findViewById(R.id.c1)).setText(new DecimalFormat("0.0").format(hours) + "");
                ((TextView) l3.findViewById(R.id.c2)).setText((A.statistics_pages == 0 ? 0 : (A.statistics_time / 1000 / A.statistics_pages)) + "");

                // Whole hours, floored at 1, so pages per hour never divides by zero. For 30
                // minutes and 40 pages the result is 40, not 80.
                hours = (A.statistics_time / 60 / 60 / 1000);
                if (hours < 1) hours = 1;
                ((TextView) l4.findViewById(R.id.c1)).setText(new DecimalFormat("0").format(A.statistics_pages / hours) + "");
                // Whole minutes, floored at 1. For 90 seconds and 600 words this shows 600 words
                // per minute.
                float minutes = (A.statistics_time / 60 / 1000);
                if (minutes < 1) minutes = 1;
                ((TextView) l4.findViewById(R.id.c2)).setText(new DecimalFormat("0").format(A.statistics_words / minutes) + "");
            }
        } catch (Exception e) {
            A.error(e);
        }
    }

    private void initStatisticsAnnotLv() {
        annotLastBookName = getString(R.string.bookmark);
        annotBookLv = (ListView) annotBaseLay.findViewById(R.id.listView1);
        annotBookLv.setItemsCanFocus(true);
        annotsLv = (ListView) annotBaseLay.findViewById(R.id.listView2);
        annotsLv.setItemsCanFocus(true);

        annotBookmark = (TextView) annotBaseLay.findViewById(R.id.bookmarkTv);
        annotNote = (TextView) annotBaseLay.findViewById(R.id.noteTv);
        annotHighlight = (TextView) annotBaseLay.findViewById(R.id.highlightTv);
        annotAll = (TextView) annotBaseLay.findViewById(R.id.countTv);
        annotShare = annotBaseLay.findViewById(R.id.exportLay);

        annotShare.setVisibility(View.GONE);
        annotAll.setVisibility(View.GONE);
        annotsLv.setVisibility(View.GONE);
        annotBooks = getAnnotBooksList(annotFilter, annotKey);
        showTotalAnnotsCount(annotKey);

        annotBookLv.setDividerHeight(0);
        annotBookLv.setFastScrollEnabled(true);
        annotBookLv.setAdapter(new StatisticsAllAnnotsAdapter());

        annotFilterClick = new View.OnClickListener() {
            public void onClick(View v) {
                // The tag holds the filter type: 0 for all, 1 for bookmarks, 2 for notes, 3 for
                // highlights. The tags are set below, before any click can happen.
                int type = (Integer) v.getTag();
                annotFilter = type;
                annotAll.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

                annotBookmark.setBackgroundResource(type == 1 ? R.drawable.list_longpressed_holo : R.drawable.my_list_selector);
                annotNote.setBackgroundResource(type == 2 ? R.drawable.list_longpressed_holo : R.drawable.my_list_selector);
                annotHighlight.setBackgroundResource(type == 3 ? R.drawable.list_longpressed_holo : R.drawable.my_list_selector);

                // choosing "all" clears the search key
                if (type == 0 && !com.dalvorio.books.T.isNull(annotKey)) annotKey = null;

                // While the one-book list is showing, annotUpdated marks that the list was
                // refiltered.
                if (annotsLv.getVisibility() == View.VISIBLE) annotUpdated = true;
                refreshAnnotList();
            }
        };
        annotBookmark.setOnClickListener(annotFilterClick);
        annotNote.setOnClickListener(annotFilterClick);
        annotHighlight.setOnClickListener(annotFilterClick);
        annotAll.setOnClickListener(annotFilterClick);

        annotBookmark.setTag(1);
        annotNote.setTag(2);
        annotHighlight.setTag(3);
        annotAll.setTag(0);

        annotShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MultiSelectAdapter adapter = (MultiSelectAdapter) getAdapter(annotsLv);
                // Only the checked items are shared when some are selected; otherwise the whole
                // current list is shared. The indexes in checked are assumed to line up with
                // annots.
                if (adapter.getSelectedCount() > 0) {
                    ArrayList<BookMarkAct.AnnotItem> annots2 = new ArrayList<BookMarkAct.AnnotItem>();
                    for (int i = 0; i < adapter.checked.length; i++) {
                        if (adapter.checked[i]) annots2.add(annots.get(i));
                    }
                    BookMarkAct.doShare(ActivityMain.this, annotLastBookFile, annots2, true);
                } else
                    BookMarkAct.doShare(ActivityMain.this, annotLastBookFile, annots, true);
            }
        });
    }

    private void updateAnnotIfLastFileUpdated() {
        // If A.lastFileAnnotUpdated changed, update annot info
        if (A.lastFileAnnotUpdated) {
            // The flag is reset before notifying, so each change triggers a single refresh.
            A.lastFileAnnotUpdated = false;

            // The list's own getAdapter() is called here, not the null-checked helper, so this
            // assumes initStatisticsAnnotLv has already set an adapter.
            if (annotBookLv != null)
                ((BaseAdapter) annotBookLv.getAdapter()).notifyDataSetChanged();
            if (getAdapter(annotsLv) != null)
                ((BaseAdapter) annotsLv.getAdapter()).notifyDataSetChanged();
        }
    }

    private ArrayList<String> getAnnotBooksList(int filter, String key) {
        SQLiteDatabase db = BookDb.getDb();
        if (com.dalvorio.books.T.isNull(key)) key = null;
        // The key is wrapped as "%key%" so LIKE matches it anywhere in the text. The filter 2 and
        // filter 0 branches build their own arrays because they bind the key two and three times.
        String[] arg = key == null ? null : new String[]{"%" + key + "%"};
        Cursor c;
        if (filter == 1) {
            // With distinct=true and grouping by filename, each book appears once however many
            // notes it has.
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? "bookmark!=''" : "bookmark like ?", arg, "filename", null, "time", null);
        } else if (filter == 2) {
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? "note!=''" : "note!='' and (note like ? or original like ?)",
                    key == null ? null : new String[]{"%" + key + "%", "%" + key + "%"}, "filename", null, "time", null);
        } else if (filter == 3) {
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? "note='' and bookmark==''" : "note='' and original like ?",
                    arg, "filename", null, "time", null);
        } else {
            c = db.query(true, "notes", new String[]{"filename"},
                    key == null ? null : "bookmark like ? or note like ? or original like ?",
                    key == null ? null : new String[]{"%" + key + "%", "%" + key + "%", "%" + key + "%"},
                    "filename", null, "time", null);
        }
        ArrayList<String> result = new ArrayList<String>();
        while (c.moveToNext()) result.add(0, c.getString(0));
        c.close();
        return result;
    }

    private void showTotalAnnotsCount(String key) {
        SQLiteDatabase db = BookDb.getDb();
        if (com.dalvorio.books.T.isNull(key)) key = null;
        totalAnnotCount = 0;
        String[] arg = key == null ? null : new String[]{"%" + key + "%"};
        // Three separate counts (bookmarks, notes, highlights) are summed into totalAnnotCount.
        // The WHERE clauses mirror the filters in getAnnotBooksList, so a tab's count and its book
        // list cover the same rows.
        Cursor c = db.query("notes", new String[]{"_id"},
                key == null ? "bookmark!=''" : "bookmark like ?", arg, null, null, null);
        totalAnnotCount += c.getCount();
        annotBookmark.setText(getString(R.string.bookmark) + " (" + c.getCount() + ")");
        c.close();

        c = db.query("notes", new String[]{"_id"},
                key == null ? "note!=''" : "note!='' and ((note like ?) or (original like ?))",
                key == null ? null : new String[]{"%" + key + "%", "%" + key + "%"}, null, null, null);
        totalAnnotCount += c.getCount();
        annotNote.setText(getString(R.string.annotation) + " (" + c.getCount() + ")");
        c.close();

        c = db.query("notes", new String[]{"_id"},
                key == null ? "note='' and bookmark==''" : "note='' and original like ?",
                arg, null, null, null);
        totalAnnotCount += c.getCount();
        annotHighlight.setText(getString(R.string.highlight) + " (" + c.getCount() + ")");
        c.close();
        A.log("total annot count:" + totalAnnotCount);
    }

    private void do_annot_search(String key) {
        // Searching is ignored until the annotation page has been built.
        if (annotBookLv == null) {
            return;
        }

        annotKey = key;
        refreshAnnotList();
        annotAll.setVisibility(View.VISIBLE);
    }

    /**
     * Only the list that is currently visible is refreshed: the per-book list when annotBookLv is
     * shown, otherwise the one-book annotation list.
     */
    public void refreshAnnotList() {
        if (getAdapter(annotBookLv) != null)
            if (annotBookLv.getVisibility() == View.VISIBLE) {
                ((BaseAdapter) annotBookLv.getAdapter()).notifyDataSetChanged();
            } else {
                ((BaseAdapter) annotsLv.getAdapter()).notifyDataSetChanged();
            }
    }

    private void showOneBookAnnots(String filename) {
        annotBookLv.setVisibility(View.GONE);
        annotsLv.setVisibility(View.VISIBLE);
        annotShare.setVisibility(View.VISIBLE);

        annotsLv.setDividerHeight(0);
        annotsLv.setFastScrollEnabled(true);
        annotsLv.setAdapter(new StatisticsOneBookAnnotsAdapter(filename));
        annotUpdated = false;
        annotLastBookFile = filename;
        annotLastBookName = getBookName(filename, BookDb.getBook(filename));
        if (A.lastTab == 4) actionbar.setTitle(annotLastBookName);
    }

    private ArrayList<BookMarkAct.AnnotItem> createAnnotList(String filename, String key) {
        ArrayList<BookMarkAct.AnnotItem> annots = new ArrayList<BookMarkAct.AnnotItem>();
        // A null filename means the book already shown in annotsLv. If nothing is shown, an empty
        // list is returned.
        if (filename == null) {
            if (getAdapter(annotsLv) == null) return annots;
            filename = ((StatisticsOneBookAnnotsAdapter) annotsLv.getAdapter()).filename;
        }
        // The key is lowercased once so the item text can be matched case-insensitively.
        if (key != null) key = key.toLowerCase();
        //get bookmarks
        A.Bookmarks bm = A.getBookmarksOfOneFile(filename);
        ArrayList<BookDb.NoteInfo> notes = new ArrayList<BookDb.NoteInfo>();
        ArrayList<BookDb.NoteInfo> highlights = new ArrayList<BookDb.NoteInfo>();
        BookDb.getNotesHighlights(filename, notes, highlights);

        if (annotFilter == 0 || annotFilter == 1) {
            if (bm != null) {
                for (int i = 0; i < bm.list.size(); i++) {
                    A.Bookmark b = bm.list.get(i);
                    if (com.dalvorio.books.T.isNull(key) || b.name.toLowerCase().indexOf(key) != -1)
                        annots.add(new BookMarkAct.AnnotItem(filename, b.chapter, b.splitIndex, b.position, b.name,
                                R.drawable.bmtag, b, null, b.time, i + 1));
                }
            }
        }
        // The tab labels are overwritten with counts for this one book only, replacing the totals
        // from showTotalAnnotsCount.
        annotBookmark.setText(getString(R.string.bookmark) + " (" + annots.size() + ")");

        int count = 0;
        if (annotFilter == 0 || annotFilter == 2) {
            for (int i = 0; i < notes.size(); i++) {
                BookDb.NoteInfo n = notes.get(i);
                // Note items show the trimmed original text, but searching also matches the note
                // body.
                String s = n.original.trim();
                if (com.dalvorio.books.T.isNull(key) || (n.note + " " + s).toLowerCase().indexOf(key) != -1)
                    annots.add(new BookMarkAct.AnnotItem(filename, n.lastChapter, n.lastSplitIndex, n.lastPosition, s,
                            R.drawable.bmnote, null, n, n.time, ++count));
            }
        }
        annotNote.setText(getString(R.string.annotation) + " (" + count + ")");

        count = 0;
        if (annotFilter == 0 || annotFilter == 3) {
            for (int i = 0; i < highlights.size(); i++) {
                BookDb.NoteInfo n = highlights.get(i);
                // A highlight that is also in the notes list is skipped, so it is not listed
                // twice.
                if (notes.indexOf(n) == -1 && (com.dalvorio.books.T.isNull(key) || n.original.toLowerCase().indexOf(key) != -1))
                    annots.add(new BookMarkAct.AnnotItem(filename, n.lastChapter, n.lastSplitIndex, n.lastPosition,
                            n.original.replace("\n", " "),
                            R.drawable.bmhighlight, null, n, n.time, ++count));
            }
        }
        annotHighlight.setText(getString(R.string.highlight) + " (" + count + ")");
        return annots;
    }

    /**
     * checked holds one flag per row of the adapter. The subclasses keep it in step through the
     * abstract selection methods.
     */
    public abstract class MultiSelectAdapter extends BaseAdapter {
        public boolean[] checked;

        public abstract void setChecked(int position);

        public abstract void inverseChecked(int position);

        public abstract void clearChecked();

        public abstract void selectAll();

        public abstract int getSelectedCount();
    }
}
