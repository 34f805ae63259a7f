/*
 * Gives static access to custom-user data: synchronous reads of cached profile fields through
 * IMUsersMgr, asynchronous server actions for refreshing a profile and checking whether IDs exist,
 * and per-user change listeners. Listeners are kept in a map from custom user ID to a list of weak
 * references. The static initializer subscribes once to the "CustomUserInfoUpdated" notification
 * and passes each one to the listeners registered for the ID it carries. The read methods need the
 * ID to be mapped already to a nonzero UID. The action methods report failure and success through
 * the caller's listener rather than through return values.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.action.ExtraInfoAction;
import am.imsdk.d.service.CheckCidExistAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customuserinfo.IMUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 自定义用户信息Facade
 */
public final class CustomUserMgr
{
    /**
     * Maps each custom user ID to an ArrayList of WeakReference wrappers around listeners, so a
     * registration alone does not keep a listener alive; a list is created on the first
     * registration for an ID and is never taken out of the map, even after it empties.
     */
    private static HashMap listenersByUserId = new HashMap();
    static
    {
        // Registered once when the class loads; the notification's data must be the custom user ID
        // as a String, and anything else, or an ID that fails the legality check, is logged and
        // dropped.
        DTNotificationCenter.getInstance().addObserver("CustomUserInfoUpdated",
                new Observer()
                {
                    /**
                     * This method is called whenever the observed object is changed. An application calls an
                     * <tt>Observable</tt> object's <code>notifyObservers</code> method to have all the object's
                     * observers notified of the change.
                     *
                     * @param observable the observable object.
                     * @param data the argument passed to the <code>notifyObservers</code> method.
                     */
                    @Override
                    public final void update(Observable observable, Object data)
                    {
                        // The do { } while(false) block lets every check leave with break, so all
                        // rejection paths end at the same point without nested ifs.
                        do
                        {
                            // 断言
                            if(false == (data instanceof String))
                            {
                                DTLog.e("!(data instanceof String)");
                                break;
                            }

                            // 断言
                            final String customUserID = (String) data;
                            if(false == IMParamJudge.isCustomUserIDLegal(customUserID))
                            {
                                DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
                                break;
                            }

                            final ArrayList watchers = (ArrayList) listenersByUserId.get(customUserID);
                            if(watchers == null)
                            {
                                break;
                            }

                            if(0 == watchers.size())
                            {
                                break;
                            }

                            // A copy is walked, so a listener may remove itself while notified.
                            for(Iterator iterator = new ArrayList(watchers).iterator(); iterator.hasNext(); )
                            {
                                final WeakReference weakReference = (WeakReference) iterator.next();
                                // A reference whose listener has been garbage collected returns
                                // null and is skipped here, but the cleared reference stays in the
                                // stored list.
                                final IMSDK.OnDataChangedListener listener = (IMSDK.OnDataChangedListener) weakReference.get();
                                if(listener != null)
                                {
                                    listener.onDataChanged();
                                }
                            }
                        }while(false);
                    }
                });
    }

    // 存放上一个错误码的变量
    private static String lastError;

    /**
     * 获取单个用户信息
     *
     * @param customUserID the custom id of target user to get extra info
     * @return the get user's info
     */
    public static IMUser getCustomUser(String customUserID)
    {
        do
        {
            if(false == IMParamJudge.isCustomUserIDLegal(customUserID))
            {
                break;
            }

            // A UID of 0 means the custom ID has no mapped server user, so there is no cached
            // profile to read and null is returned.
            long uid = IMUsersMgr.getInstance().getUID(customUserID);
            if(0 == uid)
            {
                break;
            }

            final IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
            // Only the ID, location, main photo file ID and nickname are copied into a new IMUser;
            // the custom info string is read separately through getCustomUserInfo.
            final IMUser info = new IMUser();
            info.setCustomUserID(customUserID);
            info.setLatitude(userInfo.getUserLocation().getLatitude());
            info.setLongitude(userInfo.getUserLocation().getLongitude());
            info.setMainPhotoFileID(userInfo.getMainPhotoFileID());
            info.setNickname(userInfo.getNickname());
            return info;
        }while(false);

        return null;
    }


    /**
     * 取得用户资料发生变化的通知
     *
     * @param listener call back listener.
     */
    public static void addDataChangedListener(String customUserID, IMSDK.OnDataChangedListener listener)
    {
        do
        {
            // 断言
            if(false == IMParamJudge.isCustomUserIDLegal(customUserID))
            {
                // In this class only this method writes lastError, so getLastError reports the
                // most recent failed registration and stays null until one occurs.
                CustomUserMgr.lastError = IMParamJudge.getLastError();
                break;
            }

            ArrayList watchers = (ArrayList) listenersByUserId.get(customUserID);
            if(watchers == null)
            {
                watchers = new ArrayList();
                listenersByUserId.put(customUserID, watchers);
            }

            // 如果已经有相同的注册过了，就直接退出
            for(Iterator iterator = watchers.iterator(); iterator.hasNext(); )
            {
                final WeakReference weakReference = (WeakReference) iterator.next();
                // Duplicates are found by identity, not equals: adding the same listener twice for
                // one ID leaves a single entry, while the same listener may still be registered
                // under several IDs.
                if(weakReference.get() == listener)
                {
                    return;
                }
            }

            // 如果压根没有，就创建个弱引用，放到数组里面，防止内存泄露
            watchers.add(new WeakReference(listener));
        }while(false);
    }

    /**
     * 取消用户资料发生变化的通知注册
     *
     * @param listener call back listener.
     */
    public static void removeDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        // Walks the list of every user, so one call unregisters the listener from all IDs it was
        // added for.
        for(Iterator globalIterator = CustomUserMgr.listenersByUserId.entrySet().iterator(); globalIterator.hasNext(); )
        {
            final Map.Entry mapEntry = (Map.Entry) globalIterator.next();
            final ArrayList watchers = (ArrayList) mapEntry.getValue();

            for(Iterator iterator = watchers.iterator(); iterator.hasNext(); )
            {
                final WeakReference weakReference = (WeakReference) iterator.next();
                if(weakReference.get() == listener)
                {
                    // The entry is removed through the list rather than the iterator, so the inner
                    // loop must stop at once; one removal per list is enough because
                    // addDataChangedListener never stores the same listener twice for one ID.
                    watchers.remove(weakReference);
                    break;
                }
            }
        }
    }

    /**
     * 获取用户额外信息，字符串形式
     *
     * @param customUserID the custom id of target user to get extra info
     * @return the get user's info
     */
    public static String getCustomUserInfo(String customUserID)
    {
        do
        {
            // Illegal or unmapped IDs yield an empty string rather than the null that
            // getCustomUser returns.
            if(false == IMParamJudge.isCustomUserIDLegal(customUserID))
            {
                break;
            }

            long uid = IMUsersMgr.getInstance().getUID(customUserID);
            if(0 == uid)
            {
                break;
            }

            final IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
            return userInfo.getCustomUserInfo();
        }while(false);

        return "";
    }

    /**
     * 请求更新用户信息
     *
     * @param customUserID the custom id of target user to get extra info
     * @param listener 回调接口
     * @return 操作句柄
     */
    public static long requestUserInfoUpdate(final String customUserID,
            final IMMyself.OnActionListener listener)
    {
        // The handle is the current time in whole seconds, e.g. 12,345,678 ms gives 12,345; calls
        // within the same second get equal handles, and it is returned whether or not the request
        // was started.
        final long result = System.currentTimeMillis() / 1000;

        do
        {
            if(false == IMParamJudge.isCustomUserIDLegal(customUserID))
            {
                // The failure for an illegal ID is handed to DelayedRunner with zero delay instead
                // of being called inline, unlike checkCustomUserIdExist, which reports an illegal
                // ID synchronously; lastError is not updated on this path.
                am.common.util.async.task.DelayedRunner.runDelayed(0, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(listener != null)
                        {
                            listener.onFailure(IMParamJudge.getLastError());
                        }
                    }
                });
                break;
            }

            final ExtraInfoAction action = new ExtraInfoAction();
            action.customUserId = customUserID;
            action.failedListener = new BaseAction.ActionFailedListener()
            {
                @Override
                public void onActionFailed(String errMsg)
                {
                    if(listener != null)
                    {
                        listener.onFailure(errMsg);
                    }
                }
            };
            // onSuccess carries no data, so the caller reads the profile afterwards through
            // getCustomUser or getCustomUserInfo.
            action.doneEndListener = new BaseAction.ActionDoneEndListener()
            {
                @Override
                public void onActionDoneEnd()
                {
                    if(listener != null)
                    {
                        listener.onSuccess();
                    }
                }
            };
            action.start();
        }while(false);

        return result;
    }

    /**
     * 检测自定义用户ID是否存在
     *
     * @param cid 自定义用户ID
     * @param listener 回调接口
     */
    public static void checkCustomUserIdExist(String cid, final IMMyself.OnCheckCIDExistActionListener listener)
    {
        do
        {
            // Here an illegal ID fails synchronously inside this call, and lastError is left
            // unchanged.
            if(false == IMParamJudge.isCustomUserIDLegal(cid))
            {
                if(listener != null)
                {
                    listener.onFailure(IMParamJudge.getLastError());
                }
                break;
            }

            final CheckCidExistAction action = new CheckCidExistAction();
            action.addCustomUserId(cid);

            // 固定超时时间为20秒
            action.timeoutSeconds = 20;
            action.failedListener = new BaseAction.ActionFailedListener()
            {
                @Override
                public void onActionFailed(String errMsg)
                {
                    if(listener != null)
                    {
                        listener.onFailure(errMsg);
                    }
                }
            };

            action.doneEndListener = new BaseAction.ActionDoneEndListener()
            {
                @Override
                public void onActionDoneEnd()
                {
                    if(listener != null)
                    {
                        // Success passes null when the server reported no existing IDs, and
                        // otherwise passes the first element of existingCids.
                        if(0 == action.existingCids.size())
                        {
                            listener.onSuccess(null);
                        }
                        else
                        {
                            listener.onSuccess((String) action.existingCids.get(0));
                        }
                    }
                }
            };
            action.start();
        }while(false);
    }

    /**
     * 批量检测自定义用户ID是否存在
     *
     * @param customUserIDList 自定义用户ID列表
     * @param listener 回调接口
     */
    public static void batchCheckCustomUserIdExist(List customUserIDList,
            final IMMyself.OnBatchCheckCIDExistActionListener listener)
    {
        do
        {
            // A null or empty list fails synchronously with a fixed message; unlike the single
            // check, no timeout is set on the batch action.
            if(null == customUserIDList || 0 == customUserIDList.size())
            {
                if(listener != null)
                {
                    listener.onFailure("params is null");
                }
                break;
            }

            final CheckCidExistAction action = new CheckCidExistAction();
            for(int i = 0; i < customUserIDList.size(); i++)
            {
                // One illegal ID rejects the whole batch: the partly filled action is never
                // started, and return leaves the method just as break would.
                if(false == IMParamJudge.isCustomUserIDLegal((String) customUserIDList.get(i)))
                {
                    if(listener != null)
                    {
                        listener.onFailure(IMParamJudge.getLastError());
                    }
                    return;
                }

                action.addCustomUserId((String) customUserIDList.get(i));
            }

            action.failedListener = new BaseAction.ActionFailedListener()
            {
                @Override
                public void onActionFailed(String errMsg)
                {
                    if(listener != null)
                    {
                        listener.onFailure(errMsg);
                    }
                }
            };
            action.doneEndListener = new BaseAction.ActionDoneEndListener()
            {
                @Override
                public void onActionDoneEnd()
                {
                    if(listener != null)
                    {
                        // The action's own existingCids list is handed over, not a copy built
                        // here.
                        listener.onSuccess(action.existingCids);
                    }
                }
            };
            action.start();
        }while(false);
    }

    //-------------------------------------外部可调接口区---------------------------------//
    /**
     * 获取最后一个错误码
     *
     * @return 错误码
     */
    public static String getLastError()
    {
        return CustomUserMgr.lastError;
    }
}
