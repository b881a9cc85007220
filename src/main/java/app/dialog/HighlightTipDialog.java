/*
 * Builds a one-button alert showing the highlight tip. The host creates it with newInstance and
 * then sets a callback, and the button's click forwards to that callback.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.res.AppLog;
import io.seldatra.calculus.R;

/**
 * Tells how to highlight lesson text. The callback runs when the user confirms with "Got it".
 */
public class HighlightTipDialog extends DialogFragment {

    public interface Callback {
        void onConfirmed();
    }

    /**
     * A plain field that is not kept in the fragment's arguments, so a fragment the system
     * recreates has no callback until the host sets it again.
     */
    private Callback callback;

    public static HighlightTipDialog newInstance() {
        return new HighlightTipDialog();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.trace();

        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.highlight_tip)
                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLog.trace();
                        // A null callback is allowed; the positive button still closes the dialog.
                        if (callback != null) {
                            callback.onConfirmed();
                        }
                    }
                })
                .create();
    }
}
