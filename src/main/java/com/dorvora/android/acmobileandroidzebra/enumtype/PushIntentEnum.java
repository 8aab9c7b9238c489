/*
 * Five plain push notification kinds, with no codes or methods.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

/**
 * プッシュ通知タイプを管理
 */
public enum PushIntentEnum {
    NONE,
    FILEMANAGER,

    URL_LINK_ACTION,

    COURSE_OPEN,

    /**
     * お気に入りDIS通知
     */
    DISCUSSION_FAVORITE,
    ;

}
