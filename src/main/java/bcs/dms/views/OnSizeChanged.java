/*
 * Callback receiving a view's new and previous width and height.
 */
package bcs.dms.views;

import android.view.View;

public interface OnSizeChanged
{
	public void onSizeChanged(View v, int width, int height, int old_width, int old_height);
}
