/*
 * Sends a recommendation SMS to a number the user types or picks from the contacts, then reports
 * it to the server. The title OK button copies the number and message into m_PhoneNumber and
 * introMsg and calls sendSMS, which sends the text in one or more parts and registers smsRet for
 * the sent broadcasts. When every part reports success, smsRet calls submitCommend, which issues a
 * GET with the account data. On the first failure, smsRet opens the system SMS composer instead,
 * and returning from it submits the record through onActivityResult, which also fills the number
 * field after a contact pick.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerix.Common;
import com.lanrerix.R;
import com.lanrerix.http.RequestTask;
import com.lanrerix.http.RequestTaskInterface;

import java.util.List;

public class CommendNowActivity extends Activity implements RequestTaskInterface
{

	private TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	private String introMsg = ""; // 短信内容
	private EditText editView1, editView2;
	private Button btn_AddressBook;

	/**
	 * Request codes that tell onActivityResult whether it is returning from the contact picker or
	 * from the system SMS composer.
	 */
	private final int REQUEST_CONTACT = 1;
	private final int REQUEST_SMS = 2;
	private String contactId = "";
	private String m_PhoneNumber = "";
	private int mSendSMSErrorCount = 0;// 如果第一次没有发送出来，则再次调用系统发送
	private int mSmsPartsLeft = 0;	// 长短信分条发送，全部发出后才提交推荐记录
	/**
	 * Lets onDestroy unregister smsRet only if it was registered; unregistering a receiver that
	 * was never registered throws IllegalArgumentException.
	 */
	private boolean isRegisteredSMS = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commend_now);

		// 标题
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_commend_1);// title

		// Layout
		introMsg = this.getString(R.string.app_commend_5);
		editView1 = (EditText)findViewById(R.id.comend_now_edit1);
		editView2 = (EditText)findViewById(R.id.comend_now_edit2);
		editView2.setText(introMsg);

		// 地址本
		btn_AddressBook = (Button)findViewById(R.id.commend_now_address);
		btn_AddressBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker returns a contact URI, which onActivityResult turns into the contact
				// id.
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REQUEST_CONTACT);
			}
		});

		// 第一个按键事件
		title_btn_back = (Button)findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 第2个按键事件
		title_btn_ok = (Button)findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_commend_3);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 推荐
				m_PhoneNumber = editView1.getText().toString();
				// The text as the user left it (the preset if emptied); the system SMS fallback sends
				// it too.
				if (editView2.length() > 0)
					introMsg = editView2.getText().toString();
				sendSMS(m_PhoneNumber, introMsg);
			}
		});
	}

	// 发送信息到指定号码:phoneNumber
	private void sendSMS(String phoneNumber, String message) {
		// Checks the field, which the click handler has just set to the same value as phoneNumber.
		// An empty number stops here, before any receiver is registered.
		if ( m_PhoneNumber.length() == 0 ) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();

		// 创建发送的pendingIntent
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		PendingIntent sendIntent = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
		Intent deliveryIntent = new Intent(DELIVERED_SMS_ACTION);
		// Only the sent action gets a receiver below, so delivery reports are broadcast but not
		// handled here.
		PendingIntent backIntent = PendingIntent.getBroadcast(this, 0, deliveryIntent, 0);

		// 注册发送返回广播
		registerReceiver(smsRet, new IntentFilter(SENT_SMS_ACTION));
		isRegisteredSMS = true;
		// 发送短信
		if (message.length() > 70) // 发送长信息
		{
			List<String> contents = smsManager.divideMessage(message);
			mSmsPartsLeft = contents.size();
			// Every part uses the same sent PendingIntent, so smsRet runs once per part.
			for (String sms : contents) {
				smsManager.sendTextMessage(phoneNumber, null, sms, sendIntent, backIntent);
			}
		} else {
			mSmsPartsLeft = 1;
			smsManager.sendTextMessage(phoneNumber, null, message, sendIntent, backIntent);
		}

		// This toast appears as soon as the parts are queued, before any send result arrives.
		String tip = this.getApplicationContext().getString(R.string.app_commend_11);
		Toast.makeText(this.getBaseContext(), tip, Toast.LENGTH_SHORT).show();
	}

	// 回调，判断是否发送成功
	private BroadcastReceiver smsRet = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					// The recommendation is submitted once, when the last part is sent.
					if (--mSmsPartsLeft == 0)
						submitCommend();
					String tip = CommendNowActivity.this.getApplicationContext().getString(R.string.app_commend_7);
					Toast.makeText(CommendNowActivity.this.getBaseContext(), tip, Toast.LENGTH_SHORT).show();
					break;
				default:
					// A failed part does not count down mSmsPartsLeft, so the record is then
					// submitted only through the composer path. Only the first failure opens the
					// composer; later failures just show a toast.
					mSendSMSErrorCount++;
					tip = CommendNowActivity.this.getApplicationContext().getString(R.string.app_commend_8);
					Toast.makeText(CommendNowActivity.this.getBaseContext(), tip, Toast.LENGTH_SHORT).show();
					if ( mSendSMSErrorCount == 1 )
					{
						sendSMSFromSystem(m_PhoneNumber, introMsg);
					}
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( smsRet != null && isRegisteredSMS)
		{
			unregisterReceiver(smsRet);
			isRegisteredSMS = false;
		}
	}

	// 调用系统发送短信,如果第一次没有发送出来，则再次调用系统发送
	private void sendSMSFromSystem(String phoneNumber, String msgVal) {
		// The smsto URI addresses the composer, and sms_body prefills it with the same message.
		Uri uri = Uri.parse("smsto:" + phoneNumber);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", msgVal);
		startActivityForResult(it, REQUEST_SMS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONTACT) {
			// 选取联系人返回
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri result = data.getData();
				// The last path segment of the picked contact URI is its id.
				contactId = result.getLastPathSegment();

				// 查找电话号码
				m_PhoneNumber = getPhoneNumber2x(contactId);

				// 显示选取的电话号码
				if (m_PhoneNumber != null) {
					editView1.setText(m_PhoneNumber);
				}
			}
		}else if ( requestCode == REQUEST_SMS)
		{
			// 系统短信界面返回
			mSendSMSErrorCount = 0;
			submitCommend();
		}
	}

	public void insertContact1x() {
	};

	// 打开系统界面新建联系人
	public void insertContact2x() {
		Uri insertUri = ContactsContract.Contacts.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_INSERT, insertUri);
		intent.putExtra("name", "中国");
		intent.putExtra("phone", "12345678");
		startActivity(intent);
	}

	// 电话号码
	private String getPhoneNumber2x(String contactId) {
		String phoneNumber = "";
		Cursor cursor = null;

		try {
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
			if (cursor.moveToFirst()) {
				do {
					// Rows are read in order and each overwrites the previous one, so a contact
					// with two numbers yields the second.
					phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			phoneNumber = "";
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return phoneNumber;
	};

	public String getPhoneNumber1x(String contactId) {
		return "";
	};


	// 提交推荐记录
	private void submitCommend() {
		// 帐号，手机号码，设备
		String cpid = Common.iMcid;
		String account, msisdn, commendMsisdn;
		account = Common.iAccount == null ? "" : Common.iAccount;
		msisdn = Common.iMyPhoneNumber == null ? "" : Common.iMyPhoneNumber;
		commendMsisdn = m_PhoneNumber == null ? "" : m_PhoneNumber;
		// Null values were already turned into empty strings above. If any of the four values is
		// empty, nothing is sent and no message is shown.
		if (cpid!= null && cpid.length() > 0 && account != null && account.length() > 0
				&& msisdn != null && msisdn.length() > 0
				&& commendMsisdn != null && commendMsisdn.length() > 0)
		{
			// Each value is URI-encoded, so, for example, +86 138 becomes %2B86%20138 in the query
			// string.
			String url = Common.iServerUrl + Common.iCommendFirendPath + "?cpid=" + Uri.encode(cpid)
					+ "&account=" + Uri.encode(account)
					+ "&msisdn=" + Uri.encode(msisdn) + "&commendnumber=" + Uri.encode(commendMsisdn);
			// The GET has an empty body, and postExecute below does nothing with the response.
			RequestTask task = new RequestTask(this, url, "", "GET");
			task.execute(url);
		}
	}

	@Override
	public void postExecute(String Result) {
		
	}
}
