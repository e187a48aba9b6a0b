/*
 * Drives the list screens over rows written by the app's own jobs. The @Before signs in, adds two
 * locations, two participants and three tags, then sights tags 101 and 102 with a location set,
 * which makes passes. It sights 102 and an unregistered address with the location off, which makes
 * raw sightings. It then runs the beacon job until both kinds of row reach status 50, and makes a
 * third pass, 103, under an expired token so that its upload stays pending. Each test opens a
 * screen, lays its list out to bind rows, and compares row texts, page labels, icons and the Up
 * button.
 */
package com.torvezo.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvezo.checkpoint.activity.BeaconBatchList;
import com.torvezo.checkpoint.activity.BeaconBatchListActivity;
import com.torvezo.checkpoint.activity.BeaconHistoryActivity;
import com.torvezo.checkpoint.activity.CPBatchActivity;
import com.torvezo.checkpoint.activity.CheckpointBatchListActivity;
import com.torvezo.checkpoint.activity.CheckpointDataActivity;
import com.torvezo.checkpoint.activity.CheckpointListActivity;
import com.torvezo.checkpoint.activity.InputBibActivity;
import com.torvezo.checkpoint.activity.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ListScreensTest extends AppTestBase {
    /**
     * Tag 103 maps to a bib that has no participants row, which is why its pass shows "Not set".
     */
    static final String TAG_101 = "C3:00:00:00:01:01", TAG_102 = "C3:00:00:00:01:02", TAG_103 = "C3:00:00:00:01:03";

    /**
     * Two passes and two raw sightings uploaded and confirmed, then a third pass whose upload the
     * server refuses, all written by the app's own jobs.
     */
    @Before
    public void rowsWrittenByTheJobs() throws Exception {
        signIn(1, "City Marathon 2026");
        app().getHelper().Query("INSERT INTO locations (id, location_name, location_seq) VALUES (21, 'Start', 1), (22, 'WS 1 Bridge', 2)");
        app().getHelper().Query("INSERT INTO participants (id, bib, name, gender, category) VALUES "
                + "(101, '101', 'Citra Lestari', 'Female', '42K Women'), (102, '102', 'Dedi Kurniawan', 'Male', '42K Men')");
        app().getHelper().Query("INSERT INTO tag_beacon (address, bib) VALUES ('" + TAG_101 + "', '101'), ('" + TAG_102 + "', '102'), ('"
                + TAG_103 + "', '103')");
        // Location 22 is saved and enabled, so the next sightings are stored as passes at "WS 1
        // Bridge".
        app().saveLocation(22, "WS 1 Bridge");
        app().enableLocation(true);
        // sight reaches only scans already running, so the clock is moved first.
        advance(500);
        sight(TAG_101);
        sight(TAG_102);
        // With the location off, the second 102 sighting and the unregistered address are stored
        // as raw sightings, and Beacon Received later lists exactly these two.
        app().enableLocation(false);
        sight(TAG_102);
        sight("C3:00:00:00:09:99");
        app().createJobSendBeacon();
        // Each poll moves the clock a second so that due jobs run. The wait ends when two passes
        // and two sightings are at status 50, or it fails after 10 s.
        waitUntil(() -> {
            advance(1000);
            return count("SELECT COUNT(*) FROM checkpoint WHERE checkpoint_status=50") == 2
                    && count("SELECT COUNT(*) FROM beacon_receive WHERE beacon_status=50") == 2;
        });
        app().enableLocation(true);
        sight(TAG_103);
        // The pass for 103 is made after the first upload is done, and its upload under this token
        // is refused, so it forms a second batch that stays pending.
        app().saveToken("expired");
        advance(1000);
    }

    /** Passes older than the jobs' rows, at the other location. */
    private static void olderPasses(int count) {
        // Row i gets time and created equal to i, older than the jobs' rows, so these rows sort
        // after them when newest come first.
        for (int i = 0; i < count; i++) {
            app().getHelper().Query("INSERT INTO checkpoint (bib, location_id, time, created, type) VALUES ('102', 21, " + i + ", " + i + ", 'in')");
        }
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Each row of the list as the texts of its TextViews, joined by " | ". */
    private static List<String> rows(Activity screen, int listId) {
        // layOut binds only the rows that fit on the 480 x 800 screen, so getChildCount counts
        // bound rows, not every item of the adapter.
        RecyclerView list = layOut(screen.findViewById(listId));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder out) {
        // A view adds its text only if it is visible itself, and a hidden group hides all its
        // children. Texts join depth-first in layout order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String pageText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.textViewInfoPage)).getText().toString();
    }

    private static void closesWithUp(Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkpointDataShowsPassesNewestFirstWithParticipantAndLocation() {
        CheckpointDataActivity screen = open(CheckpointDataActivity.class);
        // The three passes fit on one page.
        assertEquals("Page 1/1 - show 1 to 3 of 3", pageText(screen));
        List<String> rows = rows(screen, R.id.recycler_data);
        assertEquals(3, rows.size());
        // Newest first, so row 0 is the pending 103 pass, which has no participant and shows its
        // location.
        assertTrue(rows.get(0), rows.get(0).matches("103 - Not set \\| Not set \\| .*Status : pending - WS 1 Bridge \\| in"));
        assertTrue(rows.get(2), rows.get(2).matches("101 - Citra Lestari \\| 42K Women \\| .*, Status : sent \\| in"));
        RecyclerView list = screen.findViewById(R.id.recycler_data);
        // Child 2 is the 101 pass, a female participant; child 1 is 102, a male participant.
        ImageView gender = list.getChildAt(2).findViewById(R.id.imageViewNGender);
        assertEquals(R.drawable.female2, shadowOf(gender.getDrawable()).getCreatedFromResId());
        gender = list.getChildAt(1).findViewById(R.id.imageViewNGender);
        assertEquals(R.drawable.male2, shadowOf(gender.getDrawable()).getCreatedFromResId());
        closesWithUp(screen);
    }

    @Test
    public void pagingMovesAndClampsToThePages() {
        // 42 older passes plus the 3 from the jobs give 45 rows; at 20 a page that is 3 pages, the
        // last showing 41 to 45.
        olderPasses(42);
        CheckpointDataActivity screen = open(CheckpointDataActivity.class);
        // Prev on page 1 stays on page 1, and next after last stays on page 3, so paging clamps at
        // both ends.
        screen.findViewById(R.id.button_page_prev).performClick();
        assertEquals("Page 1/3 - show 1 to 20 of 45", pageText(screen));
        screen.findViewById(R.id.button_page_next).performClick();
        assertEquals("Page 2/3 - show 21 to 40 of 45", pageText(screen));
        screen.findViewById(R.id.button_page_last).performClick();
        screen.findViewById(R.id.button_page_next).performClick();
        assertEquals("Page 3/3 - show 41 to 45 of 45", pageText(screen));
        assertEquals(5, rows(screen, R.id.recycler_data).size());
        screen.findViewById(R.id.button_page_first).performClick();
        assertEquals("Page 1/3 - show 1 to 20 of 45", pageText(screen));
    }

    @Test
    public void beaconReceivedShowsSightingsWithTheirParticipant() {
        BeaconHistoryActivity screen = open(BeaconHistoryActivity.class);
        assertEquals("Page 1/1 - show 1 to 2 of 2", pageText(screen));
        List<String> rows = rows(screen, R.id.recycler_data);
        // The unregistered address shows bib "0000" and "Not set"; it was sighted after 102, so it
        // comes first.
        assertTrue(rows.get(0), rows.get(0).matches("0000 - Not set \\| Not set \\| .*, Status : sent \\| C3:00:00:00:09:99"));
        assertTrue(rows.get(1), rows.get(1).matches("102 - Dedi Kurniawan \\| 42K Men \\| .*, Status : sent \\| " + TAG_102));
        closesWithUp(screen);
    }

    @Test
    public void batchDataScreensShowSeqCountDateAndStatus() {
        CheckpointBatchListActivity checkpoints = open(CheckpointBatchListActivity.class);
        assertEquals("Page 1/1 - show 1 to 2 of 2", pageText(checkpoints));
        List<String> rows = rows(checkpoints, R.id.recycler_data);
        // Batch 1 holds the two uploaded passes and shows as sent; batch 2 holds only the 103 pass
        // and shows as pending.
        assertTrue(rows.get(0), rows.get(0).matches("1 \\| 2 data \\| Created : \\d{4}/\\d+/\\d+ \\d\\d:\\d\\d \\| Status : sent"));
        assertTrue(rows.get(1), rows.get(1).matches("2 \\| 1 data \\| Created : .* \\| Status : pending"));
        closesWithUp(checkpoints);

        BeaconBatchListActivity beacons = open(BeaconBatchListActivity.class);
        rows = rows(beacons, R.id.recycler_data);
        // Only the two raw sightings went up as a beacon batch, so there is one row.
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("1 \\| 2 data \\| Created : .* \\| Status : sent"));
        closesWithUp(beacons);
    }

    @Test
    public void batchHistoryScreensShowOneRowABatch() {
        CPBatchActivity checkpoints = open(CPBatchActivity.class);
        // The history screens show the same two batches with their own status wording.
        assertEquals(List.of("1 | 2 data | Status:Success", "2 | 1 data | Status:Pending"), rows(checkpoints, R.id.recyclerCpBatch));
        closesWithUp(checkpoints);

        BeaconBatchList beacons = open(BeaconBatchList.class);
        assertEquals(List.of("1 | 2 data | Success"), rows(beacons, R.id.recyclerBatchBeacon));
        closesWithUp(beacons);
    }

    @Test
    public void cpHistoryAddsTenRowsAtTheBottom() {
        // 12 older passes plus 3 give 15. The first load shows 10, and scrolling to the bottom
        // adds the remaining 5.
        olderPasses(12);
        CheckpointListActivity screen = open(CheckpointListActivity.class);
        RecyclerView list = screen.findViewById(R.id.viewDataCp);
        // The list is laid out before its count is read, so that its first rows are bound.
        rows(screen, R.id.viewDataCp);
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(rows(screen, R.id.viewDataCp).get(0).startsWith("103 | "));
        list.scrollBy(0, 100000);
        assertEquals(15, list.getAdapter().getItemCount());
        // The list goes on from where it was scrolled to.
        layOut(list);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        closesWithUp(screen);
    }

    @Test
    public void userInfoShowsCrewAndEvent() {
        UserInfoActivity screen = open(UserInfoActivity.class);
        // The name and username come from the login answer stored by signIn, and the event name
        // from saveLastEvent.
        assertEquals("Andi Pratama", ((TextView) screen.findViewById(R.id.textViewFullname)).getText().toString());
        assertEquals("crew1", ((TextView) screen.findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals("City Marathon 2026", ((TextView) screen.findViewById(R.id.textViewEventName)).getText().toString());
        closesWithUp(screen);
    }

    @Test
    public void inputBibShowsItsLayout() {
        InputBibActivity screen = open(InputBibActivity.class);
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Checks only that the screen set exactly one content view.
        assertEquals(1, content.getChildCount());
    }
}
