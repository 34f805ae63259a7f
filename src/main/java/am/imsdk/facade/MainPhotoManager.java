/*
 * Exposes a user's main photo by custom user ID, through synchronous getters and asynchronous
 * download methods. Each getter validates the ID, maps it to a numeric uid, reads the photo's file
 * ID from that user's info, and then looks up the photo or a sized thumbnail in the image manager.
 * When a getter bails out early it returns null and usually records the reason in lastError. The
 * download methods start a load task and report through the caller's listener. A finished
 * full-photo download posts "MainPhotoUpdated", and an observer registered when the class loads
 * passes that on to each live listener stored by addListener for that user.
 */
package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.action.BaseAction.ActionDoneEndListener;
import am.imsdk.action.BaseAction.ActionFailedListener;
import am.imsdk.action.BaseAction.ProgressListener;
import avatar.AvatarLoadTask;
import avatar.ThumbnailLoadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMPrivateUserInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public final class MainPhotoManager {
	/**
	 * Set by the getters and addListener when they return early, and never cleared, so a later
	 * success leaves an older message in place. The download methods report errors to their
	 * listener instead and leave this field unchanged.
	 */
	private static String lastError = "";
	
	// Tells every listener registered for a user that the user's main photo changed
	static
	{
		// photoListeners is assigned after this block runs, because static initializers run in
		// textual order. The observer only reads the field when it is called, which must therefore
		// happen after class initialization finishes.
		DTNotificationCenter
		.getInstance()
		.addObserver("MainPhotoUpdated", new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// Posters pass the custom user ID as the payload; any other payload is logged and
				// dropped.
				if (!(data instanceof String))
				{
					DTLog.e("!(data instanceof String)");
					return ;
				}
				
				String customUserID = (String)data;
				if (!IMParamJudge.isCustomUserIDLegal(customUserID))
				{
					DTLog.e("!IMParamJudge.isCustomUserIDLegal(customUserID)");
					return ;
				}
				
				ArrayList<WeakReference<IMSDK.OnDataChangedListener>> list = 
						photoListeners.get(customUserID);
				if (list == null)
				{
					return ;
				}
				if (list.size() == 0)
				{
					return ;
				}
				
				for (WeakReference<IMSDK.OnDataChangedListener> reference : list)
				{
					// Listeners are held weakly, so one that has been garbage collected yields
					// null and is skipped. Its cleared reference stays in the list.
					if (reference.get() == null)
					{
						continue ;
					}
					reference.get().onDataChanged();
				}
			}
		});
	}
	
	/**
	 * Maps a custom user ID to the weakly held listeners for that user's photo. An entry is
	 * created on the first addListener for that ID and is never removed, even once its list is
	 * empty.
	 */
	private static HashMap<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>>
	photoListeners = new HashMap<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>>();
	
	
	public static void addListener(String customUserID, IMSDK.OnDataChangedListener listener)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return ;
		}
		
		ArrayList<WeakReference<IMSDK.OnDataChangedListener>>
		list = photoListeners.get(customUserID);
		if (list == null)
		{
			list = new ArrayList<WeakReference<IMSDK.OnDataChangedListener>>();
			photoListeners.put(customUserID, list);
		}
		
		// The identity check keeps a listener from being added twice for the same user, so the
		// single removal per user in removeListener is enough. The same listener can still be
		// registered under several users.
		for (WeakReference<IMSDK.OnDataChangedListener> reference : list)
		{
			if (reference.get() == listener)
			{
				return ;
			}
		}
		list.add(new WeakReference<IMSDK.OnDataChangedListener>(listener));
	}
	
	/**
	 * Drops the listener from every user's list; a listener that was never added is simply not
	 * found.
	 */
	public static void removeListener(IMSDK.OnDataChangedListener listener)
	{
		for (Map.Entry<String, ArrayList<WeakReference<IMSDK.OnDataChangedListener>>>
		entry : photoListeners.entrySet())
		{
			ArrayList<WeakReference<IMSDK.OnDataChangedListener>>
			list = entry.getValue();
			for (WeakReference<IMSDK.OnDataChangedListener> reference : list)
			{
				if (reference.get() == listener)
				{
					list.remove(reference);
					// Stopping right after remove avoids stepping the iterator over a modified
					// ArrayList, which would throw ConcurrentModificationException.
					break ;
				}
			}
		}
	}
	
	public static long downloadMainPhoto(final String customUserID, final long timeoutSeconds, 
			final IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
	{
		// The returned ID is the start time in whole seconds, so 12,345 ms gives 12, and calls
		// made within the same second share an ID.
		final long actionID = System.currentTimeMillis() / 1000L;
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			// An illegal ID fails through the listener at once, before any task is created, yet an
			// ID is still returned.
			if (listener != null)
			{
				listener.onFailure(IMParamJudge.getLastError());
			}
		
			return actionID;
		}
		
		final AvatarLoadTask task = new AvatarLoadTask();
		task.userId = customUserID;
		task.failedListener = new ActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				if (listener != null)
				{
					listener.onFailure(error);
				}
				
			}
		};
		task.progressListener = new ProgressListener() {
			@Override
			public void onProgress(double progress) {
				if (listener != null)
				{
					// The task's progress is divided by 100 before it reaches the listener, so a
					// task value of 50 arrives as 0.5.
					listener.onProgress(progress / 100);
				}
				
			}
		};
		task.doneEndListener = new ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (listener != null)
				{
					listener.onSuccess(task.avatar, task.imageBytes);
				}
				
				// Posted after the caller's callback, so listeners added with addListener for this
				// user are told through the static observer.
				DTNotificationCenter
				.getInstance()
				.postNotification("MainPhotoUpdated", customUserID);
			}
		};
		// The timeout is set before start; downloadMainPhotoSized sets none, which leaves the
		// task's own default in place.
		task.timeoutSeconds = timeoutSeconds;
		task.start();
		
		return actionID;
	}
	
	public static long downloadMainPhotoSized(final String customUserID,
			final int width, final int height,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
	{
		final long actionID = System.currentTimeMillis() / 1000L;
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			if (listener != null)
			{
				listener.onFailure(IMParamJudge.getLastError());
			}
			return actionID;
		}
		
		final ThumbnailLoadTask task = new ThumbnailLoadTask();
		task.userId = customUserID;
		task.width = width;
		task.height = height;
		
		task.failedListener = new ActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				if (listener != null)
				{
					listener.onFailure(error);
				}
				
			}
		};
		task.progressListener = new ProgressListener() {
			@Override
			public void onProgress(double progress) {
				if (listener != null)
				{
					// Here progress is multiplied by 100, so a task value of 0.5 arrives as 50.
					listener.onProgress(progress * 100);
				}
				
				// In the sized download, the update notification is posted on each progress step
				// and not on completion.
				DTNotificationCenter
				.getInstance()
				.postNotification("MainPhotoUpdated", customUserID);
			}
		};
		
		task.doneEndListener = new ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (listener != null)
				{
					listener.onSuccess(task.thumbnail, task.thumbnailBytes);
				}
				
			}
		};
		
		task.start();
		
		return actionID;
	}
	
	/**
	 * Shares its lookup chain with the getters below: the ID is validated, a uid of 0 is treated
	 * as no user, and the user's main photo file ID must be non-empty.
	 */
	public static String getMainPhotoFileID(String customUserID)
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
		// An empty file ID means no main photo is recorded, and null is returned rather than an
		// empty string.
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		return userInfo.getMainPhotoFileID();
	}
	
	public static Bitmap getMainPhoto(String customUserID)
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
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// A null photo is logged, but lastError keeps its previous value.
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(userInfo.getMainPhotoFileID());
		if (photo == null)
		{
			DTLog.e("photo == null");
			return null;
		}
		
		return photo.getBitmap();
	}
	
	public static Bitmap getMainPhotoThumbnail(String customUserID, final int width, final int height)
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
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		// Thumbnails are looked up by the file ID together with the requested width and height.
		IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(
				userInfo.getMainPhotoFileID(), width, height);
		if (thumbnail == null)
		{
			DTLog.e("thumbnail == null");
			return null;
		}
		
		return thumbnail.getBitmap();
	}
	
	public static Uri getMainPhotoUri(String customUserID)
	{
		if (!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		long uid = IMUsersMgr.getInstance().getUID(customUserID);
		if (uid == 0)
		{
			// Unlike the other getters, a zero uid records a generic message, and an empty file ID
			// below returns null without touching lastError.
			lastError = "IMSDK Error";
			return null;
		}
		IMPrivateUserInfo userInfo = IMUsersMgr.getInstance().getUserInfo(uid);
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			return null;
		}
		
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(userInfo.getMainPhotoFileID());
				
		return photo.getUri();
	}
	
	public static byte[] getMainPhotoBuffer(String customUserID)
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
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(userInfo.getMainPhotoFileID());
				
		return photo.getBuffer();
	}
	
	public static Uri getMainPhotoThumbnailUri(String customUserID, final int width, final int height)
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
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(
				userInfo.getMainPhotoFileID(), width, height);
				
		return thumbnail.getUri();
	}
	
	public static byte[] getMainPhotoThumbnailBuffer(String customUserID, final int width, final int height)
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
		if (userInfo.getMainPhotoFileID().length() == 0)
		{
			lastError = "userInfo.mMainPhotoFileID is null";
			return null;
		}
		
		IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(
				userInfo.getMainPhotoFileID(), width, height);
				
		return thumbnail.getBuffer();
	}

	public static String getLastError() {
		return lastError;
	}

	public static void downloadMainPhotoImage(final String customUserID, int width, int height,
			final IMSDKMainPhoto.onDownloadImageListener listener) {
		// The user's info names the photo's file: AvatarLoadTask fetches it and returns the photo,
		// from the cache when it is there, and ThumbnailLoadTask a copy of the asked size.
		final AvatarLoadTask photoTask = new AvatarLoadTask();
		final ThumbnailLoadTask thumbnailTask = new ThumbnailLoadTask();
		// A width of 0 selects the full-size photo task and ignores height; any other width loads
		// a width-by-height thumbnail. Both tasks are built, but only the chosen one is started.
		final BaseAction task = width == 0 ? photoTask : thumbnailTask;
		photoTask.userId = customUserID;
		thumbnailTask.userId = customUserID;
		thumbnailTask.width = width;
		thumbnailTask.height = height;
		// Fixed 60-second timeout, which the caller cannot change through this method.
		task.timeoutSeconds = 60;
		
		task.failedListener = new ActionFailedListener() {
			@Override
			public void onActionFailed(String error) {
				// Every failure is reported with code 1001 plus the task's message.
				listener.onFailure(1001, error);
			}
		};
		
		task.progressListener = new ProgressListener() {
			@Override
			public void onProgress(double percent) {
				// Progress is passed on unscaled, unlike in the two download methods above.
				listener.onProgress(percent);
			}
		};
		
		task.doneEndListener = new ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// Picks the bitmap from whichever task ran, by comparing references.
				listener.onSuccess(customUserID, task == photoTask ? photoTask.avatar : thumbnailTask.thumbnail);
			}
		};
		
		task.start();
	}
}
