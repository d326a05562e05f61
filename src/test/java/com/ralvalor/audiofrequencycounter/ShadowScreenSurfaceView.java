/*
 * Replaces Robolectric's SurfaceView shadow so each view's holder draws into its own screen-sized
 * bitmap. lockCanvas starts a fresh text list and returns a canvas that records every drawText
 * string. unlockCanvasAndPost publishes a copy of the bitmap, those texts and a frame count into
 * static fields that every view shares. The static accessors take the same class lock as posting,
 * so a reader on another thread gets a frame and its texts from the same post; clearFrames resets
 * all three between runs.
 */
package com.ralvalor.audiofrequencycounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's screen for SurfaceView: a holder whose surface is valid and whose canvas draws on a
 * bitmap of the screen's size. Each posted frame, and the texts drawn on it, are kept as the last
 * drawn screen.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    /**
     * Written only under the class lock, by whichever view posted last.
     */
    static Bitmap lastFrame;
    static List<String> lastTexts = new ArrayList<>();
    /**
     * Posts since the last clearFrames.
     */
    static int frames;
    // One valid surface serves every view: the drawing goes to the holder's bitmap.
    static Surface surface;

    /**
     * One holder per shadow, so each SurfaceView draws on its own bitmap.
     */
    private final ScreenHolder screenHolder = new ScreenHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screenHolder;
    }

    /** The last posted frame (a copy that nothing draws on), or null before the first. */
    static synchronized Bitmap lastFrame() {
        return lastFrame;
    }

    /** The texts drawn on the last posted frame. */
    static synchronized List<String> lastTexts() {
        // A copy, so the caller's list is independent of the shadow's.
        return new ArrayList<>(lastTexts);
    }

    static synchronized void clearFrames() {
        lastFrame = null;
        lastTexts = new ArrayList<>();
        frames = 0;
    }

    static final class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        /**
         * Sized from the display metrics, e.g. 1080 by 1920 under w360dp-h640dp-xxhdpi; it is
         * never cleared between frames, so whatever a frame does not paint over stays from earlier
         * frames.
         */
        private final Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        private List<String> texts = new ArrayList<>();

        @Override
        public Surface getSurface() {
            synchronized (ShadowScreenSurfaceView.class) {
                // Created once on first use and shared by every view; the 1x1 reader only makes
                // the surface valid, since the drawing goes to the bitmap.
                if (surface == null) surface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface();
                return surface;
            }
        }

        @Override
        public Canvas lockCanvas() {
            // A new list per frame, so the posted list holds only this frame's texts and is not
            // appended to later.
            texts = new ArrayList<>();
            return new Canvas(bitmap) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.add(text);
                    super.drawText(text, x, y, paint);
                }
            };
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is ignored; the canvas always covers the whole bitmap.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (ShadowScreenSurfaceView.class) {
                // An immutable copy, so drawing on the next frame can't change the published one.
                lastFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                lastTexts = texts;
                frames++;
            }
        }
    }
}
