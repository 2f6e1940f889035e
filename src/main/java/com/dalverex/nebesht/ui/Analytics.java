/*
 * Steps the user through a list of PrintPage items one at a time, each shown as a GuideView
 * overlay built from one preconfigured builder. The setters return this for chaining and must run
 * before start, which posts the first page to the main thread after a delay. After that the
 * builder's guide listener calls onButtonClicked, which shows the next page or reports the end.
 * current is the shared state: showPage reads the page at current and then increments it, while
 * onButtonClicked compares it with total. A CancellationSignal, if set, closes the page on screen
 * and stops further pages, and each stage is reported through ProgressListener.onStateChanged.
 */
package com.dalverex.nebesht.ui;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.PrintPage;
import com.dalverex.nebesht.render.FontLoader;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;

import java.util.ArrayList;

public class Analytics {
    private int total = 0;
    /**
     * Index of the next page to show; once the last page is on screen it equals total.
     */
    private int current = 0;
    private ArrayList<PrintPage> items = null;
    private CancellationSignal cancellationSignal = null;
    private ProgressListener listener = null;
    /**
     * The page currently on screen, kept so a cancel can dismiss it.
     */
    private GuideView dialog;
    private final GuideView.Builder builder;


    /**
     * Font, gravity and dismiss type are set here once, and showPage only swaps title, text and
     * target, so every page shares this look.
     */
    public Analytics(Context context) {
        builder = new GuideView.Builder(context)
            .setGravity(smartdevelop.ir.eram.showcaseviewlib.config.Gravity.center)
            .setTitleTypeFace(FontLoader.loadFromResource(context, R.font.vazir))
            .setContentTypeFace(FontLoader.loadFromResource(context, R.font.vazir))
            .setDismissType(smartdevelop.ir.eram.showcaseviewlib.config.DismissType.anywhere)
            .setGuideListener(view -> onButtonClicked(view));
    }


    private void postShow() {
        showPage();
    }

    /**
     * With 3 pages, current is 1, 2 and then 3 after each show, so the third callback finds
     * current == total and reports finished with current 3, while the earlier ones show the next
     * page.
     */
    private void onButtonClicked(View view) {
        if (current == total) {
            if (listener != null){
                listener.onStateChanged(false, true, current);
            }
        } else {
            showPage();
        }
    }

    /**
     * Runs when the signal is canceled: it closes the page on screen and reports canceled with the
     * number of pages shown so far.
     */
    private void onCancel() {
        if (dialog != null){
            dialog.dismiss();
        }
        if (listener != null){
            listener.onStateChanged(true, false, current);
        }
    }

    private void showPage() {
        // A cancel that arrives between pages is caught here, before items.get, so no further page
        // is built.
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            if (listener != null){
                listener.onStateChanged(true, false, current);
            }
            return;
        } else {
            if (listener != null) {
                // Reported before current++, so current here is the zero-based index of the page
                // about to appear.
                listener.onStateChanged(false, false, current);
            }
        }
        PrintPage page = items.get(current);
        builder.setTitle(page.getTitle());
        builder.setContentText(page.getText());
        builder.setTargetView(page.getTarget());
        dialog = builder.build();
        dialog.updateGuideViewLocation();
        dialog.show();
        // Advanced only after show so that onButtonClicked can compare it with total.
        current++;
    }


    public Analytics setCancellationSignal(CancellationSignal cs) {
        cancellationSignal = cs;
        cancellationSignal.setOnCancelListener(() -> onCancel());
        return this;
    }

    public Analytics setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public Analytics setItems(ArrayList<PrintPage> items) {
        this.items = items;
        this.total = items.size();
        return this;
    }

    /**
     * The first page is posted on the main looper after delay milliseconds. An unset or empty list
     * instead reports canceled at once and returns false, and no page is shown.
     */
    public boolean start(int delay) {
        if (items == null || items.size() < 1) {
            if (listener != null) {
               listener.onStateChanged(true, false, current);
            }
            return false;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> postShow(), delay);
        return true;
    }


    public interface ProgressListener {
        /**
         * In the calls made in this class, canceled and finished are never both true.
         */
        void onStateChanged(boolean canceled, boolean finished, int current);
    }

}
