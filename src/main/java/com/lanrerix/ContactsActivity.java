/*
 * Lists the phone's contacts, one row per phone number, sorted by display name, through a
 * SimpleCursorAdapter over the contacts provider. Tapping a row copies its name and number into
 * Common.iCallName and Common.iCallNumber, then asks the enclosing LanrerixActivity to switch to
 * the keypad and call.
 */
package com.lanrerix;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * 通讯录：列出手机联系人的姓名和号码，点击即回拨。须在 LanrerixActivity 中作为标签页运行
 */
public class ContactsActivity extends Activity {
	TextView mTitleView;
	ListView contactsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.bar_txl);

		// Phone._ID is selected because a cursor adapter needs an _id column. A contact with two
		// numbers appears as two rows.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		// The activity manages the cursor, which ties its deactivation and requery to this
		// activity's lifecycle.
		startManagingCursor(cursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.contact_item, cursor,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { R.id.tv_name, R.id.tv_number });

		contactsView = (ListView) findViewById(R.id.contactsView);
		contactsView.setEmptyView(findViewById(R.id.emptyText));
		contactsView.setAdapter(adapter);
		contactsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				Common.iCallName = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME));
				Common.iCallNumber = c.getString(c.getColumnIndex(Phone.NUMBER));
				// getParent returns the hosting activity only when this screen runs inside the tab
				// host; otherwise the cast fails.
				LanrerixActivity parentActivity = (LanrerixActivity) getParent();
				parentActivity.switchToKeyboardActivityAndCall();
			}
		});
	}
}
