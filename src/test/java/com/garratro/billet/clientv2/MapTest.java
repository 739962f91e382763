package com.garratro.billet.clientv2;

import static com.garratro.billet.clientv2.MainScreen.click;
import static com.garratro.billet.clientv2.MainScreen.type;
import static com.garratro.billet.clientv2.MainScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.PathTransitAdapter;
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

/** The route map with the backend's routes, their stops and the live vehicles. */
@RunWith(HostRunner.class)
public class MapTest {

    @After
    public void leave() throws Exception {
        // Clears the user after the test, since MainScreen registers a new one.
        RegisteredUser.leave();
    }

    @Test
    public void theMapShowsTheBackendsStopsAndVehiclesWithoutTheUsersLocation() throws Exception {
        MainScreen app = new MainScreen();
        // open taps the drawer entry and waits until MapFragment is resumed.
        MapFragment map = app.open(R.string.action_drawer_maps, MapFragment.class);
        // the system asks for the location; the user declines
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(app.activity).getLastRequestedPermission();
        // The denial is fed straight to the activity, as the system would return it for the last
        // permission request.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        MapsStandIn.ShadowGoogleMap shown = MapsStandIn.shadowOf((MapView) map.requireView().findViewById(R.id.f_map_map));
        // Markers tagged TransportMarker are the vehicles, and Stop tags are the stops.
        until("the vehicles on the map", () -> shown.getMarkers().stream().anyMatch(m -> m.getTag() instanceof TransportMarker));
        // Exactly three routes from the backend are stored in the local box.
        assertEquals(3, App.getBoxStore().boxFor(RouteDto.class).count());
        assertTrue(shown.getMarkers().stream().map(Marker::getTag).anyMatch(tag -> tag instanceof Stop));
        // After the denial, the map must not show the user's location.
        assertTrue(!shown.isMyLocationShown());

        // a tap on a route draws it and its vehicles in its colour
        ListView routes = map.requireView().findViewById(R.id.f_maps_listview);
        until("the routes", () -> routes.getChildCount() > 0);
        click(routes.getChildAt(0));
        // A tint other than 0 shows that the vehicles were redrawn in the route's colour.
        until("the route's vehicles in its colour", () -> shown.getMarkers().stream()
                .anyMatch(m -> m.getTag() instanceof TransportMarker && ((TransportMarker) m.getTag()).tint != 0));

        // a path between two stops typed in the navigation panel
        View navigation = (View) map.requireView().findViewById(R.id.f_map_btn_show_navigation).getParent();
        // The wrapper around the navigation button is checked and clicked, since it is the part
        // that becomes visible.
        until("the navigation button", () -> navigation.getVisibility() == View.VISIBLE);
        click(navigation);
        type(map.requireView().findViewById(R.id.f_maps_navigation_point_a), "Централна гара");
        type(map.requireView().findViewById(R.id.f_maps_navigation_point_b), "Лозенец");
        click(map.requireView().findViewById(R.id.f_maps_navigation_btn_start));
        // The result list swaps to a PathTransitAdapter with at least one entry when the path is
        // found.
        until("the path", () -> routes.getAdapter() instanceof PathTransitAdapter && routes.getAdapter().getCount() > 0);
    }
}
