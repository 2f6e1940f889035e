/*
 * Builds a shareable image of selected poem lines. Styling options are loaded from shared
 * preferences, edited through collapsible settings panels and picker dialogs, and the preview is
 * redrawn after each saved change. Every redraw goes through startRender, which cancels the
 * running RenderTask and starts a new one; that task reads lines from DBMain, copies the current
 * settings into PoemLayout and hands the bitmap back to the activity's bitmap field. The same
 * field feeds the zoomable preview, saving through the system document picker or a folder dialog,
 * and sharing through a FileProvider URI. Save and share both re-render first and continue only
 * when the callback reports success. While a render runs the settings controls are locked, and
 * onCreate must find the views and close all panels before any listener reads the panel tags.
 */
package com.dalverex.nebesht;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.BitmapCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.os.OperationCanceledException;
import androidx.preference.PreferenceManager;

import com.adivery.sdk.Adivery;
import com.adivery.sdk.AdiveryBannerCallback;
import com.adivery.sdk.BannerType;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.controls.TouchImageView;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.ColumnTypeDialog;
import com.dalverex.nebesht.dialogs.FontDialog;
import com.dalverex.nebesht.dialogs.ImageBorderDialog;
import com.dalverex.nebesht.dialogs.ImageFormatDialog;
import com.dalverex.nebesht.dialogs.LineSpacingDialog;
import com.dalverex.nebesht.dialogs.MarginsDialog;
import com.dalverex.nebesht.dialogs.NumSpaceDialog;
import com.dalverex.nebesht.dialogs.PathPickerDialog;
import com.dalverex.nebesht.dialogs.ShadowOffsetDialog;
import com.dalverex.nebesht.dialogs.ShadowRadiusDialog;
import com.dalverex.nebesht.dialogs.StrokeWidthDialog;
import com.dalverex.nebesht.dialogs.TextSizeDialog;
import com.dalverex.nebesht.dialogs.TextStyleDialog;
import com.dalverex.nebesht.dialogs.VerseLineWidthDialog;
import com.dalverex.nebesht.dialogs.VerseSpacingDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.render.PoemLayout;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ImageActivity extends BaseActivity {

    /**
     * The latest render task. startRender cancels it before creating a replacement, and
     * onBackPressed cancels it when the screen is left outside fullscreen.
     */
    private RenderTask renderTask;
    /**
     * Id taken from the launching intent. It stays -1 when the extra is missing, and any value
     * below 1 makes onCreate show the no-input error and stop setup.
     */
    private long nameId = -1;
    /**
     * Passed unchanged to the line query in RenderTask. The special value imageCreatorSeen is
     * recorded in preferences and then cleared to an empty string.
     */
    private String text = "";
    /**
     * True while the preview fills the screen. onFullscreenClick flips it, and onBackPressed uses
     * it to leave fullscreen instead of closing the screen.
     */
    private boolean fullscreen = false;

    private RelativeLayout actionBar;
    private ProgressBar progressBar;
    private TextView bitmapSizeText;
    private ImageButton fullscreenButton;
    private TextView zoomText;
    private TouchImageView previewImage;
    private ImageButton fullscreenBackButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private LinearLayout settingsContainer;
    private LinearLayout buttonsContainer;
    private Button saveButton;
    private ImageButton fileFormatButton;
    private Button shareButton;
    private FrameLayout adContainer;
    private AdView adView;
    private int colorPrimary;
    private int colorSecondary;

    /**
     * 18 sp converted to pixels in onCreate. It is the fallback for the stored text size, so it
     * must be set before loadSettings runs.
     */
    private float defaultTextSize;
    /**
     * The last successfully rendered image, shared by the preview, save and share paths. It is
     * recycled when a render is cancelled or fails, in onRenderError and in onDestroy, so
     * showBitmap checks isRecycled before using it.
     */
    private Bitmap bitmap;
    /**
     * Counts action-bar taps toward the eight-tap debug toggle. resetTapCount zeroes it five
     * seconds after a tap.
     */
    private int tapCount = 0;
    /**
     * The zoom percent last shown in the label. animateZoom animates from this value to the new
     * one and then stores the new one.
     */
    private int zoomPercent = 100;
    /**
     * Passed to each new RenderTask and on to PoemLayout.createBitmap. Eight quick action-bar taps
     * toggle it, and the change shows only from the next render on.
     */
    private boolean debugLines = false;

    //region [ Setting ]
    //==============================================================================================
    private FrameLayout generalCap;
    /**
     * Each settings group below follows one pattern: a cap frame whose tag holds OPEN or CLOSE, an
     * icon shown while the group's switch is on, a label, the switch itself, and a panel that
     * expands and collapses.
     */
    private ImageView generalCapIcon;
    private TextView generalCapLabel;
    private SwitchCompat generalSwitch;
    private LinearLayout generalSettings;

    private TextView fontLabel;
    private String textFont;
    private float textSize;
    private TextView textSizeLabel;
    /**
     * FontDialog returns this together with textFont, and saveTextFont stores the two under
     * separate keys.
     */
    private boolean fakeBold;
    private int textColor;
    private TextView textColorLabel;
    private TextView bgColorLabel;
    private int bgColor;
    private TextView marginLabel;
    private int marginTop;
    private int marginLeft;
    private int marginBottom;
    private int marginRight;
    private TextView colTypeLabel;
    /**
     * The column layout choice. Its label is enabled after a render only when the selected lines
     * alternate as verses.
     */
    private int colType;
    private TextView styleLabel;
    private int textStyle;
    private TextView numSpaceLabel;
    private int numSpace;
    private TextView lineSpaceLabel;
    private float lineSpace;
    private TextView verseSpaceLabel;
    private float verseSpace;

    private FrameLayout strokeCap;
    private ImageView strokeCapIcon;
    private TextView strokeCapLabel;
    private SwitchCompat strokeSwitch;
    private LinearLayout strokeSettings;

    private TextView strokeColorLabel;
    private int strokeColor;
    private TextView strokeWidthLabel;
    private float strokeWidth;

    private FrameLayout shadowCap;
    private ImageView shadowCapIcon;
    private TextView shadowCapLabel;
    private SwitchCompat shadowSwitch;
    private LinearLayout shadowSettings;

    private TextView shadowColorLabel;
    private int shadowColor;
    private TextView shadowRadiusLabel;
    private float shadowRadius;
    private TextView shadowXLabel;
    private float shadowOffsetX;
    private TextView shadowYLabel;
    private float shadowOffsetY;

    private FrameLayout titleCap;
    private ImageView titleCapIcon;
    private TextView titleCapLabel;
    private SwitchCompat titleSwitch;
    private LinearLayout titleSettings;

    private TextView titleColorLabel;
    private int titleColor;
    private TextView titleSizeLabel;
    private float titleSize;
    private float defaultTitleSize;

    private FrameLayout borderCap;
    private ImageView borderCapIcon;
    private TextView borderCapLabel;
    private SwitchCompat borderSwitch;
    private LinearLayout borderSettings;

    private TextView borderColorLabel;
    private int borderColor;
    private TextView borderOptionsLabel;
    /**
     * Width, inner spacing and corner radius of the border. ImageBorderDialog edits them together
     * and saveBorderOptions saves them under three keys.
     */
    private float borderWidth;
    private float borderSpace;
    private float borderRadius;

    private FrameLayout verseLineCap;
    private ImageView verseLineCapIcon;
    private TextView verseLineCapLabel;
    private SwitchCompat verseLineSwitch;
    private LinearLayout verseLineSettings;

    private TextView verseLineColorLabel;
    private int verseLineColor;
    private TextView verseLineWidthLabel;
    /**
     * Read from the key imageVereLineWidth, which falls back to 0.
     */
    private float verseLineWidth;
    //==============================================================================================
    //endregion

    //region [ File ]
    //==============================================================================================
    private int fileFormat;
    /**
     * In every save and share path, fileFormat 1 selects PNG and any other value selects JPEG.
     * quality is passed to Bitmap.compress, which ignores it for PNG.
     */
    private int quality;
    //==============================================================================================
    //endregion

    //==============================================================================================
    //region [ Lifecycles ]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("ImageActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Applies the app theme colors to the content root and to the layout's own bar at
        // rl_ia_ActionBar. The framework action bar is then hidden.
        MainActivity.applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.rl_ia_ActionBar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) ab.hide();

        // Views must be looked up before anything below touches them. collapseAllSections then
        // sets every cap tag to CLOSE, which toggleSection and the switch listeners later read
        // with getTag().toString().
        findViews();

        collapseAllSections();

        // Extras are optional. Without them nameId stays -1 and the check below rejects the
        // launch.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            nameId = b.getLong("ARG_NAME_ID", -1);
            text = b.getString("ARG_TEXT", "");
            // A text extra equal to imageCreatorSeen, in any letter case, is not poem text. It
            // sets the imageCreatorSeen preference and is replaced with an empty string before
            // rendering.
            if ("imageCreatorSeen".equalsIgnoreCase(text)) {
                getPreferences().edit().putBoolean("imageCreatorSeen", true).apply();
                text = "";
            }
        }
        // Ids of 0 or below end setup here, before sizes, listeners, settings or the delayed
        // render are set up. The error dialog's close button finishes the activity.
        if (nameId < 1) {
            showNoInputError();
            return;
        }

        // Both defaults depend on display metrics. For example, at a scaled density of 3, 18 sp
        // becomes 54 px and 16 sp becomes 48 px.
        defaultTextSize = spToPx(18f);
        defaultTitleSize = spToPx(16f);
        // The switch handlers color the cap labels with these two values: primary while a group is
        // on, secondary while it is off.
        colorPrimary = ContextCompat.getColor(getApplicationContext(), R.color.textPrimary);
        colorSecondary = ContextCompat.getColor(getApplicationContext(), R.color.textSecondary);

        actionBar.setOnClickListener(this::onActionBarClick);
        actionBar.setOnLongClickListener(this::onActionBarLongClick);
        bitmapSizeText.setOnClickListener(this::showBitmapInfo);
        fullscreenButton.setOnClickListener(this::onFullscreenClick);
        // The preview allows zoom up to 4x and double-tap to 2x. Every scale change drives the
        // animated percent label, and a draw failure is routed to onRenderError.
        previewImage.setMaxZoom(4f);
        previewImage.setDoubleTapScale(2f);
        previewImage.setRotateImageToFitScreen(false);
        previewImage.setScaleChangedListener((scaleValue, trans) -> animateZoom(scaleValue, trans));
        previewImage.setDrawFailedListener(this::onRenderError);
        zoomText.setVisibility(View.VISIBLE);
        // The initial label comes from the current zoom. For example, a zoom of 1.0 gives 100 and
        // the text 100% in local digits.
        zoomText.setText(AppUtils.toLocalDigits(String.format(Locale.ENGLISH, "%d%%", Math.round(previewImage.getCurrentZoom() * 100))));
        fullscreenBackButton.setVisibility(View.GONE);
        fullscreenBackButton.setOnClickListener(this::onFullscreenBackClick);
        zoomInButton.setOnClickListener(this::onZoomInClick);
        zoomOutButton.setOnClickListener(this::onZoomOutClick);

        // Settings are loaded before the listeners below are attached. That way the setChecked
        // calls inside loadSettings do not fire the toggle handlers, which would write preferences
        // and start renders.
        loadSettings();
        generalCap.setOnClickListener(this::toggleSection);
        generalSwitch.setOnCheckedChangeListener(this::onGeneralToggled);
        fontLabel.setOnClickListener(this::showFontPicker);
        textSizeLabel.setOnClickListener(this::showTextSizePicker);
        textColorLabel.setOnClickListener(this::showTextColorPicker);
        bgColorLabel.setOnClickListener(this::showBgColorPicker);
        marginLabel.setOnClickListener(this::showMarginPicker);
        colTypeLabel.setOnClickListener(this::showColTypePicker);
        styleLabel.setOnClickListener(this::showTextStylePicker);
        numSpaceLabel.setOnClickListener(this::showNumSpacePicker);
        lineSpaceLabel.setOnClickListener(this::showLineSpacingPicker);
        verseSpaceLabel.setOnClickListener(this::showVerseSpacingPicker);
        strokeCap.setOnClickListener(this::toggleSection);
        strokeSwitch.setOnCheckedChangeListener(this::onStrokeToggled);
        strokeColorLabel.setOnClickListener(this::showStrokeColorPicker);
        strokeWidthLabel.setOnClickListener(this::showStrokeWidthPicker);
        shadowCap.setOnClickListener(this::toggleSection);
        shadowSwitch.setOnCheckedChangeListener(this::onShadowToggled);
        shadowColorLabel.setOnClickListener(this::showShadowColorPicker);
        shadowRadiusLabel.setOnClickListener(this::showShadowRadiusPicker);
        shadowXLabel.setOnClickListener(this::showShadowOffsetPicker);
        shadowYLabel.setOnClickListener(this::onShadowYClick);
        titleCap.setOnClickListener(this::toggleSection);
        titleSwitch.setOnCheckedChangeListener(this::onTitleToggled);
        titleColorLabel.setOnClickListener(this::showTitleColorPicker);
        titleSizeLabel.setOnClickListener(this::showTitleSizePicker);
        borderCap.setOnClickListener(this::toggleSection);
        borderSwitch.setOnCheckedChangeListener(this::onBorderToggled);
        borderColorLabel.setOnClickListener(this::showBorderColorPicker);
        borderOptionsLabel.setOnClickListener(this::showBorderOptionsPicker);
        verseLineCap.setOnClickListener(this::toggleSection);
        verseLineSwitch.setOnCheckedChangeListener(this::onVerseLineToggled);
        verseLineColorLabel.setOnClickListener(this::showVerseLineColorPicker);
        verseLineWidthLabel.setOnClickListener(this::showVerseLineWidthPicker);

        // These three buttons are looked up here rather than in findViews. setSettingsEnabled
        // touches them, so no render may start before this point.
        saveButton = findViewById(R.id.btn_ia_Save);
        saveButton.setOnClickListener(this::onSaveClick);
        fileFormatButton = findViewById(R.id.ib_ia_FileFormat);
        fileFormatButton.setOnClickListener(this::showFormatPicker);
        shareButton = findViewById(R.id.btn_ia_Share);
        shareButton.setOnClickListener(this::onShareClick);

        // Three staggered posts on the main thread: the first render after shortAnimTime, the
        // one-time info sheet after mediumAnimTime, and the ad after twice longAnimTime.
        new Handler(Looper.getMainLooper()).postDelayed(this::refreshRender, MainActivity.shortAnimTime);
        new Handler(Looper.getMainLooper()).postDelayed(this::showInfoSheet, MainActivity.mediumAnimTime);
        new Handler(Looper.getMainLooper()).postDelayed(this::loadAd, MainActivity.longAnimTime * 2);
    }

    @Override
    public void onBackPressed() {
        // In fullscreen, back only leaves fullscreen by clicking the fullscreen button. Otherwise
        // any running render is cancelled before the screen closes, which also sends false to a
        // pending save or share callback.
        if (fullscreen) {
            fullscreenButton.callOnClick();
        } else {
            if (renderTask != null) renderTask.cancelRender();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        // 115 is the request code chooseSaveLocation uses for the document picker. The returned
        // URI receives the current bitmap in the chosen format and quality.
        if (requestCode == 115) {
            if (data != null && data.getData() != null) {
                showSaveResult(saveBitmapToUri(data.getData()));
            }
            // The keyboard is hidden in a later main-thread message, after the save result has
            // been shown.
            new Handler(Looper.getMainLooper()).post(this::hideKeyboard);
        }
    }

    @Override
    public void onDestroy() {
        // The ad view exists only after the AdView banner path has run, so this check also covers
        // the Adivery path and the early return for missing input.
        if (adView != null) adView.destroy();
        // The rendered bitmap is recycled on the way out. Failures from recycle are ignored so
        // that super.onDestroy still runs.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Forwards pause and resume to the banner view when one was created.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }
    //==============================================================================================
    //endregion

    //==============================================================================================
    //region [ Units ]

    /**
     * Scales the given value as sp to pixels.
     */
    private float spToPx(float sp) {
        // Multiplies by the scaled density. For example, 16 sp with a scaled density of 2.5 gives
        // 40 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }
    //==============================================================================================
    //endregion

    //==============================================================================================
    //region [ Listeners ]

    private void toggleSection(View view) {
        // The panels behave as an accordion keyed by each cap's tag. Tapping an open cap collapses
        // it; tapping a closed cap expands it only if its group switch is on, and then every other
        // open panel is collapsed and tagged CLOSE. All six branches repeat this shape, so a new
        // group needs a branch here and a check in each existing branch.
        int id = view.getId();

        if (id == R.id.fl_ia_SettingsGeneralCap) {
            // Closing is allowed even when the switch is off. This lets the switch handlers close
            // a panel right after it is unchecked.
            if ("OPEN".equalsIgnoreCase(view.getTag().toString())) {
                collapse(generalSettings, false);
                view.setTag("CLOSE");
            } else {
                // A closed cap whose switch is off does nothing, so a disabled group cannot be
                // opened.
                if (generalSwitch.isChecked()) {
                    expand(generalSettings);
                    view.setTag("OPEN");
                    if ("OPEN".equalsIgnoreCase(strokeCap.getTag().toString())) {
                        collapse(strokeSettings, false);
                        strokeCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(shadowCap.getTag().toString())) {
                        collapse(shadowSettings, false);
                        shadowCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(titleCap.getTag().toString())) {
                        collapse(titleSettings, false);
                        titleCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(borderCap.getTag().toString())) {
                        collapse(borderSettings, false);
                        borderCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(verseLineCap.getTag().toString())) {
                        collapse(verseLineSettings, false);
                        verseLineCap.setTag("CLOSE");
                    }
                }
            }
        } else if (id == R.id.fl_ia_SettingsStrokeCap) {
            if ("OPEN".equalsIgnoreCase(view.getTag().toString())) {
                collapse(strokeSettings, false);
                view.setTag("CLOSE");
            } else {
                if (strokeSwitch.isChecked()) {
                    expand(strokeSettings);
                    view.setTag("OPEN");
                    if ("OPEN".equalsIgnoreCase(generalCap.getTag().toString())) {
                        collapse(generalSettings, false);
                        generalCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(shadowCap.getTag().toString())) {
                        collapse(shadowSettings, false);
                        shadowCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(titleCap.getTag().toString())) {
                        collapse(titleSettings, false);
                        titleCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(borderCap.getTag().toString())) {
                        collapse(borderSettings, false);
                        borderCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(verseLineCap.getTag().toString())) {
                        collapse(verseLineSettings, false);
                        verseLineCap.setTag("CLOSE");
                    }
                }
            }
        } else if (id == R.id.fl_ia_SettingsShadowCap) {
            if ("OPEN".equalsIgnoreCase(view.getTag().toString())) {
                collapse(shadowSettings, false);
                view.setTag("CLOSE");
            } else {
                if (shadowSwitch.isChecked()) {
                    expand(shadowSettings);
                    view.setTag("OPEN");
                    if ("OPEN".equalsIgnoreCase(generalCap.getTag().toString())) {
                        collapse(generalSettings, false);
                        generalCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(strokeCap.getTag().toString())) {
                        collapse(strokeSettings, false);
                        strokeCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(titleCap.getTag().toString())) {
                        collapse(titleSettings, false);
                        titleCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(borderCap.getTag().toString())) {
                        collapse(borderSettings, false);
                        borderCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(verseLineCap.getTag().toString())) {
                        collapse(verseLineSettings, false);
                        verseLineCap.setTag("CLOSE");
                    }
                }
            }
        } else if (id == R.id.fl_ia_SettingsTitleCap) {
            if ("OPEN".equalsIgnoreCase(view.getTag().toString())) {
                collapse(titleSettings, false);
                view.setTag("CLOSE");
            } else {
                if (titleSwitch.isChecked()) {
                    expand(titleSettings);
                    view.setTag("OPEN");
                    if ("OPEN".equalsIgnoreCase(generalCap.getTag().toString())) {
                        collapse(generalSettings, false);
                        generalCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(strokeCap.getTag().toString())) {
                        collapse(strokeSettings, false);
                        strokeCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(shadowCap.getTag().toString())) {
                        collapse(shadowSettings, false);
                        shadowCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(borderCap.getTag().toString())) {
                        collapse(borderSettings, false);
                        borderCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(verseLineCap.getTag().toString())) {
                        collapse(verseLineSettings, false);
                        verseLineCap.setTag("CLOSE");
                    }
                }
            }
        } else if (id == R.id.fl_ia_SettingsBorderCap) {
            if ("OPEN".equalsIgnoreCase(view.getTag().toString())) {
                collapse(borderSettings, false);
                view.setTag("CLOSE");
            } else {
                if (borderSwitch.isChecked()) {
                    expand(borderSettings);
                    view.setTag("OPEN");
                    if ("OPEN".equalsIgnoreCase(generalCap.getTag().toString())) {
                        collapse(generalSettings, false);
                        generalCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(strokeCap.getTag().toString())) {
                        collapse(strokeSettings, false);
                        strokeCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(shadowCap.getTag().toString())) {
                        collapse(shadowSettings, false);
                        shadowCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(titleCap.getTag().toString())) {
                        collapse(titleSettings, false);
                        titleCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(verseLineCap.getTag().toString())) {
                        collapse(verseLineSettings, false);
                        verseLineCap.setTag("CLOSE");
                    }
                }
            }
        } else if (id == R.id.fl_ia_SettingsVerseLineCap) {
            if ("OPEN".equalsIgnoreCase(view.getTag().toString())) {
                collapse(verseLineSettings, false);
                view.setTag("CLOSE");
            } else {
                if (verseLineSwitch.isChecked()) {
                    expand(verseLineSettings);
                    view.setTag("OPEN");
                    if ("OPEN".equalsIgnoreCase(generalCap.getTag().toString())) {
                        collapse(generalSettings, false);
                        generalCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(strokeCap.getTag().toString())) {
                        collapse(strokeSettings, false);
                        strokeCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(shadowCap.getTag().toString())) {
                        collapse(shadowSettings, false);
                        shadowCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(titleCap.getTag().toString())) {
                        collapse(titleSettings, false);
                        titleCap.setTag("CLOSE");
                    }
                    if ("OPEN".equalsIgnoreCase(borderCap.getTag().toString())) {
                        collapse(borderSettings, false);
                        borderCap.setTag("CLOSE");
                    }
                }
            }
        }
    }

    /**
     * Posted five seconds after each tap, and the first pending reset to fire clears the count. So
     * eight taps must fall within five seconds of the first tap of a burst to toggle the debug
     * lines.
     */
    private void resetTapCount() {
        if (isFinishing()) return;
        tapCount = 0;
    }

    /**
     * Update listener for the zoom label animation. It formats the current animated value with a
     * percent sign and converts the digits to local ones.
     */
    private void updateZoomLabel(ValueAnimator va) {
        // Returns early once the activity is finishing, because the label animation can still tick
        // after the screen starts closing.
        if (isFinishing() || zoomText == null) return;
        int currentValue = (Integer) va.getAnimatedValue();
        if (zoomText != null) {
            String digits = String.format(Locale.ENGLISH, "%d%%", currentValue);
            zoomText.setText(AppUtils.toLocalDigits(digits));
        }
    }

    /**
     * Runs shortAnimTime after onFullscreenClick. It shows the exit icon while fullscreen and the
     * enter icon otherwise.
     */
    private void updateFullscreenIcon() {
        if (isFinishing()) return;
        fullscreenButton.setImageResource(fullscreen ? R.drawable.ic_fullscreen_off : R.drawable.ic_fullscreen);
    }

    /**
     * Called on every preview scale change. The new scale becomes a rounded percent, for example
     * 1.26 becomes 126, and the label animates from the stored zoomPercent to it over
     * mediumAnimTime. zoomPercent is updated right after start, so the next change animates from
     * this target.
     */
    private void animateZoom(float newValue, String trans) {
        int percent = Math.round(newValue * 100f);
        ValueAnimator anim;

        anim = ValueAnimator.ofInt(zoomPercent, percent);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(MainActivity.mediumAnimTime);
        anim.setEvaluator(new FloatEvaluator());
        anim.addUpdateListener(this::updateZoomLabel);
        anim.start();

        zoomPercent = percent;
    }

    /**
     * Posted after fullscreen changes. With a bitmap present, it sets the image again without the
     * fade and resets the zoom; with no bitmap, it does nothing.
     */
    private void refreshPreview() {
        if (bitmap != null) {
            showBitmap(false);
            previewImage.resetZoom();
        }
    }
    //==============================================================================================
    //endregion

    //region [ Actions ]
    //==============================================================================================
    private void onActionBarClick(View view) {
        // Each tap increments the counter, and the eighth flips debugLines, shows its state and
        // restarts the count. The flag is read only by the next render, so the preview stays
        // unchanged until a setting change, save or share triggers one.
        tapCount++;
        if (tapCount == 8) {
            debugLines = !debugLines;
            AppUtils.showSnackbar(findViewById(android.R.id.content), "DEBUG LINES " + (debugLines ? "ON" : "OFF"), Snackbar.LENGTH_LONG);
            tapCount = 0;
        }
        // Every tap posts its own reset, so several resets can be pending at once.
        new Handler(Looper.getMainLooper()).postDelayed(this::resetTapCount, TimeUnit.SECONDS.toMillis(5L));
    }

    /**
     * A long press copies the buildDebugInfo text to the clipboard and consumes the event.
     */
    private boolean onActionBarLongClick(View view) {
        MainActivity.copyToClipboard(this, buildDebugInfo());
        return true;
    }

    /**
     * Hides the soft keyboard using the root view's window token. Nothing happens if the input
     * method service is unavailable.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    /**
     * Flips the flag, applies it, and updates the icon after shortAnimTime.
     */
    private void onFullscreenClick(View view) {
        fullscreen = !fullscreen;
        setFullscreen(fullscreen);
        new Handler(Looper.getMainLooper()).postDelayed(this::updateFullscreenIcon, MainActivity.shortAnimTime);
    }

    /**
     * Fullscreen hides the action bar, the settings and the buttons, and shows a back button over
     * the preview. The preview is refreshed after mediumAnimTime.
     */
    private void setFullscreen(boolean value) {
        if (isFinishing()) return;

        MainActivity.setFullscreen(this, value);
        actionBar.setVisibility(value ? View.GONE : View.VISIBLE);
        settingsContainer.setVisibility(value ? View.GONE : View.VISIBLE);
        buttonsContainer.setVisibility(value ? View.GONE : View.VISIBLE);
        fullscreenBackButton.setVisibility(value ? View.VISIBLE : View.GONE);
        new Handler(Looper.getMainLooper()).postDelayed(this::refreshPreview, MainActivity.mediumAnimTime);
    }

    /**
     * Goes through the fullscreen button's click, so the flag, layout and icon change together.
     */
    private void onFullscreenBackClick(View view) {
        fullscreenButton.callOnClick();
    }

    /**
     * Steps the zoom factor up by 0.1, for example from 1.0 to 1.1, which the scale listener shows
     * as 110%.
     */
    private void onZoomInClick(View view) {
        previewImage.setZoom(previewImage.getCurrentZoom() + 0.1f);
    }

    /**
     * Steps the zoom factor down by 0.1 the same way, for example from 1.0 to 0.9.
     */
    private void onZoomOutClick(View view) {
        previewImage.setZoom(previewImage.getCurrentZoom() - 0.1f);
    }

    // Both shadow offset labels open the same dialog
    private void onShadowYClick(View view) {
        shadowXLabel.callOnClick();
    }

    /**
     * Save always re-renders first, with the current settings and debug flag. chooseSaveLocation
     * runs only when the callback reports success, so a failed or cancelled render never reaches
     * the picker.
     */
    private void onSaveClick(View view) {
        startRender(this::onSaveChoice);
    }

    private void onSaveChoice(boolean result) {
        if (result) chooseSaveLocation();
    }

    /**
     * Share follows the same render-first pattern as save, and writes the file only after a
     * successful render.
     */
    private void onShareClick(View view) {
        startRender(this::onShareChoice);
    }

    private void onShareChoice(boolean result) {
        if (result) shareImage();
    }
    //==============================================================================================
    //endregion

    //==============================================================================================
    //region [ Views ]

    private void findViews() {
        // Looks up every view the screen uses except the save, format and share buttons and the ad
        // container, which onCreate and the ad loaders find themselves. It must run before
        // collapseAllSections and loadSettings.
        actionBar = findViewById(R.id.rl_ia_ActionBar);
        progressBar = findViewById(R.id.pb_ia_Processing);
        bitmapSizeText = findViewById(R.id.tv_ia_BitmapSize);
        fullscreenButton = findViewById(R.id.ib_ia_FullScreen);
        zoomText = findViewById(R.id.tv_ia_Zoom);
        previewImage = findViewById(R.id.iv_ia_Preview);
        fullscreenBackButton = findViewById(R.id.ib_ia_FullScreenBack);
        zoomInButton = findViewById(R.id.ib_ia_ZoomIn);
        zoomOutButton = findViewById(R.id.ib_ia_ZoomOut);
        settingsContainer = findViewById(R.id.ll_ia_SettingsAll);

        generalCap = findViewById(R.id.fl_ia_SettingsGeneralCap);
        generalCapIcon = findViewById(R.id.iv_ia_SettingsGeneralCap);
        generalCapLabel = findViewById(R.id.tv_ia_SettingsGeneralCap);
        generalSwitch = findViewById(R.id.sw_ia_SettingsGeneral);
        generalSettings = findViewById(R.id.ll_ia_SettingsGeneral);
        fontLabel = findViewById(R.id.tv_ia_Font);
        textSizeLabel = findViewById(R.id.tv_ia_TextSize);
        textColorLabel = findViewById(R.id.tv_ia_TextColor);
        bgColorLabel = findViewById(R.id.tv_ia_BgColor);
        marginLabel = findViewById(R.id.tv_ia_ImageMargin);
        colTypeLabel = findViewById(R.id.tv_ia_ColType);
        styleLabel = findViewById(R.id.tv_ia_Style);
        numSpaceLabel = findViewById(R.id.tv_ia_NumSpace);
        lineSpaceLabel = findViewById(R.id.tv_ia_LineSpacing);
        verseSpaceLabel = findViewById(R.id.tv_ia_VerseSpacing);

        strokeCap = findViewById(R.id.fl_ia_SettingsStrokeCap);
        strokeCapIcon = findViewById(R.id.iv_ia_SettingsStrokeCap);
        strokeCapLabel = findViewById(R.id.tv_ia_SettingsStrokeCap);
        strokeSwitch = findViewById(R.id.sw_ia_SettingsStroke);
        strokeSettings = findViewById(R.id.ll_ia_SettingsStroke);
        strokeColorLabel = findViewById(R.id.tv_ia_StrokeColor);
        strokeWidthLabel = findViewById(R.id.tv_ia_StrokeWidth);

        shadowCap = findViewById(R.id.fl_ia_SettingsShadowCap);
        shadowCapIcon = findViewById(R.id.iv_ia_SettingsShadowCap);
        shadowCapLabel = findViewById(R.id.tv_ia_SettingsShadowCap);
        shadowSwitch = findViewById(R.id.sw_ia_SettingsShadow);
        shadowSettings = findViewById(R.id.ll_ia_SettingsShadow);
        shadowColorLabel = findViewById(R.id.tv_ia_ShadowColor);
        shadowRadiusLabel = findViewById(R.id.tv_ia_ShadowRadius);
        shadowXLabel = findViewById(R.id.tv_ia_ShadowXOffset);
        shadowYLabel = findViewById(R.id.tv_ia_ShadowYOffset);

        titleCap = findViewById(R.id.fl_ia_SettingsTitleCap);
        titleCapIcon = findViewById(R.id.iv_ia_SettingsTitleCap);
        titleCapLabel = findViewById(R.id.tv_ia_SettingsTitleCap);
        titleSwitch = findViewById(R.id.sw_ia_SettingsTitle);
        titleSettings = findViewById(R.id.ll_ia_SettingsTitle);
        titleColorLabel = findViewById(R.id.tv_ia_TitleColor);
        titleSizeLabel = findViewById(R.id.tv_ia_TitleSize);

        borderCap = findViewById(R.id.fl_ia_SettingsBorderCap);
        borderCapIcon = findViewById(R.id.iv_ia_SettingsBorderCap);
        borderCapLabel = findViewById(R.id.tv_ia_SettingsBorderCap);
        borderSwitch = findViewById(R.id.sw_ia_SettingsBorder);
        borderSettings = findViewById(R.id.ll_ia_SettingsBorder);
        borderColorLabel = findViewById(R.id.tv_ia_BorderColor);
        borderOptionsLabel = findViewById(R.id.tv_ia_BorderOptions);

        verseLineCap = findViewById(R.id.fl_ia_SettingsVerseLineCap);
        verseLineCapIcon = findViewById(R.id.iv_ia_SettingsVerseLineCap);
        verseLineCapLabel = findViewById(R.id.tv_ia_SettingsVerseLineCap);
        verseLineSwitch = findViewById(R.id.sw_ia_SettingsVerseLine);
        verseLineSettings = findViewById(R.id.ll_ia_SettingsVerseLine);
        verseLineColorLabel = findViewById(R.id.tv_ia_VerseLineColor);
        verseLineWidthLabel = findViewById(R.id.tv_ia_VerseLineWidth);

        buttonsContainer = findViewById(R.id.ll_ia_Buttons);
    }
    //==============================================================================================
    //endregion

    //region [ Dialogs ]
    //==============================================================================================

    private void showFontPicker(View view) {
        // Every picker below follows one pattern. It is built with the current value, a true flag
        // and a default value, and its callback calls the matching save method, which saves the
        // value, updates the field and re-renders.
        FontDialog dialog = new FontDialog(this, textFont, fakeBold, true, "vazir", false,
                (value, boldStyle) -> saveTextFont(value, boldStyle));
        dialog.show();
    }

    private void showTextSizePicker(View view) {
        TextSizeDialog dialog = new TextSizeDialog(this, textSize, true, 14F,
                (value) -> saveTextSize(value));
        dialog.show();
    }

    private void showTextColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, textColor, true, Color.BLACK, true,
                (value) -> saveTextColor(value));
        dialog.show();
    }

    private void showBgColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, bgColor, true, Color.WHITE, true,
                (value) -> saveBgColor(value));
        dialog.show();
    }

    private void showMarginPicker(View view) {
        // All four margins are edited in one dialog, in top, left, bottom, right order, matching
        // the parameter order of saveMargins.
        MarginsDialog dialog = new MarginsDialog(this,
                marginTop, marginLeft, marginBottom, marginRight,
                true, 15, 15, 15, 15,
                (mTop, mLeft, mBottom, mRight) -> saveMargins(mTop, mLeft, mBottom, mRight));
        dialog.show();
    }

    private void showColTypePicker(View view) {
        ColumnTypeDialog dialog = new ColumnTypeDialog(this, colType, true, 2,
                (value) -> saveColType(value));
        dialog.show();
    }

    private void showTextStylePicker(View view) {
        TextStyleDialog dialog = new TextStyleDialog(this, textStyle, true, 1,
                (value) -> saveTextStyle(value));
        dialog.show();
    }

    private void showNumSpacePicker(View view) {
        NumSpaceDialog dialog = new NumSpaceDialog(this, numSpace, true, 1,
                (value) -> saveNumSpace(value));
        dialog.show();
    }

    private void showLineSpacingPicker(View view) {
        LineSpacingDialog dialog = new LineSpacingDialog(this, lineSpace, true, 1F,
                (value) -> saveLineSpace(value));
        dialog.show();
    }

    private void showVerseSpacingPicker(View view) {
        VerseSpacingDialog dialog = new VerseSpacingDialog(this, verseSpace, true, 0F,
                (value) -> saveVerseSpace(value));
        dialog.show();
    }

    private void showStrokeColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, strokeColor, true, Color.GRAY, true,
                (value) -> saveStrokeColor(value));
        dialog.show();
    }

    private void showStrokeWidthPicker(View view) {
        StrokeWidthDialog dialog = new StrokeWidthDialog(this, strokeWidth, true, 1F,
                (value) -> saveStrokeWidth(value));
        dialog.show();
    }

    private void showShadowColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, shadowColor, true, Color.LTGRAY, true,
                (value) -> saveShadowColor(value));
        dialog.show();
    }

    private void showShadowRadiusPicker(View view) {
        ShadowRadiusDialog dialog = new ShadowRadiusDialog(this, shadowRadius, true, 5F,
                (value) -> saveShadowRadius(value));
        dialog.show();
    }

    private void showShadowOffsetPicker(View view) {
        // The dialog returns x and y together. saveShadowOffset stores them under two keys and
        // then re-renders once.
        ShadowOffsetDialog dialog = new ShadowOffsetDialog(this,
                shadowOffsetX, shadowOffsetY, true, 5F, 5F,
                (dx, dy) -> saveShadowOffset(dx, dy));
        dialog.show();
    }

    private void showTitleColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, titleColor, true, Color.BLACK, true,
                (value) -> saveTitleColor(value));
        dialog.show();
    }

    private void showTitleSizePicker(View view) {
        TextSizeDialog dialog = new TextSizeDialog(this, titleSize, true, 16F,
                (value) -> saveTitleSize(value));
        dialog.show();
    }

    private void showBorderColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, borderColor, true, Color.GRAY, true,
                (value) -> saveBorderColor(value));
        dialog.show();
    }

    private void showBorderOptionsPicker(View view) {
        // Width, space and radius come back together, so all three border values change in a
        // single render.
        ImageBorderDialog dialog = new ImageBorderDialog(this,
                borderWidth, borderSpace, borderRadius, true,
                4F, 10F, 5F,
                (width, space, radius) -> saveBorderOptions(width, space, radius));
        dialog.show();
    }

    private void showVerseLineColorPicker(View view) {
        ColorPickerDialog dialog = new ColorPickerDialog(this, verseLineColor, true, Color.GRAY, true,
                (value) -> saveVerseLineColor(value));
        dialog.show();
    }

    private void showVerseLineWidthPicker(View view) {
        VerseLineWidthDialog dialog = new VerseLineWidthDialog(this, verseLineWidth, true, 2F,
                (value) -> saveVerseLineWidth(value));
        dialog.show();
    }

    private void showFormatPicker(View view) {
        // Format and quality change only what later saves and shares write; saveFileFormat does
        // not re-render. The defaults 0 and 100 match the loadSettings fallbacks, which give JPEG
        // at quality 100.
        ImageFormatDialog dialog = new ImageFormatDialog(this, fileFormat, quality, true, 0, 100,
                (format, imageQuality) -> saveFileFormat(format, imageQuality));
        dialog.show();
    }

    private void chooseSaveLocation() {
        // The suggested name carries the current format's extension, for example .png when
        // fileFormat is 1.
        String fileName = buildFileNameWithExt();
        // From KitKat on, the system create-document screen picks the target, and its result comes
        // back to onActivityResult under request code 115.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*")
                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                    .putExtra(Intent.EXTRA_TITLE, fileName);
            try {
                startActivityForResult(intent, 115);
            } catch (ActivityNotFoundException e) {
                MainActivity.showSafError(ImageActivity.this);
            }
        } else {
            // Older versions pick a folder with PathPickerDialog, starting from external storage,
            // and saveToFolder writes the file there directly.
            PathPickerDialog dialog = new PathPickerDialog(ImageActivity.this,
                    (value) -> saveToFolder(fileName, value),
                    "", Environment.getExternalStorageDirectory().toString(),
                    getString(R.string.msg_path_picker_title),
                    getString(R.string.msg_select),
                    getString(R.string.msg_cancel),
                    getString(R.string.msg_path_caption));
            dialog.show();
        }
    }
    //==============================================================================================
    //endregion

    //==============================================================================================
    //region [ Util Methods ]

    private void refreshRender() {
        // Re-renders with no callback. It is used at startup and after each setting change.
        startRender(null);
    }

    /**
     * The previous task is cancelled first, which also sends false to its callback. Clearing the
     * size text makes showBitmapInfo do nothing until the new render fills it in.
     */
    private void startRender(RenderTask.ResultCallback callback) {
        if (renderTask != null) renderTask.cancelRender();
        bitmapSizeText.setText("");
        renderTask = new RenderTask(this, previewImage, nameId, text, debugLines, callback);
        renderTask.execute();
    }

    /**
     * Loads the selected lines, draws them with the activity's settings and delivers the bitmap
     * back. It holds the activity and image view only through weak references and checks both at
     * each stage. ResultCallback receives true only when onPostExecute gets a bitmap with no
     * recorded error; the failure and cancel paths send false.
     */
    public static class RenderTask extends BackgroundTask<Void, Void, Bitmap> {
        private final WeakReference<ImageActivity> activityRef;
        private final WeakReference<ImageView> viewRef;
        private final ResultCallback callback;

        private final long nameId;
        private final String text;
        private final boolean debugLines;

        /**
         * Passed into the line query so that cancelRender can stop it while it runs.
         */
        private final CancellationSignal cancelSignal;
        /**
         * Set by doInBackground when rendering throws. onPostExecute treats a non-null error as
         * failure.
         */
        private Throwable error = null;
        /**
         * True when PoemLayout.isAlternating finds that the lines alternate. After a success it
         * enables or disables the column and verse-line controls.
         */
        private boolean hasVerses;

        RenderTask(ImageActivity activity, ImageView iv, long nameId, String text, boolean debugLines, ResultCallback resultCallback) {
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(iv);
            callback = resultCallback;
            this.nameId = nameId;
            this.text = text;
            this.debugLines = debugLines;
            cancelSignal = new CancellationSignal();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the activity is gone, the task reports false and skips the UI work. Otherwise the
            // controls are locked, the old image is cleared from the view and the progress bar
            // fades in.
            ImageActivity activity = activityRef.get();
            if (activity == null) {
                if (callback != null) callback.onResult(false);
                return;
            }
            activity.setSettingsEnabled(false);
            activity.previewImage.setImageDrawable(null);
            activity.showProgress(true, null);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Checks the activity again, since it may have finished after onPreExecute.
            ImageActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                if (callback != null) callback.onResult(false);
                return null;
            }

            try {
                // The database is closed on both paths. On a query failure it is closed, with
                // close errors ignored, and the original error is rethrown to the outer catch.
                DBMain db = new DBMain(activity.getApplicationContext());
                ArrayList<PoemLayout.LineInfo> selectedLines;
                String poemName;
                try {
                    selectedLines = db.getSelectedLinesText(nameId, text, cancelSignal);
                    // The breadcrumb for nameId is passed to createBitmap together with the
                    // selected lines.
                    poemName = db.getNameBreadcrumb(nameId);
                } catch (Throwable t) {
                    try {
                        db.close();
                    } catch (Throwable ignored) {
                    }
                    throw t;
                }
                db.close();

                // Computed before drawing, so that onPostExecute can adjust the controls that
                // apply only to verses.
                hasVerses = PoemLayout.isAlternating(selectedLines);
                PoemLayout layout = new PoemLayout(activity.getApplicationContext());

                // Settings are copied from the activity's fields and switches at this moment, so
                // each render uses the values current when it reaches this line.
                String result = activity.applyPainterProps(layout);
                // setProperties signals success only by returning the exact token SET_PROP_OK. Any
                // other string is treated as an error text and carried into the exception message
                // shown to the user.
                if ("SET_PROP_OK".equalsIgnoreCase(result)) {
                    Bitmap bitmap = layout.createBitmap(selectedLines, poemName, debugLines);
                    // The finished bitmap is held for shortAnimTime before it is returned. An
                    // interrupt during the wait lands in the catch below and is recorded as the
                    // error.
                    Thread.sleep(MainActivity.shortAnimTime);
                    return bitmap;
                } else {
                    throw new Exception("TextPainter setProp failed!\n" + result);
                }
            } catch (Exception | OutOfMemoryError e) {
                error = e;
                if (callback != null) callback.onResult(false);
                return null;
            }
        }

        @Override
        protected void onCancelled(Bitmap result) {
            super.onCancelled(result);
            ImageActivity activity = activityRef.get();
            ImageView imageView = viewRef.get();
            if (activity == null || activity.isFinishing() || imageView == null) {
                if (callback != null) callback.onResult(false);
                return;
            }
            imageView.setImageDrawable(null);
            if (activity.bitmap != null) {
                try {
                    activity.bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
            activity.setSettingsEnabled(true);
            activity.showProgress(false, null);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            System.gc();
            ImageActivity activity = activityRef.get();
            ImageView imageView = viewRef.get();
            if (activity == null || activity.isFinishing() || imageView == null) {
                if (callback != null) callback.onResult(false);
                return;
            }
            // On failure, the error text is shown, or an empty string when no error was recorded.
            // onCancelled(null) then does the same cleanup as a cancel.
            if (result == null || error != null) {
                activity.showErrorDialog(error == null ? "" : error.getMessage());
                onCancelled(null);
                if (callback != null) callback.onResult(false);
            } else {
                // The result replaces the activity's bitmap and fades into the preview. The size
                // label reads like (800x1200 ~ size), with the allocation byte count formatted by
                // AppUtils.
                activity.bitmap = result;
                activity.showBitmap(true);
                String size = AppUtils.formatFileSize(BitmapCompat.getAllocationByteCount(result), true);
                activity.bitmapSizeText.setText(String.format(Locale.ENGLISH, "(%dx%d ~ %s)", result.getWidth(), result.getHeight(), size));
                // Order matters here. setSettingsEnabled(true) enables every control, and
                // setEditControlsEnabled then sets the column and verse-line controls to
                // hasVerses; reversing the calls would re-enable them for lines that do not
                // alternate.
                activity.setSettingsEnabled(true);
                activity.setEditControlsEnabled(hasVerses);
                activity.showProgress(false, null);
                if (callback != null) callback.onResult(true);
            }
        }

        /**
         * Cancels the query signal unless it is already cancelled, cancels the task, and sends
         * false to the callback right away.
         */
        private void cancelRender() {
            if (!cancelSignal.isCanceled()) {
                try {
                    cancelSignal.cancel();
                } catch (OperationCanceledException ignored) {
                }
            }
            cancel(true);
            if (callback != null) callback.onResult(false);
        }

        /**
         * Receives true when a render produced a bitmap and false otherwise. Save and share use it
         * to continue only on success.
         */
        public interface ResultCallback {
            void onResult(boolean result);
        }
    }

    /**
     * Passes every setting to PoemLayout.setProperties in its fixed positional order, with each
     * group's on or off flag taken from its switch's current state. The general switch is not
     * passed. RenderTask checks the returned string.
     */
    private String applyPainterProps(PoemLayout layout) {
        boolean settingStroke = strokeSwitch.isChecked();
        boolean settingShadow = shadowSwitch.isChecked();
        boolean settingTitle = titleSwitch.isChecked();
        boolean settingBorder = borderSwitch.isChecked();
        boolean settingVerseLine = verseLineSwitch.isChecked();

        return layout.setProperties(textFont, textSize, fakeBold, textColor, bgColor,
                marginTop, marginLeft, marginBottom, marginRight,
                colType, textStyle, numSpace, lineSpace, verseSpace,
                settingStroke, strokeColor, strokeWidth,
                settingShadow, shadowColor, shadowRadius, shadowOffsetX, shadowOffsetY,
                settingTitle, titleColor, titleSize,
                settingBorder, borderColor, borderWidth, borderSpace, borderRadius,
                settingVerseLine, verseLineColor, verseLineWidth);
    }

    /**
     * Also serves as the preview's draw-failed listener. It shows the message, clears the image,
     * and recycles and drops the bitmap; errors from recycle are ignored.
     */
    private void onRenderError(Exception error) {
        String errorMessage = error.getMessage();
        showErrorDialog(errorMessage);
        previewImage.setImageDrawable(null);
        try {
            bitmap.recycle();
            bitmap = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Fades the progress bar in (alpha 0 to 1) or out (1 to 0) over shortAnimTime. The bar is made
     * visible before either fade so the fade-out can be seen, and it is set GONE only when a
     * fade-out ends. A non-blank msg is also shown as a snackbar.
     */
    private void showProgress(boolean value, String msg) {
        if (msg != null && !msg.trim().isEmpty()) AppUtils.showSnackbar(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        if (progressBar == null) return;
        // The spinner is tinted white with SRC_IN on each call, when it has an indeterminate
        // drawable.
        if (progressBar.getIndeterminateDrawable() != null)
            progressBar.getIndeterminateDrawable().setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN));
        progressBar.clearAnimation();
        ObjectAnimator animator = ObjectAnimator.ofFloat(progressBar, View.ALPHA, value ? 0F : 1F, value ? 1F : 0F);
        animator.setInterpolator(value ? new AccelerateInterpolator() : new DecelerateInterpolator());
        animator.setDuration(MainActivity.shortAnimTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        animator.start();
    }

    /**
     * Nothing is shown for a missing, recycled or empty bitmap or a destroyed activity.
     * isDestroyed exists only from API 17, hence the version check.
     */
    private void showBitmap(boolean withAnimation) {
        if (isFinishing() || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1 || previewImage == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
        // The animated path fades out, swaps in the bitmap when the fade ends, then fades back in.
        // The guards are repeated at the swap because a new render can recycle the bitmap, or the
        // activity can close, during the fade.
        if (withAnimation) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(previewImage, View.ALPHA, 1F, 0F);
            animator.setDuration(MainActivity.shortAnimTime);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (isFinishing() || bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1 || previewImage == null)
                        return;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
                    try {
                        previewImage.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        onRenderError(e);
                    }
                    ObjectAnimator va = ObjectAnimator.ofFloat(previewImage, View.ALPHA, 0F, 1F);
                    va.setDuration(MainActivity.shortAnimTime);
                    va.setInterpolator(new DecelerateInterpolator());
                    va.start();
                }
            });
            previewImage.clearAnimation();
            animator.start();
        } else {
            try {
                previewImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                onRenderError(e);
            }
        }
    }
    //==============================================================================================
    //endregion

    //region [ File Methods ]
    //==============================================================================================
    private String buildBaseFileName() {
        // The timestamp uses an English-locale pattern, Nebesht_ followed by
        // year_month_day-hour_minute_second, so file names get ASCII digits whatever the device
        // locale.
        return "Nebesht_".concat(new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.ENGLISH).format(new Date()));
    }

    private String buildFileNameWithExt() {
        // 1 gives .png and every other format value gives .jpg, matching the compress format used
        // when writing.
        String ext = fileFormat == 1 ? ".png" : ".jpg";
        return buildBaseFileName().concat(ext);
    }

    /**
     * Writes through the content resolver to a document URI. A null stream or any exception gives
     * false. On success, the media scan runs after try-with-resources has closed the stream.
     */
    private boolean saveBitmapToUri(Uri targetUri) {
        boolean finalResult = true;

        try (OutputStream os = getContentResolver().openOutputStream(targetUri)) {
            if (os == null) return false;

            Bitmap.CompressFormat format = fileFormat == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, quality, os);
            os.flush();
        } catch (Exception e) {
            finalResult = false;
        }

        if (finalResult) {
            scanMediaFile(targetUri.toString());
        }

        return finalResult;
    }

    /**
     * Same as saveBitmapToUri, but for a plain file. Passing scanFile false skips the media scan,
     * which the temporary share copy does.
     */
    private boolean saveBitmapToFile(File targetFile, boolean scanFile) {
        boolean finalResult = true;

        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
            Bitmap.CompressFormat format = fileFormat == 1 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, quality, fos);
            fos.flush();
        } catch (Exception e) {
            finalResult = false;
        }

        if (finalResult && scanFile) {
            scanMediaFile(targetFile.getPath());
        }

        return finalResult;
    }

    private void saveToFolder(String fileName, String folderPath) {
        // The file name is joined with a slash. For example, folder /sdcard/Pictures and name
        // Nebesht_x.jpg give /sdcard/Pictures/Nebesht_x.jpg.
        String destName = folderPath.concat("/").concat(fileName);
        File targetFile = new File(destName);
        boolean result = saveBitmapToFile(targetFile, true);
        showSaveResult(result);
    }

    /**
     * Success shows a snackbar. Failure shows the generic error dialog without a detail section,
     * because the message is null.
     */
    private void showSaveResult(boolean result) {
        if (result) AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_task_success, Snackbar.LENGTH_LONG);
        else showErrorDialog(null);
    }

    /**
     * Asks the media scanner to index the path, with no MIME type and no completion callback.
     */
    private void scanMediaFile(String filePath) {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filePath}, null, null);
    }

    /**
     * Writes the bitmap to a temporary file in the app's external files directory, turns it into a
     * content URI through FileProvider, and opens a chooser with read permission granted on that
     * URI.
     */
    private void shareImage() {
        if (bitmap == null || bitmap.getHeight() < 1 || bitmap.getHeight() < 1) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_empty, Snackbar.LENGTH_LONG);
            return;
        }
        try {
            File dir = getBaseContext().getExternalFilesDir(null);
            String ext = fileFormat == 1 ? ".png" : ".jpg";
            String baseName = buildBaseFileName();
            // createTempFile inserts a generated part between the timestamp prefix and the
            // extension, so two shares in the same second get different files.
            File tempFile = File.createTempFile(baseName, ext, dir);

            boolean result = saveBitmapToFile(tempFile, false);
            if (result) {
                Uri bmpUri = FileProvider.getUriForFile(getApplicationContext(), "com.example.nebesht.ferdosi.provider", tempFile);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The MIME type is asked from the content resolver for the provider URI, so it
                // follows the file's extension.
                shareIntent.setDataAndType(bmpUri, getContentResolver().getType(bmpUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                startActivity(Intent.createChooser(shareIntent, MainActivity.appName));
            } else {
                AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_save_error, Snackbar.LENGTH_LONG);
            }
        } catch (IOException ignored) {
            AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_image_save_error, Snackbar.LENGTH_LONG);
        }
    }
    //==============================================================================================
    //endregion

    //region [ getter / setter ]
    //==============================================================================================
    private void setSettingsEnabled(boolean value) {
        // Locks or unlocks every settings control and the save, format and share buttons, and dims
        // the three containers to half opacity while locked. RenderTask calls it around each
        // render.
        generalCap.setEnabled(value);
        generalSwitch.setEnabled(value);
        generalCapLabel.setEnabled(value);
        fontLabel.setEnabled(value);
        textSizeLabel.setEnabled(value);
        textColorLabel.setEnabled(value);
        bgColorLabel.setEnabled(value);
        marginLabel.setEnabled(value);
        colTypeLabel.setEnabled(value);
        styleLabel.setEnabled(value);
        numSpaceLabel.setEnabled(value);
        lineSpaceLabel.setEnabled(value);
        verseSpaceLabel.setEnabled(value);
        strokeCap.setEnabled(value);
        strokeSwitch.setEnabled(value);
        strokeCapLabel.setEnabled(value);
        strokeColorLabel.setEnabled(value);
        strokeWidthLabel.setEnabled(value);
        shadowCap.setEnabled(value);
        shadowSwitch.setEnabled(value);
        shadowCapLabel.setEnabled(value);
        shadowColorLabel.setEnabled(value);
        shadowRadiusLabel.setEnabled(value);
        shadowXLabel.setEnabled(value);
        shadowYLabel.setEnabled(value);
        titleCap.setEnabled(value);
        titleSwitch.setEnabled(value);
        titleCapLabel.setEnabled(value);
        titleColorLabel.setEnabled(value);
        titleSizeLabel.setEnabled(value);
        borderCap.setEnabled(value);
        borderSwitch.setEnabled(value);
        borderCapLabel.setEnabled(value);
        borderColorLabel.setEnabled(value);
        borderOptionsLabel.setEnabled(value);
        verseLineCap.setEnabled(value);
        verseLineSwitch.setEnabled(value);
        verseLineCapLabel.setEnabled(value);
        verseLineColorLabel.setEnabled(value);
        verseLineWidthLabel.setEnabled(value);
        saveButton.setEnabled(value);
        fileFormatButton.setEnabled(value);
        shareButton.setEnabled(value);

        actionBar.setAlpha(value ? 1F : 0.5F);
        settingsContainer.setAlpha(value ? 1F : 0.5F);
        buttonsContainer.setAlpha(value ? 1F : 0.5F);
    }

    /**
     * These controls apply only to alternating verses. onPostExecute calls this after
     * setSettingsEnabled, so it decides their final state.
     */
    private void setEditControlsEnabled(boolean value) {
        colTypeLabel.setEnabled(value);
        verseLineCap.setEnabled(value);
        verseLineSwitch.setEnabled(value);
        verseLineCapLabel.setEnabled(value);
        verseLineColorLabel.setEnabled(value);
        verseLineWidthLabel.setEnabled(value);
    }

    /**
     * Every key in this class lives in the default shared preferences of the application context.
     */
    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    //==============================================================================================
    //endregion

    //==============================================================================================
    //region [ Settings ]

    private void loadSettings() {
        // Every setting is read with a fallback. The size fallbacks come from the sp conversions
        // in onCreate, which therefore must run first.
        SharedPreferences pref = getPreferences();

        //region [ Load Settings ]
        textFont = pref.getString("imageTextFont", "google.ttf");
        textSize = pref.getFloat("imageTextSize", defaultTextSize);
        fakeBold = pref.getBoolean("imageFakeBold", false);
        textColor = pref.getInt("imageTextColor", -9764739);
        bgColor = pref.getInt("imageBgColor", -1645341);
        marginTop = pref.getInt("imageMarginTop", 66);
        marginLeft = pref.getInt("imageMarginLeft", 66);
        marginBottom = pref.getInt("imageMarginBottom", 66);
        marginRight = pref.getInt("imageMarginRight", 66);
        colType = pref.getInt("imageColType", 1);
        textStyle = pref.getInt("imageTextStyle", 1);
        numSpace = pref.getInt("imageNumSpace", 1);
        lineSpace = pref.getFloat("imageLineSpace", 1.25F);
        verseSpace = pref.getFloat("imageVerseSpace", 20F);
        strokeColor = pref.getInt("imageStrokeColor", Color.WHITE);
        strokeWidth = pref.getFloat("imageStrokeWidth", 1F);
        shadowColor = pref.getInt("imageShadowColor", Color.LTGRAY);
        shadowRadius = pref.getFloat("imageShadowRadius", 5F);
        shadowOffsetX = pref.getFloat("imageShadowOffsetX", 1F);
        shadowOffsetY = pref.getFloat("imageShadowOffsetY", 1F);
        titleColor = pref.getInt("imageTitleColor", Color.BLACK);
        titleSize = pref.getFloat("imageTitleSize", defaultTitleSize);
        borderColor = pref.getInt("imageBorderColor", Color.GRAY);
        borderWidth = pref.getFloat("imageBorderWidth", 4F);
        borderSpace = pref.getFloat("imageBorderSpace", 35F);
        borderRadius = pref.getFloat("imageBorderRadius", 18F);
        // The verse-line keys are spelled imageVereLine. They must match the keys used by
        // saveVerseLineColor, saveVerseLineWidth and onVerseLineToggled.
        verseLineColor = pref.getInt("imageVereLineColor", Color.GRAY);
        verseLineWidth = pref.getFloat("imageVereLineWidth", 0F);

        fileFormat = pref.getInt("imageFileFormat", 0);
        quality = pref.getInt("imageQuality", 100);
        //endregion

        //region [ Update Views ]
        DrawableCompat.setTint(DrawableCompat.wrap(textColorLabel.getCompoundDrawables()[0]), textColor);
        DrawableCompat.setTint(DrawableCompat.wrap(bgColorLabel.getCompoundDrawables()[0]), bgColor);
        DrawableCompat.setTint(DrawableCompat.wrap(strokeColorLabel.getCompoundDrawables()[0]), strokeColor);
        DrawableCompat.setTint(DrawableCompat.wrap(shadowColorLabel.getCompoundDrawables()[0]), shadowColor);
        DrawableCompat.setTint(DrawableCompat.wrap(titleColorLabel.getCompoundDrawables()[0]), titleColor);
        DrawableCompat.setTint(DrawableCompat.wrap(borderColorLabel.getCompoundDrawables()[0]), borderColor);
        DrawableCompat.setTint(DrawableCompat.wrap(verseLineColorLabel.getCompoundDrawables()[0]), verseLineColor);
        //endregion

        //region [ Load Switch 'On' ]
        generalSwitch.setChecked(pref.getBoolean("imageSettingGeneral", true));
        generalCapIcon.setVisibility(generalSwitch.isChecked() ? View.VISIBLE : View.GONE);
        strokeSwitch.setChecked(pref.getBoolean("imageSettingStroke", true));
        strokeCapIcon.setVisibility(strokeSwitch.isChecked() ? View.VISIBLE : View.GONE);
        shadowSwitch.setChecked(pref.getBoolean("imageSettingShadow", true));
        shadowCapIcon.setVisibility(shadowSwitch.isChecked() ? View.VISIBLE : View.GONE);
        titleSwitch.setChecked(pref.getBoolean("imageSettingTitle", true));
        titleCapIcon.setVisibility(titleSwitch.isChecked() ? View.VISIBLE : View.GONE);
        borderSwitch.setChecked(pref.getBoolean("imageSettingBorder", true));
        borderCapIcon.setVisibility(borderSwitch.isChecked() ? View.VISIBLE : View.GONE);
        verseLineSwitch.setChecked(pref.getBoolean("imageSettingVereLine", true));
        verseLineCapIcon.setVisibility(verseLineSwitch.isChecked() ? View.VISIBLE : View.GONE);
        //endregion
    }

    /**
     * Starts every panel closed with zero-length collapses and writes the CLOSE tags that
     * toggleSection and the switch handlers read. It must run before either of them.
     */
    private void collapseAllSections() {
        collapse(generalSettings, true);
        generalCap.setTag("CLOSE");
        collapse(strokeSettings, true);
        strokeCap.setTag("CLOSE");
        collapse(shadowSettings, true);
        shadowCap.setTag("CLOSE");
        collapse(titleSettings, true);
        titleCap.setTag("CLOSE");
        collapse(borderSettings, true);
        borderCap.setTag("CLOSE");
        collapse(verseLineSettings, true);
        verseLineCap.setTag("CLOSE");
    }

    /**
     * Keeps the panel in step with the switch: checking opens it through toggleSection, which also
     * closes the other panels, and unchecking closes it if it is open. The state is saved, but
     * unlike the other groups no re-render follows, since applyPainterProps does not read this
     * switch.
     */
    private void onGeneralToggled(CompoundButton buttonCompoundView, boolean isChecked) {
        if (isChecked) {
            if ("CLOSE".equalsIgnoreCase(generalCap.getTag().toString()))
                toggleSection(generalCap);
        } else {
            if ("OPEN".equalsIgnoreCase(generalCap.getTag().toString()))
                toggleSection(generalCap);
        }
        generalCapIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        generalCapLabel.setTextColor(isChecked ? colorPrimary : colorSecondary);
        getPreferences().edit().putBoolean("imageSettingGeneral", isChecked).apply();
    }

    /**
     * Same panel, icon, label and preference handling as the general switch, followed by a
     * re-render, because the stroke flag goes to PoemLayout.
     */
    private void onStrokeToggled(CompoundButton buttonCompoundView, boolean isChecked) {
        if (isChecked) {
            if ("CLOSE".equalsIgnoreCase(strokeCap.getTag().toString()))
                toggleSection(strokeCap);
        } else {
            if ("OPEN".equalsIgnoreCase(strokeCap.getTag().toString()))
                toggleSection(strokeCap);
        }
        strokeCapIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        strokeCapLabel.setTextColor(isChecked ? colorPrimary : colorSecondary);
        getPreferences().edit().putBoolean("imageSettingStroke", isChecked).apply();
        refreshRender();
    }

    /**
     * Shadow version of the same handler. The switch state reaches the render through
     * applyPainterProps.
     */
    private void onShadowToggled(CompoundButton buttonCompoundView, boolean isChecked) {
        if (isChecked) {
            if ("CLOSE".equalsIgnoreCase(shadowCap.getTag().toString()))
                toggleSection(shadowCap);
        } else {
            if ("OPEN".equalsIgnoreCase(shadowCap.getTag().toString()))
                toggleSection(shadowCap);
        }
        shadowCapIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        shadowCapLabel.setTextColor(isChecked ? colorPrimary : colorSecondary);
        getPreferences().edit().putBoolean("imageSettingShadow", isChecked).apply();
        refreshRender();
    }

    /**
     * Title version of the same handler. It opens or closes the title panel and re-renders with
     * the new flag.
     */
    private void onTitleToggled(CompoundButton buttonCompoundView, boolean isChecked) {
        if (isChecked) {
            if ("CLOSE".equalsIgnoreCase(titleCap.getTag().toString()))
                toggleSection(titleCap);
        } else {
            if ("OPEN".equalsIgnoreCase(titleCap.getTag().toString()))
                toggleSection(titleCap);
        }
        titleCapIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        titleCapLabel.setTextColor(isChecked ? colorPrimary : colorSecondary);
        getPreferences().edit().putBoolean("imageSettingTitle", isChecked).apply();
        refreshRender();
    }

    /**
     * Border version of the same handler. Its switch state decides whether PoemLayout receives the
     * border settings as active.
     */
    private void onBorderToggled(CompoundButton buttonCompoundView, boolean isChecked) {
        if (isChecked) {
            if ("CLOSE".equalsIgnoreCase(borderCap.getTag().toString()))
                toggleSection(borderCap);
        } else {
            if ("OPEN".equalsIgnoreCase(borderCap.getTag().toString()))
                toggleSection(borderCap);
        }
        borderCapIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        borderCapLabel.setTextColor(isChecked ? colorPrimary : colorSecondary);
        getPreferences().edit().putBoolean("imageSettingBorder", isChecked).apply();
        refreshRender();
    }

    /**
     * Saves under imageSettingVereLine, the key loadSettings reads back.
     */
    private void onVerseLineToggled(CompoundButton buttonCompoundView, boolean isChecked) {
        if (isChecked) {
            if ("CLOSE".equalsIgnoreCase(verseLineCap.getTag().toString()))
                toggleSection(verseLineCap);
        } else {
            if ("OPEN".equalsIgnoreCase(verseLineCap.getTag().toString()))
                toggleSection(verseLineCap);
        }
        verseLineCapIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        verseLineCapLabel.setTextColor(isChecked ? colorPrimary : colorSecondary);
        getPreferences().edit().putBoolean("imageSettingVereLine", isChecked).apply();
        refreshRender();
    }

    /**
     * Saves the font and the bold flag as two separate edits, then re-renders once.
     */
    private void saveTextFont(String value, boolean boldStyle) {
        getPreferences().edit().putString("imageTextFont", value).apply();
        textFont = value;
        getPreferences().edit().putBoolean("imageFakeBold", boldStyle).apply();
        fakeBold = boldStyle;
        refreshRender();
    }

    private void saveTextSize(float value) {
        getPreferences().edit().putFloat("imageTextSize", value).apply();
        textSize = value;
        refreshRender();
    }

    /**
     * The color save methods also retint the label swatch, so it shows the new color while the
     * render is still running.
     */
    private void saveTextColor(int value) {
        getPreferences().edit().putInt("imageTextColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(textColorLabel.getCompoundDrawables()[0]), value);
        textColor = value;
        refreshRender();
    }

    private void saveBgColor(int value) {
        getPreferences().edit().putInt("imageBgColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(bgColorLabel.getCompoundDrawables()[0]), value);
        bgColor = value;
        refreshRender();
    }

    /**
     * Four separate edits, then the fields, then a single render with all four margins.
     */
    private void saveMargins(int top, int left, int bottom, int right) {
        getPreferences().edit().putInt("imageMarginTop", top).apply();
        getPreferences().edit().putInt("imageMarginLeft", left).apply();
        getPreferences().edit().putInt("imageMarginBottom", bottom).apply();
        getPreferences().edit().putInt("imageMarginRight", right).apply();
        marginTop = top;
        marginLeft = left;
        marginBottom = bottom;
        marginRight = right;
        refreshRender();
    }

    private void saveColType(int value) {
        getPreferences().edit().putInt("imageColType", value).apply();
        colType = value;
        refreshRender();
    }

    private void saveTextStyle(int value) {
        getPreferences().edit().putInt("imageTextStyle", value).apply();
        textStyle = value;
        refreshRender();
    }

    private void saveNumSpace(int value) {
        getPreferences().edit().putInt("imageNumSpace", value).apply();
        numSpace = value;
        refreshRender();
    }

    private void saveLineSpace(float value) {
        getPreferences().edit().putFloat("imageLineSpace", value).apply();
        lineSpace = value;
        refreshRender();
    }

    private void saveVerseSpace(float value) {
        getPreferences().edit().putFloat("imageVerseSpace", value).apply();
        verseSpace = value;
        refreshRender();
    }

    private void saveStrokeColor(int value) {
        getPreferences().edit().putInt("imageStrokeColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(strokeColorLabel.getCompoundDrawables()[0]), value);
        strokeColor = value;
        refreshRender();
    }

    private void saveStrokeWidth(float value) {
        getPreferences().edit().putFloat("imageStrokeWidth", value).apply();
        strokeWidth = value;
        refreshRender();
    }

    private void saveShadowColor(int value) {
        getPreferences().edit().putInt("imageShadowColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(shadowColorLabel.getCompoundDrawables()[0]), value);
        shadowColor = value;
        refreshRender();
    }

    private void saveShadowRadius(float value) {
        getPreferences().edit().putFloat("imageShadowRadius", value).apply();
        shadowRadius = value;
        refreshRender();
    }

    private void saveShadowOffset(float dx, float dy) {
        getPreferences().edit().putFloat("imageShadowOffsetX", dx).apply();
        getPreferences().edit().putFloat("imageShadowOffsetY", dy).apply();
        shadowOffsetX = dx;
        shadowOffsetY = dy;
        refreshRender();
    }

    private void saveTitleColor(int value) {
        getPreferences().edit().putInt("imageTitleColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(titleColorLabel.getCompoundDrawables()[0]), value);
        titleColor = value;
        refreshRender();
    }

    private void saveTitleSize(float value) {
        getPreferences().edit().putFloat("imageTitleSize", value).apply();
        titleSize = value;
        refreshRender();
    }

    private void saveBorderColor(int value) {
        getPreferences().edit().putInt("imageBorderColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(borderColorLabel.getCompoundDrawables()[0]), value);
        borderColor = value;
        refreshRender();
    }

    private void saveBorderOptions(float width, float space, float radius) {
        getPreferences().edit().putFloat("imageBorderWidth", width).apply();
        getPreferences().edit().putFloat("imageBorderSpace", space).apply();
        getPreferences().edit().putFloat("imageBorderRadius", radius).apply();
        borderWidth = width;
        borderSpace = space;
        borderRadius = radius;
        refreshRender();
    }

    private void saveVerseLineColor(int value) {
        getPreferences().edit().putInt("imageVereLineColor", value).apply();
        DrawableCompat.setTint(DrawableCompat.wrap(verseLineColorLabel.getCompoundDrawables()[0]), value);
        verseLineColor = value;
        refreshRender();
    }

    private void saveVerseLineWidth(float value) {
        getPreferences().edit().putFloat("imageVereLineWidth", value).apply();
        verseLineWidth = value;
        refreshRender();
    }

    /**
     * No re-render here: format and quality change only how the current bitmap is compressed on
     * the next save or share.
     */
    private void saveFileFormat(int format, int imageQuality) {
        getPreferences().edit().putInt("imageFileFormat", format).apply();
        getPreferences().edit().putInt("imageQuality", imageQuality).apply();
        fileFormat = format;
        quality = imageQuality;
    }

    //==============================================================================================
    //endregion

    //region [ Error Handling ]
    //==============================================================================================
    private void showErrorDialog(String errorMessage) {
        MainActivity.applyDialogBackground(ImageActivity.this);
        AlertDialog.Builder adb = new AlertDialog.Builder(ImageActivity.this);
        adb.setTitle(R.string.msg_error);
        String msg = getString(R.string.msg_image_task_error);
        if (errorMessage != null)
            msg = msg.concat("\n\n")
                    .concat(getString(R.string.msg_image_task_error_msg))
                    .concat("\n")
                    .concat(errorMessage);
        adb.setMessage(msg);
        adb.setPositiveButton(R.string.msg_close, null);
        adb.setCancelable(false);
        adb.show();
    }

    /**
     * The sheet appears only while imageFirstInfo is true, which is the default. When shown, it is
     * forced to its expanded state so that all of its content is visible.
     */
    private void showInfoSheet() {
        if (!getPreferences().getBoolean("imageFirstInfo", true)) return;
        if (isFinishing()) return;

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View sheetView = getLayoutInflater().inflate(R.layout.sheet_image_info, null);
        sheetView.setBackgroundColor(MainActivity.getBackgroundColor(getApplicationContext()));
        dialog.setContentView(sheetView);

        CheckBox dontShowCheck = sheetView.findViewById(R.id.cb_sif_DontShow);
        dontShowCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onInfoCheckChanged(dialog, buttonView, isChecked));

        dialog.setDismissWithAnimation(true);
        dialog.setOnShowListener(shownDialog -> {
            BottomSheetDialog d = (BottomSheetDialog) shownDialog;
            FrameLayout bs = d.findViewById(R.id.design_bottom_sheet);
            if (bs != null) {
                BottomSheetBehavior.from(bs).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.show();
    }

    /**
     * Any change to the checkbox dismisses the sheet. Checking it stores false, so the sheet is
     * not shown again; unchecking it keeps the sheet showing on later visits.
     */
    private void onInfoCheckChanged(BottomSheetDialog dialog, CompoundButton buttonView, boolean isChecked) {
        getPreferences().edit().putBoolean("imageFirstInfo", !isChecked).apply();
        dialog.dismiss();
    }

    /**
     * Does nothing while the size text is empty, which is the case from the start of each render
     * until a bitmap is delivered.
     */
    private void showBitmapInfo(View view) {
        if (bitmapSizeText.getText().toString().isEmpty()) return;

        MainActivity.applyDialogBackground(ImageActivity.this);
        String msg = AppUtils.toLocalDigits(getString(R.string.msg_image_info).concat("\n").concat(bitmapSizeText.getText().toString()));
        AlertDialog.Builder adb = new AlertDialog.Builder(ImageActivity.this);
        adb.setMessage(msg);
        adb.setPositiveButton(R.string.msg_ok, null);
        adb.show();
    }

    /**
     * Non-cancelable, so the only way out is the close button, which finishes the screen.
     */
    private void showNoInputError() {
        MainActivity.applyDialogBackground(ImageActivity.this);
        AlertDialog.Builder adb = new AlertDialog.Builder(ImageActivity.this);
        adb.setTitle(R.string.msg_error);
        adb.setMessage(R.string.msg_image_no_input);
        adb.setPositiveButton(R.string.msg_close, this::onErrorDismissed);
        adb.setCancelable(false);
        adb.show();
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // finish runs shortAnimTime after the dialog is dismissed.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, MainActivity.shortAnimTime);
    }

    /**
     * A plain-text dump of the current settings for the clipboard. It leaves out the switch states
     * and the file settings.
     */
    private String buildDebugInfo() {
        return "TextPainter Properties:" +
                "\nmNameId= " + nameId +

                "\ntextFont= " + textFont +
                "\ntextSize= " + textSize +
                "\nfakeBold= " + fakeBold +
                "\ntextColor= " + textColor +
                "\nbgColor= " + bgColor +

                "\nmarginTop= " + marginTop +
                "\nmarginLeft= " + marginLeft +
                "\nmarginBottom= " + marginBottom +
                "\nmarginRight= " + marginRight +

                "\ncolType= " + colType +
                "\ntextStyle= " + textStyle +

                "\nnumSpace= " + numSpace +
                "\nlineSpace= " + lineSpace +
                "\nverseSpace= " + verseSpace +

                "\nstrokeColor= " + strokeColor +
                "\nstrokeWidth= " + strokeWidth +

                "\nshadowColor= " + shadowColor +
                "\nshadowRadius= " + shadowRadius +
                "\nshadowOffsetX= " + shadowOffsetX +
                "\nshadowOffsetY= " + shadowOffsetY +

                "\ntitleColor= " + titleColor +
                "\ntitleSize= " + titleSize +

                "\nborderColor= " + borderColor +
                "\nborderWidth= " + borderWidth +
                "\nborderSpace= " + borderSpace +
                "\nborderRadius= " + borderRadius +

                "\nverseLineColor= " + verseLineColor +
                "\nverseLineWidth= " + verseLineWidth +
                "\n";
    }
    //==============================================================================================
    //endregion

    //region [ Ad ]
    //==============================================================================================
    private void loadAd() {
        // A boolean resource chooses the ad provider: the Adivery banner when true, otherwise the
        // AdView banner.
        if (getResources().getBoolean(R.bool.adivery_ad)) {
            loadAdiveryBanner();
        } else {
            loadAdMobBanner();
        }
    }

    /**
     * Requests a large banner only when ads are allowed. On load the container is shown and
     * receives the ad view; on failure it is hidden. adView stays null on this path, so the
     * lifecycle forwarding is skipped.
     */
    private void loadAdiveryBanner() {
        if (isFinishing()) return;
        adContainer = findViewById(R.id.fl_ia_adContainer);
        if (adContainer == null) return;
        if (MainActivity.isAdsAllowed()) {
            Adivery.requestBannerAd(this,
                    getString(R.string.banner_ad_adivery_id_image),
                    BannerType.LARGE_BANNER, new AdiveryBannerCallback() {
                @Override
                public void onAdLoadFailed(int error) {
                    super.onAdLoadFailed(error);
                    adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(View adView) {
                    super.onAdLoaded(adView);
                    adContainer.setVisibility(View.VISIBLE);
                    adContainer.addView(adView);
                }
            });
        }
    }

    private void loadAdMobBanner() {
        if (isFinishing()) return;
        adContainer = findViewById(R.id.fl_ia_adContainer);
        if (adContainer == null) return;
        // The AdView is created and attached even when ads are not allowed, but in that case the
        // container stays GONE and no request is made.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id_image));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // The adaptive banner width is in dp: the container width, or the screen width before
        // layout, divided by density. For example, 1080 px at density 2.75 gives 392 after
        // truncation.
        float density = getResources().getDisplayMetrics().density;
        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) adWidthPixels = AppUtils.getScreenWidth(this);
        int adWidth = (int) (adWidthPixels / density);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        adView.setAdSize(adSize);
        // The container stays hidden until a load succeeds, and a failed load keeps it hidden.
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
        if (MainActivity.isAdsAllowed()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }
    //==============================================================================================
    //endregion

    //region [ Animation ]
    //==============================================================================================
    public static void expand(final View v) {
        // Measures the natural height at the parent's width with unbounded height, then grows from
        // 1 px to that height. At the end the height becomes WRAP_CONTENT, so later content
        // changes still resize the panel. The parent must already be laid out, since its width is
        // used.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setInterpolator(new DecelerateInterpolator(1.5f));
        // The duration is 2 ms per dp of target height. For example, 300 px at density 2 is 150
        // dp, giving 300 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        v.startAnimation(a);
    }

    /**
     * Shrinks from the current measured height to zero and sets GONE on the last frame. The height
     * parameter keeps its last value, and expand resets it before reopening.
     */
    public static void collapse(final View v, boolean instant) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) v.setVisibility(View.GONE);
                else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator(new AccelerateInterpolator(1.5f));
        // instant true gives zero duration for an instant collapse. Otherwise the rule is 2 ms
        // per dp of height, as in expand.
        a.setDuration(instant ? 0 : (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density) * 2);
        v.startAnimation(a);
    }
    //==============================================================================================
    //endregion

}
