/*
 * Recovers an account password after an SMS round trip to the device's own number,
 * Common.iMyPhoneNumber. onCreate creates a random code and its message text, and registers an
 * SMSObserver built with that number and text; when the observer posts a message to FPSMSHandler,
 * the handler deletes the reported SMS row and writes the code into the read-only code field.
 * Confirming compares that field with the stored code, checks the network, and posts an XML
 * request carrying the number. postExecute parses the XML reply through parserXml and, on success,
 * shows the returned password. A failed send, reported to the smsRet receiver, makes later
 * attempts go through the system SMS app.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.List;

public class FindPasswordActivity extends Activity implements RequestTaskInterface{
	ProgressDialog progressDialog=null;
	/**
	 * Set only by parserXml from a non-empty <password> element other than "null". It is never
	 * cleared, so a reply without a password shows the value from an earlier reply, or "".
	 */
	String passwordText = "";
	TextView mTitleView;
	EditText numberText ;		
	EditText codeText;
	Button btn_GetCode;
	
	private final int REQUEST_SMS = 1;
	private ContentObserver mObserver; 
	/**
	 * Full SMS body: the findpassword_8 string followed by code. The same text is sent and passed
	 * to the observer.
	 */
	private String m_Code = "";
	/**
	 * Bare random code. findpassword accepts the code field only when it equals this value
	 * exactly.
	 */
	private String code = "";
	/**
	 * Set by sendSMS when smsRet is registered, so that onDestroy unregisters only a receiver that
	 * was registered.
	 */
	private boolean isRegisteredSMS = false;
	/**
	 * Raised by smsRet for each non-OK send result. Any nonzero value makes sendTip open the
	 * system SMS app instead of sending directly.
	 */
	private int mSendSMSErrorCount = 0;
	private Button title_btn_back;
	private Button title_btn_ok;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.findpassword);	
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.findpassword_1);
        // Generated once per activity instance, so every resend and the final check use the same
        // code until the screen is recreated.
        code = Common.randomCode();
        m_Code = getString(R.string.findpassword_8) + code;		        
	    ContentResolver contentResolver = getContentResolver(); 	    
	    Handler mHandler = new FPSMSHandler(this);	    
	    mObserver = new SMSObserver(contentResolver, mHandler, Common.iMyPhoneNumber, m_Code); 
	    // Passing true also reports changes on URIs below SMS.CONTENT_URI, such as single message
	    // rows. onDestroy unregisters the observer.
	    contentResolver.registerContentObserver(SMS.CONTENT_URI, true, mObserver); 
        numberText = (EditText) this.findViewById(R.id.findpassword_edit1); 
        numberText.setText(Common.iMyPhoneNumber);
        codeText = (EditText) this.findViewById(R.id.findpassword_edit2);         
        // The field cannot be focused for typing, so it is normally filled only by FPSMSHandler
        // after the SMS is seen.
        codeText.setFocusable(false);
        btn_GetCode = (Button)this.findViewById(R.id.findpasswod_code); 
        btn_GetCode.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				sendTip(); 
			}
        });
        
        title_btn_back = (Button)this.findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FindPasswordActivity.this.finish();
			}
		});
        title_btn_ok = (Button)this.findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(View.VISIBLE);
        title_btn_ok.setText(R.string.app_ok_tip);
       title_btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				findpassword();
			}
		});
    } 
    
    /**
     * With no failed sends yet, it asks for confirmation before sending m_Code by SmsManager. Once
     * smsRet has counted a failure, it skips the dialog and opens the system SMS app with the same
     * text. The cancel button only closes the dialog.
     */
    private void sendTip(){
		 String title = getString(R.string.app_tip);
		 String ok = getString(R.string.app_ok);
		 String cancel = getString(R.string.app_cancel); 
    	 String content = getString(R.string.app_tip_sms);
    	if(mSendSMSErrorCount == 0){
		 new AlertDialog.Builder(this)
		   .setTitle(title)      
		   .setMessage(content)      
		   .setPositiveButton(ok, new DialogInterface.OnClickListener(){
		       public void onClick(DialogInterface dialoginterface, int i){
		    	   sendSMS(Common.iMyPhoneNumber,m_Code);
		       }
		   })
		   .setNegativeButton(cancel,new DialogInterface.OnClickListener(){
		       public void onClick(DialogInterface dialoginterface, int i){
		       }
		   }).show();
    	}else{
    		// earlier sending failed, hand over to the system SMS app
    		sendSMSFromSystem(Common.iMyPhoneNumber,m_Code);
    	}
    }
    /**
     * Net.getNetType returning 0 is treated as no connection and shows a toast. Any other value
     * counts as online.
     */
    private boolean checkNetWorkStatus(){
		boolean netStatus = false;
		int type = Net.getNetType(this);
		if(type == 0){
			String tip = getString(R.string.app_net_tip);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
			netStatus = true;
		}
    	return netStatus;
    }
    
    
	/**
	 * Both gates must pass before any request is made: first the code check, then the network
	 * check.
	 */
	private void findpassword(){
		// 须先收到发往本机号码的验证短信
		if(!code.equals(codeText.getText().toString())){
			String tip = getString(R.string.app_sms_code);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		boolean ret = checkNetWorkStatus(); 
		if(ret){
			submitFindPassword();
		}
	}
	/**
	 * Builds the request body around the stored number. With number N the body is <?xml
	 * version="1.0" encoding="UTF-8"?><request><msisdn>N</msisdn></request>, posted to iServerUrl
	 * + iFindpwdPath.
	 */
	private void submitFindPassword(){
        String title = getString(R.string.app_progress_title);
        String tip = getString(R.string.app_progress_tip);
        progressDialog = ProgressDialog.show(this, title, tip, true, false);
        // ProgressDialog.show was called with cancelable false, and this call overrides it, so the
        // back key can still dismiss the dialog while the request runs.
        progressDialog.setCancelable(true);
        String url = Common.iServerUrl + Common.iFindpwdPath;        
        String para = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request>" + "<msisdn>"+Common.iMyPhoneNumber + "</msisdn>" + "</request>";
        RequestTask task = new RequestTask(this,url,para,"POST");
    	task.execute(new String[]{url}); 
	}   
	
	/**
	 * Callback from RequestTaskInterface. It always dismisses the progress dialog first. A parser
	 * result of 0 shows findpassword_9 followed by the password; -1 and -2 both show the
	 * findpassword_10 toast. The dialog's OK button sends m_Code by SMS again.
	 */
	public void postExecute(String Result){
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		
		int ret = parserXml(Result);
		if(ret == 0){
			String title = getString(R.string.app_tip);
			String ok = getString(R.string.app_ok); 
			String msg = getString(R.string.findpassword_9) + passwordText;
			new AlertDialog.Builder(this)
			   .setTitle(title)      
			   .setMessage(msg)      
			   .setPositiveButton(ok, new DialogInterface.OnClickListener(){
			       public void onClick(DialogInterface dialoginterface, int i){
			    	   sendSMS(Common.iMyPhoneNumber,m_Code);
			       }
			   }).show();
		}else{
			String tip = getString(R.string.findpassword_10);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Returns -2 for a null or empty reply, 0 only when a <code> element inside <ret> reads
	 * exactly "0", and -1 otherwise. Any parse exception is printed and swallowed, so the method
	 * returns whatever ret held at that moment. Expected shape:
	 * <Root><ret><code>0</code><password>…</password></ret></Root>.
	 */
	private int parserXml(String Result){
		int ret = -1;
		if(Result!=null&&Result.length()>0){
			ByteArrayInputStream bais = null;
	    	InputStreamReader isrx = null;
	    	try {
	    		bais = new ByteArrayInputStream(Result.getBytes("UTF-8"));   		
	    		isrx = new InputStreamReader(bais,"UTF-8");
	    		XmlReader parser = new XmlReader(isrx);  
	    		parser.next();
	    		// The first event must be the Root start tag. Otherwise require throws, the catch
	    		// runs, and the result stays -1.
	    		parser.require(XmlPullParser.START_TAG, "Root");	    		
	    	  	while (parser.next() != XmlPullParser.END_DOCUMENT){
	    	  		String tagname = parser.getName();
	    	  		if(("ret").equals(tagname)){
	    	  			parser.require(XmlPullParser.START_TAG, tagname);
	    	  			// The inner loop runs only while the next event is a start tag. Any other
	    	  			// event ends the loop, and the require after it then expects the </ret>
	    	  			// end tag.
	    	  			while(parser.next() == XmlPullParser.START_TAG){	    	  								
	    	  				String name = parser.getName();
	    	  				if("code".equalsIgnoreCase(name)){
	    	  					parser.require(XmlPullParser.START_TAG, name);
	    	  					parser.next();
	    	  					String text = parser.readText();						
	    	  					// An empty value or the literal "null" leaves ret unchanged. Any
	    	  					// other value except "0" sets -1.
	    	  					if(text.length()>0&&!text.equals("null")){
	    	  						if(text.equals("0")){
	    	  							ret = 0;
	    	  						}else{
	    	  							ret = -1;
	    	  						}
	    	  					}
	    	  					parser.require(XmlPullParser.END_TAG, name);
	    	  					
	    	  				}else if("password".equalsIgnoreCase(name)){
	    	  					parser.require(XmlPullParser.START_TAG, name);
	    	  					parser.next();
	    	  					String text = parser.readText();
	        					if(text.length()>0&&!text.equals("null")){
	        						passwordText = text;
	        					}
	    	  					parser.require(XmlPullParser.END_TAG, name);
	    	  				}
	    	  			}
	    	  			parser.require(XmlPullParser.END_TAG, tagname);
	    	  		}
	    		}
	    		// After the loop the parser must be at the end of the document. Otherwise the
	    		// exception is caught, and any ret already set is kept.
	    		parser.require(XmlPullParser.END_DOCUMENT, null);
	    		isrx.close();
	    	}catch (Exception e) {
	    		e.printStackTrace();
	    	}finally{
	    		try {
					if(isrx!=null){isrx.close();}
					if(bais!=null){bais.close();}
				} catch (IOException e) {
				}    	
	    	}
		}else{
			ret = -2;
		}
		return ret;		
	}
    /**
     * Each call registers smsRet for the SENT action and sets the flag that onDestroy checks. Text
     * over 70 characters is split by divideMessage, and every part is sent with the same pending
     * intents. Delivery broadcasts are requested, but no receiver is registered for them here.
     */
    private void sendSMS(String phoneNumber, String message){
    	SmsManager smsManager = SmsManager.getDefault();
    	String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
    	Intent sentIntent = new Intent(SENT_SMS_ACTION);  
    	// Both PendingIntents use request code 0, but their actions differ, so the system keeps
    	// them as separate intents.
    	PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);  
    	Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);  
    	PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent, 0);
    	registerReceiver(smsRet ,new IntentFilter(SENT_SMS_ACTION));  
    	isRegisteredSMS= true;
    	if(message.length() > 70){    		
    		List<String> msgs = smsManager.divideMessage(message);
    		for(String msg : msgs){    			
    			smsManager.sendTextMessage(phoneNumber, null, msg, sentPI, deliverPI);
    		}    		
    	}else{
            smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliverPI);
    	}
    }
    
    /**
     * Opens an smsto: compose screen with the text in the sms_body extra. The user sends it from
     * the system app, and onActivityResult ignores the result.
     */
    private void sendSMSFromSystem(String phoneNumber, String message){    	
        Uri uri = Uri.parse("smsto:" + phoneNumber);   
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);            
        intent.putExtra("sms_body", message);  
        startActivityForResult(intent,REQUEST_SMS);    	
    }
    
    /**
     * The result code decides the outcome. RESULT_OK shows the success toast. Any other code, such
     * as a radio or no-service error, raises the failure count and relabels the get-code button,
     * so the next tap goes to sendSMSFromSystem.
     */
    private BroadcastReceiver smsRet = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tip;
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				tip = getApplicationContext().getString(R.string.app_commend_10);
	    		Toast.makeText(getBaseContext(), tip, Toast.LENGTH_LONG).show();
				break;
			default:
				mSendSMSErrorCount++;
				btn_GetCode.setText(R.string.findpassword_6);
				tip = getApplicationContext().getString(R.string.findpassword_7);
	    		Toast.makeText(getBaseContext(), tip, Toast.LENGTH_LONG).show();
				break;
			}
		}
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(smsRet!=null&&isRegisteredSMS){
			unregisterReceiver(smsRet);
			isRegisteredSMS = false;
		}   
		// Unregisters the observer added in onCreate, so it stops reporting after the activity is
		// gone.
		getContentResolver().unregisterContentObserver(mObserver);  
	}  
	
    /**
     * Runs on the main thread through the Handler, so it can update codeText directly. message.obj
     * must be a MessageItem; any other object causes a ClassCastException outside the try block.
     */
    class FPSMSHandler extends Handler{    	
    	public static final String TAG = "FPSMSHandler";
    	private Context mContext;
    	public FPSMSHandler(Context context){
    		mContext = context;
    	}
    	
    	@Override  
        public void handleMessage(Message message) {  
            MessageItem item = (MessageItem)message.obj;
            // Builds the row URI from the message id. For example, id 42 gives SMS.CONTENT_URI
            // followed by /42.
            Uri uri = ContentUris.withAppendedId(SMS.CONTENT_URI, item.getId());
			try {
	            mContext.getContentResolver().delete(uri, null, null);
	            // Fills in the stored code, not text read from the SMS. If the delete throws, this
	            // line is skipped and the field stays empty.
	            codeText.setText(code);
			} catch (Exception ex) { 
				ex.printStackTrace(); 
			}   
        }  
    };
}
