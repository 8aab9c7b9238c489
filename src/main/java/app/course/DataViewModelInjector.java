/*
 * Lets code outside the constructor's injection set a DataViewModel's package-private repository.
 */
package app.course;

import app.api.ApiService;

public final class DataViewModelInjector {
	public static void setRepository(DataViewModel dataViewModel, ApiService apiService) {
		dataViewModel.repository = apiService;
	}
}
