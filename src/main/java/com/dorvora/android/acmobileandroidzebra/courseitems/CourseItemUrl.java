/*
 * Account summary that returns its address as the label; retryCount is stored but not read back
 * here.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.AccountSummary;

import java.io.Serializable;

public class CourseItemUrl extends CourseItemGeneral implements AccountSummary, Serializable {
    private static final long serialVersionUID = -6652825000696884737L;

    private int retryCount;
    /**
     * Set by setAddress and returned by getLabel.
     */
    private String address;

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String getLabel() {
        return address;
    }

}
