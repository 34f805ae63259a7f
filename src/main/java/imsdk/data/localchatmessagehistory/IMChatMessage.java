/*
 * Wraps the message that IMUserMsg.sCreatingUserMsg points to at construction time and gives
 * read-only access to its sender, receiver, text, timestamps, state and direction. Create an
 * instance only while that static is set. Otherwise mUserMsg stays null, and each getter logs an
 * error and returns a default value ("", 0 or false).
 */
package imsdk.data.localchatmessagehistory;

import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.t.DTLog;

/**
 * 聊天消息对象
 * <p>
 * 两个用户之间的聊天记录中保存的消息对象，其状态可以通过 {@link #getState()} 获取。
 * </p>
 * */
public final class IMChatMessage
{
    /**
     * 状态码：聊天消息发送或接收成功
     * */
    public static final int SUCCESS = 0;
    
    /**
     * 状态码：聊天消息发送或接收中
     * */
    public static final int SENDING_OR_RECVING = 1;
    
    /**
     * 状态码：聊天消息发送或接收失败
     * */
    public static final int FAILURE = -1;
    
    /**
     * Holds a reference to the creating message, not a copy, so later changes to that object's
     * fields show up through the getters.
     */
    private IMUserMsg mUserMsg;
    
    public IMChatMessage()
    {
        // The static is read only here, and no setter exists, so an instance built while it is
        // null stays unbound for its whole life.
        if (null == IMUserMsg.sCreatingUserMsg)
        {
            DTLog.e("IMUserMsg.sCreatingUserMsg == null");
            return;
        }
        
        mUserMsg = IMUserMsg.sCreatingUserMsg;
    }
    
    // Public =============================================================
    
    /**
     * 获取该聊天消息的发送方账号ID
     * @return 发送方账号ID
     * */
    public final String getFromCustomUserID()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            return "";
        }
        
        return mUserMsg.mFromCustomUserID;
    }
    
    /**
     * 获取该聊天消息的接收方账号ID
     * @return 接收方的账号ID
     * */
    public final String getToCustomUserID()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            return "";
        }
        
        return mUserMsg.mToCustomUserID;
    }
    
    /**
     * 获取该聊天消息的文本信息
     * <p>
     * 语音消息的文本信息为 "语音消息"，图片消息的文本信息为 "图片消息"
     * </p>
     * @return 文本信息
     * */
    public final String getText()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            return "";
        }
        
        // Audio and photo messages return fixed labels and never their stored mContent. Every
        // other type returns mContent unchanged.
        if (mUserMsg.mUserMsgType == IMUserMsg.UserMsgType.Audio)
        {
            return "语音消息";
        }
        else if (mUserMsg.mUserMsgType == IMUserMsg.UserMsgType.Photo)
        {
            return "图片消息";
        }
        
        return mUserMsg.mContent;
    }
    
    /**
     * 获取该聊天消息发送者客户端发送时间
     * @return 返回时间戳
     * */
    public final long getClientSendTime()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            // An unbound message reports a timestamp of 0, the same fallback that
            // getServerSendTime uses.
            return 0;
        }
        
        return mUserMsg.mClientSendTime;
    }
    
    /**
     * 获取该聊天消息经过服务器的发送时间
     * @return 返回时间戳
     * */
    public final long getServerSendTime()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            return 0;
        }
        
        return mUserMsg.mServerSendTime;
    }
    
    /**
     * 获取该聊天消息的状态
     * @return {@link #SENDING_OR_RECVING} 正在发送或接收中 <br>
     *         {@link #SUCCESS} 发送或接收成功 <br>
     *         {@link #FAILURE} 发送或接收失败
     * */
    public final int getState()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            // The fallback 0 equals SUCCESS, so the state alone cannot tell an unbound message
            // from a successful one.
            return 0;
        }
        
        return mUserMsg.mStatus;
    }
    
    /**
     * 判断这个聊天消息是否由对方发送
     * @return true 当前聊天消息由对方发送给用户 <br>
     *         false 当前消息由用户自己发送
     * */
    public final boolean isReceivedMessage()
    {
        if (null == mUserMsg)
        {
            DTLog.e("mUserMsg == null");
            return false;
        }
        
        return mUserMsg.mIsRecv;
    }
}
