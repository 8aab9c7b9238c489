/*
 * Adds only a fixed serialVersionUID; all behaviour comes from TxCourseItemGeneral.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

public class TxCourseItemGroup extends TxCourseItemGeneral {

    private static final long serialVersionUID = 798551800150934098L;
}
