/*
 * Shows the app version, requires a Bluetooth adapter, asks to turn Bluetooth on and for any
 * missing location and storage permissions, and after five seconds sends the user on according to
 * the stored session. A stored token and event name lead to MainActivity; a token without an event
 * name leads to SelectEventActivity; anything else leads to LoginActivity. The Bluetooth and
 * permission dialogs are not waited for. onDestroy cancels the delayed routing, so it never fires
 * after the splash has gone.
 */
package com.torvezo.checkpoint.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.torvezo.checkpoint.MainActivity;
import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.R;

import java.util.ArrayList;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SplashActivity extends AppCompatActivity {

    private TextView appVersion;
    MyApplication app;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Request code sent with the enable-Bluetooth intent; this class does not read the result.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_ENABLE_COARSE_LOC = 2;
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        appVersion = findViewById(R.id.textViewAppVersion);
        appVersion.setText("V_"+ "2.0");

        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Without an adapter the screen closes before anything is scheduled, so no routing happens
        // at all.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Your system not support bluetooth.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The enable request does not block either; routing goes ahead whether the user agrees or
        // not.
        if (!bluetoothAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        }

        // The permission request does not block either; denial does not stop the routing. The
        // missing permissions are asked for in one request, as the system shows one at a time.
        ArrayList<String> missing = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missing.add(ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing.add(WRITE_EXTERNAL_STORAGE);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_ENABLE_COARSE_LOC);
        }

        // Runs 5000 ms after onCreate, whether or not the dialogs above were answered, unless
        // the splash is left first.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                app = MyApplication.getInstance();
                try {
                    String token = app.getToken();
                    String eventName = app.getEventName();


                    Log.d("SPlash check", "VL token set " + (token != null && token.length() > 0) + " - event id " + eventName);

                    // Example: token "abc" with an empty event name opens SelectEventActivity; an
                    // empty token opens login whatever the event name; both non-empty open
                    // MainActivity.
                    if (token.length() == 0 || eventName.length()==0 ){
                        if (token.length() > 0 && eventName.length() <= 0) {
                            // Redirect to Select Event
                            startActivity(new Intent(SplashActivity.this, SelectEventActivity.class));
                        }else {
                            // Redirect to login
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        }

                    } else {
                        // Redirect to Mainactivity
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));

                    }
                }catch (NullPointerException e) {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    e.printStackTrace();
                }

                // Closing the splash keeps Back on the next screen from returning to it.
                finish();


            }
        }, 5000);

    }

    @Override
    protected void onDestroy() {
        // Removes the pending routing runnable so it cannot start a screen after this one is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


}
