/*
 * Serves user nicknames and a module-initialized callback. getNickname reads the cached user info
 * after mapping the custom ID to a uid. requestNickname runs an AvatarLoadTask; when it completes,
 * it reads the nickname from IMUsersMgr and posts "MainPhotoUpdated". updateNickname sends a new
 * nickname through a NicknameTask. A static observer forwards "NicknameModuleInitialized" to the
 * single listener set by setInitializedListener, but only while logged in.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction.ActionDoneEndListener;
import am.imsdk.action.BaseAction.ActionFailedListener;
import am.imsdk.action.BaseAction.ProgressListener;
import avatar.AvatarLoadTask;
import nickname.NicknameTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMMyself;

import java.util.Observable;
import java.util.Observer;

public final class NicknameManager {
	/**
	 * Set only by getNickname when it returns early, and never cleared.
	 */
	private static String lastError = "";
	
	public static void setInitializedListener(
			IMMyself.OnInitializedListener listener)
	{
		// A single slot: each call replaces the previous listener, and passing null stops the
		// callback.
		NicknameManager.initializedListener = listener;
	}

	public static boolean isCustomUserInfoInited()
	{
		return IMPrivateMyself.getInstance().getCustomUserInfoInitedInFact();
	}
	
	/**
	 * Read by the static observer each time the notification arrives, so a listener set later
	 * still receives later notifications.
	 */
	private static IMMyself.OnInitializedListener initializedListener;
	
	static
	{
		DTNotificationCenter
			.getInstance()
			.addObserver("NicknameModuleInitialized", new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					// Notifications that arrive while not logged in are dropped, not queued.
					if (!IMPrivateMyself.getInstance().isLogined())
					{
						return ;
					}
					
					if (initializedListener != null)
					{
						initializedListener.onInitialized();
					}
				}
			});
	}
	
	public static String getNickname(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			lastError = "uid is 0";
			return null;
		}
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
		// An empty nickname is treated as missing and turned into null, with a debug log.
		if (userInfo.getNickname().length() == 0)
		{
			lastError = "userInfo.mNickname is null";
			DTLog.d("userInfo.mNickname is null");
			return null;
		}
		
		return userInfo.getNickname();
	}
	
	public static void requestNickname(final String customUserID, long timeoutSeconds, 
			final IMMyself.OnActionResultListener listener)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			if (listener != null)
			{
				listener.onFailure(IMParamJudge.getLastError());
			}
			return;
		}
		
		// Uses the same task type as the main photo download; the nickname is read from the user
		// info only after this task completes.
		final AvatarLoadTask task = new AvatarLoadTask();
		task.userId = customUserID;
		task.failedListener = new ActionFailedListener() {
			public void onActionFailed(String error) {
				if (listener != null)
				{
					listener.onFailure(error);
				}
			}
		};
		// Progress is ignored for nickname requests.
		task.progressListener = new ProgressListener() {
			public void onProgress(double progress) {
			}
		};
		task.doneEndListener = new ActionDoneEndListener() {
			public void onActionDoneEnd() {
				if (listener != null)
				{
					// Looked up here by custom ID, not by uid as in getNickname.
					IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(customUserID);
					listener.onSuccess(userInfo.getNickname());
				}
				
				// Posted even when there is no listener, so photo listeners registered in
				// MainPhotoManager for this user are notified.
				DTNotificationCenter
				.getInstance()
				.postNotification("MainPhotoUpdated", customUserID);
			}
		};
		task.timeoutSeconds = timeoutSeconds;
		task.start();
	}
	
	public static void updateNickname(String nickname, long timeoutSeconds,
			final IMMyself.OnActionListener listener)
	{
		// The nickname goes to the task without validation here, and no progress listener is
		// attached.
		NicknameTask task = new NicknameTask();
		task.nickname = nickname;
		task.timeoutSeconds = timeoutSeconds;
		task.failedListener = new ActionFailedListener() {
			public void onActionFailed(String error) {
				if (listener != null)
				{
					listener.onFailure(error);
				}
			}
		};
		task.doneEndListener = new ActionDoneEndListener() {
			public void onActionDoneEnd() {
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		task.start();
	}

	public static String getLastError() {
		return lastError;
	}
}
