/*
 * Creates the cloud ApiService through NetworkModule.provideCloudService. get() first pulls a
 * Retrofit from the injected provider, then passes it to the static provideCloudService, which
 * throws NullPointerException if the module returns null.
 */
package app.api;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CloudServiceFactory implements Provider<ApiService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public CloudServiceFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static CloudServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new CloudServiceFactory(module, retrofitProvider);
  }

  public static ApiService provideCloudService(NetworkModule module, Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(module.provideCloudService(retrofit));
  }

  @Override
  public ApiService get() {
    // In DaggerAppComponent the provider is the cached api Retrofit, so this service uses
    // NetworkModule.apiBaseUrl.
    return provideCloudService(module, retrofitProvider.get());
  }
}
