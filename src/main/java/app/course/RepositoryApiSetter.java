/*
 * Writes the given ApiService into a FavoritesViewModel's repository field.
 */
package app.course;

import app.api.ApiService;

public final class RepositoryApiSetter {
  public static void setRepositoryApi(FavoritesViewModel instance, ApiService repositoryApi) {
    instance.repository = repositoryApi;
  }
}
