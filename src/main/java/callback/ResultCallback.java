/*
 * Listener for a failed consent information update: it passes the failure message to the Android
 * log at warning level under the tag Consent.
 */
package callback;

import android.util.Log;

import consent.ConsentForm;

/**
 * Failure listener of the consent request: logs the error. AudioTask mode 0 keeps polling.
 */
public final class ResultCallback implements ConsentForm.FailureListener {
    @Override
    public final void onConsentInfoUpdateFailure(String message) {
        Log.w("Consent", message);
    }
}
