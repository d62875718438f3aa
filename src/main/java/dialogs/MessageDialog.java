/*
 * Shows the given message; OK only closes the dialog, with no further action.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class MessageDialog extends BaseDialog {

    public MessageDialog(Activity activity, String message) {
        super(activity, R.layout.dialog_message);
        setMessage(message);
        closeOn(R.id.ok_button, () -> { });
    }
}
