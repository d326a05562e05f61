package sharing;

import android.content.Context;

/**
 * Stand-in for the share target: the context a share is started from.
 */
public final class ShareTarget {
    public final Context context;

    public ShareTarget(Context context) {
        this.context = context;
    }
}
