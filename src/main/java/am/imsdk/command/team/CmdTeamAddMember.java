/*
 * Builds the socket request that adds member uid to team teamId, sending them as "teamid" and
 * "uid"; each is 0 if never set.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 添加群成员，仅群主可用
 */
public final class CmdTeamAddMember extends SocketCommand
{
	/**
	 * 群ID
	 */
	public long teamId;
	/**
	 * 成员uid
	 */
	public long uid;
	
	public CmdTeamAddMember()
	{
		commandCode = CommandType.IM_CMD_TEAM_ADD_MEMBER.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamid", teamId);
		body.put("uid", uid);
	}
}
