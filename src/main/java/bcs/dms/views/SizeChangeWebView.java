/*
 * WebView that reports each size change to a single listener; setOnSizeChanged replaces any
 * earlier one.
 */
package bcs.dms.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SizeChangeWebView extends WebView
{
	OnSizeChanged sizeChangeListener = null;

	public SizeChangeWebView(Context context)
	{
		super(context);
	}

	public SizeChangeWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SizeChangeWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		// The base class handles the change first, so the listener sees the view already resized.
		super.onSizeChanged(w, h, ow, oh);
		
		sizeChangeListener.onSizeChanged(this, w, h, ow, oh);
	}
	
	public void setOnSizeChanged(OnSizeChanged l)
	{
		sizeChangeListener = l;
	}
}
