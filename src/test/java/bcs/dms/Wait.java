package bcs.dms;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the main looper until a condition holds: background tasks run on real threads.
 */
public class Wait
{
	public static void until(Callable<Boolean> done) throws Exception
	{
		// Gives up after 30 seconds, checking every 20 ms.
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

	/**
	 * Holds the app's tasks, which run one after another, until the returned latch counts down.
	 */
	public static CountDownLatch holdTasks()
	{
		final CountDownLatch held = new CountDownLatch(1);
		// AsyncTask.execute uses the serial executor, so every task queued later waits behind this
		// one.
		AsyncTask.execute(() -> { try { held.await(); } catch(InterruptedException e) {} });
		return held;
	}

	/**
	 * Runs the main looper until every task queued so far has run and its result is delivered.
	 */
	public static void forQueuedTasks() throws Exception
	{
		final CountDownLatch ran = new CountDownLatch(1);
		// In serial order, this runs only after every task queued before it.
		AsyncTask.execute(ran::countDown);
		until(() -> ran.getCount() == 0);
		// One more idle, so the onPostExecute posted by the last task runs.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
