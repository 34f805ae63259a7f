/*
 * Completes a topic-info request once UserInfoLoader has fetched the creators. It merges the
 * parsed topics with the loaded user infos and hands the result to the list or single listener,
 * chosen by isList. TopicInfoTask.onPostExecute builds it with the same topic list and loader it
 * starts.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;
import am.imsdk.community.json.CommunityJsonParser;

import imsdk.data.community.CMTopicInfo;
import imsdk.data.community.IMCommunity;

import java.util.List;

final class TopicInfoDoneCallback implements BaseAction.ActionDoneEndListener
{
    private final IMCommunity.OnGetTopicInfoListener     singleListener;

    /**
     * Raw list of the parsed CMTopicInfo entries, in response order.
     */
    private final List                                   topics;

    private @SuppressWarnings("rawtypes")
    TopicInfoTask                                        owner;

    /**
     * The loader whose userInfos are read on completion; it is kept so the callback can reach its
     * results after the lookup ends.
     */
    private final UserInfoLoader                         task;

    private final boolean                                isList;

    private final IMCommunity.OnGetTopicInfoListListener listListener;

    TopicInfoDoneCallback(@SuppressWarnings("rawtypes") TopicInfoTask owner,
            List list, UserInfoLoader task, boolean isList,
            IMCommunity.OnGetTopicInfoListListener listListener,
            IMCommunity.OnGetTopicInfoListener singleListener)
    {
        this.topics = list;
        this.task = task;
        this.isList = isList;
        this.listListener = listListener;
        this.singleListener = singleListener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActionDoneEnd()
    {
        // attachTopicCreators pairs the topics with task.userInfos, and the list it returns is
        // what the listeners receive.
        List retList = CommunityJsonParser.attachTopicCreators(topics,
                task.userInfos);

        if (isList)
        {
            if (listListener != null)
            {
                listListener.onSuccess(retList);
            }
        }
        else
        {
            if (singleListener != null)
            {
                // Single mode takes the first entry. TopicInfoTask starts the loader only when the
                // parsed topic list is non-empty.
                singleListener.onSuccess((CMTopicInfo) retList.get(0));
            }
        }
    }
}
