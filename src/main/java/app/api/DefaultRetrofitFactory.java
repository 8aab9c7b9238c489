/*
 * Supplies the Retrofit from NetworkModule.buildDefaultRetrofit: get() delegates to the static
 * provideDefaultRetrofit, which throws NullPointerException on a null result. Nothing is cached
 * here; DaggerAppComponent wraps it so that one instance is reused.
 */
package app.api;

import dagger.internal.Preconditions;
import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DefaultRetrofitFactory implements Provider<Retrofit> {
    private final NetworkModule module;

    public DefaultRetrofitFactory(NetworkModule module) {
        this.module = module;
    }

    public static DefaultRetrofitFactory create(NetworkModule module) {
        return new DefaultRetrofitFactory(module);
    }

    public static Retrofit provideDefaultRetrofit(NetworkModule module) {
        return Preconditions.checkNotNullFromProvides(module.buildDefaultRetrofit());
    }

    @Override
    public Retrofit get() {
        return provideDefaultRetrofit(module);
    }
}
