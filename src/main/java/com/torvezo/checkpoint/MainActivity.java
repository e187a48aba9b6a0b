/*
 * Runs the crew's main screen from MyApplication's stored login, event, crew and location, and
 * from the local database. onCreate fills the header and the location spinner from the locations
 * table, registers the bib receiver, starts the tag download and, only when fine-location
 * permission is already held, GPS updates. onDestroy undoes the receiver and the updates. The
 * three AsyncTasks post to the server with the stored token in the background and act on HTTP 200
 * back on the main thread. The spinner's names and the locations list are filled in the same loop,
 * so a spinner position indexes both.
 */
package com.torvezo.checkpoint;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.torvezo.checkpoint.adapters.LastBibMessageAdapter;
import com.torvezo.checkpoint.models.LocationModels;
import com.torvezo.checkpoint.modelview.MessageLastBib;
import com.torvezo.checkpoint.utils.ApiResponse;
import com.torvezo.checkpoint.utils.Constants;
import com.torvezo.checkpoint.utils.DbHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * The crew's hub: event, crew and checkpoint location, the last bibs in as ReceiveBeacon reports
 * them, the choice of location, and a menu to every other screen and to logout.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Source of the token, event, crew and saved location, and the place where GPS fixes and the
     * chosen location are saved.
     */
    MyApplication myApp;
    /**
     * Shared helper from MyApplication, used for the locations query and for rewriting tag_beacon.
     */
    DbHelper myDb;
    TextView textEventName, textCrewName, textLocationName;
    Spinner spinnerLocation;
    Button buttonSetLocation;
    RecyclerView recyclerLastBib;
    ArrayList<MessageLastBib> listLastBib = new ArrayList<>();
    LastBibMessageAdapter lastBibAdapter;
    /**
     * Filled in spinner order by loadLocations, so spinner position i is locations.get(i).
     */
    List<LocationModels> locations = new ArrayList<>();
    /**
     * Stays null when the permission was not held at creation, which is why onDestroy checks it
     * before removing updates.
     */
    LocationManager locationManager;

    /**
     * ReceiveBeacon's broadcast: a checkpoint pass carries its bib line in "message", a raw
     * sighting only its "Address". The newest goes on top.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageLastBib message = new MessageLastBib();
            // getBooleanExtra defaults to false, so a broadcast without "last_bib_in" is shown by
            // its address as a raw sighting.
            message.setMessage(intent.getBooleanExtra("last_bib_in", false)
                    ? intent.getStringExtra("message") : intent.getStringExtra("Address"));
            listLastBib.add(0, message);
            // Announcing only the inserted row lets the RecyclerView shift the existing rows down
            // without rebinding the whole list.
            lastBibAdapter.notifyItemInserted(0);
        }
    };

    /** Each fix is stored where ReceiveBeacon reads the position it stamps on records. */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored through saveLatLon; MapOsmActivity reads the same values back as strings
            // through getLatitude and getLongitude.
            myApp.saveLatLon(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The application's single instance is taken before any of the stored values below are
        // read.
        myApp = MyApplication.getInstance();
        myDb = myApp.getHelper();

        textEventName = findViewById(R.id.textViewEventName);
        textCrewName = findViewById(R.id.textViewCrewName);
        textLocationName = findViewById(R.id.textViewLocationName);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        buttonSetLocation = findViewById(R.id.buttonSetLocation);
        buttonSetLocation.setOnClickListener(this);
        recyclerLastBib = findViewById(R.id.recyclerLastBib);
        // A one-column grid lays the last bibs out as a plain vertical list.
        recyclerLastBib.setLayoutManager(new GridLayoutManager(this, 1));
        lastBibAdapter = new LastBibMessageAdapter(this, listLastBib);
        recyclerLastBib.setAdapter(lastBibAdapter);

        textEventName.setText("Event : " + myApp.getEventName());
        textCrewName.setText("Crew : " + myApp.getCrewName());
        showLocationName();
        loadLocations();

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app with
        // exactly this action reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("com.torvezo.checkpoint.action.refresh_list_beacon"));

        // ReceiveBeacon records passes only for the tags stored here.
        new DownloadTags().execute(Constants.BASE_URL + Constants.ENDPOINT_SYNC_BEACON_TAGS, myApp.getToken());

        myApp.createJobSendBeacon();

        // The permission is only checked here, never requested; without it the screen runs with no
        // fixes and the saved position keeps its last value.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Asks the GPS provider for a fix at most every 5000 ms with a 0 m minimum distance,
            // so fixes keep coming even while the crew stands still.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver and the listener are inner objects holding this activity; left registered,
        // a destroyed activity would keep getting broadcasts and fixes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    void showLocationName() {
        String name = myApp.getLocationName();
        // A null name, as before any location was set, shows "Location : not set".
        textLocationName.setText("Location : " + (name != null ? name : "not set"));
    }

    void loadLocations() {
        List<String> names = new ArrayList<>();
        // location_seq is a TEXT column, so the order is textual: a seq of "10" sorts before "9".
        Cursor cursor = myDb.rawQuery("SELECT id, location_name FROM locations ORDER BY location_seq;", null);
        try {
            while (cursor.moveToNext()) {
                LocationModels location = new LocationModels();
                location.setId(cursor.getInt(cursor.getColumnIndex("id")));
                location.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
                locations.add(location);
                names.add(location.getLocationName());
            }
        } finally {
            // The cursor is closed in finally, so it is released even when a column read throws.
            cursor.close();
        }
        // The names list matches locations one for one; an empty table gives an empty spinner.
        spinnerLocation.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_singletext, R.id.textViewSpinnerLabel, names));
    }

    @Override
    public void onClick(View view) {
        // getSelectedItemPosition returns -1 when the spinner has no items, so this guard keeps
        // locations.get from throwing on an empty list.
        if (view.getId() == R.id.buttonSetLocation && spinnerLocation.getSelectedItemPosition() >= 0) {
            LocationModels location = locations.get(spinnerLocation.getSelectedItemPosition());
            // The chosen LocationModels goes to the task itself, so the reply saves the same id
            // and name that were sent even if the spinner changes meanwhile.
            new PatchLocation(location).execute(Constants.BASE_URL + Constants.ENDPOINT_PATCH_LOCATION, myApp.getToken());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays null for logout and for unknown ids: logout returns on its own, and unknown ids
        // fall through to super.
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.menu_checkpoint_data:
                screen = CheckpointDataActivity.class;
                break;
            case R.id.menu_beacon_received:
                screen = BeaconHistoryActivity.class;
                break;
            case R.id.menu_batch_checkpoint:
                screen = CheckpointBatchListActivity.class;
                break;
            case R.id.menu_batch_beacon:
                screen = BeaconBatchListActivity.class;
                break;
            case R.id.menu_cp_batch_history:
                screen = CPBatchActivity.class;
                break;
            case R.id.menu_beacon_batch_history:
                screen = BeaconBatchList.class;
                break;
            case R.id.menu_cp_history:
                screen = CheckpointListActivity.class;
                break;
            case R.id.menu_input_bib:
                screen = InputBibActivity.class;
                break;
            case R.id.menu_user_info:
                screen = UserInfoActivity.class;
                break;
            case R.id.menu_logout:
                // Returns at once; leaving the screen waits for the server's answer in
                // Logout.onPostExecute.
                new Logout().execute(Constants.BASE_URL + Constants.ENDPOINT_LOGOUT, myApp.getToken());
                return true;
        }
        if (screen != null) {
            startActivity(new Intent(this, screen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the tag_beacon rows with the server's tags. Parameters are the URL and the token.
     */
    class DownloadTags extends AsyncTask<String, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(String... params) {
            // No body is sent; the token is the only request data.
            return ApiResponse.post(params[0], params[1], null);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            response.printData();
            // Any status other than 200 leaves the stored tags as they were.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONArray tags = new JSONObject(response.getJsonResponse()).getJSONArray("data");
                    // The delete runs only after getJSONArray("data") succeeds, so an answer
                    // without a data array keeps the old tags; a tag missing "address" or "bib"
                    // throws mid-loop, leaving only the tags inserted before it.
                    myDb.Query("DELETE FROM tag_beacon;");
                    for (int i = 0; i < tags.length(); i++) {
                        JSONObject tag = tags.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        values.put("address", tag.getString("address"));
                        values.put("bib", tag.getString("bib"));
                        // Each row pairs a beacon address with the bib it stands for.
                        myDb.insert("tag_beacon", values);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the server the crew's checkpoint location; on 200 it is saved and enabled, so that
     * ReceiveBeacon records checkpoint passes at it.
     */
    class PatchLocation extends AsyncTask<String, Void, ApiResponse> {
        private LocationModels location;

        PatchLocation(LocationModels location) {
            this.location = location;
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            JSONObject data = new JSONObject();
            try {
                // The body is {"location_id": id}, the server id read from the locations table.
                data.put("location_id", location.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ApiResponse.post(params[0], params[1], data.toString());
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            response.printData();
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // Saved only after the server accepted the change, so the stored location and the
                // header follow the server's answer.
                myApp.saveLocation(location.getId(), location.getLocationName());
                // The location is saved before it is marked enabled.
                myApp.enableLocation(true);
                showLocationName();
            } else {
                // On any other status the stored location and the header stay as they were.
                Toast.makeText(MainActivity.this, "Location not changed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Ends the session on the server; on 200 the stored login is cleared and the login opens.
     */
    class Logout extends AsyncTask<String, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(String... params) {
            return ApiResponse.post(params[0], params[1], null);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // The login is cleared only on 200; a failed logout keeps both the session and
                // this screen.
                myApp.removeLogin();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                // finish takes the hub off the back stack, so Back from the login does not return
                // to it.
                finish();
            } else {
                Toast.makeText(MainActivity.this, "Logout failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
