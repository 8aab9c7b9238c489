/*
 * Supplies the Retrofit from NetworkModule.buildApiRetrofit: get() delegates to the static
 * provideApiRetrofit, which throws NullPointerException if the module returns null. Nothing is
 * cached here; DaggerAppComponent wraps this factory so that one instance is reused.
 */
package app.api;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import retrofit2.Retrofit;

public final class ApiRetrofitFactory implements Provider<Retrofit> {
  private final NetworkModule module;

  public ApiRetrofitFactory(NetworkModule module) {
    this.module = module;
  }

  public static ApiRetrofitFactory create(NetworkModule module) {
    return new ApiRetrofitFactory(module);
  }

  public static Retrofit provideApiRetrofit(NetworkModule module) {
    return Preconditions.checkNotNullFromProvides(module.buildApiRetrofit());
  }

  @Override
  public Retrofit get() {
    return provideApiRetrofit(module);
  }
}
