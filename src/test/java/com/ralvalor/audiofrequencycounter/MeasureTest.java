/*
 * Robolectric tests of the counter's measuring and drawing. Each one starts the app on a generated
 * Microphone signal and taps or drags the controls at the coordinates the activity publishes. It
 * then checks both the activity's fields and what the next drawn frame shows. Readouts are matched
 * by regex against the texts drawn on a frame, and button states by sampling one pixel of each
 * button against three known fills. The tests cover readouts, gate times, counting and reset,
 * freezing, gain and time-base steps, edge choice, coupling, the level sliders and the loading
 * screen.
 */
package com.ralvalor.audiofrequencycounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The measuring and display jobs, driven by taps and drags at the controls' places. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class, qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {
    // The fills of the placeholder button images: plain, lit and disabled.
    static final int PLAIN = Color.rgb(40, 60, 110);
    static final int LIT = Color.rgb(255, 190, 40);
    static final int DISABLED = Color.rgb(110, 110, 110);

    Host host;
    MainActivity a;

    void start(Microphone microphone) {
        host = Host.start(microphone);
        a = host.activity;
    }

    @After
    public void stop() {
        if (host != null) host.controller.pause();
    }

    /** The fill of the button whose top left corner is left, top, on the given screen. */
    int fill(Bitmap screen, float left, float top) {
        // Samples the button's horizontal middle, 15% down from its top, with alpha forced to full
        // so it compares with the opaque constants.
        return screen.getPixel((int) (left + a.buttonWidth / 2), (int) (top + a.buttonHeight * 0.15f)) | 0xff000000;
    }

    /** Whether the next frame shows a text that matches the pattern. */
    boolean shows(String pattern) {
        List<String> texts = host.texts();
        if (texts.stream().anyMatch(t -> t.matches(pattern))) return true;
        // Prints the texts actually drawn so a failed match shows what was there.
        System.out.println("not shown: " + pattern + " in " + texts);
        return false;
    }

    /** The count shown, read when the audio thread is between two reads. */
    long countShown() {
        for (String text : host.texts()) {
            // The text after the 8-character prefix "Count = " is parsed as a long.
            if (text.startsWith("Count = ")) return Long.parseLong(text.substring(8));
        }
        throw new AssertionError("no count shown");
    }

    @Test
    public void periodAndFrequencyReadouts() {
        start(Microphone.tone(440, 2000, 0));
        host.run(1000);
        // At the default gate, 440 Hz is shown with four decimals.
        assertTrue(shows("440\\.000\\d Hz"));
        host.tapButton(a.periodButtonLeft, a.periodButtonTop);
        assertFalse(a.freqDisplay);
        host.run(500);
        // Period = 1/440 s ≈ 2.27273 ms, shown with five decimals.
        assertTrue(shows("2\\.2727\\d ms"));
        Bitmap screen = host.frame();
        // Period lights and frequency turns plain; the next tap swaps them back.
        assertEquals(LIT, fill(screen, a.periodButtonLeft, a.periodButtonTop));
        assertEquals(PLAIN, fill(screen, a.freqButtonLeft, a.freqButtonTop));
        host.tapButton(a.freqButtonLeft, a.freqButtonTop);
        assertTrue(a.freqDisplay);
        screen = host.frame();
        assertEquals(LIT, fill(screen, a.freqButtonLeft, a.freqButtonTop));
        assertEquals(PLAIN, fill(screen, a.periodButtonLeft, a.periodButtonTop));
    }

    @Test
    public void periodsOfASecondOrMoreShowSeconds() {
        // A 0.8 Hz tone of amplitude 8000 has a period of 1/0.8 = 1.25 s, shown in seconds with
        // eight decimals.
        start(Microphone.tone(0.8, 8000, 0));
        host.tapButton(a.dcButtonLeft, a.dcButtonTop);
        host.tapButton(a.gate100sLeft, a.gate100sTop);
        host.tapButton(a.periodButtonLeft, a.periodButtonTop);
        // Waits up to 6 s for the first period; one cycle alone takes 1.25 s.
        assertTrue(host.until(() -> a.period > 0, 6000));
        assertEquals(1.25, a.period, 0.00125);
        assertTrue(shows("1\\.2\\d{8} s"));
    }

    @Test
    public void gateTimeSetsSpanDecimalsIntervalAndLight() {
        // 440 Hz for 2 s, then 880 Hz.
        short[] samples = new short[10 * Microphone.RATE];
        for (int i = 0; i < samples.length; i++) {
            double f = i < 2 * Microphone.RATE ? 440 : 880;
            // i % RATE restarts the phase each second; both tones complete whole cycles per
            // second, so the wave stays continuous.
            samples[i] = (short) (2000 * Math.sin(2 * Math.PI * f * (i % Microphone.RATE) / Microphone.RATE));
        }
        start(Microphone.samples(samples));
        host.tapButton(a.gate10sLeft, a.gate10sTop);
        assertEquals(2, a.gateMode);
        // Past 2.8 s of samples the 880 Hz part has run for 0.8 s; the further 600 ms lets a 500
        // ms update go by.
        host.until(() -> a.sampleCount > 2.8 * Microphone.RATE, 5000);
        host.run(600);
        assertEquals(500, a.updateInterval);
        // 10 s spans both tones.
        assertTrue(a.frequency > 500 && a.frequency < 800);
        // The 10 s gate shows five decimals.
        assertTrue(shows("\\d+\\.\\d{5} Hz"));
        host.tapButton(a.gate100msLeft, a.gate100msTop);
        host.run(600);
        assertEquals(0, a.gateMode);
        assertEquals(100, a.updateInterval);
        // The 100 ms gate sees only the 880 Hz part, shown with three decimals, and lights its
        // button.
        assertEquals(880, a.frequency, 0.9);
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("880.000 Hz"));
        Bitmap screen = host.frame();
        assertEquals(LIT, fill(screen, a.gate100msLeft, a.gate100msTop));
        assertEquals(PLAIN, fill(screen, a.gate10sLeft, a.gate10sTop));
        host.tapButton(a.gate100sLeft, a.gate100sTop);
        host.run(1100);
        // The 100 s gate updates each second and shows six decimals.
        assertEquals(1000, a.updateInterval);
        assertTrue(shows("\\d+\\.\\d{6} Hz"));
    }

    @Test
    public void countGrowsOnePerPeriodAndZeroStartsAgain() {
        start(Microphone.tone(440, 2000, 0));
        host.run(1500);
        long before = countShown();
        assertTrue(before > 400);
        host.tapButton(a.resetButtonLeft, a.resetButtonTop);
        assertTrue(a.resetTapped);
        assertEquals(LIT, fill(host.frame(), a.resetButtonLeft, a.resetButtonTop));
        // Reset restarts the count, so the next shown count is below the earlier one.
        assertTrue(countShown() < before);
        host.run(1500);
        long count;
        long samples;
        // Both fields change while audio is read; the loop re-reads until sampleCount is the same
        // before and after, so the pair belongs together.
        do {
            samples = a.sampleCount;
            count = a.crossingCount - a.pausedCount;
        } while (samples != a.sampleCount);
        // Crossings since reset, less the paused count, equal samples × 440 / RATE within one.
        assertEquals(samples * 440 / Microphone.RATE, count, 1);
        host.run(1000);
        // The reset light goes back to plain within a second.
        assertEquals(PLAIN, fill(host.frame(), a.resetButtonLeft, a.resetButtonTop));
    }

    @Test
    public void pauseFreezesTracesReadoutAndCount() {
        start(Microphone.tone(440, 2000, 0));
        host.run(1000);
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        assertTrue(a.frozen);
        // After freezing, the drawn texts and every trace value stay identical for a further
        // second; unfreezing changes the texts again.
        host.run(400);
        float[] trace = traceCopy();
        List<String> texts = host.texts();
        host.run(1000);
        assertEquals(texts, host.texts());
        assertTrue(java.util.Arrays.equals(trace, traceCopy()));
        assertEquals(LIT, fill(host.frame(), a.freezeButtonLeft, a.freezeButtonTop));
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        assertFalse(a.frozen);
        host.run(1000);
        assertNotEquals(texts, host.texts());
    }

    /** Starts on a tone, pauses once traces are stored, and returns them. */
    float[] pausedTraces() {
        start(Microphone.tone(440, 2000, 0));
        host.run(500);
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        host.run(400);
        return traceCopy();
    }

    float[] traceCopy() {
        // traces holds 882 rows of 5 sweeps, flattened row by row, so copy[j * 5 + i] is
        // traces[j][i] and index 100 is traces[20][0].
        float[] copy = new float[882 * 5];
        for (int j = 0; j < 882; j++) {
            for (int i = 0; i < 5; i++) copy[j * 5 + i] = a.traces[j][i];
        }
        return copy;
    }

    @Test
    public void gainStepsRescaleAndStopAtTheEnds() {
        float[] trace = pausedTraces();
        float gain = a.gainFactor;
        host.tapButton(a.gainUpLeft, a.gainUpTop);
        assertEquals(10, a.gainFactor, 0);
        // One step from x5 to x10 doubles every stored trace value.
        assertEquals(2 * trace[100], a.traces[20][0], 0);
        // The noise band follows the gain: 5% of 32768 / 10 = 163.84 below the trigger threshold.
        assertEquals(a.triggerThreshold - 0.05f * 32768 / 10, a.noiseThreshold, 0.01f);
        // Gain goes 10, 20, 50 and on up to 1000; the repeated 1000 shows the last tap up changes
        // nothing, and the button then draws as disabled.
        int[] steps = {20, 50, 100, 200, 500, 1000, 1000};
        for (int step : steps) {
            host.tapButton(a.gainUpLeft, a.gainUpTop);
            assertEquals(step, a.gainFactor, 0);
        }
        assertTrue(host.texts().contains("x1000 Gain"));
        host.run(300);
        assertEquals(DISABLED, fill(host.frame(), a.gainUpLeft, a.gainUpTop));
        // Down steps end at x1 with gainMode 0; the extra tap at 1 changes nothing, and only the
        // down button is disabled.
        int[] down = {500, 200, 100, 50, 20, 10, 5, 2, 1, 1};
        for (int step : down) {
            host.tapButton(a.gainDownLeft, a.gainDownTop);
            assertEquals(step, a.gainFactor, 0);
        }
        assertEquals(0, a.gainMode);
        assertTrue(host.texts().contains("x1 Gain"));
        host.run(300);
        assertEquals(DISABLED, fill(host.frame(), a.gainDownLeft, a.gainDownTop));
        assertEquals(PLAIN, fill(host.frame(), a.gainUpLeft, a.gainUpTop));
        // Nine steps up and eleven taps down (two at the end): back to a quarter of x5's traces.
        assertEquals(trace[100] * 512 / 2048, a.traces[20][0], Math.abs(trace[100]) * 1e-5f);
        // The gain read before stepping confirms the traces were taken at x5.
        assertEquals(5f, gain, 0);
    }

    @Test
    public void timeBaseHalvesAndDoublesTheDataStep() {
        float[] trace = pausedTraces();
        host.tapButton(a.traceUpLeft, a.traceUpTop);
        assertEquals(2, a.dataStep);
        // Doubling the data step averages pairs: row 5 becomes the mean of old rows 10 and 11, and
        // row 441, with no data yet, reads 0.
        assertEquals(0.5f * (trace[10 * 5 + 2] + trace[11 * 5 + 2]), a.traces[5][2], 0);
        assertEquals(0, a.traces[441][2], 0);
        // The time base doubles from 2.5 to 5 ms/div; steps continue to 256, where a further tap
        // is ignored and the label reads 2.5 × 256 = 640 ms/div.
        assertTrue(host.texts().contains("5 ms/div"));
        for (int step = 4; step <= 256; step *= 2) {
            host.tapButton(a.traceUpLeft, a.traceUpTop);
            assertEquals(step, a.dataStep);
        }
        host.tapButton(a.traceUpLeft, a.traceUpTop);
        assertEquals(256, a.dataStep);
        assertTrue(host.texts().contains("640 ms/div"));
        host.run(300);
        assertEquals(DISABLED, fill(host.frame(), a.traceUpLeft, a.traceUpTop));
        float[] wide = traceCopy();
        host.tapButton(a.traceDownLeft, a.traceDownTop);
        assertEquals(128, a.dataStep);
        // Halving the step spreads each row over two: even row 6 copies old row 3, and odd row 7
        // averages rows 3 and 4.
        assertEquals(wide[3 * 5], a.traces[6][0], 0);
        assertEquals(0.5f * (wide[3 * 5] + wide[4 * 5]), a.traces[7][0], 0);
        for (int step = 64; step >= 1; step /= 2) {
            host.tapButton(a.traceDownLeft, a.traceDownTop);
            assertEquals(step, a.dataStep);
        }
        host.tapButton(a.traceDownLeft, a.traceDownTop);
        assertEquals(1, a.dataStep);
        assertTrue(host.texts().contains("2.5 ms/div"));
        host.run(300);
        assertEquals(DISABLED, fill(host.frame(), a.traceDownLeft, a.traceDownTop));
    }

    @Test
    public void riseAndFallChooseTheEdge() {
        start(Microphone.tone(440, 2000, 0));
        host.run(500);
        // On the rising edge the noise threshold sits below the trigger; choosing falling moves it
        // above.
        assertTrue(a.noiseThreshold < a.triggerThreshold);
        host.tapButton(a.fallButtonLeft, a.fallButtonTop);
        assertFalse(a.riseDirection);
        assertTrue(a.noiseThreshold > a.triggerThreshold);
        host.run(1500);
        assertEquals(440, a.frequency, 0.44);
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        host.run(400);
        // Each trace starts at a crossing: on the falling edge, the signal goes down from there.
        for (int i = 0; i < 5; i++) assertTrue(a.traces[3][i] < a.traces[0][i]);
        Bitmap screen = host.frame();
        assertEquals(LIT, fill(screen, a.fallButtonLeft, a.fallButtonTop));
        assertEquals(PLAIN, fill(screen, a.riseButtonLeft, a.riseButtonTop));
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        host.tapButton(a.riseButtonLeft, a.riseButtonTop);
        assertTrue(a.riseDirection);
        host.run(600);
        host.tapButton(a.freezeButtonLeft, a.freezeButtonTop);
        host.run(400);
        // On the rising edge the signal climbs from the crossing, so row 3 lies above row 0 in
        // each sweep.
        for (int i = 0; i < 5; i++) assertTrue(a.traces[3][i] > a.traces[0][i]);
        assertEquals(LIT, fill(host.frame(), a.riseButtonLeft, a.riseButtonTop));
    }

    @Test
    public void acRemovesTheOffsetThatDcKeeps() {
        // Offset 5000 lifts the tone of amplitude 2000 to 3000..7000, and the default AC coupling
        // still measures 440 Hz.
        start(Microphone.tone(440, 2000, 5000));
        host.run(1500);
        assertEquals(440, a.frequency, 0.44);
        host.tapButton(a.dcButtonLeft, a.dcButtonTop);
        // With the offset kept, the signal never falls back below the level, so after reset the
        // frequency stays 0.
        assertFalse(a.acCoupling);
        host.tapButton(a.resetButtonLeft, a.resetButtonTop);
        host.run(1500);
        // Only the first sample after ZERO, above the level, counts; the band never re-arms it.
        assertTrue(a.crossingCount <= 1);
        assertEquals(0, a.frequency, 0);
        Bitmap screen = host.frame();
        assertEquals(LIT, fill(screen, a.dcButtonLeft, a.dcButtonTop));
        assertEquals(PLAIN, fill(screen, a.acButtonLeft, a.acButtonTop));
    }

    @Test
    public void slidersSetTheLevelsAndTheBandStopsDoubleCounts() {
        // A 440 Hz sine with a ripple smaller than the noise band (5% at x5 is 328).
        short[] samples = new short[Microphone.RATE];
        for (int i = 0; i < samples.length; i++) {
            // The ripple, sin(πi/4), repeats every 8 samples; its amplitude of 100 stays inside
            // the 328 band.
            samples[i] = (short) (500 * Math.sin(2 * Math.PI * 440 * i / Microphone.RATE) + 100 * Math.sin(Math.PI * i / 4));
        }
        start(Microphone.samples(samples));
        host.run(1500);
        assertEquals(440, a.frequency, 0.44);
        float track = a.triggerTrackRight - a.triggerTrackLeft;
        // The thumb starts at the track's middle, level 0, since the track spans -100 to 100.
        float thumb = a.triggerTrackLeft + track / 2;
        // The finger grabs the thumb above its middle and moves a quarter of the track.
        float y = a.triggerSliderCenterY - a.handleHalfSize / 2f;
        host.drag(thumb, y, thumb + track / 4, y);
        // A quarter-track move is half the 200-point range: 50%, threshold 0.5 × 32768 / 5 ≈
        // 3276.8, with drawing rounding allowed.
        assertEquals(50, a.trigLevel, 0.5f);
        assertEquals(0.5f * 32768 / 5, a.triggerThreshold, 60);
        assertTrue(host.texts().contains(String.format("Level = %.2f%%", a.trigLevel)));
        host.drag(thumb + track / 4, y, thumb + track, y);
        assertEquals(100, a.trigLevel, 0);
        // Dragging past either end clamps at ±100.
        host.drag(a.triggerTrackRight, a.triggerSliderCenterY, a.triggerTrackLeft - track, a.triggerSliderCenterY);
        assertEquals(-100, a.trigLevel, 0);
        host.drag(a.triggerTrackLeft, a.triggerSliderCenterY, thumb, a.triggerSliderCenterY);
        assertEquals(0, a.trigLevel, 0.5f);

        float noiseTrack = a.noiseTrackRight - a.noiseTrackLeft;
        // 5% sits at 57.07% of the track; grabbing it and letting go keeps the level.
        float noiseThumb = a.noiseTrackLeft + 0.5707f * noiseTrack;
        host.drag(noiseThumb, a.noiseSliderCenterY, noiseThumb, a.noiseSliderCenterY);
        assertEquals(5, a.noiseLevel, 0.02f);
        // Past the right end clamps at 100%; all the way left gives 0, where the noise threshold
        // equals the trigger threshold.
        host.drag(noiseThumb, a.noiseSliderCenterY, a.noiseTrackRight + noiseTrack, a.noiseSliderCenterY);
        assertEquals(100, a.noiseLevel, 0);
        assertTrue(host.texts().contains("Noise = 100.00%"));
        host.drag(a.noiseTrackRight, a.noiseSliderCenterY, a.noiseTrackLeft, a.noiseSliderCenterY);
        assertEquals(0, a.noiseLevel, 0);
        assertEquals(a.triggerThreshold, a.noiseThreshold, 0);
        host.tapButton(a.resetButtonLeft, a.resetButtonTop);
        host.run(1500);
        // With no band the ripple counts each crossing more than once.
        assertTrue(a.frequency > 600);
    }

    @Test
    public void loadingRingThenTheMainScreen() {
        start(Microphone.tone(440, 4000, 0));
        host.run(1000);
        List<String> texts = host.texts();
        // Labels expected at the defaults: the scale's percentages, level 0, noise 5%, gain x5 and
        // 2.5 ms/div.
        for (String label : new String[]{"100%", "50%", "0%", "-50%", "-100%", "Level = 0.00%", "Noise = 5.00%", "x5 Gain",
                "2.5 ms/div"}) {
            assertTrue(label, texts.contains(label));
        }
        assertTrue(shows("440\\.000\\d Hz"));
        Bitmap screen = host.frame();
        int traces = 0;
        int newest = 0;
        int levelLine = 0;
        int newestTop = Integer.MAX_VALUE;
        int y0 = (int) a.gridTop;
        int y1 = (int) a.gridBottom;
        int center = (int) a.gridCenterY;
        // Scans every grid column. Centre pixels that differ from 5 px above count as the level
        // line. Every second row is sorted by colour into older traces (greenish) and the newest
        // trace (near white), and the newest trace's topmost row is kept.
        for (int x = (int) a.gridLeft; x < a.gridLeft + a.gridWidth; x++) {
            if ((screen.getPixel(x, center) | 0xff000000) != screen.getPixel(x, center - 5)) levelLine++;
            for (int y = y0; y < y1; y += 2) {
                int c = screen.getPixel(x, y);
                if (Color.green(c) > 150 && Color.blue(c) > 100 && Color.red(c) < 100) traces++;
                if (Color.red(c) > 150 && Color.green(c) > 150 && Color.blue(c) > 150) {
                    newest++;
                    newestTop = Math.min(newestTop, y);
                }
            }
        }
        // Minimum pixel counts show both kinds of trace are drawn and the level line spans over
        // half the grid.
        assertTrue(traces > 1000);
        assertTrue(newest > 100);
        assertTrue(levelLine > a.gridWidth / 2);
        // The tone's peaks, 4000 at x5, stand at 61% on the labels' scale, as the level lines do.
        assertEquals(a.gridCenterY - 4000f / 32768 * 5 * a.gridHeight / 2, newestTop, 4);

        // Until AudioTask mode 3 has loaded everything only the Loading ring is drawn.
        a.resourcesLoaded = false;
        host.frame();
        // Clearing resourcesLoaded by hand makes the next frame show only Loading; setting it back
        // brings back the main screen.
        assertEquals(List.of("Loading"), host.texts());
        a.resourcesLoaded = true;
        assertTrue(host.texts().contains("Level = 0.00%"));
    }
}
