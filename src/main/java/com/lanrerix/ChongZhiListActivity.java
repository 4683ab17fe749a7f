/*
 * Shows a rounded list of recharge options built from paired name and icon resource arrays.
 * Tapping the last entry opens an explanation screen. Every other entry first needs a bound phone
 * number, loaded from settings if absent. It then starts ChongzhiActivity with a bundle under
 * "key" that holds the option type and its display name.
 */
package com.lanrerix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerix.setting.ChongzhiIntroActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ChongZhiListActivity extends Activity {
	/**
	 * The two arrays are parallel by index. getMenuAdapter reads an image for each name, so this
	 * array must be at least as long as the name array.
	 */
	private int[] menu_image_array = { R.drawable.ka_icon_14,
			R.drawable.ka_icon_15, R.drawable.yaloeka,R.drawable.ka_icon_3,R.drawable.kashuoming};
	private int[] menu_name_array = { R.string.app_chongzhika_1,
			R.string.app_chongzhika_2, R.string.app_chongzhika_3,R.string.app_chongzhika_4,R.string.app_chongzhika_100};

	private CornerListView cornerListView = null;

	private int m_Type = 1;

	private TextView mTitleView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhilist);

		String myTitle = getString(R.string.chongzhi_zhcz);

		mTitleView = (TextView) findViewById(R.id.app_title_center);

		if (myTitle != null) {
			mTitleView.setText(myTitle);
		}

		m_Type = 1;

		cornerListView = (CornerListView) findViewById(R.id.chongzhi_list);

		cornerListView.setAdapter(getMenuAdapter(menu_name_array,
				menu_image_array));

		cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 4 is the fifth and last entry, the explanation item; reordering the
				// arrays would require changing this index.
				if(position == 4){
					//说明
					Intent intent = new Intent();
					
					intent.setClass(ChongZhiListActivity.this,ChongzhiIntroActivity.class);

					startActivity(intent);
				}else{
					// getApplicationContext is used because this code runs inside the anonymous
					// listener, not the activity.
					if(Common.iMyPhoneNumber.length() == 0){
						Common.InitSettingsFile(getApplicationContext(),MODE_PRIVATE);
					}
					
					if(Common.iMyPhoneNumber.length() == 0){
						//未绑定手机号码
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
						
					}else{
						String name = getApplicationContext()
								.getString(menu_name_array[position]);
						
						Intent intent = new Intent();
						
						Bundle bundle = new Bundle();
						
						// The type is the 1-based position, so the first entry sends m_Type 1 and
						// the fourth sends 4.
						bundle.putInt("m_Type", position + 1);
						bundle.putString("m_Name", name);
						
						intent.putExtra("key", bundle);
						
						intent.setClass(ChongZhiListActivity.this,ChongzhiActivity.class);

						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * Each row map stores the title text under "title" and the icon resource under "img". These
	 * keys are bound to R.id.title and R.id.img in more_list_item, in that order.
	 */
	private SimpleAdapter getMenuAdapter(int[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			String title = getString(menuNameArray[i]);

			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
	}
}
