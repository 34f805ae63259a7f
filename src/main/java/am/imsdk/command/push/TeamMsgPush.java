package am.imsdk.command.push;

import am.imsdk.action.BaseAction;
import am.imsdk.action.group.UpdateMemberListAction;
import am.imsdk.d.download.FileDownloadTask;
import am.imsdk.d.download.ImageDownloadTask;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.amimteam.IMTeamMsg.TeamMsgType;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.msgsend.RecvTeamMsgTask;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;
import am.imsdk.t.DTTool;
import am.net.socket.CmdPush;

import imsdk.data.recentgroups.IMGroupChatMessage;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * 群消息推送 {fromuid, teamid, type, content, msgid, sendtime}
 * <p>
 * RecvTeamMsgTask learns the sender and reads the message; chat messages then go into the team's
 * history and the recent groups (one more unread), and each type gets the notification
 * GroupManager waits for, with the message. A long text is downloaded first, a photo's image
 * before "IMReceiveBitmapFromGroup"; a change to the group refreshes its info and members before
 * it is told.
 * </p>
 */
public final class TeamMsgPush extends CmdPush
{
	@Override
	public final void onRecv(final JSONObject json)
	{
		// final, so the listeners can read task.teamMsg once the task ends.
		final RecvTeamMsgTask task = new RecvTeamMsgTask();
		task.json = json;
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// a push that can't be read ends the task as done, with no message
				if (task.teamMsg == null)
				{
					DTLog.w("teamMsg == null, json=" + json);
					return;
				}
				onTeamMsg(task.teamMsg);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				DTLog.w("RecvTeamMsgTask failed: " + error + " json=" + json);
			}
		};
		task.start();
	}
	
	private static void onTeamMsg(final IMTeamMsg teamMsg)
	{
		switch (teamMsg.mTeamMsgType)
		{
		// File texts come back through onTeamMsg as Normal or Custom once downloaded.
		case NormalFileText:
			downloadText(teamMsg, TeamMsgType.Normal);
			break;
		case CustomFileText:
			downloadText(teamMsg, TeamMsgType.Custom);
			break;
		case Normal:
			addToHistory(teamMsg);
			post("IMReceiveTextFromGroup", teamMsg);
			break;
		// Custom messages skip the history and the unread count.
		case Custom:
			post("IMReceiveCustomMessageFromGroup", teamMsg);
			break;
		case Photo:
			// Stored as receiving before the download; the download sets SUCCESS or FAILURE on
			// this same object and saves it again.
			teamMsg.mStatus = IMGroupChatMessage.SENDING_OR_RECVING;
			addToHistory(teamMsg);
			downloadPhoto(teamMsg);
			break;
		case Audio:
		// Stored with no type-specific notification; the history's new-message notification still
		// goes out.
		case System:
			addToHistory(teamMsg);
			break;
		case IMSDKGroupDeleted:
			// Saved only if the team was in my list; the notification goes out either way.
			if (IMPrivateMyself.getInstance().removeTeam(teamMsg.mTeamID))
			{
				IMPrivateMyself.getInstance().saveFile();
			}
			post("GroupDeletedByUser", teamMsg);
			break;
		case IMSDKGroupInfoUpdate:
		{
			// what changed decides which notification goes out
			IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
			// Taken before the refresh. String.valueOf makes null comparable: null then "Team"
			// posts GroupNameUpdated, null then null does not.
			final String oldName = teamInfo.mTeamName;
			final String oldExInfo = teamInfo.mExInfo;
			// Only a refresh that ends done posts anything; no failure listener is set.
			UpdateMemberListAction action = new UpdateMemberListAction();
			action.groupID = teamMsg.getGroupID();
			action.doneEndListener = new BaseAction.ActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
					if (!String.valueOf(oldName).equals(String.valueOf(teamInfo.mTeamName)))
					{
						post("GroupNameUpdated", teamMsg);
					}
					if (!String.valueOf(oldExInfo).equals(String.valueOf(teamInfo.mExInfo)))
					{
						post("CustomGroupInfoUpdated", teamMsg);
					}
				}
			};
			action.start();
		}
			break;
		case IMSDKGroupNewUser:
		case IMSDKGroupUserRemoved:
		case IMSDKGroupQuit:
		{
			UpdateMemberListAction action = new UpdateMemberListAction();
			action.groupID = teamMsg.getGroupID();
			action.doneEndListener = new BaseAction.ActionDoneEndListener()
			{
				@Override
				public void onActionDoneEnd()
				{
					// The notice of a removal or quit goes out while the member is still in the
					// group on the server, so the list just fetched may still hold them.
					if (teamMsg.mTeamMsgType != TeamMsgType.IMSDKGroupNewUser)
					{
						IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(teamMsg.mTeamID);
						// mContent holds the member's custom user ID, as GroupMemberAction sends
						// it; the boxed UID removes by value, not by list index.
						teamInfo.getUIDList().remove(Long.valueOf(IMUsersMgr.getInstance().getUID(teamMsg.mContent)));
						teamInfo.saveFile();
					}
					// Posted for add, remove and quit alike, after the refresh.
					post("GroupMemberUpdated", teamMsg);
				}
			};
			action.start();
		}
			break;
		default:
			// Unknown types are logged and dropped.
			DTLog.w("teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
			break;
		}
	}
	
	/**
	 * Saves the message, adds it to the team's chat and counts it unread.
	 */
	private static void addToHistory(IMTeamMsg teamMsg)
	{
		// Order: message file, then history and its notification, then recent groups and theirs.
		teamMsg.saveFile();
		
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getTeamChatMsgHistory(
				teamMsg.mTeamID);
		history.insertRecvTeamMsg(teamMsg);
		history.saveFile();
		post(history.getNewMsgNotificationKey(), teamMsg);
		
		IMPrivateRecentGroups recentGroups = IMPrivateRecentGroups.getInstance();
		recentGroups.insert(teamMsg.getGroupID());
		recentGroups.addUnreadCount(teamMsg.getGroupID());
		recentGroups.saveFile();
		DTNotificationCenter.getInstance().postNotification("IMMyRecentGroupsDataChanged");
	}
	
	/**
	 * The text was uploaded Base64-encoded (SendTeamFileMsgTask); it replaces the file ID, and the
	 * message goes on as the plain type.
	 */
	private static void downloadText(final IMTeamMsg teamMsg, final TeamMsgType plainType)
	{
		final FileDownloadTask task = new FileDownloadTask();
		task.fileId = teamMsg.getFileID();
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				// A null buffer drops the message; it never reaches the history.
				if (task.buffer == null)
				{
					DTLog.e("text file download failed, fileID=" + task.fileId);
					return;
				}
				try
				{
					// The file bytes are UTF-8 text holding Base64; the decoded text becomes the
					// content.
					teamMsg.mContent = DTTool.getBase64DecodedString(new String(task.buffer, "UTF8"));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					return;
				}
				// Switching to the plain type before re-entering onTeamMsg keeps it from
				// downloading again.
				teamMsg.mTeamMsgType = plainType;
				onTeamMsg(teamMsg);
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
	 * The "IMReceiveBitmapFromGroup" observer hands out the photo's bitmap, so it is told once
	 * ImageDownloadTask has put the photo in IMImagesMgr.
	 */
	private static void downloadPhoto(final IMTeamMsg teamMsg)
	{
		ImageDownloadTask task = new ImageDownloadTask();
		task.fileId = teamMsg.getFileID();
		task.doneEndListener = new BaseAction.ActionDoneEndListener()
		{
			@Override
			public void onActionDoneEnd()
			{
				teamMsg.mStatus = IMGroupChatMessage.SUCCESS;
				teamMsg.saveFile();
				// Posted only on success; a failed download leaves the message stored as FAILURE
				// with no notification.
				post("IMReceiveBitmapFromGroup", teamMsg);
			}
		};
		task.failedEndListener = new BaseAction.ActionFailedEndListener()
		{
			@Override
			public void onActionFailedEnd(String error)
			{
				DTLog.e("photo download failed: " + error + " fileID=" + teamMsg.getFileID());
				teamMsg.mStatus = IMGroupChatMessage.FAILURE;
				teamMsg.saveFile();
			}
		};
		task.start();
	}
	
	private static void post(String name, IMTeamMsg teamMsg)
	{
		DTNotificationCenter.getInstance().postNotification(name, teamMsg);
	}
}
