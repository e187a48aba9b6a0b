/*
 * Turns the login form into a POST of {"username", "password"} sent without a token, and on HTTP
 * 200 stores the answer through MyApplication before replacing itself with the event selection.
 * The progress dialog is shown just before the task starts and is dismissed first in
 * onPostExecute, so every finished request closes it. Every other outcome ends in a toast: the
 * server's "message" when the body is JSON and has one, otherwise "Login failed".
 */
package com.torvezo.checkpoint.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.utils.ApiResponse;
import com.torvezo.checkpoint.utils.Constants;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the crew's username and password to the server. On success the whole answer, the token
 * and the crew are stored and the event selection opens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    MyApplication myApp;
    EditText editTextUsername, editTextPassword;
    Button buttonLogin;
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        myApp = MyApplication.getInstance();
        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(this);

        dialog = new ProgressDialog(this);
        dialog.setMessage("Login...");
    }

    @Override
    public void onClick(View view) {
        // The username is trimmed but the password is not, so a username of only spaces is refused
        // while a password of spaces is sent as typed.
        String username = editTextUsername.getText().toString().trim();
        String password = editTextPassword.getText().toString();
        // An empty field is refused before any request is made.
        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, "Username and password are required", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("username", username);
            data.put("password", password);
            dialog.show();
            new PostLogin().execute(Constants.BASE_URL + Constants.ENDPOINT_LOGIN, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parameters are the endpoint URL and the JSON body.
     */
    class PostLogin extends AsyncTask<String, Void, ApiResponse> {

        @Override
        protected ApiResponse doInBackground(String... params) {
            // The null token marks the one request made before any token exists.
            return ApiResponse.post(params[0], null, params[1]);
        }

        @Override
        protected void onPostExecute(ApiResponse response) {
            super.onPostExecute(response);
            response.printData();
            dialog.dismiss();

            // No answer at all (server unreachable) keeps the default message.
            String message = "Login failed";
            try {
                if (response.getJsonResponse() != null) {
                    JSONObject answer = new JSONObject(response.getJsonResponse());
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // The raw answer is stored first, so if "token", "id", "name",
                        // "description" or "username" is missing, the getter throws after this
                        // save, the catch runs and the toast still shows "Login failed".
                        myApp.saveAuthResponse(response.getJsonResponse());
                        myApp.saveToken(answer.getString("token"));
                        myApp.saveAttribute(answer.getInt("id"), answer.getString("name"),
                                answer.getString("description"), answer.getString("username"));

                        startActivity(new Intent(LoginActivity.this, SelectEventActivity.class));
                        // finish keeps the login screen out of the back stack.
                        finish();
                        return;
                    }
                    // Reached only for non-200 answers with a JSON body; a body that is not JSON
                    // throws in the JSONObject constructor and keeps the default message.
                    message = answer.optString("message", message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
