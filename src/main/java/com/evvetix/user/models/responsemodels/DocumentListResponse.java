/*
 * Gson target for a documents answer; the list is null, not empty, when the documents key is
 * absent.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.Document;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DocumentListResponse extends BaseResponse {

    @SerializedName("documents")
    private ArrayList<Document> documents;

    public ArrayList<Document> getDocuments() {
        return documents;
    }
}
