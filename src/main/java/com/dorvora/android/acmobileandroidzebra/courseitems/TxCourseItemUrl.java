/*
 * Account summary over the general item. Its label is the url, its account id is the name set by
 * setName2, and its avatar URL is the identifier.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.AccountSummary;

import java.io.Serializable;

public class TxCourseItemUrl extends TxCourseItemGeneral implements AccountSummary , Serializable{

    private static final long serialVersionUID = -7043810990140278595L;
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getAccountId() {
        return getName();
    }

    @Override
    public int getOrder() {
        // Returns a fixed 0, whatever fields have been set.
        return 0;
    }

    @Override
    public String getAvatarUrl() {
        return getIdentifier();
    }

    @Override
    public String getLabel() {
        return url;
    }

}
