/*
 * Lets the user change the account password. The title bar's OK button runs changepassword, which
 * checks the three password fields and the network, then calls submitChangePassword to POST an XML
 * request to the server. The reply comes back through postExecute, the RequestTaskInterface
 * callback, which closes the progress dialog and reads the result code with parserXml. On code 0,
 * the submitted password, kept in mNewPassword between the two steps, is stored in Common and
 * saved to the settings file, and the screen closes. Any other outcome leaves the form open for
 * another try.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class ChangePasswordActivity extends Activity implements RequestTaskInterface {

	// 顶部控件
	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	
	// 列表当中的控件
	EditText numberText;
	EditText oldPasswordText;
	EditText passwordText;
	EditText passwordText2;
	private String mNewPassword = "";	// 已提交的新密码

	/**
	 * Created in submitChangePassword and dismissed in postExecute; it stays null until the first
	 * submit, hence the null check there.
	 */
	ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
		
		// 标题
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.changepassword_title);

		// 列表当中的按键
		numberText = (EditText)findViewById(R.id.changepassword_edit0);
		// The number is only displayed; the request's msisdn is read from Common again, not from
		// this field.
		numberText.setText(Common.iMyPhoneNumber);
		oldPasswordText = (EditText)findViewById(R.id.changepassword_edit1);
		passwordText = (EditText)findViewById(R.id.changepassword_edit2);
		passwordText2 = (EditText)findViewById(R.id.changepassword_edit3);
		
		// 第一个按键事件
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 第四个按键事件
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_ok_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	changepassword();
            }
        });	
	}
	


	// 网络是否正常
	private boolean checkNetWorkStatus(){
		// A type of 0 is treated as no connection: a toast explains it and false stops the submit.
		// Any other type counts as online.
		int type = Net.getNetType(this);
		String tip;
		boolean netStatus = false;
		switch(type) {
			case 0:
				tip = this.getString(R.string.app_net_tip);
				Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
				
				netStatus = false;
				break;
			default:
				netStatus = true;
				break;
		}
		return netStatus;
	}
	
	// 修改密码
	private void changepassword(){
		// 原始密码
		String old = oldPasswordText.getText().toString();
		// Each field must hold 1 to 16 characters, checked in the order old, new, confirm; the
		// first failing field shows its toast and ends the method.
		if ( old.length() == 0 )
		{
			String tip = this.getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;
		} else if ( oldPasswordText.length() > 16 ){
			String tip = this.getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;
		}

		// 密码的长度
		String password = passwordText.getText().toString();
		if ( password.length() == 0 )
		{
			String tip = this.getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;
		} else if ( password.length() > 16 ){
			String tip = this.getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;
		}
		String password1 = passwordText2.getText().toString();
		if ( password1.length() == 0 )
		{
			String tip = this.getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;
		} else if ( password1.length() > 16 ){
			String tip = this.getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;
		}
		// Reached only after all three lengths pass; a new password of abc1 confirmed as abc2
		// fails here with changepassword_7.
		if ( !password.equals(password1))
		{
			String tip = this.getString(R.string.changepassword_7);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			return;			
		}
		
		// 网络是否正常
		boolean ret = checkNetWorkStatus();
		// Without a connection, nothing is sent and no progress dialog opens.
		if ( ret ) {
			// 开始提交修改密码请求
			submitChangePassword(old,password);
		}
	}
	
	// 提交修改密码请求
	private void submitChangePassword(String oldpassword,String newpassword){
		// 显示进度条
		String title = this.getString(R.string.app_progress_title);
		String tip = this.getString(R.string.app_progress_tip);
		progressDialog = ProgressDialog.show(this,title,tip,true, false);
		progressDialog.setCancelable(true);
		
		// postExecute copies this into Common on success; each submit overwrites it.
		mNewPassword = newpassword;
		String url = Common.iServerUrl + Common.iChangepasswordPath;
		// 密码中的特殊字符需转义，避免破坏XML结构
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>" +
				"<msisdn>" + Common.iMyPhoneNumber + "</msisdn>" +
				"<password>" + TextUtils.htmlEncode(oldpassword) + "</password>" +
				"<newpassword>" + TextUtils.htmlEncode(newpassword) + "</newpassword>" +
				"</request>";
		
		// The activity itself is passed as the RequestTaskInterface, and its postExecute handles
		// the answer.
		RequestTask task = new RequestTask(this,url,content,"POST");
		task.execute(url);
	}

	// 返回结果
	@Override
	public void postExecute(String Result){
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// 0 means the code element read as 0. -1 covers any other code, a missing code or a parse
		// failure, and -2 an empty or null response. Every non-zero value gets the same failure
		// toast.
		int ret = parserXml(Result);
		if ( ret == 0)
		{
			// The stored password is the one sent, even if the field was edited while the request
			// ran.
			Common.iPassword = mNewPassword;
			// Saving happens before finish, so the screen never closes with the new password held
			// only in memory.
			Common.updateSettingFile(this,MODE_PRIVATE);
			
			String tip =  this.getString(R.string.changepassword_8);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			
			finish();
		}
		else {
			String tip =  this.getString(R.string.changepassword_9);
			Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
		}
	}
	
	// 解析XML (2: 开始标签, 3: 结束标签, 1: 文档结束)
	private int parserXml(String content)
	{
		// Starts at -1, so a response without a usable code element reports failure.
		int ret = -1;
		if ( content != null && content.length() > 0 )
		{
			ByteArrayInputStream bais = null;
			InputStreamReader isrx = null;
			
			try {				
				bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
				isrx = new InputStreamReader(bais,"UTF-8");

				XmlReader parser = new XmlReader(isrx);
				parser.next();
				// Traced shape: <Root><ret><code>0</code></ret></Root> yields 0, while
				// <code>5</code> in the same place yields -1.
				parser.require(XmlPullParser.START_TAG,"Root");

				while ( parser.next() != XmlPullParser.END_DOCUMENT ){	
					String tagname = parser.getName();
					if ("ret".equals(tagname))
					{
						parser.require(XmlPullParser.START_TAG,tagname);
						while ( parser.next() == XmlPullParser.START_TAG )
						{
							String name =  parser.getName();
							if ("code".equalsIgnoreCase(name)){
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								String txt = parser.readText();
								// Empty text or the literal null leaves ret unchanged, and a later
								// code element overrides an earlier one.
								if (txt.length() > 0 && !txt.equals("null")){									
									if ( txt.equals("0") ){
										ret = 0;
									} else{
										ret = -1;
									}
								}
								parser.require(XmlPullParser.END_TAG, name);
							}
						}
						parser.require(XmlPullParser.END_TAG, tagname);
					}
				}
				parser.require(XmlPullParser.END_DOCUMENT, null);
				isrx.close();
			}catch (Exception e)
			{
				// Exceptions are only logged; ret keeps whatever value it had when the exception
				// was thrown.
				e.printStackTrace();
			}finally
			{
				try {
					if ( isrx != null ) isrx.close();
					if ( bais != null ) bais.close();
				}catch(IOException e1)
				{
					
				}
			}
		} else{
			// An empty or null response is reported as -2 without any parsing.
			ret = -2;
		}
		return ret;
	}	
}
