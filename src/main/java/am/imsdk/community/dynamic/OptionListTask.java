/*
 * Posts a JSON body to a URL off the main thread, then parses the reply into like or dislike
 * opinion items on the main thread. It loads user info for every uid in those items and reports
 * the result. The isList flag picks the mode: batch mode reports to listListener, single mode
 * reports to singleListener. Single mode also stores the item's end time in a local JSON file
 * keyed by community ID and type before the users load. Every error, from HTTP or from the user
 * loader, goes through failure, which also follows isList.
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

import imsdk.data.community.CMTopicOptInfo;
import imsdk.data.community.CMUserInfo;
import imsdk.data.community.IMCommunity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 获取赞或踩的用户列表：批量（每个对象一页）或单个对象的下一页
 */
final class OptionListTask extends AsyncTask<String, Void, String>
{
    /**
     * 是否是批量
     */
    private final boolean                                    isList;

    /**
     * Used only when isList is true; when null, results and errors of batch mode are dropped
     * silently.
     */
    private final IMCommunity.OnGetBatchUserInfoListListener listListener;

    /**
     * Used only when isList is false; when null, single-mode results and errors are dropped
     * silently.
     */
    private final IMCommunity.OnGetUserInfoListListener      singleListener;

    OptionListTask(boolean isList,
            IMCommunity.OnGetBatchUserInfoListListener listListener,
            IMCommunity.OnGetUserInfoListListener singleListener)
    {
        super();

        this.isList = isList;
        this.listListener = listListener;
        this.singleListener = singleListener;
    }

    /**
     * Runs on the AsyncTask worker thread and expects the URL and the body as the first two
     * execute params.
     */
    @Override
    protected String doInBackground(String... params)
    {
        // params[0] is the URL, params[1] the JSON body
        AppDataStore data = new AppDataStore(params[0]);
        data.addHeader("Content-Type", "application/json");
        data.setContent(params[1]);
        HttpResult ret = HttpExecutor.post(data);

        // A null result and any status other than 200 both return null, which onPostExecute
        // reports as error 1002.
        if (ret != null && ret.getStatusCode() == 200)
        {
            DTLog.d("getOptList resp:" + ret.getContent());
            return ret.getContent();
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(String respStr)
    {
        // A null body means the request failed. It is reported with code 1002, kept apart from the
        // 1001 used for user-loading failures.
        if (respStr == null)
        {
            failure(1002, "http service error!");
            return;
        }

        final List<CMTopicOptInfo> opts;
        if (isList)
        {
            opts = CommunityJsonParser.parseBatchOpts(respStr);
            // An empty or unparsable batch counts as success with null, not as an error, and no
            // user loading starts.
            if (opts == null || opts.size() == 0)
            {
                if (listListener != null)
                {
                    listListener.onSuccess(null);
                }
                return;
            }
        }
        else
        {
            CMTopicOptInfo opt = CommunityJsonParser.parseBatchOpt(CommunityJsonParser
                    .parseJsonObject(respStr));
            // A missing item or a missing user list is reported as a null user list with the over
            // flag true, so the caller stops paging.
            if (opt == null || opt.getUserInfoList() == null)
            {
                if (singleListener != null)
                {
                    singleListener.onSuccess(null, true);
                }
                return;
            }

            // the next page of this item starts where this one ends
            String path = LastTimeFileHelper.buildLocalPath(new String[] {"CMM", "CMMOPLT"});
            // The end time is saved only when the file can be made to exist and
            // putCommunityLastTime returns a JSON object. Otherwise the save is skipped, but the
            // users still load.
            if (LastTimeFileHelper.ensureFileExists(path))
            {
                JSONObject updated = LastTimeFileHelper.putCommunityLastTime(
                        LastTimeFileHelper.readJsonFile(path), opt.getCommunityId(),
                        opt.getNtype(), opt.getEndTime());
                if (updated != null)
                {
                    LastTimeFileHelper.writeTextFile(path, updated.toString());
                }
            }
            // Wrapping the single item in a one-element list lets the loop and the done listener
            // treat both modes alike. The list is immutable.
            opts = Collections.singletonList(opt);
        }

        // get the users
        final UserInfoLoader task = new UserInfoLoader();

        // addUid is called for every user of every item, so a user who shows up in two items is
        // added twice. All uids go to one loader run.
        for (CMTopicOptInfo opt : opts)
        {
            for (CMUserInfo user : opt.getUserInfoList())
            {
                task.addUid(user.getUid());
            }
        }

        task.timeoutSeconds = 30;
        // A loader failure is reported with code 1001 to the listener of the current mode.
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
                // The loaded user infos are attached to the same opts list that was parsed, before
                // either listener sees it.
                CommunityJsonParser.attachOptUserInfos(opts, task.userInfos);

                if (isList)
                {
                    if (listListener != null)
                    {
                        listListener.onSuccess(opts);
                    }
                }
                else if (singleListener != null)
                {
                    // Single mode holds exactly one item, so index 0 is that item; its users and
                    // its isOver flag become the page result.
                    singleListener.onSuccess(opts.get(0).getUserInfoList(),
                            opts.get(0).isOver());
                }
            }
        };
        task.start();
    }

    /**
     * Routes an error to the listener chosen by isList. Nothing happens when that listener is
     * null.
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
