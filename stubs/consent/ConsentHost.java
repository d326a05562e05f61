/*
 * Caches one host, rebuilding it when the application context changes, and each host hands out one
 * fixed form.
 */
package consent;

import android.content.Context;

import java.util.function.Supplier;

/**
 * Stand-in for the consent SDK's entry point: one consent form per application.
 */
public final class ConsentHost {
    private static ConsentHost instance;

    public final Context context;
    public final Supplier<ConsentForm> formProvider;

    private ConsentHost(Context context) {
        this.context = context;
        ConsentForm form = new ConsentForm(context);
        formProvider = () -> form;
    }

    public static synchronized ConsentHost from(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new ConsentHost(application);
        return instance;
    }
}
