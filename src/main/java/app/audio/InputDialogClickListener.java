/*
 * Handles the OK button of three dialogs: two parse a typed number into the activity's trigger or
 * noise level, and the third shares text through a system chooser. A parse failure or an
 * out-of-range value shows a toast and keeps the old level. An accepted value is stored, and then
 * updateThresholds is called.
 */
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
    /**
     * Declared as Object because the two constructors store different types here; each branch of
     * onClick casts to what its constructor stored.
     */
    public final Object context;
    public final Object input;

    /**
     * Share form: which is fixed at 2, input holds the ShareTarget and context holds the text to
     * send, and the default branch casts them that way.
     */
    public InputDialogClickListener(ShareTarget context, String input) {
        this.which = 2;
        this.input = context;
        this.context = input;
    }

    /**
     * Number form: which must be 0 or 1 to reach a parsing branch, and context is the activity
     * whose level is edited.
     */
    public InputDialogClickListener(MainActivity context, EditText input, int which) {
        this.which = which;
        this.context = context;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Set to 0 when parsing fails, so the range check is skipped and no second toast appears.
        int isValid = 1;
        switch (this.which) {
            case 0:
                float value;
                try {
                    // Float.parseFloat accepts strings such as "NaN" or "Infinity". They parse, but
                    // fail the range test below because comparisons with NaN are false.
                    value = Float.parseFloat(((EditText) input).getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    MainActivity activity = (MainActivity) context;
                    activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity.toast.show();
                    // This fallback is never stored, since isValid is now 0; it only gives value a
                    // definite assignment.
                    value = activity.trigLevel;
                    isValid = 0;
                }
                if (isValid != 0) {
                    // Bounds are inclusive: "-100" is stored, while "100.5" shows a toast and
                    // leaves trigLevel unchanged.
                    if (value >= -100.0f && value <= 100.0f) {
                        MainActivity activity = (MainActivity) context;
                        activity.trigLevel = value;
                        activity.updateThresholds();
                        break;
                    } else {
                        MainActivity activity = (MainActivity) context;
                        activity.toast = Toast.makeText(activity, "Must be between -100 and 100!", Toast.LENGTH_SHORT);
                        activity.toast.show();
                        break;
                    }
                }
                break;
            case 1:
                float value2;
                try {
                    value2 = Float.parseFloat(((EditText) input).getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    MainActivity activity = (MainActivity) context;
                    activity.toast = Toast.makeText(activity, "Could not covert to a number!", Toast.LENGTH_SHORT);
                    activity.toast.show();
                    // As in case 0, this fallback is never stored.
                    value2 = activity.noiseLevel;
                    isValid = 0;
                }
                if (isValid != 0) {
                    // Threshold may be 0 to 100 inclusive. A negative entry such as "-1" is
                    // rejected and noiseLevel keeps its value.
                    if (value2 >= 0.0f && value2 <= 100.0f) {
                        MainActivity activity = (MainActivity) context;
                        activity.noiseLevel = value2;
                        activity.updateThresholds();
                        break;
                    } else {
                        MainActivity activity = (MainActivity) context;
                        activity.toast = Toast.makeText(activity, "Must be between 0 and 100!", Toast.LENGTH_SHORT);
                        activity.toast.show();
                        break;
                    }
                }
                break;
            default:
                ShareTarget shareTarget = (ShareTarget) input;
                String shareString = (String) context;
                // The chooser wraps a plain-text ACTION_SEND intent whose extra text is the
                // constructor's string, and it is passed to IntentSender.launch with the target's
                // context.
                Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareString), "Share via");
                IntentSender.launch(shareTarget.context, chooser);
                return;
        }
    }
}
