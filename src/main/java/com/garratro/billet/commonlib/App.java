/*
 * Application object that builds the process-wide services and keeps them, with session values, in
 * static fields. onCreate stores a weak application context, hands it to SecurePreferences and
 * ClientSettings, opens the ObjectBox store, starts the request queue and finally installs
 * handleUncaughtException as the default handler. That handler records the throwable, reads the
 * app name and version saved by setCrashData, and starts the crash dialog with them before
 * exiting. The statics are assigned only in onCreate, and the token, password and key-value stash
 * are shared state written under class-level synchronization.
 */
package com.garratro.billet.commonlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.ObjectBoxModelFactory;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.queue.NetworkRequestQueue;
import com.garratro.billet.commonlib.network.queue.toolbox.BasicNetwork;
import com.garratro.billet.commonlib.network.queue.toolbox.ByteArrayPool;
import com.garratro.billet.commonlib.network.queue.toolbox.HttpStack;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.objectbox.BoxStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@Keep
public final class App extends Application {

    /**
     * Keys into SecurePreferences; the string is what is stored, so changing one loses values
     * already saved under the old string.
     */
    public static final String SETTING_LOGIN = "loginClean";
    /**
     * resetTipSettings writes the eighteen hint keys up to SETTING_HINT_ACCOUNT_ACTION; the five
     * SETTING_HINT_MAP_* keys are not touched by it.
     */
    public static final String SETTING_HINT_PIN_HELPER = "hsPinHelper";
    public static final String SETTING_HINT_DRAWER = "hsDrawer";
    public static final String SETTING_HINT_PASSWORD_HELPER = "hsPassword";
    public static final String SETTING_HINT_TAG_ADD = "hsTagAdd";
    public static final String SETTING_HINT_TAG_ITEM = "hsTagItem";
    public static final String SETTING_HINT_TAG_ACTION = "hsTagAction";
    public static final String SETTING_HINT_TRIP_FILTER = "hsTripFilter";
    public static final String SETTING_HINT_TRIP_ITEM = "hsTripItem";
    public static final String SETTING_HINT_TRIP_ACTION = "hsTripAction";
    public static final String SETTING_HINT_TRIP_GRAPHS = "hsTripGraphs";
    public static final String SETTING_HINT_TRIP_GRAPH_PERIOD = "hsTripGraphsPeriod";
    public static final String SETTING_HINT_TRIP_GRAPH_NEXT = "hsTripGraphsNext";
    public static final String SETTING_HINT_TRIP_GRAPH_DIAGRAM = "hsTripGraphsDiagram";
    public static final String SETTING_HINT_TICKET_ADD = "hsTicketAdd";
    public static final String SETTING_HINT_TICKET_OLD = "hsOldTicket";
    public static final String SETTING_HINT_ACCOUNT_ADD = "hsAccountAdd";
    public static final String SETTING_HINT_ACCOUNT_ITEM = "hsAccountItem";
    public static final String SETTING_HINT_ACCOUNT_ACTION = "hsAccountAction";
    public static final String SETTING_HINT_MAP_BOTTOM_TITLE = "hsMapBottomTitle";
    public static final String SETTING_HINT_MAP_BOTTOM_LIST = "hsMapBottomRouteList";
    public static final String SETTING_HINT_MAP_BOTTOM_LIST_STOPS = "hsMapBottomStopList";
    public static final String SETTING_HINT_MAP_BOTTOM_LIST_BUSES = "hsMapBottomBusList";
    public static final String SETTING_HINT_MAP_BOTTOM_ZOOM_ICONS = "hsMapZoomIcons";
    public static final String SETTING_LOCALE = "locale";
    public static final String SETTING_BIO_KEY = "bioPassword";
    public static final String SETTING_AUTO_PASSWORD = "autoPassword";
    public static final String SETTING_OVERRIDE_HOST_ENABLE = "overrideHostEnable";
    public static final String SETTING_OVERRIDE_HOST_URL = "overrideHostUrl";
    public static final String SETTING_OVERRIDE_HOST_SECRET = "overrideHostSecret";
    public static final String SETTING_OVERRIDE_HOST_CLIENT = "overrideHostClient";
    public static final String SETTING_PAUSE_MILLIS = "pauseMillis";
    public static final String SETTING_CRASH_VALUES = "crashValues";
    public static final String SETTING_LICENSE_ACCEPTED = "licenseAccepted";
    public static final String SETTING_TRANSLITERATE_MAP = "mapTransliterate";
    public static final String SETTING_MAP_LAST_CITY_ID = "mapLastCityId";
    public static final String SETTING_MAP_LAST_ROUTES_UPDATE = "mapLastRouteUpdate";
    public static final String SETTING_MAP_ROUTES_UPDATE_PERIOD = "mapRouteUpdatePeriod";
    public static final String SETTING_NOTIFICATION_LAST_ID = "accLimitNotifyLastId";
    public static final String SETTING_ACCOUNT_LIMIT_TEXT = "accLimitNotifyText";
    public static final String SETTING_CARD_BLOCK_TEMPLATE = "tagBlockNotifyText";
    public static final String SETTING_CARD_BLOCKED_IDS = "tagBlockNotifyIds";
    public static final String SETTING_STARTUP_EVENTS_SORT_SET = "ssEventsSortSet";
    public static final String SETTING_LOCALE_SWITCHING_FLAG = "localeSwitchFlag";
    public static final String SETTING_NFC_SUPPORTED = "nfcSupported";
    public static final String SETTING_NFC_SUPPORT_CHECKED = "nfcSupportCheckedEx";
    public static final String SETTING_LAST_OTP_TIME = "lastOtpTime";
    public static final String SETTING_NFC_INSTANT_PAY_CARD_ID = "nfcIPCardId";
    public static final String SETTING_NFC_INSTANT_LAST_QR = "nfcIPLastQr";
    public static final String SETTING_QR_DEFAULT_TAG_ID = "qrDefaultTagId";
    public static final String SETTING_OLD_LOGON_CHECKED = "tmpIsOldSelectionChecked";
    public static final String SETTING_OLD_ROUTES_CLEARED = "tmpIsOldRoutesCleared";
    public static final String SETTING_OLD_WORK_MANAGER_STOPPED = "tmpIsOldWorkManagerStopped";
    public static final String SETTING_UPDATE_CHECK_LAST_MILLIS = "updateCheckLastMillis";
    public static final String QR_PAYMENT_LOCATION_INDEX = "qrPaymentLocationIndex";

    /**
     * Joins app name and version into one stored value; if it appeared inside either part, the
     * split in handleUncaughtException would cut in the wrong place.
     */
    private static final String APP_CRASH_VALUE_DIV = "helo2ehlo";
    /**
     * Suffix for the current ObjectBox store name; 0 selects the unsuffixed name.
     */
    private static final String SETTING_DB_COUNTER = "dbCounter";

    public static final String INTENT_KEY_APP_NAME = "appName";
    public static final String INTENT_KEY_VERSION_NAME = "versionName";
    public static final String MAP_NOTICE_DO_NOT_SHOW = "mapNoticeSkip";

    public static final int QR_SIZE_DP = 280;

    private static BoxStore boxStore;
    private static NetworkRequestQueue requestQueue;

    /**
     * Held weakly, so getContext returns whatever the reference still holds, which is null before
     * onCreate sets it.
     */
    private static WeakReference<Context> context;

    /**
     * Volatile so unsynchronized getters see the latest value written by the synchronized setters.
     */
    private static volatile String token;

    private static volatile String password;

    /**
     * Created lazily by put, so get returns null both for an absent key and before the first put.
     */
    private static Map<String, Object> mStash;

    //noinspection SynchronizeOnStatic
    public static synchronized Object get(final String key) {
        return mStash == null ? null : mStash.get(key);
    }

    public static BoxStore getBoxStore() {
        return boxStore;
    }

    public static Context getContext() {
        return context.get();
    }

    public static String getPassword() {
        return password;
    }

    public static NetworkRequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static String getToken() {
        return token;
    }

    //noinspection SynchronizeOnStatic
    public synchronized static void put(final String key, final Object value) {
        if (mStash == null) {
            mStash = new HashMap<String, Object>();
        }
        mStash.put(key, value);
    }

    /**
     * Writes the same flag to every listed hint key, so true or false resets all eighteen at once.
     */
    public static void resetTipSettings(final boolean allTipSettings) {
        SecurePreferences.putBoolean2(SETTING_HINT_DRAWER, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_PIN_HELPER, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_PASSWORD_HELPER, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TAG_ADD, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TAG_ITEM, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TAG_ACTION, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_FILTER, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_ITEM, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_ACTION, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_GRAPHS, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_GRAPH_PERIOD, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_GRAPH_NEXT, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TRIP_GRAPH_DIAGRAM, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TICKET_ADD, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_TICKET_OLD, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_ACCOUNT_ADD, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_ACCOUNT_ITEM, allTipSettings);
        SecurePreferences.putBoolean2(SETTING_HINT_ACCOUNT_ACTION, allTipSettings);
    }

    public static void setCrashData(final String appName, final String versionName) {
        // For example, ("App", "1.0") is stored as "App", the divider, then "1.0", which
        // handleUncaughtException splits back into two parts.
        SecurePreferences.putString2(SETTING_CRASH_VALUES, appName + APP_CRASH_VALUE_DIV + versionName);
    }

    public static synchronized void setPassword(String password) {
        App.password = password;
    }

    public static synchronized void setToken(String token) {
        App.token = token;
    }

    /**
     * If Crashlytics or the audit log throws while recording, the throwable is only written
     * through ViewUtils instead.
     */
    protected void handleUncaughtException(final Thread thread, final Throwable throwable) {

        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
            AuditEvent.logException(throwable);
        } catch (Exception e) {
            ViewUtils.logException(throwable);
        }

        String crashData = SecurePreferences.getString2(App.SETTING_CRASH_VALUES);
        // Without a stored value containing the divider, the resource app name and a placeholder
        // version are used, so the split has a name and version to pass on.
        if (TextUtils.isEmpty(crashData) || !crashData.contains(APP_CRASH_VALUE_DIV)) {
            crashData = getContext().getString(StringIds.appName) + APP_CRASH_VALUE_DIV + "version name";
        }
        final String[] crashSplit = crashData.split(APP_CRASH_VALUE_DIV);

        final Intent intent = new Intent();
        // Starts whichever activity handles this action; ActivityCrash reads these two extras.
        // NEW_TASK is needed because the start comes from the application, not an activity.
        intent.setAction("com.example.transit.dialog.crash");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_KEY_APP_NAME, crashSplit[0]);
        intent.putExtra(INTENT_KEY_VERSION_NAME, crashSplit[1]);
        startActivity(intent);

        // Exits right after the start request so the failed process does not carry on.
        System.exit(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ViewUtils.log("APP ON CREATE");
        // The application context outlives activities, so storing it does not tie up any screen.
        App.context = new WeakReference<>(getApplicationContext());

        // setup preferences
        SecurePreferences.setContext(App.context);

        // setup ObjectBox storage
        try {
            // A counter of 0 opens "objectbox"; a counter of 2 opens "objectbox_2".
            String name = SecurePreferences.getInt2(SETTING_DB_COUNTER) == 0
                    ? "objectbox"
                    : "objectbox_" + SecurePreferences.getInt2(SETTING_DB_COUNTER);

            boxStore = ObjectBoxModelFactory.createModel()
                    .androidContext(this)
                    .name(name)
                    .build();

            ViewUtils.log("OBJECTBOX INITIALIZED NORMALLY");
        } catch (Exception e) {
            // When opening fails, the counter is raised and a fresh store is built, e.g. 0 becomes
            // 1 and "objectbox_1" is opened; the failed store is left in place and no longer read,
            // and a failure on this second attempt is not caught and escapes onCreate.
            SecurePreferences.putInt2(SETTING_DB_COUNTER, SecurePreferences.getInt2(SETTING_DB_COUNTER) + 1);

            String name = "objectbox_" + SecurePreferences.getInt2(SETTING_DB_COUNTER);
            boxStore = ObjectBoxModelFactory.createModel()
                    .androidContext(this)
                    .name(name)
                    .build();

            ViewUtils.log("OBJECTBOX INIT: NEW STORAGE USED: " + name);
        }

        // setup network request queue
        BasicNetwork cache = new BasicNetwork(new ByteArrayPool());
        HttpStack network = new HttpStack();
        // The BasicNetwork is passed in the slot named cache and the HttpStack in the one named
        // network, as the constructor's arguments are ordered.
        requestQueue = new NetworkRequestQueue(network, cache, 1);
        // Started before the lines below, so requests enqueued from that point on can run.
        requestQueue.start();

        // setup ClientSettings context
        ClientSettings.setContext(App.context);

        AuditEvent.logEvent("log", "App initialize done, API: " + Build.VERSION.SDK_INT
                + ", model: " + Build.MODEL + ", device: " + Build.DEVICE);

        // Installed last, so a crash in the setup above reaches the platform's default handler,
        // not the crash dialog.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
    }
}
