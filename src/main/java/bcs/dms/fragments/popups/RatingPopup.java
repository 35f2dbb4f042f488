/*
 * Asks the user to rate the app with two buttons, nevermind and rate, inflated into the base popup
 * container. Either button closes the popup. Rate also runs upgradeRating on the current user in
 * the background and opens this app's store page. If that call succeeds, Purchaser.resetPremium
 * runs. Otherwise an AlertPopup shows the current user's error.
 */
package bcs.dms.fragments.popups;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.activities.FragmentPopupActivity;
import bcs.dms.activities.helpers.Purchaser;
import bcs.dms.fragments.PopupFragment;

public class RatingPopup extends PopupFragment {

    ViewGroup area;

    public static RatingPopup createInstance(Activity activity) {
        RatingPopup popup = new RatingPopup();
        popup.activity = activity;
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        area = (ViewGroup)inflater.inflate(R.layout.popup__rating, getPopupContainer()).findViewById(R.id.area);
        ((TextView)area.findViewById(R.id.text)).setTypeface(Globals.getRegularFont());
        ((Button)area.findViewById(R.id.nevermind)).setTypeface(Globals.getRegularFont());
        ((Button)area.findViewById(R.id.rate)).setTypeface(Globals.getRegularFont());
        // One listener class serves both buttons and tells them apart by view id.
        area.findViewById(R.id.nevermind).setOnClickListener(new ButtonClick());
        area.findViewById(R.id.rate).setOnClickListener(new ButtonClick());
        return v;
    }

    @Override
    public void onDestroyView()
    {
        ((ViewGroup)area.getParent()).removeView(area);
        area = null;
        super.onDestroyView();
    }

    private class ButtonClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            ((FragmentPopupActivity)activity).closePopup();
            // The popup is closed first, so both buttons dismiss it even when only rate does more.
            if(v.getId() == R.id.rate)
            {
                new DoRatingUpgrade().execute();
                // Builds the store link from this app's package name. The market scheme needs an
                // installed app that handles it.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // When no activity handles the market scheme, the same store page is opened
                    // over http instead.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
            }
        }
    }

    private class DoRatingUpgrade extends AsyncTask<Void, Integer, Boolean>
    {

        @Override
        protected Boolean doInBackground(Void ... params)
        {
            // Runs on a background thread. The boolean result decides the branch in onPostExecute.
            return Globals.currentUser.upgradeRating();
        }

        @Override
        protected void onPostExecute(Boolean b)
        {
            // onPostExecute runs on the UI thread, so it may change popups. On false, whatever
            // popup is open is replaced by an alert carrying the user's error text.
            if(b)
                Purchaser.resetPremium();
            else
            {
                AlertPopup p = AlertPopup.createInstance(activity, Globals.currentUser.getError());
                ((FragmentPopupActivity)activity).closePopup();
                ((FragmentPopupActivity)activity).showPopup(p);
            }
        }
    }
}
