package ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's banner: see BannerBase.
 */
public final class BannerAd extends BannerBase {
    public BannerAd(Context context) {
        super(context);
    }
}
