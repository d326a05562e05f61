/*
 * Draws a frequency counter's live display onto a SurfaceView from its own loop, reading nearly
 * all state from public fields of the MainActivity it was built with. run repeats while running is
 * true. Each pass waits for a valid surface, keeps frames at least about 10 ms apart and locks the
 * canvas. It then draws either a loading ring, while resourcesLoaded is false, or the full readout
 * with grid, five stacked waveform traces, sliders and buttons, and posts the canvas. The view
 * also writes back into the activity: it stores the locked canvas and frame times there and clears
 * timed tap flags once their highlight period has passed. Fields are read one by one as drawing
 * goes on, so a frame uses whatever each field holds when it is reached.
 */
package app.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvalor.audiofrequencycounter.MainActivity;

import java.util.Locale;

/**
 * Implements Runnable so that run can be the body of a drawing thread; the constructor only stores
 * references and starts nothing.
 */
public final class SpectrumView extends SurfaceView implements Runnable {

   /**
    * Source of the display state, and also where this view stores the canvas and frame times and
    * clears tap flags.
    */
   public final MainActivity activity;
   public Thread thread;
   /**
    * Checked once per loop pass; because it is volatile, a false written by another thread ends
    * run after the current pass.
    */
   public volatile boolean running;

   /**
    * Taken once at construction and used for every lockCanvas and unlockCanvasAndPost pair.
    */
   public final SurfaceHolder holder;

   /**
    * Takes the activity separately from the context; the SurfaceView superclass is built from the
    * context alone.
    */
   public SpectrumView(MainActivity mainActivity, Context context) {

      super(context);

      activity = mainActivity;
      thread = null;
      // Starts false, so run returns at once unless running is set true before run is called.
      running = false;
      holder = getHolder();
   }

   @Override
   public final void run() {

      // These scratch variables are reused below: textSize1 holds a text size and then text
      // widths, and xEnd and yEnd serve in turn as loop counters, text widths and line end points.
      float textSize1;
      float thumbLeft;
      float posX;
      float posY;
      float xEnd;
      float yEnd;

      while (running) {

        // When the surface is not valid the pass restarts at once with no sleep, so the loop keeps
        // polling until the surface is usable or running turns false.
        if (!holder.getSurface().isValid()) {
           continue;
        }

        // frameTime is stamped at the start of every pass, but lastFrameTime is written only at
        // the end of a full-display frame, so during loading the gap is measured from whatever
        // lastFrameTime already held.
        activity.frameTime = System.currentTimeMillis();

        // The sleep is a full 10 ms, not the remainder: if 4 ms have passed it waits 10 more,
        // giving a gap of about 14 ms. An interrupt is swallowed, so only running stops the loop.
        if (activity.frameTime - activity.lastFrameTime < 10L) {

           try {
               Thread.sleep(10L);
           } catch (InterruptedException exception) {
           }
           // Restamped after sleeping, so the value later copied to lastFrameTime records when
           // drawing actually began.
           activity.frameTime = System.currentTimeMillis();
        }

        // While resourcesLoaded is false, only the loading ring is drawn. The full display below is drawn
        // only when resourcesLoaded is true.
        if (!activity.resourcesLoaded) {
           
            // Both loading paints are created anew on every loading frame.
            Paint loadingPaint = new Paint();
            loadingPaint.setColor(Color.argb(255, 74, 183, 87));
            
            // minSide is the smaller screen dimension, so the ring and text fit in either
            // orientation. On a 1080 by 1920 screen it is 1080, giving a text size of 118.8.
            float minSide = activity.screenWidth;
            if (activity.screenHeight < minSide) {
               minSide = activity.screenHeight;
            }
            
            textSize1 = minSide * 0.11F;
            loadingPaint.setTextSize(textSize1);
            loadingPaint.setStrokeWidth(1.0F);
            
            Paint ringPaint = new Paint();
            ringPaint.setColor(Color.argb(255, 70, 222, 87));
            ringPaint.setStrokeWidth(5.0F);
            
            // lockCanvas can return null; the pass then restarts without posting, since nothing
            // was locked.
            activity.canvas = holder.lockCanvas();
            if (activity.canvas == null) {
               continue;
            }
            
            // Each frame clears to black and redraws everything, because nothing from the previous
            // frame is kept.
            activity.canvas.drawRGB(0, 0, 0);
            // Progress is turned into degrees. With loadProgress 30 and sweepMax 120 this gives 90,
            // so 90 spokes are drawn. A zero sweepMax with a positive loadProgress gives infinity,
            // which the clamp turns into a full ring.
            float sweepAngle = activity.loadProgress * 360.0F / activity.sweepMax;
            // The clamp also stops the spoke loop from going past one full turn when loadProgress
            // exceeds sweepMax.
            if (sweepAngle > 360.0F) {
               sweepAngle = 360.0F;
            }
            // Loading ring: one spoke per degree of progress
            for (float degree = 0.0F; degree < sweepAngle; degree += 1.0F) {
               // Alpha grows with the angle, from 50 at 0 degrees to about 199 at 359, so the ring
               // fades in along its sweep.
               int sweepAlpha = (int)(50.0F + degree * 150.0F / 360.0F);
               // Once the sweep passes 120 degrees, the earliest spokes get 54 more alpha, and the
               // boosted span grows 1.5 degrees per degree of sweep. At sweep 200, spokes 0 to 119
               // are boosted; at a full 360 every spoke is, reaching at most about 253.
               if (sweepAngle > 120.0F && degree < (sweepAngle - 120.0F) * 1.5F) {
                  sweepAlpha = (int)(104.0F + degree * 150.0F / 360.0F);
               }

               ringPaint.setAlpha(sweepAlpha);
               double radius = minSide * 0.45F;
               // Converts the degree to radians. Zero points right, and because canvas y grows
               // downward, increasing degrees run clockwise.
               double angle = (float)(degree / 180.0F * Math.PI);
               float xOuter = (float)(Math.cos(angle) * radius);
               float yOuter = (float)(Math.sin(angle) * radius);
               // Each spoke runs from the full radius inward to 70 percent of it, around the
               // screen centre.
               activity.canvas.drawLine(activity.screenWidth * 0.5F + xOuter, activity.screenHeight * 0.5F + yOuter, activity.screenWidth * 0.5F + xOuter * 0.7F, activity.screenHeight * 0.5F + yOuter * 0.7F, ringPaint);
            }
            float textWidth = loadingPaint.measureText("Loading");
            // Centred horizontally by half the measured width. The baseline sits 4 percent of
            // minSide below the centre, so the text appears vertically centred inside the ring.
            activity.canvas.drawText("Loading", activity.screenWidth * 0.5F - 0.5F * textWidth, activity.screenHeight * 0.500F + 0.04F * minSide, loadingPaint);
            // The loading frame is posted with no exception handling, unlike the full display at
            // the end.
            holder.unlockCanvasAndPost(activity.canvas);
            // Skips the full display for this pass; lastFrameTime is not updated on this path.
            continue;
        } else {

           activity.canvas = holder.lockCanvas();
           if (activity.canvas == null) {
              continue;
           }
           activity.canvas.drawRGB(0, 0, 0);
           // The background bitmap is drawn with no paint at viewLeft, viewTop after the black
           // clear, so any area it does not cover stays black.
           activity.canvas.drawBitmap(activity.backgroundBitmap, activity.viewLeft, activity.viewTop, null);
           String text;
           // freqDisplay picks one of two readouts, frequency in green or period in yellow, each
           // centred on its own anchor point.
           if (activity.freqDisplay) {
              text = "";
              // gateMode 0 to 3 give 3 to 6 fraction digits. Any other value leaves the text
              // empty. The default locale sets the decimal separator.
              if (activity.gateMode == 0) {
                 text = String.format(Locale.getDefault(), "%.3f", activity.frequency) + " Hz";
              }

              if (activity.gateMode == 1) {
                 text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.4f", activity.frequency)).append(" Hz").toString();
              }

              if (activity.gateMode == 2) {
                 text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.5f", activity.frequency)).append(" Hz").toString();
              }

              if (activity.gateMode == 3) {
                 text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.6f", activity.frequency)).append(" Hz").toString();
              }

              textSize1 = activity.greenTextPaint.measureText(text);
              // Centring subtracts half the measured width: a 300 px wide text with greenTextX 540
              // starts at 390.
              activity.canvas.drawText(text, activity.greenTextX - 0.5F * textSize1, activity.greenTextY, activity.greenTextPaint);
           } else {
              text = "";
              // Periods under one second are shown in milliseconds. For example, 0.0025 with
              // gateMode 0 gives "2.5000 ms". Longer periods show seconds with 6 to 9 digits.
              if (activity.period < 1.0D) {
                 // A period of exactly 1.0 goes to the seconds branch, not this one.
                 if (activity.gateMode == 0) {
                    text = String.format(Locale.getDefault(), "%.4f", activity.period * 1000.0D) + " ms";
                 }

                 if (activity.gateMode == 1) {
                    text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.5f", activity.period * 1000.0D)).append(" ms").toString();
                 }

                 if (activity.gateMode == 2) {
                    text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.6f", activity.period * 1000.0D)).append(" ms").toString();
                 }

                 if (activity.gateMode == 3) {
                    text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.7f", activity.period * 1000.0D)).append(" ms").toString();
                 }
              } else {
                 if (activity.gateMode == 0) {
                    // For example, a period of 2.5 with gateMode 1 gives "2.5000000 s".
                    text = String.format(Locale.getDefault(), "%.6f", activity.period) + " s";
                 }

                 if (activity.gateMode == 1) {
                    text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.7f", activity.period)).append(" s").toString();
                 }

                 if (activity.gateMode == 2) {
                    text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.8f", activity.period)).append(" s").toString();
                 }

                 if (activity.gateMode == 3) {
                    text = new StringBuilder(text).append(String.format(Locale.getDefault(), "%.9f", activity.period)).append(" s").toString();
                 }
              }

              // The period text is centred on yellowTextX by the same half-width rule.
              textSize1 = activity.yellowTextPaint.measureText(text);
              activity.canvas.drawText(text, activity.yellowTextX - 0.5F * textSize1, activity.yellowTextY, activity.yellowTextPaint);
           }

           // The count is shown relative to pausedCount, so it can be zeroed without touching
           // crossingCount.
           text = "Count = " + String.valueOf(activity.crossingCount - activity.pausedCount);
           textSize1 = activity.countPaint.measureText(text);
           // The count is centred on countX by half its measured width.
           activity.canvas.drawText(text, activity.countX - 0.5F * textSize1, activity.countY, activity.countPaint);
           text = "Level = " + String.format(Locale.getDefault(), "%.2f", activity.trigLevel) + "%";
           // Level is left aligned at the grid's left edge, while Noise below is right aligned by
           // subtracting its width from the grid's right edge, so the two sit at opposite corners.
           activity.canvas.drawText(text, activity.gridLeft, activity.redTextY, activity.redTextPaint);
           text = "Noise = " + String.format(Locale.getDefault(), "%.2f", activity.noiseLevel) + "%";
           textSize1 = activity.blueTextPaint.measureText(text);
           activity.canvas.drawText(text, activity.gridLeft + activity.gridWidth - textSize1, activity.blueTextY, activity.blueTextPaint);
           // The frame spans gridLeft to gridLeft + gridWidth and gridTop to gridBottom. The lines
           // below use gridHeight for their spacing, so they line up with this frame only when
           // gridHeight equals gridBottom minus gridTop.
           activity.canvas.drawRect(activity.gridLeft, activity.gridTop, activity.gridLeft + activity.gridWidth, activity.gridBottom, activity.borderPaint);
           // Horizontal lines at 5 percent steps: yEnd counts from 1 to 19, giving 19 interior
           // lines and 20 bands. Counts 5, 10 and 15, at 25, 50 and 75 percent down, use
           // axisPaint, matching the percentage labels below.
           float gridLineStepVertical = activity.gridHeight * 0.05F;
           posY = activity.gridTop;
           yEnd = 1.0F;
           while ((int) yEnd < 20) {

              // posY is advanced before drawing, so the first line is one step below gridTop and
              // the top border is not drawn over.
              posY += gridLineStepVertical;
              if ((int)yEnd % 5 == 0) {
                 activity.canvas.drawLine(activity.gridLeft, posY, activity.gridLeft + activity.gridWidth, posY, activity.axisPaint);
              } else {
                 activity.canvas.drawLine(activity.gridLeft, posY, activity.gridLeft + activity.gridWidth, posY, activity.gridPaint);
              }

              yEnd += 1.0F;
           }

           // Vertical lines at 1/32 of the width give 31 interior lines. Every fourth (counts 4, 8
           // and so on up to 28) uses axisPaint, so 7 heavy lines split the grid into 8 major
           // divisions.
           float gridLineStepHorizontal = activity.gridWidth * 0.03125F;
           posX = activity.gridLeft;
           xEnd = 1.0F;
           while ((int) xEnd < 32) {

              posX += gridLineStepHorizontal;
              if ((int)xEnd % 4 == 0) {
                 activity.canvas.drawLine(posX, activity.gridTop, posX, activity.gridBottom, activity.axisPaint);
              } else {
                 activity.canvas.drawLine(posX, activity.gridTop, posX, activity.gridBottom, activity.gridPaint);
              }

              xEnd += 1.0F;
           }

           // Labels step a quarter of gridHeight from gridTop: 100% at the top, 0% at the centre
           // and -100% at gridTop + gridHeight.
           gridLineStepVertical = activity.gridHeight * 0.25F;
           posY = activity.gridTop;
           xEnd = activity.labelPaint.measureText("100%");
           // Each label is right aligned 5 px left of the grid. Adding 0.35 times textSize to the
           // baseline lines up the text's middle with its grid line.
           activity.canvas.drawText("100%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.textSize + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("50%");
           activity.canvas.drawText("50%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.textSize + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("0%");
           activity.canvas.drawText("0%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.textSize + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("-50%");
           activity.canvas.drawText("-50%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.textSize + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("-100%");
           activity.canvas.drawText("-100%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.textSize + posY, activity.labelPaint);
           // The cast drops any fraction, so a gainFactor of 2.7 would read "x2 Gain".
           text = "x" + String.valueOf((int) activity.gainFactor) + " Gain";
           activity.canvas.drawText(text, activity.gridLeft, activity.gridBottom + 1.15F * activity.infoTextSize, activity.infoTextPaint);
           text = "";
           // dataStep is expected to be a power of two from 1 to 256, each shown as 2.5 ms times
           // dataStep per division. Other values show no label.
           if (activity.dataStep == 1) {
              text = "2.5 ms/div";
           }

           if (activity.dataStep == 2) {
              text = "5 ms/div";
           }

           if (activity.dataStep == 4) {
              text = "10 ms/div";
           }

           if (activity.dataStep == 8) {
              text = "20 ms/div";
           }

           if (activity.dataStep == 16) {
              text = "40 ms/div";
           }

           if (activity.dataStep == 32) {
              text = "80 ms/div";
           }

           if (activity.dataStep == 64) {
              text = "160 ms/div";
           }

           if (activity.dataStep == 128) {
              text = "320 ms/div";
           }

           if (activity.dataStep == 256) {
              text = "640 ms/div";
           }

           textSize1 = activity.labelPaint.measureText(text);
           // Right aligned to the grid's right edge, below the grid; an empty text has zero width
           // and shows nothing.
           activity.canvas.drawText(text, activity.gridLeft + activity.gridWidth - textSize1, activity.gridBottom + 1.15F * activity.textSize, activity.labelPaint);
           // Trigger line height, worked through: with triggerThreshold 8192, gainFactor 2 and
           // gridHeight 200, 8192/32768 is 0.25, times 2 is 0.5, times 100 is 50, so the line sits
           // 50 px above gridCenterY. Unlike the traces, this value is not clamped to the grid.
           posY = activity.gridCenterY - activity.triggerThreshold / 32768.0F * activity.gainFactor * (activity.gridHeight * 0.5F);
           // Starting one past writeIndex and wrapping at 5 walks the ring from the oldest slot.
           // With writeIndex 2, the layers use slots 3, 4, 0, 1 and then 2.
           int slot = activity.writeIndex + 1;
           if (slot >= 5) {
              slot = 0;
           }

           // 884 steps span the grid, but the trace starts one step in and draws 881 segments, so
           // it ends about two steps short of the right edge. The traces array needs at least 882
           // rows.
           float sampleSpacing = activity.gridWidth / 884.0F;
           
           // Five traces from the ring buffer, oldest first, each drawn more opaque
           for (int layer = 0; layer < 5; layer++) {
              // Layers 0 to 4 get alpha 40, 80, 120, 160 and 200. Only tracePaint takes this
              // alpha; greyLinePaint keeps whatever alpha it already has.
              activity.tracePaint.setAlpha(40 + layer * 40);
              
              // The first point is one spacing in from gridLeft. From then on, xEnd and yEnd carry
              // the previous point, so each segment starts where the last one ended.
              xEnd = activity.gridLeft + sampleSpacing;
              // Samples are treated as signed 16-bit, so they are divided by 32768. This uses half
              // the grid height, as the level lines do, and the point is clamped to the grid edges
              // rather than skipped.
              yEnd = activity.gridCenterY - activity.traces[0][slot] / 32768.0F * activity.gainFactor * (activity.gridHeight * 0.5F);
              if (yEnd <= activity.gridTop) {
                 yEnd = activity.gridTop;
              }

              if (yEnd > activity.gridBottom) {
                 yEnd = activity.gridBottom;
              }

              int index = 1;
              // Each index reads traces[index][slot], so the first dimension is time
              // and the second is the slot.
              while (index < 882) {

                // The next point is one spacing to the right, scaled and clamped in the same way
                // as the first.
                float nextX = xEnd + sampleSpacing;
                float nextY = activity.gridCenterY - activity.traces[index][slot] / 32768.0F * activity.gainFactor * (activity.gridHeight * 0.5F);
                if (nextY <= activity.gridTop) {
                  nextY = activity.gridTop;
                }

                if (nextY > activity.gridBottom) {
                  nextY = activity.gridBottom;
                }
                // The last layer (slot writeIndex) is drawn in greyLinePaint only when dataStep
                // is above 16, and only for segments whose index is below traceIndex. At dataStep
                // 16 or less it draws nothing, and layer 3 takes greyLinePaint instead.
                if (layer == 4) {
                  // Segments at or past traceIndex are skipped, so the newest trace is drawn only
                  // up to traceIndex.
                  if (activity.dataStep > 16 && index < activity.traceIndex) {
                     activity.canvas.drawLine(xEnd, yEnd, nextX, nextY, activity.greyLinePaint);
                  }
                } else if (layer != 3 || activity.dataStep > 16) {
                  activity.canvas.drawLine(xEnd, yEnd, nextX, nextY, activity.tracePaint);
                } else {
                  activity.canvas.drawLine(xEnd, yEnd, nextX, nextY, activity.greyLinePaint);
                }
                
                ++index;
                xEnd = nextX;
                yEnd = nextY;
             }

              // Moves to the next, newer slot for the following layer, wrapping from 4 back to 0.
              ++slot;
              slot = slot < 5 ? slot : 0;
           }
           // The noise line uses the same half-height scaling, but it is drawn only when it
           // falls inside the grid.
           yEnd = activity.gridCenterY - activity.noiseThreshold / 32768.0F * activity.gainFactor * (activity.gridHeight * 0.5F);
           if (yEnd >= activity.gridTop && yEnd <= activity.gridBottom) {
              activity.canvas.drawLine(activity.gridLeft, yEnd, activity.gridLeft + activity.gridWidth, yEnd, activity.blueLinePaint);
           }

           // Drawn after the traces and the noise line, so the trigger level stays on top of them.
           // A posY outside the grid is drawn outside it.
           activity.canvas.drawLine(activity.gridLeft, posY, activity.gridLeft + activity.gridWidth, posY, activity.redLinePaint);
           // The ZERO button stays lit for 800 ms. The other timed indicators below last 250
           // ms. Each flag is cleared only while this branch is drawing.
           if (activity.resetTapped) {
              // The highlight stays until a frame finds that more than 800 ms have passed since
              // resetTapMs, so resetTapMs has to be set whenever resetTapped is.
              activity.canvas.drawBitmap(activity.zeroHlBitmap, activity.resetButtonLeft, activity.resetButtonTop, null);
              if (System.currentTimeMillis() - activity.resetTapMs > 800L) {
                 activity.resetTapped = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.zeroBitmap, activity.resetButtonLeft, activity.resetButtonTop, null);
           }

           // The pause and info buttons follow their flags directly, with no timeout here.
           if (activity.frozen) {
              activity.canvas.drawBitmap(activity.pauseHlBitmap, activity.freezeButtonLeft, activity.freezeButtonTop, null);
           } else {
              activity.canvas.drawBitmap(activity.pauseBitmap, activity.freezeButtonLeft, activity.freezeButtonTop, null);
           }

           // The frequency and period buttons form a pair with exactly one lit, chosen by
           // freqDisplay, matching which readout is drawn above.
           if (activity.freqDisplay) {
              activity.canvas.drawBitmap(activity.freqHlBitmap, activity.freqButtonLeft, activity.freqButtonTop, null);
              activity.canvas.drawBitmap(activity.periodBitmap, activity.periodButtonLeft, activity.periodButtonTop, null);
           } else {
              activity.canvas.drawBitmap(activity.freqBitmap, activity.freqButtonLeft, activity.freqButtonTop, null);
              activity.canvas.drawBitmap(activity.periodHlBitmap, activity.periodButtonLeft, activity.periodButtonTop, null);
           }

           if (activity.settingsTapped) {
              activity.canvas.drawBitmap(activity.settingsHlBitmap, activity.settingsButtonLeft, activity.settingsButtonTop, null);
              if (System.currentTimeMillis() - activity.settingsTapMs > 250L) {
                 activity.settingsTapped = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.settingsBitmap, activity.settingsButtonLeft, activity.settingsButtonTop, null);
           }

           if (activity.infoShowing) {
              activity.canvas.drawBitmap(activity.infoHlBitmap, activity.infoButtonLeft, activity.infoButtonTop, null);
           } else {
              activity.canvas.drawBitmap(activity.infoBitmap, activity.infoButtonLeft, activity.infoButtonTop, null);
           }

           // A recent tap shows the highlight even at a limit; otherwise gainMode 0 shows the
           // disabled down button.
           if (activity.gainDownTapped) {
              activity.canvas.drawBitmap(activity.gainDownHlBitmap, activity.gainDownLeft, activity.gainDownTop, null);
              if (System.currentTimeMillis() - activity.gainDownTapMs > 250L) {
                 activity.gainDownTapped = false;
              }
           } else if (activity.gainMode == 0) {
              activity.canvas.drawBitmap(activity.gainDownDisBitmap, activity.gainDownLeft, activity.gainDownTop, null);
           } else {
              activity.canvas.drawBitmap(activity.gainDownBitmap, activity.gainDownLeft, activity.gainDownTop, null);
           }

           // A gainMode of 9 or more shows the disabled up button, so together with the down
           // button the enabled range runs from 0 to 9.
           if (activity.gainUpTapped) {
              activity.canvas.drawBitmap(activity.gainUpHlBitmap, activity.gainUpLeft, activity.gainUpTop, null);
              if (System.currentTimeMillis() - activity.gainUpTapMs > 250L) {
                 activity.gainUpTapped = false;
              }
           } else if (activity.gainMode >= 9) {
              activity.canvas.drawBitmap(activity.gainUpDisBitmap, activity.gainUpLeft, activity.gainUpTop, null);
           } else {
              activity.canvas.drawBitmap(activity.gainUpBitmap, activity.gainUpLeft, activity.gainUpTop, null);
           }

           // The trace buttons show as disabled at dataStep 1 and 256, the ends of the range the
           // ms/div label covers.
           if (activity.traceDownTapped) {
              activity.canvas.drawBitmap(activity.traceDownHlBitmap, activity.traceDownLeft, activity.traceDownTop, null);
              if (System.currentTimeMillis() - activity.traceDownTapMs > 250L) {
                 activity.traceDownTapped = false;
              }
           } else if (activity.dataStep == 1) {
              activity.canvas.drawBitmap(activity.traceDownDisBitmap, activity.traceDownLeft, activity.traceDownTop, null);
           } else {
              activity.canvas.drawBitmap(activity.traceDownBitmap, activity.traceDownLeft, activity.traceDownTop, null);
           }

           if (activity.traceUpTapped) {
              activity.canvas.drawBitmap(activity.traceUpHlBitmap, activity.traceUpLeft, activity.traceUpTop, null);
              if (System.currentTimeMillis() - activity.traceUpTapMs > 250L) {
                 activity.traceUpTapped = false;
              }
           } else if (activity.dataStep >= 256) {
              activity.canvas.drawBitmap(activity.traceUpDisBitmap, activity.traceUpLeft, activity.traceUpTop, null);
           } else {
              activity.canvas.drawBitmap(activity.traceUpBitmap, activity.traceUpLeft, activity.traceUpTop, null);
           }

           // trigLevelTapped is cleared here, before the trigger slider below checks it, so on the
           // frame in which its 250 ms pass, the slider is already drawn plain.
           if (activity.trigLevelTapped) {
              activity.canvas.drawBitmap(activity.levelHlBitmap, activity.levelButtonLeft, activity.levelButtonTop, null);
              if (System.currentTimeMillis() - activity.trigLevelTapMs > 250L) {
                 activity.trigLevelTapped = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.levelBitmap, activity.levelButtonLeft, activity.levelButtonTop, null);
           }

           // Maps level from -100..100 onto triggerTrackLeft..triggerTrackRight. Level 0 gives the midpoint, and
           // -100 gives triggerTrackLeft.
           float thumbCenter = activity.triggerTrackLeft + (activity.triggerTrackRight - activity.triggerTrackLeft) * ((activity.trigLevel + 100.0F) / 200.0F);
           // The bitmap is drawn from its left edge, so the centre position is shifted back by
           // handleHalfSize.
           thumbLeft = thumbCenter - activity.handleHalfSize;
           // While the thumb is being dragged it stays highlighted whatever the tap flag holds.
           if (activity.dragTrigger) {
              activity.canvas.drawBitmap(activity.sliderHlBitmap, thumbLeft, activity.triggerSliderCenterY - activity.handleHalfSize, null);
           } else if (activity.trigLevelTapped) {
              activity.canvas.drawBitmap(activity.sliderHlBitmap, thumbLeft, activity.triggerSliderCenterY - activity.handleHalfSize, null);
              if (System.currentTimeMillis() - activity.triggerReleaseMs > 250L) {
              }
           } else {
              activity.canvas.drawBitmap(activity.sliderBitmap, thumbLeft, activity.triggerSliderCenterY - activity.handleHalfSize, null);
           }

           // As with the level button, noiseLevelTapped is cleared here before the noise slider
           // below checks it.
           if (activity.noiseLevelTapped) {
              activity.canvas.drawBitmap(activity.noiseHlBitmap, activity.noiseButtonLeft, activity.noiseButtonTop, null);
              if (System.currentTimeMillis() - activity.noiseLevelTapMs > 250L) {
                 activity.noiseLevelTapped = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.noiseBitmap, activity.noiseButtonLeft, activity.noiseButtonTop, null);
           }

           // Noise slider uses a logarithmic scale
           thumbCenter = activity.noiseLevel >= 0.1
                   ? (float)((1.0D + Math.log10(activity.noiseLevel)) * 33.33333F * 0.99F + 1.0D) : 0.0F;

           // The value above is 0 for noise below 0.1, then 1 at 0.1, about 34 at 1, 67 at 10 and
           // 100 at 100. Here it is mapped onto noiseTrackLeft..noiseTrackRight like a percentage.
           thumbCenter = activity.noiseTrackLeft + (activity.noiseTrackRight - activity.noiseTrackLeft) * (thumbCenter / 100.0F);
           // Shifted back by handleHalfSize, as for the trigger thumb. For noise 10 the scale
           // value is about 67, so on a track from 100 to 400 the centre is near 301 and the
           // bitmap starts handleHalfSize to its left.
           thumbLeft = thumbCenter - activity.handleHalfSize;
           if (activity.dragNoise) {
              activity.canvas.drawBitmap(activity.sliderHlBitmap, thumbLeft, activity.noiseSliderCenterY - activity.handleHalfSize, null);
           } else if (activity.noiseLevelTapped) {
              activity.canvas.drawBitmap(activity.sliderHlBitmap, thumbLeft, activity.noiseSliderCenterY - activity.handleHalfSize, null);
              if (System.currentTimeMillis() - activity.noiseReleaseMs > 250L) {
              }
           } else {
              activity.canvas.drawBitmap(activity.sliderBitmap, thumbLeft, activity.noiseSliderCenterY - activity.handleHalfSize, null);
           }

           // Rise and fall are drawn as a pair with exactly one lit, set by riseDirection; AC and
           // DC below work the same way with acCoupling.
           if (activity.riseDirection) {
              activity.canvas.drawBitmap(activity.riseHlBitmap, activity.riseButtonLeft, activity.riseButtonTop, null);
              activity.canvas.drawBitmap(activity.fallBitmap, activity.fallButtonLeft, activity.fallButtonTop, null);
           } else {
              activity.canvas.drawBitmap(activity.riseBitmap, activity.riseButtonLeft, activity.riseButtonTop, null);
              activity.canvas.drawBitmap(activity.fallHlBitmap, activity.fallButtonLeft, activity.fallButtonTop, null);
           }

           if (activity.acCoupling) {
              activity.canvas.drawBitmap(activity.acHlBitmap, activity.acButtonLeft, activity.acButtonTop, null);
              activity.canvas.drawBitmap(activity.dcBitmap, activity.dcButtonLeft, activity.dcButtonTop, null);
           } else {
              activity.canvas.drawBitmap(activity.acBitmap, activity.acButtonLeft, activity.acButtonTop, null);
              activity.canvas.drawBitmap(activity.dcHlBitmap, activity.dcButtonLeft, activity.dcButtonTop, null);
           }

           // Exactly one gate button is lit when gateMode is 0 to 3.
           if (activity.gateMode == 0) {
              activity.canvas.drawBitmap(activity.gate100msHlBitmap, activity.gate100msLeft, activity.gate100msTop, null);
           } else {
              activity.canvas.drawBitmap(activity.gate100msBitmap, activity.gate100msLeft, activity.gate100msTop, null);
           }

           if (activity.gateMode == 1) {
              activity.canvas.drawBitmap(activity.gate1sHlBitmap, activity.gate1sLeft, activity.gate1sTop, null);
           } else {
              activity.canvas.drawBitmap(activity.gate1sBitmap, activity.gate1sLeft, activity.gate1sTop, null);
           }

           if (activity.gateMode == 2) {
              activity.canvas.drawBitmap(activity.gate10sHlBitmap, activity.gate10sLeft, activity.gate10sTop, null);
           } else {
              activity.canvas.drawBitmap(activity.gate10sBitmap, activity.gate10sLeft, activity.gate10sTop, null);
           }

           if (activity.gateMode == 3) {
              activity.canvas.drawBitmap(activity.gate100sHlBitmap, activity.gate100sLeft, activity.gate100sTop, null);
           } else {
              activity.canvas.drawBitmap(activity.gate100sBitmap, activity.gate100sLeft, activity.gate100sTop, null);
           }

           // Set only after a full frame is drawn, to the time stamped at the start of this pass
           // (after any sleep). The next pass's 10 ms check compares against this value.
           activity.lastFrameTime = activity.frameTime;
           try {
              // An IllegalStateException from posting is printed, and the loop goes on to its next
              // pass.
              holder.unlockCanvasAndPost(activity.canvas);
           } catch (IllegalStateException stateException) {
              stateException.printStackTrace();
           }
        }
      }
   }
}
