/*
 * Runs the settings screen: onCreate inflates the layout, themes it, finds each control, fills
 * them from the default SharedPreferences in loadSettings, and only then attaches the listeners.
 * Most toggles, radio groups, the line-space bar and the two colour pickers write their preference
 * key as soon as they change. The three numeric fields are checked and saved only in
 * onBackPressed, which keeps the screen open until all three are in range. Database export and
 * import copy the app's user.db to or from a document the user picks (API 19+, finished in
 * onActivityResult by request code), or a file in the external storage root on older systems, and
 * an import always asks for confirmation first. A language change restarts the activity, and a
 * GOTO extra scrolls to and flashes the floating toolbar section.
 */
package com.dalverex.nebesht;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.SelectPoetsDialog;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.render.FontLoader;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.LanguageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class SettingsActivity extends BaseActivity {

    /**
     * Used only by scrollToLayout, for the GOTO jump to the floating toolbar section.
     */
    private ScrollView scrollView;
    private RadioGroup langGroup;
    private RadioGroup fontSizeGroup;
    private ImageButton themeButton;
    private ImageButton textColorButton;
    private AppCompatSeekBar lineSpaceBar;
    private CheckBox numerationCheck;
    private CheckBox dividerCheck;
    private CheckBox fitWidthCheck;
    private RadioGroup alignGroup;
    /**
     * The three EditText fields have no change listener; their text is parsed, range-checked and
     * stored only in onBackPressed.
     */
    private EditText recordThresholdInput;
    private EditText resultCountInput;
    private CheckBox alwaysExactCheck;
    private CheckBox showLastLineCheck;
    private CheckBox showBookmarkCountCheck;
    private CheckBox showStarCountCheck;
    private CheckBox showNoteCountCheck;
    private CheckBox keepScreenLightCheck;
    private RadioGroup displayModeGroup;
    private RadioGroup linesToolbarGroup;
    private CheckBox floatToolbarEnableCheck;
    private CheckBox floatToolbarAutoHideCheck;
    private EditText floatToolbarAutoHideDelayInput;
    private CheckBox floatToolbarCanMoveCheck;

    /**
     * onCreate calls this before any listener is attached, so the check, setChecked and
     * setProgress calls here write nothing back and do not trigger the restart in onLangChanged. A
     * stored value that matches no case leaves that radio group as the layout defines it.
     */
    private void loadSettings() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // Lang
        switch (AppUtils.normalizeLang(sp.getString("appLang", "fa"))) {
            // The stored language is normalized first, so only the two codes "fa" and "en" can
            // select a button.
            case "fa":
                langGroup.check(R.id.rb_sa_lang_Persian);
                break;
            case "en":
                langGroup.check(R.id.rb_sa_lang_English);
                break;
        }

        // Font Size
        switch (sp.getInt("fontSize", 2)) {
            // The stored size is 1, 2 or 3 and defaults to 2 (medium); onFontSizeChanged writes
            // the same numbers.
            case 1:
                fontSizeGroup.check(R.id.rb_sa_font_size_Small);
                break;
            case 2:
                fontSizeGroup.check(R.id.rb_sa_font_size_Medium);
                break;
            case 3:
                fontSizeGroup.check(R.id.rb_sa_font_size_Large);
                break;
        }

        // Theme
        themeButton.setColorFilter(sp.getInt("backgroundColorCustom", ContextCompat.getColor(
                this.getApplicationContext(), R.color.colorDefault
        )));
        // Both colour buttons show the current colour as a tint, falling back to the same resource
        // colours the pickers use as their defaults.
        textColorButton.setColorFilter(sp.getInt("linesTextColor", ContextCompat.getColor(
                this.getApplicationContext(), R.color.textPrimary
        )));
        // The seek bar holds eighths above a spacing of 1.0. With the default 1.5 the progress is
        // round(0.5 * 8) = 4, and the listener in onCreate maps it back as 1 + 4 / 8 = 1.5.
        lineSpaceBar.setProgress(Math.round((sp.getFloat("linesLineSpace", 1.5f) - 1) * 8));
        numerationCheck.setChecked(sp.getBoolean("linesNumeration", false));
        dividerCheck.setChecked(sp.getBoolean("linesDivider", true));
        fitWidthCheck.setChecked(sp.getBoolean("fitWidthLines", true));
        switch (sp.getInt("linesAlign", 0)) {
            case 0:
                alignGroup.check(R.id.rb_sa_align_Normal);
                break;
            case 1:
                alignGroup.check(R.id.rb_sa_align_Center);
                break;
        }

        // Reading
        recordThresholdInput.setText(String.valueOf(sp.getInt("recordThreshold", 100)));
        // Both numbers default to 100 when never saved, which is inside the ranges onBackPressed
        // accepts.
        resultCountInput.setText(String.valueOf(sp.getInt("searchLimit", 100)));
        alwaysExactCheck.setChecked(sp.getBoolean("alwaysExactSearch", false));
        showLastLineCheck.setChecked(sp.getBoolean("showLastLine", true));
        showBookmarkCountCheck.setChecked(sp.getBoolean("showBookmarkCount", true));
        showStarCountCheck.setChecked(sp.getBoolean("showStarCount", true));
        showNoteCountCheck.setChecked(sp.getBoolean("showNoteCount", true));
        keepScreenLightCheck.setChecked(sp.getBoolean("keepScreenLight", false));
        // -1 means no mode was ever saved. The default is 4 (follow the system) on Android 10 and
        // later, and 1 (normal) before it, where onCreate also hides the system option.
        int mode = sp.getInt("displayMode", -1);
        if (mode == -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mode = 4;
            } else {
                mode = 1;
            }
        }
        switch (mode) {
            case 1:
                displayModeGroup.check(R.id.rb_sa_display_mode_Normal);
                break;
            case 2:
                displayModeGroup.check(R.id.rb_sa_display_mode_Night);
                break;
            case 3:
                displayModeGroup.check(R.id.rb_sa_display_mode_Last);
                break;
            case 4:
                displayModeGroup.check(R.id.rb_sa_display_mode_System);
                break;
        }
        // The stored toolbar value 1 selects the top button and 2 the bottom button, matching
        // onLinesToolbarChanged.
        switch (sp.getInt("linesToolbar", 1)) {
            case 1:
                linesToolbarGroup.check(R.id.rb_sa_lines_toolbar_Top);
                break;
            case 2:
                linesToolbarGroup.check(R.id.rb_sa_lines_toolbar_Bottom);
                break;
        }
        // The three floating toolbar sub-options are enabled only while the toolbar itself is
        // enabled, and the delay field also needs auto-hide checked. The same rule is applied
        // again in onFloatToolbarEnableChanged and onFloatToolbarAutoHideChanged.
        floatToolbarEnableCheck.setChecked(sp.getBoolean("floatToolbarEnable", true));
        floatToolbarAutoHideCheck.setChecked(sp.getBoolean("floatToolbarAutoHide", false));
        floatToolbarAutoHideCheck.setEnabled(floatToolbarEnableCheck.isChecked());
        floatToolbarCanMoveCheck.setChecked(sp.getBoolean("floatToolbarCanMove", true));
        floatToolbarCanMoveCheck.setEnabled(floatToolbarEnableCheck.isChecked());
        floatToolbarAutoHideDelayInput.setText(String.valueOf(sp.getInt("floatToolbarAutoHideDelay", 4)));
        floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
                && floatToolbarAutoHideCheck.isChecked());
    }

    /**
     * Stores the chosen code and then restarts the screen so its text is built again in the new
     * locale; the restart happens even when neither button id matches.
     */
    private void onLangChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_sa_lang_Persian) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putString("appLang", "fa").apply();
        } else if (checkedId == R.id.rb_sa_lang_English) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putString("appLang", "en").apply();
        }
        restartActivity();
    }

    /**
     * Stores 1, 2 or 3 for small, medium and large, the same scale loadSettings reads.
     */
    private void onFontSizeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_sa_font_size_Small) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("fontSize", 1).apply();
        } else if (checkedId == R.id.rb_sa_font_size_Medium) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("fontSize", 2).apply();
        } else if (checkedId == R.id.rb_sa_font_size_Large) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("fontSize", 3).apply();
        }
    }

    /**
     * Saves the picked background colour, reapplies the theme colours to this screen's content and
     * action bar so the change shows at once, then tints the theme button to match.
     */
    private void onBackgroundColorPicked(int pickedColor) {
        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit();

        // Apply the color to the app
        sp.putInt("backgroundColorCustom", pickedColor).apply();
        sp.apply();
        // The theme is reapplied after the colour is written, so it picks up the new value.
        MainActivity.applyThemeColors(this, this.findViewById(android.R.id.content),
                this.findViewById(R.id.ll_sa_ActionBar)
        );

        themeButton.setColorFilter(pickedColor);
    }

    /**
     * Saves the picked text colour and tints its button; the text colour is not applied to this
     * screen itself.
     */
    private void onLinesTextColorPicked(int pickedColor) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putInt("linesTextColor", pickedColor).apply();

        textColorButton.setColorFilter(pickedColor);
    }

    /**
     * Each checkbox handler below writes its own boolean key directly from the new checked state.
     */
    private void onLinesNumerationChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("linesNumeration", isChecked).apply();
    }

    private void onLinesDividerChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("linesDivider", isChecked).apply();
    }

    private void onFitWidthChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("fitWidthLines", isChecked).apply();
    }

    private void onLinesAlignChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_sa_align_Normal) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("linesAlign", 0).apply();
        } else if (checkedId == R.id.rb_sa_align_Center) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("linesAlign", 1).apply();
        }
    }

    private void onAlwaysExactChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("alwaysExactSearch", isChecked).apply();
    }

    private void onShowLastLineChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("showLastLine", isChecked).apply();
    }

    private void onShowBookmarkCountChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("showBookmarkCount", isChecked).apply();
    }

    private void onShowStarCountChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("showStarCount", isChecked).apply();
    }

    private void onShowNoteCountChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("showNoteCount", isChecked).apply();
    }

    private void onKeepScreenLightChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("keepScreenLight", isChecked).apply();
    }

    /**
     * Mode 1 and mode 2 also fix the stored night flag to false or true. Mode 3 leaves the stored
     * flag as it was. Mode 4 copies the system's current night state, from isNightMode below, into
     * the flag.
     */
    private void onDisplayModeChanged(RadioGroup group, int checkedId) {
        // Taken before any write so the result can be compared afterwards; the theme colours are
        // reapplied only when the writes changed MainActivity.isNightMode, which avoids a redraw
        // for a choice that looks the same.
        boolean lastNightMode = MainActivity.isNightMode(this);
        if (checkedId == R.id.rb_sa_display_mode_Normal) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("displayMode", 1).apply();
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putBoolean("nightMode", false).apply();
        } else if (checkedId == R.id.rb_sa_display_mode_Night) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("displayMode", 2).apply();
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putBoolean("nightMode", true).apply();
        } else if (checkedId == R.id.rb_sa_display_mode_Last) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("displayMode", 3).apply();
        } else if (checkedId == R.id.rb_sa_display_mode_System) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext())
                    .edit().putInt("displayMode", 4).apply();
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                    .putBoolean("nightMode", SettingsActivity.isNightMode(this)).apply();
        }
        if (lastNightMode != MainActivity.isNightMode(this)) {
            MainActivity.applyThemeColors(this, this.findViewById(android.R.id.content),
                    this.findViewById(R.id.ll_sa_ActionBar)
            );
        }
    }

    /**
     * Stores 1 for a top toolbar and 2 for a bottom one.
     */
    private void onLinesToolbarChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rb_sa_lines_toolbar_Top) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt("linesToolbar", 1).apply();
        } else if (checkedId == R.id.rb_sa_lines_toolbar_Bottom) {
            PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt("linesToolbar", 2).apply();
        }
    }

    /**
     * Refreshes which sub-options can be used before saving. The delay field needs both the
     * toolbar and auto-hide checked, so turning the toolbar off disables it even while auto-hide
     * stays checked.
     */
    private void onFloatToolbarEnableChanged(CompoundButton buttonView, boolean isChecked) {
        floatToolbarAutoHideCheck.setEnabled(floatToolbarEnableCheck.isChecked());
        floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
                && floatToolbarAutoHideCheck.isChecked());
        floatToolbarCanMoveCheck.setEnabled(floatToolbarEnableCheck.isChecked());
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("floatToolbarEnable", isChecked).apply();
    }

    /**
     * Only the delay field depends on auto-hide, and it still stays disabled while the floating
     * toolbar is off.
     */
    private void onFloatToolbarAutoHideChanged(CompoundButton buttonView, boolean isChecked) {
        floatToolbarAutoHideDelayInput.setEnabled(floatToolbarEnableCheck.isChecked()
                && floatToolbarAutoHideCheck.isChecked());
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("floatToolbarAutoHide", isChecked).apply();
    }

    private void onFloatToolbarCanMoveChanged(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit()
                .putBoolean("floatToolbarCanMove", isChecked).apply();
    }

    private void onDailyPoemPoetsChosen(String chosenPoets) {
        AppUtils.showSnackbar(this.findViewById(android.R.id.content), R.string.msg_export_done,
                Snackbar.LENGTH_LONG);
    }

    // Needs WRITE_EXTERNAL_STORAGE for older version
    @SuppressLint("InlinedApi")
    private void exportDatabase(View v) {
        // On API 19 and later the user picks where to create the copy, suggested as the export
        // prefix plus "user.db", and the bytes are written in onActivityResult under request code
        // 1980. Older systems write straight to the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Using Storage Access Framework [API 19+]
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra("android.content.extra.SHOW_ADVANCED", true)
                    .putExtra(Intent.EXTRA_TITLE, Nebesht.getExportFilePrefix().concat("user.db"));
            // showSafError is shown instead when no app on the device can handle the
            // create-document request.
            try {
                this.startActivityForResult(intent, 1980);
            } catch (ActivityNotFoundException e) {
                MainActivity.showSafError(this);
            }
        } else {
            String newDBPath = "";
            try {
                File sd = Environment.getExternalStorageDirectory();
                // The copy runs only when the storage root is writable, and only when the database
                // file exists.
                if (sd.canWrite()) {
                    File currentDB = this.getDatabasePath("user.db");
                    File backupDB = new File(sd, Nebesht.getExportFilePrefix().concat("user.db"));
                    if (currentDB.exists()) {
                        // FileOutputStream truncates any earlier export of the same name, so a
                        // smaller database leaves no stale bytes at the end. Both channels are
                        // closed by try-with-resources.
                        try (FileChannel src = new FileInputStream(currentDB).getChannel();
                             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                            // transferFrom copies src.size() bytes into the new file, starting at
                            // position 0.
                            dst.transferFrom(src, 0, src.size());
                        }
                    }
                    newDBPath = backupDB.getPath();
                }
            } catch (Exception e) {
                // Any failure shows the exception message under the error text and returns, so the
                // success message below is skipped.
                AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                        R.string.msg_export_error) + "\n" + e.getMessage(),
                        Snackbar.LENGTH_LONG);
                return;
            }
            AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                    R.string.msg_export_done) + "\n" + newDBPath,
                    Snackbar.LENGTH_LONG);
        }
    }

    private void importDatabase(View v) {
        // On API 19 and later the user picks a file to import, and the confirmation and copy
        // happen in onActivityResult under request code 1359. Older systems look for the export
        // file name in the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Using Storage Access Framework [API 19+]
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, Nebesht.getExportFilePrefix().concat("user.db"));
            try {
                // showSafError is shown when no app can handle the get-content request.
                this.startActivityForResult(intent, 1359);
            } catch (ActivityNotFoundException e) {
                MainActivity.showSafError(this);
            }
        } else {
            try {
                File sd = Environment.getExternalStorageDirectory();
                if (sd.canRead()) {
                    File currentDB = this.getDatabasePath("user.db");
                    File backupDB = new File(sd, Nebesht.getExportFilePrefix().concat("user.db"));
                    // The confirmation dialog is shown only when the file to import exists;
                    // otherwise a not-found message is shown.
                    if (backupDB.exists()) {
                        MainActivity.applyDialogBackground(this);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.msg_warning);
                        builder.setMessage(R.string.msg_import_confirm);
                        // Not cancelable, so only the Yes and No buttons can close the dialog; Yes
                        // replaces the database through copyDatabaseFile.
                        builder.setCancelable(false);
                        builder.setNegativeButton(R.string.msg_no,
                                (dialog, which) -> dialog.dismiss()
                        );
                        builder.setPositiveButton(R.string.msg_yes,
                                (dialog, which) -> copyDatabaseFile(currentDB, backupDB, dialog, which)
                        );
                        builder.show();
                    } else {
                        AppUtils.showSnackbar(this.findViewById(android.R.id.content),
                                R.string.msg_import_filenotfound, Snackbar.LENGTH_LONG);
                    }
                }
            } catch (Exception e) {
                AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                        R.string.msg_import_error) + "\n" + e.getMessage(),
                        Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Removing the key, rather than writing a value, makes later reads get whatever default their
     * caller passes.
     */
    private void resetPoetOrder(View v) {
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().remove("poets_Order").apply();
        AppUtils.showSnackbar(findViewById(android.R.id.content),
                R.string.msg_poet_order_reset, Snackbar.LENGTH_LONG);
    }

    /**
     * Both history keys are removed in one editor and applied together.
     */
    private void clearSearchHistory(View v) {
        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(
                this.getApplicationContext()).edit();
        settings.remove("searchHistoryMain");
        settings.remove("searchHistoryTop");
        settings.apply();
        AppUtils.showSnackbar(findViewById(android.R.id.content),
                R.string.msg_search_history_erased, Snackbar.LENGTH_LONG);
    }

    private void openAbout(View v) {
        this.startActivity(new Intent(this.getApplicationContext(), AboutActivity.class));
    }

    /**
     * The dialog calls onDailyPoemPoetsChosen with the chosen poets when the user confirms.
     */
    private void showDailyPoemPoetsPicker(View v) {
        SelectPoetsDialog d = new SelectPoetsDialog(SettingsActivity.this,
                this::onDailyPoemPoetsChosen);
        d.show();
    }

    private void showBackgroundColorPicker(View v) {
        int defColor = ContextCompat.getColor(this.getApplicationContext(), R.color.colorDefault);
        // The dialog opens on the current background colour, with colorDefault as its default, the
        // same fallback loadSettings uses to tint the button.
        int initialColor = MainActivity.getBackgroundColor(this);
        ColorPickerDialog picker = new ColorPickerDialog(this, initialColor, true,
                defColor, false, this::onBackgroundColorPicked);
        picker.show();
    }

    private void showLinesTextColorPicker(View v) {
        int defColor = ContextCompat.getColor(this.getApplicationContext(), R.color.textPrimary);
        // Reads the saved text colour with textPrimary as the fallback, as loadSettings does.
        int initialColor = PreferenceManager.getDefaultSharedPreferences(
                this.getApplicationContext()).getInt("linesTextColor", defColor);
        ColorPickerDialog picker = new ColorPickerDialog(this, initialColor, true,
                defColor, false, this::onLinesTextColorPicked);
        picker.show();
    }

    /**
     * Handles the results of the two document requests: 1359 imports from the picked document and
     * 1980 exports to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Cancelled pickers, missing data and a null URI all return without any message.
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            if (uri == null) return;

            // requestCode-1359-----------------------------------------------------------------
            if (requestCode == 1359) {
                // The open, the null check and the dialog set-up share one catch, so any failure
                // there is shown as an import error and no dialog appears.
                try {
                    final File currentDB = this.getDatabasePath("user.db");
                    // The stream is opened before the confirmation, so an unreadable choice is
                    // reported at once. It stays open until copyStreamToFile reads and closes it,
                    // or the answer No closes it.
                    final InputStream backup = this.getContentResolver().openInputStream(uri);
                    // openInputStream may return null, so that case is turned into an exception
                    // and reported through the catch below.
                    if (backup == null) {
                        throw new Exception("Input is null!");
                    }
                    MainActivity.applyDialogBackground(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.msg_warning);
                    builder.setMessage(R.string.msg_import_confirm);
                    builder.setCancelable(false);
                    // No closes the already opened stream before dismissing; Yes hands it to
                    // copyStreamToFile, which closes it.
                    builder.setNegativeButton(R.string.msg_no, (dialog, which) -> {
                        try { backup.close(); } catch (IOException ignored) { }
                        dialog.dismiss();
                    });
                    builder.setPositiveButton(R.string.msg_yes,
                            (dialog, which) -> copyStreamToFile(currentDB, backup, dialog, which)
                    );
                    builder.show();
                } catch (Exception e) {
                    AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                            R.string.msg_import_error) + "\n" + e.getMessage(),
                            Snackbar.LENGTH_LONG);
                }
            }

            // requestCode-1980-----------------------------------------------------------------
            if (requestCode == 1980) {
                // The output stream is closed by try-with-resources whether the copy succeeds or
                // throws.
                try (OutputStream dst = this.getContentResolver().openOutputStream(uri)) {
                    final File currentDB = this.getDatabasePath("user.db");
                    // A missing database or a null output stream is turned into an exception, so
                    // it reaches the same error snackbar as a failed write.
                    if (currentDB.exists() && dst != null) {
                        try (InputStream src = new FileInputStream(currentDB)) {
                            int size;
                            byte[] buffer = new byte[1024];
                            // Copies in 1 KB blocks. read returns -1 at the end of the file, so
                            // the loop stops there. A 2500-byte database is written as 1024, 1024
                            // and 452 bytes.
                            while ((size = src.read(buffer)) > 0) {
                                dst.write(buffer, 0, size);
                            }
                            dst.flush();
                        }
                    } else {
                        throw new Exception("Current DB does not exists; or output is null!");
                    }
                } catch (Exception e) {
                    AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                            R.string.msg_export_error) + "\n" + e.getMessage(),
                            Snackbar.LENGTH_LONG);
                    // Returning here skips the success message, so only one snackbar is shown.
                    return;
                }
                AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                        R.string.msg_export_done),
                        Snackbar.LENGTH_LONG);
            }
        }
    }

    /**
     * Overwrites the database file with the bytes of the picked document, and is called only from
     * the Yes button of the import dialog.
     */
    private void copyStreamToFile(File currentDB, InputStream backup,
                                  DialogInterface dialog, int which) {
        // Listing the existing backup variable as a resource closes the input stream on success
        // and on failure. Opening the FileOutputStream truncates the current database before the
        // copy starts.
        try (backup; OutputStream output = new FileOutputStream(currentDB)) {
            byte[] buffer = new byte[1024];
            int read;
            // The loop stops when read returns -1 at the end of the stream, writing each block as
            // it is read.
            while ((read = backup.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } catch (Exception e) {
            AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                    R.string.msg_import_error) + "\n" + e.getMessage(),
                    Snackbar.LENGTH_LONG);
            // The dialog is dismissed on both paths, after the error or before the success
            // message.
            dialog.dismiss();
            return;
        }
        dialog.dismiss();
        AppUtils.showSnackbar(this.findViewById(android.R.id.content),
                R.string.msg_import_done, Snackbar.LENGTH_LONG);
    }

    /**
     * Overwrites the database file with the external storage copy for the pre-API-19 import, after
     * the user answers Yes.
     */
    private void copyDatabaseFile(File currentDB, File backupDB,
                                  DialogInterface dialog, int which) {
        // Both channels are closed by try-with-resources. Opening currentDB for output truncates
        // it, and transferFrom then fills it from position 0 with src.size() bytes.
        try (FileChannel dst = new FileOutputStream(currentDB).getChannel();
             FileChannel src = new FileInputStream(backupDB).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        } catch (Exception e) {
            AppUtils.showSnackbar(this.findViewById(android.R.id.content), this.getString(
                    R.string.msg_import_error) + "\n" + e.getMessage(),
                    Snackbar.LENGTH_LONG);
            dialog.dismiss();
            return;
        }
        dialog.dismiss();
        AppUtils.showSnackbar(this.findViewById(android.R.id.content),
                R.string.msg_import_done, Snackbar.LENGTH_LONG);
    }

    /**
     * Validates and saves the three numeric fields in a fixed order: search limit, then record
     * threshold, then auto-hide delay. Each valid value is stored before the next field is
     * checked, so a later failure still keeps the earlier ones. The screen closes only when all
     * three pass.
     */
    @Override
    public void onBackPressed() {
        // An empty or non-integer entry, such as "abc", focuses and selects the field so it can be
        // retyped, shows the matching error and keeps the screen open.
        if (resultCountInput.getText().toString().isEmpty()
                || !AppUtils.isInteger(resultCountInput.getText().toString())) {
            try {
                resultCountInput.requestFocus();
                resultCountInput.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.sett_search_limit_error, Snackbar.LENGTH_LONG);
            return;
        }
        // The limit must be between 0 and 10000 inclusive, so 20000 or -5 is refused the same way
        // as text that is not a number.
        int res = Integer.parseInt(resultCountInput.getText().toString());
        if (res > 10000 || res < 0) {
            try {
                resultCountInput.requestFocus();
                resultCountInput.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.sett_search_limit_error, Snackbar.LENGTH_LONG);
            return;
        }
        // Saved only after both checks pass.
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt("searchLimit", res).apply();

        // The same empty and non-integer check, applied to the record threshold.
        if (recordThresholdInput.getText().toString().isEmpty()
                || !AppUtils.isInteger(recordThresholdInput.getText().toString())) {
            try {
                recordThresholdInput.requestFocus();
                recordThresholdInput.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.sett_record_threshold_error, Snackbar.LENGTH_LONG);
            return;
        }
        res = Integer.parseInt(recordThresholdInput.getText().toString());
        // The threshold must be between 100 and 500 inclusive; the default of 100 is the lowest
        // value allowed.
        if (res > 500 || res < 100) {
            try {
                recordThresholdInput.requestFocus();
                recordThresholdInput.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.sett_record_threshold_error, Snackbar.LENGTH_LONG);
            return;
        }
        // Saved only after both checks pass.
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt("recordThreshold", res).apply();

        if (floatToolbarAutoHideDelayInput.getText().toString().isEmpty()
                || !AppUtils.isInteger(floatToolbarAutoHideDelayInput.getText().toString())) {
            try {
                floatToolbarAutoHideDelayInput.requestFocus();
                floatToolbarAutoHideDelayInput.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.sett_lines_float_toolbar_auto_hide_delay_error, Snackbar.LENGTH_LONG);
            return;
        }
        // The delay must be between 1 and 30 inclusive; the default is 4.
        res = Integer.parseInt(floatToolbarAutoHideDelayInput.getText().toString());
        if (res > 30 || res < 1) {
            try {
                floatToolbarAutoHideDelayInput.requestFocus();
                floatToolbarAutoHideDelayInput.selectAll();
            } catch (Exception ignored) {
            }
            AppUtils.showSnackbar(findViewById(android.R.id.content),
                    R.string.sett_lines_float_toolbar_auto_hide_delay_error, Snackbar.LENGTH_LONG);
            return;
        }
        // Saved only after both checks pass.
        PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).edit().putInt("floatToolbarAutoHideDelay", res).apply();

        // Reached only after all three values are stored.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setScreenName("SettingsActivity");
        super.onCreate(savedInstanceState);

        // The theme colours are applied right after inflation, before the controls are filled, so
        // later refreshes such as onBackgroundColorPicked redraw an already themed tree.
        setContentView(R.layout.activity_settings);
        MainActivity.applyThemeColors(this, this.findViewById(android.R.id.content),
                this.findViewById(R.id.ll_sa_ActionBar));
        // The follow-system display option exists only on Android 10 and later, matching
        // isNightMode, which always reports false below that version.
        this.findViewById(R.id.rb_sa_display_mode_System).setVisibility(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? View.VISIBLE : View.GONE);

        // Find views
        scrollView = findViewById(R.id.sv_sa_ScrollMain);
        langGroup = findViewById(R.id.rg_sa_Lang);
        fontSizeGroup = findViewById(R.id.rg_sa_FontSize);
        themeButton = findViewById(R.id.ib_sa_Theme);
        textColorButton = findViewById(R.id.ib_sa_TextColor);
        lineSpaceBar = findViewById(R.id.sb_sa_LineSpace);
        numerationCheck = findViewById(R.id.cb_sa_Numeration);
        // Each checkbox with a text label gets the typeface loaded from the font resource.
        numerationCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        dividerCheck = findViewById(R.id.cb_sa_Divider);
        dividerCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        fitWidthCheck = findViewById(R.id.cb_sa_FitWidth);
        fitWidthCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        alignGroup = findViewById(R.id.rg_sa_Align);
        recordThresholdInput = findViewById(R.id.et_sa_RecordThreshold);
        resultCountInput = findViewById(R.id.et_sa_ResultCount);
        alwaysExactCheck = findViewById(R.id.cb_sa_AlwaysExact);
        alwaysExactCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        showLastLineCheck = findViewById(R.id.cb_sa_ShowLast);
        showLastLineCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        showBookmarkCountCheck = findViewById(R.id.cb_sa_ShowBookmarkCount);
        showBookmarkCountCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        showStarCountCheck = findViewById(R.id.cb_sa_ShowStarCount);
        showStarCountCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        showNoteCountCheck = findViewById(R.id.cb_sa_ShowNoteCount);
        showNoteCountCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        keepScreenLightCheck = findViewById(R.id.cb_sa_ScreenLight);
        keepScreenLightCheck.setTypeface(FontLoader.loadFromResource(this.getApplicationContext(), R.font.vazir));
        displayModeGroup = findViewById(R.id.rg_sa_DisplayMode);
        linesToolbarGroup = findViewById(R.id.rg_sa_LinesToolbar);
        floatToolbarEnableCheck = findViewById(R.id.cb_sa_FloatToolbarEnable);
        floatToolbarAutoHideCheck = findViewById(R.id.cb_sa_FloatToolbarAutoHide);
        floatToolbarAutoHideDelayInput = findViewById(R.id.et_sa_FloatToolbarAutoHideDelay);
        floatToolbarCanMoveCheck = findViewById(R.id.cb_sa_FloatToolbarCanMove);
        View dailyPoemPoetsDivider = findViewById(R.id.v_sa_DailyPoemPoets);
        TextView dailyPoemPoetsTV = findViewById(R.id.tv_sa_DailyPoemPoets);
        Button dailyPoemPoets = findViewById(R.id.btn_sa_DailyPoemPoets);
        Button resetPoetOrder = findViewById(R.id.btn_sa_ResetOrder);
        Button clearSearchHistory = findViewById(R.id.btn_sa_ClearSearchHistory);
        View resetPoetOrderDivider = findViewById(R.id.v_sa_ResetOrderDivider);
        // The daily-poem picker, the poet-order reset and their dividers are hidden for a
        // non-default flavor and shown otherwise.
        if (Nebesht.isNonDefaultFlavor()) {
            dailyPoemPoets.setVisibility(View.GONE);
            dailyPoemPoetsDivider.setVisibility(View.GONE);
            dailyPoemPoetsTV.setVisibility(View.GONE);
            resetPoetOrder.setVisibility(View.GONE);
            resetPoetOrderDivider.setVisibility(View.GONE);
        } else {
            dailyPoemPoets.setVisibility(View.VISIBLE);
            dailyPoemPoetsDivider.setVisibility(View.VISIBLE);
            dailyPoemPoetsTV.setVisibility(View.VISIBLE);
            resetPoetOrder.setVisibility(View.VISIBLE);
            resetPoetOrderDivider.setVisibility(View.VISIBLE);
        }

        // Load settings from preferences
        this.loadSettings();

        // Setup listeners
        langGroup.setOnCheckedChangeListener(this::onLangChanged);
        fontSizeGroup.setOnCheckedChangeListener(this::onFontSizeChanged);
        themeButton.setOnClickListener(this::showBackgroundColorPicker);
        textColorButton.setOnClickListener(this::showLinesTextColorPicker);
        numerationCheck.setOnCheckedChangeListener(this::onLinesNumerationChanged);
        dividerCheck.setOnCheckedChangeListener(this::onLinesDividerChanged);
        fitWidthCheck.setOnCheckedChangeListener(this::onFitWidthChanged);
        alignGroup.setOnCheckedChangeListener(this::onLinesAlignChanged);
        // Only changes made by the user are saved, so a setProgress call from code writes nothing.
        // Progress p is stored as 1 + p / 8; progress 0 gives 1.0 and progress 8 gives 2.0.
        lineSpaceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putFloat("linesLineSpace", 1f + progress / 8f).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* Do nothing */ }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* Do nothing */ }
        });
        alwaysExactCheck.setOnCheckedChangeListener(this::onAlwaysExactChanged);
        showLastLineCheck.setOnCheckedChangeListener(this::onShowLastLineChanged);
        showBookmarkCountCheck.setOnCheckedChangeListener(this::onShowBookmarkCountChanged);
        showStarCountCheck.setOnCheckedChangeListener(this::onShowStarCountChanged);
        showNoteCountCheck.setOnCheckedChangeListener(this::onShowNoteCountChanged);
        keepScreenLightCheck.setOnCheckedChangeListener(this::onKeepScreenLightChanged);
        displayModeGroup.setOnCheckedChangeListener(this::onDisplayModeChanged);
        linesToolbarGroup.setOnCheckedChangeListener(this::onLinesToolbarChanged);
        floatToolbarEnableCheck.setOnCheckedChangeListener(this::onFloatToolbarEnableChanged);
        floatToolbarAutoHideCheck.setOnCheckedChangeListener(this::onFloatToolbarAutoHideChanged);
        floatToolbarCanMoveCheck.setOnCheckedChangeListener(this::onFloatToolbarCanMoveChanged);
        Button exportButton = findViewById(R.id.btn_sa_Export),
                importButton = findViewById(R.id.btn_sa_Import),
                aboutButton = findViewById(R.id.btn_sa_About);
        exportButton.setOnClickListener(this::exportDatabase);
        importButton.setOnClickListener(this::importDatabase);
        resetPoetOrder.setOnClickListener(this::resetPoetOrder);
        // Repeats the visibility already set for this button in the flavor check above.
        resetPoetOrder.setVisibility(Nebesht.isNonDefaultFlavor() ? View.GONE : View.VISIBLE);
        clearSearchHistory.setOnClickListener(this::clearSearchHistory);
        aboutButton.setOnClickListener(this::openAbout);
        dailyPoemPoets.setOnClickListener(this::showDailyPoemPoetsPicker);

        // Extras
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when GOTO is absent, so the scroll runs only when the intent names the
        // floating toolbar section.
        if (extras != null && extras.getInt("GOTO") == R.id.ll_sa_FloatToolbar) {
            final LinearLayout ll = findViewById(R.id.ll_sa_FloatToolbar);
            // Delayed by mediumAnimTime, so the scroll starts after the freshly built layout has
            // been measured and positioned.
            new Handler(getMainLooper()).postDelayed(
                    () -> this.scrollToLayout(ll),
                    MainActivity.mediumAnimTime
            );
        }
    }

    /**
     * Smoothly scrolls until the layout's bottom edge offset is reached, then flashes the layout
     * after another mediumAnimTime delay; the flash runs only on Lollipop and later.
     */
    private void scrollToLayout(LinearLayout ll) {
        scrollView.smoothScrollTo(0, ll.getBottom());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new Handler(getMainLooper()).postDelayed(
                    () -> this.flashRippleLayout(ll),
                    MainActivity.mediumAnimTime
            );
        }
    }

    /**
     * Simulate a press; to achieve a flash ripple effect
     *
     * @param v - View to be flashed
     */
    private void flashRippleLayout(LinearLayout v) {
        // Passes the layout on to flashRipple.
        this.flashRipple(v);
    }

    /**
     * Does nothing unless the view's background is a RippleDrawable on Lollipop or later.
     */
    private void flashRipple(View v) {
        Drawable b = v.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (b instanceof RippleDrawable) {
                RippleDrawable rb = (RippleDrawable) b;
                // Setting the pressed and enabled states draws the ripple as if the view were
                // touched; the empty state array set after mediumAnimTime clears it again.
                rb.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
                new Handler(this.getMainLooper()).postDelayed(
                        () -> rb.setState(new int[]{}),
                        MainActivity.mediumAnimTime
                );
            }
        }
    }

    /**
     * The locale is applied first, and then the same intent is reused, so its extras, including
     * GOTO, come back with the new instance. Finishing before starting leaves only one copy of
     * this screen, and the fade transitions are set after each call.
     */
    private void restartActivity() {
        LanguageHelper.applyLocale(this);
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reports the system dark theme from the current configuration's uiMode night bits, and is
     * always false below Android 10. onDisplayModeChanged uses it to store the night flag for the
     * follow-system mode.
     */
    public static boolean isNightMode(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) &&
                ((context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }
}
