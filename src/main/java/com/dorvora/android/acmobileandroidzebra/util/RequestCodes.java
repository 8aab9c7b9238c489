/*
 * Public static int fields in numbered blocks: 100000, then 100012 to 100016, 100020 to 100024,
 * 100040 to 100045 and 100050 to 100055. Every value is distinct, so comparing a received code
 * against these fields matches at most one of them. A new field needs a value not already taken.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public class RequestCodes {

    public static int CODE_LOGIN                = 100000;
    public static int CODE_REGISTER             = 100012;
    public static int CODE_PROFILE              = 100013;
    public static int CODE_SETTINGS             = 100014;
    public static int CODE_COURSE_LIST          = 100015;
    public static int CODE_COURSE_DETAIL        = 100016;

    public static int CODE_DOWNLOAD             = 100020;
    public static int CODE_UPLOAD               = 100021;
    public static int CODE_CAMERA               = 100022;
    public static int CODE_GALLERY              = 100023;
    public static int CODE_FILE_PICK            = 100024;

    public static int CODE_SEARCH               = 100040;
    public static int CODE_SEARCH_RESULT        = 100041;
    public static int CODE_SEARCH_FILTER        = 100042;
    public static int CODE_SEARCH_SORT          = 100043;
    public static int CODE_VIDEO_PLAY           = 100044;
    public static int CODE_VIDEO_PAUSE          = 100045;

    public static int CODE_FORUM                = 100050;
    public static int CODE_FORUM_POST           = 100051;
    public static int CODE_FORUM_REPLY          = 100052;
    public static int CODE_NOTICE               = 100053;
    public static int CODE_QUIZ                 = 100054;
    public static int CODE_REPORT               = 100055;

}
