package com.lanrerix.stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-ins for the host: Robolectric's own shadows of the tab host classes are fakes (no tabs,
 * no child activities). These empty shadows replace them so that the framework's real TabHost,
 * TabActivity and ActivityGroup code runs, and the SDK-sandbox check that starting a child
 * activity makes answers "no"; a child activity's getParent() answers its tab activity. Named in
 * robolectric.properties.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Robolectric's ShadowActivity answers getParent() only with what its setParent stored (null for
	 * a tab's child); this one falls back to the parent the framework attached the activity to.
	 */
	@Implements(Activity.class)
	public static class RealParent extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			Activity set = super.getParent();
			return set != null ? set : ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// This answers false for every intent and ignores both arguments, whereas the
			// framework method inspects the intent.
			return false;
		}
	}
}
