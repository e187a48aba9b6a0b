/*
 * Uploads locally stored checkpoint records to the sync endpoint each time the scheduler fires,
 * and records which ones the server confirmed. A run first collects up to 30 entries from batches
 * not yet confirmed. It then groups up to 20 never-batched checkpoints into a new batch header
 * with detail rows and marks them status 10. Both sets are merged into one JSON array and posted
 * by the UploadData AsyncTask. In onPostExecute, the per-batch counts taken during upload are
 * compared with the server's returned id pairs to set status 10 or 50. The isBusy flag spans that
 * whole path, so a new run cannot start while an upload is still in flight.
 */
package com.torvezo.checkpoint.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.AsyncTask;
import android.util.Log;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.models.BatchDetailModels;
import com.torvezo.checkpoint.models.CheckpointModels;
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

/**
 * One instance is registered as the scheduler callback, and its fields carry state between
 * successive runs.
 */
public class AutoSendCheckpoint implements SmartScheduler.JobScheduledCallback {
    private Context mContext;
    /**
     * True from the start of a run until the run ends without an upload or the upload's
     * onPostExecute finishes; a run that finds it true only logs and returns.
     */
    private boolean isBusy;
    private MyApplication myApp;
    /**
     * Database helper taken from the application singleton; every query and update in this class
     * goes through it.
     */
    private DbHelper myDb;

    public AutoSendCheckpoint(Context context) {
        isBusy = false;
        mContext = context;
        myApp = MyApplication.getInstance();
        myDb = myApp.getHelper();
    }

    @Override
    public void onJobScheduled(Context context, Job job) {
        Log.d("AutoSendCP", "running at "+new SimpleDateFormat("yyMMdd HHmmss").format(new Date()));


        if(isBusy == false) {
            isBusy = true;
            // Without a token nothing can be sent, so the flag is cleared at once and the next
            // scheduled run tries again.
            if(myApp.getToken() == null) {
                Log.d("AutoSendCp","Not login");
                isBusy = false;
                return;
            }
            // Send pending checkpoints
            List<HashMap<String,String>> resendList = new ArrayList<>();
            // Crew and app ids are read once per run and stamped on every entry, new or resent.
            String crewId = String.valueOf(myApp.getCrewId());
            String appId = String.valueOf(myApp.getAppId());

            // Only a failure to open the database is caught here; it also clears the flag.
            try {
                // Batched checkpoints not yet confirmed by the server
                Cursor cursor = myDb.rawQuery(
                        "SELECT * FROM batch_checkpoint JOIN batch_checkpoint_detail " +
                        "ON(batch_checkpoint.id=batch_checkpoint_detail.batch_id) "+
                        "JOIN checkpoint ON(checkpoint.id=batch_checkpoint_detail.checkpoint_id) "+
                        "WHERE (batch_checkpoint.status_batch<>50 OR batch_checkpoint.status_batch IS NULL) "+
                        " AND (batch_checkpoint_detail.batch_status<>50 OR batch_checkpoint_detail.batch_status IS NULL) LIMIT 30;", null);
                // Status 50 means server-confirmed, so any batch or detail row with another status
                // or NULL is resent. This query runs before the new batch is created, so
                // checkpoints batched in this same run are not sent twice in one payload.
                try {
                    Log.d("AutoSendCP", "Cursor cp count " + cursor.getColumnCount() + " "+cursor.getCount());
                    // An empty result makes moveToFirst return false and skips the loop.
                    if(cursor.moveToFirst()) {
                        do {
                            CheckpointModels row = new CheckpointModels();
                            row.setBib(cursor.getString(cursor.getColumnIndex("bib")));
                            // time and last_seen are stored as epoch milliseconds and later
                            // formatted in the device's default zone; for example, 0 in a UTC zone
                            // becomes "1970-01-01 00:00:00".
                            row.setTime(new Date(cursor.getLong(cursor.getColumnIndex("time"))));
                            row.setLast_seen(new Date(cursor.getLong(cursor.getColumnIndex("last_seen"))));

                            String eventId = cursor.getString(cursor.getColumnIndex("event_id"));
                            row.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                            row.setType(cursor.getString(cursor.getColumnIndex("type")));
                            row.setId(cursor.getInt(cursor.getColumnIndex("id")));
                            row.setLat(cursor.getDouble(cursor.getColumnIndex("latitude")));
                            row.setLon(cursor.getDouble(cursor.getColumnIndex("longitude")));
                            row.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));

                            // Resend entries are kept as string maps and only turned into JSON
                            // after the new-batch step, so they land after the new entries in the
                            // payload.
                            HashMap<String,String> data = new HashMap<>();
                            data.put("bib", row.getBib());
                            data.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(row.getTime()));
                            data.put("type", row.getType());
                            data.put("id", String.valueOf(row.getId()));
                            data.put("lat", String.valueOf(row.getLat()));
                            data.put("lon", String.valueOf(row.getLon()));
                            data.put("batch_id", String.valueOf(cursor.getString(cursor.getColumnIndex("batch_id"))));

                            data.put("crew_id", crewId);
                            data.put("app_id", appId);
                            data.put("event_id", eventId);
                            data.put("address", row.getAddress());
                            data.put("last_seen", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(row.getLast_seen()));
                            data.put("loc_id",  String.valueOf(row.getLocationId()));

                            resendList.add(data);
                        } while (cursor.moveToNext());
                    }
                } catch (CursorIndexOutOfBoundsException ex){
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Receives the new entries first, then the resend entries, so one request carries
                // at most 20 + 30 = 50 entries.
                JSONArray payload = new JSONArray();
                List<JSONObject> jsonObjList = new ArrayList<>();
                // One detail per new checkpoint, added even when building its JSON failed; such a
                // checkpoint is still batched here and is sent later through the resend query.
                List<BatchDetailModels> details = new ArrayList<>();
                // Checkpoints not yet assigned to a batch
                boolean hasNewCheckpoints = false;
                // A NULL checkpoint_status means the row was never put in a batch; at most 20 are
                // taken per run.
                Cursor newCursor = myDb.rawQuery("SELECT * FROM checkpoint WHERE checkpoint_status IS NULL LIMIT 20;",
                        null);
                try {
                    if (newCursor.moveToFirst()) {
                        // Set only when at least one row exists, so no empty batch header is ever
                        // inserted.
                        hasNewCheckpoints = true;
                        do {
                            JSONObject j = new JSONObject();
                            CheckpointModels row = new CheckpointModels();
                            row.setBib(newCursor.getString(newCursor.getColumnIndex("bib")));
                            row.setTime(new Date(newCursor.getLong(newCursor.getColumnIndex("time"))));
                            row.setLast_seen(new Date(newCursor.getLong(newCursor.getColumnIndex("last_seen"))));

                            String eventId = newCursor.getString(newCursor.getColumnIndex("event_id"));
                            row.setAddress(newCursor.getString(newCursor.getColumnIndex("address")));
                            row.setType(newCursor.getString(newCursor.getColumnIndex("type")));
                            row.setId(newCursor.getInt(newCursor.getColumnIndex("id")));
                            row.setLat(newCursor.getDouble(newCursor.getColumnIndex("latitude")));
                            row.setLon(newCursor.getDouble(newCursor.getColumnIndex("longitude")));
                            row.setLocationId(newCursor.getInt(newCursor.getColumnIndex("location_id")));

                            try {
                                j.put("bib", row.getBib());
                                j.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(row.getTime()));
                                j.put("type",row.getType());
                                j.put("id",String.valueOf(row.getId()));
                                j.put("lat",String.valueOf(row.getLat()));
                                j.put("lon",String.valueOf(row.getLon()));
                                j.put("address", row.getAddress());
                                j.put("last_seen",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(row.getLast_seen()));
                                j.put("crew_id",crewId);
                                j.put("app_id",appId);
                                j.put("event_id", eventId);
                                j.put("loc_id", row.getLocationId());
                                jsonObjList.add(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            BatchDetailModels detail = new BatchDetailModels();
                            detail.setCheckpoint_id(row.getId());
                            details.add(detail);

                        } while (newCursor.moveToNext());
                    }
                } catch(CursorIndexOutOfBoundsException c){
                    c.printStackTrace();
                } finally {
                    if(newCursor != null) {
                        newCursor.close();
                    }
                }

                if (hasNewCheckpoints) {
                    // Find the next batch sequence
                    Cursor seqCursor = null;
                    // Stays 1 when batch_checkpoint is empty; otherwise it becomes the highest
                    // batch_seq plus one, e.g. 7 gives 8.
                    int batchId = 1;
                    try {
                        // Descending order puts the maximum first, so only that row is read.
                        seqCursor = myDb.rawQuery( "SELECT batch_seq FROM batch_checkpoint ORDER BY batch_seq DESC", null);
                        try {
                            // Only the first, highest row is read.
                            if(seqCursor.moveToFirst()) {
                                batchId = seqCursor.getInt(seqCursor.getColumnIndex("batch_seq"))+1;
                                Log.d("New BatchSeq ", "ID "+batchId);
                            }
                        } catch (CursorIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                    } finally {
                        if (seqCursor != null) {
                            seqCursor.close();
                        }
                    }

                    // Save Batch Checkpoint / header
                    ContentValues header = new ContentValues();
                    header.put("batch_seq", batchId);
                    header.put("created", new Date().getTime());

                    // The returned row id, not batch_seq, becomes the batch_id sent to the server
                    // and written into each detail row.
                    long bId = myDb.insert("batch_checkpoint", header);

                    // Attach the new batch id to the checkpoint data
                    for(int k=0; k < jsonObjList.size(); k++) {
                        JSONObject jO = jsonObjList.get(k);
                        try {
                            jO.put("batch_id", bId);
                            payload.put(jO);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //insert batch detail and change checkpoint status
                    for(int l=0; l < details.size(); l++) {
                        BatchDetailModels detail = details.get(l);
                        int cpID = detail.getCheckpoint_id();
                        ContentValues values = new ContentValues();
                        values.put("checkpoint_id", cpID);
                        values.put("batch_id", bId);
                        // The same timestamp serves as the detail's created time and the
                        // checkpoint's updated time.
                        long cCreated = new Date().getTime();
                        values.put("created", cCreated);
                        myDb.insert("batch_checkpoint_detail", values);
                        //update Checkpoint Status
                        ContentValues update = new ContentValues();
                        update.put("checkpoint_status", "10");
                        update.put("updated", cCreated);
                        myDb.update("checkpoint", update, "id=?",
                                new String[]{String.valueOf(cpID)});
                    }
                }

                // Append to check point tracking data
                for(int i=0; i<resendList.size(); i++) {
                    try {
                        JSONObject j = new JSONObject();
                        j.put("bib", resendList.get(i).get("bib"));
                        j.put("time", resendList.get(i).get("time"));
                        j.put("type", resendList.get(i).get("type"));
                        j.put("id", resendList.get(i).get("id"));
                        j.put("lat", resendList.get(i).get("lat"));
                        j.put("lon", resendList.get(i).get("lon"));
                        j.put("loc_id", resendList.get(i).get("loc_id"));
                        j.put("crew_id",resendList.get(i).get("crew_id"));
                        j.put("app_id",resendList.get(i).get("app_id"));
                        j.put("event_id", resendList.get(i).get("event_id"));
                        j.put("batch_id", resendList.get(i).get("batch_id"));
                        j.put("address", resendList.get(i).get("address"));
                        j.put("last_seen", resendList.get(i).get("last_seen"));

                        payload.put(j);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.d("Scheduler Send CP ",payload.toString());

                // Comparing the text with "[]" detects an array with no entries; in that case
                // nothing is posted and the flag is released here.
                if(!payload.toString().equals("[]")) {

                    String bearer = myApp.getToken();

                    // The parameters are read by position in doInBackground: URL, JSON body,
                    // token. isBusy stays true until onPostExecute.
                    new UploadData().execute(
                            Constants.BASE_URL + Constants.ENDPOINT_SYNC_CHECKPOINT,
                            payload.toString(),
                            bearer);
                } else {
                    isBusy = false;
                }
            } catch (SQLiteCantOpenDatabaseException ex) {
                ex.printStackTrace();
                isBusy = false;
            }
        } else {
            // An upload from an earlier run is still pending, so this run does nothing.
            Log.d("AutoSend CP","Busy");
        }
    }

    /**
     * Inner class, so it writes through the outer helper and clears the outer isBusy flag when
     * done.
     */
    class UploadData extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Maps "data_" plus a batch id to the number of entries sent for that batch. It is filled
         * in doInBackground and read in onPostExecute; for example, two entries for batch 5 and
         * one for batch 6 give data_5=2 and data_6=1.
         */
        private HashMap<String,Integer> listTotalData = new HashMap<>();

        @Override
        protected ApiResponse doInBackground(String... params) {
            ApiResponse response = new ApiResponse();

            listTotalData.clear();

            try {
                // The body is parsed back from text only to count entries per batch before sending
                // it.
                JSONArray jsonData = new JSONArray(params[1]);

                for(int x = 0; x < jsonData.length(); x++) {
                    JSONObject jOb = jsonData.getJSONObject(x);
                    // New entries hold batch_id as a number and resent ones as text; getString
                    // turns both into the same text, so their counts share one key.
                    String batchId = jOb.getString("batch_id");
                    // Count the entries sent per batch
                    if(listTotalData.containsKey("data_"+batchId)) {
                        int totData = listTotalData.get("data_"+batchId);
                        listTotalData.put("data_"+batchId, totData + 1);
                    } else {
                        listTotalData.put("data_"+batchId, 1);
                    }
                    for(String i: listTotalData.keySet()) {
                        Log.d("AutoSendCP","Keys : "+i+";; "+String.valueOf(listTotalData.get(i)));
                    }
                }

                URL url = new URL(params[0]);
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setRequestMethod("POST");
                httpCon.setDoOutput(true);
                httpCon.setDoInput(true);
                String data = params[1];

                httpCon.setRequestProperty("Content-Type", "application/json");
                // The token is sent as the whole header value; no scheme prefix is added here.
                httpCon.setRequestProperty("Authorization", params[2]);

                OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
                out.write(data);
                out.flush();

                // The status is stored first, so onPostExecute can tell success even if reading
                // the body fails.
                response.setStatusCode(httpCon.getResponseCode());

                InputStreamReader streamReader;
                // Non-200 responses are read from the error stream, because getInputStream fails
                // for error status codes.
                if(httpCon.getResponseCode() != HttpURLConnection.HTTP_OK)
                    streamReader = new InputStreamReader(httpCon.getErrorStream(), "utf-8");
                else
                    streamReader = new InputStreamReader(httpCon.getInputStream(), "utf-8");

                BufferedReader bufferedReader= new BufferedReader(streamReader);
                StringBuilder body = new StringBuilder();

                for (String responseLine; (responseLine = bufferedReader.readLine()) != null; ) {
                    body.append(responseLine);
                }
                bufferedReader.close();
                response.setJsonResponse(body.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse s) {
            super.onPostExecute(s);
            s.printData();

            if(s.getStatusCode() == HttpURLConnection.HTTP_OK) {
                if(s.getJsonResponse().length()>0) {
                    try {
                        JSONObject jobj = new JSONObject(s.getJsonResponse());
                        // The expected body is an object whose "result" maps each batch id to an
                        // array of objects holding local_id and server_id.
                        JSONObject res = jobj.getJSONObject("result");
                        JSONArray batchIds = res.names();
                        for (int k = 0; k < batchIds.length(); k++) {
                            JSONArray values = res.getJSONArray(batchIds.getString(k));
                            // The key is the batch row id taken from batch_id in the payload, so
                            // it matches batch_checkpoint.id.
                            int batchId = Integer.parseInt(batchIds.getString(k));
                            Log.d("AutoSendCP","Key : "+batchIds.getString(k)+" , "+values.toString());

                            int batchSt = 10;
                            // A batch is fully confirmed only when the server returned as many
                            // pairs as were sent for it; for example, 3 sent and 3 returned give
                            // 50, while 3 sent and 2 returned leave it at 10 so it is resent.
                            if(values.length() == listTotalData.get("data_"+batchIds.getString(k))) {
                                batchSt = 50;
                            }

                            ContentValues value_batch = new ContentValues();
                            value_batch.put("status_batch", batchSt);
                            value_batch.put("updated", new Date().getTime());

                            // Status 50 drops the batch from the resend query; status 10 keeps it
                            // there.
                            myDb.update("batch_checkpoint", value_batch, "id=?",
                                    new String[]{String.valueOf(batchId)});

                            for (int i = 0; i < values.length(); i++) {
                                JSONObject j = values.getJSONObject(i);
                                final String localId = j.getString("local_id");
                                final String serverId = j.getString("server_id");

                                Log.d("AutoSendCP", "Localid " + localId + ", serverId " + serverId);
                                // Checkpoint table
                                ContentValues checkpointValues = new ContentValues();
                                checkpointValues.put("server_id", serverId);
                                checkpointValues.put("updated", new Date().getTime());
                                checkpointValues.put("checkpoint_status", 50);

                                // Each confirmed checkpoint stores its server id and status 50.
                                myDb.update("checkpoint", checkpointValues, "id=?",
                                        new String[]{localId});

                                // Batch detail table
                                ContentValues detailValues = new ContentValues();
                                detailValues.put("server_id", serverId);
                                detailValues.put("batch_status", 50);
                                detailValues.put("updated", new Date().getTime());
                                // Its detail row is matched by checkpoint_id and set to 50, which
                                // drops that entry from the resend query.
                                myDb.update("batch_checkpoint_detail", detailValues, "checkpoint_id=?",
                                        new String[]{localId});

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Cleared whatever the outcome, including failed requests, so the next scheduled run
            // can send again.
            isBusy = false;
        }
    }
}
