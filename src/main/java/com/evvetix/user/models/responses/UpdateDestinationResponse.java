/*
 * Gson reads the stored destination as a two-number list beside the envelope fields.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of update_destination: the stored destination as [latitude, longitude].
 */
public class UpdateDestinationResponse extends BaseResponse {

    @SerializedName("location")
    private List<Double> location;

    /**
     * Null when the key is absent; the list length is not checked.
     */
    public List<Double> getLocation() {
        return location;
    }
}
