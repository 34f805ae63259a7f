/*
 * Builds the JSON bodies for the community HTTP endpoints and hands each one to an AsyncTask
 * subclass, which posts it. It also serves as the socket failure callback that turns a failed
 * delete command into a failure of its DeleteTopicTask. Every request reads the logged-in uid and
 * HTTP token from the IMAppSettings singleton, so a login must have set them first. The topic list
 * path checks both and fails fast; the comment, operator and topic-info paths send whatever values
 * are there. Paging timestamps come from small JSON files kept by LastTimeFileHelper, one file per
 * kind of list.
 */
package am.imsdk.community.dynamic;

import am.imsdk.cache.LastTimeFileHelper;
import am.imsdk.model.IMAppSettings;
import am.imsdk.community.json.CommunityJsonParser;
import am.imsdk.t.DTLog;
import am.sdk.core.app.env.AppEnv;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;

import imsdk.data.community.IMCommunity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * community operate failed callback and community http requests
 *
 */
public class CommunityRequest implements FailedCallback
{
    /**
     * Set only by the package constructor. The no-argument constructor leaves it null, and
     * onCommonFailed dereferences it, so only task-bound instances can serve as failure callbacks.
     */
    private DeleteTopicTask owner;
    
    /**
     * Used by DeleteTopicTask to turn a failed delete command into a failure of that task.
     */
    CommunityRequest(DeleteTopicTask task)
    {
        this.owner = task;
    }
    
    @Override
    public void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject json)
    {
        // Ignores the error result, code and body, so every failure of the command ends the task
        // with one fixed message.
        this.owner.fail("community operate failed");
    }

    /**
     * Leaves owner null; the static request methods below need no instance.
     */
    public CommunityRequest()
    {
    }

    /**
     * 社区请求地址的协议与hostname：设置项 community_host（例如 http://127.0.0.1:9180），
     * 默认 https://api.community-host.example
     */
    private static String hostName()
    {
        // Read on every call, so a change to the community_host property takes effect on the next
        // request. The path constants below are appended directly, so the value should carry no
        // trailing slash.
        return AppEnv.getProperties().getProperty("community_host",
                "https://api.community-host.example");
    }

    /**
     * 获取动态列表请求地址 get topicid list
     */
    private static String getTopicListUrl  = "/community/gettopiclist";
    
    
    /**
     * 批量获取社交关系请求地址 get Comment List
     */
    private static String batchGetCommListUrl    = "/community/batchgetcommlist";
    
    
    /**
     * 批量操作（赞，取消赞）社交关系 request addr
     */
    private static String optUrl         = "/community/opt";
    
    /**
     * 获取单条动态信息  get topic info
     */
    private static String getTopicInfoUrl  = "/community/gettopicinfo";

    /**
     * 用于日志输出的参数字符串，隐藏 token
     */
    private static String paramsForLog(JSONObject jsonObject)
    {
        // Masks the token by replacing its JSON-quoted form. For example, token abc appears as
        // "abc" in the body and becomes "***". Matching the quotes as well keeps a longer value
        // that merely contains the token from being altered.
        String params = jsonObject.toString();
        String token = IMAppSettings.getInstance().mLastLoginHttptoken;

        // With no token set there is nothing to mask, so the body is logged as is.
        if (token == null || token.length() == 0)
        {
            return params;
        }

        return params.replace(JSONObject.quote(token), "\"***\"");
    }
    
    /**
     * 获取动态列表
     * <p/>
     * @param cacheEnabled
     * @param localCache
     * @param type
     * @param uid
     * @param pageNum
     * @param listener
     */
    @SuppressWarnings("unchecked")
	public static void getDynamicTopics(boolean cacheEnabled, boolean localCache, int type,
            long uid, int pageNum, final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        // Stays 0 when localCache is false or no stored time is found, and 0 is then sent as the
        // paging time.
        long oldTime = 0;

        if (localCache)
        {
            // For the logged-in user's own list (type 2 with uid 0), uid is swapped for the login
            // uid, so the cache lookup key matches the destuid sent below.
            if (type == 2 && uid == 0)
            {
                uid = IMAppSettings.getInstance().mLastLoginUid;
            }

            // The file entry is owned by the logged-in user; uid and type then pick the list
            // within that user's entry.
            long userId = IMAppSettings.getInstance().mLastLoginUid;
            String localPath = LastTimeFileHelper
                    .buildLocalPath(new String[] {"CMM"/* community */,
                            "CMMTOLT"/* topic old last time */});

            JSONObject jsonObject;
            // ensureFileExists gates the read; when it reports false, oldTime stays 0.
            if (LastTimeFileHelper.ensureFileExists(localPath))
            {
                jsonObject = LastTimeFileHelper.readJsonFile(localPath);
                oldTime = LastTimeFileHelper.getUserLastTime(jsonObject,
                        userId, type, uid);
            }
        }

        // Login state is checked only after the cache lookup. A null or empty token or a zero uid
        // reports code 1004 and sends nothing.
        if (IMAppSettings.getInstance().mLastLoginHttptoken == null
                || IMAppSettings.getInstance().mLastLoginHttptoken.length() == 0)
        {
            // http token null
            if (listener != null)
            {
                listener.onFailure(1004, "httptoken is null");
            }

            return;
        }

        if (IMAppSettings.getInstance().mLastLoginUid == 0)
        {
            // login uid 0
            if (listener != null)
            {
                listener.onFailure(1004, "uid is 0");
            }

            return;
        }

        int getType = type;
        long getUid = uid;
        // Repeats the own-user substitution because uid is rewritten above only when localCache is
        // true. For example, type 2, uid 0 and localCache false still sends destuid as the login
        // uid.
        if (type == 2 && uid == 0)
        {
            getUid = IMAppSettings.getInstance().mLastLoginUid;
        }

        // fromuid and token identify the caller, ntype and destuid choose the list, time is the
        // paging timestamp, and pagenum is passed through from pageNum.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("fromuid", IMAppSettings.getInstance().mLastLoginUid);
            jsonObject.put("token",
                    IMAppSettings.getInstance().mLastLoginHttptoken);
            jsonObject.put("ntype", getType);
            jsonObject.put("destuid", getUid);
            jsonObject.put("time", oldTime);
            jsonObject.put("pagenum", pageNum);
        }
        catch (JSONException e)
        {
            // The catch is required by the JSONObject.put signature. If it is reached, the
            // listener gets code 1003 and no request is made.
            e.printStackTrace();

            if (listener != null)
            {
                listener.onFailure(1003, "params is error");
            }

            return;
        }

        // The task gets the login uid, type and resolved uid alongside cacheEnabled. execute takes
        // the URL and then the body string, the same order in which TopicInfoTask.doInBackground
        // reads its params.
        DynamicTopicsTask task = new DynamicTopicsTask(listener, cacheEnabled,
                IMAppSettings.getInstance().mLastLoginUid, getType, getUid);
        DTLog.d("getNewDynamicList url:" + hostName() + getTopicListUrl);
        DTLog.d("getNewDynamicList params:" + paramsForLog(jsonObject));
        task.execute(hostName() + getTopicListUrl, jsonObject.toString());
    }

    /**
     * 
     * @param cacheEnabled
     * @param type
     * @param uid
     * @param timeStamp
     * @param pageNo
     * @param listener
     */
    @SuppressWarnings("unchecked")
	private static void getDynamicTopicsByType(boolean cacheEnabled, int type,
            long uid, long timeStamp, int pageNo,
            final IMCommunity.OnGetDynamicTopicsListener listener)
    {
        // Same login checks as getDynamicTopics, done first because this variant reads no local
        // file.
        if (IMAppSettings.getInstance().mLastLoginHttptoken == null
                || IMAppSettings.getInstance().mLastLoginHttptoken.length() == 0)
        {
            // http token null
            if (listener != null)
            {
                listener.onFailure(1004, "httptoken is null");
            }

            return;
        }

        if (IMAppSettings.getInstance().mLastLoginUid == 0)
        {
            // login uid 0
            if (listener != null)
            {
                listener.onFailure(1004, "uid is 0");
            }

            return;
        }

        int getType = type;
        long getUid = uid;
        // Same own-user substitution: type 2 with uid 0 sends the login uid as destuid.
        if (type == 2 && uid == 0)
        {
            getUid = IMAppSettings.getInstance().mLastLoginUid;
        }

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("fromuid", IMAppSettings.getInstance().mLastLoginUid);
            jsonObject.put("token",
                    IMAppSettings.getInstance().mLastLoginHttptoken);
            jsonObject.put("ntype", getType);
            jsonObject.put("destuid", getUid);
            // Unlike getDynamicTopics, the paging time is the caller's timeStamp rather than a
            // value read from the local file.
            jsonObject.put("time", timeStamp);
            jsonObject.put("pagenum", pageNo);
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            if (listener != null)
            {
                listener.onFailure(1003, "params is error");
            }

            return;
        }

        DynamicTopicsTask task = new DynamicTopicsTask(listener, cacheEnabled,
                IMAppSettings.getInstance().mLastLoginUid, getType, getUid);
        DTLog.d("getNewDynamicList url:" + hostName() + getTopicListUrl);
        DTLog.d("getNewDynamicList params:" + paramsForLog(jsonObject));
        task.execute(hostName() + getTopicListUrl, jsonObject.toString());
    }
    
    /**
     * 同时获取多条动态信息的动态信息
     * <p/>
     * @param type 
     * @param count
     * @param topicIds
     * @param listener
     */
    public static void batchGetCommInfo(int type, int count, List<Long> topicIds,
            final IMCommunity.OnGetBatchCommInfoListListener listener)
    {
        List<DynamicStats> list = new ArrayList<DynamicStats>();
        // A null or empty id list fails with code 1003 and sends nothing. Otherwise there is one
        // entry per id, duplicates included, and all entries share type, count and timestamp 0.
        if (topicIds != null && topicIds.size() > 0)
        {
            for (int i = 0; i < topicIds.size(); ++i)
            {
                DynamicStats dit = new DynamicStats();
                // The type argument goes into status and count into count; keep this mapping as it
                // stands.
                dit.setStatus(type);
                dit.setCount(count);
                // The batch path reads no stored last time, so each entry starts from time 0,
                // unlike getCommInfo.
                dit.setTimestamp(0L);
                dit.setTopicId(topicIds.get(i).longValue());
                list.add(dit);
            }

            // isList true routes the result to the batch listener; the single-listener slot is
            // null.
            postBatchCommInfo(true, list, listener, null);
        }
        else
        {
            if (listener != null)
            {
                listener.onFailure(1003, "topicidArrs is null");
            }
        }
    }
    
    /**
     * 获取社交列表
     * <p/>
     * @param type 获取类型
     * @param count 拉取数量
     * @param topicId
     * @param listener
     */
    public static void getCommInfo(int type, int count, long topicId,
            final IMCommunity.OnGetCommInfoListListener listener)
    {
        List<DynamicStats> list = new ArrayList<DynamicStats>();
        DynamicStats dit = new DynamicStats();
        dit.setStatus(type);
        dit.setCount(count);

        // The stored comment time for this topic comes from the CMMCOLT file; it is 0 when the
        // file check fails.
        long oldTime = 0;
        String localPath = LastTimeFileHelper
                .buildLocalPath(new String[] {"CMM"/* community */,
                        "CMMCOLT"/* comment old last time */});
        if (LastTimeFileHelper.ensureFileExists(localPath))
        {
            JSONObject jsonObject = LastTimeFileHelper.readJsonFile(localPath);
            oldTime = LastTimeFileHelper.getTopicLastTime(jsonObject, topicId);
        }

        dit.setTimestamp(oldTime);
        dit.setTopicId(topicId);
        list.add(dit);

        // isList false with a null batch listener, so CommentListTask can answer only through the
        // single listener.
        postBatchCommInfo(false, list, null, listener);
    }
    
    /**
     * 获取单个动态的所有评论
     * <p/>
     * @param isList
     * @param list
     * @param listener
     * @param singleListener
     */
    private static void postBatchCommInfo(boolean isList,
            List<DynamicStats> list,
            IMCommunity.OnGetBatchCommInfoListListener listener,
            IMCommunity.OnGetCommInfoListListener singleListener)
    {
        // params json object
        JSONObject jsonObject = new JSONObject();
        try
        {
            // No login check on this path: fromuid and token are taken from the settings singleton
            // as they stand.
            jsonObject.put("fromuid", IMAppSettings.getInstance().mLastLoginUid);
            jsonObject.put("token",
                    IMAppSettings.getInstance().mLastLoginHttptoken);
            // The DynamicStats entries become the batchcommreq array through CommunityJsonParser,
            // in list order.
            jsonObject.put("batchcommreq",
                    CommunityJsonParser.buildTopicRequestArray(list));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 创建并执行任务
        CommentListTask task = new CommentListTask(isList, listener,
                singleListener);

        DTLog.d("getDynamicCommentList url: "
                + hostName() + batchGetCommListUrl + " params:" + paramsForLog(jsonObject));

        // 执行任务
        task.execute(hostName() + batchGetCommListUrl, jsonObject.toString());
    }
    
    
    /**
     * 同时获取多条动态的赞操作人列表
     * <p/>
     * @param count
     * @param status
     * @param pageNo
     * @param topicIds
     * @param listener
     */
    public static void batchGetUserInfo(int count, int status, int pageNo,
            List<Long> topicIds, final IMCommunity.OnGetBatchUserInfoListListener listener)
    {
        // A null or empty id list fails with code 1003 and sends nothing. Otherwise each id gets
        // its own entry with the shared status, count and page number.
        if (topicIds != null && topicIds.size() > 0)
        {
            List<DynamicStatsExt> list = new ArrayList<DynamicStatsExt>();
            for (int i = 0; i < topicIds.size(); ++i)
            {
                DynamicStatsExt dit = new DynamicStatsExt();
                dit.setCommunityId(topicIds.get(i).longValue());
                dit.setStatus(status);
                dit.setCount(count);
                dit.setPageNo(pageNo);
                // Batch entries start from time 0; only the single-topic path reads a stored time.
                dit.setTimestamp(0L);

                list.add(dit);
            }

            // isList true routes the result to the batch listener; the single-listener slot is
            // null.
            postBatchUserInfo(true, list, listener, null);
        }
        else
        {
            if (listener != null)
            {
                listener.onFailure(1003, "communityIdList is null");
            }
        }
    }

    /**
     * 获取单个动态的赞操作人列表
     * <p/>
     * @param count
     * @param status
     * @param pageNo
     * @param topicId
     * @param listener
     */
    public static void getUserInfo(int count, int status, int pageNo,
            long topicId, final IMCommunity.OnGetUserInfoListListener listener)
    {
        List<DynamicStatsExt> list = new ArrayList<DynamicStatsExt>();
        DynamicStatsExt dit = new DynamicStatsExt();
        dit.setCommunityId(topicId);
        dit.setStatus(status);
        dit.setCount(count);
        dit.setPageNo(pageNo);

        long oldTime = 0;
        String localPath = LastTimeFileHelper
                .buildLocalPath(new String[] {"CMM"/* community */,
                        "CMMOPLT"/* operator old last time */});
        if (LastTimeFileHelper.ensureFileExists(localPath))
        {
            JSONObject jsonObject = LastTimeFileHelper.readJsonFile(localPath);
            // The operator time is keyed by both topic and status, so each status of one topic
            // keeps its own paging time.
            oldTime = LastTimeFileHelper.getCommunityLastTime(jsonObject,
                    topicId, status);
        }

        dit.setTimestamp(oldTime);
        list.add(dit);

        // isList false with a null batch listener, so OptionListTask answers only through the
        // single listener.
        postBatchUserInfo(false, list, null, listener);
    }
    
    /**
     * 获取动态的赞操作人列表
     * <p/>
     * @param isList
     * @param list
     * @param listener
     * @param singleListener
     */
    private static void postBatchUserInfo(boolean isList,
            List<DynamicStatsExt> list,
            IMCommunity.OnGetBatchUserInfoListListener listener,
            IMCommunity.OnGetUserInfoListListener singleListener)
    {
        // params json object
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("fromuid", IMAppSettings.getInstance().mLastLoginUid);
            jsonObject.put("token",
                    IMAppSettings.getInstance().mLastLoginHttptoken);
            // batchoptreq carries each DynamicStatsExt entry's community id, status, count, page
            // number and timestamp.
            jsonObject.put("batchoptreq",
                    CommunityJsonParser.buildCommunityRequestArray(list));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // 创建并执行任务
        OptionListTask task = new OptionListTask(isList, listener,
                singleListener);

        DTLog.d("getDynamicOptList url: " + hostName() + optUrl + " params:"
                + paramsForLog(jsonObject));
        task.execute(hostName() + optUrl, jsonObject.toString());
    }
    
    
    /**
     * 批量获取话题信息
     * <p/>
     * @param isList
     * @param list
     * @param listListener
     * @param singleListener
     */
    public static void getTopicInfo(boolean isList, List<Long> list,
            IMCommunity.OnGetTopicInfoListListener listListener,
            IMCommunity.OnGetTopicInfoListener singleListener)
    {
        // No empty-list or login check: the ids are sent as given, and every outcome arrives
        // through TopicInfoTask, which picks the list or single listener by isList.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("fromuid", IMAppSettings.getInstance().mLastLoginUid);
            jsonObject.put("token",
                    IMAppSettings.getInstance().mLastLoginHttptoken);
            jsonObject.put("topicids", CommunityJsonParser.toJsonArray(list));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        TopicInfoTask task = new TopicInfoTask(isList, listListener,
                singleListener);
        DTLog.d("getTopicInfo url: " + hostName() + getTopicInfoUrl + " params:"
                + paramsForLog(jsonObject));
        // TopicInfoTask posts this body, then loads the creators' user info before answering.
        task.execute(hostName() + getTopicInfoUrl, jsonObject.toString());
    }
};
