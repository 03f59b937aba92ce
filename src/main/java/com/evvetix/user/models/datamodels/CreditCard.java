/*
 * A saved card is mapped by Gson; only the default flag has a setter, and the other fields come
 * from deserialization alone.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

public class CreditCard {

    @SerializedName("id")
    private String id;

    /**
     * 1 for the user's default card, 0 otherwise.
     */
    @SerializedName("is_default")
    private int isDefault;

    /**
     * The class holds no full card number, only this suffix and cardType.
     */
    @SerializedName("last_four")
    private String lastFour;

    @SerializedName("card_type")
    private String cardType;

    public String getId() {
        return id;
    }

    public int getIsDefault() {
        return isDefault;
    }

    /**
     * Expects 1 or 0 to match the server flag.
     */
    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getCardType() {
        return cardType;
    }
}
