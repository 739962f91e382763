/*
 * Request body carrying only the order number passed to the constructor.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

@Keep
public class TicketsConfirmRequest {
    public String ordernumber;

    public TicketsConfirmRequest(final String ordernumber) {
        this.ordernumber = ordernumber;
    }
}
