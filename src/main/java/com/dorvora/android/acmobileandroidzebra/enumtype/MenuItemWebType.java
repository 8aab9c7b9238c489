/*
 * Plain constants for web menu item kinds. Their lowercase names mean name() returns strings such
 * as "air_search" and "account_form".
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

/**
 * 「web」型のメニューアイテムの種類
 */
public enum MenuItemWebType {

    aircampus,

    aircampus_item,

    /**
     * お知らせ
     */
    information,

    /**
     * AIRサーチ
     */
    air_search,

    push_notification_list,

    support,

    account_form,

    browser,
}
