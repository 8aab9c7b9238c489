package app.course;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ReactionMessageResponse;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;

import app.api.ApiService;

import participant.FilterRequest;

import message.MessageEditEvent;
import message.ReplyRefreshEvent;

import reaction.ReactionStatus;

import label.LabelResponse;

import transcript.TranscriptData;
import transcript.TranscriptRequest;

import playback.PlaybackCallback;
import playback.PlaybackItemList;

import search.SearchResult;

/**
 * Requests are spread over three ApiService fields. Each fetch method always uses the same one, so
 * moving a call to another field changes where it goes.
 */
public class ReactionViewModel extends BaseViewModel {
    ApiService primaryRepository;
    ApiService secondaryRepository;
    ApiService tertiaryRepository;
    public MutableLiveData<ReactionMessageResponse> reactionResponse = new MutableLiveData<>();
    public MutableLiveData<ReactionMessageResponse> newReactionResponse = new MutableLiveData<>();
    public MutableLiveData<PlaybackCallback> item = new MutableLiveData<>();
    public MutableLiveData<PlaybackItemList> itemList = new MutableLiveData<>();
    public MutableLiveData<java.lang.Boolean> liked = new MutableLiveData<>();
    public MutableLiveData<java.lang.Boolean> disliked = new MutableLiveData<>();
    /**
     * countData is filled only by publishTag. Results from fetchCount end up in scoreData.
     */
    public MutableLiveData<Object> countData = new MutableLiveData<>();
    public MutableLiveData<Object> scoreData = new MutableLiveData<>();
    /**
     * statusData is fed by both publishScores and publishHistory, so it holds whichever of the two
     * results arrived last.
     */
    public MutableLiveData<Object> statusData = new MutableLiveData<>();
    public MutableLiveData<Object> detailData = new MutableLiveData<>();
    public MutableLiveData<TranscriptData> transcript = new MutableLiveData<>();
    public MutableLiveData<ReplyRefreshEvent> optionsData = new MutableLiveData<>();
    public MutableLiveData<LabelResponse> labelData = new MutableLiveData<>();
    public MutableLiveData<SearchResult> searchResult = new MutableLiveData<>();
    public MutableLiveData<TranscriptData> filteredTranscript = new MutableLiveData<>();

    public ReactionViewModel(@NonNull Application application) {
        super(application);

        ACMobileApplication.getAppComponent().inject(this);
    }

    private void publishItem(final PlaybackCallback callback) {
        if (item != null) {
            item.j(callback);
        }
    }

    private void publishItemList(final PlaybackItemList callback) {
        if (itemList != null) {
            itemList.j(callback);
        }
    }

    private void publishOptions(final ReplyRefreshEvent data) {
        if (optionsData != null) {
            optionsData.j(data);
        }
    }

    private void publishCount(final Object data) {
        if (scoreData != null) {
            scoreData.j(data);
        }
    }

    private void publishScores(final Object data) {
        if (statusData != null) {
            statusData.j(data);
        }
    }

    /**
     * A null status is turned into false for both flags, so observers never see a missing like or
     * dislike state after a reply.
     */
    private void publishStatus(final ReactionStatus data) {
        if (liked != null) {
            if (data != null) {
                liked.j(data.isLiked());
            } else {
                liked.j(false);
            }
        }
        if (disliked != null) {
            if (data != null) {
                disliked.j(data.isDisliked());
            } else {
                disliked.j(false);
            }
        }
    }

    private void publishDetail(final Object data) {
        if (detailData != null) {
            detailData.j(data);
        }
    }

    /**
     * Unlike the other publishers, this one has no null check on its field.
     */
    private void publishTag(final Object data) {
        this.countData.j(data);
    }

    private void publishHistory(final Object data) {
        if (statusData != null) {
            statusData.j(data);
        }
    }

    private void publishLabel(final LabelResponse data) {
        if (labelData != null) {
            labelData.j(data);
        }
    }

    private void publishSearch(final SearchResult data) {
        if (searchResult != null) {
            searchResult.j(data);
        }
    }

    private void publishFilter(final TranscriptData data) {
        if (filteredTranscript != null) {
            filteredTranscript.j(data);
        }
    }

    private void publishTranscript(final TranscriptData data) {
        if (transcript != null) {
            transcript.j(data);
        }
    }

    private void publishReaction(final ReactionMessageResponse data) {
        if (reactionResponse != null) {
            reactionResponse.j(data);
        }
    }

    private void publishNewReaction(final ReactionMessageResponse data) {
        if (newReactionResponse != null) {
            newReactionResponse.j(data);
        }
    }

    public void fetchReaction(
            final int courseId,
            final int conversationId,
            final String type,
            final String code,
            final int userId,
            final String token
    ) {
        subscribe(
                primaryRepository.getReaction(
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

    public void fetchReactionList(
            final int courseId,
            final int conversationId,
            final String type,
            final String code,
            final int userId,
            final String token
    ) {
        subscribe(
                primaryRepository.getReactionList(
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
        subscribe(
                secondaryRepository.editMessage(data),
                this::publishOptions
        );
    }

    public void fetchCount(
            final String courseCode,
            final String authorization,
            final int conversationId
    ) {
        subscribe(
                tertiaryRepository.getCount(courseCode, authorization, conversationId),
                this::publishCount
        );
    }

    public void fetchScores(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId,
            final Integer item
    ) {
        // The fixed arguments are sent exactly as written, and every call shares them.
        subscribe(
                secondaryRepository.getScores(courseCode, authorization, forumId, 1, 0, 0, 0, userId, 1, "json", item),
                this::publishScores
        );
    }


    public void fetchStatus(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId
    ) {
        subscribe(
                secondaryRepository.getReactionStatus(courseCode, authorization, forumId, userId, "json", 1),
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
                secondaryRepository.getDetail(courseCode, authorization, forumId, userId, "json", 1),
                this::publishDetail
        );
    }

    public void fetchTag(final String courseCode, final String authorization, final int forumId, final String userId) {
        subscribe(
                this.secondaryRepository.getTag(courseCode, authorization, forumId, userId, 0, 1, 1, "json", 2, 1),
                this::publishTag
        );
    }

    public void fetchRange(final String courseCode, final String authorization, final int courseId, final int topicId) {
        subscribe(
                this.tertiaryRepository.getRange(courseCode, authorization, courseId, topicId),
                this::publishLabel
        );
    }

    public void fetchHistory(
            final String courseCode,
            final String authorization,
            final int forumId,
            final int userId
    ) {
        subscribe(
                this.secondaryRepository.getHistory(courseCode, authorization, forumId, userId, "json"),
                this::publishHistory
        );
    }

    public void fetchLatestReaction(
            final int state,
            final String code,
            final String authorization,
            final int userId
    ) {
        subscribe(
                primaryRepository.getLatestReaction(
                        state,
                        code,
                        authorization,
                        userId
                ),
                this::publishReaction
        );
        // This runs right after the request is started, not when it completes. It depends only on
        // errorBodyLiveData being non-null.
        if (errorBodyLiveData != null) {
            if (reactionResponse != null) {
                reactionResponse.j(null);
            }
        }
    }

    public void fetchNewReaction(
            final int state,
            final String code,
            final String authorization,
            final int userId
    ) {
        subscribe(
                primaryRepository.getNewReaction(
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
        subscribe(
                secondaryRepository.searchWords(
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
     * The parameter is a FilterRequest despite its name and is passed through unchanged.
     */
    public void fetchByFilter(final FilterRequest groupId) {
        subscribe(
                secondaryRepository.getByFilter(groupId),
                this::publishFilter
        );
    }

    public void fetchTranscript(final TranscriptRequest groupId) {
        subscribe(
                secondaryRepository.getTranscript(groupId),
                this::publishTranscript
        );
    }
}
