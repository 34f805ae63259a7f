/*
 * Gives static access to the customer service module. It passes the "CustomerServiceInited" and
 * "CustomerServiceListUpdated" notifications on to single stored listeners, reads cached agent
 * data from IMCustomerServiceMgr, and starts server actions for connecting to an agent and
 * fetching service number info. Initialization is judged by the app-info flag of IMPrivateMyself,
 * and both notification observers drop their notification while that flag is false. Asynchronous
 * results come back through the caller's listener, and the agent request reads the cached agent
 * info again once its action completes.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.action.CustomerServiceAction;
import am.imsdk.community.json.StringUtil;
import am.imsdk.d.service.GetServiceInfoAction;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMServiceNumberInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 客服Facade
 */
public final class CustomerServiceMgr
{
    // 各种监听器
    private static IMMyself.OnInitializedListener initializedListener;
    /**
     * Like initializedListener, this is a single slot held by a strong reference: each setter call
     * replaces the previous listener, unlike the weak per-user lists in CustomUserMgr.
     */
    private static IMSDK.OnDataChangedListener listListener;
    // 存放上一个错误码的变量
    private static String lastError;

    /**
     * Both observers are registered once at class load, and lastError starts as an empty string
     * rather than null.
     */
    static
    {
        // 静态观察者们
        DTNotificationCenter.getInstance().addObserver("CustomerServiceInited",
                new Observer()
                {
                    @Override
                    public final void update(Observable observable, Object data)
                    {
                        do
                        {
                            // A notification that arrives while the module reports not initialized
                            // is logged and not passed on.
                            if(false == CustomerServiceMgr.isInitialized())
                            {
                                DTLog.e("!IMSDKCustomerService2.isInitialized()");
                                break;
                            }

                            if(CustomerServiceMgr.initializedListener != null)
                            {
                                CustomerServiceMgr.initializedListener.onInitialized();
                            }
                        }while(false);
                    }
                });

        DTNotificationCenter.getInstance().addObserver("CustomerServiceListUpdated",
                new Observer()
                {
                    @Override
                    public final void update(Observable observable, Object data)
                    {
                        do
                        {
                            if(false == CustomerServiceMgr.isInitialized())
                            {
                                DTLog.e("!IMSDKCustomerService2.isInitialized()");
                                break;
                            }

                            if(CustomerServiceMgr.listListener != null)
                            {
                                CustomerServiceMgr.listListener.onDataChanged();
                            }
                        }while(false);
                    }
                });

        lastError = "";
    }

    //-------------------------------------外部可调接口区---------------------------------//
    // -- 查询客服模块是否已经初始化完毕 --
    public static boolean isInitialized()
    {
        // This is the same flag that requestCustomerService checks before it starts an action.
        return IMPrivateMyself.getInstance().getAppInfoInitedInFact();
    }

    // -- 设置客服模块初始化完毕的监听器 --
    public static void setInitializedListener(IMMyself.OnInitializedListener listener)
    {
        CustomerServiceMgr.initializedListener = listener;
    }

    /**
     * 获取存储的客服列表
     *
     * @return 客服列表
     */
    public static ArrayList getCustomerServiceList()
    {
        return IMCustomerServiceMgr.getInstance().getCustomerServiceList();
    }

    /**
     * 通过ID取得客服信息
     *
     * @param customerServiceID ID
     * @return 信息的拷贝
     */
    public static IMSDKCustomerService.IMCustomerServiceInfo getCustomerServiceInfo(
            String customerServiceID)
    {
        // A UID of 0 means the ID is unknown; that case and a missing info record are both logged
        // and return null, so callers must handle null.
        long uid = IMCustomerServiceMgr.getInstance().getUID(customerServiceID);
        final IMPrivateCSInfo info = IMCustomerServiceMgr.getInstance().getCSInfo(uid);
        if(0 == uid)
        {
            DTLog.e("uid == 0");
            return null;
        }

        if(null == info)
        {
            DTLog.e("info == null");
            return null;
        }

        return info.getCustomerServiceInfo();
    }

    // -- 客服列表变化的通知 --
    private static void setListListener(IMSDK.OnDataChangedListener listener)
    {
        CustomerServiceMgr.listListener = listener;
    }

    /**
     * 针对某个客服发起接入请求
     *
     * @param customerServiceID ID
     * @param listener 回调
     * @return 句柄
     */
    public static long requestCustomerService(final String customerServiceID,
            final IMMyself.OnActionResultListener listener)
    {
        // The handle is the current time in whole seconds and is returned even when the request
        // fails validation.
        final long result = System.currentTimeMillis() / 1000;
        do
        {
            // Initialization is checked before the ID, so an uninitialized module reports that
            // message even for an illegal ID; both failures set lastError and post the callback
            // through DelayedRunner with zero delay instead of calling it inline.
            if(false == IMPrivateMyself.getInstance().getAppInfoInitedInFact())
            {
                CustomerServiceMgr.lastError = "Customer Service Module Not Initialized Yet";
                if(listener != null)
                {
                    am.common.util.async.task.DelayedRunner.runDelayed(0, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onFailure(
                                    "Customer Service Module Not Initialized Yet");
                        }
                    });
                }
                break;
            }

            //-- ID非法 --
            if(false == IMParamJudge.isCustomerServiceIDLegal(customerServiceID))
            {
                // Chained assignment: the same error string goes into lastError and into the final
                // local that the Runnable captures, so a later change to lastError does not alter
                // what this callback reports.
                final String error =
                        CustomerServiceMgr.lastError = IMParamJudge.getLastError();
                if(listener != null)
                {
                    am.common.util.async.task.DelayedRunner.runDelayed(0, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onFailure(error);
                        }
                    });
                }
                break;
            }

            //-- 执行 --
            final CustomerServiceAction action = new CustomerServiceAction();
            // The request carries the app key along with the agent ID.
            action.appKey = IMMyself.getAppKey();
            action.customerServiceId = customerServiceID;
            action.failedEndListener = new BaseAction.ActionFailedEndListener()
            {
                @Override
                public void onActionFailedEnd(String errMsg)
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
                        // The agent info is looked up from the cache after the action ends, and
                        // getCustomerServiceInfo returns null when the ID has no UID or record, so
                        // onSuccess may receive null.
                        final IMSDKCustomerService.IMCustomerServiceInfo info =
                                CustomerServiceMgr.getCustomerServiceInfo(
                                        customerServiceID);
                        listener.onSuccess(info);
                    }
                }
            };
            action.start();
        }while(false);

        return result;
    }


    /**
     * 按照自定义id获取客服号信息
     *
     * @param serviceId 自定义用户id
     * @param listener  回调
     */
    public static void getServiceNumberInfo(String serviceId, final IMSDKCustomerService.OnGetServiceNumberInfoListener listener) {
        do
        {
            // Only emptiness is checked here; unlike the agent request, there is no initialization
            // or ID legality check.
            if (StringUtil.isEmpty(serviceId))
            {
                if (listener != null)
                {
                    listener.onFailure("serviceId is null");
                }
                break;
            }
            final GetServiceInfoAction action = new GetServiceInfoAction();
            action.addServiceId(serviceId);
            action.failedEndListener = new BaseAction.ActionFailedEndListener() {
                @Override
                public void onActionFailedEnd(String errMsg) {
                    if (listener != null) {
                        listener.onFailure(errMsg);
                    }
                }
            };
            action.doneEndListener = new BaseAction.ActionDoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    if (listener != null) {
                        // Success always delivers a non-null object: the first returned record, or
                        // a new empty IMServiceNumberInfo when none came back.
                        if (action.serviceInfos.size() > 0) {
                            final IMServiceNumberInfo serviceInfo = action.serviceInfos.get(0);
                            listener.onSuccess(serviceInfo);
                        } else {
                            listener.onSuccess(new IMServiceNumberInfo());
                        }
                    }
                }
            };
            action.start();
        }while(false);

    }

    /**
     * 批量按照自定义当用户id获取服务号信息
     *
     * @param serviceIdList 自定义用户id列表
     * @param listener      回调
     */
    public static void getBatchServiceNumberInfo(List serviceIdList, final IMSDKCustomerService.OnGetBatchServiceNumberInfoListener listener) {

        do
        {
            // A null or empty list fails synchronously; the individual IDs are added without any
            // legality check.
            if (null == serviceIdList || 0 == serviceIdList.size())
            {
                if (listener != null)
                {
                    listener.onFailure("serviceIdList is null");
                }
                break;
            }
            final GetServiceInfoAction action = new GetServiceInfoAction();
            for(int i = 0; i < serviceIdList.size(); i++) {
                action.addServiceId((String) serviceIdList.get(i));
            }
            action.failedEndListener = new BaseAction.ActionFailedEndListener() {
                @Override
                public void onActionFailedEnd(String errMsg) {
                    if (listener != null) {
                        listener.onFailure(errMsg);
                    }
                }
            };
            action.doneEndListener = new BaseAction.ActionDoneEndListener() {
                @Override
                public void onActionDoneEnd() {
                    if (listener != null) {
                        // An empty result is replaced by a new empty list, so onSuccess receives a
                        // list in both branches.
                        if (action.serviceInfos.size() > 0) {
                            listener.onSuccess(action.serviceInfos);
                        } else {
                            listener.onSuccess(new ArrayList<IMServiceNumberInfo>());
                        }
                    }
                }
            };
            action.start();
        }while(false);

    }
}
