/*
 * Each test seeds the phone's call log, contacts or SMS store through PhoneStores and opens a
 * screen with Robolectric. It then reads the result from list rows, toasts, Common's static
 * fields, the next started activity or a row count of the store. openTab keeps the main screen's
 * controller in mainScreen so a test can later stop and restart it. The helpers settle after each
 * click so queued work has run before assertions. rows and icons read only laid-out children, so
 * they see what a list displays, not its whole adapter.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.setting.CommendNowActivity;
import com.lanrerix.setting.FindPasswordActivity;
import com.lanrerix.stubs.PhoneStores;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs on the phone's own stores: recent calls, contacts, the keypad's contact look-up and insert,
 * recommending a contact, and the SMS observers of find password and binding. The region is the
 * app's own (China): the keypad formats typed numbers the way its contact look-up expects.
 */
@Config(qualifiers = "zh-rCN")
public class PhoneStoresJobsTest extends AppTestBase {
	/**
	 * Maps each digit to its key view, indexed by the digit, so zero is key_btn11. type() indexes
	 * with c - '0', so any character outside '0' to '9' throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] KEYS = { R.id.key_btn11, R.id.key_btn1, R.id.key_btn2, R.id.key_btn3, R.id.key_btn4,
			R.id.key_btn5, R.id.key_btn6, R.id.key_btn7, R.id.key_btn8, R.id.key_btn9 };
	private ContentResolver cr;
	/**
	 * Controller of the main screen last built by openTab. It is kept so a test can pause, stop,
	 * restart and resume that screen after getting the activity.
	 */
	private ActivityController<LanrerixActivity> mainScreen;

	@Before
	public void setUpStores() {
		cr = app.getContentResolver();
	}

	@Test
	public void recentCallsAreListedNewestFirstWithTypeIconsAndThePrivateLabel() {
		// Times are relative to now: the outgoing call is newest, the missed one a minute old and
		// the incoming one an hour old. Newest first therefore gives outgoing, missed, incoming,
		// as the three lists below expect.
		long now = System.currentTimeMillis();
		PhoneStores.addCall(cr, "13900000001", "Li Si", Calls.INCOMING_TYPE, now - 3600000);
		PhoneStores.addCall(cr, "13900000002", "", Calls.OUTGOING_TYPE, now);
		// With number "-2" and a null name, this entry is expected under the number_private label
		// in both the name and the number column.
		PhoneStores.addCall(cr, "-2", null, Calls.MISSED_TYPE, now - 60000);
		ListView list = recentCalls(openTab(R.id.main_tab_zjth));

		String priv = app.getString(R.string.number_private);
		// The outgoing call has an empty name, so its name column shows its number instead, while
		// the named incoming call shows its name.
		assertEquals(Arrays.asList("13900000002", priv, "Li Si"), rows(list, R.id.TextName));
		assertEquals(Arrays.asList("13900000002", priv, "13900000001"), rows(list, R.id.TextNumber));
		assertEquals(Arrays.asList(R.drawable.ic_call_log_list_outgoing_call, R.drawable.ic_call_log_list_missed_call,
				R.drawable.ic_call_log_list_incoming_call), icons(list));
	}

	@Test
	public void olderRecentCallsScreenListsTheCallLogNewestFirst() {
		long now = System.currentTimeMillis();
		PhoneStores.addCall(cr, "13900000001", "Li Si", Calls.INCOMING_TYPE, now - 3600000);
		// Here the missed call's name is "-2". The line1 check below expects the number_private
		// label for it, while its number column still shows 13900000002.
		PhoneStores.addCall(cr, "13900000002", "-2", Calls.MISSED_TYPE, now);
		PhoneStores.addCall(cr, "13900000003", null, Calls.OUTGOING_TYPE, now - 7200000);
		RecentActivity recent = Robolectric.buildActivity(RecentActivity.class).setup().get();

		assertEquals(app.getString(R.string.bar_zjth), text(recent.getWindow().getDecorView(), R.id.app_title_center));
		ListView list = recent.getListView();
		// Newest first: now, one hour ago, two hours ago.
		assertEquals(Arrays.asList("13900000002", "13900000001", "13900000003"), rows(list, R.id.number));
		assertEquals(Arrays.asList(app.getString(R.string.number_private), "Li Si", ""), rows(list, R.id.line1));
		assertEquals(Arrays.asList(R.drawable.ic_call_log_list_missed_call, R.drawable.ic_call_log_list_incoming_call,
				R.drawable.ic_call_log_list_outgoing_call), icons(list));
		// Li Si's row reused for the unnamed call, as on a scroll
		assertEquals("", text(list.getAdapter().getView(2, list.getChildAt(1), list), R.id.line1));
	}

	@Test
	public void tappingARecentCallDialsItButAPrivateNumberOnlyToasts() {
		long now = System.currentTimeMillis();
		PhoneStores.addCall(cr, "13900000002", "", Calls.OUTGOING_TYPE, now);
		PhoneStores.addCall(cr, "-2", null, Calls.MISSED_TYPE, now - 60000);
		LanrerixActivity main = openTab(R.id.main_tab_zjth);
		ListView list = recentCalls(main);

		// Row 1 is the "-2" entry, since the outgoing call is a minute newer.
		tap(list, 1);
		assertEquals(app.getString(R.string.app_net_tip1), ShadowToast.getTextOfLatestToast());
		assertEquals("", Common.iCallNumber);
		assertEquals("mzjth_tab", main.getTabHost().getCurrentTabTag());
		// Asked on the application's shadow, so an activity started from any of the tab host's
		// screens is seen.
		assertNull(shadowOf(app).getNextStartedActivity());

		tap(list, 0);
		assertEquals("13900000002", Common.iCallNumber);
		assertEquals("mbhjp_tab", main.getTabHost().getCurrentTabTag());
		assertEquals(CallWaitActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeletesTheEntryAndDeleteAllEmptiesTheLogAfterConfirming() {
		long now = System.currentTimeMillis();
		PhoneStores.addCall(cr, "13900000001", "Li Si", Calls.INCOMING_TYPE, now - 3600000);
		PhoneStores.addCall(cr, "13900000002", "", Calls.OUTGOING_TYPE, now);
		// The log starts with three calls, two of them from 13900000001.
		PhoneStores.addCall(cr, "13900000001", "Li Si", Calls.MISSED_TYPE, now - 60000);
		ListView list = recentCalls(openTab(R.id.main_tab_zjth));
		String deleted = app.getString(R.string.callLog_delete_success);

		contextMenuItem(list, 1, LatestActivity.MENU_ITEM_DELETE_CALL);
		assertEquals(deleted, ShadowToast.getTextOfLatestToast());
		// Only one call is left after deleting row 1, so every entry with that row's number goes,
		// not just the pressed one.
		assertEquals(Arrays.asList("13900000002"), rows(list, R.id.TextNumber));
		assertEquals(1, count(Calls.CONTENT_URI, null));

		ShadowToast.reset();
		contextMenuItem(list, 0, LatestActivity.MENU_ITEM_DELETE_ALL);
		assertEquals(1, count(Calls.CONTENT_URI, null)); // nothing before the confirmation
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the delete-all that runs after confirming, and the list refresh, finish before the
		// counts are read.
		settle();
		assertEquals(deleted, ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getCount());
		assertEquals(0, count(Calls.CONTENT_URI, null));
	}

	@Test
	public void privateEntriesAreDroppedOnReturnAfterAnAutoAnsweredCallBack() {
		long now = System.currentTimeMillis();
		PhoneStores.addCall(cr, "13900000002", "", Calls.OUTGOING_TYPE, now - 120000);
		PhoneStores.addCall(cr, "-2", null, Calls.INCOMING_TYPE, now - 60000);
		LanrerixActivity main = openTab(R.id.main_tab_zjth);
		tap(recentCalls(main), 1); // dials 13900000002: the wait screen covers the main screen
		// The flag is set between stop and restart, so the return path, not the first start, sees
		// it.
		mainScreen.pause().stop();
		Common.deleteCalllogFlag = true; // as AutoAnswerIntentService does on the answered call-back
		mainScreen.restart().resume();
		((RadioButton) main.findViewById(R.id.main_tab_zjth)).performClick();
		settle();

		assertEquals(Arrays.asList("13900000002"), rows(recentCalls(main), R.id.TextNumber));
		// The "-2" entry is gone from the call log itself, not only hidden from the list.
		assertEquals(0, count(Calls.CONTENT_URI, "number = '-2'"));
	}

	@Test
	public void contactsTabListsContactsAndATapCallsBackWithTheirName() {
		PhoneStores.addContact(cr, "Zhang San", "13900000001");
		PhoneStores.addContact(cr, "Li Si", "13900000002");
		LanrerixActivity main = openTab(R.id.main_tab_txl);
		ListView list = (ListView) main.getCurrentActivity().findViewById(R.id.contactsView);
		// Not insertion order: the contact added second is listed first, as in name order.
		assertEquals(Arrays.asList("Li Si", "Zhang San"), rows(list, R.id.tv_name));
		assertEquals(Arrays.asList("13900000002", "13900000001"), rows(list, R.id.tv_number));

		// Row 1 is the contact added first. Tapping it calls back that number, and the wait screen
		// carries that contact's name.
		tap(list, 1);
		assertEquals("mbhjp_tab", main.getTabHost().getCurrentTabTag());
		assertEquals("13900000001", Common.iCallNumber);
		assertEquals("Zhang San", waitScreenName());
	}

	@Test
	public void keypadCallBackShowsTheContactsNameOrUnknown() {
		PhoneStores.addContact(cr, "Zhang San", "13900000001");
		Activity keypad = openTab(R.id.main_tab_bhjp).getCurrentActivity();

		type(keypad, "13900000001");
		keypad.findViewById(R.id.key_btn14).performClick();
		assertEquals("Zhang San", waitScreenName());

		type(keypad, "13900000009");
		keypad.findViewById(R.id.key_btn14).performClick();
		// No contact has 13900000009, so the wait screen shows the fallback name this assertion
		// expects.
		assertEquals("\u672a\u77e5", waitScreenName());
	}

	@Test
	public void addContactKeyOpensTheInsertFormWithTheTypedNumber() {
		Activity keypad = openTab(R.id.main_tab_bhjp).getCurrentActivity();
		// With nothing typed, the add key opens an insert-or-edit form without a number.
		keypad.findViewById(R.id.key_btn13).performClick();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(app).getNextStartedActivity().getAction());

		type(keypad, "13900000001");
		keypad.findViewById(R.id.key_btn13).performClick();
		Intent insert = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// The number arrives as the keypad formats it for the zh-rCN region set on the class:
		// 13900000001 becomes "139 0000 0001".
		assertEquals("139 0000 0001", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void recommendPicksAContactsNumberAndSendsTheSms() {
		PhoneStores.addContact(cr, "Zhang San", "13900000001");
		// addContact returns the contact id, used below to build the URI a contact picker returns.
		long id = PhoneStores.addContact(cr, "Li Si", "13900000002");
		CommendNowActivity commend = Robolectric.buildActivity(CommendNowActivity.class).setup().get();

		commend.findViewById(R.id.commend_now_address).performClick();
		Intent pick = shadowOf(commend).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Delivers the pick result to the screen. The URI names the contact added second, so that
		// contact's number fills the recipient field.
		shadowOf(commend).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id)));
		assertEquals("13900000002", text(commend.getWindow().getDecorView(), R.id.comend_now_edit1));

		commend.findViewById(R.id.title_btn4).performClick();
		assertEquals("13900000002", lastSms().getDestinationAddress());
		// The default message is the app_commend_5 string, because the test leaves the text field
		// as the screen filled it.
		assertEquals(app.getString(R.string.app_commend_5), lastSms().getText());
	}

	@Test
	public void findPasswordFillsTheCodeFromItsSmsAndDeletesItButIgnoresOtherSms() {
		bind();
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		// The code button asks first. The positive button sends the code SMS, which is then read
		// back as sent.
		find.findViewById(R.id.findpasswod_code).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		String sent = lastSms().getText(); // the code SMS to the own number
		assertEquals(NUMBER, lastSms().getDestinationAddress());

		// An SMS from the own number with other text must neither fill the code field nor be
		// deleted, so the store still holds one message.
		PhoneStores.addSms(cr, NUMBER, "hello");
		settle();
		assertEquals("", text(find.getWindow().getDecorView(), R.id.findpassword_edit2));
		assertEquals(1, count(Uri.parse("content://sms"), null));

		// The sent text itself arrives. The field gets the text after the findpassword_8 prefix,
		// so the message is that prefix followed by the code.
		PhoneStores.addSms(cr, NUMBER, sent);
		settle();
		String prefix = app.getString(R.string.findpassword_8);
		assertEquals(sent.substring(prefix.length()), text(find.getWindow().getDecorView(), R.id.findpassword_edit2));
		// The code SMS is deleted while "hello" stays.
		assertEquals(0, count(Uri.parse("content://sms"), "body <> 'hello'"));
		assertEquals(1, count(Uri.parse("content://sms"), null));
	}

	@Test
	public void theCodeSmsCompletesABindingThatFoundNoNetwork() {
		Common.smsvalidate = 0; // validation without a typed code
		BangDingActivity bind = Robolectric.buildActivity(BangDingActivity.class).setup().get();
		((EditText) bind.findViewById(R.id.bangding_edit1)).setText(NUMBER);
		((EditText) bind.findViewById(R.id.bangding_edit2)).setText(PASSWORD);
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		// Kept so the connection can be restored once the offline attempt has failed.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the bind fails locally: the app_net_tip toast shows and the
		// server receives no request.
		shadowOf(cm).setActiveNetworkInfo(null);
		bind.findViewById(R.id.title_btn4).performClick();
		settle();
		assertEquals(app.getString(R.string.app_net_tip), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests().isEmpty());

		shadowOf(cm).setActiveNetworkInfo(online);
		// The code is never sent by the app, so only the activity knows it (last resort: its field).
		String code = ReflectionHelpers.getField(bind, "m_Code");
		// An SMS holding the screen's code makes it finish the binding on its own, now online.
		// Number, account and password reach Common and the server, and the code SMS is deleted.
		PhoneStores.addSms(cr, NUMBER, code);
		settle();
		assertEquals(server.accountNumber(NUMBER), Common.iAccount);
		assertEquals(NUMBER, Common.iMyPhoneNumber);
		assertEquals(PASSWORD, server.password(NUMBER));
		assertEquals(app.getString(R.string.register_info_21), ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());
		assertEquals(0, count(Uri.parse("content://sms"), null));
	}

	/**
	 * Builds a new main screen after bind(), settles its start-up, clicks a tab's radio button and
	 * settles again. Each call replaces mainScreen, and the returned activity's
	 * getCurrentActivity() is the chosen tab's screen.
	 */
	private LanrerixActivity openTab(int radio) {
		bind();
		mainScreen = Robolectric.buildActivity(LanrerixActivity.class).setup();
		settle();
		((RadioButton) mainScreen.get().findViewById(radio)).performClick();
		settle();
		return mainScreen.get();
	}

	private static ListView recentCalls(LanrerixActivity main) {
		// The recent-calls tab's screen is a LatestActivity; the cast throws ClassCastException if
		// another tab is current.
		return ((LatestActivity) main.getCurrentActivity()).getListView();
	}

	private void tap(ListView list, int row) {
		// Passes the adapter's item id so the click handler sees the id a real tap gives. settle()
		// lets the resulting call or toast happen before the assertions.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		settle();
	}

	/** Long-presses a row and picks an item of the context menu it opens. */
	private void contextMenuItem(ListView list, int row, int itemId) {
		// The long-press opens the row's context menu, which this code reads as the latest
		// AlertDialog.
		list.getChildAt(row).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(itemId - 1); // items in the order added: delete entry, delete all
		settle();
	}

	/**
	 * Presses one key per digit without clearing, so the digits are added to whatever the keypad
	 * already holds.
	 */
	private void type(Activity keypad, String digits) {
		for (char c : digits.toCharArray())
			keypad.findViewById(KEYS[c - '0']).performClick();
	}

	/** Opens the wait screen the app started and returns the name it shows. */
	private String waitScreenName() {
		// Takes and removes the started intent, then builds the wait screen from it, so the extras
		// the app passed decide the name shown.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(CallWaitActivity.class.getName(), next.getComponent().getClassName());
		Activity wait = Robolectric.buildActivity(CallWaitActivity.class, next).setup().get();
		return text(wait.getWindow().getDecorView(), R.id.callwait_name);
	}

	private static ShadowSmsManager.TextSmsParams lastSms() {
		// The last SMS handed to the default SmsManager, as recorded by its Robolectric shadow.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private int count(Uri uri, String where) {
		// A null where clause counts every row; try-with-resources closes the cursor.
		try (Cursor c = cr.query(uri, null, where, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Reads the text of view id in each laid-out row, in display order.
	 */
	private static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(text(list.getChildAt(i), id));
		return texts;
	}

	/**
	 * Compares icons by the drawable resource each row's call_type_icon was created from, read
	 * through the drawable's shadow.
	 */
	private static List<Integer> icons(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			ids.add(shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.call_type_icon)).getDrawable())
					.getCreatedFromResId());
		return ids;
	}
}
