/*
 * Fetches a list of dynamic topics and delivers it with the authors' user details. doInBackground
 * posts a JSON body to a URL. onPostExecute then parses the reply on the main thread and reads
 * "end_time" from it. When caching is on, it stores that end time in a local file under this uid,
 * type and destUid. It then starts a UserInfoLoader for the topic authors, whose success or
 * failure handler reports to the listener. An empty topic list is reported as success with null
 * data, and a missing HTTP reply is reported as failure 1002.
 */
package am.imsdk.community.dynamic;

import am.imsdk.cache.LastTimeFileHelper;
import am.imsdk.community.json.CommunityJsonParser;
import am.imsdk.util.net.HttpExecutor;
import am.imsdk.util.net.HttpResult;
import am.a.a.b.io.AppDataStore;

import android.os.AsyncTask;

import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取动态话题异步任务
 */
final class DynamicTopicsTask extends AsyncTask<String, Void, String> {
    // 一些变量
    /**
     * 回调监听
     */
    private final IMCommunity.OnGetDynamicTopicsListener listener;
    /**
     * 是否开启缓存
     */
    private final boolean cacheEnabled;
    /**
     * 该用户的账号
     */
    private final long uid;
    /**
     * 动态类型
     */
    private final int type;
    /**
     * 目标用户uid
     */
    private final long destUid;

    /**
     * 实例化任务对象
     * @param listener 回调监听
     * @param cacheEnabled 是否开启缓存
     * @param uid 该用户的账号
     * @param type 动态类型
     * @param destUid 目标用户uid
     */
    DynamicTopicsTask(IMCommunity.OnGetDynamicTopicsListener listener, boolean cacheEnabled, long uid, int type,
                      long destUid) {
        super();
        this.listener = listener;
        this.cacheEnabled = cacheEnabled;
        this.uid = uid;
        this.type = type;
        this.destUid = destUid;
    }

    @Override
    protected final void onPostExecute(String response) {
        // 回调过请求响应
        if (response != null) {
            // postJson returns a non-null body only for status 200, so reaching here means the
            // server answered 200.
            JSONObject json = CommunityJsonParser.parseJsonObject(response);
            System.gc();

            // Stays 0 when the reply has no "end_time" or it cannot be read as a long; that 0 is
            // then cached and passed on as is.
            long endTime = 0L;
            if (json != null) {
                if (json.has("end_time")) {
                    try {
                        endTime = json.getLong("end_time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            List topics = CommunityJsonParser.parseTopicList(json);
            System.gc();
            // 判断服务器时候有动态数据返回
            if (topics != null && topics.size() != 0) {
                // 有返回，判断是否需要本地缓存
                // 需要的话，执行缓存操作
                if (cacheEnabled) {
                    // The file is stored under the path segments "CMM"/"CMMTOLT". The record is
                    // written only if ensureFileExists reports the file is available, so a failing
                    // file system skips caching but still loads users.
                    String path = LastTimeFileHelper.buildLocalPath(new String[]{"CMM", "CMMTOLT"});
                    if (LastTimeFileHelper.ensureFileExists(path)) {
                        JSONObject cached = LastTimeFileHelper.readJsonFile(path);
                        // Merges this request's end time into the cached JSON under the key triple
                        // uid/type/destUid, then writes the whole object back.
                        JSONObject updated = LastTimeFileHelper.putUserLastTime(cached, uid, type, destUid, endTime);
                        if (path != null && updated != null) {
                            LastTimeFileHelper.writeTextFile(path, updated.toString());
                        }
                    }
                }
                // 下一个异步任务，读取用户信息，回调获取到用户信息
                UserInfoLoader loader = new UserInfoLoader();
                // addUid skips repeats, so ten topics by three authors produce three lookups.
                for (int i = 0; i < topics.size(); ++i) {
                    loader.addUid(((CMTopicInfo) topics.get(i)).getUid());
                }
                // Gives the user lookup 30 seconds.
                loader.timeoutSeconds = 30L;
                // 获取用户信息失败的回调
                loader.failedListener = new TopicsFailureHandler(this, listener);
                // 获取用户信息成功的回调
                loader.doneEndListener = new TopicsSuccessHandler(this, topics, loader, listener, endTime);
                loader.start();
            } else {
                if (listener != null) {
                    // A null or empty list is reported as success with null data; the second
                    // argument is true.
                    listener.onSuccess(null, true);
                }
            }
        } else {
            if (listener != null) {
                // Any non-200 status, or no reply at all, arrives here as a null response.
                listener.onFailure(1002, "http service error!");
            }
        }
    }

    @Override
    protected final String doInBackground(String... params) {
        // 后台线程，执行请求动态
        return postJson(params[0], params[1]);
    }

    /**
     * 以JSON格式发送请求
     * @param params 请求地址和请求内容
     * @return 成功时返回响应内容，否则返回null
     */
    private static String postJson(String... params) {
        AppDataStore request = new AppDataStore(params[0]);
        request.addHeader("Content-Type", "application/json");

        request.setContent(params[1]);
        HttpResult response = HttpExecutor.post(request);
        // Only status 200 counts as success. Other statuses, or a null HttpResult, collapse to
        // null, which onPostExecute reports as error 1002.
        if (response != null && response.getStatusCode() == 200) {
            return response.getContent();
        } else {
            return null;
        }
    }
}
