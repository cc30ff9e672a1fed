package com.jalvafen.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvafen.android.R;

/**
 * One slide of the app intro: an image, a title and a text on the given colours.
 */
public class HelpAppIntroFragment extends Fragment {

    private static final String TITLE_KEY = "titleKey";
    private static final String TEXT_KEY = "textKey";
    private static final String IMAGE_KEY = "imageKey";
    private static final String BACKGROUND_COLOR_KEY = "backgroundColorKey";
    private static final String TEXT_COLOR_KEY = "textColorKey";

    /**
     * @param image drawable resource id of the slide's image
     * @param backgroundColor colour value (not a resource id) of the slide's background
     * @param textColor colour value (not a resource id) of the title and text
     */
    public static HelpAppIntroFragment newInstance(String title, String text, int image, int backgroundColor, int textColor) {
        HelpAppIntroFragment fragment = new HelpAppIntroFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(TEXT_KEY, text);
        args.putInt(IMAGE_KEY, image);
        args.putInt(BACKGROUND_COLOR_KEY, backgroundColor);
        args.putInt(TEXT_COLOR_KEY, textColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help_app_intro, container, false);
        Bundle args = getArguments();

        v.findViewById(R.id.LL_intro).setBackgroundColor(args.getInt(BACKGROUND_COLOR_KEY));
        ((ImageView) v.findViewById(R.id.IV_intro_image)).setImageResource(args.getInt(IMAGE_KEY));

        TextView title = (TextView) v.findViewById(R.id.TV_intro_title);
        title.setText(args.getString(TITLE_KEY));
        title.setTextColor(args.getInt(TEXT_COLOR_KEY));

        TextView text = (TextView) v.findViewById(R.id.TV_intro_text);
        text.setText(args.getString(TEXT_KEY));
        text.setTextColor(args.getInt(TEXT_COLOR_KEY));

        return v;
    }
}
