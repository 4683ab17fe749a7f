/*
 * Shows the device call log newest first, binding each row's number, name, relative time and
 * call-type icon and wiring an SMS button per row. A tap passes the shown number to the hosting
 * activity for dialing. A long press offers deleting every entry for that number or clearing the
 * whole log, and each successful delete reloads the list. A reload queries the call log again and
 * closes the previous cursor. When Common.deleteCalllogFlag is set, returning to this screen
 * removes the private-number entries and reloads.
 */
package com.lanrerix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Recent calls list. It must be hosted in a LanrerixActivity, because switchKeyboardActivity casts
 * getParent to that type. The code treats "-2" in the number column as a private number.
 */
public class LatestActivity extends ListActivity {	
	private static final String TAG = "LatestActivity";
	/** 最近通话记录类型图标 */
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	TextView mTitleView;
	
	/**
	 * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	public static final int MENU_ITEM_DELETE_CALL = 1;
    public static final int MENU_ITEM_DELETE_ALL = 2;

    
    protected String sort = "DESC"; // 降序排列
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest);
		
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.bar_zjth); 
		 
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		drawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
		drawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
		drawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
        
		// An empty where string selects every call, and the null order falls back to newest first.
		setListAdapter("", null);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Log.e(TAG, "start onRestart~~~");
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// The flag is cleared before the delete, so each setting of it triggers one cleanup of the
		// "-2" entries.
		if (Common.deleteCalllogFlag){
			Common.deleteCalllogFlag = false;
			PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this,"-2");
			setListAdapter("", null);			
		}
		
		Log.e(TAG, "start onRestart~~~");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.e(TAG, "start onResume~~~");		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.e(TAG, "start onPause~~~");
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		Log.e(TAG, "start onStop~~~");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.e(TAG, "start onDestroy~~~");
	}
	

	/**
	 * 使用自定义的Adapter类显示通话记录
	 * @param where
	 * @param order
	 */
	public void setListAdapter(String where, String order) {
		if (order == null) {
			order = "date DESC";		
		}

		// The cursor of an earlier load is released before the new one replaces it.
		if (getListAdapter() != null) {
			// getCursor relies on the adapter being a CallCursorAdapter, the kind this method
			// installs.
			Cursor old = ((CallCursorAdapter) getListAdapter()).getCursor();
			// Management is stopped before closing, so the activity does not later requery or
			// close a cursor that is already closed.
			stopManagingCursor(old);
			old.close();
		}
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, where, null, order);
		// A managed cursor is deactivated and requeried along with the activity's lifecycle.
		startManagingCursor(cursor);

		// Columns and view ids are paired by index: number to TextNumber, name to TextName, date
		// to TextDuration, type to call_type_icon. Both arrays must keep the same length and
		// order.
		CallCursorAdapter adapter = new CallCursorAdapter(this, R.layout.latest_list_item, cursor,
				new String[] { "number", "name", "date", "type" }, new int[] {
				R.id.TextNumber, R.id.TextName, R.id.TextDuration, R.id.call_type_icon });

		this.setListAdapter(adapter);
	
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// get a linear layout of the item
		LinearLayout line = (LinearLayout) v;
		// number
		TextView tmp = (TextView) line.findViewById(R.id.TextNumber);
		// The number is read from the row's shown text, so a private entry arrives as the
		// localized private label, which switchKeyboardActivity then refuses.
		if (tmp != null) {
			String number = tmp.getText().toString();
			switchKeyboardActivity(number);
		}		
		
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	ContextMenu.ContextMenuInfo menuInfo) {
		// Both entries are added for any long-pressed view; the row is found later from the menu
		// info position.
		menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);
		menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.callLog_delete_all);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  } catch (ClassCastException e) {
			e.printStackTrace();
			return false;
		  }

		  boolean isValid = false;
		  // A cursor adapter returns its cursor moved to the requested row, so the number read
		  // below belongs to the long-pressed entry.
		  Cursor cursor = (Cursor) getListAdapter().getItem(menuInfo.position);
		  if (cursor != null) {
			switch (item.getItemId()) {
			  case MENU_ITEM_DELETE_CALL:
				String number = cursor.getString(cursor.getColumnIndex("number"));
				if (number != null && number.length() > 0) {
					String pNumber = getString(R.string.number_private);			
				    // The private label is mapped back to "-2" so that the delete matches the
				    // stored value.
				    if (number.equals(pNumber)) {					
						number = "-2";
				    }
					boolean ret = PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity.this,number);
					if (ret) {
						String tip = getString(R.string.callLog_delete_success);					
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
						setListAdapter("", null);
					}
					else {
						String tip = getString(R.string.callLog_delete_fail);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					}
				}
				
				// Only this branch sets isValid, so the delete-all branch returns false even after
				// showing its dialog.
				isValid = true;
				break;
			  case MENU_ITEM_DELETE_ALL:
				  AlertDialog dlg = new AlertDialog.Builder(this).create();
				  dlg.setTitle(R.string.callLog_delDialog_title);
				  dlg.setMessage(getString(R.string.callLog_delDialog_message));
				  // The first button clears the whole log through clearCallLog; the second has no
				  // listener and only dismisses the dialog.
				  dlg.setButton(getString(R.string.callLog_delDialog_yes), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            // 点击“确定”后的操作
				        	clearCallLog();
				        }
				    });
				  dlg.setButton2(getString(R.string.callLog_delDialog_no), (DialogInterface.OnClickListener) null);
				  try {
					  dlg.show();
				  } catch (Exception e) {
					  e.printStackTrace();
				  }
				  break;
			  default:
				  break;
			}
				
				if (isValid) {
					return true;
				}
			}
		  return false;
		}	
	
	/**
	 * On success the list is reloaded; on failure it is left as it was and only a toast is shown.
	 */
	private void clearCallLog() {
		boolean ret = PhoneUtilsFunction.clearCallLog(this);
		if (ret) {
			String tip = getString(R.string.callLog_delete_success);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			setListAdapter("", null);
		}
		else {
			String tip = getString(R.string.callLog_delete_fail);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void switchKeyboardActivity( String number) {
		String pNumber = getString(R.string.number_private);
		// Rows for private numbers show the label instead of a number, so they cannot be dialed
		// and a toast is shown instead.
		if (number.equals(pNumber)) {
			String tip = getString(R.string.app_net_tip1);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}
		else {
			// KeyboardActivity.onCreate reads Common.iCallNumber to preset its number field.
			Common.iCallNumber = number;
			// This throws if the activity is not hosted in a LanrerixActivity.
			LanrerixActivity parentActivity = (LanrerixActivity) getParent();
			parentActivity.switchToKeyboardActivityAndCall();
		}
	}


	/**
	 * 自定义的Adapter类，用于显示最近通话界面中的通话记录信息。
	 * 
	 */
	class CallCursorAdapter extends ResourceCursorAdapter {
		
		final int DAY = 1440;
		private String[] mOriginalFrom;
		private int[] mTo;
		Context context;		
		
		public CallCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c);
			this.context = context;
			mOriginalFrom = from;
			mTo = to;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// For each index i, the view mTo[i] receives column mOriginalFrom[i] of the current
			// row, read as a string.
			View[] views = new View[mTo.length];
			for (int i = 0; i < views.length; i++) {
				views[i] = view.findViewById(mTo[i]);
				String value = cursor.getString(cursor.getColumnIndex(mOriginalFrom[i]));

				if (views[i] instanceof TextView) {
					TextView textview = (TextView) views[i];

						if ("date".equals(mOriginalFrom[i])) {
							// The date column holds epoch milliseconds; with minute resolution, a
							// call made 90 seconds before now shows as a one-minute relative span
							// rather than a clock time.
							long date = Long.parseLong(value);
							
							int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
							textview.setText(DateUtils.getRelativeTimeSpanString(date, System
									.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags));
						} else if ("name".equals(mOriginalFrom[i])) {
							// A row with no cached name shows its number instead, and a null or
							// "-2" number then shows the private label; for example, name "" with
							// number "-2" gives the label.
							if (value == null || "".equals(value)) {
								value = cursor.getString(cursor.getColumnIndex("number"));
							}
							if (value == null || "-2".equals(value)) {
								value = this.context.getString(R.string.number_private);
							} 
							textview.setText(value);
						} else {
							// This branch handles the number column with the same private-number
							// substitution.
							if (value == null || value.equals("-2")) {
								value = this.context.getString(R.string.number_private);
							}
							textview.setText(value);
						}
				} else if (views[i] instanceof ImageView) {
					ImageView imgview = (ImageView) views[i];
					int type = Integer.parseInt(value);
						// Incoming, outgoing and missed calls each have their icon.
						// Other values set no icon here.
						if (CallLog.Calls.INCOMING_TYPE == type) {
							imgview.setImageDrawable(drawableIncoming);

						} else if (CallLog.Calls.OUTGOING_TYPE == type) {
							imgview.setImageDrawable(drawableOutgoing);

						} else if (CallLog.Calls.MISSED_TYPE == type) {
							imgview.setImageDrawable(drawableMissed);
						}
				}
			}

			// 为"短信"按钮添加事件监听
			ImageView mailButton = (ImageView) view.findViewById(R.id.MailButton);
			// Rows whose layout has no MailButton get no SMS action.
			if (mailButton != null) {
				final TextView mNumber = (TextView) view.findViewById(R.id.TextNumber);
				final Context mContext = context;
				// Row views are reused, so the listener is set again on every bind; it reads
				// mNumber's text at click time, which is this row's shown number, possibly the
				// private label.
				mailButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The shown number text is put into an smsto URI unchanged, and
						// ACTION_SENDTO opens a messaging app addressed to it.
						Uri smsToUri = Uri.parse("smsto://" + mNumber.getText());
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
						mContext.startActivity(smsIntent);
					}
				});
			}

		}

		public void setText(TextView v, String text) {
			v.setText(text);
		}
	}	

}
