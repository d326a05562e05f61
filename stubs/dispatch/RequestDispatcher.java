package dispatch;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import consent.ConsentForm;

/**
 * Stand-in for the consent SDK's dispatcher: its form, and one background thread that runs the
 * requests.
 */
public final class RequestDispatcher {
    public final ConsentForm form;
    public final Executor executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "consent");
        thread.setDaemon(true);
        return thread;
    });

    public RequestDispatcher(ConsentForm form) {
        this.form = form;
    }
}
