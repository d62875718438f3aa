/*
 * Shows the help layout; its OK button only closes the dialog.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class HelpDialog extends BaseDialog {

    public HelpDialog(Activity activity) {
        super(activity, R.layout.dialog_help);
        closeOn(R.id.ok_button, () -> { });
    }
}
