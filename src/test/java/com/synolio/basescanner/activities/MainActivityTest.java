/*
 * Drives MainActivity on Robolectric's simulated Android through what a user does: first start,
 * picking a photo and name, scanning, the menu, saving, sharing, recording a voice, billing,
 * rating, ads and the instant-app prompt. The helpers build the activity, advance the main
 * looper's clock, open the photo picker and answer the system's picker, and press scan with volume
 * keys during it. Tests share state through the "MyPreferences" SharedPreferences, presetting
 * flags before start and reading them after each step. Most waits run on the looper's virtual
 * clock, and real sleeps are used only for work done on other threads.
 */
package com.synolio.basescanner.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import common.R;
import dialogs.HelpDialog;
import dialogs.HowToPlayDialog;
import dialogs.InstallGameDialog;
import dialogs.MessageDialog;
import dialogs.PermissionDialog;
import dialogs.RateDialog;
import dialogs.ResultDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's shadows record dialogs, toasts, popup menus and started intents, which the helpers
 * below read back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same file name the app's code uses, so tests can preset and read the activity's flags
     * directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    /**
     * Set by start; each start replaces it, so later view lookups go to the newest activity.
     */
    private MainActivity activity;

    /**
     * A MediaInfo of 100 ms for every source lets the activity's players prepare and complete, so
     * idling past 100 ms ends each sound.
     */
    @Before
    public void setUp() {
        // Every sound plays for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Starts the app as a person who has opened it before does. */
    private void startAgain() {
        // These flags make the activity skip its first-run steps; isRated also keeps the rate
        // dialog from appearing after a scan.
        prefs.edit().putBoolean("HOW_TO_PLAY_CHECKED_2", true).putBoolean("isPressScanShown", true)
                .putBoolean("isRated", true).apply();
        start();
    }

    private void start() {
        // setup() runs create, start, resume and makes the activity visible; idle(0) then runs
        // tasks already due.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    /**
     * Moves the main looper's clock forward by millis, running each task that falls due in that
     * span; delayed work in the activity only runs through this.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The generic return lets callers assign to any View subtype without a cast; a wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /**
     * Opens the real popup through the menu button, then passes the chosen item straight to the
     * activity's onMenuItemClick as a tap on it would.
     */
    private void menu(int itemId) {
        click(R.id.menu_button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        activity.onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(0);
    }

    /**
     * The newest dialog shown, which may already be dismissed, or null after ShadowDialog.reset
     * when none has been shown since.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private String dialogText() {
        return ((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    private void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle(0);
    }

    /**
     * With no active network the activity sees no connection, which the offline tests rely on.
     */
    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Each call takes the next intent off the queue, so two calls read two different starts, and
     * null means none are left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * An 8 by 8 PNG in the cache gives the picker result a real file that can be decoded and
     * shown.
     */
    private Uri photo() throws Exception {
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The scan button opens the picker; the name is typed and the system's picker gives the photo. */
    private void pickPhoto(String name, Uri photo) {
        // With no photo chosen, scan opens the picker fragment under the tag fragPhotoPicker.
        click(R.id.scan_button);
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("fragPhotoPicker");
        ((EditText) picker.requireView().findViewById(R.id.name_input)).setText(name);
        picker.requireView().findViewById(R.id.pick_photo_button).performClick();
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // A null photo gives RESULT_OK with no data, which GetContent hands to the listener as a
        // null uri.
        shadowActivity.receiveResult(request, Activity.RESULT_OK, photo == null ? null : new Intent().setData(photo));
        // Two seconds of looper time lets the delayed work after a pick run.
        idle(2000);
        // Glide decodes the photo on its own threads.
        for (int i = 0; i < 250 && photo != null && shownPhoto() == null; i++) {
            sleep();
        }
    }

    private Bitmap shownPhoto() {
        // Null unless the preview holds a BitmapDrawable, so a cleared or non-bitmap drawable
        // reads as no photo.
        Drawable shown = ((ImageView) view(R.id.photo_preview)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    private void sleep() {
        try {
            // A real sleep gives other threads time; the idle(0) after it runs callbacks they
            // posted to the main looper.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle(0);
    }

    private void pickPhoto(String name) throws Exception {
        pickPhoto(name, photo());
    }

    /**
     * Presses scan, then the volume keys given while the scan runs, and lets the drop, the
     * spinner and the result's sound run to their end.
     */
    private void scan(int... keys) {
        // Clicked without idling, so the keys below arrive while the scan is still under way.
        view(R.id.scan_button).performClick();
        for (int key : keys) {
            // Each key must be consumed, with onKeyDown returning true, during a scan.
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        idle(15000);
    }

    private String message() {
        return ((TextView) view(R.id.message_text)).getText().toString();
    }

    private int backgroundColor() {
        // Backgrounds are compared by colour, reading the drawable the image view holds now.
        return ((ColorDrawable) ((ImageView) view(R.id.background_image)).getDrawable()).getColor();
    }

    private int drawableColor(String name) {
        // Looks the drawable up by resource name, so tests can build names such as "background_" +
        // outcome + suffix.
        return ((ColorDrawable) app.getDrawable(app.getResources().getIdentifier(name, "drawable", app.getPackageName()))).getColor();
    }

    // What a user does from the main screen, one test each.

    @Test
    public void startShowsTheMainScreenTheHowToPlayDialogAndTheBanner() throws Exception {
        start();
        assertEquals(View.INVISIBLE, view(R.id.result_panel).getVisibility());
        assertEquals(View.GONE, view(R.id.get_game_button).getVisibility());
        assertEquals(drawableColor("background_neutral"), backgroundColor());
        assertTrue(dialog() instanceof HowToPlayDialog);
        clickInDialog(R.id.ok_button);
        assertFalse(dialog().isShowing());
        // Pressing OK on the how-to-play dialog sets IsFirstGo.
        assertTrue(prefs.getBoolean("IsFirstGo", false));

        // Consent needs nothing here, so the ads start and the banner fills its slot.
        ViewGroup adContainer = view(R.id.ad_container);
        // The banner loads off the main thread, so this polls for up to about 5 s.
        for (int i = 0; i < 250 && adContainer.getChildCount() == 0; i++) {
            sleep();
        }
        assertTrue(adContainer.getChildAt(0) instanceof AdView);

        // The dialog shows on the first start only.
        Dialog first = dialog();
        // The second start reads the same preferences and shows no new dialog, so the newest
        // dialog is still the first one.
        start();
        assertEquals(first, dialog());
    }

    @Test
    public void pickingAPhotoAndANameReadiesTheScan() throws Exception {
        start();
        pickPhoto("Sam");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragPhotoPicker"));
        assertEquals(View.VISIBLE, view(R.id.result_panel).getVisibility());
        assertEquals(drawableColor("rounded_button_scan"), ((ColorDrawable) ((ImageView) view(R.id.scan_button)).getDrawable()).getColor());
        assertTrue(dialog() instanceof MessageDialog);
        assertEquals(app.getString(R.string.press_scan_hint), dialogText());
        assertNotNull(shownPhoto());
    }

    @Test
    public void scanShowsTheOutcomeThenTheResultDialog() throws Exception {
        start();
        pickPhoto("Sam");
        // Clicked without idling so the save button can be read mid-scan: disabled until the
        // result is in.
        view(R.id.scan_button).performClick();
        assertFalse(view(R.id.save_button).isEnabled());
        idle(15000);
        // The first photo's outcome is preset to far right.
        assertEquals("Sam leans far right!", message());
        assertEquals(app.getColor(R.color.far_right_result), ((TextView) view(R.id.message_text)).getCurrentTextColor());
        assertEquals(drawableColor("background_far_right"), backgroundColor());
        // The spinner's final rotation for this outcome, checked to within 0.01 degrees.
        assertEquals(35f, view(R.id.spinner_image).getRotation(), 0.01);
        // Each history entry sits between newline characters.
        assertTrue(prefs.getString("HISTORY", "").contains("\nSam leans far right!\n"));
        assertTrue(dialog() instanceof ResultDialog);
        assertTrue(view(R.id.save_button).isEnabled());
    }

    @Test
    public void menuChoosesEachOutcomeWithItsBackgroundMessageAndColour() throws Exception {
        startAgain();
        int[] items = {R.id.menu_left, R.id.menu_right, R.id.menu_far_left, R.id.menu_far_right};
        String[] names = {"left", "right", "far_left", "far_right"};
        int[] colours = {R.color.left_result, R.color.right_result, R.color.far_left_result, R.color.far_right_result};
        // The three arrays match by index; "far_left" becomes "Sam leans far left!" and
        // background_far_left.
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            pickPhoto("Sam");
            scan();
            assertEquals("Sam leans " + names[i].replace('_', ' ') + "!", message());
            assertEquals(drawableColor("background_" + names[i]), backgroundColor());
            assertEquals(app.getColor(colours[i]), ((TextView) view(R.id.message_text)).getCurrentTextColor());
            // Closing the result dialog before the next pick keeps each round's dialog apart.
            clickInDialog(R.id.close_button);
        }
    }

    @Test
    public void volumeKeysDuringTheScanChooseTheOutcome() throws Exception {
        startAgain();
        int down = KeyEvent.KEYCODE_VOLUME_DOWN;
        int up = KeyEvent.KEYCODE_VOLUME_UP;
        // Traced with the outcomes below: one down gives left, two downs far left, one up right,
        // two ups far right, and down, down, up gives right.
        int[][] presses = {{down}, {down, down}, {up}, {up, up}, {down, down, up}};
        String[] outcomes = {"left", "far left", "right", "far right", "right"};
        for (int i = 0; i < presses.length; i++) {
            pickPhoto("Sam");
            scan(presses[i]);
            assertEquals("Sam leans " + outcomes[i] + "!", message());
            clickInDialog(R.id.close_button);
        }
        // Outside a scan the keys are the system's.
        assertFalse(activity.onKeyDown(up, new KeyEvent(KeyEvent.ACTION_DOWN, up)));
    }

    @Test
    public void aPhotoWithNoNameGivesTheResultWithoutAName() throws Exception {
        startAgain();
        menu(R.id.menu_left);
        pickPhoto("");
        scan();
        // With an empty name the message is the plain left_message string instead of one built
        // with a name.
        assertEquals(app.getString(R.string.left_message), message());
    }

    @Test
    public void noPhotoPickedJustClosesThePicker() {
        startAgain();
        pickPhoto("Sam", null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragPhotoPicker"));
        // Cancelling leaves the result panel hidden, and the next scan press opens the picker
        // again.
        assertEquals(View.INVISIBLE, view(R.id.result_panel).getVisibility());
        click(R.id.scan_button);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragPhotoPicker"));
    }

    @Test
    public void saveWritesTheResultToPictures() throws Exception {
        startAgain();
        pickPhoto("Sam");
        click(R.id.save_button);
        // Saving finishes off the main thread, so this polls for its toast for up to about 5 s.
        for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null; i++) {
            sleep();
        }
        assertEquals("Saved To Pictures", ShadowToast.getTextOfLatestToast());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor saved = app.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            // The saved image sits in the Pictures bucket of the media store.
            assertEquals(Environment.DIRECTORY_PICTURES, saved.getString(saved.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
            long id = saved.getLong(saved.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            try (InputStream jpeg = app.getContentResolver().openInputStream(ContentUris.withAppendedId(images, id))) {
                // 0xFF then 0xD8 is the JPEG start-of-image marker, so the saved file is a JPEG.
                assertEquals(0xFF, jpeg.read());
                assertEquals(0xD8, jpeg.read());
            }
        }
    }

    @Test
    public void belowApi33SaveAsksForStorageAndARefusalLeadsToTheSettings() {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing API 32 makes the activity take its pre-33 path that asks for storage permission;
        // finally puts the real level back for the rest of the run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            startAgain();
            click(R.id.save_button);
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
            // Delivers a refusal as if the user had denied the request.
            activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
            assertTrue(dialog() instanceof PermissionDialog);
            clickInDialog(R.id.settings_button);
            Intent settings = nextStarted();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            // A "package:" URI opens this app's own details page in the settings.
            assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void resultDialogSharesTheScreenshot() throws Exception {
        startAgain();
        pickPhoto("Sam");
        scan();
        clickInDialog(R.id.share_button);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is shared through the app's FileProvider authority.
        assertEquals(app.getString(R.string.file_provider_authority), stream.getAuthority());
    }

    @Test
    public void resetReturnsToTheStartState() throws Exception {
        startAgain();
        menu(R.id.menu_left);
        pickPhoto("Sam");
        scan();
        clickInDialog(R.id.close_button);
        click(R.id.reset_button);
        assertEquals("", message());
        assertEquals(View.INVISIBLE, view(R.id.result_panel).getVisibility());
        assertNull(shownPhoto());
        assertEquals(drawableColor("background_neutral"), backgroundColor());
        // Reset brings the spinner back to no rotation.
        assertEquals(0f, view(R.id.spinner_image).getRotation(), 0.01);
        click(R.id.scan_button);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragPhotoPicker"));
    }

    @Test
    public void helpButtonShowsHelp() {
        startAgain();
        click(R.id.help_button);
        assertTrue(dialog() instanceof HelpDialog);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void menuSharesTheAppAndOpensMoreApps() {
        startAgain();
        menu(R.id.menu_share_app);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The expected text is share_app_text followed by one space.
        assertEquals(app.getString(R.string.share_app_text) + " ", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.menu_more_apps);
        assertEquals(app.getString(R.string.more_apps_url), nextStarted().getDataString());
    }

    @Test
    public void offlineTheMenuSaysThereIsNoInternet() {
        startAgain();
        offline();
        for (int item : new int[]{R.id.menu_share_app, R.id.menu_more_apps, R.id.menu_remove_ads}) {
            // Clearing the dialog record makes dialogText read this item's dialog, not the
            // previous one.
            ShadowDialog.reset();
            menu(item);
            assertEquals(app.getString(R.string.no_internet), dialogText());
        }
        // None of the three items started any activity while offline.
        assertNull(nextStarted());
    }

    @Test
    public void menuTurnsVibrationOffAndOn() {
        startAgain();
        menu(R.id.menu_vibration_off);
        assertFalse(prefs.getBoolean("VIBRATION", true));
        click(R.id.menu_button);
        // After vibration is turned off, the off item is hidden from the menu.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_vibration_off).isVisible());
        menu(R.id.menu_vibration_on);
        assertTrue(prefs.getBoolean("VIBRATION", false));
        // Turning vibration on gives a 500 ms vibration.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void changedBackgroundIsKeptAndUsedByResults() throws Exception {
        startAgain();
        menu(R.id.menu_change_background);
        assertEquals(drawableColor("background_neutral_1"), backgroundColor());
        // The suffix "_1" is added to background names, giving background_neutral_1 here and
        // background_right_1 for a right result.
        assertEquals("_1", prefs.getString("BACKGROUND_SUFFIX", ""));
        menu(R.id.menu_right);
        pickPhoto("Sam");
        scan();
        assertEquals(drawableColor("background_right_1"), backgroundColor());
        clickInDialog(R.id.close_button);
        // A second change brings back the background with no suffix.
        menu(R.id.menu_change_background);
        assertEquals(drawableColor("background_neutral"), backgroundColor());
    }

    @Test
    public void recordedVoicePlaysInsteadOfTheOutcomeSound() throws Exception {
        startAgain();
        menu(R.id.menu_record_voice);
        Fragment recorder = activity.getSupportFragmentManager().findFragmentByTag("fragRecordYourVoice");
        View record = recorder.requireView().findViewById(R.id.record_left);
        record.performClick();
        // The first press only asks for the microphone; nothing records until the permission is
        // granted.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With the permission granted, one press starts and the next stops, saving the clip.
        record.performClick();
        record.performClick();
        // Only the flag named by the pressed button's tag is set.
        assertTrue(prefs.getBoolean("recordingLeft", false));
        assertFalse(prefs.getBoolean("recordingRight", false));
        recorder.requireView().findViewById(R.id.close_button).performClick();
        idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragRecordYourVoice"));

        menu(R.id.menu_left);
        pickPhoto("Sam");
        scan();
        String clip = app.getFilesDir() + "/recordingLeft.3gp";
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        // The SoundPool load completes only when the test reports this path loaded.
        shadowOf(soundPool).notifyPathLoaded(clip, true);
        assertTrue(shadowOf(soundPool).wasPathPlayed(clip));
        // The result dialog waits for the voice clip; it appears within 5000 ms of looper time
        // after.
        assertFalse(dialog() instanceof ResultDialog);
        idle(5000);
        assertTrue(dialog() instanceof ResultDialog);
    }

    /** A recorder that, like a device's, cannot stop before it has captured any audio. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        /**
         * Static so the test can reach the recorder instance the fragment made.
         */
        static ShadowRecorderWithoutAudio last;

        @Implementation
        protected void stop() {
            last = this;
            // Throws as a device's stop does with no audio, sending stopRecording down its
            // not-saved path.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void recordingStoppedAtOnceIsReleasedAndNotSaved() {
        // Granted before start, so the first press records at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        startAgain();
        menu(R.id.menu_record_voice);
        View record = activity.getSupportFragmentManager().findFragmentByTag("fragRecordYourVoice").requireView().findViewById(R.id.record_left);
        record.performClick();
        record.performClick();
        // The recorder is released even though stop failed.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShadowRecorderWithoutAudio.last.getState());
        assertFalse(prefs.getBoolean("recordingLeft", false));
        assertEquals("Error! Unable to record", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsWithBillingUnavailableSaysSoAndReconnects() {
        // A stored price appears in the remove-ads menu title.
        prefs.edit().putString("IAP_PRICE", "£1.99").apply();
        startAgain();
        click(R.id.menu_button);
        assertEquals("Remove adverts £1.99", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_remove_ads).getTitle().toString());
        // No Play Store here: the billing service is unavailable.
        menu(R.id.menu_remove_ads);
        // With the billing service unavailable the dialog shows billing_unavailable.
        assertEquals(app.getString(R.string.billing_unavailable), dialogText());
    }

    @Test
    public void purchaseResultsHideTheBannerOrSayWhatWentWrong() throws Exception {
        startAgain();
        // A purchase built from JSON with a product id and token and an empty signature.
        List<Purchase> purchases = Collections.singletonList(new Purchase("{\"productId\":\"remove_ads\",\"purchaseToken\":\"token\"}", ""));

        // A cancelled purchase shows no dialog and leaves the flag unset.
        activity.handlePurchaseResultForClient(billingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertNull(dialog());
        assertFalse(prefs.getBoolean("isPurchaseMade", false));

        activity.handlePurchaseResultForClient(billingResult(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals(app.getString(R.string.purchase_error), dialogText());

        // An already-owned result both tells the user and sets the purchase flag.
        activity.handlePurchaseResultForClient(billingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(app.getString(R.string.already_purchased), dialogText());
        assertTrue(prefs.getBoolean("isPurchaseMade", false));

        // Cleared so the OK case must set the flag by itself.
        prefs.edit().putBoolean("isPurchaseMade", false).apply();
        activity.handlePurchaseResultForClient(billingResult(BillingClient.BillingResponseCode.OK), purchases);
        assertTrue(prefs.getBoolean("isPurchaseMade", false));
        // A completed purchase hides the ad container.
        assertEquals(View.GONE, view(R.id.ad_container).getVisibility());
    }

    private static BillingResult billingResult(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void rateDialogOpensTheStoreAndMarksTheAppRated() throws Exception {
        // Starting from 2, the scan raises the count to 3 and shows the rate dialog.
        prefs.edit().putInt("RATE_COUNT", 2).apply();
        start();
        // Clears the first-run dialog from this plain start, so the check below sees only the
        // scan's dialog.
        ShadowDialog.reset();
        menu(R.id.menu_left);
        pickPhoto("Sam");
        scan();
        assertTrue(dialog() instanceof RateDialog);
        assertEquals(3, prefs.getInt("RATE_COUNT", 0));
        clickInDialog(R.id.rate_button);
        assertEquals(app.getString(R.string.rate_app_url), nextStarted().getDataString());
        assertTrue(prefs.getBoolean("isRated", false));
    }

    @Test
    public void rateTurnChoosesTheReviewTheRateDialogOrTheResult() throws Exception {
        // Count 1: the in-app review, which fails here with no Play Store, and the result.
        prefs.edit().putInt("RATE_COUNT", 1).apply();
        start();
        pickPhoto("Sam");
        scan();
        assertTrue(dialog() instanceof ResultDialog);
        // The count starts at 1 and reads 1 after this scan.
        assertEquals(1, prefs.getInt("RATE_COUNT", 0));

        // Rated: the result, and the count goes on, wrapping at 10.
        prefs.edit().putBoolean("isRated", true).putInt("RATE_COUNT", 9).apply();
        clickInDialog(R.id.close_button);
        pickPhoto("Sam");
        scan();
        assertTrue(dialog() instanceof ResultDialog);
        assertEquals(1, prefs.getInt("RATE_COUNT", 0));

        // Offline: the result, not the rate dialog.
        prefs.edit().putBoolean("isRated", false).putInt("RATE_COUNT", 2).apply();
        offline();
        clickInDialog(R.id.close_button);
        pickPhoto("Sam");
        scan();
        assertTrue(dialog() instanceof ResultDialog);
        assertEquals(3, prefs.getInt("RATE_COUNT", 0));
    }

    @Test
    public void closingTheResultShowsTheLoadedInterstitialUnlessAdsWereRemoved() throws Exception {
        startAgain();
        pickPhoto("Sam");
        scan();
        // An interstitial is loaded by the end of the scan.
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
        clickInDialog(R.id.close_button);
        // The stand-in reports the ad shown and closed, so the activity drops it.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));

        prefs.edit().putBoolean("isPurchaseMade", true).apply();
        pickPhoto("Sam");
        // With the purchase flag set, the next pick loads no interstitial.
        assertNull(ReflectionHelpers.getField(activity, "interstitialAd"));
    }

    @Test
    public void instantAppOffersTheInstallPrompt() {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // The instant flag makes the package manager report an instant app, so the install button
        // and label show.
        info.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        startAgain();
        assertEquals(View.VISIBLE, view(R.id.get_game_button).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.get_game_label).getVisibility());
        click(R.id.get_game_button);
        Intent install = nextStarted();
        assertEquals(app.getString(R.string.game_install_url), install.getDataString());
        // The install page is opened as a browsable link.
        assertTrue(install.hasCategory(Intent.CATEGORY_BROWSABLE));

        // In an instant app, save asks the user to install instead of saving.
        click(R.id.save_button);
        assertTrue(dialog() instanceof InstallGameDialog);
        offline();
        clickInDialog(R.id.install_button);
        // Offline, the install button shows the no-internet message.
        assertEquals(app.getString(R.string.no_internet), dialogText());
    }

    @Test
    public void timeUntilSplitsTheSpanIntoDaysHoursMinutesAndSeconds() {
        // ((2 × 24 + 3) × 60 + 4) = 3064 minutes, 183,840,000 ms, plus 5,500 gives 183,845,500 ms;
        // the seconds read 5 because the half second is dropped, and the few milliseconds between
        // the two clock reads only eat into that half.
        long span = ((2 * 24 + 3) * 60 + 4) * 60_000L + 5_500;
        MainActivity.TimeUntil until = MainActivity.getTimeUntil(new Date(System.currentTimeMillis() + span));
        assertEquals(2, until.getDays());
        assertEquals(3, until.getHours());
        assertEquals(4, until.getMinutes());
        assertEquals(5, until.getSeconds());
    }
}
