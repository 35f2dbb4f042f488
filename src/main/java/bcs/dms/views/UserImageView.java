/*
 * Shows a user's picture by fetching its bitmap in an AsyncTask and setting it on the UI thread,
 * then notifying the registered listeners. A UserImage must be set through setUserImage or setUser
 * before loadImageSize, because the background step reads it.
 */
package bcs.dms.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import bcs.dms.api.User;
import bcs.dms.api.UserImage;

import java.util.ArrayList;

/**
 * A view that can present a user's image. Uses UserImage class.
 * 
 */
public class UserImageView extends ImageView
{
	UserImage userImage;
	ArrayList<OnLoadedListener> loadedListeners = new ArrayList<OnLoadedListener>();

	public UserImageView(Context context)
	{
		super(context);
	}

	public UserImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public UserImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setUserImage(UserImage ui)
	{
		userImage = ui;
	}

	public void setUser(User user)
	{
		userImage = new UserImage(user);
	}

	/**
	 * Loads the image at the given size in the background.
	 */
	public void loadImageSize(int size)
	{
		// Each call starts a separate task; if several overlap, the one finishing last decides
		// which bitmap is shown.
		new ImageLoader().setUserImageView(this).execute(size);
	}

	public void addOnLoadedListener(OnLoadedListener l)
	{
		loadedListeners.add(l);
	}
	
	private class ImageLoader extends AsyncTask<Integer, Integer, Bitmap>
	{
		UserImageView view;

		protected ImageLoader setUserImageView(UserImageView v)
		{
			view = v;
			return this;
		}

		@Override
		protected Bitmap doInBackground(Integer... params)
		{
			return view.userImage.getBitmap(view.getContext(), params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap b)
		{
			view.setImageBitmap(b);
			
			// Call listeners
			for(OnLoadedListener l : loadedListeners)
			{
				l.onLoaded();
			}
			// Listeners fire once per load; one added after this point waits for the next load.
			loadedListeners.clear();
		}
	}
}
