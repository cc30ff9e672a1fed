/*
 * Shows a date picker dialog and sends the chosen date back to a target fragment through that
 * fragment's onActivityResult. newInstance stores a caller-chosen view id and a starting year,
 * month and day as arguments. onCreateDialog reads them from saved state if there is any,
 * otherwise from the arguments. The result Intent carries the same keys, so the receiver reads it
 * with getViewId and decode. The caller must set a target fragment and request code before any
 * result is sent. On Jelly Bean and above, the OK and Cancel buttons deliver the result; on older
 * versions, the dialog's OnDateSetListener does.
 */
package com.jalvafen.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A fragment that shows the datepicker dialog
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * The same keys are used in the arguments, the saved state and the result extras, so one set
     * of readers works for all three.
     */
    private static final String VIEW_ID_KEY = "viewIdKey";
    private static final String YEAR_KEY = "yearKey";
    private static final String MONTH_KEY = "monthKey";
    private static final String DAY_KEY = "dayKey";

    /**
     * The picker is kept so the button listeners and onSaveInstanceState can read the date it
     * currently shows. viewId is echoed in every result so the target can tell which caller asked.
     */
    private DatePickerDialog picker;
    private int viewId;

    /**
     * The month is Calendar's zero-based month, so March is passed as 2. DatePicker uses the same
     * numbering, so no conversion is needed anywhere.
     */
    public static DialogFragment newInstance(int viewId, Calendar c) {
        return newInstance(viewId, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public static DialogFragment newInstance(int viewId, int year, int month, int day) {
        DatePickerFragment f = new DatePickerFragment();
        Bundle b = new Bundle();
        b.putInt(VIEW_ID_KEY, viewId);
        b.putInt(YEAR_KEY, year);
        b.putInt(MONTH_KEY, month);
        b.putInt(DAY_KEY, day);
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();

        // Saved state wins over the arguments, so a recreated dialog reopens on the date last
        // shown rather than the starting date.
        Bundle b = savedInstanceState != null ? savedInstanceState : getArguments();

        try {
            c.set(Calendar.YEAR, b.getInt(YEAR_KEY));
            c.set(Calendar.MONTH, b.getInt(MONTH_KEY));
            c.set(Calendar.DAY_OF_MONTH, b.getInt(DAY_KEY));
        } catch (Exception e) {
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        viewId = b.getInt(VIEW_ID_KEY);

        // On Jelly Bean and above the constructor listener is null, so only the buttons set below
        // report a result.
        picker = new DatePickerDialog(getActivity(), getConstructorListener(viewId), year, month, day);

        if (hasJellyBeanAndAbove()) {
            picker.setButton(DatePickerDialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatePicker dp = DatePickerFragment.this.picker.getDatePicker();
                    doResult(viewId, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                }
            });

            picker.setButton(DatePickerDialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doCancel(viewId);
                }
            });
        }

        return picker;
    }

    private static boolean hasJellyBeanAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Below Jelly Bean, setting a date is the only path to doResult.
     */
    private DatePickerDialog.OnDateSetListener getConstructorListener(final int viewId) {
        if (hasJellyBeanAndAbove()) return null;

        return new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                doResult(viewId, year, monthOfYear, dayOfMonth);
            }
        };
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(VIEW_ID_KEY, viewId);


        // This stores the picker's live date under the argument keys, so onCreateDialog reads it
        // the same way it reads the arguments.
        DatePicker dp = picker.getDatePicker();
        outState.putInt(YEAR_KEY, dp.getYear());
        outState.putInt(MONTH_KEY, dp.getMonth());
        outState.putInt(DAY_KEY, dp.getDayOfMonth());
    }

    /**
     * getTargetFragment must be non-null here; the result reaches the target with RESULT_OK and
     * the caller's request code.
     */
    private void doResult(int viewId, int year, int month, int day) {
        Intent data = new Intent();
        data.putExtra(VIEW_ID_KEY, viewId);
        data.putExtra(YEAR_KEY, year);
        data.putExtra(MONTH_KEY, month);
        data.putExtra(DAY_KEY, day);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }

    private void doCancel(int viewId) {
        Intent data = new Intent();
        data.putExtra(VIEW_ID_KEY, viewId);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
    }

    public static int getViewId(Bundle b) {
        return b.getInt(VIEW_ID_KEY);
    }

    /**
     * Only the year, month and day are set; the other fields, such as the time of day, keep the
     * current time from Calendar.getInstance. A missing key reads as 0.
     */
    public static Calendar decode(Bundle b) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, b.getInt(YEAR_KEY));
        c.set(Calendar.MONTH, b.getInt(MONTH_KEY));
        c.set(Calendar.DAY_OF_MONTH, b.getInt(DAY_KEY));

        return c;
    }
}
