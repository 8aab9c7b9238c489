/*
 * Assigns the given ApiService to a NoticeViewModel's package-private repository field.
 */
package app.course;

import app.api.ApiService;

public final class NoticeViewModelInjector {
	public static void setRepository(NoticeViewModel noticeViewModel, ApiService apiService) {
		noticeViewModel.repository = apiService;
	}
}
