/*
 * Runs the app under Robolectric with native graphics and the screen shadow, using system
 * properties to choose the microphone, the taps and the run time. After a settling run it feeds
 * each tap followed by a short run, then runs for the requested seconds. Finally it saves the last
 * frame as a PNG and prints the activity's frequency and period before tearing the activity down.
 */
package com.ralvalor.audiofrequencycounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does (mvn test -Pstart): -Dtone=Hz or -Dwav=file for the microphone,
 * -Dtaps="x,y x,y" screen points tapped one after another, -Dseconds=s to run, -Dpng=file for the
 * last drawn screen. Prints the frequency and period the app computed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String wav = System.getProperty("wav", "");
        // An empty wav property selects a sine at the tone frequency, 440 Hz by default, with
        // amplitude 2000 around zero.
        Microphone microphone = wav.isEmpty()
                ? Microphone.tone(Double.parseDouble(System.getProperty("tone", "440")), 2000, 0)
                : Microphone.wav(wav);
        Host host = Host.start(microphone);
        host.run(500);
        // Splitting on runs of whitespace after trimming gives "100,200 300,400" two taps; an
        // unset property yields one empty string, which is skipped.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            String[] xy = tap.split(",");
            // A tap without a comma throws ArrayIndexOutOfBoundsException.
            host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            host.run(300);
        }
        // Fractional seconds are converted to milliseconds, e.g. 2.5 gives 2500.
        host.run((long) (Double.parseDouble(System.getProperty("seconds", "4")) * 1000));
        String png = System.getProperty("png", "target/screen.png");
        host.savePng(png);
        System.out.printf("frequency = %.6f Hz%nperiod = %.9f s%nscreen = %s%n",
                host.activity.frequency, host.activity.period, png);
        host.controller.pause().stop().destroy();
    }
}
