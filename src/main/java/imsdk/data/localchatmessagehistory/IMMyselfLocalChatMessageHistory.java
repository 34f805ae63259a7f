package imsdk.data.localchatmessagehistory;

import am.imsdk.facade.ChatHistoryHelper;

import imsdk.data.IMMyself;

/**
 * 用户(自己)的本地两个人之间的聊天记录列表
 * */
public final class IMMyselfLocalChatMessageHistory
{
    /**
     * 获取两个人之间某一条聊天记录
     * @param customUserID 目标用户账号ID
     * @param index 聊天记录索引
     * @return 返回对应索引的聊天记录
     * */
    public static IMChatMessage getChatMessage(String customUserID, int index)
    {
        // Index meaning and out-of-range handling are left to ChatHistoryHelper.
        return ChatHistoryHelper.getChatMessage(customUserID, index);
    }
    
    /**
     * 获取两个人之间的最后一条聊天记录
     * @param customUserID 目标用户ID
     * @return 返回最后一条聊天记录
     * */
    public static IMChatMessage getLastChatMessage(String customUserID)
    {
        // The "last" message is fetched through getFirstChatMessage, so the helper's first entry
        // is the newest one.
        return ChatHistoryHelper.getFirstChatMessage(customUserID);
    }
    
    /**
     * 获取两个人之间聊天记录的总数目
     * @param customUserID 目标用户ID
     * @return 返回聊天记录的总数目
     * */
    public static long getChatMessageCount(String customUserID)
    {
        return ChatHistoryHelper.getChatMessageCount(customUserID);
    }
    
    /**
     * 移除两个人之间的所有聊天记录
     * @param customUserID 目标用户ID
     * */
    public static void removeAllChatMessage(String customUserID)
    {
        // Clears the whole history with this user; there is no per-message removal here.
        ChatHistoryHelper.removeChatHistory(customUserID);
    }
    
    /**
     * 在失败的时候，可以通过此接口获取失败信息
     * @return 输出错误信息
     * */
    public static String getLastError()
    {
        return ChatHistoryHelper.getLastError();
    }
    
    /**
     * 下载表情文件
     * */
    public static void downloadExpressionFile(IMMyself.OnActionDownloadProgressListener listener)
    {
        // The listener is passed straight to the helper; this method has no return value for
        // tracking the download.
        ChatHistoryHelper.downloadFile(listener);
    }
}
