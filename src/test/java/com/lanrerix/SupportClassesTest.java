/*
 * Robolectric tests that drive the app's screens against the test server and the in-memory phone
 * stores, checking results through views, toasts, started activities, the server's request log and
 * the static settings in Common. Those statics outlive each screen, so tests blank them with
 * forgetSettingsInMemory() to force a reload from saved storage, as after a restart. Most tests
 * call bind() first. Helpers at the end click list rows, swipe, find the white page dot and count
 * provider rows, each idling the main looper where posted work must finish before the asserts.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrerix.http.Net;
import com.lanrerix.setting.BalanceActivity;
import com.lanrerix.setting.FindPasswordActivity;
import com.lanrerix.stubs.PhoneStores;
import com.lanrerix.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class SupportClassesTest extends AppTestBase {

	@Test
	public void savedSettingsAreReloadedAfterDialSettingAndLogout() {
		bind();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Item 2 picked here is what the later asserts expect back as Common.iCallType.
		clickRow(more, R.id.more_list5, 2);	// dial setting
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(2);
		confirm(choice);

		// With memory blanked, the values asserted below can only come from what was saved.
		forgetSettingsInMemory();
		clickRow(more, R.id.more_list2, 0);	// balance: reloads the settings when no number is held
		assertEquals(BalanceActivity.class.getName(),
				shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		assertEquals(NUMBER, Common.iMyPhoneNumber);
		assertEquals(server.accountNumber(NUMBER), Common.iAccount);
		assertEquals(PASSWORD, Common.iPassword);
		assertEquals(2, Common.iCallType);

		// Logout clears account and password but not the dial setting, so iCallType still reads 2
		// after the reload.
		clickRow(more, R.id.more_list3, 1);	// log out
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		forgetSettingsInMemory();
		clickRow(more, R.id.more_list2, 0);
		// With no number saved, the balance row starts nothing and only shows the bind tip.
		assertNull(shadowOf(more).getNextStartedActivity());
		assertEquals(more.getString(R.string.app_tip_bangding), ShadowToast.getTextOfLatestToast());
		assertEquals("", Common.iAccount);
		assertEquals("", Common.iPassword);
		assertEquals(2, Common.iCallType);
	}

	@Test
	public void repliesOfEachShapeAreRead() {
		bind();
		// nested <ret> with an empty <valid></valid> before more fields, sent gzipped
		server.setAccountInfo(NUMBER, "", "基本套餐", 320, 3);
		// The empty valid field is expected on screen as "无", and 320 and 3 come back as the texts
		// of views 6 and 7.
		server.setGzip(true);
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		settle();
		View screen = balance.getWindow().getDecorView();
		assertEquals("10.00元", text(screen, R.id.balance_textVew3));
		assertEquals("无", text(screen, R.id.balance_textVew4));
		assertEquals("基本套餐", text(screen, R.id.balance_textVew5));
		assertEquals("320", text(screen, R.id.balance_textVew6));
		assertEquals("3", text(screen, R.id.balance_textVew7));

		// texts straight under <Root>, plain body
		server.setGzip(false);
		// CallWaitActivity sends its request when it is set up, so the number must be set before
		// building it.
		Common.iCallNumber = "02088886666";
		CallWaitActivity wait = Robolectric.buildActivity(CallWaitActivity.class).setup().get();
		settle();
		assertEquals("回拨请求已提交，请注意接听来电", text(wait.getWindow().getDecorView(), R.id.callwait_wait_tip));
	}

	@Test
	public void withoutNetworkScreensTellTheUserAndSendNothing() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The active network is marked disconnected before any screen is built, so the check runs
		// on the first request.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		bind();
		Robolectric.buildActivity(BalanceActivity.class).setup();
		settle();
		assertEquals(app.getString(R.string.app_net_tip), ShadowToast.getTextOfLatestToast());
		// An empty request log shows the screen stopped before sending anything.
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void onAWapApnRequestsGoThroughTheProxyWithTheHostHeader() {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// The "cmwap" extra info makes Net treat the APN as WAP; the proxy it reads is the test
		// server itself.
		shadowOf(cm.getActiveNetworkInfo()).setExtraInfo("cmwap");
		shadowOf(cm).setProxyForNetwork(cm.getActiveNetwork(), ProxyInfo.buildDirectProxy("127.0.0.1", server.port()));
		bind();
		Common.iServerUrl = "http://lanrerix.invalid";	// reachable only through the proxy
		BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
		// checked before the request runs, so a miss never heads for the fixed 10.0.0.172
		assertEquals("127.0.0.1", Net.proxyDomain);
		assertEquals(String.valueOf(server.port()), Net.proxyPort);
		settle();
		// The real host travels in X-Online-Host while the connection goes to the proxy.
		assertEquals("lanrerix.invalid", server.lastRequest("/query").header("X-Online-Host"));
		assertEquals("10.00元", text(balance.getWindow().getDecorView(), R.id.balance_textVew3));
	}

	@Test
	public void welcomePagesFollowSwipesAndTheWhiteDotFollowsThePage() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		ScrollLayout pages = welcome.findViewById(R.id.ScrollLayout);
		PageControlView dots = welcome.findViewById(R.id.llayout);
		// Two dots, one per welcome page.
		assertEquals(2, dots.getChildCount());
		assertEquals(0, whiteDot(dots));
		// Dragging from x 300 to 20 moves the finger left by 280 px, which turns to the next page.
		swipe(pages, 300, 20);
		assertEquals(1, pages.getCurScreen());
		assertEquals(1, whiteDot(dots));
		swipe(pages, 300, 20);	// no page after the last
		assertEquals(1, whiteDot(dots));
		// Dragging right from 20 to 300 goes back to page 0.
		swipe(pages, 20, 300);
		assertEquals(0, pages.getCurScreen());
		assertEquals(0, whiteDot(dots));
	}

	@Test
	public void onlyTheNewestCodeMessageFromTheOwnNumberIsHandedOver() {
		bind();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		find.findViewById(R.id.findpasswod_code).performClick();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		// The code is whatever follows the findpassword_8 prefix in the sent text.
		String code = sms.substring(find.getString(R.string.findpassword_8).length());
		EditText codeField = find.findViewById(R.id.findpassword_edit2);

		ContentResolver cr = find.getContentResolver();
		// Right body from another number, and the own number with another body: neither may fill
		// the field.
		Uri otherNumber = PhoneStores.addSms(cr, "10086", sms);
		Uri otherBody = PhoneStores.addSms(cr, NUMBER, "你好");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", codeField.getText().toString());

		// Inserted directly because addSms always dates the message now, and this one must be a
		// minute older.
		ContentValues older = new ContentValues();
		older.put(Sms.ADDRESS, NUMBER);
		older.put(Sms.BODY, sms);
		older.put(Sms.DATE, System.currentTimeMillis() - 60000);
		Uri olderCode = cr.insert(Sms.Inbox.CONTENT_URI, older);
		// The "+86" prefix still counts as the own number.
		Uri newestCode = PhoneStores.addSms(cr, "+86" + NUMBER, sms);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 10 tasks, stopping once the field is filled, so a later hand-over cannot
		// overwrite it.
		for (int i = 0; i < 10 && codeField.getText().length() == 0; i++) {
			looper.runOneTask();	// up to the first hand-over, which deletes the message handed over
		}
		assertEquals(code, codeField.getText().toString());
		// Only the newest message is deleted; the older code and the two non-matching messages
		// stay.
		assertEquals(0, count(cr, newestCode));
		assertEquals(1, count(cr, olderCode));
		assertEquals(1, count(cr, otherNumber));
		assertEquals(1, count(cr, otherBody));
	}

	/**
	 * Clicks the child at position, also passed as the row id, then idles so any dialog or started
	 * activity is ready.
	 */
	private static void clickRow(Activity activity, int listId, int position) {
		CornerListView list = activity.findViewById(listId);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As after a restart of the app: nothing held in memory. */
	private static void forgetSettingsInMemory() {
		Common.iMyPhoneNumber = "";
		Common.iAccount = "";
		Common.iPassword = "";
		Common.iCallType = 0;
	}

	private static int whiteDot(PageControlView dots) {
		// Stays -1 if no dot is white; the assert fails if a second white dot turns up.
		int white = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			ImageView dot = (ImageView) dots.getChildAt(i);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.guide_dot_white) {
				assertEquals("one white dot", -1, white);
				white = i;
			}
		}
		return white;
	}

	/**
	 * Sends down, a move to the midpoint after 50 ms and up after 100 ms, all at y 100, then idles
	 * so the page scroll settles.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int count(ContentResolver cr, Uri uri) {
		// Counting a row's own uri gives 1 while it exists and 0 once it is deleted.
		Cursor c = cr.query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
