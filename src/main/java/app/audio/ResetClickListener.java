/*
 * Opens a confirmation dialog when the reset control is clicked. The Yes and Cancel buttons get
 * ResetConfirmListener instances built with which 0 and 1. The checkbox and radio button given
 * here are kept so that listener can tick them after a reset.
 */
package app.audio;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ralvalor.audiofrequencycounter.MainActivity;
import com.ralvalor.audiofrequencycounter.R;

public final class ResetClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final CheckBox stayAwakeBox;
    public final RadioButton defaultRadio;

    public ResetClickListener(MainActivity activity, CheckBox stayAwakeBox, RadioButton defaultRadio) {
        this.activity = activity;
        this.stayAwakeBox = stayAwakeBox;
        this.defaultRadio = defaultRadio;
    }

    @Override
    public final void onClick(View view) {
        // A null parent inflates the layout without attaching it; setView then places it in the
        // dialog.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.are_you_sure_all, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Cancel uses which 1, which only cancels the dialog; Yes uses 0, which restores the
        // defaults.
        builder.setNegativeButton("Cancel", new ResetConfirmListener(this, 1)).setPositiveButton("Yes", new ResetConfirmListener(this, 0));
        final AlertDialog dialog = builder.create();
        // The volume keys adjust media volume while the dialog is shown.
        dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        dialog.show();
        // getButton returns null before show(), so these calls must come after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }
}
