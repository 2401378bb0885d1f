package com.dalvorio.moonreaderpj;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.components.MyDialog;
import com.dalvorio.staticlayout.BookmarkItem;
import java.util.ArrayList;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	ActionBar actionbar;
	boolean isSelectedState;
	
    TextView annotAll;
    ArrayList<BookMarkAct.AnnotItem> annots;
    String annotKey=null;
    boolean annotUpdated=false;
    
    public abstract class MultiSelectAdapter extends BaseAdapter {
    	public boolean[] checked;
    	
    	public abstract int getSelectedCount();
    	public abstract void selectAll();  
    	public abstract void clearChecked();
    	public abstract void inverseChecked(int i);
    	public abstract void setChecked(int i);
    	
    }
    
    // Annotation list (bookmarks, highlights and notes) of one book, with multi-select support
	public class StatisticsOneBookAnnotsAdapter extends MultiSelectAdapter {
    	public String filename;
    	int column=1;
    	
		@Override
		public int getSelectedCount() {	
			 int count=0;
			 for (int i=0; i<checked.length; i++)
			  	if (checked[i]) count++;
			 return count;
		}
		
		@Override
		public void selectAll() {		
			for (int i=0; i<checked.length; i++)
				checked[i]=true;
			// The action bar title shows the number of selected items.
			actionbar.setTitle(checked.length+"");
			super.notifyDataSetChanged();
			
		}
		@Override
		public void clearChecked() {	
			checked = new boolean[annots.size()];
			actionbar.setTitle("0");
			super.notifyDataSetChanged();
			
		}

		@Override
		public void inverseChecked(int i) {
		    if (i<checked.length) {
		    	checked[i]=!checked[i];
		    	setActionItemsVisible();
		    	actionbar.setTitle(getSelectedCount()+"");	
		    	// Clearing the last checked item leaves selection mode.
		    	if (getSelectedCount()==0) forceHideSelectState();
		    	super.notifyDataSetChanged();
		    }
		}
		
		@Override
		public void setChecked(int i) {
		    if (i<= checked.length-1) {
		    	checked[i]=true;
		    	setActionItemsVisible();
		    	actionbar.setTitle(getSelectedCount()+"");		    	
		    	super.notifyDataSetChanged();
		    }
		}
		
		/**
		 * Every refresh rebuilds annots from the file and the current search key. Any local
		 * removal made before this call is overwritten by the reloaded list.
		 */
		public void notifyDataSetChanged() {
			annots=createAnnotList(filename, annotKey);   
            if (!com.dalvorio.books.T.isNull(annotKey)) annotAll.setVisibility(View.VISIBLE);
            super.notifyDataSetChanged();
		}
		
		public StatisticsOneBookAnnotsAdapter(String selectedFile) {
			column=getListColumn();
			filename=selectedFile;
			annots=createAnnotList(filename, annotKey); 
            if (!com.dalvorio.books.T.isNull(annotKey)) annotAll.setVisibility(View.VISIBLE);
            
            checked = new boolean[annots.size()];
		}
		
		@Override
		public int getCount() {
			int c=annots.size();
			// Each list row holds "column" annotations. Example: 7 annotations in 3 columns give
			// 7/3=2 full rows plus 1 partial row, so 3 rows.
			int i=c/column;
			// A partial last row is counted only when column>1; with one column, c%1 is always 0
			// anyway.
			return i+ (column>1 && c%column>0?1:0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		View.OnLongClickListener onBookLongClick=new View.OnLongClickListener() {	
			@Override
			public boolean onLongClick(View v) {
				// annots may have been rebuilt since checked was sized, so checked is reallocated
				// to match before any selection is stored.
				if (checked.length!=annots.size()) 
					checked = new boolean[annots.size()];
				
			    int position = (Integer) v.getTag();
				boolean b=false;
				// A long click starts selection mode only when it is not already active. Returning
				// false otherwise leaves the long click unconsumed.
				if (!isMultiItemsSelected()) {
					show_select_state(true);
					setChecked(position);	
					b=true;
				}
				return b; //true consumes the long click
			}
		};
    	
		View.OnClickListener onBookClick=new View.OnClickListener() {
			public void onClick(View v) {
			    int position = (Integer) v.getTag();
			    // The position tag can be stale after deletions, so it is checked against the
			    // current list size.
			    if (position<annots.size()) {
					if (isSelectedState)
						inverseChecked(position);
					else {
						BookMarkAct.AnnotItem n=annots.get(position);  
		        		
			        	if (com.dalvorio.books.T.isFile(filename)) {
			        		// Edits made in this list are flagged for upload before the reader
			        		// opens.
			        		if (annotUpdated) A.hasNewNoteForUpload=true;
			        		Intent intent = new Intent(ActivityMain.this, ActivityTxt.class);
							intent.putExtra("bookFile", filename);
							intent.putExtra("position", n.position);
							intent.putExtra("chapter", n.chapter);
							intent.putExtra("splitIndex", n.splitIndex);
			        		startActivityForResult(intent, 0);
			        	} else com.dalvorio.books.T.showAlertText(ActivityMain.this, getString(R.string.error), "\""+filename+"\" "+getString(R.string.not_exists));
					}
			    }
			}
		};
		
		View.OnClickListener onOverflowClick=new View.OnClickListener() {
			public void onClick(View v) {
			    final int position = (Integer) v.getTag();
			    
			    final BookMarkAct.AnnotItem n=annots.get(position);
			    
 			    final String[] items;
 			    
 			    // Menu layouts by type: a note has share, edit, delete, delete all; a highlight
 			    // has share, delete, delete all; a bookmark has edit, delete, delete all. The last
 			    // slot is always "delete all", filled in at line 184.
 			    if (n.resId==R.drawable.bmnote) 
 	        		items=new String[] {getString(R.string.share), A.getStringArrayItem(R.array.catalog_popup_menu, 1), A.getStringArrayItem(R.array.one_file_bookmark, 1), null};
 			    else
 			    	if (n.resId==R.drawable.bmhighlight) 
 	 	        		items=new String[] {getString(R.string.share), A.getStringArrayItem(R.array.one_file_bookmark, 1), null};
 	 			    else
 			    		items=new String[] {A.getStringArrayItem(R.array.catalog_popup_menu, 1), A.getStringArrayItem(R.array.one_file_bookmark, 1), null};
 			    
		        items[items.length-1]=A.getStringArrayItem(R.array.one_file_bookmark, 2);
		        
		        new MyDialog(ActivityMain.this, v, items, new MyDialog.MenuItemClick() {         		
        			public void onClick(int which) {
        				boolean isHighlight = n.resId==R.drawable.bmhighlight;
        				// Index 0 means share only when the item carries a note or highlight; for
        				// a bookmark, index 0 is edit.
        				if (n.note!=null && which==0) {	//share highlight or note
        					//create text
        					String text="\""+n.note.original+"\"";	
        					if (!n.note.note.equals("")) 
        						text+=" ("+n.note.note+")";
        					
        					//share it
        					 Intent share = new Intent(Intent.ACTION_SEND);
 		                    share.setType("text/plain");
 		                    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_page)+": "+getBookName(filename, BookDb.getBook(filename)));
 		                    share.putExtra(Intent.EXTRA_TEXT, text);

 		                    startActivity(Intent.createChooser(share, null));	 	                   	
        				} else if (n.note==null && which==0 || n.note!=null && !isHighlight && which==1) {	//edit bookmark name or note
		        			if (n.bookmarkItem!=null) {
		        				final A.Bookmarks bms=A.getBookmarksOfOneFile(filename);
		        				if (bms!=null) new PrefEditBookmark(ActivityMain.this, n.name, new PrefEditBookmark.OnAfterEdit(){
									@Override
									public void AfterEdit(String result, Integer editColor) {
		        						//change bookmark name and color
					        			A.Bookmark bookmark=bms.list.get(position);											
										n.name=bookmark.name=result;
					    				bms.list.get(position).color=editColor;		    				
					        			// Removing and then re-adding the record stores the
					        			// changed name and color.
					        			BookDb.removeBookmark(n.bookmarkItem);
					    		        BookDb.addBookmark(n.bookmarkItem);
					        		
					    		        refreshList(-1);
									}}, bms.list.get(position).color);
		        			} else if (n.resId==R.drawable.bmnote) {
			        			final EditText et = new EditText(ActivityMain.this);
			        			et.setText(n.note.note);			        			
			        			
			        			new MyDialog.Builder(ActivityMain.this)
			        			.setView(et)  
			        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        				public void onClick(DialogInterface dialog, int button) {
			        					n.note.note=et.getText().toString();
			        					// The note is removed and inserted again so that the
			        					// edited text is saved.
			        					BookDb.removeNote(n.note);
			        					BookDb.insertNote(n.note);
			        						
			        					refreshList(-1);
			        				}
			        			})
			        			.setNegativeButton(android.R.string.cancel, null)
			        			.show();
		        			}
        				} else if (which==items.length-1) {	//delete ALL bookmarks and notes of a file
        					final String sItem=A.getStringArrayItem(R.array.one_file_bookmark, 2);
        					new MyDialog.Builder(ActivityMain.this)
        			 	    .setTitle(R.string.confirmation)
        			 	    .setMessage(sItem+"?")     		 				
        			 	    .setPositiveButton(android.R.string.yes, new  DialogInterface.OnClickListener() {
        			 			public void onClick(DialogInterface dialog, int whichButton) {
        			 				A.Bookmarks bm=null;
        			 				// Bookmarks and notes are deleted through different stores.
        			 				// The bookmark list is fetched once and then reused for every
        			 				// bookmark entry.
        			 				for (BookMarkAct.AnnotItem n : annots) {
					        			if (n.bookmarkItem!=null) {
					        				// bm stays null if the file has no bookmark list, and
					        				// then bookmark entries are skipped.
					        				if (bm==null) bm=A.getBookmarksOfOneFile(filename);
					        				  
					        				if (bm!=null) bm.remove(n.bookmarkItem);
					        			} else BookDb.removeNote(n.note);
					        		}
					        		
					        		refreshList(-1);  
        			 			} 
        			 		})
        			 	    .setNegativeButton(android.R.string.no, null).show();
        				} else if (n.note==null && which==1 || n.note!=null && isHighlight && which==1 || which==2) { //delete bookmark or note
        					if (n.bookmarkItem!=null) {
        						A.Bookmarks bm=A.getBookmarksOfOneFile(filename);
				        		if (bm!=null) bm.remove(n.bookmarkItem);			 	    			
        					} else BookDb.removeNote(n.note);
        					
		        			refreshList(position);
        				}
        			}
        		}).showOverflow(v);
			}
		};
    	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	LinearLayout lay;
	    	View[] items=new View[column];
	    	if (convertView==null) {
	    		lay=new LinearLayout(ActivityMain.this);
	    		for (int i=0; i<items.length; i++) {
		    		items[i]=LayoutInflater.from(ActivityMain.this).inflate(R.layout.annotation_item, null);
		    		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    		lp.weight=5;
		    		lay.addView(items[i], lp);
		    	}
	    	} else {
	    		lay=(LinearLayout)convertView;
	    		// A recycled row may have a different child count from the current column value;
	    		// only the first "column" children are reused.
	    		for (int i=0; i<lay.getChildCount(); i++) {
	    			if (i<items.length) items[i]=lay.getChildAt(i);
	    		}
	    	}
    		
    		for (int i=0; i<items.length; i++) {
    			// Rows are filled left to right, so row 2 of a 3-column list shows annotations 6,
    			// 7 and 8. Cells past the end of the list stay INVISIBLE rather than GONE, so the
    			// row keeps its width split.
    			int index=column*position+i;
				if (index>=annots.size()) {
					items[i].setVisibility(View.INVISIBLE);
				} else {		
					items[i].setVisibility(View.VISIBLE);
		    		BookmarkItem tv=(BookmarkItem)items[i].findViewById(R.id.TextView01);
					ImageView iv = (ImageView)items[i].findViewById(R.id.ImageView01);
					TextView noteTv = (TextView)items[i].findViewById(R.id.noteTv);
					TextView timeTv = (TextView)items[i].findViewById(R.id.timeTv);
					if (A.mainNightTheme) {
						((CardView)items[i].findViewById(R.id.cardView)).setCardBackgroundColor(getResources().getColor(R.color.material_grey_700));
						tv.setTextColor(getResources().getColor(R.color.material_grey_200));
						noteTv.setTextColor(getResources().getColor(R.color.material_grey_300));
						timeTv.setTextColor(getResources().getColor(R.color.material_grey_400));
					}
					if (A.isTablet) {
						tv.setTextSize(15.0f);
						noteTv.setTextSize(15.0f);
						timeTv.setTextSize(13);
					}
					
					BookMarkAct.AnnotItem n=annots.get(index);  
	        		if (n.note!=null && n.note.note.length()>0) {
	        			noteTv.setVisibility(View.VISIBLE);
	        			
	        			noteTv.setText(annotKey==null?n.note.note:Html.fromHtml(boldKey(n.note.note, annotKey)));
	        		} else noteTv.setVisibility(View.GONE);
					int resId = n.resId;	
					if (resId==R.drawable.bmtag) {
						Drawable d=getResources().getDrawable(R.drawable.bookmark_tag);
						// A nonzero bookmark color tints the tag icon. mutate() keeps the tint
						// from being shared with other drawables loaded from the same resource.
						if (n.bookmarkItem.color!=0)
							d.mutate().setColorFilter(new LightingColorFilter(0x00000000, n.bookmarkItem.color));
						else
							d.mutate().setColorFilter(null);
						iv.setImageDrawable(d);
					} else iv.setImageResource(resId);
					
					Object text=n.bookmarkItem==null?BookMarkAct.createSp(n.note, n.number, annotKey):
							(annotKey==null?n.name:Html.fromHtml(boldKey(n.name, annotKey)));						
						
					tv.setText((CharSequence)text);
					
					tv.squiggly=n.note==null?false:n.note.squiggly;
					// Squiggly underline range: it starts after the first ". " separator in the
					// displayed text. Example: "3. abc" gives a start of 3, and the end is start
					// plus the trimmed original length, with newlines counted as spaces.
					tv.s_start=!tv.squiggly?0:((CharSequence)text).toString().indexOf(". ")+2;
					tv.s_end=!tv.squiggly?0:tv.s_start+n.note.original.replace("\n", " ").trim().length();

					timeTv.setText(com.dalvorio.books.T.dateToStr(n.time, A.getLocale())+" "+com.dalvorio.books.T.time(false, A.use12Hour, A.getLocale(), n.time));
					
					// checked can be shorter than annots after a reload, so the index is
					// bounds-checked before reading.
					if (index<checked.length&&checked[index]) 
						items[i].setBackgroundResource(R.drawable.list_selector_background_transition_holo_dark);
					else 
						items[i].setBackgroundResource(R.drawable.my_list_selector);
					items[i].setTag(index);
					items[i].setOnClickListener(onBookClick);
				    items[i].setOnLongClickListener(onBookLongClick);	    
				    
				    View menuB=items[i].findViewById(R.id.overflow1);
				    menuB.setTag(index);
				    menuB.setOnClickListener(onOverflowClick);
				}
    		}
    		
			return lay;
		}
		
		void refreshList(int deleteId) {
			// -1 means nothing is removed locally; any other value is an index into annots.
			if (deleteId!=-1) annots.remove(deleteId);
			notifyDataSetChanged();
			forceHideSelectState();
			// The upload flag is set only when the edited book is the last opened file.
			// annotUpdated lets a later open of the book set the flag too (see onBookClick).
			if (filename.equals(A.lastFile)) A.hasNewNoteForUpload=true;
			annotUpdated=true;
        }
		
    	void deleteSelectedAnnots() {
    		// The loop walks backwards so that annots.remove(i) does not shift the indexes of
    		// entries that have not been visited yet.
    		for (int i = checked.length-1; i >= 0; i--) {
    			if (checked[i]) {    				
    				BookMarkAct.AnnotItem n=annots.get(i);  
    				if (n.bookmarkItem!=null) {
    					A.Bookmarks bm=A.getBookmarksOfOneFile(filename);
	        			if (bm!=null) bm.remove(n.bookmarkItem);			 	    			
    				} else BookDb.removeNote(n.note);
    				
    				annots.remove(i); 				
    			} 			
    		}
    		
    		notifyDataSetChanged();
    		show_select_state(false);
			if (filename.equals(A.lastFile)) A.hasNewNoteForUpload=true;
			annotUpdated=true;
    	}
    	
    }
    
}
