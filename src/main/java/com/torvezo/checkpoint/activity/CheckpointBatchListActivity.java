/*
 * Shows batches 20 at a time, each with its count of detail rows, through the app-wide DbHelper
 * taken from MyApplication. Refresh counts the batches once, which sets dataTotal and pageTotal
 * and goes back to page 1, and then calls loadData. The four paging buttons only move lastPage.
 * loadData clamps that page into range, queries the matching 20 rows and replaces the adapter. The
 * page count is worked out only in Refresh, so rows added later are not counted until it runs
 * again.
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

public class CheckpointBatchListActivity extends AppCompatActivity {
    /**
     * This is the number of 20-row pages, set by Refresh. It is 0 when no batch has detail rows.
     */
    int pageTotal=0;
    /**
     * This is the current 1-based page, whatever its name suggests. The buttons can push it out of
     * range, and only loadData brings it back.
     */
    int lastPage=1;
    int dataTotal=0;
    Button btFirst;
    Button btNext;
    Button btPrev;
    Button btLast;
    TextView infoPaging;
    RecyclerView recyclerViewData;

    DbHelper myDB;
    MyApplication myApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpoint_batch_list);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Batch Checkpoint Data");

        myApp = MyApplication.getInstance();
        // The helper is shared across the app, and this activity never closes it.
        myDB= myApp.getHelper();

        recyclerViewData = findViewById(R.id.recycler_data);
        recyclerViewData.setLayoutManager(new GridLayoutManager(this,1));

        infoPaging = findViewById(R.id.textViewInfoPage);
        btFirst=findViewById(R.id.button_page_first);
        btNext=findViewById(R.id.button_page_next);
        btPrev=findViewById(R.id.button_page_prev);
        btLast=findViewById(R.id.button_page_last);

        btFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastPage=1;
                loadData();
            }
        });

        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastPage++;
                loadData();
            }
        });

        btPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On page 1 this drops lastPage to 0, which loadData raises back to 1.
                lastPage--;
                loadData();
            }
        });

        btLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When pageTotal is 0, loadData raises this to page 1.
                lastPage=pageTotal;
                loadData();
            }
        });
        Refresh();
    }

    void Refresh(){
        // The inner query returns one row per batch that has detail rows, and the outer COUNT
        // counts those rows. For example, 45 such batches give a dataTotal of 45.
        String sql2 = "SELECT COUNT(*) as totalData FROM (" +
                "select count(*) as totalData  from batch_checkpoint " +
                "join batch_checkpoint_detail on(batch_checkpoint_detail.batch_id=batch_checkpoint.id) " +
                "group by batch_checkpoint.id" +
                ");";
        pageTotal = 0;
        lastPage = 1;
        Cursor cSet = myDB.rawQuery(sql2,null);
        if(cSet.moveToFirst()){
            dataTotal = cSet.getInt(cSet.getColumnIndex("totalData"));
            // The division by 20d is done in floating point, so a partial last page still counts:
            // 45 rows give ceil(2.25) = 3 pages, while integer division would give 2.
            pageTotal = (int)Math.ceil(dataTotal/20d);
        }
        cSet.close();

        loadData();
    }
    void loadData(){
        // keep the page inside 1..pageTotal, 20 rows per page
        lastPage = (lastPage>=pageTotal)?pageTotal:lastPage;
        // The upper bound is applied before the lower bound. When pageTotal is 0 the page
        // therefore ends at 1, not 0, and the offset can never be negative.
        lastPage = (lastPage<=1)?1:lastPage;
        // Page 3 gives an offset of 40, so the query returns rows 41 to 60.
        int offset = (lastPage-1)*20;
        try {
            String sql = "select batch_checkpoint.*," +
                    "count(batch_checkpoint_detail.id) as jumlah  from batch_checkpoint " +
                    "join batch_checkpoint_detail on(batch_checkpoint_detail.batch_id=batch_checkpoint.id) " +
                    "group by batch_checkpoint.id LIMIT " + offset + ",20;";
            Cursor cSet = myDB.rawQuery(sql, null);
            ArrayList<BatchCheckpoint> data = new ArrayList<>();
            // This placeholder stays on screen only when the page query returns no rows.
            infoPaging.setText("Page 0/0 - show " + (offset + 1) + " to " + (offset + 20) + " of " + dataTotal);
            if (cSet.moveToFirst()) {
                // With 45 rows, page 3 reads "Page 3/3 - show 41 to 45 of 45", because Math.min
                // caps the end at dataTotal.
                infoPaging.setText("Page " + lastPage + "/" + pageTotal + " - show " + (offset + 1) + " to " + Math.min(offset + 20, dataTotal) + " of " + dataTotal);
                do {
                    BatchCheckpoint batchCheckpoint = new BatchCheckpoint();
                    batchCheckpoint.setId(cSet.getInt(cSet.getColumnIndex("id")));
                    batchCheckpoint.setJumlah(cSet.getInt(cSet.getColumnIndex("jumlah")));
                    batchCheckpoint.setSeq(cSet.getInt(cSet.getColumnIndex("batch_seq")));
                    batchCheckpoint.setStatus(cSet.getInt(cSet.getColumnIndex("status_batch")));
                    // The created column is read as milliseconds since the epoch.
                    batchCheckpoint.setCreated(new Date(cSet.getLong(cSet.getColumnIndex("created"))));
                    data.add(batchCheckpoint);

                } while (cSet.moveToNext());
            }
            cSet.close();
            AdapterBatch adapter = new AdapterBatch(this, data);
            // A new adapter replaces the previous page's adapter, so the list shows only the
            // current page.
            recyclerViewData.setAdapter(adapter);
        }catch (SQLiteCantOpenDatabaseException e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
