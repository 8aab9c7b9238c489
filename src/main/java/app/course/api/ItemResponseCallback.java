/*
 * Lecture result callback for CourseMessageClient; timeouts arrive apart from message-only
 * failures.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.Lecture;

/**
 * 通用响应回调接口
 *
 */
public interface ItemResponseCallback {
    void onResult(Lecture response);
    void onFailure(String errorMessage);

    void onTimeout(Exception e);
}
