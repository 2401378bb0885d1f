/*
 * Shows the current book's table of contents in a full-screen dialog, and picking a row passes
 * that entry's chapter index to OnChangeChapter and closes the dialog. The constructor inflates
 * the layout and onCreate calls initView, which wires the buttons and calls refreshChapters.
 * refreshChapters builds originalToc from the source that matches the book type (text chapters,
 * the PDF outline or the ebook's chapters) and sets up ChapterAdapter. The adapter derives
 * displayedToc by hiding the children of collapsed entries. Both the row toggles and the header
 * expandIv flip the expanded flags, rebuild displayedToc and, for type 100 books, copy each flag
 * back to the ebook's chapters.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.BaseEBook;

import java.util.ArrayList;

public class PrefChapters extends Dialog implements View.OnClickListener {
	View root;
	Context res;
	/**
	 * Receives TocChapter.index, which is the entry's place in the full chapter list and not the
	 * row position in the displayed list.
	 */
	OnChangeChapter onChangeChapter;
	public interface OnChangeChapter {
	    void onGetChapter(int chapter);
	}

	TextView phTitle;
	View phExit;
	ListView chapterList;
	TextView chapterTV;
	ImageView expandIv;
    public PrefChapters(Context context, OnChangeChapter onChangeChapter) {
    	super(context, R.style.dialog_fullscreen);    	
    	this.onChangeChapter=onChangeChapter;
    	res = getContext();	    
		root = LayoutInflater.from(res).inflate(R.layout.chapters, null);
		setContentView(root);	        
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    A.setAlertDialogWidth(getWindow(), 0.75f, true);	    	    
	    initView();
	    A.setDialogNightState(root);

	    if (A.isNightState()) {
	    	root.setBackgroundDrawable(null);
	    }	        	    
	}

    /**
     * Set by refreshChapters to the current chapter, and read by focusHandler to find the row to
     * select.
     */
    private int chapterId=0;
    
    private void initView(){
    	try {
			phTitle = (TextView)root.findViewById(R.id.titleB);
			phExit = root.findViewById(R.id.exitB);
			phTitle.setText(A.getContext().getString(R.string.chapters));

			chapterTV=(TextView)root.findViewById(R.id.chTextView01);
			chapterList=(ListView)root.findViewById(R.id.chListView01);
	    	expandIv=(ImageView)root.findViewById(R.id.imageView1);
	    	
			phExit.setOnClickListener(this);
			expandIv.setOnClickListener(this);
			
			refreshChapters();
			// hasSubChapter is only set inside refreshChapters, so this check must come after that
			// call; if the book has no chapters the flag stays false and the header icon is
			// hidden.
			if (!hasSubChapter) {
				expandIv.setVisibility(View.GONE);
				phTitle.setPadding(A.d(8), A.d(12), A.d(2), A.d(12));
			} else
				updateTocExpandIv();
		} catch (OutOfMemoryError e) {
			System.gc();
			A.error(e);
			dismiss();
		}	    
    }
    
    // Scrolls the list to the current chapter, or the nearest visible one before it
    Handler focusHandler=new Handler() {
   	 @Override
        public void handleMessage(Message msg) {
   		 // A first pass looks for an exact match; if the current chapter sits under a collapsed
   		 // parent, a second pass takes the last row whose index is below chapterId and whose next
   		 // row is above it. For example, displayed indices 0, 3, 8 with chapterId 5 give f=1.
   		 int f=-1;
   		 for (int i=0;i<displayedToc.size();i++)
   			 if (displayedToc.get(i).index==chapterId) {
   				 f=i; 
   				 break;
   			 }
   		 if (f==-1) 
   			 for (int i=0;i<displayedToc.size();i++)
   				 if (displayedToc.get(i).index < chapterId && (i==displayedToc.size()-1 || displayedToc.get(i+1).index>chapterId)) {
   					 f=i; 
   					 break;
   				 }    		 
   		 
   		 if (f!=-1) {    			    			    			    		
   			    chapterList.requestFocusFromTouch();
   			    chapterList.setSelection(f);    			    	 			    
   		 }
        }
    };          

    private ArrayList<TocChapter> originalToc;
    private ArrayList<TocChapter> displayedToc;
    ChapterAdapter adapter;
    
    private void refreshChapters(){
		switch (A.getBookType()) {
		case 0:
		case 1:
			// With an empty chapter source the method returns before any adapter or click listener
			// is set.
			if (A.getTxtChapters().size()==0) return;
			break;
		case 7:
			if (ActivityTxt.selfPref.pdfToc.size()==0) return;
			break;
		case 100:
			if (A.ebook.getChapters().size()==0) return;
			break;
		}
		
		String hint="";
		switch (A.getBookType()) {
		case 0:
		case 1:
			// For the fifth of 20 chapters the hint reads "name (5/20)", because the id is
			// zero-based.
			hint=A.getTxtChapters().get(A.getChapterId(A.lastPosition)).chapter_trim+" ("+(A.getChapterId(A.lastPosition)+1)+"/"+A.getTxtChapters().size()+")";
			break;
		case 7:
			if (A.lastChapter<ActivityTxt.selfPref.pdfToc.size())
				hint=ActivityTxt.selfPref.pdfToc.get(A.lastChapter).name+" ("+(A.lastChapter+1)+"/"+ActivityTxt.selfPref.pdfToc.size()+")";
			break;
		case 100:
			hint=A.ebook.getChapters().get(A.lastChapter).name+" ("+(A.lastChapter+1)+"/"+A.ebook.getChapters().size()+")";
			break;
		}
		chapterTV.setText(A.getContext().getString(R.string.current_chapter)+" "+A.chineseJianFanConvert(hint));		
		
		originalToc=new ArrayList<TocChapter>();
		switch (A.getBookType()) {
		case 0:
		case 1:
			for (int i = 0; i<A.getTxtChapters().size(); i++) 
				originalToc.add(new TocChapter(A.getTxtChapters().get(i).chapter_trim, i, 0,false,false, true,0));									
			break;
		case 7:
			// The PDF outline list is used as is, so any change to an entry's expanded flag or
			// shortened name applies to ActivityTxt's own entries.
			originalToc=ActivityTxt.selfPref.pdfToc;
			break;
		case 100:
			for (int i = 0; i<A.ebook.getChapters().size(); i++) {
				BaseEBook.Chapter ec=A.ebook.getChapters().get(i);
				originalToc.add(new TocChapter(ec.name,i, ec.indent,ec.locked,ec.hasSubChapter,ec.expanded,0));
			}
			break;
		}		    	    
		
		checkIfHasSubChapter();

		adapter = new ChapterAdapter();
		chapterList.setAdapter(adapter);
		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				onChangeChapter.onGetChapter(displayedToc.get(position).index);				
				dismiss();
			}
		});

		switch (A.getBookType()) {
		case 0:
		case 1:
			chapterId=A.getChapterId(A.lastPosition);
			break;
		case 7:
		case 100:
			chapterId=A.lastChapter;
			break;
		}
		// Chapter 0 is already at the top, so no scroll is queued; the 150 ms delay lets the list
		// lay out before setSelection runs.
		if (chapterId!=0 && chapterId<originalToc.size()) 
			focusHandler.sendEmptyMessageDelayed(0, 150);
    }
    
    private boolean hasSubChapter=false;
    private boolean hasLongTitle=false;
    private void checkIfHasSubChapter() {
        int l;
		// Titles longer than 20 characters in Chinese, or 40 otherwise, set hasLongTitle, which
		// makes getView use smaller text.
		if (A.isChinese) l=20;
		else l=40;
		for (TocChapter c:originalToc) {
			if (c.name.length()>l) hasLongTitle=true;
			if (c.indent>0) hasSubChapter=true;
		}		
	}
	
	public class ChapterAdapter extends BaseAdapter {		   
		public ChapterAdapter() {
			// When no entry is indented, both lists are the same object and nothing is filtered.
			if (hasSubChapter) createToc();
			else displayedToc=originalToc;
		}
		
		private View.OnClickListener expandedClick=new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The tag is the displayed row position set in getView; the entry is then matched
				// by index in originalToc, so the flag is flipped on the shared object.
				Integer position=(Integer) v.getTag();
				TocChapter c=displayedToc.get(position);
				for (int i=0;i<originalToc.size();i++)
					if (originalToc.get(i).index==c.index) {
						TocChapter c1=originalToc.get(i);						
						c1.expanded=!c1.expanded;
						udpateBookChapterExpandedState(c1);
						break;
					}				
				createToc();
				updateTocExpandIv();
				notifyDataSetChanged();
			}
		};
		
		// Builds the visible list, skipping children of collapsed chapters
	    public void createToc() {
	    	displayedToc=new ArrayList<TocChapter>();
	    	int i=0;
	    	while (i<originalToc.size()) {
	    		TocChapter c=originalToc.get(i);
	    		// In lists of more than 20 entries, names over 150 characters are cut to 147
	    		// characters plus "...", which makes 150 in total; the stored name itself is
	    		// changed.
	    		if (originalToc.size()>20 && c.name.length()>150) c.name=c.name.substring(0,147)+"...";
	    		displayedToc.add(c);
	    		// A collapsed entry skips every following entry with a deeper indent. With indents
	    		// 1, 2, 2, 1 and the first entry collapsed, rows 0 and 3 are shown.
	    		if (c.expanded) i++;
	    		else {
	    			do {
	    				i++;	    				
	    			} while (i<originalToc.size() && originalToc.get(i).indent>c.indent);
	    		}
	    	}
		}

		@Override
		public int getCount() {
			return displayedToc.size();
		}

		@Override
		public Object getItem(int position) {			
			// Returns the position rather than the entry; click handling reads displayedToc
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lay;
			if (convertView == null) 
				lay=LayoutInflater.from(getContext()).inflate(
						R.layout.chapter_list_item, null);
			else lay=convertView;		
			
			TextView titleTv=(TextView)lay.findViewById(R.id.chapter_list_tv);						
			TextView pageTv=(TextView)lay.findViewById(R.id.chapter_list_pageno);
			ImageView iv=(ImageView)lay.findViewById(R.id.imageView1);
			
			lay.setBackgroundResource(R.drawable.my_list_selector);
			TocChapter c = displayedToc.get(position);
			int indentWidth=15;
			// Only indented entries that have children get the toggle icon. At indent 2 the icon
			// is d(43) wide with d(28) left padding, so deeper levels shift right by 15 dp each.
			if (c.indent>0 && c.hasSubChapter) {
				ViewGroup.LayoutParams lpIv=iv.getLayoutParams();
				lpIv.width=A.d((c.indent-1)*indentWidth+28);
				iv.setPadding(A.d((c.indent-1)*indentWidth+13), 0, A.d(5), 0);
				iv.setTag(position);
				iv.setOnClickListener(expandedClick);
				iv.setBackgroundResource(R.drawable.my_about_selector);
				iv.setImageResource(c.expanded?R.drawable.toc_open:R.drawable.toc_closed);
				iv.setVisibility(View.VISIBLE);	
				titleTv.setPadding(A.d(0), A.d(8), A.d(8), A.d(8));
				titleTv.getPaint().setFakeBoldText(true);
			} else {
				iv.setVisibility(View.GONE);
				// Rows without an icon get the same left offset as the icon width, d(43) at indent
				// 2, so their text lines up with rows that have an icon; top-level rows use 8.
				titleTv.setPadding(A.d(c.indent>0?(c.indent-1)*indentWidth+28:8), A.d(8), A.d(8), A.d(8));
				titleTv.getPaint().setFakeBoldText(false);
			}
			
			int textColor;
			if (A.isNightState())
				textColor=0xFFEEEEEE;
			else
				textColor=0xFF616161;
			
			titleTv.getTextSize();
			
			String title = c.name;		
			float textSize;
			// Long-title books use 12 sp for titles over 100 characters and 14 sp for the rest;
			// tablets never go below 15 sp.
			if (hasLongTitle) {
				if (title.length()>100) textSize=12;
				else textSize=14;
			} else
				textSize=16;
			if (A.isTablet && textSize<15) textSize=15;
					
			titleTv.setTextColor(textColor);
			titleTv.setTextSize(textSize);
			
			if (A.getBookType()==7) {
				// The page number is stored zero-based and only shown for book type 7.
				pageTv.setText(""+(c.pageNumber+1));				
				pageTv.setTextColor(textColor);
				pageTv.setTextSize(14);
			} else 
				pageTv.setVisibility(View.GONE);			
			
			title = A.chineseJianFanConvert(title);
			titleTv.setText(title);
						
			lay.findViewById(R.id.lockIv).setVisibility(c.locked?View.VISIBLE:View.GONE);			
			
            return lay;
		}
	}
    
	public static class TocChapter {
		public String name;
		public int index;
		public int indent;
		public boolean locked;
		public boolean hasSubChapter;
		public boolean expanded;
		public int pageNumber;
		
		public TocChapter(String name, int index, int indent, boolean locked, boolean hasSubChapter,
				boolean expanded, int pageNumber) {
			this.name = name;
			this.index = index;
			this.indent = indent;
			this.locked = locked;
			this.hasSubChapter = hasSubChapter;
			this.expanded = expanded;
			this.pageNumber = pageNumber;
		}    	
	}

	@Override
	public void onClick(View v) {
		if (v == phExit) cancel();
		if (v == expandIv) {
			// If every entry is already shown, this collapses all entries that have children;
			// otherwise it expands them all. A book with no child entries always takes the
			// collapse branch.
			if (displayedToc.size()==originalToc.size()) {
				for (TocChapter c:originalToc) {
					if (c.hasSubChapter) {
						c.expanded=false;
						udpateBookChapterExpandedState(c);
					}
				}
			} else {
				for (TocChapter c:originalToc) {
					if (c.hasSubChapter) {
						c.expanded=true;
						udpateBookChapterExpandedState(c);
					}
				}				
			}
			adapter.createToc();			
			adapter.notifyDataSetChanged();
			updateTocExpandIv();
		}		
	}

	private void updateTocExpandIv() {
		// Uses the same test as onClick, so the icon shows which action the next tap will take.
		expandIv.setImageResource(displayedToc.size()==originalToc.size()?R.drawable.toc_open2:R.drawable.toc_closed2);
	}
	
	/**
	 * Only type 100 books keep the state in the ebook's own chapter list; for the other types it
	 * lives only in the TocChapter objects.
	 */
	private void udpateBookChapterExpandedState(TocChapter c) {
		switch (A.getBookType()) {
		case 100:
			A.ebook.getChapters().get(c.index).expanded=c.expanded;
			break;
		}
	}
	
}
