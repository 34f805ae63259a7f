/*
 * Sends and receives custom user-to-user messages. When the class loads, a static initializer
 * subscribes once to the "IMReceiveCustomMessage" notification. It forwards only received Custom
 * or CustomViewText messages addressed to the logged-in user, and only to the single listener
 * stored by setOnReceiveCustomMessageListener. A plain sendText validates the ID and text, applies
 * a one-second rate limit held in a static timestamp, and saves the message and the recipient's
 * history as unsent. It then starts a UserMsgUploadTask whose success marks the history entry as
 * sent. Custom-view text and the tips variants go to IMLoginManager instead.
 */
package imsdk.data.custommessage;

import am.imsdk.action.BaseAction;
import am.imsdk.msgsend.UserMsgUploadTask;
import am.imsdk.facade.IMLoginManager;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

/**
 * 自定义消息数据
 *
 */
public final class IMMyselfCustomMessage
{
    /**
     * Holds one receive listener only; setting a new one replaces the old, and null stops
     * delivery.
     */
    private static OnReceiveCustomMessageListener sReceiveCustomMessageListener = null;
    /**
     * Milliseconds of the last accepted plain send, shared by every sendText caller; 0 means none
     * yet, so the first send is never throttled.
     */
    private static long sLastSendCustomMessageTime;

    /**
     * 监听收到自定义消息
     */
    static
    {
        // Runs once at class load, so the observer exists before any listener is set; messages
        // arriving while no listener is set pass every check and are simply not delivered.
        DTNotificationCenter.getInstance().addObserver("IMReceiveCustomMessage", new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                if (!(data instanceof IMUserMsg))
                {
                    DTLog.e("!(data instanceof IMUserMsg)");
                    return;
                }

                IMUserMsg userMsg = (IMUserMsg)data;
                // Only messages marked as received are delivered; anything else is logged and
                // ignored.
                if (!userMsg.mIsRecv)
                {
                    DTLog.e("!userMsg.mIsRecv");
                    return;
                }

                if ((userMsg.mUserMsgType != IMUserMsg.UserMsgType.Custom) && (userMsg.mUserMsgType != IMUserMsg.UserMsgType.CustomViewText))
                {
                    DTLog.e("userMsg.mUserMsgType != UserMsgType.Custom,userMsg.mUserMsgType=" + userMsg.mUserMsgType);
                    return;
                }

                // Not being logged in returns silently, unlike the other filters, which log.
                if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.Logined)
                {
                    return;
                }

                if (IMPrivateMyself.getInstance().getUID() == 0)
                {
                    DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
                    return;
                }

                // A zero recipient UID, or one that differs from the current user's UID, means the
                // message is not for this account, so it is not delivered.
                if (userMsg.getToUID() == 0)
                {
                    DTLog.e("userMsg.getToUID() == 0");
                    return;
                }

                if (userMsg.getToUID() != IMPrivateMyself.getInstance().getUID())
                {
                    DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID(),userMsg.getToUID()=" + userMsg.getToUID());
                    return;
                }

                if (IMMyselfCustomMessage.sReceiveCustomMessageListener != null)
                {
                    // sendTimeS is passed straight from the message's mServerSendTime.
                    IMMyselfCustomMessage.sReceiveCustomMessageListener.onReceiveCustomMessage(userMsg.mContent, userMsg.mFromCustomUserID, userMsg.mServerSendTime);
                }
            }
        });
    }

    public static long sendText(String text, String toCustomUserID)
    {
        // Shortcut with no timeout override and no listener, so failures never reach the caller.
        return sendText(text, toCustomUserID, 0, null);
    }

    public static long sendText(boolean isCustomView, String text, String toCustomUserID)
    {
        if (isCustomView){
            // Custom-view text goes to IMLoginManager.sendCustomViewText and skips this class's
            // own validation, rate limit and history steps.
            return IMLoginManager.sendCustomViewText(text, toCustomUserID, 0, null);
        }else{
            return sendText(text, toCustomUserID, 0, null);
        }
    }

    public static long sendText(boolean isCustomView, String text, String toCustomUserID, long timeoutSeconds, IMMyself.OnActionListener listener)
    {
        if (isCustomView){
            return IMLoginManager.sendCustomViewText(text, toCustomUserID, timeoutSeconds, listener);
        }else{
            return sendText(text, toCustomUserID, timeoutSeconds, listener);
        }
    }

    public static long sendTipsText(String text, String toCustomUserID)
    {
        // Stores a notice-type message through saveUnsentMessage; this class starts no upload for
        // it, and the System variant below differs only in the type.
        return IMLoginManager.saveUnsentMessage(IMUserMsg.UserMsgType.IMSDKNotice, text, toCustomUserID);
    }

    public static long sendSystemTipsText(String text, String toCustomUserID)
    {
        return IMLoginManager.saveUnsentMessage(IMUserMsg.UserMsgType.System, text, toCustomUserID);
    }

    /**
     * 发送文字消息给指定的用户ID
     *
     * @param text 文字内容
     * @param toCustomUserID 接收消息的用户id
     * @param timeoutSeconds 超时秒数
     * @param listener 完成回调
     */
    public static long sendText(final String text, final String toCustomUserID, long timeoutSeconds, final IMMyself.OnActionListener listener)
    {
        // Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000. It is returned
        // on every path, including failures.
        long sendTime = System.currentTimeMillis()/1000;
        // Invalid input reports IMParamJudge.getLastError() synchronously on the caller's thread,
        // before anything is saved.
        if (!IMParamJudge.isCustomUserIDLegal(toCustomUserID))
        {
            if (listener != null)
            {
                listener.onFailure(IMParamJudge.getLastError());
            }
            return sendTime;
        }

        if (!IMParamJudge.isIMTextLegal(text))
        {
            if (listener != null)
            {
                listener.onFailure(IMParamJudge.getLastError());
            }
            return sendTime;
        }

        // Rate limit of one send per 1000 ms, so two sends never share the unsent message keyed
        // by recipient and second below.
        if ((sLastSendCustomMessageTime != 0)
                && (System.currentTimeMillis() - sLastSendCustomMessageTime < 1000))
        {
            if (listener != null)
            {
                listener.onFailure("操作太频繁");
            }
            return sendTime;
        }
        // Stamped only after both checks pass, so rejected input does not open a new one-second
        // window.
        sLastSendCustomMessageTime = System.currentTimeMillis();

        // The unsent message is fetched by recipient and sendTime, then filled and saved to file
        // before the history refers to it.
        final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toCustomUserID, sendTime);
        userMsg.mToCustomUserID = toCustomUserID;
        userMsg.mContent = text;
        userMsg.mUserMsgType = IMUserMsg.UserMsgType.Custom;
        userMsg.saveFile();

        // The history is the recipient's conversation, where received custom messages go too.
        final IMUserCustomMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(toCustomUserID);
        // The history first records the entry by client send time as unsent. On upload success the
        // entry is swapped for the sent message and saved again.
        history.insertUnsentUserMsg(userMsg.mClientSendTime);
        history.saveFile();

        final UserMsgUploadTask userMsgUploadTask = new UserMsgUploadTask();
        userMsgUploadTask.doneEndListener = new BaseAction.ActionDoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                history.replaceUnsentUserMsgToSent(userMsg);
                history.saveFile();

                if (listener != null)
                {
                    listener.onSuccess();
                }
            }
        };

        userMsgUploadTask.failedEndListener = new BaseAction.ActionFailedEndListener()
        {
            @Override
            public void onActionFailedEnd(String reason)
            {
                // On failure the history entry stays unsent; only the listener hears the reason.
                if (listener != null)
                {
                    listener.onFailure(reason);
                }
            }
        };

        userMsgUploadTask.userMsg = userMsg;
        // A zero or negative timeout leaves the task's own default in place.
        if (timeoutSeconds > 0){ userMsgUploadTask.timeoutSeconds = timeoutSeconds; }
        // startTime equals the returned value, so a caller can match the return to this send.
        userMsgUploadTask.startTime = sendTime;
        userMsgUploadTask.start();

        return sendTime;
    }
    
    /**
     * 用户收到厂商定义消息回调
     */
    public static interface OnReceiveCustomMessageListener 
    {
        /**
         * 收到厂商定义消息回调
         * 
         * @param text 内容
         * @param fromCustomUserID 发送者的用户id
         * @param sendTimeS 服务器收到消息的时间戳
         */
        void onReceiveCustomMessage(String text, String fromCustomUserID, long sendTimeS);
    }
    
    /**
     * 监听接收厂商定义消息事件
     * 
     * @param listener 接收厂商定义消息的回调
     */
    public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener listener)
    {
        sReceiveCustomMessageListener = listener;
    }
        
}
