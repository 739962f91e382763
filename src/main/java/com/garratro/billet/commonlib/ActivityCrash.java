/*
 * Shows a crash dialog that lets the user close the app or send a diagnostic report by e-mail,
 * after which the process ends. onCreate reads the app name and version from the launching intent,
 * falls back to defaults, and routes both buttons to onClick. On send, sendAuditLog zips the
 * exported audit JSON into the app's private files directory, exposes it as a FileProvider content
 * URI and opens an e-mail chooser. versionName is kept in a field because the report reads it
 * again after onCreate.
 */
package com.garratro.billet.commonlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiException;
import com.garratro.billet.commonlib.prefs.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ActivityCrash extends Activity implements View.OnClickListener {

    /**
     * Never null once onCreate has run, because of the fallback below; used in both the mail
     * subject and body.
     */
    private String versionName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the dialog-styled window open on outside taps, so the user has to leave through
        // one of the two buttons.
        setFinishOnTouchOutside(false);

        setContentView(LayoutIds.activityCrash);

        final Intent intent = getIntent();
        // These extras are the two keys App.handleUncaughtException fills from the stored crash
        // values; a null intent or missing extra takes the defaults below.
        String appName = intent == null ? null : intent.getStringExtra(App.INTENT_KEY_APP_NAME);
        versionName = intent == null ? null : intent.getStringExtra(App.INTENT_KEY_VERSION_NAME);
        if (TextUtils.isEmpty(appName)) {
            appName = getString(StringIds.appName);
        }
        if (TextUtils.isEmpty(versionName)) {
            versionName = "version name";
        }

        ((TextView) findViewById(ViewIds.textAppName)).setText(appName);

        ((Button) findViewById(ViewIds.buttonClose)).setOnClickListener(this);
        ((Button) findViewById(ViewIds.buttonSend)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the send button builds a report; every click, close included, then finishes and
        // ends the process.
        if (v.getId() == ViewIds.buttonSend) {
            sendAuditLog();
        }

        finish();
        // Ends the whole process rather than only this activity, so nothing from the crashed state
        // keeps running.
        System.exit(1);
    }

    /**
     * Errors are swallowed: a missing directory or write error becomes an ApiException and, like
     * having no mail app, is caught at the end, so onClick goes on to exit either way.
     */
    private void sendAuditLog() {
        File logFile;
        ZipOutputStream zipOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // create file
            File logDir = new File(getFilesDir(), "audit_logs");
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    throw ApiException.create(ApiException.ErrorCode.sendAppeal_115, "Cannot create log file: cannot create log file dir.");
                }
            }
            logFile = new File(logDir, "audit_log.zip");

            // The archive is built wholly in memory, and closing the zip stream writes its
            // trailing directory, which is why it is closed before the bytes are copied to disk.
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
                byte[] jsonBytes = AuditEvent.exportJson().getBytes(StandardCharsets.UTF_8);
                ZipEntry zipEntry = new ZipEntry("audit_log.json");
                zipEntry.setSize(jsonBytes.length);
                zipOutputStream.putNextEntry(zipEntry);
                zipOutputStream.write(jsonBytes);
                zipOutputStream.closeEntry();
                zipOutputStream.close();
                // Each stream is nulled once closed so the finally block skips it; a non-null
                // reference there means an exception left it open.
                zipOutputStream = null;

                // The file name is fixed, so each report overwrites the archive from the previous
                // one.
                fileOutputStream = new FileOutputStream(logFile);
                byteArrayOutputStream.writeTo(fileOutputStream);
                byteArrayOutputStream.close();
                byteArrayOutputStream = null;
                fileOutputStream.close();
                fileOutputStream = null;

            } catch (IOException e) {
                throw ApiException.create(ApiException.ErrorCode.audit_event_create_file, e.getMessage());
            } finally {
                if (zipOutputStream != null) {
                    try {
                        zipOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Wraps the private file in a content URI the mail app can open through the grant
            // flags below; the authority has to match a FileProvider declared for this app, or
            // this call throws.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    "com.example.transit.provider",
                    logFile
            );

            final Pair<String, String> locationPair = ClientSettings.getInstance().getSelectedLocation();
            final String emailText = getString(StringIds.crashReportText,
                    versionName,
                    Build.VERSION.SDK_INT,
                    Build.MODEL,
                    locationPair.first + " / " + (TextUtils.isEmpty(locationPair.second) ? "<none>" : locationPair.second));

            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ClientSettings.getInstance().getSupportEmail()});
            // Subject is the stored login, the device model and the version, separated by spaces.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%1s %2s %3s",
                    SecurePreferences.getString2(App.SETTING_LOGIN),
                    Build.MODEL,
                    versionName));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(emailIntent, getString(StringIds.crashReportChooserTitle)));

        } catch (ActivityNotFoundException | ApiException ignored) {
        }
    }
}
