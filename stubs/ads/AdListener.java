package ads;

/**
 * Stand-in for the ad SDK's banner listener: told when the banner has loaded an ad.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
