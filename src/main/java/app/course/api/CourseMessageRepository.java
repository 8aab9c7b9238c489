/*
 * Contract for loading a Lecture either by subject and parent id or by a query string, with paging
 * and search; the caller's extraData comes back unchanged with the result.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.Lecture;

public interface CourseMessageRepository {
    /**
     * 加载课程消息
     */
    void loadMessages(Integer subjectId, Integer parentId, Integer pagenum, String search,
                     Object extraData, MessageCallback callback);


    /**
     * 通过查询学习对象加载消息
     */
    void loadMessagesFor(String query, Integer pagenum, String search,
                     Object extraData, MessageCallback callback);

    /**
     * 消息加载回调接口
     */
    interface MessageCallback {
        void onResult(Lecture data, Object extraData);
        void onFailure(String error);
        void onEmpty();
        void onTimeout(Exception e);
    }
}
