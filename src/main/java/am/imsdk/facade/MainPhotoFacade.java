/*
 * Manages the current user's main photo. Uploads go through an AvatarUploadTask whose failure,
 * done and progress events are forwarded to an optional listener. Getters look up the current
 * custom user id and delegate to MainPhotoManager, which also supplies the last error. A static
 * block subscribes once to "MainPhotoModuleInitialized" and calls the registered listener only
 * while the user is logged in.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import avatar.AvatarUploadTask;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.Observable;
import java.util.Observer;

public final class MainPhotoFacade
{
    /**
     * Holds a single listener; each call to setInitializedListener replaces it.
     */
    private static IMMyself.OnInitializedListener initializedListener;
	static
	{
		DTNotificationCenter.getInstance().addObserver("MainPhotoModuleInitialized", new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// A notification that arrives while not logged in is ignored and is not replayed
				// after login.
				if (! IMPrivateMyself.getInstance().isLogined())
				{
					return;
				}
			    if (initializedListener != null)
                {
					initializedListener.onInitialized();
                }
			}
		});
	}
	
	// function:模块是否初始化了。
	public static boolean isInitialized()
	{
		// Reads the custom-user-info initialized flag on IMPrivateMyself.
		return IMPrivateMyself.getInstance().getCustomUserInfoInitedInFact();
	}
	
	// function:进程与模块初始化完毕时触发。
	public static void setInitializedListener(IMMyself.OnInitializedListener listener)
	{
		initializedListener = listener;
	}
	
	// function:上传主头像，回调。
	public static void uploadMainPhoto(final Bitmap bitmap, final IMSDK.OnActionProgressListener listener)
	{
		// A null bitmap fails synchronously and starts no task.
		if (bitmap == null)
		{
            if (listener != null)
            {
            	listener.onFailure("bitmap shouldn't be null.");
            }
			
			return;
		}
		
		// Each listener wrapper checks for null, so a null listener still lets the upload run
		// without reporting anything.
		AvatarUploadTask uploadTask = new AvatarUploadTask();
		uploadTask.bitmap = bitmap;
		uploadTask.failedListener = new BaseAction.ActionFailedListener()
		{
			
			@Override
			public void onActionFailed(String errorMessage)
			{
				if (listener != null)
				{
					listener.onFailure(errorMessage);
				}
			}
		};
		uploadTask.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		
		// Progress values are passed through unchanged.
		uploadTask.progressListener = new BaseAction.ProgressListener()
		{
			@Override
			public void onProgress(double progress)
			{
				if (listener != null)
				{
					listener.onProgress(progress);
				}
			}
		};
		
		// start() is called only after all three listeners are set, so no event is missed.
		uploadTask.start();
	}
	
	// function:获取主头像Bitmap
	public static Bitmap getMainPhoto()
	{
		// Each getter reads the current user's id at call time, so results follow whichever user
		// is logged in.
		String customUserID = IMMyself.getCustomUserID();
		return MainPhotoManager.getMainPhoto(customUserID);
	}
	
	// function:获取主头像在文件系统中的Uri
	public static Uri getMainPhotoUri()
	{
		String customUserID = IMMyself.getCustomUserID();
		return MainPhotoManager.getMainPhotoUri(customUserID);
	}
	
	// function:获取主头像的二进制数据
	public static byte[] getMainPhotoBytes()
	{
		String customUserID = IMMyself.getCustomUserID();
		return MainPhotoManager.getMainPhotoBuffer(customUserID);
	}
	
	// function:获取用户缩小主头像的Bitmap
	public static Bitmap getScaledMainPhoto(int width, int height)
	{
		String customUserID = IMMyself.getCustomUserID();
	    return MainPhotoManager.getMainPhotoThumbnail(customUserID, width, height);
	}
	
	// function:获取缩小主头像在文件系统中的Uri
	public static Uri getScaledMainPhotoUri(int width, int height)
	{
		String customUserID = IMMyself.getCustomUserID();
		return MainPhotoManager.getMainPhotoThumbnailUri(customUserID, width, height);
	}
	
	// function:获取缩小主头像的二进制数据
	public static byte[] getScaledMainPhotoBytes(int width, int height)
	{
		String customUserID = IMMyself.getCustomUserID();
		return MainPhotoManager.getMainPhotoThumbnailBuffer(customUserID, width, height);
	}
	
	// function:返回主头像模块最近一次的错误信息
	public static String getLastError() {
		// Returns MainPhotoManager's error, not an error recorded by this class.
		return MainPhotoManager.getLastError();
	}

}
