/*
 * Abstract list of saved payment cards showing the last four digits behind a mask, a delete button
 * and a marker on the default card. Taps on a card or its delete button pass the row position to
 * onCardSelected or onCardDeleted, which a subclass implements. The activity serves as inflation
 * context, and the constructor calls initialize on the shared ResponseValidator with it before any
 * row is bound.
 */
package com.evvetix.user.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.PaymentActivity;
import com.evvetix.user.R;
import com.evvetix.user.models.datamodels.CreditCard;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.LogUtils;

import java.util.ArrayList;

public abstract class PaymentCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<CreditCard> cards;
    private PaymentActivity activity;

    public PaymentCardAdapter(PaymentActivity activity, ArrayList<CreditCard> cards) {
        this.cards = cards;
        this.activity = activity;
        ResponseValidator.getInstance().initialize(activity);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCardHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    protected class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView cardNumberText;
        LinearLayout cardLayout;
        ImageView deleteButton;
        ImageView selectedIcon;

        public CardViewHolder(View itemView) {
            super(itemView);
            cardNumberText = (TextView) itemView.findViewById(R.id.tvCardNo);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.llCreditCard);
            // The whole card layout is the selection target; the delete icon gets its own listener
            // below.
            cardLayout.setOnClickListener(this);
            deleteButton = (ImageView) itemView.findViewById(R.id.ivDelete);
            selectedIcon = (ImageView) itemView.findViewById(R.id.ivSelected);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.llCreditCard:
                    // Position is -1 (NO_POSITION) while the row is being removed, so
                    // implementations should check it.
                    onCardSelected(getAdapterPosition());
                    break;
                case R.id.ivDelete:
                    onCardDeleted(getAdapterPosition());
                    break;
            }
        }
    }

    public CardViewHolder inflateCardHolder(ViewGroup parent, int viewType) {
        // Inflated with the stored activity instead of the parent's context.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_payment_card_list, parent, false);
        return new CardViewHolder(view);
    }

    public abstract void onCardSelected(int position);

    public abstract void onCardDeleted(int position);

    public void bindCard(CardViewHolder holder, int position) {
        CreditCard creditCard = cards.get(position);
        String cardNumber = creditCard.getLastFour();
        LogUtils.logMessage("cardNo", cardNumber + " " + creditCard.getCardType().toUpperCase());
        // Four digits such as 4242 show as ****4242.
        holder.cardNumberText.setText("****" + cardNumber);
        // Set visible on each bind so a recycled row is always shown.
        holder.cardLayout.setVisibility(View.VISIBLE);
        // Only an isDefault of 1 shows the selected icon; any other value hides it.
        holder.selectedIcon.setVisibility(creditCard.getIsDefault() == 1 ? View.VISIBLE : View.GONE);
    }
}
