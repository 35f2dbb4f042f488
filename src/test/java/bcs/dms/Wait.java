package bcs.dms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds: background tasks run on real threads.
 */
public class Wait
{
	public static void until(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while(true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if(done.call())
				return;
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}
}
