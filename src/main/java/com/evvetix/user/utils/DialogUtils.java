/*
 * Gathers the app's UI helpers around a single progress dialog, which is held in a static field.
 * showLoading always closes the old dialog before creating a new one, and every hide alias clears
 * the field, so at most one dialog exists. The show and hide aliases all forward to showLoading
 * and hideLoading. Dialogs are attached only to an activity, which is found by unwrapping the
 * context, and messages fall back to a toast when there is none. The rest are independent text,
 * date, device and bitmap helpers.
 */
package com.evvetix.user.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.text.HtmlCompat;

import com.evvetix.user.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared UI helpers: the one progress dialog of the app, toasts, message and error dialogs, and
 * small text, date and bitmap helpers.
 */
public class DialogUtils {
    private static final String TAG = DialogUtils.class.getSimpleName();
    /**
     * Shared across all screens. A hide from any screen closes the dialog that another screen
     * opened.
     */
    private static ProgressDialog progressDialog;

    // ---- Progress dialog ----

    /**
     * Shows the progress dialog with the message, replacing one that is already showing. Nothing
     * is shown when the context belongs to no running activity.
     *
     * @param message        text beside the spinner, may be empty
     * @param cancelable     whether back cancels the dialog
     * @param cancelListener called when it is cancelled, may be null
     */
    public static void showLoading(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        Activity activity = findActivity(context);
        // A finishing activity cannot show a window, so the call returns quietly and any earlier
        // dialog stays up.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The old dialog is closed first, so it is not left on screen without a reference.
        hideLoading();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        // Touching outside the dialog never closes it, even when cancelable is true.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    /**
     * showProgress, showProgressDialog and showCustomProgressDialog are all the same call, so they
     * share the one dialog.
     */
    public static void showProgress(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        showLoading(context, message, cancelable, cancelListener);
    }

    public static void showProgressDialog(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        showLoading(context, message, cancelable, cancelListener);
    }

    public static void showCustomProgressDialog(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        showLoading(context, message, cancelable, cancelListener);
    }

    /**
     * Closes the progress dialog if one is showing.
     */
    public static void hideLoading() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
                LogUtils.logException(TAG, e);
            }
            // Cleared even when dismiss threw, so the next show starts fresh.
            progressDialog = null;
        }
    }

    /**
     * All five hide names close the same shared dialog.
     */
    public static void hideProgress() {
        hideLoading();
    }

    public static void hideProgressDialog() {
        hideLoading();
    }

    public static void hideCustomProgressDialog() {
        hideLoading();
    }

    public static void dismissProgress() {
        hideLoading();
    }

    public static void removeCustomProgressDialog() {
        hideLoading();
    }

    // ---- Messages ----

    /**
     * A short toast. An empty message shows nothing.
     */
    public static void showToast(String message, Context context) {
        // A null context also shows nothing.
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A dialog with the message and an OK button, or a toast when the context belongs to no
     * running activity. An empty message shows nothing.
     */
    public static void showMessage(String message, Context context) {
        showDialog(null, message, context);
    }

    /**
     * Like {@link #showMessage(String, Context)}, under an alert title.
     */
    public static void showError(String message, Context context) {
        // The title is the platform's standard alert title string.
        showDialog(context == null ? null : context.getString(android.R.string.dialog_alert_title), message, context);
    }

    private static void showDialog(String title, String message, Context context) {
        // A null context or an empty message shows nothing at all.
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            // An application context, or a finishing activity, gets a toast in place of the
            // dialog.
            showToast(message, context);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.text_ok, (dialog, which) -> dialog.dismiss());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * Toasts the text of a server error code: the string "error_code_&lt;code&gt;", or a general
     * error text when the app has none for that code.
     */
    public static void showResponseMessage(int errorCode, Context context) {
        if (context == null) {
            return;
        }
        // getIdentifier returns 0 when the name is missing. Example: 102 looks up error_code_102.
        int id = context.getResources().getIdentifier("error_code_" + errorCode, "string", context.getPackageName());
        showToast(context.getString(id != 0 ? id : R.string.error_code_unknown), context);
    }

    private static Activity findActivity(Context context) {
        // Moves down the chain of wrappers until it reaches an activity. The application context
        // is a wrapper but not an activity, so for it the result is null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    // ---- Device ----

    /**
     * @return whether a network connection is up
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, and that counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * @return the id of the device's time zone, e.g. "Europe/Berlin"
     */
    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    // ---- Text ----

    /**
     * @param unit distance unit of the server: 1 km, 0 mile
     */
    public static String getUnitLabel(Context context, int unit) {
        // Only 0 means mile; any other value, such as 2, shows km.
        return context.getString(unit == 0 ? R.string.text_unit_mile : R.string.text_unit_km);
    }

    public static Spanned fromHtml(String html) {
        // A null text becomes an empty Spanned, so the call never fails on null.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * @return the currency symbol, or that of the device's locale when it is empty
     */
    public static String getCurrencySymbol(Context context, String currencySymbol) {
        if (!TextUtils.isEmpty(currencySymbol)) {
            return currencySymbol;
        }
        try {
            // The first locale of the configuration decides the symbol.
            Locale locale = context.getResources().getConfiguration().locale;
            // A locale without a country, such as plain "en", makes Currency throw, and the result
            // is "".
            return Currency.getInstance(locale).getSymbol(locale);
        } catch (IllegalArgumentException | NullPointerException e) {
            return "";
        }
    }

    /**
     * @return the text trimmed, with each run of white space made one space; "" for null
     */
    public static String formatText(String text) {
        // Example: "  a \n  b " becomes "a b".
        return text == null ? "" : text.trim().replaceAll("\\s+", " ");
    }

    /**
     * @param dayOfWeek day number as the date pattern "u" gives it: 1 Monday ... 7 Sunday
     * @return the day's name in the device's language
     */
    public static String getDayName(int dayOfWeek) {
        // Calendar counts from Sunday = 1.
        int calendarDay = dayOfWeek % 7 + 1;
        // For 1 to 7 the mapping gives a day from SUNDAY to SATURDAY: 1 gives 2 (MONDAY), and 7
        // gives 1 (SUNDAY). Only negative input fails the check, e.g. -1 gives 0 and then "".
        if (calendarDay < Calendar.SUNDAY || calendarDay > Calendar.SATURDAY) {
            return "";
        }
        // Index 0 of getWeekdays is empty, so the names are read from indexes 1 to 7.
        return new DateFormatSymbols().getWeekdays()[calendarDay];
    }

    /**
     * @param day day of the month
     * @return the day with its English ordinal suffix, e.g. "1st", "12th", "23rd"
     */
    public static String getDayWithSuffix(int day) {
        // Numbers ending in 11, 12 or 13 take "th", e.g. 12 gives "12th" and 112 gives "112th".
        if (day % 100 >= 11 && day % 100 <= 13) {
            return day + "th";
        }
        // Otherwise the last digit decides: 21 gives "21st", 22 gives "22nd" and 23 gives "23rd".
        switch (day % 10) {
            case 1:
                return day + "st";
            case 2:
                return day + "nd";
            case 3:
                return day + "rd";
            default:
                return day + "th";
        }
    }

    // ---- Bitmaps ----

    /**
     * Draws the drawable at its intrinsic size (at least 1 x 1 pixel).
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned as it is, so the caller shares it with the
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Shape and color drawables can report -1 for their size, which becomes 1 pixel here.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are set to the canvas size, so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @return the drawable resource (vector or bitmap) as a bitmap
     */
    public static Bitmap loadBitmap(Context context, @DrawableRes int drawableRes) {
        // AppCompatResources can inflate vector drawables on every API level, and drawableToBitmap
        // then draws them.
        return drawableToBitmap(AppCompatResources.getDrawable(context, drawableRes));
    }
}
