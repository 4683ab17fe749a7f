/*
 * Dial-pad screen. Twelve dial buttons and a delete button send key events into a read-only number
 * field, which formats what it receives as a phone number. Two other buttons act on the whole
 * number: one opens the contacts app for it. The other checks the network, copies the number and
 * its contact name into the shared Common fields and opens CallWaitActivity. The field's cursor
 * appears only when the field is tapped while it holds text, and is hidden again whenever the text
 * becomes empty.
 */
package com.lanrerix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrerix.http.Net;

public class KeyboardActivity extends Activity implements View.OnClickListener, TextWatcher {
	private static final String TAG = "KeyboardActivity";
	EditText digits = null;
	Button btn1 = null;
	Button btn2 = null;
	Button btn3 = null;
	Button btn4 = null;
	Button btn5 = null;
	Button btn6 = null;
	Button btn7 = null;
	Button btn8 = null;
	Button btn9 = null;
	Button btn10 = null;
	Button btn11 = null;
	Button btn12 = null;
	Button btn13 = null;
	Button btn14 = null;
	Button btn15 = null;

	int submitCount = 0;
	int requestType = 1;
	String tipMsg = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyboard);
    
        digits = (EditText)findViewById(R.id.digitsText);
        // A number already held in Common.iCallNumber, such as one picked in the recent-calls
        // list, is shown at start; no listeners are attached yet, so this setText reaches none of
        // them.
        if (Common.iCallNumber != null){
        	digits.setText(Common.iCallNumber);
        }
        btn1 = (Button)findViewById(R.id.key_btn1);
        btn1.setOnClickListener(this);
        btn2 = (Button)findViewById(R.id.key_btn2);
        btn2.setOnClickListener(this);
        btn3 = (Button)findViewById(R.id.key_btn3);
        btn3.setOnClickListener(this);
        btn4 = (Button)findViewById(R.id.key_btn4);
        btn4.setOnClickListener(this);
        btn5 = (Button)findViewById(R.id.key_btn5);
        btn5.setOnClickListener(this);
        btn6 = (Button)findViewById(R.id.key_btn6);
        btn6.setOnClickListener(this);
        btn7 = (Button)findViewById(R.id.key_btn7);
        btn7.setOnClickListener(this);
        btn8 = (Button)findViewById(R.id.key_btn8);
        btn8.setOnClickListener(this);
        btn9 = (Button)findViewById(R.id.key_btn9);
        btn9.setOnClickListener(this);
        btn10 = (Button)findViewById(R.id.key_btn10);
        btn10.setOnClickListener(this);
        btn11 = (Button)findViewById(R.id.key_btn11);
        btn11.setOnClickListener(this);
        btn12 = (Button)findViewById(R.id.key_btn12);
        btn12.setOnClickListener(this);
        btn13 = (Button)findViewById(R.id.key_btn13);
        btn13.setOnClickListener(this);
        btn14 = (Button)findViewById(R.id.key_btn14);
        btn14.setOnClickListener(this);
        btn15 = (Button)findViewById(R.id.key_btn15);
        btn15.setOnClickListener(this);
        digits.setOnClickListener(this);

        // DialerKeyListener decides which of the key codes sent by keyPressed become characters in
        // the field.
        digits.setKeyListener(DialerKeyListener.getInstance());        
        // The formatter is attached before this activity's own watcher and inserts formatting
        // characters as digits arrive, so text later read from the field can contain them.
        PhoneNumberFormattingTextWatcher digitFormatter = new PhoneNumberFormattingTextWatcher();
        digits.addTextChangedListener(digitFormatter);
        digits.addTextChangedListener(this);
        
        // 输入只来自界面上的拨号按键，不弹出输入法
        digits.setInputType(InputType.TYPE_NULL);
        digits.setCursorVisible(false);
        // The preset text from the earlier setText never reached the watcher, so the empty-text
        // rule is applied once here by hand.
        afterTextChanged(digits.getText());   
    }
	
	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	

	
    /**
     * Common.InitSettingsFile is called with MODE_PRIVATE whenever Common.iMyPhoneNumber is null
     * or empty, before the number length is checked.
     */
    public void submitCall() {
		if ((Common.iMyPhoneNumber == null) || (Common.iMyPhoneNumber.length() == 0 )) {
			Common.InitSettingsFile(this,MODE_PRIVATE);
		}
		
		// The length test counts characters of the field text, formatting included, so "123 45"
		// passes with five digits while "12345" gets the tip dialog; a null number also gets the
		// tip.
		if (Common.iCallNumber != null && Common.iCallNumber.length() >= 6) {
			// Clearing the field leaves Common.iCallNumber unchanged, and the Intent carries no
			// extras, so the number reaches CallWaitActivity through Common.
			digits.setText("");
			Common.iCallNumber = Common.replaceBlank(Common.iCallNumber);
			Intent intent = new Intent();
			intent.setClass(KeyboardActivity.this, CallWaitActivity.class);
			startActivity(intent);					
		}
		else {
			// Short or missing numbers stay in place and only an informational dialog is shown.
			showTip();
		}
    }
    
	
    /**
     * 检测网络状态
     */
    private boolean checkNetWorkStatus() {
    	// A type of 0 from Net.getNetType returns false after a short toast; any other type counts
    	// as connected.
    	boolean netStatus = false; 
        // 判断网络是否连接
        int type = Net.getNetType(this);
        if (type == 0) { // no net
        	String tip = getString(R.string.app_net_tip);
    		Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
        } 
        else {
    		netStatus = true;
        }
        return netStatus;
    }
    
    /**
     * 新建或插入联系人
     * @param number 号码
     */
	public void insertContact(String number) {
		try {
			// With no number the insert-or-edit screen opens, where an existing or new contact can
			// be chosen; with a number, a new contact is started with that number prefilled.
			if ((number == null) || (number.length() == 0)) {
				//插入联系人
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				// Each setType call replaces the type set before it, so the intent sent carries
				// only the RawContacts item type.
				intent.setType(Contacts.People.CONTENT_ITEM_TYPE);
				intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
				intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
				intent.putExtra(Contacts.Intents.Insert.PHONE, "");
				startActivity(intent);	
			}
			else {
				// 添加联系人
				Intent intent = new Intent(Intent.ACTION_INSERT);
				// As above, only the last setType counts, so this intent carries the RawContacts
				// directory type.
				intent.setType(Contacts.People.CONTENT_TYPE);
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
				intent.putExtra(Contacts.Intents.Insert.PHONE, number);
				startActivity(intent);
			}
		} catch (Exception e) {
			// Any failure, such as no activity handling the intent, is printed and otherwise
			// ignored.
			e.printStackTrace();
		}
	}
	
	 
    /**
     * 从联系人中根据号码获取联系人的姓名
     * @param num  联系人号码
     * @return 联系人姓名
     */
	private String getContactName(String num) 
	{ 
		// This fixed placeholder is returned for a null or empty number, when no contact matches,
		// and when the matched name is null.
		String name = "\u672a\u77e5";
		if (num == null || num.length() <= 0)
			return name;
		// Spaces are removed and the result is compared for exact equality with the stored phone
		// number, so "138 0000" is looked up as "1380000".
		String phonenumber = num.replace(" ","");

	   	 ContentResolver cr = getContentResolver(); 
	   	 Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.NUMBER.replace("-","") + " = ?", new String[] { phonenumber }, null);  
	   	 // When several contacts share the number, the loop leaves the name from the last row.
	   	 while (phone.moveToNext()) { 
			 int nameFieldColumnIndex = phone.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);	
			 name = phone.getString(nameFieldColumnIndex);	 
	   	 }   
	   	 phone.close(); 
	   	 if (name == null) {
	   		name = "\u672a\u77e5";
	   	 }
	   	 return name;
    } 
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
      switch (view.getId()) {
      case R.id.digitsText: 
          // Tapping the field reveals the cursor only when it holds text; afterTextChanged hides
          // it again once the text is empty.
          if (digits.length() != 0) {
        	  digits.setCursorVisible(true);
          }
          break;
      case R.id.key_btn1: 
          keyPressed(KeyEvent.KEYCODE_1);// 1
          break;
      case R.id.key_btn2: 
          keyPressed(KeyEvent.KEYCODE_2); // 2
          break;
      case R.id.key_btn3: 
          keyPressed(KeyEvent.KEYCODE_3);// 3
          break;
      case R.id.key_btn4: 
          keyPressed(KeyEvent.KEYCODE_4); // 4
          break;
      case R.id.key_btn5: 
          keyPressed(KeyEvent.KEYCODE_5);// 5
          break;
      case R.id.key_btn6: 
          keyPressed(KeyEvent.KEYCODE_6); // 6
          break;
      case R.id.key_btn7: 
          keyPressed(KeyEvent.KEYCODE_7); // 7
          break;
      case R.id.key_btn8: 
          keyPressed(KeyEvent.KEYCODE_8); // 8
          break;
      case R.id.key_btn9: 
          keyPressed(KeyEvent.KEYCODE_9); // 9
          break;
      case R.id.key_btn10: 
          keyPressed(KeyEvent.KEYCODE_STAR);// *
          break;
      case R.id.key_btn11: 
          keyPressed(KeyEvent.KEYCODE_0);	// 0
          break;
      case R.id.key_btn12: 
          keyPressed(KeyEvent.KEYCODE_POUND);	// #
          break;
      case R.id.key_btn13: // 添加 联系人
          {
      	  	// The field text, even when empty, becomes Common.iCallNumber; an empty string makes
      	  	// insertContact open the insert-or-edit screen instead of a new contact.
      	  	String num = digits.getText().toString();    	
        	if (num != null) {
        		Common.iCallNumber = num; 
        	}
        	insertContact(Common.iCallNumber);
  	  	  }
          break;
   	case R.id.key_btn14: // 回 拨
    	{
    	   //检测网络状态
      	   boolean ret = checkNetWorkStatus();
      	   // Without a network nothing is copied or dialed, and the toast from checkNetWorkStatus
      	   // is the only feedback.
      	   if (ret == false) break;  
          	
      	   if (digits != null) {
    		   	String number = digits.getText().toString();    	
            	if (number != null) {
            		Common.iCallNumber = number; 
            	}
            	// The contact name is stored beside the number before submitCall decides whether
            	// the number is long enough to dial.
            	Common.iCallName = getContactName(Common.iCallNumber); 
            	submitCall();
            }              
      	   	break;
    	}
      case R.id.key_btn15: // 删 除
    	  // Delete goes through the same key path as the digits, so the listener removes the
    	  // character before the cursor.
    	  keyPressed(KeyEvent.KEYCODE_DEL);
    	  break;
      default:
    	  break;
      }    
        
    }


    
    /**
      * Sends a key-down event for the pressed dial key to the digits field.
      *
      * @param keyCode
      *            the key code of the pressed key.
      */
     private void keyPressed(int keyCode) {
    	 //Create KeyEvent.ACTION_DOWN
    	 KeyEvent event = new KeyEvent (KeyEvent.ACTION_DOWN, keyCode); 
    	 // Only this key-down is sent. The DialerKeyListener set on the field decides which keys
    	 // are accepted.
    	 digits.onKeyDown(keyCode, event); 
     }
     
     /**
      * Hides the soft keyboard whenever the window gains focus.
      */
     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
         if (hasFocus)
         {
             InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
             inputMethodManager.hideSoftInputFromWindow(digits.getWindowToken(), 0);
         }
     }

     /* (non-Javadoc)
      * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
      */
     public void beforeTextChanged(CharSequence s, int start, int count,
             int after) {
     }

     /* (non-Javadoc)
      * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
      */
     public void onTextChanged(CharSequence input, int start, int before, int changeCount) {
    	 // Every change, including those made by the formatter, goes through the same empty-text
    	 // check.
    	 afterTextChanged(digits.getText());
     }

     /* (non-Javadoc)
      * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
      */
     public void afterTextChanged(Editable input) {
         if (digits.length() == 0) {
        	 digits.setCursorVisible(false);
         }
     }
     
       
     /**
      * The single OK button has no listener and only closes the dialog.
      */
     private void showTip() {
 		String  title  = getString(R.string.app_tip); 
 		String  content = getString(R.string.app_text_tip2);
 		String  ok = getString(R.string.app_ok_tip);
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 		
 		builder.setTitle(title);
 		builder.setPositiveButton(ok, null);
 		builder.setIcon(android.R.drawable.ic_dialog_info);
 		builder.setMessage(content);
 		builder.show();
     } 
     
}
