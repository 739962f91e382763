/*
 * Opens a full-screen dialog that loads a payment page in a WebView and waits for it to navigate
 * to a success or failure address, as judged by ViewUtils. The page address and query come from a
 * Check3Ds0Result passed through newInstance and read back in onCreate. When a matching navigation
 * is seen, the dialog closes and reports the outcome, the unchanged step number and, on success,
 * the payment parameters parsed from that address to the host found in onAttach. onStart stretches
 * the window to fill the screen and makes it resize for the keyboard; onStop switches the keyboard
 * mode back to panning.
 */
package com.garratro.billet.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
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
import com.garratro.billet.commonlib.data.Check3Ds0Result;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class PaymentWebDialog extends AppCompatDialogFragment {

    /**
     * Must hold a url and paymentParams by the time the posted load runs, since both are
     * dereferenced there without checks.
     */
    private Check3Ds0Result result;
    /**
     * Not used for any decision here; it is handed back with the result so the host knows which
     * stage of its flow finished.
     */
    private int step;
    private PaymentListener listener;

    private WebView webView;

    public static PaymentWebDialog newInstance(int step, Check3Ds0Result result) {

        Bundle arguments = new Bundle();
        arguments.putParcelable("argParams", result);
        arguments.putInt("argStep", step);

        PaymentWebDialog fragment = new PaymentWebDialog();
        fragment.setArguments(arguments);

        return fragment;
    }

    public interface PaymentListener {
        void onPaymentResult(boolean isSuccess, int step, Check3Ds0Result.PaymentParams params);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Object listenerContext = context;

        // Same host lookup as the other dialogs: the activity first, then the parent fragment,
        // otherwise an exception at attach time.
        if (!(listenerContext instanceof PaymentListener)) {

            if (!(getParentFragment() instanceof PaymentListener)) {
                throw new RuntimeException(getClass().getSimpleName()
                        + " can be attached only to "
                        + PaymentListener.class.getSimpleName()
                        + " implementation.");
            }

            listenerContext = getParentFragment();

        }

        listener = (PaymentListener) listenerContext;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            result = getArguments().getParcelable("argParams");
            step = getArguments().getInt("argStep");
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

        dialogTitle.setText(R.string.d_webview_vict_title);

        //Check-Url
        PaymentUrlClient checkClient = new PaymentUrlClient();

        //WebView
        webView = mainView.findViewById(R.id.d_webview_webview);

        webView.setWebChromeClient(new WebChromeClient());
        // The payment page gets JavaScript, DOM storage and database storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(checkClient);

        // The load is posted to the view's queue so it runs after the view is attached; the
        // address is the base URL, a "?" and the parameter string, so base X with params a=1&b=2
        // loads X?a=1&b=2.
        webView.post(() -> {
            String url = result.url + "?" + result.paymentParams.getParams();
            webView.loadUrl(url);
        });

        //BUTTONS:
        CommonButtonLightAccent dialogNegative = mainView.findViewById(R.id.d_webview_btn_negative);
        // Closing through this button does not call the listener, so the host receives no result
        // at all in that case.
        dialogNegative.setOnClickListener(v -> dismiss());

        return mainView;
    }

    private class PaymentUrlClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

            error.getErrorCode();

            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            if (handler != null) {
                // The default WebViewClient behaviour cancels the load on a certificate error, so
                // pages with invalid certificates are not shown.
                super.onReceivedSslError(view, handler, error);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();

            // The success check comes first, and the parameters are parsed from the address before
            // the dialog goes away.
            if (ViewUtils.isSuccessUrl(url)) {

                Check3Ds0Result.PaymentParams params = Check3Ds0Result.PaymentParams.fromUrl(url);

                // Dismissing before notifying the host means the dialog is already closing when
                // the host reacts; returning true stops the WebView from loading the result
                // address itself.
                dismiss();

                if (listener != null) {
                    listener.onPaymentResult(true, step, params);
                }

                return true;
            }

            if (ViewUtils.isFailureUrl(url)) {

                dismiss();

                if (listener != null) {
                    // A failure carries no parameters, so the host must accept null here.
                    listener.onPaymentResult(false, step, null);
                }

                return true;
            }

            // Any other address loads normally inside the dialog.
            return false;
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

        // The window exists only once the dialog has started, hence the null checks; MATCH_PARENT
        // in both directions makes the dialog full-screen, and ADJUST_RESIZE shrinks it when the
        // keyboard opens so form fields stay visible.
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

            // Only the keyboard mode is reset here; width and height stay as onStart set them.
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
            window.setAttributes(params);
        }

    }

}
