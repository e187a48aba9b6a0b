/*
 * Holds the status code and body of one HTTP exchange. The static post sends a JSON request and
 * fills a new instance, and two static methods report whether the device has a connected network.
 * Callers read the result through the getters; the body stays null when no response was read.
 */
package com.torvezo.checkpoint.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiResponse {

    private int StatusCode;
    private String JsonResponse;

    /**
     * Set only through setHeaders; post leaves it null.
     */
    private String Headers;

    public ApiResponse() {}
    /**
     * Logs at verbose level, so the output appears only when the log filter includes verbose.
     */
    public void printData(){
        Log.v("ApiResponse", "---- Print Data ----");
        Log.v("ApiResponse", "Status Code : "+this.getStatusCode() + "\nResponse : "+this.getJsonResponse());
    }

    /**
     * POSTs a JSON body (none when null) with the token as the Authorization header (none when
     * null) and reads the answer, from the error stream when the status is not 200 (an error with
     * no body reads as empty). A request that fails before an answer leaves status 0 and no body.
     * Call it off the main thread.
     */
    public static ApiResponse post(String url, String authorization, String body) {
        ApiResponse response = new ApiResponse();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }

            // Opening the output stream starts the connection; the writer is flushed below but not
            // closed.
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
            if (body != null) {
                writer.write(body);
            }
            writer.flush();

            // getResponseCode sends the request if needed and blocks until the status line
            // arrives; the second call below returns the same code.
            response.setStatusCode(conn.getResponseCode());

            InputStreamReader isReader = conn.getResponseCode() != HttpURLConnection.HTTP_OK
                    ? new InputStreamReader(conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0]), "utf-8")
                    : new InputStreamReader(conn.getInputStream(), "utf-8");
            BufferedReader bufferedReader = new BufferedReader(isReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine strips line breaks, so a multi-line body is joined into one string with no
            // separators.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            response.setJsonResponse(stringBuilder.toString());
        } catch (IOException e) {
            // An IOException thrown while the body is read leaves JsonResponse null, though the
            // status code may already be set.
            e.printStackTrace();
        }
        return response;
    }

    public int getStatusCode() {
        return StatusCode;
    }

    public void setStatusCode(int statusCode) {
        StatusCode = statusCode;
    }

    public String getJsonResponse() {
        return JsonResponse;
    }

    public void setJsonResponse(String jsonResponse) {
        JsonResponse = jsonResponse;
    }

    public String getHeaders() {
        return Headers;
    }

    public void setHeaders(String headers) {
        Headers = headers;
    }

    /**
     * Looks only at the active network; a missing ConnectivityManager or no active network gives
     * false.
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = false;
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isNetworkAvailable = true;
            }
        }
        return isNetworkAvailable;
    }

    /**
     * Unlike checkNetwork, this checks every network the system reports and returns true on the
     * first one in CONNECTED state.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivity = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null){
            return false;
        }
        else
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i<info.length; i++){
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }

            }
        }
        return false;
    }

}
