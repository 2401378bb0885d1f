package com.dalvorio.moonreaderpj;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.format.Formatter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.components.BaseCompressor;
import com.dalvorio.components.MyDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	/**
	 * Pager adapter that maps any adapter position onto five pages (dash, library, shelf, files,
	 * statistics) and keeps one view per page so a cycled position reuses it.
	 */
	public class MainPagerAdapter extends PagerAdapter {
		SparseArray<View> views = new SparseArray<View>();
		
		@Override
        public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0.equals(arg1);
        }
		
		@Override
        public Object instantiateItem(ViewGroup container, int position) {
			// Folding by 5 lets the very large count below cycle through the same five pages; e.g.
			// position 7 shows page 2, the shelf.
			position = position % 5;
			// The inflater and container are kept on the activity so the show_main_* calls below
			// can build their pages into this pager.
			mainPagerInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mainPagerContainer = container;
			
			View v;
			switch(position) {
				case 1:
					v = show_main_library(false);
					break;
				case 2:
					v = show_main_shelf(false);
					break;
				case 3:
					v = show_main_files(false);
					break;
				case 4:
					v = show_main_statistics(false);
					break;
				default:
					v = show_main_dash(false);
			}
			// Each page view is added to the pager only once; later positions that fold onto the
			// same page reuse that view and only relayout it, since destroyItem never removes
			// anything.
			if (views.get(position) == null) {
				((ViewPager) container).addView(v, 0);
				views.put(position, v);
				
			} else {
				v.requestLayout();
			}
			
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        // a very large count lets the pager cycle through its five pages
        @Override
        public int getCount() {
            return 1000000;
        }
	}
	
	
	/**
	 * Base for list adapters with a checkbox per row; checked is indexed by row position and must
	 * match the row count.
	 */
	public abstract class MultiSelectAdapter extends BaseAdapter {
		public boolean[] checked;

		abstract public int getSelectedCount();
		abstract public void selectAll();
		abstract public void clearChecked();
		abstract public void inverseChecked(int i);
		abstract public void setChecked(int i);

	}
	
	
	/**
	 * Adapter for the file list; rows come from fileList maps keyed by "name", "fullname",
	 * "image", "date", "size" and optionally "special".
	 */
	public class MyFileSimpleAdapter extends MultiSelectAdapter {

		
		/**
		 * Assumes checked is as long as fileList; call clearChecked after fileList changes or this
		 * can index past the array.
		 */
		public ArrayList<String> getSelectedFiles() {
			ArrayList<String> list = new ArrayList<String>();
			for (int i=0; i<fileList.size(); i++)
				if (checked[i]) {
					list.add((String)fileList.get(i).get("fullname"));
				}
			return list;
		}
		
		/**
		 * Only the first checked row decides the result; cloud folders are recognised by their
		 * icon id because cloud paths cannot be checked on disk.
		 */
		public boolean isSelectedCloudFolder() {
			if (!isLocal()) {
				for (int i=0; i<fileList.size(); i++)
					if (checked[i]) {
						int icon = (Integer) fileList.get(i).get("image");
						return icon == R.drawable.iconfolder || icon == R.drawable.aishare;
					}
			}
			return false;
		}
		
		public int getSelectedCount() {
			int i = 0;
			for (int j=0; j<checked.length; j++) 
				if (checked[j]) i++;
			return i;
		}
		
		/**
		 * Rows marked "special" are never selected, so the title shows the count actually checked
		 * rather than the row count.
		 */
		public void selectAll() {
			int i=0;
			for (int j=0; j<checked.length; j++) {
				if (!fileList.get(j).containsKey("special")) {
					i++;
					checked[j] = true;
				}
			}
			actionbar.setTitle(i + "");
			myNotifyDataSetChanged(fileLv);
		}
		
		public void clearChecked() {
			// A fresh array both clears every mark and resizes checked to the current fileList.
			checked = new boolean[fileList.size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(fileLv);
		}
		
		public void inverseChecked(int i) {
			// Out-of-range positions are ignored, so a click on a row added after the last resize
			// does nothing.
			if (i<checked.length) {
				checked[i] = !checked[i];
				setActionItemsVisible();
				actionbar.setTitle(getSelectedCount() + "");
				// Unchecking the last row leaves selection mode.
				if (getSelectedCount() == 0)
					forceHideSelectState();
				myNotifyDataSetChanged(fileLv);
			}
		}
		
		public void setChecked(int i) {
			if (i<=checked.length-1) {
				checked[i] = true;
				setActionItemsVisible();
				actionbar.setTitle(getSelectedCount() + "");
				myNotifyDataSetChanged(fileLv);
			}
		}
		
		public MyFileSimpleAdapter() {
			super();
			checked = new boolean[fileList.size()];
		}

		public int getCount() {
				return fileList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public String getFilename(int position) {
			return (String) fileList.get(position).get("fullname");
		}
		
		/**
		 * Returns the text after the last dot, or an empty string when there is none; e.g.
		 * "a.b.epub" gives "epub".
		 */
		public String getFileExt2(String filename) {
			int p = filename.lastIndexOf(".");
			if (p == -1) return "";
			return filename.substring(p+1, filename.length());
		}
		
		View.OnClickListener onOverflowClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row position is stored as the tag in getView, so this listener is shared by
				// all rows.
				final int position = (Integer) v.getTag();
				final String filename = (String) fileList.get(position).get("fullname");
				boolean isFolder;
				int icon = (Integer) fileList.get(position).get("image");
				if (isLocal())
					isFolder = com.dalvorio.books.T.isFolder(filename);
				else
					isFolder = icon == R.drawable.iconfolder || icon == R.drawable.aishare;

				if (isFolder) {
					// Cloud folders are stored as favorites with a source prefix so the same path
					// on different sources stays distinct; files_from 2 and 4 pick the prefix,
					// others use none.
					String folder = (A.files_from == 2? A.DROPBOX_TAG : (A.files_from == 4? A.GDRIVE_TAG : "")) + filename;
					if (A.getFavFolders().indexOf(folder) == -1) {
						A.addFavFolder(folder);
						((ImageView)v).setImageResource(R.drawable.favorite1);
					} else {
						A.deleteFavFolder(folder);
						((ImageView)v).setImageResource(R.drawable.favorite0);
					}
				
				} else {
					// The menu indexes below must stay in step with the which values in the click
					// handler; the extra eleventh entry exists only in the pro version.
					int len = A.isProVersion? 11 : 10;
					String[] items = new String[len];
					items[0] = A.getStringArrayItem(R.array.shelf_popup, 1);
					items[1] = getString(R.string.import_ebooks) + " (" +getString(R.string.add_to_favorites) + ")";
					items[2] = A.getStringArrayItem(R.array.file_related, 6);
					items[3] = "-";
					items[4] = A.getStringArrayItem(R.array.file_related, 3);
					if (!isLocal()) items[4] = items[4] + " | " + getString(R.string.download);
					items[5] = A.getStringArrayItem(R.array.file_related, 4);
					items[6] = A.getStringArrayItem(R.array.file_related, 5);
					items[7] = "-";
					items[8] = getString(R.string.send_file);
					items[9] = A.getStringArrayItem(R.array.file_related, 2);
					if (!isLocal()) { 
						// Entries that cannot act on cloud files are blanked rather than removed
						// so the remaining indexes keep their meaning.
						items[0] = " "; items[1] = " "; items[8] = " "; items[9] = " ";
					} 
					if (A.isProVersion) 
						items[10] = isLocal()? getString(R.string.add_to_desktop) : " ";
					
					new MyDialog(ActivityMain.this, v, items, new MyDialog.MenuItemClick() {
						
						@Override
						public void onClick(int which) {
							// Records which source the operation started from, as the paste or
							// delete may run after the browser has moved elsewhere.
							fileOperationFrom = A.files_from;
							selectedFiles = new ArrayList<String>();
							selectedFiles.add(filename);
							if (which == 0 && isLocal())
								importSingleBook(filename, false);
							if (which == 1 && isLocal())
								addFilesToFavorite(selectedFiles);
							if (which == 2) {
								if (!isLocal()) 
									deleteCloudFiles(selectedFiles);
								else deleteSelectedFiles(true);
							}
							if (which == 4) {
								isMoveFile = false;
								showPasteBar();
							}
							if (which == 5) {
								isMoveFile = true;
								showPasteBar();
							}
							if (which == 6) renameBookFile(filename);
							if (which == 8 && isLocal())
								A.sendFile(ActivityMain.this, BaseCompressor.getZRCacheFile(filename));
							if (which == 9 && isLocal())
								com.dalvorio.books.T.openFileWithDefaultApp(ActivityMain.this, filename);

							if (which == 10 && isLocal())
								ActivityMain.do_add_desktop(ActivityMain.this, filename, com.dalvorio.books.T.getFilename(filename));
						}
					}).showOverflow(v);
				}

			}
		};

		/**
		 * Rows are recycled, so every branch must reset visibility, clickability and sizes set by
		 * the other kind of row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout lay;
			if (convertView == null)
				lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(R.layout.file_row, null);
			else
				lay = (LinearLayout) convertView;
			
			//selected
			if (checked.length > position && checked[position]) {
				lay.setBackgroundResource(
						R.drawable.list_selector_background_transition_holo_dark);
			} else {
				lay.setBackgroundColor(0);
			}

			String name = (String) fileList.get(position).get("name");
			final TextView typeTv = (TextView) lay.findViewById(R.id.type);
			final ImageView menuB = (ImageView) lay.findViewById(R.id.overflow1);
			final ImageView iv = (ImageView) lay.findViewById(R.id.fileImage);
			resetImageViewHeight(iv, A.fileCoverSize);
			
			// Names starting with "#*#" are section headers: "#*#1" for folders, any other for
			// files; the divider shows only above the files header when folders are also listed.
			if (name.startsWith("#*#")) { 
				//type header
				iv.getLayoutParams().height = A.d(A.fileCoverSize) * 6/10;
				iv.setVisibility(View.INVISIBLE);
				lay.setBackgroundColor(0);
				lay.setClickable(true);
				lay.findViewById(R.id.infoLay).setVisibility(View.GONE);
				menuB.setVisibility(View.GONE);
				typeTv.setVisibility(View.VISIBLE);
				typeTv.setText(getString(name.equals("#*#1")? R.string.Folders : R.string.files));
				lay.findViewById(R.id.line).setVisibility(fileListHasFolder && name.equals("#*#2")? View.VISIBLE : View.GONE);
				
			} else {
				lay.setClickable(false);
				iv.setVisibility(View.VISIBLE);
				lay.findViewById(R.id.infoLay).setVisibility(View.VISIBLE);
				menuB.setVisibility(View.VISIBLE);
				typeTv.setVisibility(View.GONE);
				lay.findViewById(R.id.line).setVisibility(View.GONE);
				boolean showDetail = A.showFileDetail;
	
				String fullname = (String) fileList.get(position).get("fullname");
				boolean isBookFile = A.isSupportedFile(fullname);
	
				long date = (Long) fileList.get(position).get("date");
				long size = (Long) fileList.get(position).get("size");
				Drawable d;
				TextView fileTv = (TextView) lay.findViewById(R.id.fileName);
				fileTv.setTextColor(getFileTitleColor());
				fileTv.getPaint().setFakeBoldText(A.shelfBoldFont);
				TextView fileDate = (TextView) lay.findViewById(R.id.fileDate);
				fileDate.setTextSize(A.shelfFontSize > 16? A.shelfFontSize - 6 : 10);
				
				TextView fileCount = (TextView) lay.findViewById(R.id.fileCount);
				
				int iconId = (Integer) fileList.get(position).get("image");
				boolean isFolder;
				if (!isLocal()) {
					isFolder = iconId == R.drawable.iconfolder || iconId == R.drawable.aishare;
					fileTv.setText(isBookFile && showDetail? com.dalvorio.books.T.getOnlyFilename(name) : com.dalvorio.books.T.getFilename(name));
					fileCount.setText("");
					String date_str = (A.files_type == 3 || A.files_type == 5)? com.dalvorio.books.T.getFilePath(fullname) +"\n" : "";  
					date_str += com.dalvorio.books.T.dateTimeToStr(date) + (isFolder? "" : " - " + Formatter.formatFileSize(ActivityMain.this, size)) + 
							(!isBookFile? "" : (" - " + getFileExt2(fullname)));
					fileDate.setText(date_str);
					fileCount.setTextSize(A.shelfFontSize);
					fileTv.setTextSize(!isFolder && !isBookFile? A.shelfFontSize-2 : A.shelfFontSize);
					d = getResources().getDrawable(iconId);
					
				} else {
					isFolder = com.dalvorio.books.T.isFolder(fullname);
					File fi = new File(fullname);
					int count = 0;
					// A trailing slash marks a folder inside an open archive, whose entries come
					// from the compressor instead of the disk.
					if (fullname.endsWith("/") || fi.isDirectory()) {
						// A failed listing, or a null array from listFiles, leaves count at 0,
						// which shows no count.
						try {
							if (zipper != null && fullname.endsWith("/"))
								count = zipper.getFileList(fullname).size();
							else
								count = fi.listFiles().length;
						} catch (Exception e) {
						}
						if (showDetail)
							fileDate.setText(date == 0 ? "" : com.dalvorio.books.T.dateTimeToStr(date));
						fileTv.setText(name);
	
					} else { //files
						if (showDetail)
							fileDate.setText((A.files_type == 1? com.dalvorio.books.T.getFilePath(fullname)+"\n" : "") + (date == 0 ? "" : com.dalvorio.books.T.dateTimeToStr(date)) + " - "
									+ (size == 0 ? "" : Formatter.formatFileSize(ActivityMain.this, size))
									+ (fullname.endsWith("/") || isFolder || !isBookFile? "" : " - " + getFileExt2(fullname)) 
									);
						fileTv.setText(isBookFile && showDetail? com.dalvorio.books.T.getOnlyFilename(fullname) : com.dalvorio.books.T.getFilename(fullname));
	
					}
					fileCount.setText(count == 0 ? "" : ("(" + count + ")"));
					fileCount.setTextSize(A.shelfFontSize);
	
					if (fullname.endsWith("/") || fi.isDirectory() || isBookFile)
						fileTv.setTextSize(A.shelfFontSize);
					else
						fileTv.setTextSize(A.shelfFontSize - 2);

					// Local rows may show a cover or type icon derived from the file, so the icon
					// id is passed as a fallback.
					d = getIconDrawable(iv, fullname, iconId);
				}
				iv.setImageDrawable(d);
	
				if (!showDetail) {
					lay.findViewById(R.id.detailLay).setVisibility(View.GONE);
					lay.findViewById(R.id.detailLay).setVisibility(View.GONE);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lay.findViewById(R.id.filenameLay).getLayoutParams();
					lp.topMargin = 0;
					lp.bottomMargin = 0;
				} else {
					lay.findViewById(R.id.detailLay).setVisibility(View.VISIBLE);
				}
				
				if (isFolder) {
					menuB.setPadding(A.d(8.0F), A.d(8.0F), A.d(8.0F), A.d(8.0F));
					// Folder rows turn the overflow button into a favorite star reflecting whether
					// the path is saved.
					menuB.setImageResource(A.getFavFolders().indexOf(fullname) == -1? R.drawable.favorite0 : R.drawable.favorite1);
				} else {
					menuB.setPadding(0, A.d(12.0F), A.d(8.0F), A.d(12.0F));
					menuB.setImageResource(R.drawable.overflow_small);
				}
				menuB.setTag(position);
				
				menuB.setOnClickListener(onOverflowClick);
				// Keeps the overflow button of the last row for use elsewhere in the activity.
				if (position == getCount()-1) lastMenuB = menuB;
			}
			
			return lay;
		}

	}
	
	public ArrayList<Map<String, Object>> fileList;
	public ArrayList<String> selectedFiles; 
	private boolean fileListHasFolder;
	private int fileOperationFrom;
	private View lastMenuB;
	public ListView fileLv;
	public boolean isMoveFile;
	
	com.dalvorio.components.BaseCompressor zipper;
    ActionBar actionbar;
	LayoutInflater mainPagerInflater;
	ViewGroup mainPagerContainer;
}
