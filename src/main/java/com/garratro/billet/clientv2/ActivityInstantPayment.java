/*
 * Shows the result of an NFC instant payment in a small window: the paying card, a status mark and
 * a header message. A result arrives either as the "pe" intent extra at creation or as an EventBus
 * event while the activity is started, and both go through onPaymentEvent. A result asking for a
 * reload requests a fresh QR token, hands it to HCE and stores it. Any other result shows a check
 * or a cross and closes after 3 s. A 30 s fallback timer closes the window otherwise. Closing
 * finishes the activity and then ends the process.
 */
package com.garratro.billet.clientv2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.NfcTagViewHolder;
import com.garratro.billet.clientv2.service.AlarmReceiver;
import com.garratro.billet.clientv2.service.NfcPaymentResult;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInstantPayment extends Activity {

    // true between onStart and onStop
    private static volatile boolean visible = false;

    public static boolean isVisible() {
        return visible;
    }

    private ImageView mark;
    private TextView header;

    private CountDownTimer timer;

    /**
     * Callback for the reload token request. On an API error it returns without changing the
     * hourglass state, so whatever finish timer is already pending is what closes the window.
     */
    private void handleReloadResult(String result, ApiError error) {
        if (error != null) return;
        try {
            JSONObject obj;
            // A null result becomes an empty string, which JSONObject rejects, so a missing body
            // ends in the failure branch just like malformed JSON or a missing "qr" key.
            obj = new JSONObject(result != null ? result : "");
            String qr = obj.getString("qr");
            ViewUtils.vibrate(this, 100L);
            mark.setColorFilter(Color.GREEN);
            header.setText(R.string.nfc_msg_apply_phone);
            // The token goes to HCE before it is persisted. No close timer is started on success,
            // so the phone stays ready to be tapped until the pending fallback timer fires.
            AlarmReceiver.sendTokenToHce(qr);
            SecurePreferences.putString2("nfcIPLastQr", qr);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            mark.setColorFilter(Color.RED);
            mark.setImageResource(R.drawable.ic_close_black_24dp);
            header.setText(R.string.nfc_payment_err_reload_fail);
            startFinishTimer(3000);
        }
    }

    private void startFinishTimer(int ms) {
        if (timer != null) timer.cancel();
        // Because the tick interval equals the whole duration, the timer works as a single delay.
        // The earlier timer is cancelled first, so only the most recent close is ever pending.
        timer = new CountDownTimer(ms, ms) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                finish();
                System.exit(0);
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_instant_payment);
        ImageView mLogo = (ImageView) findViewById(R.id.a_instant_payment_logo);
        ClientSettings.getInstance().setBrandingImage(mLogo, ClientSettings.getInstance().getLogo());
        header = findViewById(R.id.a_instant_payment_header);
        View viewTag = findViewById(R.id.a_instant_payment_tag);
        NfcTagViewHolder nfcTagViewHolder = new NfcTagViewHolder(viewTag, null, ClientSettings.getInstance().getTagBranding());
        // The displayed card is looked up in the object box by the id stored under "nfcIPCardId".
        // Click listeners are cleared afterwards so the card is only displayed.
        nfcTagViewHolder.bind(App.getBoxStore().boxFor(NfcTag.class).get(SecurePreferences.getLong2("nfcIPCardId")), true);
        nfcTagViewHolder.clearClickListeners();
        mark = findViewById(R.id.a_instant_payment_mark);
        Intent intent = getIntent();
        if (intent != null) {
            NfcPaymentResult nfcPaymentResult = intent.getParcelableExtra("pe");
            // The launch result is handled before the fallback check below. A final result
            // therefore leaves its 3 s timer in place, while a reload result starts no timer and
            // the 30 s fallback still applies.
            if (nfcPaymentResult != null) onPaymentEvent(nfcPaymentResult);
        }
        // Fallback close 30 s after creation, unless a result already started a timer or a later
        // event restarts it.
        if (timer == null) startFinishTimer(30000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // Events are received only between onStart and onStop. A result posted while the window is
        // stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops its onFinish from calling finish and System.exit after the
        // activity is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /**
     * MAIN thread mode makes EventBus deliver events on the UI thread, so the views can be touched
     * directly. Events whose success is null are ignored. Example: success true with any message
     * other than need-reload shows a green check, animates it and closes after 3000 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaymentEvent(NfcPaymentResult event) {
        if (event != null) {
            if (event.getSuccess() != null) {
                if (event.getMessageResId() == R.string.nfc_payment_err_need_reload) {
                    header.setText(R.string.instant_pay_reloading);
                    mark.setColorFilter(Color.GRAY);
                    mark.setImageResource(R.drawable.ic_hourglass_empty_black_24);
                    BilletApi.requestQrToken(AlarmReceiver.getInstantPaymentTag(), this::handleReloadResult);
                } else {
                    header.setText(event.getMessageResId());
                    mark.setColorFilter(event.getSuccess() ? Color.GREEN : Color.RED);
                    mark.setImageResource(event.getSuccess() ? R.drawable.ic_check_black_24dp : R.drawable.ic_close_black_24dp);
                    ViewUtils.animateView(mark, 0);
                    startFinishTimer(3000);
                }
            }
        }
    }

}
