package api.model;

/**
 * A course outline entry that a lecture list can open: a lecture group of a plain or TX course,
 * or a folder. The version tells the plain (1) and TX (2) forms apart.
 */
public interface CourseItem2 {
    String getName();

    String getEndDate();

    String getProgressRate();

    int getVersion();
}
