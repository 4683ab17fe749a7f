/*
 * Shows the device call log as a list and lets the user dial an entry through the host activity.
 * onCreate loads the icons and the title, then setListAdapter queries the call log and binds it
 * with CallCursorAdapter. Its newView caches each row's child views in a RecentCallsListItemViews
 * tag, which bindView then fills for each row. Tapping a row's call icon passes the number held in
 * that icon's tag to placeCallLogCall and then switchKeyboardActivity. That method either shows a
 * tip for private numbers or hands the number to LanrerixActivity through Common.iCallNumber. A
 * long press opens a two-item context menu handled by onContextItemSelected.
 */
package com.lanrerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class RecentActivity extends ListActivity {
	
	public static final int MENU_ITEM_DELETE_CALL = Menu.FIRST;
	public static final int MENU_ITEM_DELETE_ALL = Menu.FIRST + 1;
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	TextView mTitleView;

	protected String sort = "DESC";
	/**
	 * Defaults to this activity; onCreate replaces it with the host activity when this one is
	 * embedded.
	 */
	private Activity contextToBindTo = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recent_calls);
		if (getParent() != null)
			contextToBindTo = getParent();

		registerForContextMenu(getListView());
		drawableIncoming = getResources().getDrawable(
				R.drawable.ic_call_log_list_incoming_call);
		drawableOutgoing = getResources().getDrawable(
				R.drawable.ic_call_log_list_outgoing_call);
		drawableMissed = getResources().getDrawable(
				R.drawable.ic_call_log_list_missed_call);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.bar_zjth);
		// Passing a null order makes the query use the call log's default sort order.
		setListAdapter("", null);
	}

	/**
	 * Queries every column of the call log with the given selection and order, and builds an
	 * adapter that binds four columns to four row views.
	 */
	protected void setListAdapter(String where, String order) {
		if (order == null)
			order = CallLog.Calls.DEFAULT_SORT_ORDER;

		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				null, where, null, order);
		// Ties the cursor to this activity's lifecycle, so the activity manages it and the caller
		// does not close it.
		startManagingCursor(cursor);

		// The column array and the view id array are paired by index, and bindView walks them
		// together, so both must have the same length and order.
		ListAdapter adapter = new CallCursorAdapter(this,
				R.layout.recent_calls_list_item, cursor,
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
						CallLog.Calls.DATE, CallLog.Calls.TYPE }, new int[] {
						R.id.number, R.id.line1, R.id.date, R.id.call_type_icon });
		setListAdapter(adapter);

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	private void placeCallLogCall(String number) {
		// A null number, meaning no number was bound to the icon, is ignored.
		if (number != null)
			switchKeyboardActivity(number);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);
		menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.callLog_delete_all);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus that were not opened from an adapter view carry other menu info, and then the
			// item is not handled.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return result;
		}
		// For a cursor adapter, getItem gives the shared cursor moved to the pressed row, so it
		// must not be closed here.
		Cursor c = (Cursor) getListAdapter().getItem(info.position);
		if (c != null) {
			switch (item.getItemId()) {
			case MENU_ITEM_DELETE_CALL:
				result = true;
				break;
			// Delete-all only shows a confirmation dialog, and result stays false for it.
			case MENU_ITEM_DELETE_ALL:

				final AlertDialog mExitDlg = new AlertDialog.Builder(this)
						.create();
				mExitDlg.setTitle(R.string.callLog_delDialog_title);
				mExitDlg.setMessage(getString(R.string.callLog_delDialog_message));
				mExitDlg.setButton(getString(R.string.callLog_delDialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				mExitDlg.setButton2(getString(R.string.callLog_delDialog_no),
						(DialogInterface.OnClickListener) null);

				// Any exception from showing the dialog is printed, not passed on, so the menu
				// handler still returns normally.
				try {
					mExitDlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Binds call log rows and also listens for taps on each row's call icon.
	 */
	class CallCursorAdapter extends ResourceCursorAdapter implements
			View.OnClickListener {
		Context context;
		private String[] mOriginalFrom;
		private int[] mTo;

		public CallCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c);
			this.context = context;
			mOriginalFrom = from;
			mTo = to;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder was attached in newView, so bindView reuses the cached child views
			// without looking them up again.
			RecentCallsListItemViews views = (RecentCallsListItemViews) view
					.getTag();

			String text = null;
			int nType;
			int nIdx;
			for (int i = 0; i < mTo.length; i++) {
				nIdx = cursor.getColumnIndex(mOriginalFrom[i]);
				String value = cursor.getString(nIdx);
				// A null column is skipped; a null name clears the recycled row's earlier name.
				if (value == null) {
					if (CallLog.Calls.CACHED_NAME.equals(mOriginalFrom[i]))
						views.line1View.setText("");
					continue;
				}
				if (CallLog.Calls.DATE.equals(mOriginalFrom[i])) {
					// The stored date is in milliseconds and is shown relative to now, in steps of
					// at least one minute.
					long date = Long.parseLong(value);
					int flags = DateUtils.FORMAT_ABBREV_RELATIVE;
					views.dateView.setText(DateUtils.getRelativeTimeSpanString(
							date, System.currentTimeMillis(),
							DateUtils.MINUTE_IN_MILLIS, flags));
				} else if (CallLog.Calls.TYPE.equals(mOriginalFrom[i])) {
					nType = Integer.parseInt(value);
					// Any other call type leaves the icon unchanged, so a recycled row keeps the
					// icon it showed before.
					if (CallLog.Calls.INCOMING_TYPE == nType)
						views.iconView.setImageDrawable(drawableIncoming);
					else if (CallLog.Calls.OUTGOING_TYPE == nType)
						views.iconView.setImageDrawable(drawableOutgoing);
					else if (CallLog.Calls.MISSED_TYPE == nType)
						views.iconView.setImageDrawable(drawableMissed);
				} else if (CallLog.Calls.CACHED_NAME.equals(mOriginalFrom[i])) {
					// A cached name of "-2" is shown as the private number label.
					if (value.equals("-2"))
						text = this.context
								.getString(R.string.number_private);
					else
						text = value;

					views.line1View.setText(text);
				} else {
					// Only the number column reaches this branch, and storing it as the icon's tag
					// is how onClick learns which number to dial.
					views.numberView.setText(value);
					views.callView.setTag(value);
				}
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);
			final RecentCallsListItemViews views = new RecentCallsListItemViews();

			views.line1View = (TextView) view.findViewById(R.id.line1);
			views.labelView = (TextView) view.findViewById(R.id.label);
			views.numberView = (TextView) view.findViewById(R.id.number);
			views.dateView = (TextView) view.findViewById(R.id.date);
			views.iconView = (ImageView) view.findViewById(R.id.call_type_icon);
			views.callView = view.findViewById(R.id.call_icon);
			// One listener, the adapter itself, serves every row; the row is told apart by the
			// icon's tag.
			views.callView.setOnClickListener(this);
			view.setTag(views);
			return view;
		}

		public void onClick(View view) {
			// The tag may be null if no number was ever bound to this icon.
			String number = (String) view.getTag();
			RecentActivity.this.placeCallLogCall(number);
		}
	}

	/**
	 * Holds a row's child views so that binding avoids repeated findViewById calls.
	 */
	public static final class RecentCallsListItemViews {
		TextView line1View;
		TextView labelView;
		TextView numberView;
		TextView dateView;
		ImageView iconView;
		View callView;
	}
	
	public void switchKeyboardActivity(String number) {
		String pNumber = getString(R.string.number_private);
		// A private number, shown by its label or held as the call log's "-2", cannot be dialed,
		// so only a tip is shown.
		if (number.equals(pNumber) || number.equals("-2")) {
			String tip = getString(R.string.app_net_tip1);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The number is stored in Common before the switch so the host activity can read it
			// when it places the call.
			Common.iCallNumber = number;
			// This assumes the activity is hosted inside a LanrerixActivity. Without a parent, the
			// call below throws.
			LanrerixActivity activity = (LanrerixActivity) getParent();
			activity.switchToKeyboardActivityAndCall();
		}
	}
}
