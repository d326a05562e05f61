/*
 * Opens outside pages from two links. With which 0 it searches the store app for the publisher's
 * apps and falls back to a web page; any other value opens the privacy policy page. Each
 * ActivityNotFoundException is caught, so a failed launch does nothing.
 */
package app.audio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ralvalor.audiofrequencycounter.MainActivity;

public final class StoreLinkClickListener implements View.OnClickListener {
    public final int which;
    public final MainActivity activity;

    public StoreLinkClickListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (which) {
            case 0:
                // While store links are off, clicks on this link do nothing.
                if (activity.storeLinksEnabled) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://search?q=pub:exampledev"));
                    try {
                        activity.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // No store app installed, fall back to the web page
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/apps.html")));
                            return;
                        } catch (ActivityNotFoundException ignored) {
                            return;
                        }
                    }
                } else {
                    return;
                }
            // Case 0 returns on every path, so it never falls through into this branch.
            default:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.developer.example/privacy_policy/b/019pp4.html"));
                try {
                    activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    return;
                }
        }
    }
}
