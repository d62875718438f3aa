/*
 * Runs a photo-based scan game screen and, alongside it, consent, ads, a one-time ad-removal
 * purchase and screenshot saving and sharing. A round has a fixed path. The first press of the
 * main button opens a photo picker, and onPhotoSelected arms the scan two seconds later. The
 * second press starts a ten-second drop animation; revealOutcome then settles the outcome,
 * rotateSpinner tilts the spinner, showResult shows the message and plays a clip, and the end of
 * that clip leads to finishScan and a result or rate dialog. The fields pendingOutcome,
 * outcomeChosen, readyToScan, scanning and tiltCount carry the round between button clicks, volume
 * keys and menu choices. Settings, history, the purchase state and the cached price live in one
 * SharedPreferences file.
 */
package com.synolio.basescanner.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.EventDates;
import common.NetworkUtils;
import common.R;
import common.Utils;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import dialogs.HelpDialog;
import dialogs.HowToPlayDialog;
import dialogs.InstallGameDialog;
import dialogs.MessageDialog;
import dialogs.PermissionDialog;
import dialogs.RateDialog;
import dialogs.ResultDialog;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import fragments.PhotoPickerFragment;
import fragments.RecordVoiceFragment;

import com.google.android.gms.instantapps.InstantApps;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.bumptech.glide.request.RequestOptions;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives callbacks from the popup menu, the photo picker fragment and the rate, result, install,
 * how-to-play and permission dialogs, so those screens drive saving, sharing, rating and
 * installing through this activity.
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, PhotoPickerFragment.Listener, RateDialog.Listener, ResultDialog.Listener, InstallGameDialog.Listener, HowToPlayDialog.Listener, PermissionDialog.Listener {

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so background work posts its UI updates through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Posted when saving the image fails.
     */
    private final Runnable onSaveFailed = () -> showSaveError();

    /**
     * Posted when saving the image succeeds.
     */
    private final Runnable onSaveSuccess = () -> showSaveSuccess();

    /**
     * Posted from the Mobile Ads initialization callback so that the banner view is created and
     * added on the main thread.
     */
    private final Runnable loadBannerRunnable = () -> loadBannerAd();

    /**
     * Filled in initViews; setButtonsEnabled walks this list to lock every control while a scan
     * runs and unlock it afterwards.
     */
    private final List<View> buttons = new ArrayList<>();

    private FrameLayout adContainer;

    /**
     * Holds a loaded interstitial until it is shown; the show callback then sets it back to null
     * so the same ad is never shown twice.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set before a load starts and cleared only when an ad is shown or a load fails, so a loaded
     * but unshown ad also blocks further loads.
     */
    private boolean interstitialLoading;

    private ImageView spinnerImage;
    private ImageView characterImage;
    private ImageView photoPreview;
    private ImageView mainButton;

    private ImageView backgroundView;
    private View rootView;

    private TextView messageText;
    private View resultPanel;

    /**
     * Used only for recorded voice clips; bundled raw clips go through mediaPlayer instead, and
     * each player is released before a new one is made.
     */
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;

    private SharedPreferences prefs;

    /**
     * Each of these six indices cycles 0, 1, 2 and back to 0 to rotate among three clip variants
     * for one sound kind.
     */
    private int rightSoundIndex;
    private int leftSoundIndex;
    private int farRightSoundIndex;
    private int farLeftSoundIndex;
    private int photoSoundIndex;
    private int scanSoundIndex;

    /**
     * The outcome of the current round: 0 is none yet, 1 left, 2 right, 3 far left, 4 far right,
     * matching the cases in showResult and revealOutcome.
     */
    private int pendingOutcome;
    /**
     * True once an outcome is picked from the menu; while it is set, volume keys no longer steer
     * the result. showResult clears it.
     */
    private boolean outcomeChosen;
    /**
     * True between a finished photo selection and the next scan press; it decides whether the main
     * button opens the picker or starts the scan.
     */
    private boolean readyToScan;
    /**
     * True from the scan press until finishScan or an invalid outcome; onKeyDown only captures
     * keys while it is set.
     */
    private boolean scanning;
    /**
     * Blocks repeated photo selections during the two-second delay in onPhotoSelected.
     */
    private boolean pickingPhoto;
    /**
     * Set in onStart and onResume and cleared in onPause; isReadyForUi combines it with
     * isFinishing.
     */
    private boolean resumed;
    /**
     * Guards initConsent so that only one consent request runs at a time; consent errors clear it
     * so the next onStart tries again.
     */
    private boolean consentRequested;

    /**
     * The display text that comes with the chosen photo, placed in front of the result message
     * when it is non-empty.
     */
    private String userName;

    private ConsentInformation consentInformation;

    private BillingClient billingClient;

    /**
     * Becomes true only after a successful billing setup; queryOwnedPurchases does nothing before
     * that.
     */
    private boolean billingReady = false;

    /**
     * A signed count of consecutive volume presses in one direction during a scan: negative for
     * volume down, positive for volume up.
     */
    private int tiltCount;

    private InstallGameDialog installGameDialog;

    /**
     * A signed time difference split into days, hours, minutes and seconds. Java integer division
     * truncates toward zero, so for a past date every part is zero or negative.
     */
    public static class TimeUntil {
        private final long days;
        private final long hours;
        private final long minutes;
        private final long seconds;

        TimeUntil(long days, long hours, long minutes, long seconds) {
            this.days = days;
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        public long getDays() {
            return days;
        }

        public long getHours() {
            return hours;
        }

        public long getMinutes() {
            return minutes;
        }

        public long getSeconds() {
            return seconds;
        }
    }

    /**
     * Returns a FileProvider content URI for the same screenshot.png that saveScreenshotFile
     * writes; createNewFile leaves an existing file untouched. Any exception gives null, which
     * shareResult reports as an error.
     */
    private Uri createScreenshotUri() {
        try {
            File directory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            directory.mkdir();
            File file = new File(directory, "screenshot.png");
            file.createNewFile();
            return FileProvider.getUriForFile(this, this.getString(R.string.file_provider_authority), file);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean hasUserName() {
        return userName != null && !userName.isEmpty();
    }


    private final AtomicBoolean adsInitStarted = new AtomicBoolean(false);

    /**
     * Checked before any dialog, toast or fragment transaction, so none is attempted while the
     * activity is paused or finishing.
     */
    private boolean isReadyForUi() {
        return resumed && !isFinishing();
    }

    /**
     * Reads prefs for the background suffix, so prefs must be set before this runs, as onCreate
     * does.
     */
    private void initViews() {
        rootView = findViewById(R.id.capture_area);

        backgroundView = findViewById(R.id.background_image);
        adContainer = findViewById(R.id.ad_container);
        messageText = findViewById(R.id.message_text);
        resultPanel = findViewById(R.id.result_panel);
        spinnerImage = findViewById(R.id.spinner_image);
        spinnerImage.setKeepScreenOn(true);
        // Width and height are zero before layout, so the pivot is set in a posted task. It sits
        // at the horizontal centre and at height / 1.3, for example 300 px down a 390 px image, so
        // the spinner swings around a point low in the image.
        spinnerImage.post(() -> {
            spinnerImage.setPivotX(spinnerImage.getWidth() / 2f);
            spinnerImage.setPivotY(spinnerImage.getHeight() / 1.3f);
        });
        characterImage = findViewById(R.id.character_image);

        // Taken from the system display metrics, that is, the whole screen rather than this
        // window.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        ImageView characterSizeView = findViewById(R.id.character_frame);
        ViewGroup.LayoutParams layoutParams = characterSizeView.getLayoutParams();
        // The frame and the photo preview are both sized from the screen pixels with the same
        // divisors, 1.5 for width and 2.1 for height.
        layoutParams.width = Utils.frameSize(width, 1.5);
        layoutParams.height = Utils.frameSize(height, 2.1);
        characterSizeView.setLayoutParams(layoutParams);

        photoPreview = findViewById(R.id.photo_preview);
        ViewGroup.LayoutParams layoutParams2 = photoPreview.getLayoutParams();
        layoutParams2.width = Utils.photoSize(width, 1.5);
        layoutParams2.height = Utils.photoSize(height, 2.1);
        photoPreview.setLayoutParams(layoutParams2);

        ImageView saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener((view) -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // An instant app cannot save. Any earlier install dialog is dismissed first so that
            // only one stays open and referenced.
            if (Utils.isInstantApp(this)) {
                if (installGameDialog != null) installGameDialog.dismiss();
                installGameDialog = new InstallGameDialog(this, "To save your result please install the game!");
                return;
            }
            // From API 33 the save runs without a storage permission request; on older versions it
            // goes through requestStoragePermission first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                saveScreenshotToGallery();
            } else {
                requestStoragePermission();
            }
            // The notification sound plays even when the permission dialog appears instead of a
            // save.
            playSound(6);
        });

        ImageView resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener((view) -> {
            playSound(5);
            resetScene();
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        });

        View overflowButton = findViewById(R.id.menu_button);
        overflowButton.setOnClickListener((v) -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            PopupMenu popup = new PopupMenu(this, v);
            popup.setOnMenuItemClickListener(this);
            popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());
            // Menu item visibility and the price in the title are set on every open, so they
            // follow the current settings.
            updateMenuItems(popup.getMenu());
            popup.show();
        });

        View helpButton = findViewById(R.id.help_button);
        helpButton.setOnClickListener((v) -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            new HelpDialog(this);
        });

        mainButton = findViewById(R.id.scan_button);
        mainButton.setOnClickListener((view) -> onMainButtonClick());

        buttons.add(overflowButton);
        buttons.add(helpButton);
        buttons.add(saveButton);
        buttons.add(resetButton);
        buttons.add(mainButton);

        // Only the instant app shows the get-game button and its label; both stay as the layout
        // defines them otherwise.
        if (Utils.isInstantApp(this)) {
            ImageView getGameButton = findViewById(R.id.get_game_button);
            getGameButton.setVisibility(View.VISIBLE);
            findViewById(R.id.get_game_label).setVisibility(View.VISIBLE);
            getGameButton.setOnClickListener((view) -> {
                installGame();
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            });
        }

        // The background drawable name is "background_neutral" plus the stored suffix, which the
        // change-background menu switches between "" and "_1".
        int id = getResourceId("background_neutral" + prefs.getString("BACKGROUND_SUFFIX", ""), "drawable");
        backgroundView.setImageResource(id);
    }

    private void initAds() {
        // getAndSet makes initialization run once per activity even though initConsent can reach
        // this from both its direct check and its form callback.
        if (adsInitStarted.getAndSet(true)) return;
        // Marks ad requests for child-directed treatment before the SDK is initialized.
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(1).build());
        // Initialization runs on a new thread. Its callback posts the banner load to the main
        // handler because loadBannerAd adds views.
        new Thread(() -> MobileAds.initialize(MainActivity.this, initializationStatus -> mainHandler.post(loadBannerRunnable))).start();
    }

    private void loadBannerAd() {
        // The purchase flag is read only at load time; a later purchase hides the banner through
        // setPurchaseMade by hiding adContainer.
        if (!prefs.getBoolean("isPurchaseMade", false)) {
            BaseAdView adView = new AdView(this);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            // The ad size has to be set before loadAd; it is computed from the current screen
            // width in getBannerAdSize.
            adView.setAdSize(this.getBannerAdSize());
            adView.loadAd(adRequest);
        }
    }

    private void loadInterstitialAd() {
        // Returns without loading while a load is in flight or an ad is cached, after a purchase,
        // or when consent information is missing or does not allow ad requests.
        if (interstitialLoading || prefs.getBoolean("isPurchaseMade", false) || consentInformation == null || !consentInformation.canRequestAds()) return;

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialLoading = true;
        InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                            }

                            // Clearing both fields once the ad is showing lets the next photo
                            // selection load a fresh interstitial.
                            @Override
                            public void onAdShowedFullScreenContent() {
                                interstitialAd = null;
                                interstitialLoading = false;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Resetting the flag on failure lets the next call to loadInterstitialAd
                        // try again.
                        interstitialAd = null;
                        interstitialLoading = false;
                    }
                });
    }

    /**
     * Queries one one-time ("inapp") product whose ID comes from a string resource; the purchase
     * flow and the price lookup both use this query.
     */
    private QueryProductDetailsParams buildProductQuery() {
        return QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(this.getString(R.string.remove_ads_product_id))
                                .setProductType("inapp")
                                .build()
                )
        ).build();
    }

    /**
     * Purchase updates from a launched billing flow arrive in handlePurchaseResultForClient. The
     * connection starts right away, and a successful setup triggers the ownership check.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .setListener(this::handlePurchaseResultForClient)
                .build();
        startBillingConnection();
    }

    private int getResourceId(String name, String folder) {
        // getIdentifier returns 0 when no resource has that name, and playSound treats 0 as
        // nothing to play.
        return this.getResources().getIdentifier(name, folder, this.getPackageName());
    }

    private void setButtonsEnabled(boolean enabled) {
        for (View button : buttons) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Walks EventDates.TIMES, which must have at least one entry because index 0 is read first.
     * While the current date lies a full day or more in the past, it moves on to the next one. The
     * first pass reads index 0 again. It returns true only when the date it stops on passed less
     * than a day ago. Example: a date three hours ago gives days 0 and hours -3, so the result is
     * true; a date three hours ahead gives hours 3, so false; if every date is over a day old,
     * days stays negative and the result is false.
     */
    public boolean isPastLaunchDates() {
        long[] scheduledDates = EventDates.TIMES;
        MainActivity.TimeUntil timeUntilLaunch = getTimeUntil(new Date(scheduledDates[0]));

        int counter = 0;
        while (timeUntilLaunch.days < 0 && counter < scheduledDates.length) {
            timeUntilLaunch = getTimeUntil(new Date(scheduledDates[counter]));
            counter++;
        }

        return timeUntilLaunch.days == 0 && timeUntilLaunch.hours <= 0
                && timeUntilLaunch.minutes <= 0 && timeUntilLaunch.seconds <= 0;
    }

    /**
     * Subtracts the current time from the date, then peels off days, hours, minutes and seconds
     * with division and remainder. Example: a difference of 90,061,000 ms gives 1 day
     * (86,400,000), 1 hour (3,600,000), 1 minute (60,000) and 1 second (1,000).
     */
    public static MainActivity.TimeUntil getTimeUntil(Date date) {
        long diff = date.getTime() - (new Date()).getTime();
        long days = diff / (24 * 60 * 60 * 1000);
        diff = diff % (24 * 60 * 60 * 1000);
        long hr = (diff / (60 * 60 * 1000));
        diff = diff % (60 * 60 * 1000);
        long min = (diff / (60 * 1000));
        diff = diff % (60 * 1000);
        long sec = (diff / 1000);

        return new MainActivity.TimeUntil(days, hr, min, sec);
    }

    private AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp for the adaptive banner API; for example, 1080 px at density 2.625
        // gives 411 dp after truncation.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Does one of two things depending on readyToScan. When no photo is armed, it resets the scene
     * and opens the photo picker fragment under the tag "fragPhotoPicker", which dismissFragment
     * later removes. When a photo is armed, it starts the scan.
     */
    public void onMainButtonClick() {
        if (!readyToScan) {
            mainButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            resetScene();
            playSound(1);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, PhotoPickerFragment.newInstance(), "fragPhotoPicker").commit();
            return;
        }

        if (prefs.getBoolean("VIBRATION", true)) {
            // The pattern begins at once and then alternates 500 ms on and 500 ms off ten times
            // each, ten seconds in all. That matches the five-second drop plus the five-second
            // return in startDropAnimation; -1 means no repeat.
            long[] pattern = {0, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500};
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(pattern, -1);
        }

        // Buttons stay locked until finishScan. tiltCount starts from zero for this round's volume
        // presses, clearing readyToScan sends the next press back to photo picking, and setting
        // scanning lets onKeyDown capture keys.
        setButtonsEnabled(false);
        tiltCount = 0;
        readyToScan = false;
        scanning = true;
        mainButton.setImageResource(R.drawable.rounded_button_plain_blue);
        characterImage.setImageResource(R.drawable.player_no_torch);
        // The spinner stays hidden during the drop and is shown again when the drop animation
        // ends.
        spinnerImage.setVisibility(View.INVISIBLE);
        startDropAnimation();
        playSound(3);
    }

    /**
     * Plays a recorded clip from the app's files directory. fileName is appended to the directory
     * path directly, so it must start with "/". A new SoundPool is built after the old one is
     * released, and the clip plays once at 1.6x speed when loading completes. SoundPool has no
     * end-of-playback callback, so the round ends through finishScanDelayed after a fixed wait.
     */
    protected void playSoundFile(String fileName) {
        releaseSoundPool();

        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .build();

        int soundId = soundPool.load(getFilesDir() + fileName, 0);

        soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
            sp.play(soundId, 1, 1, 0, 0, 1.6f);
            finishScanDelayed();
        });
    }

    /**
     * Only an OK response with a list goes on; an empty list tells the user to retry. The first
     * product's details open the purchase sheet, and its result comes back through the listener
     * set in initBillingClient.
     */
    private void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
            if (productDetailsList.isEmpty()) {
                showToast("Error - please try again.");
                return;
            }

            ProductDetails productDetails = productDetailsList.get(0);
            BillingFlowParams.ProductDetailsParams productDetailsParamsList =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build();

// Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(ImmutableList.of(productDetailsParamsList))
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    private void queryProductDetails() {
        // When the client is not connected, the user is told and a new client is built and
        // connected; the user then taps remove-ads again.
        if (!billingClient.isReady()) {
            showToast(getString(R.string.billing_unavailable));
            initBillingClient();
        } else {
            QueryProductDetailsParams queryProductDetailsParams = buildProductQuery();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    this::onProductDetailsResponse
            );
        }
    }

    /**
     * Runs on each resume and after billing setup. Only the first returned purchase is inspected.
     * If any of its products is the remove-ads ID, the flag is set and acknowledgement is
     * attempted. Otherwise the flag is cleared and the price is fetched for the menu title.
     * Exceptions thrown while starting the query are ignored.
     */
    private void queryOwnedPurchases() {
        if (!billingReady) return;
        try {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                    (r, purchases) -> {
                        if (!purchases.isEmpty()) {
                            Purchase purchase = purchases.get(0);
                            List<String> skus = purchase.getProducts();
                            for (String sku : skus) {
                                if (MainActivity.this.getString(R.string.remove_ads_product_id).equals(sku)) {
                                    setPurchaseMade(true);
                                    acknowledgePurchases(purchases);
                                    return;
                                }
                            }
                        }
                        setPurchaseMade(false);
                        fetchPrice();
                    }
            );
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps pendingOutcome to a background drawable, which carries the same suffix as the neutral
     * one, a message with the user's name in front when one exists, and a text colour. It then
     * plays the outcome clip, resets the outcome state, vibrates and prepends the result to the
     * stored history.
     */
    private void showResult() {
        String background_suffix = prefs.getString("BACKGROUND_SUFFIX", "");
        int backgroundId = 0;
        String result_message = "";
        int outcomeColorId = 0;

        switch (pendingOutcome) {
            case 1: {
                backgroundId = getResourceId("background_left" + background_suffix, "drawable");
                if (hasUserName()) {
                    result_message = userName + getString(R.string.left_message_with_name);
                } else {
                    result_message = getString(R.string.left_message);
                }
                outcomeColorId = R.color.left_result;
                break;
            }
            case 2: {
                backgroundId = getResourceId("background_right" + background_suffix, "drawable");
                if (hasUserName()) {
                    result_message = userName + getString(R.string.right_message_with_name);
                } else {
                    result_message = getString(R.string.right_message);
                }
                outcomeColorId = R.color.right_result;
                break;
            }
            case 3: {
                backgroundId = getResourceId("background_far_left" + background_suffix, "drawable");
                if (hasUserName()) {
                    // The far messages with a name are looked up by resource name through
                    // getResourceId rather than a generated constant.
                    result_message = userName + getString(getResourceId("far_left_message_with_name", "string"));
                } else {
                    result_message = getString(R.string.far_left_message);
                }
                outcomeColorId = R.color.far_left_result;
                break;
            }
            case 4: {
                backgroundId = getResourceId("background_far_right" + background_suffix, "drawable");
                if (hasUserName()) {
                    result_message = userName + getString(getResourceId("far_right_message_with_name", "string"));
                } else {
                    result_message = getString(R.string.far_right_message);
                }
                outcomeColorId = R.color.far_right_result;
                break;
            }
            // An outcome outside 1 to 4 ends the scan state here; the steps after the switch still
            // run with the starting values.
            default: {
                scanning = false;
                setButtonsEnabled(true);
            }
        }

        // Must run before pendingOutcome is reset below, because playSound reads it to choose the
        // outcome clip, whose end then calls finishScan.
        playSound(4);
        backgroundView.setImageResource(backgroundId);
        messageText.setText(result_message);
        messageText.setTextColor(ContextCompat.getColor(this, outcomeColorId));

        // Clearing both fields means the next round picks a new outcome unless the menu or the
        // first-run hint sets one first, and volume keys can steer again.
        pendingOutcome = 0;
        outcomeChosen = false;

        if (prefs.getBoolean("VIBRATION", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            //deprecated in API 26
            vibrator.vibrate(1000);
        }

        String history = prefs.getString("HISTORY", "");
        DateFormat df = DateFormat.getDateTimeInstance();
        Date dateobj = new Date();
        System.out.println(df.format(dateobj));
        // Newest entries come first: each is the formatted date and time, a newline, the message
        // and a blank line, placed in front of the earlier history.
        history = df.format(dateobj) + "\n" + result_message + "\n\n" + history;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("HISTORY", history);
        editor.apply();
    }

    private void dismissFragment(String tag) {
        // Fragment commits after the state is saved throw IllegalStateException, so no transaction
        // is attempted unless the activity is in the foreground.
        if (!isReadyForUi()) return;
        Fragment fragToRemove = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragToRemove != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fragToRemove)
                    .commit();
        }
    }

    private void rotateSpinner(float rotation) {
        // Rotates to an absolute angle from the current one, which resetScene sets back to 0, over
        // three seconds; showResult follows in onAnimationEnd.
        ObjectAnimator anim = ObjectAnimator.ofFloat(spinnerImage, "rotation", rotation);
        anim.setDuration(3000);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showResult();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();
    }

    private void saveBitmapToGallery(@NonNull Bitmap bitmap, String imageName) {
        // Encoding and writing run on a new thread, and the result toast is posted back to the
        // main handler.
        new Thread(() -> {
            try {
                final OutputStream outputStream;

                // From API 29 the image is inserted through MediaStore under the Pictures relative
                // path. Older versions write a .jpg file straight into the public Pictures
                // directory, which is why they need the storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final ContentResolver contentResolver = getContentResolver();

                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName + ".jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                    final Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    // A null insert result becomes an exception here, so it ends in the failure
                    // toast instead of a write.
                    Objects.requireNonNull(imageUri);
                    outputStream = contentResolver.openOutputStream(imageUri);
                } else {
                    final String imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
                    final File image = new File(imagesDir, imageName + ".jpg");
                    outputStream = new FileOutputStream(image);
                }

                // JPEG at quality 100, even though captureRootView produces an ARGB bitmap; any
                // alpha is dropped by the format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                Objects.requireNonNull(outputStream);
                outputStream.close();
                mainHandler.post(onSaveSuccess);

            } catch (Exception e) {
                mainHandler.post(onSaveFailed);
            }
        }).start();
    }

    private void saveScreenshotFile() {
        try {
            // The view is drawn into a bitmap on the calling thread, which must be the UI thread;
            // only the file write moves to a background thread.
            Bitmap bitmap = captureRootView();
            if (bitmap == null || bitmap.isRecycled()) return;

            // IO tasks are executed in a background thread
            new Thread(() -> {
                try {
                    File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    path.mkdirs();
                    // Writes app-specific Pictures/screenshot.png, the file whose URI
                    // createScreenshotUri hands to the share sheet.
                    FileOutputStream out = new FileOutputStream(path + "/screenshot.png");
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveScreenshotToGallery() {
        try {
            Bitmap bitmap = captureRootView();
            if (bitmap == null || bitmap.isRecycled()) return;
            // The gallery name is the app name plus the current date and time in the default
            // locale format, with ".jpg" added later.
            String currentDate = DateFormat.getDateTimeInstance().format(new Date());
            String screenshotName = this.getString(R.string.app_name) + " " + currentDate;
            saveBitmapToGallery(bitmap, screenshotName);
        } catch (Exception ignored) {
        }
    }

    private void applyEdgeToEdge() {
        // Applies only from API 35; below that the window keeps its default inset handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return;

        View decorView = getWindow().getDecorView();
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {

            Insets systemBars =
                    insets.getInsets(WindowInsetsCompat.Type.systemBars());

            Insets navigationBars =
                    insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            // Pads the decor view by the top system bar inset and the bottom navigation bar inset,
            // with no side padding, so the content stays clear of the bars.
            v.setPadding(
                    0,
                    systemBars.top,
                    0,
                    navigationBars.bottom
            );
            // Insets are returned unconsumed so child views still receive them.
            return insets;
        });
        decorView.setBackground(ContextCompat.getDrawable(this, R.drawable.app_background));
        // Passing false asks for light status bar icons, suited to the dark app background
        // drawable.
        WindowCompat.getInsetsController(getWindow(), decorView).setAppearanceLightStatusBars(false);
    }

    /**
     * Reset the scene back to the start state.
     */
    public void resetScene() {
        mainButton.setImageResource(R.drawable.rounded_button_plain_blue);
        messageText.setText("");
        resultPanel.setVisibility(View.INVISIBLE);
        // Clearing the preview drops the previous photo; resultPanel is shown again only after a
        // new selection.
        photoPreview.setImageBitmap(null);

        int id = getResourceId("background_neutral" + prefs.getString("BACKGROUND_SUFFIX", ""), "drawable");
        backgroundView.setImageResource(id);
        // Returning to 0 makes the next rotateSpinner start from upright, so the tilt angles stay
        // absolute.
        spinnerImage.setRotation(0);
        // Does not touch scanning or pendingOutcome; a preset outcome survives a reset.
        readyToScan = false;
    }

    /**
     * Hides or shows the banner container and stores the flag. Clearing the purchase also clears
     * the acknowledged flag so that a later purchase is acknowledged again.
     */
    private void setPurchaseMade(boolean purchaseMade) {
        SharedPreferences.Editor editor = prefs.edit();
        if (purchaseMade) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
            editor.putBoolean("isPurchaseAcknowledged", false);
        }
        editor.putBoolean("isPurchaseMade", purchaseMade);
        editor.apply();
    }

    private boolean shouldShowRatePrompt() {
        // RATE_COUNT cycles from 1 to 9, starting at 1, so the in-app review is offered on the
        // first finished round and again each time the counter wraps back to 1.
        return prefs.getInt("RATE_COUNT", 1) == 1 && isRateEligible();
    }

    private boolean isRateEligible() {
        // A rate prompt needs a network connection, no earlier rating through rateApp, and an
        // installed app rather than an instant app.
        return NetworkUtils.isOnline(this) && !prefs.getBoolean("isRated", false) && !Utils.isInstantApp(this);
    }

    /**
     * Called when the MediaPlayer outcome clip completes. The scan state is cleared before the
     * foreground check so that the buttons unlock even if the activity is paused. With count 1 and
     * eligibility, the review and the result dialog both appear. With eligibility at any other
     * count, the rate dialog replaces the result dialog. Otherwise the result dialog shows.
     */
    private void finishScan() {
        scanning = false;
        setButtonsEnabled(true);

        if (!isReadyForUi()) return;

        if (shouldShowRatePrompt()) {
            launchInAppReview();
            new ResultDialog(this);
        } else if (isRateEligible()) {
            new RateDialog(this);
            incrementRateCount();
        } else {
            new ResultDialog(this);
            incrementRateCount();
        }
    }

    /**
     * Same decision as finishScan, but after a fixed five-second wait instead of a completion
     * event; it follows a recorded clip played through SoundPool.
     */
    private void finishScanDelayed() {
        try {
            new Handler().postDelayed(() -> {
                scanning = false;
                setButtonsEnabled(true);

                if (!isReadyForUi()) return;

                if (shouldShowRatePrompt()) {
                    launchInAppReview();
                    new ResultDialog(this);
                } else if (isRateEligible()) {
                    new RateDialog(this);
                    incrementRateCount();
                } else {
                    new ResultDialog(this);
                    incrementRateCount();
                }
            }, 5000);
        } catch (Exception ignored) {
        }
    }

    private void showSaveError() {
        if (!isReadyForUi()) return;
        Utils.showToast(this, "Error! Not Saved");
    }

    private void updateMenuItems(Menu popup) {
        // Voice recording and the two far outcome entries are offered only when
        // Utils.hasFarOutcomes returns true.
        popup.findItem(R.id.menu_record_voice).setVisible(Utils.hasFarOutcomes());
        popup.findItem(R.id.menu_far_left).setVisible(Utils.hasFarOutcomes());
        popup.findItem(R.id.menu_far_right).setVisible(Utils.hasFarOutcomes());
        boolean isVibrationOn = prefs.getBoolean("VIBRATION", true);
        // Only the vibration entry that switches the current setting is visible.
        popup.findItem(R.id.menu_vibration_off).setVisible(isVibrationOn);
        popup.findItem(R.id.menu_vibration_on).setVisible(!isVibrationOn);

        popup.findItem(R.id.menu_change_background).setVisible(Utils.isEventActive());
        // The price is empty until fetchPrice has stored one, so the title may show no price.
        popup.findItem(R.id.menu_remove_ads).setTitle("Remove adverts " + prefs.getString("IAP_PRICE", ""));
    }

    /**
     * Requests review info and launches the review flow. RATE_COUNT moves on only when the request
     * succeeds, so a failure leaves it at 1 and the next round tries again.
     */
    private void launchInAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(this, reviewInfo);
                incrementRateCount();
            }
        });
    }

    public Bitmap captureRootView() {
        // The bitmap matches the capture area's current size, so this needs a laid-out view on the
        // UI thread. A zero width or height makes createBitmap throw, which both callers catch.
        Bitmap bitmap = Bitmap.createBitmap(
                rootView.getWidth(),
                rootView.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        // draw renders the view and its children into the bitmap, without the status or navigation
        // bars.
        rootView.draw(canvas);
        return bitmap;
    }

    private void showToast(String message) {
        if (!isReadyForUi()) return;
        // Shows the message in a MessageDialog, and only while the activity is in the foreground.
        new MessageDialog(this, message);
    }

    private void acknowledgePurchases(List<Purchase> purchases) {
        boolean isPurchaseAcknowledged = prefs.getBoolean("isPurchaseAcknowledged", false);
        // Skipped once an acknowledgement has been recorded, or when offline; a later resume runs
        // the ownership check again and retries.
        if (isPurchaseAcknowledged || !NetworkUtils.isOnline(this)) return;

        for (Purchase purchase : purchases) {
            AcknowledgePurchaseParams aknParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            // Each purchase token gets its own acknowledgement; the shared listener records
            // success in the preferences.
            billingClient.acknowledgePurchase(aknParams, purchaseAcknowledgeListener);
        }
    }

    private void showSaveSuccess() {
        if (!isReadyForUi()) return;
        Utils.showToast(this, "Saved To Pictures");
    }

    private void startBillingConnection() {
        // A successful setup marks billing ready and checks ownership at once. A disconnect is not
        // handled here; queryProductDetails rebuilds the client when it finds it not ready.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                    queryOwnedPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void initConsent() {
        if (consentRequested) return;
        consentRequested = true;
        // Requests are flagged as coming from users under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(true)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The update runs asynchronously. On success the consent form is loaded and shown when
        // needed, and the form's outcome decides whether ads and analytics start; a form error
        // clears the guard for another try.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this,
                        formError -> {
                            if (formError != null) {
                                consentRequested = false;
                            }
                            if (consentInformation.canRequestAds()) {
                                initAds();
                            }
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
                                initAnalytics();
                        }
                ),
                requestConsentError -> consentRequested = false
        );
        // Checked right away as well, using consent information stored from an earlier session, so
        // returning users get ads without waiting for the update; initAds' guard stops a second
        // initialization.
        if (consentInformation.canRequestAds()) {
            initAds();
        }
        // Analytics starts only when consent is not required; a given or denied consent never
        // starts it here.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            initAnalytics();
        }
    }

    /**
     * Counts 1 up to 9 and then wraps, for example 9 becomes 10 and is stored as 1, so
     * shouldShowRatePrompt holds once every nine counted rounds.
     */
    private void incrementRateCount() {
        int count = prefs.getInt("RATE_COUNT", 1);
        count++;
        if (count >= 10) count = 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RATE_COUNT", count);
        editor.apply();
    }

    private void startDropAnimation() {
        // Moves the character down by the background height / 1.2, for example 1,000 px for a
        // 1,200 px background, over five seconds. REVERSE with one repeat brings it back up, so
        // the end callback fires after ten seconds.
        ObjectAnimator animator = ObjectAnimator.ofFloat(characterImage, "translationY", backgroundView.getHeight() / 1.2f);
        animator.setDuration(5000);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                spinnerImage.setVisibility(View.VISIBLE);

                // The outcome is settled only here, after the drop, so volume presses and menu
                // choices made during the drop still count.
                revealOutcome();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.start();
    }

    private void showHowToPlay() {
        // Shown once per install, and only in the foreground; the stored flag stops it from
        // appearing again.
        boolean isHowToPlayChecked = prefs.getBoolean("HOW_TO_PLAY_CHECKED_2", false);
        if (!isHowToPlayChecked && isReadyForUi()) {
            new HowToPlayDialog(this);
            // Sound 0 plays the intro only while the press-scan hint has not been shown yet.
            playSound(0);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("HOW_TO_PLAY_CHECKED_2", true);
            edit.apply();
        }
    }

    /**
     * Runs once per install after the first photo is ready. Besides the hint, it presets the first
     * outcome when none is set: far right with far outcomes, otherwise right. outcomeChosen stays
     * false, so volume keys can still override it.
     */
    private void showPressScanHint() {
        boolean isPressShown = prefs.getBoolean("isPressScanShown", false);
        if (!isPressShown) {
            showToast(this.getString(R.string.press_scan_hint));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isPressScanShown", true);
            editor.apply();
            if (pendingOutcome == 0) {
                if (Utils.hasFarOutcomes()) {
                    pendingOutcome = 4;
                } else {
                    pendingOutcome = 2;
                }
            }
        }
    }

    /**
     * Sound codes are 0 intro, 1 opening the photo picker, 2 photo ready, 3 scan start, 4 outcome
     * clip, 5 reset and 6 save. Any earlier MediaPlayer clip is stopped and released first. Only
     * code 4 with a bundled clip hooks finishScan to completion; a recorded clip goes to
     * playSoundFile instead.
     */
    private void playSound(int sound) {
        stopPlayback();
        int soundId = 0;

        boolean shouldFinish = false;

        switch (sound) {
            case 0:
                if (!prefs.getBoolean("isPressScanShown", false)) {
                    soundId = R.raw.intro;
                }
                break;
            case 1:
                switch (scanSoundIndex) {
                    case 0:
                        soundId = R.raw.alien_1;
                        break;
                    case 1:
                        soundId = R.raw.alien_2;
                        break;
                    default:
                        soundId = R.raw.alien_3;
                }

                // Rotates the variant: on the third call alien_3 plays and the index wraps to 0.
                scanSoundIndex++;
                if (scanSoundIndex == 3) scanSoundIndex = 0;
                break;
            case 2:
                switch (photoSoundIndex) {
                    case 0:
                        soundId = R.raw.ui_1;
                        break;
                    case 1:
                        soundId = R.raw.ui_2;
                        break;
                    default:
                        soundId = R.raw.ui_3;
                }

                photoSoundIndex++;
                if (photoSoundIndex == 3) photoSoundIndex = 0;
                break;
            case 3:
                soundId = R.raw.intro_boost;
                break;
            case 4:
                switch (pendingOutcome) {
                    case 1:
                        // A recorded clip replaces the bundled ones when its flag is set. The
                        // break leaves the outcome switch with soundId still 0, so no MediaPlayer
                        // starts and playSoundFile handles ending the round.
                        if (prefs.getBoolean("recordingLeft", false)) {
                            playSoundFile("/recordingLeft.3gp");
                            break;
                        }
                        switch (leftSoundIndex) {
                            case 0:
                                soundId = R.raw.left_1;
                                break;
                            case 1:
                                soundId = R.raw.left_2;
                                break;
                            default:
                                soundId = R.raw.left_3;
                        }

                        leftSoundIndex++;
                        // Only outcome clips set this, so only they end the round when playback
                        // completes.
                        shouldFinish = true;
                        if (leftSoundIndex == 3) leftSoundIndex = 0;
                        break;
                    case 2:
                        if (prefs.getBoolean("recordingRight", false)) {
                            playSoundFile("/recordingRight.3gp");
                            break;
                        }
                        switch (rightSoundIndex) {
                            case 0:
                                soundId = R.raw.right_1;
                                break;
                            case 1:
                                soundId = R.raw.right_2;
                                break;
                            default:
                                soundId = R.raw.right_3;
                        }

                        rightSoundIndex++;
                        shouldFinish = true;
                        if (rightSoundIndex == 3) rightSoundIndex = 0;
                        break;
                    case 3:
                        if (prefs.getBoolean("recordingFarLeft", false)) {
                            playSoundFile("/recordingFarLeft.3gp");
                            break;
                        }
                        switch (farLeftSoundIndex) {
                            case 0:
                                // Far clips are found by name; a missing one gives 0, and the
                                // soundId > 0 check below then skips playback.
                                soundId = getResourceId("far_left_1", "raw");
                                break;
                            case 1:
                                soundId = getResourceId("far_left_2", "raw");
                                break;
                            default:
                                soundId = getResourceId("far_left_3", "raw");
                        }

                        farLeftSoundIndex++;
                        shouldFinish = true;
                        if (farLeftSoundIndex == 3) farLeftSoundIndex = 0;
                        break;
                    case 4:
                        if (prefs.getBoolean("recordingFarRight", false)) {
                            playSoundFile("/recordingFarRight.3gp");
                            break;
                        }
                        switch (farRightSoundIndex) {
                            case 0:
                                soundId = getResourceId("far_right_1", "raw");
                                break;
                            case 1:
                                soundId = getResourceId("far_right_2", "raw");
                                break;
                            default:
                                soundId = getResourceId("far_right_3", "raw");
                        }

                        farRightSoundIndex++;
                        shouldFinish = true;
                        if (farRightSoundIndex == 3) farRightSoundIndex = 0;
                        break;
                }
                break;
            case 5:
                soundId = R.raw.whoosh;
                break;
            case 6:
                soundId = R.raw.notification;
        }

        if (soundId > 0) {
            // MediaPlayer.create returns null when the clip cannot be prepared, so the null check
            // skips start in that case.
            mediaPlayer = MediaPlayer.create(this, soundId);

            if (mediaPlayer != null) {
                if (shouldFinish) {
                    mediaPlayer.setOnCompletionListener((mp) -> finishScan());
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Keeps any preset outcome. Otherwise it picks one of four at random with far outcomes; right
     * when the event is active and the last launch date passed under a day ago; otherwise left or
     * right at random. It then tilts the spinner.
     */
    private void revealOutcome() {
        if (pendingOutcome == 0) {
            Random random = new Random();
            if (Utils.hasFarOutcomes()) {
                // nextInt(4) gives 0 to 3, so adding 1 yields an outcome from 1 to 4.
                pendingOutcome = random.nextInt(4) + 1;
            } else if (Utils.isEventActive() && isPastLaunchDates()) {
                pendingOutcome = 2;
            } else {
                pendingOutcome = random.nextInt(2) + 1;
            }
        }

        characterImage.setImageResource(R.drawable.player_flashlight);

        switch (pendingOutcome) {
            case 1:
                // With far outcomes the near tilts shrink from 25 to 10 degrees, leaving room for
                // the 35-degree far tilts.
                rotateSpinner(Utils.hasFarOutcomes() ? -10 : -25);
                break;
            case 2:
                rotateSpinner(Utils.hasFarOutcomes() ? 10 : 25);
                break;
            case 3:
                rotateSpinner(-35);
                break;
            case 4:
                rotateSpinner(35);
                break;
            default:
                scanning = false;
                setButtonsEnabled(true);
        }
    }

    /**
     * Stops and releases the current MediaPlayer and clears the reference; an exception from a
     * player in an invalid state is ignored.
     */
    private void stopPlayback() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    private boolean ensureNetwork() {
        // Returns true when online; otherwise shows the no-internet message and returns false so
        // the menu action is skipped.
        if (NetworkUtils.isOnline(this)) {
            return true;
        }
        showToast(MainActivity.this.getString(R.string.no_internet));
        return false;
    }

    private void releaseSoundPool() {
        try {
            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        } catch (Exception ignored) {
        }
    }

    private final AtomicBoolean analyticsStarted = new AtomicBoolean(false);

    /**
     * Records a successful acknowledgement so that acknowledgePurchases stops sending more. A
     * failed one leaves the flag false, and the next ownership check tries again.
     */
    AcknowledgePurchaseResponseListener purchaseAcknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isPurchaseAcknowledged", true);
                editor.apply();
            }
        }
    };

    private void requestStoragePermission() {
        // When the permission is already granted, the save runs at once. Otherwise request code 0
        // is matched in onRequestPermissionsResult, which saves on grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
            saveScreenshotToGallery();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * An OK result with purchases marks ad removal and acknowledges them. A cancel is silent.
     * Already owned marks ad removal, acknowledges when a list is given and tells the user. Any
     * other code, including OK with a null list, shows the purchase error.
     */
    public void handlePurchaseResultForClient(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            setPurchaseMade(true);
            acknowledgePurchases(purchases);
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            setPurchaseMade(true);
            if (purchases != null) {
                acknowledgePurchases(purchases);
            }
            showToast(getString(R.string.already_purchased));
            return;
        }
        showToast(getString(R.string.purchase_error));
    }

    public void fetchPrice() {
        // The formatted price of the first product's one-time offer is stored as IAP_PRICE on the
        // main thread, where updateMenuItems reads it for the menu title.
        billingClient.queryProductDetailsAsync(buildProductQuery(), (billingResult, productDetailsList) -> {
            if (!productDetailsList.isEmpty()) {
                try {
                    // Store the formatted price on the main thread
                    new Handler(getMainLooper()).post(() -> {
                        String price = productDetailsList.get(0).getOneTimePurchaseOfferDetails().getFormattedPrice();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("IAP_PRICE", price);
                        editor.apply();
                    });
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // prefs must exist before initViews and the billing callbacks, which both read it.
        prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        initViews();

        // Runs after initViews, because ownership results call setPurchaseMade, which changes
        // adContainer.
        initBillingClient();

        applyEdgeToEdge();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a scan with no menu choice, every key press is consumed, so volume keys steer the
        // outcome instead of changing the volume.
        if (scanning && !outcomeChosen) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (Utils.hasFarOutcomes()) {
                    // With far outcomes, switching direction restarts the count. Example: one down
                    // press gives -1, left; a second gives -2, far left; an up press after that
                    // resets to 0 and then 1, right.
                    if (tiltCount > 0) tiltCount = 0;
                    tiltCount--;
                    if (tiltCount == 0) {
                        pendingOutcome = 0;
                    } else {
                        pendingOutcome = tiltCount < -1 ? 3 : 1;
                    }
                } else {
                    // Without far outcomes, the last volume key pressed decides between left and
                    // right.
                    pendingOutcome = 1;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (Utils.hasFarOutcomes()) {
                    if (tiltCount < 0) tiltCount = 0;
                    tiltCount++;
                    if (tiltCount == 0) {
                        pendingOutcome = 0;
                    } else {
                        pendingOutcome = tiltCount > 1 ? 4 : 2;
                    }
                } else {
                    pendingOutcome = 2;
                }
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_share_app) {
            if (ensureNetwork()) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Try '" + this.getString(R.string.app_name) + "' Android app.");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.share_app_text) + " ");
                startActivity(Intent.createChooser(shareIntent, "Share this app!"));
            }
        } else if (id == R.id.menu_more_apps) {
            if (ensureNetwork()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(this.getString(R.string.more_apps_url)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (isReadyForUi()) Utils.showToast(this, "Error! Unable to show");
                }
            }
        } else if (id == R.id.menu_record_voice) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, RecordVoiceFragment.newInstance(), "fragRecordYourVoice").commit();
        } else if (id == R.id.menu_remove_ads) {
            if (ensureNetwork()) {
                queryProductDetails();
            }
        } else if (id == R.id.menu_left) {
            // A menu choice fixes the outcome and locks out volume keys until showResult clears
            // outcomeChosen; it can be made before a scan starts.
            pendingOutcome = 1;
            outcomeChosen = true;
        } else if (id == R.id.menu_right) {
            pendingOutcome = 2;
            outcomeChosen = true;
        } else if (id == R.id.menu_far_left) {
            pendingOutcome = 3;
            outcomeChosen = true;
        } else if (id == R.id.menu_far_right) {
            pendingOutcome = 4;
            outcomeChosen = true;
        } else if (id == R.id.menu_vibration_off) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("VIBRATION", false);
            edit.apply();
        } else if (id == R.id.menu_vibration_on) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("VIBRATION", true);
            edit.apply();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            //deprecated in API 26
            vibrator.vibrate(500);
        } else if (id == R.id.menu_change_background) {
            // Switches the suffix between "" and "_1", updates the neutral background at once and
            // stores the suffix, which the result backgrounds use too.
            String background_suffix = prefs.getString("BACKGROUND_SUFFIX", "").equals("") ?
                    "_1" : "";
            int backgroundId = getResourceId("background_neutral" + background_suffix, "drawable");
            backgroundView.setImageResource(backgroundId);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("BACKGROUND_SUFFIX", background_suffix);
            edit.apply();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag makes isReadyForUi false, so delayed callbacks skip dialogs and
        // fragment commits while paused.
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            return;
        }

        // Request code 0 is the storage request from requestStoragePermission; a denial explains
        // how to grant the permission in the settings.
        if (requestCode == 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveScreenshotToGallery();
            } else {
                new PermissionDialog(this, "Allow permission to access storage in device settings to use this feature.");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.resumed = true;
        // Ownership is checked again on every resume; before billing setup succeeds, the call does
        // nothing.
        queryOwnedPurchases();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here as well as in onResume so that showHowToPlay, which runs next, passes
        // isReadyForUi before onResume.
        this.resumed = true;
        initConsent();
        showHowToPlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any MediaPlayer clip when the activity is no longer visible.
        stopPlayback();
    }

    @Override
    public void shareResult() {
        // Writes screenshot.png on a background thread before the share intent is built from the
        // same file; an instant app still writes the file but is asked to install instead of
        // sharing.
        saveScreenshotFile();

        if (Utils.isInstantApp(this)) {
            if (installGameDialog != null) installGameDialog.dismiss();
            installGameDialog = new InstallGameDialog(this, "To share your results please install the game!");
            return;
        }

        Uri uri = createScreenshotUri();
        if (uri != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "title");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the app chosen in the share sheet open the FileProvider URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share Image"));
        } else {
            if (isReadyForUi())
                Utils.showToast(this, "Error! Unable To Share Result");
        }
    }

    @Override
    public void openAppSettings() {
        // Opens this app's system details page so that a denied storage permission can be granted
        // there.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void rateApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.rate_app_url)));
            startActivity(intent);

            // isRated is stored only after the store page opens, which then stops both rate
            // prompts through isRateEligible.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isRated", true);
            editor.apply();
        } catch (ActivityNotFoundException e) {
            if (isReadyForUi())
                Utils.showToast(this, "Error! Unable to open");
        }
    }

    @Override
    public void markFirstGo() {
        // Sets IsFirstGo to true the first time it is called; later calls leave it unchanged.
        boolean firstGoMarked = prefs.getBoolean("IsFirstGo", false);
        if (!firstGoMarked) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsFirstGo", true);
            editor.apply();
        }
    }

    @Override
    public void showInterstitial() {
        // Shows a cached interstitial only when ads have not been removed; the show callback
        // clears the reference so that the next photo selection loads another.
        if (!prefs.getBoolean("isPurchaseMade", false) && interstitialAd != null) {
            interstitialAd.show(MainActivity.this);
        }
    }

    /**
     * Show the prompt to install the full game.
     */
    @Override
    public void installGame() {
        if (NetworkUtils.isOnline(this)) {
            String URL = this.getString(R.string.game_install_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Opens the instant-app install prompt for the game URL with request code 7 and the
            // given referrer string; offline, the no-internet message shows instead.
            InstantApps.showInstallPrompt(this, intent, 7, "InstallApiActivity");
        } else {
            showToast(this.getString(R.string.no_internet));
        }
    }

    @Override
    public void onPhotoSelected(Uri uri, String displayText) {
        // Selections during the two-second delay are ignored. userName is replaced even when no
        // photo URI comes with the selection.
        if (!pickingPhoto) {
            pickingPhoto = true;
            userName = displayText;

            try {
                // After two seconds, a photo arms the scan: the panel is shown, the scan button
                // image is set, the sound plays, readyToScan is set and the first-run hint may
                // preset the outcome. The picker fragment is removed either way. If the activity
                // is in the background by then, none of this happens.
                new Handler().postDelayed(() -> {
                    pickingPhoto = false;
                    if (!isReadyForUi()) return;
                    if (uri != null) {
                        resultPanel.setVisibility(View.VISIBLE);
                        mainButton.setImageResource(R.drawable.rounded_button_scan);
                        playSound(2);
                        readyToScan = true;
                        showPressScanHint();
                    }
                    dismissFragment("fragPhotoPicker");
                }, 2000);

                if (uri != null) {
                    // Both caches are skipped so that a URI whose content has changed is loaded
                    // again instead of showing an old image.
                    RequestOptions glideOption = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true);

                    Glide.with(this)
                            .load(uri)
                            .apply(glideOption)
                            .placeholder(R.drawable.placeholder_photo)
                            .into(photoPreview);

                    // Preloads an interstitial once a photo is chosen, so one may be ready when
                    // the result dialog asks for it.
                    loadInterstitialAd();
                }

            } catch (Exception ignored) {
            }
        }
    }

    private void initAnalytics() {
        // getInstance starts analytics collection; the atomic guard lets it run once even though
        // initConsent can call this from two paths.
        if (analyticsStarted.getAndSet(true)) return;
        FirebaseAnalytics.getInstance(this);
    }
}
