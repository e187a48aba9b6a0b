/*
 * Shows the signed-in crew member's full name, username and current event, read from MyApplication
 * when the screen is created. It offers an up arrow that closes the screen and a button that opens
 * MapOsmActivity.
 */
package com.torvezo.checkpoint.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.R;

public class UserInfoActivity extends AppCompatActivity {

    TextView fullname, username, eventname;
    Button buttonGetMap;

    MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Action bar
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("User Info");

        myApp = MyApplication.getInstance();

        fullname = findViewById(R.id.textViewFullname);
        username = findViewById(R.id.textViewUsername);
        eventname = findViewById(R.id.textViewEventName);

        // The values are read once in onCreate, so changes made elsewhere later are not shown
        // until the screen is recreated.
        fullname.setText(myApp.getCrewName());
        username.setText(myApp.getCrewUsername());
        eventname.setText(myApp.getEventName());

        buttonGetMap = findViewById(R.id.buttonViewMyLoc);
        // Opens the map on top of this screen; this screen stays in the back stack.
        buttonGetMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, MapOsmActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow simply finishes, returning to whichever screen opened this one rather
            // than starting a parent activity.
            case android.R.id.home:
                //finish this activity
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
