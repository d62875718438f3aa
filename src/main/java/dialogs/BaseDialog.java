package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import common.R;

/**
 * The plain form of each of the app's dialogs: its layout, shown as soon as it is made.
 */
abstract class BaseDialog extends Dialog {

    BaseDialog(Activity activity, int layoutId) {
        super(activity);
        setContentView(layoutId);
        show();
    }

    void setMessage(String message) {
        ((TextView) findViewById(R.id.dialog_text)).setText(message);
    }

    /**
     * Closes the dialog when the button is pressed, then runs the action.
     */
    void closeOn(int buttonId, Runnable action) {
        findViewById(buttonId).setOnClickListener(view -> {
            dismiss();
            action.run();
        });
    }
}
