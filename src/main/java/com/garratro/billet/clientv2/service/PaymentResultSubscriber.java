/*
 * Subscribes to EventBus between register and unregister, and turns each NfcPaymentResult into an
 * ExpandListener call on the main thread.
 */
package com.garratro.billet.clientv2.service;

import com.garratro.billet.clientv2.di.ExpandListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Передаёт результаты NFC-платежа из шины событий слушателю.
 */
public class PaymentResultSubscriber
{
    private ExpandListener listener = null;

    public PaymentResultSubscriber()
    {
    }

    public void register(ExpandListener listener)
    {
        this.listener = listener;
        EventBus.getDefault().register(this);
    }

    public void unregister()
    {
        this.listener = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * A null success calls onExpandChanged(false, id), true calls onHeightMeasured(id), and false
     * calls onExpandChanged(true, id). When no listener is set, the event is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(NfcPaymentResult paymentEvent)
    {
        if (listener != null) {
            if (paymentEvent.getSuccess() == null) {
                listener.onExpandChanged(false, paymentEvent.getMessageResId());
            } else if (paymentEvent.getSuccess()) {
                listener.onHeightMeasured(paymentEvent.getMessageResId());
            } else {
                listener.onExpandChanged(true, paymentEvent.getMessageResId());
            }
        }
    }
}
