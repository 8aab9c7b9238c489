package app.course.api;

import org.json.JSONObject;

/**
 * JSON请求结果监听器接口
 *
 */
public interface JsonResultListener {
    /**
     * 请求成功回调
     * @param jsonObj 服务器返回的JSON对象
     */
    void onSuccess(JSONObject jsonObj);

    /**
     * 请求失败回调
     * @param e 请求过程中发生的异常
     */
    void onError(Exception e);
}
