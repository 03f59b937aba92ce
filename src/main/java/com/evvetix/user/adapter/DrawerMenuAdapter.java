/*
 * Builds the navigation drawer menu from two resource arrays read at the same index, one of titles
 * and one of icons. The row count is the length of the titles array, and the row at position 10 is
 * hidden until setShowAll(true) is called.
 */
package com.evvetix.user.adapter;

import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.MainDrawerActivity;
import com.evvetix.user.R;
import com.evvetix.user.components.MyFontTextView;

public class DrawerMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * icons must have an entry at every index titles has, since each bind reads both at the row
     * position.
     */
    private TypedArray titles;
    private TypedArray icons;
    private boolean showAll;

    public DrawerMenuAdapter(MainDrawerActivity activity) {
        titles = activity.getResources().obtainTypedArray(R.array.drawer_menu_item);
        icons = activity.getResources().obtainTypedArray(R.array.drawer_menu_icons);
    }


    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        // Rebinds every row so position 10 is shown or hidden at once.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return titles.length();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DrawerViewHolder holder = (DrawerViewHolder) viewHolder;
        // Item 10 is only shown when showAll is set
        if (position == 10 && !showAll) {
            holder.titleText.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
            // Hiding the views does not remove the row from the count, so later positions still
            // match their array index.
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.itemView.setVisibility(View.VISIBLE);
        }

        holder.titleText.setText(titles.getString(position));
        // 0 is returned when the icons entry at that index is not a resource.
        holder.iconView.setImageResource(icons.getResourceId(position, 0));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
        return new DrawerViewHolder(view);
    }


    protected static class DrawerViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView titleText;
        ImageView iconView;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            titleText = (MyFontTextView) itemView.findViewById(R.id.tvDrawerItemTitle);
            iconView = (ImageView) itemView.findViewById(R.id.ivDrawerItemIcon);
        }
    }
}
