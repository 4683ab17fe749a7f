/*
 * Robolectric tests of the flows that reach the inherited server: login and updates, call-back,
 * balance, binding with and without SMS validation, and password change and recovery. Recharge
 * polling and recommendation reports are covered too. Each test sets server state and drives
 * screens with the helpers at the end of the class (startMain, tab, open, dial, fill,
 * clickAndSettle). It then checks the requests the server recorded, toasts, dialogs, started
 * intents and the settings Common holds. The helpers settle after clicks and starts so requests
 * and replies finish before assertions. next() takes started intents off the application's queue
 * in order.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrerix.http.DownloadRequestTask;
import com.lanrerix.http.RequestTaskInterface;
import com.lanrerix.setting.BalanceActivity;
import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.setting.ChangePasswordActivity;
import com.lanrerix.setting.CommendNowActivity;
import com.lanrerix.setting.FindPasswordActivity;
import com.lanrerix.setting.ValidatecodeActivity;
import com.lanrerix.stubs.PhoneStores;
import com.lanrerix.stubs.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ServerJobsTest extends AppTestBase {
	/**
	 * The number dialled or recommended, well over the keypad's six-character minimum.
	 */
	private static final String CALLEE = "13900139000";
	/**
	 * Digit-to-key table: index d holds the key for digit d, with zero on key_btn11.
	 */
	private static final int[] KEYS = { R.id.key_btn11, R.id.key_btn1, R.id.key_btn2, R.id.key_btn3,
			R.id.key_btn4, R.id.key_btn5, R.id.key_btn6, R.id.key_btn7, R.id.key_btn8, R.id.key_btn9 };

	@Test
	public void loginCarriesPasswordAndIdentityThenAskedUpdateDownloadsOnOk() throws Exception {
		bind();
		// With "2" as the second argument the update waits for the asking dialog;
		// forcedUpdateDownloadsAtOnce passes "1" and downloads without asking.
		server.offerUpdate("2.0", "2");
		startMain();
		StubServer.Request login = server.lastRequest("/login");
		assertTrue(login.body.contains("<password>" + PASSWORD + "</password>"));
		// Login headers carry the bound number as msisdn, the package name and version "1.0".
		assertEquals(NUMBER, login.header("msisdn"));
		assertEquals("com.lanrerix", login.header("product"));
		assertEquals("1.0", login.header("version"));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_update_new), shadowOf(ask).getMessage());
		assertNull(server.lastRequest(StubServer.APK_PATH));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertUnsignedUpdateDownloadedAndDeleted();
	}

	@Test
	public void forcedUpdateDownloadsAtOnce() throws Exception {
		bind();
		server.offerUpdate("2.0", "1");
		startMain();
		assertUnsignedUpdateDownloadedAndDeleted();
	}

	@Test
	public void updateThatCannotBeFetchedOpensNothingAndItsProgressWatcherEnds() throws Exception {
		bind();
		server.offerUpdate("2.0", "1");
		// Built and stepped once rather than settled, so the download the login reply starts is
		// still under way when the server stops.
		Robolectric.buildActivity(LanrerixActivity.class).setup();
		step();	// the login reply starts the download
		List<String> results = new ArrayList<>();
		// Collects each download's result; a failed download reports null.
		RequestTaskInterface collect = results::add;
		server.stop();
		try {
			settle();
			// A second download while the server is down, and below one for a path the server does
			// not serve, each add a null result.
			new DownloadRequestTask(app, apkFile().getPath(), collect, server.url() + StubServer.APK_PATH, "", "GET").execute();
			settle();
		} finally {
			server.start();
		}
		new DownloadRequestTask(app, apkFile().getPath(), collect, server.url() + "/missing", "", "GET").execute();
		settle();
		// Exactly two nulls: only the two tasks built here report to collect, not the download the
		// login reply started.
		assertEquals(Arrays.asList(null, null), results);	// failed downloads (server down, error status), not empty files
		assertNull(next());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Polls every 50 ms for up to 3 seconds until the main screen's progress-watching threads
		// have ended. They are plain threads that settle() cannot run to the end.
		for (long end = System.currentTimeMillis() + 3000; watchers() > 0 && System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertEquals(0, watchers());
	}

	@Test
	public void keypadCallBackPostsTheCallShowsServerMessageAndLogsIt() {
		bind();
		Activity keys = startMain().getCurrentActivity();
		dial(keys, CALLEE);
		CallWaitActivity wait = open(CallWaitActivity.class, next());
		// One call per dial, carrying the bound number, the dialled number and the account.
		assertEquals(1, server.calls().size());
		StubServer.Call call = server.calls().get(0);
		assertEquals(NUMBER, call.mynumber);
		assertEquals(CALLEE, call.callnumber);
		assertEquals(Common.iAccount, call.account);
		// The wait tip shows the message text the server returned for the call.
		assertEquals("回拨请求已提交，请注意接听来电", shown(wait, R.id.callwait_wait_tip));
		// The call is also written to the phone's call log as one outgoing entry for the callee.
		try (Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, Calls.NUMBER + "=? AND "
				+ Calls.TYPE + "=" + Calls.OUTGOING_TYPE, new String[] { CALLEE }, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void callBackNeedsSixDigitsAndABoundNumber() {
		bind();
		Activity keys = startMain().getCurrentActivity();
		dial(keys, "955"); // the pad's formatting counts toward the 6: "95566" shows as "955-66"
		// Too short: nothing starts and the app_text_tip2 dialog shows instead.
		assertNull(next());
		assertEquals(app.getString(R.string.app_text_tip2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Clears the binding and saves it, then starts the main screen as a visitor, so the keypad
		// is reached without a bound number.
		Common.iMyPhoneNumber = Common.iAccount = Common.iPassword = "";
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		Intent visit = new Intent(app, LanrerixActivity.class).putExtra("key", bundle("visit", 1));
		keys = Robolectric.buildActivity(LanrerixActivity.class, visit).setup().get().getCurrentActivity();
		settle();
		dial(keys, CALLEE);
		open(CallWaitActivity.class, next());
		// The wait screen opens but refuses with app_tip_bangding, and no call reaches the server.
		assertEquals(app.getString(R.string.app_tip_bangding), ShadowToast.getTextOfLatestToast());
		assertTrue(server.calls().isEmpty());
	}

	@Test
	public void balanceShowsServerFieldsAndRefreshQueriesAgain() {
		bind();
		server.setAccountInfo(NUMBER, "2030-12-31", "畅聊套餐", 120, 3);
		Activity more = tab(startMain(), R.id.main_tab_more);
		// Rows are found by their "title" entry, so the test follows the row text rather than its
		// position.
		clickRow(more, R.id.more_list2, "查询余额");
		BalanceActivity balance = open(BalanceActivity.class, next());
		// The third field is the server's balance followed by the balance_20 string. Fields four
		// to seven show the values given to setAccountInfo, in order.
		String[] expected = { Common.iAccount, NUMBER, server.balance(NUMBER) + app.getString(R.string.balance_20),
				"2030-12-31", "畅聊套餐", "120", "3" };
		int[] ids = { R.id.balance_textVew1, R.id.balance_textVew2, R.id.balance_textVew3, R.id.balance_textVew4,
				R.id.balance_textVew5, R.id.balance_textVew6, R.id.balance_textVew7 };
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], shown(balance, ids[i]));
		server.setAccountInfo(NUMBER, "2031-01-01", "畅聊套餐", 150, 4);
		// Refresh queries again, so the changed counts 150 and 4 appear after settling.
		clickAndSettle(balance, R.id.title_btn4);
		assertEquals("150", shown(balance, R.id.balance_textVew6));
		assertEquals("4", shown(balance, R.id.balance_textVew7));
	}

	@Test
	public void bindingAKnownNumberSavesTheAccount() {
		// addAccount returns the server's account number, which binding must save.
		String account = server.addAccount(NUMBER, PASSWORD, "5.00");
		BangDingActivity bind = open(BangDingActivity.class, null);
		fill(bind, R.id.bangding_edit1, NUMBER);
		fill(bind, R.id.bangding_edit2, PASSWORD);
		clickAndSettle(bind, R.id.title_btn4);
		assertSaved(NUMBER, account, PASSWORD);
		assertEquals(app.getString(R.string.register_info_21), ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
	}

	@Test
	public void bindingANewNumberGoesThroughSmsValidation() {
		// An unknown number leads to ValidatecodeActivity with the number in the "key" bundle.
		// Typing the server's pending code completes the binding.
		String number = "13700137000";
		BangDingActivity bind = open(BangDingActivity.class, null);
		fill(bind, R.id.bangding_edit1, number);
		fill(bind, R.id.bangding_edit2, "abcdef");
		clickAndSettle(bind, R.id.title_btn4);
		Intent validate = next();
		assertEquals(ValidatecodeActivity.class.getName(), validate.getComponent().getClassName());
		assertEquals(number, validate.getBundleExtra("key").getString("number"));
		ValidatecodeActivity code = open(ValidatecodeActivity.class, validate);
		fill(code, R.id.validatecode_edit1, server.pendingCode(number));
		clickAndSettle(code, R.id.validatecode_btn_Ok);
		assertNotNull(server.accountNumber(number));
		assertSaved(number, server.accountNumber(number), "abcdef");
		assertEquals(app.getString(R.string.app_sms_code_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordUpdatesServerAndSettings() {
		bind();
		ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
		fill(change, R.id.changepassword_edit1, PASSWORD);
		fill(change, R.id.changepassword_edit2, "654321");
		fill(change, R.id.changepassword_edit3, "654321");
		clickAndSettle(change, R.id.title_btn4);
		assertEquals("654321", server.password(NUMBER));
		assertSaved(NUMBER, Common.iAccount, "654321");
		assertEquals(app.getString(R.string.changepassword_8), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordRefusesEmptyAndOverlongFieldsLocally() {
		bind();
		ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
		// tooLong has 17 characters; ok has 6.
		String ok = "654321", empty = "", tooLong = "12345678901234567";
		String[][] cases = { { empty, ok, ok }, { tooLong, ok, ok }, { PASSWORD, empty, ok },
				{ PASSWORD, tooLong, ok }, { PASSWORD, ok, empty }, { PASSWORD, ok, tooLong } };
		for (String[] c : cases) {
			fill(change, R.id.changepassword_edit1, c[0]);
			fill(change, R.id.changepassword_edit2, c[1]);
			fill(change, R.id.changepassword_edit3, c[2]);
			clickAndSettle(change, R.id.title_btn4);
			// Each case has one bad field. An empty one gives changepassword_5, otherwise the
			// overlong one gives changepassword_6. The joined fields name a failing case, e.g.
			// {empty, ok, ok} reads "/654321/654321".
			int expected = c[0].isEmpty() || c[1].isEmpty() || c[2].isEmpty()
					? R.string.changepassword_5 : R.string.changepassword_6;
			assertEquals(String.join("/", c), app.getString(expected), ShadowToast.getTextOfLatestToast());
		}
		// No request means all six cases were refused before the network, and the server keeps the
		// old password.
		assertNull(server.lastRequest("/changepassword"));
		assertEquals(PASSWORD, server.password(NUMBER));
	}

	@Test
	public void findPasswordNeedsTheSmsCodeThenShowsTheServersPassword() {
		bind();
		FindPasswordActivity find = open(FindPasswordActivity.class, null);
		// Without a received code, confirming shows app_sms_code and sends nothing.
		clickAndSettle(find, R.id.title_btn4);
		assertEquals(app.getString(R.string.app_sms_code), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest("/findpwd"));
		receiveCode(find);
		clickAndSettle(find, R.id.title_btn4);
		// The password arrives in a dialog as the findpassword_9 text followed by the password.
		assertEquals(app.getString(R.string.findpassword_9) + PASSWORD,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void rechargeOrderIsPolledUntilSettledAndItsMessageShown() throws Exception {
		bind();
		Activity list = tab(startMain(), R.id.main_tab_grsc);
		((ListView) list.findViewById(R.id.chongzhi_list)).performItemClick(null, 0, 0);
		Intent form = next();
		// Card 0 starts the form with type 1 and the app_chongzhika_1 name in the "key" bundle.
		assertEquals(1, form.getBundleExtra("key").getInt("m_Type"));
		assertEquals(app.getString(R.string.app_chongzhika_1), form.getBundleExtra("key").getString("m_Name"));
		ChongzhiActivity recharge = open(ChongzhiActivity.class, form);
		fill(recharge, R.id.czs1_edit1, "1234567890");
		fill(recharge, R.id.czs1_edit2, "9876");
		fill(recharge, R.id.czs1_edit3, "50");
		clickAndSettle(recharge, R.id.title_btn4);
		String order = server.lastOrderId();
		assertNotNull(order);
		// settleOrder marks the order done on the server, and the app learns of it only by
		// polling. The loop therefore waits up to 12 seconds, settling every 100 ms, for the
		// expected toast.
		assertTrue(server.settleOrder(order));
		String settled = "充值成功，到账50元";
		for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end
				&& !settled.equals(ShadowToast.getTextOfLatestToast());) {
			Thread.sleep(100);
			settle();
		}
		assertEquals(settled, ShadowToast.getTextOfLatestToast());
		// The last status poll names the order id.
		assertTrue(server.lastRequest("/chongzhistatus").body.contains("<orderid>" + order + "</orderid>"));
	}

	@Test
	public void onlineUpgradeTellsUpToDateAndDeletesAnUnsignedDownload() {
		bind();
		Activity more = tab(startMain(), R.id.main_tab_more);
		clickRow(more, R.id.more_list5, "在线升级");
		settle();
		// With no offer, the upgrade row toasts app_update_tip1 and fetches nothing.
		assertEquals(app.getString(R.string.app_update_tip1), ShadowToast.getTextOfLatestToast());
		assertNull(server.lastRequest(StubServer.APK_PATH));

		server.offerUpdate("2.0", "2");
		clickRow(more, R.id.more_list5, "在线升级");
		settle();
		// After an offer the row fetches the package. The file is then gone and nothing is opened.
		assertNotNull(server.lastRequest(StubServer.APK_PATH));
		assertFalse(apkFile().exists());
		assertNull(next());
	}

	@Test
	public void sentRecommendationSmsIsReportedToServer() throws Exception {
		bind();
		CommendNowActivity commend = open(CommendNowActivity.class, null);
		fill(commend, R.id.comend_now_edit1, CALLEE);
		// The message field starts with the app_commend_5 text, which the test then replaces.
		assertEquals(app.getString(R.string.app_commend_5), shown(commend, R.id.comend_now_edit2));
		fill(commend, R.id.comend_now_edit2, "一起用Lanrerix回拨吧");
		commend.findViewById(R.id.title_btn4).performClick();
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(CALLEE, sms.getDestinationAddress());
		assertEquals("一起用Lanrerix回拨吧", sms.getText());
		// Handing the SMS to SmsManager reports nothing yet; the report waits for the sent intent
		// below.
		assertTrue(server.commends().isEmpty());
		sms.getSentIntent().send(Activity.RESULT_OK); // the radio reports the SMS as sent
		settle();
		assertEquals(app.getString(R.string.app_commend_7), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.commends().size());
		StubServer.Commend c = server.commends().get(0);
		// cpid must equal the value of this environment variable in the test run, null when it is
		// unset.
		assertEquals(System.getenv("LANRERIX_MCID"), c.cpid);
		assertEquals(Common.iAccount, c.account);
		assertEquals(NUMBER, c.msisdn);
		assertEquals(CALLEE, c.commendnumber);
	}

	@Test
	public void wrongPasswordAndUnknownNumberAreRefused() {
		server.addAccount(NUMBER, PASSWORD, "1.00");
		BangDingActivity bind = open(BangDingActivity.class, null);
		fill(bind, R.id.bangding_edit1, NUMBER);
		fill(bind, R.id.bangding_edit2, "wrong");
		clickAndSettle(bind, R.id.title_btn4);
		// A wrong password gives bangding_11 and saves nothing, so all three settings stay empty.
		assertEquals(app.getString(R.string.bangding_11), ShadowToast.getTextOfLatestToast());
		assertSaved("", "", "");

		// The server has no account for 13500135000, so the password lookup answers with
		// findpassword_10.
		Common.iMyPhoneNumber = "13500135000";
		FindPasswordActivity find = open(FindPasswordActivity.class, null);
		receiveCode(find);
		clickAndSettle(find, R.id.title_btn4);
		assertEquals(app.getString(R.string.findpassword_10), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // only the progress dialog was shown
	}

	@Test
	public void callBackShowsRefusalAndRetriesEmptyRepliesAndServerDown() {
		Common.iMyPhoneNumber = "13500135000";
		// An unbound number gets the server's refusal text on the wait screen, leaves
		// iAnswerStatue at 0 and writes no call log entry.
		assertEquals("号码13500135000未绑定，请先绑定手机号码", waitTipAfterCall());
		assertEquals(0, Common.iAnswerStatue);
		try (Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}

		bind();
		Common.iServerUrl = server.url() + "/void"; // the server answers no XML there
		assertEquals(app.getString(R.string.call_msg_5), waitTipAfterCall());
		// Three requests reached /void for this call: a reply without XML is tried three times
		// before call_msg_5 is shown.
		assertEquals(3, server.requests().stream().filter(r -> r.path.equals("/void/call")
				&& r.body.contains("<callnumber>" + CALLEE + "</callnumber>")).count());

		Common.iServerUrl = server.url();
		server.stop();
		try {
			// With the server down, the wait screen shows the same call_msg_5 tip.
			assertEquals(app.getString(R.string.call_msg_5), waitTipAfterCall());
			Common.iCallNumber = CALLEE;
			Robolectric.buildActivity(CallWaitActivity.class).setup();
			step();	// the first attempt finds the server down
		} finally {
			server.start();
		}
		settle();	// the retry gets through
		assertEquals(CALLEE, server.calls().get(server.calls().size() - 1).callnumber);
		// Only one log entry for the callee, so none of the failed attempts above wrote one.
		try (Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, Calls.NUMBER + "=?",
				new String[] { CALLEE }, null)) {
			assertEquals(1, c.getCount());
		}
	}

	/** Asks for the code SMS to the own number and lets it arrive, as the phone does. */
	private void receiveCode(FindPasswordActivity find) {
		clickAndSettle(find, R.id.findpasswod_code);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		PhoneStores.addSms(app.getContentResolver(), Common.iMyPhoneNumber, sms);
		// Lets the screen's SMS observer see the new message before the caller confirms.
		settle();
	}

	/** Threads watching a download's progress for the main screen. */
	private static long watchers() {
		// Counts live threads whose class name starts with LanrerixActivity's name plus "$", so
		// any nested or anonymous thread class of the main screen is counted.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(LanrerixActivity.class.getName() + "$")).count();
	}

	private String waitTipAfterCall() {
		// Set first because the wait screen, opened here without an intent, takes its number from
		// Common.iCallNumber.
		Common.iCallNumber = CALLEE;
		return shown(open(CallWaitActivity.class, null), R.id.callwait_wait_tip);
	}

	/** The stand-in's file is no package signed like this app: fetched, then deleted, not opened. */
	private void assertUnsignedUpdateDownloadedAndDeleted() {
		assertNotNull(server.lastRequest(StubServer.APK_PATH));
		assertFalse(apkFile().exists());
		assertNull(next());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());	// the progress dialog is closed
	}

	private File apkFile() {
		// getDir makes the private directory "abc" (mode 0) if needed; the package file is
		// expected inside it.
		return new File(app.getDir("abc", 0), "Lanrerix.apk");
	}

	private LanrerixActivity startMain() {
		LanrerixActivity main = Robolectric.buildActivity(LanrerixActivity.class).setup().get();
		settle();
		return main;
	}

	private Activity tab(LanrerixActivity main, int radio) {
		main.findViewById(radio).performClick();
		return main.getCurrentActivity();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Builds, starts and resumes the screen, then settles its start-up requests.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	private Intent next() {
		// Removes and returns the oldest started activity intent not yet read, or null.
		return shadowOf(app).getNextStartedActivity();
	}

	private void dial(Activity keys, String number) {
		for (char d : number.toCharArray())
			keys.findViewById(KEYS[d - '0']).performClick();
		// key_btn14 is the call key; settling lets the call request and the start of the wait
		// screen happen.
		clickAndSettle(keys, R.id.key_btn14);
	}

	private void clickRow(Activity more, int listId, String title) {
		ListView list = (ListView) more.findViewById(listId);
		// Clicks every row whose "title" matches, with a null view. Rows are found through the
		// adapter's maps, so rows off screen count too.
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("title")))
				list.performItemClick(null, i, i);
	}

	private void clickAndSettle(Activity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private static String shown(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * setText replaces the whole field, so each loop case starts from its own values.
	 */
	private static void fill(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static Bundle bundle(String key, int value) {
		Bundle b = new Bundle();
		b.putInt(key, value);
		return b;
	}

	/** Held in Common, then read back from the settings file as the next start does. */
	private void assertSaved(String number, String account, String password) {
		// Pass 0 checks Common as the app set it. The loop's update step then reloads the settings
		// file, so pass 1 checks the stored values, and a value held only in memory fails there.
		for (int pass = 0; pass < 2; pass++, Common.InitSettingsFile(app, Context.MODE_PRIVATE)) {
			assertEquals(number, Common.iMyPhoneNumber);
			assertEquals(account, Common.iAccount);
			assertEquals(password, Common.iPassword);
		}
	}
}
