/*
 * Adapts a BaseAction failure callback to a topics listener, passing the message through unchanged
 * and ignoring the call when the listener is null.
 */
package am.imsdk.community.dynamic;

import am.imsdk.action.BaseAction;

import imsdk.data.community.IMCommunity;

/**
 * Reports a failed creator lookup for a topic page with code 1001.
 */
final class TopicsFailureHandler implements BaseAction.ActionFailedListener {
    /**
     * May be null; onActionFailed then does nothing.
     */
    private final IMCommunity.OnGetDynamicTopicsListener listener;

    TopicsFailureHandler(DynamicTopicsTask owner, IMCommunity.OnGetDynamicTopicsListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onActionFailed(String errorMsg) {
        if (listener != null) {
            listener.onFailure(1001, errorMsg);
        }
    }
}
