/*
 * Shows the given message with a settings button that closes the dialog, then has the activity
 * open the app's settings.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class PermissionDialog extends BaseDialog {

    public interface Listener {
        void openAppSettings();
    }

    public PermissionDialog(Activity activity, String message) {
        super(activity, R.layout.dialog_permission);
        setMessage(message);
        closeOn(R.id.settings_button, ((Listener) activity)::openAppSettings);
    }
}
