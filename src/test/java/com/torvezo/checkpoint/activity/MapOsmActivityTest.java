/*
 * Checks that two screens open the osmdroid map at the right point: the map button of a checkpoint
 * row and the my-location button of the user info screen. Each test clicks the button and takes
 * the intent Robolectric recorded instead of launching it. It then hands that intent to
 * assertMapAt, which starts MapOsmActivity itself.
 */
package com.torvezo.checkpoint.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torvezo.checkpoint.AppTestBase;
import com.torvezo.checkpoint.R;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;

public class MapOsmActivityTest extends AppTestBase {

    /** Opens the map for the intent and checks its centre (to the zoom's pixel) and its marker. */
    private static void assertMapAt(Intent intent, double latitude, double longitude, String title) {
        // Fails early if the button started some other screen, before any map is built from the
        // intent.
        assertEquals(MapOsmActivity.class.getName(), intent.getComponent().getClassName());
        MapOsmActivity map = Robolectric.buildActivity(MapOsmActivity.class, intent).setup().get();
        MapView view = map.findViewById(R.id.mapView);
        IGeoPoint center = view.getMapCenter();
        assertEquals(latitude, center.getLatitude(), 1e-4);
        assertEquals(longitude, center.getLongitude(), 1e-4);
        // Casts the first overlay, so the marker must be the first overlay added; any other
        // overlay there throws ClassCastException.
        Marker marker = (Marker) view.getOverlays().get(0);
        // Checked to 1e-9, far tighter than the centre, because the marker holds the given
        // coordinate rather than one recovered from map pixels.
        assertEquals(latitude, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(longitude, marker.getPosition().getLongitude(), 1e-9);
        assertEquals(title, marker.getTitle());
    }

    @Test
    public void checkpointRowOpensTheMapAtItsPoint() {
        // The marker title must be the name of this participant, reached from the checkpoint row
        // through the shared bib '102'.
        app().getHelper().Query("INSERT INTO locations (id, location_name) VALUES (22, 'WS 1 Bridge')");
        app().getHelper().Query("INSERT INTO participants (id, bib, name) VALUES (102, '102', 'Dedi Kurniawan')");
        app().getHelper().Query("INSERT INTO checkpoint (bib, location_id, time, created, type, latitude, longitude) "
                + "VALUES ('102', 22, 1, 1, 'in', -6.2088, 106.8456)");
        CheckpointDataActivity screen = Robolectric.buildActivity(CheckpointDataActivity.class).setup().get();
        layOut(screen.findViewById(R.id.recycler_data)).getChildAt(0).findViewById(R.id.imageButtonMap).performClick();
        assertMapAt(shadowOf(screen).getNextStartedActivity(), -6.2088, 106.8456, "Dedi Kurniawan");
    }

    @Test
    public void userInfoOpensTheMapAtTheSavedPosition() {
        app().saveLatLon(-7.7956, 110.3695);
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        screen.findViewById(R.id.buttonViewMyLoc).performClick();
        // The title is the fixed text "My location", not a participant's name.
        assertMapAt(shadowOf(screen).getNextStartedActivity(), -7.7956, 110.3695, "My location");
    }
}
