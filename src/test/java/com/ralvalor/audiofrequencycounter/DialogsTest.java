/*
 * Robolectric tests that drive MainActivity's dialogs and settings as a user would. Host taps land
 * at the screen coordinates the activity publishes for each control, and the tests then type into
 * or click the dialogs' own views. They check the level and noise dialogs' parsing and ranges, and
 * the settings dialog's keep-screen-on and audio-source choices. They also cover resetting every
 * setting, the info dialog's links and page, and persistence across a pause and a new start. The
 * rest covers the recording permission flow, launcher and back handling, and sharing.
 */
package com.ralvalor.audiofrequencycounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.audio.InputDialogClickListener;
import sharing.ShareTarget;

/** The dialogs and settings, opened at their places on the screen and used through their own views. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
    Host host;
    MainActivity a;

    void start() {
        host = Host.start(Microphone.tone(440, 2000, 0));
        a = host.activity;
    }

    @After
    public void stop() {
        // Skipped when the test already finished the activity, as the back test does.
        if (host != null && !a.isFinishing()) host.controller.pause();
    }

    AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Dialog button handlers run through the main looper, so it is idled before the test reads the
     * activity's fields.
     */
    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the level dialog at left, top, enters the text and clicks OK. */
    void enter(float left, float top, String text) {
        host.tapButton(left, top);
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The dialog closes on OK whether or not the text was valid; invalid input is reported
        // only by a toast, as the tests below check.
        assertFalse(dialog.isShowing());
    }

    boolean bannerShown() {
        // True only while the flag is set and the container really hangs off the root layout.
        return MainActivity.adAttached && a.adContainer.getParent() == MainActivity.rootLayout;
    }

    @Test
    public void triggerLevelDialog() {
        start();
        assertTrue(host.until(this::bannerShown, 4000));
        host.tapButton(a.levelButtonLeft, a.levelButtonTop);
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertFalse(bannerShown());
        // The field is prefilled with the current level, 0.0 on a fresh start.
        assertEquals("0.0", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
        // Only one level dialog at a time.
        host.tapButton(a.levelButtonLeft, a.levelButtonTop);
        host.tapButton(a.noiseButtonLeft, a.noiseButtonTop);
        assertSame(dialog, latest());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("42");
        // OK parses the text and updates both thresholds at once.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(42, a.trigLevel, 0);
        // Trigger threshold = level/100 × 32768 / gain factor: 42% at x5 gives 0.42 × 32768 / 5 ≈
        // 2752.5.
        assertEquals(0.42f * 32768 / 5, a.triggerThreshold, 0.01f);
        // The noise threshold sits the noise level below it, 5% by default: 2752.5 − 0.05 × 32768
        // / 5 ≈ 2424.8.
        assertEquals(a.triggerThreshold - 0.05f * 32768 / 5, a.noiseThreshold, 0.01f);
        assertTrue(bannerShown());

        // Rejected text leaves the level unchanged; 100.5 fails while -100 passes, so the range is
        // -100 to 100 inclusive.
        enter(a.levelButtonLeft, a.levelButtonTop, "abc");
        assertEquals("Could not covert to a number!", ShadowToast.getTextOfLatestToast());
        assertEquals(42, a.trigLevel, 0);
        enter(a.levelButtonLeft, a.levelButtonTop, "100.5");
        assertEquals("Must be between -100 and 100!", ShadowToast.getTextOfLatestToast());
        enter(a.levelButtonLeft, a.levelButtonTop, "-100");
        assertEquals(-100, a.trigLevel, 0);
        host.tapButton(a.levelButtonLeft, a.levelButtonTop);
        ((EditText) latest().findViewById(R.id.editText1)).setText("7");
        // The negative button discards the typed 7, clears the open flag and brings the banner
        // back.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(-100, a.trigLevel, 0);
        assertFalse(a.levelDialogOpen);
        assertTrue(bannerShown());
    }

    @Test
    public void noiseLevelDialog() {
        start();
        // A noise level of 12.5% puts the noise threshold 0.125 × 32768 / 5 ≈ 819.2 below the
        // trigger threshold; -1 shows the range starts at 0.
        enter(a.noiseButtonLeft, a.noiseButtonTop, "12.5");
        assertEquals(12.5f, a.noiseLevel, 0);
        assertEquals(a.triggerThreshold - 0.125f * 32768 / 5, a.noiseThreshold, 0.01f);
        enter(a.noiseButtonLeft, a.noiseButtonTop, "-1");
        assertEquals("Must be between 0 and 100!", ShadowToast.getTextOfLatestToast());
        // "1,5" is rejected as not a number, and the level keeps 12.5.
        enter(a.noiseButtonLeft, a.noiseButtonTop, "1,5");
        assertEquals("Could not covert to a number!", ShadowToast.getTextOfLatestToast());
        host.tapButton(a.noiseButtonLeft, a.noiseButtonTop);
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(12.5f, a.noiseLevel, 0);
    }

    boolean screenKeptOn() {
        // Reads the window flag itself, the state the stay-awake checkbox drives.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void settingsKeepScreenOnAndAudioSource() {
        start();
        assertTrue(screenKeptOn());
        host.tapIcon(a.settingsButtonLeft, a.settingsButtonTop);
        AlertDialog dialog = latest();
        assertTrue(a.settingsOpen && dialog.isShowing());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.revoke).getVisibility());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButton_default)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.checkBoxStayAwake)).setChecked(false);
        // The checkbox changes the window flag at once, before OK is pressed.
        assertFalse(screenKeptOn());
        ((RadioButton) dialog.findViewById(R.id.radioButton_mic)).setChecked(true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.stayAwake);
        assertFalse(a.settingsOpen);
        // After OK the recorder is released and not rebuilt for at least 400 ms; by 600 ms it is
        // back with source 1, the mic choice.
        assertNull(a.audioRecord);
        assertFalse(a.recording);
        host.run(400);
        assertNull(a.audioRecord);
        host.run(200);
        assertEquals(1, a.audioRecord.getAudioSource());
        assertTrue(host.until(() -> a.recording, 1000));
        long count = a.crossingCount;
        host.run(1000);
        // A 440 Hz tone gives about 440 crossings a second, so more than 300 shows recording is
        // live again.
        assertTrue(a.crossingCount > count + 300);
        host.controller.pause();
        // The pause stores the choices: stayAwake false and AudioSource 1 are read back, and a new
        // start restores both.
        assertFalse(a.prefs.getBoolean("stayAwake", true));
        assertEquals(1, a.prefs.getInt("AudioSource", 0));
        host = Host.start(Microphone.tone(440, 2000, 0));
        a = host.activity;
        assertFalse(screenKeptOn());
        assertEquals(1, a.audioRecord.getAudioSource());
    }

    /** Sets every stored setting away from its default, at the controls and in the dialogs. */
    void changeEverySetting() {
        // Each tap moves one control off its default: DC coupling, the 10 s gate, the falling
        // edge, period display, one gain step up and one time-base step up.
        host.tapButton(a.dcButtonLeft, a.dcButtonTop);
        host.tapButton(a.gate10sLeft, a.gate10sTop);
        host.tapButton(a.fallButtonLeft, a.fallButtonTop);
        host.tapButton(a.periodButtonLeft, a.periodButtonTop);
        host.tapButton(a.gainUpLeft, a.gainUpTop);
        host.tapButton(a.traceUpLeft, a.traceUpTop);
        enter(a.levelButtonLeft, a.levelButtonTop, "25");
        enter(a.noiseButtonLeft, a.noiseButtonTop, "7.5");
        host.tapIcon(a.settingsButtonLeft, a.settingsButtonTop);
        ((CheckBox) latest().findViewById(R.id.checkBoxStayAwake)).setChecked(false);
        ((RadioButton) latest().findViewById(R.id.radioButton_unproc)).setChecked(true);
        // OK stores the unprocessed source, which the reload test expects as audio source 9.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void resetAllSettingsAsksFirst() {
        start();
        changeEverySetting();
        // Freeze is turned on too, so the reset can be seen clearing it.
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        host.tapIcon(a.settingsButtonLeft, a.settingsButtonTop);
        AlertDialog settings = latest();
        Button resetAll = settings.findViewById(R.id.button1);
        resetAll.performClick();
        // Declining the confirmation leaves every setting as changed.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.acCoupling);
        assertEquals(25, a.trigLevel, 0);
        assertFalse(a.stayAwake);
        resetAll.performClick();
        // Confirming restores the defaults listed below, window flag included, while the settings
        // dialog stays open with its controls updated.
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.acCoupling);
        assertEquals(1, a.gateMode);
        assertTrue(a.riseDirection);
        assertEquals(0, a.trigLevel, 0);
        assertEquals(5, a.noiseLevel, 0);
        assertEquals(2, a.gainMode);
        assertEquals(5, a.gainFactor, 0);
        assertTrue(a.freqDisplay);
        assertEquals(1, a.dataStep);
        assertTrue(a.stayAwake);
        assertTrue(screenKeptOn());
        assertFalse(a.frozen);
        // Level 0 puts the trigger threshold at 0, and the noise threshold 5% of 32768 / 5 below
        // it, at -327.68.
        assertEquals(0, a.triggerThreshold, 0);
        assertEquals(-0.05f * 32768 / 5, a.noiseThreshold, 0.01f);
        assertTrue(((CheckBox) settings.findViewById(R.id.checkBoxStayAwake)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.radioButton_default)).isChecked());
        assertTrue(settings.isShowing());
    }

    /**
     * Depth-first search for the first TextView whose text starts with the prefix; null when none
     * matches.
     */
    TextView textView(ViewGroup group, String start) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(start)) return (TextView) child;
            if (child instanceof ViewGroup) {
                TextView found = textView((ViewGroup) child, start);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first WebView below the group; null when there is none.
     */
    WebView webView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) return (WebView) child;
            if (child instanceof ViewGroup && webView((ViewGroup) child) != null) return webView((ViewGroup) child);
        }
        return null;
    }

    Intent started() {
        // Each call takes the next recorded start, so starts are read in the order they were made.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Registers an activity in the shadow package manager that handles default-category VIEW
     * intents for the given scheme.
     */
    void installViewer(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void infoDialogLinksAndPage() throws Exception {
        start();
        // With activity checks on, starting an intent that nothing handles throws, so every link
        // must resolve to a registered viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("https");
        host.tapIcon(a.infoButtonLeft, a.infoButtonTop);
        AlertDialog dialog = latest();
        assertTrue(a.infoDialogOpen && a.infoShowing);
        WindowManager.LayoutParams size = dialog.getWindow().getAttributes();
        // The dialog takes 95% of the 1080 × 1920 px screen: 1026 × 1824.
        assertEquals((int) (1080 * .95f), size.width);
        assertEquals((int) (1920 * .95f), size.height);
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.custom);
        // The permission warning is absent because Host.start granted recording.
        assertNull(textView(content, "Audio Permission was not granted"));

        // No store installed: the more-apps link opens the web page.
        textView(content, "    Tap here for more apps").performClick();
        assertEquals(Uri.parse("https://www.developer.example/apps.html"), started().getData());
        // Once a market viewer exists, the same link opens with the market scheme.
        installViewer("market");
        textView(content, "    Tap here for more apps").performClick();
        assertEquals("market", started().getData().getScheme());
        textView(content, "Tap here for Privacy Policy").performClick();
        assertEquals(Uri.parse("https://www.developer.example/privacy_policy/b/019pp4.html"), started().getData());

        // The page is a bundled asset; its first href goes to the page's client, which must claim
        // it and start a VIEW intent while the dialog stays open.
        WebView page = webView(content);
        assertEquals("file:///android_asset/index_afc.html", shadowOf(page).getLastLoadedUrl());
        String html;
        try (InputStream in = a.getAssets().open("index_afc.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("PAUSE"));
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(link.find());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        Intent opened = started();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(link.group(1)), opened.getData());
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing clears both info flags.
        assertFalse(a.infoDialogOpen || a.infoShowing);
    }

    @Test
    public void settingsComeBackAfterPauseAndNewStart() {
        start();
        changeEverySetting();
        // runCount is expected to rise by one per resume and per new start, checked as runs + i +
        // 1.
        int runs = a.runCount;
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                // The first round pauses and resumes the same activity; the second tears it down
                // and launches a new one, which only the stored settings connect.
                host.controller.pause().resume();
            } else {
                host.controller.pause().stop().destroy();
                host = Host.start(Microphone.tone(440, 2000, 0));
                a = host.activity;
            }
            assertFalse(a.acCoupling);
            assertEquals(2, a.gateMode);
            assertFalse(a.riseDirection);
            assertFalse(a.freqDisplay);
            assertEquals(3, a.gainMode);
            assertEquals(10, a.gainFactor, 0);
            assertEquals(2, a.dataStep);
            assertEquals(25, a.trigLevel, 0);
            assertEquals(7.5f, a.noiseLevel, 0);
            assertFalse(a.stayAwake);
            // Host.launch zeros this static, so 9 can only come from the stored settings.
            assertEquals(9, MainActivity.audioSource);
            // Trigger 25% at the stepped gain x10: 0.25 × 32768 / 10 = 819.2.
            assertEquals(0.25f * 32768 / 10, a.triggerThreshold, 0.01f);
            assertEquals(runs + i + 1, a.runCount);
        }
    }

    @Test
    public void recordingPermissionAskedDeniedAndGranted() {
        // launch, not start: permission is not granted, so the activity asks for it with request
        // code 2.
        host = Host.launch(Microphone.tone(440, 2000, 0));
        a = host.activity;
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // The permission answer is delivered by calling the result method directly.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Record Audio has been denied."));
        // With permission denied, no recorder is built.
        host.run(500);
        assertNull(a.audioRecord);
        assertFalse(a.recording);
        host.tapIcon(a.infoButtonLeft, a.infoButtonTop);
        assertNotNull(textView((ViewGroup) latest().findViewById(android.R.id.custom), "Audio Permission was not granted"));
        latest().dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(a.audioPermissionGranted);
        // After the grant, a pause-resume cycle is what starts recording.
        host.controller.pause().resume();
        assertTrue(host.until(() -> a.recording, 1000));

        host.controller.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host = Host.launch(Microphone.tone(440, 2000, 0));
        a = host.activity;
        // A fresh launch while denied again asks with request code 3.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void backFinishesAndASecondLauncherCopyLeaves() {
        start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(a, MainActivity.class);
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, launcher);
        // This copy is not the task root, so creating it from the launcher finishes it while the
        // first copy keeps running.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        assertFalse(a.isFinishing());
        assertTrue(a.isRunning);
        // Back finishes the activity, so stop() then skips the pause.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void shareStartsAChooserFromTheTargetsContext() {
        start();
        // The listener is called directly with a null dialog; it must start a chooser wrapping a
        // plain-text send of the given text.
        new InputDialogClickListener(new ShareTarget(a), "440 Hz").onClick(null, 0);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("440 Hz", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
