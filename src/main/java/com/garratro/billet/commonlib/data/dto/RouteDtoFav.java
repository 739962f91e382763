/*
 * ObjectBox entity holding its own id and the id of one route.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class RouteDtoFav {
    public long id;

    public long routeId;

    public RouteDtoFav(long id, long routeId) {
        this.id = id;
        this.routeId = routeId;
    }
}
