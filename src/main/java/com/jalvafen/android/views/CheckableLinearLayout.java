package com.jalvafen.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * A list row that a multiple-choice list can check: the list checks the row's root, and this
 * passes the state on to the row's {@code android.R.id.text1}, where the dialogs read it.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CheckedTextView getText() {
        return (CheckedTextView) findViewById(android.R.id.text1);
    }

    @Override
    public void setChecked(boolean checked) {
        getText().setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return getText().isChecked();
    }

    @Override
    public void toggle() {
        getText().toggle();
    }
}
