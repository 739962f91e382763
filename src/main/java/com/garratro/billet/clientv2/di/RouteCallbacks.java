/*
 * Callbacks for page changes by position, refresh, and click or long click on a RouteDto.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.RouteDto;

public interface RouteCallbacks {
    void onPageChanged(int position);

    void onRefresh();

    void onRouteClick(RouteDto routeDto);

    void onRouteLongClick(RouteDto routeDto);
}
