/*
 * Shows the given message with an install button that closes the dialog, then calls the activity's
 * installGame.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class InstallGameDialog extends BaseDialog {

    public interface Listener {
        void installGame();
    }

    public InstallGameDialog(Activity activity, String message) {
        super(activity, R.layout.dialog_install_game);
        setMessage(message);
        closeOn(R.id.install_button, ((Listener) activity)::installGame);
    }
}
