package com.dorvora.android.acmobileandroidzebra.util;

import java.util.List;

/**
 * 値に関するユーティリティクラス
 */
public class ValueUtils {

    /**
     * リストにアイテムあるの場合
     *
     * @param list リスト
     * @return リストにアイテムあるの場合、true
     */
    public static boolean isNotEmpty(List list) {
        // A null list counts as empty.
        if (list == null) {
            return false;
        }
        return (list.size() > 0);
    }

    /**
     * テキストある場合
     *
     * @param str テキスト情報
     * @return テキストある場合、true
     */
    public static boolean hasText(Object str) {
        if (str == null) {
            return false;
        }
        // Uses toString(), so whitespace-only text counts as having text.
        return !(str.toString().equals(""));
    }
}
