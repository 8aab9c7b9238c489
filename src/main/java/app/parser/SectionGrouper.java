/*
 * Splits a course schedule's lessons into groups by section id, keeping both the order in which
 * each section first appears and the lesson order within it. Each group is named after its first
 * lesson's forum name.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.item.CourseSchedule;
import com.dorvora.android.acmobileandroidzebra.item.LessonItem;
import com.dorvora.android.acmobileandroidzebra.item.LessonGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SectionGrouper {

    public static ArrayList<LessonGroup> groupBySection(CourseSchedule schedule) {
        LinkedHashMap<Integer, ArrayList<LessonItem>> groupMap = new LinkedHashMap<>();

        for (LessonItem item : schedule.getEntries()) {
            Integer sectionNo = item.getSectionId();
            if (!groupMap.containsKey(sectionNo)) {
                groupMap.put(sectionNo, new ArrayList<LessonItem>());
            }
            groupMap.get(sectionNo).add(item);
        }

        ArrayList<LessonGroup> groups = new ArrayList<>();
        // Each list was created just before its first item was added, so get(0) always finds one.
        // For example, sections 3, 1, 3 give a group of two for section 3 followed by a group of
        // one for section 1.
        for (ArrayList<LessonItem> items : groupMap.values()) {
            LessonGroup group = new LessonGroup();
            group.setItems(items);
            group.setName(items.get(0).getForumName());
            groups.add(group);
        }

        return groups;
    }
}
