/*
 * Launch screen that checks the INTERNET permission and the app's update status, then opens
 * ActivityMain. Each onResume requests the permission if needed, then asks the Play Core update
 * manager for update info. Available updates get a dialog that either opens the store listing or
 * continues. Every other outcome, including a failed check, continues to the main screen. On the
 * first creation, before ActivityMain starts, openMainActivity runs migrateData: one-time cleanups
 * guarded by SecurePreferences flags, an event-log trim run each time, and a one-off NFC HCE
 * support probe.
 */
package com.garratro.billet.clientv2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.work.WorkManager;

import bg.dskmobile.citybydsk.R;

import bpc.billet.transport.bpclibrary.nfclibrary.NfcLibraryProvider;
import bpc.billet.transport.bpclibrary.nfclibrary.NfcPaymentLibrary;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.garratro.billet.clientv2.devicesecurity.NfcUtils;
import com.garratro.billet.clientv2.service.AlarmReceiver;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.RoutePoint;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivitySplash extends FragmentActivity {

    /**
     * True only when the activity was created without saved state, so a recreated splash skips
     * migrateData.
     */
    private boolean firstLaunch = false;

    /**
     * Set once opening the store has been tried, so the update check that follows the next resume
     * goes to the main screen.
     */
    private boolean updateStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLaunch = savedInstanceState == null;
        AuditEvent.logEvent("log", "VERSION: com.example.cityapp, v5.6484.release / 12069");
        // Registers the display name used for the BGN currency code.
        CurrencyUnit.registerDisplayName("BGN", "\u043b\u0432.");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request delivers empty arrays and does nothing. Otherwise only the first
        // entry is checked; a denial shows a toast and the splash stays open.
        if (permissions.length > 0) {
            if (Manifest.permission.INTERNET.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkForUpdates();
            } else {
                Toast.makeText(this, R.string.err_no_permission_internet, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the store or from the permission dialog repeats
        // the permission check.
        ViewUtils.runOnUi(this::checkInternetPermission);
    }

    private void checkInternetPermission() {
        // Below Android M, permissions are granted at install time, so the update check starts at
        // once. Request code 1 comes back in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.INTERNET}, 1);
                return;
            }
        }
        checkForUpdates();
    }

    private void checkForUpdates() {
        if (updateStarted) openMainActivity();
        // The check is asynchronous, and only the success or failure listener moves the flow on.
        Task<AppUpdateInfo> appUpdateInfoTask = AppUpdateManagerFactory.create(this).getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(this::onUpdateCheckSucceeded);
        appUpdateInfoTask.addOnFailureListener(this::onUpdateCheckFailed);
    }

    private void migrateData() {
        // If cancelling the work throws, the flag stays unset and the cancellation is retried on a
        // later first launch.
        if (!SecurePreferences.getBoolean2(App.SETTING_OLD_WORK_MANAGER_STOPPED)) {
            try {
                WorkManager.getInstance(this).cancelAllWorkByTag("bg.dskmobile.citybydsk.data.loader");
                SecurePreferences.putBoolean2(App.SETTING_OLD_WORK_MANAGER_STOPPED, true);
            } catch (Exception e) {
                // do nothing
            }
        }
        // The route, stop and route-point boxes are cleared once, under their own flag.
        if (!SecurePreferences.getBoolean2("tmpIsOldRoutesCleared")) {
            App.getBoxStore().boxFor(RoutePoint.class).removeAll();
            App.getBoxStore().boxFor(Stop.class).removeAll();
            App.getBoxStore().boxFor(RouteDto.class).removeAll();
            SecurePreferences.putBoolean2("tmpIsOldRoutesCleared", true);
        }
        // log events cleanup
        String actionsTop = TextUtils.join(",", EventEntry.getActionsTopRaw());
        List<String> oldActions = new ArrayList<>();
        for (String action : EventEntry.getActionsAllRaw()) {
            if (!actionsTop.contains(action)) oldActions.add(action);
        }
        App.getBoxStore()
                .boxFor(EventEntry.class)
                .query()
                .in(EventEntryEntityInfo.actionProperty, oldActions.toArray(new String[0]), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build().remove();
        // Every stored event gets its sort date computed once, and all of them are written back in
        // one put.
        if (!SecurePreferences.getBoolean2("ssEventsSortSet")) {
            List<EventEntry> events = App.getBoxStore().boxFor(EventEntry.class).getAll();
            for (EventEntry e : events) e.setSortDate(e.computeSortDate());
            App.getBoxStore().boxFor(EventEntry.class).put(events);
            SecurePreferences.putBoolean2("ssEventsSortSet", true);
        }

        // The probe runs only when NFC payment or virtual cards are allowed, and only until the
        // "nfcSupportCheckedEx" flag is set.
        if (ClientSettings.getInstance().isNfcPayAllowed() || ClientSettings.getInstance().isVirtualCardAllowed()) {
            // one-time support test if not performed before
            if (!SecurePreferences.getBoolean2("nfcSupportCheckedEx")) {
                AuditEvent.logEvent("nfc", "NFC support test start...");
                boolean nfcHceSupported = NfcUtils.isNfcHceSupported(ActivitySplash.this);
                if (nfcHceSupported) {
                    try {
                        NfcPaymentLibrary nfcLib = NfcLibraryProvider.getInstance(this);
                        // A library status other than 0 counts as unsupported. With status 0 the
                        // library is initialized and HCE is enabled only if an instant payment tag
                        // is set. Any exception also records false.
                        if (nfcLib.getStatus() == 0) {
                            nfcLib.initialize();
                            if (AlarmReceiver.getInstantPaymentTag() == null)
                                nfcLib.disableHce();
                            else nfcLib.enableHce();
                        } else {
                            nfcHceSupported = false;
                        }
                    } catch (Exception e) {
                        AuditEvent.logException(e);
                        ViewUtils.logError(e);
                        nfcHceSupported = false;
                    }
                }
                SecurePreferences.putBoolean2("nfcSupported", nfcHceSupported);
                SecurePreferences.putBoolean2("nfcSupportCheckedEx", true);
                AuditEvent.logEvent("nfc", "NFC support test result: " + nfcHceSupported);
            } else {
                AuditEvent.logEvent("nfc", "NFC support test skipped, current state: " + SecurePreferences.getBoolean2("nfcSupported"));
            }
        }
    }

    /**
     * Kept as a field so startUpdate posts the same runnable each time.
     */
    final Runnable updateRunnable = this::openStoreForUpdate;

    private void startUpdate() {
        ViewUtils.runOnUi(updateRunnable);
    }

    private void onUpdateCheckSucceeded(AppUpdateInfo appUpdateInfo) {
        AuditEvent.logEvent("log", "check for updates succeeded");
        // The time of every successful check is stored under "updateCheckLastMillis".
        SecurePreferences.putLong2("updateCheckLastMillis", new Date().getTime());
        // 2: an update is available
        if (appUpdateInfo.updateAvailability() == 2) {
            // The first runnable opens the store and the second continues to the main screen.
            ViewUtils.showConfirmDialog(this,
                    getString(R.string.dlg_update_title),
                    getString(R.string.dlg_update_msg),
                    getString(R.string.dlg_update_button),
                    android.R.drawable.ic_dialog_info,
                    this::startUpdate,
                    this::openMainActivity);
        } else openMainActivity();
    }

    private void onUpdateCheckFailed(Exception e) {
        AuditEvent.logEvent("log", "check for updates fail: " + e.getMessage());
        openMainActivity();
    }

    /**
     * Opens this package's store listing in the store app, clearing activities above it, and
     * finishes the splash. If starting it throws, for example when the store app is missing, the
     * main screen opens instead. updateStarted is set in both cases.
     */
    private void openStoreForUpdate() {
        try {
            ViewUtils.logInfo("----- START UPDATE");
            String packageName = getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            ViewUtils.logInfo("----- FINISH UPDATE");
        } catch (Exception e) {
            ViewUtils.logInfo("----- ERROR: " + e.getMessage());
            ViewUtils.logError(e);
            AuditEvent.logException(e);
            openMainActivity();
        }
        updateStarted = true;
    }

    private void openMainActivity() {
        // Migrations run before ActivityMain starts, and only on the first creation.
        if (firstLaunch) migrateData();
        Intent intent = new Intent(App.getContext(), ActivityMain.class);
        // The intent is started from the application context, which is not an activity, so it
        // needs FLAG_ACTIVITY_NEW_TASK. The splash finishes first, and the transition animation is
        // turned off.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        App.getContext().startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
