package imsdk.data.recentcontacts;

import am.imsdk.facade.RecentUserChats;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 最近联系人列表模块
 * */
public final class IMMyselfRecentContacts {

	/**
	 * 获取最近联系人列表
	 * @return 返回最近联系人列表，元素为 {@link String} 账号ID
	 * */
	public static ArrayList getUsersList()
	{
		// Raw ArrayList whose elements are String user IDs.
		return RecentUserChats.getRecentUserIDs();
	}

	/**
	 * 获取某个索引所在的最近联系人的账号ID
	 * @param index 该最近联系人在列表的索引
	 * @return 返回该联系人的ID
	 * */
	public static String getUser(int index)
	{
		// Index bounds are handled by RecentUserChats.
		return RecentUserChats.getRecentUserID(index);
	}

	/**
	 * 移除某个最近联系人
	 * @param customUserID 目标用户ID
	 * @return true 移除成功 <br>
	 *         false  移除失败
	 * */
	public static boolean removeUser(String customUserID)
	{
		return RecentUserChats.removeRecentUser(customUserID);
	}

	/**
	 * 设置最近联系人列表数据改变回调接口
	 * @param listener 回调接口
	 * */
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		RecentUserChats.setOnDataChangedListener(listener);
	}

	/**
	 * 获取未读聊天消息总数
	 * @return 返回用户的未读聊天消息总数
	 * */
	public static long getUnreadChatMessageCount()
	{
		// Total across all contacts; the per-user overload gives one conversation's count.
		return RecentUserChats.getTotalUnreadCount();
	}

	/**
	 * 清零所有的未读聊天消息数
	 * @return true 清除成功 <br>
	 *         false  清除失败
	 * */
	public static boolean clearUnreadChatMessage()
	{
		// Clears unread counts for every contact at once.
		return RecentUserChats.clearAllUnread();
	}

	/**
	 * 获取两个人之间的未读聊天消息数目
	 * @param customUserID 目标用户ID
	 * @return 返回两个人之间的未读聊天消息数目
	 * */
	public static long getUnreadChatMessageCount(String customUserID)
	{
		return RecentUserChats.getUnreadCount(customUserID);
	}

	/**
	 * 清零两个人之间未读的聊天消息数
	 * @param customUserID 目标用户ID
	 * @return true 清除成功 <br>
	 *         false  清除失败
	 * */
	public static boolean clearUnreadChatMessage(String customUserID)
	{
		return RecentUserChats.clearUnread(customUserID);
	}
	
	/**
   * 在失败的时候，可以通过此接口获取失败信息
   * @return 输出错误信息
   * */
	public static String getLastError()
	{
	  // Reports the last error recorded by RecentUserChats.
	  return RecentUserChats.getLastError();
	}
}
