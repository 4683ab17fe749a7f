/*
 * Shows the recommendation introduction screen. The back title button closes it, and the other
 * title button opens CommendNowActivity, where the recommendation SMS is written and sent.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrerix.R;

public class CommendActivity extends Activity {
	
	// 顶部控件
	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	
	ProgressDialog progressDialog = null;
	
	String introMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before the findViewById calls, which only find views from this layout.
		setContentView(R.layout.commend);
		
		// 标题
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_commend_3);// title
		
		
		//第一个按键事件
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
        
        // 第四个按键事件
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        // The forward button reuses app_commend_1, the same string CommendNowActivity shows as its
        // title.
        title_btn_ok.setText(R.string.app_commend_1);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      	  	      		        
            	// This screen is not finished, so leaving CommendNowActivity returns here and the
            	// user can start another recommendation.
            	Intent intent = new Intent();
        		intent.setClass(CommendActivity.this, CommendNowActivity.class);	
        		startActivity(intent);
            }
        });		
		
	}
	
	
}
