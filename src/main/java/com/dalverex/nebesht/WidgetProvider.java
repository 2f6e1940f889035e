/*
 * Draws and drives the home-screen poem widget. updateWidgets first refreshes the stored daily
 * poem through DailyPoemFragment. Then, for each widget id, it builds a RemoteViews with a poem
 * preview sized to that widget, click PendingIntents that broadcast back to this provider, and
 * styling taken from the preferences that WidgetConfigActivity writes. onReceive turns those
 * broadcasts into activity launches or into redraws of every instance, and onUpdate and size
 * changes also go through updateWidgets. Settings and the current poem id live in the default
 * SharedPreferences.
 */
package com.dalverex.nebesht;

import androidx.core.graphics.ColorUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.db.DBMain;
import com.dalverex.nebesht.ui.DateFormatter;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }


    @Override
    public void onDisabled(Context context) {
        int[] ids = AppWidgetManager
                .getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action has nothing to dispatch here, so it goes straight to the
        // base class.
        if (intent == null || intent.getAction() == null) {
            super.onReceive(context, intent);
            return;
        }

        // Holds every instance of this provider, used by the actions below that redraw all
        // widgets.
        int[] widgetIds = AppWidgetManager
                .getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));

        String action = intent.getAction();
        Intent launchActivity;
        switch (action) {
            case "com.dalverex.nebesht.action.gotoapp":
                launchActivity = new Intent(context, MainActivity.class);
                launchActivity.setAction(action);
                launchActivity.putExtra("from", "appWidget");
                launchActivity.putExtra("action", "gotoApp");
                // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK
                // clears any existing task of the activity so the app opens fresh.
                launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(launchActivity);
                break;

            case "com.dalverex.nebesht.action.gotopoem":
                launchActivity = new Intent(context, MainActivity.class);
                // The poem id comes from the extras that updateWidgets puts into the title and
                // text click intents; -1 is passed on when it is missing.
                long nameId = intent.getLongExtra("nameId", -1);
                launchActivity.setAction(action);
                launchActivity.putExtra("from", "appWidget");
                launchActivity.putExtra("action", "gotoPoem");
                launchActivity.putExtra("nameId", nameId);
                launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(launchActivity);
                break;

            case "com.dalverex.nebesht.action.search":
                launchActivity = new Intent(context, MainActivity.class);
                launchActivity.setAction(action);
                launchActivity.putExtra("from", "appWidget");
                launchActivity.putExtra("action", "gotoSearch");
                launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(launchActivity);
                break;

            case "com.dalverex.nebesht.action.reload":
                // Reload, the update sent by the config screen and a tap on the date all redraw
                // every instance; only reload confirms with a toast.
                onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
                Toast.makeText(context, R.string.msg_widget_updated, Toast.LENGTH_LONG).show();
                break;

            case "com.dalverex.nebesht.action.WIDGET_UPDATE":
                onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
                break;

            case "com.dalverex.nebesht.action.date":
                onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
                break;

            case "com.dalverex.nebesht.action.config":
                // The config screen is started without an action, which is what its onBackPressed
                // checks before asking for a redraw.
                launchActivity = new Intent(context, WidgetConfigActivity.class);
                launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchActivity);
                break;
        }

        // Runs for every action so the base class still handles the standard appwidget broadcasts,
        // none of which match a case above.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        updateWidgets(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize changes the space available for the preview, so that one widget is redrawn at
        // its new size.
        onUpdate(context, appWidgetManager, new int[] { appWidgetId });
    }

    /**
     * Builds and pushes a complete RemoteViews for each id. All ids share one poem and one set of
     * preferences, so instances differ only in the size used for the preview.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Get widget configuration
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);


        // retrieve saved widget config
        int updateIntervalHours = pref.getInt("widgetUpdateInterval", 24);
        // The int hours are widened to long by the multiplication: 24 × 3,600,000 = 86,400,000 ms,
        // which equals DAY_IN_MILLIS and takes the saveDailyPoems path. Any other interval goes to
        // updateWidget with the last update time, and exceptions from either call are ignored so
        // drawing goes on with the poem id already stored.
        long updateInterval = updateIntervalHours * DateUtils.HOUR_IN_MILLIS;
        long lastUpdateMillis = pref.getLong("widgetLastUpdateMillis", 0);

        // save daily poems
        try {
            // a 24 hour interval
            if (updateInterval == DateUtils.DAY_IN_MILLIS) {
                DailyPoemFragment.saveDailyPoems(context);
            } else {
                DailyPoemFragment.updateWidget(context, updateInterval, lastUpdateMillis);
            }
        } catch (Exception ex) {
            // ignored
        }

        // retrieve saved widget config
        boolean titleTouch = pref.getBoolean("widgetTitleTouch", true);
        boolean textTouch = pref.getBoolean("widgetTextTouch", true);
        // Poem shown by every widget; -1 when no poem id has been stored.
        long nameId = pref.getLong("widgetPoemNameId", -1);
        int fontSizeSp = pref.getInt("widgetFontSize", 14);
        // Converts the sp preference to pixels for measuring the preview; for example, 14 sp at a
        // scaled density of 2.0 gives 28 px.
        int fontSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp, context.getResources().getDisplayMetrics());

        for (int widgetId : appWidgetIds) {
            // get width and height of widget, -1 when unknown
            float minWidth = -1, maxHeight = -1;
            Bundle options;

            // Size options exist only from API 16. Their values are in dp and are converted to
            // pixels here, a missing key reads as 0, and the -1 defaults stay when no options
            // bundle is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    && (options = appWidgetManager.getAppWidgetOptions(widgetId)) != null) {
                int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                int minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

                maxHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxHeightDp, context.getResources().getDisplayMetrics());
                minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp, context.getResources().getDisplayMetrics());
            }

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
            // Shown here and hidden again at the end of applyWidgetStyle, both within this same
            // RemoteViews.
            views.setViewVisibility(R.id.tv_widget_Loading, View.VISIBLE);

            // get poem text and title
            Spannable poemText = new SpannableString(context.getString(R.string.msg_widget_db_error));
            String poemTitle = "";
            try {
                DBMain db = new DBMain(context);
                try {
                    poemText = db.getPoemPreview(nameId, fontSizePx, maxHeight, minWidth);
                    poemTitle = db.getPoemTitle(nameId);
                } finally {
                    // Closed in finally so the database is released even when a lookup throws.
                    db.close();
                }
            } catch (Exception ex) {
                // malformed database, we can not do much here!
            }

            views.setTextViewText(R.id.tv_widget_Text, poemText);
            views.setTextViewText(R.id.tv_widget_Title, poemTitle);

            // take care of touches
            Intent intent;
            if (titleTouch || textTouch) {
                // Create the bundle for poem name ID
                Bundle data = new Bundle();
                data.putLong("nameId", nameId);

                intent = new Intent(context, WidgetProvider.class);
                intent.setAction("com.dalverex.nebesht.action.gotopoem");
                intent.putExtras(data);

                // touch on title and poem text
                PendingIntent onTouchIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (titleTouch) {
                    views.setOnClickPendingIntent(R.id.tv_widget_Title, onTouchIntent);
                }

                if (textTouch) {
                    views.setOnClickPendingIntent(R.id.tv_widget_Text, onTouchIntent);
                }
            }

            // touch on reload button
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.dalverex.nebesht.action.reload");
            views.setOnClickPendingIntent(R.id.ib_widget_Reload, PendingIntent.getBroadcast(context, 0, intent, 0));

            // touch on search button
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.dalverex.nebesht.action.search");
            views.setOnClickPendingIntent(R.id.ib_widget_Search, PendingIntent.getBroadcast(context, 0, intent, 0));

            // touch on logo
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.dalverex.nebesht.action.gotoapp");
            views.setOnClickPendingIntent(R.id.iv_widget_Logo, PendingIntent.getBroadcast(context, 0, intent, 0));

            // touch on config button
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.dalverex.nebesht.action.config");
            views.setOnClickPendingIntent(R.id.ib_widget_Config, PendingIntent.getBroadcast(context, 0, intent, 0));

            // touch on date button
            intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.dalverex.nebesht.action.date");
            views.setOnClickPendingIntent(R.id.tv_widget_Date, PendingIntent.getBroadcast(context, 0, intent, 0));

            // Applies colours, sizes, theme and date on top of the content and click handlers set
            // above.
            applyWidgetStyle(context, views);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }

    private static void applyWidgetStyle(Context context, RemoteViews views) {
        // Reads the display preferences and applies them through RemoteViews setters, which the
        // host replays on the real widget views.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // retrieve saved widget config
        boolean showTitle = pref.getBoolean("widgetShowTitle", true);
        boolean showDate = pref.getBoolean("widgetShowDate", true);
        int theme = pref.getInt("widgetTheme", 1);

        int defaultTextColor = ContextCompat.getColor(context, R.color.widgetText);
        int textColor = pref.getInt("widgetTextColor", defaultTextColor);

        int fontSizeSp = pref.getInt("widgetFontSize", 14);

        // style views
        views.setViewVisibility(R.id.ll_widget_Title, showTitle ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.iv_widget_TitleBackground, showTitle ? View.VISIBLE : View.GONE);

        views.setTextColor(R.id.tv_widget_Title, textColor);
        // RemoteViews calls TextView.setTextSize(float), which takes sp; the title is 2 sp smaller
        // than the text, for example 12 sp for the default 14.
        views.setFloat(R.id.tv_widget_Title, "setTextSize", fontSizeSp - 2);

        views.setTextColor(R.id.tv_widget_Text, textColor);
        views.setFloat(R.id.tv_widget_Text, "setTextSize", fontSizeSp);

        // style date
        if (showDate) {
            boolean longDate = pref.getBoolean("widgetDateLong", true);

            String appLang = pref.getString("appLang", "fa");
            // An empty or missing stored language is treated like the default fa.
            if (appLang == null || appLang.isEmpty()) {
                appLang = "fa";
            }

            views.setTextColor(R.id.tv_widget_Date, textColor);
            String date;
            // Persian uses one set of DateFormatter arguments, and every other language uses the
            // other set.
            if ("fa".equalsIgnoreCase(appLang)) {
                date = DateFormatter.formatDate((byte) 1, longDate, (byte) 1);
            } else {
                date = DateFormatter.formatDate((byte) 2, longDate, (byte) 2);
            }
            views.setTextViewText(R.id.tv_widget_Date, date);
            views.setViewVisibility(R.id.tv_widget_Date, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.tv_widget_Date, View.GONE);
        }

        // Only theme 1 selects the dark drawables; any other value, including 2, gets the light
        // ones.
        views.setImageViewResource(R.id.iv_widget_TitleBackground,
                theme == 1 ? R.drawable.bg_widget_title_dark : R.drawable.bg_widget_title_light);
        views.setImageViewResource(R.id.iv_widget_Background,
                theme == 1 ? R.drawable.bg_widget_background_dark : R.drawable.bg_widget_background_light);

        // The icons reuse the text colour at alpha 179 out of 255, about 70 % opacity.
        int buttonColor = ColorUtils.setAlphaComponent(textColor, 179);
        views.setInt(R.id.iv_widget_TitleLogo, "setColorFilter", buttonColor);
        views.setInt(R.id.ib_widget_Reload, "setColorFilter", buttonColor);
        views.setInt(R.id.ib_widget_Search, "setColorFilter", buttonColor);
        views.setInt(R.id.ib_widget_Config, "setColorFilter", buttonColor);

        int alpha = pref.getInt("widgetAlpha", 51);
        int bgColor = pref.getInt("widgetColor", Color.BLACK);
        // The stored background colour's own alpha is replaced by widgetAlpha; for example, black
        // with the default of 51 gives 0x33000000, about 20 % opacity, and setAlphaComponent
        // throws for an alpha outside 0 to 255.
        views.setInt(R.id.iv_widget_Background, "setColorFilter", ColorUtils.setAlphaComponent(bgColor, alpha));

        // Hides the loading text that updateWidgets made visible, once styling has been applied.
        views.setViewVisibility(R.id.tv_widget_Loading, View.GONE);
    }
}
