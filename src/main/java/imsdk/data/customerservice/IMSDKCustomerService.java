/*
 * Static facade for the customer-service feature. Each public static method forwards its arguments
 * and listener straight to CustomerServiceMgr and returns that manager's result unchanged.
 * IMCustomerServiceInfo wraps an IMPrivateCSInfo taken at construction from
 * IMPrivateCSInfo.getCreatingCSInfo(), so it must be built while that call yields the intended
 * record. Its getters return "" and log an error in place of a missing record or an empty field.
 * The nested listener interfaces carry the results of the single and batch number lookups.
 */
package imsdk.data.customerservice;

import am.imsdk.facade.CustomerServiceMgr;
import am.imsdk.model.kefu.IMPrivateCSInfo;
import am.imsdk.t.DTLog;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK公共接口
 */
public final class IMSDKCustomerService 
{
	/**
	 * 客服连接初始化是否完成
	 */
	public static boolean isInitialized() 
	{
		return CustomerServiceMgr.isInitialized();
	}
	
	/**
	 * 客服连接初始化完成通知
	 */
	public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
	{
		CustomerServiceMgr.setInitializedListener(listener);
	}
	
	/**
	 * 客服对象的封装类
	 *
	 */
	public static final class IMCustomerServiceInfo
	{
	    /**
	     * Captured once when the instance is built and never refreshed by the getters; a null here
	     * makes every getter return an empty string.
	     */
	    private IMPrivateCSInfo mPrivateCSInfo = IMPrivateCSInfo.getCreatingCSInfo();
		
	    /**
	     * A null record is only logged; the instance is still created and stays usable with empty
	     * results.
	     */
	    public IMCustomerServiceInfo() 
	    {
	        if (this.mPrivateCSInfo == null) 
	        {
	            DTLog.e("mPrivateCSInfo == null");
	            return;
	        }		
		}
		
	    /**
	     * 获取客服的虚拟ID
	     */
	    public final String getID()
	    {
	        if (this.mPrivateCSInfo == null) 
	        {
	            DTLog.e("mPrivateCSInfo == null");
	            return "";
	        }
	        
	        // A missing record and an empty user ID both collapse to "", so callers see one empty
	        // value; only the log line tells the two cases apart.
	        if (this.mPrivateCSInfo.getCustomUserID().length() == 0) 
	        {
	            DTLog.e("mPrivateCSInfo.getCustomUserID().length() == 0");
	            return "";
	        }
	        
	        return this.mPrivateCSInfo.getCustomUserID();
	    }
	    
	    /**
	     * 获取客服的真名
	     */
	    public final String getNickName()
	    {
	        if (this.mPrivateCSInfo == null) 
	        {
	            DTLog.e("mPrivateCSInfo == null");
	            return "";
	        }
	        
	        if (this.mPrivateCSInfo.getNickName().length() == 0) 
	        {
	            DTLog.e("mPrivateCSInfo.getNickName().length() == 0");
	            return "";
	        }
	        
	        return this.mPrivateCSInfo.getNickName();
	    }
	    
	    /**
	     * 获取客服的邮箱
	     */
	    public final String getEmail()
	    {
	        if (this.mPrivateCSInfo == null) 
	        {
	            DTLog.e("mPrivateCSInfo == null");
	            return "";
	        }
	        
	        if (this.mPrivateCSInfo.getEmail().length() == 0) 
	        {
	            DTLog.e("mPrivateCSInfo.getEmail().length() == 0");
	            return "";
	        }
	        
	        return this.mPrivateCSInfo.getEmail();
	    }
	}
	
	/**
	 * 客服号码信息
	 * @param customUserID	号码ID
	 * @param callback		获取回调
	 */
	public static void getServiceNumberInfo(String customUserID, OnGetServiceNumberInfoListener callback)
	{
		// The callback receives either one IMServiceNumberInfo through onSuccess or an error
		// string through onFailure.
		CustomerServiceMgr.getServiceNumberInfo(customUserID, callback);
	}
	
	/**
	 * 批量拉取客服号码信息
	 * @param customUserIDs	号码ID表
	 * @param callback		获取回调
	 */
	public static void getBatchServiceNumberInfo(List<String> customUserIDs, OnGetBatchServiceNumberInfoListener callback)
	{
		// The batch listener receives the whole result list in a single onSuccess call, not one
		// call per ID.
		CustomerServiceMgr.getBatchServiceNumberInfo(customUserIDs, callback);
	}

	/**
	 * 客服号码信息获取回调
	 *
	 */
	public static interface OnGetServiceNumberInfoListener
	{
		/**
		 * 获取成功
		 * @param result	客服号码
		 */
		public abstract void onSuccess(IMServiceNumberInfo result);
		
		/**
		 * 错误回调
		 * @param errorInfo	错误信息
		 */
		public abstract void onFailure(String errorInfo);
	}
	
	/**
	 * 批量客服号码信息回调
	 *
	 */
	public static interface OnGetBatchServiceNumberInfoListener
	{
		/**
		 * 获取成功
		 */
		public abstract void onSuccess(List<IMServiceNumberInfo> result);
		
		/**
		 * 错误回调
		 * @param errorInfo	错误信息
		 */
		public abstract void onFailure(String errorInfo);
	}
	
	// 客服列表
	/**
	 * 获取客服列表
	 */
	public static ArrayList getList()
	{
		return CustomerServiceMgr.getCustomerServiceList();
	}
	
	/**
	 * 获取客服信息
	 */
	public static IMCustomerServiceInfo getCustomerServiceInfo(String customUserID)
	{
		return CustomerServiceMgr.getCustomerServiceInfo(customUserID);
	}
	
	
	/**
	 * 请求客服连接
	 * 
	 * @param customUserID 指定的客服ID（链接应使用的）
	 * @param joinQueueTimeoutSeconds 服务请求超时秒数（当前未使用）
	 * @param listener 连接客服回调
	 */
	public static long request(String customUserID, long joinQueueTimeoutSeconds, IMMyself.OnActionResultListener listener) 
	{
		// Hands back whatever long requestCustomerService yields; the outcome of the request
		// arrives later through listener.
		return CustomerServiceMgr.requestCustomerService(customUserID, listener);
	}
}
