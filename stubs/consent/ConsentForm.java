package consent;

import android.content.Context;
import android.content.SharedPreferences;

import dispatch.RequestDispatcher;

/**
 * Stand-in for the consent SDK's consent information, with no network and no form to show. The
 * status lives in SharedPreferences under "consent_status": 0 unknown, 1 not required, 2
 * required, 3 obtained.
 */
public final class ConsentForm {

    /** Told when a consent request has brought the information up to date. */
    public interface SuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Told when a consent request has failed. */
    public interface FailureListener {
        void onConsentInfoUpdateFailure(String message);
    }

    /** Where the consent status is kept. */
    public static final class Store {
        public final SharedPreferences preferences;

        public Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }
    }

    public final Object lock = new Object();
    public boolean requestInProgress;
    public boolean infoAvailable;
    public final Store store;
    public final RequestDispatcher dispatcher = new RequestDispatcher(this);

    public ConsentForm(Context context) {
        store = new Store(context.getSharedPreferences("consent", Context.MODE_PRIVATE));
    }
}
