/*
 * Static helpers that write the given ApiService directly into a CourseViewModel's courseApi or
 * searchApi field.
 */
package app.course;

import app.api.ApiService;

public final class CourseApiSetter {
  public static void setCourseApi(CourseViewModel instance, ApiService courseApi) {
    instance.courseApi = courseApi;
  }

  public static void setSearchApi(CourseViewModel instance, ApiService searchApi) {
    instance.searchApi = searchApi;
  }
}
