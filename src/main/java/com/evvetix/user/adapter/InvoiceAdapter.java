/*
 * Draws each label and amount pair as one item_invoice row, with the pair's first value in the
 * label view and its second in the amount view. The adapter holds the caller's list itself, so
 * changes to that list show only after the caller notifies the adapter.
 */
package com.evvetix.user.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.R;
import com.evvetix.user.components.MyFontTextView;

import java.util.ArrayList;

/**
 * Rows of a fare breakdown: each a label and its formatted amount, as built by
 * ResponseValidator.createInvoiceItems.
 */
public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {
    /**
     * Both values arrive as ready text; the adapter does no formatting of its own.
     */
    private final ArrayList<Pair<String, String>> items;

    public InvoiceAdapter(ArrayList<Pair<String, String>> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invoice, parent, false);
        return new InvoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(InvoiceViewHolder holder, int position) {
        holder.labelText.setText(items.get(position).first);
        holder.amountText.setText(items.get(position).second);
    }

    /**
     * Looks up the two views once per inflated row, so binding only has to set text.
     */
    protected static class InvoiceViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView labelText;
        MyFontTextView amountText;

        public InvoiceViewHolder(View itemView) {
            super(itemView);
            labelText = itemView.findViewById(R.id.tvInvoiceItemLabel);
            amountText = itemView.findViewById(R.id.tvInvoiceItemAmount);
        }
    }
}
