/*
 * Shows the static charge introduction from the chargeintro layout under a titled header. Both
 * title buttons, back and close, simply finish the activity and return to the previous screen.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrerix.R;

public class ChargeIntroActivity extends Activity {
	
	// 顶部控件
	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	
	ProgressDialog progressDialog = null;
	
	String introMsg = "";
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must run first, because the findViewById calls below look up views inside
		// this layout and return null before it is set.
		setContentView(R.layout.chargeintro);
		
		// 标题
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_chargeintro);// title
		
		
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
        // Labelled close rather than OK, but it has the same effect as the back button.
        title_btn_ok.setText(R.string.app_close_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {      	  	      		        
            	finish();
            }
        });		
		
	}
	
	
}
