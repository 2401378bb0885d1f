/*
 * Shows a full-screen list whose rows come from the static bookNames, with the bookFiles count in
 * the title. Selecting a row passes its index to OnBookSelect and closes the dialog. Both static
 * lists must be set before show, because initView and the adapter read them. The row count comes
 * from bookFiles and the labels from bookNames, so a shorter bookNames leaves the trailing rows
 * blank.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.books.A;

import java.util.ArrayList;

public class PrefNewEBookList extends Dialog implements View.OnClickListener{
	public static interface OnBookSelect {
		void onSelect(int pos); 
	}

	/**
	 * Static lists shared with the caller and read by index in parallel: bookFiles gives the count
	 * and the selectable range, bookNames gives the labels.
	 */
	public static ArrayList<String> bookFiles;
	public static ArrayList<String> bookNames;

	View root;
	Context res;
	OnBookSelect onChangeChapter;
	
	String title;
	
    public PrefNewEBookList(Context context, String title1, OnBookSelect onBookSelect) 
    {
        super(context, R.style.dialog_fullscreen);
        
        onChangeChapter = onBookSelect;
        title = title1;
        res=getContext();
        root=LayoutInflater.from(res).inflate(R.layout.new_book_list, null);
        setContentView(root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        A.setAlertDialogWidth(getWindow(), 0.75f, true);
        initView();
    }
    
    TextView  phTitle;
	View  phExit;
    private void initView() {
    	phTitle=(TextView)root.findViewById(R.id.titleB);
    	phExit=root.findViewById(R.id.exitB);
    	phTitle.setText(title+": "+bookFiles.size());
    	phExit.setOnClickListener(this);

    	fileList = (ListView)root.findViewById(R.id.chListView01);
		createFileList();
    }
    
	ListView fileList;

	private void createFileList() {
		fileList.setAdapter(new BookFileAdapter());
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The callback runs only for an index inside bookFiles, while the dialog closes on
				// any tap.
				if (position<bookFiles.size()) onChangeChapter.onSelect(position);
				dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
    	if (v==phExit)
			cancel(); 
	}

	public class BookFileAdapter extends BaseAdapter
	{
    	@Override
    	public int getCount() {
        	return bookFiles.size();
    	}
    	
    	public Object getItem(int position) {
    		return position;
    	}
    	
    	public long getItemId(int position) {
    		return position;
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View lay;
    		if (convertView == null) {
    			lay = LayoutInflater.from(getContext()).inflate(R.layout.chapter_list_item, null);
    		} else {
    			lay = convertView;
    		}
    		
    		TextView tv = (TextView)lay.findViewById(R.id.chapter_list_tv);
    		// Hidden on every bind, for fresh and recycled rows alike, since the shared chapter
    		// row layout has a page number and a lock icon.
    		lay.findViewById(R.id.chapter_list_pageno).setVisibility(View.GONE);
    		lay.findViewById(R.id.lockIv).setVisibility(View.GONE);
    		
    		tv.setTextColor(0xFF000000);
    		tv.setTextSize(14);
    		tv.setPadding(A.d(10), A.d(10), A.d(10), A.d(10));
    		// Rows beyond bookNames keep whatever text the inflated or recycled view already had.
    		if (position<bookNames.size())
    			tv.setText(bookNames.get(position));
    		return lay;
    	}
	}
}
