/*
 * Shows CheckpointModels entries as checkpoint_view rows in a RecyclerView. The holder resolves
 * the bib, category and time TextViews when a row is inflated. Each bind then sets the bib and the
 * formatted time of the entry at that position. The constructor's list is kept by reference, so
 * the owner has to notify the adapter after changing it.
 */
package com.torvezo.checkpoint.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.models.CheckpointModels;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DataCpAdapter extends RecyclerView.Adapter<DataCpAdapter.ItemRowHolder> {

    private ArrayList<CheckpointModels> dataList;
    private Context mContext;

    public DataCpAdapter(Context mContext, ArrayList<CheckpointModels> dataList) {
        this.dataList = dataList;
        this.mContext = mContext;
    }


    @NonNull
    @Override
    public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.checkpoint_view, parent, false);
        return new ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemRowHolder holder, int position) {
        CheckpointModels row = dataList.get(position);
        holder.bib.setText(row.getBib());


        // The pattern gives a four-digit year, two-digit month and day, and 24-hour time with
        // seconds; a formatter is built for each bound row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        holder.ttime.setText(sdf.format(row.getTime()));
    }

    @Override
    public int getItemCount() {
        // With no list, the adapter reports zero rows rather than throwing.
        return (dataList != null ? dataList.size() : 0);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder {

        public TextView bib,category,ttime;


        public ItemRowHolder(View v) {
            super(v);
            bib = v.findViewById(R.id.textViewBib);
            category = v.findViewById(R.id.textViewCategory);
            ttime = v.findViewById(R.id.textViewTime);
        }
    }
}
