package bcs.dms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import bcs.dms.AppTest;
import bcs.dms.Wait;
import bcs.dms.utilities.SharedDataUtility;

public class HeartbeatReceiverTest extends AppTest
{
	@Test
	public void theDeviceRegistersOnceAndKeepsTheSessionAliveInFrontAndBehind() throws Exception
	{
		loggedIn("alice", "alice-pass");
		Wait.until(() -> SharedDataUtility.registeredVersion(context()) == 1);
		final String device = SharedDataUtility.registrationId(context());
		assertTrue(server.deviceState(device).startsWith("registered by 101 (android, "));
		// In front, the heartbeat thread refreshes
		Wait.until(() -> server.refreshes(101) >= 1);

		controller.pause();
		Wait.until(() -> "idle".equals(server.deviceState(device)));
		ShadowAlarmManager alarms = shadowOf((AlarmManager)context().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		final int refreshed = server.refreshes(101);
		alarms.fireAlarm(alarm);
		Wait.until(() -> server.refreshes(101) == refreshed + 1);

		controller.resume();
		Wait.until(() -> "alive".equals(server.deviceState(device)));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(device, SharedDataUtility.registrationId(context()));
	}
}
