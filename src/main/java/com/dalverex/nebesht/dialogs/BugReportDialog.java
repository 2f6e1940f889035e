/*
 * Shows a full-screen bug report form and sends what the user enters through BugReportService. It
 * can be opened empty, or by showReportDialog, which first asks the user and then passes the
 * bundle from buildErrorReport. buildErrorReport joins an error text (the given message or the
 * last_error.log file) with state stored in the default SharedPreferences. When that bundle has an
 * error, onCreate fills and locks the error fields and clicks Send after a short delay.
 * onSendClick runs validateForm, disables the form and hands the fields to a request whose
 * callback, onSendResult, shows the outcome, clears stored error state on success and re-enables
 * the form.
 */
package com.dalverex.nebesht.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.adapter.SearchableListAdapter;
import com.dalverex.nebesht.controls.BaseActivity;
import com.dalverex.nebesht.ferdosi.R;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BugReportService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class BugReportDialog extends Dialog {

    /**
     * Cancel is disabled and Send is the only button, so the prompt closes only when the user
     * presses Send.
     */
    public static void showReportDialog(BaseActivity activity, String msg) {
        MainActivity.applyDialogBackground(activity);
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.mnu_bug_report);
        alert.setMessage(R.string.msg_task_error);
        alert.setNeutralButton(R.string.msg_send, (dialog, id) ->
        {
            Bundle errorBundle = BugReportDialog.buildErrorReport(activity, msg);
            // A null bundle means the activity is gone or finishing, so no form is opened.
            if (errorBundle == null) return;
            BugReportDialog reportDialog = new BugReportDialog(activity, errorBundle);
            reportDialog.show();
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Returns a bundle with the keys lastError, lastLifeCycle and lastErrorHasData, which onCreate
     * and onSendResult read, or null when the activity is null or finishing.
     */
    public static Bundle buildErrorReport(BaseActivity activity, String msg) {
        //return if activity is null or finishing
        if (activity == null || activity.isFinishing()) return null;
        StringBuilder sbError = new StringBuilder();
        //use the given message if there is one
        if (msg != null && !msg.isEmpty()) {
            sbError.append(msg);
        } else { //else read the last error log file
            // If the file is missing or a read fails, the IOException is ignored and sbError stays
            // empty; the preference details below are still appended.
            try {
                FileInputStream fis = activity.openFileInput("last_error.log");
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while ((line = reader.readLine()) != null) {
                    sbError.append(line).append("\n");
                }
                reader.close();
                fis.close();
            } catch (IOException e) {
            }
        }
        //add error details from preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The ID prints as -1 when no lastNameId has been stored.
        sbError.append("\nLast Line ID: ").append(pref.getLong("lastNameId", -1));
        sbError.append("\nLast Search Term: ").append(AppUtils.orEmpty(pref.getString("lastSearchTerm", "N/A")));
        sbError.append("\nLast Top Search Term: ").append(AppUtils.orEmpty(pref.getString("lastTopSearchTerm", "N/A")));
        sbError.append("\nExact Search is: ").append(pref.getBoolean("alwaysExactSearch", false) ? "On" : "Off").append("\n");
        // The lifecycle entries go under their own bundle key, and onCreate adds them after the
        // error text in the description field.
        StringBuilder sbLifeCycle = new StringBuilder();
        //last view status
        String lastActivitySymbol = "=";
        sbLifeCycle.append("Last View States:\n");
        sbLifeCycle.append("lastActivityCreate").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastActivityCreate", "N/A"))).append("\n");
        sbLifeCycle.append("lastActivityStart").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastActivityStart", "N/A"))).append("\n");
        sbLifeCycle.append("lastActivityResume").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastActivityResume", "N/A"))).append("\n");
        sbLifeCycle.append("lastActivityPause").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastActivityPause", "N/A"))).append("\n");
        sbLifeCycle.append("lastActivityStop").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastActivityStop", "N/A"))).append("\n");
        // The trailing " -> " on the line after the activity entries marks where the fragment
        // entries begin.
        sbLifeCycle.append("lastActivityDestroy").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastActivityDestroy", "N/A"))).append("\n -> ");
        sbLifeCycle.append("lastFragmentInteraction").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentInteraction", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentCreate").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentCreate", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentAttach").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentAttach", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentStart").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentStart", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentResume").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentResume", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentPause").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentPause", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentStop").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentStop", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentDestroy").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentDestroy", "N/A"))).append("\n");
        sbLifeCycle.append("lastFragmentDetach").append(lastActivitySymbol).append(AppUtils.orEmpty(pref.getString("lastFragmentDetach", "N/A"))).append("\n");
        Bundle errorBundle = new Bundle();
        errorBundle.putString("lastError", sbError.toString());
        errorBundle.putString("lastLifeCycle", sbLifeCycle.toString());
        // onSendResult checks this flag to decide whether a successful send should reset the
        // stored error state.
        errorBundle.putBoolean("lastErrorHasData", !sbError.toString().trim().isEmpty());

        return errorBundle;
    }

    /**
     * Section titles for the picker, with the Persian and English lists in the same order.
     * onCreate picks one list by the appLang preference, and validateForm looks for the Search
     * entry of either list.
     */
    private static final String[] sectionTitlesFa =
            {
                    "صفحه اصلی",
                    "فهرست شعرا",
                    "تنظیم فهرست شعرا",
                    "عناوین مجموعه ها",
                    "عناوین شعرها",
                    "نمایش شعر",
                    "ایجاد تصویر",
                    "جستجو",
                    "علاقه ها",
                    "یادداشت ها",
                    "یادداشت جدید",
                    "فال",
                    "فهرست زندگینامه",
                    "زندگینامه",
                    "کمک مشاعره",
                    "شعر روز",
                    "تنظیم دامنه شعرا",
                    "ویجت برنامه",
                    "تنظیم\u200cهای برنامه",
                    "تنظیم\u200cهای ویجت"
            };
    private static final String[] sectionTitlesEn =
            {
                    "Home Page",
                    "List of poets",
                    "Setting list of poets",
                    "Collection titles",
                    "Poet titles",
                    "Poem view",
                    "Image Creator",
                    "Search",
                    "Favorites",
                    "Notes",
                    "New note",
                    "Omen",
                    "Biography index",
                    "Biography",
                    "Poetry helper",
                    "Poem of the Day",
                    "Setting poetry domain",
                    "Application Widget",
                    "Application Settings",
                    "Widget settings"
            };

    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private LinearLayout controlsLayout;
    private AutoCompleteTextView sectionSpinner;
    private TextInputEditText errorMessageInput, descriptionInput, userNameInput, userEmailInput;
    private Button sendButton, closeButton;

    /**
     * Set to true by the "not interested" answer to the email prompt and reset by validateForm the
     * first time it lets an empty email pass, so the prompt is skipped only once.
     */
    private boolean skipEmailPrompt = false;
    /**
     * Null when the one-argument constructor is used; the form then opens empty and nothing is
     * sent automatically.
     */
    private Bundle errorBundle;

    public BugReportDialog(Context context) {
        super(context);
    }

    public BugReportDialog(Context context, Bundle errorBundle) {
        super(context);
        this.errorBundle = errorBundle;
    }

    /**
     * Resets the stored search terms and lifecycle entries to "N/A", so the next report does not
     * repeat them. lastNameId and alwaysExactSearch are left as they are, and "lastError" here is
     * a boolean preference, not the bundle key of the same name.
     */
    private void clearErrorState() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("lastError", false);

        editor.putString("lastSearchTerm", "N/A");
        editor.putString("lastTopSearchTerm", "N/A");

        editor.putString("lastActivityCreate", "N/A");
        editor.putString("lastActivityStart", "N/A");
        editor.putString("lastActivityResume", "N/A");
        editor.putString("lastActivityPause", "N/A");
        editor.putString("lastActivityStop", "N/A");
        editor.putString("lastActivityDestroy", "N/A");

        editor.putString("lastFragmentInteraction", "N/A");
        editor.putString("lastFragmentCreate", "N/A");
        editor.putString("lastFragmentAttach", "N/A");
        editor.putString("lastFragmentStart", "N/A");
        editor.putString("lastFragmentResume", "N/A");
        editor.putString("lastFragmentPause", "N/A");
        editor.putString("lastFragmentStop", "N/A");
        editor.putString("lastFragmentDestroy", "N/A");
        editor.putString("lastFragmentDetach", "N/A");

        editor.apply();
    }

    /**
     * Saves email of user who sends error report for next use.
     *
     * @param context Application context.
     * @param email   user email
     */
    static void saveUserEmail(Context context, String email) {
        //should be valid email to save
        if (!AppUtils.isValidEmail(email)) return;
        // Validity is checked on the raw value, and the trimmed value is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("formUserEmail", email.trim());
        editor.apply();
    }

    /**
     * Saves name of user who sends error report for next use.
     *
     * @param context Application context.
     * @param name    user name
     */
    static void saveUserName(Context context, String name) {
        //should not be null or empty to save
        if (name == null || name.isEmpty()) return;
        // A name made only of spaces passes the check and is stored as an empty string after
        // trimming.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("formUserName", name.trim());
        editor.apply();
    }

    /**
     * Both buttons lead back into the form: "Add email" moves focus to the email field, and "not
     * interested" sets skipEmailPrompt and presses Send again.
     */
    private void showEmailRequestDialog() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.msg_warning);
        alert.setMessage(R.string.bug_msg_email_request);
        alert.setNegativeButton(R.string.msg_not_interested, (dialog, id) -> onEmailDialogNotInterested(dialog, id));
        alert.setPositiveButton(R.string.msg_add_email, (dialog, id) -> onEmailDialogAddClicked(dialog, id));
        alert.setCancelable(false);
        // If the alert cannot be shown, the exception is ignored and the form stays as it is.
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    private void showMessage(int messageId) {
        // The snackbar is anchored to this dialog's own content view, not to the activity.
        AppUtils.showSnackbar(findViewById(android.R.id.content), getContext().getString(messageId), Snackbar.LENGTH_LONG);
    }

    /**
     * errorMessage is the raw result string passed to onSendResult.
     */
    private void showSendFailed(String errorMessage) {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.bug_msg_send_failed);
        alert.setMessage(errorMessage);
        alert.setNeutralButton(R.string.msg_close, null);
        alert.setCancelable(true);
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    private void showNotConnected() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.msg_error);
        alert.setMessage(R.string.bug_msg_not_connected);
        alert.setNeutralButton(R.string.msg_close, null);
        alert.setCancelable(true);
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Pressing Close and any other dismissal of this alert both close the report form as well.
     */
    private void showSendSuccess() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.bug_msg_send_success);
        alert.setMessage(R.string.bug_msg_send_success_thanks);
        alert.setNeutralButton(R.string.msg_close, (dialog, id) -> onSuccessDialogClosed(dialog, id));
        alert.setCancelable(true);
        alert.setOnDismissListener((dialog) -> onSuccessDialogDismissed(dialog));
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    private void showSearchInfo() {
        MainActivity.applyDialogBackground(getContext());
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.msg_warning);
        alert.setMessage(R.string.bug_msg_search_info);
        alert.setNeutralButton(R.string.msg_close, null);
        alert.setCancelable(true);
        try {
            alert.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks run in a fixed order: section, error message, description, email. Each failing check
     * moves focus or opens a prompt, shows a message and returns false. The name and email are
     * saved only when every check passes with a valid email.
     */
    private boolean validateForm() {
        String section = getTextValue(sectionSpinner);
        // Matches the Search title of either list.
        if (!section.isEmpty() && ("جستجو".equalsIgnoreCase(section) || "Search".equalsIgnoreCase(section)))
            showSearchInfo();
        // The error message is optional, but if given it must be at least four characters after
        // trimming, so "abc" is rejected.
        String errorMessage = getTextValue(errorMessageInput);
        if (!errorMessage.isEmpty())
            if (errorMessage.length() < 4) {
                errorMessageInput.requestFocus();
                showMessage(R.string.bug_msg_error_message_error);
                return false;
            }
        String desc = getTextValue(descriptionInput);
        // The description needs at least four characters and a space: "crash" fails, while "app
        // crash" passes.
        if (desc.isEmpty() || desc.length() < 4 || !desc.contains(" ")) {
            descriptionInput.requestFocus();
            showMessage(R.string.bug_msg_error_no_desc);
            return false;
        }
        String email = getTextValue(userEmailInput);
        // An empty email returns false on the first Send and shows the prompt. After "not
        // interested" it passes once, and the name is not saved on that path.
        if (email.isEmpty()) {
            if (skipEmailPrompt) {
                skipEmailPrompt = false;
                return true;
            } else {
                showEmailRequestDialog();
                return false;
            }
        } else if (!AppUtils.isValidEmail(email)) {
            userEmailInput.requestFocus();
            showMessage(R.string.bug_msg_error_email);
            return false;
        }
        //save data for next use
        saveUserName(getContext().getApplicationContext(), getTextValue(userNameInput));
        saveUserEmail(getContext().getApplicationContext(), getTextValue(userEmailInput));

        return true;
    }

    /**
     * Locks the whole form and shows the progress bar while a send is pending; onSendResult
     * unlocks it again.
     */
    private void setFormEnabled(boolean enabled) {
        progressBar.setVisibility(enabled ? View.GONE : View.VISIBLE);
        rootLayout.setEnabled(enabled);
        sectionSpinner.setEnabled(enabled);
        errorMessageInput.setEnabled(enabled);
        descriptionInput.setEnabled(enabled);
        userNameInput.setEnabled(enabled);
        userEmailInput.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);

        controlsLayout.setEnabled(enabled);
        controlsLayout.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * A null text gives an empty string, so callers can call isEmpty and length without a null
     * check.
     */
    private String getTextValue(EditText editText) {
        if (editText.getText() == null) return "";
        return editText.getText().toString().trim();
    }

    static String getSavedEmail(Context context) {
        return AppUtils.orEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("formUserEmail", ""));
    }

    static String getSavedName(Context context) {
        return AppUtils.orEmpty(PreferenceManager.getDefaultSharedPreferences(context).getString("formUserName", ""));
    }

    private void showSectionDropDown(View view) {
        sectionSpinner.showDropDown();
    }

    /**
     * Matching is case-insensitive. Any result other than NOT_CONNECTED or SUCCESS is shown as the
     * failure message, and the form is re-enabled in all three cases.
     */
    private void onSendResult(String result) {
        if ("NOT_CONNECTED".equalsIgnoreCase(result))
            showNotConnected();
        else if ("SUCCESS".equalsIgnoreCase(result)) {
            // Stored state is cleared only when the report carried error data, so a plain user
            // report leaves it untouched.
            if (errorBundle != null && errorBundle.getBoolean("lastErrorHasData")) {
                clearErrorState();
            }
            showSendSuccess();
        } else showSendFailed(result);
        setFormEnabled(true);
    }

    /**
     * The request is built from the trimmed field values with onSendResult as its callback; this
     * method keeps no reference to it.
     */
    private void onSendClick(View v) {
        if (!validateForm()) return;
        setFormEnabled(false);
        new BugReportService.BugReportRequest(MainActivity.appName,
                "6.1",
                "69691",
                getContext().getPackageName(),
                "1",
                getTextValue(sectionSpinner),
                getTextValue(errorMessageInput),
                getTextValue(descriptionInput),
                getTextValue(userNameInput),
                getTextValue(userEmailInput),
                this::onSendResult
        );
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Used by the delayed automatic send; going through the button's click listener means
     * onSendClick and validateForm still run.
     */
    private void clickSendButton() {
        sendButton.callOnClick();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Hiding the keyboard waits shortAnimTime after the dismissal instead of running at once.
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboard(), MainActivity.shortAnimTime);
    }

    private void onEmailDialogAddClicked(DialogInterface dialog, int id) {
        userEmailInput.requestFocus();
        dialog.dismiss();
    }

    private void onEmailDialogNotInterested(DialogInterface dialog, int i) {
        // The flag must be set before Send is pressed again, so that validateForm accepts the
        // empty email instead of showing the prompt again.
        skipEmailPrompt = true;
        dialog.dismiss();
        sendButton.callOnClick();
    }


    private void onSuccessDialogClosed(DialogInterface dialog, int id) {
        dialog.dismiss();
        dismiss();
    }

    private void onSuccessDialogDismissed(DialogInterface dialog) {
        dismiss();
    }

    /**
     * Builds the form, fills in the saved name and email, and when errorBundle holds an error,
     * locks the error fields and schedules an automatic send.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bug_report);

        findViewById(R.id.dialog_bug_report).setBackgroundColor(MainActivity.getBackgroundColor(getContext()));

        if (getWindow() != null) {
            // The size is set again in onStart, so the dialog stays full screen each time it is
            // shown.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        setTitle(R.string.mnu_bug_report);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        rootLayout = findViewById(R.id.dialog_bug_report);
        controlsLayout = findViewById(R.id.ll_dbr_Controls);
        progressBar = findViewById(R.id.pb_dbr_Wait);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String lang = pref.getString("appLang", "fa");
        // Any appLang value other than "fa" (compared case-insensitively) picks the English
        // titles; a missing value defaults to Persian.
        SearchableListAdapter sectionsAdapter = new SearchableListAdapter(getContext(), R.layout.item_simple_list, Arrays.asList("fa".equalsIgnoreCase(lang) ? sectionTitlesFa : sectionTitlesEn));
        sectionSpinner = findViewById(R.id.actv_dbr_AppSection);
        sectionSpinner.setAdapter(sectionsAdapter);
        sectionSpinner.setOnClickListener(this::showSectionDropDown);
        errorMessageInput = findViewById(R.id.tiet_dbr_ErrorMessage);
        descriptionInput = findViewById(R.id.tiet_dbr_BugDesc);
        userNameInput = findViewById(R.id.tiet_dbr_UserName);
        userEmailInput = findViewById(R.id.tiet_dbr_UserEmail);

        userNameInput.setText(getSavedName(getContext().getApplicationContext()));
        userEmailInput.setText(getSavedEmail(getContext().getApplicationContext()));

        sendButton = findViewById(R.id.btn_dbr_Send);
        sendButton.setOnClickListener(this::onSendClick);
        closeButton = findViewById(R.id.btn_dbr_Close);
        closeButton.setOnClickListener(this::onCloseClick);

        //a prefilled error report is locked and sent automatically
        if (errorBundle != null) {
            String error = errorBundle.getString("lastError");
            String lifeCycle = errorBundle.getString("lastLifeCycle");
            if (error != null && !error.trim().isEmpty()) {
                // The text from buildErrorReport always contains a newline from the appended
                // details, so this takes its first line. A message "Crash X" gives "Crash X", and
                // an empty log gives an empty field.
                errorMessageInput.setText(error.substring(0, error.indexOf("\n")));
                errorMessageInput.setEnabled(false);
                descriptionInput.setText(error.concat("\n").concat(lifeCycle == null ? "" : lifeCycle));
                descriptionInput.setEnabled(false);
                // The click is posted after shortAnimTime so it runs once the dialog is on screen.
                // It still passes through validateForm, so an empty email can bring up the email
                // prompt.
                new Handler(Looper.getMainLooper()).postDelayed(() -> clickSendButton(), MainActivity.shortAnimTime);
            }
        }

        // The dismiss listener hides the soft keyboard after the dialog closes.
        setOnDismissListener(this::onDialogDismissed);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start: it sets the size again and replaces the window background with the
        // windowBackground color.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }
}
