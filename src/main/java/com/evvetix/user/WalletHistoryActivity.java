/*
 * Shows the wallet ledger through ListScreenActivity: request picks the wallet history call and
 * rowsOf takes its list. bind fills two lines per entry from the description, amount, date and
 * running balance, with amounts formatted by contentParser.amountFormat.
 */
package com.evvetix.user;

import android.os.Bundle;
import android.widget.TextView;

import com.evvetix.user.models.datamodels.WalletHistory;
import com.evvetix.user.models.responses.WalletHistoryResponse;
import com.evvetix.user.network.ApiService;

import java.util.List;

import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * The wallet ledger: top-ups and trip charges, newest as the server orders them. Two lines per row:
 * description and amount, then date and the balance after the row.
 */
public class WalletHistoryActivity extends ListScreenActivity<WalletHistoryResponse, WalletHistory> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showList(R.layout.activity_wallet_history, R.string.text_wallet_history, R.id.lvWalletHistory,
                R.id.tvNoWalletHistory);
    }

    @Override
    protected Call<WalletHistoryResponse> request(ApiService service, RequestBody body) {
        return service.getWalletHistory(body);
    }

    @Override
    protected List<WalletHistory> rowsOf(WalletHistoryResponse body) {
        return body.getWalletHistory();
    }

    @Override
    protected void bind(WalletHistory row, TextView firstLine, TextView secondLine) {
        // Description and formatted amount share the first line, joined by two spaces.
        firstLine.setText(String.format("%s  %s", row.getDescription(), contentParser.amountFormat.format(row.getAmount())));
        // The date goes through formatDate, so unparseable text shows raw; the balance is inserted
        // into a string resource as its argument.
        secondLine.setText(String.format("%s  %s", formatDate(row.getDate()), getString(R.string.text_wallet_balance,
                contentParser.amountFormat.format(row.getTotalWalletAmount()))));
    }
}
