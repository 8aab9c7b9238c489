/*
 * Callback receiving an untyped ArrayList of filtered items plus the CourseItemFilter that was
 * applied.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;

import java.util.ArrayList;

public interface CourseItemFilterListener {
    void onItemsFiltered(ArrayList filteredItems, CourseItemFilter filter);
}
