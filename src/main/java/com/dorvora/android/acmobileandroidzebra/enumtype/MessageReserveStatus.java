/*
 * Three message posting kinds carry the codes 0, 1 and 2, and getStatusAsString renders the code
 * as text.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

/**
 * メッセージ投稿の種類
 */
public enum MessageReserveStatus {
    NONE(0),                //通常の投稿
    RESERVE(1),             //予約状態
    RESERVE_DRAFT(2),       //下書き保存

    ;

    /**
     * This field is public, static and not final, so any code can reassign it. No constant carries
     * -1.
     */
    public static int INT_UNKNOWN = -1;

    private Integer status;

    MessageReserveStatus(Integer status) {
        this.status = status;
    }

    public String getStatusAsString() {
        // RESERVE, for example, gives "1", and RESERVE_DRAFT gives "2".
        return String.valueOf(this.status);
    }
}
