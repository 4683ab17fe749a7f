/*
 * Robolectric tests of the app's screens outside the More menu: welcome, the recharge list and
 * form, phone-state handling, the tab host, the back-key exit and tel: links. Tests drive
 * activities through controllers and click views. They read the outcome from the next started
 * activity or service, the latest dialog or toast, Common's static fields, and the calls recorded
 * by the inherited server. started() reduces an intent to its component's class name for these
 * comparisons.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanrerix.autoanswer.AutoAnswerIntentService;
import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.setting.ChongzhiIntroActivity;
import com.lanrerix.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

	/**
	 * Throws NullPointerException for a null or implicit intent, so a start that did not happen
	 * fails at this call.
	 */
	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void welcomeBindOpensBindingAndThenTheMainScreen() {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity welcome = controller.get();
		welcome.findViewById(R.id.goLogin).performClick();
		assertEquals(BangDingActivity.class.getName(), started(shadowOf(welcome).getNextStartedActivity()));
		// The welcome screen is stopped, bound and brought back. On restart with a binding it
		// opens the main screen and finishes, as the next two asserts check.
		controller.pause().stop();
		bind();
		controller.restart().start().resume();
		assertEquals(LanrerixActivity.class.getName(), started(shadowOf(welcome).getNextStartedActivity()));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void welcomeTryOpensTheMainScreenAsVisitor() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.goMainImg).performClick();
		Intent intent = shadowOf(welcome).getNextStartedActivity();
		// The visitor flag travels as int "visit" = 1 in the Bundle under "key". A main screen
		// built from that intent stays open and shows the app_update_tip3 dialog.
		assertEquals(1, intent.getBundleExtra("key").getInt("visit"));
		assertTrue(welcome.isFinishing());

		LanrerixActivity main = Robolectric.buildActivity(LanrerixActivity.class, intent).setup().get();
		assertFalse(main.isFinishing());
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_update_tip3), shadowOf(tip).getMessage().toString());
	}

	@Test
	public void rechargeCardsNeedABoundNumberAndTheLastEntryIsHelp() {
		ChongZhiListActivity list = Robolectric.buildActivity(ChongZhiListActivity.class).setup().get();
		ListView cards = (ListView) list.findViewById(R.id.chongzhi_list);
		// A null view is enough, since the listener only needs the position and id. Without
		// bind(), card 0 is refused with the app_tip_bangding toast, while position 4 still opens
		// the intro screen.
		cards.performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.app_tip_bangding), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		cards.performItemClick(null, 4, 4);
		assertEquals(ChongzhiIntroActivity.class.getName(), started(shadowOf(list).getNextStartedActivity()));
	}

	@Test
	public void rechargeFormWithAnEmptyFieldOnlyShowsATip() {
		bind();
		Bundle bundle = new Bundle();
		// The form reads its type and name from the Bundle under "key": here type 1 with the
		// app_chongzhika_1 name, which czs1_tip1 must show.
		bundle.putInt("m_Type", 1);
		bundle.putString("m_Name", app.getString(R.string.app_chongzhika_1));
		Intent intent = new Intent(app, ChongzhiActivity.class).putExtra("key", bundle);
		ChongzhiActivity form = Robolectric.buildActivity(ChongzhiActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.app_chongzhika_1), text(form.getWindow().getDecorView(), R.id.czs1_tip1));
		form.findViewById(R.id.title_btn4).performClick();
		settle();
		assertEquals(app.getString(R.string.app_cz_tip), ShadowToast.getTextOfLatestToast());
		// No request on the recharge path shows the empty-field check stops the form before the
		// network.
		assertNull(server.lastRequest(Common.iChongZhiPath));
	}

	@Test
	public void ringAfterACallBackIsAnsweredOnce() {
		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		// With iAnswerStatue at 1, the first ringing broadcast starts AutoAnswerIntentService and
		// the second starts nothing, so one call-back is answered once.
		Common.iAnswerStatue = 1;
		app.sendBroadcast(ring);
		// Runs the main looper so the receiver has handled the broadcast before the service queue
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(AutoAnswerIntentService.class.getName(), started(service));
		app.sendBroadcast(ring);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// Running the started intent through the service sets Common.deleteCalllogFlag.
		Robolectric.buildIntentService(AutoAnswerIntentService.class, service).create().handleIntent();
		assertTrue(Common.deleteCalllogFlag);
	}

	@Test
	public void ringDuringACallIsNotAnsweredWithNoSecondCall() {
		// commit() writes at once, so the receiver sees no_second_call when the ring arrives.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("no_second_call", true).commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		Common.iAnswerStatue = 1;
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, Common.iAnswerStatue);
	}

	@Test
	public void eachTabButtonShowsItsScreen() {
		bind();
		LanrerixActivity main = Robolectric.buildActivity(LanrerixActivity.class).setup().get();
		settle();
		// Each entry is {radio id, expected tab screen class}. getClass() is compared exactly, so
		// a subclass screen would not match.
		Object[][] tabs = { { R.id.main_tab_grsc, ChongZhiListActivity.class }, { R.id.main_tab_zjth, LatestActivity.class },
				{ R.id.main_tab_txl, ContactsActivity.class }, { R.id.main_tab_more, MoreActivity.class },
				{ R.id.main_tab_bhjp, KeyboardActivity.class } };
		for (Object[] tab : tabs) {
			main.findViewById((Integer) tab[0]).performClick();
			assertEquals(tab[1], main.getCurrentActivity().getClass());
			assertTrue(((RadioButton) main.findViewById((Integer) tab[0])).isChecked());
		}
	}

	@Test
	public void backKeyAsksAndExitClosesTheMainScreen() {
		bind();
		ActivityController<LanrerixActivity> controller = Robolectric.buildActivity(LanrerixActivity.class).setup();
		LanrerixActivity main = controller.get();
		settle();
		// Only the ACTION_UP of the back key is sent, and that alone brings up the app_exit
		// dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_exit), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent exit = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(LanrerixActivity.class.getName(), started(exit));
		// Exit goes through a new intent to the main screen with FLAG_ACTIVITY_CLEAR_TOP.
		// Delivering that intent with newIntent() is what makes the screen finish.
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		controller.newIntent(exit);
		assertTrue(main.isFinishing());
	}

	@Test
	public void telLinkIsCalledBackAtStart() {
		bind();
		Intent tel = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:13900139000"));
		// A tel: link at start is called back. The main screen starts the wait screen, and
		// building that screen posts one call with the link's number.
		ActivityController<LanrerixActivity> main = Robolectric.buildActivity(LanrerixActivity.class, tel).setup();
		settle();
		Intent wait = shadowOf(app).getNextStartedActivity();
		assertEquals(CallWaitActivity.class.getName(), started(wait));
		Robolectric.buildActivity(CallWaitActivity.class, wait).setup();
		settle();
		assertEquals("13900139000", server.calls().get(0).callnumber);
		main.pause().stop().restart().start().resume();	// back from the call-back screen
		settle();
		// Coming back does not redial the same link: nothing new starts and the server still holds
		// one call.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, server.calls().size());

		main.pause().stop().restart().start();	// another link brings the main screen back
		// The new intent arrives before resume and replaces the link, so the second number is
		// called back.
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:13700137000"))).resume();
		settle();
		Robolectric.buildActivity(CallWaitActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		settle();
		assertEquals("13700137000", server.calls().get(1).callnumber);
	}
}
