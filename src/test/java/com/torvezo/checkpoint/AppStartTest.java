/*
 * Checks what the app's start leaves behind: all ten tables, an install id that a second
 * generateUUID call keeps, and scheduled jobs 1 and 2 but not 3. It also checks that an upgrade
 * recreates the tables empty, and that the helper's select applies grouping and ordering.
 */
package com.torvezo.checkpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.hypertrack.smart_scheduler.SmartScheduler;

import org.junit.Test;

public class AppStartTest extends AppTestBase {
    /**
     * The query counts how many of the ten named tables exist, so 10 means every one is there and
     * any missing table lowers the count.
     */
    static final String TABLES = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('events', "
            + "'batch_beacon', 'batch_beacon_detail', 'batch_checkpoint', 'batch_checkpoint_detail', 'beacon_receive', "
            + "'checkpoint', 'participants', 'tag_beacon', 'locations')";

    @Test
    public void startCreatesTablesInstallIdAndJobs() {
        assertEquals(10, count(TABLES));
        String appId = app().getAppId();
        assertNotNull(appId);
        // Calling generateUUID again after start must leave the stored id unchanged.
        app().generateUUID();
        assertEquals(appId, app().getAppId());

        SmartScheduler scheduler = SmartScheduler.getInstance(app());
        assertTrue(scheduler.contains(1));
        assertTrue(scheduler.contains(2));
        // The beacon upload is the main screen's to start.
        assertFalse(scheduler.contains(3));
    }

    @Test
    public void upgradeRecreatesTablesEmpty() {
        app().getHelper().Query("INSERT INTO checkpoint (bib, time) VALUES ('101', 1)");
        SQLiteDatabase db = app().getHelper().getWritableDatabase();
        // After the upgrade from 11 to 12, all ten tables must exist again and the row inserted
        // above must be gone.
        app().getHelper().onUpgrade(db, 11, 12);
        assertEquals(10, count(TABLES));
        assertEquals(0, count("SELECT COUNT(*) FROM checkpoint"));
    }

    @Test
    public void selectGroupsAndOrders() {
        app().getHelper().Query("INSERT INTO checkpoint (bib, time) VALUES ('101', 1), ('102', 2), ('101', 3)");
        // Three rows hold two distinct bibs, so grouping by bib gives 2 rows, and "bib DESC" puts
        // '102' before '101'.
        Cursor cursor = app().getHelper().select("checkpoint", new String[]{"bib", "COUNT(*)"}, null, null, "bib", "bib DESC");
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("102", cursor.getString(0));
        cursor.close();
    }
}
