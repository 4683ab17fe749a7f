/*
 * Hosts the app's five-tab main screen and drives its network work: on create it sends the user to
 * the welcome screen when no phone number is stored, unless the starting intent carries a non-zero
 * visit flag; otherwise it logs in and acts on the update fields of the login reply. Radio buttons
 * pick tabs through onCheckedChanged. A tel: number from an incoming intent is read once in
 * onStart or onNewIntent and handed to the keypad tab's submitCall. Login, order-status polls and
 * the APK download all report back through postExecute, which reads each reply according to the
 * shared request_type field. Polling runs every five seconds on a daemon Timer until a final
 * status arrives or twelve polls have been sent, while a progress thread watches the download
 * through counters in Common and the isDownloadFinish flag.
 */
package com.lanrerix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.lanrerix.http.DownloadRequestTask;
import com.lanrerix.http.Net;
import com.lanrerix.http.RequestTask;
import com.lanrerix.http.RequestTaskInterface;
import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import com.lanrerix.welcome.WelcomeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for the tab buttons and is passed to every RequestTask and
 * DownloadRequestTask it starts, whose replies it handles in postExecute.
 */
public class LanrerixActivity extends TabActivity implements 
		CompoundButton.OnCheckedChangeListener, RequestTaskInterface {
	public static final String LAST_KNOWN_VERSION_PREF = "last_known_version";
	private static final String TAG = "LanrerixActivity";
	private TabHost mHost;
	private Intent mGRSCIntent;
	private Intent mZJTHIntent;
	private Intent mTXLIntent;
	private Intent mBHJPIntent;
	private Intent mMoreIntent;
	private DisplayMetrics displayMetrics;
	/**
	 * Counter shared by login and polling: submitLogin lowers it and a failed login is retried
	 * only while it is positive, while submitQueryStatus raises it and polling stops once it
	 * reaches 12.
	 */
	private int repeatCount = 0;
	private String msg = "";
	/**
	 * Read by the timer task on each tick; once postExecute clears it, the next tick cancels the
	 * task instead of sending another poll.
	 */
	private boolean isQuery = true;
	private Timer timer = null;
	private TimerTask task = null;
	private ProgressDialog progressDialog = null;
	private String apk_url = "";
	/**
	 * Tells postExecute how to read the next reply: 1 login, 2 APK download, 3 status query. Each
	 * submit method sets it just before starting its request, so a reply is parsed as the type
	 * most recently submitted.
	 */
	int request_type=1;
	private String apk_file = "";
	private volatile boolean isDownloadFinish = false;	// 下载线程写，进度线程读
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        // Publishes this instance on the application singleton.
        LanrerixApplication.getInstance().mainActivity = this;
        
        // A daemon timer, so its thread does not keep the process alive; every status poll is
        // scheduled on it and onDestroy cancels it.
        timer = new Timer(true);
        
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
        Common.iWidthPixels = displayMetrics.widthPixels;
        Common.iheightPixels = displayMetrics.heightPixels;
        
        mGRSCIntent = new Intent(this, ChongZhiListActivity.class);
        mZJTHIntent = new Intent(this, LatestActivity.class);
        mTXLIntent = new Intent(this, ContactsActivity.class);
        mBHJPIntent = new Intent(this, KeyboardActivity.class);
        mMoreIntent = new Intent(this, MoreActivity.class);
        
        // Listeners are attached before the tab host exists; the setChecked call below fires
        // onCheckedChanged, which uses mHost, so it must come after setupIntent as well.
        initRadios();
        setupIntent();
        
        mHost.setCurrentTabByTag("mbhjp_tab");
        ((RadioButton) findViewById(R.id.main_tab_bhjp)).setChecked(true);
      
        Common.androidOsInfo();
        
        Common.InitSettingsFile(this, MODE_PRIVATE);
        
    	// With no stored phone number the welcome screen takes over unless the starting intent's
    	// "key" bundle holds a non-zero "visit" int; a missing intent, bundle or entry leaves the
    	// flag at 0.
    	if( Common.iMyPhoneNumber == null || Common.iMyPhoneNumber.length()==0 ){
    		int visitFlag = 0;
    		Intent intent = getIntent();
    		if( intent != null ){
        		Bundle bundle = intent.getBundleExtra("key");
        		if( bundle != null ){
        			visitFlag = bundle.getInt("visit");
        		}
        	}
    		if( visitFlag == 0 ){
    			Intent newintent = new Intent();
    			newintent.setClass(LanrerixActivity.this, WelcomeActivity.class);
    			startActivity(newintent);
    			// finish followed by return skips the rest of setup, so this instance sends no
    			// login.
    			this.finish();
    			return;
    		}
    	}
    	
        // Login is sent only when a network is present; otherwise checkNetWorkStatus has already
        // shown its toast and setup continues without it.
        boolean ret = checkNetWorkStatus();
        if( ret == true ){
        	submitLogin();
   		}
    	
    	// Reached with an empty number only when a non-zero visit flag skipped the welcome
    	// redirect; the user is then offered the binding screen.
    	if( Common.iMyPhoneNumber.length() == 0 ){
    		showBangdingTip();
        }
    }

    @Override
    protected void onStart() {
    	// A tel: number in the current intent comes first; otherwise a call flagged in
    	// Common.iSubmitCall is started, and the flag is reset before the call so a later onStart
    	// does not start it again.
    	boolean ret = parseCallNumber();
		if( ret == true ){
			// 调用呼叫
			switchToKeyboardActivityAndCall();
		}else{
			if( Common.iSubmitCall == 1 ){
				Common.iSubmitCall = 0;
				switchToKeyboardActivityAndCall();
			}
		}
		
    	super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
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
    	// Stops the poll timer together with any task still scheduled on it.
    	timer.cancel();
    	super.onDestroy();
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		// Because of setIntent, parseCallNumber below and any later onStart read the new intent
		// instead of the one that started the activity.
		setIntent(intent);	// 新的 tel: 号码在此或 onStart 中读取一次
		// SysUtil.bExit asks this screen to close; it is cleared before finish so the request acts
		// only once.
		if (SysUtil.bExit == true) {
			SysUtil.bExit = false;
			finish();
		}else if( parseCallNumber() ){
			switchToKeyboardActivityAndCall();
		}
		super.onNewIntent(intent);
	}
    
    /**
     * Offers the binding screen; the cancel button only closes the dialog.
     */
    private void showBangdingTip(){
		String title = getString(R.string.app_tip);
		String ok = getString(R.string.app_ok);
		String cancel = getString(R.string.app_cancel);
		String content = this.getString(R.string.app_update_tip3);
		new AlertDialog.Builder(LanrerixActivity.this)
	    .setTitle(title)
	    .setMessage(content)
	    .setPositiveButton(ok, 
	    		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            Intent intent = new Intent();
	        	intent.setClass(LanrerixActivity.this,BangDingActivity.class);
	        	LanrerixActivity.this.startActivity(intent);
	        }
	    })
	    .setNegativeButton(cancel, 
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {}
	      }).show();
	}
    
    /**
     * Only the release of the back key is taken over: it shows an exit confirmation and returns
     * true, so default back handling never sees that event. The back key press and every other
     * event go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) { 
        boolean flag = true; 
        if(e.getKeyCode() == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) 
        { 
        	String title = getString(R.string.app_tip);
    		String content = getString(R.string.app_exit);
    		String ok = getString(R.string.app_ok);
    		String cancel = getString(R.string.app_cancel);
    		new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(ok, 
            		new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	exit_ok();
                }
            })
            .setNegativeButton(cancel, 
            		new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {}
              }).show();
        } 
        else 
        { 
            flag = super.dispatchKeyEvent(e); 
        } 
         
        return flag; 
    } 
    
    private void exit_ok(){
    	SysUtil mSysUtil = new SysUtil(LanrerixActivity.this);
   	 	mSysUtil.exit();
    }

    /**
     * Sends check changes of all five tab buttons to onCheckedChanged.
     */
    private void initRadios() {
        ((RadioButton) findViewById(R.id.main_tab_grsc)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.main_tab_zjth)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.main_tab_txl)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.main_tab_bhjp)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.main_tab_more)).setOnCheckedChangeListener(this);
    }
    
    /**
     * Each button that was checked fires onCheckedChanged again with isChecked false, and that
     * method ignores it.
     */
    private void setRadioButtonCheckedToFalse(){
    	((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(false);
        ((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(false);
        ((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
        ((RadioButton) findViewById(R.id.main_tab_bhjp)).setChecked(false);
        ((RadioButton) findViewById(R.id.main_tab_more)).setChecked(false);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a newly checked button acts: all five are cleared, the matching tab is shown and
		// its button is checked again, leaving one tab button checked. The tags must match those
		// given in setupIntent.
		if (isChecked) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_bhjp:
				mHost.setCurrentTabByTag("mbhjp_tab");
				((RadioButton) findViewById(R.id.main_tab_bhjp)).setChecked(true);
				break;
			case R.id.main_tab_txl:
				mHost.setCurrentTabByTag("mtxl_tab");
				((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(true);
				break;
			case R.id.main_tab_grsc:
				mHost.setCurrentTabByTag("mgrsc_tab");
				((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(true);
				break;
			case R.id.main_tab_zjth:
				mHost.setCurrentTabByTag("mzjth_tab");
				((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
				break;
			case R.id.main_tab_more:
				mHost.setCurrentTabByTag("more_tab");
				((RadioButton) findViewById(R.id.main_tab_more)).setChecked(true);
				break;
			default:
				break;
			}
		}
	}
	
	/*
	 * 获取呼叫号码
	 */
	private boolean parseCallNumber(){
		boolean ret = false;
		Uri data;
		String number;
		
		Intent intent = getIntent();
		if( intent != null ){
			String scheme = intent.getScheme();
			// Only tel: intents carry a number. Example: the data "tel:12345" gives
			// Common.iCallNumber "12345", the text after the four-character prefix.
			if( scheme != null && scheme.equals("tel")){
				data = intent.getData();
			    if( data != null ){
			        number = data.toString();
			        if( number.startsWith("tel:") ){
			        	Common.iCallNumber = number.substring(4);
			        	intent.setData(null);	// 号码只读一次
			        	ret = true;
			        }
			    }		
			}
		}
		
        return ret;
	}
	
	/**
	 * Needs a network; without one only the toast appears and the tab does not change. After the
	 * keypad tab is selected, getCurrentActivity returns that tab's activity, which is cast to
	 * KeyboardActivity so its call can be started.
	 */
	public void switchToKeyboardActivityAndCall() {
		boolean ret = checkNetWorkStatus();
		if( ret == true ){
			mHost.setCurrentTabByTag("mbhjp_tab");
			KeyboardActivity keyboard = (KeyboardActivity)getCurrentActivity();
			if(keyboard != null){
			   keyboard.submitCall();
			}
			((RadioButton) findViewById(R.id.main_tab_bhjp)).setChecked(true);
		}
	}
	
	public void switchToKeyboardActivity() {
		mHost.setCurrentTabByTag("mbhjp_tab");
		((RadioButton) findViewById(R.id.main_tab_bhjp))
				.setChecked(true);
	}

    /**
     * Adds the tabs in this order; their tags are the keys that setCurrentTabByTag uses elsewhere
     * in this class.
     */
    private void setupIntent() {
        mHost = getTabHost();
        
        mHost.addTab(buildTabSpec("mgrsc_tab", R.string.bar_grsc,
                R.drawable.grsc, mGRSCIntent));
        mHost.addTab(buildTabSpec("mzjth_tab", R.string.bar_zjth,
                R.drawable.zjth, mZJTHIntent));
        mHost.addTab(buildTabSpec("mtxl_tab", R.string.bar_txl,
                R.drawable.txl, mTXLIntent));
        mHost.addTab(buildTabSpec("mbhjp_tab", R.string.bar_bhjp,
                R.drawable.bhjp, mBHJPIntent));
        mHost.addTab(buildTabSpec("more_tab", R.string.bar_more,
                R.drawable.more, mMoreIntent));
    }

    /**
     * Builds one tab with a text label and an icon, whose content is the activity started by the
     * given intent.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
            final Intent content) {
    	
        return mHost.newTabSpec(tag).setIndicator(getString(resLabel),
                                                  getResources().getDrawable(resIcon))
                                                  .setContent(content);
    }
    
    /**
     * Returns true for any non-zero type from Net.getNetType; on 0 it shows a short toast and
     * returns false.
     */
    private boolean checkNetWorkStatus(){
    	boolean netStatus = false;
    	int type = Net.getNetType(LanrerixActivity.this);
    	// 0 = no network
        if( type == 0 ){
        	String tip = getString(R.string.app_net_tip);
        	Toast.makeText(getApplicationContext(),tip, Toast.LENGTH_SHORT).show();
        }else{
        	netStatus = true;
        }
        return netStatus;
    }
    
    /**
     * Restarts polling: resets the shared state, cancels the task held in the field, then
     * schedules a new one on the daemon timer that runs first after 5 s and then every 5 s.
     */
    public void startQueryChongZhiStatus(){
    	isQuery = true;
    	repeatCount = 0;
    	msg = "";
    	if( timer != null ){
    		if( task != null ){
    			task.cancel();
    		}
    	}
    	task = new TimerTask(){
			@Override
			public void run() {
				// Runs on the timer thread; exceptions are caught so that one failed tick does not
				// end the timer's thread and with it all later polls.
				try{
					// Once a reply has ended polling, the task cancels itself here, one tick after
					// that reply.
					if( isQuery == false ){
						task.cancel();
						return;
					}
					submitQueryStatus();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
    	};
    	timer.schedule(task, 5*1000, 5*1000);
    	return;
    }
    
    /**
     * Sends the order id as an XML POST and counts the attempt. With postExecute stopping at a
     * count of 12 and a 5 s period, polling lasts about one minute at most.
     */
    private void submitQueryStatus(){
    	request_type = 3;
    	String url = Common.iServerUrl + Common.iQueryChongZhiStatusPath;
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>";
		content += "<orderid>" + Common.iChongZhiOrderId + "</orderid>";
		content += "</request>";
		RequestTask task = new RequestTask(this,url,content,"POST");
		task.execute(new String[] { url });
		repeatCount++;
		// Clears any message from an earlier reply, so only the reply to this request can set it.
		msg ="";
    }
    
    /**
     * Returns -10000 when the reply is empty or has no usable code, -1 when the code is "-10000",
     * and 1 for any other code text; the text of a msg element is kept in the msg field. Example:
     * <Root><code>0</code><msg>done</msg></Root> gives 1 with msg "done".
     */
    private int parserXmlQueryStatus(String content){
    	int ret = -10000;
    	if (content != null && content.length() > 0) {
    		InputStreamReader reader = null;
                ByteArrayInputStream byteStream = null;
                // A parse error anywhere lands in the catch and keeps whatever result was set
                // before it.
                try {
                    byteStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
                    reader = new InputStreamReader(byteStream, "UTF-8");
                    XmlReader parser = new XmlReader(reader);
                    parser.next();
                    parser.require(XmlPullParser.START_TAG, "Root");
                    // Walks every event to the end of the document; events other than the wanted
                    // start tags match none of the names below and are passed over.
                    while(parser.next() != XmlPullParser.END_DOCUMENT) {
                        String tagname = parser.getName();

						if ("code".equals(tagname)) {
                            parser.require(XmlPullParser.START_TAG, tagname);
                            parser.next();

                            String text = parser.readText();
                            // An empty body or the literal text "null" leaves the result
                            // unchanged.
                            if ( text.length() > 0 && !text.equals("null") ) {
                            	if( text.equals("-10000") ){
                            		ret = -1;
                            	}else{
                            		ret = 1;	
                            	}
                            }
                            parser.require(XmlPullParser.END_TAG, tagname);
                            continue;
                        }
						 
						if ("msg".equals(tagname)) {
                            parser.require(XmlPullParser.START_TAG, tagname);
                            parser.next();

                            String text = parser.readText();
                            if ( text.length() > 0 && !text.equals("null") ) {
                            	msg = text;
                            }
                            parser.require(XmlPullParser.END_TAG, tagname);
                            continue;
                        }
	
                    }
                    parser.require(XmlPullParser.END_DOCUMENT, null);
                }catch (Exception e) {
                   // Already set logical error. Ignore technical exception
                   e.printStackTrace();
                }finally {
                  
                   // Both readers are closed on every path; close errors are ignored because the
                   // data is only in memory.
                   try {
					if (reader != null)
					reader.close();
					if (byteStream != null)
					byteStream.close();
				} catch (IOException e) {
				} 
                }
            }
    	return ret;
    }
    /*
     * 登录接口
     */
    private void submitLogin(){
		// Posts the HTML-escaped password as XML, sets request_type to 1 just before the request
		// and lowers repeatCount by one. From its initial 0 the count becomes -1, so postExecute
		// does not retry a failed first login unless polling has raised the count.
		String url = Common.iServerUrl + Common.iLoginPath;
    	String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>";
		content += "<password>" + TextUtils.htmlEncode(Common.iPassword) + "</password>";
		content += "</request>";
		request_type=1;
		RequestTask task = new RequestTask(this,url,content,"POST");
		task.execute(new String[] { url });
		repeatCount--;
    }
    
    @Override
    public void postExecute(String Result) {
		// Login reply: -100 (no code found) and -101 (empty reply) are retried only while
		// repeatCount is positive. Any other result, including -1 for a non-zero code, saves the
		// settings and checks the update fields in Common: type "1" downloads at once and type "2"
		// asks first, and both need a non-empty URL.
		if( request_type == 1 ){
			int ret = parserXmlLogin(Result);
			if( ret == -100 || ret == -101 ){
				if( repeatCount > 0)
				   submitLogin();
			}else{
				Common.updateSettingFile(LanrerixActivity.this,MODE_PRIVATE);
				if( Common.iUpdateType.equals("1") && Common.iUpdateUrl.length() > 0 ){
					submitDownloadAPK();
				}
				else if( Common.iUpdateType.equals("2") && Common.iUpdateUrl.length() > 0 ){
					showTipUpdate();
				}
			}
		}else if( request_type == 2 ){
			// Setting the flag lets the progress thread stop even when the size counters never
			// reached 100 %.
			isDownloadFinish = true;
			progressDialog.dismiss();
			// null: 下载失败；文件须与本应用同包名同签名才安装，否则删除
			if( Result == null || !MoreActivity.isSignedLikeThisApp(this, apk_file) ){
				new File(apk_file).delete();
				return;
			}
			// Hands the saved APK to the system installer through a file Uri.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apk_file)),"application/vnd.android.package-archive");  
			startActivity(intent);
		}else if( request_type == 3 ){
			// Status reply: a code other than -10000 ends polling and shows any message. Otherwise
			// polling ends once the 12th request has been counted. Clearing isQuery makes the
			// timer task cancel itself on its next tick.
			int ret = parserXmlQueryStatus(Result);
			if( ret == 1 ){
				isQuery = false;
				if( msg != null && msg.length() > 0 ){
					Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
				}
			}else{
				if( repeatCount >= 12 ){
					isQuery = false;
				}
			}
		}
	}
    
    /**
     * Returns 0 when ret/code is "0", -1 for any other code text, -100 when a non-empty reply
     * gives no usable code or fails to parse before one, and -101 for a null or empty reply. In
     * the same pass it stores the call URL, server host, update URL and update type in Common as
     * it meets them.
     */
    private int parserXmlLogin(String content) {
    	int ret = -100;
    	if (content != null && content.length() > 0) {
    		InputStreamReader reader = null;
                ByteArrayInputStream byteStream = null;
                try {
                    byteStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
                    reader = new InputStreamReader(byteStream, "UTF-8");
                    XmlReader parser = new XmlReader(reader);
                    parser.next();
                    parser.require(XmlPullParser.START_TAG, "Root");
                    while(parser.next() != XmlPullParser.END_DOCUMENT) {
                        String tagname = parser.getName();

						// The ret and telcall blocks hold child elements. The inner loop reads
						// children while next() lands directly on a start tag and ends at the
						// first other event, which must be the block's closing tag.
						if ("ret".equals(tagname)) {
							parser.require(XmlPullParser.START_TAG, tagname);
							while (parser.next() == XmlPullParser.START_TAG) {
								String name = parser.getName();
								if ("code".equalsIgnoreCase(name)) {
                                	parser.require(XmlPullParser.START_TAG, name);
                                	parser.next();
                                	String text = parser.readText();
                                	if ( text.length() > 0 && !text.equals("null") ) {
                                		if( text.equals("0") ){
                                			ret = 0;
                                		}
                                		else{
                                			ret = -1;
                                		}
                                	}
                                	parser.require(XmlPullParser.END_TAG, name);
								}
							
							}
							parser.require(XmlPullParser.END_TAG, tagname);
							continue;
						}
						
						if ("telcall".equals(tagname)) {
							parser.require(XmlPullParser.START_TAG, tagname);
							while (parser.next() == XmlPullParser.START_TAG) {
								String name = parser.getName();
								if ("url".equalsIgnoreCase(name)) {
                                	parser.require(XmlPullParser.START_TAG, name);
                                	parser.next();
                                	String text = parser.readText();
                                	if ( text.length() > 0 && !text.equals("null") ) {
                                    	Common.iCallUrl = text;
                                    }
                                	parser.require(XmlPullParser.END_TAG, name);
								} 
								else if ("param1".equalsIgnoreCase(name)) {
                                	// param1 to param3 are read only to move the parser to their
                                	// closing tags.
                                	parser.require(XmlPullParser.START_TAG, name);
                                	parser.next();
                                	parser.readText();	// value is read but not used
                                	parser.require(XmlPullParser.END_TAG, name);
								} 
								else if ("param2".equalsIgnoreCase(name)) {
                                	parser.require(XmlPullParser.START_TAG, name);
                                	parser.next();
                                	parser.readText();	// value is read but not used
                                	parser.require(XmlPullParser.END_TAG, name);
								} 
								else if ("param3".equalsIgnoreCase(name)) {
                                	parser.require(XmlPullParser.START_TAG, name);
                                	parser.next();
                                	parser.readText();	// value is read but not used
                                	parser.require(XmlPullParser.END_TAG, name);
								} 
							}
							parser.require(XmlPullParser.END_TAG, tagname);
							continue;
						}

						if ("host".equals(tagname)) {
                            parser.require(XmlPullParser.START_TAG, tagname);
                            parser.next();

                            String text = parser.readText();
                            if ( text.length() > 0 && !text.equals("null") ) {
                            	// 保留已配置的协议，https 不会被降为 http
                            	Common.iServerUrl = (Common.iServerUrl.startsWith("https://") ? "https://" : "http://") + text;
                            }
                            parser.require(XmlPullParser.END_TAG, tagname);
                            continue;
                        }
						
						if ("updateUrl".equals(tagname)) {
                            parser.require(XmlPullParser.START_TAG, tagname);
                            parser.next();

                            String text = parser.readText();
                            // A blank update URL or the text "null" keeps the earlier value in
                            // Common.
                            if ( text.length() > 0 && !text.equals("null") ) {
                            	Common.iUpdateUrl = text;
                            }
                            parser.require(XmlPullParser.END_TAG, tagname);
                            continue;
                        }
						
						if ("updateType".equals(tagname)) {
                            parser.require(XmlPullParser.START_TAG, tagname);
                            parser.next();

                            String text = parser.readText();
                            if ( text.length() > 0 && !text.equals("null") ) {
                            	Common.iUpdateType = text;
                            }
                            parser.require(XmlPullParser.END_TAG, tagname);
                            continue;
                        }
	
                    }
                    parser.require(XmlPullParser.END_DOCUMENT, null);
                }catch (Exception e) {
                   // Already set logical error. Ignore technical exception
                   e.printStackTrace();
                }finally {
                  
                   try {
					if (reader != null)
					reader.close();
					if (byteStream != null)
					byteStream.close();
				} catch (IOException e) {
				} 
                }
            }
    	else{
    		ret = -101;
    	}
    	return ret;
    }
    
    /**
     * Optional update: the download starts only when the user confirms.
     */
    private void showTipUpdate(){
		String title = getString(R.string.app_tip);
		String ok = getString(R.string.app_ok);
		String cancel = getString(R.string.app_cancel);
		String content = this.getString(R.string.app_update_new);
		new AlertDialog.Builder(LanrerixActivity.this)
	    .setTitle(title)
	    .setMessage(content)
	    .setPositiveButton(ok, 
	    		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	           submitDownloadAPK();
	        }
	    })
	    .setNegativeButton(cancel, 
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int whichButton) {}
	      }).show();
	}
	
	/**
	 * Resets the download counters and the finish flag, marks the pending reply as a download,
	 * shows a horizontal progress dialog, starts a thread that copies progress into it, then
	 * starts the download into a fixed file name.
	 */
	private void submitDownloadAPK(){
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_update_tip2);
		Common.iDownloadFileSize = 0;
		Common.iDownloadFileCurrentSize = 0;
		apk_url = Common.iUpdateUrl;
		isDownloadFinish = false;
		request_type = 2;
		progressDialog = new ProgressDialog(LanrerixActivity.this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setTitle(title);  
	    progressDialog.setMessage(tip);  
	    // The bar shows 100 until the thread below computes its first value.
	    progressDialog.setProgress(100);  
	    progressDialog.setIndeterminate(false);  
	    progressDialog.setCancelable(true);  
	    progressDialog.show();

	    new Thread() {
	        public void run() {
	        	boolean runFlag = true;
	 	        // Checks every 200 ms. Example: 512000 of 2048000 bytes gives 25. The loop stops
	 	        // at 100 % or once postExecute sets isDownloadFinish, and any exception cancels
	 	        // the dialog and ends the thread.
	 	        while(runFlag) {
	 	          try{
	 	        	  // While the total size is 0 no percentage is computed, which avoids dividing
	 	        	  // by zero.
	 	        	  if( Common.iDownloadFileSize > 0 ){
	 	        		  double pre = ((double) Common.iDownloadFileCurrentSize / Common.iDownloadFileSize) * 100;
	 	        	      progressDialog.setProgress((int)pre);
	 	        	      if( pre >= 100 ){
	 	        	    	 runFlag = false;
	 	                     break;
	 	        	      }
	 	        	  }
	 	        	  if( isDownloadFinish == true ){
	 	        	      runFlag = false;
	 	                  break;
	 	        	  }
	 	              Thread.sleep(200);
	 	          }catch( Exception e) {
	 	    	    e.printStackTrace();
	 	    	    progressDialog.cancel();
	 	    	    break;
	 	          }
	 	        }
	        }
	    }.start();
		
		File apkFile = null;
        // With external storage mounted the file goes to its root; otherwise it goes into the
        // app's private "abc" directory, opened world-readable. In both cases the path is kept in
        // apk_file, which postExecute checks, installs or deletes.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	apkFile = new File(Environment.getExternalStorageDirectory(), "Lanrerix.apk");
        }
        else{
            File file = this.getDir("abc", MODE_WORLD_READABLE);
            apkFile = new File(file.getPath()+"/"+"Lanrerix.apk");
        }
        
        apk_file = apkFile.getPath();
        
        // This activity is passed to the task twice, and the finished download is handled in
        // postExecute's request_type 2 branch.
        DownloadRequestTask task = new DownloadRequestTask(this,apk_file,this,apk_url,"","GET");
		task.execute(new String[] { apk_url });
	}
}
