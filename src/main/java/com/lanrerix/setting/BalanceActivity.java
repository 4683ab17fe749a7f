/*
 * Queries the account's balance and points from the server and shows them. onCreate fills in the
 * account and phone number, blanks the other five fields and, if a network is present, calls
 * submitQuery; the refresh button repeats that check and call. submitQuery shows a progress dialog
 * and posts an XML request through RequestTask, with this activity as its callback. postExecute
 * closes the dialog and hands the reply to parserXmlBalance, which writes the fields as it reads
 * them and returns a status; on any non-zero status postExecute overwrites them with fixed
 * defaults.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerix.Common;
import com.lanrerix.R;
import com.lanrerix.http.Net;
import com.lanrerix.http.RequestTask;
import com.lanrerix.http.RequestTaskInterface;
import com.lanrerix.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 余额、积分查询
 */
public class BalanceActivity extends Activity implements RequestTaskInterface{
	
	TextView mTitleView = null;	
    private Button title_btn_back = null;
	private Button title_btn_ok   = null;
	ProgressDialog progressDialog = null;
	TextView textView1,textView2,textView3,textView4,textView5;
	TextView textView6,textView7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);	
		
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.balance_title);
		
	    textView1 = (TextView)findViewById(R.id.balance_textVew1);
	    textView2 = (TextView)findViewById(R.id.balance_textVew2);
	    textView3 = (TextView)findViewById(R.id.balance_textVew3);
	    textView4 = (TextView)findViewById(R.id.balance_textVew4);
	    textView5 = (TextView)findViewById(R.id.balance_textVew5);
		textView6 = (TextView)findViewById(R.id.balance_textVew6);
		textView7 = (TextView)findViewById(R.id.balance_textVew7);

		// The account and phone number come from the static fields in Common and are read only
		// here, so changes made there later are not shown until the activity is recreated.
		textView1.setText(Common.iAccount);
		textView2.setText(Common.iMyPhoneNumber);
		textView3.setText("");
		textView4.setText("");
		textView5.setText("");	
		textView6.setText("");
		textView7.setText("");
		
		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(Button.INVISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				BalanceActivity.this.finish();	
			}
		});
		
		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(Button.INVISIBLE);
		title_btn_ok.setText(R.string.app_refurbish_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				boolean ret = checkNetWorkStatus();
				if(ret) {				
					submitQuery();
				}
			}
		});

		// The query runs once on opening, without waiting for the refresh button.
		boolean ret = checkNetWorkStatus();
		if(ret) {
			submitQuery();
		}	
	}

	/**
	 * 检查当前是否有网络连接
	 */
	private boolean checkNetWorkStatus(){
		boolean netStatus = false;
		int type = Net.getNetType(this );
		// A network type of 0 is treated as no connection and only shows a toast; any other value
		// counts as connected.
		if (type == 0) {
			String tip =  getString(R.string.app_net_tip);
			Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show(); 
		} else {
			netStatus = true;
		}
		return netStatus;
	}
	
	/**
	 * 提交查询请求
	 */ 
	private void submitQuery(){
		
		String title = getString(R.string.app_progress_title);
		String tip  = getString(R.string.app_progress_tip );		
		// show() is called with cancelable false, and setCancelable(true) afterwards overrides it,
		// so the user can still dismiss the dialog with back.
		progressDialog = ProgressDialog.show(BalanceActivity.this, title, tip, true, false);
		progressDialog.setCancelable(true);
		
		// The two parts are joined with no separator, so one of them has to supply the slash.
		String url = Common.iServerUrl +Common.iQueryPath;
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		// The request body has the form <request><account>…</account><msisdn>…</msisdn></request>,
		// using the same Common values shown in the first two fields.
		content += "<request><account>" + Common.iAccount + "</account>";
		content += "<msisdn>" + Common.iMyPhoneNumber + "</msisdn></request>";
	    // The activity is passed as the RequestTaskInterface, and postExecute below is where the
	    // reply is handled.
	    RequestTask task = new RequestTask (BalanceActivity.this, url, content, "POST");
	    task.execute(url); 			
	}

	//请求完成后的回调，显示返回结果
	public void postExecute(String Result) {
		
		// The dialog field is only set by submitQuery, so the null check covers a callback that
		// arrives before any dialog exists.
		if(progressDialog!=null){
			 progressDialog.dismiss();
		}
		
		int ret = parserXmlBalance(Result);
		// On success the fields keep the values the parser wrote. On -1 or -2 they are reset:
		// balance is blank, valid and series show the none text, integral is "0" and grade is "1".
		if(ret==0){
			String tip = getString(R.string.balance_17);			
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show(); 
		}else{
			textView3.setText("");
			textView4.setText(getString(R.string.app_none_text));
			textView5.setText(getString(R.string.app_none_text));
			textView6.setText("0");
			textView7.setText("1");	
		}		
	}
	
	/**
	 * 解析查询结果
	 */
	private int parserXmlBalance(String content) {
		
		// The result starts at -1, so a reply with no code element, or with an empty or "null"
		// code, counts as a failure.
		int ret = -1;
		String text = "";
		if (content != null && content.length() > 0) {
			ByteArrayInputStream is = null;
			InputStreamReader inputStreamReader = null;
			try {
				is = new ByteArrayInputStream(
						content.getBytes("UTF-8"));
				inputStreamReader = new InputStreamReader(is, "UTF-8");
				XmlReader reader = new XmlReader(inputStreamReader);				
				reader.next();
				// The first next() leaves the document start, and the first element after it must
				// be Root.
				reader.require(XmlPullParser.START_TAG, "Root");
				for(int eventType=reader.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = reader.next()) {
					String tagName = reader.getName();
					// Only ret elements are processed; the names of all other events are ignored.
					if ("ret".equals(tagName)) {
						reader.require(XmlPullParser.START_TAG, tagName);
						// The loop reads the children of ret for as long as the next event is a
						// start tag, then requires the closing tag of ret.
						for(eventType=reader.next(); eventType == XmlPullParser.START_TAG; eventType = reader.next()) {						
							String name = reader.getName();						
							if ("code".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								// next() moves past the start tag to the element's text. The
								// require after readText checks that the reader then stands on the
								// matching end tag.
								eventType=reader.next();
								text = reader.readText();
								if(text.length()>0 && !text.equals("null")) {
									// Only the exact text "0" gives success, so for example "00"
									// or "1" gives -1.
									if(text.equals("0")) {
										ret = 0;
									}else {
										ret = -1;
									}
								}								
								reader.require(XmlPullParser.END_TAG, name);
							}else if ("balance".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								eventType=reader.next();
								text = reader.readText();
								if(text.length()>0 && !text.equals("null")) {
									// The balance is shown with the balance_20 string appended.
									String temp = text + getString(R.string.balance_20);
									textView3.setText(temp);
								}
								reader.require(XmlPullParser.END_TAG, name);
							}else if ("valid".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								eventType=reader.next();
								text = reader.readText();
								if(text.length()>0 && !text.equals("null")) {
									textView4.setText(text);
								}else {
									String temp = "";
									// Here text is either empty or "null". An empty text shows
									// only the none text, while "null" shows "null" followed by
									// the none text.
									temp = text + getString(R.string.app_none_text);
									textView4.setText(temp);
								}
								reader.require(XmlPullParser.END_TAG, name);
							}else if ("series".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								eventType=reader.next();
								text = reader.readText();
								if(text.length()>0 && !text.equals("null")) {
									textView5.setText(text);
								}else{
									String temp = "";
									temp = text + getString(R.string.app_none_text);
									textView5.setText(temp);
								}
								reader.require(XmlPullParser.END_TAG, name);
							}else if ("integral".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								eventType=reader.next();
								text = reader.readText();
								if(text.length()>0 && !text.equals("null")) {
									textView6.setText(text);
								}
								reader.require(XmlPullParser.END_TAG, name);
							}else if ("grade".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								eventType=reader.next();
								text = reader.readText();
								if(text.length()>0 && !text.equals("null")) {
									textView7.setText(text);
								}
								reader.require(XmlPullParser.END_TAG, name);
							}
						}
						reader.require(XmlPullParser.END_TAG, tagName);
					}
				}
				reader.require(XmlPullParser.END_DOCUMENT, null);
				inputStreamReader.close();
			} catch (Exception e) {
				e.printStackTrace();
				ret = -1;	// a reply that breaks off is no success, even after a code of 0
			} finally {
				try {
					if (inputStreamReader != null)
						inputStreamReader.close();
					if (is != null)
						is.close();
				} catch (IOException e) {

				}
			}
		}
		else {
			// An empty or null reply returns -2, which postExecute handles the same way as -1.
			ret = -2;
		}			
		return ret;   
	}

}
