package imsdk.data.customuserinfo;

import am.imsdk.facade.CustomUserMgr;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.List;

/**
 * SDK公共接口
 */
public final class IMSDKCustomUserInfo 
{

	/**
	 * 获取自定义用户信息
	 * 
	 * @param customUserID 用户id
	 * @return IMUser类
	 */
	public static IMUser getIMUser(String customUserID)
	{
		// Reads from CustomUserMgr's local data; call request() first to refresh it from the
		// server.
		return CustomUserMgr.getCustomUser(customUserID);
	}
	
	/**
	 * 用户信息修改回调接口
	 * 
	 * @param customUserID
	 *            用户id
	 * @param listener
	 *            数据修改回调
	 */
	public static void addOnDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
	{
		// Listeners are registered per user ID, but removal takes only the listener.
		CustomUserMgr.addDataChangedListener(customUserID, listener);
	}
	
	/**
	 * 取消用户信息修改回调接口
	 * 
	 * @param listener
	 *            数据修改回调
	 */
	public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		// Removal is by listener alone, so one call may drop that listener for every user ID it
		// was added under.
		CustomUserMgr.removeDataChangedListener(listener);
	}
	
	/**
	 * 获取指定用户自定义信息
	 * 
	 * @param customUserID 用户id
	 * @return 自定义信息json串
	 */
	public static String get(String customUserID)
	{
		// Returns the cached info; it can be stale until a request() completes.
		return CustomUserMgr.getCustomUserInfo(customUserID);
	}
	
	/**
	 * 请求指定用户自定义信息刷新
	 * 
	 * @param customUserID 用户id
	 * @param listener 异步完成回调
	 */
	public static long request(String customUserID, IMMyself.OnActionListener listener)
	{
		// The listener is told when the refresh finishes; read the new value with get()
		// afterwards.
		return CustomUserMgr.requestUserInfoUpdate(customUserID, listener);
	}
	
	/**
	 * 获取上一步操作的内部错误
	 * 
	 * @return 错误信息
	 */
	public static String getLastError()
	{
		return CustomUserMgr.getLastError();
	}

    /**
     * （静态方法）判断指定id代表的用户id是否存在
     * 
     * @param customUserIDToQuery 待查询用户id
     * @param listener 查询回调接口
     */
    public static void checkCustomUserIDExist(
            String customUserIDToQuery, IMMyself.OnCheckCIDExistActionListener listener) 
    {
        // The existence check is delegated entirely to CustomUserMgr; the result is delivered to
        // the listener.
        CustomUserMgr.checkCustomUserIdExist(customUserIDToQuery, listener);
    }

    /**
     * （静态方法）批量判断指定id代表的用户id是否存在
     *
     * @param customUserIDsToQuery 待查询用户id列表
     * @param listener 查询回调接口
     */
    public static void checkCustomUserIDExist(
            List<String> customUserIDsToQuery,
            IMMyself.OnBatchCheckCIDExistActionListener listener)
    {
        // Batch form of the existence check; the IDs list is passed through unchanged.
        CustomUserMgr.batchCheckCustomUserIdExist(customUserIDsToQuery, listener);
    }

}
