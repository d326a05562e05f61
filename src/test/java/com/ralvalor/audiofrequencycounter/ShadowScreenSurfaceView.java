package com.ralvalor.audiofrequencycounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * The host's screen for SurfaceView: a holder whose surface is valid and whose canvas draws on a
 * bitmap of the screen's size. Each posted frame is kept as the last drawn screen.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    static Bitmap lastFrame;
    static int frames;

    private final ScreenHolder screenHolder = new ScreenHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return screenHolder;
    }

    /** Copy of the last posted frame, or null before the first. */
    static synchronized Bitmap lastFrame() {
        return lastFrame == null ? null : lastFrame.copy(Bitmap.Config.ARGB_8888, false);
    }

    static synchronized void clearFrames() {
        lastFrame = null;
        frames = 0;
    }

    static final class ScreenHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        private final DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        private final Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        private final Surface surface = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2).getSurface();

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (ShadowScreenSurfaceView.class) {
                lastFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                frames++;
            }
        }
    }
}
