package bcs.dms.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bcs.dms.R;
import bcs.dms.Wait;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest
{
	@Test
	public void withoutAnAnswerShowsTheTryAgainScreen() throws Exception
	{
		final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
		Wait.until(() -> activity.findViewById(R.id.click_try_again) != null);
	}
}
