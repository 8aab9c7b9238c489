/*
 * Turns a Retrofit into an ApiService through NetworkModule.provideApiService. get() first pulls a
 * Retrofit from the injected provider, then passes it to the static provideApiService, which
 * throws NullPointerException if the module returns null.
 */
package app.api;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiServiceFactory implements Provider<ApiService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public ApiServiceFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static ApiServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new ApiServiceFactory(module, retrofitProvider);
  }

  public static ApiService provideApiService(NetworkModule module, Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(module.provideApiService(retrofit));
  }

  @Override
  public ApiService get() {
    // A new Retrofit is requested on every call unless the provider caches; DaggerAppComponent
    // passes a cached one built from the default base URL.
    return provideApiService(module, retrofitProvider.get());
  }
}
