/*
 * Turns app operations into calls on the configured host's REST API: most public methods build a
 * URL from the ClientSettings host URL and, where needed, a JSON body, then hand a request to
 * App's shared request queue and report the outcome through a StringResultListener or one of the
 * list listeners. Queued requests carry the bearer token held by App. For requests built by
 * enqueueRequest, loadServices and loadDeviceServices, an error whose JSON "error" field is
 * "invalid_token" makes requestToken fetch a new token with the stored credentials and then sends
 * the request once more; the afterRetry flag stops a second round. Request tags let a method
 * cancel an earlier request of the same kind with cancelAll before queueing a new one. A separate
 * blocking path, used by checkPasswordChange, opens an HTTPS connection through a TLSv1.2
 * SSLContext that is built once under a lock, shares it, and turns non-200 replies into
 * ApiException.
 */
package com.garratro.billet.commonlib.network;

import android.text.TextUtils;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.FcmToken;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.http.NetworkError;
import com.garratro.billet.commonlib.network.http.ParseError;
import com.garratro.billet.commonlib.network.http.ResponseCallbacks.ErrorListener;
import com.garratro.billet.commonlib.network.http.ResponseCallbacks.ResponseListener;
import com.garratro.billet.commonlib.network.http.RetryConfig;
import com.garratro.billet.commonlib.network.http.request.ApiRequest;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.common.util.ArrayUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the only mutable static field is the cached SSLContext, while the
 * bearer token and credentials live in App and SecurePreferences and are read when a request is
 * built or retried.
 */
public final class BilletApi {

    /**
     * Guards creation and reading of sslContext, so concurrent callers of createTlsContext never
     * build two contexts.
     */
    private static final Object sslLock = new Object();
    /**
     * Null until createTlsContext first succeeds; after that it is reused for every HTTPS
     * connection opened by openSslConnection. A failed attempt leaves it null, so the next call
     * tries again.
     */
    private static SSLContext sslContext;

    /** HTTP method codes understood by the request classes. */
    private interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    /**
     * Posts a password grant to /oauth/token, authenticated with HTTP Basic using the host auth
     * key. On success it stores the returned access_token in App, so later requests send it as a
     * bearer token. The retry helpers call this with a wrapping listener, and that is how a
     * re-login chains back into the original request.
     */
    public static void requestToken(String login, String password, final StringResultListener listener) {
        // Only whether the login and password are non-empty is logged, never their values.
        AuditEvent.logEvent(
                "net",
                "startTokenRequest: user present: " + !TextUtils.isEmpty(login) + ", password present: " + !TextUtils.isEmpty(password)
        );

        ErrorListener listener2 = new ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError network) {
                ViewUtils.logError(network);

                // May be null when the error carries no response or an empty body; the listener
                // then receives null text together with the ApiError.
                final String responseBody = extractErrorBody(network);

                listener.onResult(responseBody, ApiError.fromThrowable(network));
            }
        };

        ResponseListener<String> listener1 = new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                // With a null listener the method returns before parsing, so the token is not
                // stored in App either.
                if (listener == null) return;

                try {
                    JSONObject json = new JSONObject(response);
                    // optString yields an empty string when access_token is absent, so a reply
                    // without it stores an empty token and reports success with no error;
                    // TextUtils.isEmpty(App.getToken()) is then true for later calls.
                    String token = json.optString("access_token");

                    App.setToken(token);
                    listener.onResult(token, null);
                } catch (JSONException e) {
                    AuditEvent.logException(e);
                    // A body that is not valid JSON is reported as a ParseError wrapped in
                    // ApiError, with a null token.
                    listener.onResult(null, ApiError.fromThrowable(new ParseError(e)));
                }
            }
        };
        int method = Method.POST;
        String url4 = ClientSettings.getInstance().getHostUrl() + "/oauth/token";
        ApiRequest request = new ApiRequest(method, url4, listener1, listener2) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                // These Basic credentials come from the host settings, not from the user; the
                // user's own login and password travel in the parameters below.
                map.put("Authorization", "Basic " + ClientSettings.getInstance().getHostAuthKey());
                map.put("Accept", "application/json");

                return map;
            }

            @Override
            protected Map<String, String> getParams() {
                // This request supplies its fields through getParams rather than through a JSON
                // body as enqueueRequest does. The scope literal keeps its plus signs exactly as
                // written.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("grant_type", "password");
                params.put("scope", "read+write+trust");
                params.put("username", login);
                params.put("password", password);
                return params;
            }
        };
        // Every re-login path calls this method, so they all share the "tokenRequest" tag. Each
        // token request is sent, so every caller's listener is notified.
        request.setTag("tokenRequest");
        // Same 10000 / 1 / 1.0f retry settings as the default path in enqueueRequest, applied
        // before the request is queued.
        RetryConfig policy = new RetryConfig(10000, 1, 1.0f);
        request.setRetryPolicy(policy);
        App.getRequestQueue().add(request);
    }

    /**
     * Blocking call: it runs executeHttp on the calling thread, so it must not be called on
     * Android's main thread. The login flag makes parseResponse return any status, so the caller
     * receives the raw HTTP status code, including a redirect status because redirects are not
     * followed, instead of an ApiException.
     */
    public static int checkPasswordChange(String login) throws ApiException {
        // The login is appended to the query as given; the call has no body and no extra headers.
        int i = executeHttp(ClientSettings.getInstance().getHostUrl() + "/api/user/changePassword/check?username=" + login, "GET", null, null, true)
                .getStatusCode();
        return i;
    }

    /**
     * Asks the server for a QR token tied to the given tag, with amount "0" and a fresh random
     * UUID as the external order number, so each call is a distinct order. If no token is held
     * yet, it logs in first and then sends the same body.
     */
    public static void requestQrToken(NfcTag nfc, final StringResultListener stringResultListener) {
        try {
            String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/qr";
            JSONObject body = new JSONObject();
            body.put("alias", "qr");
            body.put("amount", "0");
            // A new UUID on each call; a resend after re-login reuses this same body string, so
            // the order number stays the same across that one retry.
            body.put("extOrderNumber", UUID.randomUUID().toString());
            body.put("keyId", nfc.getId() + "");
            body.put("key", nfc.getAlias());
            // terminalDate is the device clock at the moment the body is built, formatted by
            // DateFormatUtils.
            body.put("terminalDate", DateFormatUtils.format(new Date()));

            JSONObject tag = new JSONObject();
            tag.put("id", nfc.getId() + "");
            body.put("idtag", tag);

            // Cancels any QR token request still pending, so only the newest one can deliver a
            // result.
            App.getRequestQueue().cancelAll("tokenQR");

            // Without a token the first attempt could not authenticate, so the login runs first;
            // retryRequestAfterLogin then sends with afterRetry set, so an invalid_token reply
            // afterwards is reported rather than retried.
            if (TextUtils.isEmpty(App.getToken())) {
                retryRequestAfterLogin("tokenQR", url, Method.POST, body.toString(), stringResultListener);
            } else {
                request("tokenQR", url, Method.POST, body.toString(), stringResultListener);
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);

            if (stringResultListener != null) {
                stringResultListener.onResult(null, ApiError.fromException(e));
            }
        }
    }

    /**
     * Returns the queued request so the caller can cancel it, or null when nfcTag.toJson() throws,
     * after the listener has been told about the JSON failure.
     */
    public static ApiRequest createTag(NfcTag nfcTag, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/idtags";

        try {
            return request("postTag", url, Method.POST, nfcTag.toJson(), listener);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
        }
        return null;
    }

    /**
     * Posts a new tag of type virtual_card to the same endpoint as createTag. The ids of the
     * details account and the fare are sent as strings, while the payment account id is put as
     * returned by getId() and paired with that account's currency.
     */
    public static void createVirtualCard(final StringResultListener listener, String cardName, Account paymentAcc, Account detailsAcc, long fareId) {
        try {
            JSONObject body = new JSONObject();

            JSONObject account = new JSONObject();
            account.put("id", detailsAcc.getId() + "");
            body.put("account", account);

            JSONObject fare = new JSONObject();
            fare.put("id", fareId + "");
            body.put("fare", fare);

            body.put("name", cardName);

            JSONObject paymentAccount = new JSONObject();
            paymentAccount.put("id", paymentAcc.getId());
            paymentAccount.put("balanceCurrency", paymentAcc.getCurrency());
            body.put("paymentAccount", paymentAccount);

            body.put("type", "virtual_card");

            // The whole body is logged, including the account ids and the card name.
            ViewUtils.logMessage("VC BODY: " + body.toString());

            String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/idtags";
            // Shares the postTag tag with createTag and cancels nothing, so concurrent card and
            // tag creations all run.
            request("postTag", url, Method.POST, body.toString(), listener);
        } catch (JSONException e) {
            AuditEvent.logException(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
        }
    }

    /**
     * PUT to the URL built from the tag's id, carrying the whole tag as JSON from toJson; no
     * earlier edit is cancelled.
     */
    public static void editTag(NfcTag nfcTag, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/idtags/" + nfcTag.getId();

        try {
            request("editTag", url, Method.PUT, nfcTag.toJson(), listener);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
        }
    }

    /**
     * Loads tickets either for all tags or, when tempId is positive, for one tag. The id is
     * appended to the queue tag too, so requests for different tags do not cancel one another:
     * tempId 42 gives tag getTickets42 and query ?idtag_id=42, while null or 0 gives plain
     * getTickets with no filter.
     */
    public static void getTickets(final Long tempId, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/tickets";
        String tag = "getTickets";

        if (tempId != null && tempId > 0L) {
            tag += tempId;
            url += "?idtag_id=" + tempId;
        }
        App.getRequestQueue().cancelAll(tag);

        request(tag, url, Method.GET, null, listener);
    }

    /**
     * DELETE on the tag's URL with no body; nothing pending is cancelled, so several deletes can
     * be in flight at once.
     */
    public static void deleteTag(final NfcTag nfcTag, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/idtags/" + nfcTag.getId();

        request("deleteTag", url, Method.DELETE, null, listener);
    }

    /**
     * Fetches only page 0, sized by pageSize and filtered by the joined actions: {"A", "B"}
     * becomes action=A,B, and an empty array gives an empty action value. A new call cancels the
     * previous one.
     */
    public static void getEventsByCount(final int pageSize, final String[] eventActions, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents?page=0&page_size=" + pageSize + "&action=" +
                TextUtils.join(",", eventActions);

        App.getRequestQueue().cancelAll("getEventsByCount");
        request("getEventsByCount", url, Method.GET, null, listener);
    }

    /**
     * Returns the queued request; any earlier event lookup still pending is cancelled, so only the
     * last requested event id reports back.
     */
    public static ApiRequest getEventData(final Long eventId, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents/" + eventId;

        App.getRequestQueue().cancelAll("getEventData");
        return request("getEventData", url, Method.GET, null, listener);
    }

    /**
     * Same cancel-then-send pattern as getEventData, but the event id goes into the query string
     * of the receipt endpoint.
     */
    public static ApiRequest getReceipt(final Long eventId, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents/receipt?eventId=" + eventId;

        App.getRequestQueue().cancelAll("getReceipt");
        return request("getReceipt", url, Method.GET, null, listener);
    }

    /**
     * Looks up a status by order number, placed into the query as given, after cancelling any
     * pending lookup.
     */
    public static ApiRequest getQrReceipt(final String orderNumber, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents/status?orderNumber=" + orderNumber;

        App.getRequestQueue().cancelAll("getQrReceipt");
        return request("getQrReceipt", url, Method.GET, null, listener);
    }

    /**
     * Requests counts from the given date onward, sending the date formatted by DateFormatUtils
     * and URL-encoded, so characters such as ':' or '+' survive in the query string.
     */
    public static void getStatCounts(final Date currentDate, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents/counts";
        try {
            url += "?date_from=" + URLEncoder.encode(DateFormatUtils.format(currentDate), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            AuditEvent.logException(e1);
            listener.onResult(null, ApiError.fromException(e1));
        }
        App.getRequestQueue().cancelAll("getStatCounts");
        request("getStatCounts", url, Method.GET, null, listener);
    }

    /**
     * Sends the push token for the user, cancelling any earlier save first so at most one save
     * started here is pending.
     */
    public static void saveFcmToken(final FcmToken fcm, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/user/token";

        try {
            App.getRequestQueue().cancelAll("saveFcmToken");
            request("saveFcmToken", url, Method.POST, fcm.toJson(), listener);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
        }
    }

    /**
     * The payment body comes from Fare.buildPaymentJson with the paying account id and the tag id;
     * nothing pending is cancelled.
     */
    public static void buyFare(NfcTag nfcTag, Fare fare, Account account, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/tickets";
        try {
            request("buyFare",
                    url,
                    Method.POST,
                    fare.buildPaymentJson(account.getId(), nfcTag.getId()).toString(),
                    listener);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
        }
    }

    /**
     * Builds the query from up to two optional, URL-encoded filters. Both set gives
     * ?terminalId=T&code=Q; only qrCode gives ?code=Q; only idTerminal gives ?terminalId=T; with
     * neither the URL has no query.
     */
    public static void getFares(final String idTerminal, final String qrCode, final StringResultListener listener) {
        try {

            String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/fares";
            if (!TextUtils.isEmpty(idTerminal)) {
                url += "?terminalId=" + URLEncoder.encode(idTerminal, "UTF-8");
            }
            if (!TextUtils.isEmpty(qrCode)) {
                url += (TextUtils.isEmpty(idTerminal) ? "?" : "&") + "code=" + URLEncoder.encode(qrCode, "UTF-8");
            }

            request("fares", url, Method.GET, null, listener);
        } catch (UnsupportedEncodingException e1) {
            AuditEvent.logException(e1);
            ViewUtils.logError(e1);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e1));
            }
        }
    }

    /**
     * Pays for a fare using a scanned code and sends the device position with latitude under x and
     * longitude under y. Returns the queued request, or null when the body cannot be built.
     */
    public static ApiRequest purchaseCodeTicket(long idTag, long fareId, String qrCode, double lat, double lon, StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/qr/pay";
        String tag = "purchaseCodeTicket";
        try {
            JSONObject body = new JSONObject();
            body.put("code", qrCode);
            body.put("terminalDate", DateFormatUtils.format(new Date()));
            body.put("fareId", fareId + "");

            JSONObject idTagJson = new JSONObject();
            idTagJson.put("id", idTag + "");
            body.put("idtag", idTagJson);

            JSONObject latlon = new JSONObject();
            latlon.put("x", lat);
            latlon.put("y", lon);
            body.put("latlon", latlon);


            // Cancels an earlier code purchase still pending before queueing this one.
            App.getRequestQueue().cancelAll(tag);
            return request(tag, url, Method.POST, body.toString(), listener);
        } catch (JSONException e1) {
            AuditEvent.logException(e1);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e1));
            }
            return null;
        }
    }

    /**
     * Posts to the same pay endpoint as purchaseCodeTicket, but identifies the terminal by id
     * instead of a code and sends no position.
     */
    public static ApiRequest purchaseDeviceTicket(long idTag, long fareId, String terminalId, StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/qr/pay";
        String tag = "purchaseDeviceTicket";

        try {
            JSONObject body = new JSONObject();
            body.put("terminalId", terminalId);
            body.put("terminalDate", DateFormatUtils.format(new Date()));
            body.put("fareId", fareId + "");

            // The cancel runs while the body is still being built, which is still before the new
            // request is queued.
            App.getRequestQueue().cancelAll(tag);
            JSONObject idTagJson = new JSONObject();
            idTagJson.put("id", idTag + "");
            body.put("idtag", idTagJson);

            return request(tag, url, Method.POST, body.toString(), listener);
        } catch (JSONException e1) {
            AuditEvent.logException(e1);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e1));
            }
            return null;
        }
    }

    /**
     * Decodes the raw error body as UTF-8 for callers that want the server's text. Returns null
     * when the error, its response or its data is missing or the data is empty; any exception
     * while decoding is swallowed and also yields null.
     */
    private static String extractErrorBody(NetworkError network) {
        String responseBody = null;
        try {
            if (network != null && network.response != null && network.response.data != null && network.response.data.length > 0) {
                responseBody = new String(network.response.data, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }
        return responseBody;
    }

    /**
     * Adds or removes an access rule for the tag's key hash on one endpoint: mask true posts the
     * rule, mask false sends DELETE with the same body. The description is included only when
     * non-empty.
     */
    public static void setTagBlocking(NfcTag nfcTag, final String serviceDescription, final boolean mask, final StringResultListener callback) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/acl";
        int method;

        if (mask) {
            method = Method.POST;
        } else {
            method = Method.DELETE;
        }

        JSONObject json = new JSONObject();
        String body;

        try {
            json.put("keyHash", nfcTag.getKeyHash());
            if (!TextUtils.isEmpty(serviceDescription)) {
                json.put("description", serviceDescription);
            }
            body = json.toString();

        } catch (JSONException e) {
            AuditEvent.logException(e);
            // Here the callback is called directly, so a non-null callback is required.
            callback.onResult(null, ApiError.fromException(e));
            return;
        }
        request("setTagBlocking", url, method, body, callback);
    }

    /**
     * Cancels pending account loads, then either logs in first when no token is held or sends
     * directly, the same choice requestQrToken makes.
     */
    public static void loadAccounts(final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts";

        App.getRequestQueue().cancelAll("loadAccounts");
        if (TextUtils.isEmpty(App.getToken())) {
            retryRequestAfterLogin("loadAccounts", url, Method.GET, null, listener);
        } else {
            request("loadAccounts", url, Method.GET, null, listener);
        }
    }

    public static void getAccount(final long targetId, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts/" + targetId;

        App.getRequestQueue().cancelAll("getAccount");
        request("getAccount", url, Method.GET, null, listener);
    }

    /**
     * page_size=1 with action AUTHORIZATION and status OPEN, so the result holds at most the first
     * open authorization event.
     */
    public static void loadFirstDebtEvent(final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents?" +
                "page=0&page_size=1&action=AUTHORIZATION&status=OPEN";

        App.getRequestQueue().cancelAll("loadFirstDebtEvent");
        request("loadFirstDebtEvent", url, Method.GET, null, listener);
    }

    /**
     * An id of 0 marks a new account, which is POSTed to the collection URL; any other id is PUT
     * to /accounts/{id}. The URL and the method test the same condition, so they always agree.
     */
    public static void saveAccount(Account account, final StringResultListener listener) {
        String url;
        if (account.getId() == 0l) {
            url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts";
        } else {
            url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts/" + account.getId();
        }

        try {
            request("saveAccount", url, account.getId() == 0l ? Method.POST : Method.PUT, account.toJson(), listener);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
        }
    }

    /**
     * Cancels any pending delete request, whichever account it targets, before sending this one.
     */
    public static void deleteAccount(final long accountId, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts/" + accountId;

        App.getRequestQueue().cancelAll("deleteAccount");
        request("deleteAccount", url, Method.DELETE, null, listener);
    }

    /**
     * Starts a card check and returns the queued request, or null when the JSON body cannot be
     * built. The card fields go under idtag: bindingId as key, name as code, and the expiry date
     * built below.
     */
    public static ApiRequest start3DsVerification(final String bindingId, final String expiryYear, final String
            expiryMonth, final String name, final String description, final String contractNumber, final String
                                                          orderNumber, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/payments/3ds/check";
        String tag = "start3DsVerification";

        // A fixed JSON text that is put below as a string value, so the server receives it escaped
        // inside paymentParams rather than as a nested object.
        String clientInfo = "{\"userAgent\":\"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19\",\"browserLanguage\":\"bg-BG\"}";
        // Year Y and month M become "Y-M-01T00:00:00.000+00:00", the first day of that month at
        // midnight UTC; the month is not padded, so "5" and "05" give different strings.
        String date = expiryYear + "-" + expiryMonth + "-01T00:00:00.000+00:00";
        String bodyTemplate;
        try {
            JSONObject body = new JSONObject();
            body.put("url", contractNumber);
            body.put("failUrl", orderNumber);

            JSONObject idtag = new JSONObject();
            idtag.put("key", bindingId);
            idtag.put("code", name);
            idtag.put("expiry", date);
            idtag.put("description", description);
            body.put("idtag", idtag);

            body.put("actionType", "THREEDS_CHECK");

            JSONObject paymentParams = new JSONObject();
            paymentParams.put("clientInfo", clientInfo);
            body.put("paymentParams", paymentParams);

            bodyTemplate = body.toString();
        } catch (JSONException e) {
            AuditEvent.logException(e);

            if (listener != null) {
                listener.onResult(null, ApiError.fromException(e));
            }
            return null;
        }

        App.getRequestQueue().cancelAll(tag);
        // Caching is off and the timeout is 60 s with zero retries, so a timeout is reported instead
        // of the check being posted a second time. Both are set before the request is queued.
        return enqueueRequest(tag, url, Method.POST, bodyTemplate, listener, false, new RetryConfig(60000, 0, 1.0f), false);
    }

    /**
     * Sends the order number under the key ordernumber after cancelling any pending confirmation;
     * returns the request, or null on a JSON failure.
     */
    public static ApiRequest confirm3DsVerification(final String orderNumber, final StringResultListener stringResultListener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/payments/3ds/confirm";

        try {
            JSONObject body = new JSONObject();
            body.put("ordernumber", orderNumber);

            App.getRequestQueue().cancelAll("confirm3DsVerification");
            return request("confirm3DsVerification", url, Method.POST, body.toString(), stringResultListener);
        } catch (JSONException e) {
            AuditEvent.logException(e);

            if (stringResultListener != null) {
                stringResultListener.onResult(null, ApiError.fromException(e));
            }
            return null;
        }
    }

    /**
     * Lists tags without cancelling anything, so each call adds another request.
     */
    public static void getTags(final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/idtags";

        request("getTags", url, Method.GET, null, listener);
    }

    /**
     * Writes URL, method, every request header and the body to the console. It has to run before
     * the connection is connected, because getRequestProperties throws IllegalStateException
     * afterwards; executeHttp calls it before writing the body. Any Throwable is swallowed, so
     * logging never stops a request.
     */
    private static void logRequest(HttpURLConnection conn, String body) {
        try {
            AuditEvent.logToConsole("net", "url -> " + conn.getURL().toString());
            AuditEvent.logToConsole("net", "method -> " + conn.getRequestMethod());

            for (Map.Entry<String, List<String>> header : conn.getRequestProperties().entrySet()) {
                for (String value : header.getValue()) {
                    AuditEvent.logToConsole("net", "header -> " + header.getKey() + ": " + value);
                }
            }
            if (!TextUtils.isEmpty(body)) {
                AuditEvent.logToConsole("net", "body -> " + body);
            } else {
                AuditEvent.logToConsole("net", "body -> " + "---request body is empty---");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts the key hash to the reauth path under the acl endpoint, using debtRepayment as the
     * queue tag.
     */
    public static void reauthorizeAcl(String keyHash, StringResultListener stringResultListener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/acl/" + "/reauth";
        try {
            JSONObject json = new JSONObject();
            json.put("keyHash", keyHash);

            request("debtRepayment", url, Method.POST, json.toString(), stringResultListener);
        } catch (JSONException e) {
            AuditEvent.logException(e);
        }
    }

    /**
     * Returns the shared TLSv1.2 context, building it on first use. A candidate is tested by
     * creating an engine and requiring TLSv1.2 among its enabled protocols. Any exception here,
     * including the RuntimeExceptions thrown by these tests, is caught and rethrown as
     * NETWORK_TLS_UNAVAILABLE.
     */
    private static SSLContext createTlsContext() throws ApiException {

        SSLContext tlsContext;
        try {
            synchronized (sslLock) {
                if (sslContext == null) {
                    SSLContext candidate = SSLContext.getInstance("TLSv1.2");
                    // Null key and trust managers select the platform defaults, so server
                    // certificates are checked against the system trust store.
                    candidate.init(null, null, new SecureRandom());
                    SSLEngine sslEngine = candidate.createSSLEngine();
                    if (sslEngine != null) {
                        String[] startedProtocols = sslEngine.getEnabledProtocols();
                        if (startedProtocols != null) {
                            if (!ArrayUtils.contains(startedProtocols, "TLSv1.2")) {
                                throw new RuntimeException("TLSv1.2 not supported.");
                            }
                        } else {
                            throw new RuntimeException("TLSv1.2 not supported.");
                        }
                    } else {
                        throw new RuntimeException("TLSv1.2 not supported.");
                    }
                    // Stored only after all tests pass, so a rejected candidate is never cached.
                    sslContext = candidate;
                }


                tlsContext = sslContext;
            }
        } catch (Exception e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            ViewUtils.logMessage("SSL context cannot initialize.");
            throw ApiException.create(ApiException.ErrorCode.NETWORK_TLS_UNAVAILABLE, null);
        }
        return tlsContext;
    }

    // Synchronous JSON request over a TLSv1.2 connection; login requests skip error parsing.
    private static HttpResponse executeHttp(String link, String method, String body, Map<String, String> headers, boolean isLogin) throws ApiException {
        // The steps run in this order: open with the TLS socket factory, configure, log while
        // still unconnected, write the body, read the status, then parse. Setup failures map to
        // doRequest_15, and I/O failures during the exchange map to the network error codes below.
        HttpsURLConnection connection = openSslConnection(link);
        try {
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            // Output is enabled only for a non-empty body; a null or empty body sends nothing, as
            // in checkPasswordChange's GET.
            connection.setDoOutput(!TextUtils.isEmpty(body));
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            if (isLogin) {
                // For login calls a redirect is handed back as its 3xx status instead of being
                // followed.
                connection.setInstanceFollowRedirects(false);
            }
            // Caller headers are applied last, so they can replace the Accept and Content-Type set
            // above.
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        } catch (IOException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            throw ApiException.create(ApiException.ErrorCode.doRequest_15, e.getMessage());
        }
        logRequest(connection, body);
        int responseCode;
        try {
            if (!TextUtils.isEmpty(body)) {
                // getOutputStream connects implicitly, and the later connect() is then ignored;
                // for calls without a body, connect() is what opens the connection.
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                writer.write(body);
                writer.flush();
                writer.close();
                outputStream.close();
            }
            connection.connect();
            // getResponseCode can throw an IOException such as a timeout, which lands in the
            // handlers below.
            responseCode = connection.getResponseCode();
        } catch (SSLHandshakeException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            // A certificate chain that fails path validation becomes NETWORK_CERTIFICATE_UNKNOWN
            // with an empty message.
            if (e.getCause() instanceof CertificateException
                    && e.getCause().getCause() instanceof CertPathValidatorException) {
                throw ApiException.create(ApiException.ErrorCode.NETWORK_CERTIFICATE_UNKNOWN, "");
            }
            // Matched case-insensitively: only a message holding both phrases is treated as the
            // server refusing TLSv1.2; other handshake failures fall through to
            // NETWORK_COMMON_ERROR.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("handshake aborted")
                    && e.getMessage().toLowerCase().contains("reset by peer")) {
                throw ApiException.create(ApiException.ErrorCode.NETWORK_TLS_UNAVAILABLE, "SSL handshake aborted on TLSv1.2");
            }
            throw ApiException.create(ApiException.ErrorCode.NETWORK_COMMON_ERROR, e.getMessage());
        } catch (SSLException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("handshake aborted")
                    && e.getMessage().toLowerCase().contains("reset by peer")) {
                throw ApiException.create(ApiException.ErrorCode.NETWORK_TLS_UNAVAILABLE, "SSL handshake aborted on TLSv1.2");
            }
            throw ApiException.create(ApiException.ErrorCode.NETWORK_COMMON_ERROR, e.getMessage());
        } catch (IOException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            throw ApiException.create(ApiException.ErrorCode.NETWORK_COMMON_ERROR, e.getMessage());
        }
        // Reached only after a status was read; parseResponse decides whether that status is an
        // error.
        return parseResponse(responseCode, connection, isLogin);
    }

    /**
     * The link must be an https URL: an http URL opens a plain HttpURLConnection and the cast
     * throws ClassCastException, which is not converted to ApiException. An ApiException from
     * createTlsContext passes straight through.
     */
    private static HttpsURLConnection openSslConnection(String link) throws ApiException {
        HttpsURLConnection connection;
        try {
            connection = (HttpsURLConnection) new URL(link).openConnection();
            connection.setSSLSocketFactory(createTlsContext().getSocketFactory());

        } catch (IOException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);

            throw ApiException.create(ApiException.ErrorCode.getConnection_1, e.getMessage());
        }
        return connection;
    }

    /**
     * Wraps the connection in HttpResponse and decides success. Login calls get the response back
     * for any status. Otherwise 200 returns the response, and any other status throws, with the
     * error code chosen by what the JSON body holds, checked in this order: numeric code, message,
     * error, then the bare HTTP status.
     */
    private static HttpResponse parseResponse(int responseCode, HttpURLConnection conn, boolean isLogin) throws ApiException {
        AuditEvent.logEvent("net", "http result -> " + responseCode);

        HttpResponse response = new HttpResponse(conn);
        // Non-200 bodies are logged for every call, login included; a failure while reading the
        // body for this log is ignored.
        if (responseCode != 200) {
            try {
                AuditEvent.logEvent("net", "Response !200 body -> " + response.getText());
            } catch (Exception ignored) {
            }
        }

        if (isLogin) {
            AuditEvent.logEvent("net", "login request, exiting");
            return response;
        }

        if (responseCode != 200) {
            // A missing or non-JSON body cannot be inspected, so it becomes getServerResponse_14
            // carrying only the status.
            if (response.getBody() != null && response.isJson()) {
                try {
                    AuditEvent.logEvent("net", "error response -> " + response.getText());
                    // A null text is parsed as "", which throws JSONException and ends in
                    // getServerResponse_13.
                    JSONObject json = new JSONObject(response.getText() != null ? response.getText() : "");
                    // Example: {"code":17,"message":"x"} throws getServerResponse_9 with code 17,
                    // since code is checked before message; {"message":"null"} counts as no
                    // message and falls through to the error field.
                    int errorCode = json.optInt("code", -1);
                    String message = json.optString("message", "");
                    if ("null".equals(message)) {
                        message = "";
                    }
                    if (errorCode != -1) {
                        throw ApiException.createWithCode(ApiException.ErrorCode.getServerResponse_9, "Server error code: " + errorCode, errorCode, response.getText());
                    }
                    if (!TextUtils.isEmpty(message)) {
                        throw ApiException.createWithDetails(ApiException.ErrorCode.getServerResponse_10, message, response.getText());
                    }

                    // With neither code nor message, a body such as {"error":"invalid_grant"}
                    // gives getServerResponse_11; a JSON body with none of the three gives
                    // getServerResponse_12 naming the HTTP status.
                    message = json.optString("error", "");
                    if ("null".equals(message)) {
                        message = "";
                    }
                    if (!TextUtils.isEmpty(message)) {
                        throw ApiException.createWithDetails(ApiException.ErrorCode.getServerResponse_11, message, response.getText());
                    }
                    throw ApiException.createWithDetails(ApiException.ErrorCode.getServerResponse_12, "Http error code: " + responseCode, response.getText());
                } catch (JSONException e) {
                    AuditEvent.logException(e);
                    ViewUtils.logError(e);

                    throw ApiException.createWithDetails(ApiException.ErrorCode.getServerResponse_13, e.getMessage(), response.getText());
                }
            } else {
                throw ApiException.create(ApiException.ErrorCode.getServerResponse_14, "Empty body, http code: " + responseCode);
            }
        }
        return response;
    }

    /**
     * Loads the service list under tag loadRouteData, starting with afterRetry false so one
     * re-login is allowed.
     */
    public static RouteListRequest loadRouteData(final RouteListRequest.RouteListListener listener) {
        return loadServices("loadRouteData", listener, false);
    }

    /**
     * Requests up to 2500 services in one page, filtered by the last map city id stored in
     * SecurePreferences when one is set: a stored 7 adds &fieldIds=7. The RouteListRequest turns
     * the reply into a RouteRepository for the listener, and an invalid_token error leads to one
     * re-login and resend through retryServicesAfterLogin.
     */
    private static RouteListRequest loadServices(final String tag, final RouteListRequest.RouteListListener listener, final boolean afterRetry) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/services?page_size=2500";
        if (!TextUtils.isEmpty(SecurePreferences.getString2("mapLastCityId"))) {
            String s = url + "&fieldIds=" + SecurePreferences.getString2("mapLastCityId");
            url = s;
        }

        String finalUrl = url;
        ResponseListener<RouteRepository> response = new ResponseListener<RouteRepository>() {
            @Override
            public void onResponse(RouteRepository response) {
                if (listener != null) {
                    listener.onResult(response, null);
                }
            }
        };
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError arg0) {
                AuditEvent.logException(arg0);

                if (listener == null) {
                    return;
                }
                // Stays 0 when the body has no numeric code: optString gives "" for a missing key,
                // parseInt then throws NumberFormatException, and that is ignored. A code of "42"
                // gives 42.
                int errorCode = 0;
                try {
                    // A missing response or data throws here and is caught below, so the listener
                    // still gets an ApiError built from the raw error.
                    String error = new String(arg0.response.data, StandardCharsets.UTF_8);
                    JSONObject json = new JSONObject(error);

                    try {
                        errorCode = Integer.parseInt(json.optString("code"));
                    } catch (NumberFormatException ignored) {
                    }
                    error = json.optString("error");

                    // afterRetry is true on the resent request, so a second invalid_token is
                    // reported instead of starting another login.
                    if (!afterRetry && "invalid_token".equals(error)) {
                        retryServicesAfterLogin(tag, listener);
                        return;
                    }
                } catch (Exception ex) {
                    AuditEvent.logException(ex);
                }
                listener.onResult(null, ApiError.fromResponse(arg0, errorCode));
            }
        };

        RouteListRequest request = new RouteListRequest(Method.GET, finalUrl, response, error) {
            @Override
            public byte[] getBody() {
                // The GET sends an empty body.
                return new byte[0];
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Accept", "application/json");
                // The token is read when headers are built, not when the request object is
                // created.
                map.put("authorization", "Bearer " + App.getToken());
                map.put("Content-Type", "application/json");
                return map;
            }
        };

        request.setTag(tag);
        RetryConfig policy = new RetryConfig(10000, 1, 1.0f);
        request.setRetryPolicy(policy);

        App.getRequestQueue().add(request);
        return request;
    }

    /**
     * Gets a new token with the stored login and password, then reruns loadServices under the same
     * tag with afterRetry true. The password comes from App or, when that is empty, from the
     * stored packet password; if that lookup throws it is logged and requestToken still runs with
     * whatever was found. The listener is non-null here because loadServices returns before
     * retrying when it is null.
     */
    private static void retryServicesAfterLogin(final String tag, final RouteListRequest.RouteListListener listener) {
        StringResultListener stringResultListener1 = new StringResultListener() {

            @Override
            public void onResult(String value, ApiError error) {
                if (error == null) {
                    loadServices(tag, listener, true);
                } else {
                    listener.onResult(null, error);
                }
            }
        };
        String user = SecurePreferences.getString2("loginClean");
        String pass = App.getPassword();
        if (TextUtils.isEmpty(pass)) {
            try {
                pass = SecurePreferences.getInstance().getPacketPassword();
            } catch (Exception e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);
            }
        }
        requestToken(user, pass, stringResultListener1);
    }

    /**
     * Unlike loadRouteData, this cancels a pending load with the same tag before starting a new
     * one.
     */
    public static BilletListRequest loadTransportItems(final RouteRepository repository, final BilletListRequest.BilletListListener listener) {
        App.getRequestQueue().cancelAll("loadTransportItems");
        return loadDeviceServices(repository, "loadTransportItems", listener, false);
    }

    /**
     * Same flow as loadServices, for the device list: the repository is handed to
     * BilletListRequest, which builds the result, and invalid_token leads to one re-login through
     * retryBusListAfterLogin.
     */
    private static BilletListRequest loadDeviceServices(final RouteRepository repository, final String tag, final BilletListRequest.BilletListListener listener, final boolean afterRetry) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/services/devices?page=0&page_size=2500";
        AuditEvent.logEvent("net", "startBusListRequest, url: " + url);

        ResponseListener<List<TransportMarker>> response = new ResponseListener<List<TransportMarker>>() {
            @Override
            public void onResponse(List response) {
                if (listener != null) {
                    listener.onResult(response, null);
                }
            }
        };
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError arg0) {
                AuditEvent.logException(arg0);

                if (listener == null) {
                    return;
                }
                int errorCode = 0;
                try {
                    String error = new String(arg0.response.data, StandardCharsets.UTF_8);
                    JSONObject json = new JSONObject(error);

                    try {
                        errorCode = Integer.parseInt(json.optString("code"));
                    } catch (NumberFormatException ignored) {
                    }
                    error = json.optString("error");

                    if (!afterRetry && "invalid_token".equals(error)) {
                        retryBusListAfterLogin(repository, tag, listener);
                        return;
                    }
                } catch (Exception e) {
                    AuditEvent.logException(e);
                }
                listener.onResult(null, ApiError.fromResponse(arg0, errorCode));
            }
        };

        BilletListRequest request = new BilletListRequest(repository, Method.GET, url, response, error) {
            @Override
            public byte[] getBody() {
                return new byte[0];
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Accept", "application/json");
                map.put("authorization", "Bearer " + App.getToken());
                map.put("Content-Type", "application/json");
                return map;
            }
        };

        request.setTag(tag);
        RetryConfig policy = new RetryConfig(10000, 1, 1.0f);
        request.setRetryPolicy(policy);

        App.getRequestQueue().add(request);
        return request;
    }

    /**
     * Mirrors retryServicesAfterLogin for the device list, resending with the same repository and
     * tag and afterRetry true.
     */
    private static void retryBusListAfterLogin(final RouteRepository repository, final String tag, final BilletListRequest.BilletListListener listener) {
        StringResultListener stringResultListener1 = new StringResultListener() {

            @Override
            public void onResult(String value, ApiError error) {
                if (error == null) {
                    loadDeviceServices(repository, tag, listener, true);
                } else {
                    listener.onResult(null, error);
                }
            }
        };
        String user = SecurePreferences.getString2("loginClean");
        String pass = App.getPassword();
        if (TextUtils.isEmpty(pass)) {
            try {
                pass = SecurePreferences.getInstance().getPacketPassword();
            } catch (Exception e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);
            }
        }
        requestToken(user, pass, stringResultListener1);
    }

    /**
     * Posts a transfer between two accounts with the amount as a number, both ids as strings and
     * the device time. A pending transfer start is cancelled first; returns the request, or null
     * on a JSON failure.
     */
    public static ApiRequest startAccountTransfer(final long srcAccountId, final long dstAccountId, final double amount, final StringResultListener stringResultListener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts/transfer";
        try {
            JSONObject body = new JSONObject();
            body.put("amount", amount);
            body.put("sourceAccountId", srcAccountId + "");
            body.put("targetAccountId", dstAccountId + "");
            body.put("terminalDate", DateFormatUtils.format(new Date()));

            App.getRequestQueue().cancelAll("startAccountTransfer");
            return request("startAccountTransfer", url, Method.POST, body.toString(), stringResultListener);
        } catch (JSONException e1) {
            AuditEvent.logException(e1);

            if (stringResultListener != null) {
                stringResultListener.onResult(null, ApiError.fromException(e1));
            }
            return null;
        }
    }

    /**
     * Sends the confirmation code and order number for a transfer, cancelling any pending
     * completion first.
     */
    public static ApiRequest completeAccountTransfer(String confirmCode, String orderNumber, StringResultListener stringResultListener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/accounts/transfer/complete";

        try {
            JSONObject json = new JSONObject();
            json.put("confirmationCode", confirmCode);
            json.put("orderNumber", orderNumber);

            App.getRequestQueue().cancelAll("completeAccountTransfer");
            return request("completeAccountTransfer", url, Method.POST, json.toString(), stringResultListener);
        } catch (JSONException e) {
            AuditEvent.logException(e);

            if (stringResultListener != null) {
                stringResultListener.onResult(null, ApiError.fromException(e));
            }
            return null;
        }
    }

    /**
     * Posts the key hash with mask 1 to the acl endpoint that setTagBlocking also uses, without a
     * description.
     */
    public static ApiRequest addTagToAclWhite(String keyHash, StringResultListener stringResultListener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/acl";
        String tag = "addTagToAclWhite";
        try {
            JSONObject body = new JSONObject();
            body.put("keyHash", keyHash);
            body.put("mask", 1);

            App.getRequestQueue().cancelAll("addTagToAclWhite");
            return request(tag, url, Method.POST, body.toString(), stringResultListener);
        } catch (JSONException e1) {
            AuditEvent.logException(e1);

            if (stringResultListener != null) {
                stringResultListener.onResult(null, ApiError.fromException(e1));
            }
            return null;
        }
    }

    /**
     * Default path for most calls: afterRetry false, so one re-login on invalid_token is allowed.
     */
    private static ApiRequest request(final String tag, final String url, final int method, final String body, final StringResultListener stringResultListener) {
        return enqueueRequest(tag, url, method, body, stringResultListener, false);
    }

    /**
     * Adds the default 10000 / 1 / 1.0f retry config and leaves the request's cache setting
     * untouched.
     */
    private static ApiRequest enqueueRequest(final String tag, final String url, final int method, final String body,
                                             final StringResultListener stringResultListener, final boolean afterRetry) {
        return enqueueRequest(tag, url, method, body, stringResultListener, afterRetry, new RetryConfig(10000, 1, 1.0f), true);
    }

    /**
     * Builds and queues the generic JSON request. On success the response text goes to the
     * listener with no error. On failure it either starts one re-login and resend, or reports the
     * decoded error body, the server code and an ApiError. Tag, cache setting and policy are all
     * set before the request is added to the queue.
     */
    private static ApiRequest enqueueRequest(final String tag, final String url, final int method, final String body,
                                             final StringResultListener stringResultListener, final boolean afterRetry,
                                             final RetryConfig policy, final boolean cache) {
        ResponseListener<String> response = new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                if (stringResultListener != null) {
                    stringResultListener.onResult(response, null);
                }
            }
        };
        ErrorListener error = new ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError arg0) {
                AuditEvent.logException(arg0);

                // With a null listener nobody would hear the result, so no re-login or resend is
                // attempted either.
                if (stringResultListener == null) {
                    return;
                }
                int errorCode = 0;
                try {
                    String error = new String(arg0.response.data, StandardCharsets.UTF_8);
                    JSONObject json = new JSONObject(error);

                    try {
                        errorCode = Integer.parseInt(json.optString("code"));
                    } catch (NumberFormatException ignored) {
                    }
                    error = json.optString("error");

                    if (!afterRetry && "invalid_token".equals(error)) {
                        // The resent request keeps the same tag, URL, method and body, so the
                        // caller's listener hears only the final outcome.
                        retryRequestAfterLogin(tag, url, method, body, stringResultListener);
                        return;
                    }
                } catch (Exception e) {
                    AuditEvent.logException(e);
                }
                // Unlike the list loaders, the server's error text goes along with the ApiError,
                // or null when there was no body.
                stringResultListener.onResult(extractErrorBody(arg0), ApiError.fromResponse(arg0, errorCode));
            }
        };

        ApiRequest request = new ApiRequest(method, url, response, error) {
            @Override
            public byte[] getBody() {
                // The body is sent as UTF-8 bytes; a null body, as in the GET and DELETE calls,
                // becomes an empty array.
                if (body != null) {
                    return body.getBytes(StandardCharsets.UTF_8);
                } else {
                    return new byte[0];
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Accept", "application/json");
                // A resend after re-login is a new request built after requestToken stored the new
                // token, so it carries that token.
                map.put("authorization", "Bearer " + App.getToken());
                map.put("Content-Type", "application/json");

                return map;
            }
        };
        request.setTag(tag);
        if (!cache) {
            request.setShouldCache(false);
        }
        request.setRetryPolicy(policy);

        App.getRequestQueue().add(request);
        return request;
    }

    /**
     * Logs in again with the stored login, App's in-memory password first and the stored packet
     * password as fallback, then resends the original request with afterRetry true. If the login
     * fails, the caller's listener gets the token request's error text (or null) and its error
     * instead of the original request's.
     */
    private static void retryRequestAfterLogin(final String tag, final String url, final int method, final String body, final StringResultListener stringResultListener) {
        StringResultListener stringResultListener1 = new StringResultListener() {

            @Override
            public void onResult(String value, ApiError error) {
                if (error == null) {
                    enqueueRequest(tag, url, method, body, stringResultListener, true);
                } else {
                    stringResultListener.onResult(value, error);
                }
            }
        };
        String user = SecurePreferences.getString2("loginClean");
        String pass = App.getPassword();
        if (TextUtils.isEmpty(pass)) {
            try {
                pass = SecurePreferences.getInstance().getPacketPassword();
            } catch (Exception e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);
            }
        }
        requestToken(user, pass, stringResultListener1);
    }

    /**
     * Loads the first page of tag-related events with actions from EventEntry. A positive idTagId
     * limits it to one tag, while 0 or less loads events for all tags: pageSize 20 and idTagId 5
     * give page=0&page_size=20&action=...&idtag_id=5.
     */
    public static void loadTagEvents(long idTagId, int pageSize, final StringResultListener listener) {
        String url = ClientSettings.getInstance().getHostUrl() + "/api/v2/uevents?" +
                "page=0&page_size=" + pageSize;
        url += "&action=" + TextUtils.join(",", EventEntry.getTagEventActions());
        if (idTagId > 0L) {
            url += "&idtag_id=" + idTagId;
        }

        App.getRequestQueue().cancelAll("loadTagEvents");
        request("loadTagEvents", url, Method.GET, null, listener);
    }
}
