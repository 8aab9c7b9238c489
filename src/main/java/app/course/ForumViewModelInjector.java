/*
 * Assigns the given ApiService to a ForumViewModel2's package-private repository field.
 */
package app.course;

import app.api.ApiService;

public final class ForumViewModelInjector {
	public static void setRepository(ForumViewModel2 forumViewModel2, ApiService repository) {
		forumViewModel2.repository = repository;
	}
}
