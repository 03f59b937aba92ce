/*
 * A read-only ledger row is mapped by Gson; amount is this row's change and totalWalletAmount is
 * the balance after it.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * One wallet ledger row: a top-up or a trip charge.
 */
public class WalletHistory {

    @SerializedName("id")
    private String id;

    /**
     * Kept exactly as sent; this class sets no sign rule for top-ups versus charges and does not
     * check it against the running balance.
     */
    @SerializedName("amount")
    private double amount;

    /**
     * Wallet balance after this row.
     */
    @SerializedName("total_wallet_amount")
    private double totalWalletAmount;

    @SerializedName("description")
    private String description;

    @SerializedName("date")
    private String date;

    public String getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public double getTotalWalletAmount() {
        return totalWalletAmount;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }
}
