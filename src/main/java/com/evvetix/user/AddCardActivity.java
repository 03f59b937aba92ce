/*
 * Takes a card from the user and registers it with the server. On a tap of the save button,
 * validate checks number, expiry and CVV in that order and marks only the first bad field. addCard
 * then shows a blocking loader and posts the user's session, a generated payment token, the last
 * four digits and a brand guessed from the prefix. The loader is hidden on every outcome. Only a
 * server success finishes the screen with RESULT_OK; an error code shows a message and leaves the
 * form open for another try.
 */
package com.evvetix.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Card form: number, expiry (MM/YY) and CVV. A saved card returns RESULT_OK (PaymentActivity,
 * request 33).
 */
public class AddCardActivity extends ScreenActivity {

    private EditText cardNumberInput;
    private EditText expiryInput;
    private EditText cvvInput;

    /**
     * Each check returns on its first failure, so at most one field carries an error at a time and
     * the focus lands on it. A true result guarantees a 12 to 19 digit number, which addCard
     * relies on when it cuts off the last four digits.
     */
    @Override
    protected boolean validate() {
        String number = getCardNumber();
        // The number is checked after spaces and hyphens are stripped, so "1234 5678-9012 3456"
        // passes as 16 digits.
        if (!number.matches("\\d{12,19}")) {
            cardNumberInput.requestFocus();
            cardNumberInput.setError(getString(R.string.msg_enter_valid_card_number));
            return false;
        }
        String expiry = expiryInput.getText().toString().trim();
        // The format test runs first, so isExpired only ever sees two digits for a month from 01
        // to 12, a slash, and two more digits.
        if (!expiry.matches("(0[1-9]|1[0-2])/\\d{2}") || isExpired(expiry)) {
            expiryInput.requestFocus();
            expiryInput.setError(getString(R.string.msg_enter_valid_expiry));
            return false;
        }
        if (!cvvInput.getText().toString().trim().matches("\\d{3,4}")) {
            cvvInput.requestFocus();
            cvvInput.setError(getString(R.string.msg_enter_valid_cvv));
            return false;
        }
        return true;
    }

    @Override
    public void goBack() {
        hideKeyboard();
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Validation runs before the keyboard is hidden, so on a bad field the keyboard stays up
        // for the focused input.
        if (view.getId() == R.id.btnSaveCard && validate()) {
            hideKeyboard();
            addCard(getCardNumber());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        setupToolbar();
        setToolbarTitle(getString(R.string.text_add_card));
        cardNumberInput = findViewById(R.id.etCardNumber);
        expiryInput = findViewById(R.id.etCardExpiry);
        cvvInput = findViewById(R.id.etCardCvv);
        findViewById(R.id.btnSaveCard).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Both validate and addCard read the number through this method, so the digits that are
     * checked are the digits that are sent.
     */
    private String getCardNumber() {
        return cardNumberInput.getText().toString().replaceAll("[\\s-]", "");
    }

    /**
     * A card is valid through the last day of its expiry month.
     */
    private boolean isExpired(String expiry) {
        // The text is already known to match MM/YY, so both parseInt calls succeed. The two-digit
        // year is taken as 2000 plus YY.
        int month = Integer.parseInt(expiry.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.substring(3));
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        // The Calendar month is zero-based, hence the +1. A card whose expiry month is the current
        // month of the current year is not expired. It counts as expired only from the next month
        // on.
        return year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    /**
     * The brand is guessed from the leading digits alone, with no length or checksum check. A
     * number starting with 3 but not 34 or 37 falls through to the generic "Card".
     */
    private String getCardType(String number) {
        if (number.startsWith("4")) {
            return "Visa";
        } else if (number.startsWith("34") || number.startsWith("37")) {
            return "American Express";
        } else if (number.startsWith("5") || number.startsWith("2")) {
            return "MasterCard";
        } else if (number.startsWith("6")) {
            return "Discover";
        }
        return "Card";
    }

    private void addCard(String number) {
        DialogUtils.showLoading(this, getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 10);
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            // No payment SDK is linked: a random id stands in for the gateway's card token, and
            // only the last four digits leave the device.
            jsonObject.put("payment_token", "tok_" + UUID.randomUUID().toString().replace("-", ""));
            // This is safe because validate has ensured at least 12 digits. A 16-digit number
            // gives substring(12), its final four digits.
            jsonObject.put("last_four", number.substring(number.length() - 4));
            jsonObject.put("card_type", getCardType(number));
            ApiClient.getClient().create(ApiService.class)
                    .addCard(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                            DialogUtils.hideLoading();
                            // The body is read only after contentParser accepts the response. A
                            // failed result shows the server's error code as a message and keeps
                            // the user on the form.
                            if (contentParser.isValid(response)) {
                                if (response.body().isSuccess()) {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                                } else {
                                    DialogUtils.showResponseMessage(response.body().getErrorCode(),
                                            AddCardActivity.this);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {
                            // On a transport failure the loader is hidden and nothing else
                            // changes, so the entered values stay in place for a retry.
                            LogUtils.logThrowable(TAG, t);
                            DialogUtils.hideLoading();
                        }
                    });
        } catch (JSONException e) {
            LogUtils.logException(TAG, e);
            DialogUtils.hideLoading();
        }
    }
}
