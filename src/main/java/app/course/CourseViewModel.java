package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import api.model2.ApiResponse;
import api.model2.CourseModule;
import api.model2.CourseOutlineResponse;

import app.api.ApiService;
import app.course.list.CourseDetail;
import app.course.list.SectionInfo;

import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseListResponse;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseDataResponse;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseMessageCountResponse;
import com.dorvora.android.acmobileandroidzebra.model.course.ForumIdRequest;
import com.dorvora.android.acmobileandroidzebra.model.course.UnreadCountResponse;
import com.dorvora.android.acmobileandroidzebra.model.forum.CourseSetting;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import discussion.CourseStatus;
import discussion.Participant;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CourseViewModel extends BaseViewModel {
    public MutableLiveData<Object> courseResponse = new MutableLiveData<>();
    public MutableLiveData<ApiResponse> itemLiveData = new MutableLiveData<>();
    public MutableLiveData<CourseSetting> courseSetting = new MutableLiveData<>();
    public MutableLiveData<Boolean> loading = new MutableLiveData<>();
    public MutableLiveData<Boolean> accessResult = new MutableLiveData<>();
    public MutableLiveData<CourseListResponse> listLiveData = new MutableLiveData<>();
    public MutableLiveData<CourseListResponse> enrolledCourseLiveData = new MutableLiveData<>();
    public MutableLiveData<UnreadCountResponse> detailLiveData = new MutableLiveData<>();
    public MutableLiveData<RootObject> rootLiveData = new MutableLiveData<>();
    public MutableLiveData<Object> outlineData = new MutableLiveData<>();
    public MutableLiveData<Object> forumCourse = new MutableLiveData<>();
    public MutableLiveData<CourseStatus> reviewLiveData = new MutableLiveData<>();
    public MutableLiveData<CourseListResponse> courseDataLiveData = new MutableLiveData<>();
    public MutableLiveData<List<Integer>> orderLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> errorLiveData2 = new MutableLiveData<>();
    public MutableLiveData<CourseOutlineResponse> outlineResponse = new MutableLiveData<>();
    @Inject
    ApiService courseApi;
    @Inject
    ApiService searchApi;

    public CourseViewModel(@NonNull Application application) {
        super(application);
        ACMobileApplication.getAppComponent().injectCourseViewModel(this);
    }

    /**
     * Attach the matching discussion to each discussion module, descending into folders.
     *
     * @param courseItems course modules.
     * @param mappedTree discussions to attach.
     * @return the given course modules.
     */
    public ArrayList<CourseModule> attachCourseItems(ArrayList<CourseModule> courseItems, ArrayList<Participant> mappedTree) {
        // The list is modified in place and the same list is returned. getType() must not be null.
        // The first participant with a matching fid wins. FOLDER entries recurse into their
        // outline when it is not null.
        for (int i = 0; i < courseItems.size(); i++) {
            if (courseItems.get(i).getType().equals("DISCUSSION")) {
                for (Participant folder : mappedTree) {
                    if (folder.getFid() == courseItems.get(i).getFid()) {
                        courseItems.get(i).setStatus(folder);
                        break;
                    }
                }
            } else if (courseItems.get(i).getType().equals("FOLDER")) {
                if(courseItems.get(i).getOutline() != null) {
                    attachCourseItems(courseItems.get(i).getOutline(), mappedTree);
                }
            }
        }
        return courseItems;
    }

    /**
     * Set course item.
     *
     * @param courseList course item response.
     */
    private void postItem(ApiResponse courseList) {
        if (itemLiveData != null) {
            itemLiveData.postValue(courseList);
        }
    }

    /**
     * Set course settings.
     *
     * @param courseList course settings.
     */
    private void postSetting(CourseSetting courseList) {
        if (courseSetting != null) {
            courseSetting.postValue(courseList);
        }
    }

    /**
     * Post the response as live data.
     *
     * @param object Response.
     */
    private void postResponse(Object object) {
        if (forumCourse != null) {
            forumCourse.postValue(object);
        }
    }

    /**
     * Post the response as live data.
     *
     * @param object Response.
     */
    private void postObject(Object object) {
        if (outlineData != null) {
            outlineData.postValue(object);
        }
    }

    /**
     * Post the response as live data.
     *
     * @param object Response.
     */
    private void postResult(Object object) {
        if (courseResponse != null) {
            courseResponse.postValue(object);
        }
    }

    /**
     * Load course settings.
     *
     * @param cmplId course progress id.
     */
    public void fetchCourseSetting(String cookie, String lastAccess, int cmplId) {
        subscribe(
                courseApi.getCourseSettings(cmplId, cookie, lastAccess),
                this::postSetting
        );
    }

    /**
     * Verify if response contains any courses.
     *
     * @param c Course data response.
     * @return True if there are courses, False otherwise.
     */
    private boolean hasCourses(CourseDataResponse c) {
        // A count of zero or less also posts true to errorLiveData2 before returning false.
        if (c.getData().getProgress().getCourseCount() > 0) {
            return true;
        } else {
            errorLiveData2.postValue(true);
            return false;
        }
    }

    private ObservableSource<Response<CourseListResponse>> buildRequest(
        String cookie, String lastAccess, int forumId, CourseDataResponse c
    ) {
        // Report is fixed at 3 and from is null. The last argument is the first progress id, so
        // the id list must not be empty; the count checked by hasCourses does not guarantee that.
        return courseApi.getAllCourseProgress(cookie, lastAccess, forumId, 3, null, c.getData().getProgress().getIds().get(0));
    }

    /**
     * Event after course progresses have been retrieved.
     *
     * @param m Response from course progress call.
     */
    private void postList(CourseMessageCountResponse counts, boolean enrolled, CourseListResponse m) {
        // Counts are applied before posting, so observers receive the list with unread counts
        // already set.
        applyCourseMapping(m, counts);

        // Enrolled lists go only to enrolledCourseLiveData; other lists go to listLiveData.
        if (enrolled) {
            if (enrolledCourseLiveData != null)
                enrolledCourseLiveData.postValue(m);
            return;
        }
        if (listLiveData != null)
            listLiveData.postValue(m);
    }

    /**
     * Load course progresses and post them with the unread counts applied.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param forumId Forum ID.
     * @param report Report value.
     * @param loadUnread Post to the enrolled course list if true.
     */
    private void loadCourseAndPost(String cookie, String lastAccess, int forumId, int report, Integer from,
                                   Integer to, boolean loadUnread, CourseMessageCountResponse counts) {
        subscribe(
                courseApi.getAllCourseProgress(cookie, lastAccess, forumId, report, from, to),
                m -> postList(counts, loadUnread, m)
        );
    }

    /**
     * Load course items, then unread counts and course progresses.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param forumId Forum ID.
     * @param report Report value.
     * @param loadUnread Post to the enrolled course list if true.
     */
    public void loadAndSetup(String cookie, String lastAccess, int forumId, int report, Integer from,
                        Integer to, boolean loadUnread, Integer deleteCourseId) {
        // The items request runs independently. The progress request starts only after the unread
        // counts arrive, so the counts can be applied to its result.
        loadItems(cookie, lastAccess, forumId);

        subscribe(
                courseApi.getUnreadCourses(cookie, lastAccess, deleteCourseId),
                counts -> loadCourseAndPost(cookie, lastAccess, forumId, report, from, to, loadUnread, counts)
        );
    }

    /**
     * Load course using course progress ID.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param cmplId Course Progress ID.
     * @param projection Course projection.
     */
    public void loadCourse(String cookie, String lastAccess, Integer cmplId, int projection) {
        // Added directly instead of through subscribe, so failures reach onDetailError and never
        // toErrorResponse.
        addDisposable(
                courseApi.getCourseProgressSummary(cookie, lastAccess, cmplId)
                        .map(this::reverseCourses)
                        .filter(this::hasCourses)
                        .flatMap(c -> buildRequest(cookie, lastAccess, projection, c))
                        .subscribe(m -> onDetailResponse(cookie, lastAccess, cmplId, m), this::onDetailError)
        );
    }

    /**
     * Apply unread counts to the course list and post it.
     *
     * @param m Course list response.
     * @param counts Unread message counts.
     */
    private void handleDetailResponse(Response m, CourseMessageCountResponse counts) {
        // The counts are applied to the same object that is posted next.
        applyCourseMapping((CourseListResponse) m.body(), counts);

        listLiveData.postValue((CourseListResponse) m.body());
    }

    /**
     * Load unread counts for a successful response, post null otherwise.
     * @param m Response from server.
     */
    private void onDetailResponse(String cookie, String lastAccess, Integer cmplId, Response m) {
        // Null is posted only when m.isSuccessful() is false. When m.isSuccessful() is true but m.code() is not 200,
        // nothing is posted.
        if (m.isSuccessful()) {
            if (m.code() == 200) {
                if (listLiveData != null) {
                    subscribe(
                            courseApi.getUnreadCourses(cookie, lastAccess, cmplId),
                            counts -> handleDetailResponse(m, counts)
                    );
                }
            }
        } else {
            listLiveData.postValue(null);
        }
    }

    /**
     * Post null to the course list.
     * @param t Error.
     */
    private void onDetailError(Throwable t) {
        listLiveData.postValue(null);
    }

    /**
     * Reverse the course ids and post them.
     *
     * @param courseList Course data response.
     * @return Course data response.
     */
    private CourseDataResponse reverseCourses(CourseDataResponse courseList) {
        // The id list is reversed in place, so the posted list and the list the response keeps for
        // later steps are the same reversed object.
        Collections.reverse(courseList.getData().getProgress().getIds());
        orderLiveData.postValue(courseList.getData().getProgress().getIds());

        return courseList;
    }

    /**
     * Set root of list to {@link CourseViewModel}.
     *
     * @param courseList Root of list.
     */
    private void postRoot(RootObject courseList) {
        if (rootLiveData != null) {
            rootLiveData.postValue(courseList);
        }
    }

    /**
     * Post the count details to {@link CourseViewModel}.
     *
     * @param courseList Count details.
     */
    private void postDetail(UnreadCountResponse courseList) {
        if (detailLiveData != null) {
            detailLiveData.postValue(courseList);
        }
    }

    /**
     * Post course review to {@link CourseViewModel}.
     *
     * @param courseList Course review.
     */
    private void postStatus(CourseStatus courseList) {
        if (reviewLiveData != null) {
            reviewLiveData.postValue(courseList);
        }
    }

    /**
     * Attach the discussions to the folder tree.
     *
     * @param courseList Course folders.
     * @param reviewList Discussions.
     */
    private CourseOutlineResponse mergeFolders(CourseOutlineResponse courseList, ArrayList reviewList) {
        // attachCourseItems returns the same list it was given, so setOutline stores the outline
        // it already had, now with statuses set.
        courseList.setOutline(
                attachCourseItems(
                        courseList.getOutline(),
                        reviewList
                )
        );
        return courseList;
    }

    /**
     * Post course tree to {@link CourseViewModel}.
     *
     * @param treeList Course tree.
     */
    private void postFolder(CourseOutlineResponse treeList) {
        outlineResponse.postValue(treeList);
    }

    private void onFolderError(Throwable t) {
        outlineResponse.postValue(null);
    }

    /**
     * Load the unread information count.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     */
    public void loadDetail(String cookie, String lastAccess) {
        subscribe(
                courseApi.getUnreadInformationCount(cookie, lastAccess),
                this::postDetail
        );
    }

    /**
     * Load the menu root object.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     */
    public void loadRoot(String cookie, String lastAccess) {
        subscribe(
                courseApi.getMenuItem(
                        cookie,
                        lastAccess,
                        "android",
                        "3"
                ),
                this::postRoot
        );
    }

    /**
     * Load the information list.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param projection Projection.
     */
    public void loadItems(String cookie, String lastAccess, int projection) {
        subscribe(
                courseApi.getInformationListBySection(cookie, lastAccess, 15, projection, 2),
                this::postItem
        );
    }

    /**
     * Load a course by forum ID.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param forumId Forum ID.
     */
    public void loadForumCourse(String cookie, String lastAccess, int forumId) {
        subscribe(
                searchApi.getCourseByForumId(cookie, lastAccess, forumId, "json"),
                this::postResponse
        );
    }

    /**
     * Event to get course progress or tree folder.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param mode Loading mode; 2 loads the folder tree.
     * @param forumId Forum ID.
     * @param report Report value.
     * @param projection Projection.
     */
    public void loadOutline(String cookie, String lastAccess, int mode, int forumId, Integer report, int projection) {
        // Only mode 2 loads the folder tree, and it passes report as that call's projection. The
        // projection argument is used only in the other branch.
        if (mode == 2) {
            loadFolderTree(cookie, lastAccess, forumId, report);
        } else {
            subscribe(
                    searchApi.getCourseItemList(cookie, lastAccess, forumId, report, projection, "json", "0", "0", "1", "1", "0"),
                    this::postObject
            );
        }
    }

    /**
     * Load course progress.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param cmplId Course Progress ID.
     */
    public void loadResults(String cookie, String lastAccess, int cmplId) {
        subscribe(
                courseApi.getCourseProgress(cookie, lastAccess, cmplId),
                this::postResult
        );
    }

    /**
     * Get course details using course progress ID.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param cmplId Course Progress ID.
     * @param report Report value.
     */
    public void loadReview(int cmplId, String cookie, String lastAccess, Integer report) {
        subscribe(
                courseApi.getUnreadItems(cmplId, cookie, lastAccess, report),
                this::postStatus
        );
    }

    /**
     * Fetch the folder tree and the discussions, then merge them.
     *
     * @param cookie Session cookie.
     * @param lastAccess Last access value.
     * @param forumId Forum ID.
     * @param projection Course projection.
     */
    public void loadFolderTree(String cookie, String lastAccess, int forumId, Integer projection) {
        // fetchFolders sends updateLastAccessDate as soon as it is called, while this chain is
        // still being built, not when it is subscribed.
        disposables.add(
                Observable.zip(
                        fetchFolders(cookie, lastAccess, forumId, projection),
                        fetchCourseNodes(cookie, lastAccess, forumId, projection),
                        this::mergeFolders
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::postFolder, this::onFolderError)
        );
    }

    public Observable<ArrayList<Participant>> fetchCourseNodes(String cookie, String lastAccess, int forumId, Integer projection) {
        return courseApi.getSideMenuDiscussions(
                cookie, lastAccess, forumId, projection
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<CourseOutlineResponse> fetchFolders(String cookie, String lastAccess, int forumId, Integer projection) {
        // The result of this request is ignored.
        courseApi.updateLastAccessDate(cookie, lastAccess, projection).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {}

            @Override
            public void onFailure(Call<Void> call, Throwable t) {}
        });

        return courseApi.getSideMenuItem(
                cookie, lastAccess, forumId, projection
            ).subscribeOn(Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread());
    }

    public void checkForumAccess(String cookie, String lastAccess, int cmplId, int forumId) {
        // The loading flag is set before the request. Both callbacks clear it, so it ends false
        // either way.
        loading.postValue(true);

        ForumIdRequest body = new ForumIdRequest(forumId);
        courseApi.updateLenRegistry(cmplId, cookie, lastAccess, body)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Retrofit calls onResponse for any HTTP response, error codes included,
                        // so accessResult becomes true then as well.
                        loading.postValue(false);
                        accessResult.postValue(true);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        loading.postValue(false);
                        accessResult.postValue(false);
                    }
                });
    }

    /**
     * Set the unread message counts on the courses of the list.
     *
     * @param courseList course list response.
     * @param response message count response.
     */
    public void applyCourseMapping(CourseListResponse courseList, CourseMessageCountResponse response) {
        // When any input is null, nothing changes. Courses with a null cmplId or no matching entry
        // keep their current unread count.
        if (courseList != null && response != null && response.getData() != null) {
            // Counts are keyed by course progress id.
            Map<String, CourseMessageCountResponse.MessageCount> messageCounts = response.getData();
            for (SectionInfo section : courseList.getData()) {
                if (section.getCourses() == null) {
                    continue;
                }

                for (CourseDetail course : section.getCourses()) {
                    Integer cmplId = course.getCmplId();

                    if (cmplId == null) {
                        continue;
                    }

                    // The map keys are strings, so a cmplId of 42 is looked up as "42".
                    CourseMessageCountResponse.MessageCount count = messageCounts.get(String.valueOf(cmplId));
                    if (count != null) {
                        course.setMsgUnreadCount(count.getUnread());
                    }
                }
            }
        }
    }
}
