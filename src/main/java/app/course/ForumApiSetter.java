/*
 * Writes the given ApiService into a ForumViewModel's injected forumApi field.
 */
package app.course;

import app.api.ApiService;

public final class ForumApiSetter {
  public static void setForumApi(ForumViewModel instance, ApiService forumApi) {
    instance.forumApi = forumApi;
  }
}
