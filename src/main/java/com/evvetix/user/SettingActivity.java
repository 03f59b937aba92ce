/*
 * Runs the settings screen. It keeps three sound switches in session preferences, offers a
 * language picker that restarts the app when the code changes, shows the app version, and keeps a
 * list of emergency contacts in step with the server. onCreate wires the views, shows the saved
 * language name, builds the contact list and its adapter, and then fetches the contacts. Add,
 * delete and update each post a JSON body holding user_id and token through ApiService, and they
 * change the shared emergencyContacts list only on a successful response. Adding a contact goes
 * through the READ_CONTACTS check (request code 5), the system contact picker (request code 10)
 * and onActivityResult.
 */
package com.evvetix.user;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.adapter.EmergencyContactAdapter;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.LanguageDialog;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.datamodels.EmergencyContact;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.evvetix.user.models.responses.EmergencyContactListResponse;
import com.evvetix.user.models.responsemodels.EmergencyContactResponse;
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
 * Passes itself as the listener for all three switches and for the clickable views, so switch
 * changes arrive in onCheckedChanged and clicks arrive in onClick.
 */
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    SwitchCompat switchTripStatus, switchDriverArrived, switchPushNotification;
    private MyFontTextView tvLanguage;
    private LanguageDialog languageDialog;
    /**
     * The adapter holds this same list instance, so every add, remove or field change must be
     * followed by a notify call on emergencyContactAdapter. The field stays null until initContact
     * runs, which is why checkContactPermission guards against null.
     */
    private ArrayList<EmergencyContact> emergencyContacts;
    private EmergencyContactAdapter emergencyContactAdapter;
    /**
     * Visible while fewer than five contacts are held and hidden at five or more;
     * updateMaxContactsVisibility sets it after each list change.
     */
    private MyFontTextView tvMaxContacts;
    /**
     * Both permission dialogs share this one field, so the isShowing checks keep a second dialog
     * from stacking on top of the one already open.
     */
    private EnableDisableDialog enableDisableDialog;

    private void initContact() {
        emergencyContacts = new ArrayList<>();
        emergencyContacts.clear();
        // The anonymous adapter subclass routes row actions back to this activity. It uses the
        // tapped position to look up the contact's id, name and phone in emergencyContacts.
        emergencyContactAdapter = new EmergencyContactAdapter(SettingActivity.this, emergencyContacts) {
            @Override
            public void onContactDeleted(int position) {
                deleteContact(emergencyContacts.get(position).getId(), position);
            }

            @Override
            public void onShareToggled(int position, boolean isChecked) {
                // Turning the switch on sends flag 1 and turning it off sends flag 0, each with
                // the contact's current name, phone and id. The row's local flag changes only
                // after the server accepts the update.
                if (isChecked) {
                    updateContact(emergencyContacts.get(position).getName(), emergencyContacts.get(position).getPhone(), emergencyContacts.get(position).getId(), 1, position);
                } else {
                    updateContact(emergencyContacts.get(position).getName(), emergencyContacts.get(position).getPhone(), emergencyContacts.get(position).getId(), 0, position);

                }
            }
        };
        RecyclerView rcvEmergencyContact = findViewById(R.id.rcvEmergencyContact);
        rcvEmergencyContact.setLayoutManager(new LinearLayoutManager(this));
        rcvEmergencyContact.setAdapter(emergencyContactAdapter);
        rcvEmergencyContact.addItemDecoration(new DividerItemDecoration(SettingActivity.this, LinearLayoutManager.VERTICAL));
        rcvEmergencyContact.setNestedScrollingEnabled(false);
    }

    private void pickContactFromList() {
        // Setting the type to the phone content type makes the picker return a phone data row,
        // whose NUMBER column onActivityResult reads. The result comes back under request code 10.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, 10);
    }

    private void showEnableContactPermissionDialog() {
        // Returns early while either permission dialog is already on screen.
        if (enableDisableDialog != null && enableDisableDialog.isShowing()) {
            return;
        }
        enableDisableDialog = new EnableDisableDialog(SettingActivity.this, getResources().getString(R.string.msg_reason_for_permission_contacts), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onEnableClicked() {
                // Asks again with request code 5, so the answer comes back through
                // onRequestPermissionsResult to onContactPermissionResult. A second denial that
                // still allows a rationale shows this dialog again.
                ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
                dismissEnableDisableDialog();
            }

            @Override
            public void onDisableClicked() {
                dismissEnableDisableDialog();
                // Choosing the negative button closes the dialog and passes the refusal to
                // onPermissionDenied.
                onPermissionDenied();
            }
        };
        enableDisableDialog.show();
    }

    /**
     * The field is dismissed and cleared only while its dialog is showing. Clearing it lets the
     * next show method build a fresh dialog.
     */
    private void dismissEnableDisableDialog() {
        if (enableDisableDialog != null && enableDisableDialog.isShowing()) {
            enableDisableDialog.dismiss();
            enableDisableDialog = null;
        }
    }

    /**
     * Used when the denial comes with no rationale allowed, meaning the system will no longer show
     * the permission prompt. The only way forward is then the app's settings screen.
     */
    private void showContactPermissionSettingsDialog() {
        if (enableDisableDialog != null && enableDisableDialog.isShowing()) {
            return;
        }
        enableDisableDialog = new EnableDisableDialog(SettingActivity.this, getResources().getString(R.string.msg_permission_notification), getString(R.string.text_i_am_sure), getResources().getString(R.string.text_settings)) {
            @Override
            public void onEnableClicked() {
                dismissEnableDisableDialog();
                Intent intent = getAppSettingsIntent();
                // Request code 5 is the same code used for the READ_CONTACTS request. Coming back
                // from this screen with RESULT_OK runs checkContactPermission again through
                // onActivityResult.
                startActivityForResult(intent, 5);
            }

            @Override
            public void onDisableClicked() {
                dismissEnableDisableDialog();
                onPermissionDenied();
            }
        };
        enableDisableDialog.show();
    }

    /**
     * Loads the user's emergency contacts with user_id and token. The loader is hidden only when a
     * response body arrives, the response is refused or the call fails.
     */
    private void getEmergencyContact() {
        DialogUtils.showLoading(SettingActivity.this, getResources().getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiClient.getInstance().create(ApiService.class).getEmergencyContacts(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<EmergencyContactListResponse>() {
                @Override
                public void onResponse(Call<EmergencyContactListResponse> call, Response<EmergencyContactListResponse> response) {
                    if (contentParser.isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                // Appends to the list that initContact just created empty, so
                                // after the single call from onCreate the list matches the server.
                                emergencyContacts.addAll(response.body().getEmergencyContactList());
                                emergencyContactAdapter.notifyDataSetChanged();
                                updateMaxContactsVisibility(emergencyContacts);
                            }
                            // The loader is hidden for any body that arrives, whether it reports
                            // success or not.
                            DialogUtils.hideLoading();
                        }
                    }
                }

                @Override
                public void onFailure(Call<EmergencyContactListResponse> call, Throwable throwable) {
                    LogUtils.logThrowable(SettingActivity.class.getSimpleName(), throwable);
                    DialogUtils.hideLoading();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("EmergencyContact", e);
        }
    }

    /**
     * Deletes by the server id. The position is the adapter index captured when the row was
     * tapped, and the row is removed locally only after the server confirms.
     */
    private void deleteContact(String contactId, int position) {
        DialogUtils.showLoading(SettingActivity.this, getResources().getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("emergency_contact_detail_id", contactId);
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("user_id", sessionPrefs.getUserId());
            ApiClient.getInstance().create(ApiService.class).deleteEmergencyContact(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<BaseResponse>() {
                @Override
                public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    if (contentParser.isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                // remove(int) drops the entry at that index, and the entries after
                                // it shift down by one.
                                emergencyContacts.remove(position);
                                emergencyContactAdapter.notifyDataSetChanged();
                                updateMaxContactsVisibility(emergencyContacts);
                            }
                            DialogUtils.hideLoading();
                        }
                    }
                }

                @Override
                public void onFailure(Call<BaseResponse> call, Throwable throwable) {
                    LogUtils.logThrowable(SettingActivity.class.getSimpleName(), throwable);
                    DialogUtils.hideLoading();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("EmergencyContact", e);
        }
    }

    /**
     * A new contact is always sent with is_always_share_ride_detail set to 1, so its share switch
     * starts on.
     */
    private void addContact(String contactName, String contactNo) {
        DialogUtils.showLoading(SettingActivity.this, getResources().getString(R.string.msg_loading), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("phone", contactNo);
            jsonObject.put("name", contactName);
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("is_always_share_ride_detail", 1);
            ApiClient.getInstance().create(ApiService.class).addEmergencyContact(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<EmergencyContactResponse>() {
                @Override
                public void onResponse(Call<EmergencyContactResponse> call, Response<EmergencyContactResponse> response) {
                    if (contentParser.isValid(response)) {
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                // Appends the contact object that the server returned, not the
                                // picked name and number. Later updates and deletes therefore use
                                // the server-assigned id.
                                emergencyContacts.add(response.body().getEmergencyContact());
                                updateMaxContactsVisibility(emergencyContacts);
                                emergencyContactAdapter.notifyDataSetChanged();
                                DialogUtils.hideLoading();
                            } else {
                                DialogUtils.hideLoading();
                                // When the server refuses, the list stays unchanged and the
                                // server's message is shown to the user.
                                DialogUtils.showMessage(response.body().getMessage(), SettingActivity.this);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<EmergencyContactResponse> call, Throwable throwable) {
                    LogUtils.logThrowable(SettingActivity.class.getSimpleName(), throwable);
                    DialogUtils.hideLoading();
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("EmergencyContact", e);
        }
    }

    /**
     * Sends the whole contact, meaning phone, name and id, together with the new share flag. The
     * loader here is shown with an empty message.
     */
    private void updateContact(String contactName, String contactNo, String contactId, int isAlwaysShareDetail, int position) {
        DialogUtils.showLoading(SettingActivity.this, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", contactNo);
            jsonObject.put("name", contactName);
            jsonObject.put("emergency_contact_detail_id", contactId);
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            jsonObject.put("is_always_share_ride_detail", isAlwaysShareDetail);
            ApiClient.getInstance().create(ApiService.class).updateEmergencyContact(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<EmergencyContactResponse>() {
                @Override
                public void onResponse(Call<EmergencyContactResponse> call, Response<EmergencyContactResponse> response) {
                    if (contentParser.isValid(response)) {
                        assert response.body() != null;
                        if (response.body().isSuccess()) {
                            // Only the phone, in its display form, is copied back from the
                            // response. The local share flag takes the saved value.
                            emergencyContacts.get(position).setPhone(response.body().getEmergencyContact().getDisplayPhone());
                            emergencyContacts.get(position).setIsShare(isAlwaysShareDetail);
                            DialogUtils.hideLoading();
                        } else {
                            DialogUtils.hideLoading();
                            DialogUtils.showMessage(response.body().getMessage(), SettingActivity.this);
                            // Rebinding the row while the local isShare value is unchanged puts
                            // the switch back to its previous state.
                            emergencyContactAdapter.notifyItemChanged(position);
                        }
                    } else {
                        // A refused response hides nothing and only rebinds the row, so the switch
                        // again shows the stored flag.
                        emergencyContactAdapter.notifyItemChanged(position);
                    }
                }

                @Override
                public void onFailure(Call<EmergencyContactResponse> call, Throwable throwable) {
                    LogUtils.logThrowable(SettingActivity.class.getSimpleName(), throwable);
                    DialogUtils.hideLoading();
                    // The switch shows the saved share flag again.
                    emergencyContactAdapter.notifyItemChanged(position);
                }
            });
        } catch (JSONException e) {
            LogUtils.logException("EmergencyContact", e);
        }
    }

    private void updateMaxContactsVisibility(ArrayList<EmergencyContact> emergencyContacts) {
        // For example, four contacts leave the hint visible, and a fifth contact added
        // successfully hides it.
        if (emergencyContacts.size() >= 5) {
            tvMaxContacts.setVisibility(View.GONE);
        } else {
            tvMaxContacts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only READ_CONTACTS is requested, so grantResults[0] is its answer.
     * onRequestPermissionsResult has already ensured that the array is not empty.
     */
    private void onContactPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant goes straight to the picker. The five-contact check is applied only in
            // checkContactPermission.
            pickContactFromList();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showEnableContactPermissionDialog();
            } else {
                showContactPermissionSettingsDialog();
            }
        }
    }

    private void checkContactPermission() {
        // When the permission is missing, it is requested with code 5, and this method is reached
        // again after a round trip through app settings.
        if (ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SettingActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
        } else {
            // For example, four held contacts open the picker, while five, or a list not yet
            // created, show the maximum-contacts error instead.
            if (emergencyContacts != null && emergencyContacts.size() < 5) {
                pickContactFromList();
            } else {
                DialogUtils.showError(getString(R.string.msg_add_max_5_contact), this);
            }
        }
    }

    private void openLanguageDialog() {
        if (languageDialog != null && languageDialog.isShowing()) {
            return;
        }
        // The dialog returns both the display name and the language code. The label is updated to
        // the name even if the code has not changed.
        languageDialog = new LanguageDialog(this) {
            @Override
            public void onLanguageSelected(String name, String language) {
                tvLanguage.setText(name);
                // Only a different code is saved. finishAffinity then closes this task's
                // activities before restartApp runs. Selecting the current language just closes
                // the dialog.
                if (!TextUtils.equals(sessionPrefs.getLanguage(), language)) {
                    LogUtils.logMessage(TAG, language);
                    sessionPrefs.setLanguage(language);
                    finishAffinity();
                    restartApp();
                }
                dismiss();
            }
        };
        languageDialog.show();
    }

    private void loadSelectedLanguage() {
        // language_code and language_name are parallel arrays matched by index. For example, a
        // saved code found at index 2 sets the label to the name at index 2. If no code matches,
        // the label keeps its text from the layout.
        TypedArray typedArrayKey = getResources().obtainTypedArray(R.array.language_code);
        TypedArray typedArrayValue = getResources().obtainTypedArray(R.array.language_name);
        int length = typedArrayKey.length();
        for (int i = 0; i < length; i++) {
            if (TextUtils.equals(sessionPrefs.getLanguage(), typedArrayKey.getString(i))) {
                tvLanguage.setText(typedArrayValue.getString(i));
                break;
            }
        }
        // Both typed arrays are recycled after the loop, including when it ends early at a match.
        typedArrayKey.recycle();
        typedArrayValue.recycle();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // While the device is offline, the internet dialog covers the screen.
        if (isConnected) hideInternetDialog();
        else showInternetDialog();
    }

    @Override
    protected boolean validate() {
        // The screen has no input to check, so validation always reports false.
        return false;
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) onAppForeground();
        else onAppBackground();
    }

    @Override
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelling the picker or backing out of app settings does
        // nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10:
                    Uri contactData = data.getData();
                    Cursor cursor = null;
                    if (contactData != null) {
                        // Queries the picked row with every column, because the name, phone flag
                        // and number are all read by column name.
                        cursor = getContentResolver().query(contactData, null, null, null, null);
                    }
                    if (cursor != null && cursor.getCount() > 0) {
                        // Each row in the cursor becomes its own addContact call.
                        while (cursor.moveToNext()) {
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                            // HAS_PHONE_NUMBER is read as a string and parsed. A value above 0
                            // means that the row has a number.
                            if (Integer.parseInt(hasPhone) > 0) {
                                String contactNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // String.replace removes every occurrence in one pass, so later
                                // iterations change nothing. For example, "12 34-56" becomes
                                // "123456" on the first pass.
                                for (int index = 0; index < contactNo.length(); index++) {
                                    contactNo = contactNo.replace("-", "");
                                    contactNo = contactNo.replace(" ", "");
                                }
                                addContact(contactName, contactNo);
                            } else {
                                DialogUtils.showError(getResources().getString(R.string.msg_selected_contact_is_empty), this);
                            }
                        }
                    }
                    if (cursor != null) {
                        // The cursor is closed whenever the query returned one, even when it held
                        // no rows.
                        cursor.close();
                    }
                    break;
                case 5:
                    // Reached after returning from the app settings screen opened with
                    // request code 5.
                    checkContactPermission();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation as this screen closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch stores its own preference. Because onCreate sets the listeners before
        // restoring the checked states, restoring writes the same values back.
        switch (buttonView.getId()) {
            case R.id.switchTripStatusSound:
                if (isChecked) {
                    sessionPrefs.setTripStatusSound(true);
                } else {
                    sessionPrefs.setTripStatusSound(false);
                }
                break;
            case R.id.switchDriverArrivedSound:
                if (isChecked) {
                    sessionPrefs.setDriverArrivedSound(true);
                } else {
                    sessionPrefs.setDriverArrivedSound(false);
                }
                break;
            case R.id.switchPushNotificationSound:
                if (isChecked) {
                    sessionPrefs.setPushNotificationSound(true);
                } else {
                    sessionPrefs.setPushNotificationSound(false);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The language text and its surrounding row both open the same dialog.
        switch (v.getId()) {
            case R.id.btnAddContact:
                checkContactPermission();
                break;
            case R.id.tvLanguage:
            case R.id.llLanguage:
                openLanguageDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_settings));

        MyFontTextView tvVersion = findViewById(R.id.tvVersion);
        switchTripStatus = findViewById(R.id.switchTripStatusSound);
        switchDriverArrived = findViewById(R.id.switchDriverArrivedSound);
        switchPushNotification = findViewById(R.id.switchPushNotificationSound);
        tvLanguage = findViewById(R.id.tvLanguage);
        LinearLayout llNotification = findViewById(R.id.llNotification);
        // The notification sound row is hidden on Android 8.0 (API 26) and later, and shown on
        // earlier versions.
        llNotification.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.GONE : View.VISIBLE);
        switchPushNotification.setOnCheckedChangeListener(this);
        switchDriverArrived.setOnCheckedChangeListener(this);
        switchTripStatus.setOnCheckedChangeListener(this);
        tvLanguage.setOnClickListener(this);
        // Runs after the listeners are attached, so each restore passes through onCheckedChanged
        // and writes the stored value again.
        switchTripStatus.setChecked(sessionPrefs.isTripStatusSoundEnabled());
        switchDriverArrived.setChecked(sessionPrefs.isDriverArrivedSoundEnabled());
        switchPushNotification.setChecked(sessionPrefs.isPushNotificationSoundEnabled());
        tvVersion.setText(getAppVersion());

        MyFontButton btnAddContact = findViewById(R.id.btnAddContact);
        tvMaxContacts = findViewById(R.id.tvMaxContacts);
        btnAddContact.setOnClickListener(this);
        findViewById(R.id.llLanguage).setOnClickListener(this);
        loadSelectedLanguage();

        // initContact must run before getEmergencyContact, because the fetch callback appends to
        // the list and notifies the adapter that initContact creates.
        initContact();
        getEmergencyContact();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which happens when the request is interrupted, is ignored.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 5:
                    onContactPermissionResult(grantResults);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listeners are registered again on every resume, which keeps connectivity and
        // foreground callbacks pointed at this screen.
        setConnectivityListener(this);
        setForegroundListener(this);
    }
}
