package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's banner view. It fetches nothing: loadAd shows a plain box saying that
 * it holds an ad, at the banner's size, and tells the listener that the ad has loaded.
 */
public class BannerBase extends TextView {
    public AdSizes adSize = AdSizes.BANNER;
    public AdListener adListener;
    public String adUnitId;

    public BannerBase(Context context) {
        super(context);
    }

    public void setAdSize(AdSizes adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequestWrapper request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(230, 230, 230));
        setTextColor(Color.BLACK);
        setText("Ad");
        if (adListener != null) adListener.onAdLoaded();
    }
}
