/*
 * Follows the device's registration and keep-alive across the main screen's lifecycle. After
 * startup logs in, background tasks are held while MainActivity opens, then the test waits until
 * the registration is stored and known to the server for user 101. In front the device is alive
 * and the heartbeat refreshes the session; after pause it is idle and a repeating alarm every
 * 60000 ms refreshes it; on resume it is alive again, no alarm is left and the registration id is
 * unchanged.
 */
package bcs.dms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import bcs.dms.AppTest;
import bcs.dms.Wait;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.StartupActivity;
import bcs.dms.utilities.SharedDataUtility;

public class HeartbeatReceiverTest extends AppTest
{
	@Test
	public void theDeviceRegistersOnceAndKeepsTheSessionAliveInFrontAndBehind() throws Exception
	{
		SharedDataUtility.setLogin(context(), 0, "alice", "alice-pass");
		final StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Wait.until(() -> shadowOf(start).peekNextStartedActivity() != null);
		// Registering takes a while on a phone: here it waits behind a held task
		CountDownLatch held = Wait.holdTasks();
		next(start, MainActivity.class);
		held.countDown();
		Wait.until(() -> SharedDataUtility.registeredVersion(context()) == 1);
		final String device = SharedDataUtility.registrationId(context());
		assertTrue(server.registration(device).startsWith("by 101 (android, "));
		// The first resume's keep-alive goes out once the device is registered
		Wait.until(() -> "alive".equals(server.deviceState(device)));
		// In front, the heartbeat thread refreshes
		Wait.until(() -> server.refreshes(101) >= 1);

		controller.pause();
		Wait.until(() -> "idle".equals(server.deviceState(device)));
		ShadowAlarmManager alarms = shadowOf((AlarmManager)context().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		final int refreshed = server.refreshes(101);
		// Firing the alarm by hand must cause exactly one more refresh.
		alarms.fireAlarm(alarm);
		Wait.until(() -> server.refreshes(101) == refreshed + 1);

		controller.resume();
		Wait.until(() -> "alive".equals(server.deviceState(device)));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(device, SharedDataUtility.registrationId(context()));
	}
}
