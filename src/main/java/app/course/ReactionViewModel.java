/*
 * Wraps one ApiService request per public method and publishes each result to a LiveData for the
 * screen to observe. Three repositories split the calls: primaryRepository serves likes, unlikes
 * and reaction lists; secondaryRepository serves forum contents, settings, threads, messages,
 * search and the RPC posts; tertiaryRepository serves course progress and group participants.
 * Every request runs through the base class's subscribe with a publish method as the success
 * handler, and each publish method writes with postValue, so results may arrive from any thread.
 * publishStatus alone splits one result, feeding reactionEnabled and loading from a single
 * ReactionStatus.
 */
package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ReactionMessageResponse;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import app.api.ApiService;

import request.ForumMarkRequest;

import message.MessageEditEvent;
import message.ReplyRefreshEvent;

import reaction.LikeResponse;
import reaction.ReactionStatus;
import reaction.UnlikeResponse;

import participant.ParticipantResult;

import mark.MarkResult;

import rating.RatingResult;
import rating.TranscriptRequest;

import search.SearchResult;

public class ReactionViewModel extends BaseViewModel {
    /**
     * Each of the three is package-private so ReactionViewModelInjector can set it; a method whose
     * repository is unset throws NullPointerException.
     */
    ApiService primaryRepository;
    ApiService secondaryRepository;
    ApiService tertiaryRepository;
    public MutableLiveData<ReactionMessageResponse> reactions = new MutableLiveData<>();
    public MutableLiveData<ReactionMessageResponse> thumbsupList = new MutableLiveData<>();
    /**
     * item receives the LikeResponse from addThumbsup; itemList receives the UnlikeResponse from
     * removeThumbsup.
     */
    public MutableLiveData<LikeResponse> item = new MutableLiveData<>();
    public MutableLiveData<UnlikeResponse> itemList = new MutableLiveData<>();
    /**
     * reactionEnabled and loading are written only by publishStatus: reactionEnabled from isLiked,
     * loading from isDisliked.
     */
    public MutableLiveData<java.lang.Boolean> reactionEnabled = new MutableLiveData<>();
    public MutableLiveData<java.lang.Boolean> loading = new MutableLiveData<>();
    /**
     * countData is filled only by publishTag. Results from loadCourseInfo end up in courseInfo.
     */
    public MutableLiveData<Object> countData = new MutableLiveData<>();
    public MutableLiveData<Object> courseInfo = new MutableLiveData<>();
    /**
     * messageList is fed by both publishScores and publishHistory, so it holds whichever of the two
     * results arrived last.
     */
    public MutableLiveData<Object> messageList = new MutableLiveData<>();
    /**
     * detailData is fed by fetchDetail, rateResult by rateMessage and optionsData by fetchItem.
     */
    public MutableLiveData<Object> detailData = new MutableLiveData<>();
    public MutableLiveData<RatingResult> rateResult = new MutableLiveData<>();
    public MutableLiveData<ReplyRefreshEvent> optionsData = new MutableLiveData<>();
    /**
     * labelData holds the participants from fetchRange, searchResult the result of searchWords,
     * and filteredTranscript the result of fetchByFilter.
     */
    public MutableLiveData<ParticipantResult> labelData = new MutableLiveData<>();
    public MutableLiveData<SearchResult> searchResult = new MutableLiveData<>();
    public MutableLiveData<MarkResult> filteredTranscript = new MutableLiveData<>();

    public ReactionViewModel(@NonNull Application application) {
        super(application);

        ACMobileApplication.getAppComponent().inject(this);
    }

    private void publishItem(final LikeResponse callback) {
        if (item != null) {
            item.postValue(callback);
        }
    }

    private void publishItemList(final UnlikeResponse callback) {
        if (itemList != null) {
            itemList.postValue(callback);
        }
    }

    private void publishOptions(final ReplyRefreshEvent data) {
        if (optionsData != null) {
            optionsData.postValue(data);
        }
    }

    private void publishCount(final Object data) {
        if (courseInfo != null) {
            courseInfo.postValue(data);
        }
    }

    private void publishScores(final Object data) {
        if (messageList != null) {
            messageList.postValue(data);
        }
    }

    /**
     * A null status sets both flags false; otherwise, for example, isLiked true and isDisliked
     * false give reactionEnabled true and loading false.
     */
    private void publishStatus(final ReactionStatus data) {
        if (reactionEnabled != null) {
            if (data != null) {
                reactionEnabled.postValue(data.isLiked());
            } else {
                reactionEnabled.postValue(false);
            }
        }
        if (loading != null) {
            if (data != null) {
                loading.postValue(data.isDisliked());
            } else {
                loading.postValue(false);
            }
        }
    }

    private void publishDetail(final Object data) {
        if (detailData != null) {
            detailData.postValue(data);
        }
    }

    private void publishTag(final Object data) {
        this.countData.postValue(data);
    }

    private void publishHistory(final Object data) {
        if (messageList != null) {
            messageList.postValue(data);
        }
    }

    private void publishLabel(final ParticipantResult data) {
        if (labelData != null) {
            labelData.postValue(data);
        }
    }

    private void publishSearch(final SearchResult data) {
        if (searchResult != null) {
            searchResult.postValue(data);
        }
    }

    private void publishFilter(final MarkResult data) {
        if (filteredTranscript != null) {
            filteredTranscript.postValue(data);
        }
    }

    private void publishTranscript(final RatingResult data) {
        if (rateResult != null) {
            rateResult.postValue(data);
        }
    }

    private void publishReaction(final ReactionMessageResponse data) {
        if (reactions != null) {
            reactions.postValue(data);
        }
    }

    private void publishNewReaction(final ReactionMessageResponse data) {
        if (thumbsupList != null) {
            thumbsupList.postValue(data);
        }
    }

    public void addThumbsup(
            final int courseId,
            final int conversationId,
            final String type,
            final String code,
            final int userId,
            final String token
    ) {
        // Likes the message through primaryRepository; the LikeResponse goes to item.
        subscribe(
                primaryRepository.likeDiscussionMessage(
                    courseId,
                    conversationId,
                    type,
                    code,
                    userId,
                    token
                ),
                this::publishItem
        );
    }

    public void removeThumbsup(
            final int courseId,
            final int conversationId,
            final String type,
            final String code,
            final int userId,
            final String token
    ) {
        // Takes the same six arguments as addThumbsup but calls unlikeDiscussionMessage and
        // publishes to itemList.
        subscribe(
                primaryRepository.unlikeDiscussionMessage(
                        courseId,
                        conversationId,
                        type,
                        code,
                        userId,
                        token
                ),
                this::publishItemList
        );
    }

    public void fetchItem(final MessageEditEvent data) {
        // Sends the MessageEditEvent as an RPC query and posts the ReplyRefreshEvent reply to
        // optionsData.
        subscribe(
                secondaryRepository.postRpcQuery(data),
                this::publishOptions
        );
    }

    public void loadCourseInfo(
            final String courseCode,
            final String authorization,
            final int conversationId
    ) {
        // Course progress for conversationId comes from tertiaryRepository.
        subscribe(
                tertiaryRepository.getCourseProgress(courseCode, authorization, conversationId),
                this::publishCount
        );
    }

    public void loadThread(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId,
            final Integer item
    ) {
        // The numeric arguments and "json" are fixed here; only courseCode, authorization,
        // forumId, userId and item vary, and item is an Integer, so null can be passed through.
        subscribe(
                secondaryRepository.getForumContents(courseCode, authorization, forumId, 1, 0, 0, 0, userId, 1, "json", item),
                this::publishScores
        );
    }


    public void fetchStatus(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId
    ) {
        // getForumSettingDetails yields a ReactionStatus that publishStatus turns into two flags;
        // fetchDetail uses getForumSettings with the same arguments and keeps the raw result in
        // detailData.
        subscribe(
                secondaryRepository.getForumSettingDetails(courseCode, authorization, forumId, userId, "json", 1),
                this::publishStatus
        );
    }

    public void fetchDetail(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId
    ) {
        subscribe(
                secondaryRepository.getForumSettings(courseCode, authorization, forumId, userId, "json", 1),
                this::publishDetail
        );
    }

    public void fetchTag(final String courseCode, final String authorization, final int forumId, final String userId) {
        // userId is a String here, unlike the int userId of most other forum calls; the remaining
        // arguments are constants.
        subscribe(
                this.secondaryRepository.getForumThreads(courseCode, authorization, forumId, userId, 0, 1, 1, "json", 2, 1),
                this::publishTag
        );
    }

    /**
     * courseId and topicId go to tertiaryRepository's participant query, and the ParticipantResult
     * lands in labelData.
     */
    public void fetchRange(final String courseCode, final String authorization, final int courseId, final int topicId) {
        subscribe(
                this.tertiaryRepository.getGroupParticipants(courseCode, authorization, courseId, topicId),
                this::publishLabel
        );
    }

    public void loadThreadByMessage(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId
    ) {
        // getMessageBody is asked for "json" with the same four values that fetchDetail takes.
        subscribe(
                this.secondaryRepository.getMessageBody(courseCode, authorization, forumId, userId, "json"),
                this::publishHistory
        );
    }

    public void loadReactions(
            final int state,
            final String code,
            final String authorization,
            final int userId
    ) {
        subscribe(
                primaryRepository.getDiscussionReaction(
                        state,
                        code,
                        authorization,
                        userId
                ),
                this::publishReaction
        );
        // Runs right after subscribe returns, not when the request finishes: whenever
        // errorBodyLiveData is non-null, reactions gets null from here, and a value published
        // later by publishReaction replaces it.
        if (errorBodyLiveData != null) {
            if (reactions != null) {
                reactions.postValue(null);
            }
        }
    }

    public void loadThumbsupList(
            final int state,
            final String code,
            final String authorization,
            final int userId
    ) {
        // Same arguments as loadReactions, but calls getMessageReaction, publishes to thumbsupList
        // and has no errorBodyLiveData step.
        subscribe(
                primaryRepository.getMessageReaction(
                        state,
                        code,
                        authorization,
                        userId
                ),
                this::publishNewReaction
        );
    }

    public void searchWords(
            final String courseCode,
            final String authorization,
            final int forumId,
            final String userId
    ) {
        // The search type "word" and the format "json" are fixed; userId is passed as a String.
        subscribe(
                secondaryRepository.findMessages(
                        courseCode,
                        authorization,
                        "word",
                        userId,
                        forumId,
                        "json"
                ),
                this::publishSearch
        );
    }

    /**
     * The parameter is a ForumMarkRequest despite its name and is passed through unchanged.
     */
    public void fetchByFilter(final ForumMarkRequest groupId) {
        // The MarkResult reply goes to filteredTranscript.
        subscribe(
                secondaryRepository.postRpcRequest(groupId),
                this::publishFilter
        );
    }

    public void rateMessage(final TranscriptRequest groupId) {
        // Sends the TranscriptRequest through postRpcCommand; the RatingResult reply goes to
        // rateResult.
        subscribe(
                secondaryRepository.postRpcCommand(groupId),
                this::publishTranscript
        );
    }
}
