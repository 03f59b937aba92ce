/*
 * Abstract list of favourite drivers, each row with photo, full name and one action button whose
 * tap passes the row position to onDriverClicked. The context comes from the parent in
 * inflateDriverHolder and is used by the holder constructor and by bindDriver, so a holder must be
 * created before any bind, which RecyclerView ensures. The action icon follows selectionMode when
 * a holder is built: add in selection mode, cross otherwise.
 */
package com.evvetix.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.models.datamodels.FavouriteDriver;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.GlideHelper;

import java.util.ArrayList;

public abstract class FavouriteDriverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<FavouriteDriver> drivers;
    private boolean selectionMode;
    /**
     * Null until the first holder is created.
     */
    private Context context;

    public FavouriteDriverAdapter(ArrayList<FavouriteDriver> drivers) {
        this.drivers = drivers;
    }

    @Override
    public int getItemCount() {
        return drivers.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateDriverHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDriver((DriverViewHolder) holder, position);
    }

    protected class DriverViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView actionButton;
        ImageView photoView;

        public DriverViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.ivDriverImage);
            actionButton = (ImageView) itemView.findViewById(R.id.ivAction);
            nameText = (TextView) itemView.findViewById(R.id.tvDriverName);
            actionButton.setOnClickListener(this::onActionClicked);
            // Set once per holder rather than per bind, so setSelectionMode only affects holders
            // built afterward.
            actionButton.setImageDrawable(selectionMode ? AppCompatResources.getDrawable(context, R.drawable.add_black_btn) : AppCompatResources.getDrawable(context, R.drawable.cross_balck_icon));
        }

        private void onActionClicked(View view) {
            onDriverClicked(getAdapterPosition());
        }
    }


    public DriverViewHolder inflateDriverHolder(ViewGroup parent, int viewType) {
        // Stored before the holder is built, because its constructor reads it.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favourite_driver, parent, false);
        return new DriverViewHolder(view);
    }


    public abstract void onDriverClicked(int position);


    public void bindDriver(DriverViewHolder holder, int position) {
        FavouriteDriver driver = drivers.get(position);
        GlideHelper.with(context)
                .load(AppConfig.baseUrl + driver.getPicture())
                .placeholder(R.drawable.ellipse)
                .override(200, 200)
                .error(R.drawable.ellipse)
                .into(holder.photoView);
        // First and last name joined by a space, e.g. first A and last B give A B.
        holder.nameText.setText(String.format("%s %s", driver.getFirstName(), driver.getLastName()));
    }


    public void setSelectionMode(boolean selectionMode) {
        // Does not notify, so rows already on screen keep their icon.
        this.selectionMode = selectionMode;
    }
}
