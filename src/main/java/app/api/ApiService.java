/*
 * Declares the Retrofit endpoints the app uses to talk to its server: course lists and progress,
 * forum settings, threads and messages, information notices, discussion reactions, and admin
 * changes to course items. Most methods return an RxJava Observable wrapping a Retrofit Response,
 * so callers can check the HTTP status next to the parsed body. A few return the body or list
 * directly, and the write-only calls return a Call. Every method except the three posts to
 * /svlAC/rpc/json sends the u and a query parameters. The interface keeps no state, so callers
 * must supply those values on each call. Several paths are declared more than once with different
 * parameters or response types, so the method a caller picks decides what is sent and how the
 * reply is parsed.
 */
package app.api;

import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseDataResponse;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseListResponse;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseMessageCountResponse;
import com.dorvora.android.acmobileandroidzebra.model.course.ForumIdRequest;
import com.dorvora.android.acmobileandroidzebra.model.course.UnreadCountResponse;
import com.dorvora.android.acmobileandroidzebra.model.forum.CourseSetting;
import com.dorvora.android.acmobileandroidzebra.model.forum.FileUploadRequest;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumJoinRequest;
import com.dorvora.android.acmobileandroidzebra.model.lectures.favorites.FavoritesResponse;
import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ReactionMessageResponse;

import io.reactivex.rxjava3.core.Observable;

import discussion.CourseStatus;
import discussion.Participant;

import mark.MarkResult;

import api.model2.ApiResponse;
import api.model2.CourseOutlineResponse;

import message.MessageEditEvent;
import message.ReplyRefreshEvent;

import participant.ParticipantResult;

import rating.RatingResult;
import rating.TranscriptRequest;

import reaction.LikeResponse;
import reaction.ReactionStatus;
import reaction.UnlikeResponse;

import request.ForumMarkRequest;

import search.SearchResult;

import model.ForumPost;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every path starts with a slash, so Retrofit resolves it from the host root of the base URL. Any
 * path segment in the base URL is dropped rather than prefixed.
 */
public interface ApiService {

    /**
     * These three methods post to the same endpoint. Only the body type decides what is sent, and
     * only the declared result type decides which model the reply is parsed into. Pairing a
     * request with the wrong method would parse the answer into an unrelated class.
     */
    @POST("/svlAC/rpc/json")
    Observable<Response<MarkResult>> postRpcRequest(@Body ForumMarkRequest body);

    @POST("/svlAC/rpc/json")
    Observable<Response<RatingResult>> postRpcCommand(@Body TranscriptRequest body);

    @POST("/svlAC/rpc/json")
    Observable<Response<ReplyRefreshEvent>> postRpcQuery(@Body MessageEditEvent body);

    /**
     * The body is parsed with no fixed model, so the caller must inspect the resulting structure
     * itself. Retrofit drops a query parameter whose value is null, so passing null for the boxed
     * cmplId leaves cmplid out entirely. The int parameters are always sent: a cid of 0 still goes
     * out as cid=0.
     */
    @GET("/svlAC/GetCourseItemList")
    Observable<Response<Object>> getCourseItemList(
            @Query("u") String user,
            @Query("a") String a,
            @Query("cid") int cid,
            @Query("cmplid") Integer cmplId,
            @Query("flt") int flt,
            @Query("format") String format,
            @Query("lpinfo") String lpinfo,
            @Query("tag") String tag,
            @Query("act") String act,
            @Query("flat") String flat,
            @Query("mode") String mode
    );

    /**
     * The value passed as cid goes out under the query key id, not cid. The Boolean system
     * parameter is left out of the URL when null.
     */
    @GET("/svlAC/GetTaggedResourceList")
    Observable<Response<ForumPost>> getTaggedResources(
            @Query("u") String user,
            @Query("a") String a,
            @Query("id") int cid,
            @Query("type") String type,
            @Query("tagUsage") String tagUsage,
            @Query("system") Boolean system,
            @Query("format") String format
    );

    /**
     * The boxed sid, tcbit and role are optional on the wire because a null leaves each one out.
     * pid is a String here, unlike the int ids used elsewhere.
     */
    @GET("/svlAC/GetLearningObjList")
    Observable<Response<Object>> getLearningObjectList(
            @Query("u") String user,
            @Query("a") String a,
            @Query("pid") String pid,
            @Query("sid") Integer sid,
            @Query("l") String l,
            @Query("format") String format,
            @Query("tcbit") Boolean tcbit,
            @Query("sec") String sec,
            @Query("role") Integer role
    );



    @GET("/svlAC/GetCourseByForumId")
    Observable<Response<Object>> getCourseByForumId(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("fid") int fid,
            @Query("format") String format
    );

    /**
     * This method shares its path with getInformationListBySection. It pages with limit and
     * offset, for example limit=20 and offset=40 for the third page of twenty. The boxed
     * course_code, important and unread filters, and a null keyword, are omitted when null.
     */
    @GET("/information/list/all2")
    Observable<Response<Object>> getInformationList(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("limit") int limit,
            @Query("offset") int offset,
            @Query("course_code") Integer course_code,
            @Query("important") Integer important,
            @Query("unread") Integer unread,
            @Query("keyword") String keyword
    );

    /**
     * Same path as getInformationList, but it filters by section_id and display_type instead of
     * paging by offset. It parses into ApiResponse rather than an untyped object.
     */
    @GET("/information/list/all2")
    Observable<Response<ApiResponse>> getInformationListBySection(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("limit") int limit,
            @Query("section_id") int section_id,
            @Query("display_type") int display_type
    );


    /**
     * aid and iid are passed as strings and sent as given. Both must be supplied, because a null
     * would drop the parameter from the request.
     */
    @GET("/information/detail")
    Observable<Response<Object>> getInformationDetail(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("aid") String aid,
            @Query("iid") String iid
    );


    /**
     * This call takes only the two shared parameters, so its result depends on the server-side
     * context they identify.
     */
    @GET("/information/unreadcount/all")
    Observable<Response<UnreadCountResponse>> getUnreadInformationCount(
            @Query("u") String sessionId,
            @Query("a") String a
    );

    /**
     * A null bbt_section_id omits that parameter, giving the request with no section filter.
     */
    @GET("/course/unread")
    Observable<Response<CourseMessageCountResponse>> getUnreadCourses(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("bbt_section_id") Integer bbt_section_id
    );

    /**
     * The body model is returned directly instead of inside a Response. With the RxJava adapter, a
     * non-2xx reply then arrives as an error on the stream instead of as an emitted value with a
     * status code.
     */
    @GET("/course/progress/summary")
    Observable<CourseDataResponse> getCourseProgressSummary(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("bbt_section_id") Integer bbt_section_id
    );

    /**
     * program and flt are always sent. The boxed link and cmpl_start_year are sent only when
     * non-null.
     */
    @GET("/course/progress/all")
    Observable<Response<CourseListResponse>> getAllCourseProgress(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("program") int program,
            @Query("flt") int flt,
            @Query("link") Integer link,
            @Query("cmpl_start_year") Integer cmpl_start_year
    );

    @GET("/course/progress")
    Observable<Response<Object>> getCourseProgress(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("course_code") int course_code
    );

    /**
     * course_id fills the path segment; the optional cmpl_id goes in the query.
     */
    @GET("/course/{course_id}/items/unread")
    Observable<Response<CourseStatus>> getUnreadItems(
            @Path("course_id") int course_id,
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("cmpl_id") Integer cmpl_id
    );

    /**
     * This method and getForumSettingDetails hit the same endpoint with identical parameters. This
     * one leaves the reply untyped, while the other parses it into ReactionStatus.
     */
    @GET("/svlAC/GetForumSetting")
    Observable<Response<Object>> getForumSettings(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("fid") int fid,
            @Query("cid") int cid,
            @Query("format") String format,
            @Query("tag") int tag
    );

    @GET("/svlAC/GetForumSetting")
    Observable<Response<ReactionStatus>> getForumSettingDetails(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("fid") int fid,
            @Query("cid") int cid,
            @Query("format") String format,
            @Query("tag") int tag
    );

    /**
     * The paging ints (fetchrows, beginid, treeid) are always sent. The value passed as cmpl_id
     * goes out under the key cid and is omitted when null.
     */
    @GET("/svlAC/GetForumContents")
    Observable<Response<Object>> getForumContents(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("fid") int fid,
            @Query("body") int body,
            @Query("flt") int flt,
            @Query("fetchrows") int fetchrows,
            @Query("beginid") int beginid,
            @Query("treeid") int treeid,
            @Query("tag") int tag,
            @Query("format") String format,
            @Query("cid") Integer cmpl_id
    );

    /**
     * The reply is parsed straight into a list of Participant with no Response wrapper. A non-2xx
     * status therefore surfaces as a stream error.
     */
    @GET("/v2/course/sidemenu_discussion")
    Observable<ArrayList<Participant>> getSideMenuDiscussions(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("course_code") int course_code,
            @Query("cmpl_id") Integer cmpl_id
            );



    /**
     * This method and getMessageReaction call the same path and differ only in the selector. This
     * one sends tree_id; the other sends message_id.
     */
    @GET("/api/discussion/{discussion_id}/reaction")
    Observable<Response<ReactionMessageResponse>> getDiscussionReaction(
            @Path("discussion_id") int discussion_id,
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("tree_id") int tree_id
    );

    @GET("/api/discussion/{discussion_id}/reaction")
    Observable<Response<ReactionMessageResponse>> getMessageReaction(
            @Path("discussion_id") int discussion_id,
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("message_id") int message_id
    );

    /**
     * Liking posts to this path and unliking sends DELETE to the same path with the same
     * arguments. A toggle can reuse one argument set and switch only the method.
     */
    @POST("/api/discussion/{discussion_id}/message/{message_id}/reaction/thumbsup")
    Observable<Response<LikeResponse>> likeDiscussionMessage(
            @Path("discussion_id") int discussion_id,
            @Path("message_id") int message_id,
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("cid") int cid,
            @Query("display_name") String display_name
            );

    @DELETE("/api/discussion/{discussion_id}/message/{message_id}/reaction/thumbsup")
    Observable<Response<UnlikeResponse>> unlikeDiscussionMessage(
            @Path("discussion_id") int discussion_id,
            @Path("message_id") int message_id,
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("cid") int cid,
            @Query("display_name") String display_name
    );

    /**
     * The value passed as cmplid is sent under the key cmpl_id and omitted when null. The reply is
     * the body model itself, not a Response.
     */
    @GET("/v2/course/sidemenu_item")
    Observable<CourseOutlineResponse> getSideMenuItem(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("cid") int cid,
            @Query("cmpl_id") Integer cmplid
    );

    /**
     * prg_id is a required int and is always included.
     */
    @GET("/svlAC/GetFavoriteSlide")
    Observable<Response<FavoritesResponse>> getFavoriteSlides(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("prg_id") int prg_id
    );

    @GET("/course/group_participants")
    Observable<Response<ParticipantResult>> getGroupParticipants(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("course_code") int course_code,
            @Query("forum_id") int forum_id
    );

    /**
     * Settings are addressed by course_code in the path rather than by a query parameter.
     */
    @GET("/v2/course/{course_code}/settings")
    Observable<Response<CourseSetting>> getCourseSettings(
            @Path("course_code") int course_code,
            @Query("u") String sessionId,
            @Query("a") String a
    );

    /**
     * A null type or query string would drop that parameter. cid is always sent.
     */
    @GET("/svlAC/GetFindMessageList")
    Observable<Response<SearchResult>> findMessages(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("type") String type,
            @Query("query") String query,
            @Query("cid") int cid,
            @Query("format") String format
    );

    /**
     * All ints here, including v and ignoredeleted, are always sent. A caller wanting the server
     * default cannot omit them.
     */
    @GET("/svlAC/GetForumThreads")
    Observable<Response<Object>> getForumThreads(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("fid") int fid,
            @Query("msgtype") String msgtype,
            @Query("flt") int flt,
            @Query("tag") int tag,
            @Query("body") int body,
            @Query("format") String format,
            @Query("v") int v,
            @Query("ignoredeleted") int ignoredeleted
    );

    @GET("/svlAC/GetMessageBody")
    Observable<Response<Object>> getMessageBody(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("fid") int fid,
            @Query("mid") int mid,
            @Query("format") String format
    );

    /**
     * This call differs from getLearningObjectList in its path and in taking cid and itemid. Its
     * optional cmplid, tcbit, role and sec are left out when null.
     */
    @GET("/svlAC/TxGetLearningObjList")
    Observable<Response<Object>> getLearningObjects(
            @Query("u") String sessionId,
            @Query("a") String a,
            @Query("cid") int cid,
            @Query("itemid") int itemid,
            @Query("l") String l,
            @Query("format") String format,
            @Query("tcbit") Boolean tcbit,
            @Query("cmplid") Integer cmplid,
            @Query("sec") String sec,
            @Query("role") Integer role
    );

    /**
     * A Call does nothing until the caller runs execute or enqueue. Void tells Retrofit to skip
     * converting the reply body.
     */
    @POST("/v2/course/len_registry/{course_code}")
    Call<Void> updateLenRegistry(
            @Path("course_code") int course_code,
            @Query("u") String sessionId,
            @Query("a") String a,
            @Body ForumIdRequest body
            );

    @GET("/menu/item")
    Observable<Response<RootObject>> getMenuItem(
            @Query("u") String u,
            @Query("a") String a,
            @Query("device") String device,
            @Query("v") String v
    );

    /**
     * This PUT carries no body; the whole update is described by the query. A null cmplId sends
     * the request without cmpl_id.
     */
    @PUT("/v2/course/update_last_access_date")
    Call<Void> updateLastAccessDate(
            @Query("u") String u,
            @Query("a") String a,
            @Query("cmpl_id") Integer cmplId
            );

    /**
     * The FileUploadRequest is serialized as the request body. The reply body is discarded because
     * the result type is Void.
     */
    @POST("/v2/admin/course_item")
    Call<Void> createCourseItem(
            @Query("u") String u,
            @Query("a") String a,
            @Body FileUploadRequest request
    );

    /**
     * The caller's argument named action is what goes out as the shared a parameter.
     */
    @PUT("/v2/admin/course/{course_code}/items/{item_id}")
    Call<Void> updateAdminCourseItem(
            @Path("course_code") int courseCode,
            @Path("item_id") int itemId,
            @Query("u") String u,
            @Query("a") String action,
            @Body FileUploadRequest request
    );

    /**
     * This call addresses the same resource path as updateAdminCourseItem but sends DELETE with no
     * body.
     */
    @DELETE("/v2/admin/course/{course_code}/items/{item_id}")
    Call<Void> deleteAdminCourseItem(
            @Path("course_code") int courseCode,
            @Path("item_id") int itemId,
            @Query("u") String u,
            @Query("a") String action
    );

    /**
     * Here cmpl_id is a primitive int, so it is always sent, unlike the nullable cmpl_id of the
     * other course calls.
     */
    @GET("/v2/course/{course_code}/accessible_items")
    Observable<ArrayList<ForumItem2>> getAccessibleItems(
            @Path("course_code") int course_code,
            @Query("cmpl_id") int completionId,
            @Query("u") String sessionId,
            @Query("a") String a
    );

    /**
     * Joining and leaving take identical parameters and differ only in the last path segment. Both
     * parse the reply into ForumJoinRequest.
     */
    @POST("/v2/course/{course_code}/discussion/{item_id}/join")
    Observable<Response<ForumJoinRequest>> joinDiscussion(
            @Path("course_code") int course_code,
            @Path("item_id") int item_id,
            @Query("u") String sessionId,
            @Query("a") String a
    );

    @POST("/v2/course/{course_code}/discussion/{item_id}/leave")
    Observable<Response<ForumJoinRequest>> leaveDiscussion(
            @Path("course_code") int course_code,
            @Path("item_id") int item_id,
            @Query("u") String sessionId,
            @Query("a") String a
    );

}
