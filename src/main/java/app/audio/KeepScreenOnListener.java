/*
 * Mirrors the stay-awake checkbox: each change stores the new state in the activity and adds or
 * clears the window's keep-screen-on flag, so the screen stays lit only while the box is checked.
 */
package app.audio;

import android.view.WindowManager;
import android.widget.CompoundButton;

import com.ralvalor.audiofrequencycounter.MainActivity;

public final class KeepScreenOnListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public KeepScreenOnListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.stayAwake = isChecked;
        if (isChecked) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
