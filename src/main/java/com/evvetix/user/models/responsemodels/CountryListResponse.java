/*
 * Gson target for the country list answer; getCountries returns null when the countries key is
 * missing.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.Country;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CountryListResponse extends BaseResponse {

    @SerializedName("countries")
    private ArrayList<Country> countries;

    public ArrayList<Country> getCountries() {
        return countries;
    }
}
