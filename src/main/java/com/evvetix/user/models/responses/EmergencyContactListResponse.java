/*
 * Gson fills the contact list from the answer. hasContacts gives callers one test that covers both
 * a missing list and an empty one.
 */
package com.evvetix.user.models.responses;

import com.evvetix.user.models.datamodels.EmergencyContact;
import com.evvetix.user.models.responsemodels.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EmergencyContactListResponse extends BaseResponse {

    @SerializedName("emergency_contact_list")
    private ArrayList<EmergencyContact> emergencyContactList;

    public ArrayList<EmergencyContact> getEmergencyContactList() {
        return emergencyContactList;
    }

    /**
     * True when the list is present and holds at least one contact.
     */
    public boolean hasContacts() {
        // Checking null first keeps an answer without the list key from throwing; an empty list
        // also gives false.
        return emergencyContactList != null && !emergencyContactList.isEmpty();
    }
}
