/*
 * Covers several behaviours: a password confirmation that differs, which account is saved after
 * validating a new number on each of two paths, download progress in the manual and the forced
 * upgrade paths, the icons of the More list, and an HBSystemSer setter. The helpers drive screens
 * by typing into fields and clicking, then settle the queued tasks.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrerix.http.HBSysInitData;
import com.lanrerix.http.HBSystemSer;
import com.lanrerix.setting.BangDingActivity;
import com.lanrerix.setting.ChangePasswordActivity;
import com.lanrerix.setting.ValidatecodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MendsTest extends AppTestBase {
	/**
	 * Differs from NUMBER, so binding it replaces the account that bind() stored.
	 */
	private static final String NEW_NUMBER = "13900139000";

	@Test
	public void changePasswordCatchesAConfirmationThatDiffers() {
		bind();
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(screen, R.id.changepassword_edit1, PASSWORD);
		type(screen, R.id.changepassword_edit2, "654321");
		// The confirmation differs from the new password only in its last digit.
		type(screen, R.id.changepassword_edit3, "654320");
		screen.findViewById(R.id.title_btn4).performClick();
		settle();
		assertEquals(screen.getString(R.string.changepassword_7), ShadowToast.getTextOfLatestToast());
		// The mismatch is caught before any request is sent, so the server keeps PASSWORD.
		assertNull(server.lastRequest(Common.iChangepasswordPath));
		assertEquals(PASSWORD, server.password(NUMBER));
	}

	@Test
	public void theValidatedAccountIsSavedNotTheOneHandedOver() {
		bind();	// an earlier number, whose account is now stale
		BangDingActivity bangding = bindNewNumber(NEW_NUMBER);
		// Binding the new number opens ValidatecodeActivity, whose intent is taken from the next
		// started activity.
		Intent validate = shadowOf(bangding).getNextStartedActivity();
		ValidatecodeActivity screen = Robolectric.buildActivity(ValidatecodeActivity.class, validate).setup().get();
		// The code the server is waiting for is typed, so validation succeeds.
		type(screen, R.id.validatecode_edit1, server.pendingCode(NEW_NUMBER));
		screen.findViewById(R.id.validatecode_btn_Ok).performClick();
		settle();
		// Common and the settings file must both hold the server's account for NEW_NUMBER, not the
		// one from bind().
		assertSavedAccount(server.accountNumber(NEW_NUMBER));

		Common.smsvalidate = 0;	// validated straight from the bind screen
		// The same check runs on this path with a third number.
		bindNewNumber("13700137000");
		assertSavedAccount(server.accountNumber("13700137000"));
	}

	@Test
	public void upgradeProgressFollowsTheBytesReceived() throws InterruptedException {
		bind();
		server.offerUpdate("99.0", "2");
		// External storage is reported as mounted before the download starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		CornerListView list = more.findViewById(R.id.more_list5);
		// Clicks row 1 of the last More list, passing 1 as both position and id.
		list.performItemClick(list.getChildAt(1), 1, 1);	// online upgrade
		step();	// the update reply starts the download: its dialog and watcher are up
		assertHalfReceivedShowsHalf();
	}

	@Test
	public void lastMoreListRowsShowTheirOwnIcons() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		CornerListView list = more.findViewById(R.id.more_list5);
		ImageView upgrade = list.getChildAt(1).findViewById(R.id.img);
		// Row 1 must show the upgrade title and an icon created from the more_upgrade drawable.
		assertEquals("在线升级", text(list.getChildAt(1), R.id.title));
		assertEquals(R.drawable.more_upgrade, shadowOf(upgrade.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void forcedUpdateProgressFollowsTheBytesReceived() throws InterruptedException {
		bind();
		server.offerUpdate("99.0", "1");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No click is needed here: starting the main activity sends the login request whose reply
		// starts the download.
		Robolectric.buildActivity(LanrerixActivity.class).setup();
		step();	// the login reply starts the download
		assertHalfReceivedShowsHalf();
	}

	@Test
	public void hbSystemSerSetterKeepsItsValue() {
		// The setter must store the value where both the getter and HBSysInitData.ACCOUNT read it.
		HBSystemSer.account("x");
		assertEquals("x", HBSystemSer.account());
		assertEquals("x", HBSysInitData.ACCOUNT);
	}

	/**
	 * Types the number and the password 654321 on the bind screen, presses OK and settles. It
	 * returns the screen so callers can read the intent it started.
	 */
	private BangDingActivity bindNewNumber(String number) {
		BangDingActivity screen = Robolectric.buildActivity(BangDingActivity.class).setup().get();
		type(screen, R.id.bangding_edit1, number);
		type(screen, R.id.bangding_edit2, "654321");
		screen.findViewById(R.id.title_btn4).performClick();
		settle();
		return screen;
	}

	/**
	 * Checks the account held in memory, then clears it and reloads it from the settings file, so
	 * a value held only in Common fails the second assertion.
	 */
	private void assertSavedAccount(String account) {
		assertEquals(account, Common.iAccount);
		Common.iAccount = "";
		Common.InitSettingsFile(app, Context.MODE_PRIVATE);
		assertEquals(account, Common.iAccount);
	}

	/** Half the file received while the download runs: the dialog shows 50. */
	private void assertHalfReceivedShowsHalf() throws InterruptedException {
		// The newest dialog is the download progress dialog opened by the step just before.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The sizes are set only once the dialog is up: 512 of 1024 bytes should read as 50.
		Common.iDownloadFileCurrentSize = 512;
		Common.iDownloadFileSize = 1024;
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 seconds, in 10 ms sleeps, for the watcher thread to move the progress off
		// 0.
		while (dialog.getProgress() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);	// the watcher thread polls the sizes
		}
		assertEquals(50, dialog.getProgress());
		settle();	// the download finishes, which ends the watcher
	}

	/**
	 * Sets the field's text directly, without key events.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
