/*
 * Declares an empty final class that has no members.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

public final class CourseAdapterHelper {
}
