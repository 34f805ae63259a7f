/*
 * Fetches topic details in two stages. doInBackground posts the JSON body to the given URL and
 * returns the response text only for status 200. onPostExecute, on the main thread, parses the
 * topics, adds each creator uid to a UserInfoLoader and starts it. The loader's done and fail
 * callbacks then deliver the merged list or an error. isList picks which listener gets every
 * outcome, and a null listener means that outcome is dropped.
 */
package am.imsdk.community.dynamic;

import am.imsdk.util.net.HttpExecutor;
import am.imsdk.util.net.HttpResult;
import am.imsdk.community.json.CommunityJsonParser;
import am.imsdk.t.DTLog;
import am.a.a.b.io.AppDataStore;

import android.os.AsyncTask;

import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

/**
 * 获取动态信息
 */
final class TopicInfoTask extends AsyncTask<String, Void, String>
{
    /**
     * 是否是列表
     */
    private final boolean                                isList;

    /**
     * 获取动态列表信息回调监听者
     */
    private final IMCommunity.OnGetTopicInfoListListener listListener;

    /**
     * 获取一条动态信息回调监听者
     */
    private final IMCommunity.OnGetTopicInfoListener     singleListener;

    /**
     * 创建 {@link TopicInfoTask} 实例
     * <p/>
     * @param isList         是否是列表
     * @param listListener   获取动态列表信息回调监听者
     * @param singleListener 获取一条动态信息回调监听者
     */
    TopicInfoTask(boolean isList,
            IMCommunity.OnGetTopicInfoListListener listListener,
            IMCommunity.OnGetTopicInfoListener singleListener)
    {
        super();

        this.isList = isList;
        this.listListener = listListener;
        this.singleListener = singleListener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        // params[0] is the URL and params[1] the JSON body, in the order
        // CommunityRequest.getTopicInfo passes them.
        AppDataStore data = new AppDataStore(params[0]);
        data.addHeader("Content-Type", "application/json");
        data.setContent(params[1]);
        HttpResult ret = HttpExecutor.post(data);

        // A null result or any status other than 200, other 2xx codes included, yields null, which
        // onPostExecute reports as code 1002.
        if (ret != null && ret.getStatusCode() == 200)
        {
            DTLog.d("getTopicInfo code: " + ret.getStatusCode() + " resp:" + ret.getContent());
            return ret.getContent();
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(String respStr)
    {
        if (respStr != null)
        {
            List<CMTopicInfo> list = CommunityJsonParser
                    .parseTopicInfoList(CommunityJsonParser
                            .parseJsonObject(respStr));
            // Requests a collection after parsing; the runtime may ignore the request.
            System.gc();

            // An empty parse result is reported as success with null, not as a failure, in both
            // list and single mode.
            if (list == null || list.size() == 0)
            {
                if (isList)
                {
                    if (listListener != null)
                    {
                        listListener.onSuccess(null);
                    }
                }
                else
                {
                    if (singleListener != null)
                    {
                        singleListener.onSuccess(null);
                    }
                }

                return;
            }

            // get user info
            UserInfoLoader task = new UserInfoLoader();

            for (int i = 0; i < list.size(); ++i)
            {
                // One uid per topic in list order, so a creator of several topics is added once
                // for each.
                task.addUid(list.get(i).getUid());
            }

            // A 30-second limit for the user-info lookup.
            task.timeoutSeconds = 30;
            task.failedListener = new TopicInfoFailCallback(this, isList,
                    listListener, singleListener);
            // The done callback gets both the parsed list and the loader so it can merge them when
            // the lookup completes.
            task.doneEndListener = new TopicInfoDoneCallback(this, list, task,
                    isList, listListener, singleListener);
            task.start();
        }
        else
        {
            if (isList)
            {
                if (listListener != null)
                {
                    // Code 1002 covers every HTTP-stage failure: no result or a non-200 status.
                    listListener.onFailure(1002,
                            "http service error!");
                }
            }
            else
            {
                if (singleListener != null)
                {
                    singleListener.onFailure(1002,
                            "http service error!");
                }
            }
        }
    }
}
