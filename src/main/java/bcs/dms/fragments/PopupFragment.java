/*
 * Builds a full-screen dialog with a transparent background whose content comes from the asset
 * layout. Touching the backdrop cancels the dialog when the closeable flag, set through
 * newInstance, and isCancelable both allow it, while the content container consumes its own
 * touches. Subclasses can change asset or fill getPopupContainer after onCreateView has run.
 */
package bcs.dms.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import bcs.dms.R;
import bcs.dms.activities.helpers.Popupable;

public class PopupFragment extends DialogFragment {
	
	/**
	 * Read in onCreateView, so a subclass must set it before the view is created.
	 */
	protected int						asset					=	R.layout.popup;
	protected Activity					activity;
	protected Popupable					popupable;
	
	private ViewGroup					popupContainer			=	null;
	/**
	 * Defaults to true through the one-argument newInstance; false keeps backdrop touches from
	 * cancelling.
	 */
	private boolean						closeable				=	true;
	
	public static PopupFragment newInstance(Activity activity) {
		return			newInstance(activity, true);
	}
	
	public static PopupFragment newInstance(Activity activity, boolean closeable) {
		PopupFragment			fragment		=	new PopupFragment();
				
		fragment.activity		=	activity;
		fragment.closeable		=	closeable;
		
		return fragment;
	}
	
	public boolean			canClose			()			{ return closeable; }
	
	////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Theme 0 lets DialogFragment choose its default theme for the no-title style.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
    @SuppressLint("NewApi")
	@Override
    public void onStart() {
        super.onStart();
        
        // getDialog returns null when the fragment is not shown as a dialog, so the window is only
        // sized when one exists.
        if(getDialog() != null) {
	        // Matching the parent in both directions lets the transparent backdrop cover the whole
	        // screen.
	        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
    }
    
    ////////////////////////////////////////////////////////////////
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View						v				=	inflater.inflate(asset, container, false);
    	
    	// Touching the backdrop cancels the dialog when it is closeable and cancelable.
    	v.findViewById(R.id.popup)			.setOnTouchListener(new CloseListener());
    	
    	popupContainer			=	(ViewGroup)v.findViewById(R.id.popup_container);
        // If the container lies inside the backdrop view, consuming its touches keeps taps on the
        // content from reaching CloseListener.
        popupContainer		.setOnTouchListener(new DontCloseListener());
    	
    	return v;
	}
	
	public void				setPaddings					(int top, int right, int bottom, int left) {
		
	}
	
	public ViewGroup			getPopupContainer			() 			{
		return			popupContainer;
	}
	
	//////////////////////////////////////////////////////////////////
	
	protected class		CloseListener				implements			View.OnTouchListener {

		public CloseListener() {
		}

		public boolean onTouch(View v, MotionEvent event) {
			// All four conditions are needed: ACTION_DOWN only, the closeable flag, the dialog's
			// cancelable state and a live dialog.
			if(event.getAction() == MotionEvent.ACTION_DOWN && closeable && isCancelable() && getDialog() != null)
				getDialog().cancel();
			
			// Returning false leaves the event for other handlers.
			return		false;
		}
	}
	
	protected class		DontCloseListener			implements			View.OnTouchListener {

		public DontCloseListener() {
		}

		public boolean onTouch(View v, MotionEvent e) {
			// Consumes every touch so none passes on from the container.
			return 			true;
		}
	}
}
