/*
 * Shows a short message popup with an optional title. The factories store the text before any view
 * exists. onCreateView then inflates the alert layout into the container from the PopupFragment
 * base, and onDestroyView detaches it before base teardown.
 */
package bcs.dms.fragments.popups;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bcs.dms.R;
import bcs.dms.fragments.PopupFragment;

public class AlertPopup extends PopupFragment {

    ViewGroup area;
    String title;
    String text;

    /**
     * Passes a null title, so the title view is hidden later.
     */
    public static AlertPopup createInstance(Activity activity, String text) {
        return createInstance(activity, null, text);
    }

    public static AlertPopup createInstance(Activity activity, String title, String text) {
        AlertPopup popup = new AlertPopup();
        popup.activity = activity;
        popup.title = title;
        popup.text = text;
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with the popup container as root attaches the layout to it. The area child is
        // kept so onDestroyView can remove it again.
        area = (ViewGroup)inflater.inflate(R.layout.popup__alert, getPopupContainer()).findViewById(R.id.area);
        // A null title sets the title view to GONE, so it takes no space instead of showing an
        // empty line.
        if(title != null)
            ((TextView)area.findViewById(R.id.title)).setText(title);
        else
            area.findViewById(R.id.title).setVisibility(View.GONE);
        ((TextView)area.findViewById(R.id.text)).setText(text);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        ((ViewGroup)area.getParent()).removeView(area);
        area = null;
        super.onDestroyView();
    }
}
