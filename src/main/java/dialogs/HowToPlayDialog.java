/*
 * Shows how to play; OK closes it, then calls the activity's markFirstGo.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class HowToPlayDialog extends BaseDialog {

    public interface Listener {
        void markFirstGo();
    }

    public HowToPlayDialog(Activity activity) {
        super(activity, R.layout.dialog_how_to_play);
        // The cast runs here, so a host without Listener fails at construction.
        closeOn(R.id.ok_button, ((Listener) activity)::markFirstGo);
    }
}
