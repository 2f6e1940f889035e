package com.dalverex.nebesht.ui;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.model.PrintPage;
import com.dalverex.nebesht.render.FontLoader;

import d.a.a.a.b_2;

import java.util.ArrayList;

/**
 * Shows items one at a time in a dialog. current is the index of the next page, and so also the
 * number already shown.
 */
public class Analytics {
    private int total = 0;
    private int current = 0;
    private ArrayList<PrintPage> items = null;
    private CancellationSignal cancellationSignal = null;
    private ProgressListener listener = null;
    private b_2 dialog;
    private final b_2.f builder;


    public Analytics(Context context) {
        builder = new b_2.f(context)
            .e(d.a.a.a.d.b_2.center)
            .i(FontLoader.getFont(context, R.font.vazir))
            .c(FontLoader.getFont(context, R.font.vazir))
            .d(d.a.a.a.d.a_2.anywhere)
            .f(view -> onButtonClicked(view));
    }


    private void postShow() {
        showPage();
    }

    /**
     * Once every page has been shown, the next click reports finished instead of opening another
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

    private void onCancel() {
        if (dialog != null){
            dialog.y();
        }
        if (listener != null){
            listener.onStateChanged(true, false, current);
        }
    }

    /**
     * A cancelled signal stops the sequence before items is read, so no further page opens.
     */
    private void showPage() {
        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            if (listener != null){
                listener.onStateChanged(true, false, current);
            }
            return;
        } else {
            if (listener != null) {
                listener.onStateChanged(false, false, current);
            }
        }
        PrintPage page = items.get(current);
        builder.g(page.getTitle());
        builder.h(page.getText());
        builder.b(page.getTarget());
        dialog = builder.a();
        dialog.F();
        dialog.D();
        current++;
    }


    /**
     * cs must be non-null. Cancelling it closes the open dialog and reports cancelled.
     */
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
        // total is fixed here, so later changes to the list's size are not seen.
        this.total = items.size();
        return this;
    }

    /**
     * delay is in milliseconds, and the page opens on the main thread. A null or empty list
     * reports cancelled at once and returns false.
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
        void onStateChanged(boolean canceled, boolean finished, int current);
    }

}
