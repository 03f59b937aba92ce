/*
 * Abstract list of emergency contacts, each row with name, phone number, a share switch and a
 * delete icon. Each holder handles its own clicks and passes the row position to onShareToggled or
 * onContactDeleted, which a subclass implements to update the data. The switch state on bind comes
 * from the contact's share flag.
 */
package com.evvetix.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.datamodels.EmergencyContact;

import java.util.ArrayList;

public abstract class EmergencyContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<EmergencyContact> contacts;

    public EmergencyContactAdapter(Context context, ArrayList<EmergencyContact> contacts) {
        this.contacts = contacts;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateContactHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder, position);
    }

    /**
     * Not static, so the click handler can reach the adapter's abstract callbacks.
     */
    protected class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        MyFontTextView nameText;
        MyFontTextView numberText;
        ImageView deleteIcon;
        SwitchCompat shareSwitch;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (MyFontTextView) itemView.findViewById(R.id.tvContactName);
            numberText = (MyFontTextView) itemView.findViewById(R.id.tvContactNumber);
            deleteIcon = (ImageView) itemView.findViewById(R.id.ivDeleteContact);
            shareSwitch = (SwitchCompat) itemView.findViewById(R.id.switchShareDetails);
            deleteIcon.setOnClickListener(this);
            shareSwitch.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switchShareDetails:
                    // A click listener rather than a checked-change listener, so the setChecked in
                    // bindContact reports nothing; isChecked already holds the new state after the
                    // tap.
                    onShareToggled(getAdapterPosition(), shareSwitch.isChecked());
                    break;
                case R.id.ivDeleteContact:
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, so implementations should check it.
                    onContactDeleted(getAdapterPosition());
                    break;
            }
        }
    }


    public ContactViewHolder inflateContactHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emergency_contact, parent, false);
        return new ContactViewHolder(view);
    }


    public abstract void onContactDeleted(int position);

    public abstract void onShareToggled(int position, boolean isChecked);


    public void bindContact(ContactViewHolder holder, int position) {
        holder.nameText.setText(contacts.get(position).getName());
        holder.numberText.setText(contacts.get(position).getPhone());
        // A share flag of 1 checks the switch; any other value leaves it off.
        holder.shareSwitch.setChecked(contacts.get(position).getIsShare() == 1);
    }
}
