package core;

import sharing.IntentSender;

/**
 * Holder of the app-wide helpers.
 */
public final class AppHolder {
    public static final AppHolder instance = new AppHolder();

    public final IntentSender intentSender = new IntentSender();
}
