package sharing;

import android.content.Context;

/**
 * What is shared to: the context a share is started from.
 */
public final class ShareTarget {
    public final Context context;

    public ShareTarget(Context context) {
        this.context = context;
    }
}
