/*
 * Stores the given ApiService in the client's api field, replacing any earlier value.
 */
package app.course.api;

import app.api.ApiService;

public final class ResultAssigner {
    public static void assign(CourseMessageRepositoryImpl.CourseMessageClient mClient, ApiService callback) {
        mClient.api = callback;
    }
}
