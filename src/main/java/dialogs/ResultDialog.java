/*
 * Shows the result: share calls the activity and keeps the dialog open, and any dismissal asks the
 * activity for an interstitial.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class ResultDialog extends BaseDialog {

    public interface Listener {
        void shareResult();

        void showInterstitial();
    }

    public ResultDialog(Activity activity) {
        super(activity, R.layout.dialog_result);
        Listener listener = (Listener) activity;
        // Unlike closeOn, this leaves the dialog open.
        findViewById(R.id.share_button).setOnClickListener(view -> listener.shareResult());
        closeOn(R.id.close_button, () -> { });
        setOnDismissListener(dialog -> listener.showInterstitial());
    }
}
