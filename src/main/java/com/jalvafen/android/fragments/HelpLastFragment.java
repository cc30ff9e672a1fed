package com.jalvafen.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvafen.android.R;
import com.jalvafen.android.main.AppIntroActivity;
import com.jalvafen.android.utility.PreferenceUtilities;

/**
 * The last slide of the app intro. Each of its three choices ends the intro with a result code
 * that tells MainActivity what to open: home, the tutorial store or the add card screen.
 */
public class HelpLastFragment extends Fragment {

    public static HelpLastFragment newInstance() {
        return new HelpLastFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help_last, container, false);

        setChoice(v.findViewById(R.id.BTN_open_home), AppIntroActivity.RESULT_CODE_ACTION_OPEN_HOME);
        setChoice(v.findViewById(R.id.BTN_open_store), AppIntroActivity.RESULT_CODE_ACTION_OPEN_STORE);
        setChoice(v.findViewById(R.id.BTN_open_card), AppIntroActivity.RESULT_CODE_ACTION_OPEN_CARD);

        return v;
    }

    private void setChoice(View button, final int resultCode) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishIntro(resultCode);
            }
        });
    }

    /**
     * Marks the intro as shown and returns the choice to the activity that started the intro
     * (request code AppIntroActivity.REQUEST_CODE).
     */
    private void finishIntro(int resultCode) {
        Activity activity = getActivity();
        PreferenceUtilities.setIntroShown(activity, true);
        activity.setResult(resultCode);
        activity.finish();
    }
}
