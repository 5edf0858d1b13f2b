/*
 * Builds an alert with yes and no buttons. Only yes acts, by casting the host to MainActivity and
 * calling onStepAdvanced, so the fragment must be shown from MainActivity or the tap throws
 * ClassCastException. The null listener on no still dismisses the dialog.
 */
package org.calrovio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks before leaving a study while its audio plays. Yes moves on through
 * MainActivity.onStepAdvanced; no only closes the dialog.
 */
public class PlayingDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.playingAlert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) getActivity()).onStepAdvanced();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }
}
