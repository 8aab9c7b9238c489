/*
 * Repository contract for course videos: requestVideos lists a course's videos, online or offline,
 * returning caller extra data, while requestVideoMaterial fetches one material file using a given
 * server account, token and URL. Each request answers through its own callback.
 */
package app.course.api;

import com.dorvora.android.acmobileandroidzebra.item.MaterialFile;
import com.dorvora.android.acmobileandroidzebra.item.VideoMaterialItem;

import java.util.ArrayList;

public interface VideoMaterialRepository {
    /**
     * 视频列表请求结果回调
     */
    interface VideoMaterialListCallback {
        void onVideosLoaded(ArrayList<VideoMaterialItem> videoList, Object extraData);
        void onVideosError(Exception e);
    }

    void requestVideos(String courseId, boolean isOffline, VideoMaterialListCallback callback);

    interface VideoCallback{
        void onLoaded(MaterialFile videoMaterial);
        void onError(Exception exception);
    }
    void requestVideoMaterial(String materialId, String serverAccount, String serverToken, String serverUrl, VideoCallback callback);
}
