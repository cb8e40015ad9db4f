/*
 * Binds a list of maps, each describing one location, into fixed-height RecyclerView rows inflated
 * from custom_tabinfo_list. Each row shows a name, an address, phone, fax, three group lines,
 * service and time, and its position chooses which lines are visible and how tall the inner layout
 * is. Tapping an address calls an optional OnStarMapListener, set through setOnStarMapListener,
 * with that row's name and address.
 */
package com.renrovia.amtbtn.module.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrovia.amtbtn.R;

import java.util.List;
import java.util.Map;

public class SimpleInfoApapter extends RecyclerView.Adapter<SimpleInfoApapter.ViewHolder> {
    /**
     * Every map must hold non-null values for cname, address, tel, fax, group1, group2, group3,
     * service and time; a missing key throws NullPointerException when toString is called on it.
     */
    private List<? extends Map<String, ?>> mData;
    private Context mContext;
    private View view;
    private ViewHolder mViewHolder;//自定義ViewHolder   
    private int[] mTo;//元件id
    private int mheight;
    /**
     * Row height in pixels, applied both to the inflated root and to the inner LinearLayout.
     */
    private int itemHeight;

    public SimpleInfoApapter(Context context, List<? extends Map<String, ?>> data, int itemHeight) {
        this.mData = data;
        this.mContext = context;
        this.itemHeight=itemHeight;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_tabinfo_list, parent, false);
        // The root gets full width and exactly itemHeight, centered in its parent.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        lp.gravity = Gravity.CENTER;
        view = v;
        view.setLayoutParams(lp);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.name.setText(mData.get(position).get("cname").toString());
        String address = mData.get(position).get("address").toString();
        holder.address.setText(Html.fromHtml("<font color=\"#737373\">地址：</font>" +
                "<font color=\"#373fd4\">" + address + "</font>"));
        holder.tel.setText(mData.get(position).get("tel").toString());
        holder.fax.setText(mData.get(position).get("fax").toString());
        holder.group1.setText(mData.get(position).get("group1").toString());
        holder.group2.setText(mData.get(position).get("group2").toString());
        holder.group3.setText(mData.get(position).get("group3").toString());
        holder.service.setText(mData.get(position).get("service").toString());
        holder.time.setText(mData.get(position).get("time").toString());
        // Inner layout params are reset on every bind because position 2 shrinks them and holders
        // are recycled across positions.
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        itemLp.gravity = Gravity.CENTER;
        holder.view.setLayoutParams(itemLp);
        // All optional lines are made visible before the switch, so a recycled holder last bound
        // at a hiding position does not keep lines hidden.
        holder.fax.setVisibility(View.VISIBLE);
        holder.group1.setVisibility(View.VISIBLE);
        holder.group2.setVisibility(View.VISIBLE);
        holder.group3.setVisibility(View.VISIBLE);
        holder.service.setVisibility(View.VISIBLE);
        holder.time.setVisibility(View.VISIBLE);
        // Positions 1, 3 and 4 hide fax and groups; position 0 hides service and time; positions 5
        // and above show every line.
        switch (position) {
            case 0:
                holder.service.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                break;
            case 1:
                holder.fax.setVisibility(View.GONE);
                holder.group1.setVisibility(View.GONE);
                holder.group2.setVisibility(View.GONE);
                holder.group3.setVisibility(View.GONE);
                break;
            case 2:
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, (int) (itemHeight*0.7));
                lp.setMargins(0, 10,0,0);
                lp.gravity = Gravity.CENTER;
                holder.view.setLayoutParams(lp);
                holder.fax.setVisibility(View.GONE);
                holder.group1.setVisibility(View.GONE);
                holder.group2.setVisibility(View.GONE);
                holder.group3.setVisibility(View.GONE);
                holder.time.setVisibility(View.GONE);
                break;
            case 3:
                holder.fax.setVisibility(View.GONE);
                holder.group1.setVisibility(View.GONE);
                holder.group2.setVisibility(View.GONE);
                holder.group3.setVisibility(View.GONE);
                break;
            case 4:
                holder.fax.setVisibility(View.GONE);
                holder.group1.setVisibility(View.GONE);
                holder.group2.setVisibility(View.GONE);
                holder.group3.setVisibility(View.GONE);
                break;
        }
        // A new listener is attached on each bind and captures the current name and address.
        holder.address.setOnClickListener(new AddressClisk(holder.name.getText().toString(),mData.get(position).get("address").toString()));

    }
    public void setOnStarMapListener(OnStarMapListener onStarMapListener){
        this.onStarMapListener=onStarMapListener;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        // Returns the RecyclerView default, so no stable ids are supplied.
        return super.getItemId(position);
    }

    public static class  ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView address;
        TextView tel;
        TextView fax;
        TextView group1;
        TextView group2;
        TextView group3;
        TextView service;
        TextView time;
        LinearLayout view;

        public ViewHolder(View container) {
            super(container);
            name = (TextView) container.findViewById(R.id.text_tab_info_title);
            address = (TextView) container.findViewById(R.id.text_tab_info_address);
            tel = (TextView) container.findViewById(R.id.text_tab_info_tel);
            fax = (TextView) container.findViewById(R.id.text_tab_info_fax);
            group1 = (TextView) container.findViewById(R.id.text_tab_info_group1);
            group2 = (TextView) container.findViewById(R.id.text_tab_info_group2);
            group3 = (TextView) container.findViewById(R.id.text_tab_info_group3);
            service = (TextView) container.findViewById(R.id.text_tab_info_service);
            time = (TextView) container.findViewById(R.id.text_tab_info_time);
            // This inner LinearLayout is the view whose height onBindViewHolder adjusts.
            view = (LinearLayout) container.findViewById(R.id.text_tab_info_view);
        }
        
    }
    private OnStarMapListener onStarMapListener;
    public interface OnStarMapListener{
        void openMap(String name,String address);
    }
    private class AddressClisk implements View.OnClickListener{
        private String address;
        private String title;
        public AddressClisk(String title,String address){
            this.address=address;
            this.title=title;
        }
        @Override
        public void onClick(View v) {
                // With no listener set, the click does nothing and the gravity stays as it was.
                if(onStarMapListener!=null){
                    onStarMapListener.openMap(title,address);
                    ((TextView)v).setGravity(Gravity.BOTTOM);
                }

        }
    }
}
