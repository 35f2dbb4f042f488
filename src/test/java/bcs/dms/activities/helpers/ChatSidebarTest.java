/*
 * Exercises the chat sidebar on the main screen of the alice login. The setup sends two messages
 * from the bob login and waits until his row is visible; item finds a row by name, popup settles
 * the main looper before looking up the dialog tagged popup, and currents fetches the chat list
 * from the server. The tests cover opening, reading and answering a chat, removing one in edit
 * mode, and how live server events reach the sidebar, an open chat and the action bar counters.
 */
package bcs.dms.activities.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.LoadedUrls;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.activities.MainActivity;
import bcs.dms.api.Chat;
import bcs.dms.api.Requester;
import bcs.dms.api.User;
import bcs.dms.fragments.popups.ChatPopup;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.interfaces.BaseInterface;

public class ChatSidebarTest extends AppTest
{
	private MainActivity main;
	/**
	 * User JSON in the shape the events carry, used as the sender of every raised chat event.
	 */
	private static final String BOB = "{\"id\":102,\"nickname\":\"Bob\",\"channel\":\"c102b\",\"picture\":{\"small\":\"/bob_small.png\"}}";

	/**
	 * Alice's main screen, once Bob's chat is listed in her sidebar.
	 */
	@Before
	public void bobHasWrittenToAlice() throws Exception
	{
		WebViewUtilities.initialize(context(), true);
		User.login("bob", "bob-pass");
		// Two lines in the same second
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		// Both messages go to id 101, and the sidebar row must show the later one, Hi Alice, as
		// the first test checks.
		Chat.message(101, "Hi");
		Chat.message(101, "Hi Alice");
		main = loggedIn("alice", "alice-pass");
		// item returns null until the row exists, so the null check comes first; a row that exists
		// must also be visible.
		Wait.until(() -> item("Bob") != null && item("Bob").getVisibility() == View.VISIBLE);
	}

	private ViewGroup item(String name)
	{
		ViewGroup sidebar = (ViewGroup)main.findViewById(R.id.chats_sidebar);
		// Child 0 is skipped, so only children from index 1 are compared by their chat_user_name
		// text; no match gives null.
		for(int i = 1; i < sidebar.getChildCount(); i++)
			if(((TextView)sidebar.getChildAt(i).findViewById(R.id.chat_user_name)).getText().toString().equals(name))
				return (ViewGroup)sidebar.getChildAt(i);
		return null;
	}

	private static int image(View view)
	{
		// Reads which drawable resource the ImageView was created from, so icon state can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView)view).getDrawable()).getCreatedFromResId();
	}

	private ChatPopup popup()
	{
		// Idling the main looper first lets pending fragment transactions commit, so a popup just
		// shown or just dismissed is seen.
		shadowOf(Looper.getMainLooper()).idle();
		return (ChatPopup)main.getSupportFragmentManager().findFragmentByTag("popup");
	}

	private JSONArray currents() throws Exception
	{
		return Requester.doRequest("chat/currents_with_message").getResponseArray();
	}

	@Test
	public void aListedChatOpensIsReadAndSends() throws Exception
	{
		ViewGroup bob = item("Bob");
		assertEquals("Hi Alice", ((TextView)bob.findViewById(R.id.chat_message)).getText().toString());
		// The arrow starts on and must switch to off after the tap, while the chat's read flag on
		// the server becomes 1.
		assertEquals(R.drawable.chat_right_arrow_on, image(bob.findViewById(R.id.chat_right_arrow)));

		tap(bob);
		View chat = popup().getView();
		assertTrue(LoadedUrls.ALL.contains("javascript:clear_messages()"));
		// Log messages are expected with false and a space after the comma, unlike the live echo
		// awaited later, so each pattern is kept exact.
		assertTrue(LoadedUrls.ALL.toString().contains("javascript:generate_new_message(\"Hi\", false, "));
		assertTrue(LoadedUrls.ALL.toString().contains("javascript:generate_new_message(\"Hi Alice\", false, "));
		assertEquals(R.drawable.chat_right_arrow_off, image(bob.findViewById(R.id.chat_right_arrow)));
		Wait.until(() -> currents().getJSONObject(0).getInt("read") == 1);

		EditText input = (EditText)chat.findViewById(R.id.new__message);
		// Three successive edits act as typing; the assertion below expects only one chat:typing
		// event for 102 from them.
		input.setText("H");
		input.setText("He");
		input.setText("Hello Bob");
		tap(chat.findViewById(R.id.send));
		// The log of the chat with id 102 must grow to three lines: the two from the setup plus
		// the one just sent.
		Wait.until(() -> Requester.doRequest("https://android.campusapp.example/chat/log/102").getResponseArray().length() == 3);
		assertEquals(1, server.events(102, "chat:typing"));
		// The server's echo of the message reaches the open chat
		Wait.until(() -> LoadedUrls.ALL.toString().contains("generate_new_message(\"Hello Bob\",true, "));

		// The system restores the open popup without its chat, and it still closes
		controller.recreate();
		// recreate replaces the activity, so main is fetched again before the restored popup is
		// looked up.
		main = (MainActivity)controller.get();
		popup().dismiss();
		assertNull(popup());
	}

	@Test
	public void editModeRemovesAChatAndTheNameOpensTheProfile() throws Exception
	{
		tap(main.findViewById(R.id.chat_edit));
		assertEquals("Done", ((TextView)main.findViewById(R.id.chat_edit)).getText().toString());
		assertEquals(View.VISIBLE, item("Bob").findViewById(R.id.chat_remove).getVisibility());
		// Removing the row drops it from the sidebar at once, and the server's current chat list
		// then becomes empty.
		tap(item("Bob").findViewById(R.id.chat_remove));
		assertNull(item("Bob"));
		Wait.until(() -> currents().length() == 0);

		// A chat opened from a page shows its log once loaded
		new BaseInterface().openChat(102);
		Wait.until(() -> LoadedUrls.ALL.toString().contains("javascript:generate_new_message(\"Hi Alice\", false, "));
		// Tapping the name in the popup closes it and loads the profile of id 102 in the top page.
		tap(popup().getView().findViewById(R.id.chat_user_name));
		assertNull(popup());
		assertEquals("https://app.example/profile?id=102", topUrl(main));
	}

	@Test
	public void liveEventsReachTheSidebarTheOpenChatAndTheCounters() throws Exception
	{
		// raise delivers an event to user 101, the alice login, as if it arrived live from the
		// server.
		server.raise(101, "chat:message", new JSONObject().put("user", new JSONObject(BOB)).put("value", "Are you there?"));
		Wait.until(() -> ((TextView)item("Bob").findViewById(R.id.chat_message)).getText().toString().equals("Are you there?"));
		assertEquals(R.drawable.chat_icon_on, image(main.getSupportActionBar().getCustomView().findViewById(R.id.chat_icon)));

		// With Bob's chat open, the next message must be appended to it, and a typing event must
		// show the indicator.
		tap(item("Bob"));
		server.raise(101, "chat:message", new JSONObject().put("user", new JSONObject(BOB)).put("value", "Still there?"));
		Wait.until(() -> LoadedUrls.ALL.toString().contains("generate_new_message(\"Still there?\",false, "));
		server.raise(101, "chat:typing", new JSONObject().put("user", new JSONObject(BOB)));
		Wait.until(() -> LoadedUrls.ALL.contains("javascript:showTyping()"));

		// The test waits on the views counter, raised last, before reading the messages counter.
		server.raise(101, "notify:message", new JSONObject().put("total", 4));
		server.raise(101, "notify:view", new JSONObject().put("total", 9));
		View bar = main.getSupportActionBar().getCustomView();
		Wait.until(() -> ((TextView)bar.findViewById(R.id.topbar_views).findViewById(R.id.count)).getText().toString().equals("9"));
		assertEquals("4", ((TextView)bar.findViewById(R.id.topbar_messages).findViewById(R.id.count)).getText().toString());
	}
}
