package app.api;

import course.BaseViewModelInjector;
import app.course.CourseApiSetter;
import app.course.DataViewModelInjector;
import app.course.ForumApiSetter;
import app.course.ForumViewModelInjector;
import app.course.NoticeViewModelInjector;
import app.course.ReactionViewModelInjector;
import app.course.RepositoryApiSetter;

import app.course.api.CourseMessageRepositoryImpl;

/**
 * Callers pass objects they created themselves; the component fills them in place and returns
 * nothing.
 */
public interface AppComponent {
  void injectCloudLoader(NoticeViewModelInjector filterRepository);

  void injectCloudReceiver(DataViewModelInjector repository);

  void injectApiLoader(RepositoryApiSetter authenticationHandler);

  void injectCloudSender(ForumViewModelInjector feedbackSenderImpl);

  void injectApiClient(CourseMessageRepositoryImpl.CourseMessageClient courseMessageClient);

  void injectAuthHandler(ForumApiSetter courseApiSetter);

  void injectGlobalConfig(BaseViewModelInjector courseViewModel);

  void injectSessionHandler(CourseApiSetter courseAuthenticationHandler);

  void injectSyncService(ReactionViewModelInjector reactionEventSyncer);
}
