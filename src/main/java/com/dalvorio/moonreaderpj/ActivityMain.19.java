package com.dalvorio.moonreaderpj;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.DragListView;
import com.dalvorio.components.ProgressLineView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {
    private int current_sort_by=0;

    public ArrayList<BookDb.BookInfo> listShelfBooks;
    ArrayList<BookDb.BookCollection> shelfCollections;
    DragListView shelfLv;
    private View lastMenuB;
    private int shelfColumn=1;
    int dragPosition = -1, targetPosition=-1, dragStart=-1, dragAnimate1=-1, dragAnimate2;
    View dragView;

    View.OnClickListener onOverflowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doOverflowClick(v);
        }
    };

    public abstract class MultiSelectAdapter extends BaseAdapter {
        public boolean[] checked;

        public abstract void clearChecked();
        public abstract void inverseChecked(int pos);
        public abstract int getSelectedCount();
        public abstract void setChecked(int pos);
        public abstract void selectAll();
    }

    public abstract class ShelfBookAdapter extends MultiSelectAdapter {
        public ShelfBookAdapter() {
            super();
        }

        public abstract ArrayList<BookDb.BookInfo> getSelectedBooks();
        public abstract int getFirstSelected();
    }

    public class ShelfBookCollectionAdapter extends BaseAdapter {

        /**
         * Collections whose value is wrapped in angle brackets are Calibre groups; they sort
         * before all others, and each group sorts case-insensitively by value.
         */
        public ShelfBookCollectionAdapter() {
            if (shelfCollections!=null)
                Collections.sort(shelfCollections, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        String f1 = ((BookDb.BookCollection) lhs).fieldValue;
                        String f2 = ((BookDb.BookCollection) rhs).fieldValue;
                        boolean f1_calibre = f1.startsWith("<")&&f1.endsWith(">");
                        boolean f2_calibre = f2.startsWith("<")&&f2.endsWith(">");
                        int res = 0;
                        if ((f1_calibre&&f2_calibre)||(!f1_calibre&&!f2_calibre))
                            res = f1.compareToIgnoreCase(f2);
                        else if (f1_calibre) res = -1;
                        else res = 1;
                        return res;
                    }
                });
        }

        @Override
        public int getCount() {
            return shelfCollections==null?0:shelfCollections.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout lay = null;
            if (convertView == null) {
                lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(
                        R.layout.collection_list_item, null);
            } else {
                lay = (LinearLayout) convertView;
            }

            if (shelfCollections!=null) {
                String fv = shelfCollections.get(position).fieldValue;
                ImageView iv = (ImageView) lay.findViewById(R.id.sitebookImage);
                if (fv.startsWith("<")&&fv.endsWith(">")) {
                    // Strips the angle brackets of a Calibre group for display and marks it with
                    // the Calibre icon.
                    fv = fv.substring(1, fv.length()-1);
                    iv.setImageResource(R.drawable.calibre);
                } else {
                    iv.setImageResource(R.drawable.img_list_library_blue);
                }

                TextView tv = (TextView) lay.findViewById(R.id.siteName);
                tv.setTextColor(getBookTitleColor());
                tv.setTextSize(A.shelfFontSize);
                tv.setText(fv);
            }

            return lay;
        }
    }

    public class ShelfBookListAdapter extends ShelfBookAdapter {
        boolean isGrid = A.shelfStyle==1;
        int gridWidth;
        SharedPreferences progressSp;

        @Override
        public int getCount() {
            int c = listShelfBooks.size();
            // Rows, not books: with several columns a partly filled last row still counts.
            // Example: 7 books in 3 columns gives 7/3 + 1 = 3 rows; in one column the count stays
            // 7.
            c = c / shelfColumn + (shelfColumn>1&&c%shelfColumn>0?1:0);
            // The wood-shelf style pads the count with empty rows so the shelf background fills
            // the screen even when few books exist. Example: screen height 1000 px, row height 200
            // px gives 1000/200 + 1 = 6 rows at least.
            if (A.woody) {
                int h = isGrid?(A.d(20)+(gridWidth*90/70)):(A.d(20)+listStyleBookHeight(A.shelfCoverSize));
                int h1 = A.getScreenHeight()-A.d(45);
                int c1 = (h1/h)+1;
                if (c<c1) c = c1;
            }
            return c;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout lay = null;
            // One slot per column; a single-column row keeps the inflated item itself in slot 0.
            View[] items = new View[shelfColumn];
            if (convertView == null) {
                int res = isGrid?R.layout.shelf_grid_item:R.layout.shelf_list_item;

                if (shelfColumn>1) {
                    lay = new LinearLayout(ActivityMain.this);
                    if (isGrid) {
                        lay.setPadding(A.d(4), 0, A.d(4), 0);
                    }
                    for (int i=0; i<items.length; i++) {
                        items[i] = LayoutInflater.from(ActivityMain.this).inflate(res, null);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 5;
                        lay.addView(items[i], lp);
                    }
                }
                else {
                    lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(
                            res, null);
                    items[0] = lay;
                }
            } else {
                lay = (LinearLayout) convertView;
                // A recycled multi-column row is a plain container whose children are the item
                // views, so slot 0 is overwritten below; in one column the row is the item.
                items[0] = lay;
                if (shelfColumn>1) {
                    for (int i=0; i<lay.getChildCount(); i++)
                        if (i<items.length) {
                            items[i] = lay.getChildAt(i);
                        }
                }
            }

            // Flattens each card: no margins, padding, elevation or corner radius, so night-theme
            // grids and the wood shelf show no card frame.
            if ((A.mainNightTheme&&isGrid)||A.woody) {
                for (int i=0; i<items.length; i++) {
                    CardView cv = (CardView) items[i].findViewById(R.id.cardView);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cv.getLayoutParams();
                    lp.rightMargin = lp.leftMargin = lp.topMargin = lp.bottomMargin = A.d(0);
                    cv.setPadding(0, 0, 0, 0);

                    if (Build.VERSION.SDK_INT >= 21)
                        cv.setElevation(0);
                    else if (A.woody) {
                        cv.setMaxCardElevation(0);
                        int neg = -A.d(2);
                        lp.topMargin = lp.rightMargin = lp.leftMargin = neg;
                        lp.bottomMargin = -A.d(3);
                    }
                    cv.setCardElevation(0);
                    cv.setRadius(0);
                    if (isGrid) {
                        items[i].findViewById(R.id.nameLay).setPadding(A.d(4), 0, A.d(1), 0);
                        items[i].findViewById(R.id.progressLay).setPadding(A.d(6), 0, A.d(0), 0);
                        items[i].findViewById(R.id.overflow1).setPadding(A.d(22), A.d(20), A.d(8), A.d(0));
                        if (A.woody) {
                            items[i].findViewById(R.id.nameLay).setVisibility(View.GONE);
                            items[i].findViewById(R.id.overflow1).setPadding(A.d(16), A.d(20), A.d(14), A.d(3));
                        }

                    }
                }
            }

            for (int i=0; i<items.length; i++) {
                // Item index is row * columns + column. Example: row 2 in 3 columns fills books 6,
                // 7 and 8; indexes past the list end become invisible placeholders.
                fillItemData(position*shelfColumn+i, items[i]);
            }

            if (A.woody) {
                lay.setBackgroundResource(R.drawable.woody2);
                lay.setPadding(A.d(10), A.d(A.isTablet?21:(Build.VERSION.SDK_INT>=21?15:16)), A.d(10), A.d(12));
            }
            return lay;
        }

        /**
         * Binds one book slot. Cover sizes are set only while the cover has no measured size yet,
         * so recycled views keep their first layout.
         */
        private void fillItemData(final int position, View lay) {
            if (lay==null) return;
            ImageView cover = null;
            lay.setFocusable(true);
            cover = (ImageView) lay
                    .findViewById(R.id.myBookImage);

            //list style
            if (!isGrid) {
                int w0 = cover.getWidth();
                int h = listStyleBookHeight(A.shelfCoverSize);
                int w1 = A.woody?(Build.VERSION.SDK_INT >= 21?74:73):70;

                // A zero width means the view was never laid out; the cover gets a fixed aspect
                // from the item height. Example: height 100 px and ratio 70 gives a 70 x 100
                // cover.
                if (w0==0) {
                    lay.measure(0, 0);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(h*w1/100, h);
                    lp1.gravity = Gravity.CENTER;
                    cover.setLayoutParams(lp1);

                    if (shelfColumn>1) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 5;
                        lay.setLayoutParams(lp);
                    } else {
                        lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    // Message 903 carries the item view to the handler once its new layout params
                    // are set.
                    handler.sendMessage(handler.obtainMessage(903, lay));
                }

                // The selection highlight is hidden while a drag is in progress; the length test
                // keeps an index beyond the checked array from throwing.
                if (dragView==null&&position<checked.length&&checked[position])
                    lay.setBackgroundResource(R.drawable.list_selector_background_transition_holo_dark);
                else
                    lay.setBackgroundResource(R.drawable.my_list_selector);
            } else {
                int w0 = cover.getHeight();
                if (w0==0) {
                    w0 = gridWidth;
                    // Grid cover height follows the column width by a fixed ratio. Example: grid
                    // width 140 px with ratio 90 gives 90*140/70 = 180 px.
                    int h = (A.woody?(Build.VERSION.SDK_INT >= 21?94:100):90)*w0/70;
                    cover.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
                    if (shelfColumn>1) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.weight = 5;
                        lay.setLayoutParams(lp);
                    } else {
                        lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                    handler.sendMessage(handler.obtainMessage(903, lay));
                }
                if (dragView==null&&position<checked.length&&checked[position])
                    lay.findViewById(R.id.overLay).setBackgroundColor(0x552196F3);
                else
                    lay.findViewById(R.id.overLay).setBackgroundResource(R.drawable.my_list_selector);
            }

            // Slots beyond the last book stay in the layout as INVISIBLE rather than GONE, so the
            // other columns of that row keep their width.
            lay.setVisibility(position<listShelfBooks.size() ? View.VISIBLE : View.INVISIBLE);
            if (position < listShelfBooks.size()) {
                // After recycling, the view now showing the dragged book replaces the stored drag
                // view so drag handling follows the right view.
                if (dragView!=null&&position==dragStart&&lay!=dragView) {
                    dragView = lay;
                }

                TextView bookName = (TextView) lay
                        .findViewById(R.id.myBookName);
                TextView bookName2 = null;
                if (isGrid&&A.woody)
                    bookName2 = (TextView) lay
                            .findViewById(R.id.myBookName2);
                TextView progressTv = (TextView) lay.findViewById(R.id.progresTv);
                bookName.getPaint().setFakeBoldText(A.shelfBoldFont);

                final ProgressLineView progressLine = (ProgressLineView) lay.findViewById(R.id.progressLine);

                if (Build.VERSION.SDK_INT < 11)
                    bookName.setEllipsize(null);

                final BookDb.BookInfo bi = listShelfBooks.get(position);
                drawBookView(cover, bi.filename, bi, true, listShelfBooks.size() < 6, bookName2);

                // Text size offset subtracted below: large tablets 0, small tablets -1 (text gets
                // 1 sp larger), other devices 2 in landscape and 0 in portrait.
                int isTables = A.isLargeTablet ? 0 : (A.isSmalltablet ? -1 : (A.isLandscape() ? 2 : 0));
                if (progressSp==null)
                    progressSp=getSharedPreferences("positions10", 0);
                int progress = getReadProgress(bi.filename, progressSp);
                if (A.mainNightTheme&&!A.woody) {
                    CardView cv = (CardView) lay.findViewById(R.id.cardView);
                    cv.setCardBackgroundColor(isGrid?getBaseFrameColor():getBookCardColor());
                    bookName.setTextColor(getBookTitleColor());
                    progressTv.setTextColor(A.getAlphaColor(getBookTitleColor(), -80));
                }

                if (A.woody) {
                    CardView cv = (CardView) lay.findViewById(R.id.cardView);
                    cv.setCardBackgroundColor(0);
                }

                TextView bookName3 = bookName;
                if (!isGrid) {
                    bookName3 = (TextView) lay
                            .findViewById(R.id.myBookAuthor);
                    TextView description = (TextView) lay.findViewById(R.id.description);
                    if (A.isTablet) description.setMaxLines(4);
                    // Secondary text is 4 sp smaller than the title, but never under 12 unless the
                    // title size is above 15.
                    int f = A.shelfFontSize > 15 ? (A.shelfFontSize - 4) : 12;
                    bookName3.setTextSize(f-isTables);
                    description.setTextSize(f-isTables);
                    bookName.setTextSize(A.shelfFontSize-isTables);

                    if (A.woody) {
                        bookName3.setTextColor(Color.DKGRAY);
                        description.setTextColor(Color.DKGRAY);
                        progressTv.setTextColor(Color.DKGRAY);
                        ((ImageView)lay.findViewById(R.id.overflow1)).setImageResource(R.drawable.item_overflow2);
                    }

                    // Author is underlined when the shelf is sorted by author; an empty author
                    // stays empty so no blank line is added.
                    String sub = A.shelf_sort_by==1?
                            (bi.author.length()==0?"":"<u>"+bi.author.trim()+"</u>")
                            :bi.author.trim();
                    String s1 = BookDb.createSerialText(bi);
                    if (s1!=null) sub = s1+(sub.length()==0?"":"<br>"+sub);
                    // Favorite mark goes first, then series text, then author, each on its own
                    // HTML line.
                    if (!bi.favorite.equals("")) sub = "\u2605"+BookDb.getFavName(bi.favorite)+(sub.length()==0?"":"<br>"+sub);
                    bookName3.setText(Html.fromHtml(sub));
                    s1 = trimDescription(bi.description);
                    // Read date is shown only for read-state filters above 1.
                    String s2 = A.readStateFilter>1?getReadDate(bi.filename, null):null;
                    if (s2!=null) s1 = s2+(s1.length()==0?"":"<br>#"+s1);
                    description.setText(Html.fromHtml(s1));
                } else {
                    //grid
                    bookName.setTextSize(A.shelfFontSize-4);
                    // Books in the range moved by a drag fade in one after another from the side
                    // the book left. The gap per item shrinks for long ranges: 8 positions gives
                    // 400/8 = 50 ms, up to 3 positions use 120 ms.
                    if (position>=dragAnimate1&&position<=dragAnimate2) {
                        final Animation a = new AlphaAnimation(0.0f, 1.0f);
                        a.setDuration(250);
                        int t = dragAnimate2-dragAnimate1>3?(400/(dragAnimate2-dragAnimate1)): 120;
                        a.setStartOffset(targetPosition<dragAnimate1?(position-dragAnimate1)*t:(dragAnimate2-position)*t);
                        cover.startAnimation(a);
                    }
                    if (bookName2!=null&&bookName2.getVisibility()==View.VISIBLE)
                        bookName2.setText(bi.book);
                }
                bookName.setText(getBookName2(bi.filename, bi));
                // A negative progress means no saved position and shows as 0%.
                progressTv.setText(progress<0?"0%":progress + "%");
                progressLine.progress = progress<0?0:progress;
                progressLine.postInvalidate();

                View menuB = lay.findViewById(R.id.overflow1);
                menuB.setTag(bi);
                menuB.setOnClickListener(onOverflowClick);

                lay.setTag(position);
                lay.setOnClickListener(onBookClick);
                lay.setOnLongClickListener(onBookLongClick);
                // The slot of the book being dragged stays hidden while the floating drag cover is
                // shown in its place.
                if (position==dragPosition&&shelfLv.cover!=null)
                    lay.setVisibility(View.INVISIBLE);
                // In grid style the overflow button of the last book is kept in lastMenuB.
                if (isGrid&&position==listShelfBooks.size()-1) lastMenuB = menuB;
            }
        }

    }

    /**
     * Order for file-browser entries held as maps with name, image, size and date keys. Fixed
     * groups always come before the selected sort order: folders, then undated entries, then known
     * types, then non-empty sizes.
     */
    class LocalFilesComparable implements Comparator<Map<String, Object>> {
        @Override
        public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
            int result;
            try {
                String n1 = (String) lhs.get("name");
                String n2 = (String) rhs.get("name");
                // With source 4 the "Shared with me" entry is moved to the end when it is the
                // right operand; only that side is checked.
                if (A.files_from == 4 && n2.equals("Shared with me"))
                    return 1; //always show last
                int i1 = (Integer) lhs.get("image");
                int i2 = (Integer) rhs.get("image");

                // The "#*#1" entry always sorts first; "#*#2" comes after folders and before
                // everything else.
                if (n1.equals("#*#1")) return -1;
                if (n1.equals("#*#2")) return i2 == R.drawable.iconfolder ? 1: -1;
                if (n2.equals("#*#1")) return 1;
                if (n2.equals("#*#2")) return i1 == R.drawable.iconfolder ? -1: 1;

                // A missing key or a value of another type throws here; the catch logs it and
                // treats the pair as equal.
                long s1 = ((Long) lhs.get("size")).longValue();
                long s2 = ((Long) rhs.get("size")).longValue();
                long d1 = ((Long) lhs.get("date")).longValue();
                long d2 = ((Long) rhs.get("date")).longValue();

                // folders first, then entries without date, known types, and non-empty sizes
                if (i2 == R.drawable.iconfolder && i1 != R.drawable.iconfolder) return 1;
                if (i2 != R.drawable.iconfolder && i1 == R.drawable.iconfolder) return -1;
                if (d2 == 0 && d1 != 0) return 1;
                if (d2 != 0 && d1 == 0) return -1;
                if (i2 != R.drawable.aiunknow && i1 == R.drawable.aiunknow) return 1;
                if (i2 == R.drawable.aiunknow && i1 != R.drawable.aiunknow) return -1;
                if (s2 == 0 && s1 != 0) return 1;
                if (s2 != 0 && s1 == 0) return -1;

                switch (current_sort_by) {
                    case 0: //sort by name
                        result = myStringCompare(n1, n2);
                        break;
                    case 1: //sort by size
                        if (s1 == s2) { //file size same, sort by name
                            result = myStringCompare(n1, n2);
                        } else {
                            // The difference is compared with zero, not cast to int, so large
                            // longs keep their sign and cannot overflow an int.
                            result = (s1 - s2) > 0 ? 1: -1;
                        }
                        break;
                    case 2: //sort by date
                        if (d1 == d2) result = myStringCompare(n1, n2);
                        else result = (d1 - d2) > 0 ? 1: -1;
                        break;
                    case 3: //sort by name, reversely
                        result = -myStringCompare(n1, n2);
                        break;
                    case 4: //sort by size, reversely
                        // Reverse size order still breaks ties by ascending name.
                        if (s1 == s2) { //file size same, sort by name
                            result = myStringCompare(n1, n2);
                        } else {
                            result = (s2 - s1) > 0 ? 1: -1;
                        }
                        break;
                    case 5: //sort by date, reversely
                        if (d1 == d2) result = myStringCompare(n1, n2);
                        else result = (d2 - d1) > 0 ? 1: -1;
                        break;
                    // An unknown sort mode leaves entries inside a group in the order they came
                    // in, because the list sort is stable.
                    default:
                        result = 0;
                        break;
                }
            } catch (Exception e) {
                A.error(e);
                result = 0;
            }
            return result;
        }
    }
}
