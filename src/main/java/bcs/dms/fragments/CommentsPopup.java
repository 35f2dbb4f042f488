/*
 * Shows a tagline and its comment threads in a popup fragment, with a loader visible until every
 * avatar has loaded. Once the view is created, load starts two background tasks that fetch the
 * tagline and its comments. Each task stores its result on the popup and calls checkAndCallLoaded,
 * and whichever finishes second triggers taglinesLoaded to build the views. Each avatar built
 * raises imagesToLoad, and FinishedLoadingImage swaps the loader for the content when the count
 * falls to zero. Touch listeners open or close threads and post new comments, which are added to
 * the list at once while a background task sends them.
 */
package bcs.dms.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.api.Tagline;
import bcs.dms.api.TaglineComment;
import bcs.dms.api.TaglineCommentThread;
import bcs.dms.api.User;
import bcs.dms.api.UserImage;
import bcs.dms.utilities.ViewUtility;
import bcs.dms.views.OnLoadedListener;
import bcs.dms.views.UserImageView;

import java.util.List;

public class CommentsPopup extends MainAreaFragment
{
	ViewGroup area;
	ViewGroup full;
	ViewGroup loader;
	protected int asset = R.layout.popup__comments;
	/**
	 * Zero means no tagline has been chosen. onCreateView only starts loading for a non-zero id,
	 * so the id must be set before the view is created.
	 */
	protected int taglineId = 0;
	Tagline tagline = null;
	/**
	 * Supplies the layout inflater for every generated view, so it must be set through
	 * createInstance before any load completes.
	 */
	Activity activity = null;
	List<TaglineComment> comments = null;
	/**
	 * Counts avatars still loading: raised once per generated tagline or comment view, lowered
	 * once by each load callback.
	 */
	int imagesToLoad = 0;
	List<TaglineCommentThread> threads = null;
	/**
	 * Set on the first build, so taglinesLoaded runs its body at most once per instance.
	 */
	boolean callLoaded = false;
	FinishedLoadingImage finishedLoadingImages = new FinishedLoadingImage();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v("TAgline ID",taglineId+"");
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		//We need a wrapper to display the loader
		full = (ViewGroup) inflater.inflate(R.layout.loader_fragment, container);
		full = (ViewGroup) full.findViewById(R.id.full_area);
		loader = (ViewGroup) full.findViewById(R.id.loader);
		area = (ViewGroup) full.findViewById(R.id.main);
		// The content stays hidden and the loader visible until FinishedLoadingImage sees every
		// avatar loaded.
		area.setVisibility(View.GONE);
		area.removeAllViews();
		loader.setVisibility(View.VISIBLE);
		if (taglineId != 0)
		{
			load();
		}
		return v;
	}
	
	@Override
	public void onDestroyView()
	{
		((ViewGroup) full.getParent()).removeView(full);
		full = null;
		area = null;
		loader = null;
		super.onDestroyView();
	}

	/**
	 * Creates a pop-up showing the comments of a tagline
	 * @param activity the owning Activity
	 * @param taglineId the tagline to show
	 */
	public static CommentsPopup createInstance(Activity activity, int taglineId)
	{
		CommentsPopup popup = new CommentsPopup();
		popup.activity = activity;
		popup.taglineId = taglineId;
		return popup;
	}
	/**
	 * Loads the tagline and its comments
	 */
	protected void load()
	{
		// The two tasks run independently and may finish in either order; both report through
		// checkAndCallLoaded.
		new GatherTagline().setPopup(this).execute(taglineId);
		new GatherComments().setPopup(this).execute(taglineId);
	}
	/**
	 * Sets the tagline to show
	 * @param index the tagline id
	 */
	public void setTaglineId(int index)
	{
		taglineId = index;
	}
	/**
	 * Called once both the tagline and its comments have been loaded; builds the views
	 */
	protected void taglinesLoaded()
	{
		// Guards against building the views twice when both loads report completion, and against
		// building them once the view is gone.
		if (!callLoaded && area != null)
		{
			callLoaded = true;
			threads = TaglineCommentThread.separateIntoThreads(comments, Globals.currentUser);
			if (threads.size() == 0)
			{
				// The owner viewing a tagline with no comments has no thread to show, so only the
				// tagline is added. A viewer other than the owner gets an empty thread so they can
				// write the first comment.
				if (tagline.getUser().getId() != Globals.currentUser.getId())
				{
					threads.add(new TaglineCommentThread(
							tagline.getId(), tagline.getUser(), Globals.currentUser, Globals.currentUser));
				}
			}
			LayoutInflater inflater = activity.getLayoutInflater();
			ViewGroup viewGroup = (ViewGroup) inflater.inflate(asset, null);
			ViewGroup list = (ViewGroup) viewGroup.findViewById(R.id.popup__comments__list);
			generateTagline(list, tagline);
			for (TaglineCommentThread thread:threads)
			{
				// The flag is true when the current user owns the tagline, which selects the
				// collapsed owner layout in generateCommentThread.
				generateCommentThread(list, thread,tagline.getUser().getId() == Globals.currentUser.getId());
			}
			area.addView(viewGroup);
		}
	}
	protected ViewGroup generateCommentThread(ViewGroup parent, TaglineCommentThread thread, boolean me)
	{
		ViewGroup view = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.popup__comment__thread,null);
		ViewGroup singleComment = (ViewGroup) view.findViewById(R.id.popup__comments_single);
		ViewGroup list = (ViewGroup) view.findViewById(R.id.popup__comments_thread);
		// For a viewer other than the owner, the single-comment summary is removed and the full
		// thread is shown open with its close control hidden.
		if (!me)
		{
			view.setPadding(0, 0, 0, 0);
			//we need to remove the single
			((ViewGroup) singleComment.getParent()).removeView(singleComment);
			list.setVisibility(View.VISIBLE);
			list.findViewById(R.id.popup__comment__closecomment).setVisibility(View.GONE);
		}else
		{
			// The owner instead sees a collapsed summary built from thread.getYourLatest().
			// Touching it opens the full thread, and the close control collapses it again.
			generateComment(singleComment, thread.getYourLatest()).findViewById(R.id.popup__comment__opencomment).setVisibility(View.VISIBLE);
			singleComment.setOnTouchListener(new OpenThreadListener());
			list.findViewById(R.id.popup__comment__closecomment).setOnTouchListener(new CloseThreadListener());
		}
		
		EditText text = ((EditText) list.findViewById(R.id.popup__comments_thread__add));
		text.addTextChangedListener(new RestyleButton((ImageView) list.findViewById(R.id.send)));
		list.findViewById(R.id.send).setOnTouchListener(new SendComment(this, tagline.getId(), thread.getYou()));
		// The username header and the comments are inserted from index 0, so they land ahead of
		// the children the thread layout already holds.
		int pos = 0;
		if (me)
		{
			ViewGroup user = (ViewGroup) activity.getLayoutInflater()
					.inflate(R.layout.popup__comment__tagline__name, null);
			((TextView) user.findViewById(R.id.popup__comment__username))
				.setText(thread.getYou().getUsername());
			list.addView(user,pos++);
		}
		for (TaglineComment comment:thread.getThread())
		{
			ViewGroup group = generateComment(null, comment);
			list.addView(group,pos++);
		}
		if (parent != null)
		{
			parent.addView(view);
		}
		return view;
	}
	protected ViewGroup generateTagline(ViewGroup parent, Tagline tagline)
	{
		// Only a tagline by someone other than the current user gets a username header above it.
		if (tagline.getUser().getId() != Globals.currentUser.getId())
		{
			ViewGroup user = (ViewGroup) activity.getLayoutInflater()
					.inflate(R.layout.popup__comment__tagline__name, null);
			((TextView) user.findViewById(R.id.popup__comment__username))
				.setText(tagline.getUser().getUsername());
			if (parent != null)
			{
				parent.addView(user);
			}
		}
		ViewGroup v = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.popup__comment__tagline,null);
		((TextView) v.findViewById(R.id.popup__comment__text)).setText(tagline.getText());
		((TextView) v.findViewById(R.id.popup__comment__time)).setText(ViewUtility.timeAgo(tagline.getCreated()));
		UserImageView img = (UserImageView) v.findViewById(R.id.popup__comment__pic);
		// The count is raised before the load starts, so this image's own callback is always
		// matched by an increment.
		imagesToLoad++;
		img.setUser(tagline.getUser());
		img.addOnLoadedListener(finishedLoadingImages);
		img.loadImageSize(UserImage.SMALL);
		if (parent != null)
		{
			parent.addView(v);
		}
		return v;
	}
	protected ViewGroup generateComment(ViewGroup parent, TaglineComment comment)
	{
		ViewGroup v = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.popup__comment,null);
		((TextView) v.findViewById(R.id.popup__comment__text)).setText(comment.getText());
		((TextView) v.findViewById(R.id.popup__comment__time)).setText(ViewUtility.timeAgo(comment.getSent()));
		UserImageView img = (UserImageView) v.findViewById(R.id.popup__comment__pic);
		imagesToLoad++;
		img.setUser(comment.getSender());
		img.addOnLoadedListener(finishedLoadingImages);
		img.loadImageSize(UserImage.SMALL);
		if (parent != null)
		{
			parent.addView(v);
		}
		return v;
	}
	/**
	 * Both gather tasks call this from onPostExecute. Only the second call finds both results
	 * non-null and builds the views.
	 */
	protected synchronized void checkAndCallLoaded()
	{
		if (comments != null && tagline != null)
		{
			taglinesLoaded();
		}
	}
	private class FinishedLoadingImage implements OnLoadedListener
	{
		@Override
		public void onLoaded()
		{
			decrementAndRun();
		}
		private synchronized void decrementAndRun()
		{
			// For example, a tagline with two comments raises the count to 3, and the third
			// onLoaded brings it to 0 and reveals the content. Comments sent later also raise the
			// count, which is why the check uses <= and simply reapplies the same visibility.
			imagesToLoad--;
			if (imagesToLoad <= 0)
			{
				// The view may already be destroyed when an image finishes, which leaves these
				// fields null.
				if (area != null)
				{
					area.setVisibility(View.VISIBLE);
				}
				if (loader != null)
				{
					loader.setVisibility(View.GONE);
				}
			}
		}
	}
	private class GatherComments extends AsyncTask<Integer, Integer, List<TaglineComment>>
	{
		CommentsPopup popup;
		public GatherComments setPopup(CommentsPopup pop)
		{
			popup = pop;
			return this;
		}
	   	@Override
		protected List<TaglineComment> doInBackground(Integer... params)
		{
	   		return TaglineComment.getComments(params[0]);
		}
		@Override
		protected void onPostExecute(List<TaglineComment> result)
		{
			popup.comments = result;
			popup.checkAndCallLoaded();
	   	}
	}
	private class GatherTagline extends AsyncTask<Integer, Integer, Tagline>
	{
		CommentsPopup popup;
		public GatherTagline setPopup(CommentsPopup pop)
		{
			popup = pop;
			return this;
		}
	   	@Override
		protected Tagline doInBackground(Integer... params)
		{
	   		return Tagline.getTagline(params[0]);
		}
		@Override
		protected void onPostExecute(Tagline result)
		{
			popup.tagline = result;
			popup.checkAndCallLoaded();
	   	}
	}
	private class SendComment implements View.OnTouchListener
	{
		User to = null;
		int taglineId = 0;
		CommentsPopup popup;
		public SendComment(CommentsPopup popup, int tagline, User to)
		{
			this.taglineId = tagline;
			this.to = to;
			this.popup = popup;
		}
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The listener sits on the send button, and the text field is found through the
			// button's parent.
			ViewGroup parent = (ViewGroup) v.getParent();
			EditText text = ((EditText) parent.findViewById(R.id.popup__comments_thread__add));
			switch (event.getAction())
			{
				// Acts on the press itself. Returning false below leaves the touch unconsumed, so
				// other handling still sees it.
				case MotionEvent.ACTION_DOWN:
					String comment = text.getText().toString();
					// An empty field has nothing to send
					if (comment.length() == 0)
					{
						break;
					}
					text.setText("");
					TaglineComment newComment = new TaglineComment(Globals.currentUser, to, taglineId, comment);
					View commentView = popup.generateComment(null, newComment);
					ViewGroup parentParent = (ViewGroup) parent.getParent();
					// The new comment is shown at once, inserted into the send button's
					// grandparent so that that group's last two children stay after it.
					parentParent.addView(commentView,parentParent.getChildCount()-2);
					new DoSendComment(taglineId, to.getId()).execute(comment);
				break;
			}
			return false;
		}
	}
	private class DoSendComment extends AsyncTask<String, Void, Void>
	{
		int targetId = 0;
		public DoSendComment(int tagline, int target)
		{
			this.targetId = target;
		}
		@Override
		protected Void doInBackground(String... comment)
		{
			
			// The post uses the enclosing popup's taglineId field together with the target id
			// stored in this task.
			TaglineComment.postTaglineComment(taglineId, targetId, comment[0]);
			return null;
		}
	}
	private class OpenThreadListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			ViewGroup parent= (ViewGroup) v.getParent();
			// Here v is the collapsed summary; its parent also holds the thread list being
			// revealed.
			parent.findViewById(R.id.popup__comments_thread).setVisibility(View.VISIBLE);
			v.setVisibility(View.GONE);
			return false;
		}
	}
	private class CloseThreadListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The close control sits two levels below the group that holds both the summary and
			// the thread list.
			ViewGroup parent= (ViewGroup) v.getParent().getParent();
			parent.findViewById(R.id.popup__comments_thread).setVisibility(View.GONE);
			parent.findViewById(R.id.popup__comments_single).setVisibility(View.VISIBLE);
			return false;
		}
	}
	private class RestyleButton implements TextWatcher
	{
		ImageView button;
		public RestyleButton(ImageView b)
		{
			this.button = b;
		}
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Grey when the field is empty and blue otherwise, which matches SendComment ignoring
			// empty text.
			if (s.length() == 0)
			{
				button.setImageResource(R.drawable.chat_send_grey);
			}else
			{
				button.setImageResource(R.drawable.chat_send_blue);
			}
		}
	}
}
