/*
 * Runs the app's main screen: a fragment container under a custom toolbar with a title, a search
 * field, and night-mode and menu buttons, plus static helpers that other screens call. onCreate
 * asks for a language on the first run. After that it either prepares the database with InitTask
 * or shows the start fragment and delays setupViews until the entry animations have had time to
 * run. navigate maps an action string to one fragment transaction and a set of toolbar buttons,
 * and onBackPressed with currentFragmentTag recomputes those buttons from the fragment now
 * showing. Theme state lives in default SharedPreferences (nightMode, backgroundColorCustom), is
 * mirrored in the nightMode field and is resynced in onResume.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdiveryBannerCallback;
import com.adivery.sdk.BannerType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapter.StringArrayAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.BugReportDialog;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.ErrorReportDialog;
import com.dalverex.nebesht.dialogs.LanguageDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.BugReportService;
import com.dalverex.nebesht.ui.DatabaseCopier;
import com.dalverex.nebesht.ui.ImageHelper;
import com.dalverex.nebesht.ui.LanguageHelper;
import com.dalverex.nebesht.ui.MainMenuPopup;
import com.dalverex.nebesht.ui.PrintHelper;
import com.dalverex.nebesht.ui.ThemeMenuPopup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implements FragmentHost so fragments can ask for screen changes through navigate. Several static
 * fields below are filled in onCreate from resources and read by static helpers, so they keep
 * their Java defaults (zero or null) until some MainActivity has run onCreate in the process.
 */
public class MainActivity extends BaseActivity implements FragmentHost {

    public static int highlightColor;
    /**
     * Pixel values read with getDimension, which is why animateTitleChange applies them with
     * COMPLEX_UNIT_PX; treating them as sp would scale them a second time.
     */
    public static float microTextSize, smallTextSize, mediumTextSize, largeTextSize;
    /**
     * Platform animation durations in ms, filled in onCreate. Static helpers such as showLoading,
     * animateViewSlide and flipAnim use them, so before any onCreate they get zero durations and
     * jump straight to their end state.
     */
    public static int shortAnimTime, mediumAnimTime, longAnimTime;
    // Fixed timings in ms for screens that need them as constants: one fade, the unit of the
    // staggered delays, and the short wait before a follow-up step.
    public static final int ANIM_DURATION = 400, ANIM_STEP = 200, DELAY_SHORT = 300;
    /**
     * appName is picked in onCreate from appLang and reused as clip label, chooser title and
     * dialog title. appLang holds the normalized saved language and is compared with preferences
     * in restartIfLanguageChanged.
     */
    public static String appName, appLang;
    /**
     * True when no language was saved; onCreate then returns before any view is looked up, so
     * onResume checks this flag before touching views or preferences-driven UI.
     */
    private boolean firstRun;

    public boolean isSearchPending = false;
    /**
     * Identifiers remembered by performSearch just before opening search results; -1 means none.
     * Setting one always resets the other to -1.
     */
    public long lastNameId = -1,
            lastTitleId = -1;
    /**
     * The context passed to attachBaseContext, kept for PrintHelper in printContent.
     */
    private Context baseContext;

    /**
     * Per-instance mirror of the nightMode preference. toggleNightMode and syncThemeState flip it,
     * and the color animations use it to pick their start and end colors.
     */
    private boolean nightMode = false;
    private boolean keepScreenOn = false;
    /**
     * True while the search field is expanded. onSearchClick and onSearchCancelClick both just
     * invert it, so searchButton.callOnClick toggles the state rather than forcing it closed.
     */
    private boolean searchActive = false;

    // UI controls
    private int statusBarColor;
    private ImageButton searchButton,
            searchCancelButton,
            logoButton,
            nightModeButton,
            menuButton;
    private TextView titleView;
    private AutoCompleteTextView searchView;

    // Search history
    private Set<String> searchHistory;
    /**
     * Rebuilt by refreshSearchHistory on each change because the adapter gets a list copy of
     * searchHistory; adding to the set alone does not change the dropdown.
     */
    private StringArrayAdapter searchHistoryAdapter;

    // Ads
    private FrameLayout adContainer;
    /**
     * Created only on the AdMob path and null with the Adivery banner, hence the null checks in
     * onPause, onResume and onDestroy.
     */
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("MainActivity");
        // Set theme before the activity is created
        setTheme(R.style.AppMain);

        // Fetched before super.onCreate and captured by the language dialog callback below.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Initialize BaseActivity
        super.onCreate(savedInstanceState);

        // Init AdMob SDK
        MobileAds.initialize(this);
        
        // Init Adivery ad network
        Adivery.configure(getApplication(), getString(R.string.app_ad_adivery_id_main));

        // Determine app's language
        appLang = AppUtils.normalizeLang(preferences.getString("appLang", ""));
        // An empty normalized language marks the first run: the dialog is shown and the rest of
        // onCreate is skipped. applyLanguage then saves the choice and recreates the activity, so
        // onCreate runs again with a language set.
        firstRun = appLang.isEmpty();
        if (firstRun) {
            // Select a language first
            new LanguageDialog(this, language -> applyLanguage(preferences, language)).show();
            return;
        }

        // Determine night mode, then set it up
        nightMode = isNightMode(this);
        // -1 means no mode was ever saved; it becomes 4 on Android Q and later and 1 before. Case
        // 1 forces day, 2 forces night, and 4 stores itself and copies
        // SettingsActivity.isNightMode into the preference. Any other value, such as 3, keeps the
        // stored nightMode as it is.
        int displayMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("displayMode", -1);
        if (displayMode == -1)
            displayMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? 4 : 1;
        switch (displayMode) {
            case 1:
                // Day mode
                if (nightMode) {
                    PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .edit().putBoolean("nightMode", false).apply();
                    nightMode = false;
                }
                break;
            case 2:
                // Night mode
                if (!nightMode) {
                    PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .edit().putBoolean("nightMode", true).apply();
                    nightMode = true;
                }
                break;
            case 4:
                // System default
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .edit().putInt("displayMode", 4).apply();
                boolean sysMode = SettingsActivity.isNightMode(this);
                PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .edit().putBoolean("nightMode", sysMode).apply();
                nightMode = sysMode;
                break;
        }

        // Use correct status bar color, then set the content view
        statusBarColor = ContextCompat.getColor(this, R.color.colorDefault);
        // statusBarColor starts as colorDefault, not the saved custom color; if a custom color is
        // saved, the first syncThemeState in onResume sees the difference and reapplies the theme.
        setContentView(R.layout.activity_main);
        // Sets content, toolbar and status bar color at once from preferences, with no animation,
        // right after the layout exists.
        applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ma_ActionBar));

        // Find buttons
        searchButton = findViewById(R.id.ib_ma_Search);
        searchCancelButton = findViewById(R.id.ib_ma_SearchCancel);
        logoButton = findViewById(R.id.ib_ma_Logo);
        nightModeButton = findViewById(R.id.ib_ma_NightMode);
        menuButton = findViewById(R.id.ib_ma_Menu);

        // Find title's view
        titleView = findViewById(R.id.tv_ma_Title);

        // Find search bar
        searchView = findViewById(R.id.actv_ma_Search);

        // Configure the support action bar
        ActionBar actionBar = getSupportActionBar();
        // The layout carries its own toolbar (rl_ma_ActionBar), so the support action bar is
        // hidden.
        if (actionBar != null)
            actionBar.hide();

        // Find highlight color
        highlightColor = ContextCompat.getColor(this, R.color.highlightColor);

        // Extract dimension values
        microTextSize = getResources().getDimension(R.dimen.textMicro);
        smallTextSize = getResources().getDimension(R.dimen.textSmall);
        mediumTextSize = getResources().getDimension(R.dimen.textMedium);
        largeTextSize = getResources().getDimension(R.dimen.textLarge);

        // Extract integer values
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mediumAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        longAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);

        // Set title's content
        appName = getString("fa".equalsIgnoreCase(appLang) ? R.string.app_name_fa : R.string.app_name_en);
        titleView.setText(appName);

        // Check whether the database is ready
        DBMain dbMan = new DBMain(this);
        // This temporary DBMain only checks the database. It is closed on the usable path, while
        // InitTask opens its own connection on the other path.
        if (!dbMan.isDatabaseUsable()) {
            // Check free space on the data partition (in MB), then inform user
            long freeSpace = Environment.getDataDirectory().getUsableSpace() / 1024L / 1024L;
            if (freeSpace < 8L) {
                // Inform the user
                applyDialogBackground(this);
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.stat_sys_warning)
                        .setTitle(R.string.msg_error)
                        .setMessage(getString(R.string.msg_file_space, AppUtils.toLocalDigits(String.valueOf(8L))))
                        .setCancelable(false)
                        .setNeutralButton(R.string.mnu_exit, (dialog, which) -> onExitDialogClick(dialog, which))
                        .show();
            } else {
                // Unzip database
                findViewById(R.id.ll_ma_FirstRun).setVisibility(View.VISIBLE);

                // InitTask prepares the database off the main thread and drives pb_ma_Unzip with
                // percentages. On success it hides the first-run panel, calls setupViews and opens
                // the start fragment itself, because this path schedules no onStartupComplete.
                new InitTask(this).execute();
            }
        } else {
            // Close temporary connection
            dbMan.close();

            // Everything is perfect, continue to start fragment
            navigate("AP_START", null, null);

            // Check possible shortcut
            Bundle extras = getIntent().getExtras();
            // These extras come from the app widget. Each shortcut needs its action extra, from
            // equal to appWidget, and the matching intent action. The search and poem shortcuts
            // replace the start fragment just committed, again without a back stack entry.
            if (null != extras) {
                String action = extras.getString("action");
                String from = extras.getString("from");

                String intentAction = getIntent().getAction();
                if ("gotoApp".equalsIgnoreCase(action) && "appWidget".equalsIgnoreCase(from))
                    "com.dalverex.nebesht.action.gotoapp".equalsIgnoreCase(intentAction);
                if ("gotoSearch".equalsIgnoreCase(action) && "appWidget".equalsIgnoreCase(from)) {
                    if ("com.dalverex.nebesht.action.search".equalsIgnoreCase(intentAction)) {
                        navigate("AP_GOTO_SEARCH_FROM_WIDGET", null, SearchFragment.createArgs(""));
                    }
                }
                if ("gotoPoem".equalsIgnoreCase(action) && "appWidget".equalsIgnoreCase(from)) {
                    if ("com.dalverex.nebesht.action.gotopoem".equalsIgnoreCase(intentAction)) {
                        long nameId = getIntent().getExtras().getLong("nameId");
                        // getLong gives 0 when nameId is absent, so a missing id opens nothing and
                        // the start fragment stays.
                        if (nameId > 0)
                            navigate("AP_GOTO_LINES_FROM_WIDGET", null, LinesFragment.newArgs(nameId, -1, "", false, false, false));
                    }
                }
            }

            // Setup UI controls
            new Handler(getMainLooper()).postDelayed(() -> onStartupComplete(), shortAnimTime * 8 + longAnimTime * 2);
        }
    }

    /**
     * The R.bool.adivery_ad resource picks the network: true requests an Adivery banner, false an
     * adaptive AdMob banner.
     */
    private void loadBannerAd() {
        if (getResources().getBoolean(R.bool.adivery_ad))
            loadAdiveryBanner();
        else
            loadAdMobBanner();
    }

    /**
     * Fades the night-mode button out, swaps padding and icon while it is invisible, then fades it
     * back in, each half lasting shortAnimTime. The night icon is shown while nightMode is false
     * and the day icon while it is true.
     */
    private void animateNightModeIcon() {
        // Animate button's icon change
        ObjectAnimator animator = ObjectAnimator.ofFloat(nightModeButton, View.ALPHA, 1f, 0f);
        animator.setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // 15 dp in pixels; at density 2.0 this is 30 px on every side.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                nightModeButton.setPadding(padding, padding, padding, padding);
                nightModeButton.setImageResource(!nightMode ? R.drawable.ic_night_mode : R.drawable.ic_day_mode);

                ObjectAnimator animator = ObjectAnimator.ofFloat(nightModeButton, View.ALPHA, 0f, 1f);
                animator.setDuration(shortAnimTime);
                animator.start();
            }
        });

        nightModeButton.clearAnimation();
        animator.start();
    }

    /**
     * Used after a custom color is picked. Content and toolbar animate from the other mode's color
     * to the current one over three longAnimTime, the toolbar starting one longAnimTime later,
     * while the status bar changes at once. In night mode the target is the overlay color, so a
     * new custom color shows only after returning to day mode.
     */
    private void refreshThemeColors() {
        // Get colors
        int defaultColor = ContextCompat.getColor(this, R.color.colorDefault);
        int customColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("backgroundColorCustom", defaultColor);
        int darkColor = ContextCompat.getColor(this, R.color.colorOverlay);

        // Animate main container's bg.
        animateBackgroundColor(findViewById(android.R.id.content), nightMode ? customColor : darkColor, nightMode ? darkColor : customColor, longAnimTime * 3, 0);

        // Animate action bar's bg.
        animateBackgroundColor(findViewById(R.id.rl_ma_ActionBar), nightMode ? customColor : darkColor, nightMode ? darkColor : customColor, longAnimTime * 3, longAnimTime);

        // Animate status bar's bg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(nightMode ? darkColor : customColor);
    }

    /**
     * The overlay color when nightMode is stored as true, otherwise backgroundColorCustom, which
     * falls back to colorDefault when never set. Preferences are read on each call, so changes
     * made by other screens show up.
     */
    public static int getBackgroundColor(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean nightMode = preferences.getBoolean("nightMode", false);
        int defaultColor = ContextCompat.getColor(context, R.color.colorDefault);
        int bgColor = preferences.getInt("backgroundColorCustom", defaultColor);
        int darkColor = ContextCompat.getColor(context, R.color.colorOverlay);
        return nightMode ? darkColor : bgColor;
    }

    /**
     * Run from onResume to catch theme changes made elsewhere. A stored night flag that differs
     * from the field applies colors without animation and flips the field and icon. A changed
     * custom color is caught by comparing with statusBarColor, the last color recorded here.
     */
    private void syncThemeState() {
        // Sync night & day mode
        boolean actualNightMode = isNightMode(this);
        if (actualNightMode != nightMode) {
            applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ma_ActionBar));
            nightMode = !nightMode;
            animateNightModeIcon();
        }

        // Sync status-bar's color
        if (statusBarColor != getBackgroundColor(this)) {
            applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ma_ActionBar));
            statusBarColor = getBackgroundColor(this);
        }
    }

    /**
     * Finishes the toolbar and schedules the deferred start-up work; called from onStartupComplete
     * or InitTask.onPostExecute. The title check reads laid-out heights: a line height of 40 px in
     * a 70 px tall title gives 76 > 70, so the title is limited to one line; before layout the
     * height is 0 and the limit would always apply.
     */
    @SuppressLint({"ClickableViewAccessibility", "RestrictedApi"})
    private void setupViews() {
        // Handle screen on
        keepScreenOn = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("keepScreenLight", false);
        // The same preference is read again in onResume, and onDestroy clears the flag.
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Update night mode button's icon
        animateNightModeIcon();

        // Set night mode button click action
        nightModeButton.setOnClickListener(view -> onNightModeClick(view));

        // Set search button click action
        searchButton.setOnClickListener(view -> onSearchClick(view));

        // Set search cancel button click action
        searchCancelButton.setOnClickListener(view -> onSearchCancelClick(view));

        // Set menu button click action
        menuButton.setOnClickListener(view -> onMenuClick(view));

        // Set title click event
        if (1.9d * titleView.getLineHeight() > titleView.getHeight()) {
            // Limit the title to one line when two lines don't fit
            titleView.setMaxLines(1);
        }
        titleView.setOnClickListener(view -> onTitleClick(view));

        // Setup search text view
        searchView.setOnEditorActionListener((view, actionId, event) -> onSearchEditorAction(view, actionId, event));

        // Taps on the field's compound drawables go to onSearchTouch; the editor action listener
        // above covers the keyboard's go, done and search keys.
        searchView.setOnTouchListener((v, event) -> onSearchTouch(v, event));

        // History suggestions appear from the first typed character.
        searchView.setThreshold(1);

        // true reloads the history from preferences before the adapter is bound.
        refreshSearchHistory(true);

        // Follow-up steps are staggered: news right after this pass, the last-error check after
        // three longAnimTime, ads after five and the update check after ten. Every step returns
        // early once the activity is finishing.
        new Handler(getMainLooper()).post(() -> {
            // Check whether we should show update news or not
            showUpdateNewsIfNeeded();
        });

        new Handler(getMainLooper()).postDelayed(() -> {
            checkLastErrorDelayed();
        }, longAnimTime * 3);

        new Handler(getMainLooper()).postDelayed(() -> {
            // Check banner ad
            loadAdsIfAlive();
        }, longAnimTime * 5);

        new Handler(getMainLooper()).postDelayed(() -> {
            checkForUpdatesDelayed();
        }, longAnimTime * 10);
    }

    /**
     * Returning true on ACTION_UP keeps the field from handling that tap. A tap at or right of
     * getRight minus the end drawable's width is swallowed with no action. A tap within the start
     * drawable's width from the left runs performSearch, and any other touch falls through to
     * normal editing.
     */
    private boolean onSearchTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (searchView.getCompoundDrawables()[2] != null && event.getX() >= searchView.getRight() - searchView.getCompoundDrawables()[2].getBounds().width()) {
                //Clear button is click
                return true;
            } else if (searchView.getCompoundDrawables()[0] != null && event.getX() <= searchView.getCompoundDrawables()[0].getBounds().width()) {
                performSearch(view);
                return true;
            }
        }
        return false;
    }

    /**
     * Opening the store is posted to run after this click callback returns; the dialog is
     * dismissed right away.
     */
    private void onUpdateConfirm(DialogInterface dialog, int which) {
        // Launch PlayStore
        new Handler(getMainLooper()).post(() -> openStoreRating());
        dialog.dismiss();
    }

    /**
     * The finishing check covers the wait between scheduling in setupViews and running.
     */
    private void checkForUpdatesDelayed() {
        if (isFinishing())
            return;
        checkForUpdatesNow();
    }

    /**
     * Same guard as checkForUpdatesDelayed, for the last-error prompt.
     */
    private void checkLastErrorDelayed() {
        if (isFinishing())
            return;
        showLastErrorDialog();
    }

    /**
     * The only button of the low-space dialog; because the dialog cannot be cancelled, ending the
     * activity is the only way out.
     */
    private void onExitDialogClick(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Shown when InitTask reports failure. The message gets the same 8 MB figure as the low-space
     * warning, in local digits, and the only button finishes the activity.
     */
    private void showDatabaseError() {
        if (isFinishing())
            return;
        applyDialogBackground(this);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setTitle(R.string.msg_error)
                .setMessage(getString(R.string.msg_db_failure, AppUtils.toLocalDigits(String.valueOf(8L))))
                .setCancelable(false)
                .setNeutralButton(R.string.mnu_exit, (dialog, which) -> onExitConfirm(dialog, which))
                .show();
    }

    /**
     * The container is left as laid out until the callback reports: GONE on failure, VISIBLE with
     * the banner view added on success. No request is made when isAdsAllowed returns false.
     */
    private void loadAdiveryBanner() {
        if (isFinishing()) {
            return;
        }

        adContainer = findViewById(R.id.fl_ma_adContainer);
        // Nothing to do without an ad container
        if (adContainer == null) {
            return;
        }

        // Load new advertising banner
        if (isAdsAllowed()) {
            Adivery.requestBannerAd(this, getString(R.string.banner_ad_adivery_id_main), BannerType.LARGE_BANNER, new AdiveryBannerCallback() {
                @Override
                public void onAdLoadFailed(int errorCode) {
                    super.onAdLoadFailed(errorCode);
                    adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(View view) {
                    super.onAdLoaded(view);
                    adContainer.setVisibility(View.VISIBLE);
                    adContainer.addView(view);
                }
            });
        }
    }

    /**
     * The adaptive size needs the container width in dp: a container 1080 px wide at density 2.75
     * gives 1080 / 2.75 = 392 dp after truncation. A zero width, as before layout, falls back to
     * the screen width.
     */
    private void loadAdMobBanner() {
        // Find ad view
        adContainer = findViewById(R.id.fl_ma_adContainer);
        // Nothing to do without an ad container
        if (adContainer == null) {
            return;
        }

        // Create new ad view
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id_main));

        // Add new ad view
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // Find new ad view size
        float density = getResources().getDisplayMetrics().density;
        float adWidthPixels = adContainer.getWidth();

        // Sometimes calculated width is zero, use screen width instead
        if (adWidthPixels == 0)
            adWidthPixels = AppUtils.getScreenWidth(this);

        int adWidth = (int) (adWidthPixels / density);

        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, adWidth);
        adView.setAdSize(adSize);
        // The container stays GONE until onAdLoaded, so a failed or skipped request leaves no
        // empty gap.
        adContainer.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                adContainer.setVisibility(View.GONE);
                super.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // The listener is attached before loadAd so the first result is observed; without
        // permission the view stays in the container but hidden.
        if (isAdsAllowed()) {
            // Load new ad view content
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    public static boolean isAdsAllowed() {
        if ("playStoreFerdosi".toLowerCase(Locale.US).startsWith("cafebazar")) {
            Calendar limitDate = Calendar.getInstance();
            limitDate.set(Calendar.YEAR, 2019);
            limitDate.set(Calendar.MONTH, 4);
            limitDate.set(Calendar.DAY_OF_MONTH, 28);
            if (System.currentTimeMillis() < limitDate.getTimeInMillis()) {
                return false;
            }
        }
        return true;
    }

    private void loadAdsIfAlive() {
        if (isFinishing()) {
            return;
        }

        // Check banner ad
        loadBannerAd();
    }

    /**
     * With fromFile true, history is reloaded from the searchHistoryTop set and copied; false
     * reuses the in-memory set. Either way a new adapter over a list copy is bound, so suggestions
     * follow HashSet iteration order, not the order of searches.
     */
    private void refreshSearchHistory(boolean fromFile) {
        if (fromFile) {
            Set<String> saved = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getStringSet("searchHistoryTop", new HashSet<>());
            // Work on a copy, the set returned by preferences must not be modified
            searchHistory = saved == null ? null : new HashSet<>(saved);
        }
        if (searchHistory == null)
            searchHistory = new HashSet<>();
        searchHistoryAdapter = new StringArrayAdapter(this, R.layout.item_search_history, new ArrayList<>(searchHistory));
        searchView.setAdapter(searchHistoryAdapter);
    }

    /**
     * An empty set is never written, so an empty in-memory history leaves whatever was stored
     * before.
     */
    private void saveSearchHistory() {
        if (searchHistory == null || searchHistory.size() < 1)
            return;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        e.putStringSet("searchHistoryTop", searchHistory);
        e.apply();
    }

    /**
     * Nothing is added once the set holds more than 20 entries, so it can reach 21: a set of 20
     * still accepts one more. Empty and case-insensitive duplicate queries are skipped via
     * isInSearchHistory; a new entry rebinds the adapter and saves the set.
     */
    private void addToSearchHistory(String keyword) {
        if (searchHistory.size() > 20) {
            return;
        }
        if (isInSearchHistory(keyword)) {
            return;
        }
        searchHistory.add(keyword);
        searchHistoryAdapter.notifyDataSetChanged();
        refreshSearchHistory(false);
        saveSearchHistory();
    }

    /**
     * Null or empty counts as already present, so it is never stored. The comparison ignores case,
     * so a stored Abc blocks abc.
     */
    private boolean isInSearchHistory(String keyword) {
        if (keyword == null || keyword.isEmpty())
            return true;
        for (String w : searchHistory) {
            if (w.equalsIgnoreCase(keyword))
                return true;
        }
        return false;
    }

    /**
     * Resolves the resource and shows it as a long snackbar over the content; a string that is
     * blank after trimming shows nothing.
     */
    public static void showSnackbarResource(AppCompatActivity activity, int resId) {
        if (activity == null || activity.isFinishing())
            return;
        String msg = activity.getString(resId);
        if (!msg.trim().isEmpty())
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
    }

    /**
     * The message snackbar appears even when the layout has no progress bar. The bar is made
     * visible before the fade so a fade-out can be seen, and it is set GONE only when a hide
     * finishes. The spinner is tinted white with SRC_IN on each call.
     */
    public static void showLoading(AppCompatActivity activity, boolean show, String message) {
        if (activity == null || activity.isFinishing())
            return;
        ProgressBar progressBar = activity.findViewById(R.id.pb_ma_Loading);
        if (message != null && !message.trim().isEmpty())
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        if (progressBar == null)
            return;
        if (progressBar.getIndeterminateDrawable() != null)
            progressBar.getIndeterminateDrawable().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN));
        progressBar.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, View.ALPHA, show ? 0f : 1f, show ? 1f : 0f);
        animator.setInterpolator(show ? new AccelerateInterpolator() : new DecelerateInterpolator());
        animator.setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * From Android R the status bar is hidden or shown through the window's insets controller;
     * earlier versions set or clear FLAG_FULLSCREEN instead.
     */
    public static void setFullscreen(BaseActivity activity, boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @SuppressLint("WrongConstant")
            WindowInsetsController controller = activity.getWindow().getInsetsController();
            if (controller != null)
                if (fullscreen)
                    controller.hide(WindowInsets.Type.statusBars());
                else
                    controller.show(WindowInsets.Type.statusBars());
        } else
            if (fullscreen)
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The instant counterpart of the color animations: content, toolbar and, from Lollipop, the
     * status bar all take getBackgroundColor at once.
     */
    public static void applyThemeColors(AppCompatActivity activity, View mainView, View actionBar) {
        int color = getBackgroundColor(activity);
        mainView.setBackgroundColor(color);
        actionBar.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            activity.getWindow().setStatusBarColor(color);
    }

    /**
     * Error dialog tinted like the others; its OK button has a null listener, so it only closes
     * the dialog.
     */
    public static void showSafError(AppCompatActivity activity) {
        if (activity == null || activity.isFinishing())
            return;
        applyDialogBackground(activity);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_error)
                .setMessage(R.string.msg_saf_error)
                .setNeutralButton(R.string.msg_ok, null)
                .show();
    }

    /** A short vibration, e.g. before a delete confirmation. */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50);
    }

    private void onExitConfirm(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Same toggle as onSearchClick; the cancel button is shown only while searching, so here the
     * toggle closes the search.
     */
    private void onSearchCancelClick(View view) {
        searchActive = !searchActive;
        updateSearchUi();
    }

    /**
     * Any of the three editor actions submits the field; other actions return false and are left
     * to the default handling.
     */
    private boolean onSearchEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch(searchView);
            return true;
        }
        return false;
    }

    /**
     * A trimmed query shorter than two characters only shows a snackbar. On the lines screen the
     * query is highlighted there and not stored. Elsewhere the source screen's id is remembered,
     * the query goes to history and the top search screen opens with it. searchButton.callOnClick
     * toggles searchActive, closing the field on the assumption that it is open.
     */
    private void performSearch(View view) {
        // Get search query
        String query = searchView.getText().toString().trim();

        // Get current fragment
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);

        // Check current fragment & fetch search query
        if ("FRAG_TAG_LINES".equals(currentFragmentTag())) {
            // Search query should not be smaller than two characters
            if (query.length() < 2) {
                AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_search_error_text2, Snackbar.LENGTH_LONG);
                return;
            }

            // Collapse search view
            searchButton.callOnClick();

            // Hide keyboard
            AppUtils.hideKeyboard(view);

            // Highlight searched query
            if (fragment instanceof LinesFragment) {
                LinesFragment linesFragment = (LinesFragment) fragment;
                linesFragment.highlightSearch(query);
            }
        } else {
            // Search query should not be smaller than two characters
            if (query.length() < 2) {
                AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_search_error_text, Snackbar.LENGTH_LONG);
                return;
            }

            // Collapse search view
            searchButton.callOnClick();

            // Hide keyboard
            AppUtils.hideKeyboard(view);

            // Remember the last search's target id
            if (fragment instanceof TitlesFragment) {
                // From a titles screen reached from another titles screen, parentId is kept as
                // lastTitleId; from anywhere else it is kept as lastNameId.
                TitlesFragment f = (TitlesFragment) fragment;
                if ("FRAG_TAG_TITLES".equals(f.from)) {   // Keep Titles Id or Names Id
                    lastTitleId = f.parentId;
                    lastNameId = -1;
                }
                else {
                    lastNameId = f.parentId;
                    lastTitleId = -1;
                }
            }
            // From a names screen its nameId is stored as lastTitleId and lastNameId is reset.
            if (fragment instanceof NamesFragment) { // Keep Titles Id
                lastTitleId = ((NamesFragment) fragment).nameId;
                lastNameId = -1;
            }

            // Save search to history
            addToSearchHistory(query);

            // Go to search fragment
            navigate("AP_GOTO_TOP_SEARCH", null, SearchFragment.createArgs(query));
        }
    }

    private void onSearchClick(View view) {
        searchActive = !searchActive;
        updateSearchUi();
    }

    /**
     * On opening, the search button and title collapse vertically while the field grows
     * horizontally, and the menu button hides without animation; closing reverses this. The focus
     * calls are wrapped so a failure there still lets the keyboard toggle.
     */
    private void updateSearchUi() {
        // Animate buttons
        animateScaleYVisibility(searchButton, !searchActive);
        animateScaleYVisibility(searchCancelButton, searchActive);
        animateScaleXVisibility(searchView, searchActive);
        animateScaleYVisibility(titleView, !searchActive);
        menuButton.setVisibility(searchActive ? View.GONE : View.VISIBLE);

        // Update search view
        if (searchActive) {
            try {
                // Set keyboard on search view
                searchView.requestFocus();
                searchView.selectAll();
            } catch (Exception e) {
                // ignore any error
            }
            AppUtils.toggleKeyboard(this);
        } else {
            AppUtils.hideKeyboard(searchView);
        }
    }

    /**
     * A dialog with the full title opens only when the title wraps or the lines screen is showing.
     * The ' > ' separators become line breaks, so 'A > B' shows as two lines, and the dialog
     * offers copying.
     */
    private void onTitleClick(View view) {
        if (titleView.getLineCount() > 1 || "FRAG_TAG_LINES".equals(currentFragmentTag())) {
            String title = titleView.getText().toString().replace(" > ", "\n");
            showTextDialog(title, true);
        }
    }

    /**
     * The button stays selected while the popup is open; onMenuItemSelected clears it. The flags
     * say whether the start screen is not showing and whether the lines screen is.
     */
    private void onMenuClick(View view) {
        menuButton.setSelected(true);
        MainMenuPopup.show(this, menuButton, nightMode,
                !"FRAG_TAG_START".equals(currentFragmentTag()),
                "FRAG_TAG_LINES".equals(currentFragmentTag()),
                (v, id) -> onMenuItemSelected(v, id));
    }

    private void onNightModeClick(View view) {
        nightModeButton.setSelected(true);
        ThemeMenuPopup.showThemeMenu(this, nightModeButton, nightMode,
                (v, id) -> onThemeMenuSelected(v, id));
    }

    /**
     * A null view means the popup closed without a choice, so only the selected state is reset.
     * Home pops every back stack entry, leaving the fragment committed without one, and sets the
     * toolbar as for the start screen because no navigate call runs. Exit finishes after 50 ms.
     */
    private void onMenuItemSelected(View view, int id) {
        menuButton.setSelected(false);
        if (view == null)
            return;
        if (id == R.id.tv_pmm_Home) {
            if ("FRAG_TAG_START".equals(currentFragmentTag()))
                return;
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            updateToolbarButtons(false, false, true, true);
        } else if (id == R.id.tv_pmm_Settings) {
            // Open settings activity
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (id == R.id.tv_pmm_NightMode) {
            toggleNightMode();
        } else if (id == R.id.tv_pmm_Invite) {
            // Invite friends
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_invite, appName)
                    .concat("\n")
                    .concat(getString(R.string.invitation_url)));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.mnu_invite)));
        } else if (id == R.id.tv_pmm_Rate) {
            if ("playStoreFerdosi".toLowerCase(Locale.US).startsWith("cafebazar")) {
                Intent i = new Intent(Intent.ACTION_EDIT);
                i.setData(Uri.parse("bazaar://details?id=" + getPackageName()));
                i.setPackage("com.farsitel.bazaar");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                }
            } else
                openStoreRating();
        } else if (id == R.id.tv_pmm_BugReport) {
            showBugReportDialog();
        } else if (id == R.id.tv_pmm_ErrorReport) {
            showErrorReportDialog();
        } else if (id == R.id.tv_pmm_About) {
            // Go to About activity
            startActivity(new Intent(getApplicationContext(), AboutActivity.class));
        } else if (id == R.id.tv_pmm_Exit) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 50);
        }
    }

    /**
     * Queries handlers for the market link and, for the first one from com.android.vending, starts
     * that component directly in a new task. When no such handler exists, the store web page opens
     * through ACTION_VIEW instead.
     */
    private void openStoreRating() {
        String packageName = getPackageName();
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        boolean marketFound = false;

        // Prefer Google Play, if it can handle the link
        PackageManager packageManager = getPackageManager();
        for (ResolveInfo info : packageManager.queryIntentActivities(rateIntent, 0)) {
            if (!info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
                continue;
            ActivityInfo activityInfo = info.activityInfo;
            ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            rateIntent.setComponent(component);
            startActivity(rateIntent);
            marketFound = true;
            break;
        }

        // Otherwise open the store page in a browser
        if (!marketFound)
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
    }

    /**
     * Requires the lines screen, a nameId above 0 and a non-blank title from LinesFragment; any
     * failure shows the same snackbar. The keyboard is hidden shortly after the report dialog is
     * dismissed.
     */
    private void showErrorReportDialog() {
        if (!"FRAG_TAG_LINES".equals(currentFragmentTag())) {
            // Inform the user
            showSnackbarResource(this, R.string.error_msg_error_line_fragment);
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
        if (!(fragment instanceof LinesFragment))
            return;
        LinesFragment linesFragment = (LinesFragment) fragment;
        String title = linesFragment.getCurrentTitle();
        long nameId = linesFragment.getNameId();

        // Check valid page and title
        if (nameId <= 0 || null == title || title.trim().isEmpty()) {
            // Inform the user
            showSnackbarResource(this, R.string.error_msg_error_line_fragment);
            return;
        }

        // Show error report dialog
        ErrorReportDialog dlg = new ErrorReportDialog(this, nameId, title);
        dlg.setOnDismissListener(dialog -> scheduleKeyboardHideOnDismiss(dialog));
        dlg.show();
    }

    /**
     * Opened from the menu without prefilled data; the keyboard is hidden shortly after it is
     * dismissed.
     */
    private void showBugReportDialog() {
        // Show bug report dialog
        Dialog dlg = new BugReportDialog(this);
        dlg.setOnDismissListener(dialog -> scheduleKeyboardHide(dialog));
        dlg.show();
    }

    /**
     * Mirrors onMenuItemSelected for the theme popup: it clears the selected state, ignores a
     * closed popup, then toggles night mode or opens the color picker.
     */
    private void onThemeMenuSelected(View view, int id) {
        nightModeButton.setSelected(false);
        if (view == null)
            return;
        if (id == R.id.tv_ptm_NightMode) {
            toggleNightMode();
        } else if (id == R.id.tv_ptm_Theme) {
            showThemePicker();
        }
    }

    /**
     * Show bug report dialog when we found an error report on starting app
     */
    private void showLastErrorDialog() {
        // Check whether we have an error report or not
        boolean hasLastError = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("lastError", false);
        // When no report can be built, the lastError flag is cleared so the prompt does not
        // repeat. Otherwise a non-cancelable dialog offers only Send, which opens BugReportDialog
        // with the built bundle; the flag is not cleared here in that case.
        if (hasLastError) {
            Bundle args = BugReportDialog.buildErrorReport(this, null);
            if (args == null) {
                // Reset the flag, there is no report to send
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putBoolean("lastError", false)
                        .apply();
                return;
            }

            // Show error report dialog
            applyDialogBackground(this);
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.mnu_bug_report);
            dlg.setMessage(R.string.msg_last_error);
            dlg.setNeutralButton(R.string.msg_send, (dialog, which) -> showBugReportWithBundle(args, dialog, which));
            dlg.setCancelable(false);
            dlg.show();
        }
    }

    private void showBugReportWithBundle(Bundle args, DialogInterface dialog, int which) {
        // Show bug report dialog
        Dialog dlg = new BugReportDialog(this, args);
        dlg.setOnDismissListener(dialog1 -> scheduleKeyboardHideAfterLastError(dialog1));
        dlg.show();
    }

    /**
     * The three schedule methods each wait shortAnimTime after a dismissal before hiding the soft
     * keyboard.
     */
    private void scheduleKeyboardHide(DialogInterface dialog) {
        new Handler(getMainLooper()).postDelayed(() -> hideKeyboard(), shortAnimTime);
    }

    private void scheduleKeyboardHideOnDismiss(DialogInterface dialog) {
        new Handler(getMainLooper()).postDelayed(() -> hideKeyboardAfterDialog(), shortAnimTime);
    }

    private void scheduleKeyboardHideAfterLastError(DialogInterface dialog) {
        new Handler(getMainLooper()).postDelayed(() -> hideKeyboardAfterLastError(), shortAnimTime);
    }

    /**
     * All three hide methods return when the activity is finishing, since the delayed call can
     * arrive after finish. They use the decor root's window token, so no particular view needs
     * focus.
     */
    private void hideKeyboard() {
        if (isFinishing())
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager)
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private void hideKeyboardAfterDialog() {
        if (isFinishing())
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    private void hideKeyboardAfterLastError() {
        if (isFinishing())
            return;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    /**
     * Called by the first-run dialog. fa or en is saved and the activity recreated so onCreate
     * runs with a language; any other value finishes the activity after 50 ms.
     */
    private void applyLanguage(SharedPreferences preferences, String language) {
        switch (language) {
            case "fa":
                preferences.edit().putString("appLang", "fa").apply();
                recreate();
                break;
            case "en":
                preferences.edit().putString("appLang", "en").apply();
                recreate();
                break;
            default:
                new Handler(Looper.getMainLooper()).postDelayed(() -> finish(), 50);
                break;
        }
    }

    /**
     * The preference key is the version string itself. The news keeps appearing until a dismissal
     * stores true under 6.1, and never appears while the news string is empty.
     */
    private void showUpdateNewsIfNeeded() {
        // Show what version news to user
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("6.1", false)
                && !getString(R.string.ver_news_61).isEmpty()) {
            showUpdateNews("6.1", "5.0");
        }
    }

    /**
     * Shown only for a launcher start or the widget's gotoapp action; other entries such as search
     * or poem shortcuts skip it and leave it for a later launch. If the older version's key is
     * also unset, its news is appended. The widget button needs Android O and no placed widget,
     * and any dismissal marks the keys seen.
     */
    private void showUpdateNews(String version, String oldVersion) {
        if (isFinishing())
            return;

        // Check destroy flag, on API levels higher than 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed())
                return;
        }

        // Show the news only when started from the launcher or the app widget
        String action = getIntent().getAction();
        if (!Intent.ACTION_MAIN.equalsIgnoreCase(action)
                && !"com.dalverex.nebesht.action.gotoapp".equalsIgnoreCase(action))
            return;

        // Inform app's update
        boolean oldVerSeen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(oldVersion, false);
        String msg = getString(R.string.about_version)
                .concat(" ")
                .concat(AppUtils.toLocalDigits(version))
                .concat("\n")
                .concat(getString(R.string.ver_news_61));
        if (!oldVerSeen)
            msg = msg
                    .concat("\n")
                    .concat(getString(R.string.about_version))
                    .concat(" ")
                    .concat(AppUtils.toLocalDigits(oldVersion))
                    .concat("\n")
                    .concat(getString(R.string.ver_news_50));

        // Show dialog
        applyDialogBackground(this);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(R.string.about_news);
        dlg.setMessage(msg);
        dlg.setCancelable(true);
        dlg.setNeutralButton(R.string.msg_close, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !hasWidgetInstalled())
            dlg.setNegativeButton(R.string.msg_widget_add, (dialog, which) -> addWidgetOnClick(dialog, which));
        dlg.setPositiveButton(R.string.image, (dialog, which) -> onImageDialogConfirm(dialog, which));
        dlg.setOnDismissListener(dialog -> markVersionSeen(version, oldVerSeen, oldVersion, dialog));
        dlg.show();
    }

    /**
     * Slides a view 100 px in from the right while fading in, or out to the right while fading
     * out, starting after delay × 100 ms. Entering views become visible at once. Leaving views are
     * set GONE after shortAnimTime × delay, so delay 3 starts the move at 300 ms and hides the
     * view at 3 × shortAnimTime.
     */
    public static void animateViewSlide(View v, boolean enter, final int delay) {
        if (v == null)
            return;

        // Cancel all running animations
        v.animate().cancel();

        // Animate View in or out
        v.setTranslationX(enter ? 100 : 0);
        v.setAlpha(enter ? 0 : 1);
        v.animate()
                .alpha(enter ? 1 : 0)
                .translationX(enter ? 0 : 100)
                .setDuration(shortAnimTime)
                .setInterpolator(new AnticipateOvershootInterpolator())
                .setStartDelay(delay * 100);
        if (enter)
            v.setVisibility(View.VISIBLE);
        else
            v.postDelayed(() -> v.setVisibility(View.GONE), shortAnimTime * delay);
    }

    /**
     * Shrinks horizontal scale to zero, then grows it back, each half taking mediumAnimTime; the
     * grow starts from the shrink's end listener, so the two never overlap.
     */
    public static void flipAnim(View view) {
        if (view == null)
            return;
        ObjectAnimator shrink = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0f);
        ObjectAnimator grow = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
        shrink.setInterpolator(new DecelerateInterpolator());
        shrink.setDuration(mediumAnimTime);
        grow.setInterpolator(new AccelerateDecelerateInterpolator());
        grow.setDuration(mediumAnimTime);
        shrink.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                grow.start();
            }
        });
        shrink.start();
    }

    /**
     * Same color animation as refreshThemeColors, but it first inverts nightMode, then stores the
     * new value and swaps the button icon. The status bar jumps to the target color while the
     * views animate.
     */
    private void toggleNightMode() {
        // Toggle night/day
        nightMode = !nightMode;

        // Get colors
        int defaultColor = ContextCompat.getColor(this, R.color.colorDefault);
        int customColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("backgroundColorCustom", defaultColor);
        int darkColor = ContextCompat.getColor(this, R.color.colorOverlay);

        // Animate main container's bg.
        animateBackgroundColor(findViewById(android.R.id.content), nightMode ? customColor : darkColor, nightMode ? darkColor : customColor, longAnimTime * 3, 0);

        // Animate action bar's bg.
        animateBackgroundColor(findViewById(R.id.rl_ma_ActionBar), nightMode ? customColor : darkColor, nightMode ? darkColor : customColor, longAnimTime * 3, longAnimTime);

        // Animate status bar's bg.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(nightMode ? darkColor : customColor);

        // Save new value
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean("nightMode", nightMode)
                .apply();

        // Toggle night mode button's icon
        animateNightModeIcon();
    }

    /**
     * Stores the picked color under backgroundColorCustom, then animates to it through
     * refreshThemeColors.
     */
    private void saveCustomBackgroundColor(int color) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putInt("backgroundColorCustom", color).apply();
        editor.apply();

        // Update colors
        refreshThemeColors();
    }

    /**
     * ArgbEvaluator blends each color channel, so the background passes through mixed shades
     * instead of jumping; every frame sets the view's background directly.
     */
    private void animateBackgroundColor(View v, int source, int destination, final long duration, final long delay) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), source, destination);
        colorAnimation.setDuration(duration);
        colorAnimation.setStartDelay(delay);
        colorAnimation.addUpdateListener(animator -> v.setBackgroundColor((Integer) animator.getAnimatedValue()));
        colorAnimation.start();
    }

    /**
     * Returns without animating when the view is already in the requested state, which keeps
     * repeated calls from updateSearchUi and updateToolbarButtons harmless. Hidden views end
     * INVISIBLE and keep their layout space; shown views are made visible before scaling up from
     * 0.
     */
    private void animateScaleXVisibility(final View v, boolean show) {
        if (v == null)
            return;
        if (show && v.getVisibility() == View.VISIBLE)
            return;
        if (!show && v.getVisibility() != View.VISIBLE)
            return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.SCALE_X, show ? 0f : 1f, show ? 1f : 0f);
        animator.setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

        v.clearAnimation();
        if (show)
            v.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Vertical twin of animateScaleXVisibility, with the same early returns and end states.
     */
    private void animateScaleYVisibility(final View v, boolean show) {
        if (v == null)
            return;
        if (show && v.getVisibility() == View.VISIBLE)
            return;
        if (!show && v.getVisibility() != View.VISIBLE)
            return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.SCALE_Y, show ? 0f : 1f, show ? 1f : 0f);
        animator.setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

        v.clearAnimation();
        if (show)
            v.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Stores true under the version key and, if the older key was unset when the dialog opened,
     * under that key too.
     */
    private void markVersionSeen(String version, boolean oldVerSeen, String oldVersion, DialogInterface dialog) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(version, true).apply();
        if (!oldVerSeen)
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(oldVersion, true).apply();
    }

    private void onImageDialogConfirm(DialogInterface dialog, int which) {
        openImageCreator(this);
    }

    /**
     * Lets the user pick a poem through ImageHelper and opens ImageActivity for it. The activity
     * starts only after success, no error, a non-null result and an ARG_IMAGE_NAME_ID above 0.
     */
    public static void openImageCreator(BaseActivity activity) {
        ImageHelper.selectPoem(activity, (success, error, result) -> {
            if (!activity.isFinishing() && success && error == null && result != null) {
                long nameId = result.getLong("ARG_IMAGE_NAME_ID", -1);
                if (nameId > 0) {
                    // Open image creator for the selected poem
                    Intent intent = new Intent(activity, ImageActivity.class);
                    intent.putExtra("ARG_NAME_ID", nameId);
                    intent.putExtra("ARG_TEXT", "imageCreatorSeen");
                    activity.startActivity(intent);
                }
            }
        });
    }

    public static void copyToClipboard(BaseActivity activity, String text) {
        copyTextToClipboard(activity, text, "");
    }

    /**
     * Does nothing for a null, finishing or destroyed activity. The clip is labelled with appName,
     * and the snackbar shows the prefix, a space and the copied message, so an empty prefix gives
     * a leading space.
     */
    public static void copyTextToClipboard(BaseActivity activity, String text, String prefix) {
        if (activity == null)
            return;

        if (activity.isFinishing())
            return;

        // Check destroy flag, on API levels higher than 16
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed())
                return;
        }

        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText(appName, text);

        if (null != clipboard) {
            clipboard.setPrimaryClip(clip);
            if (prefix == null)
                prefix = "";
            prefix = prefix.concat(" ").concat(activity.getString(R.string.msg_text_copied));
            AppUtils.showSnackbar(activity.findViewById(android.R.id.content), prefix, Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Returns the trimmed text of the first clip item, or an empty string after a snackbar when
     * there is no clip or its text is empty. A whitespace-only clip is not empty here and comes
     * back as an empty string with no snackbar.
     */
    public String getClipboardText() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // Copy main text
        if (clipboard != null && clipboard.getPrimaryClip() != null) {
            // Get pasted text
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            CharSequence text = item == null ? null : item.getText();
            if (text != null && !text.toString().isEmpty()) {
                // Send back text to list
                return text.toString().trim();
            } else
                AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
        } else {
            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_paste_empty, Snackbar.LENGTH_LONG);
        }
        return "";
    }

    /**
     * Passes the app name, version 6.1, a fixed numeric string and the package name to
     * BugReportService.UpdateRequest, with onUpdateResponse as the callback.
     */
    private void checkForUpdatesNow() {
        // Check for a newer version
        new BugReportService.UpdateRequest(appName, "6.1", String.valueOf(69691), getPackageName(), response -> onUpdateResponse(response));
    }

    /**
     * Only a non-blank reply that starts with NEWVERSION, in any letter case, opens the update
     * dialog; the whole reply, prefix included, becomes its notes.
     */
    private void onUpdateResponse(String response) {
        // Handle response
        if (response != null && !response.trim().isEmpty()
                && response.toUpperCase(Locale.US).startsWith("NEWVERSION")) {
            showUpdateDialog(response);
        }
    }

    /**
     * Starts the picker at the current background color, which is the overlay color in night mode,
     * with colorDefault as the reset value; the chosen color is saved and animated in.
     */
    public void showThemePicker() {
        int defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.colorDefault);
        int bgColor = getBackgroundColor(this);
        ColorPickerDialog dlg = new ColorPickerDialog(this, bgColor, true, defaultColor, false, newColor -> saveCustomBackgroundColor(newColor));
        dlg.show();
    }

    /**
     * The shared text is the title, a blank line, the text, a blank line, a braced footer naming
     * appName, and the short link, sent as plain text through a chooser titled with appName.
     */
    public void shareText(String title, String text) {
        // Show share dialog
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title
                .concat("\n\n")
                .concat(text)
                .concat("\n\n")
                .concat("{").concat(getString(R.string.share_footer_desc)).concat(" ").concat(appName).concat("}\n")
                .concat(getString(R.string.short_url)));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, appName));
    }

    /**
     * Printing uses the context kept in attachBaseContext; below KitKat a message dialog reports
     * that printing is not supported.
     */
    public void printContent(String title, String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            PrintHelper.print(baseContext, title, content);
        else
            showMessage(getString(R.string.msg_print_cap), getString(R.string.msg_print_not_supported));
    }

    /**
     * An empty title leaves the dialog without one; a null title throws at isEmpty.
     */
    public void showMessage(String title, String message) {
        applyDialogBackground(this);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        if (!title.isEmpty())
            dlg.setTitle(title);
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.msg_close, null);
        dlg.setCancelable(true);
        dlg.show();
    }

    /**
     * With copyable true, a Copy button copies the message and closes the dialog.
     */
    public void showTextDialog(String message, boolean copyable) {
        applyDialogBackground(this);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.msg_close, null);
        if (copyable)
            dlg.setNeutralButton(R.string.msg_copy, (dialog, which) -> copyAndDismiss(message, dialog, which));

        dlg.setCancelable(true);
        dlg.show();
    }

    private void copyAndDismiss(String message, DialogInterface dialog, int which) {
        copyToClipboard(this, message);
        dialog.dismiss();
    }

    /**
     * Reads only the stored flag; day mode is assumed when nothing is saved.
     */
    public static boolean isNightMode(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("nightMode", false);
    }

    /**
     * Colors the bg_dialog shape layer of the dialog background drawable with the current
     * background color; each dialog builder here calls it first. Returns when the drawable cannot
     * be loaded.
     */
    public static void applyDialogBackground(Context context) {
        LayerDrawable background = (LayerDrawable) AppCompatResources.getDrawable(context, R.drawable.bg_dialog);
        if (null == background)
            return;
        int bgColor = getBackgroundColor(context);
        GradientDrawable shape = (GradientDrawable) background.findDrawableByLayerId(R.id.bg_dialog);
        shape.setColor(bgColor);
    }

    /**
     * Shows the server reply with each <br> turned into a line break under a fixed heading; Update
     * opens the store page after this callback returns.
     */
    public void showUpdateDialog(String resultString) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_update, null);
        TextView tvNotes = view.findViewById(R.id.tv_du_Notes);
        tvNotes.setText(getString(R.string.msg_update_exists).concat(" \n").concat(resultString.replace("<br>", "\n")));

        applyDialogBackground(this);

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.mipmap.ic_launcher);
        dlg.setTitle(appName);
        dlg.setView(view);
        dlg.setPositiveButton(R.string.msg_update, (dialog, which) -> onUpdateConfirm(dialog, which));
        dlg.setNegativeButton(R.string.msg_close, (dialog, which) -> dialog.dismiss());
        dlg.setCancelable(true);
        dlg.show();
    }

    /**
     * Asks the launcher to pin WidgetProvider; a false return or a launcher without pin support
     * gets an explaining snackbar. getSystemService(Class) and pinning need Android O, which the
     * only caller here checks.
     */
    private void requestPinWidget() {
        AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
        ComponentName widgetComponent = new ComponentName(getApplicationContext(), WidgetProvider.class);
        if (appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported()) {
            boolean pinned = appWidgetManager.requestPinAppWidget(widgetComponent, null, null);
            if (!pinned)
                AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_widget_pin_not_pinned, Snackbar.LENGTH_LONG);
        }
        else
            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_widget_pin_not_supported, Snackbar.LENGTH_LONG);
    }

    private void addWidgetOnClick(DialogInterface dialogInterface, int i) {
        requestPinWidget();
    }

    /**
     * True when at least one WidgetProvider instance is placed; no placed widget gives a null or
     * empty array and false.
     */
    private boolean hasWidgetInstalled() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName cn = new ComponentName(getApplicationContext(), WidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(cn);
        return ids != null && ids.length > 0;
    }

    /**
     * Lets fragments hide or restore the whole custom toolbar.
     */
    public void setActionBarVisible(boolean enabled) {
        findViewById(R.id.rl_ma_ActionBar).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * On the lines screen the text-selection menu is emptied before it appears.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        if ("FRAG_TAG_LINES".equals(currentFragmentTag()))
            mode.getMenu().clear();
        super.onSupportActionModeStarted(mode);
    }

    /**
     * Only the hook of the fragment type showing runs, and its answer decides whether default back
     * handling is skipped. Hooks run before the search check, so a hook may act even when the
     * press then only closes the search field. An IllegalStateException from default handling
     * finishes the activity. Afterwards the toolbar follows whatever fragment now shows; an
     * unknown one leaves it unchanged.
     */
    @Override
    public void onBackPressed() {
        // Get current fragment
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
        // Let the current fragment consume the back press
        boolean consume = false;
        if (currentFragment instanceof PoetsFragment)
            consume = ((PoetsFragment) currentFragment).clearSearchIfNotEmpty();
        if (currentFragment instanceof SearchFragment)
            consume = ((SearchFragment) currentFragment).cancelTour();
        if (currentFragment instanceof NoteFragment)
            consume = ((NoteFragment) currentFragment).hasUnsavedChanges();
        if (currentFragment instanceof PoesyFragment)
            consume = ((PoesyFragment) currentFragment).handleBack();
        if (currentFragment instanceof LinesFragment)
            consume = ((LinesFragment) currentFragment).handleBackPressed();

        // Handle back button if needed
        if (searchActive) {
            searchCancelButton.callOnClick();
            return;
        }

        if (!consume) {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                finish(); // Thrown when the state was already saved
            }
        }

        // Find target fragment
        String detectedFrag = currentFragmentTag();

        // Show/hide toolbar buttons as needed
        boolean showSearch = false,
                showLogo = false,
                showNightMode = false,
                showMenu = false;
        if (null != detectedFrag && !detectedFrag.isEmpty()) {
            switch (detectedFrag) {
                case "FRAG_TAG_START":
                    showNightMode = true;
                    showMenu = true;
                    break;
                case "FRAG_TAG_POETS":
                case "FRAG_TAG_BOOKMARKS":
                case "FRAG_TAG_STARS":
                case "FRAG_TAG_NOTES":
                case "FRAG_TAG_NOTE":
                case "FRAG_TAG_SEARCH":
                case "FRAG_TAG_OMEN":
                case "FRAG_TAG_BIO":
                case "FRAG_TAG_BIO_LIST":
                case "FRAG_TAG_POESY":
                case "FRAG_TAG_DAILY_POEM":
                    showLogo = true;
                    showMenu = true;
                    break;
                case "FRAG_TAG_LINES":
                case "FRAG_TAG_NAMES":
                case "FRAG_TAG_TITLES":
                    showSearch = true;
                    showMenu = true;
                    break;
                default:
                    break;
            }
            updateToolbarButtons(showSearch, showLogo, showNightMode, showMenu);
        }
    }

    /**
     * Maps the container's fragment class to a tag, checked in this order; no fragment or an
     * unlisted class gives an empty string, never null.
     */
    private String currentFragmentTag() {
        String detectedFrag = null;
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
        if (currentFragment instanceof StartFragment)
            detectedFrag = "FRAG_TAG_START";
        else if (currentFragment instanceof PoetsFragment)
            detectedFrag = "FRAG_TAG_POETS";
        else if (currentFragment instanceof TitlesFragment)
            detectedFrag = "FRAG_TAG_TITLES";
        else if (currentFragment instanceof NamesFragment)
            detectedFrag = "FRAG_TAG_NAMES";
        else if (currentFragment instanceof LinesFragment)
            detectedFrag = "FRAG_TAG_LINES";
        else if (currentFragment instanceof SearchFragment)
            detectedFrag = "FRAG_TAG_SEARCH";
        else if (currentFragment instanceof StarsFragment)
            detectedFrag = "FRAG_TAG_STARS";
        else if (currentFragment instanceof NotesFragment)
            detectedFrag = "FRAG_TAG_NOTES";
        else if (currentFragment instanceof NoteFragment)
            detectedFrag = "FRAG_TAG_NOTE";
        else if (currentFragment instanceof OmenFragment)
            detectedFrag = "FRAG_TAG_OMEN";
        else if (currentFragment instanceof BioListFragment)
            detectedFrag = "FRAG_TAG_BIO_LIST";
        else if (currentFragment instanceof BioFragment)
            detectedFrag = "FRAG_TAG_BIO";
        else if (currentFragment instanceof PoesyFragment)
            detectedFrag = "FRAG_TAG_POESY";
        else if (currentFragment instanceof DailyPoemFragment)
            detectedFrag = "FRAG_TAG_DAILY_POEM";
        return null == detectedFrag ? "" : detectedFrag;
    }

    /**
     * An open search field is closed first; then each button animates to its target, skipping
     * those already there.
     */
    private void updateToolbarButtons(boolean showSearch, boolean showLogo, boolean showNightMode, boolean showMenu) {
        if (searchActive)
            searchButton.callOnClick();  // Collapse search view
        animateScaleYVisibility(searchButton, showSearch);
        animateScaleYVisibility(logoButton, showLogo);
        animateScaleYVisibility(nightModeButton, showNightMode);
        animateScaleYVisibility(menuButton, showMenu);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Kept before super wraps it; printContent hands it to PrintHelper.
        baseContext = newBase;
        super.attachBaseContext(newBase);
    }

    /**
     * Blank titles are ignored. A nameId above 0 becomes the title view's tag; otherwise the
     * previous tag stays.
     */
    public void setTitleWithId(String title, long nameId, int mode) {
        if (title.trim().isEmpty())
            return;
        animateTitleChange(titleView, title, mode);
        if (nameId > 0)
            titleView.setTag(nameId);
    }

    public void setTitleAnimated(String title, int mode) {
        setTitleWithId(title, -1, mode);
    }

    public String getTitleText() {
        return titleView.getText().toString();
    }

    /**
     * sizeMode 0 to 3 picks the micro to large text size. Any other value keeps the current size.
     * Text equal after trimming is not animated again.
     */
    private void animateTitleChange(TextView textView, String newText, int sizeMode) {
        if (textView == null)
            return;
        if (textView.getText().toString().trim().equals(newText.trim()))
            return;
        // Fades out, switches size and text while invisible, then fades back in, each half lasting
        // shortAnimTime.
        ObjectAnimator animator = ObjectAnimator.ofFloat(textView, View.ALPHA, 1f, 0f);
        animator.setDuration(shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                switch (sizeMode) {
                    case 0:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, microTextSize);
                        break;
                    case 1:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                        break;
                    case 2:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
                        break;
                    case 3:
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                        break;
                }
                textView.setText(newText);
                ObjectAnimator animator = ObjectAnimator.ofFloat(textView, View.ALPHA, 0f, 1f);
                animator.setDuration(shortAnimTime);
                animator.start();
            }
        });
        textView.clearAnimation();
        animator.start();
    }

    /**
     * Each recognized action builds one transaction and the toolbar state for its screen. The
     * checks are independent ifs, so a later match replaces an earlier one: AP_GOTO_BIO with a
     * current fragment matches twice and ends as hide-and-add. Commit is skipped while finishing
     * or after state is saved, and lastFragmentInteraction is stored before committing. An
     * exception during commit leaves the toolbar unchanged.
     */
    @Override
    public void navigate(String action, Fragment currentFragment, Bundle args) {
        // Null or blank actions return at once; an unknown action or missing required args leave
        // ft null and change nothing.
        if (null == action || action.trim().isEmpty())
            return;

        // Find changes and fill them
        FragmentTransaction ft = null;
        boolean searchVisible = false,
                menuVisible = false,
                logoVisible = false,
                nightModeVisible = false;
        // Start fragment (Top)
        if ("AP_START".equals(action)) {
            menuVisible = true;
            nightModeVisible = true;
            // The start screen replaces the container without a back stack entry, so a back press
            // there falls through to the default handling.
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                    .replace(R.id.fcv_ma_Container, StartFragment.newInstance());
        }
        // Poets fragment (Top)
        if ("AP_GOTO_POETS".equals(action)) {
            menuVisible = true;
            logoVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, PoetsFragment.newInstance())
                    .addToBackStack("AP_GOTO_POETS");
        }
        // Titles fragment (Nested)
        if ("AP_GOTO_TITLES".equals(action) && args != null) {
            searchVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, TitlesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_TITLES");
        }
        // Name list fragment (Nested)
        if ("AP_GOTO_NAMES".equals(action) && args != null) {
            searchVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, NamesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_NAMES");
        }
        // Lines fragment (Nested)
        if ("AP_GOTO_LINES".equals(action) && args != null) {
            searchVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, LinesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_LINES");
        }
        // Lines fragment from widget (Top)
        if ("AP_GOTO_LINES_FROM_WIDGET".equals(action) && args != null) {
            // Widget entries also replace without a back stack entry and become the bottom screen.
            searchVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, LinesFragment.newInstance(args));
        }
        // Search fragment (Top)
        if ("AP_GOTO_SEARCH".equals(action)) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, SearchFragment.newInstance())
                    .addToBackStack("AP_GOTO_SEARCH");
        }
        // Search fragment from widget (Top)
        if ("AP_GOTO_SEARCH_FROM_WIDGET".equals(action)) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, SearchFragment.newInstance());
        }
        // Search fragment (Top)
        if ("AP_GOTO_TOP_SEARCH".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, SearchFragment.newInstanceWithArgs(args))
                    .addToBackStack("AP_GOTO_TOP_SEARCH");
        }
        // Bookmarks fragment (Top)
        if ("AP_GOTO_BOOKMARKS".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, BookmarksFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_BOOKMARKS");
        }
        // Stars fragment (Top)
        if ("AP_GOTO_STARS".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, StarsFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_STARS");
        }
        // Bookmarks fragment of a poet (Top)
        if ("AP_GOTO_BOOKMARKS_POET".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, BookmarksFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_BOOKMARKS_POET");
        }
        // Stars fragment (Top)
        if ("AP_GOTO_STARS_POET".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, StarsFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_STARS_POET");
        }
        // Notes fragment (Top)
        if ("AP_GOTO_NOTES".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, NotesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_NOTES");
        }
        // Notes fragment (Top)
        if ("AP_GOTO_NOTES_POET".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, NotesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_NOTES_POET");
        }
        // Note fragment (Top)
        if ("AP_GOTO_NOTE".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, NoteFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_NOTE");
        }
        // Omen fragment (Top)
        if ("AP_GOTO_OMEN".equals(action)) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, OmenFragment.newInstance())
                    .addToBackStack("AP_GOTO_OMEN");
        }
        // Bio fragment list (Top)
        if ("AP_GOTO_BIO_LIST".equals(action)) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, BioListFragment.newInstance())
                    .addToBackStack("AP_GOTO_BIO_LIST");
        }
        // Bio fragment (Top)
        if ("AP_GOTO_BIO".equals(action) && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, BioFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_BIO");
        }
        // Poesy fragment (Top)
        if ("AP_GOTO_POESY".equals(action)) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, PoesyFragment.newInstance())
                    .addToBackStack("AP_GOTO_POESY");
        }
        // Daily poem fragment (Top)
        if ("AP_GOTO_DAILY_POEM".equals(action)) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fcv_ma_Container, DailyPoemFragment.newInstance())
                    .addToBackStack("AP_GOTO_DAILY_POEM");
        }
        // Lines fragment from search (Nested)
        if ("AP_GOTO_LINES_FROM_SEARCH".equals(action) && currentFragment != null && args != null) {
            searchVisible = true;
            menuVisible = true;
            // Hide and add keep the search fragment beneath the new one, so popping shows the same
            // instance again instead of a new one.
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .hide(currentFragment)
                    .add(R.id.fcv_ma_Container, LinesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_LINES_FROM_SEARCH");
        }
        // Names fragment from search (Nested)
        if ("AP_GOTO_NAMES_FROM_SEARCH".equals(action) && currentFragment != null && args != null) {
            searchVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .hide(currentFragment)
                    .add(R.id.fcv_ma_Container, NamesFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_NAMES_FROM_SEARCH");
        }
        // Bio fragment (Nested)
        if ("AP_GOTO_BIO".equals(action) && currentFragment != null && args != null) {
            logoVisible = true;
            menuVisible = true;
            ft = getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.enter_from_left, R.anim.exit_to_right,
                            R.anim.enter_from_right, R.anim.exit_to_left)
                    .hide(currentFragment)
                    .add(R.id.fcv_ma_Container, BioFragment.newInstance(args))
                    .addToBackStack("AP_GOTO_BIO");
        }

        if (null != ft) {
            if (isFinishing() || getSupportFragmentManager().isStateSaved())
                return;
            try {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("lastFragmentInteraction", action)
                        .apply();
                ft.commit();
                updateToolbarButtons(searchVisible, logoVisible, nightModeVisible, menuVisible);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the AdMob view when one exists, then stops pending work of the visible fragment
        // before teardown.
        if (null != adView)
            adView.destroy();

        // Let the current fragment stop its pending work
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fcv_ma_Container);
        if (currentFragment instanceof SearchFragment)
            ((SearchFragment) currentFragment).cancelPendingSearch();
        if (currentFragment instanceof PoesyFragment)
            ((PoesyFragment) currentFragment).cancelSearch();
        if (currentFragment instanceof LinesFragment)
            ((LinesFragment) currentFragment).cancelLoadTask();

        // Cleared whatever the setting, so the flag does not outlive the activity's window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The AdMob view is paused with the activity and resumed in onResume.
        if (null != adView)
            adView.pause();
        super.onPause();
    }

    /**
     * Apart from the first run, reloads the screen-on setting and search history, resyncs the
     * theme with preferences and restarts when the saved language changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (firstRun)
            // Do nothing until a language is chosen
            return;

        if (null != adView)
            adView.resume();

        keepScreenOn = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean("keepScreenLight", false);
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Settings may have cleared the history meanwhile
        refreshSearchHistory(true);

        syncThemeState();

        if (!(appLang == null || appLang.isEmpty()))
            restartIfLanguageChanged();
    }

    /**
     * Reached through the delay set in onCreate, shortAnimTime × 8 + longAnimTime × 2; for example
     * 200 × 8 + 500 × 2 = 2600 ms. The finishing check covers a user leaving during that wait.
     */
    private void onStartupComplete() {
        if (isFinishing())
            return;

        setupViews();
    }

    /**
     * A missing appLang preference counts as fa. On a mismatch the locale is applied through
     * LanguageHelper, then the same intent is restarted with fade transitions.
     */
    private void restartIfLanguageChanged() {
        // Restart activity if language was changed
        String savedLang = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("appLang", "fa");
        if (!appLang.equalsIgnoreCase(savedLang)) {
            LanguageHelper.applyLocale(this);
            Intent i = getIntent();
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            startActivity(i);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Holds the activity weakly so the running task does not keep it alive; each callback reads it
     * again and gives up when it is gone.
     */
    static class InitTask extends BackgroundTask<Void, Integer, Boolean> {

        private final WeakReference<MainActivity> activityRef;

        InitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /** Hands the copy progress of the database to this task's progress. */
        static class ProgressListener implements DatabaseCopier.CopyProgressListener {
            private final InitTask task;

            ProgressListener(InitTask task) {
                this.task = task;
            }

            @Override
            public void onProgress(int percent) {
                task.publishProgress(percent);
            }
        }

        /**
         * Runs off the main thread: ensureDatabase prepares the database and reports percentages
         * through ProgressListener. The connection is closed in finally, and false is returned
         * when the activity is already gone.
         */
        @SuppressLint("ApplySharedPref")
        @Override
        protected Boolean doInBackground(final Void... params) {
            MainActivity activity = activityRef.get();
            boolean unzipResult = false;
            if (null != activity) {
                // Unzip the database if needed
                DBMain dbMan = new DBMain(activity.getApplicationContext());
                try {
                    // Create initial database, if needed
                    unzipResult = dbMan.ensureDatabase(new ProgressListener(this));
                } finally {
                    // Free the database connection
                    dbMan.close();
                }
            }
            return unzipResult;
        }

        /**
         * Success hides the first-run panel and continues startup directly; failure shows the
         * database error. An IllegalStateException from view or fragment work on a dying activity
         * is ignored.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                try {
                    if (result) {
                        activity.findViewById(R.id.ll_ma_FirstRun).setVisibility(View.GONE);
                        activity.setupViews();
                        activity.navigate("AP_START", null, null);
                    } else
                        activity.showDatabaseError();
                } catch (IllegalStateException ignored) {
                }
            }
        }

        /**
         * values[0] is the percent from the copier; any exception, such as a missing bar, is
         * ignored.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    if (!activity.isFinishing())
                        ((ProgressBar) activity.findViewById(R.id.pb_ma_Unzip)).setProgress(values[0]);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
