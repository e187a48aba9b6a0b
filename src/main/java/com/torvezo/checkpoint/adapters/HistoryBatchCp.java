/*
 * RecyclerView adapter whose row count follows the list passed to its constructor, with
 * checkpoint_view inflated for each row. ItemRowHolder looks up the bib, category and time
 * TextViews from that layout once per inflated row. The list is held by reference, so the owner of
 * the list must notify the adapter when it changes.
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

public class HistoryBatchCp extends RecyclerView.Adapter<HistoryBatchCp.ItemRowHolder> {

    private ArrayList<HistoryBatchCp> dataList;
    private Context mContext;

    public HistoryBatchCp(Context mContext, ArrayList<HistoryBatchCp> dataList) {
        this.dataList = dataList;
        this.mContext = mContext;
    }


    @NonNull
    @Override
    public HistoryBatchCp.ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.checkpoint_view, parent, false);
        return new HistoryBatchCp.ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryBatchCp.ItemRowHolder holder, int position) {
        HistoryBatchCp row = dataList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows, so no bind call is made.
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
