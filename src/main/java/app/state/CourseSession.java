/*
 * Holds the display data of the course being shown — title, subtitle, code, two menu arrays,
 * section and item lists, and progress — in one process-wide object reached through getInstance.
 * Every field starts null and changes only through its setter. Getters return the stored
 * references themselves, so a caller that edits a returned list or array changes what every other
 * reader sees.
 */
package app.state;

import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;

import java.util.ArrayList;

public class CourseSession {
    private static CourseSession instance;

    /**
     * The first call creates the object. Later calls return that same object because this class
     * never clears the static field.
     */
    public static CourseSession getInstance() {
        if (instance == null) {
            instance = new CourseSession();
        }
        return instance;

    }

    private String title;
    private String subtitle;
    private String code;
    private MenuObject[] menuItems;
    private MenuObject[] sideMenuItems;
    /**
     * A raw ArrayList fixes no element type, so readers of sections and items must cast what they
     * take out.
     */
    private ArrayList sections;
    private ArrayList items;
    private CourseProgress progress;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCode() {
        return code;
    }

    public MenuObject[] getMenuItems() {
        return menuItems;
    }

    public MenuObject[] getSideMenuItems() {
        return sideMenuItems;
    }

    public ArrayList getSections() {
        return sections;
    }

    public CourseProgress getProgress() {
        return progress;
    }

    public ArrayList getItems() {
        return items;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMenuItems(MenuObject[] menuItems) {
        this.menuItems = menuItems;
    }

    public void setSideMenuItems(MenuObject[] sideMenuItems) {
        this.sideMenuItems = sideMenuItems;
    }

    public void setSections(ArrayList sections) {
        this.sections = sections;
    }

    public void setProgress(CourseProgress progress) {
        this.progress = progress;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }
}
