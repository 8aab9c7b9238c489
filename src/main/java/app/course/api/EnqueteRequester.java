/*
 * Requests one enquete by id with account credentials, answering with the loaded item or an
 * exception.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.CourseEnqueteItem;

public interface EnqueteRequester {
    interface EnqueteCallback {
        void onLoaded(CourseEnqueteItem enquete);
        void onError(Exception exception);
    }
    void requestEnquete(String account, String token, int enqueteId, EnqueteCallback callback);
}
