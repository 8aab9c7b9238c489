package com.dorvora.android.acmobileandroidzebra.enumtype;

/**
 * Enumeration to represent different types of menu items
 */
public enum MenuItemType {

    /**
     * Names are lower camel case, so valueOf needs this exact spelling.
     */
    user,

    web,

    courseList,

    courseItem,

    messageDraft,

    /**
     * ドキュメントファイル管理
     */
    fileManager,

    mail,

    /**
     * ツール関連
     */
    tool,

    systeminfo,

    faq;
}
