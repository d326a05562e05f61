/*
 * Test harness through which every test class owns one launched MainActivity. A launch resets the
 * app's statics and the frame counter, plugs a Microphone into ShadowAudioRecord, and builds the
 * activity through create, start and resume. It then steps the looper until resources are loaded
 * and a frame has been drawn. Each step pairs 10 ms of looper time with 10 ms of real sleep, so
 * work off the main thread keeps pace with the looper. Touches go straight to spectrumView, and
 * frame or text reads wait for a frame begun after the call.
 */
package com.ralvalor.audiofrequencycounter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * The host's part, as the launcher and the device play it: starts MainActivity with RECORD_AUDIO
 * granted, feeds its recorder from a Microphone, runs the main looper in step with real time, and
 * delivers touches to the view's touch listener.
 */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Host(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app from the launcher, as a user who allowed recording, and waits until it has loaded. */
    static Host start(Microphone microphone) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return launch(microphone);
    }

    /** Starts the app from the launcher with the permissions as they stand, and waits until it has loaded. */
    static Host launch(Microphone microphone) {
        ShadowScreenSurfaceView.clearFrames();
        // A start is a new process: the app's statics begin from their initial values.
        MainActivity.audioSource = 0;
        ShadowAudioRecord.setSource(microphone);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Host host = new Host(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // The wait's result is ignored: a launch that has not loaded within 10 s still returns,
        // and the test's own checks then fail.
        host.until(() -> host.activity.resourcesLoaded && ShadowScreenSurfaceView.frames > 0, 10_000);
        return host;
    }

    /** Runs the main looper for the given time, in step with real time. */
    void run(long millis) {
        // Steps of 10 ms, so millis is rounded up to a multiple of 10, and 0 runs nothing.
        for (long t = 0; t < millis; t += 10) step();
    }

    /** Runs the main looper until the condition holds, at most for the given time. */
    boolean until(java.util.function.BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 10) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        // Checked once more after the last step, so a condition met by that step still counts.
        return condition.getAsBoolean();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            // The sleep keeps real time in pace with looper time; an interrupt is re-set on the
            // thread instead of lost.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A finger put down and lifted at x, y on the screen. */
    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap in the middle of the button whose top left corner is left, top. */
    void tapButton(float left, float top) {
        tap(left + activity.buttonWidth / 2, top + activity.buttonHeight / 2);
    }

    /** A tap on the icon whose top left corner is left, top. */
    void tapIcon(float left, float top) {
        // handleHalfSize is added on both axes, so an icon is hit at its centre, measured from its
        // corner.
        tap(left + activity.handleHalfSize, top + activity.handleHalfSize);
    }

    /** A finger put down at x0, y0, moved in steps to x1, y1 and lifted. */
    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Ten equal moves, so a slider sees intermediate positions instead of one jump.
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.spectrumView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs until a frame drawn after now has been posted, and returns it. */
    Bitmap frame() {
        int seen = ShadowScreenSurfaceView.frames;
        // Waiting past seen + 1 skips the frame in progress at the call, so the returned frame
        // began afterwards; after 5 s the last frame is returned regardless.
        until(() -> ShadowScreenSurfaceView.frames > seen + 1, 5_000);
        return ShadowScreenSurfaceView.lastFrame();
    }

    /** Runs until a frame drawn after now has been posted, and returns the texts drawn on it. */
    List<String> texts() {
        frame();
        return ShadowScreenSurfaceView.lastTexts();
    }

    void savePng(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 has no effect.
            frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
