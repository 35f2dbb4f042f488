/*
 * Hosts a chat with one user. It borrows a WebView given through setWebview and wraps it with a
 * header, a text input and a send button. The whole layout is added to the base popup container,
 * pinned to the top. Typing notices, sent messages and read updates go to the Chat API on
 * AsyncTasks. The inner listeners read the outer fields, so they depend on onCreateView having set
 * them. onDestroyView removes the layout and reports the closed chat to ChatSidebar.
 */
package bcs.dms.fragments.popups;

import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.api.ApiResponse;
import bcs.dms.api.Chat;
import bcs.dms.api.User;
import bcs.dms.api.UserImage;
import bcs.dms.fragments.PopupFragment;
import bcs.dms.views.OnSizeChanged;
import bcs.dms.views.SizeChangeLinearLayout;
import bcs.dms.views.UserImageView;

import java.util.Date;

public class ChatPopup extends PopupFragment {

    User from;
    WebView webView;
    EditText input;
    ImageView button;
    Activity activity;
    ViewGroup webArea;
    UserImageView userImage;
    SizeChangeLinearLayout mainArea;

    /**
     * Time in milliseconds of the last typing notice. Starting at 0 means the first keystroke
     * always sends one.
     */
    private long lastTypingSend = 0;
    private int  typingInterval = 1000; //1 sec

    public static ChatPopup createInstance(Activity activity, User from) {
        ChatPopup item = new ChatPopup();
        item.from = from;
        item.activity = activity;
        return item;
    }

    /**
     * Must be called before the view is created, because onCreateView builds nothing while webView
     * or from is null.
     */
    public void setWebview(WebView webView)
    {
        this.webView = webView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Without both a WebView and a user, the popup shows only the base view from the
        // superclass.
        if(webView != null && from != null) {

            // attachToRoot is false, so the layout is configured fully before it is added to the
            // container further down.
            mainArea = (SizeChangeLinearLayout)inflater.inflate(R.layout.chat_message, getPopupContainer(), false).findViewById(R.id.chat_message);

            input     = (EditText)    mainArea.findViewById(R.id.new__message);
            button    = (ImageView)   mainArea.findViewById(R.id.send);
            userImage = (UserImageView) mainArea.findViewById(R.id.chat_user_image);
            TextView userName = (TextView) mainArea.findViewById(R.id.chat_user_name);

            webArea   = (ViewGroup)mainArea.findViewById(R.id.webview_holder);

            // A View can have only one parent, so the shared WebView is first detached from
            // wherever it was shown. Otherwise addView would throw.
            if(webView.getParent() != null)
                ((ViewGroup)webView.getParent()).removeView(webView);

            webArea.addView(webView);

            userImage.setUser(from);
            userImage.loadImageSize(UserImage.SMALL);
            userName.setText(from.getUsername());
            userName.setTypeface(Globals.getBoldFont());

            // These are two listener instances, but both read the outer from field at touch time.
            userImage.setOnTouchListener(new GoToProfile());
            userName.setOnTouchListener(new GoToProfile());

            // When the area changes size, for example when the soft keyboard shrinks it,
            // ShowKeyboard scrolls and relayouts the web content.
            mainArea.setOnSizeChanged(new ShowKeyboard());
            input.addTextChangedListener(new ResetLayout());
            // SendMessage captures the user now, so it and each DoSend it starts keep their own
            // reference when onDestroyView clears from.
            button.setOnTouchListener(new SendMessage(from));

            // Adds a RelativeLayout rule to the container's params, which requires the container's
            // parent to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getPopupContainer().getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            getPopupContainer().setLayoutParams(params);

            getPopupContainer().addView(mainArea);

            // Calls the page's scroll_to_bottom script so the newest messages show when the chat
            // opens.
            webView.loadUrl("javascript:scroll_to_bottom(10)");

            // Marks this user's conversation as read on a background thread.
            new UpdateRead().execute(from.getId());

        }
        return v;
    }

    @Override
    public void onDestroyView()
    {
        if(mainArea != null && mainArea.getParent() != null)
            ((ViewGroup)mainArea.getParent()).removeView(mainArea);
        // Uses from before it is cleared; a popup built without a user, as one that the system
        // restores, has no chat to close.
        if(from != null)
            ChatSidebar.closedChatId(from.getId());
        // The view references are cleared only after closedChatId has used from.
        from = null;
        input = null;
        button = null;
        mainArea = null;
        webArea = null;
        userImage = null;
        super.onDestroyView();
    }

    /**
     * Posts one message to its captured user through Chat.message, off the UI thread.
     */
    private class DoSend extends AsyncTask<String, Integer, ApiResponse>
    {
        User from;
        String message;

        public DoSend(User f)
        {
            from = f;
        }

        @Override
        protected ApiResponse doInBackground(String... params)
        {
            message = params[0];
            return Chat.message(from.getId(), message);
        }
    }

    private class SendTyping extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... params)
        {
            Chat.typing(params[0]);
            return null;
        }
    }

    private class UpdateRead extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... params)
        {
            Chat.updateRead(params[0]);
            return null;
        }
    }
    private class ShowKeyboard implements OnSizeChanged
    {
        @Override
        public void onSizeChanged(View v, int w, int h, int oldW, int oldH)
        {
            // Only a shrink scrolls the chat down, such as when the keyboard opens and the height
            // drops from 800 to 500. Every size change still forces a redraw and relayout of the
            // web area.
            if(h < oldH)
                webView.loadUrl("javascript:scroll_to_bottom();");
            webView.invalidate();
            webArea.invalidate();
            webArea.requestLayout();
        }
    }
    private class ResetLayout implements TextWatcher
    {
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count)
        {
            webView.loadUrl("javascript:scroll_to_bottom();");
            // Grey only when no text is left to send
            if(charSequence.length() == 0)
                button.setImageResource(R.drawable.chat_send_grey);
            else
                button.setImageResource(R.drawable.chat_send_blue);

            Date now = new Date();
            // Throttles typing notices to one per interval. If one is sent at time T, a keystroke
            // at T+400 skips because T+1000 is not below T+400. A keystroke at T+1200 sends and
            // moves lastTypingSend to T+1200.
            if(lastTypingSend + typingInterval < now.getTime()) {
                lastTypingSend = now.getTime();
                new SendTyping().execute(from.getId());
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s)
        {
            webView.invalidate();
            webArea.invalidate();
            webArea.requestLayout();
        }
    }
    private class GoToProfile implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if(Globals.isCurrentActivityMain()) {
                // The id is read before the popup is closed, because onDestroyView sets from to
                // null.
                int id = from.getId();
                ((MainActivity) Globals.currentActivity).closePopup();
                MainActivity.openWithUrl(activity, "profile?id=" + id, false);
            }
            // Returning false leaves the touch event unconsumed.
            return false;
        }
    }
    private class SendMessage implements View.OnTouchListener
    {
        User from;
        public SendMessage(User f)
        {
            from = f;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // An empty input sends nothing. Clearing the text after a send also fires ResetLayout
            // with length 0, which sets the grey icon and may send a typing notice.
            if(input.getText().length() != 0)
            {
                new DoSend(from).execute(input.getText().toString());
                input.setText("");
                button.setImageResource(R.drawable.chat_send_grey);
            }
            return false;
        }
    }
}
