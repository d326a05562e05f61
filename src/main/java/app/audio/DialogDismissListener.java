package app.audio;

import android.content.DialogInterface;

import com.ralvalor.audiofrequencycounter.MainActivity;

/**
 * Shared dismiss handler for the about (mode 0), help (1) and settings (2) dialogs; any other mode
 * is handled like about.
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
        int mode = this.mode;
        MainActivity activity = this.activity;
        // Once no dialog is open any more, the ad is loaded or put back on screen
        switch (mode) {
            case 0:
                activity.aboutDialogOpen = false;
                // The ad is handled only when no other dialog is still open, so it never appears
                // under a remaining dialog.
                if (activity.adsEnabled && !activity.helpDialogOpen && !activity.settingsDialogOpen) {
                    if (!MainActivity.adLoaded) {
                        activity.loadAd();
                    }
                    // adLoaded is read again after loadAd(), so the view is added in this call
                    // only if loading has already set it. adViewAdded stops the same view being
                    // added twice.
                    if (MainActivity.adLoaded && !MainActivity.adViewAdded) {
                        MainActivity.adContainer.addView(activity.adView);
                        MainActivity.adViewAdded = true;
                        return;
                    }
                    return;
                }
                return;
            case 1:
                activity.helpDialogOpen = false;
                if (activity.adsEnabled && !activity.settingsDialogOpen && !activity.aboutDialogOpen) {
                    if (!MainActivity.adLoaded) {
                        activity.loadAd();
                    }
                    if (MainActivity.adLoaded && !MainActivity.adViewAdded) {
                        MainActivity.adContainer.addView(activity.adView);
                        MainActivity.adViewAdded = true;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                activity.settingsDialogOpen = false;
                // Closing settings also ends editing mode.
                activity.editingSettings = false;
                if (activity.adsEnabled && !activity.helpDialogOpen && !activity.aboutDialogOpen) {
                    if (!MainActivity.adLoaded) {
                        activity.loadAd();
                    }
                    if (MainActivity.adLoaded && !MainActivity.adViewAdded) {
                        MainActivity.adContainer.addView(activity.adView);
                        MainActivity.adViewAdded = true;
                        return;
                    }
                    return;
                }
                return;
            // Unlisted modes clear the about flag, exactly like case 0.
            default:
                activity.aboutDialogOpen = false;
                if (activity.adsEnabled && !activity.helpDialogOpen && !activity.settingsDialogOpen) {
                    if (!MainActivity.adLoaded) {
                        activity.loadAd();
                    }
                    if (MainActivity.adLoaded && !MainActivity.adViewAdded) {
                        MainActivity.adContainer.addView(activity.adView);
                        MainActivity.adViewAdded = true;
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
