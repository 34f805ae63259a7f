/*
 * Builds the socket request for a team's member uid list, sending teamId as "teamid"; the reply is
 * not parsed here.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 获取群成员uid列表。回复: members
 */
public final class CmdTeamGetMembers extends SocketCommand
{
	/**
	 * 群ID
	 */
	public long teamId;
	
	public CmdTeamGetMembers()
	{
		commandCode = CommandType.IM_CMD_TEAM_GET_MEMBERS.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamid", teamId);
	}
}
