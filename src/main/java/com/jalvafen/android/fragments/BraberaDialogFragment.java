package com.jalvafen.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.jalvafen.android.R;
import com.jalvafen.android.utility.BraberaUtilities;

/**
 * Tells the user that the Brabera service app, which beams the barcodes, is missing or too old,
 * and offers to install it from the store.
 */
public class BraberaDialogFragment extends DialogFragment {

    public static BraberaDialogFragment getInstance() {
        return new BraberaDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.brabera_dialog_title)
                .setMessage(R.string.brabera_dialog_message)
                .setPositiveButton(R.string.brabera_dialog_install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BraberaUtilities.launchPlayStore(getActivity());
                    }
                })
                // Cancel only closes the dialog; the callers do not show it a second time.
                .setNegativeButton(R.string.dialog_button_cancel, null);
        return builder.create();
    }
}
