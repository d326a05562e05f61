package app.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvalor.audiofrequencycounter.MainActivity;

import java.util.Locale;

import util.StringBuilderHelper;
import text.StringFormatter;

/**
 * Draws the whole display on its own thread. Every frame it reads state from the activity, and it
 * clears the timed indicator flags itself.
 */
public final class SpectrumView extends SurfaceView implements Runnable {

   public final MainActivity activity;
   public Thread thread;
   public boolean running;

   public final SurfaceHolder holder;

   public SpectrumView(MainActivity mainActivity, Context context) {

      super(context);

      activity = mainActivity;
      thread = null;
      running = false;
      holder = getHolder();
   }

   @Override
   public final void run() {

      float textSize1;
      float highlightAlpha;
      float posX;
      float posY;
      float xEnd;
      float yEnd;

      // The loop ends only when running is set to false. The thread and running flag are managed
      // by the caller.
      while (running) {

        if (!holder.getSurface().isValid()) {
           continue;
        }

        activity.frameTime = System.currentTimeMillis();

        if (activity.lastFrameTime - activity.frameTime < 10L) {

           try {
               Thread.sleep(10L);
           } catch (InterruptedException exception) {
           }
           // The time is read again after the sleep, so that lastFrameTime, set only after a full
           // frame, reflects when drawing began.
           activity.frameTime = System.currentTimeMillis();
        }

        // While paused is false, only the loading ring is drawn. The full display below is drawn
        // only when paused is true.
        if (!activity.paused) {
           
            Paint ambientPaint = new Paint();
            ambientPaint.setColor(Color.argb(255, 74, 183, 87));
            
            float minSide = activity.width;
            if (activity.height < minSide) {
               minSide = activity.height;
            }
            
            textSize1 = minSide * 0.11F;
            ambientPaint.setTextSize(textSize1);
            ambientPaint.setStrokeWidth(1.0F);
            
            new Paint();
            
            Paint ringPaint = new Paint();
            ringPaint.setColor(Color.argb(255, 70, 222, 87));
            ringPaint.setStrokeWidth(5.0F);
            
            // lockCanvas can return null while the surface is not ready, so the frame is skipped
            // without unlocking.
            activity.canvas = holder.lockCanvas();
            if (activity.canvas == null) {
               continue;
            }
            
            activity.canvas.drawRGB(0, 0, 0);
            // Progress is turned into degrees. With sweepValue 30 and sweepMax 120 this gives 90,
            // so 90 spokes are drawn. A zero sweepMax with a positive sweepValue gives infinity,
            // which the clamp turns into a full ring.
            float sweepAngle = activity.sweepValue * 360.0F / activity.sweepMax;
            if (sweepAngle > 360.0F) {
               sweepAngle = 360.0F;
            }
            // Loading ring: one spoke per degree of progress
            for (float degree = 0.0F; degree < sweepAngle; degree += 1.0F) {
               // Spoke alpha rises from 50 at 0 degrees to about 199 at 359.
               int sweepAlpha = (int)(50.0F + degree * 150.0F / 360.0F);
               // Past 120 degrees of progress, spokes below 1.5 times the excess get 54 more
               // alpha. At 200 degrees, spokes 0 to 119 are brightened, and the maximum of about
               // 253 stays within 255.
               if (sweepAngle > 120.0F && degree < (sweepAngle - 120.0F) * 1.5F) {
                  sweepAlpha = (int)(104.0F + degree * 150.0F / 360.0F);
               }

               ringPaint.setAlpha(sweepAlpha);
               // Spokes run from 70% to 100% of this radius, which is 45% of the shorter side, so
               // the ring always fits the view.
               double radius = minSide * 0.45F;
               // Degrees to radians. Canvas y grows downward, so the ring starts at three o'clock
               // and grows clockwise.
               double angle = (float)(degree / 180.0F * 3.141592653589793D);
               float xOuter = (float)(Math.cos(angle) * radius);
               float yOuter = (float)(Math.sin(angle) * radius);
               activity.canvas.drawLine(activity.width * 0.5F + xOuter, activity.height * 0.5F + yOuter, activity.width * 0.5F + xOuter * 0.7F, activity.height * 0.5F + yOuter * 0.7F, ringPaint);
            }
            float textWidth = ambientPaint.measureText("Loading");
            activity.canvas.drawText("Loading", activity.width * 0.5F - 0.5F * textWidth, activity.height * 0.500F + 0.04F * minSide, ambientPaint);
            holder.unlockCanvasAndPost(activity.canvas);
            // This path never updates lastFrameTime.
            continue;
        } else {

           activity.canvas = holder.lockCanvas();
           if (activity.canvas == null) {
              continue;
           }
           activity.canvas.drawRGB(0, 0, 0);
           activity.canvas.drawBitmap(activity.backgroundBitmap, activity.backgroundX, activity.backgroundY, null);
           String frequencyText;
           if (activity.frequencyMode) {
              frequencyText = "";
              // decimals 0 to 3 give 3 to 6 fraction digits. Any other value leaves the text
              // empty. The default locale sets the decimal separator.
              if (activity.decimals == 0) {
                 frequencyText = String.format(Locale.getDefault(), "%.3f", activity.frequency) + " Hz";
              }

              if (activity.decimals == 1) {
                 frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.4f", activity.frequency)).append(" Hz").toString();
              }

              if (activity.decimals == 2) {
                 frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.5f", activity.frequency)).append(" Hz").toString();
              }

              if (activity.decimals == 3) {
                 frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.6f", activity.frequency)).append(" Hz").toString();
              }

              textSize1 = activity.frequencyPaint.measureText(frequencyText);
              activity.canvas.drawText(frequencyText, activity.frequencyX - 0.5F * textSize1, activity.frequencyY, activity.frequencyPaint);
           } else {
              frequencyText = "";
              // Periods under one second are shown in milliseconds. For example, 0.0025 with
              // decimals 0 gives "2.5000 ms". Longer periods show seconds with 6 to 9 digits.
              if (activity.period < 1.0D) {
                 if (activity.decimals == 0) {
                    frequencyText = String.format(Locale.getDefault(), "%.4f", activity.period * 1000.0D) + " ms";
                 }

                 if (activity.decimals == 1) {
                    frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.5f", activity.period * 1000.0D)).append(" ms").toString();
                 }

                 if (activity.decimals == 2) {
                    frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.6f", activity.period * 1000.0D)).append(" ms").toString();
                 }

                 if (activity.decimals == 3) {
                    frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.7f", activity.period * 1000.0D)).append(" ms").toString();
                 }
              } else {
                 if (activity.decimals == 0) {
                    frequencyText = String.format(Locale.getDefault(), "%.6f", activity.period) + " s";
                 }

                 if (activity.decimals == 1) {
                    frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.7f", activity.period)).append(" s").toString();
                 }

                 if (activity.decimals == 2) {
                    frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.8f", activity.period)).append(" s").toString();
                 }

                 if (activity.decimals == 3) {
                    frequencyText = StringBuilderHelper.create(frequencyText).append(String.format(Locale.getDefault(), "%.9f", activity.period)).append(" s").toString();
                 }
              }

              textSize1 = activity.periodPaint.measureText(frequencyText);
              activity.canvas.drawText(frequencyText, activity.periodX - 0.5F * textSize1, activity.periodY, activity.periodPaint);
           }

           // The count is shown relative to counterBase, so it can be zeroed without touching
           // counter.
           frequencyText = "Count = " + String.valueOf(activity.counter - activity.counterBase);
           textSize1 = activity.countPaint.measureText(frequencyText);
           activity.canvas.drawText(frequencyText, activity.countX - 0.5F * textSize1, activity.countY, activity.countPaint);
           frequencyText = "Level = " + String.format(Locale.getDefault(), "%.2f", activity.level) + "%";
           activity.canvas.drawText(frequencyText, activity.gridLeft, activity.levelY, activity.levelPaint);
           frequencyText = "Noise = " + String.format(Locale.getDefault(), "%.2f", activity.noise) + "%";
           textSize1 = activity.noisePaint.measureText(frequencyText);
           activity.canvas.drawText(frequencyText, activity.gridLeft + activity.gridWidth - textSize1, activity.noiseY, activity.noisePaint);
           activity.canvas.drawRect(activity.gridLeft, activity.gridTop, activity.gridLeft + activity.gridWidth, activity.gridBottom, activity.gridPaint);
           float gridLineStepVertical = activity.gridHeight * 0.05F;
           posY = activity.gridTop;
           yEnd = 1.0F;
           while ((int) yEnd < 20) {

              posY += gridLineStepVertical;
              if ((int)yEnd % 5 == 0) {
                 activity.canvas.drawLine(activity.gridLeft, posY, activity.gridLeft + activity.gridWidth, posY, activity.majorPaint);
              } else {
                 activity.canvas.drawLine(activity.gridLeft, posY, activity.gridLeft + activity.gridWidth, posY, activity.minorPaint);
              }

              yEnd += 1.0F;
           }

           float gridLineStepHorizontal = activity.gridWidth * 0.03125F;
           posX = activity.gridLeft;
           xEnd = 1.0F;
           while ((int) xEnd < 32) {

              posX += gridLineStepHorizontal;
              if ((int)xEnd % 4 == 0) {
                 activity.canvas.drawLine(posX, activity.gridTop, posX, activity.gridBottom, activity.majorPaint);
              } else {
                 activity.canvas.drawLine(posX, activity.gridTop, posX, activity.gridBottom, activity.minorPaint);
              }

              xEnd += 1.0F;
           }

           // Labels sit at quarter heights: 100% at the top, 0% at the middle and -100% at the
           // bottom. Each is right-aligned 5 px left of the grid.
           gridLineStepVertical = activity.gridHeight * 0.25F;
           posY = activity.gridTop;
           xEnd = activity.labelPaint.measureText("100%");
           activity.canvas.drawText("100%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.labelOffset + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("50%");
           activity.canvas.drawText("50%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.labelOffset + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("0%");
           activity.canvas.drawText("0%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.labelOffset + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("-50%");
           activity.canvas.drawText("-50%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.labelOffset + posY, activity.labelPaint);
           posY += gridLineStepVertical;
           xEnd = activity.labelPaint.measureText("-100%");
           activity.canvas.drawText("-100%", activity.gridLeft - xEnd - 5.0F, 0.35F * activity.labelOffset + posY, activity.labelPaint);
           // Gain is truncated to a whole number for display.
           frequencyText = StringFormatter.join("x" + String.valueOf((int) activity.gain), " Gain");
           activity.canvas.drawText(frequencyText, activity.gridLeft, activity.gridBottom + 1.15F * activity.gainOffset, activity.gainPaint);
           frequencyText = "";
           // timebase is expected to be a power of two from 1 to 256, each shown as 2.5 ms times
           // timebase per division. Other values show no label.
           if (activity.timebase == 1) {
              frequencyText = "2.5 ms/div";
           }

           if (activity.timebase == 2) {
              frequencyText = "5 ms/div";
           }

           if (activity.timebase == 4) {
              frequencyText = "10 ms/div";
           }

           if (activity.timebase == 8) {
              frequencyText = "20 ms/div";
           }

           if (activity.timebase == 16) {
              frequencyText = "40 ms/div";
           }

           if (activity.timebase == 32) {
              frequencyText = "80 ms/div";
           }

           if (activity.timebase == 64) {
              frequencyText = "160 ms/div";
           }

           if (activity.timebase == 128) {
              frequencyText = "320 ms/div";
           }

           if (activity.timebase == 256) {
              frequencyText = "640 ms/div";
           }

           textSize1 = activity.labelPaint.measureText(frequencyText);
           activity.canvas.drawText(frequencyText, activity.gridLeft + activity.gridWidth - textSize1, activity.gridBottom + 1.15F * activity.labelOffset, activity.labelPaint);
           // The level line uses half the grid height, so a full-scale sample at gain 1 lands on
           // the grid edge. It is computed here but drawn after the traces, and it is not clamped.
           posY = activity.waveformCenter - activity.currentSample / 32768.0F * activity.gain * (activity.gridHeight * 0.5F);
           // Starting one past writeIndex and wrapping 5 back to 0 visits all five slots, so the
           // fifth layer drawn is slot writeIndex itself. With writeIndex 2, the order is 3, 4, 0,
           // 1, 2.
           int sampleIndex = activity.writeIndex + 1;
           if (sampleIndex >= 5) {
              sampleIndex = 0;
           }

           // 884 steps span the grid, but the trace starts one step in and draws 881 segments, so
           // it ends about two steps short of the right edge. waveBuffer needs at least 882 rows.
           float sampleSpacing = activity.gridWidth / 884.0F;
           
           // Five traces from the ring buffer, oldest first, each drawn more opaque
           for (int layer = 0; layer < 5; layer++) {
              activity.waveformPaint.setAlpha(40 + layer * 40);
              
              xEnd = activity.gridLeft + sampleSpacing;
              // Samples are treated as signed 16-bit, so they are divided by 32768. This uses the
              // full gridHeight, so the point is clamped to the grid edges rather than skipped.
              yEnd = activity.waveformCenter - activity.waveBuffer[0][sampleIndex] / 32768.0F * activity.gain * activity.gridHeight;
              if (yEnd <= activity.gridTop) {
                 yEnd = activity.gridTop;
              }

              if (yEnd > activity.gridBottom) {
                 yEnd = activity.gridBottom;
              }

              int index = 1;
              // Each index reads waveBuffer[index][sampleIndex], so the first dimension is time
              // and the second is the slot.
              while (index < 882) {

                float nextX = xEnd + sampleSpacing;
                float nextY = activity.waveformCenter - activity.waveBuffer[index][sampleIndex] / 32768.0F * activity.gain * activity.gridHeight;
                if (nextY <= activity.gridTop) {
                  nextY = activity.gridTop;
                }

                if (nextY > activity.gridBottom) {
                  nextY = activity.gridBottom;
                }
                // The last layer (slot writeIndex) is drawn in highlightPaint only when timebase
                // is above 16, and only for segments whose index is below sampleLimit. At timebase
                // 16 or less it draws nothing, and layer 3 takes highlightPaint instead.
                if (layer == 4) {
                  if (activity.timebase > 16 && index < activity.sampleLimit) {
                     activity.canvas.drawLine(xEnd, yEnd, nextX, nextY, activity.highlightPaint);
                  }
                } else if (layer != 3 || activity.timebase > 16) {
                  activity.canvas.drawLine(xEnd, yEnd, nextX, nextY, activity.waveformPaint);
                } else {
                  activity.canvas.drawLine(xEnd, yEnd, nextX, nextY, activity.highlightPaint);
                }
                
                ++index;
                xEnd = nextX;
                yEnd = nextY;
             }

              ++sampleIndex;
              sampleIndex = sampleIndex < 5 ? sampleIndex : 0;
           }
           // The trigger line uses the same half-height scaling, but it is drawn only when it
           // falls inside the grid.
           yEnd = activity.waveformCenter - activity.triggerSample / 32768.0F * activity.gain * (activity.gridHeight * 0.5F);
           if (yEnd >= activity.gridTop && yEnd <= activity.gridBottom) {
              activity.canvas.drawLine(activity.gridLeft, yEnd, activity.gridLeft + activity.gridWidth, yEnd, activity.thresholdPaint);
           }

           activity.canvas.drawLine(activity.gridLeft, posY, activity.gridLeft + activity.gridWidth, posY, activity.levelLinePaint);
           // The flash indicator stays lit for 800 ms. The other timed indicators below last 250
           // ms. Each flag is cleared only while this branch is drawing.
           if (activity.flashA) {
              activity.canvas.drawBitmap(activity.flashOnBitmap, activity.flashX, activity.flashY, null);
              if (System.currentTimeMillis() - activity.flashAStart > 800L) {
                 activity.flashA = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.flashOffBitmap, activity.flashX, activity.flashY, null);
           }

           if (activity.autoMode) {
              activity.canvas.drawBitmap(activity.autoOnBitmap, activity.autoX, activity.autoY, null);
           } else {
              activity.canvas.drawBitmap(activity.autoOffBitmap, activity.autoX, activity.autoY, null);
           }

           if (activity.frequencyMode) {
              activity.canvas.drawBitmap(activity.modeIconOnA, activity.modeAX, activity.modeAY, null);
              activity.canvas.drawBitmap(activity.modeIconOnB, activity.modeBX, activity.modeBY, null);
           } else {
              activity.canvas.drawBitmap(activity.modeIconOffA, activity.modeAX, activity.modeAY, null);
              activity.canvas.drawBitmap(activity.modeIconOffB, activity.modeBX, activity.modeBY, null);
           }

           if (activity.warnA) {
              activity.canvas.drawBitmap(activity.warnOn, activity.warnX, activity.warnY, null);
              if (System.currentTimeMillis() - activity.warnAStart > 250L) {
                 activity.warnA = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.warnOff, activity.warnX, activity.warnY, null);
           }

           if (activity.lockState) {
              activity.canvas.drawBitmap(activity.lockOnBitmap, activity.lockX, activity.lockY, null);
           } else {
              activity.canvas.drawBitmap(activity.lockOffBitmap, activity.lockX, activity.lockY, null);
           }

           if (activity.rangeFlag) {
              activity.canvas.drawBitmap(activity.rangeOn, activity.rangeX, activity.rangeY, null);
              if (System.currentTimeMillis() - activity.rangeFlagStart > 250L) {
                 activity.rangeFlag = false;
              }
           } else if (activity.rangeSetting == 0) {
              activity.canvas.drawBitmap(activity.rangeZero, activity.rangeX, activity.rangeY, null);
           } else {
              activity.canvas.drawBitmap(activity.rangeOther, activity.rangeX, activity.rangeY, null);
           }

           if (activity.ratioFlag) {
              activity.canvas.drawBitmap(activity.ratioOn, activity.ratioX, activity.ratioY, null);
              if (System.currentTimeMillis() - activity.ratioFlagStart > 250L) {
                 activity.ratioFlag = false;
              }
           } else if (activity.rangeSetting >= 9) {
              activity.canvas.drawBitmap(activity.ratioHigh, activity.ratioX, activity.ratioY, null);
           } else {
              activity.canvas.drawBitmap(activity.ratioLow, activity.ratioX, activity.ratioY, null);
           }

           if (activity.scaleFlag) {
              activity.canvas.drawBitmap(activity.scaleOn, activity.scaleX, activity.scaleY, null);
              if (System.currentTimeMillis() - activity.scaleFlagStart > 250L) {
                 activity.scaleFlag = false;
              }
           } else if (activity.timebase == 1) {
              activity.canvas.drawBitmap(activity.scale1, activity.scaleX, activity.scaleY, null);
           } else {
              activity.canvas.drawBitmap(activity.scaleOff, activity.scaleX, activity.scaleY, null);
           }

           if (activity.depthFlag) {
              activity.canvas.drawBitmap(activity.depthOn, activity.depthX, activity.depthY, null);
              if (System.currentTimeMillis() - activity.depthFlagStart > 250L) {
                 activity.depthFlag = false;
              }
           } else if (activity.timebase >= 256) {
              activity.canvas.drawBitmap(activity.depth256, activity.depthX, activity.depthY, null);
           } else {
              activity.canvas.drawBitmap(activity.depthOff, activity.depthX, activity.depthY, null);
           }

           if (activity.meterActive) {
              activity.canvas.drawBitmap(activity.meterOn, activity.meterX, activity.meterY, null);
              if (System.currentTimeMillis() - activity.meterActiveStart > 250L) {
                 activity.meterActive = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.meterOff, activity.meterX, activity.meterY, null);
           }

           // Maps level from -100..100 onto sliderMin..sliderMax. Level 0 gives the midpoint, and
           // -100 gives sliderMin.
           float sliderAPos = activity.sliderMin + (activity.sliderMax - activity.sliderMin) * ((activity.level + 100.0F) / 200.0F);
           // The bitmap is drawn from its left edge, so the centre position is shifted back by
           // sliderHalfWidth.
           highlightAlpha = sliderAPos - activity.sliderHalfWidth;
           if (activity.sliderHeld) {
              activity.canvas.drawBitmap(activity.sliderHighlightBitmap, highlightAlpha, activity.sliderY - activity.sliderHalfWidth, null);
           } else if (activity.meterActive) {
              activity.canvas.drawBitmap(activity.sliderHighlightBitmap, highlightAlpha, activity.sliderY - activity.sliderHalfWidth, null);
              if (System.currentTimeMillis() - activity.sliderHeldStart > 250L) {
              }
           } else {
              activity.canvas.drawBitmap(activity.sliderBitmap, highlightAlpha, activity.sliderY - activity.sliderHalfWidth, null);
           }

           if (activity.sliderBActive) {
              activity.canvas.drawBitmap(activity.sliderBOn, activity.sliderBX, activity.sliderBY, null);
              if (System.currentTimeMillis() - activity.sliderBActiveStart > 250L) {
                 activity.sliderBActive = false;
              }
           } else {
              activity.canvas.drawBitmap(activity.sliderBOff, activity.sliderBX, activity.sliderBY, null);
           }

           // Noise slider uses a logarithmic scale
           sliderAPos = activity.noise >= 0.1
                   ? (float)((1.0D + Math.log10(activity.noise)) * 33.33332824707031D * 0.9900000095367432D + 1.0D) : 0.0F;

           // The value above is 0 for noise below 0.1, then 1 at 0.1, about 34 at 1, 67 at 10 and
           // 100 at 100. Here it is mapped onto sliderBMin..sliderBMax like a percentage.
           sliderAPos = activity.sliderBMin + (activity.sliderBMax - activity.sliderBMin) * (sliderAPos / 100.0F);
           highlightAlpha = sliderAPos - activity.sliderHalfWidth;
           if (activity.sliderBHeld) {
              activity.canvas.drawBitmap(activity.sliderHighlightBitmap, highlightAlpha, activity.sliderBTrackY - activity.sliderHalfWidth, null);
           } else if (activity.sliderBActive) {
              activity.canvas.drawBitmap(activity.sliderHighlightBitmap, highlightAlpha, activity.sliderBTrackY - activity.sliderHalfWidth, null);
              if (System.currentTimeMillis() - activity.sliderBHeldStart > 250L) {
              }
           } else {
              activity.canvas.drawBitmap(activity.sliderBitmap, highlightAlpha, activity.sliderBTrackY - activity.sliderHalfWidth, null);
           }

           if (activity.inputEnabled) {
              activity.canvas.drawBitmap(activity.inputOnA, activity.inputAX, activity.inputAY, null);
              activity.canvas.drawBitmap(activity.inputOnB, activity.inputBX, activity.inputBY, null);
           } else {
              activity.canvas.drawBitmap(activity.inputOffA, activity.inputAX, activity.inputAY, null);
              activity.canvas.drawBitmap(activity.inputOffB, activity.inputBX, activity.inputBY, null);
           }

           if (activity.filterEnabled) {
              activity.canvas.drawBitmap(activity.filterOnA, activity.filterAX, activity.filterAY, null);
              activity.canvas.drawBitmap(activity.filterOnB, activity.filterBX, activity.filterBY, null);
           } else {
              activity.canvas.drawBitmap(activity.filterOffA, activity.filterAX, activity.filterAY, null);
              activity.canvas.drawBitmap(activity.filterOffB, activity.filterBX, activity.filterBY, null);
           }

           // Exactly one decimal button is lit when decimals is 0 to 3.
           if (activity.decimals == 0) {
              activity.canvas.drawBitmap(activity.decimalOn0, activity.decimalX0, activity.decimalY0, null);
           } else {
              activity.canvas.drawBitmap(activity.decimalOff0, activity.decimalX0, activity.decimalY0, null);
           }

           if (activity.decimals == 1) {
              activity.canvas.drawBitmap(activity.decimalOn1, activity.decimalX1, activity.decimalY1, null);
           } else {
              activity.canvas.drawBitmap(activity.decimalOff1, activity.decimalX1, activity.decimalY1, null);
           }

           if (activity.decimals == 2) {
              activity.canvas.drawBitmap(activity.decimalOn2, activity.decimalX2, activity.decimalY2, null);
           } else {
              activity.canvas.drawBitmap(activity.decimalOff2, activity.decimalX2, activity.decimalY2, null);
           }

           if (activity.decimals == 3) {
              activity.canvas.drawBitmap(activity.decimalOn3, activity.decimalX3, activity.decimalY3, null);
           } else {
              activity.canvas.drawBitmap(activity.decimalOff3, activity.decimalX3, activity.decimalY3, null);
           }

           activity.lastFrameTime = activity.frameTime;
           // unlockCanvasAndPost can throw IllegalStateException once the surface is released.
           // Catching it keeps the loop running until running turns false.
           try {
              holder.unlockCanvasAndPost(activity.canvas);
           } catch (IllegalStateException stateException) {
              stateException.printStackTrace();
           }
        }
      }
   }
}
