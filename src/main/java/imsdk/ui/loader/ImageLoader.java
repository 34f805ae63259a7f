package imsdk.ui.loader;

import am.imsdk.action.BaseAction;
import am.imsdk.d.download.ImageDownloadTask;
import am.imsdk.model.serverfile.image.IMImageThumbnail;
import am.imsdk.model.serverfile.image.IMImagesMgr;

import android.content.Context;

import imsdk.image.ResourceIdHelper;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 按文件 ID 加载用户头像缩略图并显示到控件上：有缓存就直接显示，否则下载后显示。
 * Runs on the main thread, as do the download's callbacks.
 */
public final class ImageLoader
{
	private static ImageLoader sSingleton;

	/**
	 * The application context keeps the singleton from holding on to an Activity.
	 */
	private final Context mContext;

	// "fileID_WxH" -> the views waiting for that download
	private final HashMap<String, List<RoundedImageView>> mPending = new HashMap<String, List<RoundedImageView>>();

	private ImageLoader(Context context)
	{
		mContext = context.getApplicationContext();
	}

	/**
	 * Not synchronized; call this from the main thread only, as the class note says.
	 */
	public static ImageLoader getInstance(Context context)
	{
		if (sSingleton == null) {
			sSingleton = new ImageLoader(context);
		}
		
		return sSingleton;
	}

	/**
	 * Shows the thumbnail of fileID at width x height in view; the default picture while it loads
	 * or when fileID is empty.
	 */
	public void display(RoundedImageView view, final String fileID, final int width, final int height)
	{
		// Recorded before any early return, so a download that finishes late can tell that the
		// view has been reused.
		view.setFileID(fileID);
		
		if (fileID == null || fileID.length() == 0) {
			view.setImageResource(ResourceIdHelper.getResourceId(mContext, "drawable", "im_imsdk_default"));
			return;
		}
		
		IMImageThumbnail thumbnail = IMImagesMgr.getInstance().getThumbnail(fileID, width, height);
		
		// A cached thumbnail is shown at once, with no download.
		if (thumbnail.getBitmap() != null) {
			view.setImageBitmap(thumbnail.getBitmap());
			return;
		}
		
		view.setImageResource(ResourceIdHelper.getResourceId(mContext, "drawable", "im_imsdk_default"));
		
		// The size is part of the key. The same file at 40x40 and 80x80 gives "id_40x40" and
		// "id_80x80", so it is downloaded twice.
		final String key = fileID + "_" + width + "x" + height;
		List<RoundedImageView> views = mPending.get(key);
		
		// One download per picture; every view asking meanwhile gets it when it arrives.
		if (views != null) {
			views.add(view);
			return;
		}
		
		views = new ArrayList<RoundedImageView>();
		views.add(view);
		mPending.put(key, views);
		
		ImageDownloadTask task = new ImageDownloadTask();
		task.fileId = fileID;
		task.thumbnailWidth = width;
		task.thumbnailHeight = height;
		task.doneEndListener = new BaseAction.ActionDoneEndListener() {
			@Override
			public void onActionDoneEnd()
			{
				IMImageThumbnail loaded = IMImagesMgr.getInstance().getThumbnail(fileID, width, height);
				
				// remove both returns the waiting list and drops the key, so a later display
				// starts a fresh download.
				for (RoundedImageView waiting : mPending.remove(key)) {
					// A recycled row may show someone else by now.
					if (fileID.equals(waiting.getFileID()) && loaded.getBitmap() != null) {
						waiting.setImageBitmap(loaded.getBitmap());
					}
				}
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener() {
			@Override
			public void onActionFailedEnd(String error)
			{
				// The waiting views keep the default picture, and the next display for this key
				// tries again.
				mPending.remove(key);
			}
		};
		task.start();
	}
}
