/*
 * Runs an audio frequency counter screen on top of Android's AudioRecord. onCreate loads saved
 * settings, asks for record-audio permission, sizes a 16-bit PCM buffer and places a SpectrumView
 * in a FrameLayout. onResume rebuilds gain, thresholds and traces from preferences, creates a
 * 44100 Hz mono recorder, posts measureRunnable after 150 ms and starts the view's thread. onPause
 * stops that work, releases the recorder and saves the same preference keys, so the two lifecycle
 * methods must stay in step. onTouch maps taps on fixed rectangles to setting changes, slider
 * drags and dialogs, and detaches the ad banner while a dialog opens; ad and consent state lives
 * in static fields shared with the helper classes that receive this activity.
 */
package com.ralvalor.audiofrequencycounter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import callback.ResultCallback;

import support.AdRequestBuilder;

import tasks.ConsentRunnable;

import params.ConsentParams;

import clicks.RevokeClickListener;

import consent.ConsentForm;
import consent.ConsentHost;

import counter.AdLoadListener;
import app.audio.AudioTask;
import app.audio.CancelDialogListener;
import app.audio.DialogDismissListener;
import app.audio.FrequencyModeClickListener;
import app.audio.InputDialogClickListener;
import app.audio.KeepScreenOnListener;
import app.audio.ResetClickListener;
import app.audio.SpectrumView;
import app.audio.StoreLinkClickListener;

import activity.ActivityCallback;

import dispatch.RequestDispatcher;

import ads.AdRequestWrapper;
import ads.AdSizes;
import ads.BannerAd;
import ads.BannerBase;

import web.LinkWebViewClient;

/**
 * Acts as its own touch listener for spectrumView, so every on-screen control is a hit test inside
 * onTouch rather than a separate widget.
 */
public class MainActivity extends Activity implements
        View.OnTouchListener {

    /**
     * Static ad and consent flags outlive any one activity instance in the process, which is why
     * onCreate resets them before calling initAds.
     */
    public static boolean adLoaded;
    public static boolean adsReady;
    /**
     * Compared with 2 and 3 in showSettingsDialog to decide whether the revoke button is shown;
     * onCreate sets it to 0.
     */
    public static int consentStatus;
    public static boolean adsEnabled;
    public static boolean consentRequestPending;
    public static boolean adContainerBuilt;
    public static boolean adAttached;
    /**
     * Holds spectrumView and, while adAttached is true, adContainer; both onPause and the
     * dialog-opening taps remove the banner from it.
     */
    public static FrameLayout rootLayout;
    /**
     * A MediaRecorder.AudioSource value, stored under "AudioSource" and passed as the first
     * argument to the AudioRecord constructor in onResume.
     */
    public static int audioSource;

    /**
     * Left/top pairs like this one mark button rectangles of buttonWidth by buttonHeight; onTouch
     * uses strict comparisons, so a tap exactly on an edge misses.
     */
    public float resetButtonTop;
    public Paint blackLinePaint;
    public Bitmap backgroundBitmap;
    public float freezeButtonLeft;
    public Paint borderPaint;
    public Bitmap settingsBitmap;
    public float screenWidth;
    public float freezeButtonTop;
    public Paint labelPaint;
    public Bitmap settingsHlBitmap;
    public float screenHeight;
    public float gainDownLeft;
    public Paint infoTextPaint;
    public Bitmap infoBitmap;
    public float screenDensity;
    public float gainDownTop;
    public Paint accentTextPaint;
    public Bitmap infoHlBitmap;
    /**
     * Recorder buffer size in bytes, taken from AudioRecord.getMinBufferSize and raised to at
     * least 4096.
     */
    public int minBufferSize;
    public float gainUpLeft;
    public Paint axisPaint;
    public Bitmap sliderBitmap;
    /**
     * Size in bytes used to size pcmBuffer: 32768 unless minBufferSize is larger.
     */
    public int bufferLength;
    public float gainUpTop;
    public Paint gridPaint;
    public Bitmap sliderHlBitmap;
    /**
     * Number of 16-bit samples in pcmBuffer, half of bufferLength because each sample takes two
     * bytes.
     */
    public int shortBufferLength;
    public float traceDownLeft;
    public Paint greyLinePaint;
    public Bitmap freqBitmap;
    public short[] pcmBuffer;
    public float traceDownTop;
    public Paint tracePaint;
    public Bitmap freqHlBitmap;
    /**
     * Joined in onPause after recording is set false, and before the recorder is released.
     */
    public Thread audioThread;
    public float traceUpLeft;
    public Paint countPaint;
    public Bitmap periodBitmap;
    public float traceUpTop;
    public Paint greenTextPaint;
    public Bitmap periodHlBitmap;
    public float levelButtonLeft;
    public Paint yellowTextPaint;
    public float levelButtonTop;
    public Paint redTextPaint;
    public float noiseButtonLeft;
    public Paint blueTextPaint;
    public float noiseButtonTop;
    public Paint redLinePaint;
    /**
     * Finger x when a trigger-slider drag began; ACTION_MOVE measures the offset from here rather
     * than from the last move.
     */
    public float triggerDragStartX;
    public float riseButtonLeft;
    public Paint blueLinePaint;
    /**
     * Pixel ends of the trigger slider track: the left end stands for -100% and the right end for
     * +100%.
     */
    public float triggerTrackLeft;
    public float riseButtonTop;
    public Bitmap zeroBitmap;
    public float adHeight;
    public float triggerTrackRight;
    public float fallButtonLeft;
    public Bitmap zeroHlBitmap;
    public float triggerSliderCenterY;
    public float fallButtonTop;
    public Bitmap pauseBitmap;
    /**
     * trigLevel at the start of the drag, the base the pixel offset is added to.
     */
    public float triggerDragStartValue;
    public float acButtonLeft;
    public Bitmap pauseHlBitmap;
    /**
     * Time the last trigger drag ended, recorded on release or when the finger leaves the slider
     * band.
     */
    public long triggerReleaseMs;
    public float acButtonTop;
    public Bitmap gainDownBitmap;
    /**
     * Pixel ends of the noise slider track, which uses the logarithmic position computed in
     * onTouch.
     */
    public float noiseTrackLeft;
    public float dcButtonLeft;
    public Bitmap gainDownHlBitmap;
    public float noiseTrackRight;
    public float dcButtonTop;
    public Bitmap gainDownDisBitmap;
    public float noiseSliderCenterY;
    public float gate100msLeft;
    public Bitmap gainUpBitmap;
    public long noiseReleaseMs;
    public float gate100msTop;
    public Bitmap gainUpHlBitmap;
    public float gate1sLeft;
    public Bitmap gainUpDisBitmap;
    public int decimationCount;
    public float gate1sTop;
    public Bitmap traceDownBitmap;
    public float gate10sLeft;
    public Bitmap traceDownHlBitmap;
    public float gate10sTop;
    public Bitmap traceDownDisBitmap;
    public float gate100sLeft;
    public Bitmap traceUpBitmap;
    public float gate100sTop;
    public Bitmap traceUpHlBitmap;
    /**
     * Side of the square hit box around each slider thumb; handleHalfSize is used to centre that
     * box on the thumb.
     */
    public float viewTop;
    public float handleSize;
    public Bitmap traceUpDisBitmap;
    public float viewHeight;
    public float handleHalfSize;
    public Bitmap levelBitmap;
    /**
     * Each tapped flag and its time stamp are set together when the matching button is hit;
     * onResume clears all the flags.
     */
    public boolean resetTapped;
    public float viewWidth;
    public float infoButtonLeft;
    public Bitmap levelHlBitmap;
    public long resetTapMs;
    public float viewLeft;
    public float infoButtonTop;
    public Bitmap noiseBitmap;
    public boolean trigLevelTapped;
    /**
     * Rectangle in which touches are tracked as dragging pointers; a tracked pointer found outside
     * it drops all tracked pointers.
     */
    public float pointerAreaTop;
    public float settingsButtonLeft;
    public Bitmap noiseHlBitmap;
    /**
     * Form obtained from ConsentHost in initAds; its lock guards requestInProgress.
     */
    public ConsentForm consentForm;
    public long trigLevelTapMs;
    public float pointerAreaLeft;
    public float settingsButtonTop;
    public Bitmap riseBitmap;
    /**
     * Built once by addAdBanner, then added to and removed from rootLayout as dialogs open and
     * close.
     */
    public RelativeLayout adContainer;
    public boolean noiseLevelTapped;
    public float pointerAreaWidth;
    public float infoTextSize;
    public Bitmap riseHlBitmap;
    public long noiseLevelTapMs;
    public float pointerAreaHeight;
    public float textSize;
    public Bitmap fallBitmap;
    public boolean gainDownTapped;
    public float gridLeft;
    public float gridWidth;
    public Bitmap fallHlBitmap;
    public long gainDownTapMs;
    public float gridTop;
    public float gridHeight;
    public Bitmap acBitmap;
    public boolean gainUpTapped;
    public float gridBottom;
    public float gridCenterY;
    public Bitmap acHlBitmap;
    public long gainUpTapMs;
    public float countX;
    public float countY;
    public Bitmap dcBitmap;
    /**
     * Opened by loadPreferences; onPause writes through it, so loadPreferences must run first, as
     * onCreate does.
     */
    public SharedPreferences prefs;
    public boolean traceDownTapped;
    public float countTextSize;
    public float greenTextX;
    public Bitmap dcHlBitmap;
    /**
     * Kept so a newer permission message cancels the previous one instead of queuing behind it.
     */
    public Toast toast;
    public long traceDownTapMs;
    public float greenTextY;
    public float greenTextSize;
    public Bitmap gate100msBitmap;
    public Canvas canvas;
    public boolean traceUpTapped;
    public float buttonWidth;
    public float yellowTextX;
    public Bitmap gate100msHlBitmap;
    /**
     * Created anew on each onResume to post measureRunnable; onPause removes that callback from
     * it.
     */
    public Handler delayHandler;
    public long traceUpTapMs;
    public float buttonHeight;
    public float yellowTextY;
    public Bitmap gate1sBitmap;
    /**
     * Its running flag and thread are set in onResume and cleared and joined in onPause.
     */
    public SpectrumView spectrumView;
    public boolean settingsTapped;
    public float freqButtonLeft;
    public float yellowTextSize;
    public Bitmap gate1sHlBitmap;
    public long settingsTapMs;
    public float freqButtonTop;
    public float redTextY;
    public Bitmap gate10sBitmap;
    public float periodButtonLeft;
    public float redTextSize;
    public Bitmap gate10sHlBitmap;
    public long frameTime;
    public float periodButtonTop;
    public float blueTextY;
    public Bitmap gate100sBitmap;
    public long lastFrameTime;
    public float resetButtonLeft;
    public float blueTextSize;
    public Bitmap gate100sHlBitmap;

    /**
     * Both constants are true, so every adsAvailable test in this class passes and the first ad
     * unit id is the one used.
     */
    public final boolean primaryAdUnit = true;
    public final boolean adsAvailable = true;
    /**
     * These three flags mark an open dialog; onResume attaches the banner only while all of them
     * are false.
     */
    public boolean infoDialogOpen = false;
    public boolean settingsOpen = false;
    public boolean levelDialogOpen = false;
    public boolean audioPermissionGranted = false;
    /**
     * Incremented on each onResume and saved; onCreate uses it to choose request code 2 on the
     * first run and 3 later.
     */
    public int runCount = 0;
    /**
     * Boxed Boolean unboxed by onTouch, which ignores touches while it is FALSE between onPause
     * and the end of onResume.
     */
    public Boolean isRunning = Boolean.FALSE;
    /**
     * Reset in onCreate just before the AudioTask with code 3 is started on its own thread.
     */
    public Boolean resourcesLoaded = Boolean.FALSE;
    public int loadProgress = 0;
    public final int sweepMax = 38;
    public boolean infoShowing = false;
    public boolean storeLinksEnabled = true;
    /**
     * Set by the AC and DC buttons; it is also saved under "ACcoupling".
     */
    public boolean acCoupling = true;
    /**
     * 0 to 3, set by the gate100ms, gate1s, gate10s and gate100s buttons in that order.
     */
    public int gateMode = 1;
    /**
     * Decides on which side of the trigger threshold the noise threshold lies in updateThresholds.
     */
    public boolean riseDirection = true;
    /**
     * Trigger level in percent, -100 to 100, set by the trigger slider or the level dialog.
     */
    public float trigLevel = 0;
    /**
     * Noise level in percent, 0 to 100, used as the hysteresis width in updateThresholds.
     */
    public float noiseLevel = 5;
    /**
     * Divisor in updateThresholds; the initial 50 is replaced by applyGainMode on each resume.
     */
    public float gainFactor = 50;
    public boolean freqDisplay = true;
    /**
     * Index into the table in applyGainMode; the gain buttons step it by one and stop at 0 and 9.
     */
    public int gainMode = 2; // 0..9
    /**
     * Halved or doubled by the trace buttons; from the default of 1 it stays a power of two up to
     * 256.
     */
    public int dataStep = 1;
    public boolean stayAwake = true;
    /**
     * Counting state cleared together by resetBuffers.
     */
    public long crossingCount = 0L;
    public long pausedCount = 0L;
    public boolean captureNext = false;
    public float decimationSum = 0f;
    public float lastSample = 0f;
    public double period = 0.0;
    public double frequency = 0.0;
    public long sampleCount = 0L;
    public boolean triggered = false;
    public int ringIndex = 0;
    public long ringWrites = 0L;
    public final float[] prevSamples = new float[2200];
    public final float[] crossSamples = new float[2200];
    public final float[] crossLevels = new float[2200];
    public final boolean[] crossValid = new boolean[2200];
    public final float[] crossCounts = new float[2200];
    public final long[] crossPositions = new long[2200];
    /**
     * Set when a touch-down lands on a slider thumb, and cleared when the finger lifts or leaves
     * the slider band.
     */
    public boolean dragTrigger = false;
    public boolean dragNoise = false;
    /**
     * Sample-unit thresholds derived by updateThresholds from the percent levels and the gain.
     */
    public float triggerThreshold = 0;
    public float noiseThreshold = 0;
    public boolean traceComplete = true;
    /**
     * Cleared to 0 on each resume.
     */
    public float dcLevel = 0f;
    public boolean recording = false;
    /**
     * Created in onResume only when permission is held, and released and set to null in onPause.
     */
    public AudioRecord audioRecord = null;
    /**
     * These four arrays are indexed by pointer id and track up to 20 pointers for the pointer
     * area.
     */
    public final boolean[] pointerDown = new boolean[20];
    public final int[] pointerStartIndex = new int[20];
    public final boolean[] pointerDragging = new boolean[20];
    public final int[] pointerButton = new int[20];
    /**
     * Number of tracked pointers in the pointer area: 0 or 1 after a first touch, 2 after a second
     * finger joins.
     */
    public int activePointers = 0;
    /**
     * Toggled by each tap on the freeze button.
     */
    public boolean frozen = false;
    public int updateInterval = 100;
    /**
     * 882 points by 5 traces. The point count must stay even, because the trace-down and trace-up
     * handlers split it into 441 pairs.
     */
    public final float[][] traces = new float[882][5];
    public int writeIndex = 0;
    public int traceIndex = 0;
    /**
     * Built while the activity is constructed on the main thread, so the tasks posted to it run on
     * that thread.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Each AudioTask gets this activity and a code; onPause removes the first three from uiHandler
     * and measureRunnable from delayHandler.
     */
    public final AudioTask consentCheckRunnable = new AudioTask(this, 0);
    public final AudioTask adViewRunnable = new AudioTask(this, 4);
    public final AudioTask recorderRunnable = new AudioTask(this, 5);
    public final AudioTask measureRunnable = new AudioTask(this, 2);

    /**
     * Both thresholds depend on trigLevel, noiseLevel, riseDirection and gainFactor, so it must
     * run after any of those change. For example, trigLevel 10, noiseLevel 5, gainFactor 5 and
     * rising give 655.36 and 327.68.
     */
    public final void updateThresholds() {
        // Trigger level -100..100 (%) and noise level 0..100 (%),
        // converted to 16-bit sample units at the current gain.
        triggerThreshold = (trigLevel / 100f) * 32768f / gainFactor;
        // Limits the threshold to the signed 16-bit sample range; at gain 1 a level of 100% gives
        // 32768, which is cut to 32767.
        if (triggerThreshold > 32767f) triggerThreshold = 32767f;
        if (triggerThreshold < -32768f) triggerThreshold = -32768f;

        float hysteresis = (noiseLevel / 100f) * 32768f / gainFactor;
        // For rising edges the noise threshold sits below the trigger threshold, and for falling
        // edges above it, by the same hysteresis width.
        if (riseDirection) {
            noiseThreshold = triggerThreshold - hysteresis;
        } else {
            noiseThreshold = triggerThreshold + hysteresis;
        }
        // clamp
        if (noiseThreshold > 32767f) noiseThreshold = 32767f;
        if (noiseThreshold < -32768f) noiseThreshold = -32768f;
    }

    /**
     * Builds the banner container sized screen width by adHeight and marks it built without
     * attaching it; onResume adds it to rootLayout.
     */
    public final void addAdBanner() {

        // Returns without building anything until the consent flow has set adsEnabled.
        if (!adsEnabled || !adsAvailable) return;

        adContainer = new RelativeLayout(this);
        RelativeLayout.LayoutParams adDim = new RelativeLayout.LayoutParams((int) screenWidth, (int) adHeight); // Full width, fixed height
        // Align the ad container at the top of the screen
        int spaceBelowActionBar = 0;
        adDim.leftMargin = 0;
        adDim.topMargin = spaceBelowActionBar;

        // The banner sits in a vertical LinearLayout, which is the only child of adContainer.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        if (adsAvailable) {
            BannerBase bannerView = new BannerAd(this);

            bannerView.setAdSize(AdSizes.BANNER);
            bannerView.setAdListener(new AdLoadListener());

            if (primaryAdUnit) {
                bannerView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            } else {
                bannerView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }

            AdRequestBuilder requestBuilder = new AdRequestBuilder(9);

            bannerView.loadAd(new AdRequestWrapper(requestBuilder));

            linearLayout.addView(bannerView);
        }

        adContainer.addView(linearLayout, adDim);
        // Only the built flag is set here; adAttached stays false until onResume adds the
        // container.
        adContainerBuilt = true;
    }

    /**
     * Starts a consent request with default parameters and keeps the form in consentForm.
     */
    public final void initAds() {
        final ConsentParams params = new ConsentParams();
        params.underAge = false;
        params.testDeviceHashes = null;
        params.consentFormConfig = null;

        consentForm = ConsentHost.from(this).formProvider.get();

        ActivityCallback activityCallback = new ActivityCallback(this);

        ResultCallback resultCallback = new ResultCallback();

        // Set under the form's lock before the request is handed to the executor, so the flag is
        // already true when the task starts.
        synchronized (consentForm.lock) {
            consentForm.requestInProgress = true;
        }
        // The consent request runs on the dispatcher's executor
        RequestDispatcher dispatcher = consentForm.dispatcher;
        dispatcher.executor.execute(
                new ConsentRunnable(dispatcher, this, params, activityCallback, resultCallback, 3));
    }

    /**
     * Writes each field's current value as the default for any missing key, commits, then reads
     * every key back into its field. On a first run the initial field values are stored; later
     * runs restore the saved ones. The keys must match those written in onPause.
     */
    public final void loadPreferences() {
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("ACcoupling")) {
            editor.putBoolean("ACcoupling", acCoupling);
        }
        if (!prefs.contains("stayAwake")) {
            editor.putBoolean("stayAwake", stayAwake);
        }
        if (!prefs.contains("RiseDirection")) {
            editor.putBoolean("RiseDirection", riseDirection);
        }
        if (!prefs.contains("FreqDisplay")) {
            editor.putBoolean("FreqDisplay", freqDisplay);
        }
        if (!prefs.contains("GateMode")) {
            editor.putInt("GateMode", gateMode);
        }
        if (!prefs.contains("TrigLevel")) {
            editor.putFloat("TrigLevel", trigLevel);
        }
        if (!prefs.contains("NoiseLevel")) {
            editor.putFloat("NoiseLevel", noiseLevel);
        }
        if (!prefs.contains("GainMode")) {
            editor.putInt("GainMode", gainMode);
        }
        if (!prefs.contains("DATA_STEP")) {
            editor.putInt("DATA_STEP", dataStep);
        }
        if (!prefs.contains("RunCount")) {
            editor.putInt("RunCount", runCount);
        }
        if (!prefs.contains("AudioSource")) {
            editor.putInt("AudioSource", audioSource);
        }
        // commit writes synchronously, so the reads below see the defaults just stored.
        editor.commit();
        acCoupling = prefs.getBoolean("ACcoupling", acCoupling);
        stayAwake = prefs.getBoolean("stayAwake", stayAwake);
        riseDirection = prefs.getBoolean("RiseDirection", riseDirection);
        freqDisplay = prefs.getBoolean("FreqDisplay", freqDisplay);
        gateMode = prefs.getInt("GateMode", gateMode);
        trigLevel = prefs.getFloat("TrigLevel", trigLevel);
        noiseLevel = prefs.getFloat("NoiseLevel", noiseLevel);
        gainMode = prefs.getInt("GainMode", gainMode);
        dataStep = prefs.getInt("DATA_STEP", dataStep);
        runCount = prefs.getInt("RunCount", runCount);
        audioSource = prefs.getInt("AudioSource", audioSource);
    }

    /**
     * Builds a scrolling dialog with a title row, two link texts, a permission note when
     * permission is missing, and a WebView loading a bundled asset page, then sizes the window to
     * 95% of the screen.
     */
    public final void showInfoDialog() {

        // Both flags are set before the dialog is built; the dismiss listener is given code 2.
        infoDialogOpen = true;
        infoShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        ScrollView scrollView = new ScrollView(this);

        LinearLayout infoLayout = new LinearLayout(this);

        TextView infoText = new TextView(this);

        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoText.setText("Info");
        infoText.setTextSize(20f);
        infoText.setPadding(4, 0, 4, 24);

        LinearLayout moreAppsLayout = new LinearLayout(this);
        moreAppsLayout.setOrientation(LinearLayout.HORIZONTAL); // Side by side
        moreAppsLayout.addView(infoText);

        TextView moreAppsLink = new TextView(this);
        moreAppsLink.setText("    Tap here for more apps from Acme Apps");
        moreAppsLink.setTextColor(Color.rgb(2, 150, 250));
        moreAppsLink.setTextSize(12f);
        moreAppsLink.setPadding(4, 0, 4, 24);
        moreAppsLayout.addView(moreAppsLink);
        // The two link texts share one listener class and differ only by its code, 0 here and 1
        // for the second link.
        moreAppsLink.setOnClickListener(new StoreLinkClickListener(this, 0));
        infoLayout.addView(moreAppsLayout);

        TextView privacyLink = new TextView(this);
        privacyLink.setText("Tap here for Privacy Policy");
        privacyLink.setTextColor(Color.rgb(82, 180, 250));
        privacyLink.setTextSize(12f);
        privacyLink.setPadding(4, 24, 4, 24);

        privacyLink.setOnClickListener(new StoreLinkClickListener(this, 1));
        infoLayout.addView(privacyLink);
        // The note appears only when permission was refused, matching the flag set in onCreate and
        // onRequestPermissionsResult.
        if (!audioPermissionGranted) {
            TextView permissionNote = new TextView(this);
            permissionNote.setText("Audio Permission was not granted.  App requires this permission to " +
                    "function.  You can change permissions for apps in the android settings on your device. " +
                    "Or try restarting app and allowing audio permission.");
            permissionNote.setTextColor(Color.rgb(150, 150, 150));
            permissionNote.setTextSize(12f);
            permissionNote.setPadding(4, 22, 4, 26);
            infoLayout.addView(permissionNote);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new LinkWebViewClient(2, this));
        infoLayout.addView(webView);

        scrollView.addView(infoLayout);
        // The path is built as "index_afc.html" under the app's asset folder.
        webView.loadUrl("file:///android_asset/index_" + "afc" + ".html");

        builder.setView(scrollView);
        Dialog infoDialog = builder.create();

        infoDialog.setOnDismissListener(new DialogDismissListener(this, 2));
        infoDialog.show();

        // Window attributes are applied after show(); on a 1080 by 2340 screen the dialog becomes
        // 1026 by 2223 pixels.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(infoDialog.getWindow().getAttributes());
        layoutParams.width = (int) (screenWidth * .95f);
        layoutParams.height = (int) (screenHeight * .95f);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.CENTER;
        infoDialog.getWindow().setAttributes(layoutParams);

    }

    /**
     * Inflates the settings layout, fills its controls from the current fields, and wires the Done
     * button and the controls to listener classes that receive the widgets they need.
     */
    public final void showSettingsDialog() {

        settingsOpen = true;

        LayoutInflater inflater = LayoutInflater.from(this);
        final View settingView = inflater.inflate(R.layout.settings, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(settingView);

        final CheckBox stayAwakeBox = settingView.findViewById(R.id.checkBoxStayAwake);
        final Button resetAllButton = settingView.findViewById(R.id.button1);
        final Button revoke = settingView.findViewById(R.id.revoke);
        final RadioButton defaultRadio = settingView.findViewById(R.id.radioButton_default);
        final RadioButton micRadio = settingView.findViewById(R.id.radioButton_mic);
        final RadioButton unprocessedRadio = settingView.findViewById(R.id.radioButton_unproc);

        if (adsAvailable) {
            // Opening settings clears any pending consent request flag.
            consentRequestPending = false;
            // Revoke is offered only when consentStatus is 2 or 3.
            if (consentStatus == 2 || consentStatus == 3) {
                revoke.setVisibility(View.VISIBLE);
                revoke.setEnabled(true);
            } else {
                revoke.setVisibility(View.INVISIBLE);
            }
        } else {
            revoke.setVisibility(View.INVISIBLE);
        }

        // Any other stored source leaves all three unchecked.
        if (audioSource == MediaRecorder.AudioSource.DEFAULT) {
            defaultRadio.setChecked(true);
        }
        if (audioSource == MediaRecorder.AudioSource.MIC) {
            micRadio.setChecked(true);
        }
        if (audioSource == MediaRecorder.AudioSource.UNPROCESSED) {
            unprocessedRadio.setChecked(true);
        }

        stayAwakeBox.setChecked(stayAwake);

        // Click sounds are turned off on every control, so taps in this dialog make no click
        // sound.
        stayAwakeBox.setSoundEffectsEnabled(false);
        resetAllButton.setSoundEffectsEnabled(false);
        revoke.setSoundEffectsEnabled(false);
        defaultRadio.setSoundEffectsEnabled(false);
        micRadio.setSoundEffectsEnabled(false);
        unprocessedRadio.setSoundEffectsEnabled(false);

        // The Done listener receives the checkbox and all three radio buttons so it can read their
        // states when pressed.
        builder.setPositiveButton("Done", new FrequencyModeClickListener(this, stayAwakeBox, defaultRadio, micRadio, unprocessedRadio));

        final AlertDialog dialog = builder.create();

        // While this dialog has focus, the volume keys adjust the music stream.
        dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        dialog.setOnDismissListener(new DialogDismissListener(this, 1));
        dialog.show();

        // getButton returns the button only after show(), so this line must stay below it.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (screenWidth * .95f);
        layoutParams.height = (int) (screenHeight * .95f);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        // These listeners are attached after the dialog is shown; the reset listener gets the
        // checkbox and the default radio button.
        stayAwakeBox.setOnCheckedChangeListener(new KeepScreenOnListener(this));
        resetAllButton.setOnClickListener(new ResetClickListener(this, stayAwakeBox, defaultRadio));
        revoke.setOnClickListener(new RevokeClickListener(this, revoke));
    }

    /**
     * Maps gainMode 0 to 9 onto the gains 1, 2, 5, 10, 20, 50, 100, 200, 500 and 1000; for example
     * gainMode 2 gives 5. A value outside 0 to 9 leaves gainFactor unchanged.
     */
    public final void applyGainMode() {

        if (gainMode == 0) gainFactor = 1;
        if (gainMode == 1) gainFactor = 2;
        if (gainMode == 2) gainFactor = 5;
        if (gainMode == 3) gainFactor = 10;
        if (gainMode == 4) gainFactor = 20;
        if (gainMode == 5) gainFactor = 50;
        if (gainMode == 6) gainFactor = 100;
        if (gainMode == 7) gainFactor = 200;
        if (gainMode == 8) gainFactor = 500;
        if (gainMode == 9) gainFactor = 1000;

        // Keeps dataStep within 1..256, the range the trace-down and trace-up buttons halve and
        // double through.
        if (dataStep < 1) dataStep = 1;
        if (dataStep > 256) dataStep = 256;

    }

    /**
     * Clears the stored traces and counting state so measurement restarts from empty. Called on
     * resume, and by the reset button after updateThresholds.
     */
    public final void resetBuffers() {
        long now = System.currentTimeMillis();
        crossingCount = 0L;
        pausedCount = 0L;
        captureNext = false;
        // Zeroes all 882 points of each of the 5 traces.
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < 882; k++) {
                traces[k][i] = 0;
            }
        }
        decimationCount = 0;
        triggered = false;
        ringIndex = 0;
        sampleCount = 0L;
        ringWrites = 0L;
    }

    /**
     * Finishes the activity directly, which runs onPause and saves the settings.
     */
    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must be called before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View decorView = getWindow().getDecorView();

        super.onCreate(savedInstanceState);

        // When this activity is not the root of its task and was started from the launcher, it
        // finishes at once, leaving the task's existing activities in place.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction)) {
                finish();
                return;
            }
        }

        // The static ad flags persist across activity instances, so they are cleared before
        // initAds starts a new consent request.
        adContainerBuilt = false;
        adAttached = false;

        if (adsAvailable) {
            consentRequestPending = false;
            adLoaded = false;
            adsReady = false;
            adsEnabled = false;
            consentStatus = 0;
            initAds();
        }

        // Stored as floats; screenWidth and screenHeight later size the banner and the dialogs.
        screenDensity = getResources().getDisplayMetrics().densityDpi;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        loadPreferences();

        audioPermissionGranted = false;
        // Request code 2 is used on the first run and 3 afterwards; onRequestPermissionsResult
        // handles both codes the same way.
        if (checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (runCount <= 0) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            }
        } else {
            audioPermissionGranted = true;
        }

        // Load state is cleared before the AudioTask with code 3 starts on a new thread.
        resourcesLoaded = Boolean.FALSE;
        loadProgress = 0;
        new Thread(new AudioTask(this, 3)).start();

        bufferLength = 32768;
        // getMinBufferSize can return a negative error code; the floor below still leaves a
        // positive size.
        minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // For example, a minimum of 3584 bytes is raised to 4096, bufferLength stays 32768, and
        // pcmBuffer then holds 16384 samples.
        if (minBufferSize < 4 * 1024) minBufferSize = 4 * 1024;
        if (minBufferSize > bufferLength) bufferLength = minBufferSize;

        // Sets shortBufferLength and sizes pcmBuffer in one step, at half of bufferLength.
        pcmBuffer = new short[shortBufferLength = bufferLength / 2];
        recording = false;

        // The keep-screen-on flag is added only when stayAwake is set; the settings checkbox
        // listener handles later changes.
        if (stayAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        spectrumView = new SpectrumView(this, this);
        // The activity itself handles touches on the view, through onTouch.
        spectrumView.setOnTouchListener(this);
        rootLayout = new FrameLayout(this);
        rootLayout.addView(spectrumView);
        setContentView(rootLayout);
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Cleared first so onTouch ignores touches while the teardown below runs.
        isRunning = Boolean.FALSE;
        if (uiHandler != null) {
            uiHandler.removeCallbacks(adViewRunnable);
            uiHandler.removeCallbacks(consentCheckRunnable);
            uiHandler.removeCallbacks(recorderRunnable);
        }

        // The banner is detached here; onResume attaches it again when no dialog is open.
        if (adContainerBuilt && adAttached) {
            rootLayout.removeView(adContainer);
            adAttached = false;
        }

        // Saves the same keys that loadPreferences reads, so the next onResume restores these
        // values.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("ACcoupling", acCoupling);
        editor.putBoolean("stayAwake", stayAwake);
        editor.putBoolean("RiseDirection", riseDirection);
        editor.putBoolean("FreqDisplay", freqDisplay);
        editor.putInt("GateMode", gateMode);
        editor.putFloat("TrigLevel", trigLevel);
        editor.putFloat("NoiseLevel", noiseLevel);
        editor.putInt("GainMode", gainMode);
        editor.putInt("DATA_STEP", dataStep);
        editor.putInt("RunCount", runCount);
        editor.putInt("AudioSource", audioSource);

        editor.commit();

        if (delayHandler != null) {
            delayHandler.removeCallbacks(measureRunnable);
        }
        // The view's thread is asked to stop and joined, which blocks this thread until it ends.
        spectrumView.running = false;
        try {
            spectrumView.thread.join();
        } catch (InterruptedException ee) {
            ee.printStackTrace();
        }
        // stop() throws IllegalStateException on a recorder that failed to initialise, hence the
        // state check.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.stop();
        }
        // recording is cleared before joining audioThread, and the recorder is released only after
        // that join returns.
        recording = false;
        if (audioThread != null) {
            try {
                audioThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Handles request codes 2 and 3 from onCreate. An empty result array, which Android delivers
     * when the request is interrupted, leaves audioPermissionGranted as it was.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
            case 3: {// from request to record audio permission
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        audioPermissionGranted = true;
                    } else {
                        audioPermissionGranted = false;
                        // Cancels any earlier toast so the denial message shows at once.
                        if (toast != null) toast.cancel();
                        toast = Toast.makeText(
                                MainActivity.this,
                                "Record Audio has been denied." +
                                        "  You can change the granted permissions for this app in the " +
                                        "Android settings.",
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                }
            }
            break;
        }
    }

    @Override
    public final void onResume() {

        super.onResume();

        // Until ads are ready, consentCheckRunnable is posted instead. Once they are ready, the
        // banner is built on first use and attached only while no dialog is open.
        if (adsAvailable) {
            if (!adsReady) {
                uiHandler.post(consentCheckRunnable);
            } else {
                if (!(infoDialogOpen || settingsOpen || levelDialogOpen)) {
                    if (!adContainerBuilt) {
                        addAdBanner();
                    }
                    if (adContainerBuilt && !adAttached) {
                        rootLayout.addView(adContainer);
                        adAttached = true;
                    }
                }
            }
        }

        // Clears tap flags, drags and pointer state, so a touch that was in progress at pause does
        // not carry over.
        infoShowing = false;
        dragTrigger = false;
        dragNoise = false;
        resetTapped = false;
        trigLevelTapped = false;
        noiseLevelTapped = false;
        gainUpTapped = false;
        gainDownTapped = false;
        settingsTapped = false;
        traceUpTapped = false;
        traceDownTapped = false;
        for (int i = 0; i < 20; i++) {
            pointerDown[i] = false;
        }

        // Order matters: gainFactor must come from applyGainMode before updateThresholds divides
        // by it, and resetBuffers then starts from empty traces.
        loadPreferences();
        applyGainMode();
        updateThresholds();
        resetBuffers();

        dcLevel = 0f;
        runCount++;
        // Without permission no recorder is created, and audioRecord stays null because onPause
        // set it so.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            audioRecord = new AudioRecord(audioSource,
                    44100,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize);
        }
        // measureRunnable first runs 150 ms after resume, on the new delayHandler.
        long delayMs = 150L;
        delayHandler = new Handler();
        delayHandler.postDelayed(measureRunnable, delayMs);
        // running is set before the new thread starts; a Thread can only be started once, so a
        // fresh one is made on each resume.
        spectrumView.running = true;
        spectrumView.thread = new Thread(spectrumView);
        spectrumView.thread.start();
        // Set last, so touches are only handled once the recorder, handler and view thread are in
        // place.
        isRunning = Boolean.TRUE;
    }

    /**
     * Always returns true, so every touch on the view is consumed here. ACTION_DOWN tests each
     * control rectangle in turn, and because the tests are independent, overlapping rectangles
     * would all fire for one tap.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        if (!isRunning) return true;
        int pc = e.getPointerCount();
        int action = e.getActionMasked();
        int ix = e.getActionIndex();                 // pointer-array index
        int pid = e.getPointerId(ix);                // stable pointer id
        // Caps the loop below at the 20 slots of the pointer arrays.
        if (pc > 20) pc = 20;
        // Release the pointer area when a dragging pointer has left it
        for (int i = 0; i < pc; i++) {
            // When a tracked pointer is outside the area, every dragging pointer is dropped and
            // activePointers goes back to 0.
            if (pointerDown[i]) {
                float x = e.getX(pointerStartIndex[i]);
                float y = e.getY(pointerStartIndex[i]);
                if (pointerDragging[i]) {
                    if (!((y > pointerAreaTop && y < (pointerAreaTop + pointerAreaHeight))
                            && (x > pointerAreaLeft && x < (pointerAreaLeft + pointerAreaWidth)))) {
                        pointerDown[i] = false;
                        activePointers = 0;
                        for (int j = 0; j < 20; j++) {
                            if (pointerDown[j] && pointerDragging[j]) {
                                pointerDown[j] = false;
                            }
                        }
                    }
                }
            }
        }
        switch (action) {
            // First finger down: this pointer id is cleared, then tracked only if it starts inside
            // the pointer area, becoming pointer 1.
            case MotionEvent.ACTION_DOWN: {
                float x = e.getX(ix);
                float y = e.getY(ix);
                pointerDown[pid] = false;
                pointerDragging[pid] = false;
                pointerStartIndex[pid] = ix;

                if ((y > pointerAreaTop && y < (pointerAreaTop + pointerAreaHeight))
                        && (x > pointerAreaLeft && x < (pointerAreaLeft + pointerAreaWidth))) {
                    pointerDown[pid] = true;
                    pointerDragging[pid] = true;
                    activePointers = 1;
                    pointerButton[pid] = 1;
                }

                // Each dialog-opening tap first detaches the banner so it is not shown over the
                // dialog.
                if ((x > settingsButtonLeft
                        && x < settingsButtonLeft + buttonWidth)
                        && (y > settingsButtonTop
                        && y < settingsButtonTop + buttonHeight)) {
                    if (!settingsOpen) {
                        if (adContainerBuilt && adAttached) {
                            rootLayout.removeView(adContainer);
                            adAttached = false;
                        }
                        settingsTapMs = System.currentTimeMillis();
                        settingsTapped = true;
                        showSettingsDialog();
                    }
                }
                if ((x > infoButtonLeft
                        && x < infoButtonLeft + buttonWidth)
                        && (y > infoButtonTop
                        && y < infoButtonTop + buttonHeight)) {
                    if (!infoDialogOpen) {
                        if (adContainerBuilt && adAttached) {
                            rootLayout.removeView(adContainer);
                            adAttached = false;
                        }
                        showInfoDialog();
                    }
                }
                if ((x > freqButtonLeft
                        && x < freqButtonLeft + buttonWidth)
                        && (y > freqButtonTop
                        && y < freqButtonTop + buttonHeight)) {
                    freqDisplay = true;
                }

                if ((x > periodButtonLeft
                        && x < periodButtonLeft + buttonWidth)
                        && (y > periodButtonTop
                        && y < periodButtonTop + buttonHeight)) {
                    freqDisplay = false;
                }

                // Thresholds are recomputed before the buffers are cleared, matching the order
                // used in onResume.
                if ((x > resetButtonLeft
                        && x < resetButtonLeft + buttonWidth)
                        && (y > resetButtonTop
                        && y < resetButtonTop + buttonHeight)) {
                    resetTapMs = System.currentTimeMillis();
                    resetTapped = true;
                    updateThresholds();
                    resetBuffers();
                }

                if ((x > freezeButtonLeft
                        && x < freezeButtonLeft + buttonWidth)
                        && (y > freezeButtonTop
                        && y < freezeButtonTop + buttonHeight)) {
                    frozen = !frozen;
                }

                if ((x > gainDownLeft
                        && x < gainDownLeft + buttonWidth)
                        && (y > gainDownTop
                        && y < gainDownTop + buttonHeight)) {
                    // At gainMode 0 the tap does nothing, so gainMode never goes below 0.
                    if (gainMode > 0) {
                        gainDownTapMs = System.currentTimeMillis();
                        gainDownTapped = true;
                        gainMode--;
                        // The stored traces are halved to follow the lower gain without waiting
                        // for new data. Neighbouring gains in the table differ by 2 or 2.5 (5 to
                        // 2, 50 to 20, 500 to 200), and this rescale uses 2 for both.
                        for (int i = 0; i < 5; i++) {
                            for (int j = 0; j < 882; j++) {
                                traces[j][i] = 0.5f * traces[j][i];
                            }
                        }
                        // For example, going from gainMode 5 to 4 changes gainFactor from 50 to
                        // 20, and trigLevel 10 then gives a threshold of 163.84 instead of 65.536.
                        applyGainMode();
                        updateThresholds();
                    }
                }

                if ((x > gainUpLeft
                        && x < gainUpLeft + buttonWidth)
                        && (y > gainUpTop
                        && y < gainUpTop + buttonHeight)) {
                    // At gainMode 9 the tap does nothing, so gainMode never exceeds 9.
                    if (gainMode < 9) {
                        gainUpTapMs = System.currentTimeMillis();
                        gainUpTapped = true;
                        gainMode++;
                        // Mirror of gain-down: the stored traces are doubled when the gain rises
                        // one step.
                        for (int i = 0; i < 5; i++) {
                            for (int j = 0; j < 882; j++) {
                                traces[j][i] = 2 * traces[j][i];
                            }
                        }
                        applyGainMode();
                        updateThresholds();
                    }
                }

                if ((x > traceDownLeft
                        && x < traceDownLeft + buttonWidth)
                        && (y > traceDownTop
                        && y < traceDownTop + buttonHeight)) {
                    // Requires dataStep of at least 2, so halving never takes it below 1; for
                    // example 4 becomes 2.
                    if (dataStep >= 2) {
                        traceDownTapMs = System.currentTimeMillis();
                        traceDownTapped = true;
                        dataStep = dataStep / 2;
                        for (int i = 0; i < 5; i++) {
                            // Walks from the top point down so points j and j+1 are read before
                            // the writes to 2j and 2j+1 can reach them. Walking upward would
                            // overwrite points still needed. j = 440 fills points 880 and 881 from
                            // points 440 and 441, so all 882 points are rewritten.
                            for (int j = 440; j >= 0; j--) {
                                // Each old point spreads over two new points. Point j moves to 2j,
                                // and 2j+1 takes the mean of j and j+1. For example, old points 3
                                // and 4 give new point 6 (= old 3) and new point 7 (= mean of old 3
                                // and 4).
                                // The old upper half falls off the top.
                                traces[2 * j][i] = traces[j][i];
                                traces[2 * j + 1][i] = 0.5f * (traces[j][i] + traces[j + 1][i]);
                            }
                        }
                        updateThresholds();
                    }
                }

                if ((x > traceUpLeft
                        && x < traceUpLeft + buttonWidth)
                        && (y > traceUpTop
                        && y < traceUpTop + buttonHeight)) {
                    // Requires dataStep of at most 128, so doubling never takes it above 256.
                    if (dataStep <= 128) {
                        traceUpTapMs = System.currentTimeMillis();
                        traceUpTapped = true;
                        dataStep = dataStep + dataStep;
                        for (int i = 0; i < 5; i++) {
                            // Ascending order is safe here because j never exceeds 2j, so points 2j
                            // and 2j+1 are read before anything overwrites them. Pairs are
                            // averaged: new point 5 = mean of old points 10 and 11.
                            for (int j = 0; j < 441; j++) {
                                traces[j][i] = 0.5f * (traces[2 * j][i] + traces[2 * j + 1][i]);
                            }
                            // Only 441 averaged points exist after folding pairs, so the upper
                            // half of each trace is zeroed.
                            for (int j = 441; j < 882; j++) {
                                traces[j][i] = 0;
                            }
                        }
                        updateThresholds();
                    }
                }

                if ((x > levelButtonLeft
                        && x < levelButtonLeft + buttonWidth)
                        && (y > levelButtonTop
                        && y < levelButtonTop + buttonHeight)) {

                    // The trigger and noise dialogs share levelDialogOpen, so only one level
                    // dialog can be open at a time.
                    if (!levelDialogOpen) {
                        levelDialogOpen = true;

                        if (adContainerBuilt && adAttached) {
                            rootLayout.removeView(adContainer);
                            adAttached = false;
                        }

                        trigLevelTapMs = System.currentTimeMillis();
                        trigLevelTapped = true;

                        LayoutInflater inflater = LayoutInflater.from(this);
                        final View levelView = inflater.inflate(R.layout.set_level, null, false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setView(levelView);
                        final EditText levelInput = levelView.findViewById(R.id.editText1);
                        final TextView prompt = levelView.findViewById(R.id.textView1);

                        String promptText = "\nEnter new Trigger Level (-100% to 100%):";
                        prompt.setText(promptText);

                        // The field is prefilled with the float's text form, for example "0.0" for
                        // the default trigger level.
                        levelInput.setText(String.valueOf(trigLevel));

                        // The dialog cannot be dismissed by back or an outside tap, so only Cancel
                        // or OK close it. Code 0 marks the trigger dialog and 1 the noise dialog.
                        builder.setCancelable(false).setNegativeButton("Cancel", new CancelDialogListener(0))
                                .setPositiveButton("OK", new InputDialogClickListener(this, levelInput, 0));

                        AlertDialog levelDialog = builder.create();

                        levelDialog.setOnDismissListener(new DialogDismissListener(this, 3));
                        levelDialog.show();

                        levelDialog.getButton(Dialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                        levelDialog.getButton(Dialog.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
                    }
                }

                // Maps -100..100 onto the track; with a track from 100 to 500 pixels, 0% puts the
                // thumb at 300 and -100% at 100.
                float thumbCenter = triggerTrackLeft +
                        (trigLevel + 100f) / 200f * (triggerTrackRight - triggerTrackLeft);

                // Trigger slider drag
                if ((x > thumbCenter - handleHalfSize
                        && x < thumbCenter - handleHalfSize + handleSize)
                        && (y > triggerSliderCenterY - handleHalfSize
                        && y < triggerSliderCenterY + handleHalfSize)) {
                    // The start x and start value are stored so ACTION_MOVE can compute the level
                    // from the total offset since the drag began.
                    dragTrigger = true;
                    triggerDragStartX = x;
                    triggerDragStartValue = trigLevel;
                }

                if ((x > noiseButtonLeft
                        && x < noiseButtonLeft + buttonWidth)
                        && (y > noiseButtonTop
                        && y < noiseButtonTop + buttonHeight)) {

                    // Same flow as the trigger dialog, with code 1 for the listeners and code 0
                    // for the dismiss listener.
                    if (!levelDialogOpen) {
                        levelDialogOpen = true;

                        if (adContainerBuilt && adAttached) {
                            rootLayout.removeView(adContainer);
                            adAttached = false;
                        }
                        noiseLevelTapMs = System.currentTimeMillis();
                        noiseLevelTapped = true;

                        LayoutInflater inflater = LayoutInflater.from(this);
                        final View levelView = inflater.inflate(R.layout.set_level, null, false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setView(levelView);
                        final EditText levelInput = levelView.findViewById(R.id.editText1);
                        final TextView prompt = levelView.findViewById(R.id.textView1);

                        String promptText = "\nEnter new Noise Level (0% to 100%):";
                        prompt.setText(promptText);

                        levelInput.setText(String.valueOf(noiseLevel));

                        builder.setCancelable(false).setNegativeButton("Cancel", new CancelDialogListener(1))
                                .setPositiveButton("OK", new InputDialogClickListener(this, levelInput, 1));

                        AlertDialog levelDialog = builder.create();

                        levelDialog.setOnDismissListener(new DialogDismissListener(this, 0));
                        levelDialog.show();

                        levelDialog.getButton(Dialog.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
                        levelDialog.getButton(Dialog.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
                    }
                }

                // Noise slider position (0..100) on a logarithmic scale
                float pos;
                // Worked values: noiseLevel 0.1 gives 1, 5 gives about 57.07, and 100 gives 100.
                // Levels below 0.1 put the thumb at 0.
                if (noiseLevel >= 0.1) {
                    pos = (float) ((Math.log10(noiseLevel) + 1.0) * 33.33333f * 0.99f + 1.0);
                } else {
                    pos = 0;
                }

                // Converts the 0..100 position into a pixel x along the noise track.
                float noiseThumbCenter = noiseTrackLeft + (pos / 100f) * (noiseTrackRight - noiseTrackLeft);

                if (x > noiseThumbCenter - handleHalfSize
                        && x < noiseThumbCenter - handleHalfSize + handleSize
                        && y > noiseSliderCenterY - handleHalfSize
                        && y < noiseSliderCenterY + handleHalfSize) {
                    dragNoise = true;
                }

                if ((x > riseButtonLeft
                        && x < riseButtonLeft + buttonWidth)
                        && (y > riseButtonTop
                        && y < riseButtonTop + buttonHeight)) {
                    // Changing the direction moves the noise threshold to the other side of the
                    // trigger threshold, so updateThresholds runs.
                    riseDirection = true;
                    updateThresholds();
                }

                if ((x > fallButtonLeft
                        && x < fallButtonLeft + buttonWidth)
                        && (y > fallButtonTop
                        && y < fallButtonTop + buttonHeight)) {
                    riseDirection = false;
                    updateThresholds();
                }

                if ((x > acButtonLeft
                        && x < acButtonLeft + buttonWidth)
                        && (y > acButtonTop
                        && y < acButtonTop + buttonHeight)) {
                    acCoupling = true;
                }

                if ((x > dcButtonLeft
                        && x < dcButtonLeft + buttonWidth)
                        && (y > dcButtonTop
                        && y < dcButtonTop + buttonHeight)) {
                    acCoupling = false;
                }

                if ((x > gate100msLeft
                        && x < gate100msLeft + buttonWidth)
                        && (y > gate100msTop
                        && y < gate100msTop + buttonHeight)) {
                    // These four buttons store their choice in gateMode, which onPause saves under
                    // "GateMode".
                    gateMode = 0;
                }

                if ((x > gate1sLeft
                        && x < gate1sLeft + buttonWidth)
                        && (y > gate1sTop
                        && y < gate1sTop + buttonHeight)) {
                    gateMode = 1;
                }

                if ((x > gate10sLeft
                        && x < gate10sLeft + buttonWidth)
                        && (y > gate10sTop
                        && y < gate10sTop + buttonHeight)) {
                    gateMode = 2;
                }

                if ((x > gate100sLeft
                        && x < gate100sLeft + buttonWidth)
                        && (y > gate100sTop
                        && y < gate100sTop + buttonHeight)) {
                    gateMode = 3;
                }

                break;
            }
            // A second finger is tracked only when exactly one pointer is already tracked and it
            // lands inside the pointer area; it then becomes pointer 2. Otherwise it stays
            // untracked.
            case MotionEvent.ACTION_POINTER_DOWN: {
                float x = e.getX(ix);
                float y = e.getY(ix);
                if (!pointerDown[pid]) {
                    pointerDown[pid] = false;
                    pointerDragging[pid] = false;
                    pointerStartIndex[pid] = ix;
                    if ((y > pointerAreaTop && y < (pointerAreaTop + pointerAreaHeight))
                            && (x > pointerAreaLeft && x < (pointerAreaLeft + pointerAreaWidth))) {
                        if (activePointers == 1) {
                            pointerDown[pid] = true;
                            pointerDragging[pid] = true;
                            activePointers += 1;
                            pointerButton[pid] = activePointers;
                        } else {
                            pointerDown[pid] = false;
                        }
                    }
                }
            }
            break;

            // A drag continues only while the finger stays within handleSize of the slider's
            // centre line, twice the half-height of the hit box; leaving that band ends the drag.
            case MotionEvent.ACTION_MOVE: {
                float x = e.getX(ix);
                float y = e.getY(ix);
                if (dragTrigger) {
                    if (y > triggerSliderCenterY - handleSize && y < triggerSliderCenterY + handleSize) {
                        // For example, with a 400 pixel track, moving 100 pixels right from a
                        // start of 10% gives 60%.
                        float dx = x - triggerDragStartX;

                        // convert pixels to %
                        float trackWidth = (triggerTrackRight - triggerTrackLeft);
                        float newPct = triggerDragStartValue + (dx / trackWidth) * 200f;

                        // The result is kept within -100 to 100, however far the finger moves.
                        if (newPct < -100f) newPct = -100f;
                        if (newPct > 100f) newPct = 100f;
                        trigLevel = newPct;
                        updateThresholds();
                    } else {
                        dragTrigger = false;
                        triggerReleaseMs = System.currentTimeMillis();
                    }
                }
                if (dragNoise) {
                    if (y > noiseSliderCenterY - handleSize && y < noiseSliderCenterY + handleSize) {
                        float pos = (x - noiseTrackLeft) / (noiseTrackRight - noiseTrackLeft) * 100f;
                        // Positions below 1 snap to a noise level of 0, which the forward map
                        // draws at position 0.
                        if (pos < 1f) {
                            noiseLevel = 0;
                        } else {
                            if (pos > 100f) pos = 100;
                            // Inverse of the forward map above. Position 34 gives 10^0 = 1%, 67
                            // gives 10^1 = 10% and 100 gives 100%.
                            float level = (float) Math.pow(10f, ((pos - 1) / (33.33333f * 0.99f)) - 1);
                            // Rounds to hundredths of a percent; position 57 gives about 4.977,
                            // which is stored as 4.98.
                            level = 100f * level;
                            level = Math.round(level);
                            noiseLevel = level / 100f;
                            if (noiseLevel < 0) noiseLevel = 0;
                            if (noiseLevel > 100) noiseLevel = 100;
                        }
                        updateThresholds();
                    } else {
                        dragNoise = false;
                        noiseReleaseMs = System.currentTimeMillis();
                    }
                }
            }
            break;

            // Any finger lifting ends both slider drags, even when a different finger started
            // them.
            case MotionEvent.ACTION_POINTER_UP: {
                dragTrigger = false;
                triggerReleaseMs = System.currentTimeMillis();
                dragNoise = false;
                noiseReleaseMs = System.currentTimeMillis();
                // If the lifted pointer was tracked and dragging, all dragging pointers are
                // dropped and activePointers returns to 0.
                if (pointerDown[pid]) {
                    if (pointerDragging[pid]) {
                        activePointers = 0;
                        for (int i = 0; i < 20; i++) {
                            if (pointerDown[i] && pointerDragging[i]) {
                                pointerDown[i] = false;
                            }
                        }
                    }
                    pointerDown[pid] = false;
                }
            }
            break;

            // Last finger up or a cancelled gesture ends drags and pointer tracking the same way
            // as a secondary finger lifting.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragTrigger = false;
                triggerReleaseMs = System.currentTimeMillis();
                dragNoise = false;
                noiseReleaseMs = System.currentTimeMillis();
                if (pointerDown[pid]) {
                    if (pointerDragging[pid]) {
                        activePointers = 0;
                        for (int i = 0; i < 20; i++) {
                            if (pointerDown[i] && pointerDragging[i]) {
                                pointerDown[i] = false;
                            }
                        }
                    }
                    pointerDown[pid] = false;
                }
            }
            break;

            default:
                break;
        }
        // The event is consumed in all cases, including the early return while the activity is not
        // running.
        return true;
    }
}
