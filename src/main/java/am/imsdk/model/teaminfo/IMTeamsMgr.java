package am.imsdk.model.teaminfo;

import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

/**
 * The app-wide cache of team infos, each loaded from its file on first use, and of the public
 * IMGroupInfo objects built on them.
 */
public final class IMTeamsMgr
{
	private HashMap mTeamInfos = new HashMap();		// team ID -> IMPrivateTeamInfo
	private HashMap mGroupInfos = new HashMap();	// team ID -> IMGroupInfo
	private long mCreatingGroupInfoTeamID;
	
	private static volatile IMTeamsMgr sSingleton;
	
	private IMTeamsMgr()
	{
	}
	
	/**
	 * Never null.
	 */
	public IMPrivateTeamInfo getTeamInfo(long teamID)
	{
		// Keys are the team ID boxed as Long.
		IMPrivateTeamInfo teamInfo = (IMPrivateTeamInfo) mTeamInfos.get(teamID);
		if (teamInfo == null)
		{
			teamInfo = new IMPrivateTeamInfo();
			teamInfo.mTeamID = teamID;
			// With no file the info keeps its defaults, with only mTeamID set, and is still
			// cached.
			teamInfo.readFromFile();
			mTeamInfos.put(teamID, teamInfo);
		}
		return teamInfo;
	}
	
	/**
	 * The group's public info object, made once per team; null for team ID 0.
	 */
	public IMGroupInfo getGroupInfo(long teamID)
	{
		// Team ID 0 gets no group info.
		if (teamID == 0)
		{
			return null;
		}
		
		IMGroupInfo groupInfo = (IMGroupInfo) mGroupInfos.get(teamID);
		if (groupInfo == null)
		{
			// IMGroupInfo's constructor reads the team ID from the creating slot.
			mCreatingGroupInfoTeamID = teamID;
			groupInfo = new IMGroupInfo();
			// Reset so a construction outside this method sees no team.
			mCreatingGroupInfoTeamID = 0;
			mGroupInfos.put(teamID, groupInfo);
		}
		return groupInfo;
	}
	
	/**
	 * Only nonzero while getGroupInfo is building an IMGroupInfo.
	 */
	public long getCreatingGroupInfoTeamID()
	{
		return mCreatingGroupInfoTeamID;
	}
	
	public static IMTeamsMgr getInstance()
	{
		if (sSingleton == null)
		{
			synchronized (IMTeamsMgr.class)
			{
				if (sSingleton == null)
				{
					sSingleton = new IMTeamsMgr();
				}
			}
		}
		return sSingleton;
	}
}
