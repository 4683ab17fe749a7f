/*
 * Displays the recharge card introduction from the chongzhi_intro layout under a titled header,
 * with a back button that finishes the activity and returns to the caller.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrerix.R;

public class ChongzhiIntroActivity extends Activity {
	
	// 顶部控件
	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	
	ProgressDialog progressDialog = null;
	private TextView textView;
	String introMsg = "";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById lookups below, which search only the
		// views this layout inflates.
		setContentView(R.layout.chongzhi_intro);
		
		// 标题
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.chongzhi_czksm);// title
		
		
		//第一个按键事件
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Finishing removes this screen from the back stack; no result is sent back to the
            	// caller.
            	finish();
            }
        });
        
        // 第四个按键事件
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_refurbish_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      	  	      		        
            	
            }
        });		
		
	}
	
	
}
