/*
 * Lists, in one column, every beacon batch that has at least one detail row. Each entry shows its
 * sequence number, a status text and its detail count. The activity opens its own DbHelper for its
 * lifetime and closes it in onDestroy.
 */
package com.torvezo.checkpoint.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.adapters.BatchAdapter;
import com.torvezo.checkpoint.adapters.BatchModel;
import com.torvezo.checkpoint.utils.DbHelper;

import java.util.ArrayList;

public class BeaconBatchList extends AppCompatActivity {
    DbHelper myDb;
    RecyclerView recyclerView;
    BatchAdapter adapter;
    ArrayList<BatchModel> listData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_batch_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Beacon Batch History");
        // A private helper instance rather than the application's shared one, which is why
        // onDestroy closes it.
        myDb = new DbHelper(BeaconBatchList.this);
        myDb.Open();
        recyclerView = findViewById(R.id.recyclerBatchBeacon);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        listData = new ArrayList<>();
        loadData();
    }

    void loadData() {
        // The inner join drops batches with no detail rows. Grouping by batch id makes jumlah the
        // number of detail rows in each batch.
        Cursor cursor = myDb.rawQuery("select batch_beacon.*,batch_beacon.id as bc_id,count(batch_beacon_detail.id) as jumlah " +
                " from batch_beacon\n" +
                "join batch_beacon_detail on(batch_beacon_detail.batch_id=batch_beacon.id) group by batch_beacon.id;", null);
        listData.clear();
        if (cursor.moveToFirst()){
            do {
                BatchModel model = new BatchModel();
                int status=cursor.getInt(cursor.getColumnIndex("batch_status"));
                String status_name = "Pending";
                // Only status 50 is shown as Success; every other value, including unknown ones,
                // shows as Pending.
                if (status==50){
                    status_name="Success";
                }

                model.setStatus_batch(status_name);
                model.setNomor_batch(cursor.getString(cursor.getColumnIndex("seq")));
                // The count is shown as text, so 3 becomes "3 data".
                model.setJumlah(cursor.getString(cursor.getColumnIndex("jumlah"))+" data");
                listData.add(model);

            }while (cursor.moveToNext());
        }
        cursor.close();

        // A new adapter is built on each load, so the list shows the data as it was when loadData
        // ran.
        adapter = new BatchAdapter(BeaconBatchList.this,listData);
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        myDb.Close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
