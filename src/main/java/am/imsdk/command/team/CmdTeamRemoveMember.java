/*
 * Builds the remove-member socket request, sending teamId as "teamid" and uid as "uid"; nothing in
 * the body marks a kick apart from leaving.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 移除群成员: 群主移除他人，或成员移除自己（退群）
 */
public final class CmdTeamRemoveMember extends SocketCommand
{
	/**
	 * 群ID
	 */
	public long teamId;
	/**
	 * 成员uid
	 */
	public long uid;
	
	public CmdTeamRemoveMember()
	{
		commandCode = CommandType.IM_CMD_TEAM_REMOVE_MEMBER.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamid", teamId);
		body.put("uid", uid);
	}
}
