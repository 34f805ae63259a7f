package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;
import am.imsdk.community.json.CommunityJsonParser;

import imsdk.data.community.IMCommunity;

import java.util.List;

/**
 * Once the topic creators are loaded, joins them onto the topics and reports the page; the page is
 * the last one when the server's end_time is 0 or below.
 */
final class TopicsSuccessHandler implements BaseAction.ActionDoneEndListener {
    private final List topics;
    private final UserInfoLoader loader;
    private final IMCommunity.OnGetDynamicTopicsListener listener;
    private final long endTime;

    /**
     * owner is not kept, and topics stays a raw list, hence the unchecked warning below.
     */
    TopicsSuccessHandler(DynamicTopicsTask owner, List topics, UserInfoLoader loader,
                         IMCommunity.OnGetDynamicTopicsListener listener, long endTime) {
        this.topics = topics;
        this.loader = loader;
        this.listener = listener;
        this.endTime = endTime;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onActionDoneEnd() {
        if (listener != null) {
            // With a null listener nothing is reported, and the creators are not joined. An end
            // time of 0 gives isOver true.
            listener.onSuccess(CommunityJsonParser.attachTopicCreators(topics, loader.userInfos), endTime <= 0);
        }
    }
}
