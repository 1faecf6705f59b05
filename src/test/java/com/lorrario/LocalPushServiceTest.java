/*
 * Drives LocalPushService through LocalPushServiceBinding inside a running MainActivity, checking
 * what notifications it posts and when. The binding's calls leave service-start intents on the
 * activity; deliver feeds them to a service instance by hand. The service's once-a-minute timer
 * task is pulled out by reflection and run directly on the test thread, so each tick is one
 * deterministic check. The tests cover the notification's look and tap target, one-shot against
 * periodic scheduling, text choice per type, survival across restart and restore, cancelling,
 * ignored pushes, and a lock ordering between the timer and a save.
 */
package com.lorrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetix.hero.R;
import com.lorrario.hero.LocalPushServiceBinding;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocalPushServiceTest {
	private ActivityController<com.beldetix.hero.MainActivity> app;
	/**
	 * Every service made by newService is kept so stop can destroy it, which also ends its timer.
	 */
	private final List<ServiceController<LocalPushService>> services = new ArrayList<>();
	private final LocalPushServiceBinding binding = new LocalPushServiceBinding();
	/**
	 * The notification tick last returned; a tick that finds the same object reports nothing new.
	 */
	private Notification last;

	@Before
	public void start() {
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	}

	@After
	public void stop() {
		for (ServiceController<LocalPushService> s : services)
			s.destroy();
		app.pause().stop().destroy();
	}

	/** A new service instance, as Android makes when it (re)starts the service. */
	private LocalPushService newService() {
		// create runs onCreate only; intents arrive later through deliver or a direct
		// onStartCommand.
		services.add(Robolectric.buildService(LocalPushService.class).create());
		return services.get(services.size() - 1).get();
	}

	/** Starts the service with the intents the binding asked Android to start it with. */
	private LocalPushService deliver(LocalPushService s) {
		// Drains every pending start intent, in the order they were started, into this one
		// instance, each with startId 1.
		for (Intent i; (i = shadowOf(app.get()).getNextStartedService()) != null; )
			s.onStartCommand(i, 0, 1);
		return s;
	}

	private NotificationManager nm() {
		return (NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The task of the service's once-a-minute timer, or null while it has no timer. */
	private static TimerTask timerTask(LocalPushService s) throws Exception {
		// _timer is private to the service and null until the service has something scheduled.
		Field timer = LocalPushService.class.getDeclaredField("_timer");
		timer.setAccessible(true);
		if (timer.get(s) == null)
			return null;
		// Timer keeps its tasks in a private queue object whose own queue field is an array heap.
		Field queue = Timer.class.getDeclaredField("queue");
		queue.setAccessible(true);
		Object q = queue.get(timer.get(s));
		Field tasks = q.getClass().getDeclaredField("queue");
		tasks.setAccessible(true);
		// The heap starts at index 1, with index 0 unused, so slot 1 is the service's only,
		// earliest task.
		return ((TimerTask[]) tasks.get(q))[1];
	}

	/** One tick of the service's once-a-minute timer; the notification it newly shows, or null. */
	private Notification tick(LocalPushService s) throws Exception {
		TimerTask task = timerTask(s);
		// Run on the test thread, so the tick's work is finished before the notifications are
		// read.
		if (task != null)
			task.run();
		List<Notification> all = shadowOf(nm()).getAllNotifications();
		// The service shows at most one notification at a time, replacing the previous one.
		assertTrue(all.size() <= 1);
		// Compared by identity: a new notification object counts as shown even if its content
		// matches the last.
		Notification n = all.isEmpty() || all.get(0) == last ? null : all.get(0);
		if (n != null)
			last = n;
		return n;
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void bindingPushShowsNotificationThatOpensApp() throws Exception {
		binding.addText(7, "Come back");
		binding.addPushNotification(7, System.currentTimeMillis() - 1000, LocalPushService.PERIOD_ONCE);
		// Due one second ago with PERIOD_ONCE, so the very first tick shows it.
		Notification n = tick(deliver(newService()));
		Context c = app.get();
		String title = c.getString(R.string.app_name);
		assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", text(n));
		// Inflating the custom content view checks the layout's title, text and image ids, not
		// only the extras.
		View v = n.contentView.apply(c, new FrameLayout(c));
		assertEquals(title, ((TextView) v.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("Come back", ((TextView) v.findViewById(R.id.notification_text)).getText().toString());
		assertEquals(R.drawable.app_icon, shadowOf(((ImageView) v.findViewById(R.id.notification_image)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
		// Tapping the notification must open the game's MainActivity.
		assertEquals(com.beldetix.hero.MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void oneShotGoesOncePeriodicComesBackOnePeriodAfterItsDate() throws Exception {
		// Ninety seconds ago is more than one 60000 ms period back, so a periodic task is due
		// twice at once.
		long date = System.currentTimeMillis() - 90000;
		binding.addPushNotification(1, date, LocalPushService.PERIOD_ONCE);
		LocalPushService s = deliver(newService());
		assertEquals(date, tick(s).when);
		// A one-shot task is dropped once shown, so the next tick has nothing.
		assertNull(tick(s));
		binding.addPushNotification(2, date, 60000);
		deliver(s);
		assertEquals(date, tick(s).when);
		// The second occurrence is date + 60000, 30 seconds ago, still due; the third, 30 seconds
		// ahead, is not, so the next tick is empty.
		assertEquals(date + 60000, tick(s).when);
		assertNull(tick(s));
	}

	@Test
	public void uniqueTypeKeepsLastTextOthersKeepAllUntilCleared() throws Exception {
		// Type 1000 keeps only its newest text; type 3 keeps both of its texts.
		binding.addText(1000, "a");
		binding.addText(1000, "b");
		binding.addText(3, "x");
		binding.addText(3, "y");
		LocalPushService s = deliver(newService());
		Set<String> seen = new HashSet<>();
		// Thirty rounds give type 3 many picks, so both of its texts are expected to appear; type
		// 1000 must say "b" every time.
		for (int i = 0; i < 30; i++) {
			// A date of 0 is far in the past, so the push is due on the next tick.
			binding.addPushNotification(1000, 0, LocalPushService.PERIOD_ONCE);
			assertEquals("b", text(tick(deliver(s))));
			binding.addPushNotification(3, 0, LocalPushService.PERIOD_ONCE);
			seen.add(text(tick(deliver(s))));
		}
		assertEquals(Set.of("x", "y"), seen);
		binding.clearTextCache();
		binding.addPushNotification(3, 0, LocalPushService.PERIOD_ONCE);
		// With the text cache cleared, a type with no text falls back to "Hi!".
		assertEquals("Hi!", text(tick(deliver(s))));
	}

	@Test
	public void tasksSurviveRestartAndRestore() throws Exception {
		long date = System.currentTimeMillis() - 90000;
		binding.addText(4, "saved");
		binding.addPushNotification(4, date, 60000);
		binding.addPushNotification(5, date, LocalPushService.PERIOD_ONCE);
		// The first instance gets the tasks and their texts; the next instance starts without any
		// intent.
		deliver(newService());
		// Android restarts a sticky service with a null intent.
		LocalPushService restarted = newService();
		restarted.onStartCommand(null, 0, 1);
		Notification n = tick(restarted);
		// After a restart with a null intent the overdue occurrence at date still shows, but with
		// the default "Hi!" text.
		assertEquals("Hi!", text(n));
		assertEquals(date, n.when);
		LocalPushService restored = newService();
		// restoreState makes the binding start the service again with its state, which brings back
		// the "saved" text.
		binding.restoreState();
		n = tick(deliver(restored));
		assertEquals("saved", text(n));
		// The occurrence at date was used by the restarted instance, so the next one at date +
		// 60000 shows; nothing else is due.
		assertEquals(date + 60000, n.when);
		assertNull(tick(restored));
	}

	@Test
	public void cancelAllDropsTasksNotificationAndFile() throws Exception {
		binding.addPushNotification(6, System.currentTimeMillis() - 90000, 60000);
		LocalPushService s = deliver(newService());
		assertNotNull(tick(s));
		binding.cancelAll();
		deliver(s);
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
		// After cancelAll the service's data file is gone as well as its notification and tasks.
		assertFalse(s.getFileStreamPath("localPushService.data").exists());
		assertNull(tick(s));
	}

	@Test
	public void tickWhileTheMainThreadSavesDoesNotFreeze() throws Exception {
		binding.addPushNotification(8, System.currentTimeMillis() - 1000, LocalPushService.PERIOD_ONCE);
		// Not in services: after a deadlock its onDestroy would wait forever for the lock.
		LocalPushService s = deliver(Robolectric.buildService(LocalPushService.class).create().get());
		Thread timer = new Thread(timerTask(s));
		// Daemon threads cannot keep the test JVM alive if they hang.
		timer.setDaemon(true);
		// The main thread saving: it holds the service lock, then the timer ticks, then it writes.
		Thread main = new Thread(() -> {
			synchronized (s) {
				timer.start();
				// BLOCKED means the timer thread is waiting to enter a monitor; the main thread
				// still holds the service's monitor and only then sends the save.
				while (timer.getState() != Thread.State.BLOCKED)
					Thread.yield();
				s.onStartCommand(new Intent(LocalPushService.SAVE_ACTION), 0, 2);
			}
		});
		main.setDaemon(true);
		main.start();
		// Each thread gets five seconds; either still alive afterwards counts as a deadlock.
		main.join(5000);
		assertFalse("deadlock", main.isAlive());
		timer.join(5000);
		assertFalse("deadlock", timer.isAlive());
	}

	@Test
	public void pushWithoutTypeIsIgnored() throws Exception {
		// A type of -1 means no type, so the push is neither shown nor saved to the file.
		binding.addPushNotification(-1, System.currentTimeMillis() - 1000, LocalPushService.PERIOD_ONCE);
		LocalPushService s = deliver(newService());
		assertNull(tick(s));
		assertFalse(s.getFileStreamPath("localPushService.data").exists());
	}
}
