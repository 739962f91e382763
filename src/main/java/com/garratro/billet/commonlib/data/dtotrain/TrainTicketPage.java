/*
 * Holds one page of tickets in content; it has no logic.
 */
package com.garratro.billet.commonlib.data.dtotrain;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class TrainTicketPage {

    public List<TrainTicket> content;
}
