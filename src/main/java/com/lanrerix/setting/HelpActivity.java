/*
 * Shows the static help layout under the app_help title. Both title-bar buttons, labelled back and
 * close, simply finish the activity.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.lanrerix.R;

public class HelpActivity extends Activity{
	ProgressDialog progressDialog=null;
	String introMsg = "";
	TextView mTitleView;
	private Button title_btn_back;
	private Button title_btn_ok;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.help);	
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.app_help);
        title_btn_back = (Button)this.findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});
		
        // The right-hand button uses the close label, but it does the same as back: finish returns
        // to the previous screen, and nothing is saved.
        title_btn_ok = (Button)this.findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(View.VISIBLE);
        title_btn_ok.setText(R.string.app_close_tip);
        title_btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});
    }   
}
