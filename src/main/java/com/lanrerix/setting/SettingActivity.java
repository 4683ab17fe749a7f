/*
 * Presents the settings menu as a CornerListView and turns a tapped row into an action. Rows 0 and
 * 1 open the change-password and find-password screens, row 2 edits the dial type, and row 3 logs
 * out. The dial type and logout both write to the shared fields in Common and then save them with
 * Common.updateSettingFile.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanrerix.Common;
import com.lanrerix.CornerListView;
import com.lanrerix.R;
import com.lanrerix.SysUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingActivity extends Activity {
	private TextView mTitleView;
	private Button title_btn_back;	
	private int[] menu_image_array = { R.drawable.xgmm, R.drawable.zhmm,
			R.drawable.bdsz, R.drawable.zxbd };
	/**
	 * Paired with menu_image_array by index. The order also sets the positions that onItemClick
	 * dispatches on, so reordering rows means updating both arrays and the position checks.
	 */
	private String[] menu_name_array = { "修改密码", "找回密码", "拨打设置", "注销绑定" };
	private CornerListView cornerListView = null;
	/**
	 * Copied from Common.iCallType only in onCreate. The radio buttons change it right away, but
	 * Common changes only on OK, so a dismissed dialog still leaves the unsaved choice selected
	 * for the next dialog.
	 */
	private int m_dialType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appsetting);	
		m_dialType = Common.iCallType;
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.app_setting);        
        cornerListView = (CornerListView)findViewById(R.id.setting_list);
        cornerListView.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
        cornerListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// A position outside 0 to 3 does nothing, so a menu entry added without a branch
				// here is ignored.
				if(position == 0){
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, ChangePasswordActivity.class);
					startActivity(intent);					
				}else if(position == 1){
					Intent intent = new Intent();
					intent.setClass(SettingActivity.this, FindPasswordActivity.class);
					startActivity(intent);
				}else if(position == 2){
					dialSetting();
				}else if(position == 3){
					logout();
				}
			}
		});
        title_btn_back = (Button)this.findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});        
	} 
	private void exit() {
		
		String title = getString(R.string.app_tip);
		String content = getString(R.string.app_exit);
		String ok = getString(R.string.app_ok);
		String cancel = getString(R.string.app_cancel);		
		new AlertDialog.Builder(this)
	    .setTitle(title)      
	    .setMessage(content)      
	    .setPositiveButton(ok, new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialoginterface, int i){
	        	exit_ok();
	        }
	    })
	    .setNegativeButton(cancel,new DialogInterface.OnClickListener(){
	        public void onClick(DialogInterface dialoginterface, int i){
	        }
	    }).show();
	}
	private void exit_ok() {
		SysUtil mSysUtil = new SysUtil(SettingActivity.this);
		mSysUtil.exit();
	}
    /**
     * Builds one map per menu entry, with "title" bound to R.id.title and "img" bound to R.id.img.
     * The image array must be at least as long as the name array, or the loop throws
     * ArrayIndexOutOfBoundsException.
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
    
    private void dialSetting(){
 	   String title = getString(R.string.dialsetting_title);
 	   String dialsetting_1 = getString(R.string.dialsetting_1);
 	   String dialsetting_2 = getString(R.string.dialsetting_2);
 	   String dialsetting_3 = getString(R.string.dialsetting_3);
 	   String ok = getString(R.string.app_ok);
 	   // Offers three options, with m_dialType (0 to 2) preselected. Picking an option updates
 	   // only the local field.
 	   new AlertDialog.Builder(this).setTitle(title)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setSingleChoiceItems(new String[]{dialsetting_1,dialsetting_2,dialsetting_3}, m_dialType, 
	      new DialogInterface.OnClickListener() {
	       public void onClick(DialogInterface dialog, int which) {
	    	   m_dialType = which;
	       }
	    }
	    ).setPositiveButton(ok,new DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog, int i) {
			 dialSetting_ok();
			 dialog.dismiss();
		}
	}).show();
    }
    /**
     * Copies the selection into Common and then saves the settings file in private mode.
     */
    private void dialSetting_ok(){
    	Common.iCallType = m_dialType;
    	Common.updateSettingFile(this, MODE_PRIVATE);
    }
    /**
     * Asks for confirmation first. Only OK calls logout_ok, and cancel leaves all settings as they
     * were.
     */
    protected void logout(){
    	String title = getString(R.string.app_tip);
    	String content = getString(R.string.app_logout);
    	String ok = getString(R.string.app_ok);
    	String cancel = getString(R.string.app_cancel);
    	
    	new AlertDialog.Builder(this)
    	    .setTitle(title)      
    	    .setMessage(content)      
    	    .setPositiveButton(ok, new DialogInterface.OnClickListener(){
    	        public void onClick(DialogInterface dialoginterface, int i){
    	        	logout_ok();
    	        }
    	    })
    	    .setNegativeButton(cancel,new DialogInterface.OnClickListener(){
    	        public void onClick(DialogInterface dialoginterface, int i){
    	        }
    	    }).show();
    }
    /**
     * Clears the stored number, account and password to empty strings, saves them, and closes
     * settings. After this, FindPasswordActivity prefills and sends to an empty number.
     */
    private void logout_ok(){
    	Common.iMyPhoneNumber = "";
    	Common.iAccount = "";
    	Common.iPassword = "";
    	Common.updateSettingFile(this, MODE_PRIVATE);
    	finish();
    }
}
