/*
 * Adds summary and period, both readable, and slot, capacity and credits, which are only set;
 * everything else comes from TxCourseItemGeneral.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.CourseItem2;

import java.io.Serializable;

public class TxCourseItemLec extends TxCourseItemGeneral implements CourseItem2, Serializable {

    /**
     * The explicit UID keeps compatible field changes from breaking reads of earlier serialized
     * instances.
     */
    private static final long serialVersionUID = -6538004635097141726L;
    private String summary;
    private int slot;
    private int capacity;
    private int credits;
    private int period;

    public int getPeriod() {
        return period;
    }

    public String getSummary() {
        return summary;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
