/*
 * Gson fills the one contact object beside the inherited envelope fields. The getter returns null
 * when the key is missing.
 */
package com.evvetix.user.models.responsemodels;

import com.evvetix.user.models.datamodels.EmergencyContact;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of add_emergency_contact and update_emergency_contact: the stored contact.
 */
public class EmergencyContactResponse extends BaseResponse {

    @SerializedName("emergency_contact")
    private EmergencyContact emergencyContact;

    public EmergencyContact getEmergencyContact() {
        return emergencyContact;
    }
}
