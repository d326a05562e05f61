package app.audio;

import android.content.DialogInterface;

import com.ralvalor.audiofrequencycounter.MainActivity;

/**
 * which 0 is the "Yes" button and resets every setting; any other value just cancels the dialog.
 */
public final class ResetConfirmListener implements DialogInterface.OnClickListener {
    public final ResetClickListener owner;
    public final int which;

    public ResetConfirmListener(ResetClickListener owner, int which) {
        this.which = which;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.which) {
            case 0:
                // Restore all settings to their defaults
                ResetClickListener owner = this.owner;
                MainActivity activity = owner.activity;
                activity.autoScale = true;
                activity.scaleMode = 1;
                activity.smoothingEnabled = true;
                activity.offset = 0.0f;
                activity.threshold = 5.0f;
                activity.level = 50.0f;
                activity.averagingEnabled = true;
                activity.decimalPlaces = 2;
                activity.averagingMode = 1;
                // The checkbox is only changed when the value actually flips to true.
                if (!activity.keepScreenOn) {
                    activity.keepScreenOn = true;
                    owner.checkBox.setChecked(true);
                }
                MainActivity activity2 = owner.activity;
                activity2.paused = false;
                // The fields are all set first, then applied, so applySettings, applyLevels and
                // updateControls see the full default state.
                activity2.applySettings();
                activity2.applyLevels();
                activity2.updateControls();
                // The peak is cleared after the controls are refreshed.
                activity2.peakValue = 0.0f;
                owner.radioButton.setChecked(true);
                return;
            default:
                dialog.cancel();
                return;
        }
    }
}
