/*
 * Gson puts the data object into one DriverInfo; getData returns null when the answer has no data
 * key.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.datamodels.DriverInfo;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of get_provider_info: the driver profile, car and last known location.
 */
public class ProviderResponse extends BaseResponse {

    @SerializedName("data")
    private DriverInfo data;

    public DriverInfo getData() {
        return data;
    }
}
