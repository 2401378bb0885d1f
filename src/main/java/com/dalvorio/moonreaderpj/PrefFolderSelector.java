/*
 * A dialog for browsing the filesystem to pick a folder or, when forSoundFile is set, a sound
 * file. createAdapter lists a directory through createFolderList into folderList and shows it
 * through FolderAdapter. Its item handler opens subfolders, goes up on "..", or plays and
 * remembers a tapped sound file. The back key also goes up through getUpFolder. OK sends the
 * remembered sound file, or else the current folder, to OnGetFolder.
 */
package com.dalvorio.moonreaderpj;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvorio.books.A;
import com.dalvorio.books.T;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrefFolderSelector extends Dialog implements View.OnClickListener {
	/**
	 * Case-insensitive order, so "books" sorts before "Music".
	 */
	private Comparator<? super String> compareIgnoreCase = new Comparator<String>() {
        public int compare(String object1, String object2) {
            return object1.compareToIgnoreCase(object2);
        }
    };

	
  public interface OnGetFolder{
	  void onGetFolder(String folder);
  }

  Context res;
  /**
   * folder is the directory being shown. soundFile stays null unless a sound file was tapped in
   * sound mode.
   */
  String folder, title, soundFile;
  /**
   * Layout: "..", unless at root, then folders, then files, each group sorted.
   */
  ArrayList<String> folderList;
  
  TextView phTitle;
  View phExit;
  Button okButton, cancelButton;
  ListView lv;
  OnGetFolder onGetFolder;
  boolean forSoundFile;
 
  View root;
  
  public PrefFolderSelector(Context context, String title, String folder,  OnGetFolder listener) {
	  this(context, title, folder, listener, false);
  }
  
  public PrefFolderSelector(Context context, String title, String folder, OnGetFolder listener, boolean forSoundFile) {
	super(context, R.style.dialog_fullscreen);
	onGetFolder = listener;
	this.folder = folder;
	this.title = title;
	this.forSoundFile = forSoundFile;
	// If the start path is not a folder, it falls back to /sdcard and then to the root.
	if (!T.isFolder(this.folder)) this.folder = "/sdcard";
	if (!T.isFolder(this.folder)) this.folder = "/";
	res = getContext();
	root = (LayoutInflater.from(res)).inflate(R.layout.folder_selector, null);
    setContentView(root);
  }
	
    protected void onCreate(Bundle savedInstanceState) 
   {
   		 super.onCreate(savedInstanceState); 
   		 
   		 A.setAlertDialogWidth(getWindow(), 0.75f, true);
   		 initView();
   		 A.setDialogNightState(root);
   }
    
    private void initView() {
    	phTitle = (TextView)root.findViewById(R.id.titleB);
    	phTitle.setText(title);
    	phExit = root.findViewById(R.id.exitB);
    	phExit.setOnClickListener(this);
    	phTitle.setTextSize(16);
    	
		lv = (ListView) root.findViewById(R.id.listView1);
		okButton = (Button)root.findViewById(R.id.okB);
		cancelButton = (Button)root.findViewById(R.id.cancelB);
		
	    // Watch for button clicks.
	    okButton.setOnClickListener(this);
	    cancelButton.setOnClickListener(this);
	    
        createAdapter(folder);
     }

    
    
    
	/**
	 * this.folder changes only after createFolderList returns, so if listing throws, the error is
	 * reported and the previous folder stays current.
	 */
	private void createAdapter(String folder) {
		try {
			createFolderList(folder);
			this.folder = folder;
			phTitle.setText(res.getString(R.string.select_path) + " " + this.folder);			
			// A fresh adapter and click handler are installed on every navigation.
			lv.setAdapter(new FolderAdapter());
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	              public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	              {
	            	String name = folderList.get(position);
	                String newFolder = "";
	                if (name.startsWith("..")) newFolder = getUpFolder(PrefFolderSelector.this.folder);
	                else if (!T.isFolder(new StringBuilder().append(PrefFolderSelector.this.folder.equals("/") ? "" : PrefFolderSelector.this.folder)
	              		.append("/").append(name).toString())) {
		        		// Tapping a non-folder never rebuilds the list. In sound mode a sound file
		        		// is remembered for OK and played; other files are ignored.
		        		if (forSoundFile && isSoundFile(PrefFolderSelector.this.folder + "/" + name)) {
		        			soundFile = PrefFolderSelector.this.folder + "/" + name;
		        			A.playSound(getContext(), soundFile);
		        		} 
		        		return; 
	                } else
	                  newFolder = new StringBuilder().append(PrefFolderSelector.this.folder.equals("/") ? "" : PrefFolderSelector.this.folder)
	              		.append("/").append(folderList.get(position)).toString();
	                createAdapter(newFolder);
	              }
	            });
		} catch (Exception e) {
			A.error(e);
		}
	  }

	/**
	 * Strips the last path segment: "/sdcard/Music" gives "/sdcard", and "/sdcard" (slash at index
	 * 0) gives "/". From API 24, a result of "/" is redirected: "/storage" goes to "/sdcard", and
	 * anything else goes to "/storage".
	 */
	protected String getUpFolder(String folder) {
		int p = folder.lastIndexOf("/");
		String newFolder;
		if (p==0) newFolder = "/"; else newFolder = folder.substring(0, p);
		boolean storageAreaCombined = false;
    	if (Build.VERSION.SDK_INT>= 24) storageAreaCombined = true;
    	if (storageAreaCombined & newFolder.equals("/")) {
    		newFolder = (folder.equals("/storage")) ? "/sdcard" : "/storage";
    	}

    	return newFolder;
	}

    private void createFolderList (String folder) {
        File f = new File(folder);
        // listFiles returns null for an unreadable path or a non-directory, which leaves only the
        // ".." entry.
        File[] files = f.listFiles();
        ArrayList<String> folders = new ArrayList<String>();
        ArrayList<String> fileSet = new ArrayList<String>();
        if (files != null)
            for (File file : files) {
           	 	String name = file.getName();
           	 	// Names starting with "." are hidden.
           	 	if (name.startsWith(".")) continue; //skip hidden entries
                if (file.isDirectory()) folders.add(name);
                if (file.isFile()) fileSet.add(file.getName());
            }
        Collections.sort(folders, compareIgnoreCase);
        Collections.sort(fileSet, compareIgnoreCase);
        
        folderList = new ArrayList<String>();
        if (!folder.equals("/"))
        	folderList.add("..");
        folderList.addAll(folders);
        folderList.addAll(fileSet);
    }
    
    
    /**
     * Back is always consumed and goes up a level, so the dialog closes only through its buttons.
     * At "/" nothing happens.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){			
            if(!folder.equals("/")){
          	    String newFolder = getUpFolder(folder);
                createAdapter(newFolder);
            } 
            ret = true;
		}      		
		else
			ret = super.onKeyDown(keyCode, event);
		
        return ret;
	}
	
	

	public void onClick(View v){
		if (v == okButton) {
          // A picked sound file takes precedence over the current folder.
          if (soundFile != null) {
        	  if (onGetFolder != null) onGetFolder.onGetFolder(soundFile);
          } else {
	 	      if (onGetFolder != null) onGetFolder.onGetFolder(folder);
          }
          cancel();
		} 
	
		if (v == phExit || v==cancelButton)
           cancel();
	}
	
    public class FolderAdapter extends BaseAdapter {
      public int getCount() { return folderList != null ? folderList.size() : 0; }
      /**
       * The item is just its position; rows read folderList directly.
       */
      public Object getItem(int position) { return Integer.valueOf(position); }
      public long getItemId(int position) { return position; }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        LinearLayout lay;
        // Rows are recycled, so every branch below resets the icon, size, colour and skew;
        // otherwise a reused row could keep the slanted ".." look.
        if (convertView == null){
        	lay = (LinearLayout)LayoutInflater.from(res).inflate(R.layout.folder_item, null); 	
        } else {
          lay = (LinearLayout)convertView;
        }
        
        try {
          TextView tv = (TextView)lay.findViewById(R.id.siteName);
          ImageView iv = (ImageView)lay.findViewById(R.id.sitebookImage);      
          String name = folderList.get(position);
          if (name.startsWith("..")) {
        	  iv.setImageResource(R.drawable.root2);
        	  tv.setTextSize(16);
        	  tv.setTextColor(0xffffFFFF);
        	  // A negative skew slants the text like italics, marking the parent entry.
        	  tv.getPaint().setTextSkewX(-0.25f);
          } else
        	  if (T.isFolder(folder + "/" + name)) {
            	  iv.setImageResource(R.drawable.iconfolder);
            	  tv.setTextSize(16);
            	  tv.setTextColor(0xff424242);
            	  tv.getPaint().setTextSkewX(0);
        	  } else
        		  if (forSoundFile && isSoundFile(folder + "/" + name)) {
        	          iv.setImageResource(R.drawable.sound);
        	          tv.setTextSize(16);
        	          tv.setTextColor(0xff424242);
        	          tv.getPaint().setTextSkewX(0);
        		  } else {   
            		  iv.setImageDrawable(null);
            		  tv.setTextSize(14);
            		  tv.setTextColor(0xff7a7a7a);
            		  tv.getPaint().setTextSkewX(0);
        		  }
          tv.setText(name);
        } catch (Exception e) {
         A.error(e);
        }
        return lay;
      }
      
    }
    
    /**
     * Matches by extension on a lowercased copy, so "SONG.MP3" counts.
     */
    public boolean isSoundFile(String filename) {
    	String f = filename.toLowerCase();
    	return (f.endsWith(".mp3") || f.endsWith(".3gp") || f.endsWith(".flac") || f.endsWith(".aac") 
    			|| f.endsWith(".flac") || f.endsWith(".mid") || f.endsWith(".wav") || f.endsWith(".ogg"));
    }

  
}
