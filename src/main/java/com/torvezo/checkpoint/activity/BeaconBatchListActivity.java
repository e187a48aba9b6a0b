/*
 * Pages through beacon batches twenty at a time, using the application's shared DbHelper. Refresh
 * counts the batches once and derives the page total. The four paging buttons only change
 * lastPage, and loadData clamps it into range, runs a LIMIT query and builds a new adapter. Both
 * queries use the same inner join and grouping, so the count matches the rows the page query can
 * return.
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
import com.torvezo.checkpoint.adapters.AdapterBatch;
import com.torvezo.checkpoint.modelview.BatchCheckpoint;
import com.torvezo.checkpoint.utils.DbHelper;

import java.util.ArrayList;
import java.util.Date;

public class BeaconBatchListActivity extends AppCompatActivity {
    MyApplication myApp;
    DbHelper myDb;
    Button btFirst, btNext, btPrev, btLast;
    TextView infoPaging;
    RecyclerView recyclerViewData;
    /**
     * lastPage is the 1-based current page. pageTotal and dataTotal come from Refresh and stay
     * fixed until it runs again.
     */
    int pageTotal = 0, lastPage = 1, dataTotal = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_batch_list2);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Batch Beacon Data");
        myApp = MyApplication.getInstance();
        myDb = myApp.getHelper();
        recyclerViewData = findViewById(R.id.recycler_data);
        recyclerViewData.setLayoutManager(new GridLayoutManager(BeaconBatchListActivity.this, 1));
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
                // Next and Prev can move lastPage past either end. loadData clamps it, so pressing
                // them on the last or first page just reloads that page.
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
     * Resets to page 1 and recounts. The outer COUNT over the grouped subquery gives the number of
     * batches with at least one detail row, not the number of detail rows.
     */
    void Refresh() {
        pageTotal = 0;
        lastPage = 1;
        Cursor cursor = myDb.rawQuery("SELECT COUNT(*) as totalData FROM (select count(*)  from batch_beacon " +
                "join batch_beacon_detail on(batch_beacon_detail.batch_id=batch_beacon.id) group by batch_beacon.id);", null);

        if (cursor.moveToFirst()) {
            dataTotal = cursor.getInt(cursor.getColumnIndex("totalData"));
            // Dividing by 20.0 keeps the result fractional so a partial page still counts: 45
            // batches give ceil(2.25) = 3 pages.
            pageTotal = (int) Math.ceil(dataTotal / 20.0);
        }
        cursor.close();
        loadData();
    }

    void loadData() {
        // Clamps to pageTotal first and then to 1. With no data pageTotal is 0, so lastPage
        // becomes 0 and then 1, which keeps skip_data at 0.
        lastPage = (lastPage >= pageTotal) ? pageTotal : lastPage;
        lastPage = (lastPage <= 1) ? 1 : lastPage;
        int allowedPerPage = 20;
        // Page 3 gives skip_data 40, so SQLite's LIMIT offset,count returns at most rows 41 to 60.
        int skip_data = (lastPage - 1) * allowedPerPage;

        try {
            Cursor cursor = myDb.rawQuery("select batch_beacon.*,batch_beacon.id as bc_id,count(batch_beacon_detail.id) as jumlah " +
                    " from batch_beacon" +
                    " join batch_beacon_detail on(batch_beacon_detail.batch_id=batch_beacon.id) group by batch_beacon.id LIMIT " + skip_data + "," + allowedPerPage + ";", null);

            ArrayList<BatchCheckpoint> listData = new ArrayList<>();
            // This placeholder remains only when the page returns no rows; an empty table shows
            // "Page 0/0 - show 1 to 20 of 0".
            infoPaging.setText("Page " + 0 + "/" + 0 + " - show " + (skip_data + 1) + " to " + (skip_data + allowedPerPage) + " of " + dataTotal);
            if (cursor.moveToFirst()) {
                // The upper bound is capped at dataTotal, so page 3 of 45 reads "show 41 to 45 of
                // 45".
                infoPaging.setText("Page " + lastPage + "/" + pageTotal + " - show " + (skip_data + 1) + " to " + Math.min(skip_data + allowedPerPage, dataTotal) + " of " + dataTotal);
                do {
                    BatchCheckpoint model = new BatchCheckpoint();
                    model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    model.setJumlah(cursor.getInt(cursor.getColumnIndex("jumlah")));
                    model.setSeq(cursor.getInt(cursor.getColumnIndex("seq")));
                    model.setStatus(cursor.getInt(cursor.getColumnIndex("batch_status")));
                    // created is read as epoch milliseconds for Date.
                    model.setCreated(new Date(cursor.getLong(cursor.getColumnIndex("created"))));
                    listData.add(model);
                } while (cursor.moveToNext());
            }
            cursor.close();
            AdapterBatch adapter = new AdapterBatch(BeaconBatchListActivity.this, listData);
            recyclerViewData.setAdapter(adapter);

        } catch (SQLiteCantOpenDatabaseException e) {
            // Only a database-open failure is caught and printed; the adapter already set stays in
            // place.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled, by finishing the activity; super still runs for
        // every item.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
