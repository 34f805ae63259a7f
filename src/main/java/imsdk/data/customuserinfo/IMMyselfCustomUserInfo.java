/*
 * Static facade over CustomUserInfoFacade for the current user's own custom info string. It covers
 * checking and awaiting initialization, reading the cached value, committing a new value
 * asynchronously and reading the last error. Each method forwards its arguments unchanged and
 * returns the facade's result.
 */
package imsdk.data.customuserinfo;

import am.imsdk.facade.CustomUserInfoFacade;

import imsdk.data.IMMyself;

/**
 * SDK公共接口
 */
public final class IMMyselfCustomUserInfo
{
    /**
     * 自定义用户信息初始化是否完成
     * 
     * @return true，完成，false未完成
     */
    public static boolean isInitialized()
    {
        return CustomUserInfoFacade.isCustomUserInfoInited();
    }
    
    /**
     * 自定义用户信息初始化完成通知
     * 
     * @param listener
     *            自定义用户信息初始化完成回调
     */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
        CustomUserInfoFacade.setInitializedListener(listener);
    }
    
    /**
     * 获取自定义用户信息
     */
    public static String get()
    {
        return CustomUserInfoFacade.getCustomUserInfo();
    }
    
    /**
     * 提交自定义用户信息到服务器
     * 
     * @param newCustomUserInfo 自定义用户信息。
     *            内容没有格式要求，
     *            比如可以是“{"population":942503, "position":{"x":3,"y":3}, "name":"北京"}”。
     * 
     * 推荐使用JSON格式的自定义信息。
     * @param listener 异步完成回调
     */
    public static long commit(String newCustomUserInfo, IMMyself.OnActionListener listener)
    {
        // The returned long comes straight from updateCustomUserInfo; success or failure arrives
        // later through listener.
        return CustomUserInfoFacade.updateCustomUserInfo(newCustomUserInfo, listener);
    }
    
    /**
     * 获取上一步操作的内部错误
     * 
     * @return 错误信息
     */
    public static String getLastError()
    {
        return CustomUserInfoFacade.getLastError();
    }
}
