/*
 * Loads course lecture data from the server through an injected ApiService and hands parsed
 * Lecture objects to callers. The outer repository builds one CourseMessageClient from the same
 * account, token, type and locale. Each load call wraps the caller's MessageCallback in an
 * ItemResponseCallback and passes it to the client. The client sends the Retrofit request on the
 * IO scheduler, delivers on the Android main thread, re-serializes the body to org.json and parses
 * it. It then routes the result, failure or timeout back through the wrapper.
 */
package app.course.api;

import app.api.ApiService;
import app.parser.LearningItemJson;
import app.parser.LearningItemParser;

import com.dorvora.android.acmobileandroidzebra.item.Lecture;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.Locale;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

/**
 * 消息仓库实现类
 *
 */
public class CourseMessageRepositoryImpl implements CourseMessageRepository {
    
    private final String account;
    private final String token;
    private final Integer type;
    private final Locale locale;
    /**
     * Created once in the constructor and reused for every load; both interface methods delegate
     * to it.
     */
    private CourseMessageClient client;
    /**
     * Course moduleForMessage client class
     */
    public class CourseMessageClient {
        // inject ApiService
        @Inject
        ApiService api;
        private final String account; // account
        private final String token; // token
        private final Integer type; // type, passed on only when it is 3
        private final Locale locale; // locale
        /**
         * Collects each subscription started by the two fetch methods.
         */
        CompositeDisposable disposables = new CompositeDisposable();

        /**
         * Constructor; injects the API service
         */
        public CourseMessageClient(String account, String token, Integer type, Locale locale) {
            // Besides storing the four values, the constructor asks the application component to
            // inject api, so the field is set before either fetch method can run.
            this.account = account;
            this.token = token;
            this.type = type;
            this.locale = locale;
            // inject ApiService
            ACMobileApplication.getAppComponent().inject(this);
        }
        // parse message response
        private void parseMessageResponse(ItemResponseCallback callback, Response response) {
            Lecture subjectRoot = null;
            try {
                // The body is serialized back to JSON text with Gson and reparsed, because the
                // parser takes an org.json JSONObject rather than the Gson body object.
                String jsonBodyString = new Gson().toJson(response.body());
                JsonElement jsonBody = new JsonParser().parse(jsonBodyString);
                // Only an object root is parsed; an array or primitive root reports failure with a
                // fixed message and returns before onResult.
                if (jsonBody instanceof JsonObject) {
                    jsonBody = jsonBody.getAsJsonObject();
                    subjectRoot = LearningItemParser.parseSubjectFromData(new JSONObject(jsonBody.toString()));
                } else {
                    AppLog.errorTagged(CourseMessageRepositoryImpl.class, "Json response is not a JsonObject");
                    callback.onFailure("Json response is not a JsonObject");
                    return;
                }
            } catch (JSONException je) {
                AppLog.errorThrowable(je.getMessage(), je);
                callback.onFailure(je.getMessage());
                return;
            }
            // Reached only after a parse without JSONException; subjectRoot can still be null if
            // the parser returned null, and the two repository wrappers treat that case
            // differently.
            callback.onResult(subjectRoot);
        }

        /**
         * handle failure
         */
        private void handleFailure(ItemResponseCallback callback, Throwable error) {
            // A SocketTimeoutException goes to onTimeout so callers can tell a timeout apart; any
            // other error passes only its message, which may be null, to onFailure.
            if (error instanceof SocketTimeoutException) {
                callback.onTimeout((SocketTimeoutException) error);
            } else {
                callback.onFailure(error.getMessage());
            }
        }
        // parse message list response (for subjectlist)
        private void parseMessageList(ItemResponseCallback callback, Response response) {
            Lecture subjectRoot = null;
            try {
                String jsonBodyString = new Gson().toJson(response.body());
                // Unlike parseMessageResponse there is no root-type check here, and parsing goes
                // through LearningItemJson.parseSubjectRoot with the client's type.
                JsonElement jsonBody = new JsonParser().parse(jsonBodyString).getAsJsonObject();
                subjectRoot = LearningItemJson.parseSubjectRoot(new JSONObject(jsonBody.toString()), type);
            } catch (JSONException je) {
                AppLog.errorThrowable(je.getMessage(), je);
                callback.onFailure(je.getMessage());
                return;
            }
            callback.onResult(subjectRoot);
        }

        /**
         * handle list failure
         */
        private void handleListFailure(ItemResponseCallback callback, Throwable error) {
            if (error instanceof SocketTimeoutException) {
                callback.onTimeout((SocketTimeoutException) error);
            } else {
                callback.onFailure(error.getMessage());
            }
        }
        public void fetchMessagesById(String query, Integer pagenum, String search, ItemResponseCallback callback) {
            // Only Locale.JAPAN (ja_JP) or Locale.JAPANESE (ja) yields "ja"; any other locale,
            // such as Locale.CHINA or Japanese with another country, sends "en".
            String loc = (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) ? "ja" : "en";
            String searchParam = search != null ? search : null;
            // The type is forwarded only when it equals 3; for example type 2 sends null in its
            // place.
            Integer type = this.type == 3 ? this.type : null;
            // The request runs on the IO scheduler and both lambdas run on the Android main
            // thread; the subscription is kept in disposables.
            disposables.add(api.getLearningObjectList(account, token, query, pagenum, loc, "json", Boolean.TRUE, searchParam, type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        parseMessageResponse(callback, response);
                    }, error -> {
                        handleFailure(callback, error);
                    }));
        }

        public void fetchMessages(Integer id, Integer parentId, Integer pagenum, String from, ItemResponseCallback callback) {
            String loc = (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) ? "ja" : "en";
            // A parentId of 0 or below is sent as null, so parentId 0 becomes null while 15 is
            // sent unchanged.
            Integer parentParam = parentId > 0 ? parentId : null;
            String searchParam = from != null ? from : null;
            Integer type = this.type == 3 ? this.type : null;
            disposables.add(api.getLearningObjects(account, token, id, pagenum, loc, "json", Boolean.TRUE, parentParam, searchParam,type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        parseMessageList(callback, response);
                    }, error -> {
                        handleListFailure(callback, error);
                    }));
        }
    }
    public CourseMessageRepositoryImpl(String account, String token, Integer type, Locale locale) {

        this.account = account;
        this.token = token;
        this.type = type;
        this.locale = locale;

        // The client receives the same four values as the outer fields and injects its own
        // ApiService when constructed.
        this.client = new CourseMessageClient(account, token, type, locale);
    }

    @Override
    public void loadMessages(Integer subjectId, Integer parentId, Integer pagenum, String search, Object extraData, MessageCallback callback) {
        // The anonymous wrapper adapts the one-argument ItemResponseCallback to MessageCallback,
        // adding back the caller's extraData unchanged.
        client.fetchMessages(subjectId, parentId, pagenum, search, new ItemResponseCallback() {
            @Override
            public void onResult(Lecture data) {
                // A null lecture from parsing is reported as onEmpty rather than as a result.
                if (data != null) {
                    callback.onResult(data, extraData);
                } else {
                    callback.onEmpty();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                callback.onFailure(errorMessage);
            }

            @Override
            public void onTimeout(Exception e) {
                // 直接传递Exception给回调
                callback.onTimeout(e);
            }
        });
    }


    @Override
    public void loadMessagesFor(String query, Integer pagenum, String search, Object extraData, MessageCallback callback) {
        // Uses the query-based list request; the parsed lecture, even if null, goes to onResult
        // with extraData, so onEmpty is never called on this path.
        client.fetchMessagesById(query, pagenum, search, new ItemResponseCallback() {

            @Override
            public void onResult(Lecture data) {
                callback.onResult(data, extraData);
            }

            @Override
            public void onFailure(String errorMessage){
                callback.onFailure(errorMessage);
            }

            @Override
            public void onTimeout(Exception e) {
                // 直接传递Exception给回调
                callback.onTimeout(e);
            }
        });
    }
}
