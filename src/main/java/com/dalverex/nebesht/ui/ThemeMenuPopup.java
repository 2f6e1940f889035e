/*
 * Shows a small drop-down menu with a day/night toggle entry and a theme entry; each forwards its
 * own view and id to the listener and then closes the popup, and every dismissal also reports
 * (null, -1).
 */
package com.dalverex.nebesht.ui;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.ColorUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.ferdosi.R;

public class ThemeMenuPopup {
    public static void showThemeMenu(BaseActivity activity, View anchor, final boolean isNight, final ThemeMenuClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.popup_theme_menu, null);

        final PopupWindow popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        int iPopupBackColor = ColorUtils.setAlphaComponent(MainActivity.getBackgroundColor(activity), 150);
        popupView.findViewById(R.id.ll_popup_theme_menu).setBackgroundColor(iPopupBackColor);
        TextView tvNight = popupView.findViewById(R.id.tv_ptm_NightMode);
        // dismiss() triggers the dismiss listener, so one tap produces two callbacks: first this
        // view and its id, then (null, -1).
        tvNight.setOnClickListener(v -> {
            if (listener != null)
                listener.onThemeMenuSelected(v, v.getId());
            popupWindow.dismiss();
        });
        // The label offers the opposite mode: when isNight is true it shows the day-mode text and
        // icon.
        tvNight.setText(isNight ? R.string.mnu_day_mode : R.string.mnu_night_mode);
        tvNight.setCompoundDrawablesWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(activity,
                        isNight ? R.drawable.ic_day_mode : R.drawable.ic_night_mode),
                null);// set drawableRight
        TextView tvTheme = popupView.findViewById(R.id.tv_ptm_Theme);
        tvTheme.setOnClickListener(v -> {
            if (listener != null)
                listener.onThemeMenuSelected(v, v.getId());
            popupWindow.dismiss();
        });
        // Fires after item taps as well as outside touches, so the listener must treat -1 as "menu
        // closed", not as a choice.
        popupWindow.setOnDismissListener(() -> {
            if (listener != null)
                listener.onThemeMenuSelected(null, -1);
        });

        popupWindow.setAnimationStyle(-1);
        popupWindow.showAsDropDown(anchor);
    }
}
