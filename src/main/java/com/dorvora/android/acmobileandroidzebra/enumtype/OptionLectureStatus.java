/*
 * Three plain constants, without codes or methods.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

public enum OptionLectureStatus {
    INCOMPLETE,         //未学習状態
    COMPLETED,          //終了状態
    ALL,                //未学習・終了

    ;
}
