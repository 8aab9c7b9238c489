package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import app.api.ApiService;

import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import model.ForumPost;

import javax.inject.Inject;

/**
 * ViewModel for forum posts.
 */
public class ForumViewModel extends BaseViewModel {
    @Inject
    ApiService forumApi;

    public MutableLiveData<ForumPost> postLiveData;
    public MutableLiveData<ForumPost> replyLiveData;

    public ForumViewModel(@NonNull Application application) {
        super(application);
        // The live data fields are assigned only after injection, so they are still null while it
        // runs.
        ACMobileApplication.getAppComponent().injectForumViewModel(this);

        postLiveData = new MutableLiveData<>();
        replyLiveData = new MutableLiveData<>();
    }

    /**
     * Set getTaggedResources result response in live data.
     *
     * @param forumPost getTaggedResources result response.
     */
    private void postForumItem(ForumPost forumPost) {
        if (postLiveData != null) {
            postLiveData.postValue(forumPost);
        }
    }

    /**
     * Set post details.
     *
     * @param postDetails Post details.
     */
    private void postReply(ForumPost postDetails) {
        if (replyLiveData != null) {
            replyLiveData.postValue(postDetails);
        }
    }

    /**
     * Load forum items and post them.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param isPost Post to {@code postLiveData} if true, else to {@code replyLiveData}.
     */
    public void loadForum(String cookie, String lastAccess, int memberId, String filterType,
                          String folderId, Boolean selectPosition, String posted, Boolean isPost) {
        // isPost must not be null, because unboxing it throws NullPointerException. Both branches
        // send the same request and differ only in which live data receives the result.
        if (isPost) {
            subscribe(
                    forumApi.getTaggedResources(cookie,
                            lastAccess,
                            memberId,
                            filterType,
                            folderId,
                            selectPosition,
                            posted),
                    this::postForumItem
            );
        } else {
            subscribe(
                    forumApi.getTaggedResources(cookie,
                            lastAccess,
                            memberId,
                            filterType,
                            folderId,
                            selectPosition,
                            posted),
                    this::postReply
            );
        }
    }
}
