/*
 * Robolectric tests of the activity's consent and banner logic. Each test seeds the consent
 * store's preferences, launches the app through Host, then advances the main looper. It then
 * checks MainActivity's static ad flags, whether the banner is attached to the root layout, and
 * whether the consent check is still posted. They cover enabling ads, hiding the banner while any
 * dialog is open or the activity is paused, revoking consent, and keeping ads off while the stored
 * status is 2.
 */
package com.ralvalor.audiofrequencycounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import adconfig.AdRequestConfig;
import adconfig.ConfigOptions;
import adsettings.AdSettings;

/** The app's ad and consent flow, through the stand-ins, as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    Host host;
    MainActivity a;

    /** Starts the app with the consent status that the consent SDK's store holds, or none. */
    void start(Integer consentStatus) {
        // Null leaves the store empty, so the app's own request decides the status; the null case
        // below expects it to end as 1.
        if (consentStatus != null) {
            // Written before the launch so the activity already finds it on its first consent
            // check.
            RuntimeEnvironment.getApplication().getSharedPreferences("consent", 0).edit()
                    .putInt("consent_status", consentStatus).commit();
        }
        // A steady 440 Hz tone of amplitude 2000 with no offset.
        host = Host.start(Microphone.tone(440, 2000, 0));
        a = host.activity;
    }

    @After
    public void stop() {
        // host stays null when a test failed before start, so there is nothing to pause then.
        if (host != null) host.controller.pause();
    }

    /** How many times the banner is attached to the root layout. */
    int banners() {
        // Counts instead of testing membership, so a banner attached twice shows as 2 instead of
        // passing.
        int n = 0;
        for (int i = 0; i < MainActivity.rootLayout.getChildCount(); i++) {
            if (MainActivity.rootLayout.getChildAt(i) == a.adContainer) n++;
        }
        return n;
    }

    AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void dismiss(AlertDialog dialog) {
        dialog.dismiss();
        // Dialog dismiss callbacks arrive as messages on the main looper, so it is idled before
        // the banner count is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentCheckEnablesAdsAndBuildsTheBannerOnce() {
        // The under-age tag 5 is seeded on purpose; the test then expects it replaced by -1 with a
        // warning logged, the rating set to "T" and child-directed tag 1.
        AdSettings.getInstance().requestConfig = new AdRequestConfig(1, 5, "G", new ArrayList<>(), new ConfigOptions());
        start(null);
        // until returns false on timeout, so the assert fails instead of the test hanging when the
        // banner never attaches.
        assertTrue(host.until(() -> MainActivity.adAttached, 4000));
        assertTrue(MainActivity.adsEnabled && MainActivity.adsReady && MainActivity.adLoaded);
        assertEquals(1, MainActivity.consentStatus);
        assertEquals(1, a.consentForm.store.preferences.getInt("consent_status", 0));
        AdRequestConfig config = AdSettings.getInstance().requestConfig;
        assertEquals("T", config.maxContentRating);
        assertEquals(1, config.childDirectedTag);
        assertEquals(-1, config.underAgeTag);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("Invalid value passed to setTagForUnderAgeOfConsent: 5")));
        // At 360 × 640 dp xxhdpi the screen is 1080 px wide; the banner spans it, 171 px (57 dp at
        // 3×) tall, with no top margin.
        RelativeLayout.LayoutParams size = (RelativeLayout.LayoutParams) ((View) a.adContainer.getChildAt(0)).getLayoutParams();
        assertEquals(1080, size.width);
        assertEquals(171, size.height);
        assertEquals(0, size.topMargin);
        assertEquals(1, banners());
        // A further second of looper time must neither attach the banner again nor leave the
        // consent check posted.
        host.run(1000);
        assertEquals(1, banners());
        assertFalse(a.uiHandler.hasCallbacks(a.consentCheckRunnable));
    }

    @Test
    public void dialogsTakeTheBannerAwayUntilTheLastCloses() {
        start(null);
        assertTrue(host.until(() -> MainActivity.adAttached, 4000));
        // Settings and then info stack two dialogs; the banner stays off after settings closes and
        // returns only when the last one, info, is dismissed.
        host.tapIcon(a.settingsButtonLeft, a.settingsButtonTop);
        AlertDialog settings = latest();
        assertEquals(0, banners());
        host.tapIcon(a.infoButtonLeft, a.infoButtonTop);
        AlertDialog info = latest();
        dismiss(settings);
        assertEquals(0, banners());
        dismiss(info);
        assertEquals(1, banners());
        // The level dialog, declined with its negative button, and a pause-resume cycle hide and
        // restore the banner the same way.
        host.tapButton(a.levelButtonLeft, a.levelButtonTop);
        assertEquals(0, banners());
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, banners());
        host.controller.pause();
        assertEquals(0, banners());
        host.controller.resume();
        assertEquals(1, banners());
    }

    @Test
    public void revokeForgetsConsentAndAsksAgain() {
        // Status 3 is stored; the test expects it kept, ads shown and the revoke button offered.
        start(3);
        assertTrue(host.until(() -> MainActivity.adAttached, 4000));
        assertEquals(3, MainActivity.consentStatus);
        host.tapIcon(a.settingsButtonLeft, a.settingsButtonTop);
        AlertDialog settings = latest();
        View revoke = settings.findViewById(R.id.revoke);
        assertEquals(View.VISIBLE, revoke.getVisibility());
        revoke.performClick();
        assertEquals(View.INVISIBLE, revoke.getVisibility());
        assertFalse(MainActivity.adsReady);
        // Half a second lets the reposted check send its new request and store the result.
        host.run(500);
        // The new request finds nothing stored and stores 1; the check then runs the flow again.
        assertEquals(1, a.consentForm.store.preferences.getInt("consent_status", 0));
        assertTrue(host.until(() -> MainActivity.adsReady, 3000));
        assertEquals(1, MainActivity.consentStatus);
        // Ads are ready again, but settings is still open, so the banner stays off until it is
        // dismissed.
        assertEquals(0, banners());
        dismiss(settings);
        assertEquals(1, banners());
    }

    @Test
    public void noBannerWhileConsentIsRequired() {
        // With status 2 stored, the ad flags stay false for three seconds, no container is built,
        // and the check remains posted.
        start(2);
        host.run(3000);
        assertFalse(MainActivity.adsEnabled || MainActivity.adsReady || MainActivity.adContainerBuilt);
        assertNull(a.adContainer);
        assertEquals(2, MainActivity.consentStatus);
        assertTrue(a.uiHandler.hasCallbacks(a.consentCheckRunnable));
        host.tapIcon(a.settingsButtonLeft, a.settingsButtonTop);
        // Revoke is offered even while consent is required, and closing settings still builds no
        // banner.
        assertEquals(View.VISIBLE, latest().findViewById(R.id.revoke).getVisibility());
        dismiss(latest());
        assertNull(a.adContainer);
    }
}
