/*
 * Holds two fixed HTML notices, one English and one Japanese, telling the user the server cannot
 * be reached and pointing to a status page. getString returns the markup exactly as written.
 */
package com.dorvora.android.acmobileandroidzebra.util;

public enum TextUtil {
    ERROR_ENG("<p>[Service Usage Announcement]</p><br></br><p>We're having trouble connecting to the server due to network issues or maintenance. You can stay updated on operational information via the link below.</p><br></br><p><a href = 'https://service.example/system_info'>https://service.example/system_info</a></p><br></br><p>We appreciate your understanding and cooperation.</p>"),
    ERROR_JAPAN("<p>【サービス利用に関するお知らせ】</p><br></br><p>サーバに接続しづらい状況が発生しております。ネットワークの遅延、またはシステムメンテナンスによるものかもしれません。最新の運用情報を以下のリンクでご確認いただけます。</p><br></br><p><a href = 'https://service.example/system_info'>https://service.example/system_info</a></p><br></br><p>ご理解とご協力を賜りますようお願い申し上げます。</p>");

    private final String label;
    TextUtil(String label) { this.label = label; }
    public String getString() { return this.label; }
}
