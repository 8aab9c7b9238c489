package app.api;

import course.BaseViewModelInjector;
import app.course.CourseApiSetter;
import course.CourseApiSetter_MembersInjector;
import app.course.DataViewModelInjector;
import course.DataViewModelInjector_MembersInjector;
import app.course.ForumApiSetter;
import course.ForumApiSetter_MembersInjector;
import app.course.ForumViewModelInjector;
import course.ForumViewModelInjector_MembersInjector;
import app.course.NoticeViewModelInjector;
import course.NoticeViewModelInjector_MembersInjector;
import app.course.ReactionViewModelInjector;
import course.ReactionViewModelInjector_MembersInjector;
import app.course.RepositoryApiSetter;
import course.RepositoryApiSetter_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import app.course.api.CourseMessageRepositoryImpl;
import repository.ResultAssigner_MembersInjector;

import retrofit2.Retrofit;

/**
 * Each inject method fills one object type; the service it hands over decides which base URL that
 * object talks to.
 */
public final class DaggerAppComponent implements AppComponent {
  private l9.a_2<Retrofit> apiRetrofitProvider;

  private l9.a_2<ApiService> cloudServiceProvider;

  private l9.a_2<Retrofit> systemRetrofitProvider;

  private l9.a_2<ApiService> systemServiceProvider;

    private l9.a_2<Retrofit> defaultRetrofitProvider;

    private l9.a_2<ApiService> apiServiceProvider;

  private final DaggerAppComponent self = this;

  private DaggerAppComponent(NetworkModule networkModuleParam) {

    initialize(networkModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each Retrofit provider is assigned before the service provider that takes it; swapping a pair
   * would pass a still-null field.
   */
  private void initialize(final NetworkModule networkModuleParam) {
    this.apiRetrofitProvider = DoubleCheck.a(ApiRetrofitFactory.create(networkModuleParam));
    // The cloud service is built on the Retrofit with apiBaseUrl.
    this.cloudServiceProvider = DoubleCheck.a(CloudServiceFactory.create(networkModuleParam, apiRetrofitProvider));
    this.systemRetrofitProvider = DoubleCheck.a(SystemRetrofitFactory.create(networkModuleParam));
    this.systemServiceProvider = DoubleCheck.a(SystemServiceFactory.create(networkModuleParam, systemRetrofitProvider));
    this.defaultRetrofitProvider = DoubleCheck.a(DefaultRetrofitFactory.create(networkModuleParam));
    // apiServiceProvider is built on the default Retrofit, not on apiRetrofitProvider.
    this.apiServiceProvider = DoubleCheck.a(ApiServiceFactory.create(networkModuleParam, defaultRetrofitProvider));
  }

  private CourseMessageRepositoryImpl.CourseMessageClient injectApiServiceInto(CourseMessageRepositoryImpl.CourseMessageClient instance) {
    ResultAssigner_MembersInjector.a(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void injectApiClient(CourseMessageRepositoryImpl.CourseMessageClient courseMessageClient) {
    injectApiServiceInto(courseMessageClient);
  }

  private ForumApiSetter injectAuthHandlerInto(ForumApiSetter instance) {
    ForumApiSetter_MembersInjector.a(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void injectAuthHandler(ForumApiSetter courseApiSetter) {
    injectAuthHandlerInto(courseApiSetter);
  }

  /**
   * Receives the API-URL service first, then the default-URL one.
   */
  private CourseApiSetter injectSessionHandlerInto(CourseApiSetter instance) {
    CourseApiSetter_MembersInjector.a(instance, cloudServiceProvider.get());
    CourseApiSetter_MembersInjector.b(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void injectSessionHandler(CourseApiSetter courseAuthenticationHandler) {
    injectSessionHandlerInto(courseAuthenticationHandler);
  }

  private ReactionViewModelInjector injectSyncServiceInto(ReactionViewModelInjector instance) {
    // Gets all three services: system URL, default URL, then API URL.
    ReactionViewModelInjector_MembersInjector.a(instance, systemServiceProvider.get());
    ReactionViewModelInjector_MembersInjector.b(instance, apiServiceProvider.get());
    ReactionViewModelInjector_MembersInjector.c(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void injectSyncService(ReactionViewModelInjector reactionEventSyncer) {
    injectSyncServiceInto(reactionEventSyncer);
  }

  private NoticeViewModelInjector injectCloudLoaderInto(NoticeViewModelInjector instance) {
    NoticeViewModelInjector_MembersInjector.a(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void injectCloudLoader(NoticeViewModelInjector noticeFilterRepository) {
    injectCloudLoaderInto(noticeFilterRepository);
  }

  private DataViewModelInjector injectCloudReceiverInto(DataViewModelInjector instance) {
    DataViewModelInjector_MembersInjector.a(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void injectCloudReceiver(DataViewModelInjector feedbackRepository) {
    injectCloudReceiverInto(feedbackRepository);
  }

  private RepositoryApiSetter injectApiLoaderInto(RepositoryApiSetter instance) {
    RepositoryApiSetter_MembersInjector.a(instance, apiServiceProvider.get());
    return instance;
  }

  @Override
  public void injectApiLoader(RepositoryApiSetter repositoryAuthenticationHandler) {
    injectApiLoaderInto(repositoryAuthenticationHandler);
  }

  private ForumViewModelInjector injectCloudSenderInto(ForumViewModelInjector instance) {
    ForumViewModelInjector_MembersInjector.a(instance, cloudServiceProvider.get());
    return instance;
  }

  @Override
  public void injectCloudSender(ForumViewModelInjector feedbackSenderImpl) {
    injectCloudSenderInto(feedbackSenderImpl);
  }

  @Override
  public void injectGlobalConfig(BaseViewModelInjector globalConfigControllerImpl) {
  }

  public static final class Builder {
    private NetworkModule networkModule;

    private Builder() {
    }

    public AppComponent build() {
      // With no module set, a new NetworkModule with its built-in URLs is used.
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerAppComponent(networkModule);
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.a(networkModule);
      return this;
    }
  }
}
