/*
 * Shows a static about screen. onCreate inflates the layout, sets the title and points both
 * title-bar buttons at finish(), so either one just closes the screen. Both buttons are set
 * INVISIBLE, so they keep their place in the title bar but are not drawn.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrerix.R;

/**
 * 关于页面
 */
public class AboutActivity extends Activity {
	
	TextView mTitleView = null;	
    private Button title_btn_back = null;
	private Button title_btn_ok   = null;
	ProgressDialog progressDialog = null;
	String introMsg="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);	
		
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_about);
		
		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(Button.INVISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		// This handler and the one below do the same thing and differ only in their button label.
		title_btn_back.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				AboutActivity.this.finish();	
			}
		});
		
		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(Button.INVISIBLE);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				AboutActivity.this.finish();	
			}
		});
	}

}
