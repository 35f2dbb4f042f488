/*
 * Checks picture loading for a user. show builds a view from the alice JSON, asks for a size and
 * waits for a drawable. A small picture is fetched 48 pixels wide and cached under userpics, is
 * shown again with the server shut down, and its file is deleted once the image database records
 * an access of another image with a very large value.
 */
package bcs.dms.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.Wait;
import bcs.dms.api.User;
import bcs.dms.api.UserImage;
import bcs.dms.utilities.RequestUtilities;
import standin.StandInServer;

public class UserImageViewTest extends AppTest
{
	private static final String ALICE = "{\"id\":101,\"nickname\":\"Alice\",\"picture\":{\"small\":\"/alice_small.png\",\"large\":\"/alice_large.png\"}}";

	private UserImageView show(int size) throws Exception
	{
		final UserImageView view = new UserImageView(context());
		view.setUser(new User(new JSONObject(ALICE)));
		view.loadImageSize(size);
		Wait.until(() -> view.getDrawable() != null);
		return view;
	}

	@Test
	public void aPictureIsFetchedCachedAndEvictedWhenTheCacheIsFull() throws Exception
	{
		assertEquals(96, RequestUtilities.getThumbnail("/bob_large.png").getWidth());
		assertEquals(48, show(UserImage.SMALL).getDrawable().getIntrinsicWidth());
		File cached = new File(context().getFilesDir(), "userpics/alice_small.png");
		assertTrue(cached.exists());

		StandInServer.shutDown();
		show(UserImage.SMALL);

		new UserImage.UserImageDbHelper(context()).accessedImage("/big.png", 99999990f);
		assertFalse(cached.exists());
	}
}
