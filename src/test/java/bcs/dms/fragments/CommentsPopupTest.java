/*
 * Tests the comments popup of a tagline. The setup posts tagline 1 as the alice login and adds one
 * comment each from the bob and carol logins; open logs a user in, asks the page interface to open
 * a tagline, waits for the popup's main view and returns its list. The owner sees one collapsed
 * row per commenter, another user sees only their own thread expanded, and a popup closed before
 * its data arrives is not built.
 */
package bcs.dms.fragments;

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

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.activities.MainActivity;
import bcs.dms.api.Tagline;
import bcs.dms.api.TaglineComment;
import bcs.dms.api.User;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.interfaces.BaseInterface;

public class CommentsPopupTest extends AppTest
{
	private MainActivity main;

	/**
	 * Alice's tagline, with comments from Bob and from Carol.
	 */
	@Before
	public void commentedTagline() throws Exception
	{
		WebViewUtilities.initialize(context(), true);
		User.login("alice", "alice-pass");
		// The returned id must be 1, since the comments and each open call below refer to tagline
		// 1.
		assertEquals(1, Tagline.postTagline("Out for coffee"));
		User.login("bob", "bob-pass");
		// Each comment targets tagline 1 with owner id 101 and is posted while its author is the
		// logged-in user.
		TaglineComment.postTaglineComment(1, 101, "Where?");
		User.login("carol", "carol-pass");
		TaglineComment.postTaglineComment(1, 101, "Enjoy");
	}

	private ViewGroup open(String login) throws Exception
	{
		return open(login, "1");
	}

	private ViewGroup open(String login, String tagline) throws Exception
	{
		// Derives the password as the login plus -pass, so bob gives bob-pass.
		main = loggedIn(login, login + "-pass");
		new BaseInterface().openTagline(tagline);
		Wait.until(() -> main.findViewById(R.id.main).getVisibility() == View.VISIBLE);
		return (ViewGroup)main.findViewById(R.id.popup__comments__list);
	}

	private static String text(View view, int id)
	{
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void theOwnerSeesEachThreadCollapsedAndAnswersInIt() throws Exception
	{
		ViewGroup list = open("alice");
		assertEquals("Out for coffee", text(list.getChildAt(0), R.id.popup__comment__text));
		// Child 0 is the tagline itself, then one row per commenter: Bob and Carol make three.
		assertEquals(3, list.getChildCount());

		ViewGroup bob = (ViewGroup)list.getChildAt(1);
		View single = bob.findViewById(R.id.popup__comments_single);
		View thread = bob.findViewById(R.id.popup__comments_thread);
		assertEquals("Where?", text(single, R.id.popup__comment__text));
		assertEquals(View.GONE, thread.getVisibility());
		// Tapping the collapsed comment expands its thread; the close control collapses it again.
		tap(single);
		assertEquals(View.VISIBLE, thread.getVisibility());
		tap(thread.findViewById(R.id.popup__comment__closecomment));
		assertEquals(View.GONE, thread.getVisibility());

		tap(single);
		EditText field = (EditText)thread.findViewById(R.id.popup__comments_thread__add);
		field.setText("The corner cafe");
		ImageView send = (ImageView)thread.findViewById(R.id.send);
		// After text is entered the send icon shows chat_send_blue.
		assertEquals(R.drawable.chat_send_blue, shadowOf(send.getDrawable()).getCreatedFromResId());
		tap(send);
		// The answer appears in the thread at once, third from its last child; the wait then
		// confirms three comments stored on tagline 1.
		assertEquals("The corner cafe", text(((ViewGroup)thread).getChildAt(((ViewGroup)thread).getChildCount() - 3), R.id.popup__comment__text));
		Wait.until(() -> TaglineComment.getComments(1).size() == 3);
	}

	@Test
	public void theOwnerSeesHerTaglineBeforeAnyComment() throws Exception
	{
		User.login("alice", "alice-pass");
		// A second tagline gets id 2 and has no comments, so its list holds the tagline alone.
		assertEquals(2, Tagline.postTagline("Back at work"));
		ViewGroup list = open("alice", "2");
		assertEquals(1, list.getChildCount());
		assertEquals("Back at work", text(list.getChildAt(0), R.id.popup__comment__text));
	}

	@Test
	public void aPopupClosedBeforeItsTaglineArrivesStaysClosed() throws Exception
	{
		main = loggedIn("bob", "bob-pass");
		// With tasks held the loader appears but the tagline is not loaded; back closes the popup
		// before the held work resumes.
		CountDownLatch held = Wait.holdTasks();
		new BaseInterface().openTagline("1");
		Wait.until(() -> main.findViewById(R.id.loader) != null);
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		held.countDown();
		// After every queued task has run, the late result must not build the comments list.
		Wait.forQueuedTasks();
		assertNull(main.findViewById(R.id.popup__comments__list));
	}

	@Test
	public void anotherUserSeesOnlyTheirOwnThreadOpen() throws Exception
	{
		ViewGroup list = open("bob");
		assertEquals(3, list.getChildCount());
		// For a user who is not the owner, the tagline's author heads the list.
		assertEquals("Alice", text(list.getChildAt(0), R.id.popup__comment__username));
		// Child 2 holds Bob's own comment, shown as an expanded thread with no close control and
		// no collapsed form.
		View thread = list.getChildAt(2).findViewById(R.id.popup__comments_thread);
		assertEquals(View.VISIBLE, thread.getVisibility());
		assertEquals("Where?", text(thread, R.id.popup__comment__text));
		assertEquals(View.GONE, thread.findViewById(R.id.popup__comment__closecomment).getVisibility());
		assertTrue(list.getChildAt(2).findViewById(R.id.popup__comments_single) == null);
	}
}
