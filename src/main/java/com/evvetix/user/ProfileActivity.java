/*
 * Lets a signed-in user view and edit their profile. onCreate fills the form from sessionPrefs,
 * locks it and loads per-country phone length limits. The toolbar icon first unlocks the form and
 * later submits it. On submit, onClick runs validate. When phone verification is on and the phone
 * or country code has changed and is not yet confirmed, requestOtp and showOtpDialog collect a
 * code first; then verifyAccountThenUpdate asks for the current password (social accounts skip
 * this) and updateProfile posts a multipart request. A new picture comes from the camera or
 * gallery, goes through the cropper and ImageDecodeTask, and leaves its path in imagePath for the
 * next upload.
 */
package com.evvetix.user;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.evvetix.user.components.CameraChoiceDialog;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.components.MyFontTextViewMedium;
import com.evvetix.user.components.OtpEntryDialog;
import com.evvetix.user.components.PasswordVerifyDialog;
import com.evvetix.user.models.datamodels.Country;
import com.evvetix.user.models.responsemodels.CountryListResponse;
import com.evvetix.user.models.responsemodels.LoginResponse;
import com.evvetix.user.models.responsemodels.OtpResponse;
import com.evvetix.user.models.singleton.AppSession;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.FileHelper;
import com.evvetix.user.utils.ImageDecodeTask;
import com.evvetix.user.utils.LogUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity for user to update his profile information including password, phone, etc
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell a camera capture (5) from a gallery pick
     * (4). The permission request and the return from app settings share the literal code 3, so
     * these values must stay distinct from 3 and from the cropper's request code.
     */
    private static final int PICK_IMAGE_CAMERA_REQ_CODE = 5;
    private static final int PICK_IMAGE_GALLERY_REQ_CODE = 4;

    /**
     * The image being worked on: the camera's output file, set before capture, or the gallery
     * pick. It is saved under "picUri" in onSaveInstanceState, so a camera round trip that
     * recreates the activity can still crop the image and return to edit mode.
     */
    private Uri imageUri;
    private MyFontEdittextView emailField, firstNameField, lastNameField, addressField,
            zipCodeField, phoneField, newPasswordField, cityField;
    private MyFontTextViewMedium countryCodeView;
    private LinearLayout newPasswordLayout;
    private Button changePasswordButton;
    private TextInputLayout passwordLayout;
    private String pendingText = "";
    private ImageView profileImage;
    private CameraChoiceDialog cameraDialog;
    private FileHelper imageFileHelper;
    /**
     * Local path of the cropped picture. An empty path means no new picture, and updateProfile
     * then sends no image part. handleCropResult sets it from the crop uri, and onCroppedImagePath
     * later overwrites it with the decoded path.
     */
    private String imagePath = "";
    /**
     * Phone length bounds for the session's country code, set by loadCountries and read by
     * validate. They stay 0 if no country matches, so any non-empty phone fails the length check
     * until a match is found.
     */
    private int maxLength, minLength;
    /**
     * oldPassword holds what was typed in the verify dialog, for updateProfile. expectedOtpPhone
     * is the country code joined to the phone for which an OTP was last entered; for example "+1"
     * and "5550100" give "+15550100". onClick skips a new OTP request while the form still matches
     * it. It is cleared when the code is empty or the server refuses the save.
     */
    private String oldPassword, expectedOtpPhone;
    private OtpEntryDialog otpDialog;


    /**
     * The SMS code from the OTP dialog, sent as the "otp" part. It is null until the dialog is
     * first submitted, and it keeps its last value across saves.
     */
    private String otpCode;
    /**
     * Filled from contentParser.getCountryList() in onCreate before loadCountries runs.
     * loadCountries updates its lengths in place from the server and then stores the list in
     * AppSession.
     */
    private ArrayList<Country> countries;
    /**
     * One slot shared by the rationale dialog and the settings dialog. Each show method returns
     * early while one is showing, so only one permission dialog is up at a time.
     */
    private EnableDisableDialog permissionDialog;
    private PasswordVerifyDialog verifyDialog;
    /**
     * False while the form is read-only. The first toolbar tap sets it and swaps in the done icon;
     * after that, toolbar taps submit.
     */
    private boolean editMode;

    /**
     * Hide password section for social logins
     */

    private void hidePasswordSection() {
        // Social accounts keep their email read-only. setFormEnabled also leaves the email field
        // alone for them, so entering edit mode does not enable it again.
        emailField.setEnabled(false);
        newPasswordLayout.setVisibility(View.GONE);
    }

    /**
     * Open gallery
     */
    private void openGallery() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(photoPickerIntent, PICK_IMAGE_GALLERY_REQ_CODE);
    }

    /**
     * Crop image selected from Gallery/Camera
     */

    private void cropPickedImage() {
        // A camera result carries no uri of its own. This crops the output uri that openCamera
        // stored in imageUri, or the one onRestoreInstanceState brought back after the activity
        // was recreated.
        startCrop(imageUri);
    }

    /**
     * Open camera
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (DialogUtils.isAtLeastNougat()) {
            imageUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName(), imageFileHelper.createImageFile());
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(imageFileHelper.createImageFile().getAbsoluteFile());
        }
        LogUtils.logMessage("URI", imageUri.toString());
        // EXTRA_OUTPUT makes the camera write the image to imageUri. For that reason
        // onActivityResult only checks RESULT_OK for this request and ignores the returned Intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(takePictureIntent, PICK_IMAGE_CAMERA_REQ_CODE);
    }

    /**
     * Update profile on server
     */
    private void updateProfile() {

        // Every field goes as a text part of one multipart request. old_password is the password
        // typed in the verify dialog for password accounts; for social accounts, which skip that
        // dialog, it is empty.
        HashMap<String, RequestBody> map = new HashMap<>();

        hideKeyboard();
        DialogUtils.showProgress(this, getResources().
                getString(R.string.msg_waiting_for_update_profile), false, null);
        map.put("old_password", ApiClient.toRequestBody(TextUtils.isEmpty(sessionPrefs.getSocialId()) ? oldPassword : ""));
        map.put("first_name", ApiClient.toRequestBody(firstNameField.getText().toString()));
        map.put("last_name", ApiClient.toRequestBody(lastNameField.getText().toString()));
        map.put("new_password", ApiClient.toRequestBody(newPasswordField.getText().toString()));
        map.put("phone", ApiClient.toRequestBody(phoneField.getText().toString()));
        // the code typed for a changed phone, which the server checks
        map.put("otp", ApiClient.toRequestBody(otpCode));
        map.put("user_id", ApiClient.toRequestBody(sessionPrefs.getUserId()));
        map.put("email", ApiClient.toRequestBody(emailField.getText().toString()));
        map.put("country_phone_code", ApiClient.toRequestBody(countryCodeView.getText().toString()));
        // City, address and zip code are trimmed. Names, email and phone are sent exactly as
        // typed.
        map.put("city", ApiClient.toRequestBody(cityField.getText().toString().trim()));
        map.put("address", ApiClient.toRequestBody(addressField.getText().toString().trim()));
        map.put("zip_code", ApiClient.toRequestBody(zipCodeField.getText().toString().trim()));
        map.put("token", ApiClient.toRequestBody(sessionPrefs.getToken()));

        Call<LoginResponse> call;
        // A picture part named pictureData is attached only when a cropped image path exists.
        // Otherwise null is passed in place of the part, and the text fields go alone.
        if (!TextUtils.isEmpty(imagePath)) {
            ApiService service = ApiClient.getClient().create(ApiService.class);
            call = service.updateProfile(ApiClient.createImagePart(this, imagePath, "pictureData"), map);
        } else {
            ApiService service = ApiClient.getClient().create(ApiService.class);
            call = service.updateProfile(null, map);
        }
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> c, Response<LoginResponse> response) {
                // Only a response that contentParser.isValid accepts hides the progress and is
                // read. When saveUserData returns true, the screen closes through onBackPressed.
                if (contentParser.isValid(response)) {
                    DialogUtils.hideProgress();
                    if (null != response.body()
                            && contentParser.saveUserData(response.body(), false, true)) {
                        onBackPressed();
                    } else {
                        // Refused, e.g. a wrong code: the next save asks for a new one.
                        expectedOtpPhone = "";
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> c, Throwable t) {
                // On a network or conversion failure, this logs the error, hides progress and
                // shows a generic error. expectedOtpPhone is kept, so a retry with the same phone
                // skips the OTP request and reuses otpCode.
                LogUtils.logThrowable(ProfileActivity.class.getSimpleName(), t);
                DialogUtils.hideProgress();
                DialogUtils.showToast(getString(R.string.error_code_unknown), ProfileActivity.this);
            }
        });
    }

    /**
     * Show dialog explaining why camera permission is needed
     */
    private void showCameraPermissionDialog() {
        // Returns early while either permission dialog is showing, so repeated denials do not
        // stack dialogs.
        if (null != permissionDialog && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new EnableDisableDialog(this, getResources().
                getString(R.string.msg_reason_for_camera_permission),
                getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onEnableClicked() {
                // Asks again for both permissions under code 3. onRequestPermissionsResult routes
                // the answer back to handlePermissionResult.
                ActivityCompat.requestPermissions(
                        ProfileActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
                dismissPermissionDialog();
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    /**
     * The field is nulled only when a dialog was showing. That lets the next show call build a
     * fresh dialog instead of returning early.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Password accounts (empty social id) must type their current password, which becomes
     * oldPassword before updateProfile runs. An empty entry keeps the dialog open with an error.
     * Social accounts go straight to updateProfile.
     */
    private void verifyAccountThenUpdate() {
        // Display dialog to input current password to verify user account on server & update
        // profile if his password is correct
        if (TextUtils.isEmpty(sessionPrefs.getSocialId())) {
            verifyDialog = new PasswordVerifyDialog(ProfileActivity.this,
                    getResources().getString(R.string.text_verify_account),
                    getResources().getString(R.string.text_yes),
                    getResources().getString(R.string.text_no),
                    getResources().getString(R.string.text_pass_current_hint), false) {
                @Override
                public void onYesClicked(EditText editText) {
                    oldPassword = editText.getText().toString();
                    if (!TextUtils.isEmpty(oldPassword)) {
                        verifyDialog.dismiss();
                        updateProfile();
                    } else {
                        DialogUtils.showError(getString(R.string.msg_enter_password),
                                ProfileActivity.this);
                    }
                }

                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onCancelClicked() {
                    dismiss();
                }
            };
            verifyDialog.show();
        } else {
            updateProfile();
        }
    }

    /**
     * Sent request to server to get OTP code
     */
    private void requestOtp() {

        JSONObject object;

        object = new JSONObject();

        // Sends the typed phone and country code. Only a successful body opens showOtpDialog; a
        // refusal shows the server's message and leaves the form as it is.
        try {
            object.put("phone", phoneField.getText());
            object.put("country_phone_code", countryCodeView.getText().toString());
            object.put("type", 1);
            DialogUtils.showProgress(ProfileActivity.this,
                    getResources().getString(R.string.msg_loading), false, null);
            ApiService service = ApiClient.getClient().create(ApiService.class);
            service.sendOtp(ApiClient.toRequestBody(object)).enqueue(new Callback<OtpResponse>() {
                @Override
                public void onResponse(Call<OtpResponse> call, Response<OtpResponse> response) {
                    if (contentParser.isValid(response)) {
                        OtpResponse body = response.body();
                        boolean success;
                        if (null != body) {
                            success = body.isSuccess();
                            DialogUtils.hideProgress();
                            if (success) {
                                showOtpDialog();
                            } else {
                                DialogUtils.showMessage(body.getMessage(),
                                        ProfileActivity.this);
                            }

                        }
                    }
                }

                @Override
                public void onFailure(Call<OtpResponse> call, Throwable t) {
                    LogUtils.logThrowable(ProfileActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgress();
                }
            });
        } catch (JSONException e) {
            // The JSON puts come before showProgress. A failure while building the body therefore
            // makes no request and leaves no progress dialog behind.
            LogUtils.logException("RegisterActivity", e);
        }
    }

    /**
     * Displays dialog for OTP
     */
    private void showOtpDialog() {
        // Returns if the dialog is already up, so a repeated successful OTP request does not open
        // a second one.
        if (null != otpDialog && otpDialog.isShowing()) {
            return;
        }

        otpDialog = new OtpEntryDialog(this, false, true) {
            @Override
            public void onSubmitClicked(EditText emailOtp, EditText smsOtp) {
                otpCode = smsOtp.getText().toString();
                if (!TextUtils.isEmpty(otpCode)) {
                    dismiss();
                    //Update profile info
                    verifyAccountThenUpdate();
                    // Set after verifyAccountThenUpdate returns, while the save is still in
                    // flight; a refusal that clears it comes later. If the user cancels the
                    // password dialog, the phone stays marked as confirmed, and the next save
                    // reuses this otpCode without asking for a new one.
                    expectedOtpPhone = countryCodeView.getText().toString() + phoneField.
                            getText().toString();
                } else {
                    // An empty SMS field keeps the dialog open and clears any earlier
                    // confirmation. The next save then requests a new code.
                    expectedOtpPhone = "";
                    DialogUtils.showError(getResources().getString(R.string.msg_otp_wrong),
                            ProfileActivity.this);
                }
            }

            @Override
            public void onCancelClicked() {
                dismiss();
            }
        };
        otpDialog.show();
    }

    /**
     * Load countries list to get min and max length of phone number
     */
    private void loadCountries() {
        ArrayList<Country> countries;
        // If AppSession already holds a list, the session's country code is looked up there and no
        // request is made. The first match by phone code sets the bounds and the field filter.
        if (AppSession.getInstance().getCountries() != null) {
            countries = AppSession.getInstance().getCountries();
            for (Country country : countries) {
                if (TextUtils.equals(country.getCountryPhoneCode(), sessionPrefs.getCountryCode())) {
                    maxLength = country.getMaxLength();
                    minLength = country.getMinLength();
                    setMaxLength(maxLength);
                    break;
                }
            }
        } else {
            // The bundled limits hold until the server's arrive, or when they cannot be loaded.
            for (Country country : this.countries) {
                // Uses the list from contentParser, matched by phone code, so the field has limits
                // even before the request below completes.
                if (TextUtils.equals(country.getCountryPhoneCode(), sessionPrefs.getCountryCode())) {
                    maxLength = country.getMaxLength();
                    minLength = country.getMinLength();
                    setMaxLength(maxLength);
                    break;
                }
            }
            // Fetches the server's list to refine the limits, showing a progress dialog with an
            // empty message meanwhile.
            DialogUtils.showProgress(this, "", false, null);
            ApiService service = ApiClient.getClient().create(ApiService.class);
            service.getCountries().enqueue(new Callback<CountryListResponse>() {
                @Override
                public void onResponse(Call<CountryListResponse> call, Response<CountryListResponse> response) {
                    if (contentParser.isValid(response)) {
                        DialogUtils.hideProgress();
                        if (null != response.body()) {
                            if (response.body().isSuccess()) {
                                // Remote entries are matched to local ones by ISO code, and their
                                // min and max are copied in; a country the server omits keeps its
                                // bundled lengths. The session's country, matched by phone code,
                                // then updates the bounds and the filter. This loop has no break,
                                // so if several countries share the phone code, the last one wins.
                                for (Country country : ProfileActivity.this.countries) {
                                    for (Country remoteCountry : response.body().getCountries()) {
                                        if (TextUtils.equals(remoteCountry.getIso(), country.getIso())) {
                                            country.setMaxLength(remoteCountry.getMaxLength());
                                            country.setMinLength(remoteCountry.getMinLength());
                                        }
                                    }

                                    if (TextUtils.equals(country.getCountryPhoneCode(), sessionPrefs.getCountryCode())) {
                                        maxLength = country.getMaxLength();
                                        minLength = country.getMinLength();
                                        setMaxLength(maxLength);
                                    }
                                }
                                // Stored in AppSession, so later opens take the cached branch and
                                // skip the request.
                                AppSession.getInstance().setCountries(ProfileActivity.this.countries);
                            } else {
                                DialogUtils.showMessage(response.body().getMessage(), ProfileActivity.this);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<CountryListResponse> call, Throwable t) {
                    LogUtils.logThrowable(ProfileActivity.class.getSimpleName(), t);
                    DialogUtils.hideProgress();
                }
            });
        }
    }

    /**
     * Handles the callback of {@code cropPickedImage} when image is selected
     * from {@code PICK_IMAGE_GALLERY_REQ_CODE} or {@code PICK_IMAGE_CAMERA_REQ_CODE}
     *
     * @param resultCode result code of crop activity
     * @param data       data of selected image
     */
    private void handleCropResult(int resultCode, Intent data) {
        // The result is read before the result-code check because both the success branch and the
        // error branch need it. On success, imagePath first gets the path resolved from the crop
        // uri. ImageDecodeTask then reports a path that replaces it in onCroppedImagePath.
        final CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == RESULT_OK) {
            imagePath = imageFileHelper.getPathFromUri(result.getUri());
            new ImageDecodeTask(this).setListener(path -> onCroppedImagePath(result, path))
                    .execute(new String[]{imagePath});
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // The crop library's error code carries the exception, and its message is shown as is.
            // Other result codes, such as a cancelled crop, do nothing and keep any earlier
            // imagePath.
            Exception error = result.getError();
            DialogUtils.showError(error.getMessage(), this);
        }
    }

    /**
     * Handles callback of {@link #PICK_IMAGE_GALLERY_REQ_CODE}
     *
     * @param data intent containing selected gallery image
     */
    private void handleGalleryResult(Intent data) {
        // A cancelled pick returns null data and is ignored. The picked uri replaces imageUri
        // before cropping starts.
        if (data != null) {
            imageUri = data.getData();
            startCrop(imageUri);
        }
    }

    /**
     * Starts activity to crop selected image
     *
     * @param uri uri of user's selected image
     */
    private void startCrop(Uri uri) {
        // Guidelines are drawn over the crop area. The result returns to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(this);
    }

    /**
     * callback of {@link ImageDecodeTask} with the path of the cropped image on device
     *
     * @param result result of crop activity
     * @param path   path of image
     */
    private void onCroppedImagePath(CropImage.ActivityResult result, String path) {
        // imagePath is assigned after the uri callback, so the upload uses the decoded path
        // instead of the one from getPathFromUri.
        onPhotoUriChanged(result.getUri());
        imagePath = path;
    }

    /**
     * called with the uri of the newly selected photo; does nothing here
     *
     * @param photoUri uri of selected image
     */
    private void onPhotoUriChanged(Uri photoUri) {
    }

    /**
     * Handles callback of camera permission request
     *
     * @param grantResults grant results of permissions
     */
    private void handlePermissionResult(int[] grantResults) {
        // A granted camera permission goes back through requestCameraPermission, which checks both
        // permissions again and either asks again or opens the camera or gallery choice. After a
        // denial, the rationale dialog appears when Android says one should be shown. Otherwise
        // the system will not prompt again, so the user is pointed to the settings dialog.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsDialog(3);
            }
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsDialog(3);
            }
        }
    }

    /**
     * Set the max length of the phone number field to the value specified
     *
     * @param length the new max length (inclusive)
     */
    private void setMaxLength(int length) {
        // Replaces any filters the phone field already had with a single length filter. For
        // example, a max of 10 stops typing at ten characters.
        InputFilter[] filters = new InputFilter[1];
        // Max number of characters
        filters[0] = new InputFilter.LengthFilter(length);
        this.phoneField.setFilters(filters);
    }

    /**
     * Display dialog to redirect user to permission settings of app when permission is denied.
     *
     * @param code Permission code
     */
    private void showSettingsDialog(final int code) {
        // The settings button opens the app's settings page with the given code (3). Coming back
        // from settings lands in onActivityResult, which calls requestCameraPermission to check
        // again. The other button calls finishAffinity, which closes this activity and those below
        // it in the task.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new EnableDisableDialog(this,
                getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {
            @Override
            public void onEnableClicked() {
                dismissPermissionDialog();
                Intent appSettingsIntent = getAppSettingsIntent();
                startActivityForResult(appSettingsIntent, code);
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                finishAffinity();
            }
        };
        permissionDialog.show();
    }

    /**
     * Enables/Disable widgets for editing profile
     *
     * @param isEnabled to be enabled or not
     */
    private void setFormEnabled(boolean isEnabled) {

        // Turning the form off also clears focusable-in-touch-mode, so locked fields cannot be
        // tapped into. Turning it on puts focus on the first name field.
        firstNameField.setEnabled(isEnabled);
        lastNameField.setEnabled(isEnabled);
        addressField.setEnabled(isEnabled);
        phoneField.setEnabled(isEnabled);
        zipCodeField.setEnabled(isEnabled);
        cityField.setEnabled(isEnabled);
        profileImage.setClickable(isEnabled);
        countryCodeView.setEnabled(isEnabled);

        // Email is toggled only for password accounts, so it stays locked for social logins.
        if (TextUtils.isEmpty(sessionPrefs.getSocialId())) {
            emailField.setEnabled(isEnabled);
            emailField.setFocusableInTouchMode(isEnabled);
        }
        firstNameField.setFocusableInTouchMode(isEnabled);
        lastNameField.setFocusableInTouchMode(isEnabled);
        addressField.setFocusableInTouchMode(isEnabled);
        phoneField.setFocusableInTouchMode(isEnabled);
        zipCodeField.setFocusableInTouchMode(isEnabled);
        cityField.setFocusableInTouchMode(isEnabled);
        if (isEnabled) {
            firstNameField.requestFocus();
        }
        // The password layout and its button become usable, but the new-password field itself
        // waits for a tap on the button.
        changePasswordButton.setEnabled(isEnabled);
        passwordLayout.setEnabled(isEnabled);
        // The layout enables its new-password field too; it stays off until Change is tapped.
        newPasswordField.setEnabled(false);
    }

    /**
     * Auto filling up of layout
     */
    private void fillFields() {
        // Values come from sessionPrefs, the same store onClick compares against to decide whether
        // the phone or country code changed.
        firstNameField.setText(sessionPrefs.getFirstName());
        lastNameField.setText(sessionPrefs.getLastName());
        addressField.setText(sessionPrefs.getAddress());
        emailField.setText(sessionPrefs.getEmail());
        phoneField.setText(sessionPrefs.getPhone());
        cityField.setText(sessionPrefs.getCity());
        zipCodeField.setText(sessionPrefs.getZipCode());
        countryCodeView.setText(sessionPrefs.getCountryCode());
    }

    @Override
    public void onForegroundChanged(boolean isForeground) {
        if (isForeground) {
            onAppForeground();
        } else {
            onAppBackground();
        }
    }

    @Override
    protected boolean validate() {
        // Each failing check overwrites error and requests focus, in the order name, password,
        // phone, email, so focus ends on the last failing field. The password is checked only when
        // the name passed. The result is true only when no check set error.
        String error = null;

        if (firstNameField.getText().toString().trim().isEmpty()) {
            error = getString(R.string.msg_enter_name);
            firstNameField.requestFocus();
            firstNameField.setError(error);
        } else if (!newPasswordField.getText().toString().trim().isEmpty()
                && newPasswordField.getText().toString().trim().length() < 6) {
            // A non-empty new password under 6 trimmed characters fails, for example "abc12". An
            // empty one passes, since it means no change. The toggle tint mode is set to CLEAR
            // here, and the TextWatcher in onCreate restores MULTIPLY on the next edit.
            newPasswordField.requestFocus();
            error = getString(R.string.msg_enter_valid_password);
            newPasswordField.setError(error);
            passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.CLEAR);
        }

        // Length bounds are inclusive and use the untrimmed text. With min 8 and max 10, 7 or 11
        // characters fail, while 8 to 10 pass.
        if (phoneField.getText().toString().trim().isEmpty()) {
            error = getString(R.string.msg_enter_number);
            phoneField.requestFocus();
            phoneField.setError(error);
        } else if (phoneField.getText().toString().length() > maxLength
                || phoneField.getText().toString().length() < minLength) {
            error = getPhoneLengthError(minLength, maxLength);
            phoneField.requestFocus();
            phoneField.setError(error);
        }

        // Email is optional. Only non-empty text must match Patterns.EMAIL_ADDRESS.
        if (!emailField.getText().toString().trim().isEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString().trim()).matches()) {
                error = getString(R.string.msg_enter_valid_email);
                emailField.requestFocus();
                emailField.setError(error);
            }
        }

        return TextUtils.isEmpty(error);
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    protected void requestCameraPermission() {
        // Both camera and storage must be granted before the camera or gallery choice appears.
        // Otherwise both are requested under code 3, and this runs again from
        // handlePermissionResult once the camera is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
        } else {
            cameraDialog = new CameraChoiceDialog(this) {
                @Override
                public void onCameraClicked() {
                    cameraDialog.dismiss();
                    openCamera();
                }

                @Override
                public void onGalleryClicked() {
                    cameraDialog.dismiss();
                    openGallery();
                }
            };
            cameraDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is the return from app settings, where permissions may have changed, so the
        // permission check runs again.
        switch (requestCode) {
            case 3:
                requestCameraPermission();
                break;
            case PICK_IMAGE_GALLERY_REQ_CODE:
                handleGalleryResult(data);
                break;
            case PICK_IMAGE_CAMERA_REQ_CODE:
                // Only RESULT_OK starts cropping. A cancelled capture crops nothing.
                if (resultCode == RESULT_OK) {
                    cropPickedImage();
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                handleCropResult(resultCode, data);
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onBackPressed() {
        // Every exit, including a successful save, slides this screen out to the right.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivToolbarIcon:
                // With phone verification on, an OTP is requested only when the phone or the
                // country code differs from sessionPrefs and their joined value differs from
                // expectedOtpPhone. For example, changing the phone requests a code; once that
                // code is entered, saving the same number again goes straight to
                // verifyAccountThenUpdate.
                if (editMode) {
                    if (validate()) {
                        if (sessionPrefs.isPhoneVerificationEnabled()) {
                            if ((!TextUtils.equals(phoneField.getText().toString(),
                                    sessionPrefs.getPhone())
                                    || !TextUtils.equals(countryCodeView.getText().toString(),
                                    sessionPrefs.getCountryCode()))
                                    && !TextUtils.equals(expectedOtpPhone,
                                    countryCodeView.getText().toString() + phoneField.getText().toString())) {

                                requestOtp();
                            } else {
                                verifyAccountThenUpdate();
                            }

                        } else {
                            verifyAccountThenUpdate();
                        }
                    }
                } else {
                    setFormEnabled(true);
                    editMode = true;
                    setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), this);
                }
                break;
            case R.id.ivProfileImage:
                requestCameraPermission();
                break;
            case R.id.btnChangePassword:
                // Cancelling disables and clears the field, so updateProfile then sends an empty
                // new_password. Tapping Change enables it and moves focus to it.
                if (newPasswordField.isEnabled()) {
                    newPasswordField.setEnabled(false);
                    changePasswordButton.setText(getResources().getString(R.string.text_change));
                    newPasswordField.getText().clear();
                } else {
                    newPasswordField.setEnabled(true);
                    changePasswordButton.setText(getResources().getString(R.string.text_cancel));
                    newPasswordField.requestFocus();
                }
                break;
            default:
                // do nothing
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. fillFields runs before setFormEnabled(false) locks the form.
        // countries is assigned before loadCountries, whose fallback loop reads it. The phone
        // length filter is set only after the stored phone is already in the field.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_profile));
        setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_mode_edit_black_24dp), this);
        imageFileHelper = new FileHelper(this);
        editMode = false;
        emailField = findViewById(R.id.etProfileEmail);
        firstNameField = findViewById(R.id.etProfileFirstName);
        lastNameField = findViewById(R.id.etProfileLastName);
        addressField = findViewById(R.id.etProfileAddress);
        zipCodeField = findViewById(R.id.etProfileZipCode);
        phoneField = findViewById(R.id.etProfileContactNumber);
        newPasswordField = findViewById(R.id.etNewPassword);
        cityField = findViewById(R.id.etProfileCity);
        countryCodeView = findViewById(R.id.tvProfileCountryCode);
        countryCodeView.setOnClickListener(this);
        profileImage = findViewById(R.id.ivProfileImage);
        findViewById(R.id.ivProgressBarProfile);
        LinearLayout emailLayout = findViewById(R.id.llEmail);
        newPasswordLayout = findViewById(R.id.llNewPassword);
        LinearLayout genderSelectLayout = findViewById(R.id.llSelectGender);
        LinearLayout genderLayout = findViewById(R.id.llGender);
        changePasswordButton = findViewById(R.id.btnChangePassword);
        passwordLayout = findViewById(R.id.tilPassword);
        changePasswordButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        newPasswordField.setEnabled(false);
        newPasswordField.getText().clear();

        fillFields();
        setFormEnabled(false);
        countries = contentParser.getCountryList();
        loadCountries();
        if (!TextUtils.isEmpty(sessionPrefs.getSocialId())) {
            hidePasswordSection();
        }

        // The gender rows in this layout are hidden on this screen.
        genderSelectLayout.setVisibility(View.GONE);
        genderLayout.setVisibility(View.GONE);

        // Any edit of the new password restores the toggle tint that validate cleared on a
        // short-password error.
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.MULTIPLY);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which Android delivers when the request is interrupted, is
        // ignored.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 3:
                    handlePermissionResult(grantResults);
                    break;
                default:
                    // do nothing
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A saved imageUri means a picture flow was under way when the activity was recreated, for
        // example while the camera app was in front. Edit mode is restored so the crop result that
        // follows finds the form editable.
        imageUri = savedInstanceState.getParcelable("picUri");
        if (imageUri != null) {
            setFormEnabled(true);
            editMode = true;
            setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectivityListener(this);
        setForegroundListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only imageUri is saved. otpCode, expectedOtpPhone and imagePath are not kept across
        // recreation.
        outState.putParcelable("picUri", imageUri);
        super.onSaveInstanceState(outState);
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is done.
        if (getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
