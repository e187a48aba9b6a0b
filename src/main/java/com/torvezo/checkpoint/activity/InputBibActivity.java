/*
 * Displays the activity_input_bib layout and nothing else. It holds no state and reads no data.
 */
package com.torvezo.checkpoint.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torvezo.checkpoint.R;

public class InputBibActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_bib);
    }
}
