package com.lanrerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanrerix.http.Net;
import com.lanrerix.stubs.PhoneStores;
import com.lanrerix.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared set-up: the stand-in server and phone stores, Common back to a fresh install (its statics
 * outlive a test), and AsyncTasks run on an executor the test drives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String NUMBER = "13800138000";
	protected static final String PASSWORD = "123456";
	protected StubServer server;
	protected Application app;
	private PausedExecutorService executor;

	@Before
	public void setUpApp() {
		server = StubServer.get();
		// The server is one instance for the whole run. It is reset every time but started only
		// once.
		server.reset();
		if (!server.isRunning()) {
			server.start();
		}
		PhoneStores.register();
		app = RuntimeEnvironment.getApplication();
		executor = new PausedExecutorService();
		// AsyncTasks wait on this executor until runAll, so a test decides when replies arrive.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Common's statics live for the whole JVM run, so every field a test may change is reset
		// here.
		Common.iMyPhoneNumber = "";
		Common.iAccount = "";
		Common.iPassword = "";
		Common.iCallType = 0;
		Common.iCallNumber = "";
		Common.iCallName = "";
		Common.iAnswerStatue = 0;
		Common.iSubmitCall = 0;
		Common.deleteCalllogFlag = false;
		Common.smsvalidate = 1;
		Common.iUpdateUrl = "";
		Common.iUpdateType = "";
		Common.iChongZhiOrderId = "";
		// Reloads device info and the server URL that requests are built from.
		Common.androidOsInfo();
		Net.currentNetType = Net.getNetType(app);
		SysUtil.bExit = false;
	}

	@After
	public void tearDownApp() {
		executor.shutdownNow();
	}

	/** Stores a bound account the way binding does, known to the stand-in server. */
	protected void bind() {
		Common.iAccount = server.addAccount(NUMBER, PASSWORD, "10.00");
		Common.iMyPhoneNumber = NUMBER;
		Common.iPassword = PASSWORD;
		// Saved the way binding does, so screens that reload the settings see this account.
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
	}

	/** Runs queued HTTP tasks and main-thread work until both are quiet. */
	protected void settle() {
		// Up to 20 rounds, since a reply may queue another request. Stops once a round ran nothing
		// and nothing is queued. After 20 rounds it returns without failing.
		for (int i = 0; i < 20; i++) {
			int ran = executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			if (ran == 0 && !executor.hasQueuedTasks()) {
				return;
			}
		}
	}

	/** Runs the queued HTTP tasks once, then the main thread's work: one step of settle(). */
	protected void step() {
		// A single round, so a test can look at state between a reply and whatever it starts.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a dialog's OK button and runs the click it posts. */
	protected static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click posts work to the main looper, which idle runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
