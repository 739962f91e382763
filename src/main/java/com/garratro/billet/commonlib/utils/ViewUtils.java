package com.garratro.billet.commonlib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.App;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide static helpers: logging, the main thread, units, resources and dates. Some callers use
 * other names for the same helper; those delegate to one body.
 */
public final class ViewUtils {
    private static final String TAG = "billet";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final long ANIMATION_MILLIS = 250;
    private static final String LOADING_TAG = "viewUtilsLoading";
    /** The 3-D Secure return addresses, the same ones NfcPaymentDialog gives the payment page. */
    private static final String PAYMENT_SUCCESS_URL = "https://pay.transit.example/successUrl";
    private static final String PAYMENT_FAIL_URL = "https://pay.transit.example/failUrl";

    private ViewUtils() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logMessage(String message) {
        log(message);
    }

    /** Trace output that is only wanted while debugging. */
    public static void noopLog(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logError(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(Throwable throwable) {
        logError(throwable);
    }

    public static void handleException(Exception exception) {
        logError(exception);
    }

    /** Logs the message and shows it to the user. */
    public static void showError(String message) {
        logError(message);
        showToast(message, Toast.LENGTH_LONG);
    }

    public static void showToast(String message, int duration) {
        runOnMainThread(() -> Toast.makeText(App.getContext(), message, duration).show());
    }

    public static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dpToPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static Drawable getDrawableCompat(Context context, int resId) {
        return getDrawable(context, resId);
    }

    public static Drawable loadDrawable(Context context, int resId) {
        return getDrawable(context, resId);
    }

    /** The whole raw resource as UTF-8 text. */
    public static String readRawText(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read raw resource " + resId, e);
        }
    }

    /** The first (start true) or last millisecond of the date's day. */
    public static Date adjustToDayBoundary(Date date, boolean start) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        cal.set(Calendar.MINUTE, start ? 0 : 59);
        cal.set(Calendar.SECOND, start ? 0 : 59);
        cal.set(Calendar.MILLISECOND, start ? 0 : 999);
        return cal.getTime();
    }

    /** The latest of the dates, skipping nulls; null when all are null. */
    public static Date maxDate(Date... dates) {
        Date max = null;
        for (Date date : dates) {
            if (date != null && (max == null || date.after(max))) {
                max = date;
            }
        }
        return max;
    }

    public static Date toDayBoundary(Date date, boolean start) {
        return adjustToDayBoundary(date, start);
    }

    public static Date normalizeDate(Date date, boolean start) {
        return adjustToDayBoundary(date, start);
    }

    public static Date clearTime(Date date, boolean start) {
        return adjustToDayBoundary(date, start);
    }

    // Logging

    public static void logInfo(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logThrowable(Throwable throwable) {
        logError(throwable);
    }

    public static void reportError(Throwable throwable) {
        logError(throwable);
    }

    public static void reportException(Throwable throwable) {
        logError(throwable);
    }

    /** Logs a failed server call; the caller shows its own message for it. */
    public static void handleApiError(Throwable error) {
        logError(error);
    }

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    // The main thread

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Queued on the main thread, as the callers' comments say ("posted to the UI thread"). */
    public static void runOnUiThread(Runnable action) {
        post(action);
    }

    public static void runOnUi(Runnable action) {
        post(action);
    }

    /** Queues the action on the main thread, after what is already queued there. */
    public static void post(Runnable action) {
        mainHandler.post(action);
    }

    public static void postOnMainThread(Runnable action) {
        post(action);
    }

    public static void runDeferred(Runnable action) {
        post(action);
    }

    public static void postDelayed(Runnable action, long delayMillis) {
        mainHandler.postDelayed(action, delayMillis);
    }

    public static void runDelayed(Runnable action, long delayMillis) {
        postDelayed(action, delayMillis);
    }

    public static void runOnUiThreadDelayed(Runnable action, long delayMillis) {
        postDelayed(action, delayMillis);
    }

    /** Pauses the calling (worker) thread; an interrupt ends the pause early and stays set. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Units

    public static int dp(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int spToPx(Context context, int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    // Visibility and animation

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void changeVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void setViewVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }

    public static void setVisibilityAnimated(View view, int visibility) {
        animateVisibility(view, visibility, null);
    }

    public static void animateVisibility(View view, int visibility) {
        animateVisibility(view, visibility, null);
    }

    /**
     * Fades the view in (VISIBLE) or out (INVISIBLE, GONE); the visibility is set when the fade
     * ends, then onEnd runs.
     */
    public static void animateVisibility(View view, int visibility, Runnable onEnd) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        boolean show = visibility == View.VISIBLE;
        if (show && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(show ? 1f : 0f).setDuration(ANIMATION_MILLIS).withEndAction(() -> {
            view.setVisibility(visibility);
            view.setAlpha(1f);
            if (onEnd != null) {
                onEnd.run();
            }
        }).start();
    }

    /** Pops the view in: it grows from nothing to full size after the given delay. */
    public static void animateView(ImageView view, int delayMillis) {
        view.setScaleX(0f);
        view.setScaleY(0f);
        view.animate().scaleX(1f).scaleY(1f).setStartDelay(delayMillis).setDuration(ANIMATION_MILLIS)
                .setInterpolator(new OvershootInterpolator()).start();
    }

    /** Covers the container with a spinning progress indicator until hideLoading is called. */
    public static void showProgress(View container) {
        if (!(container instanceof ViewGroup) || container.findViewWithTag(LOADING_TAG) != null) {
            return;
        }
        ProgressBar progress = new ProgressBar(container.getContext());
        progress.setTag(LOADING_TAG);
        progress.setIndeterminate(true);
        ViewGroup group = (ViewGroup) container;
        if (group instanceof FrameLayout) {
            group.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            group.addView(progress);
        }
    }

    /** Removes the progress indicators that showProgress put anywhere under the root. */
    public static void hideLoading(View root) {
        View progress;
        while (root != null && (progress = root.findViewWithTag(LOADING_TAG)) != null) {
            ((ViewGroup) progress.getParent()).removeView(progress);
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setTint(ImageView view, int color) {
        view.setColorFilter(color);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    // Resources

    public static int getColor(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }

    /** The string resource of that name, or the text itself when the app has none. */
    public static String getLocalizedString(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    // Dialogs

    /**
     * A dialog with a button that runs ok and a cancel button; cancel runs when the dialog is
     * cancelled or dismissed without the ok button. Either action may be null.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String button,
                                                int icon, Runnable ok, Runnable cancel) {
        boolean[] confirmed = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> {
                    confirmed[0] = true;
                    if (ok != null) {
                        ok.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    if (!confirmed[0] && cancel != null) {
                        cancel.run();
                    }
                });
        if (icon != 0) {
            builder.setIcon(icon);
        }
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(Context context, String title, String message, String button,
                                                int icon, Runnable ok) {
        return showConfirmDialog(context, title, message, button, icon, ok, null);
    }

    public static AlertDialog showDialog(Context context, String title, String message, String button,
                                         int icon, Runnable ok, Runnable cancel) {
        return showConfirmDialog(context, title, message, button, icon, ok, cancel);
    }

    public static AlertDialog showWarningDialog(Context context, String title, String message, String button,
                                                int icon, Runnable ok, Runnable cancel) {
        return showConfirmDialog(context, title, message, button, icon, ok, cancel);
    }

    /** A message with one OK button; onClose runs however the dialog is closed. */
    public static AlertDialog showInfoDialog(Context context, String title, String message, int icon,
                                             Runnable onClose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> {
                    if (onClose != null) {
                        onClose.run();
                    }
                });
        if (icon != 0) {
            builder.setIcon(icon);
        }
        return builder.show();
    }

    public static AlertDialog showAlertDialog(Activity activity, String title, String message, int icon,
                                              Runnable onClose) {
        return showInfoDialog(activity, title, message, icon, onClose);
    }

    /** A date picker opened on the given date, or today when it is null. */
    public static DatePickerDialog showDatePicker(Context context, Date date,
                                                  DatePickerDialog.OnDateSetListener listener) {
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            cal.setTime(date);
        }
        DatePickerDialog dialog = new DatePickerDialog(context, listener, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        return dialog;
    }

    // Text and validation

    /** Only the digits of the text; empty for null. */
    public static String extractDigits(CharSequence text) {
        return text == null ? "" : text.toString().replaceAll("\\D", "");
    }

    public static String digitsOnly(CharSequence text) {
        return extractDigits(text);
    }

    public static String sanitizeNumber(CharSequence text) {
        return extractDigits(text);
    }

    /** A phone number as the server takes it for a login: its digits. */
    public static String prepare(String phone) {
        return extractDigits(phone);
    }

    /** A scanned or typed code without spaces, dashes or other separators. */
    public static String normalizeCode(String code) {
        return code == null ? "" : code.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    public static String normalizeScannedValue(String text) {
        return normalizeCode(text);
    }

    /** A phone number (digits, with or without "+") in the international form, e.g. "+359 88 123 4567". */
    public static String formatPhone(Context context, String phone) {
        String digits = extractDigits(phone);
        if (digits.isEmpty()) {
            return phone;
        }
        PhoneNumberUtil util = PhoneNumberUtil.createInstance(context);
        try {
            return util.format(util.parse("+" + digits, null), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return phone;
        }
    }

    public static String formatNumber(Context context, String phone) {
        return formatPhone(context, phone);
    }

    /** A card number of 13 to 19 digits (separators aside) that passes the Luhn check. */
    public static boolean isValidPan(CharSequence pan) {
        String digits = extractDigits(pan);
        if (digits.length() < 13 || digits.length() > 19) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    public static boolean isValidCardNumber(CharSequence pan) {
        return isValidPan(pan);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    /** A black-on-white QR code of the text, size pixels square. */
    public static Bitmap createQrBitmap(String text, int size) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Misc

    public static void vibrate(Context context, long millis) {
        vibrate(context, new long[]{0, millis});
    }

    /** Vibrates in the pattern: off and on durations in turn, starting with a pause. */
    public static void vibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
    }

    /** Closes the tag connection, ignoring a failure. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            logError(e);
        }
    }

    /** The address a card top-up's payment page returns to when the payment succeeded. */
    public static String getUserLogin() {
        return PAYMENT_SUCCESS_URL;
    }

    /** The address a card top-up's payment page returns to when the payment failed. */
    public static String getUserToken() {
        return PAYMENT_FAIL_URL;
    }

    /** The address the payment page opens when a card payment succeeded. */
    public static String getSuccessUrl() {
        return PAYMENT_SUCCESS_URL;
    }

    /** The address the payment page opens when a card payment failed. */
    public static String getFailUrl() {
        return PAYMENT_FAIL_URL;
    }

    public static boolean isSuccessUrl(String url) {
        return url != null && url.contains(PAYMENT_SUCCESS_URL);
    }

    public static boolean isFailureUrl(String url) {
        return url != null && url.contains(PAYMENT_FAIL_URL);
    }
}
