package imsdk.data.nickname;

import am.imsdk.facade.NicknameManager;

import imsdk.data.IMMyself;

/**
 * 昵称操作模块
 * */
public final class IMSDKNickname
{
    /**
     * 获取昵称模块是否已初始化
     * */
    public static boolean isInitialized()
    {
        // Readiness of this module is taken from the custom user info initialisation state.
        return NicknameManager.isCustomUserInfoInited();
    }
    
    /**
     * 设置昵称模块初始化完成的监听器
     * @param listener 初始化完成的回调接口
     * */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        NicknameManager.setInitializedListener(listener);
    }
    
    /**
     * 获取用户的昵称
     * @return 昵称
     * */
    public static String get()
    {
        // Uses the logged-in user's ID, so the result depends on IMMyself.getCustomUserID at call
        // time.
        return NicknameManager.getNickname(IMMyself.getCustomUserID());
    }
    
    /**
     * 获取某用户的昵称
     * @param customUserID 用户ID
     * @return 昵称
     * */
    public static String get(String customUserID)
    {
        return NicknameManager.getNickname(customUserID);
    }
    
    /**
     * 向服务器请求某用户的昵称
     * @param customUserID 用户ID
     * @param timeoutInMilliseconds 网络请求超时时间(毫秒)
     * @param listener 请求完成后的回调接口
     * */
    public static void request(String customUserID, long timeoutInMilliseconds, IMMyself.OnActionResultListener listener)
    {
        // Fetches from the server; get reads the locally held value without a request.
        NicknameManager.requestNickname(customUserID, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 向服务器请求本用户的昵称
     * @param timeoutInMilliseconds 网络请求超时时间(毫秒)
     * @param listener 请求完成后的回调接口
     * */
    public static void request(long timeoutInMilliseconds, IMMyself.OnActionResultListener listener)
    {
        // Same request as above, with the current user's ID filled in.
        NicknameManager.requestNickname(IMMyself.getCustomUserID(), timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 更新用户的昵称到服务器
     * @param nickname 待上传的昵称
     * @param timeoutInMilliseconds 网络请求超时时间(毫秒)
     * @param listener 操作完成后的回调
     * */
    public static void commit(String nickname, long timeoutInMilliseconds, IMMyself.OnActionListener listener)
    {
        // Only the current user's nickname can be changed; no user ID is taken.
        NicknameManager.updateNickname(nickname, timeoutInMilliseconds / 1000, listener);
    }
    
    /**
     * 在失败的时候，可以通过此接口获取失败信息
     * @return 输出错误信息
     * */
    public static String getLastError()
    {
        return NicknameManager.getLastError();
    }
}
