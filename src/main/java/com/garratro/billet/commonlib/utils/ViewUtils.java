package com.garratro.billet.commonlib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * App-wide static helpers: logging, the main thread, units, resources and dates. Some callers use
 * other names for the same helper; those delegate to one body.
 */
public final class ViewUtils {
    private static final String TAG = "billet";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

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
}
