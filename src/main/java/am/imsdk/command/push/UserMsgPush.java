package am.imsdk.command.push;

import am.imsdk.action.BaseAction;
import am.imsdk.action.group.UpdateMemberListAction;
import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.d.download.ImageDownloadTask;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserCustomMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.msgsend.RecvUserMsgTask;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;
import am.net.socket.CmdPush;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户消息推送 {fromuid, touid, type, content, msgid, sendtime}
 * <p>
 * RecvUserMsgTask learns the sender and reads the message; then chat messages go into the
 * history and the recent contacts (one more unread), and each type gets the notification its
 * observers wait for, with the message. A long text arrives as the ID of a text file, which is
 * downloaded first; a photo's image is downloaded after "IMReceiveBitmapMessage".
 * </p>
 */
public final class UserMsgPush extends CmdPush
{
	@Override
	public final void onRecv(final JSONObject json)
	{
		final RecvUserMsgTask task = new RecvUserMsgTask();
		task.json = json;
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				onUserMsg(task.userMsg);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				DTLog.w("RecvUserMsgTask failed: " + error + " json=" + json);
			}
		};
		task.start();
	}
	
	private static void onUserMsg(final IMUserMsg userMsg)
	{
		switch (userMsg.mUserMsgType)
		{
		// Each file type maps to its plain type: NormalFileText to Normal, CustomFileText to
		// Custom, CustomViewFileText to CustomViewText.
		case NormalFileText:
			downloadText(userMsg, UserMsgType.Normal);
			break;
		case CustomFileText:
			downloadText(userMsg, UserMsgType.Custom);
			break;
		case CustomViewFileText:
			downloadText(userMsg, UserMsgType.CustomViewText);
			break;
		case Normal:
			addToHistory(userMsg);
			post("IMReceiveText", userMsg);
			break;
		case Photo:
			userMsg.mStatus = IMChatMessage.SENDING_OR_RECVING;
			addToHistory(userMsg);
			// Posted before the download, unlike group photos; "IMReceiveBitmapProgress" and
			// "IMReceiveBitmap" follow for the same message.
			post("IMReceiveBitmapMessage", userMsg);
			downloadPhoto(userMsg);
			break;
		case Audio:
		case System:
		// Stored and counted unread, with no type-specific notification.
		case IMSDKNotice:
			addToHistory(userMsg);
			break;
		case CustomViewText:
			addToHistory(userMsg);
			post("IMReceiveCustomMessage", userMsg);
			break;
		case Custom:
			// Custom messages go to a separate per-sender custom history, not the chat history or
			// recent contacts, so they add no unread.
			userMsg.saveFile();
			IMUserCustomMsgHistory customHistory = IMUserMsgHistoriesMgr.getInstance().getUserCustomMsgHistory(
					userMsg.mFromCustomUserID);
			customHistory.insertRecvUserMsg(userMsg);
			customHistory.saveFile();
			post("IMReceiveCustomMessage", userMsg);
			break;
		case IMSDKGroupNoticeBeAdded:
			// the group joins the group list once its info and members are here
			UpdateMemberListAction action = new UpdateMemberListAction();
			action.groupID = userMsg.mContent;
			action.doneEndListener = new BaseAction.ActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					post("AddedToGroup", userMsg);
				}
			};
			// AddedToGroup goes out only when the refresh ends done.
			action.start();
			break;
		case IMSDKGroupNoticeBeRemoved:
			// Checked before parsing, so bad content cannot throw; RemovedFromGroup goes out
			// either way.
			if (IMParamJudge.isGroupIDLegal(userMsg.mContent)
					&& IMPrivateMyself.getInstance().removeTeam(Long.parseLong(userMsg.mContent)))
			{
				IMPrivateMyself.getInstance().saveFile();
			}
			post("RemovedFromGroup", userMsg);
			break;
		case IMSDKFriendRequest:
			post("IMReceiveFriendRequest", userMsg);
			break;
		case IMSDKAgreeToFriendRequest:
			post("IMReceiveAgreeToFriendRequest", userMsg);
			break;
		case IMSDKRejectToFriendRequest:
			post("IMReceiveRejectToFriendRequest", userMsg);
			break;
		case IMSDKBlacklist:
			post("IMReceiveBlacklist", userMsg);
			break;
		default:
			DTLog.w("userMsg.mUserMsgType=" + userMsg.mUserMsgType);
			break;
		}
	}
	
	/**
	 * Saves the message, adds it to the chat with its sender and counts it unread.
	 */
	private static void addToHistory(IMUserMsg userMsg)
	{
		// Order: message file, history, then recent contacts with one more unread; each is saved
		// before its notification.
		userMsg.saveFile();
		
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(
				userMsg.mFromCustomUserID);
		history.insertRecvUserMsg(userMsg);
		history.saveFile();
		// The per-sender new-message notification, then the recent contacts' own.
		post(history.getNewMsgNotificationKey(), userMsg);
		
		IMPrivateRecentContacts recentContacts = IMPrivateRecentContacts.getInstance();
		recentContacts.insert(userMsg.mFromCustomUserID);
		recentContacts.addUnreadCount(userMsg.mFromCustomUserID);
		recentContacts.saveFile();
		DTNotificationCenter.getInstance().postNotification(recentContacts.notificationKey());
	}
	
	/**
	 * The text was uploaded Base64-encoded (UserMsgUploadTask); it replaces the file ID, and the
	 * message goes on as the plain type.
	 */
	private static void downloadText(final IMUserMsg userMsg, final UserMsgType plainType)
	{
		final FileDownloadTask task = new FileDownloadTask();
		task.fileId = userMsg.getFileID();
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// A null buffer drops the message before it reaches the history.
				if (task.buffer == null)
				{
					DTLog.e("text file download failed, fileID=" + task.fileId);
					return;
				}
				try
				{
					// UTF-8 bytes holding Base64; the decoded text replaces the file ID as
					// content.
					userMsg.mContent = DTTool.getBase64DecodedString(new String(task.buffer, "UTF8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return;
				}
				// The plain type stops onUserMsg from downloading the file again.
				userMsg.mUserMsgType = plainType;
				onUserMsg(userMsg);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				DTLog.e("text file download failed: " + error + " fileID=" + task.fileId);
			}
		};
		task.start();
	}
	
	/**
	 * ImageDownloadTask keeps the photo in IMImagesMgr, where the "IMReceiveBitmap" observers
	 * look for it. Progress goes out as mExtraData "progress", 0 to 1.
	 */
	private static void downloadPhoto(final IMUserMsg userMsg)
	{
		ImageDownloadTask task = new ImageDownloadTask();
		task.fileId = userMsg.getFileID();
		task.progressListener = new BaseAction.ProgressListener()
		{
			@Override
			public void onProgress(double progress)
			{
				try
				{
					// The task reports percent: 42.0 goes out as 0.42. org.json rejects NaN or
					// infinite values with JSONException.
					userMsg.mExtraData = new JSONObject().put("progress", progress / 100);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					return;
				}
				// Posted on every report, each time with the same message object.
				post("IMReceiveBitmapProgress", userMsg);
			}
		};
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// The status is set on the object already in the history, then saved.
				userMsg.mStatus = IMChatMessage.SUCCESS;
				userMsg.saveFile();
				post("IMReceiveBitmap", userMsg);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				DTLog.e("photo download failed: " + error + " fileID=" + userMsg.getFileID());
				// On failure the message stays stored as FAILURE, and no IMReceiveBitmap follows.
				userMsg.mStatus = IMChatMessage.FAILURE;
				userMsg.saveFile();
			}
		};
		task.start();
	}
	
	private static void post(String name, IMUserMsg userMsg)
	{
		DTNotificationCenter.getInstance().postNotification(name, userMsg);
	}
}
