/*
 * Welcome screen for a user without a bound number. It shows a paged guide in a ScrollLayout with
 * a page indicator, a button that opens BangDingActivity, and a button that enters
 * LanrerixActivity as a visitor. When the user comes back from binding, onRestart sees the saved
 * number and goes to the main screen. goMain finishes this screen each time, so Back doesn't
 * return here.
 */
package com.lanrerix.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanrerix.Common;
import com.lanrerix.LanrerixActivity;
import com.lanrerix.PageControlView;
import com.lanrerix.R;
import com.lanrerix.ScrollLayout;
import com.lanrerix.setting.BangDingActivity;

/**
 * 未绑定号码时的欢迎页：分页的使用说明，绑定帐号或先体验
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_login_tip);

		ScrollLayout scrollLayout = (ScrollLayout) findViewById(R.id.ScrollLayout);
		PageControlView pageControl = (PageControlView) findViewById(R.id.llayout);
		pageControl.bindScrollLayout(scrollLayout, null);

		Button loginButton = (Button) findViewById(R.id.goLogin);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, BangDingActivity.class);
				startActivity(intent);
			}
		});

		Button mainButton = (Button) findViewById(R.id.goMainImg);
		mainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 以游客身份进入主界面
				Bundle bundle = new Bundle();
				// visit = 1 in the "key" bundle marks a visitor entry; the onRestart path passes
				// an empty bundle instead.
				bundle.putInt("visit", 1);
				goMain(bundle);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 绑定完成后进入主界面
		if (Common.iMyPhoneNumber.length() > 0) {
			// onRestart runs when this activity comes back after being stopped, for example once
			// BangDingActivity closes. The number is non-empty only after binding has stored it in
			// Common.
			goMain(new Bundle());
		}
	}

	private void goMain(Bundle bundle) {
		Intent intent = new Intent();
		// LanrerixActivity receives the bundle under the extra "key".
		intent.putExtra("key", bundle);
		intent.setClass(WelcomeActivity.this, LanrerixActivity.class);
		startActivity(intent);
		finish();
	}
}
