/*
 * Static facade over the recent-groups and team-history singletons. Calls that fail return false,
 * 0 or null and store a message in lastError for getLastError. A static initializer forwards two
 * list-change notifications to one settable listener. Changes to the list or to unread counts are
 * written with saveFile after the in-memory update.
 */
package am.imsdk.facade;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imgroup.IMPrivateRecentGroups;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import imsdk.data.IMSDK;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 最近群聊: the logged-in user's recent groups with their unread counts, and each group's local
 * chat history. Local only.
 */
public final class RecentGroupChats
{
	/**
	 * One value is shared by every method. It is overwritten by the next failure and never cleared
	 * on success, so it may describe an earlier call.
	 */
	private static String lastError = "";
	private static IMSDK.OnDataChangedListener dataChangedListener;
	
	/**
	 * Registration happens when the class is first initialized, so notifications posted before
	 * then are not forwarded. Nothing is forwarded until a listener is set.
	 */
	static
	{
		// GroupManager posts "recentGroupsChanged" after a text and "IMMyRecentGroupsDataChanged"
		// after a bitmap; both mean the list changed.
		Observer observer = new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				if (dataChangedListener != null)
				{
					dataChangedListener.onDataChanged();
				}
			}
		};
		DTNotificationCenter.getInstance().addObserver("recentGroupsChanged", observer);
		DTNotificationCenter.getInstance().addObserver("IMMyRecentGroupsDataChanged", observer);
	}
	
	/**
	 * Group ID strings, the latest first.
	 */
	public static ArrayList getRecentGroupIDs()
	{
		return IMPrivateRecentGroups.getInstance().getIDsList();
	}
	
	/**
	 * An illegal ID returns false without touching the list. The file is saved only after a
	 * successful removal, and the result of saveFile is ignored, so true means the group was
	 * removed in memory.
	 */
	public static boolean removeRecentGroup(String groupID)
	{
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		if (!IMPrivateRecentGroups.getInstance().remove(groupID))
		{
			lastError = "It is not a recent group.";
			return false;
		}
		
		IMPrivateRecentGroups.getInstance().saveFile();
		return true;
	}
	
	public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		dataChangedListener = listener;
	}
	
	/**
	 * Returns 0 both for a group with no history and for an empty one.
	 */
	public static int getTeamMsgCount(String groupID)
	{
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance()
				.getTeamChatMsgHistoryByGroupID(groupID);
		if (history == null)
		{
			lastError = IMParamJudge.getLastError();
			return 0;
		}
		
		return history.getCount();
	}
	
	/**
	 * The message at index in the group's history, oldest first; null when there is none.
	 */
	public static IMGroupChatMessage getGroupChatMessage(String groupID, int index)
	{
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance()
				.getTeamChatMsgHistoryByGroupID(groupID);
		if (history == null)
		{
			lastError = IMParamJudge.getLastError();
			return null;
		}
		
		// A null message for the index is reported as "Illegal Index" and logged with the group
		// and the index.
		IMTeamMsg teamMsg = history.getTeamMsg(index);
		if (teamMsg == null)
		{
			lastError = "Illegal Index";
			DTLog.e("teamMsg == null, groupID=" + groupID + " index=" + index);
			return null;
		}
		
		return teamMsg.getGroupChatMessage();
	}
	
	public static long getTotalUnreadCount()
	{
		return IMPrivateRecentGroups.getInstance().getTotalUnreadCount();
	}
	
	/**
	 * The counts are cleared in memory before saving, so they stay cleared even when saveFile
	 * returns false.
	 */
	public static boolean clearAllUnread()
	{
		IMPrivateRecentGroups.getInstance().clearAllUnreadCount();
		return IMPrivateRecentGroups.getInstance().saveFile();
	}
	
	/**
	 * There is no check that the group is recent, only that the ID is legal. The return value is
	 * the result of saveFile.
	 */
	public static boolean clearUnread(String groupID)
	{
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			lastError = IMParamJudge.getLastError();
			return false;
		}
		
		IMPrivateRecentGroups.getInstance().clearUnreadCount(groupID);
		return IMPrivateRecentGroups.getInstance().saveFile();
	}
	
	public static String getLastError()
	{
		return lastError;
	}
}
