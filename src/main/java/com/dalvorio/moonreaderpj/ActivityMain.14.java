package com.dalvorio.moonreaderpj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvorio.CN.CN;
import com.dalvorio.books.A;
import com.dalvorio.books.T;
import com.dalvorio.components.MyDialog;
import com.dalvorio.components.SD;
import com.dalvorio.sdk.http.callback.RequestCallBack;
import com.dalvorio.sdk.javabean.account.UserInfo;
import com.dalvorio.sdk.widget.ThemeHandler;
import com.dalvorio.sdk.widget.main.FragmentFactory;
import com.dalvorio.sdk.widget.main.fragment.BaseFragment;
import com.dalvorio.sdk.widget.user.AccountData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ActivityMain extends MyActionBarActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,View.OnClickListener{
    ViewGroup mainPagerContainer;
    FrameLayout startDrawer,adLay;
    ImageView fab;
    LayoutInflater mainPagerInflater;
    MyDialog.Builder sd_grant_dlg;
    SimpleDraweeView userIv;
    TextView userTv;
    TextView filterTitle;

    private void showFavoriteFolders(View v) {
	// The favorites are cloned so the placeholder entries added below never reach the saved list.
	final ArrayList<String> list = (ArrayList<String>) A.getFavFolders().clone();
	// With no favorites saved, the root folder is offered so the menu always has a real path
	// before "...".
	if (list.size() == 0) list.add("/");
	list.add("...");

	final String[] items = list.toArray(new String[list.size()]);
	try {
	    for (int i = 0; i < items.length; i++) {
		String s = items[i];
		// Storage figures are shown only for SD paths; one StatFs failure stops labelling the
		// rest, but the menu still opens with plain paths.
		if (s.equals("/sdcard") || SD.isSDPath(s)) {
		    StatFs sf = new StatFs(s);
		    items[i] = "#html#" + s + "<br><font color=\"#9e9e9e\"><small> (" + getString(R.string.free_storage) + ": "
			    + T.bytesToHuman(T.getStatFsFree(sf)) + " "+ getString(R.string.total_storage) + ": "
			    + T.bytesToHuman(T.getStatFsTotal(sf)) + ")</small></font>";
		}
	    }
	} catch (Exception e) {
	    A.error(e);
	}

	new MyDialog(this, v, items, null, new MyDialog.MenuItemClick() {
	    public void onClick(int which) {
		// which is an index into list, not items, so it still sees the raw path even when the
		// shown label was rewritten to HTML with storage figures.
		String path = list.get(which);

		if (path.equals("-")) {
		    return;
		} else if (path.startsWith("..")) {
		    showFavFolderSelector();
		    return;
		} else{
		    if(path.startsWith(A.DROPBOX_TAG)){
			// Keeps the deeper remembered Dropbox path when the bare tag is picked again; any
			// other Dropbox path, or a first entry, replaces it.
			if(!A.lastDropboxPath.startsWith(A.DROPBOX_TAG)||!path.equals(A.DROPBOX_TAG))//first in
			    A.lastDropboxPath = path;
			A.files_type = 2;
			updateFilesCloudIndicator(true, A.files_type);
		    }else if(path.startsWith(A.GDRIVE_TAG)){
			// Same rule as Dropbox: the bare Google Drive tag keeps a deeper remembered path.
			if(!A.lastGdrivePath.startsWith(A.GDRIVE_TAG)||!path.equals(A.GDRIVE_TAG))//first in
			    A.lastGdrivePath = path;
			A.files_type = 4;
			updateFilesCloudIndicator(true, A.files_type);
		    }else{
			A.lastPath = path;
			updateFilesCloudIndicator(true, 0);
			showFileList(A.lastPath);
		    }
		    setMyFilesTitle();
		}
	    }
	}).show(-A.d(30), A.d(2));
    }
    protected void setMyFilesTitle(){
	if(A.files_type == 2){
	    filterTitle.setText(A.DROPBOX_TAG);
	}else if (A.files_type == 4){
	    filterTitle.setText(A.GDRIVE_TAG);
	}else{
	    filterTitle.setText(getString(R.string.localfiles));
	}
	    
	
    }

    private void showFavFolderSelector() {
	// first is 1 only when A.lastPath is not already a favorite; that extra slot at the end holds
	// A.lastPath, unchecked. Example: 3 favorites and a new path give 4 items, and the last one is
	// the path.
	int first = A.getFavFolders().contains(A.lastPath) ? 0 : 1;
	CharSequence[] items = new CharSequence[A.getFavFolders().size() + first];
	for (int i = 0; i < A.getFavFolders().size(); i++) {
	    String s = A.getFavFolders().get(i);
	    items[i] = s;
	    try {
		if (SD.isSDPath(s)) {
		    // This writes two slots past i, not slot i, so an SD path among the last two favorites
		    // indexes past the array; the catch logs it and the loop goes on.
		    items[i+2] = Html.fromHtml("Ext-SdCard<font color=\"#9e9e9e\"><small> ("+ s + ")</small></font>");
		}
	    } catch (Exception e) {
		A.error(e);
	    }
	}
	final boolean[] checked = new boolean[items.length];
	for (int i = 0; i < checked.length; i++)
	    checked[i] = true;
	
	if (first > 0) {
	    items[items.length - 1] = A.lastPath;
	    checked[items.length - 1] = false;
	}

	final int i3 = first;
	new AlertDialog.Builder(this).setTitle(getString(R.string.my_files_favorites_list)).setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checked[which] = isChecked;
	    }
	}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
		//NOTE: i must > 1, the first two entries are never removed
		for (int i = checked.length - 1; i > 1; i--) {
		    // When the current path was appended (i3 > 0), the last checkbox has no stored
		    // favorite behind it, so checking it adds A.lastPath instead of removing anything.
		    if ((i == checked.length - 1) && (i3 > 0)) {
			if (checked[i])
			    A.getFavFolders().add(A.lastPath);
		    } else {
			if (checked[i] == false)
			    A.getFavFolders().remove(i);
		    }
		}
		A.saveFavFolders();
	    }
	}).show();
    }
    
    private void setAdLayColor(){
	adLay.setBackgroundColor(A.mainNightTheme?0xff383838:0xff4f4f7d);
    }
    private void restoreFromFreeVersionTip(){
	// Runs only on the first install of a paid build whose package name does not end in
	// "moonreader"; the tip appears only if one of the two other packages is installed.
	if (A.firstTimeInstall && A.isProVersion && !getPackageName().endsWith("moonreader")) { //need to restore from free version
	    boolean restored = false;
	    try {
		getPackageManager().getApplicationInfo("com.dalvorio.moonreader", 0);
		restored = true;
	    } catch (Exception e) {
	    }
	    if (!restored) {
		try {
		    getPackageManager().getApplicationInfo("com.dalvorio.moonreaderp", 0);
		    restored = true;
		} catch (Exception e) {
		}
	    }
	    if (restored)
		new MyDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.tip) + " (" + getString(R.string.backup) + "/" + getString(R.string.restore) + ")").setMessage("\n" + getString(R.string.restore_from_free_version) + "\n\n")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    }
			}).setCancelable(false).show();
	}
    }
    /**
     * Returns true when startup has to wait for the permission result. GET_ACCOUNTS is read only
     * for the log and is never requested here.
     */
    private boolean shouldAskPermission() {
	boolean should=false;
	if(Build.VERSION.SDK_INT>=23){
	    int hasReadPermission = ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE);
	    int hasWritePermission = ActivityCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    int sd_account = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS);
	    
	    A.log("$READ_EXTERNAL_STORAGE:"+hasReadPermission+ " WRITE_EXTERNAL_STORAGE:"+hasWritePermission+ "android.permission.GET_ACCOUNTS:"+sd_account,true);
	    // Missing read or write storage permission triggers a request with code 200; the result
	    // comes back in onRequestPermissionsResult, which then continues startup.
	    if (hasReadPermission!= PackageManager.PERMISSION_GRANTED || hasWritePermission != PackageManager.PERMISSION_GRANTED) {
		should =true;
		if (Build.VERSION.SDK_INT >= 23) {
		      String[] perms = {"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
		      requestPermissions(perms, 200);
		 }
	    }
	}
	return should;
    }
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
	switch(permsRequestCode){
	case 200:
	    try{
		// Index 0 is read and index 1 is write, the order of perms in shouldAskPermission. An
		// empty result array, as on a cancelled request, throws and is only logged.
		boolean readAccepted = (grantResults[0
                                                ]==PackageManager.PERMISSION_GRANTED);
		boolean writeAccepted = (grantResults[1
                                                      ]==PackageManager.PERMISSION_GRANTED);
		    A.log("*readAccepted:"+readAccepted+" writeAccepted:"+writeAccepted,true);
		    if(readAccepted&&writeAccepted){
			// Startup continues only after both permissions are granted. A refusal leaves only the
			// exit button.
			onCreateProcHandler();//after get permission
		    }else{
			 new MyDialog.Builder(this).setTitle(R.string.error).setMessage("The reader needs permission \"android.permission.WRITE_EXTERNAL_STORAGE\" to save book files.")
		    			    		.setCancelable(false).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
		    			    		    public void onClick(DialogInterface dialog, int which) {
		    			    			System.exit(0);
		    			    		    }
		    			    		}).show();
		    }
	    }catch(Exception e){
		A.error(e);
	    }
	    break;
	case 300://get account for google drive 
	    try{
		boolean accountAccepted = (grantResults[0
                                                ]==PackageManager.PERMISSION_GRANTED);
		A.log("*accountAccepted:"+accountAccepted);
		if(accountAccepted){
		    A.getGdrive().showAccountPickDialog();
		}else{
		    new MyDialog.Builder(this).setTitle(R.string.error).setMessage("Google Drive function needs permission \"android.permission.GET_ACCOUNTS\" to access files.")
			.setCancelable(false).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
				// Pressing the button on a refusal hands back to the account check instead of
				// exiting.
				A.validateGdriveAccount(ActivityMain.this);
			    }
			}).show();
		}
	    }catch(Exception e){A.error(e);}
	    break;
	}
    }
    /**
     * Returns true when the file is on an SD card with no tree grant yet, so the caller must stop.
     * From a worker thread the grant dialog is posted through the handler as message 1006, since
     * dialogs need the UI thread.
     */
    public boolean ifRequestGrantSD(String filename, boolean fromThread) {
	if (SD.isSDFile(filename) && SD.getTreeUri() == null) {
		if (fromThread)
		    handler.sendEmptyMessage(1006);
		else
		    requestGrantSD();
		return true;
	}
	return false;
    }

    public void requestGrantSD() {
	// sd_grant_dlg guards against stacking grant dialogs. Both buttons clear it so a later request
	// can show the dialog again.
	if (sd_grant_dlg == null) {
	    ImageView iv = new ImageView(this);
	    iv.setImageResource(R.drawable.sd_grant);
	    sd_grant_dlg = new MyDialog.Builder(this);
	    sd_grant_dlg.setTitle(R.string.sd_grant).setView(iv).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		    // The picked tree comes back in onActivityResult with request code 202.
		    startActivityForResult(intent, 202);
		    sd_grant_dlg = null;
		}
	    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    sd_grant_dlg = null;
		}
	    }).show();
	}
    }
    
    public void doAppInvites(Activity act) {//invite 
        startCN();
    }

    public void doAppInvites2(Activity act) {
    }
    public static CharSequence getUnlockTip(boolean beforeUnlock){
        return "";
        }
    
    /********************* main_cn ui **********************/
    private FragmentManager fragmentManager;
    private FragmentFactory fragmentFactory;
    public View main_library;
    private RadioGroup radioGroup;
    
    private View.OnClickListener cnClickEvents=new View.OnClickListener(){//cn events
	   @Override
	   public void onClick(View v) {
	       int id=v.getId();
	       if(id==R.id.buttonAccount){
	          CN.goAccount(ActivityMain.this);
	       }
	   }
	   
    };
    
    public void init_cn() {//init start drawer 
	    startDrawer.findViewById(R.id.buttonAccount).setOnClickListener(cnClickEvents);
	    userIv=(SimpleDraweeView) startDrawer.findViewById(R.id.accountIv);
	    userTv=(TextView) startDrawer.findViewById(R.id.accountTv);
	    
	    userIv.setVisibility(View.GONE);
	    userTv.setText(getString(R.string.user_account));
	    AccountData.getInstance(this).getUserInfo(this, new RequestCallBack<UserInfo>() {
	        @Override
	        public void onSuccess(UserInfo t) {
	            String picUrl=t.getHeadPic();
	            String name=t.getPetName();
	            A.log("AccountData onSuccess: "+name+"//"+picUrl);
	            // A missing name or the guest name leaves the default account label.
	            if(!T.isNull(name)&&!name.equals("游客")){//update or show name
	        	if(!T.isNull(picUrl)){
	        	    userIv.setImageURI(picUrl);
	        	    userIv.setVisibility(View.VISIBLE);
	        	    userTv.setText(name);
	        	}else{
	        	    userTv.setText(getString(R.string.user_account)+": "+name);
	        	}
	            }
	        }

	        @Override
	        public void onFailure(String msg) {
	            A.log("AccountData onFailed: "+msg);
	        }
	    });
    }
    
    public View show_main_cn(boolean force_init){
	if(main_library==null){
	    main_library = mainPagerInflater.inflate(R.layout.main_cn,mainPagerContainer,false);
	    radioGroup=(RadioGroup) main_library.findViewById(R.id.rg_tab);
	    radioGroup.setVisibility(View.GONE);
	}
	// Fragments are created once: on the first call that is forced, or when the last tab was 1.
	// Until then the tab bar stays hidden.
	if((force_init||A.lastTab==1)&&fragmentManager==null){//init fragments
	    radioGroup.setVisibility(View.VISIBLE);
        // 获取FragmentManager
        fragmentManager = getFragmentManager();
        fragmentFactory = new FragmentFactory(this);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取FragmentTransaction来开启一个Fragment事务
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                Fragment fragment = fragmentFactory.getInstanceByIndex(checkedId);
                if (!fragment.isAdded()) {
                    // 添加fragment界面
                    transaction.add(R.id.content, fragment, "" + checkedId);
                }
                HashMap<String, BaseFragment> fragments = fragmentFactory.getFragments();
                Set<String> strings = fragments.keySet();
                // Every other known fragment is detached, not removed, so its state survives a
                // switch back to it.
                for (String s : strings) {
                    if (String.valueOf(checkedId).equals(s)) {
                        // 以attach方式显示fragment
                        transaction.attach(fragment);
                    } else {
                        Fragment f = fragments.get(s);
                        // 以detach方式关闭fragment，并不清除fragment
                        transaction.detach(f);
                    }
                }
                transaction.commit();// 提交
                cnThemeChange2();
            }
        });
        fragR1=(RadioButton) main_library.findViewById(R.id.main_radiobutton1);
        fragR2=(RadioButton) main_library.findViewById(R.id.main_radiobutton2);
        fragR3=(RadioButton) main_library.findViewById(R.id.main_radiobutton3);
        fragR4=(RadioButton) main_library.findViewById(R.id.main_radiobutton4);
        // Checking the first tab fires the listener above and shows its fragment at once.
        fragR1.setChecked(true);
        cnThemeChange2();
	}
	// fragR1 is set only after fragment init, so padding and background apply only once the tabs
	// exist. The right padding leaves room for the floating button.
	if(fragR1!=null){
	    radioGroup.setPadding(0, 0, A.fabButtonType!=1&&fab!=null?(A.d(72)):0, 0);
	    main_library.findViewById(R.id.cnBaseLay).setBackgroundColor(A.mainNightTheme?0xff606060:0xffF5F5F5);
	}
	return main_library;
    }

    public void cnThemeChange() {//theme change
	ThemeHandler.setTheme();
	cnThemeChange2();
    }
    RadioButton fragR1,fragR2,fragR3,fragR4;
    private void cnThemeChange2(){
	// Without fragment init the tab buttons are null, so this check also guards them.
	if(fragmentFactory!=null){
	    fragmentFactory.changeTheme();
	    int color=A.mainNightTheme?0xff606060:0xffF5F5F5;
	    fragR1.setBackgroundColor(color);
	    fragR2.setBackgroundColor(color);
	    fragR3.setBackgroundColor(color);
	    fragR4.setBackgroundColor(color);
	    ColorStateList fontColor=getResources().getColorStateList(
		    A.mainNightTheme?R.color.main_bottombar_textcolor_selector_night:R.color.main_bottombar_textcolor_selector_day);
	    fragR1.setTextColor(fontColor);
	    fragR1.setTextColor(fontColor);
	    fragR2.setTextColor(fontColor);
	    fragR3.setTextColor(fontColor);
	    fragR4.setTextColor(fontColor);
	}
    }

    /********************* end of main_cn ui **********************/

    public class CoverFlowTag {
        String imageFile;
    }
    
}
