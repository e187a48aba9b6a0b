/*
 * Moves time forward in steps and feeds fake sightings to the app's scheduled jobs, then checks
 * the database rows and local broadcasts they leave. Setup signs in to event 1, records every
 * refresh broadcast and registers one known tag. The tests cover the scan job with and without a
 * chosen location, the checkpoint upload, and the beacon upload. The checkpoint upload batches
 * passes and resends a batch the server refused. The beacon upload must not send again while its
 * request still waits for an answer.
 */
package com.torvezo.checkpoint.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torvezo.checkpoint.AppTestBase;
import com.sun.net.httpserver.HttpServer;
import com.torvezo.checkpoint.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ScheduledJobsTest extends AppTestBase {
    /**
     * The only address put in tag_beacon, linked to bib '102'; every other address used here is an
     * unknown tag.
     */
    static final String KNOWN = "C3:00:00:00:01:02";
    /**
     * Each refresh broadcast the jobs send during one test, in order of arrival, filled by the
     * receiver registered in setup.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void signInAndListen() throws Exception {
        // Event 1 signed in here is the event_id the scan test expects on its checkpoint row.
        signIn(1, "City Marathon 2026");
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.torvezo.checkpoint.action.refresh_list_beacon"));
        app().getHelper().Query("INSERT INTO tag_beacon (address, bib) VALUES ('" + KNOWN + "', '102')");
    }

    @Test
    public void scanAtALocationRecordsPassesOfKnownTagsOnly() {
        app().saveLocation(22, "WS 1 Bridge");
        app().enableLocation(true);
        app().saveLatLon(-6.2, 106.8);
        // The scan job starts the LE scan on its first run, 500 ms after the start.
        advance(500);
        sight(KNOWN);
        idle();
        // The pass takes its bib from tag_beacon, its location and coordinates from the settings
        // saved above and its event from the sign-in.
        assertEquals(1, count("SELECT COUNT(*) FROM checkpoint WHERE bib='102' AND location_id=22 AND type='in' "
                + "AND event_id=1 AND latitude=-6.2 AND longitude=106.8 AND address=?", KNOWN));
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0).getStringExtra("message").startsWith("102 , "));

        // Seen again within 10 s: the same row only gets its last_seen.
        advance(500);
        sight(KNOWN);
        assertEquals(1, count("SELECT COUNT(*) FROM checkpoint"));
        assertNotNull(text("SELECT last_seen FROM checkpoint"));

        // An unknown tag at a chosen location adds no row and sends no broadcast. The broadcast
        // count still being 1 also shows that the repeat sighting above sent none.
        advance(500);
        sight("C3:00:00:00:09:99");
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM checkpoint"));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void scanWithoutLocationLogsEverySighting() {
        // With no location saved, every sighting, even of an unknown tag, is logged to
        // beacon_receive and broadcast with its address, and no pass is made.
        advance(500);
        sight("C3:00:00:00:09:99");
        idle();
        assertEquals(1, count("SELECT COUNT(*) FROM beacon_receive WHERE address='C3:00:00:00:09:99'"));
        assertEquals(0, count("SELECT COUNT(*) FROM checkpoint"));
        assertEquals("C3:00:00:00:09:99", broadcasts.get(0).getStringExtra("Address"));
    }

    @Test
    public void checkpointUploadBatchesPassesAndResendsUnconfirmedBatches() throws Exception {
        // Row ids 11 to 13 differ from the ids of their batch detail rows.
        for (int i = 1; i <= 3; i++) {
            app().getHelper().Query("INSERT INTO checkpoint (id, bib, location_id, time, type, event_id) VALUES (1" + i + ", '10" + i + "', 22, " + i + "000, 'in', 1)");
        }
        // Kept so the working token can be put back once the refused upload has run.
        String token = app().getToken();
        // A refused upload leaves the new batch unconfirmed.
        app().saveToken("expired");
        advance(1000);
        // With the expired token the upload is refused. All three passes still end up with status
        // 10 and are listed in batch 1, whose status stays null.
        assertEquals(3, count("SELECT COUNT(*) FROM checkpoint WHERE checkpoint_status=10"));
        assertEquals(1, count("SELECT COUNT(*) FROM batch_checkpoint WHERE batch_seq=1 AND status_batch IS NULL"));
        assertEquals(3, count("SELECT COUNT(*) FROM batch_checkpoint_detail WHERE batch_id=1"));

        app().saveToken(token);
        app().getHelper().Query("INSERT INTO checkpoint (bib, location_id, time, type, event_id) VALUES ('104', 22, 4000, 'in', 1)");
        // Runs until the job, no longer busy with the refused upload, has sent both batches.
        waitUntil(() -> {
            advance(1000);
            return count("SELECT COUNT(*) FROM checkpoint WHERE checkpoint_status=50 AND server_id IS NOT NULL") == 4;
        });
        // Two batches in all: the refused batch 1 is confirmed too, rather than replaced, and only
        // one batch carries seq 2.
        assertEquals(2, count("SELECT COUNT(*) FROM batch_checkpoint WHERE status_batch=50"));
        assertEquals(1, count("SELECT COUNT(*) FROM batch_checkpoint WHERE batch_seq=2"));
        assertEquals(4, count("SELECT COUNT(*) FROM batch_checkpoint_detail WHERE batch_status=50"));
    }

    @Test
    public void beaconUploadBatchesSightings() throws Exception {
        // Row ids 5 and 6 differ from the ids of their batch detail rows.
        for (int i = 1; i <= 2; i++) {
            // Two sightings, ids 5 and 6, of tags ending 09:01 and 09:02, seen at times 1000 and
            // 2000.
            app().getHelper().Query("INSERT INTO beacon_receive (id, address, time, created) VALUES (" + (4 + i) + ", 'C3:00:00:00:09:0" + i + "', " + i + "000, " + i + "000)");
        }
        // The main screen starts the beacon upload.
        Robolectric.buildActivity(MainActivity.class).setup();
        advance(1000);
        // Both sightings must come back with status 50 and a server_id. They travel in the single
        // batch with seq 1.
        waitUntil(() -> count("SELECT COUNT(*) FROM beacon_receive WHERE beacon_status=50 AND server_id IS NOT NULL") == 2);
        assertEquals(1, count("SELECT COUNT(*) FROM batch_beacon WHERE seq=1 AND batch_status=50"));
        assertEquals(2, count("SELECT COUNT(*) FROM batch_beacon_detail WHERE batch_id=1 AND batch_status=50"));
    }

    @Test
    public void beaconUploadWaitsForItsAnswerBeforeResending() throws Exception {
        app().getHelper().Query("INSERT INTO beacon_receive (address, time, created) VALUES ('C3:00:00:00:09:01', 1000, 1000)");
        Robolectric.buildActivity(MainActivity.class).setup();
        requestsDone();
        // Both are handed to bodilessErrors; the test sees the uploads only through the posts
        // count.
        AtomicInteger posts = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer errors = bodilessErrors(posts, answer);
        advance(1000);
        waitUntil(() -> posts.get() == 1);
        // The next run comes while the upload waits for its answer: it sends nothing.
        advance(1000);
        // Released only after the second run has passed, so that run found the first upload still
        // waiting.
        answer.countDown();
        requestsDone();
        idle();
        assertEquals(1, posts.get());
        // The refused upload frees the job, and the next run resends the batch.
        advance(1000);
        // The count reaches 2 only after the refused answer, so the second post is the resend of
        // the same sighting.
        waitUntil(() -> posts.get() == 2);
        errors.stop(0);
    }
}
