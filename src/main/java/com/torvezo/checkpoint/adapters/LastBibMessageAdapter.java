/*
 * Shows a list of MessageLastBib items as single-text rows, inflating spinner_singletext for each
 * row. ItemHolder finds the row's textViewSpinnerLabel TextView once, and onBindViewHolder writes
 * the item's message into it at each bind. The list comes from the constructor and is held by
 * reference.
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
import com.torvezo.checkpoint.modelview.MessageLastBib;

import java.util.ArrayList;

public class LastBibMessageAdapter extends RecyclerView.Adapter<LastBibMessageAdapter.ItemHolder>{

    private Context mContext;
    private ArrayList<MessageLastBib> listData;

    public LastBibMessageAdapter(Context mContext, ArrayList<MessageLastBib> listData) {
        this.mContext = mContext;
        this.listData = listData;
    }

    @NonNull
    @Override
    public LastBibMessageAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_singletext, parent, false);
        return new LastBibMessageAdapter.ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        final MessageLastBib listD = listData.get(position);
        holder.TvMessage.setText(listD.getMessage());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the RecyclerView shows nothing and never calls
        // onBindViewHolder.
        return (listData != null ? listData.size() : 0);
    }

    class ItemHolder extends RecyclerView.ViewHolder {

        TextView TvMessage;

        public ItemHolder(View view) {
            super(view);
            TvMessage =view.findViewById(R.id.textViewSpinnerLabel);
        }

    }
}
