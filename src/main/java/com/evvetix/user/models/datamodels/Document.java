/*
 * A document row is mapped by Gson and extends BaseResponse, so one upload reply parses into a
 * single object that also carries success and the error fields. The two boolean flags say which
 * inputs a document needs. uniqueCode and expiredDate hold those inputs. Setters let the client
 * change the inputs, the picture path and the upload flag. On list rows the extra
 * isDocumentUploaded field stays 0, because only the upload reply sends it.
 */
package com.evvetix.user.models.datamodels;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * A document type with the user's upload. It is also the body of upload_document, which adds
 * is_document_uploaded.
 */
public class Document extends BaseResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Relative path of the uploaded picture, appended to AppConfig.baseUrl.
     */
    @SerializedName("document_picture")
    private String documentPicture;

    /**
     * Kept as the server string and not parsed here; it matters only when isExpiredDate is true.
     */
    @SerializedName("expired_date")
    private String expiredDate;

    /**
     * Matters only when isUniqueCode is true; null when the server omits it.
     */
    @SerializedName("unique_code")
    private String uniqueCode;

    /**
     * True when the document needs an id number.
     */
    @SerializedName("is_unique_code")
    private boolean isUniqueCode;

    /**
     * True when the document needs an expiry date.
     */
    @SerializedName("is_expired_date")
    private boolean isExpiredDate;

    /**
     * An integer flag, unlike the boolean needs-flags above, so compare it with 1 rather than
     * testing it as a boolean.
     */
    @SerializedName("is_uploaded")
    private int isUploaded;

    /**
     * 1 for a mandatory document.
     */
    @SerializedName("option")
    private int option;

    /**
     * 1 once every mandatory document of the user is uploaded.
     */
    @SerializedName("is_document_uploaded")
    private int isDocumentUploaded;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDocumentPicture() {
        return documentPicture;
    }

    /**
     * Stores a relative path like the server's, so the display code can still prefix
     * AppConfig.baseUrl.
     */
    public void setDocumentPicture(String documentPicture) {
        this.documentPicture = documentPicture;
    }

    public String getExpiredDate() {
        return expiredDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public boolean isUniqueCode() {
        return isUniqueCode;
    }

    public boolean isExpiredDate() {
        return isExpiredDate;
    }

    public int getIsUploaded() {
        return isUploaded;
    }

    public void setIsUploaded(int isUploaded) {
        this.isUploaded = isUploaded;
    }

    public int getOption() {
        return option;
    }

    /**
     * Reads 0 on every row of a document list, since the key arrives only with the upload reply.
     */
    public int getIsDocumentUploaded() {
        return isDocumentUploaded;
    }
}
