/*
 * Opens an osmdroid map centred on one point with a single titled marker. The point comes from the
 * intent when it carries "latitude", otherwise from the position MyApplication saved as strings.
 * Resume and pause are forwarded to the MapView, and the toolbar's up arrow closes the screen.
 */
package com.torvezo.checkpoint.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.R;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Shows one point on an OpenStreetMap view with a marker: a checkpoint row's ("info", "latitude",
 * "longitude" extras), or else the crew's own saved position.
 */
public class MapOsmActivity extends AppCompatActivity {

    MapView mapView;
    MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tile server asks every client to name itself.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        setContentView(R.layout.activity_map_osm);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Map");

        myApp = MyApplication.getInstance();

        double latitude, longitude;
        String info;
        // Only "latitude" is tested; an intent without "longitude" falls back to 0 for it.
        if (getIntent().hasExtra("latitude")) {
            latitude = getIntent().getDoubleExtra("latitude", 0);
            longitude = getIntent().getDoubleExtra("longitude", 0);
            info = getIntent().getStringExtra("info");
        } else {
            // With no fix saved yet the map opens at 0,0.
            String savedLatitude = myApp.getLatitude(), savedLongitude = myApp.getLongitude();
            // A saved value that is not a number makes parseDouble throw NumberFormatException.
            latitude = savedLatitude != null ? Double.parseDouble(savedLatitude) : 0;
            longitude = savedLongitude != null ? Double.parseDouble(savedLongitude) : 0;
            info = "My location";
        }
        GeoPoint point = new GeoPoint(latitude, longitude);

        mapView = findViewById(R.id.mapView);
        mapView.setMultiTouchControls(true);
        // At zoom level 17 the map shows the streets around the point.
        mapView.getController().setZoom(17.0);
        mapView.getController().setCenter(point);

        Marker marker = new Marker(mapView);
        marker.setPosition(point);
        marker.setTitle(info);
        mapView.getOverlays().add(marker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView follows the activity's lifecycle only through these calls: it resumes after
        // super and pauses before it.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // After finish the call still falls through to super, whose result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
