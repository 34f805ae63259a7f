/*
 * Reports a failed creator lookup for a topic-info request. When the UserInfoLoader fails, its
 * message goes to the list or single listener, as chosen by isList, with code 1001.
 * TopicInfoTask.onPostExecute attaches it to the loader it starts.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;

import imsdk.data.community.IMCommunity;

final class TopicInfoFailCallback implements BaseAction.ActionFailedListener
{
    private final IMCommunity.OnGetTopicInfoListener     singleListener;

    private @SuppressWarnings("rawtypes")
    TopicInfoTask                                        task;

    private final IMCommunity.OnGetTopicInfoListListener listListener;

    private final boolean                                isList;

    /**
     * task is accepted but not stored; only the listeners and the isList flag are kept.
     */
    TopicInfoFailCallback(@SuppressWarnings("rawtypes") TopicInfoTask task,
            boolean isList, IMCommunity.OnGetTopicInfoListListener listListener,
            IMCommunity.OnGetTopicInfoListener singleListener)
    {
        this.isList = isList;
        this.listListener = listListener;
        this.singleListener = singleListener;
    }

    @Override
    public void onActionFailed(String errorMsg)
    {
        if (this.isList)
        {
            // A null listener means the failure is dropped without any report.
            if (this.listListener != null)
            {
                // Code 1001 marks a failure in the user-info stage, distinct from the 1002 that
                // TopicInfoTask uses when the HTTP call itself fails.
                this.listListener.onFailure(1001,
                        errorMsg);
            }
        }
        else
        {
            if (this.singleListener != null)
            {
                this.singleListener.onFailure(1001,
                        errorMsg);
            }
        }
    }
}
