/*
 * Gson maps the get_cards body onto these fields by their SerializedName keys, and screens read
 * them through the getters. Nothing here is computed or checked, so every value is exactly what
 * the server sent.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.CreditCard;
import com.evvetix.user.models.datamodels.PaymentGateway;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Answer of get_cards: the user's cards, the payment gateways, and the wallet balance and flag.
 */
public class CardListResponse extends BaseResponse {

    @SerializedName("card")
    private ArrayList<CreditCard> card;

    @SerializedName("payment_gateway")
    private ArrayList<PaymentGateway> paymentGateway;

    /**
     * A missing key leaves 0, which reads the same as an empty wallet.
     */
    @SerializedName("wallet")
    private double wallet;

    @SerializedName("wallet_currency_code")
    private String walletCurrencyCode;

    /**
     * Kept as the server's int flag rather than a boolean, so test it against a number; Gson
     * leaves it 0 when absent.
     */
    @SerializedName("is_use_wallet")
    private int isUseWallet;

    public ArrayList<CreditCard> getCard() {
        return card;
    }

    public ArrayList<PaymentGateway> getPaymentGateway() {
        return paymentGateway;
    }

    public double getWallet() {
        return wallet;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }

    public int getIsUseWallet() {
        return isUseWallet;
    }
}
