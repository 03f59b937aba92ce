/*
 * Supplies a spinner with one text row per payment gateway, using the platform's simple spinner
 * layouts. getView and getDropDownView both go through bindName and differ only in the layout they
 * inflate: one for the closed spinner, one for the open list.
 */
package com.evvetix.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvetix.user.models.datamodels.PaymentGateway;

import java.util.ArrayList;

/**
 * Spinner adapter showing the name of each payment gateway. It keeps the caller's list, so the
 * caller changes that list and calls notifyDataSetChanged.
 */
public class PaymentGatewayAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<PaymentGateway> gateways;

    public PaymentGatewayAdapter(Context context, ArrayList<PaymentGateway> gateways) {
        this.context = context;
        this.gateways = gateways;
    }

    @Override
    public int getCount() {
        return gateways.size();
    }

    @Override
    public PaymentGateway getItem(int position) {
        return gateways.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the caller's list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindName(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindName(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindName(int position, View convertView, ViewGroup parent, int layout) {
        // A recycled view is reused with only its text1 replaced, which works because both
        // platform layouts carry that id.
        View view = convertView;
        if (view == null) {
            // Inflated with the context given to the constructor.
            view = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(gateways.get(position).getName());
        return view;
    }
}
