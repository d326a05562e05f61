/*
 * Ad listener whose only job is to set MainActivity's static adLoaded flag once the banner loads.
 */
package counter;

import com.ralvalor.audiofrequencycounter.MainActivity;

import ads.AdListener;

/**
 * The banner's listener: marks that an ad has loaded.
 */
public final class AdLoadListener extends AdListener {
    @Override
    public final void onAdLoaded() {
        MainActivity.adLoaded = true;
    }
}
