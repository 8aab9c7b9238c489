/*
 * Holds three public static String keys, each set to its own field name without the Key suffix.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class IntentKeys {
    //コース連絡から呼び出すかどうかを判断するキー
    public static String fromCourseAnnouncementKey = "fromCourseAnnouncement";
    //掲示板のお気に入り用のキー
    public static String discussionFavoriteKey = "discussionFavorite";
    //通知のURLをオープンするか
    public static String isOpenNoticeUrlKey = "isOpenNoticeUrl";
}
