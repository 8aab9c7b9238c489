/*
 * Turns the "entry" array of a message feed into PostMsgItem objects, one per entry and in array
 * order. parseEntries checks that the array exists and hands it to parsePosts, which reads fields
 * leniently. Missing strings become "", missing numbers become fixed defaults turned into text,
 * and only links marked as enclosures become attachments. A missing "entry" array, or an entry or
 * link element that is not an object, throws JSONException.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostMsgParser {

    private static ArrayList<PostMsgItem> parsePosts(JSONArray arr) throws JSONException {
        ArrayList<PostMsgItem> list = new ArrayList<>();

        JSONObject msgObj;
        for (int i = 0; i < arr.length(); i++) {
            msgObj = arr.getJSONObject(i);

            PostMsgItem pItem = new PostMsgItem();

            // "タイトル"
            pItem.setTitle(msgObj.isNull("title") ? "" : msgObj.optString("title"));

            // 添付ファイル
            JSONArray links = msgObj.optJSONArray("link");
            if (links != null) {
                for (int j = 0; j < links.length(); j++) {
                    JSONObject linkObj = links.getJSONObject(j);
                    // Links whose rel is missing or is anything other than "enclosure" are
                    // skipped.
                    if (linkObj.optString("rel", "").equals("enclosure")) {
                        AttachFileItem afItem = new AttachFileItem();

                        afItem.setLocal(false);
                        afItem.setDownloaded(false);
                        afItem.setType(linkObj.optString("type", ""));
                        // The numeric length is stored as text in the file name, and the filename
                        // string goes in the path. A fileid of 0 or less, or a missing one, leaves
                        // the file id unset.
                        afItem.setFileName(String.valueOf(linkObj.optInt("length", 0)));
                        afItem.setPath(linkObj.optString("filename"));
                        int fId = linkObj.optInt("fileid", 0);
                        if (fId > 0) {
                            afItem.setFileId(String.valueOf(fId));
                        }
                        afItem.setHref(linkObj.optString("href", ""));

                        pItem.addAttachment(afItem);
                    }
                }
            }

            // 投稿者名
            JSONObject authorObj = msgObj.optJSONObject("author");
            if (authorObj != null) {
                pItem.setAuthorName(authorObj.optString("name", ""));
            } else {
                pItem.setAuthorName("");
            }

            pItem.setDraftId(msgObj.optString("id", ""));

            pItem.setAuthor(String.valueOf(msgObj.optInt("identifier", 0)));

            // A missing relation is stored as "-1", while identifier and treeid fall back to "0".
            pItem.setReplyTo(String.valueOf(msgObj.optInt("relation", -1)));

            pItem.setTreeid(String.valueOf(msgObj.optInt("treeid", 0)));

            // 内容
            JSONObject contentObj = msgObj.optJSONObject("content");
            if (contentObj != null) {
                pItem.setBody(contentObj.optString("value", ""));
            } else {
                pItem.setBody("");
            }

            // 内容（HTML版）
            JSONObject htmlObj = msgObj.optJSONObject("htmlContent");
            if (htmlObj != null) {
                pItem.setHtmlContent(htmlObj.optString("value", ""));
            } else {
                pItem.setHtmlContent("");
            }

            pItem.setFid(String.valueOf(msgObj.optInt("fid", 0)));

            pItem.setForumname(msgObj.optString("forumname", ""));

            pItem.setCourseName(msgObj.optString("course_name", ""));

            pItem.setSectionName(msgObj.optString("bbt_section_name_short", ""));

            pItem.setReserveStatus(String.valueOf(msgObj.optInt("reservestatus", 0)));

            pItem.setReserveDate(msgObj.optString("reservedate"));

            // A missing storetype counts as a draft; any value other than "draft" does not.
            pItem.setDraft(msgObj.optString("storetype", "draft").equals("draft"));

            // A date that fails to parse is only logged; the item keeps no date and is still added
            // to the list.
            String updated = msgObj.optString("updated");
            if (updated != null) {
                try {
                    pItem.setDate(StringUtil.parseDate(updated));
                } catch (ParseException e) {
                    AppLog.verboseThrowable(e.getMessage(), e);
                }
            }

            list.add(pItem);
        }

        return list;
    }

    /**
     * Throws when "entry" is missing or not an array; an empty array gives an empty list.
     */
    public static ArrayList<PostMsgItem> parseEntries(JSONObject json) throws JSONException {
        JSONArray entries = json.optJSONArray("entry");
        if (entries == null) {
            throw new JSONException("[entry] not found.");
        }
        return parsePosts(entries);
    }
}
