/*
 * Gson target for the wallet history answer; the list is null when the wallet_history key is
 * missing.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.datamodels.WalletHistory;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WalletHistoryResponse extends BaseResponse {

    @SerializedName("wallet_history")
    private ArrayList<WalletHistory> walletHistory;

    public ArrayList<WalletHistory> getWalletHistory() {
        return walletHistory;
    }
}
