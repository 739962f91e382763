/*
 * Holds only a ticket id; it has no other fields or logic.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

@Keep
public class TrainTicketStub {
    public String id;

}
