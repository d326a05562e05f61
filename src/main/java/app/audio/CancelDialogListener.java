/*
 * Closes a dialog when one of its buttons is clicked: onClick cancels the dialog for every stored
 * which value and ignores the clicked button index.
 */
package app.audio;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public final int which;

    public CancelDialogListener(int which) {
        this.which = which;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.which) {
            case 0:
                dialogInterface.cancel();
                return;
            default:
                dialogInterface.cancel();
                return;
        }
    }
}
