/*
 * Shows a loading indicator. onCreateView inflates the loader layout into the base popup container
 * and keeps its root. onDestroyView removes that root from its parent before base teardown.
 */
package bcs.dms.fragments.popups;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bcs.dms.R;
import bcs.dms.fragments.PopupFragment;

public class LoaderPopup extends PopupFragment {

    ViewGroup area;

    public static LoaderPopup createInstance(Activity activity) {
        LoaderPopup popup = new LoaderPopup();
        popup.activity = activity;
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The loader view found after inflating into the container is the one removed in
        // onDestroyView.
        area = (ViewGroup)inflater.inflate(R.layout.popup__loader, getPopupContainer()).findViewById(R.id.loader);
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
