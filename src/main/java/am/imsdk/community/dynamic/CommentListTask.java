/*
 * Fetches comment lists over HTTP on a background thread, then loads the comment writers' user
 * info before reporting to a listener. doInBackground posts the JSON body and returns the response
 * text only on status 200; onPostExecute parses it into topics, saves the last time for
 * single-topic paging, and starts a UserInfoLoader for every comment uid. isList picks which of
 * the two listeners gets each result, and failure routes errors the same way.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;
import am.imsdk.cache.LastTimeFileHelper;
import am.imsdk.community.json.CommunityJsonParser;
import am.imsdk.t.DTLog;
import am.imsdk.util.net.HttpExecutor;
import am.imsdk.util.net.HttpResult;
import am.a.a.b.io.AppDataStore;

import android.os.AsyncTask;

import imsdk.data.community.CMCommInfo;
import imsdk.data.community.CMTopicCommInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

import org.json.JSONObject;

/**
 * 获取评论列表：批量（每个话题一页）或单个话题的下一页
 */
final class CommentListTask extends AsyncTask<String, Void, String>
{
    /**
     * 是否是批量
     */
    private final boolean                                    isList;

    /**
     * Used only when isList is true; may be null, and then results are dropped.
     */
    private final IMCommunity.OnGetBatchCommInfoListListener listListener;

    /**
     * Used only when isList is false; may be null, and then results are dropped.
     */
    private final IMCommunity.OnGetCommInfoListListener      singleListener;

    CommentListTask(boolean isList,
            IMCommunity.OnGetBatchCommInfoListListener listListener,
            IMCommunity.OnGetCommInfoListListener singleListener)
    {
        super();

        this.isList = isList;
        this.listListener = listListener;
        this.singleListener = singleListener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        // params[0] is the URL, params[1] the JSON body
        AppDataStore data = new AppDataStore(params[0]);
        data.addHeader("Content-Type", "application/json");
        data.setContent(params[1]);
        // A null result or any status other than 200 makes this method return null, which
        // onPostExecute reports as error 1002.
        HttpResult ret = HttpExecutor.post(data);

        if (ret != null && ret.getStatusCode() == 200)
        {
            DTLog.d("getCommentList resp:" + ret.getContent());
            return ret.getContent();
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(String respStr)
    {
        if (respStr == null)
        {
            failure(1002, "http service error!");
            return;
        }

        final List<CMTopicCommInfo> topics = CommunityJsonParser
                .parseCommentLists(respStr);

        // No topics (null or an empty list) counts as success with no data: the batch listener
        // gets null, the single listener gets null with true in the flag that otherwise carries
        // isOver().
        if (topics == null || topics.size() == 0)
        {
            if (isList)
            {
                if (listListener != null)
                {
                    listListener.onSuccess(null);
                }
            }
            else if (singleListener != null)
            {
                singleListener.onSuccess(null, true);
            }

            return;
        }

        // Single mode reads only topics.get(0), so it relies on the reply holding the one
        // requested topic first.
        if (!isList)
        {
            // the next page of this topic starts where this one ends
            String path = LastTimeFileHelper.buildLocalPath(new String[] {"CMM", "CMMCOLT"});
            // If the file cannot be created the last time is not saved, but the comments are still
            // delivered below.
            if (LastTimeFileHelper.ensureFileExists(path))
            {
                JSONObject updated = LastTimeFileHelper.putTopicLastTime(
                        LastTimeFileHelper.readJsonFile(path),
                        topics.get(0).getTopicId(), topics.get(0).getEnd_time());
                // A null from putTopicLastTime skips the write, keeping the file's earlier
                // content.
                if (updated != null)
                {
                    LastTimeFileHelper.writeTextFile(path, updated.toString());
                }
            }
        }

        // get the comment writers
        final UserInfoLoader task = new UserInfoLoader();

        for (CMTopicCommInfo topic : topics)
        {
            for (CMCommInfo comm : topic.getComminfoList())
            {
                // Uids are added per comment, so a writer of three comments is added three times.
                task.addUid(comm.getUid());
            }
        }

        // If the lookup fails, the listener gets error 1001 with the loader's message and receives
        // none of the parsed comments.
        task.timeoutSeconds = 30;
        task.failedListener = new BaseAction.ActionFailedListener()
        {
            @Override
            public void onActionFailed(String errorMsg)
            {
                failure(1001, errorMsg);
            }
        };
        task.doneEndListener = new BaseAction.ActionDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                // Writers are attached only once the loader finishes, so listeners get comments
                // with creator info taken from task.userInfos.
                CommunityJsonParser.attachCreatorsToTopicComms(topics, task.userInfos);

                if (isList)
                {
                    if (listListener != null)
                    {
                        listListener.onSuccess(topics);
                    }
                }
                else if (singleListener != null)
                {
                    singleListener.onSuccess(topics.get(0).getComminfoList(),
                            topics.get(0).isOver());
                }
            }
        };
        task.start();
    }

    /**
     * Sends the error to whichever listener isList selects; with that listener null the error is
     * dropped.
     */
    private void failure(int errorCode, String errorInfo)
    {
        if (isList)
        {
            if (listListener != null)
            {
                listListener.onFailure(errorCode, errorInfo);
            }
        }
        else if (singleListener != null)
        {
            singleListener.onFailure(errorCode, errorInfo);
        }
    }
}
