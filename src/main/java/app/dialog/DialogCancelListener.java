/*
 * Dialog button handler that cancels the dialog whichever button was pressed, so the dialog's
 * cancel listener runs as if Back had been pressed.
 */
package app.dialog;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
