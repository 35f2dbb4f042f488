/*
 * Checks that a login sets the premium flag on the global current user, that refreshUser gives
 * null for a wrong password, and that a refreshed user copies its name, channel and small picture
 * into a fresh User.
 */
package bcs.dms.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bcs.dms.AppTest;
import bcs.dms.Globals;
import bcs.dms.webview.WebViewUtilities;

import org.junit.Before;
import org.junit.Test;

public class UserTest extends AppTest
{
	@Before
	public void keepSessions()
	{
		WebViewUtilities.initialize(context(), true);
	}

	@Test
	public void aLoginKnowsPremiumAndARefreshNeedsThePassword() throws Exception
	{
		User.login("bob", "bob-pass");
		assertTrue(Globals.currentUser.isPremium());
		assertNull(User.refreshUser("wrong"));

		User me = new User();
		me.copyInto(User.refreshUser("bob-pass"));
		assertEquals("Bob", me.getUsername());
		assertEquals("c102b", me.getChannel());
		assertEquals("/bob_small.png", me.getPicture("small"));
	}
}
