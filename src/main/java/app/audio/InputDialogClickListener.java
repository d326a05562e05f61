package app.audio;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvalor.audiofrequencycounter.MainActivity;

import sharing.IntentSender;
import sharing.ShareTarget;

/**
 * which 0 edits trigLevel, 1 edits noiseLevel, and 2 (the share constructor) sends text through a
 * chooser.
 */
public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final Object context;
    public final Object input;

    /**
     * The share constructor stores the target in input and the text in context. The default branch
     * reads them back in that arrangement.
     */
    public InputDialogClickListener(ShareTarget context, String input) {
        this.which = 2;
        this.input = context;
        this.context = input;
    }

    public InputDialogClickListener(MainActivity context, EditText input, int which) {
        this.which = which;
        this.context = context;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.which;
        // Set to 0 when parsing fails, so the range check and the second toast are skipped.
        int isValid = 1;
        Object input = this.input;
        Object context = this.context;
        switch (i) {
            case 0:
                float value;
                try {
                    // Float.valueOf accepts strings such as "NaN" or "Infinity". They parse, but
                    // fail the range test below because comparisons with NaN are false.
                    value = Float.valueOf(((EditText) input).getText().toString()).floatValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    MainActivity activity = (MainActivity) context;
                    activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity.toast.show();
                    // The value set here is never stored, because isValid is now 0.
                    value = activity.trigLevel;
                    isValid = 0;
                }
                if (isValid != 0) {
                    // Bounds are inclusive: "-100" is stored, while "100.5" shows a toast and
                    // leaves trigLevel unchanged.
                    if (value >= -100.0f && value <= 100.0f) {
                        MainActivity activity2 = (MainActivity) context;
                        activity2.trigLevel = value;
                        activity2.updateThresholds();
                        break;
                    } else {
                        MainActivity activity3 = (MainActivity) context;
                        activity3.toast = Toast.makeText(activity3, "Must be between -100 and 100!", Toast.LENGTH_SHORT);
                        activity3.toast.show();
                        break;
                    }
                }
                break;
            case 1:
                float value2;
                try {
                    value2 = Float.valueOf(((EditText) input).getText().toString()).floatValue();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    MainActivity activity4 = (MainActivity) context;
                    activity4.toast = Toast.makeText(activity4, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity4.toast.show();
                    value2 = activity4.noiseLevel;
                    isValid = 0;
                }
                if (isValid != 0) {
                    // Threshold may be 0 to 100 inclusive. A negative entry such as "-1" is
                    // rejected and noiseLevel keeps its value.
                    if (value2 >= 0.0f && value2 <= 100.0f) {
                        MainActivity activity5 = (MainActivity) context;
                        activity5.noiseLevel = value2;
                        activity5.updateThresholds();
                        break;
                    } else {
                        MainActivity activity6 = (MainActivity) context;
                        activity6.toast = Toast.makeText(activity6, "Must be between 0 and 100!", Toast.LENGTH_SHORT);
                        activity6.toast.show();
                        break;
                    }
                }
                break;
            default:
                ShareTarget shareTarget = (ShareTarget) input;
                String shareString = (String) context;
                Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareString), "Share via");
                // The chooser is started from the share target's context, not from this dialog.
                IntentSender.launch(shareTarget.context, chooser);
                return;
        }
    }
}
