package app.audio;

import android.content.DialogInterface;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ralvalor.audiofrequencycounter.MainActivity;

/**
 * Applies the keep-screen-on checkbox and the chosen audio source when the settings dialog is
 * confirmed.
 */
public final class FrequencyModeClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final RadioButton modeRadio9;
    public final CheckBox checkBox;
    public final RadioButton modeRadio1;
    public final RadioButton modeRadio0;

    public FrequencyModeClickListener(MainActivity activity, CheckBox checkBox, RadioButton modeRadio0, RadioButton modeRadio1, RadioButton modeRadio9) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.modeRadio0 = modeRadio0;
        this.modeRadio1 = modeRadio1;
        this.modeRadio9 = modeRadio9;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the field is stored here; no window flag is changed in this method.
        activity.stayAwake = checkBox.isChecked();
        // The checks run in order, so the last checked radio wins. With none checked, the current
        // source is kept.
        int i = MainActivity.audioSource;
        if (this.modeRadio0.isChecked()) {
            i = MediaRecorder.AudioSource.DEFAULT;
        }
        if (this.modeRadio1.isChecked()) {
            i = MediaRecorder.AudioSource.MIC;
        }
        if (this.modeRadio9.isChecked()) {
            i = MediaRecorder.AudioSource.UNPROCESSED;
        }
        // A changed source needs the recorder to be released and started again
        if (i != MainActivity.audioSource) {
            MainActivity.audioSource = i;
            // stop() is only called on an initialized recorder.
            if (activity.audioRecord != null && activity.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                activity.audioRecord.stop();
            }
            activity.recording = false;
            if (activity.audioRecord != null) {
                activity.audioRecord.release();
                // Nulling the field after release() keeps any later call from reaching the
                // released recorder.
                activity.audioRecord = null;
            }
            // The new recorder is started 500 ms later through the handler, not in this call.
            activity.uiHandler.postDelayed(activity.noiseRunnable, 500);
        }
    }
}
