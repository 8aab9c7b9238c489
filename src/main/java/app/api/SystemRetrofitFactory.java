/*
 * Supplies the Retrofit from NetworkModule.buildSystemRetrofit: get() delegates to the static
 * provideSystemRetrofit, which throws NullPointerException on a null result. Nothing is cached
 * here; DaggerAppComponent wraps it so that one instance is reused.
 */
package app.api;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import retrofit2.Retrofit;

public final class SystemRetrofitFactory implements Provider<Retrofit> {
  private final NetworkModule module;

  public SystemRetrofitFactory(NetworkModule module) {
    this.module = module;
  }

  public static SystemRetrofitFactory create(NetworkModule module) {
    return new SystemRetrofitFactory(module);
  }

  public static Retrofit provideSystemRetrofit(NetworkModule module) {
    return Preconditions.checkNotNullFromProvides(module.buildSystemRetrofit());
  }

  @Override
  public Retrofit get() {
    return provideSystemRetrofit(module);
  }
}
