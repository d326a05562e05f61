/*
 * Listener for a successful consent information update. It keeps the activity it was built with,
 * and its callback body is empty, so success changes nothing here.
 */
package activity;

import com.ralvalor.audiofrequencycounter.MainActivity;

import consent.ConsentForm;

/**
 * Success listener of the consent request. There is no consent form to show here: AudioTask mode
 * 0 reads the updated status on its next check.
 */
public final class ActivityCallback implements ConsentForm.SuccessListener {
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
    }
}
