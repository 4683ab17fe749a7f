/*
 * Lets the user top up with a prepaid card. onCreate reads the card type and display name from the
 * "key" bundle. The OK button checks the three fields and the network, and then submitChongzhi
 * posts an XML request through RequestTask. The reply comes back in postExecute, which parses it
 * with parserXml into the orderId and msg fields. On a success code with a non-empty order id, the
 * id goes into Common.iChongZhiOrderId, the main activity is told to start polling, and this
 * screen closes; otherwise a failure toast is shown and the form stays open.
 */
package com.lanrerix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 充值卡充值：ChongZhiListActivity 以 bundle "key" {m_Type, m_Name} 打开。
 * 提交成功后由主界面轮询订单状态
 */
public class ChongzhiActivity extends Activity implements RequestTaskInterface {

	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	EditText cardNoText;
	EditText cardPwdText;
	EditText cardValueText;
	ProgressDialog progressDialog = null;

	/**
	 * Card type sent as <type>. The default 1 is replaced in onCreate by the bundle's m_Type,
	 * which Bundle.getInt reads as 0 when the key is absent.
	 */
	private int m_Type = 1;
	/**
	 * Set by parserXml from the reply's orderid and msg elements; postExecute reads them to decide
	 * success and to pick the toast text.
	 */
	private String orderId = "";
	private String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhi);

		// The caller must pass the "key" bundle: its m_Type is sent as <type> and its m_Name is
		// shown in the tip label below.
		Bundle bundle = getIntent().getBundleExtra("key");
		m_Type = bundle.getInt("m_Type");

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.chongzhi_title);
		((TextView) findViewById(R.id.czs1_tip1)).setText(bundle.getString("m_Name"));

		cardNoText = (EditText) findViewById(R.id.czs1_edit1);
		cardPwdText = (EditText) findViewById(R.id.czs1_edit2);
		cardValueText = (EditText) findViewById(R.id.czs1_edit3);

		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(View.VISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(View.VISIBLE);
		title_btn_ok.setText(R.string.chongzhi_btn_title);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chongzhi();
			}
		});
	}

	/**
	 * Returns false and toasts the no-network tip only when Net.getNetType reports 0. Every other
	 * type counts as connected, including the wap types that go through a proxy; the call also
	 * refreshes Net's proxy fields.
	 */
	private boolean checkNetWorkStatus() {
		boolean netStatus = false;
		int type = Net.getNetType(this);
		if (type == 0) {
			String tip = getString(R.string.app_net_tip);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		} else {
			netStatus = true;
		}
		return netStatus;
	}

	private void chongzhi() {
		String cardNo = cardNoText.getText().toString();
		String cardPwd = cardPwdText.getText().toString();
		String cardValue = cardValueText.getText().toString();
		// An empty value in any of the three fields stops here with a tip; input made only of
		// spaces passes this check.
		if (cardNo.length() == 0 || cardPwd.length() == 0 || cardValue.length() == 0) {
			String tip = getString(R.string.app_cz_tip);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		if (checkNetWorkStatus()) {
			submitChongzhi(cardNo, cardPwd, cardValue);
		}
	}

	private void submitChongzhi(String cardNo, String cardPwd, String cardValue) {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		// The dialog is created indeterminate and not cancelable, then made cancelable so Back can
		// close it; postExecute dismisses it when the reply arrives.
		progressDialog = ProgressDialog.show(this, title, tip, true, false);
		progressDialog.setCancelable(true);

		String url = Common.iServerUrl + Common.iChongZhiPath;
		// The card fields are HTML-escaped so that characters such as < or & typed by the user
		// can't break the XML. For example, card type 2 yields <type>2</type> between the account
		// and msisdn elements and the card elements.
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"
				+ "<account>" + Common.iAccount + "</account>"
				+ "<msisdn>" + Common.iMyPhoneNumber + "</msisdn>"
				+ "<type>" + m_Type + "</type>"
				+ "<cardno>" + TextUtils.htmlEncode(cardNo) + "</cardno>"
				+ "<cardpwd>" + TextUtils.htmlEncode(cardPwd) + "</cardpwd>"
				+ "<cardvalue>" + TextUtils.htmlEncode(cardValue) + "</cardvalue>"
				+ "</request>";
		// The activity itself is passed as the RequestTaskInterface whose postExecute receives the
		// response text.
		RequestTask task = new RequestTask(this, url, content, "POST");
		task.execute(url);
	}

	@Override
	public void postExecute(String Result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// parserXml returns 0 only when a code element equals "0", -2 for a null or empty reply,
		// and -1 otherwise.
		int ret = parserXml(Result);
		if (ret == 0 && orderId.length() > 0) {
			// 主界面每5秒查询一次订单状态
			Common.iChongZhiOrderId = orderId;
			// The order id is placed in Common before the main activity starts its status polling.
			LanrerixApplication.getInstance().mainActivity.startQueryChongZhiStatus();
			// A msg from the server, when present, replaces the default success text.
			String tip = msg.length() > 0 ? msg : getString(R.string.app_chongzhi_success);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			String tip = msg.length() > 0 ? msg : getString(R.string.app_chongzhi_fail);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}
	}

	// 解析XML
	private int parserXml(String content) {
		// ret starts at -1 so that a reply without a code element counts as a failure.
		int ret = -1;
		if (content == null || content.length() == 0) {
			return -2;
		}
		ByteArrayInputStream bais = null;
		InputStreamReader isrx = null;
		try {
			// The string is encoded to UTF-8 bytes and decoded with the same charset, so the round
			// trip keeps the text unchanged.
			bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
			isrx = new InputStreamReader(bais, "UTF-8");
			XmlReader parser = new XmlReader(isrx);
			parser.next();
			// The first event must be the Root start tag. Any other first element makes require
			// throw, and the method returns -1.
			parser.require(XmlPullParser.START_TAG, "Root");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Scans every event for a ret start tag. Each child of ret is read as a name, then
				// its text, then its end tag. Example:
				// <ret><code>0</code><orderid>A1</orderid></ret> gives ret 0 and orderId "A1".
				if ("ret".equals(parser.getName())) {
					parser.require(XmlPullParser.START_TAG, "ret");
					while (parser.next() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						// Moves from the child's start tag to its text. For an empty element this
						// lands on the end tag, readText returns "", and the require below still
						// matches.
						parser.next();
						String text = parser.readText();
						// Empty text and the literal "null" are skipped, so they leave ret,
						// orderId and msg unchanged.
						if (text.length() > 0 && !text.equals("null")) {
							if ("code".equals(name)) {
								// Any code other than exactly "0", such as "00" or "1", maps to
								// -1.
								ret = text.equals("0") ? 0 : -1;
							} else if ("orderid".equals(name)) {
								orderId = text;
							} else if ("msg".equals(name)) {
								msg = text;
							}
						}
						parser.require(XmlPullParser.END_TAG, name);
					}
					parser.require(XmlPullParser.END_TAG, "ret");
				}
			}
			parser.require(XmlPullParser.END_DOCUMENT, null);
		} catch (Exception e) {
			// Parse errors are logged and swallowed. Fields set before the error keep their
			// values, and ret is returned as it stood.
			e.printStackTrace();
		} finally {
			try {
				// The reader is closed before the byte stream it wraps.
				if (isrx != null) isrx.close();
				if (bais != null) bais.close();
			} catch (IOException e) {
			}
		}
		return ret;
	}
}
