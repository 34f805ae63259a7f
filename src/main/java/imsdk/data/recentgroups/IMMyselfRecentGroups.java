package imsdk.data.recentgroups;

import am.lib.common.api.base.ApiBase;
import am.imsdk.facade.RecentGroupChats;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 最近群聊模块
 * */
public final class IMMyselfRecentGroups extends ApiBase
{
    // Public =============================================================
    /**
     * 获取最近群聊列表
     * @return 返回最近群聊列表，List元素为 {@link String} 的群ID
     * */
    public static ArrayList getGroupsList()
    {
        // Raw ArrayList whose elements are String group IDs.
        return RecentGroupChats.getRecentGroupIDs();
    }

    /**
     * 移除某个群
     * @param groupID 待移除群ID
     * @return true 移除成功 <br>
     *         false  移除失败
     * */
    public static boolean removeGroup(String groupID)
    {
        return RecentGroupChats.removeRecentGroup(groupID);
    }

    /**
     * 设置最近群聊列表数据改变回调接口
     * @param listener 回调接口
     * */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        RecentGroupChats.setOnDataChangedListener(listener);
    }

    /**
     * 获取某一群组下总的聊天消息数目。
     * @param groupID  群组ID
     * @return 返回聊天消息的总数目
     * */
    public static int getChatMessageCount(String groupID)
    {
        // Returns int, while the unread counts below are long.
        return RecentGroupChats.getTeamMsgCount(groupID);
    }
    /**
     * 获取某一群的某条聊天消息
     * @param index 对应群的消息列表下的索引
     * @param groupID 需要的群组ID
     * @return 返回群聊消息的对象
     * */
    public static IMGroupChatMessage getGroupChatMessage(String groupID, int index)
    {
        // Parameters are group ID then index, the reverse of the order in the doc comment.
        return RecentGroupChats.getGroupChatMessage(groupID, index);
    }
    
    /**
     * 获取未读聊天消息总数
     * @return 返回用户的未读聊天消息总数
     * */
    public static long getUnreadChatMessageCount()
    {
        // Total across all groups in the recent list.
        return RecentGroupChats.getTotalUnreadCount();
    }
    
    /**
     * 清零所有的未读聊天消息数
     * @return true 清除成功 <br>
     *         false  清除失败
     * */
    public static boolean clearUnreadChatMessage()
    {
        return RecentGroupChats.clearAllUnread();
    }

    /**
     * 清零某个群组未读的聊天消息数
     * @param groupID 目标群ID
     * @return true 清除成功 <br>
     *         false  清除失败
     * */
    public static boolean clearUnreadChatMessage(String groupID)
    {
        return RecentGroupChats.clearUnread(groupID);
    }
    
    /**
   * 在失败的时候，可以通过此接口获取失败信息
   * @return 输出错误信息
   * */
  public static String getLastError()
  {
    // Reports the last error recorded by RecentGroupChats.
    return RecentGroupChats.getLastError();
  }
}
