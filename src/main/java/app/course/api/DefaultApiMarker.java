/*
 * An empty ApiMarker implementation that adds no fields or methods.
 */
package app.course.api;

public class DefaultApiMarker implements ApiMarker {
}
