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
                MainActivity activity = owner.activity;
                activity.acCoupling = true;
                activity.gateMode = 1;
                activity.riseDirection = true;
                activity.trigLevel = 0.0f;
                activity.noiseLevel = 5.0f;
                activity.gainFactor = 50.0f;
                activity.freqDisplay = true;
                activity.gainMode = 2;
                activity.dataStep = 1;
                // The checkbox is only changed when the value actually flips to true.
                if (!activity.stayAwake) {
                    activity.stayAwake = true;
                    owner.stayAwakeBox.setChecked(true);
                }
                activity.frozen = false;
                // The fields are all set first, then applied, so applyGainMode, updateThresholds and
                // resetBuffers see the full default state.
                activity.applyGainMode();
                activity.updateThresholds();
                activity.resetBuffers();
                // The DC estimate is cleared after the levels and buffers are reset.
                activity.dcLevel = 0.0f;
                owner.defaultRadio.setChecked(true);
                return;
            default:
                dialog.cancel();
                return;
        }
    }
}
