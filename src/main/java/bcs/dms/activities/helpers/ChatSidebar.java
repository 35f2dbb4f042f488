/*
 * Runs a single right-hand sliding chat sidebar, built on SlidingBuilder, as a static singleton:
 * start creates it, resume rebuilds its rows and logs, and end tears it down. gatherChats clears
 * the rows, and GatherChats fetches the current chats. generateChatItem then adds one row per
 * user, keyed by user id in chatItems, and UserChats loads that user's log into a time-sorted
 * MessageList. One shared WebView is moved into a ChatPopup when a chat opens and is filled by
 * populateWebview, with activeUserId and populatedWebview recording which user it shows. After the
 * first successful gather, a LiveEventListener adds incoming messages and shows typing and notice
 * events.
 */
package bcs.dms.activities.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.api.ApiResponse;
import bcs.dms.api.Chat;
import bcs.dms.api.Requester;
import bcs.dms.api.User;
import bcs.dms.api.UserImage;
import bcs.dms.fragments.popups.ChatPopup;
import bcs.dms.live_events.LiveEventListener;
import bcs.dms.live_events.LiveEvents;
import bcs.dms.views.UserImageView;
import bcs.dms.webview.WebViewUtilities;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSidebar extends SlidingBuilder
{
	/**
	 * The only instance; the static methods reach the sidebar through it, and it is null before
	 * start and after end.
	 */
	private static ChatSidebar singleton = null;
	
	private LiveEventListener liveListener;
	private ViewGroup topbarView = null;
	private WebView genericWebview = null;
	/**
	 * User id whose chat holds the shared WebView, or 0 for none; openChat sets it, and
	 * closedChatId and end reset it.
	 */
	private int activeUserId = 0;
	/**
	 * One MessageList per sidebar row, keyed by user id; generateChatItem uses this key to refuse
	 * a second row for the same user.
	 */
	private HashMap<Integer,MessageList> chatItems = new HashMap<Integer,MessageList>();
	/**
	 * Id of the user whose log was last written into the WebView, so populateWebview does not
	 * write it twice; UserChats sets it to 0 to force a rewrite.
	 */
	private int populatedWebview = 0;
	
	/**
	 * Builds only once, so a later call with another Activity keeps the first one until end is
	 * called.
	 */
	public static void start(Activity activity)
	{
		if(singleton == null)
		{
			singleton = new ChatSidebar(activity);
			singleton.build();
		}
	}
	
	/**
	 * Clearing before gathering means every resume rebuilds all rows and logs from the server
	 * rather than merging with stale ones.
	 */
	public static void resume()
	{
		if(singleton != null)
		{
			clearChats();
			singleton.gatherChats();
		}
	}
	
	/**
	 * Only empties the data; the row views are removed separately by gatherChats.
	 */
	public static void clearChats()
	{
		for(int i : singleton.chatItems.keySet())
		{
			MessageList m = singleton.chatItems.get(i);
			
			m.messages.clear();
		}
		
		singleton.chatItems.clear();
	}
	
	/**
	 * Unregisters the live listener so events stop reaching this instance; the next start builds a
	 * fresh sidebar and WebView.
	 */
	public static void end()
	{
		if(singleton != null)
		{
			singleton.activeUserId = 0;
			if(singleton.liveListener != null)
				LiveEvents.removeLiveEventListener(singleton.liveListener);
			singleton.liveListener = null;
			singleton = null;
		}
	}
	
	/**
	 * Margin mode lets a swipe from the screen edge open the sidebar; none turns swiping off.
	 */
	public static void setTouchMode(boolean onoff)
	{
		if(singleton != null)
			singleton.menu.setTouchModeAbove(onoff ? SlidingMenu.TOUCHMODE_MARGIN : SlidingMenu.TOUCHMODE_NONE);
	}
	
	public static void generateTopbarView(ViewGroup parent, boolean attach)
	{
		if(singleton != null)
			singleton.generateTopbar(parent,attach);
	}
	
	public static ViewGroup getTopbarView()
	{
		if(singleton != null)
			return singleton.topbarView;
		
		return null;
	}
	
	/**
	 * Removes the topbar from its current parent so it can be added to another layout; it is
	 * returned even if it had no parent.
	 */
	public static ViewGroup detachAndGetTopbarView()
	{
		ViewGroup detached = null;
		
		if(singleton != null && singleton.topbarView != null)
		{
			detached = singleton.topbarView;
			
			if(singleton.topbarView.getParent() != null)
			{
				ViewGroup parent = (ViewGroup)singleton.topbarView.getParent();
				parent.removeView(singleton.topbarView);
			}
		}
		
		return detached;
	}
	
	/**
	 * Returns true only when the sidebar was showing and this call began closing it.
	 */
	public static boolean closeIfOpen()
	{
		boolean showing = false;
		
		if(singleton != null &&
		   singleton.menu.isMenuShowing())
		{
			singleton.menu.showContent();
			showing = true;
		}
		
		return showing;
	}
	
	/**
	 * The WebView and its page are created once per instance; clear_messages, generate_new_message
	 * and showTyping are later called in that page through javascript: URLs.
	 */
	private ChatSidebar(Activity activity)
	{
		super(activity);
		this.genericWebview = new WebView(activity);
		WebViewUtilities.prepareWebView(genericWebview);
		this.genericWebview.loadUrl("https://android.campusapp.example/chat/generic_log.html");
	}
	
	private void build()
	{
		super.build(SlidingMenu.RIGHT,R.layout.chats);
		this.menu.setOnCloseListener(new CloseChats());
		
		ViewGroup parent = (ViewGroup)this.menu.getMenu().findViewById(R.id.chats_sidebar);
		
		parent.findViewById(R.id.chat_edit).setOnTouchListener(new ShowEdit());
		
		((TextView)parent.findViewById(R.id.chat_titlebar)).setTypeface(Globals.getRegularFont());
		((TextView)parent.findViewById(R.id.chat_edit)).setTypeface(Globals.getRegularFont());
		
		// Turns MenuBuilder's touch mode off while this sidebar is open and back on once it has
		// closed.
		this.menu.setOnOpenListener(new MenuOpened());
		
		this.menu.setOnClosedListener(new MenuClosed());
	}
	
	private void gatherChats()
	{
		ViewGroup parent = (ViewGroup)this.menu.getMenu().findViewById(R.id.chats_sidebar);
		
		// Keep the first child (the title bar), drop all chat items
		for(int i = parent.getChildCount()-1;i > 0;i--)
			parent.removeViewAt(i);
		
		// GatherChats ignores its argument.
		new GatherChats().execute(0);
	}
	
	/**
	 * Inflates only on the first call; later calls ignore parent and attach and keep the existing
	 * view.
	 */
	private void generateTopbar(ViewGroup parent, boolean attach)
	{
		if(this.topbarView == null)
		{
			LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
			
			this.topbarView = (ViewGroup)inflater.inflate(R.layout.actionbar__home__right,parent,attach);
			this.topbarView.setOnTouchListener(new OpenChats());
		}
	}
	
	public static void closedChatId(int user_id)
	{
		if(singleton != null && singleton.activeUserId == user_id)
			singleton.activeUserId = 0;
	}

	public void generateChatItem(User user, String message, boolean read)
	{
		this.generateChatItem(user,message,read,true);
	}
	
	/**
	 * Does nothing if the user already has a row. With firstLoad true the row stays hidden and
	 * UserChats fetches its log; with false it shows at once with an empty message set and no
	 * fetch.
	 */
	public void generateChatItem(User user, String message, boolean read, boolean firstLoad)
	{
		if(!this.chatItems.containsKey(user.getId()))
		{
			LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
			ViewGroup parent = (ViewGroup)this.menu.getMenu().findViewById(R.id.chats_sidebar);
			ViewGroup chatItem = (ViewGroup)inflater.inflate(R.layout.chat_item,parent,false);
			
			((TextView)chatItem.findViewById(R.id.chat_user_name)).setText(user.getUsername());
			((TextView)chatItem.findViewById(R.id.chat_user_name)).setTypeface(Globals.getBoldFont());
			
			UserImageView image = (UserImageView)chatItem.findViewById(R.id.chat_user_icon);
			image.setUser(user);
			image.loadImageSize(UserImage.SMALL);
			((TextView)chatItem.findViewById(R.id.chat_message)).setText(message);
			((TextView)chatItem.findViewById(R.id.chat_message)).setTypeface(Globals.getRegularFont());
			
			// Matches the current edit mode, so rows added while editing also show their remove
			// button.
			chatItem.findViewById(R.id.chat_remove).setVisibility(this.editToggle ? View.VISIBLE : View.GONE);
			chatItem.findViewById(R.id.chat_remove).setOnTouchListener(new RemoveItem(user.getId()));
			
			chatItem.setOnTouchListener(new OpenChat(user.getId()));
			
			// An unread chat lights the row arrow; the topbar icon lights only when that chat is
			// not open, the sidebar is closed and the icon exists.
			if(!read)
			{
				((ImageView)chatItem.findViewById(R.id.chat_right_arrow)).setImageResource(R.drawable.chat_right_arrow_on);
				
				if(this.activeUserId != user.getId() &&
						!this.menu.isMenuShowing() &&
						this.topbarView.findViewById(R.id.chat_icon) != null)
					((ImageView)this.topbarView.findViewById(R.id.chat_icon)).setImageResource(R.drawable.chat_icon_on);
			}
			
			// Hidden until its chat log has been loaded
			if(firstLoad)
				chatItem.setVisibility(View.GONE);
			// Index 1 puts the row just under the title bar. GatherChats walks its array from the
			// end, so for chats A, B, C it inserts C, then B, then A, leaving A, B, C top to
			// bottom.
			parent.addView(chatItem,1);
			
			MessageList messages = new MessageList();
			messages.sidebarItem = chatItem;
			messages.from = user;
			this.chatItems.put(user.getId(),messages);
			
			if(firstLoad)
				new UserChats().execute(messages);
		}
	}
	
	public static void firstChat(User user)
	{
		postChat(user,user.getUsername()+" has not responded to your message");
	}
	
	/**
	 * The chat is posted as unread and opened; because newChat passes open as firstLoad, a new row
	 * stays hidden until its log loads.
	 */
	public static void postChat(User user, String message)
	{
		if(singleton != null)
			singleton.newChat(user,message,false,true);
	}
	
	/**
	 * An existing row only gets its message text replaced; otherwise open is also used as
	 * firstLoad when the row is created.
	 */
	public void newChat(User user, String message, boolean read, boolean open)
	{
		if(this.chatItems.containsKey(user.getId()))
			((TextView)this.chatItems.get(user.getId()).sidebarItem.findViewById(R.id.chat_message)).setText(message);
		else
			this.generateChatItem(user,message,read,open);
		
		if(open)
			this.openChat(user.getId());
	}
	
	/**
	 * Writes a user's log into the WebView only if that user's chat is active and not already
	 * shown. It runs on the UI thread, the only one that may call the WebView.
	 */
	private synchronized void populateWebview(MessageList list)
	{
		// Writes nothing unless this list belongs to the active chat and that log is not already
		// shown.
		if(this.activeUserId != list.from.getId() ||
			this.populatedWebview == list.from.getId())
			return;
		
		// Clears the page, then replays the whole set in TreeSet order, oldest first.
		this.genericWebview.loadUrl("javascript:clear_messages()");
		for(Message m : list.messages)
			this.genericWebview.loadUrl("javascript:generate_new_message(\""+StringEscapeUtils.escapeEcmaScript(m.message)+"\", "+(m.echo?"true":"false")+", "+m.when.getTime()+")");
		
		this.populatedWebview = list.from.getId();
	}
	
	/**
	 * Android lets a view have only one parent, so the shared WebView is detached from any earlier
	 * popup before being given to the new one.
	 */
	private void openChat(int id)
	{
		if(this.chatItems.containsKey(id))
		{
			this.menu.showContent();
			ChatPopup popup = ChatPopup.createInstance(this.activity,this.chatItems.get(id).from);
			
			if(this.genericWebview.getParent() != null)
				((ViewGroup)this.genericWebview.getParent()).removeView(this.genericWebview);
			
			popup.setWebview(this.genericWebview);
			
			// Must be set before populateWebview, which writes only for the active user.
			this.activeUserId = id;
			
			this.populateWebview(this.chatItems.get(id));
			
			((ImageView)this.chatItems.get(id).sidebarItem.findViewById(R.id.chat_right_arrow)).setImageResource(R.drawable.chat_right_arrow_off);
			
			Globals.showPopup(popup);
			
			// Marks the chat read on the server off the UI thread.
			new ReadChat().execute(id);
		}
	}
	
	/**
	 * One chat line; echo is true when the current user sent it.
	 */
	public class Message implements Comparable<Message>
	{
		public String message;
		public boolean echo;
		public boolean closed;
		public boolean read;
		public Date when;
		
		/**
		 * Orders by time, then text, then echo with false first. For two lines at the same time,
		 * "hi" sorts before "ok". It returns 0 only when equals is true, so the TreeSet drops
		 * exact duplicates.
		 */
		public int compareTo(Message another)
		{
			// TreeSet relies on this ordering, so messages of the same time are told apart as
			// equals does.
			int order = this.when.compareTo(another.when);
			if(order == 0)
				order = this.message.compareTo(another.message);
			return order != 0 ? order : Boolean.valueOf(this.echo).compareTo(another.echo);
		}
		
		public boolean equals(Object obj)
		{
			if(obj instanceof Message)
			{
				Message another = (Message)obj;
				return (this.message.equals(another.message) &&
						this.when.equals(another.when) &&
						this.echo == another.echo);
			} else
				return super.equals(obj);
		}
	}
	
	/**
	 * A user's sorted log together with that user's sidebar row.
	 */
	public class MessageList
	{
		public TreeSet<Message> messages = new TreeSet<Message>();
		public ViewGroup sidebarItem;
		public User from;
	}
	
	/**
	 * Whether the sidebar is in edit mode, where each row shows its remove button.
	 */
	boolean editToggle = false;
	
	/**
	 * Returns 1 when the log was parsed and null on a network failure or a missing row, and
	 * onPostExecute reveals the row only for 1, so a failed load leaves it hidden.
	 */
	private class UserChats extends AsyncTask<MessageList,Integer,Integer>
	{
		MessageList ml;
		
		@Override
		protected Integer doInBackground(MessageList... params)
		{
			if(params.length == 0)
				return null;
			
			this.ml = params[0];
			
			ApiResponse response = null;
			
			try {
				// Runs off the UI thread; the log is written into the WebView once it is back on it.
				response = Requester.doRequest("https://android.campusapp.example/chat/log/"+this.ml.from.getId());
			} catch (IOException e) {
				return null;
			}
			
			JSONArray messages = response.getResponseArray();
			
			// The row may have been removed by RemoveItem or clearChats while the request ran, so
			// its log is then discarded.
			if(messages != null &&
			   ChatSidebar.this.chatItems.containsKey(this.ml.from.getId()))
			{
				// SimpleDateFormat is not thread-safe, so each task makes its own.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ssZ", Locale.ENGLISH);
				
				for(int i = 0;i < messages.length();i++)
				{
					try{
						JSONObject item = messages.getJSONObject(i);
						Message message = new Message();
						message.message = item.getString("message");
						// Lines sent by the current user are marked as echoes.
						message.echo = item.getInt("sender_id") == Globals.currentUser.getId();
						message.closed = item.getInt("closed") != 0;
						message.read = item.getInt("closed") != 0;
						// Drop the colon in the zone offset so "Z" can parse it
						message.when = df.parse(item.getString("time").replaceAll(":(\\d\\d)$","$1"));
						
						// Bad items are skipped one by one, so a single bad entry does not lose
						// the rest of the log; duplicates collapse in the set.
						this.ml.messages.add(message);
					} catch(JSONException e) {continue;}
					catch(ParseException e) {continue;}
				}
				
				return 1;
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Integer i)
		{
			if(i != null)
			{
				this.ml.sidebarItem.setVisibility(View.VISIBLE);
				
				// An open chat may show its log from before it loaded, so it is written again
				if(ChatSidebar.this.activeUserId == this.ml.from.getId())
					ChatSidebar.this.populatedWebview = 0;
				// Only writes if this user's chat is active; the reset above forces an already
				// shown log to be replaced.
				ChatSidebar.this.populateWebview(this.ml);
			}
		}
	}
	
	private class ReadChat extends AsyncTask<Integer,Void,Void>
	{
		@Override
		protected Void doInBackground(Integer... params)
		{
			Chat.updateRead(params[0]);
			return null;
		}
	}
	
	/**
	 * Acts on the first touch event of a gesture; after the row and entry are gone, later events
	 * of the same gesture find no key. The row is removed locally before the server is told.
	 */
	private class RemoveItem implements View.OnTouchListener
	{
		int user_id;
		
		public RemoveItem(int user_id)
		{
			this.user_id = user_id;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(ChatSidebar.this.chatItems.containsKey(this.user_id))
			{
				ViewGroup chatItem = ChatSidebar.this.chatItems.get(this.user_id).sidebarItem;
				((ViewGroup)chatItem.getParent()).removeView(chatItem);
				ChatSidebar.this.chatItems.remove(this.user_id);
				new DoRemove().execute(this.user_id);
			}
			
			// Always consumes the touch, so it does not reach the row's OpenChat listener
			// underneath.
			return true;
		}
	}
	
	private class DoRemove extends AsyncTask<Integer,Integer,Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params)
		{
			Chat.removeChat(params[0]);
			return null;
		}
	}
	
	/**
	 * Toggles on the down event only and relabels the button "Done" or "Edit" to match.
	 */
	private class ShowEdit implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				ChatSidebar.this.editToggle = !ChatSidebar.this.editToggle;
				
				for(MessageList item : chatItems.values())
					item.sidebarItem.findViewById(R.id.chat_remove).setVisibility(ChatSidebar.this.editToggle ? View.VISIBLE : View.GONE);
				
				((TextView)ChatSidebar.this.menu.getMenu().findViewById(R.id.chat_edit)).setText(ChatSidebar.this.editToggle ? "Done" : "Edit");
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * The request runs in the background; rows are built in onPostExecute because views may be
	 * changed only on the UI thread.
	 */
	private class GatherChats extends AsyncTask<Integer,Integer,ApiResponse>
	{
		@Override
		protected ApiResponse doInBackground(Integer... params)
		{
			ApiResponse response = null;
			
			try {
				response = Requester.doRequest("chat/currents_with_message");
			} catch (IOException e) {
				return null;
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(ApiResponse response)
		{
			if(response != null)
			{
				JSONArray messages = response.getResponseArray();
				
				if(messages != null)
				{
					User user = null;
					JSONObject item = null;
					
					for(int i = messages.length()-1;i >= 0;i--)
					{
						try {
							item = messages.getJSONObject(i);
							user = new User(item.getJSONObject("user"));
							// A read value of 1 marks the chat as read; any other value lights its
							// arrow.
							generateChatItem(user,item.getString("content"),item.getInt("read") == 1);
						} catch (JSONException e) {}
					}
					
					// The live listener is registered once, after the first gather whose response
					// parsed into an array.
					if(liveListener == null)
					{
						liveListener = new LiveEventer();
						LiveEvents.addLiveEventListener(liveListener);
					}
				}
			}
		}
	}
	
	private class MenuOpened implements SlidingMenu.OnOpenListener
	{
		@Override
		public void onOpen()
		{
			MenuBuilder.setTouchMode(false);
		}
	}
	
	private class MenuClosed implements SlidingMenu.OnClosedListener
	{
		@Override
		public void onClosed()
		{
			MenuBuilder.setTouchMode(true);
		}
	}
	
	/**
	 * Opens the sidebar and turns the topbar icon off; returning false lets other handlers see the
	 * touch.
	 */
	private class OpenChats implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				ChatSidebar.this.menu.showMenu(true);
				((ImageView)ChatSidebar.this.topbarView.findViewById(R.id.chat_icon)).setImageResource(R.drawable.chat_icon_off);
				
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			}
			
			return false;
		}
	}
	
	/**
	 * Opens the chat of the row's user on the down event.
	 */
	private class OpenChat implements View.OnTouchListener
	{
		private int id;
		
		public OpenChat(int user_id)
		{
			this.id = user_id;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				ChatSidebar.this.openChat(this.id);
			}
			
			return false;
		}
	}
	
	private class CloseChats implements SlidingMenu.OnCloseListener
	{
		@Override
		public void onClose()
		{
			ChatSidebar.this.menu.getMenu().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
	}
	
	/**
	 * The message, typing and notice keys are checked independently, so one response can trigger
	 * more than one of them; a malformed part is skipped without affecting the others.
	 */
	private class LiveEventer implements LiveEventListener
	{
		@Override
		public void handleResponse(JSONObject response)
		{
			// First, let's handle when we have an inbound chat
			if(response.has("chat:message") ||
			   response.has("chat:echo"))
			{
				try {
					JSONObject item = response.getJSONObject(response.has("chat:message") ? "chat:message" : "chat:echo");
					User user = new User(item.getJSONObject("user"));

					Message message = new Message();
					message.closed = false;
					message.echo = response.has("chat:echo");
					message.read = false;
					message.when = new Date();
					message.message = item.getString("value");

					boolean isNew = false;

					// An unknown user gets a visible row at once, without a log fetch and without
					// opening the chat.
					if(!ChatSidebar.this.chatItems.containsKey(user.getId()))
					{
						// A new chat gets its sidebar item without being opened
						isNew = true;
						newChat(user,message.message,true,false);
					}
					// Otherwise, we just need to update the bottom-line message in the sidebar
					else
					{
						// An echo of the user's own line does not replace the row's preview text,
						// while incoming lines do.
						if(!message.echo)
							((TextView)ChatSidebar.this.chatItems.get(user.getId()).sidebarItem.findViewById(R.id.chat_message)).setText(message.message);
					}
					
					((ImageView)ChatSidebar.this.chatItems.get(user.getId()).sidebarItem.findViewById(R.id.chat_right_arrow)).setImageResource(R.drawable.chat_right_arrow_on);

					// Add the message to the appropriate thread
					ChatSidebar.this.chatItems.get(user.getId()).messages.add(message);

					// If the chat is open, display the new message
					if(ChatSidebar.this.activeUserId == user.getId() &&
							!(isNew && message.echo))
					{
						// An open chat gets just the new line appended rather than a full rebuild;
						// this is skipped when the chat is new and the line is an echo.
						ChatSidebar.this.genericWebview.loadUrl("javascript:generate_new_message(\""+StringEscapeUtils.escapeEcmaScript(message.message)+"\","+(response.has("chat:message") ? "false" : "true")+", "+message.when.getTime()+")");
						// Lines that arrive while the chat is open are marked read on the server
						// right away.
						new ReadChat().execute(user.getId());
					}
					
					// Same rule as in generateChatItem for lighting the topbar icon.
					if(ChatSidebar.this.activeUserId != user.getId() &&
							!ChatSidebar.this.menu.isMenuShowing() &&
							ChatSidebar.this.topbarView.findViewById(R.id.chat_icon) != null)
						((ImageView)ChatSidebar.this.topbarView.findViewById(R.id.chat_icon)).setImageResource(R.drawable.chat_icon_on);
						
				} catch (JSONException e) {}
			}
			
			if(response.has("chat:typing"))
			{
				try {
					JSONObject item = response.getJSONObject("chat:typing");
					User user = new User(item.getJSONObject("user"));
					
					if(ChatSidebar.this.activeUserId == user.getId())
					{
						// Shows the typing indicator only in the chat that is open.
						ChatSidebar.this.genericWebview.loadUrl("javascript:showTyping()");
					}
					
				} catch (JSONException e) {}
			}
			
			if(response.has("chat:notice"))
			{
				try {
					JSONObject item = response.getJSONObject("chat:notice");
					User user = new User(item.getJSONObject("user"));
					
					if(ChatSidebar.this.activeUserId == user.getId())
					{
						// Notices are shown only in the active chat and are never added to its
						// MessageList, so they are lost when the log is rebuilt.
						ChatSidebar.this.genericWebview.loadUrl("javascript:generate_new_message(\""+StringEscapeUtils.escapeEcmaScript(item.getString("value"))+"\",false)");
					}
					
				} catch (JSONException e) {}
				
			}
		}
	}
}
