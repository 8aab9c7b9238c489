/*
 * Turns a JSON course outline into a flat list of course item objects. It uses the Tx item classes
 * when the API version given to the constructor is 2, and the older classes otherwise. parseItems
 * walks one JSON array and dispatches each element by its "type" string to an add method, which
 * copies fields into a new item and appends it to the shared items list. Group and folder entries
 * append themselves first and then call parseItems again on their "outline" array, so children
 * follow their parent and carry a depth taken from nestingDepth. Because items and nestingDepth
 * live on the instance, one parser builds one list across all recursive calls, and a second
 * top-level call keeps adding to the same list.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemUrl;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGeneral;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemInfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLec;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemLpinfo;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemUrl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseItemParser {
    /**
     * Raw list shared by every add method and returned from parseItems; it holds Tx or older item
     * objects depending on apiVersion and is never cleared here.
     */
    private ArrayList items;
    /**
     * Selects the item family: exactly 2 picks the Tx classes and any other value the older ones;
     * each item also stores it, via setKind or setPosition.
     */
    private int apiVersion;
    /**
     * Depth stamped on each item. It starts at 0 and rises by one before each recursion into a
     * non-empty outline, and only addGroupItem sets it back to 0, so the value a later entry gets
     * depends on the groups parsed before it.
     */
    private int nestingDepth;

    public CourseItemParser(int version) {
        apiVersion = version;
        items = new ArrayList();
    }

    /**
     * Returns the same items list on every call, not a new one, and items appended before a
     * JSONException stay in it. courseLink is passed on only to lecture and board entries, which
     * store it as their key or code.
     */
    public ArrayList parseItems(JSONArray jsonarray, String courseLink) throws JSONException {
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            // A missing "type" throws JSONException and stops the whole parse; a non-string type
            // such as a number is turned into text, which then matches no case.
            String itemType = jsonobject.getString("type");

            switch (itemType) {
                // Although it is listed first, default still runs only when no case label matches,
                // so unrecognised types add nothing.
                default:
                    break;

                case "LECTURE_LIST":
                case "LEC":
                    // Both labels of each pair share one branch; e.g. a "LEC" entry becomes a
                    // TxCourseItemLec with apiVersion 2 and a CourseItemLec with apiVersion 1.
                    if (apiVersion == 2) {
                        TxCourseItemLec txCourseItemLec = new TxCourseItemLec();
                        addTxLecItem(jsonobject, txCourseItemLec,
                                courseLink);
                    } else {
                        CourseItemLec courseItemLec = new CourseItemLec();
                        addLecItem(jsonobject, courseItemLec,
                                courseLink);
                    }
                    break;

                case "GROUP":
                case "FOLDER":
                    if (apiVersion == 2) {
                        TxCourseItemGroup txCourseItemGroup = new TxCourseItemGroup();
                        addTxGroupItem(jsonobject, txCourseItemGroup);
                    } else {
                        CourseItemGroup courseItemGroup = new CourseItemGroup();
                        addGroupItem(jsonobject, courseItemGroup);
                    }
                    break;

                case "LINK":
                case "URL":
                    if (apiVersion == 2) {
                        TxCourseItemUrl txCourseItemUrl = new TxCourseItemUrl();
                        addTxUrlItem(jsonobject, txCourseItemUrl);
                    } else {
                        CourseItemUrl courseItemUrl = new CourseItemUrl();
                        addUrlItem(jsonobject, courseItemUrl);
                    }
                    break;

                case "ANN":
                case "DISCUSSION":
                case "BBS":
                    if (apiVersion == 2) {
                        TxCourseItemBbs txCourseItemBbs = new TxCourseItemBbs();
                        addTxBbsItem(jsonobject, txCourseItemBbs, courseLink);
                    } else {
                        CourseItemBbs courseItemBbs = new CourseItemBbs();
                        addBbsItem(jsonobject, courseItemBbs, courseLink);
                    }
                    break;

                case "INFO":
                    if (apiVersion == 2) {
                        TxCourseItemInfo txCourseItemInfo = new TxCourseItemInfo();
                        addTxInfoItem(jsonobject, txCourseItemInfo);
                    } else {
                        CourseItemInfo courseItemInfo = new CourseItemInfo();
                        addInfoItem(jsonobject, courseItemInfo);
                    }
                    break;

                // "LPINFO" has only a Tx form, so with any apiVersion other than 2 these entries
                // are dropped.
                case "LPINFO":
                    if (apiVersion == 2) {
                        TxCourseItemLpinfo txCourseItemLpinfo = new TxCourseItemLpinfo();
                        addTxLpinfoItem(jsonobject, txCourseItemLpinfo);
                    }
                    break;
            }
        }

        return items;
    }

    /**
     * isNull is true for both a missing key and a JSON null, so an absent field leaves its setter
     * uncalled and the item keeps its default. A present field must convert to the requested type,
     * or getInt or getString throws JSONException and parsing stops; e.g. "item_id": "12" is read
     * as 12, but "item_id": "abc" throws.
     */
    public void addTxLecItem(JSONObject jsonobject, TxCourseItemLec txCourseItemLec,
                             String courseLink) throws JSONException {
        // Version and depth are set first and unconditionally, so every Tx item carries them even
        // when all the optional keys are absent.
        txCourseItemLec.setKind(apiVersion);
        txCourseItemLec.setSequence(nestingDepth);

        // A null or empty courseLink leaves the key unset.
        if (courseLink != null && !courseLink.equals("")) {
            txCourseItemLec.setKey(courseLink);
        }

        if (!jsonobject.isNull("type")) {
            txCourseItemLec.setValue(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("name")) {
            txCourseItemLec.setName2(jsonobject.getString("name"));
        }
        if (!jsonobject.isNull("path")) {
            txCourseItemLec.setCaption(jsonobject.getString("path"));
        }
        if (!jsonobject.isNull("item_id")) {
            txCourseItemLec.setLevel(jsonobject.getInt("item_id"));
        }
        if (!jsonobject.isNull("permission")) {
            txCourseItemLec.setSubtitle(jsonobject.getString("permission"));
        }
        if (!jsonobject.isNull("group_id")) {
            txCourseItemLec.setDescription(jsonobject.getString("group_id"));
        }
        if (!jsonobject.isNull("sequence")) {
            txCourseItemLec.setFlags(jsonobject.getInt("sequence"));
        }
        if (!jsonobject.isNull("start_at")) {
            txCourseItemLec.setIdentifier(jsonobject.getString("start_at"));
        }
        if (!jsonobject.isNull("end_at")) {
            txCourseItemLec.setLabel(jsonobject.getString("end_at"));
        }
        if (!jsonobject.isNull("fid")) {
            txCourseItemLec.setSlot(jsonobject.getInt("fid"));
        }
        // The message counts "msg_all" and "msg_unread" map to capacity and credits here, while
        // the board item below stores the same keys as margin and order.
        if (!jsonobject.isNull("msg_all")) {
            txCourseItemLec.setCapacity(jsonobject.getInt("msg_all"));
        }
        if (!jsonobject.isNull("msg_unread")) {
            txCourseItemLec.setCredits(jsonobject.getInt("msg_unread"));
        }
        // The enquete fields are read only for lecture items; no other add method looks at them.
        if (!jsonobject.isNull("subject_enquete_status")) {
            txCourseItemLec.setRank(jsonobject.getInt("subject_enquete_status"));
        }
        if (!jsonobject.isNull("subject_enquete_name")) {
            txCourseItemLec.setTitle(jsonobject.getString("subject_enquete_name"));
        }
        if (!jsonobject.isNull("subject_enquete_answered_at")) {
            txCourseItemLec.setPath(jsonobject.getString("subject_enquete_answered_at"));
        }


        items.add(txCourseItemLec);
    }

    /**
     * Uses the same field mapping as addTxLecItem for the shared keys, and adds "lec_list_id", the
     * forum id from "fid" and the "favorite" flag. getBoolean accepts true, false or the strings
     * "true" and "false", and throws on anything else.
     */
    public void addTxBbsItem(JSONObject jsonobject, TxCourseItemBbs txCourseItemBbs,
                             String courseLink) throws JSONException {
        txCourseItemBbs.setKind(apiVersion);
        txCourseItemBbs.setSequence(nestingDepth);

        if (courseLink != null && !courseLink.equals("")) {
            txCourseItemBbs.setKey(courseLink);
        }
        if (!jsonobject.isNull("type")) {
            txCourseItemBbs.setValue(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("name")) {
            txCourseItemBbs.setName2(jsonobject.getString("name"));
        }
        if (!jsonobject.isNull("path")) {
            txCourseItemBbs.setCaption(jsonobject.getString("path"));
        }
        if (!jsonobject.isNull("item_id")) {
            txCourseItemBbs.setLevel(jsonobject.getInt("item_id"));
        }
        if (!jsonobject.isNull("permission")) {
            txCourseItemBbs.setSubtitle(jsonobject.getString("permission"));
        }
        if (!jsonobject.isNull("group_id")) {
            txCourseItemBbs.setDescription(jsonobject.getString("group_id"));
        }
        if (!jsonobject.isNull("sequence")) {
            txCourseItemBbs.setFlags(jsonobject.getInt("sequence"));
        }
        if (!jsonobject.isNull("start_at")) {
            txCourseItemBbs.setIdentifier(jsonobject.getString("start_at"));
        }
        if (!jsonobject.isNull("end_at")) {
            txCourseItemBbs.setLabel(jsonobject.getString("end_at"));
        }
        if (!jsonobject.isNull("lec_list_id")) {
            txCourseItemBbs.setSpacing(jsonobject.getInt("lec_list_id"));
        }
        if (!jsonobject.isNull("fid")) {
            txCourseItemBbs.setForumId(jsonobject.getInt("fid"));
        }
        if (!jsonobject.isNull("msg_all")) {
            txCourseItemBbs.setMargin(jsonobject.getInt("msg_all"));
        }
        if (!jsonobject.isNull("msg_unread")) {
            txCourseItemBbs.setOrder(jsonobject.getInt("msg_unread"));
        }
        if (!jsonobject.isNull("favorite")) {
            txCourseItemBbs.setFavorite(jsonobject.getBoolean("favorite"));
        }

        items.add(txCourseItemBbs);
    }

    /**
     * Reads the same shared keys as the lecture item but takes no courseLink, so a group's own key
     * is not set here.
     */
    public void addTxGroupItem(JSONObject jsonobject, TxCourseItemGroup txCourseItemGroup)
            throws JSONException {
        txCourseItemGroup.setKind(apiVersion);
        txCourseItemGroup.setSequence(nestingDepth);
        if (!jsonobject.isNull("type")) {
            txCourseItemGroup.setValue(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("name")) {
            txCourseItemGroup.setName2(jsonobject.getString("name"));
        }
        if (!jsonobject.isNull("path")) {
            txCourseItemGroup.setCaption(jsonobject.getString("path"));
        }
        if (!jsonobject.isNull("item_id")) {
            txCourseItemGroup.setLevel(jsonobject.getInt("item_id"));
        }
        if (!jsonobject.isNull("permission")) {
            txCourseItemGroup.setSubtitle(jsonobject.getString("permission"));
        }
        if (!jsonobject.isNull("group_id")) {
            txCourseItemGroup.setDescription(jsonobject.getString("group_id"));
        }
        if (!jsonobject.isNull("sequence")) {
            txCourseItemGroup.setFlags(jsonobject.getInt("sequence"));
        }
        if (!jsonobject.isNull("start_at")) {
            txCourseItemGroup.setIdentifier(jsonobject.getString("start_at"));
        }
        if (!jsonobject.isNull("end_at")) {
            txCourseItemGroup.setLabel(jsonobject.getString("end_at"));
        }

        // The group is appended before its children are parsed, so in the flat list a group always
        // comes before the items from its outline.
        items.add(txCourseItemGroup);

        // "outline" is required: getJSONArray throws JSONException if the key is missing, null or
        // not an array, even for a group with no children.
        JSONArray jsonarray = jsonobject.getJSONArray("outline");
        // An empty outline skips both the depth change and the recursion.
        if (jsonarray.length() > 0) {
            nestingDepth++;
            // Children are parsed with this group's getName() as courseLink, so the lecture and
            // board items inside it receive that value as their key.
            parseItems(jsonarray, txCourseItemGroup.getName());
        }
    }

    /**
     * Course info has no name, path or permission fields. Its dates go to setIdentifier and
     * setLabel, like start_at and end_at on other items, and "course_code", "cmplId" and "org"
     * must be numeric because they are read with getInt.
     */
    public void addTxInfoItem(JSONObject jsonobject, TxCourseItemInfo txCourseItemInfo)
            throws JSONException {
        txCourseItemInfo.setKind(apiVersion);
        txCourseItemInfo.setSequence(nestingDepth);

        if (!jsonobject.isNull("type")) {
            txCourseItemInfo.setValue(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("course_code")) {
            txCourseItemInfo.setCourseId(jsonobject.getInt("course_code"));
        }
        if (!jsonobject.isNull("cmplId")) {
            txCourseItemInfo.setCmplId(jsonobject.getInt("cmplId"));
        }
        if (!jsonobject.isNull("roleType")) {
            txCourseItemInfo.setRoleType(jsonobject.getString("roleType"));
        }
        if (!jsonobject.isNull("course_name")) {
            txCourseItemInfo.setCourseName(jsonobject.getString("course_name"));
        }
        if (!jsonobject.isNull("org")) {
            txCourseItemInfo.setOrgId(jsonobject.getInt("org"));
        }
        if (!jsonobject.isNull("program_name")) {
            txCourseItemInfo.setProgramName(jsonobject.getString("program_name"));
        }
        if (!jsonobject.isNull("start_date")) {
            txCourseItemInfo.setIdentifier(jsonobject.getString("start_date"));
        }
        if (!jsonobject.isNull("end_date")) {
            txCourseItemInfo.setLabel(jsonobject.getString("end_date"));
        }
        if (!jsonobject.isNull("image_url")) {
            txCourseItemInfo.setImageUrl(jsonobject.getString("image_url"));
        }
        if (!jsonobject.isNull("syllabus_url")) {
            txCourseItemInfo.setSyllabusUrl(jsonobject.getString("syllabus_url"));
        }
        if (!jsonobject.isNull("isTermDisplay")) {
            txCourseItemInfo.setTermDisplay(jsonobject.getBoolean("isTermDisplay"));
        }

        txCourseItemInfo.getSyllabusUrl();
        items.add(txCourseItemInfo);
    }

    /**
     * Learning-path entries keep only type, name, the "htmlUrl" location, the two dates and the
     * two message counts, which are stored as start and end line.
     */
    public void addTxLpinfoItem(JSONObject jsonobject, TxCourseItemLpinfo txCourseItemLpinfo)
            throws JSONException {
        txCourseItemLpinfo.setKind(apiVersion);
        txCourseItemLpinfo.setSequence(nestingDepth);

        if (!jsonobject.isNull("type")) {
            txCourseItemLpinfo.setValue(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("name")) {
            txCourseItemLpinfo.setName2(jsonobject.getString("name"));
        }
        if (!jsonobject.isNull("htmlUrl")) {
            txCourseItemLpinfo.setLocation(jsonobject.getString("htmlUrl"));
        }
        if (!jsonobject.isNull("start_at")) {
            txCourseItemLpinfo.setIdentifier(jsonobject.getString("start_at"));
        }
        if (!jsonobject.isNull("end_at")) {
            txCourseItemLpinfo.setLabel(jsonobject.getString("end_at"));
        }
        if (!jsonobject.isNull("msg_all")) {
            txCourseItemLpinfo.setStartLine(jsonobject.getInt("msg_all"));
        }
        if (!jsonobject.isNull("msg_unread")) {
            txCourseItemLpinfo.setEndLine(jsonobject.getInt("msg_unread"));
        }

        items.add(txCourseItemLpinfo);
    }

    /**
     * Unlike the other Tx add methods, this one declares no JSONException: it reads every key
     * through opt methods, so a missing key gives null for strings and 0 for numbers instead of
     * throwing.
     */
    public void addTxUrlItem(JSONObject jsonobject, TxCourseItemUrl txCourseItemUrl) {
        populateGeneralFields(jsonobject, txCourseItemUrl);

        // The URL is the only field beyond the shared ones; a missing "url" leaves it null.
        txCourseItemUrl.setUrl(jsonobject.optString("url", null));
        items.add(txCourseItemUrl);
    }

    /**
     * Sets every shared Tx field unconditionally, so a missing key overwrites the item's default
     * with null or 0, whereas the isNull checks in the other Tx methods leave such fields
     * untouched. It accepts any TxCourseItemGeneral, such as the URL item.
     */
    public void populateGeneralFields(JSONObject jsonobject,
                                      TxCourseItemGeneral txCourseItemGeneral) {
        txCourseItemGeneral.setKind(apiVersion);
        txCourseItemGeneral.setSequence(nestingDepth);
        txCourseItemGeneral.setValue(jsonobject.optString("type", null));
        txCourseItemGeneral.setName2(jsonobject.optString("name", null));
        txCourseItemGeneral.setCaption(jsonobject.optString("path", null));
        txCourseItemGeneral.setLevel(jsonobject.optInt("item_id", 0));
        txCourseItemGeneral.setSubtitle(jsonobject.optString("permission", null));
        txCourseItemGeneral.setDescription(jsonobject.optString("group_id", null));
        txCourseItemGeneral.setFlags(jsonobject.optInt("sequence", 0));
        txCourseItemGeneral.setIdentifier(jsonobject.optString("start_at", null));
        txCourseItemGeneral.setLabel(jsonobject.optString("end_at", null));
    }

    /**
     * Reads the older key set ("text", "title", "start", "end", "serial", "order" and others) and
     * stores apiVersion via setPosition and the depth via setHeight instead of setKind and
     * setSequence.
     */
    public void addBbsItem(JSONObject jsonobject, CourseItemBbs courseItemBbs, String courseLink)
            throws JSONException {
        courseItemBbs.setPosition(apiVersion);
        courseItemBbs.setHeight(nestingDepth);

        if (courseLink != null && !courseLink.equals("")) {
            courseItemBbs.setCode(courseLink);
        }
        if (!jsonobject.isNull("type")) {
            courseItemBbs.setTitle(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("text")) {
            courseItemBbs.setPath(jsonobject.getString("text"));
        }
        if (!jsonobject.isNull("title")) {
            courseItemBbs.setLink(jsonobject.getString("title"));
        }
        if (!jsonobject.isNull("forumname")) {
            courseItemBbs.setDetail(jsonobject.getString("forumname"));
        }
        if (!jsonobject.isNull("xmlUrl")) {
            courseItemBbs.setFooter(jsonobject.getString("xmlUrl"));
        }
        if (!jsonobject.isNull("fid")) {
            courseItemBbs.setForumId(jsonobject.getInt("fid"));
        }
        if (!jsonobject.isNull("description")) {
            courseItemBbs.setRemark(jsonobject.getString("description"));
        }
        if (!jsonobject.isNull("start")) {
            courseItemBbs.setNote(jsonobject.getString("start"));
        }
        if (!jsonobject.isNull("end")) {
            courseItemBbs.setTag(jsonobject.getString("end"));
        }
        if (!jsonobject.isNull("serial")) {
            courseItemBbs.setDepth(jsonobject.getInt("serial"));
        }
        if (!jsonobject.isNull("order")) {
            courseItemBbs.setCredits(jsonobject.getInt("order"));
        }
        if (!jsonobject.isNull("extType")) {
            courseItemBbs.setSortKey(jsonobject.getInt("extType"));
        }
        // "readonly" and "attachment" must be JSON booleans or "true"/"false" strings;
        // "attachment" is stored through setLocked.
        if (!jsonobject.isNull("readonly")) {
            courseItemBbs.setReadOnly(jsonobject.getBoolean("readonly"));
        }
        if (!jsonobject.isNull("attachment")) {
            courseItemBbs.setLocked(jsonobject.getBoolean("attachment"));
        }
        if (!jsonobject.isNull("attachcount")) {
            courseItemBbs.setIndex(jsonobject.getInt("attachcount"));
        }
        if (!jsonobject.isNull("attachsize")) {
            courseItemBbs.setSortOrder(jsonobject.getInt("attachsize"));
        }
        if (!jsonobject.isNull("favorite")) {
            courseItemBbs.setFavorite(jsonobject.getBoolean("favorite"));
        }

        // When "activities" is present it must be an object holding an "activity" array, or
        // JSONException is thrown. An entry counts only if it has a name, a non-null value and a
        // type of exactly "int"; unread counts go to setDuration and totals to setPriority. A
        // later matching entry overwrites an earlier one, e.g. unreadNewsCount 3 followed by
        // unreadMessageCount 5 leaves duration 5.
        if (!jsonobject.isNull("activities")) {
            JSONObject activitiesJsonObject = jsonobject.getJSONObject("activities");
            JSONArray activityList = activitiesJsonObject.getJSONArray("activity");
            for (int _iter = 0; _iter < activityList.length(); _iter++) {
                JSONObject activityObject = activityList.getJSONObject(_iter);
                if (!activityObject.isNull("name")) {
                    if ("unreadNewsCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemBbs.setDuration(activityObject.getInt("value"));
                        }
                    } else if ("newsCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemBbs.setPriority(activityObject.getInt("value"));
                        }
                    }
                    if ("unreadMessageCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemBbs.setDuration(activityObject.getInt("value"));
                        }
                    } else if ("messageCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemBbs.setPriority(activityObject.getInt("value"));
                        }
                    }
                }
            }
        }
        items.add(courseItemBbs);
    }

    /**
     * Resets nestingDepth to 0 before anything else, so an older-format group always gets depth 0
     * and the entries of its outline start at depth 1.
     */
    public void addGroupItem(JSONObject jsonobject, CourseItemGroup courseItemGroup)
            throws JSONException {
        nestingDepth = 0;

        courseItemGroup.setPosition(apiVersion);
        courseItemGroup.setHeight(nestingDepth);

        if (!jsonobject.isNull("type")) {
            courseItemGroup.setTitle(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("text")) {
            courseItemGroup.setPath(jsonobject.getString("text"));
        }
        if (!jsonobject.isNull("tid")) {
            courseItemGroup.setChildCount(jsonobject.getInt("tid"));
        }
        if (!jsonobject.isNull("sid")) {
            courseItemGroup.setWeight(jsonobject.getInt("sid"));
        }
        if (!jsonobject.isNull("order")) {
            courseItemGroup.setCredits(jsonobject.getInt("order"));
        }

        items.add(courseItemGroup);

        // As in the Tx version, "outline" is required; the children receive this group's
        // getAccountId() as courseLink.
        JSONArray jsonarray = jsonobject.getJSONArray("outline");
        if (jsonarray.length() > 0) {
            nestingDepth++;
            parseItems(jsonarray, courseItemGroup.getAccountId());
        }
    }

    /**
     * Older counterpart of addTxInfoItem: the dates go to setNote and setTag, and the syllabus URL
     * goes to setSubtitle.
     */
    public void addInfoItem(JSONObject jsonobject, CourseItemInfo courseItemInfo)
            throws JSONException {
        courseItemInfo.setPosition(apiVersion);
        courseItemInfo.setHeight(nestingDepth);

        if (!jsonobject.isNull("type")) {
            courseItemInfo.setTitle(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("course_code")) {
            courseItemInfo.setCourseId(jsonobject.getInt("course_code"));
        }
        if (!jsonobject.isNull("cmplId")) {
            courseItemInfo.setCmplId(jsonobject.getInt("cmplId"));
        }
        if (!jsonobject.isNull("roleType")) {
            courseItemInfo.setRoleType(jsonobject.getString("roleType"));
        }
        if (!jsonobject.isNull("course_name")) {
            courseItemInfo.setCourseName(jsonobject.getString("course_name"));
        }
        if (!jsonobject.isNull("org")) {
            courseItemInfo.setOrgId(jsonobject.getInt("org"));
        }
        if (!jsonobject.isNull("program_name")) {
            courseItemInfo.setProgramName(jsonobject.getString("program_name"));
        }
        if (!jsonobject.isNull("start_date")) {
            courseItemInfo.setNote(jsonobject.getString("start_date"));
        }
        if (!jsonobject.isNull("end_date")) {
            courseItemInfo.setTag(jsonobject.getString("end_date"));
        }
        if (!jsonobject.isNull("image_url")) {
            courseItemInfo.setImageUrl(jsonobject.getString("image_url"));
        }
        if (!jsonobject.isNull("syllabus_url")) {
            courseItemInfo.setSubtitle(jsonobject.getString("syllabus_url"));
        }
        if (!jsonobject.isNull("isTermDisplay")) {
            courseItemInfo.setTermDisplay(jsonobject.getBoolean("isTermDisplay"));
        }

        courseItemInfo.getSubtitle2();
        items.add(courseItemInfo);
    }

    /**
     * When courseLink is non-empty it becomes the item's code, and "htmlUrl" is kept via setNotes.
     * "pid" and "sec" are read as strings, while "sid", "order" and "extType" must be numeric.
     */
    public void addLecItem(JSONObject jsonobject, CourseItemLec courseItemLec, String courseLink)
            throws JSONException {
        courseItemLec.setPosition(apiVersion);
        courseItemLec.setHeight(nestingDepth);

        if (courseLink != null && !courseLink.equals("")) {
            courseItemLec.setCode(courseLink);
        }
        if (!jsonobject.isNull("type")) {
            courseItemLec.setTitle(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("text")) {
            courseItemLec.setPath(jsonobject.getString("text"));
        }
        if (!jsonobject.isNull("forumname")) {
            courseItemLec.setDetail(jsonobject.getString("forumname"));
        }
        if (!jsonobject.isNull("htmlUrl")) {
            courseItemLec.setNotes(jsonobject.getString("htmlUrl"));
        }
        if (!jsonobject.isNull("pid")) {
            courseItemLec.setReference(jsonobject.getString("pid"));
        }
        if (!jsonobject.isNull("sid")) {
            courseItemLec.setPeriod(jsonobject.getInt("sid"));
        }
        if (!jsonobject.isNull("sec")) {
            courseItemLec.setRoom(jsonobject.getString("sec"));
        }
        if (!jsonobject.isNull("description")) {
            courseItemLec.setRemark(jsonobject.getString("description"));
        }
        if (!jsonobject.isNull("start")) {
            courseItemLec.setNote(jsonobject.getString("start"));
        }
        if (!jsonobject.isNull("end")) {
            courseItemLec.setTag(jsonobject.getString("end"));
        }
        if (!jsonobject.isNull("order")) {
            courseItemLec.setCredits(jsonobject.getInt("order"));
        }
        if (!jsonobject.isNull("extType")) {
            courseItemLec.setSortKey(jsonobject.getInt("extType"));
        }

        items.add(courseItemLec);
    }

    /**
     * Its "activities" handling matches addBbsItem, filling duration and priority from the same
     * four activity names; "fid" is stored via setRetryCount here.
     */
    public void addUrlItem(JSONObject jsonobject, CourseItemUrl courseItemUrl) throws JSONException {
        courseItemUrl.setPosition(apiVersion);
        courseItemUrl.setHeight(nestingDepth);

        if (!jsonobject.isNull("type")) {
            courseItemUrl.setTitle(jsonobject.getString("type"));
        }
        if (!jsonobject.isNull("text")) {
            courseItemUrl.setPath(jsonobject.getString("text"));
        }
        if (!jsonobject.isNull("forumname")) {
            courseItemUrl.setDetail(jsonobject.getString("forumname"));
        }
        if (!jsonobject.isNull("htmlUrl")) {
            courseItemUrl.setAddress(jsonobject.getString("htmlUrl"));
        }
        if (!jsonobject.isNull("fid")) {
            courseItemUrl.setRetryCount(jsonobject.getInt("fid"));
        }
        if (!jsonobject.isNull("description")) {
            courseItemUrl.setRemark(jsonobject.getString("description"));
        }
        if (!jsonobject.isNull("start")) {
            courseItemUrl.setNote(jsonobject.getString("start"));
        }
        if (!jsonobject.isNull("end")) {
            courseItemUrl.setTag(jsonobject.getString("end"));
        }
        if (!jsonobject.isNull("order")) {
            courseItemUrl.setCredits(jsonobject.getInt("order"));
        }
        if (!jsonobject.isNull("extType")) {
            courseItemUrl.setSortKey(jsonobject.getInt("extType"));
        }
        if (!jsonobject.isNull("activities")) {
            JSONObject activitiesJsonObject = jsonobject.getJSONObject("activities");
            JSONArray activityList = activitiesJsonObject.getJSONArray("activity");
            for (int i = 0; i < activityList.length(); i++) {
                JSONObject activityObject = activityList.getJSONObject(i);
                if (!activityObject.isNull("name")) {
                    if ("unreadNewsCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemUrl.setDuration(activityObject.getInt("value"));
                        }
                    } else if ("newsCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemUrl.setPriority(activityObject.getInt("value"));
                        }
                    }
                    if ("unreadMessageCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemUrl.setDuration(activityObject.getInt("value"));
                        }
                    } else if ("messageCount".equals(activityObject.getString("name"))) {
                        if (!activityObject.isNull("type") && !activityObject.isNull("value") && "int".equals(activityObject.getString("type"))) {
                            courseItemUrl.setPriority(activityObject.getInt("value"));
                        }
                    }
                }
            }
        }

        // The item is appended only after its activities are read, so a JSONException in that
        // block leaves it out of the list.
        items.add(courseItemUrl);
    }
}
