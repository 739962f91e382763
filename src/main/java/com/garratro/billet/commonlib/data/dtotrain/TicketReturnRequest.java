/*
 * Refund request body whose constructor sets apply to true, fareKind to "partial_refund" and zones
 * to an empty array.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

@Keep
public class TicketReturnRequest {
    public boolean apply;
    public String fareKind;
    public String[] zones;

    public TicketReturnRequest() {
        apply = true;
        fareKind = "partial_refund";
        zones = new String[]{};
    }
}
