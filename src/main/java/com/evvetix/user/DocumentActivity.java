/*
 * Lets a signed-in user supply the documents the server asks for. fetchDocuments fills the shared
 * documents list behind a RecyclerView, and tapping a row opens an upload dialog prefilled from
 * that Document. In the dialog, tapping the image runs a permission check and then a
 * camera-or-gallery chooser. The picked file path lands in imagePath, is compressed by
 * ImageDecodeTask and previewed, while the expiry picker fills expiredDateIso. Submitting checks
 * those fields, and uploadDocument sends them as a multipart request and then patches the list
 * entry and the session's uploaded flag. The main submit button moves on only once that flag is 1,
 * and back either returns to the drawer or offers logout.
 */
package com.evvetix.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.evvetix.user.adapter.DocumentAdapter;
import com.evvetix.user.components.BigLabelDialog;
import com.evvetix.user.components.CameraChoiceDialog;
import com.evvetix.user.components.EnableDisableDialog;
import com.evvetix.user.components.MyTitleFontTextView;
import com.evvetix.user.components.MyFontButton;
import com.evvetix.user.components.MyFontEdittextView;
import com.evvetix.user.interfaces.ConnectivityListener;
import com.evvetix.user.interfaces.ForegroundListener;
import com.evvetix.user.listeners.OnItemClickListener;
import com.evvetix.user.listeners.RecyclerItemTouchListener;
import com.evvetix.user.models.datamodels.Document;
import com.evvetix.user.models.responsemodels.DocumentListResponse;
import com.evvetix.user.network.ApiClient;
import com.evvetix.user.network.ApiService;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.DialogUtils;
import com.evvetix.user.utils.FileHelper;
import com.evvetix.user.utils.GlideHelper;
import com.evvetix.user.utils.ImageDecodeTask;
import com.evvetix.user.utils.LogUtils;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentActivity extends BaseActivity {
    public FileHelper fileHelper;
    private ArrayList<Document> documents;
    private DocumentAdapter documentAdapter;
    private BigLabelDialog logoutDialog;
    /**
     * Read from the is_click_inside_drawer extra; decides whether back leaves the screen or asks
     * to log out.
     */
    private boolean openedFromDrawer;
    /**
     * Path of the picked image file; replaced by the compressed file's path once showPreview runs,
     * and emptied whenever a dialog opens or an upload gets a valid response.
     */
    private String imagePath = "";
    private CameraChoiceDialog cameraDialog;
    private Dialog uploadDialog;
    private ImageView documentImageView;
    /**
     * Image location from camera or gallery; for the camera it is chosen before capture, so it is
     * saved in onSaveInstanceState and restored in onRestoreInstanceState to survive recreation
     * while the camera app is in front.
     */
    private Uri imageUri;
    /**
     * Single slot shared by the rationale and the settings dialogs, so only one of them shows at a
     * time.
     */
    private EnableDisableDialog permissionDialog;
    /**
     * Expiry as a yyyy-MM-dd'T'HH:mm:ss.SSS'Z' string for the server, set from the picker or from
     * the document's stored date; empty means no expiry is sent.
     */
    private String expiredDateIso;
    private MyFontEdittextView documentNumberInput;
    private MyFontEdittextView expireDateInput;

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            hideInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected boolean validate() {
        // No form check runs through this hook; onSubmitClick does the checks for the upload
        // dialog.
        return false;
    }

    @Override
    public void goBack() {
        // Toolbar back follows the same drawer-or-logout rule as the system back key.
        onBackPressed();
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
    public void onApproved() {
        handleApproved();
    }

    @Override
    public void onDeclined() {
        handleDeclined();
    }

    @SuppressWarnings({"SameParameterValue", "BooleanMethodIsAlwaysInverted"})
    protected void requestCameraPermissions() {
        // Both permissions are requested together under code 3 if either is missing; the answer
        // comes back through onRequestPermissionsResult, which calls this method again once both
        // are granted so the chooser then appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        else {
            // The chooser is built anew on each call, and each choice dismisses it before starting
            // the matching activity.
            cameraDialog = new CameraChoiceDialog(this) {
                @Override
                public void onCameraClicked() {
                    cameraDialog.dismiss();
                    launchCamera();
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
        // Request codes: 3 returns from the app settings screen and re-runs the permission check,
        // 4 is the gallery pick, 5 is the camera capture.
        switch (requestCode) {
            case 3:
                requestCameraPermissions();
                break;
            case 4:
                // Called whatever the result code; a cancelled pick gives null data, which
                // onGalleryResult ignores.
                onGalleryResult(data);
                break;
            case 5:
                // Only a completed capture is handled, since the photo is written to the imageUri
                // set in launchCamera.
                if (resultCode == RESULT_OK) {
                    onCameraResult();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the screen was not opened from the drawer, back offers logout instead of leaving
        // the screen.
        if (openedFromDrawer) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            showLogoutDialog();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmitDocument) {
            // The flag is 1 once the server reports the documents uploaded, or when it returned no
            // documents at all.
            if (sessionPrefs.getIsDocumentsUploaded() == 1)
                goToNextScreen();
            else
                DialogUtils.showToast(getResources().getString(R.string.msg_upload_all_document), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        setupToolbar();
        setToolbarTitle(getResources().getString(R.string.text_Document));
        ((MyFontButton) findViewById(R.id.btnSubmitDocument)).setOnClickListener(this);
        fileHelper = new FileHelper(this);
        // The list and adapter must exist before fetchDocuments, whose callback adds to documents
        // and notifies the adapter.
        setupRecyclerView();
        fetchDocuments();
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            assert bundle != null;
            // Read after the request is queued; the Retrofit callback runs later on the main
            // thread, so this order does not matter.
            openedFromDrawer = bundle.getBoolean("is_click_inside_drawer");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array comes back when the request is interrupted, so it is skipped.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 3:
                    onPermissionResult(grantResults);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera output URI so onCameraResult can find the photo after the activity
        // was recreated.
        imageUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so the BaseActivity callbacks reach this screen after
        // returning from another one.
        setConnectivityListener((ConnectivityListener) this);
        setForegroundListener((ForegroundListener) this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", imageUri);
        super.onSaveInstanceState(outState);
    }

    private void fetchDocuments() {
        // Not cancelable, so the list cannot be used until the response arrives.
        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_get_documents), false, null);
        try {
            JSONObject jsonObject = new JSONObject();
            // Body is a JSON object with user_id and token taken from the session.
            jsonObject.put("user_id", sessionPrefs.getUserId());
            jsonObject.put("token", sessionPrefs.getToken());
            ApiClient.getClient().create(ApiService.class).getDocuments(ApiClient.toRequestBody(jsonObject)).enqueue(new Callback<DocumentListResponse>() {
                @Override
                public void onResponse(Call<DocumentListResponse> call, Response<DocumentListResponse> response) {
                    if (contentParser.isValid(response)) {
                        assert response.body() != null;
                        if (response.body() != null) {
                            if (response.body().isSuccess()) {
                                documents.addAll(response.body().getDocuments());
                                // An empty list after a successful response means no documents are
                                // required, so the uploaded flag is set and the screen is skipped.
                                if (documents.size() == 0) {
                                    sessionPrefs.putIsDocumentsUploaded(1);
                                    goToNextScreen();
                                } else {
                                    documentAdapter.notifyDataSetChanged();
                                }
                            }
                            DialogUtils.hideProgressDialog();
                        }
                    }
                }

                @Override
                public void onFailure(Call<DocumentListResponse> call, Throwable throwable) {
                    LogUtils.logThrowable(DocumentActivity.class.getSimpleName(), throwable);
                    DialogUtils.hideProgressDialog();
                    DialogUtils.showToast(getString(R.string.error_code_unknown), DocumentActivity.this);
                }
            });
        } catch (JSONException e) {
            // Logged only; no request is sent in this case.
            LogUtils.logException("DOCUMENT_ACTIVITY", e);
        }
    }

    private void launchCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // On newer devices a content URI from FileProvider, with the package name as authority, is
        // handed to the camera app with read and write grants, since a file URI cannot be shared
        // across apps there; older devices take a plain file URI.
        if (DialogUtils.isAtLeastNougat()) {
            imageUri = FileProvider.getUriForFile(this, getPackageName(), fileHelper.createImageFile());
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else
            imageUri = Uri.fromFile(fileHelper.createImageFile());
        // The camera writes the full image to imageUri instead of returning a thumbnail in the
        // result data.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(captureIntent, 5);
    }

    private void showCameraPermissionDialog() {
        // Does nothing while the rationale or settings dialog is already up, so repeated denials
        // cannot stack dialogs.
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onEnableClicked() {
                // Asks again for both permissions under code 3, so the answer goes through
                // onPermissionResult once more.
                ActivityCompat.requestPermissions(DocumentActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                dismissPermissionDialog();
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            // Cleared so the next show builds a new dialog; a dialog that is not showing is left
            // as it is.
            permissionDialog = null;
        }
    }

    private void setupRecyclerView() {
        documents = new ArrayList<>();
        RecyclerView recyclerView = this.findViewById(R.id.rcvDocumentList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        documentAdapter = new DocumentAdapter(this, documents);
        recyclerView.setAdapter(documentAdapter);
        // A tap on a row opens the upload dialog for that position; long presses are ignored.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showUploadDialog(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    private void showExpireDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        // Time of day is fixed at 23:59:00; onExpireDateSet only overwrites year, month and day,
        // so the chosen day keeps this late time.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The picker's own date callback does nothing; the positive button set below reads the
        // picker directly.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, pickedYear, pickedMonth, pickedDay) -> {
        }, year, month, day);
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_select), (dialog, which) -> onExpireDateSet(datePickerDialog, calendar, dialog, which));
        // One day is 86,400,000 ms; at 10:00 today the minimum becomes 10:00 tomorrow, so today
        // and earlier days cannot be picked.
        long tomorrow = System.currentTimeMillis() + (24 * 60 * 60 * 1000);
        datePickerDialog.getDatePicker().setMinDate(tomorrow);
        datePickerDialog.show();
    }

    private void showSettingsDialog() {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        // Shown when a denied permission can no longer be asked for inside the app.
        permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
            @Override
            public void onEnableClicked() {
                dismissPermissionDialog();
                // Opens the app settings under code 3; on return onActivityResult re-runs
                // requestCameraPermissions.
                startActivityForResult(getAppSettingsIntent(), 3);
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                // Declining closes this activity and those below it in the same task.
                finishAffinity();
            }
        };
        permissionDialog.show();
    }

    private void onExpireDateSet(DatePickerDialog datePickerDialog, Calendar calendar, DialogInterface dialog, int which) {
        // Applied only while an upload dialog exists and the picker is still up.
        if (uploadDialog != null && datePickerDialog.isShowing()) {
            calendar.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
            calendar.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());
            // The field shows the display format, while expiredDateIso keeps the ISO-style string
            // sent to the server; both come from the same Calendar.
            expireDateInput.setText(contentParser.dateFormat.format(calendar.getTime()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            expiredDateIso = sdf.format(calendar.getTime());
        }
    }

    private void onGalleryResult(Intent data) {
        if (data != null) {
            // The gallery returns a content URI, which FileHelper turns into a file path for
            // compression.
            imageUri = data.getData();
            File f = FileHelper.getFileFromUri(this, getContentResolver(), imageUri);
            assert f != null;
            imagePath = f.getPath();
            compressImage(imageUri);
        }
    }

    private void compressImage(Uri imageUri) {
        // Decoding runs in ImageDecodeTask on imagePath; its listener gets the compressed file's
        // path and hands it to showPreview together with the original URI.
        new ImageDecodeTask(this).setListener(path -> showPreview(imageUri, path)).execute(imagePath);
    }

    private void showPreview(Uri imageUri, String compressedImagePath) {
        // The result is dropped if the dialog was closed in the meantime.
        if (uploadDialog != null && uploadDialog.isShowing()) {
            // From here on the upload sends the compressed file, while the preview still loads the
            // original URI at 200 by 200.
            imagePath = compressedImagePath;
            GlideHelper.with(this).load(imageUri).placeholder(R.drawable.ellipse).override(200, 200).into(documentImageView);
        }
    }

    private void onCameraResult() {
        // Uses the imageUri set in launchCamera or restored after recreation.
        File f = FileHelper.getFileFromUri(this, getContentResolver(), imageUri);
        assert f != null;
        imagePath = f.getPath();
        compressImage(imageUri);
    }

    private void openGallery() {
        Intent intent = new Intent();
        // Any image type is accepted; the result arrives under code 4.
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 4);
    }

    private void onExpireDateClick(View view) {
        showExpireDatePicker();
    }

    private void onCancelClick(View view) {
        uploadDialog.dismiss();
    }

    private void onImageClick(View view) {
        requestCameraPermissions();
    }

    @SuppressLint("SimpleDateFormat")
    private void onSubmitClick(Document document, int position, View view) {
        // dateIso stays null when there is no expiry or it cannot be parsed with
        // contentParser.dateFormat, and isExpired treats null as not expired.
        Date dateIso = null;
        if (!TextUtils.isEmpty(expiredDateIso)) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = contentParser.dateFormat;
            try {
                dateIso = sdf.parse(expiredDateIso);
            } catch (ParseException e) {
                LogUtils.logException(TAG, e);
            }
        }
        // Checks run in order and stop at the first failure: a required unique code, then a
        // required expiry or one already past, then an image, which may be left out when the
        // server already has a picture for this document.
        if (TextUtils.isEmpty(documentNumberInput.getText().toString().trim()) && document.isUniqueCode()) {
            DialogUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_unique_code), this);
        } else if ((TextUtils.isEmpty(expiredDateIso) && document.isExpiredDate()) || isExpired(dateIso)) {
            DialogUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_expire_date), this);
        } else if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(document.getDocumentPicture())) {
            DialogUtils.showToast(getResources().getString(R.string.msg_plz_select_document_image), this);
        } else {
            // The dialog closes before the request; uploadDocument receives expiredDateIso as a
            // parameter, so clearing the field afterwards does not change what is sent.
            uploadDialog.dismiss();
            uploadDocument(expiredDateIso, documentNumberInput.getText().toString(), document.getId(), position);
            expiredDateIso = "";
        }
    }

    private boolean isExpired(Date date) {
        if (date != null) {
            // Compared with the current instant, so a date earlier today counts as expired.
            return date.before(new Date());
        }
        return false;
    }

    private void showUploadDialog(final int position) {
        // Ignores taps on rows while a dialog is already open.
        if (uploadDialog != null && uploadDialog.isShowing())
            return;
        final Document document = documents.get(position);
        // The expiry from a previously opened document is cleared so it cannot be submitted with
        // this one.
        expiredDateIso = "";
        // Likewise the image picked for another document is dropped.
        imagePath = "";
        imageUri = null;
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.dialog_document_upload);

        documentImageView = uploadDialog.findViewById(R.id.ivDocumentImage);
        documentNumberInput = uploadDialog.findViewById(R.id.etDocumentNumber);
        expireDateInput = uploadDialog.findViewById(R.id.etExpireDate);
        TextInputLayout documentNumberLayout = uploadDialog.findViewById(R.id.tilDocumentNumber);
        ((MyTitleFontTextView) uploadDialog.findViewById(R.id.tvDocumentTitle)).setText(document.getName());

        // Loads the stored picture from the base URL plus its relative path; the placeholder also
        // shows on error, for example when no picture exists yet.
        GlideHelper.with(this).load(AppConfig.baseUrl + document.getDocumentPicture()).placeholder(R.drawable.ellipse).override(200, 200).error(R.drawable.ellipse).into(documentImageView);

        // Prefills the expiry so that submitting again without picking a new date keeps the stored
        // one.
        if (document.isExpiredDate()) {
            expireDateInput.setVisibility(View.VISIBLE);
            try {
                // The server date is converted to the display format, then parsed back from the
                // field text to build the ISO string; a ParseException at any step is logged and
                // leaves expiredDateIso empty.
                Date date = ResponseValidator.getInstance().serverDateFormat.parse(document.getExpiredDate());
                expireDateInput.setText(ResponseValidator.getInstance().dateFormat.format(date));
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = contentParser.dateFormat;
                assert date != null;
                Date dateIso = sdf.parse(expireDateInput.getText().toString());
                // end of the selected day, one second before midnight
                dateIso.setTime(dateIso.getTime() + (1000 * 60 * 60 * 24) - 1000);
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdfIso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                assert dateIso != null;
                expiredDateIso = sdfIso.format(dateIso);
            } catch (ParseException e) {
                LogUtils.logException(TAG, e);
            }
        }

        // The code field is shown only when the document needs one, and is prefilled with the
        // stored code.
        if (document.isUniqueCode()) {
            documentNumberLayout.setVisibility(View.VISIBLE);
            documentNumberInput.setText(document.getUniqueCode());
        }
        // Submit captures this document and position, which uploadDocument later uses to update
        // the list entry.
        uploadDialog.findViewById(R.id.btnDialogDocumentSubmit).setOnClickListener(v -> onSubmitClick(document, position, v));
        uploadDialog.findViewById(R.id.btnDialogDocumentCancel).setOnClickListener(this::onCancelClick);
        documentImageView.setOnClickListener(this::onImageClick);
        expireDateInput.setOnClickListener(this::onExpireDateClick);
        Window window = uploadDialog.getWindow();
        assert window != null;
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog spans the screen width and is not cancelable, so only its Submit or Cancel
        // buttons close it.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        uploadDialog.getWindow().setAttributes(lp);
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    /**
     * Builds a multipart request from text parts plus an optional image part.
     */
    private void uploadDocument(String expiredDateIso, String uniqueCode, String documentId, int position) {
        DialogUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_upload_document), false, null);
        HashMap<String, RequestBody> map = new HashMap<>();
        map.put("document_id", ApiClient.makeTextRequestBody(documentId));
        map.put("token", ApiClient.toBody(sessionPrefs.getToken()));
        map.put("user_id", ApiClient.makeTextRequestBody(sessionPrefs.getUserId()));
        map.put("unique_code", ApiClient.makeTextRequestBody(uniqueCode));
        // expired_date is sent only when set, so documents without an expiry leave it out.
        if (!TextUtils.isEmpty(expiredDateIso))
            map.put("expired_date", ApiClient.makeTextRequestBody(expiredDateIso));
        Call<Document> docUpdate;
        // No image part when nothing was picked; otherwise imagePath is used, or the file behind
        // imageUri when the path is empty, under the part name pictureData.
        if (TextUtils.isEmpty(imagePath) && imageUri == null)
            docUpdate = ApiClient.getClient().create(ApiService.class).uploadDocument(null, map);
        else
            docUpdate = ApiClient.getClient().create(ApiService.class).uploadDocument(ApiClient.createImagePart(this, TextUtils.isEmpty(imagePath) ? FileHelper.getFileFromUri(this, getContentResolver(), imageUri).getPath() : imagePath, "pictureData"), map);

        docUpdate.enqueue(new Callback<Document>() {
            @Override
            public void onResponse(Call<Document> call, Response<Document> response) {
                if (contentParser.isValid(response)) {
                    assert response.body() != null;
                    // The picked image is cleared on any valid response, whether the upload
                    // succeeded or not.
                    imagePath = "";
                    imageUri = null;
                    if (response.body() != null) {
                        if (response.body().isSuccess()) {
                            // The entry at the captured position is updated in place with the
                            // server's values, so the list shows the upload without fetching
                            // again.
                            Document document = documents.get(position);
                            document.setDocumentPicture(response.body().getDocumentPicture());
                            document.setExpiredDate(response.body().getExpiredDate());
                            document.setUniqueCode(response.body().getUniqueCode());
                            document.setIsUploaded(response.body().getIsUploaded());
                            documentAdapter.notifyDataSetChanged();
                            // This server flag is what the main submit button checks before moving
                            // on.
                            sessionPrefs.putIsDocumentsUploaded(response.body().getIsDocumentUploaded());
                            DialogUtils.hideProgressDialog();
                        } else {
                            DialogUtils.hideProgressDialog();
                            // A refused upload is reported through the server's error code.
                            DialogUtils.showResponseMessage(response.body().getErrorCode(), DocumentActivity.this);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Document> call, Throwable throwable) {
                LogUtils.logThrowable(DocumentActivity.class.getSimpleName(), throwable);
                DialogUtils.hideProgressDialog();
                DialogUtils.showToast(getString(R.string.error_code_unknown), DocumentActivity.this);
            }
        });
    }

    private void onPermissionResult(int[] grantResults) {
        // Indexes follow the request array: 0 is CAMERA and 1 is READ_EXTERNAL_STORAGE. If storage
        // and the camera were granted, the check runs again. If a denied permission can still show a rationale,
        // the explanation dialog appears. Otherwise the settings dialog appears.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions();
        } else {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    showCameraPermissionDialog();
                    return;
                }
            } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showCameraPermissionDialog();
                    return;
                }
            } else {
                // Neither permission reports denied, so no dialog is shown.
                return;
            }
            // Closes any open rationale dialog first, because showSettingsDialog returns early
            // while one is showing.
            dismissPermissionDialog();
            showSettingsDialog();
        }
    }

    /**
     * Offered instead of leaving when back is pressed outside the drawer flow.
     */
    protected void showLogoutDialog() {
        logoutDialog = new BigLabelDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure), getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onYesClicked() {
                logoutDialog.dismiss();
                logOut();
            }

            @Override
            public void onNoClicked() {
                logoutDialog.dismiss();
            }
        };
        logoutDialog.show();
    }
}
