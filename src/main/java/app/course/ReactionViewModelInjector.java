/*
 * Gives outside code one setter per repository of a ReactionViewModel, each writing the
 * package-private primary, secondary or tertiary ApiService field and touching no other.
 */
package app.course;

import app.api.ApiService;

public final class ReactionViewModelInjector {
	public static void setPrimaryRepository(ReactionViewModel reactionViewModel, ApiService apiService) {
		reactionViewModel.primaryRepository = apiService;
	}

	public static void setSecondaryRepository(ReactionViewModel reactionViewModel, ApiService apiService) {
		reactionViewModel.secondaryRepository = apiService;
	}

	public static void setTertiaryRepository(ReactionViewModel reactionViewModel, ApiService apiService) {
		reactionViewModel.tertiaryRepository = apiService;
	}
}
