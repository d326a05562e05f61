/*
 * WebViewClient that keeps the info page's web view from navigating: every URL goes to the system
 * as a view intent started from the activity, and a missing handler only prints a stack trace.
 */
package web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvalor.audiofrequencycounter.MainActivity;

/**
 * Opens a link tapped in the info page outside the dialog, as an ACTION_VIEW intent.
 */
public final class LinkWebViewClient extends WebViewClient {
    public final int which;
    public final MainActivity activity;

    public LinkWebViewClient(int which, MainActivity activity) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returning true tells the WebView the load was handled, so the page never changes, even
        // when no app could open the link.
        return true;
    }
}
