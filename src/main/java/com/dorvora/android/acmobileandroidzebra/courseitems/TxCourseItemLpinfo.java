/*
 * Account summary built on the general item. getAccountId returns the name set by setName2,
 * getAvatarUrl the identifier, getLabel the location and getOrder the end line.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.AccountSummary;

import java.io.Serializable;

public class TxCourseItemLpinfo extends TxCourseItemGeneral implements AccountSummary, Serializable {

    private static final long serialVersionUID = 1695104986041203208L;
    private String location;
    /**
     * startLine is only set; getOrder uses endLine, so setEndLine(12) makes getOrder() return 12.
     */
    private int startLine;
    private int endLine;

    @Override
    public String getAccountId() {
        return getName();
    }

    @Override
    public int getOrder() {
        return endLine;
    }

    @Override
    public String getAvatarUrl() {
        return getIdentifier();
    }

    @Override
    public String getLabel() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }

    public void setEndLine(int endLine) {
        this.endLine = endLine;
    }
}
