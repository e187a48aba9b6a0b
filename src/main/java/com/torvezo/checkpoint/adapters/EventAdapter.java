/*
 * Supplies a spinner with one row per event from the list given at construction: count, item and
 * id all read that list directly, and getView reuses or inflates a spinner_singletext row and
 * writes the event's name into its label.
 */
package com.torvezo.checkpoint.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.models.EventModels;

import java.util.List;

/**
 * Spinner adapter with one spinner_singletext row per event. getItemId is the event id, which the
 * event selection sends and stores.
 */
public class EventAdapter extends BaseAdapter {

    private Context mContext;
    private List<EventModels> listData;

    public EventAdapter(Context mContext, List<EventModels> listData) {
        this.mContext = mContext;
        this.listData = listData;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the spinner shows nothing instead of throwing.
        return (listData != null ? listData.size() : 0);
    }

    @Override
    public EventModels getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return listData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so the label below must be set again on every call,
        // since it still shows the name of the event that row last held.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.spinner_singletext, parent, false);
        TextView label = view.findViewById(R.id.textViewSpinnerLabel);
        label.setText(getItem(position).getEventName());
        return view;
    }
}
