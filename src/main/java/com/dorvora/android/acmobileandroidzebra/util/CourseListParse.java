/*
 * Static helpers that turn server JSON into model objects. Most unwrap a key and hand its text to
 * Gson, with an anonymous TypeToken subclass that carries the generic target type. parseCourseList
 * instead walks the program, course and activity arrays by hand and flattens them into one list.
 * Required keys throw JSONException when they are missing or have the wrong type.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import com.dorvora.android.acmobileandroidzebra.item.Announcement;
import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;
import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;
import com.dorvora.android.acmobileandroidzebra.orm.MetaListCourse;
import com.dorvora.android.acmobileandroidzebra.orm.NotifyListOrm;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.course.list.CourseOverview;
import course.ProgramItem;

public class CourseListParse
{

    /**
     * Parses the "data" object.
     */
    public static CourseOverview parseDataObject(JSONObject jsonObject)
        throws JSONException
    {
        // Throws if "data" is missing or is not an object; the object is then re-serialized so
        // that Gson can map it.
        JSONObject jo = jsonObject.getJSONObject("data");
        CourseOverview item = new Gson().fromJson(
            jo.toString(),
            new TypeToken<CourseOverview>()
            {
            }.getType());

        return item;
    }

    /**
     * Parses the programs and their courses.
     */
    public static ArrayList<CourseListOrm> parseCourseList(
        JSONObject jsonObject)
        throws JSONException
    {
        // Start time, used for the elapsed-time log line at the end.
        long debug1 = System.currentTimeMillis();
        ArrayList<CourseListOrm> list = new ArrayList<>();

        // "program" is required; each program's id, name, image_url and campus_image_url are
        // required too, so one bad program aborts the whole parse.
        JSONArray arrayRoleList = jsonObject.getJSONArray("program");
        for (int i = 0; i < arrayRoleList.length(); i++)
        {
            JSONObject joRole = arrayRoleList.getJSONObject(i);
            ProgramItem objProgram = new ProgramItem();
            int id = joRole.getInt("id");
            objProgram.setId(id);
            String strName = joRole.getString("name");
            String strImage = joRole.getString("image_url");
            String strCampus = joRole.getString("campus_image_url");
            objProgram.setName(strName);
            objProgram.setImageUrl(strImage);
            objProgram.setCampusImageUrl(strCampus);

            // Produces one entry per course, each carrying a copy of its program's fields.
            // Example: programs with 3 and 0 courses yield a list of 3, so a program with no
            // courses leaves no trace.
            JSONArray arrayCourse = joRole.getJSONArray("course");
            for (int j = 0; j < arrayCourse.length(); j++)
            {
                JSONObject joCourse = arrayCourse.getJSONObject(j);
                CourseListOrm objCourse = new CourseListOrm();
                objCourse.setProgramId(id);
                // The program name is stored as the course title.
                objCourse.setCourseTitle(strName);
                objCourse.setProgramImageUrl(strImage);
                objCourse.setCampusImageUrl(strCampus);

                // isNull is true for a missing key or a JSON null, and the setter is then skipped,
                // leaving the object's default. Keys map to setters as written: id to credits,
                // start to title, end to description, version to maxStudents.
                if (!joCourse.isNull("id"))
                {
                    objCourse.setCredits(joCourse.getInt("id"));
                }
                if (!joCourse.isNull("cmplid"))
                {
                    objCourse.setCmplId(joCourse.getInt("cmplid"));
                }
                if (!joCourse.isNull("name"))
                {
                    objCourse.setCourseSubject(joCourse.getString("name"));
                }
                if (!joCourse.isNull("term_id"))
                {
                    objCourse.setTermId(joCourse.getInt("term_id"));
                }
                if (!joCourse.isNull("category_id"))
                {
                    objCourse.setCategoryId(joCourse.getInt("category_id"));
                }
                if (!joCourse.isNull("url"))
                {
                    objCourse.setUrl(joCourse.getString("url"));
                }
                if (!joCourse.isNull("opml_url"))
                {
                    objCourse.setOpmlUrl(joCourse.getString("opml_url"));
                }
                if (!joCourse.isNull("image_url"))
                {
                    objCourse.setCourseImageUrl(joCourse.getString("image_url"));
                }
                if (!joCourse.isNull("start"))
                {
                    objCourse.setTitle(joCourse.getString("start"));
                }
                if (!joCourse.isNull("end"))
                {
                    objCourse.setDescription(joCourse.getString("end"));
                }
                if (!joCourse.isNull("order"))
                {
                    objCourse.setOrder(joCourse.getInt("order"));
                }
                if (!joCourse.isNull("version"))
                {
                    objCourse.setMaxStudents(joCourse.getInt("version"));
                }
                if (!joCourse.isNull("isTermDisplay"))
                {
                    objCourse.setTermDisplay(joCourse.getBoolean("isTermDisplay"));
                }
                if (!joCourse.isNull("cmplStart"))
                {
                    objCourse.setCmplStart(joCourse.getString("cmplStart"));
                }
                if (!joCourse.isNull("cmplEnd"))
                {
                    objCourse.setCmplEnd(joCourse.getString("cmplEnd"));
                }

                // Unlike the optional scalars above, "activities" and its "activity" array are
                // required for every course.
                JSONObject joActivities = joCourse.getJSONObject("activities");
                JSONArray arrayActivity = joActivities.getJSONArray("activity");

                if(arrayActivity != null) {
                    AppLog.verbose(Integer.toString(arrayActivity.length()));
                }

                // Activities are name/value pairs. Unknown names are ignored; a repeated name
                // overwrites the earlier value; a missing "name" throws.
                for (int k = 0; k < arrayActivity.length(); k++)
                {
                    JSONObject joActivity = arrayActivity.getJSONObject(k);
                    if ("unreadMessageCount".equals(
                        joActivity.getString("name")))
                    {
                        objCourse.setUnreadMessageCount(joActivity.getInt("value"));
                    }
                    else if ("unreadNewsCount".equals(
                        joActivity.getString("name")))
                    {
                        objCourse.setUnreadNewsCount(joActivity.getInt("value"));
                    }
                    else if ("roleType".equals(joActivity.getString("name"))) {
                        // roleType is read as an int and stored through setDuration; getInt throws
                        // if the value is not numeric.
                        objCourse.setDuration(joActivity.getInt("value"));
                    }
                    else if ("roleName".equals(joActivity.getString("name"))) {
                        objCourse.setRoleName(joActivity.getString("value"));
                    }
                    else if ("lastAccessDate".equals(joActivity.getString("name"))) {
                        objCourse.setLastAccessDate(joActivity.getString("value"));
                    }
                }

                list.add(objCourse);
            }
        }

        // Logs the elapsed milliseconds, e.g. "42ms_Parse".
        AppLog.verbose(
            Long.toString(System.currentTimeMillis() - debug1) + "ms_Parse");
        return list;
    }

    /**
     * Parses the read time from the "meta" object.
     */
    public static ArrayList<MetaListCourse> parseMetaList(JSONObject jsonObject)
        throws JSONException
    {
        // Always returns a list with exactly one entry.
        ArrayList<MetaListCourse> list = new ArrayList<>();
        JSONObject joMeta = jsonObject.getJSONObject("meta");
        JSONObject joReadTime = joMeta.getJSONObject("read_time");
        String strTime;
        try
        {
            // If reading the "-1" key throws for any reason, the current ISO timestamp is used, so
            // only "meta" and "read_time" are strictly required.
            strTime = joReadTime.getString("-1");
        }
        catch (Exception e)
        {
            strTime = TimeUtil.isoTimestamp();
        }

        MetaListCourse objMeta = new MetaListCourse();
        objMeta.setCourseMeta(strTime);
        list.add(objMeta);

        return list;
    }

    /**
     * Retrieve Announcement Data.
     */
    public static Announcement parseDataItem(JSONObject jsonObject)
        throws JSONException
    {
        // Uses the same unwrap-then-Gson pattern as parseDataObject, targeting Announcement.
        JSONObject jo = jsonObject.getJSONObject("data");

        Announcement item = new Gson().fromJson(
            jo.toString(),
            new TypeToken<Announcement>()
            {
            }.getType());

        return item;
    }

    /**
     * Retrieve Announcement List.
     */
    public static ArrayList<NoticeItem> parseNoticeList(JSONObject jsonObject)
        throws JSONException
    {
        JSONObject jo = jsonObject.getJSONObject("data");
        // An empty "informations" array yields an empty list.
        JSONArray ja = jo.getJSONArray("informations");
        ArrayList<NoticeItem> list = new Gson().fromJson(
            ja.toString(),
            new TypeToken<ArrayList<NoticeItem>>()
            {
            }.getType());

        return list;
    }

    /**
     * Retrieve Notification List.
     */
    public static ArrayList<NotifyListOrm> parseNotifyList(
        JSONObject jsonObject)
        throws JSONException
    {
        // Here "data" must be an array, whereas the other methods expect it to be an object.
        JSONArray ja = jsonObject.getJSONArray("data");

        ArrayList<NotifyListOrm> list = new Gson().fromJson(
            ja.toString(),
            new TypeToken<ArrayList<NotifyListOrm>>()
            {
            }.getType());
        return list;
    }
}
