/*
 * Builds a settings screen of five rounded lists, each filled from parallel name and icon arrays,
 * whose clicks open other screens, show dialogs or start network requests. The update path goes
 * like this: submitUpdate sends a GET request, and postExecute passes the reply to parserXml to
 * read a code and an archive url. When the code is 0 and a url was found, submitDownloadAPK
 * downloads the archive while a thread polls the shared Common download counters. The download
 * reply is then checked with isSignedLikeThisApp before an install view is opened. The field
 * request_type tells postExecute which of the two replies it is handling. The dial choice and
 * logout write into Common and persist through updateSettingFile.
 */
package com.lanrerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerix.http.DownloadRequestTask;
import com.lanrerix.http.RequestTask;
import com.lanrerix.http.RequestTaskInterface;
import com.lanrerix.setting.AboutActivity;
import com.lanrerix.setting.BalanceActivity;
import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.setting.ChangePasswordActivity;
import com.lanrerix.setting.ChargeIntroActivity;
import com.lanrerix.setting.ChongzhiIntroActivity;
import com.lanrerix.setting.CommendActivity;
import com.lanrerix.setting.FindPasswordActivity;
import com.lanrerix.setting.HelpActivity;
import com.lanrerix.setting.NewFavourableActivity;
import com.lanrerix.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MoreActivity extends Activity implements RequestTaskInterface{
	private static final String TAG ="MoreActivity";
	TextView mTitleView = null;
	/**
	 * Each icon array pairs by index with the name array of the same number. getMenuAdapter walks
	 * the name array, so an icon array must hold at least as many entries as its names.
	 */
	int[] menu_image_array1 = { 
			R.drawable.more_new_info,
			R.drawable.more_make_moeny
			};
	
	int[] menu_image_array2 = { 
			R.drawable.more_balance_inquiry, 
			R.drawable.more_updatepwd,
			R.drawable.more_findpwd
			};
	int[] menu_image_array3 = { 
			R.drawable.more_bindcall,
			R.drawable.more_change_accout1,
			R.drawable.more_register
			};
	int[] menu_image_array4 = { 
			R.drawable.more_tariff,
			R.drawable.more_recharge_info
			};
	int[] menu_image_array5 = {  
			R.drawable.more_official_website,
			R.drawable.more_upgrade,
			R.drawable.more_calldisp,
			R.drawable.more_about,
			R.drawable.more_help
			};
	String[] menu_name_array1 = { "最新优惠", "推荐好友" };
	String[] menu_name_array2 = { "查询余额", "修改密码", "找回密码" };
	String[] menu_name_array3 = { "绑定帐号", "注销帐号" };
	String[] menu_name_array4 = { "资费说明", "充值说明" };
	String[] menu_name_array5 = { "访问官网", "在线升级", "拨打设置","关于我们", "帮助中心" };
	private CornerListView cornerListView1 = null;
	private CornerListView cornerListView2 = null;
	private CornerListView cornerListView3 = null;
	private CornerListView cornerListView4 = null;
	private CornerListView cornerListView5 = null;
	
	/**
	 * Target path of the downloaded archive. It is set in submitDownloadAPK and read in
	 * postExecute for the signature check, the install intent or the delete.
	 */
	private String apk_file = "";
	/**
	 * Written in postExecute and read by the polling thread started in submitDownloadAPK; volatile
	 * makes that write visible across the two threads.
	 */
	private volatile boolean isDownloadFinish = false;
	/**
	 * Shared by both requests: a spinner during the update check and a horizontal bar during the
	 * download, replaced by each call.
	 */
	private ProgressDialog progressDialog = null;	
	/**
	 * 1 means update check and 2 means archive download. It is set just before each task runs so
	 * that postExecute takes the matching branch.
	 */
	private int request_type = 1;
	/**
	 * Filled by parserXml only from a non-empty <url> text other than "null", so a reply without
	 * one keeps any earlier value.
	 */
	private String apk_url="";
	/**
	 * Starts from Common.iCallType, changes as the dialog selection changes, and is copied back
	 * only when OK is pressed.
	 */
	private int m_dialType = 0;	//拨打方式
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.bar_more);
        
        // Copied here so that dialSetting preselects the saved choice.
        m_dialType = Common.iCallType;
        createListView1();
		createListView2();
		createListView3();
		createListView4();
		createListView5();
    }
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onRestart() { 
		super.onRestart();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	private void createListView1(){
		cornerListView1 = (CornerListView)this.findViewById(R.id.more_list1);
		cornerListView1.setAdapter(getMenuAdapter(menu_name_array1,menu_image_array1));
		cornerListView1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Positions follow the order of menu_name_array1: 0 is the first name, 1 the
				// second.
				if(position ==0){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this,NewFavourableActivity.class);
					startActivity(intent);
				}
				else if(position ==1){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this,CommendActivity.class);
					startActivity(intent);
				}
            }
        });
	}
	private void createListView2(){
		cornerListView2 = (CornerListView)this.findViewById(R.id.more_list2);
		cornerListView2.setAdapter(getMenuAdapter(menu_name_array2,menu_image_array2));
		cornerListView2.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (position==0){
					// Balance needs a bound phone number. If the in-memory value is empty,
					// settings are reloaded from file once before giving up with the bind tip.
					if (Common.iMyPhoneNumber.length()==0){
						Common.InitSettingsFile(getApplicationContext(),MODE_PRIVATE);
					}
					if (Common.iMyPhoneNumber.length()==0){
						String tip=MoreActivity.this.getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent intent=new Intent();
						intent.setClass(MoreActivity.this, BalanceActivity.class);
						startActivity(intent);
					}
				}
				else if(position==1){
					if (Common.iMyPhoneNumber.length()==0){
						Common.InitSettingsFile(getApplicationContext(),MODE_PRIVATE);
					}
					if (Common.iMyPhoneNumber.length()==0){
						String tip=MoreActivity.this.getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Intent intent=new Intent();
						intent.setClass(MoreActivity.this, ChangePasswordActivity.class );
						startActivity(intent);
					}
				}
				else if(position == 2){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, FindPasswordActivity.class);
					startActivity(intent);
				}
            }
        });
	}	
	private void createListView3(){
		cornerListView3 = (CornerListView)this.findViewById(R.id.more_list3);
		cornerListView3.setAdapter(getMenuAdapter(menu_name_array3,menu_image_array3));
		cornerListView3.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (position == 0){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this,BangDingActivity.class);
					startActivity(intent);
				}
				else if(position == 1){
					// Logging out only happens after the confirmation dialog in logout.
					logout();
				}
            }
        });
	}		
	private void createListView4(){
		cornerListView4 = (CornerListView)this.findViewById(R.id.more_list4);
		cornerListView4.setAdapter(getMenuAdapter(menu_name_array4,menu_image_array4));
		cornerListView4.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (position == 0){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this,ChargeIntroActivity.class );
					startActivity(intent);
				}
				else if(position == 1){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this,ChongzhiIntroActivity.class);
					startActivity(intent);
				}
            }
        });
	}	
	private void createListView5(){
		cornerListView5 = (CornerListView)this.findViewById(R.id.more_list5);
		cornerListView5.setAdapter(getMenuAdapter(menu_name_array5,menu_image_array5));
		cornerListView5.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if (position == 0){
					// The site address comes from a string resource and opens in whatever app
					// handles ACTION_VIEW for that URI.
					String url=MoreActivity.this.getApplicationContext().getString(R.string.app_wap_url);
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);				
				}
				else if (position == 1){
					submitUpdate();
				}
				else if (position == 2){
					dialSetting();
				}
				else if(position == 3){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, AboutActivity.class);
					startActivity(intent);
				}
				else if(position == 4){
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, HelpActivity.class);
					startActivity(intent);
				}
            }
        });
	}
	/**
	 * Each row becomes a map whose keys "title" and "img" are bound to R.id.title and R.id.img of
	 * more_list_item. For example, menu_name_array4 yields two rows with the first two icons of
	 * menu_image_array4.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray, 
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", menuNameArray[i]);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
	}
	
    private void submitUpdate() {
    	String title = getString(R.string.app_progress_title);
    	String tip = getString(R.string.app_progress_tip);    	
    	// The arguments are indeterminate true and cancelable false; the next line then overrides
    	// this, so the back key can close the spinner.
    	progressDialog = ProgressDialog.show(MoreActivity.this, title, tip, true, false);
    	progressDialog.setCancelable(true);
    	
    	request_type=1;
    	String url = Common.iServerUrl + Common.iUpdatePath;
        RequestTask task = new RequestTask(MoreActivity.this, url, "", "GET");
        task.execute(new String[]{ url });
    }
    
    private void submitDownloadAPK() {
    	String title = getString(R.string.app_progress_title);
    	String tip = getString(R.string.app_update_tip2);
    	// Counters are reset so the polling thread cannot read a previous download's values. A
    	// leftover current equal to size would compute 100 and end the loop at once.
    	Common.iDownloadFileSize = 0;
    	Common.iDownloadFileCurrentSize = 0;
    	isDownloadFinish = false;    	
    	
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	progressDialog.setTitle(title);
    	progressDialog.setMessage(tip);
    	progressDialog.setProgress(100);
    	progressDialog.setIndeterminate(false);
    	progressDialog.setCancelable(true);
    	progressDialog.show();    	

    	// Background poller that mirrors the shared download counters into the progress bar until
    	// it reaches 100 or isDownloadFinish is set.
    	new Thread() {
    		public void run() {
    			try {
    				boolean runFlag = true; 
    				// The loop polls every 200 ms and ends once the percentage reaches 100 or
    				// postExecute sets isDownloadFinish, also when no size was ever reported.
    				while (runFlag) {
    					// Skipped while the size is still 0, before the download has reported it,
    					// so no division by zero is attempted.
    					if(Common.iDownloadFileSize >0){
	    					// For example, current 500000 of size 2000000 gives 0.25 * 100 = 25,
	    					// shown as 25.
	    					double pre = (double) Common.iDownloadFileCurrentSize / Common.iDownloadFileSize * 100;
	    					progressDialog.setProgress((int) pre);
	    					if( pre >= 100 ) {
		                		runFlag = false;
	    					}
    					}
    					if( isDownloadFinish ) {
	                		runFlag = false;
    					}
    					else {
	    					Thread.sleep(200);
    					}
					}
            	} 
            	catch (Exception e) {
                	e.printStackTrace();
                	// An interrupted sleep or another exception ends polling and closes the
                	// dialog.
                	progressDialog.cancel(); //销毁掉
				}
        	}
        }.start();
    	
    	request_type=2;
    	File apkFile = null;
    	// Uses the external storage root when it is mounted; otherwise it uses an app directory
    	// named "abc" with the world-readable mode.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
    		apkFile = new File(Environment.getExternalStorageDirectory(), "Lanrerix.apk");
        }
    	else {
    		File file = MoreActivity.this.getDir("abc", Context.MODE_WORLD_READABLE);
    		apkFile = new File(file.getPath() + "/" + "Lanrerix.apk" );
        }
    	apk_file=apkFile.getPath();
    	// The task gets the target path and this activity as callback, and its reply arrives in
    	// postExecute with request_type 2.
    	DownloadRequestTask task = new DownloadRequestTask(MoreActivity.this, apk_file, MoreActivity.this, apk_url, "", "GET");
        task.execute(new String[]{ apk_url });
    }  
    
	
	public void postExecute(String Result) {	
		// Update-check reply: the spinner is closed before parsing.
		if (request_type==1){
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			
			int ret =parserXml(Result);
			
			// Downloads only when the code was 0 and a url was kept. A failed parse (-1), an empty
			// reply (-2) or a nonzero code shows the no-update tip instead.
			if(ret ==0 && apk_url.length()>0){
				submitDownloadAPK();
			}
			else{
				String tip = getString(R.string.app_update_tip1);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}
		}
		else{
	    	progressDialog.setProgress(100);
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			// Stops the polling thread even when no file size was ever reported.
			isDownloadFinish = true;

			// The downloaded archive is opened for install only when the download succeeded (a
			// null Result is a failed one) and its package name and signatures match the installed
			// app; otherwise the file is deleted and nothing is shown.
			if (Result == null || !isSignedLikeThisApp(this, apk_file)) {
				new File(apk_file).delete();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apk_file)), "application/vnd.android.package-archive");
            startActivity(intent);
		}
	}
	
	/**
	 * Reads the archive's package info with signatures. It returns false if the archive cannot be
	 * read, names another package or carries no signatures, and otherwise compares the signature
	 * arrays element by element with the installed package's. Any exception also yields false.
	 */
	static boolean isSignedLikeThisApp(Context context, String path) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || !context.getPackageName().equals(archive.packageName) || archive.signatures == null) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Expects <Root><ret><code>…</code><url>…</url></ret></Root>. It returns -2 for null or empty
	 * content, 0 when code is "0", and -1 otherwise, including a parse failure. Setting apk_url is
	 * a side effect.
	 */
	private int parserXml(String content){
		int ret =-1;
		if (content==null || content.length()<=0){
			return -2;			
		}
		ByteArrayInputStream bais = null;
		InputStreamReader isrx = null;	
		try {
			// The string is turned into UTF-8 bytes and read back through a Reader, because
			// XmlReader takes a Reader.
			bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
			isrx = new InputStreamReader(bais, "UTF-8");
            XmlReader parser =new XmlReader(isrx);
            parser.next();
            // A first element other than Root throws; the catch below then leaves ret at -1.
            parser.require(XmlPullParser.START_TAG, "Root");
            // Only elements named ret are parsed in depth; other events are stepped over as the
            // loop advances.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String rootname = parser.getName();
                if ("ret".equals(rootname)) {
                	parser.require(XmlPullParser.START_TAG,rootname);
                	 while(parser.next()==XmlPullParser.START_TAG){
                		String name=parser.getName();
                		if ("code".equalsIgnoreCase(name)){
                			parser.require(XmlPullParser.START_TAG, name);
                    		parser.next();
                    		String text=parser.readText();
                    		// Empty text or the literal "null" leaves ret unchanged. For example,
                    		// <code>null</code> keeps the initial -1, while <code>7</code> sets -1
                    		// explicitly.
                    		if(text.length()>0 && !text.equals("null")){
                    			if(text.equals("0")){
                    				ret=0;	
                    			}
                    			else{                    				
                    				ret=-1;
                    			}
                    		}
                    		parser.require(XmlPullParser.END_TAG,name);
                		}
                		else if ("url".equalsIgnoreCase(name)){
                			parser.require(XmlPullParser.START_TAG, name);
                    		parser.next();
                    		String text=parser.readText();
                    		if(text.length()>0 && !text.equals("null")){
                    			apk_url = text;
                    		}
                    		parser.require(XmlPullParser.END_TAG,name);
                		}
            		}
            	 	parser.require(XmlPullParser.END_TAG, rootname);
                }
            }   
            // A value of ret set before a later exception is still returned; for example, code 0
            // followed by a bad closing tag yields 0.
            parser.require(XmlPullParser.END_DOCUMENT,null);	
            isrx.close();
        } 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			try {
				if(isrx!=null){
					isrx.close();
				}
				if(bais!=null){
					bais.close();
				}				
			} 
			catch (IOException e) {
			}
		}
		return ret;
	}
	
	/**
	 * A single-choice list of three dial modes, preselected from m_dialType. Tapping a mode only
	 * updates the field; OK saves it through dialSetting_ok.
	 */
	private void dialSetting(){
		 String title=getString(R.string.dialsetting_title);
		 String dialsetting_1=getString(R.string.dialsetting_1);
		 String dialsetting_2=getString(R.string.dialsetting_2);
		 String dialsetting_3=getString(R.string.dialsetting_3);
		 String ok=getString(R.string.app_ok);
		 
		 new AlertDialog.Builder(this)
	      .setTitle(title)
	      .setIcon(android.R.drawable.ic_dialog_info)   
	      .setSingleChoiceItems(new String[]{dialsetting_1,dialsetting_2,dialsetting_3}, m_dialType, 
	    		  new DialogInterface.OnClickListener() {   
	         public void onClick(DialogInterface dialog, int which) {                               
	             m_dialType=which;
	         }
	      }
	      )
	      .setPositiveButton(ok, new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int i) {
	          	dialSetting_ok();
	          	dialog.dismiss();
	          }
	      })
	      .show();
	}
	
	private void dialSetting_ok(){
		// Stores the choice in shared Common state and writes the settings file.
		Common.iCallType=m_dialType;
		Common.updateSettingFile(this,MODE_PRIVATE);
	}
	
	/**
	 * Asks for confirmation; the cancel button does nothing beyond closing the dialog.
	 */
	protected void logout() {
		 String title=getString(R.string.app_tip);
		 String content=getString(R.string.app_logout);
		 String ok=getString(R.string.app_ok);
		 String cancel=getString(R.string.app_cancel);
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout_ok();
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();

	}
	
	private void logout_ok() {
		// Clearing the phone number makes the balance and change-password items show the bind tip.
		Common.iMyPhoneNumber="";
		Common.iAccount ="";
		Common.iPassword="";
		Common.updateSettingFile(this,MODE_PRIVATE);
	}
}
