/*
 * Gives apps one static entry point for the current user's side of the SDK. This covers start-up
 * and auto-login, account and password, login state, sending text, pictures and voice, and
 * listeners for received messages and connection changes. Apart from getLastError, each call
 * passes its arguments to one IMLoginManager method and returns that method's result, so all state
 * lives there. Methods that return long hand back the action ID of the request they start.
 */
package imsdk.data;

import am.imsdk.facade.IMLoginManager;
import am.imsdk.model.IMParamJudge;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

/**
 * 当前用户(自己)：初始化、注册登录、收发消息和监听器。
 * Static calls onto IMLoginManager. Async calls return an action ID (the send time in seconds).
 */
public final class IMMyself
{
	/**
	 * Reported as old and new values to OnLoginStatusChangedListener and returned by
	 * getLoginStatus.
	 */
	public enum LoginStatus
	{
		None, Logining, Logined, Reconnecting, AutoLogining
	}

	/**
	 * Callback for the actions that return nothing, such as register, login, changePassword,
	 * sendText and stopRecording.
	 */
	public interface OnActionListener
	{
		void onSuccess();

		void onFailure(String error);
	}

	/**
	 * result depends on the call: a group ID, a nickname, a customer-service info...
	 */
	public interface OnActionResultListener
	{
		void onSuccess(Object result);

		void onFailure(String error);
	}

	/**
	 * progress is from 0 to 1.
	 */
	public interface OnActionProgressListener
	{
		/**
		 * Called once the picture upload started by sendBitmap completes.
		 */
		void onSuccess();

		void onFailure(String error);

		void onProgress(double progress);
	}

	public interface OnActionDownloadProgressListener
	{
		void onSuccess(byte[] data);

		void onFailure(String error);

		void onProgress(double progress);
	}

	public interface OnInitializedListener
	{
		void onInitialized();
	}

	public interface OnAutoLoginListener
	{
		void onAutoLoginBegan();

		void onAutoLoginSuccess();

		void onAutoLoginFailure(boolean isLoginConflict);
	}

	public interface OnReceiveTextListener
	{
		void onReceiveText(String text, String fromCustomUserID, long serverSendTime);

		void onReceiveSystemText(String text, long serverSendTime);
	}

	public interface OnReceiveBitmapListener
	{
		void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long serverSendTime);

		void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID, long serverSendTime);

		void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID, long serverSendTime);
	}

	public interface OnConnectionChangedListener
	{
		void onDisconnected(boolean loginConflict);
	}

	public interface OnLoginStatusChangedListener
	{
		void onLoginStatusChanged(LoginStatus oldStatus, LoginStatus newStatus);
	}

	/**
	 * Global listener: every action result and every received message.
	 */
	public interface IMMyselfListener
	{
		/**
		 * apiName tells which call finished, and actionID matches the ID that call returned.
		 */
		void onActionSuccess(String apiName, long actionID);

		void onActionFailure(String apiName, String error, long actionID);

		void onDisconnected(boolean loginConflict);

		/**
		 * The receive callbacks repeat those of the single-purpose listeners. They are set
		 * separately through setListener.
		 */
		void onReceiveText(String text, String fromCustomUserID, long serverSendTime);

		void onReceiveSystemText(String text, long serverSendTime);

		void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long serverSendTime);

		void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID, long serverSendTime);

		void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID, long serverSendTime);
	}

	/**
	 * existingCustomUserID is null when the ID does not exist.
	 */
	public interface OnCheckCIDExistActionListener
	{
		void onSuccess(String existingCustomUserID);

		void onFailure(String error);
	}

	/**
	 * existingCustomUserIDs holds only the IDs that exist.
	 */
	public interface OnBatchCheckCIDExistActionListener
	{
		void onSuccess(List<String> existingCustomUserIDs);

		void onFailure(String error);
	}

	/**
	 * 初始化SDK；有保存的登录信息且允许自动登录时，会自动登录
	 */
	public static boolean init(Context context, String appKey, OnAutoLoginListener listener)
	{
		// Returns IMLoginManager's result. On false, getLastError gives the reason.
		return IMLoginManager.init(context, appKey, listener);
	}

	public static boolean autoLogin(OnAutoLoginListener listener)
	{
		return IMLoginManager.autoLogin(listener);
	}

	/**
	 * Changing the user logs out the current session.
	 */
	public static boolean setCustomUserID(String customUserID)
	{
		// Returns false when IMLoginManager rejects the ID. getLastError then gives the reason.
		return IMLoginManager.setCustomUserID(customUserID);
	}

	/**
	 * Never null.
	 */
	public static String getCustomUserID()
	{
		return IMLoginManager.getCustomUserID();
	}

	/**
	 * Changing the password logs out the current session.
	 */
	public static boolean setPassword(String password)
	{
		return IMLoginManager.setPassword(password);
	}

	public static String getPassword()
	{
		return IMLoginManager.getPassword();
	}

	/**
	 * Never null.
	 */
	public static String getAppKey()
	{
		return IMLoginManager.getAppKey();
	}

	public static LoginStatus getLoginStatus()
	{
		return IMLoginManager.getLoginStatus();
	}

	public static boolean isLogined()
	{
		return IMLoginManager.isLogined();
	}

	/**
	 * 用当前的用户ID和密码注册(并登录)
	 */
	public static long register(long timeoutSeconds, OnActionListener listener)
	{
		// Forwards to pureRegister, with the ID and password set earlier through setCustomUserID
		// and setPassword.
		return IMLoginManager.pureRegister(timeoutSeconds, listener);
	}

	/**
	 * 登录；结果只通过登录状态的变化告知
	 */
	public static long login()
	{
		// No listener here, so only OnLoginStatusChangedListener or getLoginStatus show how it
		// ended.
		return IMLoginManager.login();
	}

	/**
	 * @param userType 0 普通用户，非0 客服账号
	 */
	public static long login(int userType, OnActionListener listener)
	{
		// Forwards to loginWithMode. The listener receives the outcome.
		return IMLoginManager.loginWithMode(userType, listener);
	}

	/**
	 * @param oneKeyLogin true: log in with the stored UID, or register one when there is none
	 */
	public static long login(int userType, boolean oneKeyLogin, long timeoutSeconds, OnActionListener listener)
	{
		// The full form: account type, one-key mode, timeout and listener go to doLogin together.
		return IMLoginManager.doLogin(userType, oneKeyLogin, timeoutSeconds, listener);
	}

	public static void logout()
	{
		IMLoginManager.logout();
	}

	public static void changePassword(String oldPassword, String newPassword, OnActionListener listener)
	{
		IMLoginManager.changePassword(oldPassword, newPassword, listener);
	}

	public static void changePassword(String oldPassword, String newPassword, long timeoutSeconds, OnActionListener listener)
	{
		IMLoginManager.changePassword(oldPassword, newPassword, timeoutSeconds, listener);
	}

	public static long sendText(String text, String toCustomUserID)
	{
		// Fire-and-forget form, with no timeout or listener.
		return IMLoginManager.sendText(text, toCustomUserID);
	}

	public static long sendText(String text, String toCustomUserID, long timeoutSeconds, OnActionListener listener)
	{
		// Forwards to sendTextMessage, not sendText, so the timeout and listener apply.
		return IMLoginManager.sendTextMessage(text, toCustomUserID, timeoutSeconds, listener);
	}

	public static long sendBitmap(Bitmap bitmap, String toCustomUserID, long timeoutSeconds, OnActionProgressListener listener)
	{
		// The listener receives upload progress from 0 to 1, then success or failure.
		return IMLoginManager.sendBitmap(bitmap, toCustomUserID, timeoutSeconds, listener);
	}

	/**
	 * Records a voice clip for toCustomUserID; pair each call with stopRecording.
	 */
	public static boolean startRecording(String toCustomUserID)
	{
		return IMLoginManager.startRecording(toCustomUserID);
	}

	/**
	 * @param isSend false discards the recording
	 */
	public static long stopRecording(boolean isSend, long timeoutSeconds, OnActionListener listener)
	{
		// Ends the clip begun by startRecording. One call either sends or drops it.
		return IMLoginManager.stopRecordingAndSend(isSend, timeoutSeconds, listener);
	}

	/**
	 * Milliseconds since 1970 (whole seconds), unlike the second-based action IDs.
	 */
	public static long getLastSendTextTimeMillis()
	{
		// Compare with action IDs only after dividing by 1000.
		return IMLoginManager.getLastSendTime();
	}

	public static void setListener(IMMyselfListener listener)
	{
		// Set alongside, not instead of, the single-purpose listeners below.
		IMLoginManager.setMyselfListener(listener);
	}

	public static void setOnReceiveTextListener(OnReceiveTextListener listener)
	{
		IMLoginManager.setReceiveTextListener(listener);
	}

	public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener)
	{
		IMLoginManager.setReceiveBitmapListener(listener);
	}

	public static void setOnConnectionChangedListener(OnConnectionChangedListener listener)
	{
		IMLoginManager.setConnectionChangedListener(listener);
	}

	public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener listener)
	{
		IMLoginManager.setLoginStatusChangedListener(listener);
	}

	/**
	 * The last parameter error, e.g. why init or setCustomUserID returned false.
	 */
	public static String getLastError()
	{
		// Read from IMParamJudge, not IMLoginManager.
		return IMParamJudge.getLastError();
	}
}
