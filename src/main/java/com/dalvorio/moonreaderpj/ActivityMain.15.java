package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.DropboxSync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	public static boolean isPaused;
	ActionBar actionbar;
	public ArrayList<BookDb.BookInfo> listShelfBooks; 
	private boolean allowRecordRecentLastItem;

	public HashMap<String, Drawable> imageCache = new HashMap<String, Drawable>();

    public abstract class ShelfBookAdapter extends MultiSelectAdapter {
        abstract public int getFirstSelected();
        abstract public ArrayList<BookDb.BookInfo> getSelectedBooks();
    }

	public class CoverFlowImageAdapter extends ShelfBookAdapter {
		private float width = 0;
		private float height = 0;
		private Map<BookDb.BookInfo, WeakReference<Bitmap>> bitmapMap = new HashMap<BookDb.BookInfo, WeakReference<Bitmap>>();
		NinePatchDrawable bg = (NinePatchDrawable) getResources().getDrawable(
				R.drawable.list_bookshadow_woody);
		Bitmap leftShadow = BitmapFactory.decodeResource(getResources(), R.drawable.list_book_thickness);

		private Context context;

		public CoverFlowImageAdapter(Context context, int w, int h) {
			this.context = context;
			this.width = w;
			this.height = h;
			// The check array is sized once from the shelf list, so the list must not grow without
			// clearing the checks, or the index checks below ignore the new books.
			checked = new boolean[listShelfBooks.size()];
		}

		public ArrayList<BookDb.BookInfo> getSelectedBooks() {
			ArrayList<BookDb.BookInfo> list = new ArrayList<BookDb.BookInfo>();
			for (int i = 0; i < listShelfBooks.size(); i++)
				if (checked[i])
					list.add(listShelfBooks.get(i));
			return list;
		}
		
		@Override
		public int getSelectedCount() {
			int j = 0;
			for (int i = 0; i < checked.length; i++)
				if (checked[i])	j++;
			return j;
		}
		
		public int getFirstSelected() {
			for (int i = 0; i < checked.length; i++)
				if (checked[i])	return i;
			return -1;
		}

		@Override
		public void selectAll() {
			for (int i = 0; i < checked.length; i++)
				checked[i] = true;
			actionbar.setTitle("" + checked.length);
			myNotifyDataSetChanged(getShellBooksAdapter());
		}

		@Override
		public void clearChecked() {
			checked = new boolean[listShelfBooks.size()];
			actionbar.setTitle("0");
			myNotifyDataSetChanged(getShellBooksAdapter());
		}
		
        @Override
        public void inverseChecked(int i) {
            // Positions past the check array are ignored rather than throwing.
            if (i < checked.length) {
                checked[i] = !checked[i];
                setActionItemsVisible();

                actionbar.setTitle("" + getSelectedCount());
                if (getSelectedCount() == 0)
                    forceHideSelectState();
                myNotifyDataSetChanged(getShellBooksAdapter());
            }
        }

        @Override
        public void setChecked(int i) {
            if (i <= checked.length - 1) {
                checked[i] = true;
                actionbar.setTitle("" + getSelectedCount());
                myNotifyDataSetChanged(getShellBooksAdapter());
            }
        }

		@Override
		public Bitmap getItem(int position) {
			BookDb.BookInfo bi = listShelfBooks.get(position);

			Bitmap bitmap = null;
			// Selected covers skip the cache so the tint never leaks into the unselected bitmap
			// kept for the same book.
			if (checked[position]) {
				bitmap = createBitmap(bi, position, true);
			} else {
				WeakReference<Bitmap> weakBitmapReference = bitmapMap.get(bi);

				if (weakBitmapReference != null)
					bitmap = weakBitmapReference.get();

				if (bitmap == null) {
					// create bitmap only if needed
					bitmap = createBitmap(bi, position, false);
					// Weak references let the system reclaim cover bitmaps that are off screen;
					// they are rebuilt on demand.
					bitmapMap.put(bi, new WeakReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public ImageView getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				Context context = parent.getContext();
				imageView = new ImageView(context);
				imageView.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageBitmap(getItem(position));
			return imageView;
		}

		@Override
		public synchronized int getCount() {
			return listShelfBooks.size();
		}

		protected Bitmap createBitmap(BookDb.BookInfo bi, int position, boolean selectedState) {
			Bitmap bitmap = null;
			String thumbFile = A.getShelfCoverFile(bi.filename);
			try {
				String title = null;
				// A path starting with "/" is a real cover image; anything else is treated as a
				// resource id, and the book title is drawn over that generic cover.
				if (!thumbFile.startsWith("/")) {
					title = bi.book;
					if (title.length() > 50)
						title = title.substring(0, 50);
				}

				Drawable img;
				if (imageCache.containsKey(thumbFile)) {
					img = imageCache.get(thumbFile);
				} else if (thumbFile.startsWith("/")) {
					img = A.getFileDrawable(new File(thumbFile), 0, 0);
				} else {
					// Only resource drawables are cached by key; file covers are decoded again
					// each time they are not already in the cache.
					img = getResources().getDrawable(Integer.valueOf(thumbFile));
					if (img!=null) imageCache.put(thumbFile, img);
				}

				// The cover is drawn 1.25 times the configured shelf size, 1.3 times wider again
				// on tablets, with a 10:7 height-to-width ratio; for example 80 px gives w = 100
				// and h = 142.
				int w = A.d(A.shelfCoverSize) * 100 / 80;
				if (A.isTablet) w = w * 130 / 100;
				int h = w * 100/70;
				
			    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); 
			    bitmap.eraseColor(Color.TRANSPARENT);
			    Canvas c = new Canvas(bitmap);
			    Rect r = new Rect();
			    bg.setBounds(0, 0, w, h);
			    bg.draw(c);
			    bg.getPadding(r);
			    if (img==null) img = getResources().getDrawable(R.drawable.flow_base);
			    img.setBounds(r.left, r.top, w - r.right, h - r.bottom);
			    img.draw(c);
			    
			    	// The book thickness shadow covers roughly the left quarter of the cover area.
			    	Rect dstRect = new Rect(r.left, r.top, (w - r.right)/4, h-r.bottom);
			        c.drawBitmap(leftShadow, new Rect(0, 0, leftShadow.getWidth(), leftShadow.getHeight()), dstRect, null);
			    
			    if (title!=null) {
			    	TextPaint p = new TextPaint();
			    	p.setFakeBoldText(true);
			    	p.setShadowLayer(A.df(1), A.df(0.5f), A.df(1), Color.WHITE);
			    	p.setColor(0xff333333);
			    	int fontSize = A.isTablet?13:12;
		    		if (A.isTablet && A.getDensity()==1)
		    			fontSize = 11;
			    	p.setTextSize(fontSize * A.getDensity());
			    	
			    	int drawX = A.d(14);
			    	int maxW = w - A.d(14) * 2 + A.d(2);
			    	float l = Layout.getDesiredWidth(title, p);
					if (l < maxW)
						drawX = (int) ((w - l) / 2); // draw in middle of book
					else {
						// Titles too wide for the cover are cut one character at a time but never
						// below five characters; they then start at the left margin instead of
						// being centred.
						while (l > maxW && title.length() > 5) {
							title = title.substring(0, title.length() - 1);
							l = Layout.getDesiredWidth(title, p);
						}
					}
					
			    	c.drawText(title, drawX, h/3, p);
			    }


				if (selectedState) {
					Paint deafaultPaint = new Paint();
				    deafaultPaint.setColor(0x8885d3ef);
				    // The selection tint is drawn onto the cover itself, so selected covers are
				    // rebuilt every time and never stored in the weak cache.
				    Rect selectRect = new Rect(A.d(5) + r.left / 2, A.d(9), w - r.right, h);
				    c.drawRect(selectRect, deafaultPaint);
				}
			    
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// This will not scale but will flip on the Y axis
				Matrix matrix = new Matrix();
				matrix.preScale(1, -1);
				// Create a Bitmap with the flip matrix applied to it.
				// We only want the bottom half of the image.
				Bitmap reflectionImage = Bitmap
						.createBitmap(bitmap, 0, height / 2, width, height / 2, matrix, false);
				// Create a new bitmap with same width but taller to fit reflection
				Bitmap bitmapWithReflection = Bitmap
						.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_8888);

				// Create a new Canvas with the bitmap that's big enough for
				// the image plus gap plus reflection
				Canvas canvasDraw = new Canvas(bitmapWithReflection);
				// Draw in the original image
				canvasDraw.drawBitmap(bitmap, 0, 0, null);
				// Draw in the gap
				Paint defaultPaint = new Paint();
				// The gap between the cover and its reflection is zero, so the reflection starts
				// directly under the cover.
				int g = 0;
				canvasDraw.drawRect(0, height, width, height + g, defaultPaint);
				// Draw in the reflection
				canvasDraw.drawBitmap(reflectionImage, 0, height + g, null);
				// Create a shader that is a linear gradient that covers the
				// reflection
				Paint paint = new Paint();
				LinearGradient shader = new LinearGradient(0, bitmap.getHeight(), 0,
						bitmapWithReflection.getHeight() + g, 0x70ffffff, 0x00ffffff,
						Shader.TileMode.CLAMP);
				// Set the paint to use this shader (linear gradient)
				paint.setShader(shader);
				// Set the Transfer mode to be porter duff and destination in
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				// Draw a rectangle using the paint with our linear gradient
				canvasDraw.drawRect(0, height, width, bitmapWithReflection.getHeight() + g, paint);
				return bitmapWithReflection;
			} catch (OutOfMemoryError e) {
				bitmap = null;
				try {
					A.error(e);
					clearImageCache();
					System.gc();
					bitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.list_bookshadow_woody);
				} catch (OutOfMemoryError e2) {
				}
			}
			return bitmap;
		}
	}

	public class DownloadCloudRecentAsync extends AsyncTask<Void, Long, Boolean> {
		Context mContext;

		public DownloadCloudRecentAsync(Context context) {
			super();
			A.remoteRecentItem = null;
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String recentListText = A.tmpRecentListText;
				A.tmpRecentListText = null;
				A.remoteRecentItem = null;
				
				String text = null;
            	if (A.syncType==2) {
	                DropboxAPI.Entry ent = A.getDropbox().mApi.metadata(A.getDropboxRecentFile(), 1, null, false, null);
	            	ByteArrayOutputStream os = new ByteArrayOutputStream();
	                A.getDropbox().mApi.getFile(ent.path, null, os, null);
	                text = new String(os.toByteArray());
            	}
            	A.CloudRecentItem dr = new A.CloudRecentItem(text);
            	
            	A.log("#:" + dr.cloudFile + " same device:" + dr.remoteDeviceId.equals(A.deviceRandomID));
            	
            	// The saved list text is put back before uploading, since it was cleared at the
            	// start of the task.
            	A.tmpRecentListText = recentListText;
	            A.uploadCloudRecentList(true);
            	// If the remote entry names the same file as the one last opened here, there is
            	// nothing new to offer; filenames are compared without their folders.
            	if (recentListText!=null && com.dalvorio.books.T.getFilename(dr.filenameInUploadedDevice).equals(com.dalvorio.books.T.getFilename(A.lastFile)))
            		return false;
            	
            	if (dr.ok && !dr.remoteDeviceId.equals(A.deviceRandomID)) {
            		// A remote item found while the activity is paused is dropped rather than
            		// offered.
            		if (isPaused) return false;
            		A.remoteRecentItem = A.validateRemoteRecentItem(dr);
	                return true;
            	} else {
	                return false;
            	}
				
			} catch (Exception e) {
		        // For Dropbox, a missing-folder error is not logged, since no recent file has been
		        // uploaded yet.
		        if (A.syncType == 4) A.error(e);
		        if (A.syncType == 2 && !DropboxSync.isFolderNotExistError(e)) A.error(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			A.log("------recent check: " + result + " A.remoteRecentItem: " + A.remoteRecentItem);
			
            showConnectIndicator(false);
            
            // Nothing is shown when the check failed, or when no remote item came back and the
            // local history is empty or already starts with the last opened file.
            if (!result || A.remoteRecentItem==null && (A.getHistory().size()==0 || A.lastFile.equals(A.getHistory().get(0))))
            	return;
			
            updateRecentList(true);
            // Keeps the list scroll position from being saved as the last item while the selection
            // is reset to the top.
            allowRecordRecentLastItem = false;
        	A.recent_last_item = 0;
            setRecentListViewSelection();
            
            String tag = getString(R.string.recent_list_synced, A.syncType == 2 ? "Dropbox" : "Gdrive");
            String bookName = A.remoteRecentItem!=null?A.remoteRecentItem.bookName : 
            	getBookName(A.getHistory().get(0), BookDb.getBookFromAll(A.getHistory().get(0)));
            if (A.openFromRemoteRecent!=null)
            	bookName += ", " + A.openFromRemoteRecent.readingProgress + "%";
            com.dalvorio.books.T.showToastText(ActivityMain.this, Html.fromHtml(tag+":<br><b><font color=\"#FFFF00\">" + bookName + "</font></b>"), Toast.LENGTH_LONG);
            
		}
	}

	public class StatisticsBooksAdapter extends BaseAdapter {
		public ArrayList<String> list;
		SharedPreferences sp1;

		public StatisticsBooksAdapter() {
			createList();
		}
		
		public void createList() {
			list = new ArrayList<String>();
			for (int i = 0; i < A.getHistory().size(); i++) {
				BookDb.ReadStatistics r = BookDb.getSavedStatistics(A.getHistory().get(i), false);
				if (r==null) continue;
				try {
					ArrayList<String> dates = com.dalvorio.books.T.text2StringList(r.dates);
					for (String s : dates) {
						long d = Long.valueOf(s);
						// Stored dates are day counts; multiplying by 86,400,000 gives epoch
						// milliseconds to compare with the statistics range. A book is listed
						// once, on its first day inside the range.
						d = d * 24L * 60L * 60L * 1000L;
						if (d >= A.statistics_start_day && d <=A.statistics_end_day) {
							list.add(A.getHistory().get(i));
							break;
						}
					}
				} catch (Exception e) {
					A.error(e);
				}
			}
		} 
		
		public void notifyDataSetChanged() {
			// The list is rebuilt only when a statistics action has been flagged, and the flag is
			// cleared so later refreshes reuse the list.
			if (A.hasStatisticsAction) {
				createList();
				A.hasStatisticsAction = false;
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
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
			LinearLayout lay;
			if (convertView == null) {
				lay = (LinearLayout) LayoutInflater.from(ActivityMain.this).inflate(
						R.layout.statistics_book_list_item, null);
			} else {
				lay = (LinearLayout) convertView;
			}

			String filename = list.get(position);
			BookDb.BookInfo bi = BookDb.getBook(filename);
			String book = bi==null ? com.dalvorio.books.T.getFilename(filename) : bi.book;
			
			TextView bookName = (TextView) lay.findViewById(R.id.bookTv);
			TextView speedTv = (TextView) lay.findViewById(R.id.dateTv);
			TextView date1 = (TextView) lay.findViewById(R.id.date1);
			TextView date2 = (TextView) lay.findViewById(R.id.date2);
			TextView progressTv = (TextView) lay.findViewById(R.id.progressTv);
			bookName.setText((position+1) + ". " + book);

			if (A.mainNightTheme) {
				lay.setBackgroundColor(getResources().getColor(R.color.material_grey_600));
				lay.findViewById(R.id.bookLay).setBackgroundColor(getResources().getColor(R.color.material_grey_700));
				date1.setTextColor(getResources().getColor(R.color.material_grey_300));
				date2.setTextColor(getResources().getColor(R.color.material_grey_300));
				bookName.setTextColor(getResources().getColor(R.color.material_grey_200));
				speedTv.setTextColor(getResources().getColor(R.color.material_grey_200));
				progressTv.setTextColor(getResources().getColor(R.color.material_grey_200));
			}

			String progress = "0%";
			// The stored value is read as text after the first colon, so "x:42%" shows "42%"; with
			// no colon the progress stays "0%". Keys are looked up in lower case.
			if (sp1 == null) sp1 = getSharedPreferences("positions10", Activity.MODE_PRIVATE);
			if (sp1.contains(filename.toLowerCase())) {
				String s = sp1.getString(filename.toLowerCase(), "");
				if (s.indexOf(":") != -1) progress = s.substring(s.indexOf(":") + 1);
			}
			
			String time = "0";
			String speed = "0";
			long d1 = 0, d2 = 0;
			BookDb.ReadStatistics r = BookDb.getSavedStatistics(filename, false);
			if (r != null && r.usedTime > 0 && r.readWords > 0) {
				try {
					time = "" + new DecimalFormat("0.0").format(r.usedTime / 60f / 60f / 1000f);
					// Integer division truncates to whole minutes before the float conversion, and
					// the floor of one minute keeps short sessions from dividing by zero or
					// inflating speed.
					float minutes = r.usedTime / 60 / 1000;
					if (minutes < 1) minutes = 1;
					speed = "" + new DecimalFormat("0").format(r.readWords / minutes);
				} catch (Exception e) {
					A.error(e);
				}
			}
			
			if (r!=null && r.dates.length()>0) {
				try {
					// Drops the trailing separator so the first and last day numbers can be split
					// on newlines, e.g. "18000\n18005\n" gives day 18000 and day 18005.
					String s = r.dates.substring(0, r.dates.length() - 1);
					d1 = s.indexOf("\n");
					d2 = s.lastIndexOf("\n");
					d1 = Long.valueOf(d1==-1 ? s : s.substring(0, (int) d1));
					// Since d1 has already been parsed as a day number here, it equals -1 only if
					// the stored day itself was -1, not when there is a single line.
					d2 = d1==-1 ? -1 : Long.valueOf(s.substring((int) d2 + 1));
					
					d1 = d1 * 24L * 60L * 60L * 1000L;
					if (d2!=-1) {
						d2 = d2 * 24L * 60L * 60L * 1000L;
						// A single recorded day yields equal first and last values, so the second
						// date and the dash between them are hidden.
						if (d2==d1) d2 = 0;
					}
				} catch (Exception e) {
					A.error(e);
				}
			}
			
			date1.setVisibility(d1==0 ? View.GONE: View.VISIBLE);
			date2.setVisibility(d2==0 ? View.GONE: View.VISIBLE);
			lay.findViewById(R.id.dateMiddle).setVisibility(d2==0 ? View.GONE: View.VISIBLE);
			
			lay.findViewById(R.id.dotUp).setVisibility(position==0 ? View.INVISIBLE: View.VISIBLE);
			
			date1.setText(d1 > 0 ? com.dalvorio.books.T.dateToStr(d1, A.getLocale()) : "");
			date2.setText(d2 > 0 ? com.dalvorio.books.T.dateToStr(d2, A.getLocale()) : "");
			
			speedTv.setText(time + " " + getString(R.string.hours) + ", " + speed + getSpeedTagShort());
			progressTv.setText(progress);
			return lay;
		}

	}

}
