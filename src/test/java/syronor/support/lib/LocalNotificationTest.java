/*
 * Checks local notifications. localNotificationSet posts one at once, while almOn schedules an
 * RTC_WAKEUP alarm whose PendingIntent runs NotificationIntentService, which posts the current
 * message and schedules the next one. Alarms and notifications are read through Robolectric's
 * shadows of the system services fetched before each test. fire replays the next alarm's saved
 * intent into the service by hand, so each call advances the chain one step, and loadAlmCnt shows
 * the step reached.
 */
package syronor.support.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import app.AppCase;
import syronor.execreate.dimensioncross.resources.R;
import syronor.support.kemcoeulalib.FullscreenActivity;

public class LocalNotificationTest extends AppCase {

	private Activity game;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void setUpGame() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification shown() {
		// Every notification uses the same ID, so each post replaces the last and this returns the
		// most recent one.
		return shadowOf(notifications).getNotification(localNotification.NOTIFICATION_ID);
	}

	/** Fires the pending alarm: the service runs with its intent. */
	private void fire() {
		// getNextScheduledAlarm also removes the alarm from the shadow's list, so a later null
		// means the service scheduled no new one.
		Intent intent = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildIntentService(NotificationIntentService.class, intent).handleIntent();
	}

	@Test
	public void notificationOpensThePlayMainActivity() {
		localNotification.localNotificationSet(game, "Stamina is full");
		Notification notification = shown();
		assertEquals(context().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.small_icon, notification.getSmallIcon().getResId());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FullscreenActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void alarmChainShowsEachMessageAndWrapsOnlyWhenRepeating() {
		long before = System.currentTimeMillis();
		localNotification.almOn(game, new String[]{"A", "B"}, new String[]{"first", "second"}, new long[]{60000, 120000});
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// A 60000 ms first delay gives a trigger time between before + 60000 and now + 60000, so
		// it is counted from the call.
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

		fire();
		assertEquals("first", shown().extras.getString(Notification.EXTRA_TEXT));
		assertEquals("A", shown().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, localNotification.loadAlmCnt(context()));
		// The next message comes after its own delay.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= before + 120000);

		fire();
		assertEquals("second", shown().extras.getString(Notification.EXTRA_TEXT));
		// After the second and last message, a chain started without the repeat flag schedules
		// nothing more.
		assertNull("a one-shot chain ends", alarms.getNextScheduledAlarm());

		localNotification.almOn(context(), new String[]{"A", "B"}, new String[]{"first", "second"}, new long[]{60000, 120000}, true);
		fire();
		fire();
		assertEquals("second", shown().extras.getString(Notification.EXTRA_TEXT));
		// With repeat on, the counter wraps to 0 after the last of the two messages, so the third
		// fire shows the first message again.
		assertEquals(0, localNotification.loadAlmCnt(context()));
		fire();
		assertEquals("first", shown().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void withoutAnIconEntryTheAppIconIsUsed() {
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
				.applicationInfo.metaData.remove("com.google.firebase.messaging.default_notification_icon");
		localNotification.localNotificationSet(game, "Stamina is full");
		assertEquals(context().getApplicationInfo().icon, shown().getSmallIcon().getResId());
	}

	@Test
	public void unequalLengthsScheduleNothing() {
		// Title, message and delay arrays of lengths 1, 2 and 2 schedule no alarm and only show an
		// error toast.
		localNotification.almOn(game, new String[]{"A"}, new String[]{"first", "second"}, new long[]{60000, 120000});
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals("notification title or message or delay error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void almOffCancelsThePendingAlarm() {
		// The single-message form schedules one alarm, and almOff cancels it before it fires.
		localNotification.almOn(game, "title", "message", 60000);
		localNotification.almOff(game);
		assertNull(alarms.getNextScheduledAlarm());
	}
}
