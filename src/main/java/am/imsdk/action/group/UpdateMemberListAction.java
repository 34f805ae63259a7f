package am.imsdk.action.group;

import am.imsdk.model.IMParamJudge;
import am.imsdk.team.TeamUpdateTask;

/**
 * 刷新一个群的群信息和成员列表: TeamUpdateTask，以群ID字符串指定群
 */
public final class UpdateMemberListAction extends TeamUpdateTask
{
	/**
	 * Decimal team ID, e.g. "1024"; an illegal one is never parsed.
	 */
	public String groupID;
	
	@Override
	public final void start()
	{
		// An illegal groupID leaves teamId 0, which validateParams rejects.
		if (IMParamJudge.isGroupIDLegal(groupID))
		{
			teamId = Long.parseLong(groupID);
		}
		super.start();
	}
}
