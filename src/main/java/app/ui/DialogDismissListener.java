/*
 * Button handler that first dismisses the clicked dialog and then finishes the ActDialog activity,
 * so one press closes both.
 */
package app.ui;

import android.content.DialogInterface;

import kr.or.galtavik.ksiflms.view.ActDialog;

public class DialogDismissListener implements DialogInterface.OnClickListener {
    public final ActDialog dialog;


    public DialogDismissListener(ActDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The field is named dialog, so this.dialog is the activity; the plain parameter of the
        // same name is the dialog.
        this.dialog.finish();
    }
}
