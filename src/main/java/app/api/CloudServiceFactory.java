package app.api;

import dagger.internal.Preconditions;

import retrofit2.Retrofit;

/**
 * Each get() asks the Retrofit provider again and creates a new service proxy from its result.
 */
public final class CloudServiceFactory implements l9.a_2<ApiService> {
  private final NetworkModule module;

  private final l9.a_2<Retrofit> retrofitProvider;

  public CloudServiceFactory(NetworkModule module, l9.a_2<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static CloudServiceFactory create(NetworkModule module,
      l9.a_2<Retrofit> retrofitProvider) {
    return new CloudServiceFactory(module, retrofitProvider);
  }

  /**
   * Static so the module method can be used without a factory instance.
   */
  public static ApiService provideCloudService(NetworkModule module, Retrofit retrofit) {
    return Preconditions.c(module.provideCloudService(retrofit));
  }

  @Override
  public ApiService get() {
    return provideCloudService(module, retrofitProvider.get());
  }
}
