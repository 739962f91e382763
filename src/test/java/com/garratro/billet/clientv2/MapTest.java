package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.TransportMarker;
import com.garratro.billet.commonlib.data.dto.RouteDto;
import com.garratro.billet.commonlib.data.dto.Stop;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import stubs.host.HostRunner;
import stubs.host.maps.MapsStandIn;

/** J30: the route map with the backend's routes, their stops and the live vehicles. */
@RunWith(HostRunner.class)
public class MapTest {

    @After
    public void leave() throws Exception {
        RegisteredUser.leave();
    }

    @Test
    public void theMapShowsTheBackendsStopsAndVehiclesWithoutTheUsersLocation() throws Exception {
        MainScreen app = new MainScreen();
        MapFragment map = app.open(R.string.action_drawer_maps, MapFragment.class);
        // the system asks for the location; the user declines
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(app.activity).getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        MapsStandIn.ShadowGoogleMap shown = MapsStandIn.shadowOf((MapView) map.requireView().findViewById(R.id.f_map_map));
        until("the vehicles on the map", () -> shown.getMarkers().stream().anyMatch(m -> m.getTag() instanceof TransportMarker));
        assertEquals(3, App.getBoxStore().boxFor(RouteDto.class).count());
        assertTrue(shown.getMarkers().stream().map(Marker::getTag).anyMatch(tag -> tag instanceof Stop));
        assertTrue(!shown.isMyLocationShown());
    }
}
