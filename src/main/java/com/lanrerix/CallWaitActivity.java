/*
 * Shows a waiting screen for an outgoing call and asks a server to place it. onCreate loads the
 * user's settings if needed and displays the user's own number and the callee name. It then checks
 * the network, normalizes the target number and posts an XML request through RequestTask. The
 * reply comes back in postExecute and is parsed for a status code, a message, a platform and an
 * update URL. State is shared through static Common fields: iCallNumber holds the target and
 * iAnswerStatue is read by onRestart to close the screen.
 */
package com.lanrerix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerix.http.Net;
import com.lanrerix.http.RequestTask;
import com.lanrerix.http.RequestTaskInterface;
import com.lanrerix.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CallWaitActivity extends Activity implements RequestTaskInterface {
	private static final String TAG = "CallWaitActivity"; 
	ProgressDialog progressDialog = null;
	String introMsg = "";
	TextView numberTextView = null;
	TextView nameTextView = null;
	TextView waitTextView = null;
	int submitCount = 0;
	int requestType = 1;
	String tipMsg = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callwait);
		
		// The null test comes first so that length() is never called on a null number; settings
		// are only reloaded when the stored own number is missing.
		if(Common.iMyPhoneNumber == null || Common.iMyPhoneNumber.length() == 0){
			Common.InitSettingsFile(this,MODE_PRIVATE);
		}
		
		numberTextView = (TextView) findViewById(R.id.callwait_number);
		numberTextView.setText(Common.iMyPhoneNumber);
		
		nameTextView = (TextView) findViewById(R.id.callwait_name);
		
		if(Common.iCallName.length() > 0)
			nameTextView.setText(Common.iCallName);
		
		waitTextView = (TextView) findViewById(R.id.callwait_wait_tip);
		
		submitCall();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		//返回后结束自己
		if(Common.iAnswerStatue == 0)
			finish();//结束
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private boolean checkNetWorkStatus(){
		//检查网络是否可用
		boolean netStatus = false;
		// A network type of 0 counts as no connection, so a toast is shown and false is returned.
		int type = Net.getNetType(this);  
         if (type == 0){  
           String tip = getString(R.string.app_net_tip);
           Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
         }else{
       	  	netStatus = true;
         }
         
         return netStatus;
	}
	
	public void submitCall(){// 提交数据

		// The own number is checked again after the reload, and only a still-empty number stops
		// the request.
		if(Common.iMyPhoneNumber.length() == 0){
			Common.InitSettingsFile(this,MODE_PRIVATE);
		}
		
		if(Common.iMyPhoneNumber.length() == 0){
			//未绑定手机号码
			String tip = getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
		
			if(checkNetWorkStatus() == true){
				String msg = getString(R.string.call_msg);
				waitTextView.setText(msg);
				
				// The target number is normalized before it is shown, and the request body later
				// reads the same normalized field.
				Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
				numberTextView.setText(Common.iCallNumber);
				
				//网络可用
				submitCallWithLanrerix();
			}
		}
	}
	
	/**
	 * 提交服务端处理
	 */
	private void submitCallWithLanrerix() {
		
		requestType = 1;
		// The status is set to 1 before any reply arrives, so onRestart does not finish the screen
		// while the request is pending.
		Common.iAnswerStatue = 1;
		String url = Common.iServerUrl + Common.iCallPath;

		// The body is built from the current Common fields each time, so a retry resends the same
		// account, own number and target number.
		String postContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		postContent += "<request>";
		postContent += "<account>" + Common.iAccount + "</account>";
		postContent += "<mynumber>" + Common.iMyPhoneNumber + "</mynumber>";
		postContent += "<callnumber>" + Common.iCallNumber + "</callnumber>";
		postContent += "</request>";
		// Send POST request
		RequestTask rTaskLanrerix = new RequestTask(this, url, postContent, "POST");
		// The activity itself is passed as the RequestTaskInterface, and the response text is
		// handled in postExecute.
		rTaskLanrerix.execute(url);

	}
	
	/*
	 * 异步任务结束
	 * */
	@Override
	public void postExecute(String Result) {
			// A code of 1 means accepted, and -99999 means no usable code was parsed (an empty
			// reply, an XML error or no code tag). Any other code is a server-side refusal whose
			// text is in tipMsg.
			int code = parserLanrerixCall(Result);
			if(code == 1){
				Common.iAnswerStatue = 1;
				if(Common.iCallNumber != null && Common.iCallNumber.length() > 0)
					PhoneUtilsFunction.insertRecentContact(this, Common.iCallNumber);
				// tipMsg keeps the previous message if the reply had no non-empty message element.
				waitTextView.setText(tipMsg);
			}else if(code == -99999){//服务未联通
				Common.iAnswerStatue = 0;
				submitCount ++;
				// With submitCount starting at 0, the first and second failures each resend the
				// request. The third failure resets the counter and shows call_msg_5, so there are
				// at most three attempts in a row.
				if(submitCount < 3)
				{
					submitCallWithLanrerix();
					return;	// the retry still needs the number
				}
				else
				{
					submitCount = 0;
					String msg = getString(R.string.call_msg_5);
					waitTextView.setText(msg);
				}
			}else{
				Common.iAnswerStatue = 0;
				waitTextView.setText(tipMsg);
			}
		
		// The target number is cleared once no retry is pending.
		Common.iCallNumber = "";
	}

	private int parserLanrerixCall(String content) {
		// This default survives whenever parsing throws or no code element is found.
		int ret = -99999;// 数字表示状态

		if (content != null && content.length() > 0) {
			ByteArrayInputStream in = null;
			InputStreamReader reader = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				reader = new InputStreamReader(in, "UTF-8");
				XmlReader parser = new XmlReader(reader);
				// The first next() moves to the root start tag, and require() throws if it is not
				// named Root. The catch below then leaves the default code in place.
				parser.next();
				parser.require(XmlPullParser.START_TAG, "Root");
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					// getName() returns null for text and other non-tag events, so the name
					// comparisons simply fail for them.
					String name = parser.getName();
					if ("code".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !(text.equals("null"))) {
							// A non-numeric code makes parseInt throw, which ends parsing through
							// the catch with ret unchanged.
							ret = Integer.parseInt(text);
						}
						parser.require(XmlPullParser.END_TAG, name);
					} else if ("useplatform".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !(text.equals("null"))) {
							Common.iCallPlatform = text;
						}
						parser.require(XmlPullParser.END_TAG, name);
					}else if ("message".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !(text.equals("null"))) {
							tipMsg = text;
						}
						parser.require(XmlPullParser.END_TAG, name);
					}
					else if ("updateUrl".equals(name)) {
						parser.require(XmlPullParser.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if (text.length() > 0
								&& !(text.equals("null"))) {
							Common.iUpdateUrl = text;
						}
						parser.require(XmlPullParser.END_TAG, name);
					}
				}

				parser.require(XmlPullParser.END_DOCUMENT, null);

				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (reader != null)
						reader.close();
					if (in != null)
						in.close();
				} catch (IOException ex) {
				}
			}

		}

		return ret;
	}
	
	/**
	 * Spaces are removed before matching against stored contact numbers. If several rows match,
	 * the last row's display name wins, and a null name falls back to the placeholder.
	 */
	private String getContactName(String num){
		String name = "未知";
		
		if (num != null && num.length() > 0) {

			String phonenumber = num.replace(" ", "");

			ContentResolver cr = getContentResolver();

			Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.NUMBER.replace("-", "") +" = ?", new String[] { phonenumber }, null);

			while (phone.moveToNext()) {

				int nameFieldColumnIndex = phone.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);

				// 获取联系人的名字
				name = phone.getString(nameFieldColumnIndex);
			}

			phone.close();

		}
		
		if(name == null)
			name = "未知";
		
		return name;
	}
	
	/**
	 * The number is taken from a tel: URI in the launching intent. Encoded spaces are dropped,
	 * keypad letters become digits and separators are removed, so tel:1-800-FLOWERS yields
	 * 18003569377. The method returns true only when Common.iCallNumber was set.
	 */
	private boolean parseCallNumber(){
		boolean ret = false;
		
		Intent request = getIntent();
		
		if(request != null){
			String scheme = request.getScheme();

			if (scheme != null && scheme.equals("tel")) {
				Uri data = request.getData();

				if (data != null) {
					String number = data.toString();
					if (number.startsWith("tel:")) {
						Common.iCallNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number.substring(4).replaceAll("%20","")));
						ret = true;
					}
				}
			}
		}
		
		
		return ret;
	}
}
