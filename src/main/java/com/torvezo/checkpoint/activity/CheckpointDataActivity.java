/*
 * Shows checkpoint records newest first, 20 to a page, each joined with its location name and with
 * participant details where a participant matches the bib. Refresh counts the joined rows to set
 * dataTotal and pageTotal, goes back to page 1 and then calls loadData. The paging buttons only
 * change lastPage, and loadData clamps that page, queries one page and installs a new
 * CheckpointNewAdapter. The connection comes from MyApplication and is shared, so this activity
 * does not close it.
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

public class CheckpointDataActivity extends AppCompatActivity {
    /**
     * This is the number of 20-row pages, computed only in Refresh. It is 0 when the joined query
     * has no rows.
     */
    int pageTotal=0;
    /**
     * This is the current 1-based page. It can go out of range after a button press until loadData
     * clamps it.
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
        setContentView(R.layout.activity_checkpoint_data);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Checkpoint Data");

        myApp = MyApplication.getInstance();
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
                // Pressing Prev on page 1 gives 0, which loadData turns back into 1.
                lastPage--;
                loadData();
            }
        });

        btLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no data pageTotal is 0, and loadData clamps this back to 1.
                lastPage=pageTotal;
                loadData();
            }
        });

        Refresh();
    }


    void loadData(){
        // keep the page inside 1..pageTotal, 20 rows per page
        lastPage = (lastPage>=pageTotal)?pageTotal:lastPage;
        // The page is clamped down to pageTotal first and up to 1 second. With 0 pages it
        // therefore lands on 1, which keeps the offset at 0.
        lastPage = (lastPage<=1)?1:lastPage;
        // Page 2 gives an offset of 20, so rows 21 to 40 are shown.
        int offset = (lastPage-1)*20;
        try {
            // The inner join drops a checkpoint whose location_id matches no location. The left
            // join keeps a checkpoint that has no matching participant, with its participant
            // columns set to null. Participant id and bib are not selected, so "id" and "bib"
            // below are read from the checkpoint row.
            String sql = "select checkpoint.*," +
                    "participants.name,participants.category,participants.gender,participants.created as participants_created,participants.updated as participants_updated, locations.location_name from checkpoint " +
                    "inner join locations on(locations.id=checkpoint.location_id) " +
                    "left join participants on(participants.bib=checkpoint.bib) " +
                    "ORDER BY checkpoint.created DESC LIMIT " + offset + ",20;";
            Cursor cSet = myDB.rawQuery(sql, null);
            ArrayList<CheckpointData> data = new ArrayList<>();
            // This text is shown only when the page has no rows, and the next line replaces it.
            infoPaging.setText("Page 0/0 - show " + (offset + 1) + " to " + (offset + 20) + " of " + dataTotal);
            if (cSet.moveToFirst()) {
                // With 47 rows, page 3 shows "Page 3/3 - show 41 to 47 of 47".
                infoPaging.setText("Page " + lastPage + "/" + pageTotal + " - show " + (offset + 1) + " to " + Math.min(offset + 20, dataTotal) + " of " + dataTotal);
                do {
                    CheckpointData checkpoint = new CheckpointData();
                    checkpoint.setBib(cSet.getString(cSet.getColumnIndex("bib")));
                    // The value is null when the left join found no participant for this bib, and
                    // the same is true for name and gender.
                    checkpoint.setCategory(cSet.getString(cSet.getColumnIndex("category")));
                    checkpoint.setId(cSet.getInt(cSet.getColumnIndex("id")));
                    checkpoint.setName(cSet.getString(cSet.getColumnIndex("name")));
                    checkpoint.setGender(cSet.getString(cSet.getColumnIndex("gender")));
                    // The time column is read as milliseconds since the epoch.
                    checkpoint.setTime(new Date(cSet.getLong(cSet.getColumnIndex("time"))));
                    checkpoint.setLatitude(cSet.getDouble(cSet.getColumnIndex("latitude")));
                    checkpoint.setLongitude(cSet.getDouble(cSet.getColumnIndex("longitude")));
                    // The status comes from the checkpoint_status column of the checkpoint row.
                    checkpoint.setStatus(cSet.getInt(cSet.getColumnIndex("checkpoint_status")));
                    checkpoint.setType(cSet.getString(cSet.getColumnIndex("type")));
                    checkpoint.setLocation(cSet.getString(cSet.getColumnIndex("location_name")));
                    data.add(checkpoint);

                } while (cSet.moveToNext());
            }
            cSet.close();
            // A new adapter replaces the previous page, so rows never build up across pages.
            CheckpointNewAdapter adapter = new CheckpointNewAdapter(this, data);
            recyclerViewData.setAdapter(adapter);
        }catch (SQLiteCantOpenDatabaseException e){

        }
    }

    void Refresh(){
        // The joins here must stay the same as in loadData, so that dataTotal counts exactly the
        // rows that paging walks through. The ORDER BY is left out because it does not change the
        // count.
        String sql2 = "SELECT COUNT(*) as totalData FROM (" +
                "select checkpoint.bib from checkpoint " +
                "inner join locations on(locations.id=checkpoint.location_id) " +
                "left join participants on(participants.bib=checkpoint.bib)" +
                ");";
        pageTotal = 0;
        lastPage = 1;
        Cursor cSet = myDB.rawQuery(sql2,null);
        if(cSet.moveToFirst()){
            dataTotal = cSet.getInt(cSet.getColumnIndex("totalData"));
            // The division by 20d keeps the fraction: 47 rows give ceil(2.35) = 3 pages.
            pageTotal = (int)Math.ceil(dataTotal/20d);
        }
        cSet.close();

        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
