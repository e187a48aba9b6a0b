/*
 * Pages through received beacon readings, newest first, twenty per page. Each reading is joined to
 * its tag and participant, so the list can show name, category, gender and bib. It uses the
 * application's shared DbHelper. Refresh counts rows and sets the page total, the paging buttons
 * only change lastPage, and loadData clamps the page, runs the LIMIT query and sets a new adapter.
 * The count and page queries use the same left joins, so their row counts agree.
 */
package com.torvezo.checkpoint.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torvezo.checkpoint.MyApplication;
import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.adapters.CheckpointNewAdapter;
import com.torvezo.checkpoint.modelview.CheckpointData;
import com.torvezo.checkpoint.utils.DbHelper;

import java.util.ArrayList;
import java.util.Date;

public class BeaconHistoryActivity extends AppCompatActivity {
    MyApplication myApp;
    DbHelper myDB;
    Button btFirst, btNext, btPrev, btLast;
    TextView infoPaging;
    RecyclerView recyclerViewData;
    /**
     * Same paging state as the batch list: 1-based current page, plus page count and row count
     * from Refresh.
     */
    int pageTotal = 0, lastPage = 1, dataTotal = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Data Beacon Received");

        myApp=MyApplication.getInstance();
        myDB=myApp.getHelper();
        recyclerViewData = findViewById(R.id.recycler_data);
        recyclerViewData.setLayoutManager(new GridLayoutManager(BeaconHistoryActivity.this, 1));
        infoPaging = findViewById(R.id.textViewInfoPage);
        btFirst = findViewById(R.id.button_page_first);
        btNext = findViewById(R.id.button_page_next);
        btPrev = findViewById(R.id.button_page_prev);
        btLast = findViewById(R.id.button_page_last);
        btFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastPage = 1;
                loadData();
            }
        });
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Out-of-range moves are corrected in loadData, so Next on the last page reloads
                // that page.
                lastPage += 1;
                loadData();
            }
        });
        btPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastPage -= 1;
                loadData();
            }
        });
        btLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastPage = pageTotal;
                loadData();
            }
        });
        Refresh();
    }
    /**
     * The left joins keep every beacon_receive row, so readings with no matching tag or
     * participant are counted too.
     */
    void Refresh(){
        pageTotal = 0;
        lastPage = 1;
        Cursor cursor = myDB.rawQuery("SELECT COUNT(*) as totalData FROM (select * from beacon_receive " +
                "left join tag_beacon on(tag_beacon.address=beacon_receive.address) " +
                "left join participants on(participants.bib=tag_beacon.bib));", null);

        if (cursor.moveToFirst()) {
            dataTotal = cursor.getInt(cursor.getColumnIndex("totalData"));
            // For example, 41 rows give ceil(2.05) = 3 pages.
            pageTotal = (int) Math.ceil(dataTotal / 20.0);
        }
        cursor.close();
        loadData();

    }
    void loadData() {

        // The order of the two clamps matters: with zero rows pageTotal is 0, so lastPage becomes
        // 0 and then 1, and skip_data ends at 0 rather than -20.
        lastPage = (lastPage >= pageTotal) ? pageTotal : lastPage;
        lastPage = (lastPage <= 1) ? 1 : lastPage;
        int allowedPerPage = 20;
        int skip_data = (lastPage - 1) * allowedPerPage;

        try {
            // Sorting by created in descending order puts the newest readings on page 1; LIMIT
            // skip_data,20 then selects the page.
            Cursor cursor = myDB.rawQuery("select beacon_receive.*,participants.name,participants.category,participants.gender,participants.bib from beacon_receive " +
                    "left join tag_beacon on(tag_beacon.address=beacon_receive.address) " +
                    "left join participants on(participants.bib=tag_beacon.bib) ORDER BY beacon_receive.created DESC LIMIT " + skip_data + "," + allowedPerPage + ";", null);
            ArrayList<CheckpointData> listData = new ArrayList<>();
            // This text remains only when the query returns no rows.
            infoPaging.setText("Page " + 0 + "/" + 0 + " - show " + (skip_data + 1) + " to " + (skip_data + allowedPerPage) + " of " + dataTotal);
            if (cursor.moveToFirst()) {
                // For example, page 3 of 41 rows reads "show 41 to 41 of 41".
                infoPaging.setText("Page " + lastPage + "/" + pageTotal + " - show " + (skip_data + 1) + " to " + Math.min(skip_data + allowedPerPage, dataTotal) + " of " + dataTotal);
                do {
                    CheckpointData model = new CheckpointData();
                    // id, address, coordinates and status come from beacon_receive.*. The
                    // participant columns are null for readings with no matching tag or
                    // participant.
                    model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    model.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                    model.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                    model.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                    int status = cursor.getInt(cursor.getColumnIndex("beacon_status"));
                    model.setStatus(status);
                    model.setName(cursor.getString(cursor.getColumnIndex("name")));
                    model.setCategory(cursor.getString(cursor.getColumnIndex("category")));
                    model.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                    String bib=cursor.getString(cursor.getColumnIndex("bib"));
                    // When the left join finds no participant, bib is null; a null or empty bib is
                    // shown as "0000".
                    if (bib==null ||bib.length()<=0){
                        bib="0000";
                    }

                    model.setBib(bib);
                    // Every row here is labelled In, whatever its status.
                    model.setType("In");
                    // time is read as epoch milliseconds, while the sort order uses the separate
                    // created column.
                    model.setTime(new Date(cursor.getLong(cursor.getColumnIndex("time"))));

                    listData.add(model);

                } while (cursor.moveToNext());
            }
            cursor.close();
            CheckpointNewAdapter adapter = new CheckpointNewAdapter(BeaconHistoryActivity.this, listData);
            recyclerViewData.setAdapter(adapter);

        } catch (SQLiteCantOpenDatabaseException e) {
            // Only a database-open failure is caught and printed; the adapter already on screen
            // stays.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
