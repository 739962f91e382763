package com.garratro.billet.commonlib;

import bg.dskmobile.citybydsk.R;

/**
 * The icon of each kind of transport, as RouteDto.getTransportKind returns it.
 */
public final class TransportKind {

    public static final int BUS = R.mipmap.ic_bus_white_128px;
    public static final int TRAM = R.mipmap.ic_tram_white_128px;
    public static final int TROLLEYBUS = R.mipmap.ic_trolley_white_128px;
}
