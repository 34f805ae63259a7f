/*
 * Builds the socket request that dissolves one team, sending only teamId as "teamid"; 0 is sent if
 * it was never set.
 */
package am.imsdk.command.team;

import am.imsdk.command.CommandType;
import am.net.socket.SocketCommand;

import org.json.JSONException;

/**
 * 解散群，仅群主可用
 */
public final class CmdTeamDelete extends SocketCommand
{
	/**
	 * 群ID
	 */
	public long teamId;
	
	public CmdTeamDelete()
	{
		commandCode = CommandType.IM_CMD_TEAM_DELETE.getValue();
	}
	
	@Override
	public final void buildBody() throws JSONException
	{
		body.put("teamid", teamId);
	}
}
