package core;

import sharing.IntentSender;

/**
 * Stand-in for the app-wide holder of helpers: the intent sender.
 */
public final class AppHolder {
    public static final AppHolder instance = new AppHolder();

    public final IntentSender intentSender = new IntentSender();
}
