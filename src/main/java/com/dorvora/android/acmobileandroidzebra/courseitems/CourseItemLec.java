/*
 * Adds reference, room and period, which are readable through getters, plus notes and sequence,
 * which are only set. notes is its own field, apart from the inherited note behind getAvatarUrl.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.CourseItem2;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape, and any field change
 * breaks reading earlier serialized instances.
 */
public class CourseItemLec extends CourseItemGeneral implements CourseItem2, Serializable {

    private String reference;
    private String notes;
    private String room;
    private int period;
    private int sequence;

    public String getReference() {
        return reference;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getRoom() {
        return room;
    }

    public int getPeriod() {
        return period;
    }
}
