package am.imsdk.model.imteam;

import am.imsdk.model.IMParamJudge;
import am.imsdk.t.DTLog;

import java.util.HashMap;

/**
 * The logged-in user's team histories, each read from its file when first asked for.
 */
public final class IMTeamMsgHistoriesMgr
{
	private static IMTeamMsgHistoriesMgr sSingleton;
	
	private HashMap<Long, IMTeamChatMsgHistory> mHistories = new HashMap<Long, IMTeamChatMsgHistory>();
	
	public static IMTeamMsgHistoriesMgr getInstance()
	{
		if (sSingleton == null)
		{
			sSingleton = new IMTeamMsgHistoriesMgr();
		}
		return sSingleton;
	}
	
	/**
	 * Drops every cached history; later calls read them from their files again.
	 */
	public static void newInstance()
	{
		sSingleton = new IMTeamMsgHistoriesMgr();
	}
	
	/**
	 * Null for an illegal team ID.
	 */
	public IMTeamChatMsgHistory getTeamChatMsgHistory(long teamID)
	{
		if (!IMParamJudge.isTeamIDLegal(teamID))
		{
			DTLog.e("getTeamChatMsgHistory teamID=" + teamID);
			return null;
		}
		// Each team's file is read once per manager instance and then served from this map.
		IMTeamChatMsgHistory history = mHistories.get(teamID);
		if (history == null)
		{
			history = new IMTeamChatMsgHistory(teamID);
			history.readFromFile();
			mHistories.put(teamID, history);
		}
		return history;
	}
	
	/**
	 * Null for an illegal group ID.
	 */
	public IMTeamChatMsgHistory getTeamChatMsgHistoryByGroupID(String groupID)
	{
		if (!IMParamJudge.isGroupIDLegal(groupID))
		{
			DTLog.e("getTeamChatMsgHistoryByGroupID groupID=" + groupID);
			return null;
		}
		// The group ID is read as the team ID in decimal.
		return getTeamChatMsgHistory(Long.parseLong(groupID));
	}
}
