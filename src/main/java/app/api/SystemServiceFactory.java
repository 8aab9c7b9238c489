package app.api;

import dagger.internal.Preconditions;

import retrofit2.Retrofit;

/**
 * Has to stay in app.api, since provideSystemService is package-private.
 */
public final class SystemServiceFactory implements l9.a_2<ApiService> {
  private final NetworkModule module;

  private final l9.a_2<Retrofit> retrofitProvider;

  public SystemServiceFactory(NetworkModule module, l9.a_2<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  public static SystemServiceFactory create(NetworkModule module,
      l9.a_2<Retrofit> retrofitProvider) {
    return new SystemServiceFactory(module, retrofitProvider);
  }

  /**
   * Static so the module method can be used without a factory instance.
   */
  public static ApiService provideSystemService(NetworkModule module, Retrofit retrofit) {
    return Preconditions.c(module.provideSystemService(retrofit));
  }

  @Override
  public ApiService get() {
    return provideSystemService(module, retrofitProvider.get());
  }
}
