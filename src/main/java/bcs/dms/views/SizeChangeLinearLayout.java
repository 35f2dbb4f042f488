/*
 * Passes each size change, after LinearLayout's own handling, to one listener with the layout and
 * its new and old sizes; a later setOnSizeChanged replaces the listener, and null removes it.
 */
package bcs.dms.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SizeChangeLinearLayout extends LinearLayout
{
	OnSizeChanged sizeChangeListener = null;

	public SizeChangeLinearLayout(Context context)
	{
		super(context);
	}

	public SizeChangeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);

		if(sizeChangeListener != null)
			sizeChangeListener.onSizeChanged(this, w, h, ow, oh);
	}

	public void setOnSizeChanged(OnSizeChanged l)
	{
		sizeChangeListener = l;
	}
}
