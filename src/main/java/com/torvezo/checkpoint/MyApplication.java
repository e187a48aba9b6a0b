/*
 * Holds process-wide state for the app. It opens the shared database helper, registers background
 * scheduler jobs and wraps one private preferences file. That file stores the install id, the
 * chosen location, coordinates, the login token, and crew and event details. Activities reach it
 * through the static instance set in the constructor and use getHelper instead of opening their
 * own connection. Each preference accessor fetches the preferences object again before reading or
 * writing, so every call works on the same named file.
 */
package com.torvezo.checkpoint;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.torvezo.checkpoint.services.AutoSendBeacon;
import com.torvezo.checkpoint.services.AutoSendCheckpoint;
import com.torvezo.checkpoint.services.ReceiveBeacon;
import com.torvezo.checkpoint.utils.DbHelper;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.util.UUID;

public class MyApplication extends Application {
    /**
     * Reassigned by each accessor below, always with the same named file, so reading it directly
     * gives the object fetched most recently.
     */
    public SharedPreferences preferences;
    DbHelper helper;
    /**
     * Name of the one preferences file that holds every key in this class; changing it would leave
     * stored logins and the install id behind in the old file.
     */
    private String prefname = "torvezoCheckpoint";
    /**
     * Scheduler job ids. Each must stay distinct because the create methods skip registration
     * whenever the scheduler already contains that id.
     */
    private final int ID_BEACON_RECEIVER = 1;
    private final int ID_SYNC_CP = 2;
    private final int ID_SYNC_BEACON = 3;

    private static final String JOB_PERIODIC_TASK_TAG = "io.hypertrack.android_scheduler_demo.JobPeriodicTask";

    /**
     * Set in the constructor, so it is non-null once the platform has created the application
     * object, before any activity calls getInstance.
     */
    private static MyApplication mInstance;

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public MyApplication() {
        mInstance = this;
    }

    public DbHelper getHelper() {
        return helper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper is opened once here and closed in onTerminate. Activities that call getHelper
        // depend on this having run.
        helper = DbHelper.getInstance(getApplicationContext());
        helper.Open();
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        // Runs before the jobs are created, so an appId is already in preferences when any job
        // first starts.
        generateUUID();
        // Only the receive job and the checkpoint-send job are registered at start-up.
        createJob(ID_BEACON_RECEIVER);
        createJobSendCp();
    }

    void createJobSendBeacon() {
        SmartScheduler jobScheduler = SmartScheduler.getInstance(getApplicationContext());
        // The contains check makes this repeatable: calling it again leaves an existing job with
        // this id in place instead of adding a duplicate.
        if (!jobScheduler.contains(ID_SYNC_BEACON)) {
            AutoSendBeacon jobInstance = new AutoSendBeacon(getApplicationContext());
            // Builds a periodic job that repeats every 1000 ms. addJob returns false when the
            // scheduler rejects the job, and that outcome is only logged.
            if (jobScheduler.addJob(new Job.Builder(ID_SYNC_BEACON, jobInstance, 1, JOB_PERIODIC_TASK_TAG)
                    .setRequiredNetworkType(2)
                    .setIntervalMillis(1000L)
                    .setPeriodic(1000L)
                    .build())) {
                Log.d("MyApplication", "Success create auto send beacon data");
            } else {
                Log.d("MyApplication", "Failed create auto send beacon data");
            }
        }
    }

    void createJobSendCp() {
        SmartScheduler jobScheduler = SmartScheduler.getInstance(getApplicationContext());
        // Same contains guard as above, so restarting the app does not stack a second
        // checkpoint-send job.
        if (!jobScheduler.contains(ID_SYNC_CP)) {
            AutoSendCheckpoint jobInstance = new AutoSendCheckpoint(getApplicationContext());
            if (jobScheduler.addJob(new Job.Builder(ID_SYNC_CP, jobInstance, 1, JOB_PERIODIC_TASK_TAG)
                    .setRequiredNetworkType(2)
                    .setIntervalMillis(1000L)
                    .setPeriodic(1000L)
                    .build())) {
                Log.d("MyApplication", "Success create auto send checkpoint data");
            } else {
                Log.d("MyApplication", "Failed create auto send checkpoint data");
            }
        }
    }

    /**
     * Takes the id as a parameter but always schedules a ReceiveBeacon instance. Its 500 ms period
     * is half that of the two send jobs.
     */
    void createJob(int id) {
        SmartScheduler jobScheduler = SmartScheduler.getInstance(getApplicationContext());
        if (!jobScheduler.contains(id)) {
            ReceiveBeacon jobInstance = new ReceiveBeacon(getApplicationContext());
            if (jobScheduler.addJob(new Job.Builder(id, jobInstance, 1, JOB_PERIODIC_TASK_TAG)
                    .setRequiredNetworkType(2)
                    .setIntervalMillis(500L)
                    .setPeriodic(500L)
                    .build())) {
                Log.d("MyApplication", "Success create job");
            } else {
                Log.d("MyApplication", "Failed to create job");
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the helper that onCreate opened.
        helper.Close();
    }

    /**
     * Stores a random UUID only when no appId exists, so the id stays the same across launches.
     * removeLogin does not clear it.
     */
    public void generateUUID() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        String appId = preferences.getString("appId", null);
        if (appId == null) {
            String app_id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("appId", app_id);
            editor.apply();
        }
    }

    /**
     * Returns null only if generateUUID has not yet stored an id.
     */
    public String getAppId() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("appId", null);
    }

    public void saveLocation(int id, String name) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("location_id", id);
        editor.putString("location_name", name);
        editor.apply();
    }

    public void enableLocation(boolean locationEnabled) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("enable_location", locationEnabled);
        editor.apply();
    }

    /**
     * Coordinates are saved as strings through String.valueOf, so -6.2 is stored as "-6.2".
     * getLatPos and getLonPos return that text, which callers must parse.
     */
    public void saveLastLatLon(double lat, double lon) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lat_pos", String.valueOf(lat));
        editor.putString("lon_pos", String.valueOf(lon));
        editor.apply();
    }

    /**
     * Clears location, both coordinate pairs, auth, token, crew and event keys in a single apply.
     * appId is kept, so the install keeps its id after logout.
     */
    public void removeLogin() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("location_id");
        editor.remove("location_name");
        editor.remove("enable_location");
        editor.remove("lat_pos");
        editor.remove("lon_pos");

        //koordinat
        editor.remove("latitiude");
        editor.remove("longitude");

        editor.remove("auth_responses");
        editor.remove("token");
        editor.remove("crew_id");
        editor.remove("crew_name");
        editor.remove("crew_desc");
        editor.remove("crew_username");
        editor.remove("event_name");
        editor.remove("event_id");

        editor.apply();
    }

    public String getLatPos() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("lat_pos", null);
    }

    public String getLonPos() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("lon_pos", null);
    }

    /**
     * Returns false when the flag was never set or after removeLogin.
     */
    public boolean isLocationEnable() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getBoolean("enable_location", false);
    }

    /**
     * Removes only the location id and name; unlike removeLogin, it leaves the enable flag and
     * both coordinate pairs.
     */
    public void deleteLocation() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("location_id");
        editor.remove("location_name");
        editor.apply();
    }

    /**
     * Writes a coordinate pair separate from saveLastLatLon, under the keys latitiude and
     * longitude, which getLatitude and getLongitude read back.
     */
    public void saveLatLon(double lati, double longi) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("latitiude", String.valueOf(lati));
        editor.putString("longitude", String.valueOf(longi));
        editor.apply();
    }

    public String getLatitude() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("latitiude", null);
    }

    public String getLongitude() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("longitude", null);
    }

    /**
     * Returns -1 when no location is saved, which callers can treat as "not set".
     */
    public int getLocationId() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getInt("location_id", -1);
    }

    public String getLocationName() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("location_name", null);
    }

    public void saveAuthResponse(String authResponse) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("auth_responses", authResponse);
        editor.apply();
    }

    /**
     * Unlike the location getters, this returns an empty string rather than null when the key is
     * absent.
     */
    public String getAuthResponse() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("auth_responses", "");
    }

    public void saveToken(String token) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.apply();
    }

    public String getToken() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("token", "");
    }

    /**
     * All four crew fields are written in one apply, so they are stored together.
     */
    public void saveAttribute(int crewId, String crewName, String crewDesc, String crewUsername) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("crew_id", crewId);
        editor.putString("crew_name", crewName);
        editor.putString("crew_desc", crewDesc);
        editor.putString("crew_username", crewUsername);
        editor.apply();
    }

    /**
     * Returns -1 when no crew has been saved or after removeLogin.
     */
    public int getCrewId() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getInt("crew_id", -1);
    }

    public String getCrewName() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("crew_name", "");
    }

    public String getCrewDesc() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("crew_desc", "");
    }

    public String getCrewUsername() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("crew_username", "");
    }

    /**
     * Id and name share one apply. When unset, getEventId returns -1 and getEventName returns an
     * empty string.
     */
    public void saveLastEvent(int id, String name) {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("event_name", name);
        editor.putInt("event_id", id);
        editor.apply();
    }

    public String getEventName() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getString("event_name", "");
    }

    public int getEventId() {
        preferences = getSharedPreferences(prefname, MODE_PRIVATE);
        return preferences.getInt("event_id", -1);
    }


}
