/*
 * Applies the settings dialog when its button is clicked. The stay-awake box is copied to the
 * activity, and the checked radio button picks the audio source. If that source differs from the
 * current one, the recorder is stopped, released and dropped, and the activity's recorder runnable
 * is posted to run half a second later.
 */
package app.audio;

import android.content.DialogInterface;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ralvalor.audiofrequencycounter.MainActivity;

public final class FrequencyModeClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final RadioButton unprocessedRadio;
    public final CheckBox stayAwakeBox;
    public final RadioButton micRadio;
    public final RadioButton defaultRadio;

    public FrequencyModeClickListener(MainActivity activity, CheckBox stayAwakeBox, RadioButton defaultRadio, RadioButton micRadio, RadioButton unprocessedRadio) {
        this.activity = activity;
        this.stayAwakeBox = stayAwakeBox;
        this.defaultRadio = defaultRadio;
        this.micRadio = micRadio;
        this.unprocessedRadio = unprocessedRadio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.stayAwake = stayAwakeBox.isChecked();
        // Starts from the current source, so with no radio checked nothing changes. If several
        // were checked, the last test wins: unprocessed beats mic, and mic beats default.
        int source = MainActivity.audioSource;
        if (this.defaultRadio.isChecked()) {
            source = MediaRecorder.AudioSource.DEFAULT;
        }
        if (this.micRadio.isChecked()) {
            source = MediaRecorder.AudioSource.MIC;
        }
        if (this.unprocessedRadio.isChecked()) {
            source = MediaRecorder.AudioSource.UNPROCESSED;
        }
        // A changed source needs the recorder to be released and started again
        if (source != MainActivity.audioSource) {
            MainActivity.audioSource = source;
            // stop() is only called on an initialized recorder.
            if (activity.audioRecord != null && activity.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                activity.audioRecord.stop();
            }
            activity.recording = false;
            if (activity.audioRecord != null) {
                activity.audioRecord.release();
                activity.audioRecord = null;
            }
            // The delay is in milliseconds, so the runnable runs 500 ms after the old recorder was
            // released and set to null.
            activity.uiHandler.postDelayed(activity.recorderRunnable, 500);
        }
    }
}
