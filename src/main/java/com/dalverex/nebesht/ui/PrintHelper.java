/*
 * Prints a title and text by turning them into a small HTML page, loading it into an offscreen
 * WebView and, once loading finishes, handing the WebView's print adapter to the system
 * PrintManager. print wraps the setup and shows any thrown message in an error dialog. printHtml
 * builds the HTML, with getDirection choosing the paragraph direction and toHtmlBreaks keeping
 * line breaks. The WebView is held in a static field from the start of loading until
 * onPageFinished has passed it on.
 */
package com.dalverex.nebesht.ui;

import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.ferdosi.R;

public class PrintHelper {

    /** Kept until the page has loaded and is handed to the print service, so it is not collected. */
    private static WebView pendingWebView;

    /**
     * The try covers only building the page and starting the load; printing itself happens later
     * in onPageFinished.
     */
    public static void print(Context context, String title, String content) {
        try {
            printHtml(context, title, content);
        } catch (Exception e) {
            MainActivity.applyDialogBackground(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.msg_error);
            builder.setMessage(e.getMessage());
            builder.setNeutralButton(context.getString(R.string.msg_ok),
                    (dialog, id) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * Direction is judged by the first char alone: text that starts with a Persian or Hebrew
     * letter gets rtl, and anything else, such as a leading space or digit, gets ltr. Empty text
     * adds no attribute.
     */
    private static String getDirection(String s) {
        if (s == null || s.isEmpty())
            return "";
        else {
            byte direction = Character.getDirectionality(s.charAt(0));
            return (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                    direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC)
                        ? " dir=rtl " : " dir=ltr ";
        }
    }

    /**
     * Meant for text already HTML-encoded, since encoding afterwards would escape the inserted
     * tags.
     */
    private static String toHtmlBreaks(String s) {
        return s.replace("\n", "</br>");
    }

    private static void printHtml(final Context context, String title, String text) {
        // Used only to render the page for printing; it is never attached to a layout.
        WebView webView = new WebView(context);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
             @Override
             public void onPageFinished(WebView webView, String url) {
                 // The print framework exists from KitKat on, so below that the page loads but
                 // nothing prints; from Lollipop on the adapter also carries the job name.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                     PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                     String jobName = MainActivity.appName;
                     PrintDocumentAdapter printAdapter = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                             webView.createPrintDocumentAdapter(jobName) : webView.createPrintDocumentAdapter();
                     if (printManager != null) {
                         printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                     }
                 }
                 // The static reference is released once the adapter has been handed over.
                 pendingWebView = null;
             }
             @Override
             public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                 return false;
             }
        });

        // Title and text are HTML-encoded so any markup in them prints as text; the short_url
        // string closes the page, centered.
        String html = "<html><body>" +
                "<h2 align=center>" + TextUtils.htmlEncode(title) + "</h2>" +
                "<p" + getDirection(text) + ">" + toHtmlBreaks(TextUtils.htmlEncode(text)) + "</p>" +
                "<p></p><p></p>" +
                "<p align=center dir=rtl>" + context.getString(R.string.short_url) +"</p>" +
                "</body></html>";
        pendingWebView = webView;
        // onPageFinished fires once this data has loaded and starts the print job.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

}
