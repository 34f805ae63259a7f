/*
 * Reads and updates the current user's custom info string. Reads are allowed only after the
 * module's initialized flag on IMPrivateMyself is set; otherwise an empty string is returned and
 * lastError is recorded. Updates are validated locally, then sent as a UserInfoUpdateRequest whose
 * callbacks report to an optional listener. A static block subscribes once to the
 * "CustomUserInfoInitialized" notification and forwards it to whichever listener was registered
 * last.
 */
package am.imsdk.facade;

import am.imsdk.command.user.UserInfoUpdateRequest;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTNotificationCenter;
import am.net.socket.SocketCommand.ErrorResult;
import am.net.socket.SocketCommand.FailedCallback;
import am.net.socket.SocketCommand.ReceiveEndCallback;

import imsdk.data.IMMyself;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class CustomUserInfoFacade {

    /**
     * Holds a single listener, so each call to setInitializedListener replaces the previous one. A
     * null value disables the callback.
     */
    private static IMMyself.OnInitializedListener initializedListener;
	
	private static String lastError = "";
	
    static
    {
        // Registered when the class is first initialized. Notifications posted before then are not
        // delivered to this observer.
        DTNotificationCenter.getInstance().addObserver("CustomUserInfoInitialized", new Observer()
        {
            @Override
            public void update(Observable observable, Object data)
            {
                // 事件接口的回调。
                if (initializedListener != null)
				{
					initializedListener.onInitialized();
				}
            }
        });
	}
	
	// 模块是否初始化了。
	public static boolean isCustomUserInfoInited()
	{
		// Reads the same flag that getCustomUserInfo checks before returning data.
		return IMPrivateMyself.getInstance().getCustomUserInfoInitedInFact();
	}
	
	// 进程与模块初始化完毕时触发。
	public static void setInitializedListener(final IMMyself.OnInitializedListener listener)
	{
		initializedListener = listener;
	}
	
	// 获取用户的个性化信息。
	public static String getCustomUserInfo()
	{
		// The empty-string default is returned when the module is not initialized, and lastError
		// is set in that case.
		String customUserInfo = "";
		// 模块未初始化则返回。
		if (false == IMPrivateMyself.getInstance().getCustomUserInfoInitedInFact())
		{	
			lastError = "CustomUserInfo Module Not Initialized Yet.";
			return customUserInfo;
		}

		// 获取用户个性化信息。
		String customUserID = IMMyself.getCustomUserID();
		customUserInfo = IMSDKCustomUserInfo.get(customUserID);
		
		return customUserInfo;
	}

	public static long updateCustomUserInfo(String customUserInfo, final IMMyself.OnActionListener listener)
	{
		// The time is captured in whole seconds before validation and returned on every path,
		// failure included. For example, 12,345,678 ms gives 12,345.
		long sendTs = System.currentTimeMillis() / 1000;
		
		// Invalid input fails synchronously through the listener and no request is sent.
		if (false == IMParamJudge.isCustomUserInfoLegal(customUserInfo))
		{
			if (listener != null)
			{
				listener.onFailure(IMParamJudge.getLastError());
			}
			return sendTs;
		}

		UserInfoUpdateRequest request = new UserInfoUpdateRequest();
		request.customUserInfo = customUserInfo;
		request.failedCallback = new FailedCallback()
		{
			@Override
			public void onCommonFailed(ErrorResult errorResult, long errorCode, JSONObject errorJson)
			{		
				if (listener != null)
				{
					// Uses the JSON body as the message when there is one, otherwise a code-only
					// hint such as "errorCode:42".
					String errorHint = (errorJson == null) ? "errorCode:" + errorCode : errorJson.toString();
					listener.onFailure(errorHint);
				}
			}
		};

		request.receiveEndCallback = new ReceiveEndCallback()
		{
			@Override
			public void onRecvEnd(JSONObject result)
			{
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		// The send runs asynchronously, and the timestamp is returned without waiting for either
		// callback.
		request.send();
		return sendTs;
	}

	public static String getLastError()
	{
		return lastError;
	}

}
