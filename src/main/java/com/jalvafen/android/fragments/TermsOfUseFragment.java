/*
 * Shows the terms of use. The title and body text views are filled from string resources parsed as
 * HTML, and links in them are made tappable. The fragment reports itself as a sub-fragment and
 * returns true for the action bar.
 */
package com.jalvafen.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvafen.android.R;
import com.jalvafen.android.interfaces.ActionbarSetter;
import com.jalvafen.android.interfaces.SubFragmentIdentifier;

public class TermsOfUseFragment extends Fragment implements SubFragmentIdentifier, ActionbarSetter {

    /**
     * Returns the base Fragment type, so callers need no cast to use it with fragment
     * transactions.
     */
    public static Fragment newInstance() {
        return new TermsOfUseFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_terms_of_use, container, false);
        TextView text = (TextView) v.findViewById(R.id.TV_terms_of_use_text);
        TextView title = (TextView) v.findViewById(R.id.TV_terms_of_use_title);

        // Html.fromHtml turns the markup in the string resources into styled text, including link
        // spans.
        text.setText(Html.fromHtml(getString(R.string.terms_of_use_text)));
        title.setText(Html.fromHtml(getString(R.string.terms_of_use_title)));

        // Without LinkMovementMethod the link spans are drawn but do not react to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        title.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    public boolean getActionbar(Context context) {
        // Returns true for any context.
        return true;
    }
}
