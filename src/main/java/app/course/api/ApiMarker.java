package app.course.api;

/**
 * Marks a type as an API marker; it declares no members.
 */
public interface ApiMarker {
}
