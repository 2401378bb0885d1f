/*
 * A full-screen dialog for picking, saving and managing reading themes. In save mode a grid tap
 * fills in the name field, and the save button passes the typed name to the OnGetTheme callback.
 * In load mode a grid tap passes the chosen theme to that callback and closes the dialog. If the
 * text activity is showing a non-reflowed PDF, the grid lists the PDF reader's colour themes and
 * returns the index as text. Otherwise it lists A's theme list by pName, and a long-press can
 * rename or delete a theme or swap it into the day or night slot. The static selfPref points at
 * the open dialog from the end of onCreate until dismiss.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.MyDialog;
import com.radaee.reader.PDFReader;

/**
 * One onClick serves the exit button, save button, both checkboxes and the auto-theme option
 * button; it tells them apart by comparing the clicked view's reference.
 */
public class PrefTheme extends Dialog implements android.view.View.OnClickListener {

    /**
     * Receives a theme pName from A's list, a PDF theme index as decimal text such as "3", or the
     * filtered name typed in save mode.
     */
    public interface OnGetTheme {
        void getTheme(String name);
    }

    View root, phExit;
    GridView themeGrid;
    LinearLayout colorLayout, saveLayout;
    ImageButton saveButton, autoThemeOption;
    EditText nameEdit;
    TextView phTitle;
    CheckBox colorCheck, autoThemeCheck;
    /**
     * The dialog's own context, taken after the super constructor has run; used for inflating
     * views and building the nested dialogs.
     */
    Context res;
    /**
     * Reset to "" in initView, then set by grid select, click or long-press; the long-press menu
     * actions read it later, so it must name the pressed theme before the menu appears.
     */
    String selectedTheme;
    /**
     * Pixel sizes from A.d: width is the grid column width, height is each cell's fixed height in
     * ThemeAdapter.
     */
    int gridWidth, gridHeight;
    OnGetTheme onGetTheme;
    ThemeAdapter adapter;
    View header;
    boolean forSave;
    /**
     * Non-null only in PDF mode; every branch that picks between PDF themes and A's theme list
     * tests this field.
     */
    PDFReader pdf;
    /**
     * Set once an OutOfMemoryError is caught while building a cell; after that, later cells skip
     * typeface loading, but background images are still tried.
     */
    boolean oom = false;

    public static PrefTheme selfPref;

    @Override
    public void dismiss() {
        selfPref = null;
        A.setSystemUiVisibility(true);
        super.dismiss();
    }

    public PrefTheme(Context context, OnGetTheme onGetTheme, boolean forSave) {
        // The layout is inflated and set here in the constructor, so every view exists before
        // onCreate calls initView to look them up.
        super(context, R.style.dialog_fullscreen);

        this.forSave=forSave;
        this.onGetTheme = onGetTheme;

        res = getContext();

        root = LayoutInflater.from(res).inflate(R.layout.pref_theme, null);
        setContentView(root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        A.setAlertDialogWidth(getWindow(), 0.4f, true);

        initView();

        A.setDialogNightState(root);
        // Published only after initView has wired every view and listener.
        selfPref = this;

        // FLAG_FULLSCREEN hides the status bar while the dialog is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void initView() {
        // PDF mode is chosen only when ActivityTxt.selfPref passes the T.isNull check, reports a
        // PDF, and that PDF is not in text reflow; a reflowed PDF uses A's normal theme list.
        if (!T.isNull(ActivityTxt.selfPref) && ActivityTxt.selfPref.isPdf() && !ActivityTxt.selfPref.pdf.textReflow)
            pdf = ActivityTxt.selfPref.pdf;

        phTitle = (TextView) root.findViewById(R.id.titleB);
        phExit = root.findViewById(R.id.exitB);
        phExit.setOnClickListener(this);

        nameEdit = (EditText) root.findViewById(R.id.ptEdit);
        saveButton = (ImageButton) root.findViewById(R.id.ptSave);
        autoThemeOption = (ImageButton) root.findViewById(R.id.autoThemeOption);

        saveLayout = (LinearLayout) root.findViewById(R.id.ptSaveLayout);
        colorLayout = (LinearLayout) root.findViewById(R.id.ptColorLayout);

        themeGrid = (GridView) root.findViewById(R.id.ptGrid);
        colorCheck = (CheckBox) root.findViewById(R.id.ptColorOnly);
        autoThemeCheck = (CheckBox) root.findViewById(R.id.autoTheme);

        saveButton.setOnClickListener(this);

        colorCheck.setOnClickListener(this);
        // Both checkboxes start from static flags in A, and onClick writes each click straight
        // back to them.
        colorCheck.setChecked(A.loadThemeWithColorOnly);
        autoThemeCheck.setOnClickListener(this);
        autoThemeCheck.setChecked(A.autoTheme);
        autoThemeOption.setOnClickListener(this);

        // Save mode shows the name row and hides the colour-only row, with a blank starting name;
        // load mode does the reverse.
        if (forSave) {
            phTitle.setText(A.getContext().getString(R.string.save_theme));
            saveLayout.setVisibility(View.VISIBLE);
            colorLayout.setVisibility(View.GONE);
            nameEdit.setText("");

        } else {
            phTitle.setText(A.getContext().getString(R.string.load_theme));
            saveLayout.setVisibility(View.GONE);
            colorLayout.setVisibility(View.VISIBLE);
            // The colour-only option does not apply to PDF colour themes, so it is hidden for
            // them.
            if (pdf != null) colorCheck.setVisibility(View.GONE);
        }

        gridWidth = A.d(150);
        gridHeight = A.d(120);

        themeGrid.setColumnWidth(gridWidth);

        if (pdf != null) A.getThemeList();
        adapter = new ThemeAdapter(res);
        themeGrid.setAdapter(adapter);
        selectedTheme = "";
        // Selection comes from focus moving through the grid, not from touch; in text mode it
        // copies the focused theme's pName into the name field and the title, even in load mode,
        // where the name row is hidden.
        themeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                if (pdf == null) {
                    selectedTheme = A.getThemeList().get(position).pName;
                    nameEdit.setText(selectedTheme);
                    phTitle.setText(selectedTheme);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int index, long id) {
                // In PDF mode the cell index itself becomes the name, so the third cell gives "2";
                // in text mode the pName at the same index in A's list is used.
                selectedTheme = (pdf != null ? index + "" : A.getThemeList().get(index).pName);
                // In save mode a tap only fills in the name, and saving waits for the save button;
                // in load mode the callback fires at once and the dialog closes.
                if (forSave) {
                    nameEdit.setText(selectedTheme);
                    phTitle.setText(selectedTheme);

                } else {
                    onGetTheme.getTheme(selectedTheme);
                    dismiss();
                }
            }
        });

        // Only A's themes can be edited; PDF colour themes get no long-press menu.
        if (pdf == null)
            themeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    selectedTheme = A.getThemeList().get(position).pName;
                    // The menu has four entries: the first two from R.array.operations, handled
                    // below as rename (0) and delete (1), then an arrow and the current day and
                    // night display names, handled as assignment to those slots (2 and 3).
                    String ops[] = getContext().getResources().getStringArray(R.array.operations);
                    String modifyOps[] = new String[4];
                    modifyOps[2] = "\u2500> " + A.day_theme_name;
                    modifyOps[3] = "\u2500> " + A.night_theme_name;
                    modifyOps[0] = ops[0];
                    modifyOps[1] = ops[1];

                    new MyDialog.Builder(getContext())
                            .setAnchor(root)
                            .setTitle(selectedTheme)
                            .setItems(modifyOps, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            // The built-in pNames "Day Theme" and "Night Theme"
                                            // cannot be renamed; a message is shown instead.
                                            if (selectedTheme.equals("Day Theme") || selectedTheme.equals("Night Theme")) {
                                                new MyDialog.Builder(res).setAnchor(root)
                                                        .setMessage(A.getContext().getString(R.string.theme_cannot_change))
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .show();
                                            } else {
                                                final EditText et = new EditText(getContext());
                                                et.setText(selectedTheme);
                                                new MyDialog.Builder(getContext())
                                                        .setAnchor(root)
                                                        .setTitle(A.getContext().getString(R.string.rename_file))
                                                        .setView(et)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // The typed text goes through T.deleteSpecialChar,
                                                                // and an empty result does nothing. Any name
                                                                // A.getThemeId already knows, including the theme's
                                                                // own unchanged name, shows the exists message.
                                                                // Otherwise A renames the theme and the grid
                                                                // redraws.
                                                                String newName = T.deleteSpecialChar(et.getText().toString());
                                                                if (!newName.equals("")) {
                                                                    if (A.getThemeId(newName) != -1) {
                                                                        new MyDialog.Builder(res).setAnchor(root)
                                                                                .setMessage(A.getContext().getString(R.string.theme_exists))
                                                                                .setPositiveButton(android.R.string.ok, null)
                                                                                .show();
                                                                    } else {
                                                                        A.renameTheme(selectedTheme, newName);
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.cancel, null)
                                                        .show();
                                            }
                                            break;
                                        case 1:
                                            // The same two built-in themes are protected from
                                            // deletion; any other theme is deleted only after a
                                            // yes in the confirm dialog.
                                            if (selectedTheme.equals("Day Theme") || selectedTheme.equals("Night Theme")) {
                                                new MyDialog.Builder(res).setAnchor(root)
                                                        .setMessage(A.getContext().getString(R.string.theme_cannot_delete))
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .show();
                                            } else {
                                                new MyDialog.Builder(res).setAnchor(root)
                                                        .setMessage(A.getContext().getString(R.string.delete_theme) + "\n" + selectedTheme + "?")
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                A.deleteTheme(selectedTheme);
                                                                // The grid count is read again from the list size,
                                                                // so the deleted cell disappears.
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        })
                                                        .setNegativeButton(android.R.string.no, null)
                                                        .show();
                                            }
                                            break;
                                        // Swaps contents between slot 0 and the selected slot.
                                        // Example: day object D sits at 0 and "Sepia" object S
                                        // sits at 5. D takes S's names, goes into slot 5 and is
                                        // saved as "Sepia". S is renamed "Day Theme", goes into
                                        // slot 0, becomes A.dayTheme and is saved under that name.
                                        // S's names must be copied into D before S is renamed.
                                        // Choosing the day theme itself leaves the names unchanged
                                        // and only saves it again.
                                        case 2:  //day theme
                                            int id = A.getThemeId(selectedTheme);
                                            A.PageTheme cur = A.getThemeList().get(id);
                                            A.dayTheme.pName = cur.pName;
                                            A.dayTheme.displayName = cur.displayName;
                                            A.getThemeList().set(id, A.dayTheme);
                                            A.dayTheme.saveToXml(cur.pName, false);
                                            cur.pName = "Day Theme";
                                            cur.displayName = A.day_theme_name;
                                            A.getThemeList().set(0, cur);
                                            A.dayTheme = cur;
                                            A.dayTheme.emptyFontStyle = false;
                                            A.dayTheme.saveToXml("Day Theme", false);
                                            adapter.notifyDataSetChanged();
                                            break;
                                        // Same swap as the day case, but with slot 1, A.nightTheme
                                        // and the "Night Theme" pName.
                                        case 3:  //night theme
                                            int id2 = A.getThemeId(selectedTheme);
                                            A.PageTheme cur2 = A.getThemeList().get(id2);
                                            A.nightTheme.pName = cur2.pName;
                                            A.nightTheme.displayName = cur2.displayName;
                                            A.getThemeList().set(id2, A.nightTheme);
                                            A.nightTheme.saveToXml(cur2.pName, false);
                                            cur2.pName = "Night Theme";
                                            cur2.displayName = A.night_theme_name;
                                            A.getThemeList().set(1, cur2);
                                            A.nightTheme = cur2;
                                            A.nightTheme.emptyFontStyle = false;
                                            A.nightTheme.saveToXml("Night Theme", false);
                                            adapter.notifyDataSetChanged();
                                            break;
                                    }
                                }
                            }
                            ).show();
                    return true;
                }
            });

    }


    /**
     * The checks are separate ifs rather than an else chain, but each compares against a different
     * view, so only the matching branch acts.
     */
    public void onClick(View v) {
        // Checkbox states take effect as soon as they are clicked; no OK step is involved.
        if (v == colorCheck)
            A.loadThemeWithColorOnly = colorCheck.isChecked();
        if (v == autoThemeCheck)
            A.autoTheme = autoThemeCheck.isChecked();

        // Auto-theme times are stored as hour*100+minute, so 1930 is shown as 19 followed by
        // T.getMinuteTag(30). The inflated view gets the same night-state treatment as the main
        // dialog.
        if (v == autoThemeOption) {
            View rOption=LayoutInflater.from(res).inflate(R.layout.auto_theme, null);
            A.setDialogNightState(rOption);
            ((TextView)rOption.findViewById(R.id.dayTv)).setText(Html.fromHtml("<b>"+res.getString(R.string.day_theme)+"</b> ("+res.getString(R.string.auto_theme_tip1)+")"));
            ((TextView)rOption.findViewById(R.id.nightTv)).setText(Html.fromHtml("<b>"+res.getString(R.string.night_theme)+"</b> ("+res.getString(R.string.auto_theme_tip2)+")"));
            final CheckBox dayCb = (CheckBox)rOption.findViewById(R.id.auto_day);
            final CheckBox nightCb = (CheckBox)rOption.findViewById(R.id.auto_night);
            final EditText dayTime = (EditText)rOption.findViewById(R.id.dayTime);
            final EditText dayBrightness  = (EditText)rOption.findViewById(R.id.dayBrightness);
            final EditText nightTime = (EditText)rOption.findViewById(R.id.nightTime);
            final EditText nightBrightness = (EditText)rOption.findViewById(R.id.nightBrightness);
            dayCb.setChecked(A.autoThemeDay);
            dayTime.setText(A.autoThemeDayTime/100+":"+T.getMinuteTag(A.autoThemeDayTime%100));
            dayBrightness.setText(""+A.autoThemeDayBrightness);
            nightCb.setChecked(A.autoThemeNight);
            nightTime.setText(A.autoThemeNightTime/100+":"+T.getMinuteTag(A.autoThemeNightTime%100));
            nightBrightness.setText(""+A.autoThemeNightBrightness);

            // The picker opens at the stored time in 24-hour mode and writes A.autoThemeDayTime as
            // soon as a time is set, so the new time stays even if the outer dialog is then
            // dismissed without OK.
            dayTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker v, int hourOfDay, int minute) {
                            A.autoThemeDayTime = hourOfDay*100+minute;
                            dayTime.setText(A.autoThemeDayTime/100+":"+T.getMinuteTag(A.autoThemeDayTime%100));
                        }
                    }, A.autoThemeDayTime/100, A.autoThemeDayTime%100, true).show();
                }
            });
            // Same handling as the day time, for A.autoThemeNightTime.
            nightTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker v, int hourOfDay, int minute) {
                            A.autoThemeNightTime = hourOfDay*100+minute;
                            nightTime.setText(A.autoThemeNightTime/100+":"+T.getMinuteTag(A.autoThemeNightTime%100));
                        }
                    }, A.autoThemeNightTime/100, A.autoThemeNightTime%100, true).show();
                }
            });

            new MyDialog.Builder(res)
                    .setTitle(res.getString(R.string.auto_theme).replace(":",""))
                    .setView(rOption)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The checkboxes and brightness values are stored only on OK.
                        // Integer.valueOf throws on text that is not a number and the exception is
                        // swallowed; if day parses but night does not, the new day brightness is
                        // kept and night keeps its old value.
                        public void onClick(DialogInterface dialog, int id) {
                            A.autoThemeDay = dayCb.isChecked();
                            A.autoThemeNight = nightCb.isChecked();
                            try {
                                A.autoThemeDayBrightness = Integer.valueOf(dayBrightness.getText().toString());
                                A.autoThemeNightBrightness = Integer.valueOf(nightBrightness.getText().toString());
                            } catch (Exception e) { };
                        }
                    })
                    .show();
        }

        if (v == saveButton) {
            // The name is filtered the same way as a rename; an empty result shows an error and
            // nothing is saved.
            final String name = T.deleteSpecialChar(nameEdit.getText().toString());
            if (name.equals("")) {
                new MyDialog.Builder(res).setAnchor(root)
                        .setMessage(A.getContext().getString(R.string.theme_name_error))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }

            // An existing name needs an overwrite confirmation before the callback; a new name
            // goes to the callback at once. Both paths close the dialog afterwards.
            if (A.getThemeId(name) != -1) {
                new MyDialog.Builder(res).setAnchor(root)
                        .setMessage(name + " " + A.getContext().getString(R.string.overwite_theme))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onGetTheme.getTheme(name);
                                dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                onGetTheme.getTheme(name);
                dismiss();
            }
        }

        if (v == phExit) {
            // Dialog.cancel goes through dismiss, so selfPref is cleared on this path as well.
            cancel();
        }
    }

    /**
     * Items are just their positions; each cell is a LinearLayout built in code around a single
     * preview TextView.
     */
    public class ThemeAdapter extends BaseAdapter {
        private Context mContext;

        ThemeAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            // In text mode one fewer than the list size is shown, so the last entry in A's list
            // gets no cell; with 10 themes the grid shows positions 0 to 8.
            return (pdf != null ? pdf.getThemeCount() : A.getThemeList().size() - 1);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout lay = null;
            TextView tv = null;
            // A new cell gets the selector background, full column width, gridHeight height and
            // A.d(3) padding. Its TextView is tagged with the Integer 1, so recycled cells can
            // find it again with findViewWithTag(1).
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                lay = new LinearLayout(res);
                lay.setBackgroundResource(R.drawable.my_list_selector);

                lay.setLayoutParams(new GridView.LayoutParams(-1, gridHeight));
                int w = A.d(3);
                lay.setPadding(w, w, w, w);
                tv = new TextView(mContext);
                tv.setTag(1);
                tv.setGravity(Gravity.CENTER);
                lay.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                lay = (LinearLayout) convertView;
                tv = (TextView) lay.findViewWithTag(1);
            }

            // PDF cells: position 0 is the day theme, position 1 the night theme, and later ones
            // are numbered from 1, so position 4 reads "PDF 5". Text is light at position 1 and
            // above position 7, black elsewhere, and the background comes from
            // PDFReader.getThemeColor.
            if (pdf != null) {
                switch (position) {
                    case 0:
                        tv.setText(getContext().getString(R.string.day_theme));
                        break;
                    case 1:
                        tv.setText(getContext().getString(R.string.night_theme));
                        break;
                    default:
                        tv.setText("PDF " + (position + 1));
                        break;
                }
                tv.setTextSize(A.isTablet ? 18 : 16);
                tv.setTextColor(position == 1 || position > 7 ? 0xfff0f0f0 : 0xff000000);
                tv.setBackgroundColor(PDFReader.getThemeColor(position));
            } else {
                // Text cells preview the theme itself: its display name, font size, colour,
                // typeface (unless emptyFontStyle is set or memory ran out earlier) and background
                // image or colour. If getDrawableImage returns null, the plain background colour
                // is used instead.
                try {
                    A.PageTheme pt = A.getThemeList().get(position);
                    tv.setText(pt.displayName);
                    tv.setTextSize(pt.pFontSize);
                    tv.setTextColor(pt.pFontColor);
                    if (!oom && !pt.emptyFontStyle) {
                        try {
                            tv.setTypeface(A.getTypeFace(pt.pFontName, 0));
                        } catch (OutOfMemoryError e) {
                            oom = true;
                        }
                    }
                    if (pt.pUseBackgroundImage) {
                        try {
                            A.MyDrawable di = pt.getDrawableImage();
                            if (di != null)
                                A.setBackgroundDrawable(tv, A.getDrawableFromDI(di, 1, 0));
                            else
                                tv.setBackgroundColor(pt.pBackgroundColor);
                        } catch (OutOfMemoryError e) {
                            oom = true;
                        }
                    } else tv.setBackgroundColor(pt.pBackgroundColor);
                } catch (Exception e) {
                    // Any other exception while building a cell is passed to A.error rather than
                    // thrown out of getView, and the cell is still returned with whatever was
                    // already applied.
                    A.error(e);
                }
            }

            return lay;
        }
    }
}
