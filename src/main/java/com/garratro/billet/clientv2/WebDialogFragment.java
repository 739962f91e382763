/*
 * Opens a full-screen dialog with a WebView that shows either a page loaded by address, an inline
 * HTML string, or the response to a POST request, and closes when navigation reaches an address
 * containing one of two given marker strings. All inputs arrive through newInstance and are read
 * back in onCreate; onCreateView chooses the loading mode from them. The UrlCheckClient inner
 * class inspects every navigation and, on a match, calls dismissWithResult, which closes the
 * dialog and passes success or failure together with the unchanged NfcTag to the host found in
 * onAttach. Window size and keyboard handling follow the same onStart and onStop pattern as the
 * payment dialog.
 */
package com.garratro.billet.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WebDialogFragment extends AppCompatDialogFragment {

    /**
     * Not read here; it is passed back to the host with the result.
     */
    private NfcTag tag;
    /**
     * url is either an address or, when it does not start with "http", the HTML content itself;
     * postData, when present, makes the request a POST.
     */
    private String url, postData;
    /**
     * Both marker strings must be non-null, because String.contains throws NullPointerException
     * for a null argument on every navigation check.
     */
    private String title, positiveUrl, negativeUrl;
    private ResultListener listener;

    private WebView webView;

    public static WebDialogFragment newInstance(String url, String postData, NfcTag tag, String title, String positiveUrl, String negativeUrl) {

        Bundle arguments = new Bundle();
        arguments.putString("argUrl", url);
        arguments.putString("argPostData", postData);
        arguments.putString("argTitle", title);
        arguments.putParcelable("argTag", tag);
        arguments.putString("argPosUrl", positiveUrl);
        arguments.putString("argNegUrl", negativeUrl);

        WebDialogFragment fragment = new WebDialogFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public interface ResultListener {
        void onResult(boolean isSuccess, NfcTag tag);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Object listenerContext = context;

        if (!(listenerContext instanceof ResultListener)) {

            if (!(getParentFragment() instanceof ResultListener)) {
                throw new RuntimeException(getClass().getSimpleName()
                        + " can be attached only to "
                        + ResultListener.class.getSimpleName()
                        + " implementation.");
            }

            listenerContext = getParentFragment();

        }

        listener = (ResultListener) listenerContext;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            tag = getArguments().getParcelable("argTag");
            url = getArguments().getString("argUrl");
            postData = getArguments().getString("argPostData");
            title = getArguments().getString("argTitle");
            positiveUrl = getArguments().getString("argPosUrl");
            negativeUrl = getArguments().getString("argNegUrl");
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.dialog_webview, null);
        TextView dialogTitle = mainView.findViewById(R.id.d_webview_title);

        dialogTitle.setText(title);

        //Check-Url
        UrlCheckClient checkClient = new UrlCheckClient();

        //WebView
        webView = mainView.findViewById(R.id.d_webview_webview);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(checkClient);

        if (postData == null) {
            // The "http" prefix also matches "https" addresses.
            if (url.startsWith("http")) {
                webView.post(() -> webView.loadUrl(url));
            } else {
                // The HTML is sent Base64-encoded so that characters such as '#' or '%' in the
                // markup are not read as URL syntax; NO_PADDING leaves off the trailing '=' signs.
                webView.loadData(Base64.encodeToString(url.getBytes(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            }
        } else {
            // Unlike the GET branch this call is not posted to the view's queue, and the body is
            // the string's bytes in the platform default charset, which is UTF-8 on Android.
            webView.postUrl(url, postData.getBytes());
        }

        //BUTTONS:
        CommonButtonLightAccent dialogNegative = mainView.findViewById(R.id.d_webview_btn_negative);
        dialogNegative.setOnClickListener(v -> dismiss());


        return mainView;
    }

    public class UrlCheckClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            if (handler != null) {
                super.onReceivedSslError(view, handler, error);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true, which happens only on a marker match, stops the WebView from loading
            // that address.
            return checkUrl(request.getUrl().toString());
        }

        private boolean checkUrl(String url) {

            boolean close = false;
            boolean res = false;

            ViewUtils.logDebug("url to check: " + url);

            String urlLower;

            try {
                // The address is lower-cased and then URL-encoded, so a marker written in encoded
                // form can still match: "a/b?x=1" becomes "a%2Fb%3Fx%3D1".
                urlLower = URLEncoder.encode(url.toLowerCase(), StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);
                // UTF-8 is always available on Java, so this branch only guards the checked
                // exception; it lets the navigation proceed.
                return false;
            }


            // Each marker is tried against both the encoded and the raw address, and the positive
            // one first, so an address containing both counts as success.
            if (urlLower.contains(positiveUrl) || url.contains(positiveUrl)) {
                close = true;
                res = true;
                ViewUtils.logDebug("CHECK POSITIVE: " + positiveUrl);
            } else if (urlLower.contains(negativeUrl) || url.contains(negativeUrl)) {
                close = true;
                res = false;
                ViewUtils.logDebug("CHECK NEGATIVE: " + negativeUrl);
            }

            if (close) {
                dismissWithResult(res);
            }

            // Navigations matching neither marker return false and load normally.
            return close;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {

        super.onStart();

        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

            window.setAttributes(params);
        }

    }

    @Override
    public void onStop() {

        super.onStop();

        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();

            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            window.setAttributes(params);
        }

    }

    /**
     * Acts only while a listener is set, so after onDetach it neither closes the dialog nor
     * reports; otherwise it dismisses first and then notifies the host.
     */
    public void dismissWithResult(boolean isSuccess) {
        if (listener != null) {
            dismiss();
            listener.onResult(isSuccess, tag);
        }
    }

}
