/*
 * Shows a full-screen preferences dialog for the shelf, file browser and app options, backed by
 * static settings fields on A. The constructor inflates the layout, and onCreate sizes the window
 * and calls initView, which copies current values from A into the views and routes clicks to this
 * dialog's onClick. saveSettings writes the view states back into A and persists them; dismiss
 * calls it and compares values from before and after to decide what ActivityMain.selfPref must
 * redraw. onClick opens sub-dialogs for cover sizes, the main folder, auto-import folders,
 * database actions and app shortcut icons, and many of them call into ActivityMain.selfPref.
 */
package com.dalvorio.moonreaderpj;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.SD;

public class PrefShelf extends Dialog implements View.OnClickListener
{
	/**
	 * The dialog's own context from getContext(), used for inflating layouts and reading strings.
	 */
	Context res;
	TextView phTitle;
	Button backupB, restoreB;
	View root, phExit, header;
	TextView pathEdit, coverB, dbImport, dbEmpty;
	CheckBox dropboxCb1, gdriveCb1, passCheck;
	Spinner  qualitySp;
	
	/**
	 * The layout is inflated and set as the content view here, so that root and the dialog's
	 * findViewById both find these views once initView runs from onCreate.
	 */
	public PrefShelf(Context context, boolean hilghlightShelf) {
		super(context, R.style.dialog_fullscreen);
		this.hilghlightShelf = hilghlightShelf;
		res = getContext();

		root = LayoutInflater.from(res).inflate(R.layout.pref_shelf, null);
		this.setContentView(root);
	}
	
	/**
	 * Set in the constructor before onCreate runs. When true, initView hides the files and app
	 * sections so only the shelf options remain.
	 */
	boolean hilghlightShelf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		A.setAlertDialogWidth(getWindow(), 0.75f, true);
		initView();
		A.addAdBanner(root);
		A.setDialogNightState(root);
	}
	
	private void initView() {
		phTitle = (TextView) root.findViewById(R.id.titleB);
		phExit = root.findViewById(R.id.exitB);
		phExit.setOnClickListener(this);
		phTitle.setText(R.string.menu_options);
		
		// Found through the dialog rather than root; both search the same tree because root is the
		// content view.
		backupB = (Button) findViewById(R.id.backupB);
		restoreB = (Button) findViewById(R.id.restoreB);
		
		if (hilghlightShelf) {
			findViewById(R.id.filesLay).setVisibility(View.GONE);
			findViewById(R.id.appLay).setVisibility(View.GONE);
		}
		
		//Shelf definitions		
		dbImport = (TextView) findViewById(R.id.importTv);
		dbImport.setOnClickListener(this);

		dbEmpty = (TextView) findViewById(R.id.dbEmpty);
		dbEmpty.setOnClickListener(this);
		
		coverB = (TextView)findViewById(R.id.shelfCover);
		coverB.setOnClickListener(this);
		// Builds the label from two resource strings, putting the size string in parentheses after
		// the book cover string.
		coverB.setText(res.getString(R.string.book_cover) + "(" + res.getString(R.string.size) + ")");
	
		backupB.setOnClickListener(this);
		restoreB.setOnClickListener(this);
		
		//for files tab
		pathEdit = (TextView) root.findViewById(R.id.folderEdit);
		pathEdit.setText(A.default_book_folder);
		pathEdit.setOnClickListener(this);				
						
		qualitySp = (Spinner) root.findViewById(R.id.QualitySp);
		// A.cover_quality is used as a spinner position, and saveSettings stores it back with
		// getSelectedItemPosition, so it is always an index into the spinner's list.
		qualitySp.setSelection(A.cover_quality);
		
		//for app tab
		root.findViewById(R.id.pmLanguage).setVisibility(View.GONE);
		// The spinner is hidden but still receives A.languageID, and saveSettings reads its
		// position back. The stored value therefore round-trips through the hidden view.
		final Spinner language = (Spinner)root.findViewById(R.id.pmLanguage);
		language.setSelection(A.languageID);

		((CheckBox) findViewById(R.id.pmEpubThumbnail)).setChecked(A.epubThunbnail);
		((CheckBox) findViewById(R.id.showHidden)).setChecked(A.showHiddenFiles);
		((CheckBox) findViewById(R.id.fabCheck)).setChecked(A.fabButtonType == 1 ? false : true);
		((CheckBox) findViewById(R.id.pmAuoImport)).setChecked(A.auto_import);
		((CheckBox) findViewById(R.id.woody)).setChecked(A.woody);
		
		dropboxCb1 = (CheckBox) findViewById(R.id.dropbox);
		dropboxCb1.setChecked(A.showDropboxInLocalFiles);
		
		gdriveCb1 = (CheckBox) findViewById(R.id.gdrive);
		gdriveCb1.setChecked(A.showGdriveInLocalFiles);
		
		// Swaps the local-files wording in the Dropbox label for the my-files wording. The Drive
		// label is then derived from this modified Dropbox text.
		dropboxCb1.setText(dropboxCb1.getText().toString().replace(getContext().getString(R.string.localfiles), getContext().getString(R.string.myfiles)));
		gdriveCb1.setText(A.fullGdriveTitle(A.getGdriveTitle(dropboxCb1)));
		A.setSpinnerListStyle((ViewGroup)root);
		
		passCheck = (CheckBox)root.findViewById(R.id.pmPasswordCheck);
		// The password option is shown only for pro or invited-pro users, but its checked state is
		// still written back in saveSettings either way.
		passCheck.setVisibility((A.isProVersion || A.inviteProVersion)
				? View.VISIBLE : View.GONE);
		passCheck.setChecked(A.needPasswordProtect);
		// Toggling is handled at once by PrefMisc.onPasswordCheck. saveSettings separately copies
		// the final checked state into A.needPasswordProtect.
		passCheck.setOnCheckedChangeListener(PrefMisc.onPasswordCheck);

		findViewById(R.id.pmImportFolders).setOnClickListener(this);
		
		findViewById(R.id.pmSetDropbox).setOnClickListener(this);
		// Each cloud setup button starts hidden and is shown only when that cloud is enabled for
		// local files and its account reports isLoggined.
		findViewById(R.id.pmSetDropbox).setVisibility(View.GONE);
		if (A.showDropboxInLocalFiles && A.getDropbox().isLoggined)
			findViewById(R.id.pmSetDropbox).setVisibility(View.VISIBLE);

		findViewById(R.id.pmSetGdrive).setOnClickListener(this);
		findViewById(R.id.pmSetGdrive).setVisibility(View.GONE);
		if (A.showGdriveInLocalFiles && A.getGdrive().isLoggined)
			findViewById(R.id.pmSetGdrive).setVisibility(View.VISIBLE);
		
		// The three icon buttons are wired only for pro users; for everyone else the whole icon
		// row is hidden.
		if (A.isProVersion) {
			findViewById(R.id.icon1).setOnClickListener(this);
			findViewById(R.id.icon2).setOnClickListener(this);
			findViewById(R.id.icon3).setOnClickListener(this);
		} else
			findViewById(R.id.iconLay).setVisibility(View.GONE);
		
		//hide clouds
		findViewById(R.id.gdriveLay).setVisibility(View.GONE);
		// These two sections are hidden unconditionally, after the visibility rules above have
		// already run.
		findViewById(R.id.dropboxLay).setVisibility(View.GONE);
	}
	
	/**
	 * Snapshots the relevant settings, saves, and then refreshes only what changed. Example:
	 * fabButtonType 1 leaves the box unchecked. If the user checks it, saveSettings sets the type
	 * to 0, showFab goes from false to true, and showFavButton runs. The file list is reloaded
	 * only when A.lastTab is 3.
	 */
	@Override
	public void dismiss() {
		try {		
			boolean epubThunbnail2 = A.epubThunbnail;
			boolean showHiddenFiles2 = A.showHiddenFiles;
			boolean showFileDetail2 = A.showFileDetail;
			boolean showFab = A.fabButtonType == 1 ? false : true;
			saveSettings();
			if (showFab != (A.fabButtonType == 1 ? false : true)) 
				ActivityMain.selfPref.showFavButton();	
			if (A.lastTab == 3 && 
				(A.showHiddenFiles != showHiddenFiles2 || A.showFileDetail != showFileDetail2 || A.epubThunbnail != epubThunbnail2))
				ActivityMain.selfPref.showFileList(A.lastPath);		
		} catch (Exception e) {
			// Any failure is logged, and super.dismiss still runs afterwards so the dialog always
			// closes.
			A.error(e);
		}
		
		super.dismiss();
	}	
	
	/**
	 * Copies every control's state into A and then persists all options once with
	 * SaveOptions(null).
	 */
	private void saveSettings() {
		A.languageID = ((Spinner)root.findViewById(R.id.pmLanguage)).getSelectedItemPosition();
		A.epubThunbnail = ((CheckBox) findViewById(R.id.pmEpubThumbnail)).isChecked();
		A.showHiddenFiles = ((CheckBox) findViewById(R.id.showHidden)).isChecked();
		// A checked box keeps any existing type other than 1 and turns only type 1 into 0. For
		// example, type 2 stays 2. An unchecked box always forces 1.
		if (((CheckBox) findViewById(R.id.fabCheck)).isChecked()) {
			if (A.fabButtonType==1) A.fabButtonType = 0;			
		}else A.fabButtonType = 1;
		A.woody = ((CheckBox) findViewById(R.id.woody)).isChecked();
		A.auto_import = ((CheckBox) findViewById(R.id.pmAuoImport)).isChecked();	
		// The timestamp is set only the first time auto import is enabled while auto_import_time
		// is 0. Later toggles keep the original time.
		if (A.auto_import && A.auto_import_time == 0)
			A.auto_import_time = System.currentTimeMillis();
		A.showDropboxInLocalFiles = dropboxCb1.isChecked();
		A.showGdriveInLocalFiles = gdriveCb1.isChecked();
		
		A.cover_quality= qualitySp.getSelectedItemPosition();
		A.needPasswordProtect = passCheck.isChecked();		
		A.SaveOptions(null); 
	}
	
	/**
	 * The handlers are independent if statements, not else-ifs, so every test runs for each click.
	 * Fields are matched by identity and the remaining views by id.
	 */
	@Override
	public void onClick(View v) {
		// Saving first puts the dialog's current choices into A and storage before
		// PrefMisc.doBackup runs.
		if (v == backupB) {
			saveSettings();
			PrefMisc.doBackup(this);
		}
		
		if (v == restoreB) {
			PrefMisc.doRestore(this);
		}

		// Dialog.cancel ends in dismiss, so closing with the exit button also saves the settings.
		if (v == phExit) cancel();		
		
		if (v == dbImport && !T.isNull(ActivityMain.selfPref)) {			
			ActivityMain.selfPref.doShelfImport();
		} 
		
		if (v == dbEmpty) {
			new MyDialog.Builder(res)
			.setMessage(getContext().getString(R.string.shelf_db_empty) + "?              \n") 
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {		
					if (!T.isNull(ActivityMain.selfPref))
						ActivityMain.selfPref.showCancelableProgressDialog(getContext().getString(R.string.delete), "...", false);

					// The database is emptied on a background thread. The finally block resets
					// shelf_category to 0 and sends message 1008 to the main handler even if
					// emptyDatabase throws.
					new Thread(new Runnable() {
						public void run() {
							try {
								BookDb.emptyDatabase();								     
							} finally {
								A.shelf_category = 0;
								if (!T.isNull(ActivityMain.selfPref))
									ActivityMain.selfPref.handler.sendEmptyMessage(1008);
							}
						}
					}).start();       				
				}
			})
			.setNegativeButton(android.R.string.no, null).show();		
		}
		
		if (v == coverB) {
			// Opens the cover-size editor, prefilled from A. Only pro or invited-pro users get an
			// OK button, so other users can view the values but can only cancel.
			final LinearLayout layout = (LinearLayout) LayoutInflater.from(res).inflate(R.layout.pref_shelf2, null);		
			A.setSpinnerListStyle(layout);
			
			final EditText recentEt = (EditText)layout.findViewById(R.id.recentEt);
			final EditText shelfEt = (EditText)layout.findViewById(R.id.shelfEt);
			final EditText filesEt = (EditText)layout.findViewById(R.id.filesEt);
			final EditText netEt = (EditText)layout.findViewById(R.id.netEt);
			final EditText sizeEt = (EditText)layout.findViewById(R.id.sizeEt);	
			final CheckedTextView bold = (CheckedTextView)layout.findViewById(R.id.fontBold);
			bold.setChecked(A.shelfBoldFont);
			bold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bold.toggle();
				}				
			});
			
			recentEt.setText(A.recentCoverSize + "");
			shelfEt.setText(A.shelfCoverSize + "");
			filesEt.setText(A.fileCoverSize + "");
			netEt.setText(A.netCoverSize + "");
			sizeEt.setText(A.shelfFontSize + "");
			
			((TextView)layout.findViewById(R.id.recentTv)).setText(res.getString(R.string.recent_list) + " - " + res.getString(R.string.book_cover) + ":");
			((TextView)layout.findViewById(R.id.shelfTv)).setText(res.getString(R.string.my_shelf) + " - " + res.getString(R.string.book_cover) + ":");
			((TextView)layout.findViewById(R.id.filesTv)).setText(res.getString(R.string.localfiles) + " - " + res.getString(R.string.book_cover) + ":");
			((TextView)layout.findViewById(R.id.netTv)).setText(res.getString(R.string.netlibrary) + " - " + res.getString(R.string.book_cover) + ":");
			
			// For non-pro users, the tip text becomes clickable and opens the about dialog.
			if (A.isProVersion || A.inviteProVersion)
				((TextView)layout.findViewById(R.id.tipTV)).setVisibility(View.GONE);
			else {
				((TextView)layout.findViewById(R.id.tipTV)).setClickable(true);
				((TextView)layout.findViewById(R.id.tipTV)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						A.showAboutDialog(ActivityMain.selfPref, false);											
					}					
				});
			}
			
			MyDialog.Builder ab = new MyDialog.Builder(res);
			ab.setView(layout);
			ab.setTitle(R.string.size);	
			if (A.isProVersion || A.inviteProVersion)
				ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Integer.valueOf throws on empty or non-numeric text, and the
							// exception is caught below. Fields assigned before the failing one
							// keep their new values, and every later step, including the minimum
							// clamps, is skipped. Example: a size of "8" parses and is raised to
							// 10.
							A.shelfFontSize = Integer.valueOf(sizeEt.getText().toString());
							A.fileCoverSize = Integer.valueOf(filesEt.getText().toString());
							A.netCoverSize = Integer.valueOf(netEt.getText().toString());
							if (A.shelfFontSize < 10) A.shelfFontSize = 10;
							if (A.fileCoverSize < 30) A.fileCoverSize = 30;
							if (A.netCoverSize < 30) A.netCoverSize = 30;
							
							A.shelfBoldFont = bold.isChecked();
							
							// Cover sizes below 30 are raised to 30. The main shelf is redrawn
							// only when its value actually changed and main_shelf exists.
							Integer i = Integer.valueOf(shelfEt.getText().toString());
							if (i<30) i = 30;
							if (A.shelfCoverSize != i) {
								A.shelfCoverSize = i;
								if (ActivityMain.selfPref.main_shelf != null)
									ActivityMain.selfPref.show_main_shelf(true);
							}
							
							// The recent list works the same way: it is reloaded only on a change
							// and only if recentLv exists.
							i = Integer.valueOf(recentEt.getText().toString());
							if (i<30) i = 30;
							if (A.recentCoverSize != i) {
								A.recentCoverSize = i;
								if (ActivityMain.selfPref.recentLv != null)
									ActivityMain.selfPref.showRecentList(true);								
							}		
							
							// Runs after all sizes are stored, so the data set refreshes with the
							// final values.
							if (!T.isNull(ActivityMain.selfPref)) 
							ActivityMain.selfPref.updateDataSet();	
						} catch (Exception e) {
							A.error(e);
						}
					}
				});
			ab.setNegativeButton(android.R.string.cancel, null).show();
		}
		
		if (v.getId() == R.id.pmSetDropbox)
			PrefMisc.showCloudOptions(getContext(), 2, true);
		if (v.getId() == R.id.pmSetGdrive) 
			PrefMisc.showCloudOptions(getContext(), 4, true);
		
		if (v == pathEdit) {
			// Captured before the selector opens. It is later used to detect no change, to locate
			// the old app folder for the move, and for the SD tip.
			final String oldMainFolder = pathEdit.getText().toString();
			PrefFolderSelector mfs = new PrefFolderSelector(res, res.getString(R.string.main_folder), pathEdit.getText().toString(), new PrefFolderSelector.OnGetFolder() {
				@Override
				public void onGetFolder(final String folder) {
					// Picking the same folder does nothing.
					if (folder.equals(oldMainFolder)) return;				
					// Probes whether the folder is writable by creating an empty, timestamp-named
					// file under .MoonReader. Write errors are only logged, so success is judged
					// by whether the file exists afterwards.
					String testFile = folder + "/.MoonReader/" + System.currentTimeMillis();
					try {
						T.saveFileText(testFile, "");
					} catch (Exception e) {
						A.error(e);
					}
					if (!T.isFile(testFile)) {
						// If the probe file is missing, ActivityMain may first try to request SD
						// access. The error alert is shown only when that call is unavailable or
						// returns false.
						if (ActivityMain.selfPref!=null && 
								ActivityMain.selfPref.ifRequestGrantSD(testFile, false))
							;else {
								String tip = "Failed to set main folder to \"" + folder + "\".";
								T.showAlertText(res, res.getString(R.string.error), tip);
							}
					} else {				
						// On success, the new folder is shown, stored and persisted, and
						// initPathParameters(false) rebuilds the paths derived from it.
						pathEdit.setText(folder);
						A.default_book_folder = folder;
						A.initPathParameters(false);
						A.SaveOptions(A.getContext()); //save path value
						
						// Offers to move the files from the old folder's app subfolder into the
						// new one. The dialog cannot be cancelled, so the user must answer yes or
						// no.
						MyDialog.Builder ab2 = new MyDialog.Builder(getContext())
						.setMessage(Html.fromHtml(getContext().getString(R.string.move_cache_files, 
								"\"<b>" + oldMainFolder + A.APP_FOLDER + "</b>\"", "\"<b>" + folder + A.APP_FOLDER + "</b>\"")))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The move targets A.lastPath, so it must be set to the new
								// app folder before copyMoveSelectedFiles runs.
								ActivityMain.selfPref.selectedFiles = T.getFolderFileList(oldMainFolder + A.APP_FOLDER, false, true, true, false);
								ActivityMain.selfPref.isMoveFile = true;
								A.lastPath = folder + A.APP_FOLDER;
								ActivityMain.selfPref.copyMoveSelectedFiles();								
							}
						}).setNegativeButton(android.R.string.no, null).setCancelable(false);
						ab2.show();		
						
						// The slow-storage tip is shown only when the new folder is on SD and the
						// old one started with /sdcard.
						if ((SD.isSDFile(folder) || SD.isSDPath(folder)) && oldMainFolder.startsWith("/sdcard"))
							T.showAlertText(getContext(), getContext().getString(R.string.sd_main_folder_slow_tip));
					}
				}
			});
			mfs.show();	
		}
		
		// Builds a fresh folder list each time. Pressing OK triggers an auto-import run through
		// ActivityMain.
		if (v.getId() == R.id.pmImportFolders) {	
			foldersForm = createItemsView();
			new AlertDialog.Builder(getContext()).setTitle(getContext().getString(R.string.Folders))
			 .setView(foldersForm) 
			 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (!T.isNull(ActivityMain.selfPref)) {
							ActivityMain.selfPref.autoImportNewBooksHandler(true);
						}
					}
			 }).show();
		}
		
		if (v.getId() == R.id.icon1)
			createAppShortcut(getContext().getResources().getDrawable(R.drawable.icon));
		if (v.getId() == R.id.icon2)
			createAppShortcut(getContext().getResources().getDrawable(R.drawable.icon2));
		if (v.getId() == R.id.icon3) {
			// Lets the user pick an image for the shortcut; a shortcut is created only when a
			// drawable comes back.
			new PrefDownloadCover(getContext(), new PrefDownloadCover.OnSaveImage() {
				@Override
				public void onGetImageFile(String saveTo, Drawable d) {
					if (d != null) createAppShortcut(d);
				}
			}, null, "icon", 3).show();
		}
	}
	
	/**
	 * Sends the launcher's INSTALL_SHORTCUT broadcast with an ACTION_VIEW intent for ActivityMain,
	 * the app name, and the drawable scaled to a square bitmap of A.d(48) on each side. Any
	 * failure is logged and shown in an alert.
	 */
	private void createAppShortcut(Drawable d) {
		try {
			Intent intent2 = new Intent(getContext().getApplicationContext(), ActivityMain.class);
			intent2.setAction(Intent.ACTION_VIEW); 

			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT"); 
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent2); 
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getContext().getString(R.string.app_name)); 

			int size = A.d(48);
			Bitmap bm = T.drawableToBitmap(d, size, size);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm); 
			getContext().getApplicationContext().sendBroadcast(shortcutIntent); 			
		} catch (Exception e) {
			A.error(e);
			T.showAlertText(getContext(), getContext().getString(R.string.error), A.errorMsg(e));
		}
	}
	
	/**
	 * The form currently on screen. onFolderItemClick reads its rows through the form's first
	 * child, the LinearLayout.
	 */
	ScrollView foldersForm;
	/**
	 * Starts at A.scanPath and is then updated to each folder picked, so the selector reopens at
	 * the last choice.
	 */
	String lastFolderPath = A.scanPath;
	
	/**
	 * Adds one row per auto-import folder plus one trailing empty row used for adding. Example:
	 * with 2 folders the loop runs for i = 0, 1, 2, giving two remove rows and one add row.
	 */
	private ScrollView createItemsView() {
		ScrollView sv = new ScrollView(getContext());
		sv.setPadding(A.d(10), A.d(18), A.d(10), A.d(15));
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(ll, -1, -1);
		
		for (int i=0; i<=A.getAutoImportFolders().size(); i++) {				
			View item = LayoutInflater.from(getContext()).inflate(R.layout.auto_import_folders, null);
			setFolderItemProperties(item, i);
			ll.addView(item, -1, -2);
		}
		
		if (Build.VERSION.SDK_INT < 11) A.forceNightTextColors(sv); 
		
		return sv;
	}
	
	/**
	 * A row with index below the list size shows that folder and a remove icon; the row whose
	 * index equals the size shows empty text and the add icon. The button's tag points back to its
	 * row so the click handler can find it.
	 */
	private void setFolderItemProperties(View item,int i){
		ImageButton ib = (ImageButton)item.findViewById(R.id.imageButton1);
		ib.setTag(item);
		ib.setOnClickListener(onFolderItemClick);	
		((TextView)item.findViewById(R.id.tv)).setText(i < A.getAutoImportFolders().size() ? A.getAutoImportFolders().get(i) : "");
		ib.setImageResource(i==A.getAutoImportFolders().size()? R.drawable.add2 : R.drawable.remove2);
	}
	
	View.OnClickListener onFolderItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final View item = (View)v.getTag();
			final LinearLayout ll = (LinearLayout) foldersForm.getChildAt(0);
			
			// The add row is identified by being the last child, not by its icon.
			if(item == ll.getChildAt(ll.getChildCount()-1)) {
				PrefFolderSelector mfs = new PrefFolderSelector(getContext(), getContext().getString(R.string.import_ebooks), lastFolderPath, new PrefFolderSelector.OnGetFolder() {
					@Override
					public void onGetFolder(String folder) {
						lastFolderPath = folder;	
						// lastFolderPath keeps the raw pick. A pick of "/" is then replaced with
						// the default book folder.
						if (folder.equals("/")) folder = A.default_book_folder;	
						//make sure this folder is not added already
						if (A.getAutoImportFolders().indexOf(folder) == -1) {
							A.getAutoImportFolders().add(folder);	
							A.saveAutoImportFoldersToFile();
							// Turns the current add row into a row for the new folder, then
							// appends a fresh add row. This keeps the add row last.
							setFolderItemProperties(item, A.getAutoImportFolders().size()-1);
							View item2 = LayoutInflater.from(getContext()).inflate(R.layout.auto_import_folders, null);
							setFolderItemProperties(item2, A.getAutoImportFolders().size());							
							((LinearLayout) foldersForm.getChildAt(0)).addView(item2, -1, -2);
						}			
					}
				});				
				mfs.show();	
			} else {
				// Removes the folder by its text, which removes the first equal entry in the list,
				// then saves the list and removes the row from the form.
				String folder = ((TextView)item.findViewById(R.id.tv)).getText().toString();
				A.getAutoImportFolders().remove(folder);
				A.saveAutoImportFoldersToFile();
				ll.removeView(item);
			}
		}
	};
}
