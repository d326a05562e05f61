package sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the sharing intent sender: starts an intent from the context it is given.
 */
public final class IntentSender {
    public static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
