package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private static final int EVERYDAY = 0;
	private static final int TRAIN = 1;
	private static final long DAY = 24 * 3600 * 1000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final TimeZone zone = TimeZone.getDefault();
	private ServiceController<NotificationService> service;

	@Before
	public void startService() {
		service = Robolectric.buildService(NotificationService.class, intent(-1, "", 0))
				.create().startCommand(0, 1);
		// Stops the timer that onCreate started; a test starts its own with -2.
		send(-3, "", 0);
	}

	@After
	public void stopService() {
		send(-3, "", 0);
		NotificationService.mMessageList.clear();
		TimeZone.setDefault(zone);
	}

	@Test
	public void dueTrainingMessageIsShownOnTheNextTick() {
		send(5, "关羽训练完成", System.currentTimeMillis() - 1000);
		send(-2, "", 0);

		Notification n = await(TRAIN);
		assertEquals("你的将可以出关了", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("关羽训练完成", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("你的将可以出关了", n.tickerText.toString());
		assertTrue(NotificationService.mMessageList.isEmpty());
	}

	@Test
	public void onlyTheHeadIsLookedAtAndOnlyOnceItsMarkHasPassed() throws Exception {
		long now = System.currentTimeMillis();
		send(5, "later", now + 1500);
		send(6, "already due", now - 1000);
		send(-2, "", 0);
		Thread.sleep(500);
		assertNull(shadowOf(manager).getNotification(TRAIN));
		assertEquals(2, NotificationService.mMessageList.size());

		Thread.sleep(1500);
		assertEquals("later", tick(TRAIN).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("already due", tick(TRAIN).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void queueRules() {
		long later = System.currentTimeMillis() + DAY;
		send(5, "first", later);
		send(7, "other", later);
		send(5, "second", later);
		assertQueue("7:other", "5:second");

		send(7, "", later);
		assertQueue("5:second");
		send(9, "", later);
		assertQueue("5:second");

		send(-1, "ignored", 0);
		assertQueue("5:second");
	}

	@Test
	public void cancelStopsTheTimer() throws Exception {
		send(-2, "", 0);
		send(-3, "", 0);
		send(5, "关羽训练完成", System.currentTimeMillis() - 1000);
		Thread.sleep(10500);
		assertNull(shadowOf(manager).getNotification(TRAIN));
		assertQueue("5:关羽训练完成");
	}

	@Test
	public void everydayNotificationAtNoonAndSixOnly() throws Exception {
		Notification noon = atLocalTime(12, 0, 5);
		assertEquals("上线吃桃子了", noon.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("免费吃桃子补充精力！", noon.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("上线吃桃子了", noon.tickerText.toString());
		assertOpensMainScreen(noon);

		assertEquals("上线吃桃子了", atLocalTime(18, 0, 5).tickerText.toString());

		setLocalTime(12, 0, 12);
		manager.cancel(EVERYDAY);
		restartTimer();
		Thread.sleep(500);
		assertNull(shadowOf(manager).getNotification(EVERYDAY));
	}

	@Test
	public void tappingTheNotificationOpensTheMainScreen() {
		send(5, "关羽训练完成", System.currentTimeMillis() - 1000);
		send(-2, "", 0);
		assertOpensMainScreen(await(TRAIN));
	}

	private void assertOpensMainScreen(Notification n) {
		try {
			n.contentIntent.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), app.getPackageManager()
				.resolveActivity(started, 0).activityInfo.name);
		assertTrue(Robolectric.buildActivity(AppActivity.class, started).setup().get() != null);
	}

	private Notification atLocalTime(int hour, int minute, int second) {
		setLocalTime(hour, minute, second);
		manager.cancel(EVERYDAY);
		return tick(EVERYDAY);
	}

	/** Makes the default time zone one in which it is now hour:minute:second. */
	private static void setLocalTime(int hour, int minute, int second) {
		long wanted = ((hour * 60L + minute) * 60 + second) * 1000;
		long offset = Math.floorMod(wanted - System.currentTimeMillis(), DAY);
		if (offset > DAY / 2) {
			offset -= DAY;
		}
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	/** Restarts the timer, whose first tick comes at once, and waits for notification id. */
	private Notification tick(int id) {
		manager.cancel(id);
		restartTimer();
		return await(id);
	}

	/** -2 does not stop the running timer, so -3 comes first. */
	private void restartTimer() {
		send(-3, "", 0);
		send(-2, "", 0);
	}

	private Notification await(int id) {
		for (int i = 0; i < 100; i++) {
			Notification n = shadowOf(manager).getNotification(id);
			if (n != null) {
				return n;
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no notification " + id);
	}

	private static void assertQueue(String... entries) {
		StringBuilder actual = new StringBuilder();
		for (Object o : NotificationService.mMessageList) {
			NotificationMessage m = (NotificationMessage) o;
			actual.append(m.getId()).append(':').append(m.getMessage()).append(' ');
		}
		assertEquals(String.join(" ", entries) + " ", actual.toString());
	}

	private void send(int id, String message, long mark) {
		service.withIntent(intent(id, message, mark)).startCommand(0, 1);
	}

	private Intent intent(int id, String message, long mark) {
		return new Intent(app, NotificationService.class).putExtra(
				"com.ea.product.alpaca.message", new NotificationMessage(id, message, mark));
	}
}
