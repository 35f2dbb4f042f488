/*
 * Shows a message page in a WebView with a text field and send icon beneath it, for either
 * replying to an existing message or writing a first message to a user. The factories fix the page
 * URL and set messageId or userId, which later decides whether a send is a reply or a new message.
 * onCreateView inflates the layout into the container, wires the resize, typing and send
 * listeners, and loads the page through a swap client whose finishedSwap callback reveals the send
 * bar. Sending echoes the text into the page by JavaScript, then posts it on a background task.
 */
package bcs.dms.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import bcs.dms.R;
import bcs.dms.api.Message;
import bcs.dms.views.OnSizeChanged;
import bcs.dms.views.SizeChangeLinearLayout;
import bcs.dms.webview.WebViewUtilities;
import bcs.dms.webview.clients.SwapWebViewClient;
import bcs.dms.webview.clients.SwapWebViewListener;

import org.apache.commons.lang3.StringEscapeUtils;

public class MessageFragment extends MainAreaFragment implements SwapWebViewListener {
	
	SwapWebViewClient client;
	
	private String						url; 
	private int							userId;
	private int							messageId;
	
	private WebView						webView						=	null;
	private EditText					input						=	null;
	private ImageView					button						=	null;
	private SizeChangeLinearLayout		webArea;
	
	/**
	 * Opens the page of a new message to the user; sending starts the conversation.
	 */
	public static MessageFragment createForUser(int user_id) {
		MessageFragment		fragment		=	new MessageFragment();
		
		// Only userId is set, so messageId stays 0 and DoSend takes the send branch.
		fragment.url		=	"https://app.example/messages/new?id=" + user_id;
		fragment.userId		=	user_id;
		
		return			fragment;
	}
	
	public static MessageFragment createInstance(int message_id) {
		MessageFragment		fragment		=	new MessageFragment();
		
		// Only messageId is set, so DoSend replies to this message.
		fragment.url		=	"https://app.example/messages/read?id=" + message_id;
		fragment.messageId	=	message_id;
		
		return			fragment;
	}
	
	public static MessageFragment createInstance(String url) {
		MessageFragment			fragment		=	new MessageFragment();
		
		fragment.url		=	"https://app.example/" + url;
		
		// Splitting on runs of non-digits leaves an empty first element when the path starts with
		// a letter: "messages/read?id=42" gives ["", "42"], so tmp[1] is 42; a path with no digits
		// leaves messageId at 0.
		String[]				tmp				=	url.split("\\D+");
		if(tmp.length > 1) 
			fragment.messageId	=	Integer.parseInt(tmp[1]);
		
		return			fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View								v						=	super.onCreateView(inflater, container, savedInstanceState);
		
		// Passing container as root attaches the layout to it and returns the container, so
		// webArea lives in the container; onDestroyView has to detach it.
		webArea		=	(SizeChangeLinearLayout)inflater.inflate(R.layout.popup__message, container).findViewById(R.id.popup__message);
		webView		=	(WebView)webArea.findViewById(R.id.popup__message__webview);
		input		=	(EditText)webArea.findViewById(R.id.popup__message__new);
		button		=	(ImageView)webArea.findViewById(R.id.popup__message__send);
		webArea.setOnSizeChanged(new ShowKeyboard());
		input.addTextChangedListener(new ResetLayout());
		button.setOnTouchListener(new SendMessage());
		
		client			=	new SwapWebViewClient(R.id.popup__message__loader);
		// Registering this fragment makes finishedSwap show the send bar once the client reports
		// the swap; onDestroyView unregisters it.
		client.swapListeners.add(this);
		
		WebViewUtilities.prepareWebView(webView, client);
		webView.loadUrl(url);
		
		return			v;
	}
	
	@Override
	public void onDestroyView() {
		((ViewGroup)webArea.getParent()).removeView(webArea);
		
		webArea			=	null;
		webView			=	null;
		input			=	null;
		
		client.swapListeners.remove(this);
		
		super.onDestroyView();
	}
	
	////////////////////////////////////////////////////////
	
	@Override
	public void finishedSwap() {
		((ViewGroup)button.getParent()).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Typing scrolls the page to the bottom, updates the send icon colour and forces a relayout of
	 * the web area.
	 */
	private class			ResetLayout			implements			TextWatcher  {
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * The icon goes grey only when no text is left.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The null checks cover text events that arrive after onDestroyView has cleared the
			// view fields.
			if(webView != null)
				webView.loadUrl("javascript:scroll_to_bottom();");
			
			if(button != null) {
				if(s.length() == 0)
					button.setImageResource(R.drawable.chat_send_grey);
				else
					button.setImageResource(R.drawable.chat_send_blue);
			}
		}

		public void  afterTextChanged(Editable s) {
			webView.invalidate();
			webArea.invalidate();
			webArea.requestLayout();
		}
	}
	
	///////////////////////////////////////////////////////
	
	private class				ShowKeyboard			implements			OnSizeChanged {

		public void			onSizeChanged				(View v, int w, int h, int oldW, int oldH) {
			// A smaller new height, such as 1200 to 700 px when the keyboard opens, scrolls the
			// page to its last message; growth only relayouts.
			if(h<oldH)
				webView.loadUrl("javascript:scroll_to_bottom();");
			
			webView.invalidate();
			webArea.invalidate();
			webArea.requestLayout();
		}
	}
	
	///////////////////////////////////////////////////////
	
	private class				SendMessage				implements			View.OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {
			
			// onTouch runs for every touch event, but the field is cleared on the first one, so
			// the later move and up events see length 0 and nothing is sent twice.
			if(input.getText().length() != 0) {
				// escapeEcmaScript escapes quotes and backslashes so the text stays inside the
				// single-quoted literal, for example it's becomes it\'s.
				webView.loadUrl("javascript:generate_new_echo('" + StringEscapeUtils.escapeEcmaScript(input.getText().toString()) + "');");
				// The text is read again before setText clears it; the network call runs off the
				// UI thread.
				new DoSend()							.execute(input.getText().toString());
				input.setText("");
				button.setImageResource(R.drawable.chat_send_grey);
			}
			
			// Returning false leaves the event unconsumed.
			return false;
		}
	}
	
	///////////////////////////////////////////////////////
	
	private class			DoSend					extends				AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// messageId wins when both ids are set; with both at 0 nothing is sent.
			if(messageId != 0)
				Message.reply(messageId, params[0]);
			else if(userId != 0)
				Message.send(userId, params[0]);
			
			return			null;
		}
	}
}
