/*
 * Gson target of the wallet top-up answer: balance and currency code beside the inherited envelope
 * fields.
 */
package com.evvetix.user.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of add_wallet_amount: the new wallet balance.
 */
public class WalletResponse extends BaseResponse {

    /**
     * A missing key leaves 0, the same as an empty balance.
     */
    @SerializedName("wallet")
    private double wallet;

    @SerializedName("wallet_currency_code")
    private String walletCurrencyCode;

    public double getWallet() {
        return wallet;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }
}
