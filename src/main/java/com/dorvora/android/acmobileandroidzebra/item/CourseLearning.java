/*
 * Holds one course's ID, name, code, term and start and end dates as strings. It can cross Android
 * component boundaries either as a Parcel or through Java serialization. The public constructor
 * sets every field, and the protected Parcel constructor, reached through CREATOR, restores them
 * in the order writeToParcel wrote them. There are no setters, so fields do not change after
 * construction.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CourseLearning implements Parcelable, Serializable {
	private static final long serialVersionUID = 3055289764545337383L;
	/**
	 * Both constructors overwrite these empty-string defaults, so a null argument, or a null read
	 * from a Parcel, leaves the field null.
	 */
	private String courseId = "";
    private String courseName = "";
    private String code = "";
    private String term = "";
    private String startDate = "";
    private String endDate = "";

    public CourseLearning(String courseId,String courseName,String code,String term,String startDate,String endDate) {
        this.courseId = courseId;
        this.courseName = courseName;
        this.code = code;
        this.term = term;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }
    
    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    public String getCode() {
        return code;
    }
    
    public String getTerm() {
        return term;
    }
    
    /**
     * The write order is the wire format. It must match the read order in the Parcel constructor
     * field for field, or values end up in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.courseId);
        parcel.writeString(this.courseName);
        parcel.writeString(this.code);
        parcel.writeString(this.term);
        parcel.writeString(this.startDate);
        parcel.writeString(this.endDate);
    }
    /**
     * Android looks up this static CREATOR field by name to rebuild single objects and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<CourseLearning> CREATOR = new Parcelable.Creator<CourseLearning>() {

        @Override
        public CourseLearning createFromParcel(Parcel parcel) {
            return new CourseLearning(parcel);
        }

        @Override
        public CourseLearning[] newArray(int size) {
            return new CourseLearning[size];
        }
    };
    protected CourseLearning(Parcel in) {
        this.courseId = in.readString();
        this.courseName = in.readString();
        this.code = in.readString();
        this.term = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
    }
}
