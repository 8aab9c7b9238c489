/*
 * Declares the injection entry points: each method takes an object that already exists and fills
 * in its ApiService dependencies. DaggerAppComponent implements it, so callers get one from
 * DaggerAppComponent.builder().build() and call the matching method after creating the object.
 */
package app.api;

import app.course.BaseViewModel;
import app.course.CourseViewModel;
import app.course.DataViewModel;
import app.course.FavoritesViewModel;
import app.course.ForumViewModel;
import app.course.ForumViewModel2;
import app.course.NoticeViewModel;
import app.course.ReactionViewModel;

import app.course.api.CourseMessageRepositoryImpl;

public interface AppComponent {
  void inject(NoticeViewModel filterRepository);

  void inject(DataViewModel repository);

  void inject(FavoritesViewModel authenticationHandler);

  void inject(ForumViewModel2 feedbackSenderImpl);

  void inject(CourseMessageRepositoryImpl.CourseMessageClient courseMessageClient);

  void injectForumViewModel(ForumViewModel courseApiSetter);

  /**
   * DaggerAppComponent leaves a BaseViewModel untouched here.
   */
  void injectBaseViewModel(BaseViewModel courseViewModel);

  void injectCourseViewModel(CourseViewModel courseAuthenticationHandler);

  void inject(ReactionViewModel reactionEventSyncer);
}
