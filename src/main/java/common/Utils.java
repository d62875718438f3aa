package common;

import android.content.Context;
import android.widget.Toast;

public class Utils {

    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * The side of the character frame: the screen's side in pixels over the divisor.
     */
    public static int frameSize(int screenPx, double divisor) {
        return (int) (screenPx / divisor);
    }

    /**
     * The side of the photo inside the character frame.
     */
    public static int photoSize(int screenPx, double divisor) {
        return (int) (frameSize(screenPx, divisor) * 0.8);
    }

    public static boolean isInstantApp(Context context) {
        return context.getPackageManager().isInstantApp();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whether this app has the far-left and far-right outcomes.
     */
    public static boolean hasFarOutcomes() {
        return true;
    }

    /**
     * Whether the event is on: until a day after its last scheduled moment.
     */
    public static boolean isEventActive() {
        return System.currentTimeMillis() < EventDates.TIMES[EventDates.TIMES.length - 1] + DAY_MILLIS;
    }
}
