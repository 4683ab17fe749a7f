/*
 * Android screen that takes an SMS verification code and posts it to the server with the account,
 * phone number and password received from the launching intent. When Common.smsvalidate is 1, the
 * code is first compared locally with the expected code from the intent. The request's response
 * text arrives in postExecute, and parserXml reduces it to a status. On status 0 the credentials
 * go into Common and the settings file, and the screen closes. On any other status the same
 * request is resent silently until three submissions have been made, with submitCount shared by
 * validate, submitValidate and postExecute.
 */
package com.lanrerix.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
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

public class ValidatecodeActivity extends Activity implements RequestTaskInterface{
    
    /**
     * Created only for the first submission of a tap; retries leave it showing, and it is
     * dismissed on success or after the last failed retry.
     */
    ProgressDialog progressDialog = null;
    
    TextView mTitleView;
    TextView mTipView;
    EditText codeEditText;
    Button btn_Ok;
    
    /**
     * Last entered code; retries resend this value, not whatever the field holds later.
     */
    String codeText = "";
    
    /**
     * Filled from the intent bundle; parserXml may replace account with a number returned by the
     * server.
     */
    String account = "";
    String phonenumber = "";
    String password = "";
    /**
     * Expected code from the intent, compared only when Common.smsvalidate is 1.
     */
    String validatecode = "";
    
    /**
     * Submissions made since the last tap; a retry is sent only while this is below 3.
     */
    private int submitCount = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.validatecode);
        
        // The intent must carry a bundle under "key"; a null bundle throws a NullPointerException
        // on the next line.
        Bundle bundle = getIntent().getBundleExtra("key"); 
        account = bundle.getString("account");
        phonenumber = bundle.getString("number");
        password = bundle.getString("password");
        validatecode = bundle.getString("validatecode");
        
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.app_phone_number_validate);
        
        mTipView = (TextView) findViewById(R.id.validatecode_tip1);
        // A smsvalidate of 0 selects one tip text; any other value selects the SMS code tip.
        if(Common.smsvalidate == 0)
          mTipView.setText(R.string.app_native_sms_code);
        else
          mTipView.setText(R.string.app_sms_code);
        
        codeEditText = (EditText) findViewById(R.id.validatecode_edit1);
        
        btn_Ok = (Button) findViewById(R.id.validatecode_btn_Ok);
        
        btn_Ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                
                validate();
                
            }
        
        });
        
    }
    
    private boolean checkNetWorkStatus() {
        boolean netStatus = false;
        // A network type of 0 is treated as offline: a toast is shown and nothing is sent.
        int type = Net.getNetType(this);
        if (type == 0) {
            String tip = getString(R.string.app_net_tip);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
        } else {
            netStatus = true;
        }
        return netStatus;
    }
    
    private void validate() {
        
        boolean ret = false;
        
        codeText = codeEditText.getText().toString();
        
        // Empty input only shows a toast, and no request is made.
        if(codeText.length() == 0) {
            
            String tip = getString(R.string.app_code);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
            
        } else {
            
            // With smsvalidate 1, the entry must equal the intent's code exactly, and a null
            // expected code always fails. With any other value, no local check is made.
            if(Common.smsvalidate==1 && !(validatecode!=null && validatecode.equals(codeText))) {
                
                String tip = getString(R.string.app_sms_code_error);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                
            } else {
                
                // Each tap starts a fresh retry budget.
                submitCount = 0;
                
                ret = checkNetWorkStatus();                
                if (ret) {
                    submitValidate(account, phonenumber, password, codeText, true);
                }
                
            }
            
        }
        
    }
    
    /**
     * showDialog is true only for the user's tap and false for automatic retries.
     */
    private void submitValidate(String account, String number, String password, String validatecode, boolean showDialog) {
        
        String title = getString(R.string.app_progress_title);
        String tip = getString(R.string.app_progress_tip);
        if (showDialog) {
            progressDialog = ProgressDialog.show(this, title, tip, true, false);
            // The dialog was created non-cancelable and is made cancelable here; cancelling it
            // does not stop the request.
            progressDialog.setCancelable(true);
        }
        
        String url = Common.iServerUrl + Common.iValidatePhoneNumberPath;
        // Every string field is escaped. smsvalidate is numeric and is inserted as is.
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            +"<request>"
            +"<account>"+ escapeXml(account) +"</account>"
            +"<msisdn>"+ escapeXml(number) +"</msisdn>"
            +"<password>"+ escapeXml(password) +"</password>"
            +"<smsvalidate>"+ Common.smsvalidate +"</smsvalidate>"
            +"<validatecode>"+ escapeXml(validatecode) +"</validatecode>"
            +"</request>";
        
        RequestTask task = new RequestTask(this, url, content, "POST");
        task.execute(url);
        // Counted after the task starts, so the first tap leaves this at 1.
        submitCount++;
        
    }

    // Escapes XML special characters; null becomes "null" as with plain concatenation
    private static String escapeXml(String value) {
        if (value == null) {
            return "null";
        }
        // Ampersands are replaced first so the entities added later are not escaped again. For
        // example, a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public void postExecute(String result) {
    
        // 0 means success, -1 means a failed or unparseable reply, and -2 means an empty or null
        // reply.
        int ret = parserXml(result);
        if (ret == 0) {

            if(progressDialog != null)
                progressDialog.dismiss();
            
            // account may be the server-returned number written by parserXml.
            Common.iAccount = account;
            Common.iMyPhoneNumber = phonenumber;
            Common.iPassword = password;
            Common.updateSettingFile(this, MODE_PRIVATE);
            
            String tip = getString(R.string.app_sms_code_success);
            Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
            
            this.finish();
            
        } else {
            
            // Trace: the first send makes the count 1, a failure resends and makes it 2, another
            // failure resends and makes it 3, and a third failure shows the fail toast.
            if(submitCount < 3) {
                
                submitValidate(account, phonenumber, password, codeText, false);
            } else {
            
                if(progressDialog != null)
                    progressDialog.dismiss();
                
                String tip = getString(R.string.app_sms_code_fail);
                Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
                
            }
        }   
    }
    
    /**
     * Expects a Root element containing ret elements, whose code and number children are read.
     * Other elements are skipped.
     */
    private int parserXml(String content) {

        int ret = -1;
        if (content != null && content.length() > 0) {

            XmlReader parser = null;
            ByteArrayInputStream bais = null;
            InputStreamReader isrx = null;

            try {
                bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
                isrx = new InputStreamReader(bais, "UTF-8");
                parser = new XmlReader(isrx);

                parser.next();
                // If the first event is not a Root start tag, require throws and the method
                // returns -1.
                parser.require(XmlPullParser.START_TAG, "Root");
                while (parser.next() != XmlPullParser.END_DOCUMENT) {

                    String name = parser.getName();
                    if ("ret".equals(name)) {

                        parser.require(XmlPullParser.START_TAG, name);
                        // Reads children of ret until an event other than a start tag, such as the
                        // closing ret tag, ends the loop.
                        while (parser.next() == XmlPullParser.START_TAG) {

                            String name2 = parser.getName();
                            if ("code".equalsIgnoreCase(name2)) {
                                parser.require(XmlPullParser.START_TAG, name2);
                                parser.next();
                                String text = parser.readText();
                                // Empty text or the word null leaves ret unchanged. Otherwise the
                                // last code seen wins, and only the exact text 0 gives success.
                                if (text.length() > 0 && !text.equals("null")) {
                                    if (text.equals("0")) {
                                        ret = 0;
                                    } else {
                                        ret = -1;
                                    }
                                }
                                parser.require(XmlPullParser.END_TAG, name2);
                            } else if ("number".equalsIgnoreCase(name2)) {
                                parser.require(XmlPullParser.START_TAG, name2);
                                parser.next();
                                String text = parser.readText();
                                if (text.length() > 0 && !text.equals("null")) {
                                    // Overwrites the activity's account field, which postExecute
                                    // then saves on success.
                                    account = text;
                                }
                                parser.require(XmlPullParser.END_TAG, name2);
                            }
                        }
                        parser.require(XmlPullParser.END_TAG, name);
                    }
                }
                parser.require(XmlPullParser.END_DOCUMENT, null);
                // The finally block closes the reader again, and any IOException from closing is
                // ignored.
                isrx.close();
            } catch (Exception e) {
                // ret keeps whatever it held before the error, so a code of 0 read before a later
                // parse failure still returns 0.
                e.printStackTrace();
            } finally {
                try {
                    if (isrx != null) {
                        isrx.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            // Null or empty responses get their own status of -2, which postExecute treats like
            // any other failure.
            ret = -2;
        }
        
        return ret;
    }
    
}
