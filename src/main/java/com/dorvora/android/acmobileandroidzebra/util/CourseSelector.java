/*
 * Fetches the course list for an organization, picks one course, stores it in preferences and
 * hands it on as an Intent. loadCourseList builds the request URL with buildCourseListUrl, which
 * also records the account ID, and then runs a JsonLoadTask. Its onResult parses the JSON into
 * CourseListOrm entries and passes the chosen one to saveCourse. saveCourse writes the course into
 * the default SharedPreferences under keys prefixed with that account ID. It then delivers an
 * Intent with the course and the constructor's navigation values to the CourseIntentListener, so
 * setListener must be called before the load completes.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;

import app.auth.AuthTokenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseSelector {
    /**
     * Filled only by buildCourseListUrl; saveCourse uses it as the preference key prefix, so it
     * stays null until a URL has been built.
     */
    private String accountId;
    private Context context;
    private int orgId;
    private String type;
    private int forumId;
    private String startUrl;
    private int messageId;

    /**
     * Course to pick from the list; zero or less means take the first course returned.
     */
    private int savedCourseId = 0;
    private int treeId;

    public interface CourseIntentListener extends EventListener {
        void onCourseIntent(Intent intent);
    }

    private CourseIntentListener listener = null;

    public CourseSelector(Context context, String type, int orgId, int courseId, int forumId, int treeId, String startUrl, int messageId) {
        this.context = context;
        this.type = type;
        this.orgId = orgId;
        savedCourseId = courseId;
        this.forumId = forumId;
        this.treeId = treeId;
        this.startUrl = startUrl;
        this.messageId = messageId;
    }

    public void saveCourse(CourseListOrm orm) {

        // Publishes the menu lists held by CourseSelectionActivity as the application's current
        // menus before the course is stored.
        ACMobileApplication.mainMenus = CourseSelectionActivity.courseMenuItems;
        ACMobileApplication.secondaryMenus = CourseSelectionActivity.courseMenuItemsAlt;
        ACMobileApplication.tertiaryMenus = CourseSelectionActivity.sideMenus;

        // SharedPreferenceに保存
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Each key is the account ID plus a suffix, e.g. account "u1" stores the course ID under
        // "u1_courseId", so each account keeps its own selection.
        editor.putInt(accountId + "_courseId", orm.getId());
        editor.putInt(accountId + "_roleType", orm.getRoleType());
        editor.putInt(accountId + "_version", orm.getVersion());
        editor.putString(accountId + "_title", orm.getCourseSubject());
        editor.putString(accountId + "_start", (new DateFormatter()).formatDateSlash(orm.getStartDate()));
        editor.putString(accountId + "_end", (new DateFormatter()).formatDateSlash(orm.getEndDate()));
        editor.putInt(accountId + "_version", orm.getVersion());

        // apply writes asynchronously, so the Intent below is sent without waiting for the disk
        // write.
        editor.apply();

        // The Intent has no target; the listener decides where it goes. Its start and end dates
        // use the same slash format as the stored values.
        Intent intent = new Intent();
        intent.putExtra("programName", orm.getProgramName());
        intent.putExtra("courseId", orm.getId());
        intent.putExtra("roleType", orm.getRoleType());
        intent.putExtra("version", orm.getVersion());
        intent.putExtra("title", orm.getCourseSubject());
        intent.putExtra("type", type);
        intent.putExtra("fid", forumId);
        intent.putExtra("treeId", treeId);
        intent.putExtra("startUrl", startUrl);
        intent.putExtra("mid", messageId);
        intent.putExtra("start", (new DateFormatter()).formatDateSlash(orm.getStartDate()));
        intent.putExtra("end", (new DateFormatter()).formatDateSlash(orm.getEndDate()));

        listener.onCourseIntent(intent);
    }

    /**
     * Returns an empty string when the credentials cannot be obtained, because both failures are
     * only logged. The account ID and token are URI-encoded so that reserved characters survive in
     * the query string.
     */
    public String buildCourseListUrl() {
        String enqueteUrl = "";
        String authToken;

        try {
            AccountCredentials ac = AuthTokenManager.getAuthTokenSafe(context);
            accountId = ac.getAccountId();
            authToken = ac.getAuthToken();

            enqueteUrl = CampusUtils.secureSiteUrl + "/svlAC/GetCourseList?";
            enqueteUrl += "u=" + Uri.encode(accountId);
            enqueteUrl += "&a=" + Uri.encode(authToken);

            enqueteUrl += "&org=" + orgId;

            enqueteUrl += "&flt=0&link=1&act=1&ver=all&format=json";
        } catch (IOException e) {
            AppLog.error("\u8a8d\u8a3c\u60c5\u5831\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002\uff1a" + e.getMessage());
        } catch (InvalidAccountException e) {
            AppLog.errorTagged(CourseSelector.class, e.getMessage());
        }
        return enqueteUrl;
    }

    public void loadCourseList() {
        String urlStr = buildCourseListUrl();

        // Only onResult and onError act; the start, request, progress and timeout callbacks do
        // nothing.
        JsonLoadTask task = new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            @Override
            public void onWorkStart() {

            }

            @Override
            public void onRequestStart() {

            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onResult(Map<String, Object> resultSet) {
                // result is read as a boolean flag; on false, the error entry holds the Exception
                // that is logged.
                if ((boolean) resultSet.get("result")) {
                    JSONObject json = (JSONObject) resultSet.get("json");

                    ArrayList<CourseListOrm> courses = null;
                    try {
                        CourseListParse parse = new CourseListParse();
                        // On a JSON parse error the exception is logged and courses stays null.
                        courses = parse.parseCourseList(json);
                    } catch (JSONException e) {
                        AppLog.error(e.getLocalizedMessage());
                    }

                    if (ValueUtils.isNotEmpty(courses)) {

                        // 特定のコース選択の場合、その自身のコースIDだけを選出
                        if (savedCourseId > 0) {
                            for (int i=0; i < courses.size(); i++) {
                                CourseListOrm orm = courses.get(i);
                                AppLog.verbose("orm.getId()=" + Integer.toString(orm.getId()));
                                if (orm.getId() == savedCourseId) {
                                    saveCourse(orm);
                                    return;
                                }
                            }

                        } else {
                            // コースIDの指定がない場合、
                            // 最初の要素だけを選択して保存する。
                            CourseListOrm orm = courses.get(0);
                            saveCourse(orm);
                        }
                    }
                } else {
                    AppLog.error(((Exception) resultSet.get("error")).getLocalizedMessage());
                }
            }

            @Override
            public void onError(Exception e, Integer httpStatus) {
                AppLog.errorThrowable("httpsStatus=" + httpStatus + ", " + e.getMessage(), e);
            }

            @Override
            public void onTimeout() {
            }


        });
        task.execute(urlStr);
    }

    public void setListener(CourseIntentListener listener) {
        this.listener = listener;
    }
}
