package imsdk.data.group;

import am.imsdk.facade.GroupManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * 当前用户的群信息
 */
public final class IMMyselfGroup
{
    /**
     * 群组聊天功能是否已经初始化好
     * 
     * @return true，完成，false未完成
     */
    public static boolean isInitialized()
    {
        // Must be true before the group calls below can succeed. IMGroupInfo requests check the
        // group-info state separately.
        return GroupManager.isGroupReady();
    }
    
    /**
     * 群组聊天功能初始化完成通知
     * 
     * @param listener
     *            群组聊天功能初始化完成回调
     */
    public static void setOnInitializedListener(final IMMyself.OnInitializedListener listener)
    {
    	// Delegates to GroupManager; whether several listeners are kept is decided there.
    	GroupManager.setInitializedListener(listener);
    }
    
    /**
     * 群组数据变化回调
     * 
     */
    public static interface OnGroupEventsListener 
    {
    	/**
    	 * 首次初始化群，组数据完成
    	 */
        void onInitialized();
        
        /**
         * 群被创建群主删除
         * 
         * @param groupID 群ID
         * @param groupOwnerCustomUserID 群创建者
         * @param seq SDK内部使用
         */
        void onGroupDeletedByUser(final String groupID, final String groupOwnerCustomUserID, final long seq);
    	
    	/**
    	 * 群名称变化回调
    	 * 
    	 * @param groupID 群id
    	 * @param newGroupName 新群名称
    	 * @param seq SDK内部使用
    	 */
        void onGroupNameUpdated(final String groupID, final String newGroupName, final long seq);
        
        /**
         * 群自定义信息变化回调
         * 
         * @param groupID 群id
         * @param customGroupInfo 新的自定义信息
         * @param seq SDK内部使用
         */
        void onCustomGroupInfoUpdated(final String groupID, final String customGroupInfo, final long seq);
        
        /**
         * 群成员变化回调
         * 
         * @param newMemberList 新群成员列表
         * @param groupID 群id
         * @param seq SDK内部使用
         */
        void onGroupMemberUpdated(final ArrayList<String> newMemberList, final String groupID, final long seq);
        
        /**
         * 被加入群回调
         * 
         * @param addedGroupID 加入的群id
         * @param seq SDK内部使用
         */
        void onAddedToGroup(final String addedGroupID, final long seq);
        
        /**
         * 被移除群回调
         * 
         * @param groupID 被移除群id
         * @param removeReason 移除原因
         * @param seq SDK内部使用
         */
        void onRemovedFromGroup(final String groupID, final String removeReason, final long seq);
    }
    
    /**
     * 群消息事件回调读取
     * 
     */
    public static interface OnGroupMessageListener 
    {
    	/**
    	 * 收到群文字消息回调
    	 * 
    	 * @param text 内容
    	 * @param groupID 收到该消息的群ID
    	 * @param fromCustomUserID 发送者的用户ID
    	 * @param sendTimeS 发送时间戳(UNIX时间戳)
    	 */
        void onReceiveText(String text, String groupID, final String fromCustomUserID, final long sendTimeS);
        
        /**
    	 * 收到群自定义消息回调
    	 * 
    	 * @param customMessage 内容
    	 * @param groupID 收到该消息的群ID
    	 * @param fromCustomUserID 发送者的用户ID
    	 * @param sendTimeS 发送时间戳(UNIX时间戳)
    	 */
        void onReceiveCustomMessage(String customMessage, String groupID, final String fromCustomUserID, final long sendTimeS);
        
        /**
    	 * 收到群Bitmap回调
    	 * 
    	 * @param receiveBitmapID Bitmap id
    	 * @param groupID 收到该消息的群ID
    	 * @param fromCustomUserID 发送者的用户ID
    	 * @param sendTimeS 发送时间戳(UNIX时间戳)
    	 */
        void onReceiveBitmapMessage(String receiveBitmapID, String groupID, final String fromCustomUserID, final long sendTimeS);
        
        /**
    	 * 收到群Bitmap的实体内容回调
    	 * 
    	 * @param bm 收到的bitmap数据
    	 * @param groupID 收到该消息的群ID
    	 * @param fromCustomUserID 发送者的用户ID
    	 * @param sendTimeS 发送时间戳(UNIX时间戳)
    	 */
        void onReceiveBitmap(final Bitmap bm, String groupID, final String fromCustomUserID, final long sendTimeS);
        
        /**
    	 * 收到群Bitmap的下载进度回调
    	 * 
    	 * @param percent 下载进度
    	 * @param groupID 收到该消息的群ID
    	 * @param fromCustomUserID 发送者的用户ID
    	 * @param sendTimeS 发送时间戳(UNIX时间戳)
    	 */
        void onReceiveBitmapProgress(final double percent, String groupID, final String fromCustomUserID, final long sendTimeS);
    }
    
    /**
     * 群操作回调
     *
     */
    public static interface OnGroupActionsListener
    {
    	/**
    	 * 操作成功回调
    	 * 
    	 * @param opType 操作类型
    	 * @param seq SDK内部使用
    	 */
        void onActionSuccess(String opType, long seq);
        
        /**
    	 * 操作失败回调
    	 * 
    	 * @param opType 操作类型
    	 * @param ret 具体错误说明
    	 * @param seq SDK内部使用
    	 */
        void onActionFailure(String opType, String ret, long seq);
    }
    
    /**
     * 群组数据变化事件监听
     * 
     * @param listener
     *            群组事件的回调
     */
    public static void setOnGroupEventsListener(OnGroupEventsListener listener)
    {
    	// Each setter here forwards to GroupManager, which decides whether a listener is replaced
    	// or added.
    	GroupManager.setGroupEventsListener(listener);
    }
    
    /**
     * 群消息事件监听
     * 
     * @param listener
     *            群消息事件监听回调
     */
    public static void setOnGroupMessageListener(OnGroupMessageListener listener)
    {
    	GroupManager.setGroupMessageListener(listener);
    }
    
    /**
     * 群操作回调
     * 
     * @param listener
     * 			  群操作回调接口
     */
    public static void setOnGroupActionsListener(OnGroupActionsListener listener)
    {
    	GroupManager.setGroupActionsListener(listener);
    }
    
    /**
     * 获取我的群列表
     * 
     * @return 我加入的群组ID列表
     */
    public static ArrayList getMyGroupsList()
    {    	
    	// Returns a raw ArrayList of group ID strings from GroupManager.
    	return GroupManager.getGroupIDs();
    }
    
    /**
     * 获取我作为群主的群列表
     * 
     * @return 我作为群主的群组ID列表
     */
    public static ArrayList getMyOwnGroupIDList()
    {
    	// Owned groups are a subset of the list returned by getMyGroupsList.
    	return GroupManager.getOwnedGroupIDs();
    }
    
    // 判断一个群ID是否在我的群列表中
    public static boolean isGroupInMyList(String groupID)
    {
    	// Membership is checked against GroupManager's local list only.
    	return GroupManager.isInGroup(groupID);
    }
    
    // 是否该群ID是我作为群主的群ID
    public static boolean isMyOwnGroup(String groupID)
    {
    	return GroupManager.isOwnedGroup(groupID);
    }
    
    /**
     * 创建一个群
     * 
     * @param groupName 群名称
     * @param listener 异步请求完成回调，参数是返回的群id
     */
    public static long createGroup(String groupName, IMMyself.OnActionResultListener listener)
    {
    	// The new group ID is delivered to the listener, not in the return value.
    	return GroupManager.createGroup(groupName, listener);
    }
    
    /**
     * 删除一个指定群
     * 
     * @param groupID 群ID
     * @param listener 异步请求完成回调
     */
    public static long deleteGroup(String groupID, IMMyself.OnActionListener listener)
    {
    	// Deleting goes through GroupManager.dismissGroup, which removes the group for all
    	// members.
    	return GroupManager.dismissGroup(groupID, listener);
    }

    /**
     * 添加一个群成员
     * 
     * @param groupID 群ID
     * @param memberCustomUserID 该群的成员ID
     * @param listener 异步请求完成回调
     */
    public static long addMember(String groupID, String memberCustomUserID, IMMyself.OnActionListener listener)
    {
    	return GroupManager.addMember(memberCustomUserID, groupID, listener);
    }

    /**
     * 删除一个群成员
     * 
     * @param groupID 群ID
     * @param memberCustomUserID 该群的成员ID
     * @param listener 异步请求完成回调
     */
    public static long removeMember(String groupID, String memberCustomUserID, IMMyself.OnActionListener listener)
    {
    	return GroupManager.removeMember(memberCustomUserID, groupID, listener);
    }
    
    /**
     * 发送文字给指定群ID的所有人
     * 
     * @param groupID 要接收消息的群ID
     * @param text 文字内容
     * @param listener 异步请求完成回调
     */
    public static long sendText(String groupID, String text, IMMyself.OnActionListener listener)
    {
    	return GroupManager.sendText(text, groupID, listener);
    }
    
    /**
     * Records a voice clip for groupID; pair each call with stopRecording.
     */
    public static boolean startRecording(String groupID)
    {
    	return GroupManager.startAudioRecording(groupID);
    }
    
    public static long stopRecording(boolean isSend, long timeoutSeconds, final IMMyself.OnActionListener listener)
    {
    	// isSend false discards the recording; true sends it to the group chosen in
    	// startRecording.
    	return GroupManager.stopAudioRecording(isSend, timeoutSeconds, listener);
    }
    
    /**
     * 发送Bitmap给指定群ID的所有人
     * 
     * @param bm 要分享的bitmap
     * @param groupID 要接收消息的群ID
     * @param timeoutSeconds 操作超时秒数
     * @param listener
     *            异步请求进度回调
     */
    public static long sendBitmap(final Bitmap bm, String groupID, long timeoutSeconds, final IMMyself.OnActionProgressListener listener)
    {
    	// The listener receives progress updates as well as the final result.
    	return GroupManager.sendBitmap(bm, groupID, timeoutSeconds, listener);
    }
    
    /**
     * 离开群组
     * 
     * @param groupID 要离开的群ID
     * @param listener 异步请求完成回调
     */
    public static long quitGroup(String groupID, IMMyself.OnActionListener listener)
    {
    	return GroupManager.quitGroup(groupID, listener);
    }
    
    /**
     * 取群发送消息时间
     * 
     * @return 时间（1970年至现在毫秒数）
     */
    public static long getLastSendTextTimeMillis()
    {
    	// Milliseconds since 1970, unlike the second-based values returned by the send methods.
    	return GroupManager.getLastSendTime();
    }
    
    /**
     * 获取上一步操作的内部错误
     * 
     * @return 错误信息
     */
    
    public static String getLastError()
    {
    	// Holds only the most recent GroupManager error.
    	return GroupManager.getLastError();
    }
}
