/*
 * Wraps the train-ticket REST API behind one lazily created shared client. It covers tickets,
 * passengers, user fields, the profile, 3DS payment checks and the registration and
 * password-change flows. Two Retrofit instances share the base URL from ClientSettings. The
 * authenticated one adds a Bearer token read from App and, when the server sends an authentication
 * challenge, fetches a new token through an OAuth password grant. The public one serves the
 * account endpoints and that token request itself. Each public method builds a service proxy,
 * enqueues the call and returns it so the caller can cancel it. The outcome reaches a
 * ResultListener as a (result, ApiException) pair: through ResultCallback for most calls, through
 * handleAuthResult for account calls, and inline for the PDF download.
 */
package com.garratro.billet.commonlib.network2;

import android.text.TextUtils;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.Check3Ds0Request;
import com.garratro.billet.commonlib.data.Check3Ds0Result;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.FieldDtoList;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.data.dtotrain.Check3dsResponse;
import com.garratro.billet.commonlib.data.dtotrain.Station;
import com.garratro.billet.commonlib.data.dtotrain.TicketReturnRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponse;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.data.dtotrain.TrainResult;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicket;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketPage;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketPayment;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketPaymentEx;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ApiClient {
    /**
     * Carries the Bearer interceptor, the authenticator and the custom Gson; used for every
     * ticket, person, field, profile and payment call.
     */
    private final Retrofit authenticatedRetrofit;
    /**
     * Has no token header and no authenticator, so the token request made from inside the
     * authenticator cannot start another authentication round.
     */
    private final Retrofit publicRetrofit;
    /**
     * Built by getInstance and dropped by clearInstance; ClientSettings values are read only when
     * it is built, so a changed base URL takes effect only after clearInstance.
     */
    private static ApiClient instance;

    /**
     * Paths are relative to the base URL, which gets a trailing '/' in the constructor. Ids marked
     * encoded=true go into the path as given, without percent-encoding, so they must already be
     * URL-safe.
     */
    private interface TicketService {
        /**
         * The query is fixed: only the first page of 20 tickets, newest createdDate first; no
         * paging parameters are exposed.
         */
        @GET("api/v2/tickets/all?sortDir=DESC&sortBy=createdDate&page_size=20&page=0")
        Call<TrainTicketPage> getAllTickets();

        @POST("api/v2/tickets/{ticket_id}/return")
        Call<Void> returnTicket(
                @Path(value = "ticket_id", encoded = true)
                String ticketId,
                @Body
                TicketReturnRequest request);

        @POST("api/v2/payments/3ds/confirm")
        Call<TicketsConfirmResponse> confirmTickets(@Body TicketsConfirmRequest request);

        @GET("api/v2/tickets/{ticket_id}/en/pdf")
        Call<ResponseBody> downloadTicketPdf(
                @Path(value = "ticket_id", encoded = true)
                String ticketId);

        @GET("api/v2/tickets/search")
        Call<List<TrainResult>> searchTrains(
                @Query("from") String fromId,
                @Query("to") String toId,
                @Query("departureDate") String fromDate,
                @Query("transfers") boolean usePackage
        );

        @PUT("api/v2/persons/{id}")
        Call<TrainPerson> updatePerson(
                @Path(value = "id", encoded = true)
                String personId,
                @Body TrainPerson person);

        /**
         * checkPaymentEx, checkPayment and PaymentService.checkThreeDs post different bodies to
         * the same 3DS check path; only the first two are read by the custom Check3dsResponse
         * deserializer.
         */
        @POST("api/v2/payments/3ds/check")
        Call<Check3dsResponse> checkPaymentEx(@Body TrainTicketPaymentEx payment);

        @GET("api/v2/persons")
        Call<Paged<TrainPerson>> getPersons();

        @POST("api/v2/payments/3ds/check")
        Call<Check3dsResponse> checkPayment(@Body TrainTicketPayment payment);

        @DELETE("api/v2/persons/{id}")
        Call<TrainPerson> deletePerson(
                @Path(value = "id", encoded = true)
                String personId);

        @GET("api/v2/servicePoints/stations")
        Call<List<Station>> getStations(@Query("prefix") String query);

        @POST("api/v2/persons")
        Call<TrainPerson> addPerson(@Body TrainPerson person);
    }

    /**
     * A password grant sent as a form body; the Authorization header is a per-call argument
     * because the public client adds none.
     */
    interface OAuthService {
        @FormUrlEncoded
        @POST("oauth/token")
        Call<TokenResponse> requestToken(
                @Field("username") String email,
                @Field("password") String password,
                @Field("grant_type") String type,
                @Field("scope") String scope,
                @Header("Authorization") String authKey);
    }

    private interface FieldService {
        @GET("api/v2/fields")
        Call<Paged<FieldDto>> getFields();

        @GET("api/v2/user/fields")
        Call<FieldDtoList> getUserFields();

        @HTTP(method = "DELETE", path = "api/v2/user/fields", hasBody = true)
        Call<Void> deleteUserFields(@Body FieldDtoList fields);

        @POST("api/v2/user/fields")
        Call<Void> addUserFields(@Body FieldDtoList fields);
    }

    /**
     * Account flows served by the public client without a token; their replies are read by
     * handleAuthResult.
     */
    interface AccountService {
        @POST("api/user/registration/confirm")
        @FormUrlEncoded
        Call<StatusMessage> confirmRegistration(
                @Field("code") String code,
                @Field("username") String email,
                @Field("password") String password);

        @POST("api/user/changePassword/confirm")
        @FormUrlEncoded
        Call<StatusMessage> confirmPasswordChange(
                @Field("code") String code,
                @Field("username") String email,
                @Field("password") String password);

        @GET("api/user/registration/check")
        Call<StatusMessage> checkRegistration(
                @Query("username") String email,
                @Query("appId") String appId);

        @GET("api/user/changePassword/check")
        Call<StatusMessage> checkPasswordChange(
                @Query("username") String email,
                @Query("appId") String appId);
    }

    private interface PaymentService {
        @POST("api/v2/payments/3ds/check")
        Call<Check3Ds0Result> checkThreeDs(@Body Check3Ds0Request payment);
    }

    private interface ProfileService {
        @PUT("api/v2/user")
        Call<Void> updateProfile(@Body UserProfile profile);
    }

    /**
     * Maps a Retrofit callback onto the ResultListener pair: either (body, null) on success or
     * (null, exception) on failure, with both null when a successful body is empty, as with
     * Call<Void>.
     */
    private static class ResultCallback<T> implements Callback<T> {

        private final ResultListener<T> listener;

        private ResultCallback(ResultListener<T> listener) {
            this.listener = listener;
        }

        @Override
        public void onResponse(
                Call<T> call,
                Response<T> response) {
            // A response for a cancelled call is dropped without notifying the listener.
            if (call.isCanceled()) {
                return;
            }

            if (listener == null) {
                return;
            }

            if (response.isSuccessful()) {
                listener.onResult(response.body(), null);
                return;
            }

            int status = response.code();
            // Every status of 500 or above is reported as status 500 with a fixed text, e.g. a 503
            // arrives as unexpectedResponse(500, "Server error 500").
            if (status >= 500) {
                listener.onResult(null, ApiException.unexpectedResponse(500, "Server error 500"));
                return;
            }

            // Other non-2xx bodies must be a JSON object. E.g. 400 with {"message":"Bad
            // date","code":12} gives requestFailure(400, 12, "Bad date"): the absent "error" reads
            // as empty, so "message" is used. A missing "code" yields 0.
            try {
                // A missing error body becomes an empty string, which JSONObject rejects, ending
                // in the catch below.
                String errorBody = response.errorBody() == null
                        ? ""
                        : response.errorBody().string();
                JSONObject errorJson = new JSONObject(errorBody);
                String message = errorJson.optString("error");
                if (TextUtils.isEmpty(message)) {
                    message = errorJson.optString("message");
                }
                listener.onResult(
                        null,
                        ApiException.requestFailure(
                                status,
                                errorJson.optInt("code"),
                                message));
            } catch (Exception e) {
                // Empty or non-JSON bodies end here with the real HTTP status and the parser's
                // exception message.
                listener.onResult(null, ApiException.unexpectedResponse(status, e.getMessage()));
            }

        }

        @Override
        public void onFailure(
                Call<T> call,
                Throwable t) {

            if (null != listener) {
                // Transport failures, including a call cancelled before it completes, reach the
                // listener as NETWORK errors with status and code 0.
                listener.onResult(null, ApiException.networkFailure(t.getMessage()));
            }
        }
    }

    /**
     * Gets a result with a null error on success, or null with an ApiException on failure; both
     * are null for an empty successful body.
     */
    public interface ResultListener<T> {
        void onResult(T result, ApiException e);
    }

    /**
     * Synchronized on the class, the same monitor clearInstance takes, so a concurrent clear and
     * get cannot interleave.
     */
    public static synchronized ApiClient getInstance() {
        if (null == instance) {
            instance = new ApiClient();
        }
        return instance;
    }

    private ApiClient() {
        // As a network interceptor it runs on each network attempt, including the repeat sent by
        // the authenticator, and reads App.getToken() at that moment. A refreshed token is
        // therefore picked up without rebuilding the request. A null token is sent as the text
        // "Bearer null".
        Interceptor apiInterceptor = chain -> {
            Request request = chain.request()
                    .newBuilder()
                    .addHeader("Authorization", "Bearer " + App.getToken())
                    .build();
            return chain.proceed(request);
        };

        // Obtains a new access token with the stored credentials and repeats the request.
        Authenticator authenticator = new Authenticator() {
            @Override
            public Request authenticate(
                    Route route,
                    okhttp3.Response response)
                    throws IOException {

                // A failure reading the password is logged and leaves pwd empty, which then ends
                // the authentication attempt below.
                String login = SecurePreferences.getString("loginClean");
                String pwd = "";
                try {
                    pwd = SecurePreferences.getInstance().getPassword();
                } catch (Exception e) {
                    AuditEvent.logException(e);
                    ViewUtils.handleException(e);
                }

                // Returning null tells OkHttp not to retry, so the caller receives the original
                // 401 response.
                if (TextUtils.isEmpty(login)
                        || TextUtils.isEmpty(pwd)) {
                    return null;
                }

                // Blocks the OkHttp thread that got the challenge until the token reply arrives.
                // It goes through the public client, so this request carries no Bearer header and
                // is not itself re-authenticated.
                Call<TokenResponse> call = publicRetrofit.
                        create(OAuthService.class)
                        .requestToken(login, pwd, "password", "read+write+trust", "Basic " + ClientSettings.getInstance().getHostAuthKey());
                Response<TokenResponse> tResponse = call.execute();

                // Stores the new token and resends the original request unchanged; the network
                // interceptor adds the new header. If the new token is still rejected, OkHttp
                // calls this again, up to its own follow-up limit.
                if (tResponse.isSuccessful() && tResponse.body() != null) {
                    App.setToken(tResponse.body().accessToken);
                    return response.request()
                            .newBuilder()
                            .build();
                }
                return null;
            }
        };

        // Reads the 3DS check response and URL-encodes the payment parameters.
        JsonDeserializer<Check3dsResponse> parserCheck3dsResponse = (json, typeOfT, context) -> {
            // getString and getJSONObject throw when a key is missing. Those failures and the
            // empty checks below are caught and logged, and the partly filled object is returned
            // with isParsed left false. ResultCallback then reports it as a success, so callers
            // must check isParsed.
            Check3dsResponse response = new Check3dsResponse();
            try {
                // The Gson tree is serialized and parsed again with org.json to use its throwing
                // getters.
                JSONObject root = new JSONObject(json.getAsJsonObject().toString());

                response.url = root.getString("url");
                if (TextUtils.isEmpty(response.url)) {
                    throw new JSONException("Bad parserCheck3dsResponse response: empty url");
                }

                response.ordernumber = root.getString("ordernumber");
                if (TextUtils.isEmpty(response.ordernumber)) {
                    throw new JSONException("Bad parserCheck3dsResponse response: empty ordernumber");
                }

                // Every key and value is form-URL-encoded as UTF-8, e.g. the value "a b&c" is
                // stored as "a+b%26c". The HashMap does not keep the JSON key order.
                JSONObject postParams = root.getJSONObject("paymentParams");
                response.paymentParams = new HashMap<String, String>();
                Iterator<String> keys = postParams.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = postParams.getString(key);
                    value = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
                    response.paymentParams.put(URLEncoder.encode(key, StandardCharsets.UTF_8.name()),
                            value);
                }
                // A paymentParams object with no keys is treated like a missing one.
                if (response.paymentParams.size() == 0) {
                    throw new JSONException("Bad parserCheck3dsResponse response: empty paymentParams");
                }
                response.isParsed = true;

            } catch (Exception e) {
                AuditEvent.logException(e);
                ViewUtils.handleException(e);
            }
            return response;
        };

        // This adapter applies only to the authenticated client; the public client uses a default
        // Gson.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Check3dsResponse.class, parserCheck3dsResponse)
                .create();

        // BASIC level logs request and response lines without headers or bodies. Added with
        // addInterceptor, it runs before the network interceptor and never sees the Authorization
        // header.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(
                message -> AuditEvent.logEvent("net", message));
        logInterceptor.level(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cache(null)
                .connectTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .authenticator(authenticator)
                .addNetworkInterceptor(apiInterceptor)
                .addInterceptor(logInterceptor)
                .build();
        // Only one enqueued request of this client runs at a time; others wait in the dispatcher
        // queue, so a slow call such as a PDF download delays all later ones.
        okHttpClient.dispatcher().setMaxRequests(1);

        // Retrofit needs the trailing '/' so the relative service paths resolve under the base
        // URL.
        authenticatedRetrofit = new Retrofit.Builder()
                .baseUrl(ClientSettings.getInstance().getBaseUrl() + '/')
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        
        HttpLoggingInterceptor publicClientLogin = new HttpLoggingInterceptor(
                message -> AuditEvent.logEvent("net", message));
        publicClientLogin.level(HttpLoggingInterceptor.Level.BASIC);

        // Shorter connect timeout and no authenticator or token interceptor.
        OkHttpClient publicHttpClient = new OkHttpClient.Builder()
                .cache(null)
                .connectTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(publicClientLogin)
                .build();
        // This limits only enqueued calls; the synchronous execute() from the authenticator is not
        // held back by it.
        publicHttpClient.dispatcher().setMaxRequests(1);

        publicRetrofit = new Retrofit.Builder()
                .baseUrl(ClientSettings.getInstance().getBaseUrl() + '/')
                .addConverterFactory(GsonConverterFactory.create())
                .client(publicHttpClient)
                .build();
    }

    /**
     * Drops the shared reference so the next getInstance builds a client from current settings;
     * calls already started on this object keep running.
     */
    public synchronized void clearInstance() {
        synchronized (ApiClient.class) {
            if (null != instance) {
                instance = null;
            }
        }
    }


    public static class TokenResponse {
        @Expose
        @SerializedName("access_token")
        String accessToken;
    }

    /**
     * Shape of account replies; handleAuthResult also builds one from a parsed error body.
     */
    public static class StatusMessage {
        @Expose
        @SerializedName("status")
        public String status;

        @Expose
        @SerializedName("message")
        public String message;
    }

    /**
     * Like the methods below, it enqueues asynchronously and returns the Call so the caller can
     * cancel it.
     */
    public Call<TrainTicketPage> getTickets(final ResultListener<TrainTicketPage> listener) {
        Call<TrainTicketPage> call = authenticatedRetrofit.
                create(TicketService.class)
                .getAllTickets();

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * The order matters. A transport failure is reported before any cancellation check, so a
     * cancelled account call still reaches the listener as a NETWORK error. A successful response
     * is delivered even for a cancelled call, and only a cancelled non-2xx response is dropped.
     */
    private void handleAuthResult(
            final ResultListener<StatusMessage> listener,
            Call<StatusMessage> call,
            Response<StatusMessage> response,
            Throwable t) {
        if (null == listener) {
            return;
        }

        if (null != t) {
            listener.onResult(null, ApiException.networkFailure(t.getMessage()));
            return;
        }

        if (response.isSuccessful()) {
            StatusMessage responseBody = response.body();
            listener.onResult(responseBody, null);
            return;
        }

        if (call.isCanceled()) {
            return;
        }


        ApiException error;
        try {
            // A missing error body throws here and ends in the catch.
            JSONObject errorBody = new JSONObject(response.errorBody().string());

            // Both "message" and "status" must be present. A body such as
            // {"status":"S","message":"M"} is delivered as a StatusMessage with a null error, so
            // callers tell server rejections apart by status, not by the error argument.
            String errorText = errorBody.getString("message");
            String errorCode = errorBody.getString("status");

            StatusMessage statusMessage2 = new StatusMessage();
            statusMessage2.message = errorText;
            statusMessage2.status = errorCode;

            listener.onResult(statusMessage2, null);
            return;
        } catch (Exception e2) {
            // Any other body, including non-JSON text, becomes UNEXPECTED_RESPONSE with the HTTP
            // code.
            error = ApiException.unexpectedResponse(response.code(), "Unknown response");
        }
        listener.onResult(null, error);
    }

    /**
     * Posts an empty TicketReturnRequest to the return path of item.id.
     */
    public Call<Void> returnTicket(final TrainTicket item, final ResultListener<Void> listener) {
        Call<Void> call = authenticatedRetrofit.
                create(TicketService.class)
                .returnTicket(item.id, new TicketReturnRequest());

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * The transfers query flag is always sent as true.
     */
    public Call<List<TrainResult>> searchTrains(String fromId, String toId, String fromDate, final ResultListener<List<TrainResult>> listener) {
        Call<List<TrainResult>> call = authenticatedRetrofit.
                create(TicketService.class)
                .searchTrains(fromId, toId, fromDate, true);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * The list is wrapped by FieldDtoList.of before sending.
     */
    public Call<Void> addUserFields(List<FieldDto> fields, final ResultListener<Void> listener) {
        Call<Void> call = authenticatedRetrofit.
                create(FieldService.class)
                .addUserFields(FieldDtoList.of(fields));

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<TrainPerson> updatePerson(TrainPerson person, final ResultListener<TrainPerson> listener) {
        // Copies the person id into the first personDatas entry, changing the caller's object.
        // There must be at least one entry, otherwise get(0) fails before any request is made.
        person.personDatas.get(0).personId = person.id;
        Call<TrainPerson> call = authenticatedRetrofit.
                create(TicketService.class)
                .updatePerson(person.id, person);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<Void> updateProfile(UserProfile profile, final ResultListener<Void> listener) {
        Call<Void> call = authenticatedRetrofit.
                create(ProfileService.class)
                .updateProfile(profile);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<TrainPerson> addPerson(TrainPerson person, final ResultListener<TrainPerson> listener) {
        Call<TrainPerson> call = authenticatedRetrofit.
                create(TicketService.class)
                .addPerson(person);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * The reply goes through the custom deserializer; a malformed body arrives as a success with
     * isParsed false.
     */
    public Call<Check3dsResponse> checkPayment(
            TrainTicketPayment payment,
            ResultListener<Check3dsResponse> listener) {

        Call<Check3dsResponse> call = authenticatedRetrofit.
                create(TicketService.class)
                .checkPayment(payment);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<Check3dsResponse> checkPaymentEx(
            TrainTicketPaymentEx payment,
            ResultListener<Check3dsResponse> listener) {
        Call<Check3dsResponse> call = authenticatedRetrofit.
                create(TicketService.class)
                .checkPaymentEx(payment);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * Uses the public client, so no Bearer header is sent and a 401 is not retried.
     */
    public Call<StatusMessage> confirmPasswordChange(
            String code,
            String emailOrPhone,
            String newPass,
            final ResultListener<StatusMessage> listener) {
        Call<StatusMessage> call = publicRetrofit.
                create(AccountService.class)
                .confirmPasswordChange(code, emailOrPhone, newPass);

        call.enqueue(new Callback<StatusMessage>() {
            @Override
            public void onResponse(
                    Call<StatusMessage> sourceCall,
                    Response<StatusMessage> response) {
                handleAuthResult(listener, sourceCall, response, null);
            }

            @Override
            public void onFailure(
                    Call<StatusMessage> sourceCall,
                    Throwable t) {
                handleAuthResult(listener, sourceCall, null, t);
            }
        });
        return call;
    }


    /**
     * Builds the request body from the four values; Check3Ds0Result is not covered by the custom
     * deserializer and is mapped by plain Gson.
     */
    public Call<Check3Ds0Result> checkThreeDs(
            String login,
            String orderId,
            long amountInCents,
            double cancelDays,
            final ResultListener<Check3Ds0Result> listener) {
        Check3Ds0Request payment = new Check3Ds0Request(login, orderId, amountInCents, cancelDays);

        Call<Check3Ds0Result> call = authenticatedRetrofit.
                create(PaymentService.class)
                .checkThreeDs(payment);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }


    /**
     * Sends the app id from ClientSettings as appId along with the username.
     */
    public Call<StatusMessage> checkPasswordChange(
            String email,
            final ResultListener<StatusMessage> listener) {
        Call<StatusMessage> call = publicRetrofit.
                create(AccountService.class)
                .checkPasswordChange(email, ClientSettings.getInstance().getAppId());

        call.enqueue(new Callback<StatusMessage>() {
            @Override
            public void onResponse(
                    Call<StatusMessage> sourceCall,
                    Response<StatusMessage> response) {
                handleAuthResult(listener, sourceCall, response, null);
            }

            @Override
            public void onFailure(
                    Call<StatusMessage> sourceCall,
                    Throwable t) {
                handleAuthResult(listener, sourceCall, null, t);
            }
        });
        return call;
    }

    public Call<StatusMessage> checkRegistration(
            String email,
            final ResultListener<StatusMessage> listener) {
        Call<StatusMessage> call = publicRetrofit.
                create(AccountService.class)
                .checkRegistration(email, ClientSettings.getInstance().getAppId());

        call.enqueue(new Callback<StatusMessage>() {
            @Override
            public void onResponse(
                    Call<StatusMessage> sourceCall,
                    Response<StatusMessage> response) {
                handleAuthResult(listener, sourceCall, response, null);
            }

            @Override
            public void onFailure(
                    Call<StatusMessage> sourceCall,
                    Throwable t) {
                handleAuthResult(listener, sourceCall, null, t);
            }
        });
        return call;
    }

    public Call<TicketsConfirmResponse> confirmTickets(
            TicketsConfirmRequest request,
            final ResultListener<TicketsConfirmResponse> listener) {
        Call<TicketsConfirmResponse> call = authenticatedRetrofit.
                create(TicketService.class)
                .confirmTickets(request);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<TrainPerson> deletePerson(TrainPerson person, final ResultListener<TrainPerson> listener) {
        Call<TrainPerson> call = authenticatedRetrofit.
                create(TicketService.class)
                .deletePerson(person.id);

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * The list travels as the body of a DELETE request.
     */
    public Call<Void> deleteUserFields(List<FieldDto> fields, final ResultListener<Void> listener) {
        Call<Void> call = authenticatedRetrofit.
                create(FieldService.class)
                .deleteUserFields(FieldDtoList.of(fields));

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * The listener receives raw bytes, while the returned Call is typed on ResponseBody;
     * cancelling it stops delivery.
     */
    public Call<ResponseBody> downloadTicketPdf(String ticketId, final ResultListener<byte[]> listener) {
        Call<ResponseBody> call = authenticatedRetrofit.
                create(TicketService.class)
                .downloadTicketPdf(ticketId);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> sourceCall,
                    Response<ResponseBody> response) {
                if (null == listener
                        || sourceCall.isCanceled()) {
                    return;
                }

                // Error bodies are not read: every non-2xx code maps to requestFailure with code 0
                // and the text "Error".
                if (!response.isSuccessful()) {
                    listener.onResult(null, ApiException.requestFailure(response.code(), 0, "Error"));
                    return;
                }

                ResponseBody body = response.body();
                if (null != body) {
                    try {
                        // Reads the whole PDF into memory; an IOException while reading falls
                        // through to the same failure as a non-2xx code.
                        byte[] bytes = body.bytes();
                        listener.onResult(bytes, null);
                        return;
                    } catch (IOException ignored) {
                    }
                    listener.onResult(null, ApiException.requestFailure(response.code(), 0, "Error"));
                    return;
                }

                listener.onResult(null, ApiException.unexpectedResponse(response.code(), "Empty response"));
            }

            @Override
            public void onFailure(
                    Call<ResponseBody> sourceCall,
                    Throwable t) {
                // Transport errors and cancellations delivered through onFailure reach the
                // listener here.
                if (null != listener) {
                    listener.onResult(null, ApiException.networkFailure(t.getMessage()));
                }
            }
        });
        return call;
    }

    /**
     * The search prefix comes from ClientSettings; when it is null or empty, the literal "none" is
     * sent.
     */
    public Call<List<Station>> getStations(final ResultListener<List<Station>> listener) {
        Call<List<Station>> call = authenticatedRetrofit.
                create(TicketService.class)
                .getStations(TextUtils.isEmpty(ClientSettings.getInstance().getStationPrefix())
                        ? "none"
                        : ClientSettings.getInstance().getStationPrefix());

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * Parsed as a Paged wrapper; no paging parameters are sent.
     */
    public Call<Paged<TrainPerson>> getPersons(final ResultListener<Paged<TrainPerson>> listener) {
        Call<Paged<TrainPerson>> call = authenticatedRetrofit.
                create(TicketService.class)
                .getPersons();

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<Paged<FieldDto>> getFields(final ResultListener<Paged<FieldDto>> listener) {
        Call<Paged<FieldDto>> call = authenticatedRetrofit.
                create(FieldService.class)
                .getFields();

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    public Call<FieldDtoList> getUserFields(final ResultListener<FieldDtoList> listener) {
        Call<FieldDtoList> call = authenticatedRetrofit.
                create(FieldService.class)
                .getUserFields();

        call.enqueue(new ResultCallback<>(listener));
        return call;
    }

    /**
     * Same flow as confirmPasswordChange, against the registration confirm path.
     */
    public Call<StatusMessage> confirmRegistration(
            String code,
            String emailOrPhone,
            String newPass,
            final ResultListener<StatusMessage> listener) {

        Call<StatusMessage> call = publicRetrofit.
                create(AccountService.class)
                .confirmRegistration(code, emailOrPhone, newPass);

        call.enqueue(new Callback<StatusMessage>() {
            @Override
            public void onResponse(
                    Call<StatusMessage> sourceCall,
                    Response<StatusMessage> response) {
                handleAuthResult(listener, sourceCall, response, null);
            }

            @Override
            public void onFailure(
                    Call<StatusMessage> sourceCall,
                    Throwable t) {
                handleAuthResult(listener, sourceCall, null, t);
            }
        });
        return call;
    }
}
