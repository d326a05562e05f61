package app.audio;

import android.content.DialogInterface;

import com.ralvalor.audiofrequencycounter.MainActivity;

/**
 * Shared dismiss handler for the level dialogs (modes 0 and 3), settings (1) and info (2); any other
 * mode is handled like 0.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final MainActivity activity;

    public DialogDismissListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Each branch clears its own open flag first, so the ad check that follows sees only the
        // dialogs still showing.
        // Once no dialog is open any more, the ad is loaded or put back on screen
        switch (mode) {
            case 0:
                activity.levelDialogOpen = false;
                // The ad is handled only when no other dialog is still open, so it never appears
                // under a remaining dialog.
                if (MainActivity.adsEnabled && !activity.settingsOpen && !activity.infoDialogOpen) {
                    if (!MainActivity.adContainerBuilt) {
                        activity.addAdBanner();
                    }
                    // adContainerBuilt is read again after addAdBanner(), so the view is added in this call
                    // only if loading has already set it. adAttached stops the same view being
                    // added twice.
                    if (MainActivity.adContainerBuilt && !MainActivity.adAttached) {
                        MainActivity.rootLayout.addView(activity.adContainer);
                        MainActivity.adAttached = true;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                activity.settingsOpen = false;
                if (MainActivity.adsEnabled && !activity.infoDialogOpen && !activity.levelDialogOpen) {
                    if (!MainActivity.adContainerBuilt) {
                        activity.addAdBanner();
                    }
                    if (MainActivity.adContainerBuilt && !MainActivity.adAttached) {
                        MainActivity.rootLayout.addView(activity.adContainer);
                        MainActivity.adAttached = true;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                activity.infoDialogOpen = false;
                // Closing info also turns the info icon's highlight off.
                activity.infoShowing = false;
                if (MainActivity.adsEnabled && !activity.settingsOpen && !activity.levelDialogOpen) {
                    if (!MainActivity.adContainerBuilt) {
                        activity.addAdBanner();
                    }
                    if (MainActivity.adContainerBuilt && !MainActivity.adAttached) {
                        MainActivity.rootLayout.addView(activity.adContainer);
                        MainActivity.adAttached = true;
                        return;
                    }
                    return;
                }
                return;
            // Unlisted modes clear the level dialog flag, exactly like case 0.
            default:
                activity.levelDialogOpen = false;
                if (MainActivity.adsEnabled && !activity.settingsOpen && !activity.infoDialogOpen) {
                    if (!MainActivity.adContainerBuilt) {
                        activity.addAdBanner();
                    }
                    if (MainActivity.adContainerBuilt && !MainActivity.adAttached) {
                        MainActivity.rootLayout.addView(activity.adContainer);
                        MainActivity.adAttached = true;
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
