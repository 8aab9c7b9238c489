/*
 * Contract for a listed course: position, titles, thumbnail, id and a settable name.
 */
package api.model;

public interface CourseItem {
    int getPosition();
    String getDisplayTitle();
    String getSubtitle();
    String getThumbnailUrl();
    int getId();
    String getName();
    void setName(String name);
}
