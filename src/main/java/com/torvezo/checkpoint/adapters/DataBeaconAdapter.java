/*
 * Supplies a RecyclerView with one row per BeaconModels entry in the list given to the
 * constructor, each row inflated from layout_beacon_adapter. ItemRowHolder looks up the tag, time
 * and location TextViews once per inflated row, so a reused row skips the findViewById lookups.
 * The list is held by reference, so the caller must notify the adapter after changing it.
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
import com.torvezo.checkpoint.models.BeaconModels;

import java.util.ArrayList;

public class DataBeaconAdapter extends RecyclerView.Adapter<DataBeaconAdapter.ItemRowHolder>{

    private ArrayList<BeaconModels> dataList;
    private Context mContext;

    public DataBeaconAdapter(Context context, ArrayList<BeaconModels> dataList){
        this.dataList =dataList;
        this.mContext =context;
    }

    @NonNull
    @Override
    public ItemRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_beacon_adapter,parent,false);
        return new ItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemRowHolder holder, int position) {
        BeaconModels row = dataList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of a NullPointerException.
        return (dataList != null ? dataList.size() : 0);
    }

    public class ItemRowHolder extends RecyclerView.ViewHolder{
        public TextView tag,time,loc;
        public ItemRowHolder(View v) {
            super(v);
            tag =v.findViewById(R.id.textViewTag);
            time =v.findViewById(R.id.textViewBcTime);
            loc =v.findViewById(R.id.textViewBcLocation);
        }
    }
}
