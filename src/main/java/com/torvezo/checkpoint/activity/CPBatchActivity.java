/*
 * Lists every batch that has detail rows, together with how many detail rows it has, using a
 * database connection that this activity opens in onCreate and closes in onDestroy. loadData runs
 * one grouped join, turns each result row into a BatchModel holding the count text, the sequence
 * and a status label, and then attaches a fresh BatchAdapter. Because the join is an inner join, a
 * batch with no detail rows never appears.
 */
package com.torvezo.checkpoint.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toast;

import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.adapters.BatchAdapter;
import com.torvezo.checkpoint.adapters.BatchModel;
import com.torvezo.checkpoint.utils.DbHelper;

import java.util.ArrayList;

public class CPBatchActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private BatchAdapter adapter;
    private ArrayList<BatchModel> listData;
    private DbHelper myDb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpbatch);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("CP Batch History");

        // The helper is created and opened by this activity and belongs to it, so onDestroy must
        // close it.
        myDb = new DbHelper(this);
        myDb.Open();
        recyclerView = findViewById(R.id.recyclerCpBatch);
        recyclerView.setLayoutManager(new GridLayoutManager(this,1));
        listData = new ArrayList<>();

        loadData();

    }

    void loadData(){
        // The join and group by give one row per batch, with jumlah as the count of its detail
        // rows. The cp_id alias repeats the batch id under a second name.
        String sql = "select batch_checkpoint.*,batch_checkpoint.id as cp_id,count(batch_checkpoint_detail.id) as jumlah  from batch_checkpoint join batch_checkpoint_detail on(batch_checkpoint_detail.batch_id=batch_checkpoint.id) group by batch_checkpoint.id;";
        Cursor cSet = myDb.rawQuery(sql,null);
        // The toast reports how many batches the query returned, so it is 0 when no batch has
        // detail rows.
        Toast.makeText(this, "Jumlah data "+cSet.getCount(), Toast.LENGTH_SHORT).show();
        // The list is cleared first, so calling loadData again replaces the rows instead of adding
        // duplicates.
        listData.clear();
        if(cSet.moveToFirst()){
            do{
                BatchModel bModel = new BatchModel();
                // The count is shown with a suffix, so a batch with 3 detail rows reads "3 data".
                bModel.setJumlah(cSet.getString(cSet.getColumnIndex("jumlah"))+" data");
                // status_batch stays NULL until the server has answered for the batch; it reads
                // as 0, pending.
                int status = cSet.getInt(cSet.getColumnIndex("status_batch"));
                bModel.setNomor_batch(cSet.getString(cSet.getColumnIndex("batch_seq")));
                // status 50 marks a batch that was sent successfully
                bModel.setStatus_batch("Status:"+(status==50?"Success":"Pending"));
                listData.add(bModel);
            }while(cSet.moveToNext());
        }
        cSet.close();
        // Each load builds a new adapter over the same list instead of notifying the old one.
        adapter = new BatchAdapter(this,listData);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        // The helper is closed before super.onDestroy, which ends this activity's use of the
        // connection.
        myDb.Close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
