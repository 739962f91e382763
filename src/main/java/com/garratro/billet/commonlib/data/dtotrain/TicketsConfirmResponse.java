/*
 * Response body holding the list of TrainTicketStub entries.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class TicketsConfirmResponse {
    public List<TrainTicketStub> tickets;
}
