package discussion;

/**
 * Body of /course/{course_id}/items/unread. Only its arrival is published; the fields are not
 * read.
 */
public class CourseStatus {
}
