/*
 * Turns Bluetooth LE scan results into local database rows, keyed by each device's MAC address.
 * Each scheduler run starts a scan, and a sighting is recorded only while the application holds a
 * token. With location enabled, an address listed in tag_beacon becomes a checkpoint row carrying
 * its bib, location and event. Otherwise every address goes into beacon_receive. A repeat sighting
 * within 10 seconds of the address's latest row refreshes that row instead of adding one, and each
 * new row is announced by a local broadcast.
 */
package com.torvezo.checkpoint.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.utils.DbHelper;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class digunakan untuk checkpoint (baca sinyal beacon dan simpan ke table checkpoint atau beacon_receive)
 */

public class ReceiveBeacon implements SmartScheduler.JobScheduledCallback {
    /**
     * Set when a scan starts and cleared after a scan result with a token is handled; while it is
     * set, scheduler runs do nothing.
     */
    boolean isPeriodicBusy = false;

    String[] blocked_Addr =  {"3D:A6:A5:F4:5F:16","18:6C:48:63:C7:34","3F:F0:01:5E:A9:BA"};
    Context context;
    BluetoothAdapter adapter;
    String token = "";
    boolean isTagsLoaded = false;

    DbHelper myDb;

    MyApplication myApp;

    /**
     * BluetoothManager.getAdapter returns null on a device without Bluetooth.
     */
    public ReceiveBeacon(Context context){
        this.context = context;

        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        myApp = MyApplication.getInstance();
        // Every query below goes through this helper's database handle, so DbHelper.Open must have
        // run before any scan result arrives.
        myDb = myApp.getHelper();
    }

    @Override
    public void onJobScheduled(Context context, Job job) {
        Log.d("SchedulerBeaconRun","ok");
        // A null job is ignored, and a set busy flag means a scan was already started, so
        // startLeScan is not called again.
        if(job!=null){
            if(!isPeriodicBusy){
                isPeriodicBusy=true;
                adapter.startLeScan(mLeScan);
            }
        }
    }

    /**
     * The adapter calls this for each advertisement it sees, so one device is reported many times;
     * the 10-second rule below keeps those reports to one row.
     */
    private BluetoothAdapter.LeScanCallback mLeScan = new BluetoothAdapter.LeScanCallback(){
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String token = myApp.getToken();
            // With no token the result is dropped entirely and isPeriodicBusy is left unchanged.
            if (token!=null && token.length()>0) {

                final String address = device.getAddress();
                device.getName();


                // One timestamp feeds time, created, last_seen, updated and time_human, so all
                // columns of a row agree.
                Date dateChecked = new Date();

                Log.d("ReceiveBeacon", "Data yg diterima : " + address);

                token = myApp.getToken();
                // Location, event and coordinates are read at each sighting, not when the scan
                // started.
                int locationId = myApp.getLocationId();
                int eventId = myApp.getEventId();
                String lat = myApp.getLatitude();
                String lng = myApp.getLongitude();

                if(token!=null){
                    if(myApp.isLocationEnable()){

//                        cek pada tabel checkpoint, apakah ada tag dalam range <10s dari data old
                        long time =0;
                        long lastId = -1;
                        Cursor cursor=null;
                        // If the database cannot be opened, time stays 0 and the sighting is
                        // handled as if the address had no earlier row.
                        try {
                            cursor = myDb.rawQuery("SELECT id,time FROM checkpoint WHERE address=? ORDER BY time DESC LIMIT 1;", new String[]{address});
                            if(cursor.getCount()>0) {
                                if (cursor.moveToFirst()) {
                                    time = cursor.getLong(cursor.getColumnIndex("time"));
                                    lastId = cursor.getLong(cursor.getColumnIndex("id"));
                                }
                            }
                        } catch (SQLiteCantOpenDatabaseException ex) {
                        } finally {
                            if(cursor!=null) {
                                try {
                                    cursor.close();
                                } catch (SQLiteCantOpenDatabaseException ex) {
                                }
                            }


                        }

                        // time is 0 when there is no earlier row, so the first sighting of an
                        // address always goes on to the tag lookup.
                        if (time>0){
                            // Both times are cut to whole seconds before subtracting. Stored 5100
                            // ms and now 14900 ms give 14 - 5 = 9, so the row is refreshed. Stored
                            // 5900 ms and now 15100 ms give 15 - 5 = 10, so a new row follows,
                            // although only 9.2 s passed.
                            try {
                                // cek time, apakah lebih besar 10 detik atau tidak
                                if (((dateChecked.getTime() / 1000L - time / 1000L) < 10)) {
                                    ContentValues values = new ContentValues();
                                    values.put("last_seen", dateChecked.getTime());
                                    values.put("updated", dateChecked.getTime());
                                    try{
                                        // Extends the existing row by id, so a tag that lingers
                                        // near the reader stays a single checkpoint.
                                        myDb.update("checkpoint", values, "id=?", new String[]{String.valueOf(lastId)});
                                    }catch(SQLiteCantOpenDatabaseException ex){
                                        ex.printStackTrace();
                                    }

                                    // This return skips the reset at the end of the callback, so
                                    // the flag is cleared here.
                                    isPeriodicBusy=false;
                                    return;
                                }
                            }catch (SQLiteCantOpenDatabaseException e){
                                e.printStackTrace();
                                isPeriodicBusy=false;
                                return;
                            }

                        }

                        cursor=null;
                        try {
                            // An address with no tag_beacon row produces no checkpoint and no
                            // broadcast.
                            cursor = myDb.rawQuery("SELECT * FROM tag_beacon WHERE address = ? ", new String[]{address});
                            if (cursor.moveToFirst()) {
                                String bib = cursor.getString(cursor.getColumnIndex("bib"));

                                // time_human uses the device's default time zone; time keeps epoch
                                // milliseconds.
                                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                ContentValues values = new ContentValues();
                                values.put("bib", bib);
                                values.put("location_id", locationId);
                                values.put("address", address);
                                values.put("source", 2);
                                values.put("time", dateChecked.getTime());
                                values.put("time_human", dt.format(dateChecked));
                                values.put("created", dateChecked.getTime());
                                values.put("type", "in");
                                values.put("event_id", eventId);
                                if (lat != null) {
                                    values.put("latitude", lat);
                                }
                                if (lng != null) {
                                    values.put("longitude", lng);
                                }

                                // The returned row id is not checked, so the broadcast below is
                                // sent even when insert reports -1.
                                myDb.insert("checkpoint", values);


                                //update list check point
                                Intent intentRefreshBeaconLists = new Intent("com.torvezo.checkpoint.action.refresh_list_beacon");
                                // last_bib_in and the fixed Address "CP" mark a checkpoint entry;
                                // message is the bib, a comma and the formatted time.
                                intentRefreshBeaconLists.putExtra("last_bib_in", true);
                                intentRefreshBeaconLists.putExtra("Address", "CP");
                                intentRefreshBeaconLists.putExtra("message", bib + " , " + dt.format(dateChecked));
                                LocalBroadcastManager.getInstance(myApp.getApplicationContext()).sendBroadcast(intentRefreshBeaconLists);


                            }
                        } catch (SQLiteCantOpenDatabaseException ex) {
                        } finally {
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (SQLiteCantOpenDatabaseException ex) {
                                }
                            }
                        }
                    }else{
                        Cursor cursor=null;
//                      cek pada tabel beaconReceive, apakah ada tag dalam range <10s dari data old
                        long time =0;
                        long lastId = -1;

                        try {
                            cursor = myDb.rawQuery("SELECT * FROM beacon_receive WHERE address=? ORDER BY time DESC LIMIT 1;", new String[]{address});
                            if(cursor.getCount()>0) {
                                if (cursor.moveToFirst()) {
                                    // Here the stored time becomes seconds as it is read, so a
                                    // stored value below 1000 ms turns into 0 and counts as no
                                    // earlier row.
                                    time = cursor.getLong(cursor.getColumnIndex("time")) / 1000l;
                                    lastId = cursor.getLong(cursor.getColumnIndex("id"));
                                }
                            }
                            // Same whole-second test: stored 5100 ms reads as 5, now 14900 ms
                            // gives 14, and the difference of 9 refreshes the row.
                            if ((time>0) && ((dateChecked.getTime()/1000L - time  ) < 10)) {
                                ContentValues values = new ContentValues();
                                values.put("last_seen", dateChecked.getTime());
                                values.put("updated", dateChecked.getTime());
                                try {
                                    myDb.update("beacon_receive", values, "id=?", new String[]{String.valueOf(lastId)});
                                }catch(SQLiteCantOpenDatabaseException ex){
                                    ex.printStackTrace();
                                }
                            }else{
                                ContentValues values = new ContentValues();
                                values.put("address", address);
                                values.put("time", dateChecked.getTime());
                                values.put("created", dateChecked.getTime());
                                values.put("latitude",myApp.getLatitude());
                                values.put("longitude",myApp.getLongitude());
                                try{
                                    myDb.insert("beacon_receive", values);
                                    //refresh list
                                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(myApp.getApplicationContext());
                                    // Unlike the checkpoint path's fixed "CP", Address here
                                    // carries the device's own address, and the broadcast is sent
                                    // only if insert did not throw.
                                    Intent intent = new Intent("com.torvezo.checkpoint.action.refresh_list_beacon");
                                    intent.putExtra("Address",address);
                                    localBroadcastManager.sendBroadcast(intent);
                                }catch(SQLiteCantOpenDatabaseException ex){
                                    ex.printStackTrace();
                                }
                            }
                        }finally {
                            if(cursor!=null) {
                                cursor.close();
                            }

                        }
                    }
                }


                // Reached after every handled result with a token, except the early returns, which
                // clear the flag themselves; the next scheduler run can then start a scan.
                isPeriodicBusy=false;

            }

        }
    };



}
