/*
 * Adds a weight and a child count to the general course item; both are reached only through
 * setters.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

public class CourseItemGroup extends CourseItemGeneral {

    private int weight;
    private int childCount;

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }
}
