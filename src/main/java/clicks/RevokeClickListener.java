/*
 * Click handler that ties the settings dialog's revoke button to the activity's consent state: it
 * clears the stored status, resets the static ad flags and restarts the consent-check runnable on
 * the activity's UI handler.
 */
package clicks;

import android.view.View;
import android.widget.Button;

import com.ralvalor.audiofrequencycounter.MainActivity;

/**
 * The settings' Revoke button: forgets the stored consent, hides the button, and has the consent
 * check (AudioTask mode 0) send a new request.
 */
public final class RevokeClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Button revoke;

    public RevokeClickListener(MainActivity activity, Button revoke) {
        this.activity = activity;
        this.revoke = revoke;
    }

    @Override
    public final void onClick(View view) {
        // commit writes synchronously, so the key is already gone from the preferences before the
        // reposted check can read them.
        activity.consentForm.store.preferences.edit().remove("consent_status").commit();
        revoke.setVisibility(View.INVISIBLE);
        // These flags are statics on MainActivity that every instance shares, so the reset reaches
        // all code that reads them.
        MainActivity.adsEnabled = false;
        MainActivity.adsReady = false;
        MainActivity.consentRequestPending = true;
        // A check still polling is replaced, so only one runs.
        activity.uiHandler.removeCallbacks(activity.consentCheckRunnable);
        activity.uiHandler.post(activity.consentCheckRunnable);
    }
}
