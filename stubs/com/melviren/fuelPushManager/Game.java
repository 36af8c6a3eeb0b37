// Stand-in for the host game that ships MyService: it is not rebuilt. install() puts the game on
// Robolectric's device; run() is the start (mvn -q test -Dtest=Game -Denergy=2500 -Dreminder=3).
package com.melviren.fuelPushManager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Game {

	static final String PACKAGE = "com.gs.supermarket.thief.escapedash";
	static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".Launcher");

	static void install(Context context) throws PackageManager.NameNotFoundException {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACKAGE;
		info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		pm.installPackage(info);
		pm.addActivityIfNotPresent(LAUNCHER);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(LAUNCHER, filter);
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		install(context);
		SharedPreferences timers = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		timers.edit().putInt("TimeInMilis", Integer.getInteger("energy", 0))
				.putInt("ReminderCallDuration", Integer.getInteger("reminder", 0)).commit();
		MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				System.out.println(second + " s: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " -> "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().flattenToShortString());
			}
			nm.cancelAll();
			if (second == Integer.getInteger("stop", 0)) {
				MyService.StopService = true;
			}
		}
		System.out.println("stopped; stored TimeInMilis=" + timers.getInt("TimeInMilis", 0)
				+ " ReminderCallDuration=" + timers.getInt("ReminderCallDuration", 0));
	}
}
