/*
 * Robolectric tests of the More tab and its settings screen. Each list row is clicked through
 * click(), which returns the next activity the screen started. The test then checks that
 * activity's class name or, for the website row, a view intent carrying the app_wap_url string.
 * Intro screens are built one at a time from a table of resources, and each visible back button
 * must finish its screen. The settings test drives two dialogs, then reloads the settings file to
 * see what the dial type choice and the log-out left saved.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanrerix.setting.AboutActivity;
import com.lanrerix.setting.BalanceActivity;
import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.setting.ChangePasswordActivity;
import com.lanrerix.setting.ChargeIntroActivity;
import com.lanrerix.setting.ChongzhiIntroActivity;
import com.lanrerix.setting.CommendActivity;
import com.lanrerix.setting.CommendNowActivity;
import com.lanrerix.setting.FindPasswordActivity;
import com.lanrerix.setting.HelpActivity;
import com.lanrerix.setting.NewFavourableActivity;
import com.lanrerix.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MoreMenuTest extends AppTestBase {

	/**
	 * Fires the list's own item click, passing the position again as the row id. It returns the
	 * intent the screen started, or null if it started none. The shadow removes the intent it
	 * returns, so each call sees only the start caused by its own click.
	 */
	private static Intent click(Activity screen, int list, int position) {
		ListView rows = (ListView) screen.findViewById(list);
		rows.performItemClick(rows.getChildAt(position), position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void everyRowOpensItsScreen() {
		bind();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Each row is {list id, position, expected activity}. Position 0 of more_list5 opens a web
		// page rather than an activity, so it is checked separately below.
		Object[][] rows = {
				{ R.id.more_list1, 0, NewFavourableActivity.class }, { R.id.more_list1, 1, CommendActivity.class },
				{ R.id.more_list2, 0, BalanceActivity.class }, { R.id.more_list2, 1, ChangePasswordActivity.class },
				{ R.id.more_list2, 2, FindPasswordActivity.class }, { R.id.more_list3, 0, BangDingActivity.class },
				{ R.id.more_list4, 0, ChargeIntroActivity.class }, { R.id.more_list4, 1, ChongzhiIntroActivity.class },
				{ R.id.more_list5, 3, AboutActivity.class }, { R.id.more_list5, 4, HelpActivity.class } };
		for (Object[] row : rows) {
			Intent intent = click(more, (Integer) row[0], (Integer) row[1]);
			// getComponent() is null for an implicit intent, so a row that started no explicit
			// activity fails here with a NullPointerException rather than an assertion.
			assertEquals(((Class<?>) row[2]).getName(), intent.getComponent().getClassName());
		}
		Intent website = click(more, R.id.more_list5, 0);
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		// The intent's data must equal the app_wap_url string exactly, so app and test both follow
		// that resource.
		assertEquals(app.getString(R.string.app_wap_url), website.getData().toString());
	}

	@Test
	public void introScreensShowTheirTitleTextAndButtons() {
		// Each entry is {activity, title string, id of its text view, that view's string}. All
		// screens share the title bar ids app_title_center and title_btn1.
		Object[][] screens = {
				{ NewFavourableActivity.class, R.string.app_newfavourable_title, R.id.info, R.string.app_newfavourable_intro },
				{ ChargeIntroActivity.class, R.string.app_chargeintro, R.id.chargeintro_msg, R.string.app_chargeintro_intro },
				{ ChongzhiIntroActivity.class, R.string.chongzhi_czksm, R.id.chongzhi_intro, R.string.chongzhi_intro },
				{ AboutActivity.class, R.string.app_about, R.id.about_msg, R.string.app_about_intro },
				{ HelpActivity.class, R.string.app_help, R.id.help_msg, R.string.app_help_intro },
				{ CommendActivity.class, R.string.app_commend_3, R.id.commend_msg, R.string.app_commend_intro } };
		for (Object[] screen : screens) {
			// The cast is unchecked because the table holds Class objects as Object; every class
			// listed is an Activity subclass.
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen[0]).setup().get();
			View root = activity.getWindow().getDecorView();
			assertEquals(app.getString((Integer) screen[1]), text(root, R.id.app_title_center));
			assertEquals(app.getString((Integer) screen[3]), text(root, (Integer) screen[2]));
			assertEquals(app.getString(R.string.app_back_tip), text(root, R.id.title_btn1));
			// Only the commend screen has a title_btn4 that starts CommendNowActivity. It is
			// checked before the back click so it runs on a screen that is not finishing.
			if (activity instanceof CommendActivity) {
				activity.findViewById(R.id.title_btn4).performClick();
				assertEquals(CommendNowActivity.class.getName(),
						shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			}
			// The back click is tried only when title_btn1 is visible. Its text is asserted above
			// either way, so a screen that hides the button still passes.
			if (activity.findViewById(R.id.title_btn1).getVisibility() == View.VISIBLE) {
				activity.findViewById(R.id.title_btn1).performClick();
				assertTrue(activity.isFinishing());
			}
		}
	}

	@Test
	public void settingRowsOpenPasswordScreensSaveTheDialTypeAndLogOut() {
		bind();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(app.getString(R.string.app_setting), text(setting.getWindow().getDecorView(), R.id.app_title_center));
		assertEquals(ChangePasswordActivity.class.getName(),
				click(setting, R.id.setting_list, 0).getComponent().getClassName());
		assertEquals(FindPasswordActivity.class.getName(),
				click(setting, R.id.setting_list, 1).getComponent().getClassName());
		// Row 2 opens a dial-type choice. Item 1 is picked and confirmed, and Common.iCallType
		// must then hold that index, 1.
		click(setting, R.id.setting_list, 2);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choice).clickOnItem(1);
		confirm(choice);
		assertEquals(1, Common.iCallType);
		// Row 3 asks before logging out: the screen stays open until confirm() accepts the dialog,
		// and only then does it finish.
		click(setting, R.id.setting_list, 3);
		assertFalse(setting.isFinishing());
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(setting.isFinishing());

		// Reloading from the file checks what was written, not just the Common fields in memory.
		// Log-out leaves number, account and password empty, while the dial type 1 chosen above
		// survives.
		Common.InitSettingsFile(app, Context.MODE_PRIVATE); // as saved
		assertEquals("", Common.iMyPhoneNumber);
		assertEquals("", Common.iAccount);
		assertEquals("", Common.iPassword);
		assertEquals(1, Common.iCallType);
	}
}
