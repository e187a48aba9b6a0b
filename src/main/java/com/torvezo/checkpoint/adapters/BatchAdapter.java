/*
 * Shows a list of BatchModel items in a RecyclerView, one layout_batch_data row per item.
 * onCreateViewHolder inflates the row and ItemHolder looks up its three TextViews.
 * onBindViewHolder then fills them with the item's status, jumlah and batch number strings. The
 * list passed to the constructor is held by reference and read on every bind and count.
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

import java.util.ArrayList;

public class BatchAdapter extends RecyclerView.Adapter<BatchAdapter.ItemHolder> {

    private Context mContext;

    ArrayList<BatchModel> listBatch;

    public BatchAdapter(Context mContext, ArrayList<BatchModel> listBatch) {
        this.mContext = mContext;
        this.listBatch = listBatch;
    }

    @NonNull
    @Override
    public BatchAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_batch_data,parent,false);
        return new BatchAdapter.ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BatchAdapter.ItemHolder holder, int position) {
        // All three getters return String, so setText treats them as text and not as resource ids;
        // a null field leaves its view empty.
        BatchModel batchModel = listBatch.get(position);
        holder.textStatus.setText(batchModel.getStatus_batch());
        holder.textJumlah.setText(batchModel.getJumlah());
        holder.textSeq.setText(batchModel.getNomor_batch());

    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the adapter can be built before its data exists.
        return (listBatch != null ? listBatch.size() : 0);
    }

    class ItemHolder extends RecyclerView.ViewHolder  {


        public TextView textSeq;
        public TextView textJumlah;
        public TextView textStatus;

        public ItemHolder(View view) {
            super(view);
            textSeq = view.findViewById(R.id.textViewNomorBatch);
            textJumlah = view.findViewById(R.id.textViewJumlahdata);
            textStatus = view.findViewById(R.id.textBatchStatus);
        }

    }

}
