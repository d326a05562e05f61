package com.ralvalor.audiofrequencycounter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app on a 440 Hz tone for two seconds and requires the frequency within 0.44 Hz (0.1 %)
 * and the period within a thousandth of 1/440 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void measuresTheFrequencyOfATone() {
        Host host = Host.start(Microphone.tone(440, 2000, 0));
        host.run(2000);
        assertEquals(440, host.activity.frequency, 0.44);
        assertEquals(1 / 440.0, host.activity.period, 1 / 440.0 / 1000);
        host.controller.pause();
    }
}
