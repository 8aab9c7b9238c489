/*
 * Supplies display strings for resource ids, swapping in built-in Japanese or English texts when a
 * stored language setting turns the override on. A static block fills two id-keyed tables,
 * loadLanguageSetting reads an int preference, and applyLanguageCode sets one process-wide static
 * flag. The lookup methods then choose a table by the default Locale and fall back to the app
 * resources when an id is missing. Until a setting has been applied, the flag stays false and
 * every lookup returns the normal resource text.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.dorvora.android.acmobileandroidzebra.R;

import java.util.Locale;

/**
 * 設定に応じて差し替える日本語・英語の文字列を管理
 */
public class LocaleStrings {

    /**
     * Keyed by R.string ids. Some ids (no_slide, course_item_menu_open, no_open_discussions) exist
     * only in the Japanese table, so in English mode they resolve through the app resources.
     */
    private static SparseArray<String> japaneseStrings = new SparseArray<String>();
    private static SparseArray<String> englishStrings  = new SparseArray<String>();
    /**
     * Shared by all callers; only applyLanguageCode changes it.
     */
    private static Boolean japaneseEnabled = false;

    static{
        japaneseStrings.append(R.string.tabTitleLecture, "動画");
        englishStrings.append(R.string.tabTitleLecture, "Videos");
        japaneseStrings.append(R.string.attends_lecture, "動画を視聴");
        englishStrings.append(R.string.attends_lecture, "Watch the video");
        japaneseStrings.append(R.string.download_confirm_message, "この動画をダウンロードしますか？");
        englishStrings.append(R.string.download_confirm_message, "Do you download this video?");
        japaneseStrings.append(R.string.no_slide, "資料はありません");
        japaneseStrings.append(R.string.no_lectures_home, "動画を視聴すると表示されるようになります。\n動画をタブから選択し視聴しましょう。");
        englishStrings.append(R.string.no_lectures_home, "It will now be displayed when you browse the video. \nSelect a video from the tab , let's browse ");
        japaneseStrings.append(R.string.course_item_menu_open, "公開中");
        japaneseStrings.append(R.string.no_open_discussions, "公開中のディスカッションはありません。");
        japaneseStrings.append(R.string.no_open_lectures, "公開中の動画はありません。");
        englishStrings.append(R.string.no_open_lectures, "No open videos");
        japaneseStrings.append(R.string.no_closed_lectures, "終了した動画はありません。");
        englishStrings.append(R.string.no_closed_lectures, "No closed videos");
        japaneseStrings.append(R.string.no_lectures, "動画はありません。");
        englishStrings.append(R.string.no_lectures, "No videos");
        japaneseStrings.append(R.string.download_empty, "動画がダウンロードされていません。\n 動画をダウンロードする事で、\nオフラインで動画を閲覧できるようになります。");
        englishStrings.append(R.string.download_empty, "No download videos");
        japaneseStrings.append(R.string.tut_tab_select_2, "動画やディスカッションを閲覧できます。");
        englishStrings.append(R.string.tut_tab_select_2, "you can view videos and discussions.");
        japaneseStrings.append(R.string.do_you_complete, "動画のステータスを「完了」にします。よろしいですか？");
        englishStrings.append(R.string.do_you_complete, "Set the status of the video to Completed. Is it OK?");
        japaneseStrings.append(R.string.please_complete_lecture, "動画が終了していないため、完了にすることができません。動画をすべて視聴してから、完了としてください。");
        englishStrings.append(R.string.please_complete_lecture, "This video cannot be completed because attendance is not complete. Please watch the entire video to complete.");
        japaneseStrings.append(R.string.filemanager_default_count, "動画数: %1$d");
        englishStrings.append(R.string.filemanager_default_count, "Videos: %1$d");
        japaneseStrings.append(R.string.lecture_notstillattend, "選択したアイテムは公開期間外のため視聴できません");
        englishStrings.append(R.string.lecture_notstillattend, "Selected items can not be watched.");
    }

    /**
     * A null context yields "". With the flag on, a default locale exactly equal to ja_JP or ja
     * picks the Japanese table, and any other locale picks the English one. For example, with the
     * flag on and en_US, no_slide is absent from the English table, so context.getString supplies
     * it.
     */
    public static String getLocalizedString(Context context, Integer resourceId){
        if(context == null){
            return "";
        }
        Locale locale = Locale.getDefault();
        if((locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) && japaneseEnabled){
            return japaneseStrings.get(resourceId, context.getString(resourceId));
        }else if(japaneseEnabled){
            return englishStrings.get(resourceId, context.getString(resourceId));
        }
        return context.getResources().getString(resourceId);
    }

    /**
     * Same lookup as getLocalizedString under a shorter name.
     */
    public static String getString(Context context, Integer resourceId){
        return getLocalizedString(context, resourceId);
    }

    /**
     * Picks the pattern the same way as getLocalizedString, then formats it with the default
     * locale. For example, filemanager_default_count with 3 becomes "Videos: 3" through the
     * English table.
     */
    public static String getLocalizedFormat(Context context, Integer resourceId, Object ... args){
        if(context == null){
            return "";
        }
        Locale locale = Locale.getDefault();
        if((locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) && japaneseEnabled){
            return String.format(locale, japaneseStrings.get(resourceId, context.getString(resourceId)), args);
        }else if(japaneseEnabled){
            return String.format(locale, englishStrings.get(resourceId, context.getString(resourceId)), args);
        }
        // With the override off, formatting is left to Resources.getString.
        return context.getResources().getString(resourceId, args);
    }

    public static Boolean isJapaneseEnabled(){
        return japaneseEnabled;
    }

    public static void applyLanguageCode(int languageCode){
        // Only 107 enables the override; any other value, including the -1 default, disables it.
        japaneseEnabled = languageCode == 107;
    }

    public static void loadLanguageSetting(Context context, String setting_key){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the key with "_org" appended, so a setting_key of "lang" reads "lang_org". A
        // missing entry gives -1, which turns the override off.
        LocaleStrings.applyLanguageCode(sharedPreferences.getInt(setting_key + "_org", -1));
    }
}
