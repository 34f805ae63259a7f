package imsdk.data.relations;

import am.imsdk.facade.RelationsManager;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 好友模块
 * */
public final class IMMyselfRelations
{
    /**
     * 好友事件监听接口
     * */
    public static interface OnRelationsEventListener
    {
        /**
         * 好友模块初始化完成后调用
         * */
        public void onInitialized();
        
        /**
         * 接收到对方发送的好友请求时调用
         * @param fromCustomUserID 请求方的账号ID
         * @param describeText 好友请求的描述文本
         * @param relationsRequestTimestamp 好友请求时间
         * */
        public void onReceiveFriendRequest(String fromCustomUserID, String describeText, long relationsRequestTimestamp);
        
        /**
         * 接收到对方同意好友请求时调用
         * @param fromCustomUserID 发送的同意者的账号ID
         * @param relationsRequestTimestamp 好友请求时间
         * */
        public void onReceiveAgreeToFriendRequest(String fromCustomUserID, long relationsRequestTimestamp);
        
        /**
         * 接收到对方拒绝好友请求时调用
         * @param fromCustomUserID 发送的拒绝者的账号ID
         * @param describeText 好友请求的拒绝的描述文本
         * @param relationsRequestTimestamp 好友请求时间
         * */
        public void onReceiveRejectToFriendRequest(String fromCustomUserID, String describeText, long relationsRequestTimestamp);

        /**
         * 相互添加为好友时调用
         * @param withCustomUserID 对方账号ID
         * @param relationsRequestTimestamp 好友请求时间
         * */
        public void onBuildFriendshipWithUser(String withCustomUserID, long relationsRequestTimestamp);
    }
    
    /**
     * 获取好友模块是否初始化
     * */
    public static boolean isInitialized()
    {
        // Friends and blacklist data depend on this module having finished initialising.
        return RelationsManager.isInitialized();
    }
    
    /**
     * 设置好友模块初始化完成回调接口
     * @param listener 初始化完成回调接口
     * */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        RelationsManager.setOnInitializedListener(listener);
    }
    
    /**
     * 设置好友列表改变的回调
     * @param listener 回调监听器
     * */
    public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        // Fires only for friends list changes; setOnDataChangedListener covers both lists.
        RelationsManager.setOnFriendsListDataChangedListener(listener);
    }
    
    /**
     * 设置黑名单列表改变的回调
     * @param listener 回调监听器
     * */
    public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        RelationsManager.setOnBlacklistDataChangedListener(listener);
    }
    
    /**
     * 设置好友列表和黑名单列表改变的回调
     * @param listener 回调监听器
     * */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        // Covers both friends and blacklist changes, unlike the two single-list setters above.
        RelationsManager.setOnDataChangedListener(listener);
    }
    
    /**
     * 设置好友事件监听器
     * @param listener 好友事件监听器
     * */
    public static void setOnRelationsEventListener(OnRelationsEventListener listener)
    {
        // Friend request events and initialisation completion arrive on this one listener.
        RelationsManager.setOnRelationsEventListener(listener);
    }
    
    /**
     * 获取好友列表
     * @return 获取好友列表
     * */
    public static ArrayList getFriendsList()
    {
        // Raw ArrayList returned straight from the manager.
        return RelationsManager.getFriendsList();
    }
    
    /**
     * 获取黑名单列表
     * @return 获取黑名单列表
     * */
    public static ArrayList getBlacklist()
    {
        return RelationsManager.getBlacklist();
    }
    
    /**
     * 判断某一个用户是否为本用户的好友
     * @param customUserID 目标用户账号ID
     * @return true 为好友 <br>
     *         false 不为好友
     * */
    public static boolean isMyFriend(String customUserID)
    {
        // Answers from the manager's local state without a server request.
        return RelationsManager.isFriend(customUserID);
    }
    
    /**
     * 判断某一个用户是否已经被加入了黑名单
     * @param customUserID 目标用户账号ID
     * @return true 在黑名单 <br>
     *         false 不在黑名单
     * */
    public static boolean isMyBlacklistUser(String customUserID)
    {
        return RelationsManager.isBlacklistUser(customUserID);
    }
    
    /**
     * 给某一用户发送添加好友请求
     * @param customUserID 账号ID
     * @param text 描述信息，用于验证
     * @param timeoutInMilliseconds 超时时间(单位毫秒)
     * @param listener 回调接口
     * @return 任务ID
     * */
    public static long sendFriendRequest(String customUserID, String text, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // Returns the manager's task ID, which identifies this request.
        return RelationsManager.sendFriendRequest(customUserID, text, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 同意好友的请求
     * @param customUserID 账号ID
     * @param timeoutInMilliseconds 超时时间(单位毫秒)，未被使用
     * @param listener 回调接口
     * @return 任务ID
     * */
    public static long agreeToFriendRequest(String customUserID, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // The timeout argument is not passed on; agreeing uses whatever the manager does without
        // one.
        return RelationsManager.agreeToFriendRequest(customUserID, listener);
    }
    
    /**
     * 拒绝好友的请求
     * @param customUserID 账号ID
     * @param text 描述信息
     * @param timeoutInMilliseconds 超时时间(单位毫秒)
     * @param listener 回调接口
     * @return 任务ID
     * */
    public static long rejectToFriendRequest(String customUserID, String text, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // Takes a description text, which the other side gets in onReceiveRejectToFriendRequest.
        return RelationsManager.rejectFriendRequest(customUserID, text, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 从好友列表中移除某一用户
     * @param customUserID 账号ID
     * @param timeoutInMilliseconds 超时时间(单位毫秒)
     * @param listener 回调接口
     * @return 任务ID
     * */
    public static long removeUserFromFriendsList(String customUserID, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // The result is reported through the listener; the return value is only the task ID.
        return RelationsManager.removeFriend(customUserID, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 将某一用户移动到黑名单去
     * @param customUserID 账号ID
     * @param timeoutInMilliseconds 超时时间(单位毫秒)
     * @param listener 回调接口
     * @return 任务ID
     * */
    public static long moveUserToBlacklist(String customUserID, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // Moves the user to the blacklist; isMyBlacklistUser reflects the change once the manager
        // has applied it.
        return RelationsManager.moveToBlacklist(customUserID, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 将某一用户移除出黑名单
     * @param customUserID 账号ID
     * @param timeoutInMilliseconds 超时时间(单位毫秒)
     * @param listener 回调接口
     * @return 任务ID
     * */
    public static long removeUserFromBlacklist(String customUserID, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // Takes the same timeout and listener as the other list changes.
        return RelationsManager.removeFromBlacklist(customUserID, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 在失败的时候，可以通过此接口获取失败信息
     * @return 输出错误信息
     * */
    public static String getLastError()
    {
        // Reports the last error recorded by RelationsManager.
        return RelationsManager.getLastError();
    }
}
