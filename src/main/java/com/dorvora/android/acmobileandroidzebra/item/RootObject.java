/*
 * Gson model that reads the JSON "data" array into an Organization array on top of StatusMessage;
 * getOrganizations returns the same array as getData.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import api.model2.StatusMessage;

public class RootObject extends StatusMessage {
    @Expose
    @SerializedName("data")
    private Organization[] data;

    public Organization[] getData() {
        return data;
    }

    public Organization[] getOrganizations() {
        return getData();
    }

    public void setData(Organization[] data) {
        this.data = data;
    }
}
