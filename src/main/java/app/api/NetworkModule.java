/*
 * Builds three Retrofit clients and creates ApiService implementations from them. The build
 * methods share one setup: an OkHttp client with 30-second connect and read timeouts and BASIC
 * logging, plus Gson and RxJava 3 adapters. They differ only in base URL, which is defaultBaseUrl,
 * apiBaseUrl or a fixed system URL. The provide methods are interchangeable, so the base URL a
 * service uses depends only on the Retrofit passed in.
 */
package app.api;

import java.util.concurrent.TimeUnit;

import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.json.GsonConverterFactory;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

// Builds the Retrofit instances and the API services created from them.
public class NetworkModule {
    String apiBaseUrl = "https://api.service.example";
    /**
     * Read from CampusUtils when the module is constructed, so a later reassignment of that field
     * does not reach this instance.
     */
    String defaultBaseUrl = CampusUtils.secureSiteUrl;

    public ApiService provideApiService(Retrofit retrofit) {
        // Retrofit.create returns a proxy whose calls use the base URL, client and converters of
        // the given retrofit.
        return retrofit.create(ApiService.class);
    }

    public ApiService provideCloudService(Retrofit retrofit) {
        return retrofit.create(ApiService.class);
    }

    ApiService provideSystemService(Retrofit retrofit) {
        return retrofit.create(ApiService.class);
    }

    public Retrofit buildDefaultRetrofit() {
        // BASIC logs the request and response lines with timing, but not headers or bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // A new OkHttpClient is made on every call. The component's caching keeps this to one
        // client per configuration per component.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();

        return new Retrofit.Builder()
                .baseUrl(defaultBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.createWithDefaults())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    public Retrofit buildApiRetrofit() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();

        return new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.createWithDefaults())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }

    Retrofit buildSystemRetrofit() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build();

        return new Retrofit.Builder()
                .baseUrl("https://system.service.example")
                .client(client)
                .addConverterFactory(GsonConverterFactory.createWithDefaults())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build();
    }
}
