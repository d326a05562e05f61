package tasks;

import android.app.Activity;
import android.content.SharedPreferences;

import consent.ConsentForm;
import dispatch.RequestDispatcher;
import params.ConsentParams;

/**
 * Stand-in for the consent SDK's request, run on the dispatcher's executor. With no server to
 * ask, it stores 1 (not required) where no status is stored yet, marks the information available,
 * and tells the success listener on the activity's UI thread.
 */
public final class ConsentRunnable implements Runnable {
    public final RequestDispatcher dispatcher;
    public final Activity activity;
    public final ConsentParams params;
    public final ConsentForm.SuccessListener onSuccess;
    public final ConsentForm.FailureListener onFailure;
    public final int requestType;

    public ConsentRunnable(RequestDispatcher dispatcher, Activity activity, ConsentParams params,
                           ConsentForm.SuccessListener onSuccess, ConsentForm.FailureListener onFailure, int requestType) {
        this.dispatcher = dispatcher;
        this.activity = activity;
        this.params = params;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.requestType = requestType;
    }

    @Override
    public void run() {
        ConsentForm form = dispatcher.form;
        SharedPreferences preferences = form.store.preferences;
        if (!preferences.contains("consent_status")) {
            preferences.edit().putInt("consent_status", 1).commit();
        }
        synchronized (form.lock) {
            form.infoAvailable = true;
            form.requestInProgress = false;
        }
        activity.runOnUiThread(onSuccess::onConsentInfoUpdateSuccess);
    }
}
