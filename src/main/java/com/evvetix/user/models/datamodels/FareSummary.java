/*
 * Read-only fare parts are mapped by Gson, each a double that stays 0.0 when the server omits it.
 * Price parts (minimum, base, distance, time, waiting, tax, tip) sit beside payment parts (promo,
 * referral, wallet). Nothing here sums them or checks them against a total.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * Fare breakdown of a trip. The breakdown is turned into invoice rows by
 * ResponseValidator.createInvoiceItems.
 */
public class FareSummary {

    /**
     * Held apart from the other parts; this class does not compare it with their sum.
     */
    @SerializedName("min_fare")
    private double minFare;

    /**
     * Amounts are doubles, so sums of them can carry rounding error such as 0.1 + 0.2 giving
     * 0.30000000000000004; format them before display.
     */
    @SerializedName("base_price")
    private double basePrice;

    @SerializedName("distance_price")
    private double distancePrice;

    @SerializedName("time_price")
    private double timePrice;

    @SerializedName("wait_time_price")
    private double waitTimePrice;

    @SerializedName("tax")
    private double tax;

    @SerializedName("promo_payment")
    private double promoPayment;

    @SerializedName("referral_payment")
    private double referralPayment;

    @SerializedName("wallet_payment")
    private double walletPayment;

    @SerializedName("tip_amount")
    private double tipAmount;

    public double getMinFare() {
        return minFare;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public double getDistancePrice() {
        return distancePrice;
    }

    public double getTimePrice() {
        return timePrice;
    }

    public double getWaitTimePrice() {
        return waitTimePrice;
    }

    public double getTax() {
        return tax;
    }

    public double getPromoPayment() {
        return promoPayment;
    }

    public double getReferralPayment() {
        return referralPayment;
    }

    public double getWalletPayment() {
        return walletPayment;
    }

    public double getTipAmount() {
        return tipAmount;
    }
}
