/*
 * Turns a list of BatchCheckpoint items into RecyclerView rows built from layout_new_batch.
 * onCreateViewHolder inflates a row and ItemHolder finds its four TextViews once. onBindViewHolder
 * then fills those views from the item at the given position each time a row is shown or reused.
 * The adapter keeps the caller's list by reference, so the caller must notify the adapter after
 * changing that list.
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
import com.torvezo.checkpoint.modelview.BatchCheckpoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterBatch extends RecyclerView.Adapter<AdapterBatch.ItemHolder>{

    private Context mContext;
    ArrayList<BatchCheckpoint> listData;

    public AdapterBatch(Context mContext, ArrayList<BatchCheckpoint> listData) {
        this.mContext = mContext;
        this.listData = listData;
    }

    @NonNull
    @Override
    public AdapterBatch.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_new_batch, parent, false);
        return new AdapterBatch.ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterBatch.ItemHolder holder, final int position) {
        final BatchCheckpoint listD = listData.get(position);

        // String.valueOf turns the sequence into text, because an int passed straight to setText
        // would be read as a string resource id.
        holder.TvSeq.setText(String.valueOf(listD.getSeq()));

        // Only a status of exactly 50 shows "Status : sent"; every other value shows "Status :
        // pending".
        holder.TvStatus.setText(listD.getStatus()==50?"Status : sent":"Status : pending");

        // Month and day print without leading zeros, hours use the 24-hour clock, and a new
        // formatter is built for each bound row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d HH:mm");
        holder.TvCreated.setText("Created : "+sdf.format(listD.getCreated()));


        // The count gets a " data" suffix, so a count of 12 is shown as "12 data".
        holder.TvCount.setText(listD.getJumlah()+" data");
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return (listData != null ? listData.size() : 0);
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        private TextView TvSeq,TvCount,TvCreated,TvStatus;

        public ItemHolder(View view) {
            super(view);
            TvSeq =view.findViewById(R.id.textViewNSeq);
            TvCount =view.findViewById(R.id.textViewNJumlah);
            TvCreated =view.findViewById(R.id.textViewNCreated);
            TvStatus =view.findViewById(R.id.textViewNBStatus);
        }

    }
}
