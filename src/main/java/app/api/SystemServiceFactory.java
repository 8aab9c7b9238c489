/*
 * Creates the system ApiService through NetworkModule.provideSystemService. get() first pulls a
 * Retrofit from the injected provider, then passes it to the static provideSystemService, which
 * throws NullPointerException if the module returns null.
 */
package app.api;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import retrofit2.Retrofit;

public final class SystemServiceFactory implements Provider<ApiService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public SystemServiceFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static SystemServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new SystemServiceFactory(module, retrofitProvider);
  }

  public static ApiService provideSystemService(NetworkModule module, Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(module.provideSystemService(retrofit));
  }

  @Override
  public ApiService get() {
    // In DaggerAppComponent the provider is the cached system Retrofit, so this service uses the
    // fixed system URL.
    return provideSystemService(module, retrofitProvider.get());
  }
}
