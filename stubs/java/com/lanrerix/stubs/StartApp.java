package com.lanrerix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrerix.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in Robolectric as the phone would. It brings up the stand-in server and
 * phone stores, launches the manifest's launcher activity, follows the screen it goes to and prints
 * what each screen shows. With -Dlanrerix.number=N a bound number (known to the server) is stored
 * first. Not a test: run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.get();
		PhoneStores.register();
		Application app = RuntimeEnvironment.getApplication();
		String number = System.getProperty("lanrerix.number", "");
		if (number.length() > 0) {
			Common.iPassword = "123456";
			Common.iAccount = server.addAccount(number, Common.iPassword, "10.00");
			Common.iMyPhoneNumber = number;
			Common.updateSettingFile(app, Context.MODE_PRIVATE);
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		for (int i = 0; intent != null && i < 3; i++) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// let the login request and its reply run
			for (int t = 0; t < 20; t++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + screen.getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
			print(activity.getWindow().getDecorView(), "  ");
			intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
					+ ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
