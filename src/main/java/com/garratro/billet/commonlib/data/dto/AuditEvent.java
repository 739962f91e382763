/*
 * Persists diagnostic events to the ObjectBox store from App.getBoxStore(). Each event records the
 * calling code location, a description, a text body, the current time and the calling thread's id.
 * logEvent stores a row and also passes the message to ViewUtils.showToast. logException and
 * reportError store an exception's class, message and stack trace. purgeEvents deletes either
 * every row or only older rows, and exportJson renders every row as an indented JSON array.
 */
package com.garratro.billet.commonlib.data.dto;

import android.widget.Toast;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.annotation.Entity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Entity
public final class AuditEvent {
    public static final String DESC_LOG = "log";
    public static final String DESC_NFC = "nfc";
    public static final String DESC_NET = "net";
    public long id;
    public Date date;
    public String source; //caller location from where it logged
    public String description;
    public String text; //message or stack trace
    public long pid;

    public AuditEvent() {
    }

    /**
     * pid holds the calling thread's id, and date is set to the moment of construction.
     */
    private AuditEvent(String source, String descr, String text) {
        this.source = source;
        this.description = descr;
        this.text = text;
        date = new Date();
        pid = Thread.currentThread().getId();
    }

    /**
     * The threatName argument becomes the description and message becomes the text; the row is
     * written before the toast is shown.
     */
    public static void logEvent(String threatName, String message) {
        App.getBoxStore().boxFor(AuditEvent.class).put(new AuditEvent(getStackTraceFirst(), threatName, message));
        ViewUtils.showToast(message, Toast.LENGTH_LONG);
    }

    public static void logToConsole(String tag, String message) {
        ViewUtils.showToast(message, Toast.LENGTH_LONG);
    }

    public static void logException(Throwable t) {
        logException(t, getStackTraceFirst());
    }

    /**
     * The description reads "Exception <class name> <message>", for example "Exception
     * java.io.IOException timeout". The text is the full printStackTrace output, including any
     * causes.
     */
    private static void logException(Throwable t, String source) {
        String message;
        StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));
        String stackTrace = errors.toString();
        message = "Exception " + t.getClass().getName() + " " + t.getMessage();
        App.getBoxStore().boxFor(AuditEvent.class).put(new AuditEvent(source, message, stackTrace));
    }

    // frame 4 is the caller of the public logging method
    private static String getStackTraceFirst() {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Each public entry point calls getStackTraceFirst directly, so the frame depth is the
        // same for all of them. Routing the call through another helper would shift the reported
        // location by one frame. Stacks too short to reach that frame fall back to a fixed text.
        if (stackTrace.length > 4) {
            StackTraceElement element = stackTrace[4];
            return element.getClassName() + "." + element.getMethodName() + ", line " + element.getLineNumber();
        } else {
            return "source unavailable";
        }
    }

    public static void purgeEvents(boolean all) {
        if (all) {
            App.getBoxStore().boxFor(AuditEvent.class).removeAll();
        } else {
            // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which still fits in int arithmetic; rows
            // dated before now minus that span are removed.
            final long startDate = (new Date()).getTime() - 2 * 24 * 3600 * 1000; //2 suko'k v miliosekundah
            Date date = new Date(startDate);
            App.getBoxStore().boxFor(AuditEvent.class).query().less(AuditEventInfo.dateProperty, date).build().remove();
        }
    }

    public static String exportJson() {
        final List<AuditEvent> all = App.getBoxStore().boxFor(AuditEvent.class).getAll();
        JSONArray array = new JSONArray();
        for (AuditEvent e : all) {
            final JSONObject ob = new JSONObject();
            // If a put fails, the object stays partly filled but is still added to the array.
            try {
                ob.put("date", DateFormatUtils.formatDate(e.date));
                ob.put("code", e.source);
                ob.put("desc", e.description != null ? e.description : "");
                ob.put("text", e.text != null ? e.text : "");
                ob.put("pid", "" + e.pid);
            } catch (JSONException ignored) {

            }
            array.put(ob);
        }
        try {
            return array.toString(2);
        } catch (JSONException e) {
            return "[]";
        }
    }

    public static void reportError(Throwable t) {
        logException(t, getStackTraceFirst());
    }
}
