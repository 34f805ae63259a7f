package am.imsdk.model;

import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.teaminfo.IMTeamsMgr;

/**
 * Checks of locally stored data.
 */
public final class IMDataJudge
{
	private IMDataJudge()
	{
	}
	
	/**
	 * True when the group is one of my teams, its stored info is of type Group and lists me as a
	 * member. Otherwise the stored group data is stale.
	 */
	public static boolean isMyGroupLegal(long groupID)
	{
		// IDs of 0 or below never name a team, so stored data is not looked at.
		if (groupID <= 0)
		{
			return false;
		}
		
		IMPrivateMyself myself = IMPrivateMyself.getInstance();
		// This check comes first: a team missing from my team list is stale whatever its stored
		// info says.
		if (!myself.getTeamIDList().contains(groupID))
		{
			return false;
		}
		
		IMPrivateTeamInfo teamInfo = IMTeamsMgr.getInstance().getTeamInfo(groupID);
		return teamInfo.mTeamType == IMPrivateTeamInfo.TeamType.Group
				&& teamInfo.getUIDList().contains(myself.getUID());
	}
}
