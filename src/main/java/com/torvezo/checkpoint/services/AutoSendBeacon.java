/*
 * On each scheduled job run, uploads locally stored beacon sightings to a sync endpoint and tracks
 * their delivery in three SQLite tables. A run first collects rows from batches that are not yet
 * confirmed, for resending. It then groups up to 30 beacon_receive rows that were never batched
 * into a new batch_beacon row, with one batch_beacon_detail row each, and posts both sets as one
 * JSON array through UploadData. When the server answers, onPostExecute marks each returned beacon
 * and its detail rows with status 50, and marks the batch 50 only when every row sent for it came
 * back, otherwise 10. isBusy stays set from the start of a run until the upload finishes or the
 * run ends early, so overlapping runs return at once.
 */
package com.torvezo.checkpoint.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.AsyncTask;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.models.BatchBeaconDetailModels;
import com.torvezo.checkpoint.models.BeaconModels;
import com.torvezo.checkpoint.utils.ApiResponse;
import com.torvezo.checkpoint.utils.Constants;
import com.torvezo.checkpoint.utils.DbHelper;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoSendBeacon implements SmartScheduler.JobScheduledCallback {
    private Context mContext;
    private MyApplication myApp;
    private DbHelper myDb;
    /**
     * Set while a run or its upload is in progress, and cleared on the early exits below and at
     * the end of onPostExecute.
     */
    private boolean isBusy = false;


    public AutoSendBeacon(Context context) {
        this.mContext = context;
        this.myApp = MyApplication.getInstance();
        this.myDb = myApp.getHelper();
    }

    @Override
    public void onJobScheduled(Context context, Job job) {
        if (!isBusy) {
            isBusy = true;
            // Without a token there is nothing to put in the Authorization header, so the run
            // frees the job before it touches the database.
            if(myApp.getToken() == null){
                isBusy = false;
                return;
            }
            try{
                List<HashMap<String,String>> resendList = new ArrayList<>();

                // This runs before the new batch is created below, so it finds only batches from
                // earlier runs whose batch or detail status is not 50, with null counted as
                // unsent. Rows batched in this run therefore cannot appear twice in one payload.
                // At most 30 joined rows are resent per run.
                String selectBeaconQuery = "SELECT * FROM batch_beacon JOIN batch_beacon_detail ON(batch_beacon_detail.batch_id=batch_beacon.id) JOIN beacon_receive ON(beacon_receive.id=batch_beacon_detail.beacon_id) WHERE (batch_beacon.batch_status<>50 OR batch_beacon.batch_status IS NULL) AND (batch_beacon_detail.batch_status<>50 OR batch_beacon_detail.batch_status IS NULL) LIMIT 30;";
                Cursor databeaconsend = myDb.rawQuery(selectBeaconQuery,null);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String event_id = String.valueOf(myApp.getEventId());
                String crew_id = String.valueOf(myApp.getCrewId());
                String device_id = String.valueOf(myApp.getAppId());
                if (databeaconsend.moveToFirst()){
                    do {
                        HashMap<String, String> data = new HashMap<>();
                        BeaconModels beacon = new BeaconModels();
                        String address = databeaconsend.getString(databeaconsend.getColumnIndex("address"));
                        int beacon_id = databeaconsend.getInt(databeaconsend.getColumnIndex("id"));
                        double lat = databeaconsend.getDouble(databeaconsend.getColumnIndex("latitude"));
                        double lng = databeaconsend.getDouble(databeaconsend.getColumnIndex("longitude"));
                        long timeMillis = databeaconsend.getLong(databeaconsend.getColumnIndex("time"));
                        Date time = new Date(timeMillis);

                        beacon.setAddress(address);
                        beacon.setId(beacon_id);
                        beacon.setLat(lat);
                        beacon.setLon(lng);
                        beacon.setTime(time);

                        data.put("address", beacon.getAddress());
                        // Times are stored as epoch milliseconds and sent as text in the device's
                        // default time zone.
                        data.put("time", format.format(beacon.getTime()));
                        data.put("event_id", event_id);
                        data.put("app_id", device_id);
                        // Kept as the existing batch id, so a resent row stays tied to its old
                        // batch instead of getting a new one.
                        data.put("batch_id", databeaconsend.getString(databeaconsend.getColumnIndex("batch_id")));
                        data.put("id", String.valueOf(beacon.getId()));
                        data.put("lat", String.valueOf(beacon.getLat()));
                        data.put("lon", String.valueOf(beacon.getLon()));
                        data.put("crew_id", String.valueOf(crew_id));
                        resendList.add(data);
                    } while (databeaconsend.moveToNext());
                }
                databeaconsend.close();


                JSONObject beaconJson;
                JSONArray aryJson = new JSONArray();

                ArrayList<JSONObject> allJson = new ArrayList<>();
                ArrayList<BatchBeaconDetailModels> batchbeaconLogs = new ArrayList<>();
                // Rows that were never batched have a null beacon_status. Once batched below they
                // get 10 and drop out of this query, so this path puts each row into a batch at
                // most once.
                String selectbeaconquery = "SELECT * FROM beacon_receive WHERE beacon_status IS NULL LIMIT 30;";
                boolean hasData = false;
                Cursor dataBeacon = myDb.rawQuery(selectbeaconquery,null);
                if (dataBeacon.moveToFirst()){
                    hasData = true;
                    do {
                        beaconJson = new JSONObject();
                        BeaconModels beacon = new BeaconModels();
                        beacon.setId(dataBeacon.getInt(dataBeacon.getColumnIndex("id")));

                        long timeMillis = dataBeacon.getLong(dataBeacon.getColumnIndex("time"));
                        Date time = new Date(timeMillis);
                        beacon.setTime(time);
                        beacon.setAddress(dataBeacon.getString(dataBeacon.getColumnIndex("address")));
                        beacon.setLat(dataBeacon.getDouble(dataBeacon.getColumnIndex("latitude")));
                        beacon.setLon(dataBeacon.getDouble(dataBeacon.getColumnIndex("longitude")));


                        beaconJson.put("address", beacon.getAddress());
                        beaconJson.put("time", format.format(beacon.getTime()));
                        beaconJson.put("event_id", event_id);
                        beaconJson.put("app_id", device_id);
                        beaconJson.put("id", String.valueOf(beacon.getId()));
                        beaconJson.put("lat", String.valueOf(beacon.getLat()));
                        beaconJson.put("lon", String.valueOf(beacon.getLon()));
                        beaconJson.put("crew_id", String.valueOf(crew_id));

                        allJson.add(beaconJson);

                        BatchBeaconDetailModels batchlogs = new BatchBeaconDetailModels();
                        batchlogs.setBeacon_id(beacon.getId());
                        batchbeaconLogs.add(batchlogs);
                    } while (dataBeacon.moveToNext());
                }
                dataBeacon.close();

                // When no new rows were found, no batch row is created, but the resend list can
                // still produce an upload.
                if(hasData){
                    int seq = 1;
                    //cari seq terakhir supaya tak duplicate
                    String selectSeqQuery = "SELECT * FROM batch_beacon ORDER BY seq DESC;";
                    Cursor seqCursor = myDb.rawQuery(selectSeqQuery,null);
                    if (seqCursor.moveToFirst()) {
                        // Continues from the highest existing seq, e.g. a top seq of 7 gives 8. An
                        // empty table leaves seq at 1.
                        seq = seqCursor.getInt(seqCursor.getColumnIndex("seq")) + 1;
                    }
                    seqCursor.close();


                    //insert batch into DB Local
                    ContentValues batchValues = new ContentValues();
                    batchValues.put("seq", seq);
                    Date dateCreated = new Date();
                    batchValues.put("created", dateCreated.getTime());
                    // The row id returned here becomes batch_id in both the JSON rows and the
                    // detail rows, and it is the key that the server's reply is matched on.
                    long batch_id = myDb.insert("batch_beacon", batchValues);

                    // add into another JSONObject to be send to rest api
                    for (int i = 0; i < allJson.size(); i++) {
                        JSONObject jobj = allJson.get(i);
                        jobj.put("batch_id", batch_id);
                        aryJson.put(jobj);
                    }

                    //insert batch detail
                    for (int a = 0;a < batchbeaconLogs.size();a++){
                        int beaconId = batchbeaconLogs.get(a).getBeacon_id();
                        ContentValues batchDetailValues = new ContentValues();
                        batchDetailValues.put("batch_id", batch_id);
                        batchDetailValues.put("beacon_id", beaconId);
                        long created = new Date().getTime();
                        batchDetailValues.put("created", created);
                        myDb.insert("batch_beacon_detail", batchDetailValues);

                        //ubah beacon_status to '10' on another table, beacon_receive
                        ContentValues beaconValues = new ContentValues();
                        beaconValues.put("beacon_status", "10");
                        beaconValues.put("updated", created);
                        myDb.update("beacon_receive", beaconValues, "id=?", new String[]{String.valueOf(beaconId)});
                    }
                }

                // Rebuilds each resend row as JSON with the batch_id it already has and appends it
                // after the new batch's rows, so one payload can mix several batches.
                for (int i = 0; i < resendList.size(); i++) {
                    JSONObject resendJson = new JSONObject();

                    resendJson.put("address", resendList.get(i).get("address"));
                    resendJson.put("time", resendList.get(i).get("time"));
                    resendJson.put("event_id", resendList.get(i).get("event_id"));
                    resendJson.put("app_id", resendList.get(i).get("app_id"));
                    resendJson.put("batch_id", resendList.get(i).get("batch_id"));
                    resendJson.put("id", String.valueOf(resendList.get(i).get("id")));
                    resendJson.put("lat", String.valueOf(resendList.get(i).get("lat")));
                    resendJson.put("lon", String.valueOf(resendList.get(i).get("lon")));
                    resendJson.put("crew_id", resendList.get(i).get("crew_id"));

                    aryJson.put(resendJson);
                }

                // An empty payload serializes as [], so no task starts and the job is freed here.
                // Otherwise isBusy stays set until UploadData finishes.
                if(!aryJson.toString().equals("[]")){
                    String auth = myApp.getToken();
                    // doInBackground reads these by position: the URL, the JSON payload, then the
                    // token, which is sent unchanged as the Authorization header.
                    new UploadData().execute(Constants.BASE_URL + Constants.ENDPOINT_SYNC_BEACON, aryJson.toString(),auth);
                }else{
                    isBusy = false;
                }
            }catch (SQLiteCantOpenDatabaseException sqx){
                sqx.printStackTrace();
                isBusy = false;
            }catch (JSONException je){
                je.printStackTrace();
                isBusy = false;
            }
        }
    }

    /**
     * Posts the payload off the main thread and applies the server's confirmations afterwards. It
     * counts the rows per batch first so that onPostExecute can tell a complete batch from a
     * partial one.
     */
    class UploadData extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Keyed data_<batch_id> with the number of payload rows for that batch, e.g. three rows of
         * batch 4 and two of batch 5 give data_4=3 and data_5=2.
         */
        private HashMap<String, Integer> listTotalData = new HashMap<String,Integer>();

        @Override
        protected ApiResponse doInBackground(String... strings) {

            ApiResponse apiResponse = new ApiResponse();
            listTotalData.clear();
            try {
                // Parses the same string that is posted, so the counts match exactly what the
                // server receives.
                JSONArray jsonData = new JSONArray(strings[1]);
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject dataobj = jsonData.getJSONObject(i);
                    String batch_id = dataobj.getString("batch_id");

                    if(listTotalData.containsKey("data_" + batch_id)){
                        int keyval = listTotalData.get("data_" + batch_id);
                        listTotalData.put("data_" + batch_id, keyval + 1);
                    }else{
                        listTotalData.put("data_" + batch_id,1);
                    }
                }

                URL url = new URL(strings[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                String data = strings[1];
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", strings[2]);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                int statusCode = conn.getResponseCode();
                apiResponse.setStatusCode(statusCode);
                InputStreamReader streamReader;
                // A non-200 reply is read from the error stream, so its body still reaches
                // ApiResponse for printing.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    streamReader = new InputStreamReader(conn.getErrorStream(), "utf-8");
                } else {
                    streamReader = new InputStreamReader(conn.getInputStream(), "utf-8");
                }

                BufferedReader br = new BufferedReader(streamReader);
                StringBuilder sb = new StringBuilder();
                String line;

                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();

                String responseJson = sb.toString();

                apiResponse.setJsonResponse(responseJson);

            } catch (Exception ex) {
                // Any failure, from parsing to the network, is only logged. The response keeps
                // only what was set before the failure, and onPostExecute changes no rows unless
                // the status is 200.
                ex.printStackTrace();
            }

            return apiResponse;
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            super.onPostExecute(apiResponse);
            apiResponse.printData();
            // Only a 200 reply with a body is applied. Anything else leaves every row as it was,
            // so all unconfirmed rows stay eligible for resending.
            if (apiResponse.getStatusCode() == HttpURLConnection.HTTP_OK && apiResponse.getJsonResponse().length() > 0) {
                try {
                    JSONObject json = new JSONObject(apiResponse.getJsonResponse());
                    // Expects result to map each batch id to an array of objects that carry
                    // local_id and server_id, one per stored beacon.
                    JSONObject result = json.getJSONObject("result");
                    JSONArray jsonArray = result.names();
                    for(int a = 0;a < jsonArray.length();a++){
                        JSONArray jsonChild = result.getJSONArray(jsonArray.getString(a));
                        int b_id = Integer.parseInt(jsonArray.getString(a));
                        int b_status = 10; //sending data
                        // Compares how many rows the server confirmed for this batch with how many
                        // were sent. data_4=3 with three entries sets batch 4 to 50, while
                        // data_5=2 with one entry leaves batch 5 at 10, so the resend query finds
                        // it again.
                        if(jsonChild.length() == listTotalData.get("data_" + jsonArray.getString(a))){
                            b_status = 50; //batch successfully sent
                        }
                        ContentValues batchbeaconvalue = new ContentValues();
                        batchbeaconvalue.put("batch_status",b_status);
                        Date dt = new Date();
                        batchbeaconvalue.put("updated", dt.getTime());
                        myDb.update("batch_beacon", batchbeaconvalue, "id=?", new String[]{String.valueOf(b_id)});

                        for (int b = 0; b < jsonChild.length();b++){
                            JSONObject objectChild = jsonChild.getJSONObject(b);
                            String beacon_id = objectChild.getString("local_id");
                            String serverid = objectChild.getString("server_id");

                            ContentValues beaconValues = new ContentValues();
                            beaconValues.put("server_id", serverid);
                            Date date = new Date();
                            beaconValues.put("updated", date.getTime());
                            beaconValues.put("beacon_status", 50);
                            // Each confirmed beacon gets 50 and its server id on its own, so in a
                            // partial batch only the unconfirmed rows are resent.
                            myDb.update("beacon_receive", beaconValues, "id=?", new String[]{String.valueOf(beacon_id)});

                            ContentValues batchDValues = new ContentValues();
                            batchDValues.put("server_id", serverid);
                            batchDValues.put("batch_status", 50);
                            Date nowdate = new Date();
                            batchDValues.put("updated", nowdate.getTime());
                            // Matched by beacon_id rather than by batch, so every detail row that
                            // refers to this beacon is marked sent.
                            myDb.update("batch_beacon_detail", batchDValues, "beacon_id=?", new String[]{String.valueOf(beacon_id)});
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // A refused or failed upload also frees the job, so a later run resends the batches.
            isBusy = false;
        }
    }
}
