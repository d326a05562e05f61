/*
 * Runs one of six jobs on the shared MainActivity, chosen by the mode fixed at construction. Mode
 * 2 reposts itself on uiHandler. It starts recording, which needs the AudioRecord that the default
 * branch creates, and then spawns a mode 1 thread. That thread reads PCM blocks, counts trigger
 * crossings with hysteresis, logs one ring slot per 2205-sample block into a 2200-slot ring and
 * fills five 882-point traces. Each mode 2 tick then reads the ring to compute period and
 * frequency over a gate window. Mode 3 computes layout, paints and bitmaps, mode 4 attaches the ad
 * container, and mode 0 polls consent.
 */
package app.audio;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.google.android.gms.internal.ads.us;
import com.ralvalor.audiofrequencycounter.MainActivity;
import com.ralvalor.audiofrequencycounter.R;

import adbuilder.AdConfigBuilder;
import adconfig.AdRequestConfig;
import adsettings.AdSettings;
import consent.ConsentForm;

import java.util.List;

/**
 * Besides its two final fields, an instance keeps no state of its own. Mode 2 reposts this same
 * instance, so the repeated ticks keep mode 2, while mode 1 runs on a separate instance on its own
 * thread.
 */
public final class AudioTask implements Runnable {

    //Duration of one sample at 44.1 kHz, in seconds
    private static final double SAMPLE_PERIOD = 2.2675736545352265e-05;

    /**
     * Every result lands in this activity's fields rather than in return values. The audio thread
     * and the uiHandler runs read and write the same fields through it.
     */
    public final MainActivity activity;

    /**
     * Picks the branch of run. 0 is consent, 1 the audio loop, 2 the measurement tick, 3 layout
     * and resources, and 4 ad attachment. Any other value creates the AudioRecord.
     */
    public final int mode;

    public AudioTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // n is reused. In mode 1 it holds the number of samples returned by read. In mode 2 it
        // first holds the window size in ring slots, then the crossing count between the window's
        // two ends.
        int n;
        switch (mode) {
            case 0:
                // updateConsent reposts consentCheckRunnable or adViewRunnable itself, never this
                // task, so a mode 0 instance runs once per post.
                updateConsent();
                break;
            case 1:
                //Audio thread for detecting periods
                for (; activity.recording; ) {
                    //Waits here until there are enough samples available
                    n = activity.audioRecord.read(activity.pcmBuffer, 0, activity.shortBufferLength);
                    // read returns 0 or a negative error code when it has no data. The body is
                    // then skipped, and the outer loop reads again for as long as recording
                    // holds.
                    for (int sampleIndex = 0; sampleIndex < n; sampleIndex++) {
                        // The trigger and noise thresholds are compared against sample on the same
                        // scale as the values in pcmBuffer, so they are in raw PCM units rather
                        // than volts or percent.
                        float sample = activity.pcmBuffer[sampleIndex];
                        if (activity.acCoupling) {
                            //Removing the DC offset when AC coupling is selected
                            activity.dcLevel = 0.999f * activity.dcLevel + 0.001f * sample;
                            sample -= activity.dcLevel;
                        }

                        //Condition for detecting triggerpoint
                        if (activity.triggered) {
                            // Hysteresis: after a crossing, the detector re-arms only once the
                            // signal has come back past noiseThreshold (at or below it for a rising
                            // edge). This stops noise near triggerThreshold from counting one edge
                            // twice.
                            if (activity.riseDirection) {
                                if (sample <= activity.noiseThreshold) activity.triggered = false;
                            } else {
                                if (sample >= activity.noiseThreshold) activity.triggered = false;
                            }
                        } else {
                            if (activity.riseDirection) {
                                // Armed and rising: the first sample at or above triggerThreshold
                                // counts as one crossing. Example with threshold 100 and
                                // noiseThreshold 50: the samples 40, 120, 90 and 110 count once.
                                // 120 triggers, and 90 and 110 never drop to 50 or below, so the
                                // detector does not re-arm.
                                if (sample >= activity.triggerThreshold) {
                                    activity.crossingCount++;
                                    // crossingCount keeps counting while frozen, so frozen only
                                    // stops the trace and the readout. pausedCount counts just the
                                    // crossings seen during the pause.
                                    if (activity.frozen) activity.pausedCount++;
                                    activity.triggered = true;
                                    // captureNext is set again only at each 2205-sample boundary
                                    // further down. So at most one crossing per 50 ms block is
                                    // written to the ring, however high the input frequency is.
                                    if (activity.captureNext) {
                                        // The sample before the crossing, the sample at it and the
                                        // threshold in force are stored together. Mode 2 can then
                                        // interpolate where between the two samples the level was
                                        // hit, even if the threshold changes later.
                                        activity.prevSamples[activity.ringIndex] = activity.lastSample;
                                        activity.crossSamples[activity.ringIndex] = sample;
                                        activity.crossLevels[activity.ringIndex] = activity.triggerThreshold;
                                        activity.crossValid[activity.ringIndex] = true;
                                        // crossCounts stores the running total, which includes
                                        // unlogged crossings. The difference between two slots
                                        // therefore counts every cycle between them, not just the
                                        // logged ones. sampleCount is still this sample's index
                                        // because it is incremented further down.
                                        activity.crossPositions[activity.ringIndex] = activity.sampleCount;
                                        activity.crossCounts[activity.ringIndex] = activity.crossingCount;
                                        activity.ringIndex++;
                                        //Ring buffer of 2200 crossings
                                        if (activity.ringIndex >= 2200) activity.ringIndex = 0;
                                        // ringWrites counts every slot written, valid or not, and
                                        // only grows. Mode 2 compares it with the window size to
                                        // tell whether enough slots exist to reach back n slots.
                                        activity.ringWrites++;
                                        activity.captureNext = false;
                                    }
                                    // A finished trace is held until the next trigger crossing, so
                                    // every trace starts at a crossing. While paused, the held
                                    // trace and slot stay as they are. writeIndex cycles through
                                    // the 5 slots 0 to 4.
                                    if (activity.traceComplete) {
                                        if (!activity.frozen) {
                                            activity.traceComplete = false;
                                            activity.traceIndex = 0;
                                            activity.decimationCount = 0;
                                            // The finished trace stays in its column. New points
                                            // go into the next of the five columns, so the columns
                                            // hold the latest traces in rotation.
                                            activity.writeIndex++;
                                            if (activity.writeIndex >= 5) activity.writeIndex = 0;
                                        }
                                    }
                                }
                            } else {
                                // Falling-edge mirror of the rising branch. The first armed sample
                                // at or below triggerThreshold counts, with the same ring logging
                                // and trace restart.
                                if (sample <= activity.triggerThreshold) {
                                    activity.crossingCount++;
                                    if (activity.frozen) activity.pausedCount++;
                                    activity.triggered = true;
                                    if (activity.captureNext) {
                                        activity.prevSamples[activity.ringIndex] = activity.lastSample;
                                        activity.crossSamples[activity.ringIndex] = sample;
                                        activity.crossLevels[activity.ringIndex] = activity.triggerThreshold;
                                        activity.crossValid[activity.ringIndex] = true;
                                        activity.crossPositions[activity.ringIndex] = activity.sampleCount;
                                        activity.crossCounts[activity.ringIndex] = activity.crossingCount;
                                        activity.ringIndex++;
                                        if (activity.ringIndex >= 2200) activity.ringIndex = 0;
                                        activity.ringWrites++;
                                        activity.captureNext = false;
                                    }
                                    if (activity.traceComplete) {
                                        if (!activity.frozen) {
                                            activity.traceComplete = false;
                                            activity.traceIndex = 0;
                                            activity.decimationCount = 0;
                                            activity.writeIndex++;
                                            if (activity.writeIndex >= 5) activity.writeIndex = 0;
                                        }
                                    }
                                }
                            }
                        }

                        //Averaging samples into the current trace
                        if (!activity.traceComplete) {
                            if (!activity.frozen) {
                                // The sum is cleared on the first sample of each group, so
                                // leftovers from an earlier trace never carry into a new point.
                                if (activity.decimationCount == 0) activity.decimationSum = 0f;
                                activity.decimationSum += sample;
                                activity.decimationCount++;
                                // Each trace point is the mean of dataStep samples, so 882
                                // points take 882 × dataStep samples. When dataStep is 1 that
                                // is 20 ms of audio.
                                if (activity.decimationCount >= activity.dataStep) {
                                    // The first index is the point position, 0 to 881, and the
                                    // second is the column, so traces must be at least 882 by 5.
                                    // Example with dataStep 4: samples 10, 20, 30 and 40 give one
                                    // point of 25.
                                    activity.traces[activity.traceIndex][activity.writeIndex] = activity.decimationSum / activity.dataStep;
                                    activity.decimationCount = 0;
                                    activity.traceIndex++;
                                    // After the 882nd point, filling stops until a crossing sees
                                    // traceComplete and resets traceIndex. While frozen, neither
                                    // filling nor resetting happens.
                                    if (activity.traceIndex >= 882) activity.traceComplete = true;
                                }
                            }
                        }

                        //Every 2205 samples (50 ms) the next crossing gets captured
                        activity.sampleCount++;
                        if (activity.sampleCount % 2205 == 0) {
                            // If no crossing was logged during the block that just ended, its slot
                            // is written as invalid and the ring still advances. After the first
                            // boundary, each 2205-sample block therefore fills one slot, so 2200
                            // slots span 2200 × 50 ms = 110 s. That covers the longest window of
                            // 2000 slots.
                            if (activity.captureNext) {
                                activity.crossValid[activity.ringIndex] = false;
                                activity.ringIndex++;
                                if (activity.ringIndex >= 2200) activity.ringIndex = 0;
                                activity.ringWrites++;
                            }
                            activity.captureNext = true;
                        }
                        // lastSample holds the value after DC removal, so it is on the same
                        // baseline as sample and the trigger levels.
                        activity.lastSample = sample;
                    }
                }
                break;
            case 2:
                int remaining;
                // Recording is started at most once. After recording becomes true, later ticks
                // skip straight to the measurement. While audioRecord is still null, ticks measure
                // and repost without starting anything.
                if (!activity.recording) {
                    if (activity.audioRecord != null) {
                        // An AudioRecord that is not initialized yet is retried by reposting this
                        // task 250 ms later. This tick returns before measuring, so no readout
                        // changes.
                        if (activity.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                            activity.uiHandler.postDelayed(this, 250);
                            return;
                        } else {
                            try {
                                activity.audioRecord.startRecording();
                            } catch (IllegalStateException e) {
                                // When startRecording throws, run returns before the postDelayed
                                // at the end, so this task is not reposted from here.
                                return;
                            }

                            // recording is set before the thread starts, because the mode 1 loop
                            // exits at once while it is false.
                            activity.recording = true;

                            // The reader gets its own thread at top priority because read waits
                            // for samples. On uiHandler's thread that wait would block every other
                            // posted task.
                            activity.audioThread = new Thread(new AudioTask(activity, 1));
                            activity.audioThread.setPriority(Thread.MAX_PRIORITY);
                            activity.audioThread.start();
                        }
                    }
                }

                // startTime lets the repost delay below subtract the time this tick spent, keeping
                // the ticks near updateInterval apart.
                long startTime = System.currentTimeMillis();

                // While frozen, period and frequency keep their last values even though the audio
                // thread keeps logging crossings.
                if (!activity.frozen) {
                    if (activity.ringWrites > 2) {
                        //Making sure there are at least 2 samples available
                        int newest = activity.ringIndex - 1; //Index of newest crossing
                        int oldest; //Index of oldest crossing
                        if (newest < 0) newest += 2200;
                        // Window size n in ring slots: gateMode 0 gives 2, 1 gives 20, 2 gives 200
                        // and 3 gives 2000. At 50 ms per slot these are 0.1 s, 1 s, 10 s and 100
                        // s. Any other gateMode also gives 2.
                        n = activity.gateMode;
                        if (n == 1) n = 20;
                        else n = 2;
                        if (activity.gateMode == 2) n = 200;
                        if (activity.gateMode == 3) n = 2000;
                        // Until more than n slots have been written, the window starts at slot 0,
                        // so early readings span everything logged so far. Example: newest 5 with
                        // n 20 wraps to oldest 5 − 20 + 2200 = 2185.
                        if (n < activity.ringWrites) {
                            oldest = newest - n;
                            if (oldest < 0) oldest += 2200;
                        } else oldest = 0;
                        // Both ends step inward past invalid slots, sharing one budget of n steps.
                        // With n = 2, skipping one invalid slot leaves remaining = 1; a second
                        // skip ends the search and the readout goes to 0. So does a window whose
                        // only valid slot both ends settle on.
                        for (remaining = n; !activity.crossValid[newest] && remaining >= 1; remaining--) {
                            newest--;
                            if (newest < 0) newest += 2200;
                        }
                        for (; !activity.crossValid[oldest] && remaining >= 1; remaining--) {
                            oldest++;
                            if (oldest >= 2200) oldest -= 2200;
                        }
                        // When both ends settle on the same slot, the span would have zero length.
                        // That case therefore reads 0 along with an exhausted budget.
                        if (remaining >= 1 && newest != oldest) {
                            // n becomes the number of full cycles between the two logged
                            // crossings. d is their distance in whole samples, in seconds.
                            // Example: counts 100 and 120 at positions 0 and 44100 give d ≈ 1 s,
                            // period 1/20 = 0.05 s and 20 Hz, before interpolation.
                            n = (int) (activity.crossCounts[newest] - activity.crossCounts[oldest]);
                            double d = (activity.crossPositions[newest] - activity.crossPositions[oldest]) * SAMPLE_PERIOD;
                            float loSample = activity.crossSamples[oldest];
                            float loPrev = activity.prevSamples[oldest];
                            // Equal consecutive samples would make the interpolation divide by
                            // zero. If either end has them, d keeps the whole-sample span.
                            if (loSample != loPrev) {
                                float hiSample = activity.crossSamples[newest];
                                float hiPrev = activity.prevSamples[newest];
                                if (hiSample != hiPrev) {
                                    //Interpolating the crossing points between samples
                                    double start = (loSample - activity.crossLevels[oldest]) / (loSample - loPrev) * SAMPLE_PERIOD + d;
                                    // b = (level − hiPrev) / (hiSample − hiPrev) puts the new
                                    // crossing b of a sample after hiPrev, which is 1 − b before
                                    // hiSample, hence + b·T − T. Example: old end 0 to 200 at
                                    // level 100 gives a = 0.5, and new end 0 to 200 at level 150
                                    // gives b = 0.75, so d grows by 0.25 sample periods.
                                    d = (activity.crossLevels[newest] - hiPrev) / (hiSample - hiPrev) * SAMPLE_PERIOD + start
                                            - SAMPLE_PERIOD;
                                }
                            }
                            // Averaging over n cycles between interpolated crossings gives
                            // sub-sample precision. The longer windows also dilute the error from
                            // each end.
                            activity.period = d / n;
                            activity.frequency = 1.0 / activity.period;
                        } else {
                            activity.frequency = 0;
                            activity.period = 0;
                        }
                    }
                }

                // Longer gates refresh less often: 100, 250, 500 and 1000 ms for gateMode 0 to 3.
                // Any other gateMode leaves updateInterval unchanged.
                if (activity.gateMode == 0) {
                    activity.updateInterval = 100;
                }
                if (activity.gateMode == 1) {
                    activity.updateInterval = 250;
                }
                if (activity.gateMode == 2) {
                    activity.updateInterval = 500;
                }
                if (activity.gateMode == 3) {
                    activity.updateInterval = 1000;
                }

                // delay is what is left of the interval after this tick's work, clamped to 20–1000
                // ms. Example: an interval of 250 with 3 ms of work reposts after 247 ms, and work
                // over 230 ms still waits 20 ms.
                int delay = (int) (System.currentTimeMillis() - startTime);
                delay = activity.updateInterval - delay;
                if (delay < 20) delay = 20;
                if (delay > 1000) delay = 1000;

                activity.uiHandler.postDelayed(this, delay);
                return;
            case 3:
                // loadProgress goes up after each step of this branch, so its value shows how far
                // loading has got.
                activity.loadProgress++;

                //Calculating screen variables
                activity.adHeight = (float) Math.ceil(activity.screenWidth / 320.0f * 50.0f) + 2.0f;
                // A 960 by 1600 design is fitted below the banner, and the smaller of the two
                // scale factors wins so the view fits both ways. Example: 1080 × 2340 with a
                // banner of 171 leaves 2169 px. 2169/1600 ≈ 1.356 exceeds 1080/960 = 1.125, so the
                // width branch gives a 1080 × 1800 view.
                if ((activity.screenHeight - activity.adHeight) / 1600.0f < activity.screenWidth / 960.0f) {
                    //Uses height
                    activity.viewTop = activity.adHeight;
                    activity.viewHeight = activity.screenHeight - activity.adHeight;
                    activity.viewWidth = activity.viewHeight / 1600.0f * 960.0f;
                    // The view is centered horizontally in the width left over.
                    activity.viewLeft = (activity.screenWidth - activity.viewWidth) * 0.5f;
                } else {
                    //Uses width
                    activity.viewLeft = 0;
                    activity.viewWidth = activity.screenWidth;
                    activity.viewHeight = activity.screenWidth / 960.0f * 1600.0f;
                    // The view is centered in the space under the banner, then shifted down by the
                    // banner height. The example above gives (2169 − 1800) / 2 + 171 = 355.5.
                    activity.viewTop = ((activity.screenHeight - activity.adHeight) - activity.viewHeight) * 0.5f + activity.adHeight;
                }

                //Display area
                activity.pointerAreaLeft = (int) (activity.viewWidth * 0.15416667f + activity.viewLeft); //148.0f
                activity.pointerAreaTop = (int) (activity.viewHeight * 0.11125f + activity.viewTop); //178.0f
                activity.pointerAreaWidth = (int) (activity.viewWidth * 0.69166666f); //664.0f
                activity.pointerAreaHeight = (int) (activity.viewHeight * 0.39f); //624.0f

                //Other texts
                activity.infoTextSize = (int) (activity.screenDensity / 160.0f * 11.0f);
                activity.textSize = activity.infoTextSize;
                // The grid starts three text heights into the display area and leaves half a text
                // height at the right.
                activity.gridLeft = activity.pointerAreaLeft + activity.textSize * 3.0f;
                activity.gridWidth = activity.pointerAreaWidth - activity.textSize * 3.5f;

                //Grid and readout texts
                activity.gridTop = activity.pointerAreaTop + activity.pointerAreaHeight * 0.3f;
                activity.gridHeight = activity.pointerAreaHeight * 0.62f;
                activity.gridBottom = activity.gridTop + activity.gridHeight;
                activity.gridCenterY = activity.gridTop + activity.gridHeight * 0.5f;
                activity.countX = activity.pointerAreaLeft + activity.pointerAreaWidth * 0.5f;
                activity.countY = activity.pointerAreaTop + activity.pointerAreaHeight * 0.2f;
                activity.countTextSize = activity.pointerAreaHeight * 0.07f;

                // The green and yellow readouts share a position and size, and so do the red and
                // blue ones below.
                activity.greenTextX = activity.countX;
                activity.greenTextY = activity.pointerAreaTop + activity.pointerAreaHeight * 0.12f;
                activity.greenTextSize = activity.pointerAreaHeight * 0.13f;
                activity.yellowTextX = activity.countX;
                activity.yellowTextY = activity.greenTextY;
                activity.yellowTextSize = activity.greenTextSize;
                activity.redTextY = activity.pointerAreaTop + activity.pointerAreaHeight * 0.27f;
                activity.redTextSize = activity.pointerAreaHeight * 0.05f;
                activity.blueTextY = activity.redTextY;
                activity.blueTextSize = activity.redTextSize;

                //Buttons
                activity.buttonWidth = (int) (activity.viewWidth * 0.17708333f); //170.0f
                // Buttons form rows, each with one top value, and four columns with lefts at 128,
                // 304, 480 and 656 of 960. Each row and column copies its first computed value, so
                // moving one moves the whole row or column.
                activity.buttonHeight = (int) (activity.viewHeight * 0.0625f); //100.0f

                activity.freezeButtonTop = (int) (activity.viewHeight * 0.525f + activity.viewTop); //840.0f
                activity.resetButtonTop = activity.freezeButtonTop;
                activity.periodButtonTop = activity.freezeButtonTop;
                activity.freqButtonTop = activity.freezeButtonTop;

                activity.traceUpTop = (int) (activity.viewHeight * 0.6f + activity.viewTop); //960.0f
                activity.traceDownTop = activity.traceUpTop;
                activity.gainUpTop = activity.traceUpTop;
                activity.gainDownTop = activity.traceUpTop;

                activity.levelButtonTop = (int) (activity.viewHeight * 0.6675f + activity.viewTop); //1068.0f
                activity.noiseButtonTop = (int) (activity.viewHeight * 0.73f + activity.viewTop); //1168.0f

                activity.dcButtonTop = (int) (activity.viewHeight * 0.8f + activity.viewTop); //1280.0f
                activity.acButtonTop = activity.dcButtonTop;
                activity.fallButtonTop = activity.dcButtonTop;
                activity.riseButtonTop = activity.dcButtonTop;

                activity.gate100sTop = (int) (activity.viewHeight * 0.875f + activity.viewTop); //1400.0f
                activity.gate10sTop = activity.gate100sTop;
                activity.gate1sTop = activity.gate100sTop;
                activity.gate100msTop = activity.gate100sTop;

                activity.gate100msLeft = (int) (activity.viewWidth * 0.13333334f + activity.viewLeft); //128.0f
                activity.riseButtonLeft = activity.gate100msLeft;
                activity.noiseButtonLeft = activity.gate100msLeft;
                activity.levelButtonLeft = activity.gate100msLeft;
                activity.gainDownLeft = activity.gate100msLeft;
                activity.freqButtonLeft = activity.gate100msLeft;

                activity.gate1sLeft = (int) (activity.viewWidth * 0.31666666f + activity.viewLeft); //304.0f
                activity.fallButtonLeft = activity.gate1sLeft;
                activity.gainUpLeft = activity.gate1sLeft;
                activity.periodButtonLeft = activity.gate1sLeft;

                activity.gate10sLeft = (int) (activity.viewWidth * 0.5f + activity.viewLeft); //480.0f
                activity.acButtonLeft = activity.gate10sLeft;
                activity.traceDownLeft = activity.gate10sLeft;
                activity.resetButtonLeft = activity.gate10sLeft;

                activity.gate100sLeft = (int) (activity.viewWidth * 0.68333334f + activity.viewLeft); //656.0f
                activity.dcButtonLeft = activity.gate100sLeft;
                activity.traceUpLeft = activity.gate100sLeft;
                activity.freezeButtonLeft = activity.gate100sLeft;

                //Settings/info icons
                activity.handleHalfSize = (int) (activity.viewWidth * 0.052083332f); //50.0f
                // Doubling the already truncated half size keeps handleSize exactly twice
                // handleHalfSize.
                activity.handleSize = activity.handleHalfSize * 2.0f; //100.0f
                activity.settingsButtonTop = (int) (activity.viewHeight * 0.04375f + activity.viewTop); //70.0f
                activity.settingsButtonLeft = (int) (activity.viewWidth * 0.7708333f + activity.viewLeft); //740.0f
                activity.infoButtonTop = activity.settingsButtonTop;
                activity.infoButtonLeft = (int) (activity.viewWidth * 0.125f + activity.viewLeft); //120.0f

                //Slider buttons and lines
                activity.triggerTrackLeft = activity.viewWidth * 0.35416666f + activity.viewLeft; //340.0f
                activity.triggerTrackRight = activity.viewWidth * 0.79895836f + activity.viewLeft; //767.0f

                activity.triggerSliderCenterY = (int) (activity.viewHeight * 0.705625f + activity.viewTop); //1129.0f
                // The noise slider's track has the same ends as the trigger slider's.
                activity.noiseTrackLeft = activity.triggerTrackLeft;
                activity.noiseTrackRight = activity.triggerTrackRight;

                activity.noiseSliderCenterY = (int) (activity.viewHeight * 0.755625f + activity.viewTop); //1209.0f

                activity.loadProgress++;

                // Paints are built after the layout because their text sizes come from the values
                // just computed.
                activity.blackLinePaint = new Paint();
                activity.blackLinePaint.setColor(Color.rgb(0, 0, 0));
                activity.blackLinePaint.setStrokeWidth(1);
                activity.blackLinePaint.setStyle(Paint.Style.STROKE);

                activity.borderPaint = new Paint();
                activity.borderPaint.setColor(Color.rgb(120, 140, 200));
                activity.borderPaint.setStrokeWidth(1);
                activity.borderPaint.setStyle(Paint.Style.STROKE);

                activity.labelPaint = new Paint();
                activity.labelPaint.setColor(Color.rgb(120, 145, 175));
                activity.labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.labelPaint.setTextSize(activity.textSize);

                activity.infoTextPaint = new Paint();
                activity.infoTextPaint.setColor(Color.rgb(120, 185, 195));
                activity.infoTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.infoTextPaint.setTextSize(activity.infoTextSize);

                activity.accentTextPaint = new Paint();
                activity.accentTextPaint.setColor(Color.rgb(0, 210, 170));
                activity.accentTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.accentTextPaint.setTextSize(activity.textSize);

                activity.axisPaint = new Paint();
                activity.axisPaint.setColor(Color.rgb(120, 140, 200));
                activity.axisPaint.setStrokeWidth(1);
                activity.axisPaint.setStyle(Paint.Style.STROKE);

                activity.gridPaint = new Paint();
                activity.gridPaint.setColor(Color.rgb(60, 70, 100));
                activity.gridPaint.setStrokeWidth(1);
                activity.gridPaint.setStyle(Paint.Style.STROKE);

                activity.greyLinePaint = new Paint();
                activity.greyLinePaint.setColor(Color.rgb(193, 193, 193));
                activity.greyLinePaint.setStyle(Paint.Style.STROKE);
                activity.greyLinePaint.setStrokeWidth(1);

                activity.tracePaint = new Paint();
                activity.tracePaint.setColor(Color.rgb(0, 255, 200));
                activity.tracePaint.setStyle(Paint.Style.STROKE);
                activity.tracePaint.setStrokeWidth(2);

                activity.countPaint = new Paint();
                activity.countPaint.setColor(Color.argb(255, 170, 180, 255));
                activity.countPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.countPaint.setTextSize(activity.countTextSize);

                activity.greenTextPaint = new Paint();
                activity.greenTextPaint.setColor(Color.argb(255, 50, 255, 50));
                activity.greenTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.greenTextPaint.setTextSize(activity.greenTextSize);

                activity.yellowTextPaint = new Paint();
                activity.yellowTextPaint.setColor(Color.argb(255, 240, 250, 0));
                activity.yellowTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.yellowTextPaint.setTextSize(activity.yellowTextSize);

                activity.redTextPaint = new Paint();
                activity.redTextPaint.setColor(Color.argb(200, 250, 140, 140));
                activity.redTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.redTextPaint.setTextSize(activity.redTextSize);

                activity.blueTextPaint = new Paint();
                activity.blueTextPaint.setColor(Color.argb(200, 20, 140, 200));
                activity.blueTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                activity.blueTextPaint.setTextSize(activity.blueTextSize);

                activity.redLinePaint = new Paint();
                activity.redLinePaint.setColor(Color.argb(200, 250, 140, 140));
                activity.redLinePaint.setStrokeWidth(2);
                activity.redLinePaint.setStyle(Paint.Style.STROKE);

                activity.blueLinePaint = new Paint();
                activity.blueLinePaint.setColor(Color.argb(200, 20, 140, 200));
                activity.blueLinePaint.setStrokeWidth(2);
                activity.blueLinePaint.setStyle(Paint.Style.STROKE);

                activity.loadProgress++;

                // inScaled false makes each image decode at its own pixel size without density
                // scaling. Each image is then filtered down to its computed on-screen size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inSampleSize = 1;
                options.inTargetDensity = 320;

                // The background covers the fitted view rectangle, truncated to whole pixels.
                activity.backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.background, options), (int) activity.viewWidth, (int) activity.viewHeight, true);
                activity.loadProgress++;

                // Icon and slider images are square, handleSize on each side.
                activity.settingsBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.settings, options), (int) activity.handleSize, (int) activity.handleSize, true);
                activity.loadProgress++;
                activity.settingsHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.settings_hl, options), (int) activity.handleSize, (int) activity.handleSize, true);
                activity.loadProgress++;

                activity.infoBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.info, options), (int) activity.handleSize, (int) activity.handleSize, true);
                activity.loadProgress++;
                activity.infoHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.info_hl, options), (int) activity.handleSize, (int) activity.handleSize, true);
                activity.loadProgress++;

                activity.sliderBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.sliderbutton, options), (int) activity.handleSize, (int) activity.handleSize, true);
                activity.loadProgress++;
                activity.sliderHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.sliderbutton_hl, options), (int) activity.handleSize, (int) activity.handleSize, true);
                activity.loadProgress++;

                //Buttons
                activity.freqBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.freq, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.freqHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.freq_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.periodBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.period, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.periodHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.period_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.zeroBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.zero, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.zeroHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.zero_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.pauseBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.pause, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.pauseHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.pause_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.gainDownBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gaindown, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gainDownHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gaindown_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gainDownDisBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gaindown_dis, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.gainUpBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gainup, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gainUpHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gainup_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gainUpDisBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gainup_dis, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.traceDownBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.tracedown, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.traceDownHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.tracedown_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.traceDownDisBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.tracedown_dis, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.traceUpBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.traceup, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.traceUpHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.traceup_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.traceUpDisBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.traceup_dis, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.levelBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.level, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.levelHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.level_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.noiseBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.noise, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.noiseHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.noise_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.riseBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.rise, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.riseHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.rise_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.fallBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.fall, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.fallHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.fall_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.acBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ac, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.acHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ac_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.dcBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dc, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.dcHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dc_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.gate100msBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt100ms, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gate100msHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt100ms_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.gate1sBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt1s, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gate1sHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt1s_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.gate10sBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt10s, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gate10sHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt10s_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                activity.gate100sBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt100s, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;
                activity.gate100sHlBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.gt100s_hl, options), (int) activity.buttonWidth, (int) activity.buttonHeight, true);
                activity.loadProgress++;

                //Marking the resources as loaded
                activity.resourcesLoaded = true;
                return;
            case 4:
                // The banner is built and attached only while the activity is running and no
                // settings, info or level dialog is open. Otherwise this run does nothing and is
                // not reposted from here.
                if (activity.isRunning) {
                    if (!activity.settingsOpen) {
                        if (!activity.infoDialogOpen) {
                            if (!activity.levelDialogOpen) {
                                // addAdBanner may leave adContainerBuilt false, so the flag is
                                // checked again before attaching.
                                if (!MainActivity.adContainerBuilt) activity.addAdBanner();
                                if (MainActivity.adContainerBuilt) {
                                    // The static flags make attachment happen at most once. If
                                    // adContainer is still null, a later run tries again.
                                    if (!MainActivity.adAttached) {
                                        if (activity.adContainer != null) {
                                            MainActivity.rootLayout.addView(activity.adContainer);
                                            MainActivity.adAttached = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            default:

                // Without RECORD_AUDIO granted, no AudioRecord is made, and mode 2 keeps ticking
                // without starting. With it granted, a mono 16-bit recorder at 44100 Hz is built
                // with a buffer of minBufferSize bytes.
                if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    activity.audioRecord = new AudioRecord(MainActivity.audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, activity.minBufferSize);
                }
        }
    }

    /**
     * On the first call with a request pending, this sends the request and checks again after 2.5
     * s. After that, status 1 or 3 configures ads and posts adViewRunnable. Any other status polls
     * again every 250 ms.
     */
    private void updateConsent() {
        if (MainActivity.consentRequestPending) {
            MainActivity.consentRequestPending = false;
            activity.initAds();
            activity.uiHandler.postDelayed(activity.consentCheckRunnable, 2500);
        } else {
            ConsentForm consent = activity.consentForm;
            boolean canShow;
            // infoAvailable is read under consent.lock, so status stays 0 until the consent info
            // exists.
            synchronized (consent.lock) {
                canShow = consent.infoAvailable;
            }
            int status;
            if (!canShow) {
                status = 0;
            } else {
                // The status comes from stored preferences under the key consent_status and is 0
                // when absent.
                status = consent.store.preferences.getInt("consent_status", 0);
            }
            if (status == 1 || status == 3) {
                MainActivity.adsEnabled = true;
                boolean ready;
                synchronized (consent.lock) {
                    ready = consent.infoAvailable;
                }
                // infoAvailable is checked again before consentStatus is set. If the info is not
                // available at this second read, consentStatus becomes 0.
                MainActivity.consentStatus = ready ? consent.store.preferences.getInt("consent_status", 0) : 0;
                // A fresh config is built by copying the current one into a builder. The
                // child-directed and under-age tags are kept only when they are −1, 0 or 1. Any
                // other value goes to us.g in a message and leaves the builder's value as it was.
                AdRequestConfig currentConfig = AdSettings.getInstance().requestConfig;
                AdConfigBuilder builder = new AdConfigBuilder();
                int childTag = currentConfig.childDirectedTag;
                if (childTag == -1 || childTag == 0 || childTag == 1) {
                    builder.childDirectedTag = childTag;
                } else {
                    us.g("Invalid value passed to setTagForChildDirectedTreatment: " + childTag);
                }
                int underAgeTag = currentConfig.underAgeTag;
                if (underAgeTag == -1 || underAgeTag == 0 || underAgeTag == 1) {
                    builder.underAgeTag = underAgeTag;
                } else {
                    us.g("Invalid value passed to setTagForUnderAgeOfConsent: " + underAgeTag);
                }
                builder.setMaxContentRating(currentConfig.maxContentRating);
                // The list is cleared before copying, so the builder ends up with exactly the
                // current test device ids, or none when that list is null.
                builder.testDeviceIds.clear();
                List<String> testDeviceIds = currentConfig.testDeviceIds;

                if (testDeviceIds != null) {
                    builder.testDeviceIds.addAll(testDeviceIds);
                }
                // This overwrites the rating copied above, so the new config always carries T.
                builder.setMaxContentRating("T");
                AdRequestConfig newConfig = new AdRequestConfig(builder.childDirectedTag, builder.underAgeTag, builder.maxContentRating, builder.testDeviceIds, builder.options);
                AdSettings settings = AdSettings.getInstance();
                synchronized (settings.lock) {
                    // The new config replaces the old one as a single reference assignment, done
                    // while holding settings.lock.
                    settings.requestConfig = newConfig;
                }
                // adsReady is set before adViewRunnable runs, 20 ms later.
                MainActivity.adsReady = true;
                activity.uiHandler.postDelayed(activity.adViewRunnable, 20);
            } else {
                boolean ready;
                synchronized (consent.lock) {
                    ready = consent.infoAvailable;
                }
                MainActivity.consentStatus = ready ? consent.store.preferences.getInt("consent_status", 0) : 0;
                // Any status other than 1 or 3 reposts the check 250 ms out, so polling goes on
                // until consent becomes 1 or 3.
                activity.uiHandler.postDelayed(activity.consentCheckRunnable, 250);
            }
        }
    }
}
