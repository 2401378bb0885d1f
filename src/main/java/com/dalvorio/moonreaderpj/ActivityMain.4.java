package com.dalvorio.moonreaderpj;

import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.components.DragListView;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.MyViewPager;
import java.util.ArrayList;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

	MyViewPager mainPager;	
	LayoutInflater mainPagerInflater;
	MyViewPager statisticsPager;
	ListView statisticsLv,annotBookLv,annotsLv;
	String lastPathFolder;
	
	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	Toolbar toolbar;
	
	public ListView recentLv;
	DragListView shelfLv;	
	ListView shelfCollectionLv;
	
	public ListView fileLv;
	ListView netLv;
	
	Menu menu;
	MenuItem mmItem1, mmItem2, mmItem3,mmItem4, mmB1, mmB2, mmSearch, mmDelete, mmMenu, mmSelectAll;	
	SearchView searchView;
	String lastSearchViewQuery;
	
	TextView subTitle;
	ActionBar actionbar;
	boolean isSelectedState;
	public ArrayList<BookDb.BookInfo> listShelfBooks;

	FrameLayout startDrawer;
	View filterLay;
	ImageView fab;
	
	public void showFavButton() {
		int h = getResources().getDisplayMetrics().heightPixels;
		// The logo is shown on tablets or screens taller than 900 px. It is hidden in landscape
		// unless the device is a large tablet.
		startDrawer.findViewById(R.id.logo).setVisibility(A.isTablet || h > 900 ? (A.isLargeTablet ? View.VISIBLE : (A.isLandscape() ? View.GONE : View.VISIBLE)) : View.GONE);
		// fabButtonType 1 puts "continue reading" in the drawer instead of the floating button.
		// Otherwise the drawer shows "about" and the button is shown.
		startDrawer.findViewById(R.id.continueLay).setVisibility(A.fabButtonType == 1 ? View.VISIBLE :  View.GONE);
		startDrawer.findViewById(R.id.aboutLay).setVisibility(A.fabButtonType == 1 ? View.GONE :  View.VISIBLE);
		fab.setVisibility(A.fabButtonType == 1 ? View.GONE : View.VISIBLE);
		fab.setOnClickListener(this);
		fab.setFocusable(true);
		fab.setOnLongClickListener(favLongTap);
	}
	
	private void doFavButton() {
		// A value of -1 means the tip has never been shown. The type is set to 0 before the dialog
		// opens, so the tip appears only once. Cancel then just closes it.
		if (A.fabButtonType == -1) {
			A.fabButtonType = 0;
			new MyDialog.Builder(ActivityMain.this).setTitle(R.string.tip).setMessage(R.string.fab_tip).
				setNegativeButton(android.R.string.cancel, null).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doContinueReading();
					}
				}).show();	 
		} else {			
			doContinueReading();
		}
	}

	private void forceFavVisible(boolean flag) {
		// With fabButtonType 1 the button must stay hidden whatever flag asks for.
		if (A.fabButtonType == 1) {
			fab.setVisibility(View.GONE);
			return;
		}
		
		// The visibility checks skip the fade when the button is already in the requested state,
		// so repeated calls don't replay the animation.
		if (!flag && fab.getVisibility() == View.VISIBLE) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(500);
			fab.startAnimation(anim);
			fab.setVisibility(View.GONE);
		}
		if (flag && fab.getVisibility() == View.GONE) {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(500);
			fab.startAnimation(anim);
			fab.setVisibility(View.VISIBLE);
		}
	}

	private void updateMainTheme(boolean updateList) {
		boolean n = A.mainNightTheme;
		// The colours are reapplied when the list must be rebuilt or night theme is on. A day
		// theme without a list update keeps the current colours.
		if (updateList || n) {
			cnThemeChange();
	
			((TextView) startDrawer.findViewById(R.id.dayTv)).setText(n ? R.string.day_theme : R.string.night_theme);
			((ImageView) startDrawer.findViewById(R.id.dayB)).setImageResource(n ? R.drawable.btn_day : R.drawable.btn_night);
			fab.setImageResource(n ? R.drawable.fab_read_night : R.drawable.fab_read);
			// Status bar colouring needs API 21. The flag lets the window paint the bar
			// background.
			if (Build.VERSION.SDK_INT >= 21) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(getResources().getColor(n ? R.color.material_grey_850: R.color.material_blue_800));		
			}
			
			toolbar.setBackgroundColor(getToolBarColor());
	        startDrawer.setBackgroundColor(getBookCardColor());
	        drawerLayout.setBackgroundColor(getBaseFrameColor());
	        
	        int font = getBookTitleColor();
	        ((TextView) startDrawer.findViewById(R.id.buttonTv0)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv1)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv2)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv3)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.buttonTv4)).setTextColor(font);
	        
	        font = getResources().getColor(n ? R.color.material_grey_400 : R.color.material_grey_700);
	        ((TextView) startDrawer.findViewById(R.id.continueTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.optionsTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.aboutTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.dayTv)).setTextColor(font);
	        ((TextView) startDrawer.findViewById(R.id.exitTv)).setTextColor(font);
	        
	    	startDrawer.findViewById(R.id.line1).setBackgroundColor(n ? 0xFF5A5A5A : 0xFFE5E5E5);
	    	startDrawer.findViewById(R.id.line2).setBackgroundColor(n ? 0xFF5A5A5A : 0xFFE5E5E5);
			
	    	if (updateList) {
	    		// If the pager already exists, the list adapters are cleared and the current tab
	    		// is redrawn in place. Otherwise the tab is built from scratch.
	    		if (mainPager != null && mainPagerInflater != null) {
		    		clearDataSet(recentLv);
		    		clearDataSet(shelfLv);
		    		clearDataSet(shelfCollectionLv);
		    		clearDataSet(fileLv);
		    		clearDataSet(netLv);
					clearDataSet(statisticsLv);
					clearDataSet(annotsLv);
					clearDataSet(annotBookLv);
					// These are reset so the folder list and statistics pager are rebuilt with the
					// new colours rather than reused.
					lastPathFolder = null;
					statisticsPager = null;
		         
			        updateTab(A.lastTab, true);
			        System.gc();
	    		} else {
					mainPager = null;
					setTabType(A.lastTab);
	    		}
	        }
		}
	}

	private int getToolBarColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_800: R.color.material_blue_600);
	}

	private int getBaseFrameColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_720: R.color.material_grey_200);
	}

	private int getBookCardColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_800: R.color.material_grey_50);
	}
	
	public int getBookTitleColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_200: R.color.material_grey_900);
	}

	private int getFileCardColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_750: R.color.material_grey_50);
	}
	
	public int getFileTitleColor() {
		return getResources().getColor(A.mainNightTheme ? R.color.material_grey_200: R.color.material_grey_800);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		A.log("-onCreateOptionsMenu");
		this.menu = menu;
		getMenuInflater().inflate(R.menu.actions, menu);
		initActionItems();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		A.log("-onPrepareOptionsMenu");
		this.menu = menu;
		setActionItemsVisible();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		doActionItem(item);
		// Returning false lets the normal menu handling continue after doActionItem.
		return false;
	}

	private void setActionItemsVisible() {
		// The menu items are looked up in initActionItems(). Until onCreateOptionsMenu has run,
		// they are all null, so the method does nothing.
		if (mmB1 == null)
			return;

		// Every optional item starts hidden. The tab and selection branches below then show only
		// what applies, so nothing stays visible from an earlier tab.
		mmB1.setVisible(false);
		mmB2.setVisible(false);
		mmDelete.setVisible(false);
		mmItem1.setVisible(false);
		mmItem2.setVisible(false);
		mmItem3.setVisible(false);
		mmItem4.setVisible(false);
		mmSelectAll.setVisible(false);
		setActionFilterVisible();

		// Only the first statistics page (annotations) of tab 4 can be searched. The other
		// statistics pages behave like tabs without search.
		boolean isAnnotTab = A.lastTab == 4 && A.lastStatisticsPage == 0;
		if (A.lastTab != 0 && A.lastTab != 2 && A.lastTab != 3 && A.lastTab != 1 && !isAnnotTab) {
			mmSearch.setVisible(false);
			actionbar.setDisplayShowTitleEnabled(true);
		} else {
			mmSearch.setVisible(!isSelectedState);
			actionbar.setDisplayShowTitleEnabled(A.lastTab == 0 || isAnnotTab || isSelectedState || A.lastTab == 1);
		}

		if (!isSelectedState) {
			switch (A.lastTab) {
			case 0:
				mmItem1.setVisible(true);
				mmItem1.setTitle(R.string.menu_1);
				break;
			case 1:
				mmItem1.setVisible(true);
				mmItem1.setTitle(R.string.user_account);
				break;
			case 2:
				mmB1.setVisible(true);
				mmItem1.setVisible(true);
				mmItem2.setVisible(true);
				mmB1.setIcon(R.drawable.filter);
				mmB1.setTitle(R.string.shelf_reading_state_filter);
				mmItem1.setTitle(R.string.import_ebooks2);
				mmItem2.setTitle(R.string.open_random_book);
				break;
			case 3:
				mmItem1.setVisible(true);
				mmItem2.setVisible(true);
				mmItem1.setTitle(R.string.new_folder);
				mmItem2.setTitle(getString(R.string.sort));
				break;
			case 4:
				mmItem1.setVisible(true);
				mmItem1.setTitle(getString(A.lastStatisticsPage == 0 ? R.string.menu_1 : R.string.clear_all_statistics));
				break;
			}
		} else {
			// In selection mode, several items are offered only when exactly one entry is
			// selected, for example details or item 3 on tab 3.
			boolean isMulti = isMultiItemsSelected();
			mmDelete.setVisible(true);
			mmSelectAll.setVisible(true);
			mmSelectAll.setTitle(T.combineString(getString(R.string.reverse_select), A.getStringArrayItem(R.array.shelf_filter_options, 0)));
			switch (A.lastTab) {
			case 0:
				mmB1.setVisible(!isMulti);
				mmB2.setVisible(true);
				mmB1.setIcon(R.drawable.a_detail);
				mmB2.setIcon(R.drawable.a_favorite);
				mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 1));
				mmB2.setTitle(getString(R.string.import_ebooks) + " (" + getString(R.string.add_to_favorites) + ")");
				break;
			case 2:
				mmB1.setVisible(true);
				mmB2.setVisible(true);
				if (!isMulti) {
					mmB1.setIcon(R.drawable.a_detail);
					mmB2.setIcon(R.drawable.a_favorite);
					mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 1));
					mmB2.setTitle(A.getStringArrayItem(R.array.shelf_popup, 0));
				} else {
					mmB1.setIcon(R.drawable.a_favorite);
					mmB2.setIcon(R.drawable.a_tags);
					mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 0));
					mmB2.setTitle(getString(R.string.book_tags).trim().replace(":", ""));
				}
				mmItem1.setVisible(true);
				mmItem1.setTitle(R.string.shelf_reading_state_filter);
				break;
			case 3:
				mmItem1.setVisible(true);
				mmItem2.setVisible(true);
				mmItem3.setVisible(!isMulti);
				// Local files can only be copied, while cloud files can also be downloaded.
				mmItem1.setTitle(getString(R.string.copy) + (isLocal() ? "" : " | " + getString(R.string.download)));
				mmItem2.setTitle(R.string.move);
				mmItem3.setTitle(A.getStringArrayItem(R.array.file_related, 5));
				if (isLocal()) {
					mmB1.setVisible(!isMulti);
					mmB2.setVisible(true);
					mmB1.setIcon(R.drawable.a_detail);
					mmB2.setIcon(R.drawable.a_favorite);
					mmB1.setTitle(A.getStringArrayItem(R.array.shelf_popup, 1));
					mmB2.setTitle(getString(R.string.import_ebooks) + " (" + getString(R.string.add_to_favorites) + ")");
					break;
				}
				// cloud files: offer download unless a folder is selected
				if (!((MyFileSimpleAdapter) getCurMultiSelectAdapter()).isSelectedCloudFolder()) {
					mmB1.setVisible(true);
					mmB1.setIcon(R.drawable.a_download);
					mmB1.setTitle(R.string.download);
				}
				break;
			}
		}
	}

	private void setActionFilterVisible() {
		filterLay.setVisibility((A.lastTab == 2 || A.lastTab == 3) && !isSelectedState ? View.VISIBLE : View.GONE);
		if (A.lastTab == 2)
			setShelfTypeText();
		else
			subTitle.setVisibility(View.GONE);
	}

	private void doActionItem(MenuItem m) {
		// While items are selected, the menu items take on selection meanings, so they go to their
		// own handler before any per-tab handling.
		if (isSelectedState) {
			doSelectStateItem(m);
			return;
		}

		switch (A.lastTab) {
		case 0:
			if (m == mmItem1)
				doContinueReading();
			break;
		case 1:
			if (m == mmItem1)
				CN.goAccount(this);
			break;
		case 2:
			if (m == mmB1)
				showShelfFilterOptions();
			if (m == mmItem1)
				doShelfImport();
			if (m == mmItem2)
				doOpenRandomBook();
			break;
		case 3:
			if (m == mmItem1)
				createNewFolder();
			if (m == mmItem2)
				do_local_sort();
			break;
		case 4:
			if (m == mmItem1) {
				if (A.lastStatisticsPage == 0) {
					doContinueReading();
					break;
				}
				new MyDialog.Builder(this).setTitle(R.string.confirmation)
					.setMessage("\n" + getString(R.string.clear_all_statistics) + "?\n")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Resets the counters to a fresh state with one day counted, then
							// records today through incReadDays() before deleting the stored rows
							// and refreshing the view.
							A.statistics_pages = 0;
							A.statistics_words = 0;
							A.statistics_time = 0;
							A.statistics_days = 1;
							A.statistics_last_day = 0;
							A.incReadDays();
							BookDb.deleteAllStatistics();
							updateStatisticsInfo(true);
						}
					}).setNegativeButton(android.R.string.no, null).show();
			}
			break;
		}
	}

	private void doOpenRandomBook() {
		// Does nothing when the shelf list is empty or not yet loaded. The random index must fall
		// inside 0..size-1.
		if (listShelfBooks != null && listShelfBooks.size() != 0)
			openFile(listShelfBooks.get(T.myRandom(listShelfBooks.size())).filename);
	}

	private void setActionBarSelectState(boolean visible) {
		if (visible) {
			// Selection mode always opens with a single item, hence the title "1".
			actionbar.setTitle("1");
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			toolbar.setBackgroundColor(getResources().getColor(R.color.material_grey_600));
			setActionItemsVisible();
			drawerToggle.setDrawerIndicatorEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(true);
		} else {
			actionbar.setDisplayHomeAsUpEnabled(false);
			drawerToggle.setDrawerIndicatorEnabled(true);
			toolbar.setBackgroundColor(getToolBarColor());
			setActionItemsVisible();
		}
	}
	
	private void initActionItems() {
		mmB1 = menu.findItem(R.id.mmB1);
		mmB2 = menu.findItem(R.id.mmB2);
		mmDelete = menu.findItem(R.id.mmDelete);
		mmItem1 = menu.findItem(R.id.mmItem1);
		mmItem2 = menu.findItem(R.id.mmItem2);
		mmItem3 = menu.findItem(R.id.mmItem3);
		mmItem4 = menu.findItem(R.id.mmItem4);
		mmSelectAll = menu.findItem(R.id.mmSelectAll);
		mmMenu = menu.findItem(R.id.mmMenu);

		mmSearch = menu.findItem(R.id.mmSearch);

		searchView = (SearchView) MenuItemCompat.getActionView(mmSearch);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				saveSearckKey(query);
				doSearch(query);
				searchView.clearFocus();
				//rebuild the options menu
				supportInvalidateOptionsMenu();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				lastSearchViewQuery = query;
				showSearchSuggestions(query);
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				setActionFilterVisible();
				return false;
			}
		});

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int arg0) {
				return false;
			}

			@Override
			public boolean onSuggestionClick(int arg0) {
				// Saves the text typed so far, not the suggestion itself. The search then runs on
				// searchKeys at the clicked position, so searchKeys must line up index for index
				// with the suggestions shown.
				saveSearckKey(lastSearchViewQuery);
				doSearch(searchKeys.get(arg0));
				searchView.clearFocus();
				//rebuild the options menu
				supportInvalidateOptionsMenu();
				return false;
			}
		});

		((SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text)).setThreshold(0);


		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				filterLay.setVisibility(View.GONE);
				// Clears any leftover query each time the search box opens, and hides the filter
				// bar so the box has room.
				searchView.setQuery("", false);
			}
		});
	}

	ArrayList<String> savedKeys;
	ArrayList<String> searchKeys;
	private String curKeyFile;
	String annotKey = null;

	//this method is called when user submits/clicks a keywords
	protected void doSearch(String queryOrig) {
		String key = queryOrig;
		// Queries starting with "#0#" clear this tab's saved history rather than searching.
		// Nulling savedKeys makes the next getSavedKeys() read the file again.
		if (key.startsWith("#0#")) {
			T.deleteFile(getKeyXmlFile());
			savedKeys = null;
		} else if (key.startsWith("#1#")) {
			// "#1#...#2#" marks a direct pick. The text between the markers is a file path on tabs
			// 0 and 2, a list index on tab 3, or an annotation key on tab 4. A query with "#1#"
			// but no "#2#" makes indexOf return -1, and substring throws.
			String s = key.substring(3, key.indexOf("#2#"));
			if (A.lastTab==2 || A.lastTab==0) {
				openFile(s);
			}
			if (A.lastTab==3) {
				doFileItemClick(Integer.valueOf(s));
			}
			if (A.lastTab==4) {
				if (annotBookLv.getVisibility() == View.VISIBLE) {
					// In the annotated-book list the picked value has the form "book*key". The
					// part before the first '*' selects the book and the rest becomes annotKey. If
					// there is no '*', substring(0, -1) throws.
					int i = s.indexOf("*");
					annotKey = s.substring(i + 1);
					showOneBookAnnots(s.substring(0, i));
				} else {
					do_annot_search(s);
				}
			}
		} else {
			if (A.lastTab == 2) {
				showShelfBookList(key);
			}
			if (A.lastTab == 3) {
				if (isLocal()) do_local_search2(key); else cloud_search(key);
			}
			if (A.lastTab==1) {
				do_netLibrary_search2(key);
			}
			if (A.lastTab==4) {
				do_annot_search(key);
			}
			if (A.lastTab==0) {
				do_recent_search(key);
			}
		}
	}

	private String getKeyXmlFile() {
		// Each tab keeps its own search history file. Tab 4 and any other tab number fall through
		// to "annot_search".
		String s = A.xml_files_folder + "/" + 
				(A.lastTab == 0 ? "dash_search" :
					(A.lastTab == 2 ? "shelf_search" :
						(A.lastTab == 3 ? "files_search" :
							(A.lastTab == 1 ? "net_search" : 
								"annot_search"))));
		return s;
	}
	
	private ArrayList<String> getSavedKeys() {
		// The cache holds one tab's history at a time. Switching tabs changes the file name, which
		// forces a reload from that tab's file.
		if (savedKeys == null || curKeyFile == null || !curKeyFile.equals(getKeyXmlFile())) {
			curKeyFile = getKeyXmlFile();
			savedKeys = T.text2StringList(T.getFileText(getKeyXmlFile()));  
		}
		return savedKeys;
	}
	
	private void saveSearckKey(String key) {
		// Empty or null queries are never stored, so a blank submit leaves the history file
		// untouched.
		if (T.isNull(key)) return;
		
		int i = getSavedKeys().indexOf(key);					
		// Moves an existing key to the front instead of adding a copy, so the list stays free of
		// duplicates and ordered most recent first. Reusing "a" from ["b","a"] gives ["a","b"].
		// Relies on getSavedKeys() having just filled savedKeys.
		savedKeys.add(0, i == -1? key : savedKeys.remove(i));		
		T.saveFileText(getKeyXmlFile(), T.stringList2Text(savedKeys));
	}
	
}
