/*
 * Gson target for the favourite drivers answer; getFavouriteDrivers returns null when that key is
 * absent.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.FavouriteDriver;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FavouriteDriverResponse extends BaseResponse {

    @SerializedName("favourite_drivers")
    private ArrayList<FavouriteDriver> favouriteDrivers;

    public ArrayList<FavouriteDriver> getFavouriteDrivers() {
        return favouriteDrivers;
    }
}
