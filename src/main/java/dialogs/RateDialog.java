/*
 * Offers to rate the app: rate closes it and calls the activity's rateApp, while later only closes
 * it.
 */
package dialogs;

import android.app.Activity;

import common.R;

public class RateDialog extends BaseDialog {

    public interface Listener {
        void rateApp();
    }

    public RateDialog(Activity activity) {
        super(activity, R.layout.dialog_rate);
        closeOn(R.id.rate_button, ((Listener) activity)::rateApp);
        closeOn(R.id.later_button, () -> { });
    }
}
