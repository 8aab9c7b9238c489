/*
 * Pairs each commit state with an integer code, and getCommitStatus maps a code back to its
 * constant. A null code gives NOTHING, a matching code gives its constant, and any other code
 * gives UNKNOWN.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

/**
 * 動画、ビット変換でのコミット状態
 */
public enum TcBitCommit {
    NOTHING(-2),
    UNKNOWN(-1),
    EXPORT_OK(1),           //送信(ビット変換実行)成功
    PLAYING_VIDEO(2),       //プレイヤー操作中
    SHOULD_BE_IMPORTED(3),  //ビット変換完了・内部データ処理待ち
    IMPORT_OK(4),           //ビット変換完了状態
    IMPORT_RETRY(5),        //ビット変換失敗
    ;

    private Integer status;

    TcBitCommit(Integer status) {
        this.status = status;
    }

    public static TcBitCommit getCommitStatus(Integer status) {
        // This check keeps a null code distinct from an unmatched one: null gives NOTHING, while 0
        // gives UNKNOWN.
        if (status == null) {
            return NOTHING;
        }

        for (TcBitCommit navType : TcBitCommit.values()) {
            // For example, 4 matches IMPORT_OK and 5 matches IMPORT_RETRY. An explicit -2 also
            // returns NOTHING through this loop.
            if (navType.getStatus().intValue() == status) {
                return navType;
            }
        }

        return UNKNOWN;
    }

    public Integer getStatus() {
        return status;
    }
}
