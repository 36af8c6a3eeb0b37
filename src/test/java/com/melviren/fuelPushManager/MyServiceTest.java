/*
 * Drives MyService under Robolectric: each test seeds its two countdowns in the "TimeToNotify"
 * preferences, creates the service, then advances the main looper's virtual clock to check which
 * notifications appear, what is written back and when the service stops itself. The helpers share
 * the application context, preferences and notification manager held in fields. start seeds and
 * then creates, tick moves time forward, and push reads and clears the shown notification, so each
 * check sees only what appeared since the previous one.
 */
package com.melviren.fuelPushManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences timers = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void installGame() throws Exception {
		// Registers the game's package and launcher activity, which assertPush expects every
		// push's content intent to target.
		Game.install(context);
	}

	MyService start(int energy, int reminder) {
		// Energy is in milliseconds and the reminder in seconds: two ticks take 5000 to 3000 and
		// 10 to 8 in restartedServiceResumesFromStoredTimers. commit writes synchronously, so the
		// values are stored before the service is created.
		timers.edit().putInt("TimeInMilis", energy).putInt("ReminderCallDuration", reminder).commit();
		MyService service = Robolectric.buildService(MyService.class).create().get();
		// Starts with a null intent and start id 1, and requires START_STICKY in return.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
		return service;
	}

	void tick(int seconds) {
		// Runs every main-looper task that falls due within the given virtual seconds.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// Returns the one push shown since the last call, or null, and clears it.
	Notification push(int id) {
		// Fails if more than one notification is showing at once.
		assertTrue(shadowOf(nm).size() <= 1);
		Notification n = shadowOf(nm).getNotification(id);
		nm.cancelAll();
		return n;
	}

	boolean ticking() {
		// A zero next-task time means nothing is queued on the main looper, so no further tick is
		// pending.
		return !shadowOf(getMainLooper()).getNextScheduledTaskTime().isZero();
	}

	void assertPush(Notification n, String title) {
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Game.LAUNCHER, shadowOf(n.contentIntent).getSavedIntent().getComponent());
	}

	@Test
	public void energyPushFiresOnceWhenCountdownFallsInLastSecond() {
		// 1000 ms shows nothing after one tick and one push after the second. Three more ticks
		// show none, so the push is not repeated.
		start(1000, 100);
		tick(1);
		assertNull(push(1));
		tick(1);
		Notification n = push(1);
		assertPush(n, "Your Energy is Full!!");
		assertEquals("Help!! I am stuck in a store full of Dinos.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		tick(3);
		assertNull(push(1));
	}

	@Test
	public void reminderPushFiresOnceAtMinusOne() {
		// A reminder of 2 counts 2, 1, 0 with no push and pushes on the third tick, when it
		// reaches -1.
		start(100000, 2);
		tick(2);
		assertNull(push(2));
		tick(1);
		assertPush(push(2), "You are being missed!!");
		tick(3);
		assertNull(push(2));
	}

	@Test
	public void restartedServiceResumesFromStoredTimers() {
		// A fresh instance, created without onStartCommand, continues from the stored 3000 and 8
		// and reaches 2000 and 7 one tick later.
		MyService first = start(5000, 10);
		tick(2);
		assertEquals(3000, timers.getInt("TimeInMilis", 0));
		assertEquals(8, timers.getInt("ReminderCallDuration", 0));
		first.stopTimer(); // its process dies, and a sticky restart creates the service afresh
		Robolectric.buildService(MyService.class).create();
		tick(1);
		assertEquals(2000, timers.getInt("TimeInMilis", 0));
		assertEquals(7, timers.getInt("ReminderCallDuration", 0));
	}

	@Test
	public void stopRequestClearsTimersAndStops() {
		MyService service = start(5000, 10);
		tick(1);
		assertTrue(MyService.isServiceActive);
		// The static flag takes effect on the next tick: both counts are zeroed, the service is
		// marked inactive, it stops itself, and no tick is pending.
		MyService.StopService = true;
		tick(1);
		assertEquals(0, timers.getInt("TimeInMilis", -1));
		assertEquals(0, timers.getInt("ReminderCallDuration", -1));
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ticking());
	}

	@Test
	public void stopsItselfOnlyOnceBothPushesArePast() {
		// With energy already at 0, the service stops only on the third tick, when the reminder of
		// 1 passes below zero.
		MyService service = start(0, 1);
		tick(2);
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ticking());
	}

	@Test
	public void failingTickEndsServiceWithoutPush() {
		// A string stored under an int key makes getInt throw ClassCastException. The service is
		// expected to stop without showing anything.
		timers.edit().putString("TimeInMilis", "soon").commit();
		MyService service = Robolectric.buildService(MyService.class).create().get();
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(ticking());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void stopTimerDropsPendingTick() {
		MyService service = start(5000, 10);
		// Stopping before the first tick leaves the stored energy at 5000 through two seconds.
		service.stopTimer();
		tick(2);
		assertEquals(5000, timers.getInt("TimeInMilis", 0));
	}
}
