/*
 * Checks the start-up routing. With a bound account, the tab host opens on the keypad tab and logs
 * in with the mcid from the native library. Without one, it starts WelcomeActivity and finishes.
 */
package com.lanrerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.lanrerix.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestBase {

	@Test
	public void boundNumberStartsOnTheKeypadTabAndLogsIn() {
		bind();
		// Clears the values filled during set-up, so the assertions show they are filled again
		// while the main activity starts.
		Common.iMcid = "";
		Common.iServerUrl = "";
		LanrerixActivity main = Robolectric.buildActivity(LanrerixActivity.class).setup().get();
		// Runs the queued login request and the main thread's work until both go quiet.
		settle();
		TabHost host = main.getTabHost();
		assertEquals(5, host.getTabWidget().getTabCount());
		assertEquals("mbhjp_tab", host.getCurrentTabTag());
		assertTrue(main.getCurrentActivity() instanceof KeyboardActivity);
		// the server address and the mcid header come from the native library's settings
		assertEquals(System.getenv("LANRERIX_MCID"), Common.iMcid);
		// The login request must carry the same mcid as a header.
		assertEquals(System.getenv("LANRERIX_MCID"), server.lastRequest(Common.iLoginPath).header("mcid"));
	}

	@Test
	public void freshInstallOpensWelcome() {
		LanrerixActivity main = Robolectric.buildActivity(LanrerixActivity.class).setup().get();
		// No bind() call was made, so Common.iMyPhoneNumber is empty and the main activity hands
		// off to the welcome screen.
		Intent next = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
