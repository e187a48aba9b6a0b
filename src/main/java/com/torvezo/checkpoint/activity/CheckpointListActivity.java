/*
 * Shows checkpoint records newest first, 10 at a time, through a DbHelper that this activity opens
 * in onCreate and closes in onDestroy. getdataFromDb appends the rows for pageNumber to listData.
 * A scroll listener raises pageNumber and loads again when a downward scroll reaches the bottom of
 * the list, so the list grows as the user scrolls.
 */
package com.torvezo.checkpoint.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.adapters.DataCpAdapter;
import com.torvezo.checkpoint.models.CheckpointModels;
import com.torvezo.checkpoint.utils.DbHelper;

import java.util.ArrayList;
import java.util.Date;

public class CheckpointListActivity extends AppCompatActivity {
    RecyclerView viewDataCp;
    DbHelper myDb;
    ArrayList<CheckpointModels> listData;
    DataCpAdapter cpAdapter;
    /**
     * This is the 1-based page that the next load reads. Each page holds 10 rows.
     */
    int pageNumber=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkpoint_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Data CP History");

        viewDataCp = findViewById(R.id.viewDataCp);
        viewDataCp.setHasFixedSize(true);
        viewDataCp.setLayoutManager(new GridLayoutManager(this,1));
        myDb = new DbHelper(this);
        myDb.Open();
        listData = new ArrayList<>();
        getdataFromDb();

        viewDataCp.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled to its bottom
                if( dy > 0 )
                {
                    // Only the sign of the argument matters to canScrollVertically, and a positive
                    // value checks the downward direction. It returns false once the list can
                    // scroll no further down.
                    if (!viewDataCp.canScrollVertically(130) )
                    {
                        pageNumber++;
                        getdataFromDb();
                    }
                }
            }
        });
    }

    void getdataFromDb(){
        // Page 3 gives LIMIT 20, 10, which returns rows 21 to 30 ordered by created, newest first.
        String sql = "SELECT * FROM checkpoint ORDER BY created DESC LIMIT "+((pageNumber-1)*10)+", 10;";
        Cursor cSet = myDb.rawQuery(sql,null);
        if(cSet.moveToFirst()){
            do{
                CheckpointModels cpModel = new CheckpointModels();
                cpModel.setBib(cSet.getString(cSet.getColumnIndex("bib")));
                cpModel.setTime(new Date(cSet.getLong(cSet.getColumnIndex("time"))));
                cpModel.setId(cSet.getInt(cSet.getColumnIndex("id")));
                cpModel.setStatus(cSet.getInt(cSet.getColumnIndex("checkpoint_status")));
                cpModel.setType(cSet.getString(cSet.getColumnIndex("type")));
                // Rows are appended and never cleared, so listData holds every page loaded so far.
                listData.add(cpModel);
            }while(cSet.moveToNext());
        }
        cSet.close();
        // The adapter is set once, so a new page continues the list where it was scrolled to.
        if (cpAdapter == null) {
            cpAdapter = new DataCpAdapter(this,listData);
            viewDataCp.setAdapter(cpAdapter);
        }
        // A full data-set change redraws every row, including the rows loaded earlier.
        cpAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The helper belongs to this activity and is closed before super.onDestroy.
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
