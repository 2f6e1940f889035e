/*
 * Builds the app's main menu as a drop-down popup and passes each choice to one
 * ThemeMenuClickListener. The flags decide what is shown: showHome and isDebug hide or show the
 * Home and Error report items, and nightMode sets the label and icon of the theme item. Each item
 * hands its own view and resource id to the listener and then dismisses the popup. The dismiss
 * handler reports again with (null, -1), so a pick yields two listener calls and an outside
 * dismissal yields one.
 */
package com.dalverex.nebesht.ui;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.ferdosi.R;

public class MainMenuPopup {

    public static void show(BaseActivity activity, View anchor, boolean nightMode,
               boolean showHome, boolean isDebug, ThemeMenuClickListener listener){
        LayoutInflater inflater = (LayoutInflater)activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_main_menu, null);
        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        int color = ColorUtils.setAlphaComponent(MainActivity.getBackgroundColor(activity), 150);
        popupView.findViewById(R.id.ll_popup_main_menu).setBackgroundColor(color);

        TextView tvHome = popupView.findViewById(R.id.tv_pmm_Home);
        // The clicked view's id is passed so one listener can tell the items apart.
        tvHome.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });
        // Hidden with GONE rather than disabled, so the menu shrinks when showHome is false.
        tvHome.setVisibility(showHome ? View.VISIBLE : View.GONE);

        TextView tvNightMode = popupView.findViewById(R.id.tv_pmm_NightMode);
        tvNightMode.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });
        // The label and icon name the mode to switch to, so in night mode the item offers day
        // mode.
        tvNightMode.setText(nightMode ? R.string.mnu_day_mode : R.string.mnu_night_mode);
        // The icon takes the right-hand slot of the compound drawables, with intrinsic bounds.
        tvNightMode.setCompoundDrawablesWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(activity, nightMode ? R.drawable.ic_day_mode : R.drawable.ic_night_mode), null);

        TextView tvSettings = popupView.findViewById(R.id.tv_pmm_Settings);
        tvSettings.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });

        TextView tvBugReport = popupView.findViewById(R.id.tv_pmm_BugReport);
        tvBugReport.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });

        TextView tvErrorReport = popupView.findViewById(R.id.tv_pmm_ErrorReport);
        tvErrorReport.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });
        // The error report item appears only when isDebug is true.
        tvErrorReport.setVisibility(isDebug ? View.VISIBLE : View.GONE);

        TextView tvInvite = popupView.findViewById(R.id.tv_pmm_Invite);
        tvInvite.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });

        TextView tvRate = popupView.findViewById(R.id.tv_pmm_Rate);
        tvRate.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });

        TextView tvAbout = popupView.findViewById(R.id.tv_pmm_About);
        tvAbout.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });

        TextView tvExit = popupView.findViewById(R.id.tv_pmm_Exit);
        // Exit goes through the listener like the other items; this class closes only the popup.
        tvExit.setOnClickListener(view -> {
            if (listener != null) {
                listener.onThemeMenuSelected(view, view.getId());
            }
            popupWindow.dismiss();
        });

        // Also runs after each item click above, since dismiss() fires it; the (null, -1) call
        // lets the caller tell a close from a pick.
        popupWindow.setOnDismissListener(() -> {
            if (listener != null) {
                listener.onThemeMenuSelected(null, -1);
            }
        });
        popupWindow.setAnimationStyle(-1); //default

        // Shown below the anchor, sized to its content.
        popupWindow.showAsDropDown(anchor);
    }

}
