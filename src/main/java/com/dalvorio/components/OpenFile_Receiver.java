/*
 * Routes system and app broadcasts to whichever reading screens are live, reaching them through
 * their static selfPref references. Media button releases and headset plug changes become handler
 * messages for ActivityTxt. An extras bundle can signal a finished download, a password request or
 * a book file to open. Only the first matching extra key is handled, in the order downloaded,
 * need_password, bookFile.
 */
package com.dalvorio.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dalvorio.books.A;
import com.dalvorio.books.BookDb;
import com.dalvorio.books.T;
import com.dalvorio.moonreaderpj.ActivityMain;
import com.dalvorio.moonreaderpj.ActivityTxt;
import com.dalvorio.moonreaderpj.NetBookInfo;

public class OpenFile_Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		A.log("OpenFile_Receiver:"+intent.toString());
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
        	try {
        		KeyEvent key = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        		// Only the release is forwarded, so each press yields one message 1 with the key
        		// code as its object.
        		if (key.getAction() == KeyEvent.ACTION_UP) {  
        			if (!T.isNull(ActivityTxt.selfPref))
        			ActivityTxt.selfPref.getReceiveHandler().sendMessage(
        			ActivityTxt.selfPref.getReceiveHandler().obtainMessage(1,key.getKeyCode()));
        		}
        	} catch (Exception e) {
        		A.error(e);
        	}
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intentAction)) {
        	try {
        		// Message 2 carries the plug state; the -1 default never applies, because the
        		// extra's presence is checked first.
        		if (intent.hasExtra("state")) {
        			if (!T.isNull(ActivityTxt.selfPref))
        			ActivityTxt.selfPref.getReceiveHandler().sendMessage(
        			ActivityTxt.selfPref.getReceiveHandler().obtainMessage(2,intent.getIntExtra("state",-1)));
	    		}
        	} catch (Exception e) {
        		A.error(e);
        	}
        } else {
        	Bundle b=intent.getExtras();
        	if (b!=null) {
            	if (b.containsKey("downloaded")) {
            		// The flag is set whether or not a NetBookInfo screen exists.
            		BookDb.hasNewDownload=true;
            		if (!T.isNull(NetBookInfo.selfPref))
            			NetBookInfo.selfPref.receiveHandler.sendEmptyMessage(1);
            	} else if (b.containsKey("need_password")) {
            		if (!T.isNull(NetBookInfo.selfPref))
            			NetBookInfo.selfPref.finish();
            		if (!T.isNull(ActivityMain.selfPref)) {
            			ActivityMain.selfPref.receiveHandler.sendMessage(
            			ActivityMain.selfPref.receiveHandler.obtainMessage(10,b.getString("need_password")));
            		}
            	} else if (b.containsKey("bookFile")) {
            		String filename=b.getString("bookFile");
            		// Nothing happens when the path is not an existing file.
            		if (T.isFile(filename)) {
                		if (!T.isNull(NetBookInfo.selfPref))
                			NetBookInfo.selfPref.finish();
                		if (!T.isNull(ActivityMain.selfPref)) {
                			if (!T.isNull(ActivityTxt.selfPref)) {
                				// The open book's position is saved before its screen closes and
                				// the shared text state is cleared.
                				ActivityTxt.selfPref.saveLastPostion(true);
                				ActivityTxt.selfPref.finish();
                			}
                			A.clearTxts();
                			A.lastFile=filename;
                			ActivityMain.selfPref.startActivityForResult(
                			new Intent(ActivityMain.selfPref,ActivityTxt.class),0);
                		} else {
                			//restart app for book
                			SharedPreferences settings=context.getSharedPreferences(
                				"options1002", Context.MODE_PRIVATE);
    						SharedPreferences.Editor edit=settings.edit();
    						edit.putString("lastFile", filename).putBoolean("forceRebootToTxt", true).commit();
    						
                			Intent i = new Intent(context, ActivityMain.class);
    						// NEW_TASK is required because a receiver's Context is not an
    						// Activity.
    						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						context.startActivity(i);
                		}
            		}
            	}
        	}
        }
	}

}
