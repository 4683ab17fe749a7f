/*
 * Binds a phone number and password to the user's account by posting XML to the server and reading
 * the XML reply. The bind step can be followed by an SMS validation step. That step is either
 * posted at once, or finished when the phone receives an SMS equal to a generated text, or handed
 * to ValidatecodeActivity. Both requests share one callback, postExecute. The request_type field
 * tells it which reply parser to use. Each kind of request is retried until it has been sent three
 * times. On success the account data is copied into Common and saved with
 * Common.updateSettingFile.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanrerix.sms.MessageItem;
import com.lanrerix.sms.SMS;
import com.lanrerix.sms.SMSObserver;
import com.lanrerix.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Receives every server reply through postExecute, because each RequestTask is built with this
 * activity as its callback.
 */
public class BangDingActivity extends Activity implements RequestTaskInterface{

	TextView mTitleView;
	EditText numberText;
	EditText passwordText;
	ProgressDialog progressDialog = null;

	/**
	 * Full SMS text expected back: the findpassword_8 string followed by the random code;
	 * SMSHandler compares message bodies against it exactly.
	 */
	private String m_Code = "";
	private String code = "";
	/**
	 * Number of bind requests sent in the current attempt; reset to 0 by bangding and checked
	 * against 3 in postExecute.
	 */
	private int submitCount = 0;
	/**
	 * Number of validation requests sent; it is never reset in the shown code, so the limit of 3
	 * applies across the whole life of the activity.
	 */
	private int submitValidateCount = 0;
	/**
	 * Account value taken from the number element of a server reply; empty until a reply carries
	 * one.
	 */
	private String mAccount = "";
	private String mNumber = "";
	private String mPassword = "";
	/**
	 * Value of the validatecode element from the bind reply, passed on to ValidatecodeActivity.
	 */
	private String validatecode = "";
	/**
	 * 1 while a bind request is outstanding, 2 for a validation request; postExecute reads it to
	 * choose between parserXmlBangding and parserXml.
	 */
	private int request_type = 1;
	private Button title_btn_back;
	private Button title_btn_ok;
	
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ContentObserver mObserver;
    /**
     * Created in onCreate on the main thread with no Looper argument, so handleMessage runs on
     * that thread and may show toasts and start requests.
     */
    class SMSHandler extends Handler {
        public static final String TAG = "SMSHandler";
        private Context mContext;
		public SMSHandler(Context context){
			mContext = context;
		}
		 /**
		  * Expects message.obj to be a MessageItem; a different object type throws
		  * ClassCastException outside the try block.
		  */
		 @Override
         public void handleMessage(Message message) {
			    MessageItem messageItem = (MessageItem) message.obj;
				Uri uri = ContentUris.withAppendedId(SMS.CONTENT_URI, messageItem.getId());
				try{
					String tmp = messageItem.getBody();
					// Only an exact, case-sensitive match of the whole body with m_Code triggers
					// validation; any other message is just deleted below.
					if(tmp!=null&&tmp.equals(m_Code)){ 
						boolean ret = checkNetWorkStatus();
						if(ret){
							submitValidate(Common.iAccount,mNumber,mPassword,"",true);
						}					
				    }
					// Deletes the SMS whether or not it matched, so every message passed to this
					// handler is removed from the SMS store.
					mContext.getContentResolver().delete(uri, null, null); 
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
          }
     }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding);
		
		// A new code is made for each activity instance, so an SMS carrying an earlier code no
		// longer matches.
		code = Common.randomCode();
		m_Code = getString(R.string.findpassword_8)+code;
		ContentResolver resolver = getContentResolver();
		Handler handler = new SMSHandler(this);
        // The observer gets the phone number and expected text and posts matching messages to the
        // SMSHandler; the true flag also watches descendant URIs of SMS.CONTENT_URI.
        mObserver = new SMSObserver(resolver, handler, Common.iMyPhoneNumber, m_Code);
        resolver.registerContentObserver(SMS.CONTENT_URI, true, mObserver);

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.register_info_18);
		numberText = (EditText) findViewById(R.id.bangding_edit1);
		numberText.setText(Common.iMyPhoneNumber);
		passwordText = (EditText) findViewById(R.id.bangding_edit2);
		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.bangding_12);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				bangding();
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
        // Without this the observer would keep a reference to the destroyed activity and keep
        // forwarding messages.
        getContentResolver().unregisterContentObserver(mObserver);
	}
	/**
	 * A network type of 0 from Net.getNetType counts as offline; the user gets a toast and the
	 * caller skips the request.
	 */
	private boolean checkNetWorkStatus(){
		boolean netStatus = false;
		int type = Net.getNetType(this);
		if(type==0){
			String tip = getString(R.string.app_net_tip);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
			netStatus = true;
		}
		return netStatus;
	}

    /**
     * Checks the fields in order, number first and then password, and shows one toast for the
     * first empty one; both are stored in fields because postExecute and the retries reuse them.
     */
    private void bangding(){
    	mNumber = numberText.getText().toString();
		if(mNumber.length()==0){
	    	String tip = getString(R.string.bangding_7);
	    	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
			
			mPassword = passwordText.getText().toString();
			if(mPassword.length()==0){
		    	String tip = getString(R.string.bangding_8);
		    	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}else{
				
				// Resetting here gives each tap of the OK button a fresh budget of three bind
				// sends.
				submitCount = 0;
				boolean ret = checkNetWorkStatus();
				if(ret){
					submitBangding(mNumber,mPassword,true);		
				}
			}
		}
    }   
    
    // Escapes XML special characters so user input cannot alter the request document
    private static String escapeXml(String value){
    	// Passing null through gives null, which string concatenation in the request builders
    	// writes as the text null.
    	if(value==null){
    		return null;
    	}
    	// The ampersand is replaced first so the entities added by the later replacements are not
    	// escaped again; for example a<b&c becomes a&lt;b&amp;c.
    	return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
    			.replace("\"","&quot;").replace("'","&apos;");
    }
    
    /**
     * The dialog flag is true for the user's first send and false for retries, so retries reuse
     * the dialog already on screen.
     */
    private void submitBangding(String number,String password,boolean dialog){
    	//弹出提示信息  
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		if(dialog){
			progressDialog = ProgressDialog.show(this, title, tip, true, false);
			// Overrides the non-cancelable flag passed to show, so the back key can dismiss the
			// dialog while the request runs.
			progressDialog.setCancelable(true);
		}	
		
    	// Set before execute so the reply is parsed as a bind response even if a validation
    	// request came earlier.
    	request_type = 1;
    	//发送请求
		String url = Common.iServerUrl+Common.iBangdinghaomaPath;
		// Common.smsvalidate is written into the request unescaped; its value also chooses the
		// branch taken in postExecute when the reply code is 1.
		String content= "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msisdn>"+escapeXml(number)+"</msisdn><password>"+escapeXml(password)+"</password><smsvalidate>"+Common.smsvalidate+"</smsvalidate></request>";
        RequestTask task = new RequestTask(this,url,content,"POST");
        task.execute(url);	
        // Counted after sending: first send gives 1, so sends 2 and 3 are retries, and a third
        // failure reaches the register_info_17 toast.
        submitCount++;
    }
		
	/**
	 * Each branch either finishes the flow (dismiss the dialog, save or toast) or sends another
	 * request. The dialog stays open across retries and the SMS validation step.
	 */
	@Override
	public void postExecute(String Result){
		if(request_type==1){
			int ret = parserXmlBangding(Result);
			// Code 0 means bound: the number typed in the field, mAccount, and mPassword (possibly
			// replaced by the reply) become the saved settings.
			if(ret==0){
				if(progressDialog!=null){
				    progressDialog.dismiss();
				}
				//提示绑定成功信息			
		    	Common.iAccount = mAccount;
		    	Common.iPassword = mPassword;
		    	Common.iMyPhoneNumber = numberText.getText().toString();
		    	Common.updateSettingFile(this,MODE_PRIVATE);
		    	String tip = getString(R.string.register_info_21);
		    	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		    	finish();
		    }else if(ret==1){
		    	// Code 1 means validation is needed. With smsvalidate 0 the validation request is
		    	// sent at once; otherwise ValidatecodeActivity takes over with account, number,
		    	// password and validatecode in a bundle under the key named key.
		    	if(Common.smsvalidate==0){
		    		//提交短信验证
		    		submitValidate(Common.iAccount,mNumber,mPassword,"",true);
		    	}else{
					if(progressDialog!=null){
					    progressDialog.dismiss();
					}
					//跳转到短信验证码验证界面
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("account", Common.iAccount);
					bundle.putString("number", mNumber);
					bundle.putString("password", mPassword);
					bundle.putString("validatecode", validatecode);
					intent.putExtra("key", bundle);
					intent.setClass(this, ValidatecodeActivity.class);
					startActivity(intent);
					finish();
		    	}
		    }else if(ret==-1){
				// Code -1 is a definite refusal, so it is shown as bangding_11 and no retry is
				// made.
				if(progressDialog!=null){
				    progressDialog.dismiss();
				}
				String tip = getString(R.string.bangding_11);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		    }else{
		    	// Any other value, such as -100 for an unparsable reply or -101 for an empty one,
		    	// is treated as transient and resent without a new dialog.
		    	if(submitCount<3){
			    	submitBangding(mNumber,mPassword,false);
		        }else{
					if(progressDialog!=null){
					    progressDialog.dismiss();
					}
			    	String tip = getString(R.string.register_info_17);
			    	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		        }
		    }
        }else{
		    // A validation reply counts as success only when parserXml returns exactly 0.
		    int ret = parserXml(Result);		
		    if(ret==0){
				if(progressDialog!=null){
				    progressDialog.dismiss();
				}
				//提示绑定成功信息
		    	Common.iMyPhoneNumber = mNumber;
		    	Common.iAccount = mAccount;
		    	Common.iPassword = mPassword;
		    	Common.updateSettingFile(this,MODE_PRIVATE);
		    	String tip = getString(R.string.register_info_21);
		    	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		    	finish();
		    }else{
		    	if(submitValidateCount<3){
		    	    // Retries send mAccount, as filled in from a reply, instead of Common.iAccount
		    	    // used in the first validation send.
		    	    submitValidate(mAccount,mNumber,mPassword,"",false);
		        }else{
					if(progressDialog!=null){
					    progressDialog.dismiss();
					}
		        	String tip = getString(R.string.app_sms_code_fail);
		        	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		        }	
		    }		
		}

	}

	/**
	 * Walks a Root document and reads the children of each ret element. code becomes the return
	 * value, number is stored in mAccount, password replaces mPassword, and validatecode is kept.
	 * Empty values and the text null are ignored.
	 */
	private int parserXmlBangding(String content){
		// -100 is returned when no code is parsed, -101 when the content is null or empty.
		int ret = -100;	
		if(content!=null&&content.length()>0){
			ByteArrayInputStream stream = null;
			InputStreamReader reader = null;
			try {
				stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
		    	reader = new InputStreamReader(stream,"UTF-8");
		    	XmlReader parser = new XmlReader(reader);
			    parser.next();
			    parser.require(XmlPullParser.START_TAG, "Root");	
				while(parser.next() != XmlPullParser.END_DOCUMENT){
					  String tagname = parser.getName();
					  if("ret".equals(tagname)){
						  parser.require(XmlPullParser.START_TAG, tagname);
						  while (parser.next() == XmlPullParser.START_TAG) {
		                        String name = parser.getName();
		                        if ("code".equalsIgnoreCase(name)) {
		                        	parser.require(XmlPullParser.START_TAG, name);
		                        	parser.next();
		                            String value = parser.readText();
		                            if(value.length()>0&&!value.equals("null")){
		                            	// A non-numeric code throws NumberFormatException, which
		                            	// the catch below absorbs, so ret keeps its earlier value,
		                            	// usually -100.
		                            	ret = Integer.parseInt(value);
		                            }
		                            parser.require(XmlPullParser.END_TAG, name);
		                        }else if("number".equalsIgnoreCase(name)){
		                        	parser.require(XmlPullParser.START_TAG, name);
		                        	parser.next();
		                            String value = parser.readText();
		                            if(value.length()>0&&!value.equals("null")){
		                            	mAccount=value;
		                            }
		                            parser.require(XmlPullParser.END_TAG, name);
		                        }else if("password".equalsIgnoreCase(name)){
		                        	parser.require(XmlPullParser.START_TAG, name);
		                        	parser.next();
		                            String value = parser.readText();
		                            if(value.length()>0&&!value.equals("null")){
		                            	mPassword=value;
		                            }
		                            parser.require(XmlPullParser.END_TAG, name);
		                        }else if("validatecode".equalsIgnoreCase(name)){
		                        	parser.require(XmlPullParser.START_TAG, name);
		                        	parser.next();
		                            String value = parser.readText();
		                            if(value.length()>0&&!value.equals("null")){
		                            	validatecode=value;
		                            }
		                            parser.require(XmlPullParser.END_TAG, name);
		                        }
		                    }
						  parser.require(XmlPullParser.END_TAG, tagname);
				     }
				}
				// If the document does not end here an exception is thrown, but fields and ret set
				// before that point remain in effect.
				parser.require(XmlPullParser.END_DOCUMENT,null);
		       
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try{
		        	if(reader!=null){
				        reader.close();
		        	}
		        	if(stream!=null){
		        		stream.close();
		        	}
				}catch(IOException e){
					
				}
			}
		}else{
			ret = -101;
		}
		return ret;
	}
	
	/**
	 * The dialog argument is not read; a dialog already opened by submitBangding stays up until
	 * postExecute dismisses it.
	 */
	private void submitValidate(String account,String number,String password,String validatecode,boolean dialog){
    	request_type = 2;
    	//发送请求
		String url = Common.iServerUrl+Common.iValidatePhoneNumberPath;
		String content= "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"+escapeXml(account)+"</account><msisdn>"+escapeXml(number)+"</msisdn><password>"+escapeXml(password)+"</password><smsvalidate>"+Common.smsvalidate+"</smsvalidate><validatecode>"+escapeXml(validatecode)+"</validatecode></request>";
        RequestTask task = new RequestTask(this,url,content,"POST");
        task.execute(url);	
        // Counted after sending, so postExecute allows at most three validation sends in total.
        submitValidateCount++;
    }
    
    /**
     * Parses the validation reply with the same Root and ret layout as parserXmlBangding, but
     * reduces the code to 0 or -1 and reads only code and number.
     */
    private int parserXml(String content){
		// Stays -1 if no code element is found, and -2 for null or empty content; either non-zero
		// value leads to a retry.
		int ret = -1;
		if(content!= null&&content.length()>0){
			ByteArrayInputStream stream = null;
			InputStreamReader reader = null;
			try {
				stream = new ByteArrayInputStream(content.getBytes("UTF-8"));
		    	reader = new InputStreamReader(stream,"UTF-8");
		    	XmlReader parser = new XmlReader(reader);
			    parser.next();
			    parser.require(XmlPullParser.START_TAG, "Root");	
				while(parser.next() != XmlPullParser.END_DOCUMENT){
					  String tagname = parser.getName();
					  if("ret".equals(tagname)){
						  parser.require(XmlPullParser.START_TAG, tagname);
						  while (parser.next() == XmlPullParser.START_TAG) {
		                        String name = parser.getName();
		                        if ("code".equalsIgnoreCase(name)) {
		                        	parser.require(XmlPullParser.START_TAG, name);
		                        	parser.next();
		                            String value = parser.readText();
		                            if(value.length()>0&&!value.equals("null")){
		                            	// Only the exact text 0 means success; for example 00 or 1
		                            	// both give -1.
		                            	if(value.equals("0")){
			                            	ret = 0;
		                            	}else{
		                            		ret = -1;
		                            	}
		                            }
		                            parser.require(XmlPullParser.END_TAG, name);
		                        }else if("number".equalsIgnoreCase(name)){
		                        	parser.require(XmlPullParser.START_TAG, name);
		                        	parser.next();
		                            String value = parser.readText();
		                            if(value.length()>0&&!value.equals("null")){
		                            	mAccount=value;
		                            }
		                            parser.require(XmlPullParser.END_TAG, name);
		                        }
		                    }   
						  parser.require(XmlPullParser.END_TAG, tagname);
				     }
				}
				parser.require(XmlPullParser.END_DOCUMENT,null);
		       
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try{
		        	if(reader!=null){
					    reader.close();
		        	}
		        	if(stream!=null){
		        		stream.close();
		        	}
				}catch(IOException e){
					
				}
			}
		}else{
			// Distinct from -1, though postExecute handles both the same way.
			ret = -2;
		}
		return ret;
	}
    
}
