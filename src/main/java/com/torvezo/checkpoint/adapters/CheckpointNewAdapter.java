/*
 * Binds CheckpointData items to layout_new_datacp rows in a RecyclerView. Each row shows the type,
 * a bib-and-name line, the category, a gender icon, a status line with the time, and either the
 * address or the layoutIn block. ItemHolder looks up the views once per inflated row.
 * onBindViewHolder rewrites every one of them on each bind, so a recycled row keeps nothing from
 * its previous item. The row's map button opens MapOsmActivity through the Context given to the
 * constructor.
 */
package com.torvezo.checkpoint.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvezo.checkpoint.R;
import com.torvezo.checkpoint.activity.MapOsmActivity;
import com.torvezo.checkpoint.modelview.CheckpointData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CheckpointNewAdapter extends RecyclerView.Adapter<CheckpointNewAdapter.ItemHolder>{

    private Context mContext;
    private ArrayList<CheckpointData> listData;

    public CheckpointNewAdapter(Context mContext, ArrayList<CheckpointData> listData) {
        this.mContext = mContext;
        this.listData = listData;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_new_datacp, parent, false);
        return new CheckpointNewAdapter.ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, final int position) {
        final CheckpointData listD = listData.get(position);
        holder.TvType.setText(listD.getType());

        // Day and month print without leading zeros, the year as two digits and the time on a
        // 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("d/M/yy HH:mm");

        // An empty location becomes "-" for the pending status line; a null location is left
        // unchanged.
        String loc = listD.getLocation();
        if(loc!=null){
            if(loc.length()<=0){
                loc ="-";
            }
        }


        // A null or empty bib gives "Bib Not Set"; any other bib is shown as it is.
        String bibText = (listD.getBib()==null || listD.getBib().length()<=0 && !listD.getBib().toLowerCase().equals("null"))?"Bib Not Set":listD.getBib();
        // The name, or "Not set" when it is null or empty, is appended, so bib "101" with no name
        // shows "101 - Not set".
        bibText = bibText+" - "+(listD.getName()!=null && listD.getName().length()>0?listD.getName():"Not set");
        holder.TvBib.setText(bibText);

        // Status 50 gives "<time>, Status : sent". Any other status gives the time, then "Status :
        // pending - ", then the location, so the location appears only on pending rows.
        String statusText = listD.getStatus()==50?sdf.format(listD.getTime())+", Status : sent":sdf.format(listD.getTime())+"Status : pending - "+loc;
        holder.TvStatus.setText(statusText);

        // A null or empty category both show "Not set".
        holder.TvCategory.setText(listD.getCategory()!=null? (listD.getCategory().length()>0?listD.getCategory():"Not set"):"Not set");

        // Only the exact, case-sensitive string "Female" picks female2; any other value, including
        // null, picks male2.
        int img = (listD.getGender()!=null? (listD.getGender().equals("Female")?R.drawable.female2:R.drawable.male2):R.drawable.male2);
        holder.ImgViewGender.setImageResource(img);

        // TvAddress is shown and layoutIn hidden only for a non-empty address. A null or empty
        // address gets TvAddress hidden and layoutIn shown, also on a recycled row.
        holder.TvAddress.setVisibility(View.GONE);
        holder.layoutIn.setVisibility(View.VISIBLE);
        String address=null;
        if(listD.getAddress()!=null){
            address = listD.getAddress();
            if(address.length()>0){
                holder.TvAddress.setVisibility(View.VISIBLE);
                holder.TvAddress.setText(address);
                holder.layoutIn.setVisibility(View.GONE);
            }
        }

        // A new listener replaces the one left on a recycled row and captures this row's listD, so
        // the name and coordinates are read when the button is clicked, not when the row is bound.
        holder.buttonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nameInfo = listD.getName();
                double lat= listD.getLatitude();
                double lng =listD.getLongitude();

                // The extras use the keys "info", "latitude" and "longitude", with the coordinates
                // stored as doubles, so MapOsmActivity has to read them under those keys and
                // types.
                Intent i = new Intent(mContext, MapOsmActivity.class);
                i.putExtra("info", nameInfo);
                i.putExtra("latitude", lat);
                i.putExtra("longitude", lng);

                mContext.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (listData != null ? listData.size() : 0);
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        TextView TvType,TvBib,TvAddress,TvCategory,TvStatus;
        ImageView ImgViewGender;
        ImageButton buttonMap;
        LinearLayout layoutIn;

        public ItemHolder(View view) {
            super(view);
            TvType =view.findViewById(R.id.textViewNType);
            TvBib =view.findViewById(R.id.textViewNBib);
            TvCategory =view.findViewById(R.id.textViewNCat);
            TvStatus =view.findViewById(R.id.textViewNStatus);
            ImgViewGender =view.findViewById(R.id.imageViewNGender);
            buttonMap =view.findViewById(R.id.imageButtonMap);
            TvAddress =view.findViewById(R.id.textViewNAddr);
            layoutIn =view.findViewById(R.id.layout_newcp_in);
        }

    }
}
