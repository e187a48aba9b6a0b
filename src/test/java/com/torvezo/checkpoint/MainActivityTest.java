/*
 * Opens the main screen after signing in to event 1, with two locations and fine location granted.
 * It checks the header texts, that the event's three tags are stored, that a chosen location plus
 * a GPS fix turns a known tag's sighting into a pass and a bib line, that a sighting with no
 * location shows its address, that every menu entry starts its screen, and that logout clears the
 * login but keeps the install id.
 */
package com.torvezo.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvezo.checkpoint.activity.BeaconBatchList;
import com.torvezo.checkpoint.activity.BeaconBatchListActivity;
import com.torvezo.checkpoint.activity.BeaconHistoryActivity;
import com.torvezo.checkpoint.activity.CPBatchActivity;
import com.torvezo.checkpoint.activity.CheckpointBatchListActivity;
import com.torvezo.checkpoint.activity.CheckpointDataActivity;
import com.torvezo.checkpoint.activity.CheckpointListActivity;
import com.torvezo.checkpoint.activity.InputBibActivity;
import com.torvezo.checkpoint.activity.LoginActivity;
import com.torvezo.checkpoint.activity.UserInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends AppTestBase {
    MainActivity main;

    @Before
    public void openAfterEventSelection() throws Exception {
        signIn(1, "City Marathon 2026");
        app().getHelper().Query("INSERT INTO locations (id, location_name, location_seq) VALUES (21, 'Start', 1), (22, 'WS 1 Bridge', 2)");
        // The permission is granted before the screen is built, and the position test needs the
        // fix to reach the app.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String lastBibLine() {
        RecyclerView list = layOut(main.findViewById(R.id.recyclerLastBib));
        // Each line of the list is itself a TextView; child 0 is the first bound line.
        return ((TextView) list.getChildAt(0)).getText().toString();
    }

    @Test
    public void showsEventAndCrewAndStoresTheEventsTags() throws Exception {
        assertEquals("Event : City Marathon 2026", ((TextView) main.findViewById(R.id.textViewEventName)).getText().toString());
        assertEquals("Crew : Andi Pratama", ((TextView) main.findViewById(R.id.textViewCrewName)).getText().toString());
        assertEquals("Location : not set", ((TextView) main.findViewById(R.id.textViewLocationName)).getText().toString());
        // The tags are stored in the background, so the test waits until all three rows exist
        // before checking that 102's address maps to bib 102.
        waitUntil(() -> count("SELECT COUNT(*) FROM tag_beacon") == 3);
        assertEquals("102", text("SELECT bib FROM tag_beacon WHERE address='C3:00:00:00:01:02'"));
    }

    @Test
    public void chosenLocationAndPositionMakeAKnownTagABibLine() throws Exception {
        waitUntil(() -> count("SELECT COUNT(*) FROM tag_beacon") == 3);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.25);
        fix.setLongitude(106.75);
        // simulateLocation and then idle deliver the fix, which the app keeps as the string
        // "-6.25".
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals("-6.25", app().getLatitude());

        ((Spinner) main.findViewById(R.id.spinnerLocation)).setSelection(1);
        main.findViewById(R.id.buttonSetLocation).performClick();
        // Setting the location completes later, so the test waits until it is enabled.
        waitUntil(() -> app().isLocationEnable());
        assertEquals(22, app().getLocationId());
        assertEquals("Location : WS 1 Bridge", ((TextView) main.findViewById(R.id.textViewLocationName)).getText().toString());

        advance(500);
        sight("C3:00:00:00:01:03");
        idle();
        // A known tag at a set location gives a line that starts with its bib, and a checkpoint
        // row carrying location 22 and the fix's latitude.
        assertTrue(lastBibLine().startsWith("103 , "));
        assertEquals(1, count("SELECT COUNT(*) FROM checkpoint WHERE bib='103' AND location_id=22 AND latitude=-6.25"));
    }

    @Test
    public void rawSightingWithoutLocationShowsItsAddress() {
        advance(500);
        sight("C3:00:00:00:09:99");
        idle();
        // No location is enabled here, so the line is just the raw address.
        assertEquals("C3:00:00:00:09:99", lastBibLine());
    }

    @Test
    public void menuOpensEveryScreen() {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Items and screens pair by index: selecting items[i] must start screens[i].
        int[] items = {R.id.menu_checkpoint_data, R.id.menu_beacon_received, R.id.menu_batch_checkpoint, R.id.menu_batch_beacon,
                R.id.menu_cp_batch_history, R.id.menu_beacon_batch_history, R.id.menu_cp_history, R.id.menu_input_bib, R.id.menu_user_info};
        Class<?>[] screens = {CheckpointDataActivity.class, BeaconHistoryActivity.class, CheckpointBatchListActivity.class,
                BeaconBatchListActivity.class, CPBatchActivity.class, BeaconBatchList.class, CheckpointListActivity.class,
                InputBibActivity.class, UserInfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(menu.findItem(items[i]));
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void logoutClearsLoginAndOpensLogin() throws Exception {
        String appId = app().getAppId();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_logout));
        // Logout completes later; afterwards the token and event name are empty strings, while the
        // app id is unchanged.
        waitUntil(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", app().getToken());
        assertEquals("", app().getEventName());
        assertEquals(appId, app().getAppId());
    }
}
