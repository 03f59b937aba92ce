/*
 * Shows the user's saved payment cards, wallet balance and payment gateways, and lets the user add
 * or delete a card, make a card the default, top up the wallet from the selected card and switch
 * wallet use on or off. onCreate binds the views, builds the card list and gateway spinner, and
 * then calls loadCreditCards. That single request fills the shared cards and gateways lists that
 * both adapters display, and it also sets the wallet text and switch. Each server action shows a
 * progress dialog and posts a JSON body with the user id and session token through ApiService.
 * selectedIndex links a tapped card to the setDefaultCard reply, which marks that card as default
 * and makes it selectedCard, the card charged by a wallet top-up.
 */
package com.evvetix.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.adapter.PaymentCardAdapter;
import com.evvetix.user.adapter.PaymentGatewayAdapter;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.components.MyTitleFontTextView;
import com.evvetix.user.models.datamodels.CreditCard;
import com.evvetix.user.models.datamodels.PaymentGateway;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responsemodels.CardListResponse;
import com.evvetix.user.models.responsemodels.WalletResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.LogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sessionPrefs, contentParser and the dialog, toolbar and listener hooks used below are not
 * declared here, so they are inherited from BaseActivity or its ancestors.
 */
public class PaymentActivity extends BaseActivity
{

    /**
     * Hidden when the screen is opened from the drawer or an invoice, and relabelled by
     * setCardsVisible once cards exist.
     */
    private MyFontButton skipButton;
    private MyTitleFontTextView noItemText;
    /**
     * Built in initCardList over the same cards list, with the select and delete callbacks
     * overridden there.
     */
    private PaymentCardAdapter cardAdapter;
    private RecyclerView cardRecyclerView;
    /**
     * Shared by the adapter and every network callback. loadCreditCards refills it in place and
     * deleteCard removes from it in place, so an index captured by a callback points into this
     * same list.
     */
    private ArrayList<CreditCard> cards;

    /**
     * Card whose id pays for a wallet top-up. Only selectCard sets it, and deleteCard clears it
     * when that card is removed; it stays null until a default card is found.
     */
    private CreditCard selectedCard;
    private SwitchCompat walletSwitch;
    private MyFontTextView walletAmountText, submitWalletButton;
    /**
     * While this layout is visible, a back press and the submit button act on the top-up form
     * instead of doing their normal action.
     */
    private LinearLayout submitWalletLayout;
    private MyFontEdittextView walletAmountInput;

    /**
     * Read from the launching intent. Together with isFromInvoice it decides whether back returns
     * to the previous screen or exits to home.
     */
    private boolean isFromDrawer;

    private Spinner gatewaySpinner;
    /**
     * Filled from the card-list response; the spinner's selection is not stored anywhere.
     */
    private ArrayList<PaymentGateway> gateways;
    private PaymentGatewayAdapter gatewayAdapter;
    /**
     * Position of the card whose default request is in flight. The setDefaultCard success callback
     * reads it after the server replies, so it must be set before setDefaultCard is called.
     */
    private int selectedIndex=0;
    /**
     * When true, a successful default-card change closes this screen.
     */
    private boolean isFromInvoice=false;

    @Override
    protected boolean validate()
    {
        // No form on this screen is validated through this hook; it returns false unconditionally.
        return false;
    }

    @Override
    public void goBack()
    {
        onBackPressed();
    }

    /**
     * Registered in onResume. It shows the offline dialog when the connection drops and hides it
     * when the connection returns.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected)
    {
        if (isConnected)
            hideInternetDialog();
        else
            showInternetDialog();
    }

    @Override
    public void onForegroundChanged(boolean isForeground)
    {
        // Passes foreground and background transitions to the inherited handlers.
        if (isForeground)
            onAppForeground();
        else
            onAppBackground();
    }

    @Override
    public void onApproved()
    {
        // Approval and decline events are passed unchanged to the inherited handlers.
        handleApproved();
    }

    @Override
    public void onDeclined()
    {
        handleDeclined();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 33 matches the add-card launch in onClick. A successful add reloads the
        // whole list from the server instead of appending the new card locally.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33 && resultCode == RESULT_OK)
        {
            loadCreditCards();
        }
    }

    @Override
    public void onBackPressed()
    {
        // An open top-up form is closed first. Otherwise a screen opened from the drawer or an
        // invoice pops back with a left-in, right-out slide, and any other entry calls exitToHome.
        if (submitWalletLayout.getVisibility()==View.VISIBLE){
            setWalletFormVisible(false);
        }else{
            if (isFromDrawer||isFromInvoice)
            {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }else{
                exitToHome(this);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {

            case R.id.btnAddCard:
                // Launched for a result so that onActivityResult can refresh the list after a card
                // is added.
                startActivityForResult(new Intent(this, AddCardActivity.class), 33);
                break;
            case R.id.btnSkipPayment:
                // A skip flag of 1 calls skipPayment; any other value only navigates home.
                if (sessionPrefs.getSkipPaymentFlag()==1){
                    skipPayment();
                }else{
                    navigateToHome();
                }
                break;
            case R.id.btnWalletHistory:
                openWalletHistory();
                break;
            case R.id.switchWalletUsed:
                // The click arrives after the switch has toggled, so isChecked already holds the
                // new state, which is sent as 1 or 0.
                if (walletSwitch.isChecked()){
                    updateWalletUsage(1);
                }else{
                    updateWalletUsage(0);
                }
                break;
            case R.id.tvSubmitWalletAmount:
                // The same button serves two purposes: the first tap opens the form, and a tap
                // while the form is open submits the amount.
                if (submitWalletLayout.getVisibility()==View.VISIBLE){
                    hideKeyboard();
                    try{
                        String message="";
                        // A top-up is charged to selectedCard's id, so without a selected card
                        // only an error is shown.
                        if (selectedCard != null){
                            // Only an empty field and the literal text "0" are rejected here; any
                            // other text goes on to parseDouble.
                            if (TextUtils.isEmpty(walletAmountInput.getText().toString())||TextUtils.equals(walletAmountInput.getText().toString(),"0")){
                                message = getResources().getString(R.string.msg_plz_enter_valid);
                                DialogUtils.showError(message,this);
                                return;
                            }
                            // parseDouble throws NumberFormatException on text such as "12a". That
                            // is caught below and shown as the same invalid-amount error.
                            addWalletAmount(Double.parseDouble(walletAmountInput.getText().toString()),selectedCard.getId());
                        }else{
                            message = getResources().getString(R.string.msg_plz_add_credit_card);
                            DialogUtils.showError(message,this);
                        }
                    }catch (NumberFormatException error){
                        DialogUtils.showError(getResources().getString(R.string.msg_plz_enter_valid),this);
                    }
                }else{
                    setWalletFormVisible(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The views are bound before their listeners are set and before initCardList, which looks
        // up the RecyclerView itself.
        setContentView(R.layout.activity_payment);
        setupToolbar();
        setToolbarBackgroundAndElevation(false,R.color.color_white,R.dimen.toolbar_elevation);
        skipButton = (MyFontButton) findViewById(R.id.btnSkipPayment);
        skipButton.setOnClickListener(this);
        noItemText = (MyTitleFontTextView) findViewById(R.id.tvNoItem);
        findViewById(R.id.btnAddCard).setOnClickListener(this);
        walletAmountText = (MyFontTextView) findViewById(R.id.tvWalletAmount);
        submitWalletButton = (MyFontTextView) findViewById(R.id.tvSubmitWalletAmount);
        submitWalletButton.setOnClickListener(this);
        submitWalletLayout = (LinearLayout) findViewById(R.id.llSubmitWalletAmount);
        walletAmountInput = (MyFontEdittextView) findViewById(R.id.etWalletAmount);
        walletSwitch = (SwitchCompat) findViewById(R.id.switchWalletUsed);
        gatewaySpinner = (Spinner) findViewById(R.id.spinnerPaymentGateWay);
        findViewById(R.id.btnWalletHistory).setOnClickListener(this);
        findViewById(R.id.llAddButton);
        walletSwitch.setOnClickListener(this);
        // Must exist before initCardList, because that method hands this list object to the
        // adapter.
        cards = new ArrayList();
        if (getIntent() != null)
        {
            // Both flags come from intent extras, and a missing key reads as false.
            isFromDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
            isFromInvoice = getIntent().getExtras().getBoolean("is_from_invoice");
            // Entered from the drawer or an invoice, the screen shows a title and hides the skip
            // button.
            if (isFromDrawer||isFromInvoice){
                setToolbarTitle(getResources().getString(R.string.text_payments));
                skipButton.setVisibility(View.GONE);
            }
        }
        // Order matters: both adapters must exist before loadCreditCards, whose callback notifies
        // them.
        initCardList();
        initGatewaySpinner();
        loadCreditCards();
    }

    /**
     * Binds the spinner to the gateways list, which stays empty until loadCreditCards fills it.
     * The selection listener takes no action.
     */
    private void initGatewaySpinner(){
        gateways = new ArrayList<>();
        gatewayAdapter = new PaymentGatewayAdapter(this, gateways);
        gatewaySpinner.setAdapter(gatewayAdapter);
        gatewaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Opens wallet history with a right-in, left-out slide, the reverse of the back animation.
     */
    private void openWalletHistory(){
        startActivity(new Intent(this,WalletHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Posts a top-up of amount charged to cardId. On success the new balance from the response
     * replaces the wallet text, the form closes and the server's message is shown. A false success
     * flag shows an error picked by the response's error code.
     */
    private void addWalletAmount(double amount, String cardId){
        DialogUtils.showProgress(this,"",false, null);
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("type", 10);
            jsonObject.put("wallet",amount);
            jsonObject.put("card_id",cardId);
            jsonObject.put("payment_token","");
            // The user id and session token identify the caller, as in every request on this
            // screen.
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiService serviceCall = ApiClient.getClient().create(ApiService.class);
            serviceCall.addWalletAmount(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<WalletResponse>()
                    {
                        @Override
                        public void onResponse(Call<WalletResponse> apiCall, Response<WalletResponse> apiResponse)
                        {
                            if (contentParser.isValid(apiResponse))
                            {
                                if (apiResponse.body()!=null){
                                    boolean isSuccess = apiResponse.body().isSuccess();
                                    DialogUtils.dismissProgress();
                                    if (isSuccess){
                                        // Text is the wallet value formatted by
                                        // contentParser.amountFormat, then a space, then the
                                        // currency code from the same response.
                                        walletAmountText.setText(contentParser.amountFormat.format(apiResponse.body().getWallet())+" "+apiResponse.body().getWalletCurrencyCode());
                                        setWalletFormVisible(false);
                                        DialogUtils.showMessage(apiResponse.body().getMessage(),PaymentActivity.this);
                                    }else{
                                        DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),PaymentActivity.this);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<WalletResponse> apiCall, Throwable t)
                        {
                            // On a network or parse failure the throwable is logged, the progress
                            // dialog is dismissed and a generic unknown-error toast is shown.
                            LogUtils.logThrowable(PaymentActivity.class.getSimpleName(), t);
                            DialogUtils.dismissProgress();
                            DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), PaymentActivity.this);
                        }
                    });
        }
        catch (JSONException e)
        {
            LogUtils.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * Asks the server to make cardId the default card. On success every local default flag is
     * cleared, cards[selectedIndex] is marked default and selected, so callers set selectedIndex
     * to that card's position first.
     */
    private void setDefaultCard(String cardId)
    {
        DialogUtils.showProgress(this, getResources().getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("type", 10);
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("card_id", cardId);
            jsonObject.put("token", sessionPrefs.getToken());
            ApiService serviceCall = ApiClient.getClient().create(ApiService.class);
            serviceCall.setDefaultCard(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>()
                    {
                        @Override
                        public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse)
                        {
                            if (contentParser.isValid(apiResponse))
                            {
                                if (apiResponse.body()==null || !apiResponse.body().isSuccess()){
                                    DialogUtils.dismissProgress();
                                    DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),PaymentActivity.this);
                                    return;
                                }
                                // Clearing every flag before setting one keeps exactly one card
                                // marked default locally.
                                for (CreditCard card : cards) {
                                    card.setIsDefault(0);
                                }
                                cards.get(selectedIndex).setIsDefault(1);
                                selectCard(selectedIndex);
                                // From an invoice, a successful choice calls onBackPressed. That
                                // pops back because isFromInvoice is true, unless the top-up form
                                // is open, in which case it closes the form instead.
                                if (isFromInvoice){
                                    onBackPressed();
                                }
                            }else if (apiResponse.body()!=null){
                                // When the response fails contentParser's check but still has a
                                // body, the error code in that body picks the message.
                                DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),PaymentActivity.this);
                            }
                            DialogUtils.dismissProgress();
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> apiCall, Throwable t)
                        {
                            LogUtils.logThrowable(PaymentActivity.class.getSimpleName(), t);
                            DialogUtils.dismissProgress();
                            DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), PaymentActivity.this);
                        }
                    });
        }
        catch (JSONException e)
        {
            LogUtils.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * index is captured when the request is sent, and the callback removes the card at that same
     * position in cards.
     */
    private void deleteCard(final int index)
    {
        DialogUtils.showProgress(this, getResources().getString(R.string.msg_waiting_for_delete_card), false, null);
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("type", 10);
            jsonObject.put("card_id", cards.get(index).getId());
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("user_id", sessionPrefs.getUserId());
            ApiService serviceCall = ApiClient.getClient().create(ApiService.class);
            serviceCall.deleteCard(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>()
                    {
                        @Override
                        public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse)
                        {
                            if (contentParser.isValid(apiResponse))
                            {
                                if (apiResponse.body()!=null){
                                    if (apiResponse.body().isSuccess())
                                    {
                                        // Read before removal, because the card is gone from the
                                        // list afterwards.
                                        boolean isDefault = (cards.get(index).getIsDefault()==1);
                                        // A deleted card can no longer be used for a wallet top-up.
                                        if (selectedCard != null && TextUtils.equals(selectedCard.getId(), cards.get(index).getId())){
                                            selectedCard = null;
                                        }
                                        cards.remove(index);
                                        // Removes and animates only that row instead of redrawing
                                        // the whole list.
                                        cardAdapter.notifyItemRemoved(index);
                                        // Switches to the empty-list view once the last card is
                                        // gone.
                                        setCardsVisible(!cards.isEmpty());
                                        DialogUtils.dismissProgress();
                                        // When the deleted card was the default and others remain,
                                        // the first card becomes default through a new request.
                                        // For example, deleting the default at index 2 of 3 leaves
                                        // two cards and sends card 0's id.
                                        if (isDefault&&!cards.isEmpty()){
                                            selectedIndex = 0;
                                            setDefaultCard(cards.get(selectedIndex).getId());
                                        }
                                    }else{
                                        DialogUtils.dismissProgress();
                                        // Error code 464 opens the pending-payment dialog, which
                                        // offers a support email; every other code shows its
                                        // normal message.
                                        if (apiResponse.body().getErrorCode()==464){
                                            showPendingDialog();
                                        }else{
                                            DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),PaymentActivity.this);
                                        }

                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> apiCall, Throwable t)
                        {
                            LogUtils.logThrowable(PaymentActivity.class.getSimpleName(), t);
                            DialogUtils.dismissProgress();
                            DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), PaymentActivity.this);
                        }
                    });
        }
        catch (JSONException e)
        {
            LogUtils.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * Makes the card at index the one used for top-ups and redraws every row.
     */
    private void selectCard(int index)
    {
        selectedCard = cards.get(index);
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * Sends 1 or 0. On success nothing changes locally, since the switch already shows the new
     * state. On failure only the error message is shown, and the switch keeps its toggled
     * position.
     */
    private void updateWalletUsage(int isUseWallet)
    {
        DialogUtils.showProgress(this, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("is_use_wallet", isUseWallet);
            ApiService serviceCall = ApiClient.getClient().create(ApiService.class);
            serviceCall.setWalletUsage(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<BaseResponse>()
                    {
                        @Override
                        public void onResponse(Call<BaseResponse> apiCall, Response<BaseResponse> apiResponse)
                        {
                            if (contentParser.isValid(apiResponse))
                            {
                                if (apiResponse.body()!=null){
                                    boolean isSuccess = apiResponse.body().isSuccess();
                                    DialogUtils.dismissProgress();
                                    if (!isSuccess)
                                    {
                                        DialogUtils.showResponseMessage(apiResponse.body().getErrorCode(),PaymentActivity.this);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseResponse> apiCall, Throwable t) {
                            DialogUtils.dismissProgress();
                            DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), PaymentActivity.this);
                        }
                    });
        }
        catch (JSONException e)
        {
            LogUtils.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * Fetches cards, payment gateways, wallet balance and the wallet-use setting in one request.
     * It then refreshes both adapters and the wallet views and selects the default card.
     */
    private void loadCreditCards()
    {
        DialogUtils.showProgress(this, getResources().getString(R.string.msg_waiting_for_getting_credit_cards), false, null);
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("type", 10);
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiService serviceCall = ApiClient.getClient().create(ApiService.class);
            serviceCall.getCards(ApiClient.toRequestBody(jsonObject))
                    .enqueue(new Callback<CardListResponse>()
                    {
                        @Override
                        public void onResponse(Call<CardListResponse> apiCall, Response<CardListResponse> apiResponse)
                        {
                            if (contentParser.isValid(apiResponse))
                            {
                                CardListResponse cardListResponse = apiResponse.body();
                                assert cardListResponse != null;
                                if (cardListResponse.isSuccess())
                                {
                                    // The lists are cleared and refilled rather than reassigned,
                                    // because both adapters hold these same list objects.
                                    cards.clear();
                                    cards.addAll(cardListResponse.getCard());
                                    cardAdapter.notifyDataSetChanged();
                                    gateways.clear();
                                    gateways.addAll(cardListResponse.getPaymentGateway());
                                    gatewayAdapter.notifyDataSetChanged();
                                    String walletAmount = contentParser.amountFormat.format(cardListResponse.getWallet())+" "+cardListResponse.getWalletCurrencyCode();
                                    walletAmountText.setText(walletAmount);
                                    // Setting the state in code does not fire the OnClickListener,
                                    // so no wallet-usage update is sent back.
                                    walletSwitch.setChecked((cardListResponse.getIsUseWallet() == 1));
                                    int cardSize = cards.size();
                                    if (cardSize > 0)
                                    {
                                        setCardsVisible(true);
                                        // Selects the first card marked default. If none is
                                        // marked, selectedCard keeps its earlier value, which is
                                        // null on the first load.
                                        for (int i = 0; i < cardSize; i++)
                                        {
                                            if ((1 == cards.get(i).getIsDefault()))
                                            {
                                                selectCard(i);
                                                break;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        setCardsVisible(false);
                                    }
                                }
                                DialogUtils.dismissProgress();
                            }
                        }

                        @Override
                        public void onFailure(Call<CardListResponse> apiCall, Throwable t)
                        {
                            LogUtils.logThrowable(PaymentActivity.class.getSimpleName(), t);
                            DialogUtils.dismissProgress();
                            DialogUtils.showToast(getResources().getString(R.string.error_code_unknown), PaymentActivity.this);
                        }
                    });
        }
        catch (JSONException e)
        {
            LogUtils.logException("ViewPaymentActivity", e);
        }
    }

    /**
     * Asks for confirmation before deleting the card at index. Only the OK button triggers
     * deleteCard; cancel just closes the dialog.
     */
    private void confirmDeleteCard(final int index)
    {
        BigLabelDialog dialog =  new BigLabelDialog(this, getResources().getString(R.string.text_delete_card), getResources().getString(R.string.msg_are_you_sure), getResources().getString(R.string.text_ok), getResources().getString(R.string.text_cancel))
        {
            @Override
            public void onYesClicked()
            {
                deleteCard(index);
                dismiss();
            }

            @Override
            public void onNoClicked()
            {
                dismiss();
            }
        };
        dialog.show();
    }

    /**
     * Switches between the card list and the empty-list text and toggles the bottom bar. The skip
     * button is relabelled only when cards exist and is not reset when the list becomes empty.
     */
    private void setCardsVisible(boolean visible)
    {
        if (visible)
        {
            noItemText.setVisibility(View.GONE);
            cardRecyclerView.setVisibility(View.VISIBLE);
            skipButton.setText(getResources().getString(R.string.text_continue_or_next));
            setBottomBarVisible(false);
        }else{
            noItemText.setVisibility(View.VISIBLE);
            cardRecyclerView.setVisibility(View.GONE);
            setBottomBarVisible(true);
        }

    }

    /**
     * Opening the form clears any earlier input, focuses the field and hides the balance text. The
     * button's Submit or Add label shows what the next tap in onClick will do.
     */
    private void setWalletFormVisible(boolean visible)
    {
        if (visible)
        {
            submitWalletLayout.setVisibility(View.VISIBLE);
            // Clearing here means a reopened form never resubmits an old amount.
            walletAmountInput.getText().clear();
            walletAmountInput.requestFocus();
            walletAmountText.setVisibility(View.GONE);
            submitWalletButton.setText(R.string.text_submit);
        }else{
            submitWalletLayout.setVisibility(View.GONE);
            walletAmountText.setVisibility(View.VISIBLE);
            submitWalletButton.setText(R.string.text_add);
        }
    }

    /**
     * Sets up a vertical list over cards. Tapping a card stores its index and requests the default
     * change, while delete goes through the confirmation dialog.
     */
    private void initCardList()
    {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        cardRecyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        // Declares that content changes do not resize the RecyclerView itself, so it can skip a
        // relayout on each change.
        cardRecyclerView.setHasFixedSize(true);
        cardRecyclerView.setLayoutManager(layoutManager);
        cardAdapter = new PaymentCardAdapter(this, cards)
        {
            @Override
            public void onCardSelected(int index)
            {
                selectedIndex = index;
                setDefaultCard(cards.get(index).getId());
            }

            @Override
            public void onCardDeleted(int index)
            {
                confirmDeleteCard(index);
            }
        };
        cardRecyclerView.setAdapter(cardAdapter);
    }

    /**
     * Shows the pending-payment notice for error 464. The email button dismisses the dialog and
     * then calls sendSupportEmail.
     */
    private void showPendingDialog(){
        BigLabelDialog dialog = new BigLabelDialog(this, getResources().getString(R.string.text_payment_pending), getResources().getString(R.string.error_code_464), getResources().getString(R.string.text_email), getResources().getString(R.string.text_cancel))
        {
            @Override
            public void onYesClicked() {
                dismiss();
                sendSupportEmail();
            }

            @Override
            public void onNoClicked() {
                dismiss();
            }
        };
        dialog.show();
    }

    /**
     * The listeners are re-registered on every resume, so connectivity and foreground events reach
     * the overrides above. The casts require this activity to implement both interfaces.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }
}
