/*
 * Lists the events from the stored login response in a spinner, then, when Continue is pressed,
 * runs three background tasks in a fixed chain. DownloadLocation replaces the locations table.
 * PostPatchUser then sends the selected event. DownloadParticipants then replaces the participants
 * table, and only after that does the screen open MainActivity and close itself. Each task starts
 * the next one from its onPostExecute, and only when its own request returned HTTP 200; any other
 * outcome stops the chain with only a log entry. The tasks share the database opened in onCreate
 * and the spinner's current selection, and they pass the token along through execute parameters.
 */
package com.torvezo.checkpoint.activity;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.torvezo.checkpoint.MainActivity;
import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.adapters.EventAdapter;
import com.torvezo.checkpoint.models.EventModels;
import com.torvezo.checkpoint.utils.ApiResponse;
import com.torvezo.checkpoint.utils.Constants;
import com.torvezo.checkpoint.utils.DbHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectEventActivity extends AppCompatActivity implements View.OnClickListener {

    MyApplication myApp;
    DbHelper myDB;
    Spinner spinnerSelectEvent;
    Button buttonContinue;
    ProgressDialog dialog;
    /**
     * Event entries built from the login response's roles; filled in onCreate and shown through
     * the spinner's adapter.
     */
    private List<EventModels> items;
    EventAdapter adapter = new EventAdapter( this, items);

    int PageNumberPart = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_event);

        spinnerSelectEvent = findViewById(R.id.spinnerEvent);
        buttonContinue = findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(this);

        // prepare arraylist object
        items = new ArrayList<EventModels>();

        myApp = MyApplication.getInstance();
        myDB = new DbHelper(this);
        // Opened once here; every later delete and insert in the tasks' onPostExecute uses this
        // connection, and those tasks can only start after onCreate, from the button.
        myDB.Open();

        // Init ProgressDialog
        dialog = new ProgressDialog(this);
        dialog.setTitle("Downloading Participants Data");
        dialog.setMessage("Download from Page 1/");

        // Get response login and create data object
        String strResponse = myApp.getAuthResponse();
        Log.d("SelectEvent", "Response : " + strResponse);
        // Each role must carry event_id and event_name. A missing key throws inside the loop,
        // which skips setAdapter, so the spinner then shows nothing even if earlier roles were
        // parsed.
        try {
            JSONObject authobj = new JSONObject(strResponse);
            JSONArray rolesArray = authobj.getJSONArray("roles");

            for (int i = 0; i < rolesArray.length(); i++) {
                EventModels event = new EventModels();
                JSONObject jsonObject = rolesArray.getJSONObject(i);

                event.setId( jsonObject.getInt("event_id"));
                event.setEventName(jsonObject.getString("event_name"));
                items.add(event);
            }
            // The spinner is given this local adapter, not the field of the same name.
            EventAdapter adapter = new EventAdapter(this, items);

            spinnerSelectEvent.setAdapter(adapter);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving. Yes finishes the screen and then ends the
        // whole process with System.exit(0); No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Exit App")
                .setMessage("Are you sure to exit app?")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SelectEventActivity.this.finish();
                        System.exit(0);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onClick(View view) {

        // Only Continue is handled. It starts the chain with the token currently held by
        // MyApplication, and that token is handed from task to task.
        if (view.getId() == R.id.buttonContinue){
            // Download event location
            String token = myApp.getToken();
            DownloadLocation downloadLocation = new DownloadLocation();
            String urldownloadLocation = Constants.BASE_URL + Constants.ENDPOINT_DOWNLOAD_LOCATION;
            downloadLocation.execute(urldownloadLocation, token);
            return;
        }

    }


    /**
     * Downloads the participant list for the chosen event and stores it locally. It is the last
     * step of the chain and the one that moves on to MainActivity.
     */
    class DownloadParticipants extends AsyncTask<String, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(String... params) {
            // create response object
            ApiResponse response = new ApiResponse();

            // params[0] is the full URL and params[1] is sent unchanged as the Authorization
            // header.
            String apiURLParticipants = params[0];
            String token = params[1];

            try {
                URL urlParticipants = new URL(apiURLParticipants);
                HttpURLConnection conn = (HttpURLConnection) urlParticipants.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Authorization", token);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.flush();

                // The status is recorded before the body is read. If an IOException occurs, the
                // exception is only printed and the partly filled response is still returned, so
                // onPostExecute decides by the status code alone.
                response.setStatusCode(conn.getResponseCode());

                // Non-200 responses are read from the error stream, so the server's error body is
                // still stored in the response. An error with no body has no error stream and
                // reads as empty.
                InputStreamReader isReader = conn.getResponseCode() != HttpURLConnection.HTTP_OK
                        ? new InputStreamReader(conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0]), "utf-8")
                        : new InputStreamReader(conn.getInputStream(), "utf-8");
                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                // readLine drops line breaks, so a multi-line body is joined into one string; JSON
                // still parses because line breaks are only whitespace.
                while ((jsonResponse = bufferedReader.readLine()) != null) {

                    stringBuilder.append(jsonResponse);
                }

                bufferedReader.close();
                response.setJsonResponse(stringBuilder.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ConnectException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);

            // Any status other than 200 ends here with nothing shown, and the screen stays as it
            // was.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {

                //  Parse JSON and save to db
                response.printData();
                try {
                    JSONObject jsonObject = new JSONObject(response.getJsonResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    // The old rows are deleted only after the "data" array was found. If a later
                    // entry fails to parse, the rows inserted before it stay in the table and no
                    // navigation happens.
                    String queryDeleteParticipant = "DELETE FROM participants;";
                    myDB.Query(queryDeleteParticipant);

                    // Group bibs already stored in this download, so each relay group is saved
                    // once.
                    ArrayList<String> relayBibs = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject objParticipants = jsonArray.getJSONObject(i);
                        String pBib = objParticipants.getString("bib");
                        String pId = objParticipants.getString("id");
                        String pName = objParticipants.getString("name");
                        String pGender = objParticipants.getString("gender");
                        String pCategory = objParticipants.getString("category");
                        int pRelay = objParticipants.getInt("relay");

                        // Check if participant is relay or not, if relay then take group as bib number
                        if (pRelay == 1){
                            int groupNumber = objParticipants.getInt("group");
                            if(relayBibs.contains(String.format("%04d", groupNumber))){
                                continue;
                            } else{
                                pBib = String.format("%04d", groupNumber);
                                relayBibs.add(pBib);
                            }
                        }

                        // Each row is stamped with the current time in milliseconds since the
                        // epoch.
                        Date date = new Date();
                        ContentValues registerParticipant = new ContentValues();

                        registerParticipant.put("id", pId);
                        registerParticipant.put("bib", pBib);
                        registerParticipant.put("name", pName);
                        registerParticipant.put("gender", pGender);
                        registerParticipant.put("category", pCategory);
                        registerParticipant.put("created", date.getTime());
                        myDB.insert("participants", registerParticipant);
                    }
                    // MainActivity is reached only after every entry was inserted. finish()
                    // removes this screen, so Back from MainActivity does not return here.
                    Intent loginSuccessIntent = new Intent(SelectEventActivity.this, MainActivity.class);
                    startActivity(loginSuccessIntent);
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }
    }


    /**
     * Downloads the event's checkpoint locations. It is the first step of the chain and starts
     * PostPatchUser when it succeeds.
     */
    class DownloadLocation extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Set in doInBackground and read in onPostExecute to forward the same token to
         * PostPatchUser.
         */
        private String token = null;

        @Override
        protected ApiResponse doInBackground(String... params) {
            Log.d("DownloadLocation", "Downloading location event");

            // create response object
            ApiResponse response = new ApiResponse();

            try {
                URL url = new URL(params[0]);
                token = params[1];

                HttpURLConnection connlocation = (HttpURLConnection) url.openConnection();
                connlocation.setRequestMethod("GET");
                connlocation.setDoOutput(true);
                connlocation.setDoInput(true);
                connlocation.setRequestProperty("Authorization", token);

                OutputStreamWriter outputstr = new OutputStreamWriter(connlocation.getOutputStream());
                outputstr.flush();

                response.setStatusCode(connlocation.getResponseCode());

                InputStreamReader isReader = connlocation.getResponseCode() != HttpURLConnection.HTTP_OK
                        ? new InputStreamReader(connlocation.getErrorStream() != null ? connlocation.getErrorStream() : new ByteArrayInputStream(new byte[0]), "utf-8")
                        : new InputStreamReader(connlocation.getInputStream(), "utf-8");
                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {

                    stringBuilder.append(jsonResponse);
                }

                bufferedReader.close();
                response.setJsonResponse(stringBuilder.toString());

                // On success the response is returned from here; the return below only runs after
                // a caught exception, with whatever fields were already set.
                return response;

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (ConnectException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            // Logs the response before the status check, so failed requests are logged here too.
            response.printData();

            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) { // success

                //  Parse JSON and save locations to db
                try {
                    JSONObject jsonObject = new JSONObject(response.getJsonResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");

                    // The table is cleared and refilled, so it holds only this download. getString
                    // also accepts numeric values and stores their text form.
                    String queryDeleteLocations = "DELETE FROM locations;";
                    myDB.Query(queryDeleteLocations);

                    for (int j = 0; j < jsonArray.length(); j++) {
                        ContentValues registerLocationContentValue = new ContentValues();
                        JSONObject locationObj = jsonArray.getJSONObject(j);

                        registerLocationContentValue.put("id", locationObj.getString("id"));
                        registerLocationContentValue.put("location_name", locationObj.getString("location_name"));
                        registerLocationContentValue.put("location_seq", locationObj.getString("location_seq"));
                        registerLocationContentValue.put("location_qr", locationObj.getString("location_qr"));
                        myDB.insert("locations", registerLocationContentValue);
                    }

                    // If downloading locations succeeded, send the selected event for the user next
                    PostPatchUser patchuser = new PostPatchUser();
                    String urlpatchuser = Constants.BASE_URL + Constants.ENDPOINT_PATCH_EVENT;
                    // The token stored in doInBackground is passed on so that the next request
                    // uses the same Authorization value.
                    patchuser.execute(urlpatchuser, token);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sends the spinner's selection to the server as JSON by POST. On a 200 response it saves the
     * event in MyApplication and starts DownloadParticipants.
     */
    class PostPatchUser extends AsyncTask<String, Void, ApiResponse> {

        private String token;

        @Override
        protected ApiResponse doInBackground(String... params) {

            // create response object
            ApiResponse response = new ApiResponse();

            try {
                URL urlPatch = new URL(params[0]);
                token = params[1];

                HttpURLConnection pConn = (HttpURLConnection) urlPatch.openConnection();
                pConn.setRequestMethod("POST");
                pConn.setDoOutput(true);
                pConn.setDoInput(true);
                pConn.setRequestProperty("Authorization", token);
                pConn.setRequestProperty("Content-Type", "application/json");

                JSONObject dataEvent = new JSONObject();
                try {
                    // getSelectedItemId returns whatever id the adapter reports for the selected
                    // row; with no selection it is AdapterView.INVALID_ROW_ID.
                    dataEvent.put("event_id", spinnerSelectEvent.getSelectedItemId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                OutputStreamWriter writer = new OutputStreamWriter(pConn.getOutputStream());
                writer.write(dataEvent.toString());
                // The JSON body is written and flushed before getResponseCode, which sends the
                // request and waits for the reply.
                writer.flush();

                response.setStatusCode(pConn.getResponseCode());

                InputStreamReader isReader = pConn.getResponseCode() != HttpURLConnection.HTTP_OK
                        ? new InputStreamReader(pConn.getErrorStream() != null ? pConn.getErrorStream() : new ByteArrayInputStream(new byte[0]), "utf-8")
                        : new InputStreamReader(pConn.getInputStream(), "utf-8");
                BufferedReader bufferedReader = new BufferedReader(isReader);
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {

                    stringBuilder.append(jsonResponse);
                }

                bufferedReader.close();
                response.setJsonResponse(stringBuilder.toString());

                return response;

            } catch (MalformedURLException e) {
                e.printStackTrace();

            } catch (ConnectException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;

        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);

            // The event is stored in MyApplication only after the server accepted it, and the
            // participant download starts only then.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {

                long eventId = spinnerSelectEvent.getSelectedItemId();
                EventModels eventModels = (EventModels) spinnerSelectEvent.getSelectedItem();

                // The cast to int keeps only the low 32 bits of the item id.
                myApp.saveLastEvent((int) eventId, eventModels.getEventName());

                // Download participant
                DownloadParticipants downloadParticipants = new DownloadParticipants();
                String urlParticipants = Constants.BASE_URL + Constants.ENDPOINT_SYNC_PARTICIPANTS;
                // Forwards the token received from DownloadLocation.
                downloadParticipants.execute(urlParticipants, token);

            }
        }
    }


}
