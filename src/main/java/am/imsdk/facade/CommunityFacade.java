package am.imsdk.facade;

import am.imsdk.action.BaseAction;
import am.imsdk.cache.UserImageHelper;
import am.imsdk.community.dynamic.CommunityRequest;
import am.imsdk.community.dynamic.CreateCommTask;
import am.imsdk.community.dynamic.CreateTopicTask;
import am.imsdk.community.dynamic.OperateCommTask;
import am.imsdk.community.dynamic.OperateTopicTask;
import am.imsdk.community.dynamic.DeleteTopicTask;
import am.imsdk.d.download.ImageDownloadTask;
import am.imsdk.model.serverfile.image.IMImagesMgr;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.community.IMCommunity;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade behind IMCommunity: topics and comments go over the socket (the community tasks),
 * lists over HTTP (CommunityRequest). Target types are 1 for a topic and 2 for a comment; opinions
 * are 1 for like and 2 for dislike.
 */
public final class CommunityFacade
{
	/**
	 * The pictures are Bitmaps; each one is uploaded to the file server before the topic is sent.
	 * onSuccess gets the new topic ID as a String.
	 */
	public static void createTopic(String title, String content, ArrayList picUrls,
			IMMyself.OnActionResultListener listener)
	{
		sendTopic(0, title, content, picUrls, listener);
	}

	public static void modifyTopic(long topicId, String title, String content, ArrayList picUrls,
			IMMyself.OnActionResultListener listener)
	{
		sendTopic(topicId, title, content, picUrls, listener);
	}

	// topicId 0 creates a topic
	private static void sendTopic(long topicId, String title, String content, ArrayList pictures,
			final IMMyself.OnActionResultListener listener)
	{
		final CreateTopicTask task = new CreateTopicTask();
		task.title = title;
		task.content = content;
		task.bitmaps = pictures;
		task.editTopicId = topicId;
		// each picture upload may take up to 60 seconds
		task.timeoutSeconds = 60;
		// With no listener the task still runs and its result is dropped.
		start(task, listener == null ? null : new IMMyself.OnActionListener()
		{
			@Override
			public void onSuccess()
			{
				// topicId is read from the task after it has ended.
				listener.onSuccess(String.valueOf(task.topicId));
			}

			@Override
			public void onFailure(String error)
			{
				listener.onFailure(error);
			}
		});
	}

	/**
	 * onSuccess gets the new comment ID as a String.
	 */
	public static void createComment(long topicId, String text,
			IMMyself.OnActionResultListener listener)
	{
		sendComment(topicId, 0, text, listener);
	}

	public static void modifyComment(long topicId, long commentId, String text,
			IMMyself.OnActionResultListener listener)
	{
		sendComment(topicId, commentId, text, listener);
	}

	// commentId 0 creates a comment
	private static void sendComment(long topicId, long commentId, String text,
			final IMMyself.OnActionResultListener listener)
	{
		final CreateCommTask task = new CreateCommTask();
		task.topicId = topicId;
		task.content = text;
		// sent as the command's comm_id
		task.editCommId = commentId;
		start(task, listener == null ? null : new IMMyself.OnActionListener()
		{
			@Override
			public void onSuccess()
			{
				// commId is read from the task after it has ended.
				listener.onSuccess(String.valueOf(task.commId));
			}

			@Override
			public void onFailure(String error)
			{
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Likes (opt 1) or dislikes (opt 2) a topic (destType 1) or a comment (destType 2).
	 */
	public static void sendAction(int destType, int opt, long id, IMMyself.OnActionListener listener)
	{
		OperateTopicTask task = new OperateTopicTask();
		task.destId = id;
		task.destType = destType;
		// Adding an opinion always uses OperateTopicTask, whether destType is a topic or a
		// comment.
		task.optType = opt;
		start(task, listener);
	}

	/**
	 * Withdraws a like (opt 1) or dislike (opt 2).
	 */
	public static void cancelAction(int destType, long id, int opt, IMMyself.OnActionListener listener)
	{
		OperateCommTask task = new OperateCommTask();
		task.destId = id;
		task.destType = destType;
		// Withdrawing uses OperateCommTask, and the opinion goes in notificationType, not optType.
		task.notificationType = opt;
		start(task, listener);
	}

	public static void deleteItem(int destType, long id, IMMyself.OnActionListener listener)
	{
		DeleteTopicTask task = new DeleteTopicTask();
		task.destId = id;
		task.type = destType;
		start(task, listener);
	}

	/**
	 * Maps the task's failure and end onto the listener. With a null listener the task runs
	 * without reporting.
	 */
	private static void start(BaseAction task, final IMMyself.OnActionListener listener)
	{
		task.failedListener = new BaseAction.ActionFailedListener()
		{
			@Override
			public void onActionFailed(String error)
			{
				if (listener != null)
				{
					listener.onFailure(error);
				}
			}
		};
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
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
		task.start();
	}

	/**
	 * The topics of userName and of the users they follow mutually.
	 */
	public static void getDynamicTopicsByName(boolean isMore, int pageSize, String userName,
			IMCommunity.OnGetDynamicTopicsListener listener)
	{
		// userName is turned into a uid before the request, and that uid is passed on unchecked.
		CommunityRequest.getDynamicTopics(isMore, false, 2, UserImageHelper.getUidByName(userName),
				pageSize, listener);
	}

	/**
	 * The next page of a topic's comments.
	 */
	public static void getCommentPage(int communityType, int pageSize, long topicId,
			IMCommunity.OnGetCommInfoListListener listener)
	{
		CommunityRequest.getCommInfo(communityType, pageSize, topicId, listener);
	}

	public static void getBatchLikeUsers(int type, int pageSize, List ids,
			IMCommunity.OnGetBatchUserInfoListListener listener)
	{
		// The second argument picks the opinion: 1 for likes here, 2 for dislikes below, as in
		// sendAction.
		CommunityRequest.batchGetUserInfo(type, 1, pageSize, ids, listener);
	}

	public static void getBatchDislikeUsers(int type, int pageSize, List ids,
			IMCommunity.OnGetBatchUserInfoListListener listener)
	{
		CommunityRequest.batchGetUserInfo(type, 2, pageSize, ids, listener);
	}

	/**
	 * The next page of users who liked the topic.
	 */
	public static void getLikeUserPage(int type, int pageSize, long topicId,
			IMCommunity.OnGetUserInfoListListener listener)
	{
		CommunityRequest.getUserInfo(type, 1, pageSize, topicId, listener);
	}

	public static void getDislikeUserPage(int type, int pageSize, long topicId,
			IMCommunity.OnGetUserInfoListListener listener)
	{
		CommunityRequest.getUserInfo(type, 2, pageSize, topicId, listener);
	}

	/**
	 * Downloads a topic picture by its file ID (url), scaled to width x height when both are
	 * given; a picture already cached is returned at once.
	 */
	public static void loadImage(final String url, int width, int height,
			final IMCommunity.onDownloadImageListener listener)
	{
		// Width 0 checks the full-photo cache. Any other width checks the thumbnail for that exact
		// size.
		Bitmap bitmap = width == 0 ? UserImageHelper.getPhotoBitmap(url)
				: IMImagesMgr.getInstance().getThumbnail(url, width, height).getBitmap();
		// listener must not be null, since every path calls it without a check.
		if (bitmap != null)
		{
			// A cached picture reports 100 percent and then success on the calling thread, and
			// nothing is downloaded.
			listener.onProgress(100);
			listener.onSuccess(url, bitmap);
			return;
		}

		final ImageDownloadTask task = new ImageDownloadTask();
		task.fileId = url;
		task.thumbnailWidth = width;
		task.thumbnailHeight = height;
		// The download fails if it is not done within 60 seconds.
		task.timeoutSeconds = 60;
		task.failedListener = new ChatHistoryHelper(listener);
		task.progressListener = new BaseAction.ProgressListener()
		{
			@Override
			public void onProgress(double percent)
			{
				listener.onProgress(percent);
			}
		};
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// task.bitmap is read only after the download has finished.
				listener.onSuccess(url, task.bitmap);
			}
		};
		task.start();
	}
}
