/*
 * Lets the user edit the look and behaviour of the home-screen poem widget. Every choice is stored
 * in the default SharedPreferences under the same keys that WidgetProvider reads when it draws.
 * onCreate binds the controls, fills them through loadSettings and only then attaches the change
 * handlers, and each handler writes its value at once with apply(). Colour buttons open a
 * ColorPickerDialog whose callback saves the colour and tints the button. Saved values do not
 * redraw the widgets by themselves; when the screen was opened without an intent action,
 * onBackPressed sends the WIDGET_UPDATE broadcast that makes WidgetProvider redraw every instance.
 */
package com.dalverex.nebesht;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.dialogs.ColorPickerDialog;
import com.dalverex.nebesht.dialogs.SelectPoetsDialog;
import com.dalverex.nebesht.ui.AppUtils;

public class WidgetConfigActivity extends BaseActivity {
    /**
     * Id of the widget being configured, read from the launching intent's extras; it stays 0 when
     * the intent has no extras.
     */
    private int widgetId;

    private RadioGroup fontSizeGroup;
    private TextView updateIntervalText;
    private AppCompatSeekBar updateIntervalSeekBar;
    private CheckBox showTitleCheck;
    private CheckBox titleTouchCheck;
    private CheckBox textTouchCheck;
    private RadioGroup themeGroup;
    private ImageButton textColorButton;
    private ImageButton bgColorButton;

    private AppCompatSeekBar alphaSeekBar;
    private CheckBox showDateCheck;
    private CheckBox showDateLongCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setScreenName("WidgetConfigActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        MainActivity.applyThemeColors(this, findViewById(android.R.id.content), findViewById(R.id.fl_wc_ActionBar));

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A missing id falls back to INVALID_APPWIDGET_ID, which the next check treats as a
            // bad launch.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
            }

            // The widget host expects the same appwidget id back in the result, and RESULT_OK
            // tells it to keep the widget.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        // inflate Widget config controls
        fontSizeGroup = findViewById(R.id.rg_wc_FontSize);
        updateIntervalText = findViewById(R.id.tv_wc_UpdateInterval);
        updateIntervalSeekBar = findViewById(R.id.sb_wc_UpdateInterval);
        final Button poetsButton = findViewById(R.id.btn_wc_DailyPoemPoets);
        showTitleCheck = findViewById(R.id.cb_wc_ShowTitle);
        titleTouchCheck = findViewById(R.id.cb_wc_TitleTouch);
        textTouchCheck = findViewById(R.id.cb_wc_TextTouch);
        themeGroup = findViewById(R.id.rg_wc_Theme);
        textColorButton = findViewById(R.id.ib_wc_TextColor);
        bgColorButton = findViewById(R.id.ib_wc_BgColor);
        alphaSeekBar = findViewById(R.id.sb_wc_WidgetAlpha);
        showDateCheck = findViewById(R.id.cb_wc_ShowDate);
        showDateLongCheck = findViewById(R.id.cb_wc_ShowDateLong);

        // Choosing poets only matters when the app holds more than one poet, so the button is
        // hidden for a single poet and its label and divider copy its visibility.
        poetsButton.setVisibility(Nebesht.isSinglePoet() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_wc_DailyPoemPoets).setVisibility(poetsButton.getVisibility());
        findViewById(R.id.v_wc_DailyPoemPoets).setVisibility(poetsButton.getVisibility());

        findViewById(R.id.iv_wc_Info).setOnClickListener(this::onInfoClick);

        // load stored settings
        loadSettings();

        // handle controls events
        poetsButton.setOnClickListener(this::onPoetsClick);

        fontSizeGroup.setOnCheckedChangeListener(this::onFontSizeChanged);

        updateIntervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are stored, since the progress set by loadSettings arrives with
                // fromUser false. The bar is zero based while the stored interval counts hours
                // from one, so progress 0 saves 1 hour and progress 23 saves 24.
                if (fromUser) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putInt("widgetUpdateInterval", progress + 1)
                            .apply();
                }

                // The label is refreshed on every change, including changes made in code, and
                // shows the hour count in local digits.
                String intervalNumber = AppUtils.toLocalDigits(progress + 1);
                updateIntervalText.setText(getString(R.string.conf_widget_interval_hour, intervalNumber));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        showTitleCheck.setOnCheckedChangeListener(this::onShowTitleChanged);
        titleTouchCheck.setOnCheckedChangeListener(this::onTitleTouchChanged);
        textTouchCheck.setOnCheckedChangeListener(this::onTextTouchChanged);

        themeGroup.setOnCheckedChangeListener(this::onThemeChanged);

        textColorButton.setOnClickListener(this::pickTextColor);
        bgColorButton.setOnClickListener(this::pickBgColor);

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is stored unchanged as the alpha component (0 transparent, 255 opaque)
                // that WidgetProvider applies to the background colour; the default of 51 is 20 %
                // of 255.
                if (fromUser) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putInt("widgetAlpha", progress)
                            .apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        showDateCheck.setOnCheckedChangeListener(this::onShowDateChanged);
        showDateLongCheck.setOnCheckedChangeListener(this::onDateLongChanged);
    }

    /**
     * Copies the stored widget settings into the controls, using the same defaults as
     * WidgetProvider so an untouched widget and this screen agree.
     */
    private void loadSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Only 12, 14 and 18 sp map to a radio button; any other stored value leaves the group
        // unchecked.
        int fontSize = pref.getInt("widgetFontSize", 14);
        switch (fontSize) {
            case 12:
                fontSizeGroup.check(R.id.rb_wc_font_size_Small);
                break;

            case 14:
                fontSizeGroup.check(R.id.rb_wc_font_size_Medium);
                break;

            case 18:
                fontSizeGroup.check(R.id.rb_wc_font_size_Large);
                break;
        }

        int updateInterval = pref.getInt("widgetUpdateInterval", 24);
        // Reverses the +1 in the interval seek bar handler, so the default of 24 hours becomes
        // progress 23.
        updateIntervalSeekBar.setProgress(updateInterval - 1);
        String intervalNumber = AppUtils.toLocalDigits(updateInterval);
        updateIntervalText.setText(getString(R.string.conf_widget_interval_hour, intervalNumber));

        showTitleCheck.setChecked(pref.getBoolean("widgetShowTitle", true));
        titleTouchCheck.setChecked(pref.getBoolean("widgetTitleTouch", true));
        textTouchCheck.setChecked(pref.getBoolean("widgetTextTouch", true));

        // 1 selects dark and 2 selects light; WidgetProvider uses the dark drawables only for 1
        // and the light ones for any other value.
        int theme = pref.getInt("widgetTheme", 1);
        switch (theme) {
            case 1:
                themeGroup.check(R.id.rb_wc_theme_Dark);
                break;

            case 2:
                themeGroup.check(R.id.rb_wc_theme_Light);
                break;
        }


        // The buttons show the current colours as a colour filter over their icon.
        int defaultTextColor = ContextCompat.getColor(getApplicationContext(), R.color.widgetText);
        textColorButton.setColorFilter(
                pref.getInt("widgetTextColor", defaultTextColor)
        );

        int defaultBgColor = Color.BLACK;
        bgColorButton.setColorFilter(
                pref.getInt("widgetColor", defaultBgColor)
        );

        alphaSeekBar.setProgress(pref.getInt("widgetAlpha", 51));

        showDateCheck.setChecked(pref.getBoolean("widgetShowDate", true));

        showDateLongCheck.setChecked(pref.getBoolean("widgetDateLong", true));
        // The long-date option only applies when the date is shown, so its checkbox follows the
        // show-date state.
        showDateLongCheck.setEnabled(showDateCheck.isChecked());
    }

    @Override
    public void onBackPressed() {
        // Make sure we pass back the original appWidgetId
        try {
            // Reads the launching id again so the host gets it back with RESULT_OK; it falls back
            // to INVALID_APPWIDGET_ID when there are no extras.
            Intent inIntent = getIntent();
            Bundle extras = inIntent.getExtras();
            int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            // WidgetProvider's config button starts this activity with an intent that sets no
            // action, so this branch covers that path. The broadcast carries the ids of every
            // instance of this provider so all of them pick up the new settings.
            if (inIntent.getAction() == null) {
                Intent intent = new Intent(getApplicationContext(), WidgetProvider.class);
                intent.setAction("com.dalverex.nebesht.action.WIDGET_UPDATE");
                int[] ids = AppWidgetManager
                        .getInstance(getApplicationContext())
                        .getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetProvider.class));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                sendBroadcast(intent);
            }

            finish();
        } catch (Exception e) {
            // Any failure while building the result falls back to the default back handling.
            super.onBackPressed();
        }
    }

    //#region widget configuration page event handlers
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    private void onFontSizeChanged(RadioGroup fontSizeGroup, int checkedId) {
        // Turns the checked radio button into the sp size stored under widgetFontSize: small is
        // 12, medium 14 and large 18, the values loadSettings maps back.
        if (checkedId == R.id.rb_wc_font_size_Small) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("widgetFontSize", 12)
                    .apply();
        } else if (checkedId == R.id.rb_wc_font_size_Medium) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("widgetFontSize", 14)
                    .apply();
        } else if (checkedId == R.id.rb_wc_font_size_Large) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("widgetFontSize", 18)
                    .apply();
        }
    }

    private void onShowTitleChanged(CompoundButton checkBox, boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("widgetShowTitle", checked)
                .apply();
    }

    private void onTitleTouchChanged(CompoundButton checkBox, boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("widgetTitleTouch", checked)
                .apply();
    }

    private void onTextTouchChanged(CompoundButton checkBox, boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("widgetTextTouch", checked)
                .apply();
    }

    private void onThemeChanged(RadioGroup themeGroup, int checkedId) {
        if (checkedId == R.id.rb_wc_theme_Dark) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("widgetTheme", 1)
                    .apply();
        } else if (checkedId == R.id.rb_wc_theme_Light) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putInt("widgetTheme", 2)
                    .apply();
        }
    }

    private void pickTextColor(View view) {
        // The picker starts from the stored text colour and offers the widgetText resource colour
        // as the default; the chosen colour is passed to applyTextColor.
        int defaultTextColor = ContextCompat.getColor(getApplicationContext(), R.color.widgetText);
        int textColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("widgetTextColor", defaultTextColor);

        ColorPickerDialog dlg = new ColorPickerDialog(
                this,
                textColor,
                true,
                defaultTextColor,
                false,
                this::applyTextColor);
        dlg.show();
    }

    /**
     * Saves the picked colour for WidgetProvider, which uses it for the title, text and date, and
     * at lower alpha for the toolbar icons. It also tints the button so the screen shows the
     * choice without reloading.
     */
    private void applyTextColor(int color) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putInt("widgetTextColor", color)
                .apply();

        textColorButton.setColorFilter(color);
    }

    private void pickBgColor(View view) {
        // The background defaults to black, the same fallback WidgetProvider uses for widgetColor;
        // there the stored colour's alpha is replaced by the widgetAlpha value.
        int defaultBgColor = Color.BLACK;
        int bgColor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt("widgetColor", defaultBgColor);

        ColorPickerDialog dlg = new ColorPickerDialog(
                this,
                bgColor,
                true,
                defaultBgColor,
                false,
                this::applyBgColor);
        dlg.show();
    }

    private void applyBgColor(int color) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putInt("widgetColor", color)
                .apply();

        bgColorButton.setColorFilter(color);
    }

    private void onPoetsClick(View view) {
        SelectPoetsDialog dlg = new SelectPoetsDialog(this, this::onPoetsSaved);
        dlg.show();
    }

    private void onPoetsSaved(String poetIds) {
        // Callback from SelectPoetsDialog after the selection is saved; the ids string is not used
        // here, and only a confirmation snackbar is shown.
        AppUtils.showSnackbar(findViewById(android.R.id.content), R.string.msg_export_done, Snackbar.LENGTH_LONG);
    }

    private void onShowDateChanged(CompoundButton compoundButton, boolean checked) {
        // Enabling follows the new state, so the long-date option can only be changed while the
        // date is visible; its stored value is kept either way.
        showDateLongCheck.setEnabled(checked);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("widgetShowDate", checked)
                .apply();
    }

    private void onDateLongChanged(CompoundButton compoundButton, boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean("widgetDateLong", checked)
                .apply();
    }

    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //#endregion

    private void onInfoClick(View view) {
        showInfoDialog();
    }

    private void showInfoDialog() {
        // Builds the explanation dialog with a refresh icon, tinted in the primary text colour, as
        // its custom view; the padding is in pixels, with none at the bottom.
        ImageView image = new ImageView(this);
        int textPrimary = ContextCompat.getColor(getApplicationContext(), R.color.textPrimary);
        image.setColorFilter(textPrimary);
        image.setImageResource(R.drawable.ic_widget_refresh);
        image.setPadding(20, 20, 20, 0);

        MainActivity.applyDialogBackground(this);

        new AlertDialog.Builder(this)
                .setTitle(R.string.conf_widget_info_title)
                .setMessage(R.string.conf_widget_info_desc)
                .setNeutralButton(R.string.msg_close, null)
                .setView(image)
                .show();
    }
}
