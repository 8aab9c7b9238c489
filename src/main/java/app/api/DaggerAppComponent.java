/*
 * Connects NetworkModule's three Retrofit configurations to the view models and the message client
 * that need an ApiService. The builder supplies a module. initialize wraps each factory in a
 * DoubleCheck provider, so each Retrofit and service is built on first use and then shared. Each
 * inject method reads the services it needs from those providers and hands them to a setter class
 * for its target. The services pair with base URLs as follows: cloud with the api URL, system with
 * the system URL, and apiService with the default URL.
 */
package app.api;

import app.course.BaseViewModel;
import app.course.CourseApiSetter;
import app.course.CourseViewModel;
import app.course.DataViewModel;
import app.course.DataViewModelInjector;
import app.course.FavoritesViewModel;
import app.course.ForumApiSetter;
import app.course.ForumViewModel;
import app.course.ForumViewModel2;
import app.course.ForumViewModelInjector;
import app.course.NoticeViewModel;
import app.course.NoticeViewModelInjector;
import app.course.ReactionViewModel;
import app.course.ReactionViewModelInjector;
import app.course.RepositoryApiSetter;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import app.course.api.CourseMessageRepositoryImpl;
import app.course.api.ResultAssigner;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Each pair of fields below holds a Retrofit provider and the service provider built on it. All
   * are assigned only in initialize.
   */
  private Provider<Retrofit> apiRetrofitProvider;

  private Provider<ApiService> cloudServiceProvider;

  private Provider<Retrofit> systemRetrofitProvider;

  private Provider<ApiService> systemServiceProvider;

    private Provider<Retrofit> defaultRetrofitProvider;

    private Provider<ApiService> apiServiceProvider;

  private final DaggerAppComponent self = this;

  private DaggerAppComponent(NetworkModule networkModuleParam) {

    initialize(networkModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final NetworkModule networkModuleParam) {
    // Order matters: each service factory receives the Retrofit provider assigned on the line
    // before it. If that order were swapped, the service factory would capture a null provider.
    this.apiRetrofitProvider = DoubleCheck.provider(ApiRetrofitFactory.create(networkModuleParam));
    this.cloudServiceProvider = DoubleCheck.provider(CloudServiceFactory.create(networkModuleParam, apiRetrofitProvider));
    this.systemRetrofitProvider = DoubleCheck.provider(SystemRetrofitFactory.create(networkModuleParam));
    this.systemServiceProvider = DoubleCheck.provider(SystemServiceFactory.create(networkModuleParam, systemRetrofitProvider));
    this.defaultRetrofitProvider = DoubleCheck.provider(DefaultRetrofitFactory.create(networkModuleParam));
    this.apiServiceProvider = DoubleCheck.provider(ApiServiceFactory.create(networkModuleParam, defaultRetrofitProvider));
  }

  private CourseMessageRepositoryImpl.CourseMessageClient injectApiServiceInto(CourseMessageRepositoryImpl.CourseMessageClient instance) {
    // Only apiServiceProvider is used, so the client's service is bound to the default base URL.
    ResultAssigner.assign(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(CourseMessageRepositoryImpl.CourseMessageClient courseMessageClient) {
    injectApiServiceInto(courseMessageClient);
  }

  private ForumViewModel injectAuthHandlerInto(ForumViewModel instance) {
    ForumApiSetter.setForumApi(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void injectForumViewModel(ForumViewModel courseApiSetter) {
    injectAuthHandlerInto(courseApiSetter);
  }

  private CourseViewModel injectSessionHandlerInto(CourseViewModel instance) {
    // The two setters get different services: the course API uses the api base URL, and search
    // uses the default base URL.
    CourseApiSetter.setCourseApi(instance, cloudServiceProvider.get());
    CourseApiSetter.setSearchApi(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void injectCourseViewModel(CourseViewModel courseAuthenticationHandler) {
    injectSessionHandlerInto(courseAuthenticationHandler);
  }

  private ReactionViewModel injectSyncServiceInto(ReactionViewModel instance) {
    // All three services go to one ReactionViewModel, so a first call can build all three Retrofit
    // instances.
    ReactionViewModelInjector.setPrimaryRepository(instance, systemServiceProvider.get());
    ReactionViewModelInjector.setSecondaryRepository(instance, apiServiceProvider.get());
    ReactionViewModelInjector.setTertiaryRepository(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(ReactionViewModel reactionEventSyncer) {
    injectSyncServiceInto(reactionEventSyncer);
  }

  private NoticeViewModel injectCloudLoaderInto(NoticeViewModel instance) {
    NoticeViewModelInjector.setRepository(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(NoticeViewModel noticeFilterRepository) {
    injectCloudLoaderInto(noticeFilterRepository);
  }

  private DataViewModel injectCloudReceiverInto(DataViewModel instance) {
    DataViewModelInjector.setRepository(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(DataViewModel feedbackRepository) {
    injectCloudReceiverInto(feedbackRepository);
  }

  private FavoritesViewModel injectApiLoaderInto(FavoritesViewModel instance) {
    RepositoryApiSetter.setRepositoryApi(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(FavoritesViewModel repositoryAuthenticationHandler) {
    injectApiLoaderInto(repositoryAuthenticationHandler);
  }

  private ForumViewModel2 injectCloudSenderInto(ForumViewModel2 instance) {
    ForumViewModelInjector.setRepository(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void inject(ForumViewModel2 feedbackSenderImpl) {
    injectCloudSenderInto(feedbackSenderImpl);
  }

  /**
   * No provider is read and the instance is left unchanged.
   */
  @Override
  public void injectBaseViewModel(BaseViewModel globalConfigControllerImpl) {
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private Builder() {
    }

    public AppComponent build() {
      // Falls back to a new NetworkModule when none was given, so build() works without calling
      // networkModule first.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      // Each build returns a separate component with its own cached Retrofit and service
      // instances.
      return new DaggerAppComponent(networkModule);
    }

    public Builder networkModule(NetworkModule networkModule) {
      // Throws NullPointerException at once for null. A later call replaces an earlier module.
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }
  }
}
