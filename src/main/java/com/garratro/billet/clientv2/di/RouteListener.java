/*
 * Open, edit, delete and select callbacks for a RouteDto, plus queries for the route count and a
 * route's index.
 */
package com.garratro.billet.clientv2.di;

import com.garratro.billet.commonlib.data.dto.RouteDto;

public interface RouteListener {
    void onRouteOpen(RouteDto routeDto);
    void onRouteEdit(RouteDto routeDto);
    void onRouteDelete(RouteDto routeDto);

    int getRouteCount();

    int indexOfRoute(RouteDto routeDto);

    void onRouteSelected(RouteDto routeDto);

}
