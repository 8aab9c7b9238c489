/*
 * Drives a forum screen: loadItems fetches the forum items and the participant list in parallel,
 * attaches each participant to the item with the matching forum id, and publishes the merged list
 * to forumItems, posting null if either request fails. postComment, joinForum and reportItem first
 * raise loading, then reload through loadItems, so the list refreshes after each change. rateItem
 * and bookmarkItem use Retrofit callbacks instead and report only a Boolean. The loading flag is
 * shared by all these actions, and repository must be set before any of them is called.
 */
package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dorvora.android.acmobileandroidzebra.model.forum.FileUploadRequest;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumJoinRequest;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import io.reactivex.rxjava3.core.Observable;

import app.api.ApiService;

import discussion.Participant;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForumViewModel2 extends BaseViewModel {
    /**
     * Receives the merged list from loadItems, or null when either of its requests fails, so
     * observers must handle null.
     */
    public MutableLiveData<java.util.List<ForumItem2>> forumItems = new MutableLiveData<>();
    /**
     * Set true by postComment, reportItem, loadItems and joinForum; set false by hideLoading and
     * by every Retrofit callback except reportItem's onResponse, where the follow-up loadItems
     * clears it instead.
     */
    public MutableLiveData<java.lang.Boolean> loading = new MutableLiveData<>();
    /**
     * Outcome of reportItem: true once the delete call gets any response, false on failure; true
     * is posted while the follow-up reload is still running.
     */
    public MutableLiveData<java.lang.Boolean> updated = new MutableLiveData<>();
    /**
     * bookmarkState and ratingState get true from onResponse and false from onFailure; Retrofit
     * calls onResponse for any HTTP reply, error statuses included, so true means only that the
     * server answered.
     */
    public MutableLiveData<java.lang.Boolean> bookmarkState = new MutableLiveData<>();
    public MutableLiveData<java.lang.Boolean> ratingState = new MutableLiveData<>();
    /**
     * Package-private so ForumViewModelInjector can assign it; every request method dereferences
     * it.
     */
    ApiService repository;

    public ForumViewModel2(@NonNull Application application) {
        super(application);

        ACMobileApplication.getAppComponent().inject(this);
    }

    private void onItemsLoaded(final ArrayList<ForumItem2> items) {
        forumItems.postValue(items);
    }

    /**
     * Errors from either zipped request land here and reach observers only as a null list.
     */
    private void onLoadError(final Throwable throwable) {
        forumItems.postValue(null);
    }

    /**
     * Called with joinDiscussion's result; reloads the list, passing position as the fourth
     * argument of loadItems.
     */
    private void reloadAfterPost(
        final String courseCode,
        final String token,
        final int forumId,
        final int position,
        final ForumJoinRequest item
    ) {
        loadItems(courseCode, token, forumId, position);
    }

    /**
     * Called from postComment with leaveDiscussion's result and reloads exactly as reloadAfterPost
     * does.
     */
    private void reloadAfterEdit(
        final String courseCode,
        final String token,
        final int forumId,
        final int position,
        final ForumJoinRequest item
    ) {
        loadItems(courseCode, token, forumId, position);
    }

    // Merge results
    public static void mergeInto(ArrayList<ForumItem2> list1, ArrayList<Participant> list2) {
        // Check for invalid conditions
        if (list1 == null || list2 == null) {
            // Null on either side leaves list1 untouched.
            return;
        }
        // Merge forum ID's
        for (final ForumItem2 needle : list1) {
            // Find
            for (final Participant haystack : list2) {
                // Each item takes the first participant whose fid equals its forum id, and the
                // break skips later duplicates; items with no match keep their old detail.
                // Example: items with ids 3 and 5 and participants with fids 5, 5, 7 give item 5
                // the first fid-5 participant and leave item 3 unchanged. The nested scan costs
                // items times participants.
                if (needle.getForumId() == haystack.getFid()) {
                    // Set data
                    needle.setItemDetail(haystack);
                    // Break
                    break;
                }
            }
        }
    }

    /**
     * Zip combiner for loadItems: attaches participants to list1 in place and returns that same
     * list object.
     */
    private static ArrayList<ForumItem2> mergeLists(
        final ArrayList<ForumItem2> list1,
        final ArrayList<Participant> list2
    ) {
        mergeInto(list1, list2);
        return list1;
    }

    /**
     * Runs from doFinally in loadItems, so it fires after success, error or disposal alike.
     */
    private void hideLoading() {
        loading.postValue(false);
    }

    /**
     * Sends leaveDiscussion for forumId and timestamp, then reloads through reloadAfterEdit once a
     * result arrives; nothing here clears loading, the reload's doFinally does.
     */
    public void postComment(
        final String courseCode,
        final String token,
        final int forumId,
        final int timestamp,
        final int position
    ) {
        // Set loading state
        loading.postValue(true);
        // Reload all the posts
        subscribe(
            this.repository.leaveDiscussion(forumId, timestamp, courseCode, token),
            completionMode -> this.reloadAfterEdit(courseCode, token, forumId, position, completionMode)
        );
    }

    public void rateItem(
        final String courseCode,
        final String token,
        final int forumId,
        final int timestamp,
        final FileUploadRequest rating
    ) {
        // Unlike loadItems, this does not raise loading first, yet both callbacks post false to
        // it.
        this.repository.updateAdminCourseItem(forumId, timestamp, courseCode, token, rating)
            .enqueue(new Callback<java.lang.Void>() {
                @Override
                public void onFailure(@NonNull Call<java.lang.Void> call, @NonNull Throwable t) {
                    // Hide loading
                    ForumViewModel2.this.ratingState.postValue(false);
                    ForumViewModel2.this.loading.postValue(false);
                }

                @Override
                public void onResponse(@NonNull Call<java.lang.Void> call, @NonNull Response<java.lang.Void> response) {
                    // Hide loading
                    ForumViewModel2.this.ratingState.postValue(true);
                    ForumViewModel2.this.loading.postValue(false);
                }
            });
    }

    public void bookmarkItem(
        final String courseCode,
        final String token,
        final FileUploadRequest rating
    ) {
        // Same callback shape as rateItem, reporting through bookmarkState instead of ratingState.
        this.repository.createCourseItem(courseCode, token, rating)
            .enqueue(new Callback<java.lang.Void>() {
                @Override
                public void onFailure(@NonNull Call<java.lang.Void> call, @NonNull Throwable t) {
                    // Hide loading
                    ForumViewModel2.this.bookmarkState.postValue(false);
                    ForumViewModel2.this.loading.postValue(false);
                }

                @Override
                public void onResponse(@NonNull Call<java.lang.Void> call, @NonNull Response<java.lang.Void> response) {
                    // Hide loading
                    ForumViewModel2.this.bookmarkState.postValue(true);
                    ForumViewModel2.this.loading.postValue(false);
                }
            });
    }

    public void reportItem(
        final String courseCode,
        final String token,
        final int forumId,
        final int timestamp,
        final int position
    ) {
        // Set loading state
        loading.postValue(true);
        // Success triggers a full reload; failure only clears loading and marks updated false.
        this.repository.deleteAdminCourseItem(forumId, timestamp, courseCode, token)
            .enqueue(new Callback<java.lang.Void>() {
                @Override
                public void onFailure(@NonNull Call<java.lang.Void> call, @NonNull Throwable t) {
                    // Hide loading
                    ForumViewModel2.this.loading.postValue(false);
                    ForumViewModel2.this.updated.postValue(false);
                }

                @Override
                public void onResponse(@NonNull Call<java.lang.Void> call, @NonNull Response<java.lang.Void> response) {
                    // Reload data
                    ForumViewModel2.this.loadItems(courseCode, token, forumId, position);
                    ForumViewModel2.this.updated.postValue(true);
                }
            });
    }

    public void loadItems(final String courseCode, final String authorization, final int forumId, final int timestamp) {
        // Load items and participants together, then merge them
        loading.postValue(true);
        // zip waits for one emission from each fetch and pairs them in order; an error from either
        // ends the stream and goes to onLoadError. The Disposable is kept in the base class's
        // disposables.
        disposables.add(
            Observable.zip(
                fetchItems(courseCode, authorization, forumId, timestamp),
                fetchStatuses(courseCode, authorization, forumId, timestamp),
                ForumViewModel2::mergeLists
            ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(this::hideLoading)
                .subscribe(
                    this::onItemsLoaded,
                    this::onLoadError
                )
        );
    }

    public Observable<ArrayList<ForumItem2>> fetchItems(
        final String courseCode,
        final String authorization,
        final int forumId,
        final int timestamp
    ) {
        // Each fetch already moves to the io scheduler and back to the main thread, so the zip
        // combiner, mergeLists, runs on the main thread.
        return this.repository.getAccessibleItems(forumId, timestamp, courseCode, authorization).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
    }

    public Observable<ArrayList<Participant>> fetchStatuses(
        final String courseCode,
        final String authorization,
        final int forumId,
        final int timestamp
    ) {
        // Participants from getSideMenuDiscussions; their fid values are matched against item
        // forum ids in mergeInto.
        return this.repository.getSideMenuDiscussions(courseCode, authorization, forumId, timestamp).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Same flow as postComment, but with joinDiscussion and reloadAfterPost.
     */
    public void joinForum(
        final String courseCode,
        final String token,
        final int forumId,
        final int timestamp,
        final int position
    ) {
        // Set loading state
        loading.postValue(true);
        // Reload all the posts
        subscribe(
            this.repository.joinDiscussion(forumId, timestamp, courseCode, token),
            completionMode -> this.reloadAfterPost(courseCode, token, forumId, position, completionMode)
        );

    }
}
