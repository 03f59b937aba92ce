/*
 * Payment option with an integer id and a display name; setters let the client build an entry
 * without JSON.
 */
package com.evvetix.user.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A payment method of a trip. Cash has id 1 and is built by the client.
 */
public class PaymentGateway {

    /**
     * An integer, unlike the string ids of the other models.
     */
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
